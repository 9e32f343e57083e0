/*
 * Shared base for the subscription screens. It reads the change-flow flag from the fragment
 * arguments and advances to the next purchase step through PsaFragmentFactory. It also returns to
 * the subscription menu with a cleared back stack. selectTicket writes the chosen product into the
 * global ticket from AppContext before advancing, so later steps read the choice from that shared
 * ticket and not from this fragment.
 */
package de.norlalin.htd.android.lib.wswabo;

import android.os.Bundle;

import de.norlalin.htd.android.lib.AppContext;
import de.norlalin.htd.android.lib.BaseFragment2;
import de.norlalin.htd.android.lib.abo.AboFragment;
import de.norlalin.htd.android.lib.navigation.Navigator;
import de.norlalin.htd.android.lib.navigation.bundle.switch2fragments.SwitchFragmentsBundle;
import de.norlalin.htd.android.lib.pauswahl.obj.PsaFragmentFactory;
import de.norlalin.htd.android.lib.util.TicketProduct;

public abstract class AboBaseFragment extends BaseFragment2 {
    public void navigateToSwitchScreen() {
        Navigator nav = this.getNavigator();
        if (nav != null) {
            // Clears the back stack so the completed flow cannot be returned to, and shows the
            // subscription menu with a fresh contract status. Does nothing without a navigator.
            nav.showFragment(AboFragment.newInstance(true),
                    new SwitchFragmentsBundle.Builder()
                            .setClearBackStack(true)
                            .build());
        }

    }

    /**
     * Missing arguments and a missing "changeFlow" key both read as false, so only a fragment
     * created with the flag set runs the change variant.
     */
    public boolean isChangeFlow() {
        Bundle bundle = this.getArguments();
        return bundle != null && bundle.getBoolean("changeFlow");
    }

    public void applySelection(Bundle infoData) {
        this.navigateTo(PsaFragmentFactory.create(infoData, this));
    }

    /**
     * A null product is ignored: nothing is stored and no navigation happens. Otherwise the
     * product's parameter value is set on the given dimension of the shared ticket, and then the
     * next step is built with null info data.
     */
    public void selectTicket(TicketProduct product, int dimension) {
        if (product != null) {
            AppContext.getTicket().selectParam(dimension, product.getParamValue());
            this.applySelection(null);
        }
    }
}
