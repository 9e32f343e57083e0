/*
 * Routes a chosen direct payment type to the matching screen flow. handlePaymentType turns the
 * type string into a case, then calls startPaymentFlow for credit card or startDirectPayment for
 * MNO and PayPal Express; any other string shows the update-app toast. startDirectPayment always
 * shows CheckMobileNumberFragment first, and startPaymentFlow does so only without a login. The
 * callback of that fragment then opens either the login screen or a payment screen. The activity
 * passed in must implement Navigator, because both start methods cast it to one to show fragments.
 */
package de.norlalin.htd.android.lib.pauswahl.produktready;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.login.LoginFragment;
import de.norlalin.htd.android.lib.navigation.Navigator;
import de.norlalin.htd.android.lib.navigation.bundle.login.LoginBundle;
import de.norlalin.htd.android.lib.navigation.bundle.switch2fragments.SwitchFragmentsBundle;
import de.norlalin.htd.android.lib.navigation.model.PaymentData;
import de.norlalin.htd.android.lib.pauswahl.obj.BookingOption;
import de.norlalin.htd.android.lib.ui.MnoPaymentFragment;
import de.norlalin.htd.android.payment.logpay.PaymentCallback;
import de.norlalin.htd.android.payment.logpay.ui.CheckMobileNumberFragment;
import de.norlalin.htd.android.payment.logpay.ui.PaymentResultFragment;

public class DirectPaymentHandler {
    /**
     * Both fields are fixed at construction. pin only feeds the credit-card flow, while loggedIn
     * picks between the toast and the MNO flow and decides whether the credit-card flow skips the
     * number check.
     */
    public final String pin;
    public final boolean loggedIn;

    public DirectPaymentHandler(String pin, boolean loggedIn) {
        this.pin = pin;
        this.loggedIn = loggedIn;
    }

    public void handlePaymentType(final FragmentActivity activity, BookingOption option, String ticketText, String paymentType) {
        // -1 means no known type and falls to the default toast. Example:
        // "DIRECT_PAYMENT_PAYPAL_EXPRESS" passes the equals check in its hash branch and becomes
        // 2. Another string with the same hash fails equals and stays -1.
        byte typeIndex = -1;
        // string switch: compare hash codes first, then confirm with equals
        int hashCode = paymentType.hashCode();
        if (hashCode != -1433906541) {
            if (hashCode != -579829145) {
                if (hashCode == 261754271 && paymentType.equals("DIRECT_PAYMENT_MNO")) {
                    typeIndex = 1;
                }
            } else if (paymentType.equals("DIRECT_PAYMENT_CREDIT_CARD")) {
                typeIndex = 0;
            }
        } else if (paymentType.equals("DIRECT_PAYMENT_PAYPAL_EXPRESS")) {
            typeIndex = 2;
        }

        switch (typeIndex) {
            case 0:
                // Credit card uses the handler's own pin rather than a parameter, and this is the
                // only case that passes ticketText on.
                this.startPaymentFlow(activity, option, ticketText, this.pin);
                break;
            case 1:
                // A logged-in user does not get MNO payment here but the update-app toast.
                if (this.loggedIn) {
                    Toast.makeText(activity, R.string.msg_update_app, Toast.LENGTH_SHORT).show();
                } else {
                    this.startDirectPayment(activity, "DIRECT_PAYMENT_MNO", option);
                }
                break;
            case 2:
                this.startDirectPayment(activity, "DIRECT_PAYMENT_PAYPAL_EXPRESS", option);

                break;
            default:
                Toast.makeText(activity, R.string.msg_update_app, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Without a login the mobile number is checked first. A logged-in user goes to the result
     * screen directly, without a "number" argument.
     */
    public final void startPaymentFlow(Activity activity, BookingOption option, String ticket, String pin) {
        // The bundle is built once and shared with the callback below, which adds "number" to it
        // before handing it to PaymentResultFragment.
        final Bundle arguments = this.buildArguments(option, ticket, pin);
        final Navigator navigator = (Navigator) activity;
        if (!this.loggedIn) {
            CheckMobileNumberFragment checkFragment = new CheckMobileNumberFragment();
            checkFragment.setListener(new PaymentCallback() {
                @Override
                public void onLoginRequired(String number) {
                    // Login replaces the check screen and carries currency, price, ticket and pin
                    // as PaymentData with next action "ccd".
                    navigator.showFragment(LoginFragment.newInstance((new LoginBundle.LoginBundleBuilder()).setMessage(activity.getString(R.string.msg_login_with_pin)).setPhoneNumber(number).setNextAction("ccd").setPaymentData(new PaymentData(option.getCurrency(), option.getPriceAmount(), ticket, pin)).build()), (new SwitchFragmentsBundle.Builder()).setReplaceCurrent(Boolean.valueOf(true)).build());
                }

                @Override
                public void onNumberVerified(String number) {
                    // Steps back from the number check before the result screen opens with the
                    // verified number.
                    activity.onBackPressed();
                    Fragment resultFragment = new PaymentResultFragment();
                    arguments.putString("number", number);
                    resultFragment.setArguments(arguments);
                    navigator.showFragment(resultFragment);
                }
            });
            navigator.showFragment(checkFragment);
        } else {
            Fragment resultFragment = new PaymentResultFragment();
            resultFragment.setArguments(arguments);
            navigator.showFragment(resultFragment);
        }

    }

    /**
     * The number check is shown whatever loggedIn says. A verified number leads to
     * MnoPaymentFragment for MNO, or to PaymentResultFragment in mode 1 for PayPal Express.
     */
    public final void startDirectPayment(final FragmentActivity activity, final String paymentType, BookingOption option) {
        final Navigator navigator = (Navigator) activity;
        CheckMobileNumberFragment checkFragment = new CheckMobileNumberFragment();
        checkFragment.setListener(new PaymentCallback() {
            @Override
            public void onLoginRequired(String number) {
                LoginFragment loginFragment = LoginFragment.newInstance((new LoginBundle.LoginBundleBuilder()).setMessage(activity.getString(R.string.msg_login_with_pin)).setPhoneNumber(number).setNextAction("back").build());
                // Pops the top back-stack entry before login opens with next action "back"; no
                // price or PaymentData goes with it.
                activity.getSupportFragmentManager().popBackStack();
                navigator.showFragment(loginFragment);
            }

            @Override
            public void onNumberVerified(String number) {
                Bundle bundle = new Bundle();
                Fragment fragment = null;
                if (paymentType.equals("DIRECT_PAYMENT_MNO")) {
                    // MNO gets only the number, under "mobile_number", and pops the back stack
                    // first. The PayPal branch keeps the stack and uses the key "number".
                    bundle.putString("mobile_number", number);
                    fragment = new MnoPaymentFragment();
                    activity.getSupportFragmentManager().popBackStack();
                } else if (paymentType.equals("DIRECT_PAYMENT_PAYPAL_EXPRESS")) {
                    bundle.putString("number", number);
                    // Mode 1 comes with currency and price from the option, but unlike
                    // startPaymentFlow no ticket or pin is added.
                    bundle.putInt("mode", 1);
                    bundle.putString("currency", option.getCurrency());
                    bundle.putString("price", option.getPriceAmount());
                    fragment = new PaymentResultFragment();
                }

                fragment.setArguments(bundle);
                navigator.showFragment(fragment);
            }
        });
        navigator.showFragment(checkFragment);
    }

    @NonNull
    public final Bundle buildArguments(BookingOption option, String ticket, String pin) {
        Bundle arguments = new Bundle();
        if (option != null) {
            arguments.putString("currency", option.getCurrency());
            arguments.putString("price", option.getPriceAmount());
        }

        arguments.putString("ticket", ticket);
        if (!TextUtils.isEmpty(pin)) {
            arguments.putString("pin", pin);
        }

        return arguments;
    }
}
