/*
 * Lets the user buy a coupon for an amount passed in the fragment arguments and pay for it with a
 * Logpay or PayPal method. The view setup shows the amount and the conditions, then
 * onActivityCreated fetches the payment methods; this fragment is the network connection for every
 * request, so all results come back through onProcessFinished. The buy button dispatches on the
 * selected method's type. Logpay purchases may need a 3DS check, whose confirm request re-enters
 * the same result branch. The selected paymentMethod field and the AppState getters are the state
 * shared between the network results, the payment panel and the buy button.
 */
package de.norlalin.htd.android.lib.coupons

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.TextView
import com.braintreepayments.api.models.PayPalAccountNonce
import com.braintreepayments.api.models.PayPalRequest
import de.norlalin.htd.android.lib.BaseFragment2
import de.norlalin.htd.android.lib.R
import de.norlalin.htd.android.lib.activity.CopyToClipboardActivity
import de.norlalin.htd.android.lib.callback.ShareCallback
import de.norlalin.htd.android.lib.network.NetworkCallback
import de.norlalin.htd.android.lib.network.NetworkClient
import de.norlalin.htd.android.lib.network.NetworkError
import de.norlalin.htd.android.lib.network.data.Request
import de.norlalin.htd.android.lib.network.data.RequestFactory
import de.norlalin.htd.android.lib.payment.PaymentService
import de.norlalin.htd.android.lib.pauswahl.PaymentMethodProvider
import de.norlalin.htd.android.lib.produktready.BuyWithPaymentMethodView
import de.norlalin.htd.android.lib.system.BackNavigator
import de.norlalin.htd.android.lib.ui.view.paymentview.AddPaymentClickListener
import de.norlalin.htd.android.lib.ui.view.paymentview.PaymentView
import de.norlalin.htd.android.lib.ui.view.produktreadyview.BuyButtonListener
import de.norlalin.htd.android.lib.dialog.DialogUtil
import de.norlalin.htd.android.lib.dialog.ErrorDialog
import de.norlalin.htd.android.lib.dialog.listener.NoOpDialogListener
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModel
import de.norlalin.htd.android.lib.dialog.model.purchasecoupon.PurchaseCouponData
import de.norlalin.htd.android.lib.util.AppState
import de.norlalin.htd.android.lib.util.DateFormatter
import de.norlalin.htd.android.lib.util.DeviceInfo
import de.norlalin.htd.android.lib.util.ProductConfig
import de.norlalin.htd.android.lib.util.StringUtils
import de.norlalin.htd.android.payment.PaymentMethod
import de.norlalin.htd.android.payment.logpay.LogpayStatus
import de.norlalin.htd.android.payment.logpay.LogpayStatusChecker
import de.norlalin.htd.android.payment.logpay.ThreeDSecureCallback
import de.norlalin.htd.android.payment.logpay.ui.PaymentMethodFragment
import de.norlalin.htd.android.payment.logpay.ui.ThreeDSecureDialog
import de.norlalin.htd.android.payment.paypal.PayPalHelper

import java.util.Calendar

/**
 * Implements the provider and listener interfaces so the payment panel, the buy button and
 * NetworkClient all call back into this one object; setConnection(this) on each request is what
 * routes the results to onProcessFinished.
 */
class PurchaseCouponFragment : BaseFragment2(), PaymentMethodProvider, NetworkCallback, AddPaymentClickListener, BuyButtonListener {
    /**
     * Null until the payment-method fetch preselects the first entry or the user picks one; while
     * it is null, purchaseWithSelectedMethod matches neither type and does nothing.
     */
    private var paymentMethod: PaymentMethod? = null
    /**
     * Read from the arguments on every access, so it is null only when the fragment was built
     * without arguments, i.e. not through newInstance.
     */
    private val couponValue: Double?
        get() = arguments?.getDouble(COUPON_DOUBLE_VALUE)

    override fun getScreenName(): String = "PurchaseCouponFragment"

    /**
     * Runs after onViewCreated, so the view and the buy button already exist when updateBuyButton
     * and the payment panel are used here.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val inputMethodManager = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(requireView().windowToken, InputMethodManager.HIDE_NOT_ALWAYS)

        // On first creation paymentMethod is still null, so the button starts in state 2 until the
        // fetch result selects a method.
        updateBuyButton(paymentMethod)

        // onViewCreated set this view to GONE; here it is handed this fragment as listener and
        // made visible.
        val paymentView = requireView().findViewById<PaymentView>(R.id.payments_view)!!
        paymentView.setVisibleWithListener(true, this)

        LogpayStatusChecker.getInstance().loadOrganisationFeatures(context)
        // The answer arrives asynchronously in onProcessFinished, which fills the panel and
        // preselects a method.
        fetchPaymentMethods()

        hideKeyboard()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_purchase_coupon, container, false)
    }

    /**
     * Undoes the registration made in resetPaymentView, so a stopped fragment no longer receives
     * back presses as the active fragment.
     */
    override fun onStop() {
        super.onStop()
        systemHost?.clearActiveFragment()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The value goes through "%.2f" and then every dot becomes a comma, e.g. 25.0 becomes
        // "25.00" and is shown as "25,00".
        requireView().findViewById<TextView>(R.id.pc_value)!!.text =
            String.format("%.2f", couponValue).replace(".", ",")
        requireView().findViewById<PaymentView>(R.id.payments_view)!!.setPaymentMethodsAdapters(this)
        requireView().findViewById<FrameLayout>(R.id.payments_view)!!.visibility = View.GONE
        requireView().findViewById<BuyWithPaymentMethodView>(R.id.pc_buy_with_payment_method)!!
            .setClickListener(this)
        requireView().findViewById<BuyWithPaymentMethodView>(R.id.pc_buy_with_payment_method)!!
            .setType(BuyWithPaymentMethodView.PurchaseType.COUPON)

        // The conditions text is filled with the product name from ProductConfig and today's date.
        requireView().findViewById<TextView>(R.id.pc_organisation_specific)!!.text =
            this.getString(
                R.string.text_coupon_conditions,
                ProductConfig.getInstance(requireContext()).name,
                DateFormatter.formatDate(Calendar.getInstance())
            )
    }

    /**
     * Closes the payment panel only while it is visible and then unregisters the fragment; when
     * the panel is hidden or the view is gone, nothing happens.
     */
    override fun logBackPressed() {
        val paymentView = view?.findViewById<PaymentView>(R.id.payments_view)

        if (paymentView != null && paymentView.visibility == View.VISIBLE) {
            paymentView.hidePanel()
            systemHost?.clearActiveFragment()
        }
    }


    /**
     * Maps button states to actions: 0 buys with the selected method, 2 reopens the payment panel,
     * 4 opens PaymentMethodFragment; any other state is ignored.
     */
    @SuppressLint("SwitchIntDef")
    override fun onButtonClicked(state: Int) {
        when (state) {
            0 -> purchaseWithSelectedMethod()
            2 -> resetPaymentView()
            4 ->
                navigateTo(PaymentMethodFragment())
        }
    }


    /**
     * Only the types "LOGPAY" and "PAYPAL" lead to a purchase; a null method or any other type
     * leaves the click without effect.
     */
    private fun purchaseWithSelectedMethod() {
        if (paymentMethod?.type == "LOGPAY") {
            purchaseWithLogpay()
        } else if (paymentMethod?.type == "PAYPAL") {
            purchaseWithPayPal()
        }
    }


    /**
     * The payload is plain concatenated XML: organisation id, the amount through Double.toString
     * (25.0 gives "<amount>25.0</amount>") and the method tags from buildPaymentXml.
     */
    private fun purchaseWithLogpay() {
        val request =
            Request.RequestBuilder().setConnection(this).setProcessName("coupon.PurchaseCouponProcess")
                .setPayload(
                    "<selectedOrganisationId>" + DeviceInfo.getKvpId() + "</selectedOrganisationId>" +
                        "<amount>" + couponValue + "</amount>" +
                        buildPaymentXml()
                ).setPin(
                    DeviceInfo.getPin()
                ).setIdlingListener(idlingHost).build()

        NetworkClient.send(request)
    }

    private fun purchaseWithPayPal() {
        try {
            // Only PAYPALPEXPRESS goes through the checkout flow with a nonce. Every other PayPal
            // type fetches Braintree device data and sends that instead.
            if (paymentMethod?.subtype == "PAYPALPEXPRESS") {
                // The amount string comes from Double.toString, so 25.0 is requested as "25.0" in
                // EUR, with authorize intent and commit action.
                val paypalRequest = PayPalRequest(couponValue.toString())
                    .intent(PayPalRequest.INTENT_AUTHORIZE)
                    .userAction(PayPalRequest.USER_ACTION_COMMIT)
                    .currencyCode("EUR")

                PayPalHelper.startPayment(activity, paypalRequest, object : PayPalHelper.NonceCallback {
                    override fun onNonce(nonce: PayPalAccountNonce) {
                        // The field is read when the callback fires, not when the payment started,
                        // so it uses the method selected at that moment.
                        val method = paymentMethod!!
                        PaymentService.sendPaypalPurchase(
                            this@PurchaseCouponFragment, method, nonce.nonce,
                            amount = couponValue.toString()
                        )
                    }
                }, "CHECKOUT")
            } else {
                PayPalHelper.collectDeviceData(activity, object : PayPalHelper.DeviceDataCallback {
                    override fun onDeviceData(deviceData: String?) {
                        val method = paymentMethod!!
                        PaymentService.sendPaypalPurchase(
                            this@PurchaseCouponFragment, method, deviceData = deviceData,
                            amount = couponValue.toString()
                        )
                    }
                })
            }
        } catch (_: NoClassDefFoundError) {
            // Reached when the PayPal classes cannot be loaded at runtime; the user gets a dialog
            // instead of a crash.
            ErrorDialog.showPayPalUnavailable(context)
        }
    }

    private fun fetchPaymentMethods() {
        val request = RequestFactory.paymentMethodsRequest(this, idlingHost).build()
        NetworkClient.send(request)
    }

    /**
     * Called after the user closes or shares the coupon dialog, to move to this screen's page and
     * restore the coupons title.
     */
    private fun showCouponTitle() {
        navigateToPage(screenName)
        navigator?.setTitle(R.string.lbl_coupons)
    }

    /**
     * Only the Logpay purchase uses this. For a PAYPAL method the logpayPaymethodId is sent inside
     * a nonce tag; any other type sends the id plus the subtype as logpayPaymentType.
     */
    private fun buildPaymentXml(): String {
        val paymentMethodTag: String

        if (paymentMethod?.type == "PAYPAL") {
            paymentMethodTag = "<nonce>" + paymentMethod?.logpayPaymethodId + "</nonce>"
        } else {
            paymentMethodTag = "<logpayPaymethodId>" + paymentMethod?.logpayPaymethodId + "</logpayPaymethodId>" +
                "<logpayPaymentType>" + paymentMethod?.subtype + "</logpayPaymentType>"
        }
        return paymentMethodTag
    }

    /**
     * Registering as active fragment is what lets logBackPressed close the panel; the registration
     * is cleared again on selection, back press or onStop.
     */
    private fun resetPaymentView() {
        requireView().findViewById<PaymentView>(R.id.payments_view)!!.showPanel()
        systemHost?.setActiveFragment(this)
    }

    /**
     * Produces "<payment title>: <method name> <description>", or null for no method, which
     * setBuyButtonState receives as its label.
     */
    private fun buildBuyButtonLabel(paymentMethod: PaymentMethod?): String? {
        if (paymentMethod == null) {
            return null
        }

        return String.format(
            "%s: %s %s",
            getString(R.string.title_payment),
            getString(paymentMethod.nameResId),
            paymentMethod.description
        )
    }

    /**
     * Confirm Logpay payment after 3DS check
     * @param payId         Pay id returned by the 3DS check
     * @param logpayStatus   Logpay status
     */
    private fun confirmLogpayPayment(payId: String, logpayStatus: LogpayStatus) {
        // The LogpayStatus is inserted through its string form.
        val payload = "<pspData><type>coupon</type><status>" + logpayStatus +
            "</status><payId>" + payId + "</payId></pspData>"

        // The response lands in the same onProcessFinished branch as the purchase, which either
        // shows another 3DS dialog or the coupon result.
        val request = Request.RequestBuilder()
            .setConnection(this)
            .setProcessName("logpay.LogpayPspDataConfirmProcess")
            .setPayload(payload)
            .setPin(DeviceInfo.getPin()).build()

        NetworkClient.send(request)
    }

    /**
     * Closes the panel and unregisters before storing the choice; a null selection puts the button
     * back into state 2.
     */
    override fun onPaymentMethodSelected(paymentMethod: PaymentMethod?) {
        requireView().findViewById<PaymentView>(R.id.payments_view)!!.hidePanel()
        systemHost?.clearActiveFragment()
        this.paymentMethod = paymentMethod
        updateBuyButton(this.paymentMethod)
    }

    /**
     * Only action 0 is handled. When the stored methods already have the required methods, adding
     * another is refused with a dialog; otherwise the add screen opens.
     */
    override fun onAddPaymentClicked(action: Int) {
        when (action) {
            0 -> {
                val paymentMethods = AppState.getPaymentMethods()
                if (paymentMethods != null && paymentMethods.hasRequiredPaymentMethods()) {
                    ErrorDialog.showAddPaymentNotAllowed(activity)
                } else {
                    navigateTo(PaymentMethodFragment())
                }
            }
        }
    }

    /**
     * Fills the panel only when there is no error and AppState holds methods; an error shows a
     * dialog, and with neither an error nor methods nothing changes.
     */
    private fun showPaymentMethods(error: NetworkError?) {
        val paymentMethods = AppState.getPaymentMethods()
        if (error == null && paymentMethods != null) {
            // Coupon methods are filtered out, so a coupon cannot be bought with a coupon.
            val methods: List<PaymentMethod?> = paymentMethods.getNonCouponMethods()
            requireView().findViewById<PaymentView>(R.id.payments_view)!!
                .showPaymentMethods(methods)

            if (methods.isEmpty()) {
                requireView().findViewById<BuyWithPaymentMethodView>(R.id.pc_buy_with_payment_method)!!
                    .setBuyButtonState(2)
            } else {
                // This overwrites any earlier choice each time the fetch result arrives.
                paymentMethod = methods[0] // select first payment method in list
                val buttonLabel = buildBuyButtonLabel(paymentMethod)
                requireView().findViewById<BuyWithPaymentMethodView>(R.id.pc_buy_with_payment_method)!!
                    .setBuyButtonState(
                        1,
                        buttonLabel
                    )
            }
        } else if (error != null) {
            ErrorDialog.show(
                ErrorDialogModel.ErrorDialogBuilder()
                    .setContext(activity)
                    .setProcessName("web.FetchPaymentMethodsUnifiedProcess")
                    .setErrorMessage(error.message)
                    .setListener(object : NoOpDialogListener() {
                        override fun onAction() {
                            val systemHost: BackNavigator? = this@PurchaseCouponFragment.systemHost
                            // Every other error code only closes the dialog and leaves the user on
                            // this screen.
                            if (systemHost != null && error.code == 10) {
                                systemHost.onBackPressed()
                            }

                        }
                    }).build()
            )
        }
    }

    override fun onProcessFinished(process: String?) {
        // The selection list is hidden on every completed process, whatever its result.
        requireView().findViewById<ListView>(R.id.select_listview)!!.setVisibility(View.GONE)

        val networkError = AppState.getNetworkError()
        // Without a stored error the message is empty, so the error-dialog branch below is
        // skipped.
        val errorMessage = if (networkError != null) networkError.message else ""

        // Only an error with a non-empty message is handled here. An error with an empty message
        // falls through to the process handling; the payment-method fetch always hands its error
        // to showPaymentMethods, which goes back on code 10 (session expired).
        if (StringUtils.isNotEmpty(errorMessage) && process != "web.FetchPaymentMethodsUnifiedProcess") {
            // display error message when provided
            ErrorDialog.show(
                ErrorDialogModel.ErrorDialogBuilder()
                    .setContext(activity)
                    .setProcessName(process)
                    .setErrorMessage(errorMessage)
                    .setMessage(getString(R.string.msg_FehlerVerarb))
                    .build()
            )
        } else if (process != null) {
            when (process) {
                "coupon.PurchaseCouponProcess", "generic.PurchaseProcess", "logpay.LogpayPspDataConfirmProcess" -> {
                    // A non-empty redirect URL means the purchase still needs a 3DS check. The dialog is
                    // shown and the method returns, so the success dialog is skipped. The confirm
                    // process is routed back into this same branch, so the coupon dialog appears
                    // only once AppState reports no redirect URL.
                    val redirectUrl = AppState.getRedirectUrl()
                    if (StringUtils.isNotEmpty(redirectUrl)) {
                        // The 3DS callback forces payId and result to be non-null and passes them
                        // on to the confirm request.
                        val dialog = ThreeDSecureDialog(redirectUrl, object : ThreeDSecureCallback {
                            override fun onResult(payId: String?, result: LogpayStatus?) {
                                confirmLogpayPayment(payId!!, result!!)
                            }
                        })
                        dialog.show(parentFragmentManager, "3ds")
                        return
                    }

                    // Only reached once no redirect URL is pending, so this is the final purchase
                    // response.
                    val response = AppState.getCouponPurchaseResponse()

                    DialogUtil.show(
                        context,
                        PurchaseCouponData.PurchaseCouponDataBuilder()
                            .setShareCallback(object : ShareCallback {
                                // Sharing opens the clipboard activity with the share text and the
                                // coupon code, then restores the coupon title.
                                override fun onConfirm() {
                                    CopyToClipboardActivity.start(
                                        activity, response.getShareCouponMessage(
                                            requireContext()
                                        ), response.couponCode
                                    )
                                    showCouponTitle()
                                }
                            })
                            .setMessage(response.message)
                            .setFormattedMessage(response.getFormattedMessage(requireContext()))
                            .setListener(object : NoOpDialogListener() {
                                // Closing the dialog without sharing also restores the coupon
                                // title.
                                override fun onAction() {
                                    showCouponTitle()
                                }
                            })
                            .build() as PurchaseCouponData
                    )
                }

                "web.FetchPaymentMethodsUnifiedProcess" -> {
                    // Receives the global error even when its message is empty, because the fetch
                    // is excluded from the error-dialog branch above.
                    showPaymentMethods(networkError)
                }
            }
        }
    }

    /**
     * Uses the same rule as showPaymentMethods: a method gives state 1 with its label, and no
     * method gives state 2 with no label.
     */
    private fun updateBuyButton(paymentMethod: PaymentMethod?) {
        if (paymentMethod != null) {
            val buttonLabel = buildBuyButtonLabel(paymentMethod)
            requireView().findViewById<BuyWithPaymentMethodView>(R.id.pc_buy_with_payment_method)!!
                .setBuyButtonState(
                    1,
                    buttonLabel
                )
        } else {
            requireView().findViewById<BuyWithPaymentMethodView>(R.id.pc_buy_with_payment_method)!!
                .setBuyButtonState(2)
        }
    }

    companion object {
        private const val COUPON_DOUBLE_VALUE = "coupon_double_value"

        /**
         * Stores the amount under COUPON_DOUBLE_VALUE; a fragment created without this factory has
         * no arguments, so couponValue is null.
         */
        fun newInstance(couponValue: Double): PurchaseCouponFragment {
            val purchaseCouponFragment = PurchaseCouponFragment()
            val arguments = Bundle()
            arguments.putDouble(COUPON_DOUBLE_VALUE, couponValue)

            purchaseCouponFragment.setArguments(arguments)
            return purchaseCouponFragment
        }
    }
}
