package de.norlalin.htd.android.lib.coupons

import android.content.DialogInterface
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import de.norlalin.htd.android.lib.BaseFragment2
import de.norlalin.htd.android.lib.R
import de.norlalin.htd.android.lib.config.BrandConfig
import de.norlalin.htd.android.lib.dialog.DialogUtil
import de.norlalin.htd.android.lib.network.NetworkCallback
import de.norlalin.htd.android.lib.network.NetworkClient
import de.norlalin.htd.android.lib.network.data.Request.RequestBuilder
import de.norlalin.htd.android.lib.util.AppState
import de.norlalin.htd.android.lib.util.DeviceInfo
import de.norlalin.htd.android.lib.util.DeviceInfo2
import de.norlalin.htd.android.lib.util.StringUtils

import kotlinx.android.synthetic.main.frag_verify_coupon.*

class CouponVerifyFragment : BaseFragment2(), NetworkCallback {

  companion object

  // Sends the typed code for checking. The code is HTML-encoded so characters like < or & cannot
  // break the XML payload. The reply arrives in onNetworkResult under the same process name.
  private fun verifyCouponCode() {
    NetworkClient.execute(RequestBuilder()
        .setIdlingListener(this)
        .setProcessName("coupon.VerifyCouponCodeProcess")
        .setPayload(("<selectedOrganisationId>" + DeviceInfo2.getSelectedOrganisationId() + "</selectedOrganisationId>"
            + "<couponCode>" + TextUtils.htmlEncode(edit_coupon_code.text.toString()) + "</couponCode>"))
        .setOrganisationId(DeviceInfo.getOrganisationId())
        .setAlias(getIdlingHost())
        .build())
  }

  // Cashes in the coupon stored by the last verify response, not the text field, so edits made
  // after verifying do not change which code is redeemed.
  private fun cashInCoupon() {
    val coupon = AppState.getCouponVerifyResponse()
    NetworkClient.execute(RequestBuilder()
        .setIdlingListener(this)
        .setProcessName("coupon.CashInCouponProcess")
        .setPayload(("<selectedOrganisationId>" + DeviceInfo2.getSelectedOrganisationId() + "</selectedOrganisationId>"
            + "<couponCode>" + coupon.couponCode + "</couponCode>"))
        .setOrganisationId(DeviceInfo.getOrganisationId())
        .setAlias(getIdlingHost())
        .build())
  }

  override val tagName: String
    get() = "VerifyCoupon"

  override fun onDestroyView() {
    super.onDestroyView()
  }

  override fun onNetworkResult(process: String) {
    val error = AppState.getLastError()

    // A stored error takes priority over the response of either process, and the screen is left
    // unchanged.
    if (error != null) {
      DialogUtil.showErrorDialog(context, error.getErrorMessage())

      return
    }

    // These names must match the process names set on the requests exactly, or the result is
    // ignored.
    if (process == "coupon.VerifyCouponCodeProcess") {

      val coupon = AppState.getCouponVerifyResponse()
      // getFormattedMessage needs a Context. If the fragment is detached, the verified result is
      // silently dropped.
      val context = this.context
      if (context != null) {
        showVerifiedCoupon(coupon.getFormattedMessage(context))
      }

    } else if (process == "coupon.CashInCouponProcess") {

      val coupon = AppState.getCouponCashInResponse()

      // Confirming the balance dialog leaves this screen.
      DialogUtil.showInfoDialog(context,
          (coupon.balance + " " + coupon.currency),
          DialogInterface.OnClickListener { _, _ ->
            systemHost?.onBackPressed()
          })
    }
  }

  private fun showVerifiedCoupon(info: String) {
    // Child 1 is the verified view with the cash-in button. onViewCreated resets it to child 0.
    view_switcher.displayedChild = 1
    text_coupon_info.text = info
    text_information.text = getString(R.string.info_coupon_cash_in, StringUtils.getRegionName())
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
      savedInstanceState: Bundle?): View? {
    return inflater.inflate(R.layout.frag_verify_coupon, container, false)
  }

  override fun onResume() {
    super.onResume()

    updateHeader(getString(R.string.lbl_coupons))
  }
  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    view_switcher.displayedChild = 0

    header_coupon_info.setBackgroundColor(BrandConfig.getBrandColor(context))
    btn_verify.setOnClickListener {
      verifyCouponCode()
      hideKeyboard()
    }
    btn_cash_in.setOnClickListener { cashInCoupon() }
  }
}
