/*
 * Edits a user's personal data and address and shows whether a pass connection exists. On activity
 * creation it loads the stored data. The reply is cloned, so the form edits a copy while the
 * original stays for comparison. Opening the address part loads the country list once. Saving
 * validates the visible part, copies the form into the clone and sends only the differing parts as
 * XML elements. The pass section fetches its status, then either opens sign-in or requests removal
 * through PassButtonClickListener and ConnectionRemovalCallback. Every server reply returns
 * through onProcessFinished by process name, with results read from AppState.
 */
package de.norlalin.htd.android.payment.logpay.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import de.norlalin.htd.android.lib.BaseFragment2;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.callback.DateCallback;
import de.norlalin.htd.android.lib.database.HandyTicketDatabase;
import de.norlalin.htd.android.lib.dialog.DateDialog;
import de.norlalin.htd.android.lib.dialog.ErrorDialog;
import de.norlalin.htd.android.lib.dialog.MonheimDialogs;
import de.norlalin.htd.android.lib.dialog.listener.NoOpDialogListener;
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModel;
import de.norlalin.htd.android.lib.monheim.MonheimUserStatus;
import de.norlalin.htd.android.lib.network.NetworkCallback;
import de.norlalin.htd.android.lib.network.NetworkClient;
import de.norlalin.htd.android.lib.network.NetworkError;
import de.norlalin.htd.android.lib.network.data.Request;
import de.norlalin.htd.android.lib.network.data.Request.RequestBuilder;
import de.norlalin.htd.android.lib.system.BackNavigator;
import de.norlalin.htd.android.lib.util.Address;
import de.norlalin.htd.android.lib.util.AppSettings;
import de.norlalin.htd.android.lib.util.AppState;
import de.norlalin.htd.android.lib.util.ChangePersData;
import de.norlalin.htd.android.lib.util.DateFormatter;
import de.norlalin.htd.android.lib.util.DeviceInfo;
import de.norlalin.htd.android.lib.util.EmailValidator;
import de.norlalin.htd.android.lib.util.KvpConfig;
import de.norlalin.htd.android.lib.util.RegistrationData;
import de.norlalin.htd.android.lib.util.StringUtils;
import de.norlalin.htd.android.payment.monheim.MonheimAuthCallback;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;

/**
 * Fragment for changing the personal data and the address of the user.
 *
 * The visible parts depend on the received screen type value:
 *
 * <ul>
 *     <li>0: user data editor without warning message</li>
 *     <li>1: personal data only, the address button is hidden</li>
 *     <li>2: address entry</li>
 *     <li>3: personal data without action button</li>
 * </ul>
 */
public class ChangeUserDataFragment extends BaseFragment2 implements NetworkCallback, MonheimAuthCallback, View.OnClickListener {


    //GUI components
    public View userDataView;
    public TextView passStatusView;
    public Button passActionButton;
    public TextView salutationError;
    public TextView firstNameError;
    public TextView lastNameError;
    public TextView birthDateError;
    public TextView streetError;
    public TextView cityError;
    public TextView countryError;
    public TextView warningText;
    public View passContainer;
    public TextView emailError;
    public Button actionButton;

    //Screen specific components
    public Button addressButton;
    public View addressContainer;
    public EditText cityInput = null;
    public EditText houseNumberInput = null;
    public EditText zipCodeInput = null;
    public EditText streetInput = null;
    public Spinner countrySpinner = null;
    public Spinner salutationSpinner;
    public EditText firstNameInput;
    public EditText lastNameInput;
    public TextView birthDateView;
    public EditText emailInput;


    public String[] salutationLabels = new String[] {};
    /**
     * These are the codes sent in the save request. Their order must match the labels built in
     * populateForm, because one spinner position indexes both arrays. Position 0 is the
     * placeholder that validateInput rejects.
     */
    public String[] salutationOptions = { "NONE", "BF_ANREDE_HERR", "BF_ANREDE_FRAU" };
    /**
     * Both arrays are filled by the country reply, and each spinner position indexes the same slot
     * in both. Index 0 holds the "-" placeholder. They stay null until the list has arrived, which
     * is how requestRegistration decides whether to fetch it.
     */
    public String[] countryKeys;
    public String[] countryNames;

    //Retrieved values and changes
    public ChangePersData originalUserData;
    /**
     * This is a clone of originalUserData that collectUserData writes the form into. It is
     * compared with the original using equals to decide whether anything is sent.
     */
    public ChangePersData editedUserData;
    /**
     * Starts at the current time and is replaced by the loaded birth date or the picked one.
     * validateInput rejects it when it lies in the future.
     */
    public Calendar birthDate;
    public String pin;
    /**
     * Cached copy of the "screenType" argument, which getScreenType refreshes from the arguments
     * on every call.
     */
    public int screenType;

    /**
     * Set once a save request is sent. After that, a finished user-data process closes the screen,
     * and an error dialog no longer closes it on its action.
     */
    public boolean changed = false;

    /**
     * Without arguments, getScreenType keeps this 0, the plain editor.
     */
    public ChangeUserDataFragment() {
        birthDate = Calendar.getInstance();
        this.screenType = 0;
    }

    /**
     * creates new instance of this fragment and sets the screen type
     * @param screenType the type of the screen
     * @param pin the pin of the user
     * @return the new instance of the fragment
     */
    public static ChangeUserDataFragment newInstance(int screenType, String pin) {
        Bundle args = new Bundle();
        args.putInt("screenType", screenType);
        // An empty or null pin falls back to the device pin, so getPin normally finds a value in
        // the arguments.
        args.putString("pin", StringUtils.isEmpty(pin) ? DeviceInfo.getPin() : pin);

        ChangeUserDataFragment fragment = new ChangeUserDataFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Creates an instance of this fragment with the user data editor.
     * @return the fragment
     */
    public static ChangeUserDataFragment newInstance(String pin) {
        return newInstance(0, pin);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.frag_change_user_data, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        userDataView = view.findViewById(R.id.user_data);
        // Type 2 starts on the address part, so the personal fields are hidden. Every other type
        // starts on the personal fields.
        userDataView.setVisibility(this.getScreenType() == 2 ? View.GONE : View.VISIBLE);
        salutationError = view.findViewById(R.id.anrede_error);
        salutationSpinner = view.findViewById(R.id.spinner_anrede);
        firstNameInput = view.findViewById(R.id.edit_firstname);
        firstNameError = view.findViewById(R.id.firstname_error);
        lastNameInput = view.findViewById(R.id.edit_lastname);
        lastNameError = view.findViewById(R.id.lastname_error);
        birthDateView = view.findViewById(R.id.edit_birth_date);
        birthDateError = view.findViewById(R.id.birthday_error);
        countryError = view.findViewById(R.id.country_error);
        streetError = view.findViewById(R.id.street_error);
        cityError = view.findViewById(R.id.city_error);
        emailInput = view.findViewById(R.id.edit_email);
        emailError = view.findViewById(R.id.email_error);

        addressButton = view.findViewById(R.id.button_address);
        // Type 1 edits personal data only, so there is no way to reach the address part.
        addressButton.setVisibility(this.getScreenType() == 1 ? View.GONE : View.VISIBLE);
        addressButton.setOnClickListener(this);

        //Address view is visible only if screen type is set to 2 (address input)
        addressContainer = view.findViewById(R.id.address_data);
        addressContainer.setVisibility(this.getScreenType() == 2 ? View.VISIBLE : View.GONE);

        cityInput = view.findViewById(R.id.edit_city);
        houseNumberInput = view.findViewById(R.id.edit_number);
        zipCodeInput = view.findViewById(R.id.edit_zipcode);
        streetInput = view.findViewById(R.id.edit_street);
        countrySpinner = view.findViewById(R.id.spinner_country);

        passContainer = view.findViewById(R.id.monheim_container);
        // Starts the status request at once. The reply lands in onProcessFinished, and the section
        // is made visible only if a status arrives.
        this.fetchPassUserStatus();
        view.findViewById(R.id.monheim_statuc_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                MonheimDialogs.showMonheimWebView(getContext());
            }
        });

        passStatusView = view.findViewById(R.id.monheim_status_value);
        passActionButton = view.findViewById(R.id.monheim_pass_action);

        actionButton = view.findViewById(R.id.button_action);
        actionButton.setOnClickListener(this);
        actionButton.setVisibility(this.getScreenType() == 3 ? View.GONE : View.VISIBLE);

        warningText = view.findViewById(R.id.text_msg_warning);
        // Type 0 has no warning. For the other types the text comes from getMissingFieldMessage;
        // its -1 for type 0 would leave the text unchanged.
        warningText.setVisibility(this.getScreenType() == 0 ? View.GONE : View.VISIBLE);
        setResourceText(getMissingFieldMessage(), warningText);

        // Field errors start hidden and are shown one at a time by validateInput.
        firstNameError.setVisibility(View.GONE);
        lastNameError.setVisibility(View.GONE);
        birthDateError.setVisibility(View.GONE);
        countryError.setVisibility(View.GONE);
        emailError.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();

        updateHeader(getString(R.string.lbl_personal_data));
        // The fragment is the navigator's active fragment only while resumed, and onPause clears
        // it again.
        BackNavigator navigator = this.getSystemHost();
        if (navigator != null) {
            navigator.setActiveFragment(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        BackNavigator navigator = this.getSystemHost();
        if (navigator != null) {
            navigator.clearActiveFragment();
        }
    }

    @Override
    public String getScreenName() {
        return "ChangeUserDataFragment";
    }

    /**
     * Set action on back press
     */
    @Override
    public void logBackPressed() {
        super.logBackPressed();
        // Back from the address part returns to the personal fields when it was opened from them.
        // In type 2 the address part is the whole screen, so back leaves, as it does from the
        // personal fields.
        if (addressContainer.getVisibility() == View.VISIBLE && this.getScreenType() != 2) {
            this.switchToUserDataScreen();

        } else {
            this.goBack();
        }
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loads the stored user data with an empty payload. The reply arrives as
        // "generic.ChangeUserDataProcess" and fills the form.
        final Request request = new RequestBuilder()
                .setConnection(this)
                .setProcessName("generic.ChangeUserDataProcess")
                .setPayload("")
                .setDataName("getUserData")
                .setPin(this.getPin())
                .setIdlingListener(this.getIdlingHost())
                .build();

        NetworkClient.send(request);
    }

    @Override
    public void onProcessFinished(String command) {
        NetworkError error = AppState.getNetworkError();

        // No error, or an error with an empty message, counts as success, since TextUtils.isEmpty
        // treats both null and "" as empty.
        if (TextUtils.isEmpty(error != null ? error.getMessage() : "")) {

            switch (command) {
                case "generic.ChangeUserDataProcess":
                    // Once a save has been sent, this reply closes the screen instead of filling
                    // the form again.
                    if (changed) {
                        this.goBack();

                    } else {
                        originalUserData = AppState.getChangePersData();

                        if (originalUserData != null) {
                            // The form edits a clone, so originalUserData stays as loaded for the
                            // change check in onClick.
                            editedUserData = originalUserData.clone();
                            populateForm(editedUserData); //Show user data in the form
                        }
                    }
                    break;

                case "web.RegisterProzess":

                    //Country retrieved
                    KvpConfig config = AppState.getKvpConfig();
                    if (config != null) {
                        // Each array gets one extra slot for the "-" placeholder that
                        // fillCountryOptions puts at index 0. With 3 countries, both arrays get
                        // length 4.
                        countryKeys = new String[config.getCountries().size() + 1];
                        countryNames = new String[config.getCountries().size() + 1];

                        Address address = editedUserData.getAddress();
                        // Without a stored address, the spinner is set up with no preselected
                        // country.
                        if (address != null) {
                            fillCountryOptions(config.getCountries(), countryKeys, countryNames);
                            initSpinner(countrySpinner, address.country, countryKeys, countryNames, true);
                            editedUserData.setAddress(address);

                        } else {
                            initSpinner(countrySpinner, "", countryKeys, countryNames, true);
                        }
                    }
                    break;

                case "web.SetCustomerProcess":
                    // The screen closes only when AppState reports the update as applied;
                    // otherwise it stays open with the entered data.
                    if (AppState.isCustomerUpdated()) {
                        this.goBack();
                    }
                    break;

                case "mhp.GetMhpUserStatusProcess":
                    final MonheimUserStatus userStatus = AppState.getMonheimUserStatus();
                    this.updatePassSection(userStatus);
                    break;

                case "web.DeletePaymentMethodUnifiedProcess":
                    // After a removal the status is fetched again, so the section switches to the
                    // not-connected text and button.
                    this.fetchPassUserStatus();
                    break;
            }

        } else {
            this.showError(command, error);
        }
    }

    /**
     * Overrides OnClickListener to add button action
     * @param v btn to be listened to
     */
    @Override
    public void onClick(View v) {
        if (v == actionButton) {
            // validateInput shows the first error itself, so a failed check just returns without
            // saving.
            if (this.validateInput()) {
                this.collectUserData();
                // Unchanged data skips the request and closes the screen directly.
                if (!editedUserData.equals(originalUserData)) {
                    changed = true;
                    // This local calendar is used only for formatting and stays at the current
                    // time when no birth date is set.
                    Calendar birthDate = Calendar.getInstance();
                    Date birthDateValue = editedUserData.getBirthDate();
                    if (birthDateValue != null) {
                        birthDate.setTime(birthDateValue);
                    }

                    Address changedAddressData = editedUserData.getAddress();
                    // Each block is sent only when its part differs from the loaded data. Changing
                    // only the city sends just the address block, with all five elements, and no
                    // name block.
                    String name = originalUserData.getPersonalData().equals(editedUserData.getPersonalData()) ? "" : "<name>" + escapeXml(editedUserData.getFirstName()) + "</name>" +
                            "<surname>" + escapeXml(editedUserData.getName()) + "</surname>" +
                            "<salutation>" + editedUserData.getSalutation() + "</salutation>" +
                            "<birthDate>" + DateFormatter.formatCalendar(birthDate, false) + "</birthDate>";

                    String address = originalUserData.getAddress().equals(changedAddressData) ? "" : "<place>" + escapeXml(changedAddressData.city) + "</place>"
                            + "<street>" + escapeXml(changedAddressData.street) + "</street>"
                            + "<houseNumber>" + escapeXml(changedAddressData.houseNr) + "</houseNumber>"
                            + "<postCode>" + escapeXml(changedAddressData.postalCode) + "</postCode>"
                            + "<country>" + (!changedAddressData.country.equals("-") ? changedAddressData.country : "") + "</country>";

                    String content = name + address;
                    // The email element is added whenever the input is enabled, whether or not it
                    // changed.
                    if (emailInput.isEnabled()) {
                        content += "<email>" + escapeXml(editedUserData.getEmail()) + "</email>";
                    }

                    final Request request = new RequestBuilder()
                            .setConnection(this)
                            .setProcessName("web.SetCustomerProcess")
                            .setPayload(content)
                            .setPin(this.getPin())
                            .setIdlingListener(this.getIdlingHost())
                            .build();

                    NetworkClient.send(request);
                } else {
                    this.goBack();
                }
            }

        } else if (v == addressButton) {
            switchToAddressScreen();

        } else if (v == birthDateView) {
            showBirthDatePicker();
        }
    }

    /**
     * Escapes user input for use inside the XML request content; null stays null.
     */
    private static String escapeXml(final String value) {
        return value == null ? null : TextUtils.htmlEncode(value);
    }

    /**
     * validates the user input and returns false if any field is invalid
     */
    public final boolean validateInput() {
        // Only the part on screen is checked: the personal fields when visible, otherwise the
        // address fields. Error views are reset first, and the method returns at the first
        // failure, so at most one error shows.
        if (userDataView.getVisibility() == View.VISIBLE) {
            salutationError.setVisibility(View.GONE);
            lastNameError.setVisibility(View.GONE);
            firstNameError.setVisibility(View.GONE);
            birthDateError.setVisibility(View.GONE);
            emailError.setVisibility(View.GONE);

            // Position 0 is the placeholder entry paired with "NONE".
            if (salutationSpinner.getSelectedItemPosition() == 0) {
                salutationError.setText(R.string.select_salutation);
                salutationError.setVisibility(View.VISIBLE);
                return false;
            }

            if (firstNameInput.getText().length() == 0) {
                firstNameError.setText(R.string.err_feld_leer);
                firstNameError.setVisibility(View.VISIBLE);
                return false;
            }

            if (lastNameInput.getText().length() == 0) {
                lastNameError.setText(R.string.err_feld_leer);
                lastNameError.setVisibility(View.VISIBLE);
                return false;
            }

            if (birthDateView.getText().length() == 0) {
                birthDateError.setText(R.string.err_feld_leer);
                birthDateError.setVisibility(View.VISIBLE);
                return false;
            }

            // A date after now is rejected.
            if (this.birthDate == null || this.birthDate.getTimeInMillis() > Calendar.getInstance().getTimeInMillis()) {
                birthDateError.setText(R.string.err_date_incorrect);
                birthDateError.setVisibility(View.VISIBLE);
                return false;
            }

            // validateEmail always runs, but its result counts only for an enabled input.
            // populateForm enables the input when no email is stored.
            final int errorRes = validateEmail();
            if (emailInput.isEnabled() && errorRes != 0) {
                emailError.setText(errorRes);
                emailError.setVisibility(View.VISIBLE);
                return false;
            }

        } else {
            countryError.setVisibility(View.GONE);
            streetError.setVisibility(View.GONE);
            cityError.setVisibility(View.GONE);
            // Street and house number share one error, as do city and postal code below.
            if (streetInput.getText().length() == 0 || houseNumberInput.getText().length() == 0) {
                streetError.setText(R.string.err_feld_leer);
                streetError.setVisibility(View.VISIBLE);
                return false;
            }

            if (cityInput.getText().length() == 0 || zipCodeInput.getText().length() == 0) {
                cityError.setVisibility(View.VISIBLE);
                cityError.setText(R.string.err_feld_leer);
                return false;
            }

            // Position -1 means no selection and skips the check. The "-" key at index 0 means the
            // placeholder is still selected.
            if (countrySpinner.getSelectedItemPosition() != -1 && countryKeys[countrySpinner.getSelectedItemPosition()].equals("-")) {
                countryError.setText(R.string.err_enter_country);
                countryError.setVisibility(View.VISIBLE);
                return false;
            }
        }

        return true;
    }

    /**
     * Shows a dialog to pick the birth date of the person.
     */
    public final void showBirthDatePicker() {
        // The picked calendar replaces the birthDate field, which validateInput checks. Its
        // formatted text fills the field, which collectUserData parses back.
        DateDialog.show(this.getActivity(), 0, new DateCallback() {
            @Override
            public void onDateSelected(final Calendar calendar) {
                birthDate = calendar;
                birthDateView.setText(DateFormatter.formatDate(calendar));
            }
        });
    }

    /**
     * Initializes and configure the birth date field.
     */
    public final void setupBirthDateField() {
        // Called from populateForm, so the field opens the picker only after the data has loaded.
        // Both a click and gaining focus open it.
        birthDateView.setEnabled(true);
        birthDateView.setFocusableInTouchMode(true);
        birthDateView.setOnClickListener(this);
        birthDateView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    showBirthDatePicker();
                }
            }
        });
    }

    /**
     * Fill the given entries of the given maps into the target arrays.
     * @param countries map with countries
     * @param keys array with keys of countries
     * @param values array with names of countries
     */
    public final void fillCountryOptions(final Map<String, String> countries, final String[] keys, final String[] values) {
        // Index 0 is the placeholder shown with the country label, and map entries follow from
        // index 1 in the map's iteration order. The arrays need one more slot than the map has
        // entries.
        keys[0] = "-";
        values[0] = getString(R.string.lbl_adr_Land);

        int index = 1;
        for (final String entry : countries.keySet()) {
            keys[index] = entry;
            values[index] = countries.get(entry);
            index++;
        }
    }

    /**
     * Validates the format of the entered email address.
     * @return {@link R.string#err_feld_leer} if it is empty, {@link R.string#err_email_invalid} if
     * it does not match, and {@code 0} otherwise.
     */
    public final int validateEmail() {
        // An empty input returns the empty-field message rather than passing.
        if (emailInput.getText().length() > 0) {
            final EmailValidator validator = new EmailValidator();
            if (!validator.isValid(emailInput.getText().toString())) {
                return R.string.err_email_invalid;
            }

        } else {

            return R.string.err_feld_leer;
        }

        return 0;
    }

    /**
     * Updates the user profile according to the changes.
     */
    public final void collectUserData() {
        // Since && binds tighter than ||, type 0 collects personal fields only while the address
        // part is hidden, and the address only while it is shown. Every other type collects both
        // parts.
        if ((this.addressContainer.getVisibility() == View.GONE) && this.getScreenType() == 0 || this.getScreenType() != 0) {
            if (salutationOptions.length > 0) {
                // The spinner position indexes salutationOptions directly, so position 2 stores
                // "BF_ANREDE_FRAU".
                editedUserData.setSalutation(salutationOptions[salutationSpinner.getSelectedItemPosition()]);
            }
            editedUserData.setName(lastNameInput.getText().toString());
            editedUserData.setFirstName(firstNameInput.getText().toString());
            // An empty birth date keeps the earlier value on the copy. Likewise, an empty or
            // disabled email input keeps the stored email.
            if (birthDateView.getText().length() > 0) {
                editedUserData.setBirthDate(DateFormatter.parseDate(birthDateView.getText().toString()));
            }
            if (emailInput.isEnabled() && emailInput.getText().length() > 0) {
                editedUserData.setEmail(emailInput.getText().toString());
            }
        }

        if ((this.addressContainer.getVisibility() == View.VISIBLE) && this.getScreenType() == 0 || this.getScreenType() != 0) {
            saveAddress();
        }
    }

    /**
     * Updates the user address according to the changes.
     */
    public final void saveAddress() {
        // Writes into the address object of the clone, so editedUserData must already hold an
        // address.
        final Address address = editedUserData.getAddress();
        address.street = streetInput.getText().toString();
        address.houseNr = houseNumberInput.getText().toString();
        address.postalCode = zipCodeInput.getText().toString();
        address.city = cityInput.getText().toString();
        // Without a loaded country list the stored country is kept. With no selection (-1), index
        // 1 is used, the first real country after the placeholder.
        address.country = countryKeys == null ? address.country : countryKeys[countrySpinner.getSelectedItemPosition() == -1 ? 1 : countrySpinner.getSelectedItemPosition()];
        editedUserData.setAddress(address);
    }

    /**
     * Retrieves the pin for the user data request.
     * @return the retrieved pin
     */
    public final String getPin() {
        // The pin is read from the arguments once and then kept in the field.
        if (StringUtils.isEmpty(pin) && this.getArguments() != null) {
            pin = this.getArguments().getString("pin");
        }
        return pin;
    }

    public final int getScreenType() {
        // The arguments override the field on every call, and a Bundle without "screenType" gives
        // 0.
        if (getArguments()!=null){
            screenType = getArguments().getInt("screenType");
        }
        return screenType;
    }

    public final int getMissingFieldMessage() {
        switch (this.getScreenType()) {
            case 1:
                return R.string.msg_missing_personal;

            case 2:
                return R.string.msg_missing_address;

            case 3:
                // Type 3 shows the message for whichever part is on screen.
                return this.addressContainer.getVisibility() == View.VISIBLE ? R.string.msg_missing_address : R.string.msg_missing_personal;

            default:
                // -1 marks that there is no message, and setResourceText then leaves the text as
                // it was.
                return -1;
        }
    }

    public final void requestRegistration() {
        final SharedPreferences prefs = AppSettings.getPrefs();
        try {
            RegistrationData rd = new RegistrationData();
            // The "pkvp" config item must parse as an integer. A missing or non-numeric value ends
            // in the invalid-config dialog.
            rd.kvp = Integer.parseInt(HandyTicketDatabase.getInstance(getActivity())
                    .getConfigItem("pkvp"));
            rd.mode = 0;

            prefs.getInt("ANZ_BONI_PRUEF", 0);
            // The country list is requested only while it is not loaded, so reopening the address
            // part does not fetch it again.
            if (countryNames == null || countryKeys == null) {
                final Request request = new RequestBuilder()
                        .setConnection(this)
                        .setProcessName("web.RegisterProzess")
                        .setPayload(rd.toXml(true))
                        .setForceLogin()
                        .setIdlingListener(this.getIdlingHost())
                        .build();
                NetworkClient.send(request);
            }

        } catch (final NumberFormatException e) {
            ErrorDialog.showInvalidConfig(this.getActivity());
        }
    }

    public final void switchToAddressScreen() {
        // Starts the country request before switching, and the spinner is filled when the reply
        // arrives.
        this.requestRegistration();

        addressContainer.setVisibility(View.VISIBLE);
        userDataView.setVisibility(View.GONE);

        // The action button is shown here even for type 3, so an address entered from that screen
        // can be saved.
        actionButton.setVisibility(View.VISIBLE);

        setResourceText(this.getMissingFieldMessage(), warningText);
        this.updateHeader(this.getString(R.string.lbl_private_address));
    }

    public final void switchToUserDataScreen() {
        addressContainer.setVisibility(View.GONE);
        userDataView.setVisibility(View.VISIBLE);

        // Going back to the personal fields restores type 3's hidden action button.
        actionButton.setVisibility(this.getScreenType() == 3 ? View.GONE : View.VISIBLE);

        setResourceText(this.getMissingFieldMessage(), warningText);
        this.updateHeader(this.getString(R.string.lbl_personal_data));
    }

    public final void goBack() {
        // Does nothing when there is no host navigator.
        final BackNavigator navigator = this.getSystemHost();
        if (navigator != null) {
            navigator.clearActiveFragment();
            navigator.onBackPressed();
        }
    }

    /**
     * Called with the cloned data once it has loaded. It fills every input and sets up the birth
     * date picker and the salutation spinner.
     */
    public final void populateForm(final ChangePersData data) {
        lastNameInput.setText(data.getName());
        firstNameInput.setText(data.getFirstName());

        Date birthDate = data.getBirthDate();
        if (birthDate != null) {
            this.birthDate.setTime(birthDate);
            birthDateView.setText(DateFormatter.formatDate(this.birthDate));
        }
        this.setupBirthDateField();

        // The input is made editable when no email is stored, while a stored email is only shown.
        if (StringUtils.isEmpty(data.getEmail())) {
            emailInput.setEnabled(true);
            emailInput.setFocusableInTouchMode(true);
        } else {
            emailInput.setText(data.getEmail());
        }

        // The labels are in the same order as salutationOptions, so each spinner position pairs a
        // label with its code.
        salutationLabels = new String[]{
                getString(R.string.lbl_Anrede),
                getString(R.string.lbl_reg_anrede_herr),
                getString(R.string.lbl_reg_anrede_frau)
        };
        initSpinner(salutationSpinner, data.getSalutation(), salutationOptions, salutationLabels, true);

        Address address = data.getAddress();
        zipCodeInput.setText(address.postalCode);
        cityInput.setText(address.city);
        streetInput.setText(address.street);
        houseNumberInput.setText(address.houseNr);
        // The button reads as adding or editing depending on whether the stored address is empty.
        addressButton.setText(address.isEmpty() ? R.string.lbl_add_address : R.string.lbl_edit_address);

        // Type 2 opens on the address part, which also starts the country request.
        if (this.getScreenType() == 2) {
            switchToAddressScreen();
        }
    }

    public final void setResourceText(final int name, final TextView view) {
        if (name != -1) {
            view.setText(name);
        }
    }

    public final void updatePassSection(final MonheimUserStatus status) {
        // A null status leaves the section as it is.
        if (status != null) {
            passContainer.setVisibility(View.VISIBLE);

            this.updatePassButton(status);
            this.updateStatusText(status);

            // A new listener is attached on each update, so the button acts on the latest status.
            passActionButton.setOnClickListener(new PassButtonClickListener(this, status));
        }
    }

    public final void updatePassButton(final MonheimUserStatus status) {
        passActionButton.setText(status.getMhpConnected() ? R.string.lbl_remove_connection_monheim_pass : R.string.lbl_connect_with_monheim_pass);
    }

    public final void updateStatusText(final MonheimUserStatus status) {
        passStatusView.setText(status.getMhpConnected() ? R.string.lbl_connected_to_monheim_pass : R.string.lbl_not_connected_monheim_pass);
    }

    public final void showError(final String command, final NetworkError error) {
        if ("web.DeletePaymentMethodUnifiedProcess".equals(command)) {
            MonheimDialogs.showDisconnectError(this.getContext());

        } else if (error.getCode() == 4002) {
            ErrorDialog.showError4002(getContext());

        } else {
            final NoOpDialogListener listener;

            // A failed status request hides the pass section and shows the error without an
            // action.
            if ("mhp.GetMhpUserStatusProcess".equals(command)) {
                listener = null;
                passContainer.setVisibility(View.GONE);

            } else {
                listener = new NoOpDialogListener() {
                    @Override
                    public void onAction() {
                        // The dialog's action leaves the screen only when no save was sent, for
                        // example when loading the data failed.
                        if (!changed) {
                            goBack();
                        }
                    }
                };
            }

            ErrorDialog.show(new ErrorDialogModel.ErrorDialogBuilder()
                    .setContext(getActivity())
                    .setProcessName(command)
                    .setMessage(error.getMessage())
                    .setListener(listener)
                    .build());
        }
    }

    @Override
    public void onAuthSuccess() {
        // The status is refreshed after a successful connection so the section shows it as
        // connected. Without its view (the sign-in screen is on top) the screen fetches the
        // status when its view is made again.
        if (getView() != null) {
            this.fetchPassUserStatus();
        }

        MonheimDialogs.showAddSuccess(this.getContext());
    }

    /**
     * Opens the given fragment on behalf of the pass button listener.
     */
    void openPassAuth(final Fragment fragment) {
        navigateTo(fragment);
    }

    public final void fetchPassUserStatus() {
        // Sent only when the feature flag is on; otherwise no status arrives and updatePassSection
        // is never reached.
        if (AppState.getFeatureConfig().isMhpEnabled()) {
            final RequestBuilder builder = new RequestBuilder()
                    .setConnection(this)
                    .setProcessName("mhp.GetMhpUserStatusProcess")
                    .setPayload("<selectedOrgId>" + DeviceInfo.getKvpId() + "</selectedOrgId>")
                    .setPin(this.getPin())
                    .setIdlingListener(this.getIdlingHost());

            NetworkClient.send(builder.build());
        }
    }

    public final void requestConnectionRemoval(final MonheimUserStatus status) {
        // The payload carries this fixed mode and the pass payment method id from the status. The
        // reply makes onProcessFinished fetch the status again.
        final int mode = 4;

        final String content = "<mode>" + mode + "</mode>"
                + "<paymentMethodId>" + status.getMhpId() + "</paymentMethodId>";

        final RequestBuilder builder = new RequestBuilder()
                .setConnection(this)
                .setProcessName("web.DeletePaymentMethodUnifiedProcess")
                .setPayload(content)
                .setPin(this.getPin())
                .setIdlingListener(this.getIdlingHost());

        NetworkClient.send(builder.build());
    }

}
