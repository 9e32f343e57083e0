/*
 * Shows a fixed menu of four coupon actions and opens the fragment that matches the tapped row. In
 * onCreate it asks LogpayStatusChecker to load the organisation features. In that callback it
 * backs out through a dialog when coupons are disabled, or sends the user to login when
 * hasDatabaseEntries is false. A failed load is routed into onProcessFinished, which shows any
 * network error from AppState and leaves the screen when that dialog is acted on. The labels are
 * filled in onCreate, before the view exists, so setupListView in onViewCreated finds all four
 * rows.
 */
package de.norlalin.htd.android.lib.coupons

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.fragment.app.Fragment
import de.norlalin.htd.android.lib.BaseFragment2
import de.norlalin.htd.android.lib.R
import de.norlalin.htd.android.lib.dialog.ErrorDialog
import de.norlalin.htd.android.lib.dialog.listener.NoOpDialogListener
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModel
import de.norlalin.htd.android.lib.login.LoginFragment
import de.norlalin.htd.android.lib.navigation.bundle.login.LoginBundle
import de.norlalin.htd.android.lib.network.NetworkCallback
import de.norlalin.htd.android.lib.util.AppState
import de.norlalin.htd.android.payment.logpay.LogpayStatusChecker
import de.norlalin.htd.android.payment.logpay.ResultCallback

class CouponMenuFragment : BaseFragment2(), NetworkCallback {

    /**
     * Holds the localized labels. A row position indexes into this list, and the label text is
     * also the key that picks the destination on click.
     */
    val menuItems = ArrayList<String>()
    lateinit var listView: ListView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Leaves the screen if the feature is disabled, asks for login if needed.
        LogpayStatusChecker.getInstance().loadOrganisationFeatures(context, object : ResultCallback<Boolean> {
            override fun onResult(result: Boolean?) {
                val features = AppState.getFeatureConfig()
                if (!features.isCouponsEnabled) {
                    ErrorDialog.show(activity, R.string.msg_feature_not_available, object : NoOpDialogListener() {
                        override fun onAction() {
                            systemHost?.onBackPressed()
                        }
                    })
                } else if (!hasDatabaseEntries()) {
                    // Opens the login screen with a PIN message and the next action "back",
                    // passing true as navigateTo's second argument.
                    navigateTo(LoginFragment.newInstance(
                        LoginBundle.LoginBundleBuilder()
                            .setMessage(getString(R.string.msg_login_with_pin))
                            .setNextAction("back")
                            .build()), true)
                }
            }

            override fun onError() {
                // A failed feature load reuses the network-error path. If AppState holds no error
                // at that moment, nothing is shown and the menu stays usable.
                onProcessFinished("web.FetchOrganisationFeaturesProcess")
            }
        })
        initMenuItems()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.frag_wsw_abo_management, container, false)
    }

    override fun onResume() {
        super.onResume()
        updateHeader(getString(R.string.lbl_coupons))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // findView comes from the base class. The cast throws if main_listview in the inflated
        // layout is not a ListView.
        listView = findView(R.id.main_listview) as ListView
        setupListView()
    }

    /**
     * Only the error case does anything here. The process name becomes the dialog title, and
     * acting on the dialog pops back out of the menu.
     */
    override fun onProcessFinished(process: String) {
        val error = AppState.getNetworkError()
        if (error != null) {
            ErrorDialog.show(ErrorDialogModel.ErrorDialogBuilder()
                .setContext(context)
                .setMessage(error.message)
                .setTitle(process)
                .setListener(object : NoOpDialogListener() {
                    override fun onAction() {
                        systemHost?.onBackPressed()
                    }
                })
                .build())
        }
    }

    private fun initMenuItems() {
        menuItems.apply {
            add(getString(R.string.lbl_coupon_purchase))
            add(getString(R.string.lbl_coupon_cash_in_code))
            add(getString(R.string.lbl_my_coupons))
            add(getString(R.string.lbl_coupon_balance))
        }
    }

    private fun setupListView() {
        val adapter = ArrayAdapter<String>(requireContext(), R.layout.menu_row_text_only, R.id.txt_title, menuItems)
        listView.adapter = adapter
        listView.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                val selectedItem: String = menuItems[position]
                var fragment: Fragment? = null
                // Each label is compared with the same string resources used in initMenuItems. A
                // row whose text matches none of them leaves fragment null, and navigateTo then
                // receives null.
                when (selectedItem) {
                    getString(R.string.lbl_coupon_purchase) -> fragment = AddCouponValueFragment()
                    getString(R.string.lbl_coupon_cash_in_code) -> fragment = CouponVerifyFragment()
                    getString(R.string.lbl_my_coupons) -> fragment = CouponListFragment()
                    getString(R.string.lbl_coupon_balance) -> fragment = CouponCreditFragment()
                }
                navigateTo(fragment)
            }
        }
    }

    override fun getScreenName(): String {
        return "CouponMenu"
    }
}
