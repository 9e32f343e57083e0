/*
 * Two-step coupon screen: the user types a code and verifies it, then cashes it in. view_switcher
 * shows the entry form at child 0 and the verified coupon at child 1. verifyCouponCode sends the
 * typed code. onProcessFinished then reads the verify response from AppState and switches to child
 * 1. cashInCoupon takes the code from that same stored verify response, so it depends on a
 * verification having finished first. Replies to both requests arrive in onProcessFinished and are
 * told apart by process name.
 */
package de.norlalin.htd.android.lib.coupons

import android.content.DialogInterface
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.ViewSwitcher

import de.norlalin.htd.android.lib.BaseFragment2
import de.norlalin.htd.android.lib.R
import de.norlalin.htd.android.lib.config.BrandConfig
import de.norlalin.htd.android.lib.dialog.DialogUtil
import de.norlalin.htd.android.lib.network.NetworkCallback
import de.norlalin.htd.android.lib.network.NetworkClient
import de.norlalin.htd.android.lib.network.data.Request.RequestBuilder
import de.norlalin.htd.android.lib.util.AppState
import de.norlalin.htd.android.lib.util.DeviceInfo
import de.norlalin.htd.android.lib.util.ProductConfig

class CouponVerifyFragment : BaseFragment2(), NetworkCallback {

  /**
   * Each getter calls requireView(), so these throw when there is no view, before onCreateView or
   * after onDestroyView.
   */
  private val edit_coupon_code: EditText get() = requireView().findViewById(R.id.edit_coupon_code)!!
  private val view_switcher: ViewSwitcher get() = requireView().findViewById(R.id.view_switcher)!!
  private val text_coupon_info: TextView get() = requireView().findViewById(R.id.text_coupon_info)!!
  private val text_information: TextView get() = requireView().findViewById(R.id.text_information)!!
  private val header_coupon_info: View get() = requireView().findViewById(R.id.header_coupon_info)!!
  private val btn_verify: View get() = requireView().findViewById(R.id.btn_verify)!!
  private val btn_cash_in: View get() = requireView().findViewById(R.id.btn_cash_in)!!

  // Sends the typed code for checking. The code is HTML-encoded so characters like < or & cannot
  // break the XML payload. The reply arrives in onProcessFinished under the same process name.
  private fun verifyCouponCode() {
    NetworkClient.send(RequestBuilder()
        .setConnection(this)
        .setProcessName("coupon.VerifyCouponCodeProcess")
        .setPayload(("<selectedOrganisationId>" + DeviceInfo.getKvpId() + "</selectedOrganisationId>"
            + "<couponCode>" + TextUtils.htmlEncode(edit_coupon_code.text.toString()) + "</couponCode>"))
        .setPin(DeviceInfo.getPin())
        .setIdlingListener(getIdlingHost())
        .build())
  }

  private fun cashInCoupon() {
    // The code comes from the last verify response in AppState, not from the text field, so
    // editing the field after verifying does not change what is cashed in.
    val coupon = AppState.getCouponVerifyResponse()
    NetworkClient.send(RequestBuilder()
        .setConnection(this)
        .setProcessName("coupon.CashInCouponProcess")
        .setPayload(("<selectedOrganisationId>" + DeviceInfo.getKvpId() + "</selectedOrganisationId>"
            + "<couponCode>" + coupon.couponCode + "</couponCode>"))
        .setPin(DeviceInfo.getPin())
        .setIdlingListener(getIdlingHost())
        .build())
  }

  override fun getScreenName(): String = "VerifyCoupon"

  override fun onDestroyView() {
    super.onDestroyView()
  }

  override fun onProcessFinished(process: String) {
    val error = AppState.getNetworkError()

    // Either process can fail; the error dialog is shown and the process-specific handling is
    // skipped.
    if (error != null) {
      DialogUtil.showErrorDialog(context, error.message)

      return
    }

    if (process == "coupon.VerifyCouponCodeProcess") {

      val coupon = AppState.getCouponVerifyResponse()
      // The context is copied to a local value so it can be null-checked; if the fragment is
      // detached, nothing is shown.
      val context = this.context
      if (context != null) {
        showVerifiedCoupon(coupon.getFormattedMessage(context))
      }

    } else if (process == "coupon.CashInCouponProcess") {

      val response = AppState.getCouponCashInResponse()

      // The dialog shows the remaining balance and currency; confirming it goes back through
      // systemHost, if there is one.
      DialogUtil.showInfoDialog(context,
          (response.balance + " " + response.currency),
          DialogInterface.OnClickListener { _, _ ->
            systemHost?.onBackPressed()
          })
    }
  }

  private fun showVerifiedCoupon(info: String) {
    // Index 1 is the result page with the coupon details and the cash-in button.
    view_switcher.displayedChild = 1
    text_coupon_info.text = info
    // Here the placeholder is filled with the product name from ProductConfig, whereas the details
    // screen fills it with the coupon's region.
    text_information.text = getString(R.string.info_coupon_cash_in, ProductConfig.getInstance(requireContext()).name)
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
      savedInstanceState: Bundle?): View? {
    return inflater.inflate(R.layout.frag_verify_coupon, container, false)
  }

  override fun onResume() {
    super.onResume()

    // The header is set on every resume, so returning to this screen restores the coupons title.
    updateHeader(getString(R.string.lbl_coupons))
  }
  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    // Each new view starts on the entry page, index 0.
    view_switcher.displayedChild = 0

    header_coupon_info.setBackgroundColor(BrandConfig.getBrandColor(context))
    // The keyboard is hidden right after the request is sent.
    btn_verify.setOnClickListener {
      verifyCouponCode()
      hideKeyboard()
    }
    btn_cash_in.setOnClickListener { cashInCoupon() }
  }
}
