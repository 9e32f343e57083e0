/*
 * Collects a chip card number for a subscription transfer. The send button first checks that the
 * input is 5 to 24 characters long. It then sends the transfer-contract process with the number
 * escaped inside an XML payload. When the process finishes, an empty error message in the shared
 * app state opens AboTransferFragment on the back stack. Any other message shows an error dialog
 * and keeps the input screen open.
 */
package de.norlalin.htd.android.lib.wswabo;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.dialog.ErrorDialog;
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModel;
import de.norlalin.htd.android.lib.network.NetworkCallback;
import de.norlalin.htd.android.lib.network.NetworkClient;
import de.norlalin.htd.android.lib.network.data.Request;
import de.norlalin.htd.android.lib.util.AppState;
import de.norlalin.htd.android.lib.util.DeviceInfo;
import de.norlalin.htd.android.lib.util.StringUtils;

public class ChipCardInputFragment extends AboBaseFragment implements NetworkCallback {

    /**
     * Bound in onViewCreated; validateInput and sendTransferRequest read it, so they need the view
     * to exist.
     */
    public EditText chipCardInput;

    @Override
    public String getScreenName() {
        return "t";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_abo_chip_cart_input, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.chipCardInput = view.findViewById(R.id.abo_chip_cart_input);
        // Focused at once so typing goes straight into the card field.
        this.chipCardInput.requestFocus();
        Button sendButton = view.findViewById(R.id.abo_chip_cart_send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (ChipCardInputFragment.this.validateInput()) {
                    ChipCardInputFragment.this.sendTransferRequest();
                }
            }
        });
    }

    public final boolean validateInput() {
        int textLength = this.chipCardInput.getText().length();
        final String errorString = this.getString(R.string.err_chip_card_number_invalid);
        // The length counts every character, spaces included: 4 fails, 5 and 24 pass, 25 fails. On
        // failure the error is shown on the field and no request is sent.
        if (textLength < 5 || textLength > 24) {
            this.chipCardInput.setError(errorString);
            return false;
        }
        return true;
    }

    public final void openNextStep() {
        // Added to the back stack so back returns to the card input.
        this.navigateTo(new AboTransferFragment(), true);
    }

    @Override
    public void onProcessFinished(String processName) {
        String msg = AppState.getErrorMessage();
        // An empty error message after the process counts as success; any message keeps the user
        // here with an error dialog.
        if (StringUtils.isEmpty(msg)) {
            this.openNextStep();
        } else {
            ErrorDialog.show((new ErrorDialogModel.ErrorDialogBuilder())
                    .setContext(this.getContext())
                    .setProcessName(processName)
                    .setMessage(msg)
                    .build());
        }
    }

    public final void sendTransferRequest() {
        // The number is sent exactly as typed, without trimming.
        String cardId = this.chipCardInput.getText().toString();
        // the card number goes into an XML payload, so it is escaped
        NetworkClient.send((new Request.RequestBuilder())
                .setConnection(this)
                .setProcessName("abo.TransferAboContractProcess")
                .setPayload("<chipCardNumber>" + TextUtils.htmlEncode(cardId) + "</chipCardNumber>")
                .setPin(DeviceInfo.getPin())
                .build());
    }
}
