package de.norlalin.htd.android.lib.coupons

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import de.norlalin.htd.android.lib.BaseFragment2
import de.norlalin.htd.android.lib.R
import de.norlalin.htd.android.lib.dialog.DialogUtil
import de.norlalin.htd.android.lib.network.NetworkCallback
import de.norlalin.htd.android.lib.network.NetworkClient
import de.norlalin.htd.android.lib.network.data.Request.RequestBuilder
import de.norlalin.htd.android.lib.util.AppState
import de.norlalin.htd.android.lib.util.DeviceInfo
import de.norlalin.htd.android.lib.util.DeviceInfo2

import kotlinx.android.synthetic.main.fragment_coupon_credit.*

class CouponCreditFragment : BaseFragment2(), NetworkCallback {

  override val tagName: String
    get() = "CouponCreditFragment"

  override fun onActivityCreated(savedInstanceState: Bundle?) {
    super.onActivityCreated(savedInstanceState)

    // The balance is requested each time the activity is created and shown in onNetworkResult.
    NetworkClient.execute(RequestBuilder()
        .setIdlingListener(this)
        .setProcessName("coupon.GetUserCouponBalanceProcess")
        .setPayload("<selectedOrganisationId>" + DeviceInfo2.getSelectedOrganisationId() + "</selectedOrganisationId>")
        .setOrganisationId(DeviceInfo.getOrganisationId())
        .setAlias(getIdlingHost())
        .build())
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
      savedInstanceState: Bundle?): View? {
    return inflater.inflate(R.layout.fragment_coupon_credit, container, false)
  }

  override fun onDestroyView() {
    super.onDestroyView()
  }

  override fun onNetworkResult(process: String?) {
    val error = AppState.getLastError()

    // The value view becomes visible before the error check, so on failure it still shows whatever
    // text it already had.
    coupon_credit_value.visibility = View.VISIBLE
    if (error != null) {
      DialogUtil.showErrorDialog(context, error.getErrorMessage())
      return
    }

    val result = AppState.getCouponBalanceResponse()

    // The decimal point becomes a comma, so "12.50" with currency "EUR" shows as "12,50 EUR".
    coupon_credit_value.text = (result.balance?.replace(".", ",") + " " + result.currency)
  }
}
