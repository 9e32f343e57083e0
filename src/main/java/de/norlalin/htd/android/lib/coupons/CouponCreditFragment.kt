/*
 * Fetches the user's coupon balance for the selected organisation and shows it as one line of
 * text. onActivityCreated sends the balance request with this fragment as the connection. The
 * reply is not passed in: onProcessFinished reads either the network error or the balance response
 * from AppState. The value view is made visible before the error check, so it becomes visible even
 * when an error dialog is shown instead.
 */
package de.norlalin.htd.android.lib.coupons

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import de.norlalin.htd.android.lib.BaseFragment2
import de.norlalin.htd.android.lib.R
import de.norlalin.htd.android.lib.dialog.DialogUtil
import de.norlalin.htd.android.lib.network.NetworkCallback
import de.norlalin.htd.android.lib.network.NetworkClient
import de.norlalin.htd.android.lib.network.data.Request.RequestBuilder
import de.norlalin.htd.android.lib.util.AppState
import de.norlalin.htd.android.lib.util.DeviceInfo

class CouponCreditFragment : BaseFragment2(), NetworkCallback {

  /**
   * The getter looks the view up on every access through requireView(), so it throws if read
   * before onCreateView has produced a view or after the view is destroyed.
   */
  private val coupon_credit_value: TextView get() = requireView().findViewById(R.id.coupon_credit_value)!!

  override fun getScreenName(): String = "CouponCreditFragment"

  override fun onActivityCreated(savedInstanceState: Bundle?) {
    super.onActivityCreated(savedInstanceState)

    // The balance is requested each time the activity is created and shown in onProcessFinished.
    NetworkClient.send(RequestBuilder()
        .setConnection(this)
        .setProcessName("coupon.GetUserCouponBalanceProcess")
        .setPayload("<selectedOrganisationId>" + DeviceInfo.getKvpId() + "</selectedOrganisationId>")
        .setPin(DeviceInfo.getPin())
        .setIdlingListener(getIdlingHost())
        .build())
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
      savedInstanceState: Bundle?): View? {
    return inflater.inflate(R.layout.fragment_coupon_credit, container, false)
  }

  override fun onDestroyView() {
    super.onDestroyView()
  }

  override fun onProcessFinished(process: String?) {
    val error = AppState.getNetworkError()

    coupon_credit_value.visibility = View.VISIBLE
    if (error != null) {
      DialogUtil.showErrorDialog(context, error.message)
      return
    }

    val result = AppState.getCouponBalanceResponse()

    // The decimal point is swapped for a comma and the currency appended, e.g. balance "12.50" and
    // currency "EUR" give "12,50 EUR".
    coupon_credit_value.text = (result.balance?.replace(".", ",") + " " + result.currency)
  }
}
