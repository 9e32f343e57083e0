/*
 * The activity holds the app's screens and decides on the first one: a fresh start with no stored
 * region preference or an empty tariff table shows the welcome screen, and any other fresh start
 * shows the main menu and runs the background updates. Header buttons and tabs reach onClick,
 * which sends them to the header callbacks or to navigateTo, and navigateTo maps each key to a
 * fragment. showFragment records back-stack entries under the fragment's full class name, and
 * showPage searches for those names. While activeFragment is set, back presses go to that
 * fragment; location requests and permission results go through locationFetcher.
 */
package de.norlalin.htd.android.lib;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import de.norlalin.htd.android.lib.abo.AboFragment;
import de.norlalin.htd.android.lib.api.config.WebUrls;
import de.norlalin.htd.android.lib.database.HandyTicketDatabase;
import de.norlalin.htd.android.lib.dialog.CommonDialogs;
import de.norlalin.htd.android.lib.location.LocationFetcher;
import de.norlalin.htd.android.lib.location.LocationProvider;
import de.norlalin.htd.android.lib.login.LoginFragment;
import de.norlalin.htd.android.payment.logpay.ui.LogpayRegistrationFragment;
import de.norlalin.htd.android.lib.navigation.Navigator;
import de.norlalin.htd.android.lib.navigation.bundle.login.LoginBundle;
import de.norlalin.htd.android.lib.navigation.bundle.registration.RegistrationBundle;
import de.norlalin.htd.android.lib.navigation.bundle.switch2fragments.SwitchFragmentsBundle;
import de.norlalin.htd.android.lib.system.LogFilesFragment;
import de.norlalin.htd.android.lib.system.BackNavigator;
import de.norlalin.htd.android.lib.system.SystemListener;
import de.norlalin.htd.android.lib.system.SystemStatus;
import de.norlalin.htd.android.lib.ui.view.header.HeaderCallbacks;
import de.norlalin.htd.android.lib.ui.view.header.HeaderClickListener;
import de.norlalin.htd.android.lib.ui.view.header.HeaderView;
import de.norlalin.htd.android.lib.update.TarifUpdateListener;
import de.norlalin.htd.android.lib.update.TemplateUpdateManager;
import de.norlalin.htd.android.lib.update.UpdateManager;
import de.norlalin.htd.android.lib.util.AppSettings;
import de.norlalin.htd.android.lib.util.LogHelper;
import de.norlalin.htd.android.payment.logpay.ui.SettingsFragment;

/**
 * Launcher activity: hosts the header, the screen container and the tabs, and is the navigator,
 * back navigator and header host that every BaseFragment2 casts its activity to.
 */
public class MainActivity extends BaseActivity implements Navigator, BackNavigator, SystemStatus,
        SystemListener, HeaderCallbacks, LocationProvider, View.OnClickListener {

    public HeaderView header;
    public LocationFetcher locationFetcher;

    /**
     * The fragment that handles back presses itself while it is set.
     */
    public BaseFragment2 activeFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        header = findViewById(R.id.header);
        header.setHeaderClickListener(new HeaderClickListener() {
            @Override
            public void onHeaderClicked(int position) {
                // Any header click returns to the main menu, whatever the position.
                navigateTo(R.id.btn_Home);
            }
        });

        // The activity is the one listener for all of these buttons. The four header buttons go to
        // their callbacks, and the rest use their view id as the navigateTo key.
        int[] buttons = {R.id.btn_Home, R.id.btn_GekaufteTickets, R.id.btn_login, R.id.btn_header_back,
                R.id.btn_header_help, R.id.btn_header_settings, R.id.btn_header_close};
        for (int id : buttons) {
            findViewById(id).setOnClickListener(this);
        }
        locationFetcher = new LocationFetcher(this);
        refreshHeader();

        // After a recreation the FragmentManager restores the screens itself, so replacing the
        // container here would throw that state away.
        if (savedInstanceState == null) {
            // -1 is the default when no region has ever been stored. A stored region with zero
            // tariffs in the database also leads to the welcome screen.
            if (AppSettings.getPrefs().getInt("ACTIVE_KVP", -1) == -1
                    || HandyTicketDatabase.getInstance(this).countTarife() == 0) {
                showRoot(new WelcomeFragment());
            } else {
                showRoot(new MainMenuFragment());
                // Background updates start only on this branch, so a first run without a region
                // makes no update calls from here.
                startBackgroundUpdates();
            }
        }
    }

    /**
     * Shows the fragment as the first screen: the back stack is emptied and back then leaves the app.
     */
    public void showRoot(Fragment fragment) {
        FragmentManager manager = getSupportFragmentManager();
        // A null name with POP_BACK_STACK_INCLUSIVE pops every entry. The pop is queued before the
        // replace below, so the new root ends up alone.
        manager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        manager.beginTransaction().replace(R.id.fragment_container, fragment).commit();
    }

    /**
     * With a region stored: the silent tariff check, then news and the organisation features, one
     * after the other; the ticket template version is checked beside them.
     */
    public void startBackgroundUpdates() {
        // The manager is held in a one-slot array because the listener has to call it, and the
        // listener is built before the manager exists.
        final UpdateManager[] updates = new UpdateManager[1];
        updates[0] = new UpdateManager(this, new TarifUpdateListener() {
            // Counts finish calls. The 1st (the tariff check) starts the news, the 2nd (the news)
            // starts checkPayment, and a 3rd or later call does nothing.
            int step = 0;

            @Override
            public void onFinished() {
                step++;
                if (step == 1) {
                    updates[0].manageNews(true);
                } else if (step == 2) {
                    updates[0].checkPayment();
                }
            }

            @Override
            public void onFinishedWithMessage(String message) {
                // The message is shown and then handled as a normal finish, so the chain goes on.
                CommonDialogs.createInfoDialog(MainActivity.this, message);
                onFinished();
            }
        });
        updates[0].startUpdate(-1, 0, true);
        new TemplateUpdateManager(this, AppSettings.getPrefs().getInt("ACTIVE_KVP", -1)).downloadVersionTemplate();
    }

    @Override
    public void onClick(View v) {
        // Any id other than the four header buttons (home, purchased tickets, login) is treated as
        // a navigation key.
        int id = v.getId();
        if (id == R.id.btn_header_back) {
            onBackClicked();
        } else if (id == R.id.btn_header_help) {
            onHelpClicked();
        } else if (id == R.id.btn_header_settings) {
            onSettingsClicked();
        } else if (id == R.id.btn_header_close) {
            onCloseClicked();
        } else {
            navigateTo(id);
        }
    }

    // Navigator

    @Override
    public void showFragment(Fragment fragment) {
        // Entries are named after the fragment's class, so screens can pop back to a class by name.
        if (fragment == null || isFinishing()) {
            // Ignoring a finishing activity avoids committing a transaction on an activity that is
            // going away.
            return;
        }
        // Because the replace is on the back stack, back restores the previous screen.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragment)
                .addToBackStack(fragment.getClass().getName())
                .commit();
    }

    @Override
    public void showFragment(Fragment fragment, SwitchFragmentsBundle bundle) {
        FragmentManager manager = getSupportFragmentManager();
        // Clearing wins over replaceCurrent. popBackStack() removes only the top entry, so the new
        // screen takes its place and back skips it.
        if (bundle.isClearBackStack()) {
            manager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } else if (bundle.isReplaceCurrent()) {
            manager.popBackStack();
        }
        // With neither flag set, this behaves like the plain showFragment.
        showFragment(fragment);
    }

    /**
     * Goes back to the page of that name (a fragment class's simple name) when it is on the back
     * stack.
     */
    @Override
    public void showPage(String page) {
        FragmentManager manager = getSupportFragmentManager();
        // The search runs from the top down, so the newest entry of that class is found first.
        // Screens shown by showRoot are not on the stack, so they are never found here.
        for (int i = manager.getBackStackEntryCount() - 1; i >= 0; i--) {
            String name = manager.getBackStackEntryAt(i).getName();
            // The dot prevents partial name matches: "MainMenuFragment" matches
            // "de.norlalin.htd.android.lib.MainMenuFragment" but not a name ending in
            // "XMainMenuFragment".
            if (name != null && name.endsWith("." + page)) {
                // Flag 0 pops only the entries above the match, so that screen is shown again. If
                // no entry matches, nothing changes.
                manager.popBackStack(name, 0);
                return;
            }
        }
    }

    @Override
    public void navigateTo(int key) {
        navigateTo(key, null);
    }

    @Override
    public void navigateTo(int key, Bundle arguments) {
        LogHelper.logDebug(getTag(), "navigateTo " + key);
        // Clearing the active fragment first gives back presses on the new root to the normal back
        // stack again.
        if (key == R.id.btn_Home) {
            clearActiveFragment();
            showRoot(new MainMenuFragment());
        } else if (key == R.id.btn_GekaufteTickets) {
            showFragment(new PurchasedTicketsFragment());
        } else if (key == R.id.btn_login) {
            showFragment(LoginFragment.newInstance(new LoginBundle.LoginBundleBuilder().build()));
        } else if (key == R.string.title_app_cfg) {
            // A key that matches no branch is only logged and changes no screen.
            showFragment(new LogFilesFragment());
        } else if (key == R.string.pay_credicard_3d) {
            showFragment(new DirectCreditCardFragment());
        } else if (key == 660) {
            showFragment(AboFragment.newInstance(true));
        } else if (key == 880) {
            showFragment(LogpayRegistrationFragment.newInstance(RegistrationBundle.fromBundle(arguments)));
        } else if (key == R.string.title_PIN_vergessen) {
            showFragment(LogpayRegistrationFragment.newInstance(RegistrationBundle.fromBundle(arguments),
                    LogpayRegistrationFragment.MODE_PIN_RESET));
        }
    }

    @Override
    public void openUrl(String url) {
        WebViewFragment fragment = new WebViewFragment();
        // The URL goes through WebUrls before the page gets it, and the page title is left empty.
        fragment.setUrl(WebUrls.resolve(url));
        fragment.setTitle("");
        showFragment(fragment);
    }

    @Override
    public void setTitle(int titleId) {
        super.setTitle(titleId);
        // The title text is also put into the header, not just the activity title.
        setHeaderTitle(getString(titleId));
    }

    // BackNavigator

    @Override
    public void onBackPressed() {
        // While a fragment is registered, the activity neither pops nor finishes on back; what
        // happens next is up to that fragment.
        if (activeFragment != null) {
            activeFragment.logBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void setActiveFragment(BaseFragment2 fragment) {
        activeFragment = fragment;
    }

    @Override
    public void clearActiveFragment() {
        activeFragment = null;
    }

    // SystemStatus, SystemListener

    /**
     * A stopped screen gets no location any more.
     */
    @Override
    public void stop() {
        // Removing the receivers means a location that arrives later is delivered to no one.
        locationFetcher.receivers.clear();
    }

    @Override
    public void setActive(boolean active) {
        // A ticket on display keeps the screen on.
        if (active) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    // HeaderCallbacks

    @Override
    public void onBackClicked() {
        // The header's back button takes the same path as the system back press, including the
        // handling by activeFragment.
        onBackPressed();
    }

    @Override
    public void onHelpClicked() {
        CommonDialogs.showWebViewDialog(this);
    }

    @Override
    public void onSettingsClicked() {
        showFragment(SettingsFragment.newInstance(0));
    }

    /**
     * The header has no search field; nothing sends a search.
     */
    @Override
    public void onSearchChanged(String query) {
        LogHelper.logDebug(getTag(), "search " + query);
    }

    @Override
    public void onCloseClicked() {
        navigateTo(R.id.btn_Home);
    }

    @Override
    public void setHeaderTitle(String title) {
        // header is assigned in onCreate, so header callbacks only work once onCreate has run.
        header.setTitle(title);
    }

    @Override
    public void refreshHeader() {
        header.applyBrandColors();
        header.showRegionLogo();
    }

    // LocationProvider

    @Override
    public void requestLocation(LocationFetcher.LocationReceiver receiver) {
        locationFetcher.requestLocation(receiver);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the answer so LocationFetcher can act on a request that was waiting for the
        // permission.
        locationFetcher.onPermissionResult(requestCode, grantResults);
    }
}
