/*
 * Collects credit card, phone and email input, checks it and runs the direct card payment from the
 * first request to the ticket purchase. A submit click validates the form, copies the fields into
 * cardData, saves or clears the remembered values and sends the direct payment process.
 * onProcessFinished routes each finished process by its name. Response codes 0 or 1, or code 3
 * after the 3DS round trip in ThreeDsAuthTask, lead to startPayment, whose PaymentTask reports
 * back through onSuccess, onError or onRetry. onSuccess then sends the unlock and ticket purchase
 * requests, reading the response and cardData fields set earlier.
 */
package de.norlalin.htd.android.lib;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.util.Pair;

import de.norlalin.htd.android.lib.analytics.params.AnalyticsParams;
import de.norlalin.htd.android.lib.analytics.util.AnalyticsTracker;
import de.norlalin.htd.android.lib.callback.DateCallback;
import de.norlalin.htd.android.lib.database.HandyTicketDatabase;
import de.norlalin.htd.android.lib.dialog.DateDialog;
import de.norlalin.htd.android.lib.dialog.DialogHelper;
import de.norlalin.htd.android.lib.dialog.ErrorDialog;
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModel;
import de.norlalin.htd.android.lib.fragment.util.CardNumberValidator;
import de.norlalin.htd.android.lib.login.LoginFragment;
import de.norlalin.htd.android.lib.navigation.Navigator;
import de.norlalin.htd.android.lib.navigation.bundle.login.LoginBundle;
import de.norlalin.htd.android.lib.network.NetworkCallback;
import de.norlalin.htd.android.lib.network.NetworkClient;
import de.norlalin.htd.android.lib.network.XmlParser;
import de.norlalin.htd.android.lib.network.data.Request;
import de.norlalin.htd.android.lib.pauswahl.obj.BookingOption;
import de.norlalin.htd.android.lib.s3d.AuthorizationListener;
import de.norlalin.htd.android.lib.s3d.ThreeDsService;
import de.norlalin.htd.android.lib.task.PaymentTask;
import de.norlalin.htd.android.lib.task.TaskCallback;
import de.norlalin.htd.android.lib.util.AppContextHolder;
import de.norlalin.htd.android.lib.util.AppSettings;
import de.norlalin.htd.android.lib.util.AppState;
import de.norlalin.htd.android.lib.util.ChangePersData;
import de.norlalin.htd.android.lib.util.DateFormatter;
import de.norlalin.htd.android.lib.util.DeviceInfo;
import de.norlalin.htd.android.lib.util.DirectPaymentResponse;
import de.norlalin.htd.android.lib.util.EmailValidator;
import de.norlalin.htd.android.lib.util.LogHelper;
import de.norlalin.htd.android.lib.util.PhoneFormatter;
import de.norlalin.htd.android.lib.util.RegistrationData;
import de.norlalin.htd.android.lib.util.StringUtils;
import de.norlalin.htd.android.payment.logpay.ui.LogpayRegistrationFragment;
import de.norlalin.htd.ipsi.DeviceIdProvider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The fragment is its own listener for clicks, network results, date picks, 3DS authorization and
 * payment task results. Each callback must therefore tell its sources apart: onClick by view id
 * and onProcessFinished by process name.
 */
public class DirectCreditCardFragment extends BaseFragment2 implements View.OnClickListener,
        NetworkCallback, View.OnFocusChangeListener, DateCallback, AuthorizationListener, TaskCallback {

    /**
     * Set from AppState when the direct payment process finishes, and replaced by ThreeDsAuthTask
     * after the 3DS step. onSuccess reads its payment reference, so one of these must have run
     * before the payment task succeeds.
     */
    public DirectPaymentResponse response;
    /**
     * Built in onSuccess right after the ticket purchase request is sent, and read when that
     * purchase process finishes, for tracking.
     */
    public AnalyticsParams analyticsParams;
    /**
     * Filled by saveCardData before the direct payment request is built. Its XML goes into that
     * request's payload, and startPayment and onSuccess later read the owner, number, expiry and
     * CVC back from it.
     */
    public ChangePersData cardData = new ChangePersData();
    public EditText ownerInput = null;
    public CreditCardEditText cardNumberInput = null;
    public EditText expiryInput = null;
    public EditText cvcInput = null;
    public EditText phoneInput = null;
    public EditText emailInput = null;
    public CheckBox saveCheckBox = null;
    public CheckBox termsCheckBox = null;
    public TextView phoneError = null;
    public TextView cardError = null;
    public TextView emailError = null;
    public TextView termsError = null;
    /**
     * Stays empty until onSuccess sets it to the formatted phone number. A successful unlock
     * process then stores credentials under this value.
     */
    public String userId = "";

    public DirectCreditCardFragment() {
        Calendar.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final View view = inflater.inflate(R.layout.frag_cc_direkt, container, false);

        ownerInput = view.findViewById(R.id.edit_card_owner);

        cardNumberInput = view.findViewById(R.id.edit_card_number);
        // The card number field is stripped of spaces wherever it is read (validation, saving,
        // encryption), so the formatted text may contain spaces.
        cardNumberInput.addTextChangedListener(new CreditCardTextWatcher(cardNumberInput));

        expiryInput = view.findViewById(R.id.edit_expiry_date);

        // The expiry watcher inserts the slash and a leading month zero while typing, steering
        // input toward MM/yy or MM/yyyy. Those are the only two lengths validateExpiry accepts.
        expiryInput.addTextChangedListener(new ExpiryDateTextWatcher(expiryInput));

        cvcInput = view.findViewById(R.id.edit_cvc);
        phoneInput = view.findViewById(R.id.inputMob);
        emailInput = view.findViewById(R.id.inputEMail);
        saveCheckBox = view.findViewById(R.id.chk_SaveOnDevice);
        termsCheckBox = view.findViewById(R.id.chkAGBDS);
        Button submitButton = view.findViewById(R.id.btn_Submit);
        // The submit button and the scan icon share onClick, which tells them apart by view id.
        submitButton.setOnClickListener(this);

        phoneError = view.findViewById(R.id.phone_error);
        cardError = view.findViewById(R.id.card_error);
        emailError = view.findViewById(R.id.email_error);
        termsError = view.findViewById(R.id.terms_error);

        View scanButton = view.findViewById(R.id.icon_detect);
        scanButton.setOnClickListener(this);

        // All four error views start hidden. validateForm hides them again before each check run.
        hideErrors();

        ImageButton openAgbPage = view.findViewById(R.id.btn_open_agb);
        // Opens the terms page in whatever app handles ACTION_VIEW for the URL that getAgbUrl
        // returns.
        openAgbPage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getAgbUrl()));
                startActivity(i);
            }
        });


        SharedPreferences sharedPreferences = AppSettings.getPrefs();

        // A missing preference comes back as "", and "".split(":") yields one part, so
        // decryptCardNumber returns "" instead of failing. An entry that no longer decrypts also
        // yields "".
        String savedCardNumber = decryptCardNumber(sharedPreferences.getString("DIRPAY_CREDITCARD_NUMBER", ""));
        String savedEmail = sharedPreferences.getString("DIRPAY_EMAIL_ADRESS", "");
        String savedPhone = sharedPreferences.getString("DIRPAY_PHONE", "");

        emailInput.setText(savedEmail);
        phoneInput.setText(savedPhone);
        cardNumberInput.setCopyPastedText(savedCardNumber);
        // The box is pre-checked when any of the three values was saved. For example, a saved
        // email of 10 characters plus an empty number and phone gives 10 > 0. Submitting with the
        // box unchecked removes all three entries.
        saveCheckBox.setChecked(savedCardNumber.length() + savedEmail.length() + savedPhone.length() > 0);
        return view;
    }

    /**
     * Called first in validateForm so that only the error of the first failing check is visible.
     */
    public final void hideErrors() {
        phoneError.setVisibility(View.GONE);
        cardError.setVisibility(View.GONE);
        emailError.setVisibility(View.GONE);
        termsError.setVisibility(View.GONE);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Only the expiry field gaining focus opens the date dialog. The picked date returns
        // through onDateSelected.
        if (v == expiryInput && hasFocus) {
            DateDialog.show(getActivity(), 1, this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Mobilnummer übernehmen, sobald die Berechtigung erteilt wurde
        if (requestCode == 2 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            phoneInput.setText(getMobileNumber());
        }
    }

    /**
     * Callback for the date selected in the date picker dialog
     */
    @Override
    public void onDateSelected(Calendar selectedDate) {
        // The chosen date replaces the typed text and also passes through the expiry text watcher.
        expiryInput.setText(DateFormatter.formatCardExpiry(selectedDate));
    }

    @Override
    public void onClick(View v) {
        // The scan icon only fills the phone field and returns without validating or sending
        // anything. A blank device number leaves any typed number in place.
        if (v.getId() == R.id.icon_detect) {
            String mobileNumber = getMobileNumber();
            if (StringUtils.isNotBlank(mobileNumber)) {
                phoneInput.setText(mobileNumber);
            }
            return;
        }

        // On a failed check nothing is sent or saved. validateForm has already shown the matching
        // error.
        if (validateForm()) {
            // Must run before the payload is built, because cardData.toXml supplies the userData
            // part of the request.
            saveCardData();

            // Saving login data if 'save' ist checked or removing it if unchecked
            SharedPreferences.Editor loginEditor = AppSettings.getPrefs().edit();
            // The email and phone are stored as plain preferences. Only the card number goes
            // through the key store encryption.
            if (saveCheckBox.isChecked()) {
                loginEditor.putString("DIRPAY_EMAIL_ADRESS", emailInput.getText().toString());
                loginEditor.putString("DIRPAY_PHONE", PhoneFormatter.format(phoneInput.getText().toString()));
                // the card number is kept only encrypted with a key of the device's key store
                String savedCardNumber = encryptCardNumber(cardNumberInput.getText().toString().replace(" ", ""));
                // If encryption failed, the entry is removed rather than kept, so no older stored
                // number stays behind under that key.
                if (savedCardNumber != null) {
                    loginEditor.putString("DIRPAY_CREDITCARD_NUMBER", savedCardNumber);
                } else {
                    loginEditor.remove("DIRPAY_CREDITCARD_NUMBER");
                }
            } else {
                loginEditor.remove("DIRPAY_EMAIL_ADRESS");
                loginEditor.remove("DIRPAY_PHONE");
                loginEditor.remove("DIRPAY_CREDITCARD_NUMBER");
            }

            // commit writes synchronously, so the saved values are on disk before the network
            // request starts.
            loginEditor.commit();

            BookingOption bookingOption = AppState.getBookingOption();

            // The same formatted phone number serves as the alias here, as the stored phone value,
            // and as userId in onSuccess.
            String alias = PhoneFormatter.format(phoneInput.getText().toString());

            String userData = cardData.toXml(true);

            // The payload is an XML fragment of three elements: alias, serialized card data and
            // the booking option's price amount.
            StringBuilder headerBuilder = new StringBuilder();
            headerBuilder.append("<aliasname>").append(alias).append("</aliasname>");
            headerBuilder.append("<userData>").append(userData).append("</userData>");

            headerBuilder.append("<amount>").append(bookingOption.getPriceAmount()).append("</amount>");

            // The result arrives in onProcessFinished under the process name
            // "generic.DirektPaymentProcess", which is how that method recognizes it.
            Request req = new Request.RequestBuilder()
                    .setConnection(this)
                    .setProcessName("generic.DirektPaymentProcess")
                    .setPayload(headerBuilder.toString())
                    .setDataName("direktPayment")
                    .setForceLogin()
                    .setIdlingListener(getIdlingHost()).build();
            NetworkClient.send(req);


        }
    }

    /**
     * The card number encrypted (AES-GCM, IV and text in Base64 joined by ':') with a key that the
     * Android key store keeps and never hands out; null when the key store cannot encrypt.
     */
    private static String encryptCardNumber(String number) {
        try {
            // The transformation must match the key's spec in getCardNumberKey: GCM block mode and
            // no padding.
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is passed, so the provider creates a fresh one for each call. That IV must be
            // read back with getIV and stored with the text, or the number cannot be decrypted.
            cipher.init(Cipher.ENCRYPT_MODE, getCardNumberKey());
            byte[] encrypted = cipher.doFinal(number.getBytes(StandardCharsets.UTF_8));
            // The stored form is "IV:ciphertext". The standard Base64 alphabet has no ':', so
            // decryptCardNumber's split yields exactly two parts for a value written here. NO_WRAP
            // keeps line breaks out of the preference string.
            return Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + ":" + Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (GeneralSecurityException | IOException e) {
            // Returning null makes onClick drop the stored number instead of saving an unreadable
            // value.
            LogHelper.logErrorException("DirektKaufKKDaten", "card number not saved", e);
            return null;
        }
    }

    /**
     * The card number encryptCardNumber gave, or "" when nothing (readable) was saved.
     */
    private static String decryptCardNumber(String saved) {
        // Anything other than two parts, such as the empty default or a value written in another
        // format, is treated as nothing saved.
        String[] parts = saved.split(":");
        if (parts.length != 2) {
            return "";
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The IV comes from the first part. A 128-bit tag is the GCM tag length used when the
            // encrypting cipher was initialized without parameters.
            cipher.init(Cipher.DECRYPT_MODE, getCardNumberKey(), new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
            // doFinal checks the GCM tag, so altered text or a different key throws a
            // GeneralSecurityException. Malformed Base64 throws IllegalArgumentException. Both end
            // in "".
            return new String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IOException | IllegalArgumentException e) {
            LogHelper.logErrorException("DirektKaufKKDaten", "saved card number not readable", e);
            return "";
        }
    }

    /**
     * Returns the AES key stored under the fixed alias, creating it on first use. Encryption and
     * decryption both call this, so they always use the same key as long as the key store keeps
     * it.
     */
    private static SecretKey getCardNumberKey() throws GeneralSecurityException, IOException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // An AndroidKeyStore instance must be loaded before it can be queried. It takes no input
        // stream, hence null.
        keyStore.load(null);
        if (keyStore.containsAlias("DIRPAY_CREDITCARD_KEY")) {
            return (SecretKey) keyStore.getKey("DIRPAY_CREDITCARD_KEY", null);
        }
        // Generating through the "AndroidKeyStore" provider stores the new key under the alias in
        // the spec, so the next call finds it with containsAlias.
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder("DIRPAY_CREDITCARD_KEY",
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
        return generator.generateKey();
    }

    /**
     * Überprüft ob alle benötigten Pflichtfelder ausgefüllt wurden
     */
    public final boolean validateForm() {
        // Checks run in a fixed order: phone, owner, card number, expiry, CVC, optional email,
        // terms. The method returns at the first failure, so only one error message shows at a
        // time.
        hideErrors();

        String phoneNumber = PhoneFormatter.format(phoneInput.getText().toString());
        // The formatted number is written back so the user sees what was checked and what will be
        // sent.
        phoneInput.setText(phoneNumber);
        // The number must have 11 to 15 characters and start with "0". For example, "01701234567"
        // (11 characters) passes, while "0301234" (7 characters) fails.
        if (phoneNumber.length() >= 11 && phoneNumber.length() <= 15 && phoneNumber.startsWith("0")) {
            // All good here
        } else {
            phoneError.setVisibility(View.VISIBLE);
            phoneError.setText(R.string.err_reg_mob);
            // focusView brings the error text into view at once. focusDelayed moves the cursor to
            // the input 500 ms later.
            focusView(phoneError);
            focusDelayed(phoneInput);
            return false;
        }

        // Owner, card number, expiry and CVC failures all share cardError and differ only in the
        // text set.
        if (StringUtils.isBlank(ownerInput.getText().toString())) {
            cardError.setVisibility(View.VISIBLE);
            cardError.setText(R.string.err_feld_leer);
            focusDelayed(ownerInput);
            return false;
        }

        // Kartennummer muss geprüft werden
        if (!CardNumberValidator.isValid(cardNumberInput.getText().toString().replace(" ", ""))) {
            cardError.setVisibility(View.VISIBLE);
            cardError.setText(R.string.lbl_info_KKNr);
            focusDelayed(cardNumberInput);
            return false;
        }

        // validateExpiry sets its own error text, so only the focus is handled here.
        if (!validateExpiry()) {
            focusDelayed(expiryInput);
            return false;
        }

        if (StringUtils.isBlank(cvcInput.getText().toString())) {
            cardError.setVisibility(View.VISIBLE);
            cardError.setText(R.string.err_feld_leer);
            focusDelayed(cvcInput);
            return false;
        }

        // E-Mail Eingabe ist optional
        String s = emailInput.getText().toString();
        if (StringUtils.isNotBlank(s)) {

            if (!new EmailValidator().isValid(s)) {
                emailError.setVisibility(View.VISIBLE);
                emailError.setText(R.string.pay_quitt_per_email);
                focusDelayed(emailInput);
                return false;
            }
        }
        // The terms failure shows its error without moving focus.
        if (!termsCheckBox.isChecked()) {
            termsError.setVisibility(View.VISIBLE);
            termsError.setText(R.string.err_reg_agb);
            return false;
        }

        return true;
    }

    public final boolean validateExpiry() {
        String sValue = expiryInput.getText().toString();

        SimpleDateFormat formatter = null;
        Calendar expiry = Calendar.getInstance();
        // Only "MM/yy" (5 characters) or "MM/yyyy" (7 characters) can pass. Blank input or any
        // other length fails before parsing.
        if (StringUtils.isBlank(sValue)) {
            cardError.setVisibility(View.VISIBLE);
            cardError.setText(R.string.invalid_data);
            return false;
        } else if ((sValue.length() != 5) && (sValue.length() != 7)) {
            cardError.setVisibility(View.VISIBLE);
            cardError.setText(R.string.invalid_data);
            return false;
        }

        // The slash must be the third character. For example, "12/25" passes, while "122025/" has
        // 7 characters but fails here.
        if (!sValue.substring(2, 3).equals("/")) {
            cardError.setVisibility(View.VISIBLE);
            cardError.setText(R.string.invalid_data);
            return false;
        }

        // Because of the length check above, exactly one branch runs, so formatter is never null
        // when used.
        if (sValue.length() == 5) {
            formatter = new SimpleDateFormat("MM/yy", Locale.getDefault());
        } else if (sValue.length() == 7) {
            formatter = new SimpleDateFormat("MM/yyyy", Locale.getDefault());
        }
        // Strict parsing rejects impossible months such as "13/25" or "00/25" instead of rolling
        // them into another year.
        formatter.setLenient(false);

        Calendar nowTime = Calendar.getInstance();
        try {
            // Parsing "03/25" gives the first instant of month 03 of that year. Adding one month
            // gives the first instant of the following month, so the card counts as valid through
            // the last day of month 03.
            expiry.setTime(formatter.parse(sValue));
            // the card is valid until the end of its expiry month
            expiry.add(Calendar.MONTH, 1);

            // A negative difference means that first instant of the following month has already
            // passed, so the card has expired.
            long iDiff = expiry.getTimeInMillis() - nowTime.getTimeInMillis();
            if (iDiff < 0) {
                cardError.setVisibility(View.VISIBLE);
                cardError.setText(R.string.err_reg_kk_datum);
                return false;
            }
        } catch (ParseException e) {
            cardError.setVisibility(View.VISIBLE);
            cardError.setText(R.string.invalid_data);
            return false;
        }

        return true;
    }

    public final void saveCardData() {
        // The payment type and control media type are fixed codes sent inside cardData's XML.
        cardData.setPaymentType("BEZ_CREDITCARD");
        cardData.setCcOwner(ownerInput.getText().toString());
        // The digits without spaces are used both as the card number and as the control media
        // number.
        cardData.setCcNumber(cardNumberInput.getText().toString().replace(" ", ""));
        cardData.setExpireDateText(expiryInput.getText().toString());
        cardData.setCvc(cvcInput.getText().toString());

        cardData.setControlMediaType("KM_KREDITKARTE");
        cardData.setControlMediaNumber(cardNumberInput.getText().toString().replace(" ", ""));
        // After validateForm has passed, the expiry parses, so this receives the first day of the
        // expiry month rather than null.
        cardData.setControlMediaDate(parseExpiryDate());
    }

    /**
     * Returns the first instant of the expiry month, without the extra month that validateExpiry
     * adds. Parsing here is lenient, unlike validateExpiry. It returns null when the text does not
     * parse.
     */
    public final Date parseExpiryDate() {
        String sValue = expiryInput.getText().toString();

        String pattern = "";
        Calendar expiry = Calendar.getInstance();


        if (sValue.length() == 5) {
            pattern = "MM/yy";
        } else if (sValue.length() == 7) {
            pattern = "MM/yyyy";
        }

        SimpleDateFormat formatter = new SimpleDateFormat(pattern, Locale.getDefault());

        try {
            expiry.setTime(formatter.parse(sValue));
            return expiry.getTime();
        } catch (ParseException e) {
            // ungültiges Datum
        }

        return null;

    }

    /**
     * Requests focus for the given view after a short delay
     *
     * @param v view that should get the focus
     */
    public final void focusDelayed(final View v) {

        if (v != null) {
            Runnable focusRunnable = new Runnable() {
                @Override
                public void run() {
                    // The delayed run may happen after the fragment left its activity. isAdded
                    // skips the focus request in that case.
                    if (isAdded()) {
                        v.requestFocus();
                    }
                }
            };

            // The runnable is posted to the view's own message queue, so it runs on the UI thread
            // after 500 ms.
            v.postDelayed(focusRunnable, 500);
        }
    }

    /**
     * Scrolls to given UI element
     *
     * @param element UI element that should become visible
     */
    public final void focusView(final View element) {
        element.requestFocus();
        // Asking the parent to focus this child makes scrolling containers bring the element on
        // screen.
        element.getParent().requestChildFocus(element, element);
    }

    @Override
    public void onProcessFinished(String process) {
        // The last error is read once from AppState and applies to whichever process just
        // finished.
        String lastError = AppState.getErrorMessage();
        // A direct payment error shows a dialog and stops the flow. No payment task is started.
        if (StringUtils.isNotBlank(lastError) && process.compareTo("generic.DirektPaymentProcess") == 0) {

            ErrorDialogModel.ErrorDialogBuilder errorDialogBuilder = new ErrorDialogModel.ErrorDialogBuilder();
            ErrorDialogModel errorDialogModel = errorDialogBuilder.setContext(getActivity())
                    .setProcessName(process)
                    .setMessage(lastError)
                    .setTitle(getString(R.string.msg_FehlerVerarb)).build();

            ErrorDialog.show(errorDialogModel);
        } else if (process.compareTo("generic.DirektPaymentProcess") == 0) {
            response = AppState.getDirectPaymentResponse();
            int responseCode = response.getResponseCode();
            // Codes 0 and 1 start the payment directly. Any other code only shows a toast. Code 3
            // is handled in ThreeDsAuthTask instead.
            if (responseCode == 0 || responseCode == 1) {

                startPayment();
            } else {
                Toast.makeText(getActivity(), getString(R.string.err_kk_validation_failed), Toast.LENGTH_SHORT).show();
            }

        } else if (process.compareTo("generic.FreischaltenProzess") == 0) {
            // A failed unlock clears the "uid" config item that onSuccess set before sending the
            // unlock request. Success stores the credentials under userId.
            if (lastError.length() != 0) {
                HandyTicketDatabase handyTicketDB = HandyTicketDatabase.getInstance(getActivity());
                handyTicketDB.setConfigItem("uid", "");
                ErrorDialogModel.ErrorDialogBuilder errorDialogBuilder = new ErrorDialogModel.ErrorDialogBuilder();
                ErrorDialogModel errorDialogModel = errorDialogBuilder.setContext(getActivity())
                        .setProcessName(process)
                        .setMessage(lastError).build();

                ErrorDialog.show(errorDialogModel);
            } else {
                DeviceInfo.storeCredentials(userId, null);
            }
        } else if (process.compareTo("generic.TicketErwerbsProzess") == 0) {
            LogHelper.logInfo("DirektKaufKKDaten", "ticketerwerbsprocess wurde durchgeführt");
            if (StringUtils.isNotBlank(lastError)) {
                ErrorDialogModel.ErrorDialogBuilder errorDialogBuilder = new ErrorDialogModel.ErrorDialogBuilder();
                ErrorDialogModel errorDialogModel = errorDialogBuilder.setContext(getActivity()).setProcessName(process).setMessage(lastError)
                        .setTitle(getString(R.string.msg_FehlerVerarb)).build();

                ErrorDialog.show(errorDialogModel);
            } else {
                // After a successful purchase, the clip ticket broadcast is sent only when stored
                // data exists, and the navigator, if present, shows the purchased tickets.
                if (AppSettings.hasStoredData()) {
                    sendClipTicketBroadcast();
                }

                Navigator navigator = getNavigator();
                if (navigator != null) {
                    navigator.navigateTo(R.id.btn_GekaufteTickets);
                }
            }

            // Tracking runs after every purchase result, with or without an error, and uses the
            // params built in onSuccess.
            AnalyticsTracker.track(process, lastError, this.analyticsParams);
        }
    }

    /**
     * Nach der Registrierung den Nutzer freischalten und das Ticket erwerben
     */
    @Override
    public void onSuccess(String message) {
        // Called by PaymentTask through TaskCallback. It sends the unlock request and the ticket
        // purchase request back to back. Both are authorized with the organisation id as pin, and
        // each result comes back in onProcessFinished.
        LogHelper.logInfo("DirektKaufKKDaten", "user registered");

        String organisationId = AppState.getFeatureConfig().getOrganisationId();
        userId = PhoneFormatter.format(phoneInput.getText().toString()); //eigene UserId

        //als letzten schritt freischalten
        HandyTicketDatabase handyTicketDB = HandyTicketDatabase.getInstance(getActivity());
        // The uid is set before the unlock request. onProcessFinished resets it to "" if the
        // unlock fails.
        handyTicketDB.setConfigItem("uid", userId);

        Request req = new Request.RequestBuilder()
                .setConnection(this)
                .setProcessName("generic.FreischaltenProzess")
                .setDataName("nutzerFreischalten")
                .setPin(organisationId)
                .setIdlingListener(getIdlingHost()).build();
        NetworkClient.send(req);

        final String ccRef = cardData.getCvc(); //fbeCCRef
        final String paymentRef = this.response.getPaymentRef(); //fbePayref, kommt von vorherigem aufruf

        String deviceId = DeviceIdProvider.getDeviceId(getActivity());

        // AnalyticsParamsBuilder für Tracking Parameter übergeben.
        Pair<AnalyticsParams.AnalyticsParamsBuilder, String> paymentPair = AppContext.getTicket().buildAnalyticsParams();
        // The ticket supplies a builder and an XML fragment. A missing builder is replaced by an
        // empty one, and the fragment becomes the last part of the payload.
        AnalyticsParams.AnalyticsParamsBuilder paramsBuilder = paymentPair.first == null
                ? new AnalyticsParams.AnalyticsParamsBuilder() : paymentPair.first;

        // The device id stands directly after the opening fbe tag, followed by the payment
        // reference, the card reference, the output portal and the ticket's fragment.
        String payload = "<fbe>" + deviceId + "<payRef>" + paymentRef + "</payRef>"
                + "<ccRef>" + ccRef + "</ccRef>"
                + "<ausgabePortal><handyTicketPortal /></ausgabePortal>"
                + paymentPair.second + "</fbe>";


        // The alias is the newly registered phone number, so the purchase runs for that user.
        Request request = new Request.RequestBuilder()
                .setConnection(this)
                .setProcessName("generic.TicketErwerbsProzess")
                .setPayload(payload)
                .setPin(organisationId)
                .setAlias(userId)
                .setIdlingListener(getIdlingHost())
                .build();
        NetworkClient.send(request);

        // Das Tracking erfolgt nach dem realen Kauf des Tickets.
        this.analyticsParams = paramsBuilder.build();


    }

    @Override
    public String getScreenName() {
        // The same string serves as the log tag throughout this fragment.
        return "DirektKaufKKDaten";
    }

    /**
     * Startet die Zahlung ohne 3DS
     */
    public final void startPayment() {
        // Runs on the UI thread, because it shows a toast and a progress dialog before starting
        // the task.
        Toast.makeText(getActivity(), "Karte ohne 3DS", Toast.LENGTH_SHORT).show();
        // Abbuchung erfolgt in async tasks
        RegistrationData regData = new RegistrationData();
        // Registration data is assembled from cardData, which saveCardData filled before the
        // direct payment request, plus the current phone and email fields.
        regData.mode = LogpayRegistrationFragment.MODE_REGISTER;

        regData.mobile = PhoneFormatter.format(phoneInput.getText().toString());
        regData.kvp = DeviceInfo.getKvpId();
        regData.infoConsent = true;

        // The billing type differs from the "BEZ_CREDITCARD" payment type that saveCardData puts
        // into cardData.
        regData.billing.type = "BEZ_CREDITCARDDIREKT";
        regData.billing.accountHolder = cardData.getCcOwner();
        regData.billing.cardNumber = cardData.getCcNumber();
        regData.billing.validUntil = cardData.getExpireDate();
        regData.billing.cvc = cardData.getCvc();

        regData.email = emailInput.getText().toString();

        regData.kmNumber = cardData.getCcNumber();
        regData.kmType = "KM_KREDITKARTE";
        // Both the card's valid-until date and the control media valid-from date are set to the
        // same expiry date.
        regData.validFrom = cardData.getExpireDate();

        Dialog progressDialog = DialogHelper.showProgressDialog(getActivity());

        // The task reports back through this fragment's onSuccess, onError or onRetry. It receives
        // the progress dialog so it can dismiss it.
        PaymentTask task = new PaymentTask(getActivity(), this, regData, progressDialog);
        task.execute();

    }

    @Override
    public void onError(String message) {
        // Registration failures from the payment task are shown under the fixed process name
        // "web.RegisterProzess".
        ErrorDialogModel.ErrorDialogBuilder errorDialogBuilder = new ErrorDialogModel.ErrorDialogBuilder();
        ErrorDialogModel errorDialogModel = errorDialogBuilder.setContext(getActivity())
                .setProcessName("web.RegisterProzess").setMessage(message).build();


        ErrorDialog.show(errorDialogModel);
    }

    /**
     * The number belongs to a registered customer: log in with it, then come back here.
     */
    @Override
    public void onRetry() {
        // The login screen opens prefilled with the formatted phone number, and the next action
        // "back" returns to this fragment afterward.
        navigateTo(LoginFragment.newInstance(new LoginBundle.LoginBundleBuilder()
                .setMessage(getString(R.string.msg_login_with_pin))
                .setPhoneNumber(PhoneFormatter.format(phoneInput.getText().toString()))
                .setNextAction("back").build()));
    }

    public final void submitPaRes(final String md, final String paRes, final String acsUrl) {

        LogHelper.logError("DirektKaufKKDaten", "### validate");

        // MD and PaRes are encoded as an application/x-www-form-urlencoded UTF-8 body. This
        // becomes the POST data that ThreeDsAuthTask sends to acsUrl.
        List<NameValuePair> data = new LinkedList<NameValuePair>();
        data.add(new BasicNameValuePair("MD", md));
        data.add(new BasicNameValuePair("PaRes", paRes));

        ByteArrayOutputStream outs = new ByteArrayOutputStream();
        try {
            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(data, "UTF-8");
            entity.writeTo(outs);
        } catch (IOException e) {
            // On a write failure, postData is whatever was written before the error, possibly
            // empty, and the request is still sent.
            e.printStackTrace();
        }

        final String postData = outs.toString();

        LogHelper.logError("DirektKaufKKDaten", "### call V3dsTask do request...: " + acsUrl);
        // AsyncTask.execute must be called on the UI thread. Posting there allows this method to
        // be called from any thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LogHelper.logDebug("UI thread", "I am the UI thread");
                new ThreeDsAuthTask().execute(acsUrl, postData);
            }
        });

    }

    @Override
    public void onAuthorizationProgress(int newProgress) {
        // Progress is only logged. No progress is shown in the UI.
        LogHelper.logError("DirektKaufKKDaten", "onAuthorizationWebPageLoadingProgressChanged");
    }

    @Override
    public void onAuthorizationCompleted(String md, String paRes, String acsUrl) {
        LogHelper.logError("DirektKaufKKDaten", "onAuthorizationCompleted");
        LogHelper.logError("DirektKaufKKDaten", acsUrl);

        // Completion hands the authorization values straight to the form post and background
        // request.
        submitPaRes(md, paRes, acsUrl);
    }

    @Override
    public void onAuthorizationError(int errorCode, String description, String failingUrl) {
        // Load errors are only logged, so the user sees no dialog from this path.
        LogHelper.logError("DirektKaufKKDaten", "onAuthorizationWebPageLoadingError");
    }

    /**
     * Declared as an inner class so it can replace the fragment's response and call startPayment.
     * params[0] is the target URL and params[1] the form-encoded body.
     */
    public class ThreeDsAuthTask extends AsyncTask<String, Void, String> {

        @Override
        public String doInBackground(String... params) {

            LogHelper.logError("DirektKaufKKDaten", "### do request...");
            String result = ThreeDsService.sendRequest(params[0], params[1]);
            LogHelper.logError("DirektKaufKKDaten", "### request done...");
            return result;

        }

        @Override
        public void onPostExecute(String response) {
            LogHelper.logError("DirektKaufKKDaten", "### " + response);

            String rc = response;

            // A blank or null result is replaced by an error document carrying the timeout
            // message. Timeouts then follow the same error branch as server errors.
            if (!StringUtils.isNotBlank(rc)) {
                rc = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><mserviceResponse error=\"1\"><error>" +
                        AppContextHolder.getContext().getString(R.string.msg_Timeout) + "</error></mserviceResponse>";
            }

            Element root = XmlParser.parseXml(rc);
            String error = root.getAttribute("error");
            // Any non-blank error attribute on the root shows a dialog and ends here, so
            // startPayment is not called.
            if (StringUtils.isNotBlank(error)) {
                ErrorDialogModel.ErrorDialogBuilder errorDialogBuilder = new ErrorDialogModel.ErrorDialogBuilder();
                ErrorDialogModel errorDialogModel = errorDialogBuilder.setContext(getActivity()).setProcessName("3DS authorization").setMessage(error)
                        .setTitle("Fehler beim Versuch die Autorisierung durchzuführen.").build();

                ErrorDialog.show(errorDialogModel);
                return;
            }

            // Walks processes, then process, then direktPaymentResponse, taking the first match at
            // each level. The result becomes the new response that startPayment and onSuccess use.
            NodeList processesNode = root.getElementsByTagName("processes");
            Element processesElement = (Element) processesNode.item(0);

            NodeList processNode = processesElement.getElementsByTagName("process");
            Element processElement = (Element) processNode.item(0);

            NodeList paymentNode = processElement.getElementsByTagName("direktPaymentResponse");
            Element paymentElement = (Element) paymentNode.item(0);

            DirectCreditCardFragment.this.response = new DirectPaymentResponse(paymentElement);

            // Only response code 3 continues to the payment. Any other code shows the "not
            // authorized" dialog; its message is the error attribute, which is blank at this
            // point.
            if (DirectCreditCardFragment.this.response.getResponseCode() == 3) {
                DirectCreditCardFragment.this.startPayment();
            } else {
                ErrorDialogModel.ErrorDialogBuilder errorDialogBuilder = new ErrorDialogModel.ErrorDialogBuilder();
                ErrorDialogModel errorDialogModel = errorDialogBuilder.setContext(getActivity()).setProcessName("3DS authorization").setMessage(error)
                        .setTitle("Nicht authorisiert!").build();
                ErrorDialog.show(errorDialogModel);
            }

        }
    }



}
