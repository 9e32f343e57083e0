/*
 * Lets a signed-in user view and change their control medium: the document type, its number and
 * its validity date, stored with their user data. When the view is created it sends a registration
 * request. The reply's type map fills mediumKeys and mediumLabels, and a getUserData request then
 * loads the current data into medium. That second reply narrows the spinner to the current type
 * plus photo identification and fills the fields through applyMediumType. The OK button builds an
 * edited copy and either leaves at once when nothing changed, or validates it and sends
 * setUserData. onProcessFinished leaves the screen once the saving flag is set.
 */
package de.norlalin.htd.android.payment.logpay.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import de.norlalin.htd.android.lib.BaseFragment2;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.database.HandyTicketDatabase;
import de.norlalin.htd.android.lib.dialog.DateDialog;
import de.norlalin.htd.android.lib.dialog.ErrorDialog;
import de.norlalin.htd.android.lib.dialog.CommonDialogs;
import de.norlalin.htd.android.lib.dialog.listener.NoOpDialogListener;
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModel;
import de.norlalin.htd.android.lib.callback.DateCallback;
import de.norlalin.htd.android.lib.network.NetworkCallback;
import de.norlalin.htd.android.lib.network.NetworkClient;
import de.norlalin.htd.android.lib.network.data.Request;
import de.norlalin.htd.android.lib.system.BackNavigator;
import de.norlalin.htd.android.lib.ui.textwatcher.SimpleTextWatcher;
import de.norlalin.htd.android.lib.util.AppSettings;
import de.norlalin.htd.android.lib.util.AppState;
import de.norlalin.htd.android.lib.util.ChangePersData;
import de.norlalin.htd.android.lib.util.DateFormatter;
import de.norlalin.htd.android.lib.util.KvpConfig;
import de.norlalin.htd.android.lib.util.MapUtils;
import de.norlalin.htd.android.lib.util.RegistrationData;
import de.norlalin.htd.android.lib.util.StringUtils;
import de.norlalin.htd.android.payment.logpay.model.PaymentLabels;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Both network replies come back through onProcessFinished and are told apart only by process
 * name, plus the saving flag for the shared one.
 */
public class ChangeUserKmFragment extends BaseFragment2 implements NetworkCallback {

    private Spinner mediumSpinner = null;
    private ImageView helpButton = null;
    private EditText mediumNumberField = null;
    /**
     * User data as loaded by getUserData. It stays null until that reply arrives, which is why the
     * OK handler and applyMediumType check it before use.
     */
    private ChangePersData medium;
    private TextView validityField;
    private TextView photoIdentificationError;
    private TextView mediumError;
    private TextView validityError;
    /**
     * Selected validity date. It starts as the current moment, and isValidityValid only accepts a
     * time strictly later than now, so an untouched default fails whenever the date field is
     * shown.
     */
    private Calendar validity;
    /**
     * Parallel lists indexed by spinner position: the key at index i belongs to the label at index
     * i. fillMediumOptions refills them in place, while filterMediums replaces both with new
     * lists.
     */
    private List<String> mediumKeys = new ArrayList<>();
    private List<String> mediumLabels = new ArrayList<>();
    /**
     * Cache for the pin argument, filled lazily by getPin.
     */
    private String pin;

    /**
     * Last date picker shown, kept so showDatePicker does not open a second one while it is still
     * visible.
     */
    private AlertDialog dialog;
    /**
     * The load and the save both answer as "generic.ChangeUserDataProcess". This flag is the only
     * thing that tells onProcessFinished to treat the reply as a finished save and leave the screen.
     */
    private boolean saving = false;
    /**
     * True while mediumKeys/mediumLabels hold the user's current type, appended because the server
     * list did not contain it; filterMediums() puts it first.
     */
    private boolean pendingEntry = false;

    /**
     * The pin goes into the arguments under "pin", where getPin reads it back.
     */
    public static ChangeUserKmFragment newInstance(String pin) {
        Bundle bundle = new Bundle();
        bundle.putString("pin", pin);

        ChangeUserKmFragment fragment = new ChangeUserKmFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public String getScreenName() {
        return "ChangeUserKM";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        updateHeader(getString(R.string.spinner_control_medium_header));

        // Default validity is "now", which counts as invalid until a later date is picked or
        // loaded.
        validity = Calendar.getInstance();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.frag_change_user_km, container, false);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The header is set again on every resume, not only in onCreate.
        updateHeader(getString(R.string.spinner_control_medium_header));
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        photoIdentificationError = view.findViewById(R.id.photoidentification_error);
        mediumSpinner = view.findViewById(R.id.spinner_control_medium);
        mediumError = view.findViewById(R.id.medium_error);
        mediumNumberField = view.findViewById(R.id.edit_control_medium_number);
        Button okButton = view.findViewById(R.id.button_action);
        validityField = view.findViewById(R.id.edit_validity);
        validityError = view.findViewById(R.id.validity_error);

        // Both inputs stay hidden until applyMediumType picks a type that needs them. Their
        // visibility also decides whether checkLength and isValidityValid enforce anything.
        mediumNumberField.setVisibility(View.GONE);
        validityField.setVisibility(View.GONE);

        mediumNumberField.addTextChangedListener(new SimpleTextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit of the number clears all three error labels.
                hideErrors();
            }
        });
        helpButton = view.findViewById(R.id.button_help);
        helpButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                CommonDialogs.showControlMediumInfo(getContext());
            }
        });
        // The help button is shown only for photo identification, by applyMediumType.
        helpButton.setVisibility(View.GONE);

        // Vorläufig angehängtes Medium beim Antippen wieder entfernen und Spinner neu aufbauen
        mediumSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // When the current type had to be appended, filterMediums placed it at index 0, so
                // the first touch removes it and rebuilds the spinner with an empty preselection.
                // With an appended non-photo type, only photo identification is left. Returning
                // false lets the spinner still handle the touch and open.
                if (pendingEntry) {
                    mediumKeys.remove(0);
                    mediumLabels.remove(0);
                    pendingEntry = false;
                    initSpinner(mediumSpinner, "", mediumKeys.toArray(new String[0]), mediumLabels.toArray(new String[0]), true);
                }
                return false;
            }
        });

        validityField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                // Opening on focus as well as on click means keyboard focus brings up the picker
                // too.
                if (hasFocus) {
                    openValidityPicker();
                }
            }
        });
        validityField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openValidityPicker();
            }
        });

        // Spinner-Listener
        mediumSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes mediumKeys directly, so the spinner contents must match the
                // lists. The check skips callbacks that arrive while the lists are still empty.
                if (mediumKeys != null && mediumKeys.size() > 0) {
                    String mediumKey = mediumKeys.get(position);
                    applyMediumType(mediumKey);
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Bestätigungs-Button
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Nothing can be saved before the user data reply has arrived.
                if (medium == null) {
                    return;
                }

                ChangePersData newMedium = buildMedium();

                // The edited copy is compared with the loaded medium. When nothing differs, no
                // request is sent and the screen simply closes.
                if (newMedium.equals(medium)) {
                    final BackNavigator backNavigator = getSystemHost();
                    if (backNavigator != null) {
                        backNavigator.onBackPressed();
                    }
                } else if (validateForm(newMedium) && isValidityValid()) {
                    // Nachricht an den Server
                    saving = true;
                    // validateForm runs first and calls hideErrors, so a validity error shown
                    // afterwards by isValidityValid is not wiped. The && also skips the date check
                    // when the form already failed. saving is set before sending so the shared
                    // process reply is read as a finished save.
                    NetworkClient.send(new Request.RequestBuilder()
                            .setConnection(ChangeUserKmFragment.this)
                            .setProcessName("generic.ChangeUserDataProcess")
                            .setPayload(newMedium.toXml(true))
                            .setDataName("setUserData")
                            .setPin(getPin())
                            .setIdlingListener(getIdlingHost())
                            .build());
                }
            }
        });

        // Registrierungsdaten vom Server anfordern
        SharedPreferences prefs = AppSettings.getPrefs();

        // A missing or non-numeric pkvp item throws NumberFormatException, which shows a general
        // error and sends nothing. The spinner then stays empty.
        try {
            RegistrationData data = new RegistrationData();
            data.kvp = Integer.parseInt(HandyTicketDatabase.getInstance(getActivity()).getConfigItem("pkvp"));
            data.mode = 0;
            prefs.getInt("ANZ_BONI_PRUEF", 0);
            // The reply arrives in onProcessFinished as web.RegisterProzess and triggers the user
            // data load.
            NetworkClient.send(new Request.RequestBuilder()
                    .setConnection(this)
                    .setProcessName("web.RegisterProzess")
                    .setPayload(data.toXml(true))
                    .setForceLogin()
                    .setIdlingListener(getIdlingHost())
                    .build());
        } catch (NumberFormatException ex) {
            ErrorDialog.showGeneralError(getActivity());
        }

    }

    /**
     * Reads the pin from the arguments once and caches it. Without arguments the cached value,
     * possibly null, is returned.
     */
    private String getPin() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            if (StringUtils.isEmpty(pin)) {
                pin = bundle.getString("pin");
            }
        }
        return pin;
    }

    // Aktuelle Nutzerdaten setzen
    private ChangePersData buildMedium() {
        // Called once medium is set by the getUserData reply; the loaded object itself stays
        // untouched for the equals() check.
        ChangePersData changeMedium = medium.clone();

        // The number is stored as typed, without trimming, although checkLength trims before
        // checking its length.
        changeMedium.setControlMediaType(mediumKeys.get(mediumSpinner.getSelectedItemPosition()));
        changeMedium.setControlMediaNumber(mediumNumberField.getText().toString());

        // The date is copied only while its field is shown, so photo identification keeps whatever
        // date was loaded.
        if (validityField.getVisibility() == View.VISIBLE) {
            changeMedium.setControlMediaDate(validity.getTime());
        }
        return changeMedium;
    }

    private void hideErrors() {
        photoIdentificationError.setVisibility(View.GONE);
        mediumError.setVisibility(View.GONE);
        validityError.setVisibility(View.GONE);
    }

    // fügt das aktuelle Kontrollmedium dem Spinner hinzu, falls noch nicht vorhanden
    private void addCurrentMedium() {
        // With an empty current type nothing is appended and pendingEntry keeps its previous
        // value.
        if (!TextUtils.isEmpty(medium.getControlMediaType())) {
            // Example: server keys [-, KM_EC, KM_FOTOIDENTIFICATION] and current KM_DPA. KM_DPA is
            // appended with its PaymentLabels label, and pendingEntry becomes true.
            pendingEntry = !mediumKeys.contains(medium.getControlMediaType());
            if (pendingEntry) {
                mediumKeys.add(medium.getControlMediaType());
                mediumLabels.add(PaymentLabels.getLabel(medium.getControlMediaType()));
            }
        }
    }

    private void showMediumError(int errorResource) {
        // The error is shown only while the number field is visible, so photo identification never
        // shows it.
        if (mediumNumberField.getVisibility() == View.VISIBLE) {
            mediumError.setVisibility(View.VISIBLE);
            mediumError.setText(errorResource);
        }
    }
    private void showIncompleteDataError() {
        photoIdentificationError.setText(R.string.err_fotoindetification_personal_data_incomplete);
        photoIdentificationError.setVisibility(View.VISIBLE);
    }

    private void showValidityError() {
        // Only visibility changes here; the label keeps the text it already has.
        if (validityField.getVisibility() == View.VISIBLE) {
            validityError.setVisibility(View.VISIBLE);
        }
    }

    // Datumsauswahl für das gewählte Medium öffnen
    private void openValidityPicker() {
        validityError.setVisibility(View.GONE);
        // The picker mode follows the selected type through getCardTypeCode: 1 for credit and EC
        // cards, 2 for every other type.
        showDatePicker(getCardTypeCode(mediumKeys.get(mediumSpinner.getSelectedItemPosition())));
    }

    private boolean isValidityValid() {
        // Example: with the field visible and validity still at its default "now", the time is not
        // greater than the current time, so the check fails and the error shows.
        boolean isValid = validity.getTimeInMillis() > Calendar.getInstance().getTimeInMillis();
        if (!isValid) {
            showValidityError();
        }
        // A hidden date field always passes. A visible one passes only with a future date.
        return (isValid && validityField.getVisibility() == View.VISIBLE) || validityField.getVisibility() == View.GONE;
    }

    private void showDatePicker(final int type) {
        // Prevents a second picker while one is open; a closed one is replaced by a new dialog.
        if (dialog == null || !dialog.isShowing()) {
            dialog = DateDialog.show(getActivity(), type, new DateCallback() {
                @Override
                public void onDateSelected(Calendar date) {
                    // Any chosen day moves to the last day of its month. For example, the 5th of a
                    // 30-day month becomes the 30th.
                    date.set(Calendar.DATE, date.getActualMaximum(Calendar.DATE));
                    // Type 1 (card types) gets the card expiry format, and all other types get a
                    // full date.
                    if (type == 1) {
                        validityField.setText(DateFormatter.formatCardExpiry(date));
                    } else {
                        validityField.setText(DateFormatter.formatDate(date));
                    }
                    validity = date;
                    // A past date is still stored and flagged at once. isValidityValid rejects it
                    // again on save.
                    if (validity.getTimeInMillis() < Calendar.getInstance().getTimeInMillis()) {
                        showValidityError();
                    }
                }
            });
        }
    }

    private void applyMediumType(final String selectedMedium) {
        // Photo identification needs neither number nor date. validateForm checks the personal
        // data instead.
        if (selectedMedium.equals("KM_FOTOIDENTIFICATION")) {
            //Eingabezeilen verstecken
            validityField.setVisibility(View.GONE);
            mediumNumberField.setVisibility(View.GONE);
            hideErrors();
            helpButton.setVisibility(View.VISIBLE);
        } else {
            //Feldinhalt
            if (medium != null && selectedMedium.equals(medium.getControlMediaType())) {
                String number = medium.getControlMediaNumber();
                switch (selectedMedium) {
                    case "KM_KREDITKARTE":
                        CharSequence cardNumber;
                        // Only the last four digits of a stored card number are shown, for example
                        // 1234567890123456 gives 3456. Empty or shorter numbers are shown
                        // unchanged.
                        if (!StringUtils.isEmpty(number) && number.length() >= 4) {
                            cardNumber = number.subSequence(number.length() - 4, number.length());
                        } else {
                            cardNumber = number;
                        }
                        mediumNumberField.setText(cardNumber);
                        break;
                    default:
                        mediumNumberField.setText(number);
                        break;
                }

                // A loaded date is shown in card expiry format for credit and EC cards, and as a
                // full date for any other type.
                if (medium.getControlMediaDate() != null) {
                    validity = Calendar.getInstance();
                    validity.setTime(medium.getControlMediaDate());
                    if (isCardWithDate(medium.getControlMediaType())) {
                        validityField.setText(DateFormatter.formatCardExpiry(validity));
                    } else {
                        validityField.setText(DateFormatter.formatDate(validity));
                    }
                }
            } else {
                mediumNumberField.setText("");
                validityField.setText("");
                validity = Calendar.getInstance();
            }

            helpButton.setVisibility(View.GONE);
            mediumNumberField.setVisibility(View.VISIBLE);
            //Eingabelänge / Inputtype
            switch (selectedMedium) {
                case "KM_KREDITKARTE":
                    mediumNumberField.setHint(R.string.hint_last_digits_cc_number);
                    mediumNumberField.setInputType(InputType.TYPE_CLASS_NUMBER);
                    mediumNumberField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
                    break;
                case "KM_DPA":
                case "KM_REISEPASS":
                    mediumNumberField.setHint(R.string.lbl_km_nr);
                    mediumNumberField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
                    mediumNumberField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
                    break;
                case "KM_EC":
                    mediumNumberField.setHint(R.string.lbl_km_nr);
                    mediumNumberField.setInputType(InputType.TYPE_CLASS_NUMBER);
                    mediumNumberField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(11)});
                    break;
                default:
                    mediumNumberField.setHint(R.string.lbl_km_nr);
                    mediumNumberField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
                    mediumNumberField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(32)});
                    break;
            }
            mediumNumberField.requestFocus();

            // Every type except photo identification shows the date field and so must pass the
            // date check.
            validityField.setVisibility(View.VISIBLE);
        }
    }

    private boolean isCardWithDate(String cardType) {
        // Card types shown with an expiry date: credit card and EC card.
        return "KM_KREDITKARTE".equals(cardType) || "KM_EC".equals(cardType);
    }

    private int getCardTypeCode(String cardType) {
        return isCardWithDate(cardType) ? 1 : 2;
    }

    /**
     * Leaves at most two entries: the current type first, then photo identification last. The "-"
     * placeholder and the other server types are dropped; an empty current type leaves photo
     * identification alone.
     */
    private void filterMediums(String currentMedium) {
        // Example: keys [-, KM_EC, KM_DPA, KM_FOTOIDENTIFICATION] with current KM_DPA become
        // [KM_DPA, KM_FOTOIDENTIFICATION]. Current KM_FOTOIDENTIFICATION gives just
        // [KM_FOTOIDENTIFICATION].
        int fotoPosition = mediumKeys.indexOf("KM_FOTOIDENTIFICATION");
        List<String> newMediumKeys = new ArrayList<>();
        List<String> newMediumLabels = new ArrayList<>();

        // KM_FOTOIDENTIFICATION wird immer ans Ende der Liste gesetzt
        if (!currentMedium.equals("KM_FOTOIDENTIFICATION") && mediumKeys.contains(currentMedium)) {
            // A non-empty current type is found here because addCurrentMedium() appended it when
            // the server list lacked it.
            int index = mediumKeys.indexOf(currentMedium);
            newMediumKeys.add(mediumKeys.get(index));
            newMediumLabels.add(mediumLabels.get(index));
        }
        newMediumKeys.add(mediumKeys.get(fotoPosition));
        newMediumLabels.add(mediumLabels.get(fotoPosition));

        // The fields now point to new lists, which later code such as the touch handler edits.
        mediumKeys = newMediumKeys;
        mediumLabels = newMediumLabels;
    }

    private boolean validateMedium(ChangePersData changePersData){
        // Photo identification needs first name, name, a non-empty address and a birth date; any
        // gap shows the incomplete data error.
        boolean isMediumVoid = StringUtils.isEmpty(changePersData.getFirstName())
                || StringUtils.isEmpty(changePersData.getName())
                || changePersData.getAddress().isEmpty()
                || changePersData.getBirthDate() == null;
        if (isMediumVoid) {
            showIncompleteDataError();
        }
        return !isMediumVoid;
    }

    @Override
    public void onProcessFinished(final String processName) {

        // Any stored error message, for either process, shows an error dialog whose action leaves
        // the screen.
        String msg = AppState.getErrorMessage();
        if (TextUtils.isEmpty(msg)) {
            //Wenn Anmeldung erfolgreich Nutzerdaten anfordern
            if (processName.equals("web.RegisterProzess")) {
                KvpConfig registerAnswer = AppState.getKvpConfig();
                // Without a stored KvpConfig nothing more happens, and no user data is requested.
                if (registerAnswer != null) {
                    // The lists are filled before the getUserData request, so addCurrentMedium can
                    // later test whether the current type is among them.
                    fillMediumOptions(registerAnswer.getKmTypes(), mediumKeys, mediumLabels);
                    NetworkClient.send(new Request.RequestBuilder()
                            .setConnection(this)
                            .setProcessName("generic.ChangeUserDataProcess")
                            .setPayload("")
                            .setDataName("getUserData")
                            .setPin(getPin())
                            .setIdlingListener(getIdlingHost())
                            .build());
                }
            } else if (processName.equals("generic.ChangeUserDataProcess")) {
                if (saving) {
                    final BackNavigator backNavigator = getSystemHost();
                    if (backNavigator != null) {
                        backNavigator.onBackPressed();
                    }
                } else {
                    // A null result leaves the spinner unfilled and medium null, so OK does
                    // nothing.
                    medium = AppState.getChangePersData();
                    if (medium != null) {
                        // Order matters: addCurrentMedium makes sure the current type is in the
                        // lists before filterMediums keeps it. initSpinner preselects it, and only
                        // then does applyMediumType fill the fields.
                        addCurrentMedium();

                        filterMediums(medium.getControlMediaType());
                        initSpinner(mediumSpinner, medium.getControlMediaType(), mediumKeys.toArray(new String[0]), mediumLabels.toArray(new String[0]), false);
                        applyMediumType(medium.getControlMediaType());

                        // The loaded date is applied only while the date field is shown, that is,
                        // for any type except photo identification.
                        if (medium.getControlMediaDate() != null && validityField.getVisibility() == View.VISIBLE) {
                            validity = Calendar.getInstance();
                            validity.setTime(medium.getControlMediaDate());
                            if (isCardWithDate(medium.getControlMediaType())) {
                                validityField.setText(DateFormatter.formatCardExpiry(validity));
                            } else {
                                validityField.setText(DateFormatter.formatDate(validity));
                            }
                        }
                    }
                }
            }
        } else {
            ErrorDialog.show(
                new ErrorDialogModel.ErrorDialogBuilder()
                    .setContext(getActivity())
                    .setProcessName(processName)
                    .setMessage(msg)
                    .setListener(new NoOpDialogListener() {
                        @Override
                        public void onAction() {
                            // Confirming the error dialog leaves the screen.
                            final BackNavigator backNavigator = getSystemHost();
                            if (backNavigator != null) {
                                backNavigator.onBackPressed();
                            }
                        }
                    }).build()
            );
        }
    }

    private void fillMediumOptions(Map<String, String> source, List<String> keys, List<String> labels) {

        // Example: sorted types {KM_EC, KM_DPA} give keys [-, KM_EC, KM_DPA]. The "-" placeholder
        // at index 0 shifts every type by one spinner position.
        Map<String, String> mediumOptions = MapUtils.sortByOrder(source, MapUtils.DEFAULT_ORDER);

        keys.clear();
        labels.clear();

        keys.add("-");
        labels.add(getString(R.string.spinner_initial_emptyitem));

        Set<String> keySet = mediumOptions.keySet();
        for (String key : keySet) {
            keys.add(key);
            String value = mediumOptions.get(key);
            labels.add(value);
        }
    }

    private boolean validateForm(ChangePersData newMedium) {
        hideErrors();

        String mediumKey = mediumKeys.get(mediumSpinner.getSelectedItemPosition());
        // The "-" placeholder fails validation without showing any error.
        if (("-").compareTo(mediumKey) == 0) {
            return false;
        }

        // Types are matched by prefix. Passport-type numbers need 9 to 10 characters, credit cards
        // exactly 4 and EC cards 10 to 11.
        if (mediumKey.startsWith("KM_DPA") || mediumKey.startsWith("KM_REISEPASS")) {
            return checkLength(mediumNumberField, 9, 10, R.string.lbl_info_DPA);
        } else if (mediumKey.startsWith("KM_KREDITKARTE")) {
            return checkLength(mediumNumberField, 4, 4, R.string.hint_last_digits_cc_number);
        } else if (mediumKey.startsWith("KM_EC")) {
            return checkLength(mediumNumberField, 10, 11, R.string.err_ec_karten_length);
        } else if (mediumKey.startsWith("KM_FOTOIDENTIFICATION")) {
            return validateMedium(newMedium);
        } else {
            // Any other type needs 4 to 32 characters.
            return checkLength(mediumNumberField, 4, 32, R.string.err_km_length);
        }
    }

    private boolean checkLength(EditText field, int lowerBound, int upperBound, int failMsg) {
        // The length is measured after trimming, so "123456789 " counts as 9 and passes the 9 to
        // 10 rule.
        String nr = field.getText().toString().trim();
        boolean ok = (nr.length() >= lowerBound && nr.length() <= upperBound);
        if (!ok) {
            showMediumError(failMsg);
        }
        // As with the date, a hidden field always passes, and a visible one must be within the
        // bounds.
        return (ok && field.getVisibility() == View.VISIBLE) || field.getVisibility() == View.GONE;
    }
}
