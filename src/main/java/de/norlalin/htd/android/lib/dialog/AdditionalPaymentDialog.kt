/*
 * Shows a dialog that lists the payment methods held in AppState, plus a row for adding a new one.
 * onCreate closes the dialog when no listener is set. onViewCreated fills the list, and onResume
 * sizes the window. Picking a method passes it to listener and closes the dialog. Tapping the add
 * row calls addPaymentClickListener with 0 and also closes it.
 */
package de.norlalin.htd.android.lib.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import de.norlalin.htd.android.lib.R
import de.norlalin.htd.android.lib.pauswahl.PaymentMethodProvider
import de.norlalin.htd.android.lib.ui.view.paymentview.AddPaymentClickListener
import de.norlalin.htd.android.lib.ui.view.paymentview.PaymentMethodAdapter
import de.norlalin.htd.android.lib.util.AppState
import de.norlalin.htd.android.payment.PaymentMethod

class AdditionalPaymentDialog(
    val listener: PaymentMethodProvider?,
    val addPaymentClickListener: AddPaymentClickListener?
) : DialogFragment() {

    /**
     * Used by the system when it recreates the screen; the listeners are lost then, so the
     * recreated dialog closes at once.
     */
    constructor() : this(null, null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (listener == null) {
            // This runs while the fragment is being created, possibly during a restore. The
            // state-loss variant dismisses without checking whether the fragment state was already
            // saved.
            dismissAllowingStateLoss()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.view_additional_pm, container, false)
    }

    override fun onResume() {
        super.onResume()

        // screen width minus the dialog margin, height wraps the content
        val dm = resources.displayMetrics
        // For example, a 1080 px wide screen with a 64 px margin gives a 1016 px wide window. If
        // the dialog or its window is null, nothing is sized.
        dialog?.window?.setLayout(
            dm.widthPixels - resources.getDimensionPixelSize(R.dimen.dialog_horizontal_margin),
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The list is vertical and not reversed, so methods appear top to bottom in adapter order.
        requireView().findViewById<RecyclerView>(R.id.payment_methods_list)!!.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)

        requireView().findViewById<LinearLayout>(R.id.add_payment_method)!!.setOnClickListener {
            // When no add listener was given, the call is skipped but the dialog still closes.
            addPaymentClickListener?.onAddPaymentClicked(0)
            dismiss()
        }

        val paymentMethodAdapter =
            PaymentMethodAdapter(
                object : PaymentMethodProvider {
                    override fun onPaymentMethodSelected(paymentMethod: PaymentMethod) {
                        listener?.onPaymentMethodSelected(paymentMethod)
                        this@AdditionalPaymentDialog.dismiss()
                    }
                })
        // The list is filled from AppState's payment methods each time the view is created, before the
        // adapter is attached.
        paymentMethodAdapter.addItems(AppState.getPaymentMethods().paymentMethods)
        requireView().findViewById<RecyclerView>(R.id.payment_methods_list)!!.adapter = paymentMethodAdapter
    }


    override fun onDestroyView() {
        super.onDestroyView()
    }

}
