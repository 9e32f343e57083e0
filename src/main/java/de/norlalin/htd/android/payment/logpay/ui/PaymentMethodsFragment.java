/*
 * Lists the user's payment methods except coupons. A tap deletes a method after confirmation. The
 * add button opens PaymentMethodFragment unless the loaded methods already include the required
 * ones. Every resume sends the fetch request, and onProcessFinished reads the reply from AppState
 * to fill the list and the empty text. A successful delete shows an info dialog and fetches the
 * list again, so the screen reflects the server's state rather than a local removal.
 */
package de.norlalin.htd.android.payment.logpay.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import de.norlalin.htd.android.lib.BaseFragment2;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.dialog.CommonDialogs;
import de.norlalin.htd.android.lib.dialog.ErrorDialog;
import de.norlalin.htd.android.lib.dialog.listener.NoOpDialogListener;
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModel;
import de.norlalin.htd.android.lib.network.NetworkCallback;
import de.norlalin.htd.android.lib.network.NetworkClient;
import de.norlalin.htd.android.lib.network.data.Request;
import de.norlalin.htd.android.lib.network.data.RequestFactory;
import de.norlalin.htd.android.lib.util.AppState;
import de.norlalin.htd.android.lib.util.DeviceInfo;
import de.norlalin.htd.android.payment.PaymentMethod;
import de.norlalin.htd.android.payment.PaymentMethods;
import de.norlalin.htd.android.payment.logpay.PaymentListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The stored payment methods of the user (coupons aside). Tapping one asks whether to delete it;
 * the button adds a new one.
 */
public class PaymentMethodsFragment extends BaseFragment2 implements NetworkCallback {

    /**
     * Filled with a new adapter on each fetch reply. Its items are PaymentMethod objects, which
     * the click handler casts back.
     */
    private ListView listView;
    private View emptyText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.frag_payment_methods, container, false);
        listView = view.findViewById(R.id.payment_list);
        emptyText = view.findViewById(R.id.txt_empty);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Captured as final so the confirm dialog's listener deletes the item that was
                // tapped, even if the list is replaced in the meantime.
                final PaymentMethod method = (PaymentMethod) parent.getItemAtPosition(position);
                CommonDialogs.showDeletePaymentConfirm(getActivity(), new NoOpDialogListener() {
                    @Override
                    public void onAction() {
                        deletePaymentMethod(method);
                    }
                });
            }
        });
        view.findViewById(R.id.btn_add_payment).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PaymentMethods methods = AppState.getPaymentMethods();
                // A missing method list, for example before the first fetch reply, still lets the
                // user go on to add one.
                if (methods != null && methods.hasRequiredPaymentMethods()) {
                    ErrorDialog.showAddPaymentNotAllowed(getContext());
                } else {
                    navigateTo(new PaymentMethodFragment());
                }
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateHeader(getString(R.string.item_payment_methods));
        // Fetched on every resume, so coming back from the add screen shows the new method.
        requestPaymentMethods();
    }

    private void requestPaymentMethods() {
        NetworkClient.send(RequestFactory.paymentMethodsRequest(this, getIdlingHost()).build());
    }

    /**
     * The mode tells the server which system the method belongs to: 1 PayPal Express, 2 PayPal,
     * 3 LogPay, 4 Monheim-Pass (the numbers the add and unlink requests use).
     */
    private void deletePaymentMethod(PaymentMethod method) {
        int mode;
        // The subtype is checked first, so a PAYPALPEXPRESS subtype gets 1 whatever its type.
        // Example: type PAYPAL with another subtype gives 2, and a type matching none of the
        // checks gives 3.
        if (method.getSubtype().equals("PAYPALPEXPRESS")) {
            mode = 1;
        } else if (method.getType().equals("PAYPAL")) {
            mode = 2;
        } else if (method.getType().equals("MONHEIM_PASS")) {
            mode = 4;
        } else {
            mode = 3;
        }
        // Sent with the stored PIN; the reply comes back through onProcessFinished under this
        // process name.
        NetworkClient.send(new Request.RequestBuilder()
                .setConnection(this)
                .setProcessName("web.DeletePaymentMethodUnifiedProcess")
                .setPayload("<mode>" + mode + "</mode><paymentMethodId>" + method.getId() + "</paymentMethodId>")
                .setPin(DeviceInfo.getPin())
                .setIdlingListener(getIdlingHost())
                .build());
    }

    @Override
    public void onProcessFinished(String processName) {
        // An error wins over the process name, so a failed fetch or delete only shows the error
        // dialog and leaves the list as it was.
        String errorMessage = AppState.getErrorMessage();
        if (!TextUtils.isEmpty(errorMessage)) {
            ErrorDialog.show(new ErrorDialogModel.ErrorDialogBuilder()
                    .setContext(getActivity())
                    .setProcessName(processName)
                    .setMessage(errorMessage)
                    .build());
        } else if (processName.equals("web.FetchPaymentMethodsUnifiedProcess")) {
            PaymentMethods methods = AppState.getPaymentMethods();
            // Missing methods are treated as an empty list, which makes the empty text visible.
            List<PaymentMethod> list = methods != null ? methods.getNonCouponMethods() : new ArrayList<PaymentMethod>();
            // Skips the views when there is no context, since the adapter needs one.
            if (getContext() != null) {
                listView.setAdapter(new PaymentListAdapter(getContext(), list));
                emptyText.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
            }
        } else if (processName.equals("web.DeletePaymentMethodUnifiedProcess")) {
            // The info dialog has no listener. The list is fetched again at once instead of
            // removing the row locally.
            CommonDialogs.showPaymentDeletedInfo(getActivity(), null);
            requestPaymentMethods();
        }
    }

    @Override
    public String getScreenName() {
        return "PaymentMethods";
    }
}
