/*
 * Login screen that unlocks a user by mobile number and PIN and then carries on with the next
 * action named in its LoginBundle. The login button stays inert until the mobile field holds more
 * than nine characters and the PIN reaches PinDialogView.MIN_PIN_LENGTH. Pressing it, or Enter in
 * the PIN field, formats the number and sends the unlock request, with this fragment passed as the
 * request's connection. onProcessFinished then either clears the stored uid and shows the error,
 * or stores the login data and calls navigate with the bundle's command. When fingerprint support
 * is available, navigate runs only after the fingerprint activation dialog.
 */
package de.norlalin.htd.android.lib.login;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import de.norlalin.htd.android.lib.BaseFragment2;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.abo.AboFragment;
import de.norlalin.htd.android.lib.analytics.util.AnalyticsTracker;
import de.norlalin.htd.android.lib.config.AppConfig;
import de.norlalin.htd.android.lib.config.BrandConfig;
import de.norlalin.htd.android.lib.database.HandyTicketDatabase;
import de.norlalin.htd.android.lib.dialog.CommonDialogs;
import de.norlalin.htd.android.lib.dialog.ErrorDialog;
import de.norlalin.htd.android.lib.dialog.FingerprintDialogs;
import de.norlalin.htd.android.lib.dialog.listener.NoOpDialogListener;
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModel;
import de.norlalin.htd.android.lib.dialog.view.pin.PinDialogView;
import de.norlalin.htd.android.lib.messages.MessageCenter;
import de.norlalin.htd.android.lib.navigation.Navigator;
import de.norlalin.htd.android.lib.navigation.bundle.login.LoginBundle;
import de.norlalin.htd.android.lib.navigation.model.PaymentData;
import de.norlalin.htd.android.lib.network.NetworkCallback;
import de.norlalin.htd.android.lib.network.NetworkClient;
import de.norlalin.htd.android.lib.network.data.Request;
import de.norlalin.htd.android.lib.security.fingerprint.FingerprintSupport;
import de.norlalin.htd.android.lib.system.BackNavigator;
import de.norlalin.htd.android.lib.system.SystemStatus;
import de.norlalin.htd.android.lib.ui.span.ClickableTextSpan;
import de.norlalin.htd.android.lib.ui.textwatcher.SimpleTextWatcher;
import de.norlalin.htd.android.lib.ui.view.branded.BrandedButton;
import de.norlalin.htd.android.lib.ui.view.branded.BrandedTextView;
import de.norlalin.htd.android.lib.util.AppSettings;
import de.norlalin.htd.android.lib.util.AppState;
import de.norlalin.htd.android.lib.util.ColorUtil;
import de.norlalin.htd.android.lib.util.DeviceInfo;
import de.norlalin.htd.android.lib.util.LogHelper;
import de.norlalin.htd.android.lib.util.PhoneFormatter;
import de.norlalin.htd.android.lib.util.StringUtils;
import de.norlalin.htd.android.lib.util.param.LinkTextParams;
import de.norlalin.htd.android.payment.logpay.LogpayStatusChecker;
import de.norlalin.htd.android.payment.logpay.ui.PaymentResultFragment;
import de.norlalin.htd.android.payment.paypal.PayPalWaitFragment;

public class LoginFragment extends BaseFragment2 implements View.OnClickListener, NetworkCallback, View.OnKeyListener {
    public EditText mobileInput = null;
    public TextView pinInput = null;

    public CheckBox savePinBox;
    public Button regButton = null;
    public BrandedButton loginButton = null;

    /**
     * Mobile number of the request in flight; set by unlockUser, passed to analytics on success
     * and emptied after every result.
     */
    public String uid;
    public LoginBundle loginArgs;
    public TextView forgotPinView;

    /**
     * Handles the outcome of the unlock request; a non-empty AppState error message counts as
     * failure.
     */
    @Override
    public void onProcessFinished(String processName) {
        final String cmd = this.loginArgs.getCommand();

        final String errorMsg = AppState.getErrorMessage();

        if (errorMsg.length() != 0) {
            // Undoes the uid that unlockUser stored before sending, so a failed login leaves no
            // user id in the config.
            HandyTicketDatabase.getInstance(getActivity()).setConfigItem("uid", "");

            ErrorDialog.show(new ErrorDialogModel.ErrorDialogBuilder()
                    .setContext(getActivity())
                    .setTitle(processName)
                    .setMessage(errorMsg)
                    .build());
        } else {
            // The PIN is only kept in preferences when the save box is checked; the credentials
            // below are stored in either case.
            if (savePinBox.isChecked()) {
                SharedPreferences.Editor prefs = AppSettings.getPrefs().edit();
                prefs.putString("STORED_PIN", pinInput.getText().toString());
                prefs.apply();
            }
            DeviceInfo.storeCredentials(mobileInput.getText().toString(), pinInput.getText().toString());
            // The user's home region (config pkvp, read by the profile screens and LogpayStatusChecker).
            HandyTicketDatabase.getInstance(getActivity()).setConfigItem("pkvp", String.valueOf(AppSettings.getActiveKvp()));
            if (hasDatabaseEntries()) {
                HandyTicketDatabase.getInstance(getActivity()).deleteAllBerechtigungen();
            }
            // With fingerprint support, navigation waits for the activation dialog's action;
            // without it, navigation happens at once.
            if (FingerprintSupport.isAvailable(getActivity())) {
                FingerprintDialogs.showActivateDialog(getActivity(), pinInput.getText().toString(), new NoOpDialogListener() {
                    @Override
                    public void onAction() {
                        navigate(cmd);
                    }
                });
            } else {
                navigate(cmd);
            }

            // These run right after navigation is started or deferred, so they do not wait for the
            // fingerprint dialog.
            LogpayStatusChecker.getInstance().loadOrganisationFeatures(getContext());
            MessageCenter.getInstance().refresh();
            AnalyticsTracker.trackEvent(processName, errorMsg, this.uid);
        }
        this.uid = "";
        LogHelper.logInfo("Login", "onDataAvailable()");
    }

    /**
     * Stores the uid config and clears the cached fetch times before sending, so the request
     * already runs under the new user.
     */
    public final void unlockUser() {
        this.uid = mobileInput.getText().toString();
        String unlockPin = pinInput.getText().toString();
        LogpayStatusChecker.getInstance().clearFetchTimes();
        HandyTicketDatabase.getInstance(getActivity()).setConfigItem("uid", uid);

        // The PIN goes into the request unencrypted, and the idling host lets tests wait for the
        // response.
        NetworkClient.send(
                new Request.RequestBuilder()
                        .setConnection(this)
                        .setProcessName("generic.FreischaltenProzess")
                        .setDataName("nutzerFreischalten")
                        .setPin(unlockPin)
                        .disableEncryption()
                        .setIdlingListener(getIdlingHost())
                        .build());
    }

    /**
     * A blank back-stack name falls back to the system back action; otherwise popBackStack with
     * flag 0 pops everything above the named entry but keeps that entry.
     */
    public final void goBack() {
        String backStackName = loginArgs.getBackStackName();
        FragmentActivity fragmentActivity = getActivity();
        if (fragmentActivity == null) {
            return;
        }
        if (StringUtils.isBlank(backStackName)) {
            BackNavigator systemHost = getSystemHost();
            if (systemHost != null) {
                systemHost.onBackPressed();
            }
        } else {
            fragmentActivity.getSupportFragmentManager().popBackStack(backStackName, 0);
        }
    }

    private static final String COMMAND_BACK = "back";
    private static final String COMMAND_HOME = "home";
    private static final String COMMAND_ABO = "abo";
    private static final String COMMAND_DISCOUNT = "ccd";
    private static final String COMMAND_BY_NAME = "byname";
    private static final String COMMAND_WAITSCREEN = "waitscreen";

    private enum Command {
        WAITSCREEN,
        BY_NAME,
        DISCOUNT,
        ABO,
        HOME,
        BACK
    }

    /**
     * Matching is exact and case-sensitive. For example, "abo" gives ABO, while "Abo" or any
     * unknown value gives null, which makes navigate do nothing.
     */
    private static Command getCommand(String value) {
        // No next action (login opened from the tab or settings) goes home, as onViewCreated labels it.
        if (StringUtils.isBlank(value)) {
            return Command.HOME;
        }
        switch (value) {
            case COMMAND_BACK:
                return Command.BACK;
            case COMMAND_HOME:
                return Command.HOME;
            case COMMAND_ABO:
                return Command.ABO;
            case COMMAND_DISCOUNT:
                return Command.DISCOUNT;
            case COMMAND_BY_NAME:
                return Command.BY_NAME;
            case COMMAND_WAITSCREEN:
                return Command.WAITSCREEN;
            default:
                return null;
        }
    }

    public final void navigate(String cmd) {
        BackNavigator systemHost = getSystemHost();
        Command command = getCommand(cmd);
        if (command == Command.BACK) {
            if (systemHost != null) {
                systemHost.onBackPressed();
            }
        } else if (command == Command.HOME) {
            AppState.reset();
            Navigator navigator = getNavigator();
            if (navigator != null) {
                navigator.navigateTo(R.id.btn_Home);
            }
        } else if (command == Command.ABO) {
            // Removes the top back-stack entry before the subscription screen is shown.
            getActivity().getSupportFragmentManager().popBackStack();
            Fragment fragment = new AboFragment();
            Bundle extra = new Bundle();
            // Tells AboFragment to check the subscription feature.
            extra.putBoolean("check_abo_feature", true);
            fragment.setArguments(extra);
            navigateTo(fragment);
        } else if (command == Command.DISCOUNT) {
            // Taken first: going back detaches this screen from the activity.
            Navigator navigator = getNavigator();
            if (systemHost != null) {
                systemHost.onBackPressed();
            }
            Fragment fragment = new PaymentResultFragment();
            Bundle args = new Bundle();
            // Hands the just-entered PIN and, when present, the price data to the payment result
            // screen.
            args.putString("pin", pinInput.getText().toString());
            if (loginArgs != null) {
                PaymentData priceInfo = loginArgs.getPriceInfo();
                if (priceInfo != null) {
                    args.putString("currency", priceInfo.getCurrency());
                    args.putString("price", priceInfo.getPrice());
                    args.putString("ticket", priceInfo.getTicket());
                }
            }
            fragment.setArguments(args);
            if (navigator != null) {
                navigator.showFragment(fragment);
            }
        } else if (command == Command.BY_NAME) {
            goBack();
        } else if (command == Command.WAITSCREEN) {
            Bundle args = new Bundle();
            LoginBundle loginArgs = this.loginArgs;
            if (loginArgs != null) {
                PaymentData priceInfo = loginArgs.getPriceInfo();
                if (priceInfo != null) {
                    args.putString("currency", priceInfo.getCurrency());
                    args.putString("price", priceInfo.getPrice());
                }
            }
            // Unlike ABO, nothing is popped, so the login screen stays on the back stack beneath
            // the wait screen.
            Fragment fragment = new PayPalWaitFragment();
            fragment.setArguments(args);
            navigateTo(fragment);
        }
    }

    /**
     * Nothing happens without a navigator, including the login button.
     */
    @Override
    public void onClick(View v) {
        final Navigator navigator = getNavigator();
        if (navigator != null) {
            if (v.getId() == regButton.getId() || v.getId() == R.id.btn_alter_registration) {
                // Both the normal and the alternative registration button open destination 880
                // with this fragment's own arguments.
                navigator.navigateTo(880, getArguments());
            } else if (v.getId() == loginButton.getId()) {
                PhoneFormatter.formatInput(mobileInput);
                unlockUser();
            } else if (v.getId() == forgotPinView.getId()) {
                navigator.navigateTo(R.string.title_PIN_vergessen);
            } else if (v.getId() == R.id.icon_detect) {
                // The field is only overwritten when a non-blank number is found.
                final String mobile = getMobileNumber();
                if (StringUtils.isNotBlank(mobile)) {
                    mobileInput.setText(mobile);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        // Parsed here so onViewCreated and navigate can rely on loginArgs.
        this.loginArgs = LoginBundle.fromBundle(getArguments());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        return inflater.inflate(R.layout.screen_login, container, false);
    }

    /**
     * Enter in the mobile field moves focus to the PIN. In the PIN field it only logs in while the
     * button is enabled. Every Enter key-up is consumed, while key-down events pass through.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if ((event.getAction() == KeyEvent.ACTION_UP) &&
                (keyCode == KeyEvent.KEYCODE_ENTER)) {
            if (v == mobileInput) {
                pinInput.requestFocus();
            } else if (v == pinInput && loginButton.isClickable()) {
                PhoneFormatter.formatInput(mobileInput);
                unlockUser();
            }
            return true;
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Request code 2 is answered by filling the mobile field only when the permission was
        // granted.
        if (requestCode == 2) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                mobileInput.setText(getMobileNumber());
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        updateHeader(getString(R.string.btn_login));
    }

    @Override
    public void onStop() {
        super.onStop();
        SystemStatus systemStatus = getSystemStatus();
        if (systemStatus != null) {
            systemStatus.stop();
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mobileInput = view.findViewById(R.id.inputMob);
        mobileInput.setOnKeyListener(this);
        mobileInput.addTextChangedListener(textWatcher);

        savePinBox = view.findViewById(R.id.htd_frag_loginregister_savepin);
        pinInput = view.findViewById(R.id.inputPin);
        pinInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        pinInput.setTransformationMethod(new PasswordTransformationMethod());
        pinInput.setOnKeyListener(this);
        pinInput.addTextChangedListener(textWatcher);

        forgotPinView = view.findViewById(R.id.btn_pin_forgotten);
        forgotPinView.setOnClickListener(this);
        boolean customLogin = AppConfig.getInstance(getContext()).isCustomLogin();
        regButton = view.findViewById(R.id.btn_to_reg);
        regButton.setVisibility(loginArgs.isRegistrationAllowed() && !customLogin ? View.VISIBLE : View.GONE);

        regButton.setOnClickListener(this);
        view.findViewById(R.id.icon_detect).setOnClickListener(this);

        loginButton = view.findViewById(R.id.btn_login);
        loginButton.setOnClickListener(this);
        // Overrides the listener set just above, so the button starts inert until the text watcher
        // enables it.
        setLoginEnabled(false);

        String command = loginArgs.getCommand();

        // Label example: command "abo" shows the go-on text, while a blank command, "home" or a
        // custom login shows the login text.
        boolean knownCommand = !StringUtils.isBlank(command) && !COMMAND_HOME.equals(command);
        knownCommand = knownCommand && !customLogin;
        loginButton.setText(knownCommand ? R.string.polish_command_goOn : R.string.btn_login);

        if (loginArgs.getExplanation() != null) {
            TextView expl = view.findViewById(R.id.login_expl_ext);
            expl.setText(loginArgs.getExplanation());
            expl.setVisibility(View.VISIBLE);
        }

        if (StringUtils.isNotBlank(loginArgs.getPrefilledMobile())) {
            // Must stay after loginButton is assigned, because setText fires the text watcher,
            // which calls setLoginEnabled on the button.
            mobileInput.setText(loginArgs.getPrefilledMobile());
        }

        // customLogin is passed as visible, so the alternative registration block replaces the
        // normal registration button, which is hidden for custom logins.
        setupAlterRegistration(view, customLogin);
    }

    /**
     * Does nothing unless visible; colours and the link are only applied when the fragment still
     * has a context.
     */
    public final void setupAlterRegistration(@NonNull View view, boolean visible) {
        if (!visible) {
            return;
        }
        View alterRegistration = view.findViewById(R.id.alter_registration_ui);
        alterRegistration.setVisibility(View.VISIBLE);
        BrandedTextView alterRegistrationButton = view.findViewById(R.id.btn_alter_registration);
        BrandedTextView alterPaymentMethodsAndText = view.findViewById(R.id.btn_alter_payment_methods_and_text);
        alterRegistrationButton.setOnClickListener(this);
        Context context = getContext();
        if (context != null) {
            int color = BrandConfig.getBrandColor(context);
            alterRegistrationButton.setBrandedTextColor(color);
            ColorUtil.applyLinkText(alterPaymentMethodsAndText, new LinkTextParams.Builder()
                    .setClickablePart(context.getString(R.string.lbl_zahlverfahren))
                    .setText(context.getString(R.string.lbl_alter_payment_methods_and_text))
                    .setLinkColor(color)
                    .setOnLinkClickListener(new ClickableTextSpan.OnLinkClickListener() {
                        @Override
                        public void onLinkClick(String url) {
                            CommonDialogs.showWebViewDialog(getContext());
                        }
                    }).build());
        }
    }

    @Override
    public String getScreenName() {
        return "Login";
    }

    public SimpleTextWatcher textWatcher = new SimpleTextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
            // More than nine characters means at least ten: "0151234567" qualifies once the PIN
            // reaches the minimum length.
            if (mobileInput.getText().length() > 9 && pinInput.getText().length() >= PinDialogView.MIN_PIN_LENGTH) {
                setLoginEnabled(true);
            } else {
                setLoginEnabled(false);
            }
        }
    };

    /**
     * Disabling dims the button to half alpha and removes its click listener as well as its
     * clickable state, so both onClick and onKey ignore it.
     */
    public final void setLoginEnabled(boolean enabled) {
        loginButton.setAlpha(enabled ? 1.0f : 0.5f);
        loginButton.setOnClickListener(enabled ? this : null);
        loginButton.setClickable(enabled);
    }

    /**
     * Arguments are stored as a Bundle and read back with LoginBundle.fromBundle in onCreate.
     */
    public static LoginFragment newInstance(LoginBundle args) {
        LoginFragment instance = new LoginFragment();
        instance.setArguments(LoginBundle.toBundle(args));
        return instance;
    }
}
