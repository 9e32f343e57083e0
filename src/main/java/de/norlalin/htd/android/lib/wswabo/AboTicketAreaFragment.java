/*
 * Lets the user choose the ticket area for a new subscription. A ticket passed in the arguments is
 * first loaded into the shared ticket, whose text picks one of two pictures. The products of
 * dimension 1 in the product configuration are filtered by the ticket's bit mask and listed in a
 * single-selection adapter. The next button follows the selection, and clicking it stores the
 * chosen product on dimension 1 through selectTicket, which then moves to the next step.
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
import de.norlalin.htd.android.lib.navigation.bundle.ticket.TicketBundle;
import de.norlalin.htd.android.lib.pauswahl.obj.Ticket;
import de.norlalin.htd.android.lib.ui.span.ClickableTextSpan;
import de.norlalin.htd.android.lib.ui.view.branded.BrandedTextView;
import de.norlalin.htd.android.lib.util.ColorUtil;
import de.norlalin.htd.android.lib.util.ProductConfig;
import de.norlalin.htd.android.lib.util.TicketProduct;
import de.norlalin.htd.android.lib.util.param.LinkTextParams;

import java.util.Iterator;
import java.util.List;

public class AboTicketAreaFragment extends AboBaseFragment {
    /**
     * Created in onViewCreated; the next button reads its selection, so it must exist before any
     * click.
     */
    public TicketAdapter adapter;

    @Override
    public String getScreenName() {
        return "AboTicketArea";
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
                // Uses dimension 1, the same dimension getAvailableTickets lists. The adapter
                // holds only those products, so the cast holds, and with no selection selectTicket
                // receives null and does nothing.
                AboTicketAreaFragment.this.selectTicket(
                        (TicketProduct) AboTicketAreaFragment.this.adapter.getSelectedItem(), 1);
            }
        });

        // The ticket from the arguments is loaded first, so both the image choice and the product
        // filter in getAvailableTickets see it.
        Bundle arguments = this.getArguments();
        if (arguments != null) {
            TicketBundle ticketBundle = TicketBundle.fromBundle(arguments);
            String ticketText = ticketBundle.getTicketData();
            if (ticketText != null) {
                AppContext.getTicket().loadFromString(ticketText);
            }
        }

        Ticket ticket = AppContext.getTicket();
        // The third text of the shared ticket decides below which picture is shown.
        String text = ticket.texts[2];
        TextView title = view.findViewById(R.id.title);
        title.setText(R.string.abo_title_area);

        BrandedTextView ticketHint = view.findViewById(R.id.ticket_text);
        ColorUtil.applyLinkText(ticketHint,
                new LinkTextParams.Builder()
                        .setClickablePart(this.getString(R.string.abo_wsw_agb_clickable_part))
                        .setText(this.getContext().getString(R.string.abo_ticket_hint))
                        .setLinkColor(BrandConfig.getBrandColor(this.getContext()))
                        .setOnLinkClickListener(new ClickableTextSpan.OnLinkClickListener() {
                            @Override
                            public void onLinkClick(String text) {
                                Navigator nav = AboTicketAreaFragment.this.getNavigator();
                                if (nav != null) {
                                    nav.openUrl(AboTicketAreaFragment.this.getString(R.string
                                            .abo_wsw_agb_url));
                                }

                            }
                        }).build());

        final View imageTicket1000 = view.findViewById(R.id.image_ticket1000);
        final View imageTicket2000 = view.findViewById(R.id.image_ticket2000);
        // Uses contains, not equals, so any text that includes the name matches; if neither name
        // appears, both image views keep their layout visibility.
        if (text.contains("Ticket1000")) {
            imageTicket1000.setVisibility(View.VISIBLE);
            imageTicket2000.setVisibility(View.GONE);
        } else if (text.contains("Ticket2000")) {
            imageTicket2000.setVisibility(View.VISIBLE);
            imageTicket1000.setVisibility(View.GONE);
        }

        RecyclerView itemsList = view.findViewById(R.id.items_list);
        itemsList.setLayoutManager(new LinearLayoutManager(this.getContext(), RecyclerView.VERTICAL, false));

        List<TicketProduct> products = this.getAvailableTickets();
        this.adapter = new TicketAdapter(products, new TicketAdapter.Listener() {
            @Override
            public void onSelectionChanged() {
                // Enabled only while an item is selected, so selectTicket gets a product when the
                // button is clicked.
                nextButton.setEnabled(AboTicketAreaFragment.this.adapter.getSelectedItem() != null);
            }
        });
        itemsList.setAdapter(this.adapter);
    }

    public List<TicketProduct> getAvailableTickets() {
        ProductConfig productConfig = AppContext.getProductConfig(this.getContext());
        Ticket currentTicket = AppContext.getTicket();
        List<TicketProduct> ticketProducts = (List) productConfig.getItemsByDimension(1).clone();
        // The ticket's mask for dimension 1: bit n set means the product with id n is offered.
        long availableTickets = currentTicket.paramBits[1];

        TicketProduct product;
        // keep only the products whose bit is set in the ticket's mask
        for (Iterator<TicketProduct> iterator = ticketProducts.iterator(); iterator.hasNext(); ) {
            product = iterator.next();

            // Example: mask 10 (binary 1010) keeps ids 1 and 3; for id 0, 1 & 10 is 0, so that
            // product is removed.
            if (((1L << product.getId()) & availableTickets) == 0L) {
                iterator.remove();
            }
        }

        return ticketProducts;
    }
}
