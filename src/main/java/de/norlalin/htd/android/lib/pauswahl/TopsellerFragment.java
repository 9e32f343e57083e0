/*
 * Shows the topsellers whose ids sit in the fragment arguments and starts a ticket from the one
 * tapped. The constructor stores only ids, and onCreateView looks them up again in ProductConfig
 * and lists their names. A tap builds a new Ticket and filters it by the topseller's masks. It
 * then takes the field order and region of the first product that still fits and hands the ticket
 * to PsaFragmentFactory for the next step.
 */
package de.norlalin.htd.android.lib.pauswahl;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import de.norlalin.htd.android.lib.AppContext;
import de.norlalin.htd.android.lib.BaseFragment2;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.navigation.bundle.ticket.TicketBundle;
import de.norlalin.htd.android.lib.pauswahl.obj.PsaFragmentFactory;
import de.norlalin.htd.android.lib.pauswahl.obj.PsaHit;
import de.norlalin.htd.android.lib.pauswahl.obj.Ticket;
import de.norlalin.htd.android.lib.pauswahl.obj.TopSeller;
import de.norlalin.htd.android.lib.util.ProductConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * The topsellers valid at the user's location. Picking one starts a ticket with the topseller's
 * tariff masks and goes on with the steps of the first product that fits it.
 */
public class TopsellerFragment extends BaseFragment2 implements AdapterView.OnItemClickListener {

    private static final String KEY_IDS = "topsellerIds";
    /**
     * Field order used when no product fits the masks: every dimension from 0 to 5 in turn.
     */
    private static final int[] ALL_DIMENSIONS = {0, 1, 2, 3, 4, 5};

    public List<TopSeller> topsellers = new ArrayList<>();

    public TopsellerFragment() {
    }

    /**
     * Keeps only ids, so the arguments hold nothing but ints; the objects themselves are found
     * again in onCreateView.
     */
    public TopsellerFragment(List<TopSeller> topsellers) {
        int[] ids = new int[topsellers.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = topsellers.get(i).getId();
        }
        Bundle args = new Bundle();
        args.putIntArray(KEY_IDS, ids);
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.frag_list, container, false);
        // the ids are kept in the arguments, so the list is rebuilt after the screen was recreated
        topsellers = new ArrayList<>();
        List<TopSeller> all = ProductConfig.getInstance(getActivity()).getTopSellers();
        // The result follows the order of the ids in the arguments. An id missing from the
        // configuration adds nothing, and a configured topseller sharing an id is added once per
        // match.
        for (int id : getArguments().getIntArray(KEY_IDS)) {
            for (TopSeller ts : all) {
                if (ts.getId() == id) {
                    topsellers.add(ts);
                }
            }
        }
        // Names are built in the same order as topsellers, so a list position in onItemClick picks
        // the matching topseller.
        List<String> names = new ArrayList<>();
        for (TopSeller ts : topsellers) {
            names.add(ts.getName());
        }
        ListView listView = view.findViewById(R.id.main_listview);
        listView.setAdapter(new ArrayAdapter<>(getActivity(), R.layout.menu_row_text_only, R.id.txt_title, names));
        listView.setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateHeader(getString(R.string.lbl_Topseller));
    }

    @Override
    public void onItemClick(AdapterView<?> list, View view, int position, long id) {
        long[] masks = topsellers.get(position).getParamBits();
        Ticket ticket = new Ticket();
        // Registered before filtering, so PsaFragmentFactory finds this ticket in AppContext
        // instead of building one from the bundle.
        AppContext.setTicket(ticket);
        for (int dim = 0; dim < masks.length; dim++) {
            // -1 leaves a dimension open; masks {-1, 4, -1, -1, -1, -1} filter only the area
            // dimension.
            if (masks[dim] != -1) {
                ticket.filterParam(dim, masks[dim]);
            }
        }
        int[] order = ALL_DIMENSIONS;
        List<PsaHit> offers = ticket.getFilteredOffers();
        if (!offers.isEmpty()) {
            order = offers.get(0).getFieldOrder();
            ticket.setRegion(offers.get(0).getRegion());
        }
        ticket.setFieldOrder(order);
        // The bundle carries the chosen order and the filtered ticket's data for the factory's
        // first step.
        navigateTo(PsaFragmentFactory.create(TicketBundle.toBundle(new TicketBundle.Builder()
                .setFieldOrder(order).setTicketData(ticket.serialize()).build()), this));
    }

    @Override
    public String getScreenName() {
        return "Topseller";
    }
}
