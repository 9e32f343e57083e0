/*
 * Shows the details of one coupon and lets the user cash it in or copy a share text with its code.
 * newInstance puts the coupon into the argument bundle, and onCreate reads it back into coupon.
 * onViewCreated then fills the views and chooses which buttons to show from coupon.isValid().
 * cashInCoupon sends the cash-in request, and onProcessFinished reads the result from AppState.
 * That result is shown in a dialog that closes the screen.
 */
package de.norlalin.htd.android.lib.coupons

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import de.norlalin.htd.android.lib.BaseFragment2
import de.norlalin.htd.android.lib.R
import de.norlalin.htd.android.lib.activity.CopyToClipboardActivity
import de.norlalin.htd.android.lib.config.BrandConfig
import de.norlalin.htd.android.lib.dialog.DialogUtil
import de.norlalin.htd.android.lib.network.NetworkCallback
import de.norlalin.htd.android.lib.network.NetworkClient
import de.norlalin.htd.android.lib.network.data.Request.RequestBuilder
import de.norlalin.htd.android.lib.ui.view.branded.BrandedButton
import de.norlalin.htd.android.lib.util.AppState
import de.norlalin.htd.android.lib.util.DeviceInfo

class CouponDetailsFragment : BaseFragment2(), NetworkCallback {
  /**
   * Set in onCreate from the arguments; reading it earlier throws
   * UninitializedPropertyAccessException.
   */
  lateinit var coupon: Coupon
  companion object {
    /**
     * The bundle key "coupon" must match the key read in onCreate; creating the fragment any other
     * way leaves the arguments without it.
     */
    fun newInstance(coupon: Coupon): CouponDetailsFragment {
      val args = Bundle()
      args.putSerializable("coupon", coupon)

      val fragment = CouponDetailsFragment()
      fragment.arguments = args

      return fragment
    }
  }

  /**
   * Sends the organisation id and this coupon's code; the reply comes back to onProcessFinished
   * under the process name "coupon.CashInCouponProcess".
   */
  private fun cashInCoupon() {
    NetworkClient.send(RequestBuilder()
        .setConnection(this)
        .setProcessName("coupon.CashInCouponProcess")
        .setPayload(("<selectedOrganisationId>" + DeviceInfo.getKvpId() + "</selectedOrganisationId>"
            + "<couponCode>" + coupon.couponCode + "</couponCode>"))
        .setPin(DeviceInfo.getPin())
        .setIdlingListener(getIdlingHost())
        .build())
  }

  override fun getScreenName(): String = "CouponDetailsFragment"

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // If the arguments are null or lack the key, the cast of null to the non-null Coupon type
    // throws here.
    coupon = arguments?.getSerializable("coupon") as Coupon
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
      savedInstanceState: Bundle?): View? {
    return inflater.inflate(R.layout.fragment_coupon_details, container, false)
  }

  override fun onDestroyView() {
    super.onDestroyView()
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    view.findViewById<TextView>(R.id.text_coupon_info)!!
        .text = context?.let { coupon.getFormattedMessage(it) }
    view.findViewById<TextView>(R.id.header_coupon_info)!!
        .setBackgroundColor(BrandConfig.getBrandColor(context))

    // A coupon that is not valid hides both buttons and shows the used label; a valid one shows
    // the cash-in information with its region, plus both buttons.
    if (!coupon.isValid()) {
      view.findViewById<BrandedButton>(R.id.btn_share_code)!!.visibility = View.GONE
      view.findViewById<BrandedButton>(R.id.btn_cash_in)!!.visibility = View.GONE
      view.findViewById<TextView>(R.id.text_coupon_used)!!.visibility = View.VISIBLE
      view.findViewById<TextView>(R.id.text_information)!!.visibility = View.GONE
    } else {
      view.findViewById<TextView>(R.id.text_information)!!.visibility = View.VISIBLE
      view.findViewById<TextView>(R.id.text_information)!!
          .text = getString(R.string.info_coupon_cash_in, coupon.validRegionToUse)
      view.findViewById<TextView>(R.id.text_coupon_used)!!.visibility = View.GONE
      view.findViewById<BrandedButton>(R.id.btn_share_code)!!.visibility = View.VISIBLE
      view.findViewById<BrandedButton>(R.id.btn_cash_in)!!.visibility = View.VISIBLE
    }

    // The listeners are attached in both cases; when the buttons are GONE, they simply cannot be
    // clicked.
    view.findViewById<BrandedButton>(R.id.btn_cash_in)!!
        .setOnClickListener { cashInCoupon() }
    view.findViewById<BrandedButton>(R.id.btn_share_code)!!
        .setOnClickListener {
          CopyToClipboardActivity.start(activity, buildShareText(), coupon.couponCode)
        }
  }

  override fun onProcessFinished(process: String?) {
    val error = AppState.getNetworkError()

    if (error != null) {
      DialogUtil.showErrorDialog(context, error.message)
      return
    }

    // Only the cash-in reply is handled; any other process name is ignored once the error check
    // has passed.
    if (process == "coupon.CashInCouponProcess") {

      // The cash-in response holds the remaining balance.
      val response = AppState.getCouponCashInResponse()

      // Confirming the dialog goes back through systemHost; if systemHost is null, the dialog only
      // closes.
      DialogUtil.showInfoDialog(context,
          (response.balance + " " + response.currency),
          DialogInterface.OnClickListener { _, _ ->
            systemHost?.onBackPressed()
          })
    }
  }

  /**
   * The share text is the formatted msg_share_coupons string, built from the coupon value and
   * region, then a space, then the coupon code.
   */
  private fun buildShareText(): String {
    val builder = StringBuilder()

    return builder.append(context?.getString(R.string.msg_share_coupons, coupon.value,
        coupon.validRegionToUse))
        .append(' ')
        .append(coupon.couponCode).toString()
  }
}
