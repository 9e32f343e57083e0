/*
 * Requests the purchased coupons once the fragment's activity is created, then shows either the
 * coupon list or an error text in a two-child ViewSwitcher. The request names this fragment as its
 * connection, and the network client reports back through onProcessFinished. That callback
 * receives no data: both the result and any error are read from AppState. Tapping a coupon opens
 * its detail screen through navigateTo.
 */
package de.norlalin.htd.android.lib.coupons

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.ViewSwitcher
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import de.norlalin.htd.android.lib.BaseFragment2
import de.norlalin.htd.android.lib.R
import de.norlalin.htd.android.lib.network.NetworkCallback
import de.norlalin.htd.android.lib.network.NetworkClient
import de.norlalin.htd.android.lib.network.data.Request
import de.norlalin.htd.android.lib.util.AppState
import de.norlalin.htd.android.lib.util.DeviceInfo

class CouponListFragment : BaseFragment2(), NetworkCallback{

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Sent once the view exists, because onProcessFinished reads views through requireView,
        // which throws while there is no view.
        val request = Request.RequestBuilder()
            .setConnection(this)
            .setProcessName("coupon.PurchasedCouponsListProcess")
            .setPin(DeviceInfo.getPin())
            .setIdlingListener(idlingHost)
            .build()
        // The outcome arrives through the NetworkCallback this fragment implements, which is
        // registered as the request's connection above.
        NetworkClient.send(request)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_coupon_list, container, false)
    }

    fun showCoupons(coupons: List<Coupon>) {
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.items_list)!!
        recyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)

        // If context is null, the adapter becomes null and the list stays empty, while the
        // switcher is still set to child 0 below.
        recyclerView.adapter = context?.let { context ->
            CouponListAdapter(coupons, context,
                object: CouponListAdapter.CouponClickListener {
                    override fun onCouponClick(coupon: Coupon) {
                        navigateTo(CouponDetailsFragment.newInstance(coupon))
                    }
                }
            )
        }

        val switcher = requireView().findViewById<ViewSwitcher>(R.id.view_switcher)!!
        // Child 0 holds the list; onProcessFinished switches to child 1 after filling in the error text.
        switcher.displayedChild = 0
    }

    // Called when the request has finished: shows the error text, or else the purchased coupons.
    override fun onProcessFinished(process: String?) {
        val error = AppState.getNetworkError()
        if (error != null) {
            val text = requireView().findViewById<TextView>(R.id.text_error)!!
            text.text = error.message
            val switcher = requireView().findViewById<ViewSwitcher>(R.id.view_switcher)!!
            switcher.displayedChild = 1
        } else {
            // A null coupon list does nothing, so the switcher keeps showing whichever child it
            // already had. An empty list is still passed on and shows no rows.
            val coupons = AppState.getCouponData().coupons
            if (coupons != null) {
                showCoupons(coupons)
            }
        }
    }

    override fun getScreenName(): String {
        return "CouponListFragment"
    }
}
