/*
 * Creating the view starts a ticket sync with this fragment as its listener. The list is built
 * from the database on each resume and again when the sync finishes, with or without a message.
 * showTickets takes tickets without sections from all stored entitlements and adds the unique
 * section entries. The field tickets is the list both the adapter and the click handler index, so
 * a tapped position leads to the ticket shown at that row.
 */
package de.norlalin.htd.android.lib;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import de.norlalin.htd.android.lib.database.HandyTicketDatabase;
import de.norlalin.htd.android.lib.dbobj.PurchasedSection;
import de.norlalin.htd.android.lib.dialog.CommonDialogs;
import de.norlalin.htd.android.lib.update.TarifUpdateListener;
import de.norlalin.htd.android.lib.update.UpdateManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The purchased tickets (table berechtigung): every ticket once, a section ticket once for all its
 * rows, with the sections still available. A tap shows the ticket. Opening the screen also syncs
 * the tickets with the server and shows the list again afterwards.
 */
public class PurchasedTicketsFragment extends BaseFragment2 implements TarifUpdateListener,
        AdapterView.OnItemClickListener {

    public ListView listView;
    public List<PurchasedSection> tickets = new ArrayList<>();

    @Override
    public String getScreenName() {
        return "GekaufteTickets";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.frag_purchased_tickets, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView = view.findViewById(R.id.list_tickets);
        listView.setEmptyView(view.findViewById(R.id.txt_no_tickets));
        listView.setOnItemClickListener(this);
        // The sync runs each time the view is created, which includes returning to this screen
        // from the back stack.
        new UpdateManager(getActivity(), this).syncTickets(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        updateHeader(getString(R.string.tab_tickets));
        // Stored tickets appear right away, without waiting for the sync to finish.
        showTickets();
    }

    public void showTickets() {
        FragmentActivity activity = getActivity();
        // A sync that finishes after the screen is gone finds no activity and shows nothing.
        if (activity == null) {
            return;
        }
        HandyTicketDatabase db = HandyTicketDatabase.getInstance(activity);
        // The list is replaced, not cleared, and the adapter set below is built on the new list,
        // so clicks and rows use the same list.
        tickets = new ArrayList<>();
        for (PurchasedSection ticket : db.getAllBerechtigungen()) {
            // Tickets with sections are skipped here and come only from getUniqueBerechtigungen,
            // so each one appears once.
            if (ticket.getSectionCount() == 0) {
                tickets.add(ticket);
            }
        }
        tickets.addAll(db.getUniqueBerechtigungen());
        listView.setAdapter(new PurchasedSectionAdapter(activity, tickets, R.layout.gekaufte_abschnitte_listitem) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // This relies on the base adapter putting a ViewHolder in each row's tag.
                View row = super.getView(position, convertView, parent);
                // Only section tickets have sections to count.
                ((ViewHolder) row.getTag()).subtitleView.setVisibility(
                        getItem(position).getSectionCount() > 0 ? View.VISIBLE : View.GONE);
                return row;
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes the same list the adapter shows.
        navigateTo(TicketDetailFragment.newInstance(tickets.get(position).getTicketId()));
    }

    @Override
    public void onFinished() {
        showTickets();
    }

    @Override
    public void onFinishedWithMessage(String message) {
        if (getActivity() != null) {
            // The message is shown only while the fragment is attached; the list is refreshed
            // either way.
            CommonDialogs.createInfoDialog(getActivity(), message);
        }
        onFinished();
    }
}
