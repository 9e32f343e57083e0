/*
 * Collects a mobile number and, when the server offers control questions, a question and answer,
 * and sends them to web.RegisterProzess for registration or PIN reset, depending on the mode
 * argument. As soon as the view exists it sends a RegistrationData that carries only the kvp id.
 * onProcessFinished recognises the reply to that request by its payment info and fills the
 * spinner. questionKeys holds the keys in the same order as the texts shown. The submit tap sends
 * the full request. A reply with neither payment info nor error leads to SMS info dialogs, whose
 * listener pops the back stack and passes the number on to the login.
 */
package de.norlalin.htd.android.payment.logpay.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import de.norlalin.htd.android.lib.BaseFragment2;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.dialog.CommonDialogs;
import de.norlalin.htd.android.lib.dialog.ErrorDialog;
import de.norlalin.htd.android.lib.dialog.listener.NoOpDialogListener;
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModel;
import de.norlalin.htd.android.lib.navigation.Navigator;
import de.norlalin.htd.android.lib.navigation.bundle.login.LoginBundle;
import de.norlalin.htd.android.lib.navigation.bundle.registration.RegistrationBundle;
import de.norlalin.htd.android.lib.network.NetworkCallback;
import de.norlalin.htd.android.lib.network.NetworkClient;
import de.norlalin.htd.android.lib.network.data.Request;
import de.norlalin.htd.android.lib.util.AppSettings;
import de.norlalin.htd.android.lib.util.AppState;
import de.norlalin.htd.android.lib.util.DeviceInfo;
import de.norlalin.htd.android.lib.util.KvpConfig;
import de.norlalin.htd.android.lib.util.PhoneFormatter;
import de.norlalin.htd.android.lib.util.ProcessResponse;
import de.norlalin.htd.android.lib.util.RegistrationData;
import de.norlalin.htd.android.lib.login.LoginFragment;
import de.norlalin.htd.android.lib.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Registration (mode 10: key 880 and the "register" buttons) and PIN forgotten (mode 11: key
 * title_PIN_vergessen): mobile number, control question and answer, sent as RegistrationData with
 * web.RegisterProzess. The questions are the region's (mode 0). The server sends the PIN by SMS;
 * the screen then returns to the one before (the target of the RegistrationBundle) and hands over
 * to the login with the number filled in.
 */
public class LogpayRegistrationFragment extends BaseFragment2 implements NetworkCallback, View.OnClickListener {
    /**
     * Argument key under which newInstance stores the mode; onCreate reads it back.
     */
    public static final String KEY_MODE = "registrationMode";
    public static final int MODE_REGISTER = 10;
    public static final int MODE_PIN_RESET = 11;

    /**
     * Set once in onCreate. It chooses the button text, header, screen name, prefilled number and
     * which success dialogs follow.
     */
    public int mode;
    public EditText mobileInput;
    public Spinner questionSpinner;
    public EditText answerInput;
    public TextView errorView;
    /**
     * Keys of the control questions, in the same order as the spinner's entries, because
     * showQuestions builds both from one map. The selected position therefore maps to the key that
     * is sent. An empty list means no questions were offered; the answer is then neither required
     * nor sent.
     */
    public final List<String> questionKeys = new ArrayList<>();

    public static LogpayRegistrationFragment newInstance(RegistrationBundle bundle) {
        // Registration is the default mode.
        return newInstance(bundle, MODE_REGISTER);
    }

    public static LogpayRegistrationFragment newInstance(RegistrationBundle bundle, int mode) {
        // The registration bundle's fields go into the arguments, where loginListener later reads
        // the back stack target again.
        Bundle args = RegistrationBundle.toBundle(bundle);
        args.putInt(KEY_MODE, mode);
        LogpayRegistrationFragment fragment = new LogpayRegistrationFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing arguments and a missing key both fall back to registration.
        mode = getArguments() != null ? getArguments().getInt(KEY_MODE, MODE_REGISTER) : MODE_REGISTER;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.frag_registration, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mobileInput = view.findViewById(R.id.reg_mobile);
        questionSpinner = view.findViewById(R.id.reg_question);
        answerInput = view.findViewById(R.id.reg_answer);
        errorView = view.findViewById(R.id.reg_error);
        // Only PIN reset prefills the number, from the REG_MOB setting (empty if unset);
        // registration starts blank.
        mobileInput.setText(mode == MODE_PIN_RESET ? AppSettings.getPrefs().getString("REG_MOB", "") : "");
        TextView submit = view.findViewById(R.id.reg_submit);
        submit.setText(mode == MODE_PIN_RESET ? R.string.btn_request_pin : R.string.lbl_registration);
        submit.setOnClickListener(this);

        // The region's control questions (registration settings, mode 0)
        RegistrationData config = new RegistrationData();
        // Only the kvp id is set here. The reply carries the questions back as payment info, which
        // onProcessFinished routes to showQuestions.
        config.kvp = DeviceInfo.getKvpId();
        send(config);
    }

    @Override
    public void onResume() {
        super.onResume();
        updateHeader(getString(mode == MODE_PIN_RESET ? R.string.title_PIN_vergessen : R.string.title_logpay_registration));
    }

    @Override
    public void onClick(View v) {
        // Normalises the typed number in place first, so the emptiness check and the sent value
        // both see the formatted text.
        PhoneFormatter.formatInput(mobileInput);
        // Questions count as asked only after the configuration reply has filled questionKeys.
        // Before that, or when none exist, only the number is checked.
        boolean asked = !questionKeys.isEmpty();
        // Example: a number is present, two questions are loaded and the answer is "  ". The
        // trimmed answer is empty, so the error shows and nothing is sent.
        if (mobileInput.getText().length() == 0 || (asked && answerInput.getText().toString().trim().isEmpty())) {
            errorView.setVisibility(View.VISIBLE);
            return;
        }
        errorView.setVisibility(View.GONE);
        RegistrationData data = new RegistrationData();
        data.mode = mode;
        data.kvp = DeviceInfo.getKvpId();
        data.mobile = mobileInput.getText().toString();
        if (asked) {
            // Maps the spinner position to its key; this relies on questionKeys and the adapter
            // having the same order.
            data.question = questionKeys.get(questionSpinner.getSelectedItemPosition());
            data.answer = answerInput.getText().toString().trim();
        }
        send(data);
    }

    /**
     * Shared by the question request and the submit. Both replies arrive in onProcessFinished
     * without naming which request they answer, so that method tells them apart by their content.
     */
    public final void send(RegistrationData data) {
        NetworkClient.send(new Request.RequestBuilder()
                .setConnection(this)
                .setProcessName("web.RegisterProzess")
                .setPayload(data.toXml(true))
                .setForceLogin()
                .setIdlingListener(getIdlingHost())
                .build());
    }

    @Override
    public void onProcessFinished(String processName) {
        // The reply may arrive after the fragment has left its activity; then nothing that needs
        // the activity or the views is touched.
        if (!isAdded()) {
            return;
        }
        // Reply data is read from the global AppState, not from the callback.
        ProcessResponse response = AppState.getProcessResponse();
        String error = AppState.getErrorMessage();
        // A reply with payment info is the question configuration, not a registration result, so
        // it only refreshes the form.
        if (StringUtils.isEmpty(error) && response != null && response.getPaymentInfo() != null) {
            showQuestions(response.getPaymentInfo());
            return;
        }
        if (StringUtils.isEmpty(error) && response != null) {
            // When there is no transport error, an error text inside the response still counts as
            // a failure.
            error = response.getError();
        }
        if (StringUtils.isNotEmpty(error)) {
            ErrorDialog.show(new ErrorDialogModel.ErrorDialogBuilder()
                    .setContext(getActivity())
                    .setProcessName(processName)
                    .setMessage(error)
                    .build());
        } else if (mode == MODE_PIN_RESET) {
            // The saved PIN is no longer the user's
            AppSettings.storePin("");
            // PIN reset shows the SMS info at once; confirming it runs loginListener.
            CommonDialogs.showPinPerSmsInfo(getActivity(), loginListener());
        } else {
            // Registration shows the success info first and opens the same SMS info dialog once
            // that is confirmed.
            CommonDialogs.showRegisterSuccessInfo(getActivity(), new NoOpDialogListener() {
                @Override
                public void onAction() {
                    CommonDialogs.showPinPerSmsInfo(getActivity(), loginListener());
                }
            });
        }
    }

    public final void showQuestions(KvpConfig config) {
        // Replaces rather than appends, so a repeated configuration reply does not duplicate keys.
        questionKeys.clear();
        questionKeys.addAll(config.controlQuestions.keySet());
        questionSpinner.setAdapter(new ArrayAdapter<>(requireContext(), R.layout.spinner_item,
                new ArrayList<>(config.controlQuestions.values())));
        // With no questions, the label, spinner and answer field are hidden, which matches onClick
        // skipping the answer check.
        int visibility = questionKeys.isEmpty() ? View.GONE : View.VISIBLE;
        for (View view : new View[]{findView(R.id.reg_question_label), questionSpinner, answerInput}) {
            view.setVisibility(visibility);
        }
    }

    /**
     * Back to the screen before (the target, if one was given); there the login gets the number: a
     * login screen fills it in, any other screen opens the login, which returns to it ("byname").
     */
    public final NoOpDialogListener loginListener() {
        return new NoOpDialogListener() {
            @Override
            public void onAction() {
                FragmentManager manager = getParentFragmentManager();
                Navigator navigator = getNavigator();
                // The manager, navigator, number and target are all taken before the pop, which
                // can remove this fragment.
                String mobile = mobileInput.getText().toString();
                String target = RegistrationBundle.fromBundle(getArguments()).getBackStackName();
                // popBackStackImmediate(name, 0) returns false when no entry has that name. Then,
                // just as with no target, only the top entry is popped.
                if (target == null || !manager.popBackStackImmediate(target, 0)) {
                    manager.popBackStackImmediate();
                }
                // Whatever the pop leaves in the container decides how the number reaches the
                // login.
                Fragment shown = manager.findFragmentById(R.id.fragment_container);
                if (shown instanceof LoginFragment) {
                    ((LoginFragment) shown).mobileInput.setText(mobile);
                } else if (navigator != null) {
                    Bundle login = new Bundle();
                    login.putString(LoginBundle.KEY_PHONE_NUMBER, mobile);
                    int count = manager.getBackStackEntryCount();
                    // The login is told to come back only when the shown fragment is the top back
                    // stack entry, named by its class name. Otherwise the login opens without a
                    // next action.
                    if (shown != null && count > 0
                            && shown.getClass().getName().equals(manager.getBackStackEntryAt(count - 1).getName())) {
                        login.putString(LoginBundle.KEY_NEXT_ACTION, "byname");
                        login.putString(LoginBundle.KEY_TARGET, shown.getClass().getName());
                    }
                    navigator.showFragment(LoginFragment.newInstance(LoginBundle.fromBundle(login)));
                }
            }
        };
    }

    @Override
    public String getScreenName() {
        return mode == MODE_PIN_RESET ? "PinForgotten" : "Registration";
    }
}
