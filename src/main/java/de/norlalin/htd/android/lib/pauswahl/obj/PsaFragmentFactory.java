package de.norlalin.htd.android.lib.pauswahl.obj;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import de.norlalin.htd.android.lib.AppContext;
import de.norlalin.htd.android.lib.navigation.bundle.ticket.TicketBundle;
import de.norlalin.htd.android.lib.pauswahl.ProduktReadyFragment;
import de.norlalin.htd.android.lib.pauswahl.PsaParamFragment;
import de.norlalin.htd.android.lib.util.TicketProduct;
import de.norlalin.htd.android.lib.wswabo.AboBaseFragment;
import de.norlalin.htd.android.lib.wswabo.AboTicketAreaFragment;
import de.norlalin.htd.android.lib.wswabo.AboTicketDateFragment;

import java.util.List;

/**
 * Picks the next screen of the ticket selection: the first slot of the field order that the
 * current ticket (AppContext) has not decided yet gets its step screen; once all are decided the
 * buy screen follows. A tariff dimension with only one option left is decided here without a
 * screen.
 */
public final class PsaFragmentFactory {

    private PsaFragmentFactory() {
    }

    /**
     * @param infoData a TicketBundle (field order of the steps, serialized ticket, selectable,
     *                 ticket id), or null for the current ticket's own field order
     * @param caller   the screen asking; a subscription screen (AboBaseFragment) gets the
     *                 subscription's area and start date screens
     */
    public static Fragment create(Bundle infoData, Fragment caller) {
        TicketBundle bundle = TicketBundle.fromBundle(infoData);
        Ticket ticket = AppContext.getTicket();
        if (ticket == null) {
            ticket = new Ticket();
            if (bundle.getTicketData() != null) {
                ticket.loadFromBundle(bundle);
            }
            AppContext.setTicket(ticket);
        }
        int[] order = bundle.getFieldOrder() != null ? bundle.getFieldOrder() : ticket.getFieldOrder();
        boolean abo = caller instanceof AboBaseFragment || ticket.variant == Ticket.TicketVariant.WSW_ABO;

        for (int slot : order) {
            if (slot < 0 || slot > 11 || ticket.paramSet[slot]) {
                continue;
            }
            if (abo && (slot == 1 || slot == 6)) {
                Fragment next = slot == 1 ? new AboTicketAreaFragment() : new AboTicketDateFragment();
                Bundle args = nextArguments(ticket, order, bundle);
                args.putBoolean("changeFlow", caller instanceof AboBaseFragment && ((AboBaseFragment) caller).isChangeFlow());
                next.setArguments(args);
                return next;
            }
            if (slot == 6) {
                // the validity start is chosen on the buy screen
                continue;
            }
            if (slot <= 5) {
                List<TicketProduct> options = PsaParamFragment.getOptions(ticket, slot);
                boolean counted = slot == 3 && ticket.includeCount;
                if (options.isEmpty()) {
                    ticket.paramSet[slot] = true;
                    continue;
                }
                if (options.size() == 1 && !counted) {
                    ticket.selectParam(slot, options.get(0).getParamValue());
                    continue;
                }
            }
            return PsaParamFragment.newInstance(nextArguments(ticket, order, bundle), slot);
        }
        return new ProduktReadyFragment();
    }

    /**
     * The arguments of the next step: the ticket as it is before that step, so the step can put it
     * back when the user returns to it.
     */
    public static Bundle nextArguments(Ticket ticket, int[] order, TicketBundle bundle) {
        return TicketBundle.toBundle(new TicketBundle.Builder()
                .setFieldOrder(order)
                .setTicketData(ticket.serialize())
                .setSelectable(bundle.isSelectable())
                .setTicketId(bundle.getTicketId())
                .build());
    }
}
