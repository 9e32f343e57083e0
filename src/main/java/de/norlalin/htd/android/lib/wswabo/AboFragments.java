package de.norlalin.htd.android.lib.wswabo;

import androidx.fragment.app.Fragment;

import de.norlalin.htd.android.lib.AppContext;
import de.norlalin.htd.android.lib.navigation.bundle.ticket.TicketBundle;
import de.norlalin.htd.android.lib.pauswahl.obj.PsaFragmentFactory;
import de.norlalin.htd.android.lib.pauswahl.obj.PsaHit;
import de.norlalin.htd.android.lib.pauswahl.obj.Ticket;
import de.norlalin.htd.android.lib.util.AppContextHolder;

import java.util.List;

/**
 * Starts the flow for a new (or, after a cancellation, changed) subscription.
 */
public final class AboFragments {

    private AboFragments() {
    }

    /**
     * Makes a fresh subscription ticket from the tariff's subscription product (screenAbo) and
     * returns the first step of its selection: the ticket wizard shows the subscription's area and
     * start date screens for it, then the buy screen. A change (after the cancellation screen)
     * buys the new subscription the same way as a new one.
     */
    public static Fragment createFragment(boolean changeFlow) {
        Ticket ticket = new Ticket();
        AppContext.setTicket(ticket);
        ticket.setVariant(Ticket.TicketVariant.WSW_ABO);

        List<PsaHit> aboItems = AppContext.getProductConfig(AppContextHolder.getContext()).getScreenAboItems();
        if (!aboItems.isEmpty()) {
            PsaHit abo = aboItems.get(0);
            ticket.setFieldOrder(abo.getFieldOrder());
            ticket.setRegion(abo.getRegion());
            for (int param = 0; param <= 5; param++) {
                ticket.paramBits[param] = abo.getParamBits()[param];
            }
        }

        return PsaFragmentFactory.create(TicketBundle.toBundle(new TicketBundle.Builder()
                .setFieldOrder(ticket.getFieldOrder())
                .setTicketData(ticket.serialize())
                .build()), null);
    }
}
