/*
 * Lets the user pick the start date of a new subscription. getDateOptions offers the first day of
 * next month, unless the stored status is NEXT_MONTH_DISABLED. It also offers the month after when
 * DateFormatter allows it. The options sit in a single-selection adapter whose selection enables
 * the next button. selectDate writes the chosen date into the shared ticket and then moves to the
 * next step.
 */
package de.norlalin.htd.android.lib.wswabo;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.norlalin.htd.android.lib.AppContext;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.config.BrandConfig;
import de.norlalin.htd.android.lib.navigation.Navigator;
import de.norlalin.htd.android.lib.pauswahl.obj.Ticket;
import de.norlalin.htd.android.lib.ui.span.ClickableTextSpan;
import de.norlalin.htd.android.lib.ui.view.branded.BrandedTextView;
import de.norlalin.htd.android.lib.util.AppState;
import de.norlalin.htd.android.lib.util.ColorUtil;
import de.norlalin.htd.android.lib.util.DateFormatter;
import de.norlalin.htd.android.lib.util.TicketBase;
import de.norlalin.htd.android.lib.util.param.LinkTextParams;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class AboTicketDateFragment extends AboBaseFragment {
    /**
     * Created in onViewCreated and read by the next button's click handler.
     */
    public TicketAdapter adapter;

    // start of next month, optionally also the month after
    public List<TicketBase> getDateOptions() {
        List<TicketBase> ticketBases = new ArrayList<>();
        Calendar calendar = Calendar.getInstance();
        // Example: on 15 March this yields 1 April at 00:00:00.000, and the second option would be
        // 1 May. Adding the month before setting the day avoids month-length trouble, since day 1
        // exists in every month.
        calendar.add(Calendar.MONTH, 1);
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMinimum(Calendar.DAY_OF_MONTH));
        // Time fields are zeroed so the stored value is midnight of that day in the device's
        // default time zone.
        calendar.set(Calendar.HOUR_OF_DAY, calendar.getActualMinimum(Calendar.HOUR_OF_DAY));
        calendar.set(Calendar.MINUTE, calendar.getActualMinimum(Calendar.MINUTE));
        calendar.set(Calendar.SECOND, calendar.getActualMinimum(Calendar.SECOND));
        calendar.set(Calendar.MILLISECOND, calendar.getActualMinimum(Calendar.MILLISECOND));

        AboStatusContractResponse aboStatusContractResponse = AppState.getAboStatus();

        // With no stored status next month is offered; NEXT_MONTH_DISABLED drops it, so the list
        // is empty if the second month is not available either.
        if (aboStatusContractResponse == null || !aboStatusContractResponse.getSubscriptionStatus()
                .equals("NEXT_MONTH_DISABLED")) {
            ticketBases.add(new DateOption(DateFormatter.formatDate(calendar), calendar.getTime()));
        }

        if (DateFormatter.isSecondMonthAvailable()) {
            // Adds to the calendar already moved forward, so this is the month after next.
            calendar.add(Calendar.MONTH, 1);
            ticketBases.add(new DateOption(DateFormatter.formatDate(calendar), calendar.getTime()));
        }

        return ticketBases;
    }

    @Override
    public String getScreenName() {
        return "AboTicketDate";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.frag_wsw_new_abo_items, container, false);
    }

    public void onResume() {
        super.onResume();

        updateHeader(getString(R.string.abo_screens_title));
    }

    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final Button nextButton = view.findViewById(R.id.button_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The adapter is built only from getDateOptions, which holds DateOption items, so
                // the cast holds.
                AboTicketDateFragment.this.selectDate((DateOption) AboTicketDateFragment.this.adapter.getSelectedItem());
            }
        });

        TextView title = view.findViewById(R.id.title);
        title.setText(R.string.abo_title_date);

        BrandedTextView ticketHint = view.findViewById(R.id.ticket_text);
        ColorUtil.applyLinkText(ticketHint,
                new LinkTextParams.Builder()
                        .setClickablePart(this.getString(R.string.abo_wsw_agb_clickable_part))
                        .setText(this.getContext().getString(R.string.abo_ticket_hint))
                        .setLinkColor(BrandConfig.getBrandColor(this.getContext()))
                        .setOnLinkClickListener(new ClickableTextSpan.OnLinkClickListener() {
                            @Override
                            public void onLinkClick(String text) {
                                Navigator nav = AboTicketDateFragment.this.getNavigator();
                                if (nav != null) {
                                    nav.openUrl(AboTicketDateFragment.this.getString(R.string
                                            .abo_wsw_agb_url));
                                }
                            }
                        }).build());

        RecyclerView itemsList = view.findViewById(R.id.items_list);
        itemsList.setLayoutManager(new LinearLayoutManager(this.getContext(), RecyclerView.VERTICAL, false));

        List<TicketBase> products = this.getDateOptions();
        this.adapter = new TicketAdapter(products, new TicketAdapter.Listener() {
            @Override
            public void onSelectionChanged() {
                // The next button follows the selection from here on.
                nextButton.setEnabled(AboTicketDateFragment.this.adapter.getSelectedItem() != null);
            }
        });
        itemsList.setAdapter(this.adapter);
    }

    /**
     * Stores the start date as epoch milliseconds in parameter slot 6 and marks that slot as set;
     * both are written together before the day mode is set and the next step is built with null
     * info data.
     */
    public void selectDate(DateOption option) {
        Ticket ticket = AppContext.getTicket();
        ticket.paramBits[6] = option.getDate().getTime();
        ticket.paramSet[6] = true;
        ticket.setDayMode(1);
        this.applySelection(null);
    }
}
