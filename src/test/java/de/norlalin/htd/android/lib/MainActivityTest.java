/*
 * Drives the launcher activity through AppDriver against MserviceStub: first start and region
 * choice, the tariff download, the main menu, header, tabs, options menu, back handling, navigator
 * keys and the background updates on later starts. firstStart, top and restart are also used by
 * other tests. The server must be started before launch. Tests that change the stub's state or the
 * app's metaData settings then call restart, so the new app process reads what was changed.
 */
package de.norlalin.htd.android.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import de.norlalin.htd.android.lib.abo.AboFragment;
import de.norlalin.htd.android.lib.config.AppConfig;
import de.norlalin.htd.android.lib.database.HandyTicketDatabase;
import de.norlalin.htd.android.lib.login.LoginFragment;
import de.norlalin.htd.android.lib.login.LoginFragmentTest;
import de.norlalin.htd.android.lib.navigation.bundle.switch2fragments.SwitchFragmentsBundle;
import de.norlalin.htd.android.lib.pauswahl.ProductSelectionFragment;
import de.norlalin.htd.android.lib.psa.ParamsFragment;
import de.norlalin.htd.android.lib.system.LogFilesFragment;
import de.norlalin.htd.android.lib.util.AppSettings;
import de.norlalin.htd.android.lib.util.AppState;
import de.norlalin.htd.android.lib.util.ProductConfig;
import de.norlalin.htd.android.lib.vba.VbaSearchFragment;
import de.norlalin.htd.android.payment.logpay.ui.SettingsFragment;
import de.norlalin.mservice.stub.MserviceStub;
import de.norlalin.mservice.stub.StubState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The frame: start, region and tariff, main menu, header, tabs, options menu, back, the
 * navigator keys and the background updates, from the launcher activity against the backend
 * replacement.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServedWebView.class)
public class MainActivityTest {

    static final String NORDTAL = "Verkehrsverbund Nordtal";

    /**
     * Starts the stub, launches the app and taps the region tile; the region test below shows this
     * ends on the main menu with the tariff loaded.
     */
    public static AppDriver firstStart() throws Exception {
        AppDriver.startServer();
        AppDriver app = AppDriver.launch();
        app.tap(NORDTAL);
        return app;
    }

    /**
     * Returns the screen in the fragment container, or null when none is shown.
     */
    public static Fragment top(AppDriver app) {
        return app.activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** The app is closed and started again: a new process on the same device. */
    public static AppDriver restart(AppDriver app) {
        // Callers must go on with the returned driver: the old activity is finished and the app
        // state is reset before the new launch.
        app.activity.finish();
        AppDriver.resetApp();
        return AppDriver.launch();
    }

    @Test
    public void firstStartPicksRegionDownloadsItsTariffAndShowsMainMenu() throws Exception {
        AppDriver.startServer();
        AppDriver app = AppDriver.launch();
        assertTrue(top(app) instanceof WelcomeFragment);
        assertTrue(app.shows("Stadtbus Ostheim"));
        // Before a region is chosen the header logo stays invisible; after the download it is
        // shown.
        assertEquals(View.INVISIBLE, app.activity.header.logoView.getVisibility());

        app.tap(NORDTAL);

        // The picked region is stored as 7, and the tariff, styling, template version and
        // documents of region 7 are in the database.
        assertEquals(7, AppSettings.getPrefs().getInt("ACTIVE_KVP", -1));
        assertEquals("1.2.0", ProductConfig.getInstance(app.activity).getVersion());
        HandyTicketDatabase db = HandyTicketDatabase.getInstance(app.activity);
        assertEquals("#1B5E20", db.getStyling(7).values.get("colorPrimary"));
        assertEquals("3", db.getTemplateVersion(7));
        assertEquals("Tarifinfo", db.getDocumentsForKvp(7).get(0).getDocname());
        File files = app.activity.getFilesDir();
        // The file names carry the region id 7 padded to five digits; each file must exist with
        // content.
        for (String name : new String[] {"template_00007_00000.html", "logo_00007.png", "Tarifinfo.html"}) {
            assertTrue(name, new File(files, name).length() > 0);
        }
        assertTrue(top(app) instanceof MainMenuFragment);
        assertEquals(NORDTAL, app.activity.header.titleText.getText().toString());
        List<String> texts = app.texts();
        // Finds the first main menu row and checks the next five rows in order; if the row is
        // missing, indexOf gives -1 and subList throws.
        int row = texts.indexOf("Ticket kaufen");
        assertEquals(Arrays.asList("Ticket kaufen", "Fahrplanauskunft", "Preisstufenauskunft", "Gutscheine", "Tarifinfo"),
                texts.subList(row, row + 5));
    }

    @Test
    public void tariffDownloadWithoutTheLogoStillFetchesTheStyle() throws Exception {
        AppDriver.startServer();
        AppDriver app = AppDriver.launch();
        // The metaData Bundle is changed in place; the finally block restores the flag even if the
        // tap throws.
        Bundle settings = AppConfig.getInstance(app.activity).metaData;
        settings.putBoolean("downloadLogo", false);
        try {
            app.tap(NORDTAL);
        } finally {
            settings.putBoolean("downloadLogo", true);
        }
        assertEquals("#1B5E20", HandyTicketDatabase.getInstance(app.activity).getStyling(7).values.get("colorPrimary"));
        // The style still arrives while the logo file is never written.
        assertFalse(new File(app.activity.getFilesDir(), "logo_00007.png").exists());
    }

    @Test
    public void secondStartShowsMainMenuAndUpdatesInTheBackground() throws Exception {
        AppDriver app = firstStart();
        app.tap(R.id.btn_login);
        ((CheckBox) app.topView().findViewById(R.id.htd_frag_loginregister_savepin)).setChecked(true);
        LoginFragmentTest.login(app, "01701234567", "1234");
        // Offline the version checks get no answer: the tariff and the template version stay.
        Bundle settings = AppConfig.getInstance(app.activity).metaData;
        String endpoint = settings.getString("endpoint");
        settings.putString("endpoint", "http://127.0.0.1:9/mservice");
        app = restart(app);
        assertTrue(top(app) instanceof MainMenuFragment);
        // With the endpoint unreachable, the start still shows the main menu with the one stored
        // tariff and template version 3.
        assertEquals(1, HandyTicketDatabase.getInstance(app.activity).countTarife());
        assertEquals("3", HandyTicketDatabase.getInstance(app.activity).getTemplateVersion(7));
        // Restored before the next restart, so that start reaches the stub and sees the changes
        // below.
        settings.putString("endpoint", endpoint);
        // Meanwhile on the server: a new template, news, another feature set.
        StubState.Organisation org = MserviceStub.getState().organisations.get(7);
        org.entry.put("templateVersion", "4");
        org.templates.put(0, "<html>neue Vorlage</html>");
        org.features.put("mhpEnabled", "true");
        Map<String, String> news = new LinkedHashMap<>();
        news.put("title", "Baustelle am Markt");
        news.put("msg", "Die Linie 3 fährt eine Umleitung.");
        // The news date is the current time in milliseconds.
        news.put("mdate", String.valueOf(System.currentTimeMillis()));
        MserviceStub.getState().news.add(news);

        // This start runs the background updates: template version 4 with its new file, the news
        // entry and the changed feature flag.
        app = restart(app);

        assertTrue(top(app) instanceof MainMenuFragment);
        HandyTicketDatabase db = HandyTicketDatabase.getInstance(app.activity);
        assertEquals("4", db.getTemplateVersion(7));
        assertEquals("<html>neue Vorlage</html>",
                Files.readString(new File(app.activity.getFilesDir(), "template_00007_00000.html").toPath()));
        assertTrue(db.getMitteilungen().stream().anyMatch(m -> m.getTitle().equals("Baustelle am Markt")));
        assertTrue(AppState.getFeatureConfig().isMhpEnabled());

        // A new tariff version is downloaded silently and read again.
        org.tarif = org.tarif.replace("\"1.2.0\"", "\"1.3.0\"").replace("\"name\": \"" + NORDTAL, "\"name\": \"Nordtal-Tarif 2025");
        app = restart(app);
        // Home shows the main menu again, where the new tariff name has to appear.
        app.tap(R.id.btn_Home);
        assertEquals("1.3.0", ProductConfig.getInstance(app.activity).getVersion());
        assertTrue(app.shows("Nordtal-Tarif 2025"));
    }

    @Test
    public void mainMenuRowsOpenTheirScreens() throws Exception {
        AppDriver app = firstStart();
        // Each pair is a row text and the exact screen class it opens; assertSame rejects
        // subclasses, and pressBack returns to the main menu before the next row.
        Object[][] rows = {{"Ticket kaufen", ProductSelectionFragment.class}, {"Fahrplanauskunft", VbaSearchFragment.class},
                {"Preisstufenauskunft", ParamsFragment.class}, {"Gutscheine", LoginFragment.class}, {"Tarifinfo", WebViewFragment.class}};
        for (Object[] row : rows) {
            app.tap((String) row[0]);
            assertSame(row[0].toString(), row[1], top(app).getClass());
            app.pressBack();
        }
        app.tap("Tarifinfo");
        assertTrue(((WebViewFragment) top(app)).url.endsWith("/info/tarif.html"));
    }

    @Test
    public void headerShowsTitleAndLogoAndOpensHelpSettingsAndHome() throws Exception {
        AppDriver app = firstStart();
        assertEquals(View.VISIBLE, app.activity.header.logoView.getVisibility());
        assertNotNull(app.activity.header.logoView.getDrawable());

        app.tap(R.id.btn_header_help);
        // The help button opens a dialog whose web view loads the info page checked below.
        WebView web = app.dialog().findViewById(R.id.web_view_fix_size);
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/info/zahlverfahren.html"));
        app.dialog().dismiss();

        app.tap(R.id.btn_header_settings);
        // Settings opened from the header carry screenType 0.
        assertEquals(0, top(app).getArguments().getInt("screenType"));
        assertTrue(top(app) instanceof SettingsFragment);
        app.tap(R.id.btn_header_back);
        assertTrue(top(app) instanceof MainMenuFragment);

        // From a deeper screen, close returns straight to the main menu and clears the whole back
        // stack.
        app.tap("Ticket kaufen");
        app.tap(R.id.btn_header_settings);
        app.tap(R.id.btn_header_close);
        assertTrue(top(app) instanceof MainMenuFragment);
        assertEquals(0, app.activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void tabsAndNavigatorKeysOpenTheirScreens() throws Exception {
        AppDriver app = firstStart();
        app.tap(R.id.btn_GekaufteTickets);
        assertTrue(top(app) instanceof PurchasedTicketsFragment);
        app.tap(R.id.btn_login);
        assertTrue(top(app) instanceof LoginFragment);
        app.tap(R.id.btn_Home);
        assertTrue(top(app) instanceof MainMenuFragment);
        assertEquals(0, app.activity.getSupportFragmentManager().getBackStackEntryCount());

        // Navigator keys are string resources or plain numbers; settle lets each fragment
        // transaction finish before top is read.
        Object[][] keys = {{R.string.title_app_cfg, LogFilesFragment.class},
                {R.string.pay_credicard_3d, DirectCreditCardFragment.class}, {660, AboFragment.class}};
        for (Object[] key : keys) {
            app.activity.navigateTo((Integer) key[0]);
            app.settle();
            assertSame(Arrays.toString(key), key[1], top(app).getClass());
        }
        app.activity.navigateTo(880, new Bundle());
        app.settle();
        // Only the simple class name is checked, for containing Registration.
        assertTrue(top(app).getClass().getSimpleName().contains("Registration"));
        app.activity.openUrl("http://127.0.0.1/info/tarif.html");
        app.settle();
        assertEquals("http://127.0.0.1/info/tarif.html", ((WebViewFragment) top(app)).url);
        // Every screen is on the back stack under its class name; a page is found by it again.
        FragmentManager manager = app.activity.getSupportFragmentManager();
        // Each screen goes on the back stack under its class name, which is what showPage looks
        // up.
        assertEquals(WebViewFragment.class.getName(), manager.getBackStackEntryAt(manager.getBackStackEntryCount() - 1).getName());
        app.activity.showPage("AboFragment");
        app.settle();
        assertTrue(top(app) instanceof AboFragment);
        // replaceCurrent swaps the top screen without changing the count; clearBackStack leaves
        // only the new screen.
        int entries = manager.getBackStackEntryCount();
        app.activity.showFragment(new PurchasedTicketsFragment(), new SwitchFragmentsBundle.Builder().setReplaceCurrent(true).build());
        app.settle();
        assertEquals(entries, manager.getBackStackEntryCount());
        app.activity.showFragment(new PurchasedTicketsFragment(), new SwitchFragmentsBundle.Builder().setClearBackStack(true).build());
        app.settle();
        assertEquals(1, manager.getBackStackEntryCount());
        assertTrue(top(app) instanceof PurchasedTicketsFragment);
    }

    @Test
    public void optionsMenuOnEveryScreenShowsVersionInfoAndExits() throws Exception {
        AppDriver.startServer();
        AppDriver app = AppDriver.launch();
        // The options menu is checked on the welcome screen before a region is chosen and again on
        // the buy screen.
        assertMainMenu(app);
        app.tap(NORDTAL);
        app.tap("Ticket kaufen");
        assertMainMenu(app);

        shadowOf(app.activity).clickMenuItem(R.id.menu_item_VerInfo);
        app.settle();
        // The screen texts are the failure message, so a failing run shows what was on screen.
        assertTrue(app.texts().toString(), app.shows("1.2.0"));
        app.dialog().dismiss();
        shadowOf(app.activity).clickMenuItem(R.id.menu_item_AppBeenden);
        assertTrue(app.activity.isFinishing());
    }

    static void assertMainMenu(AppDriver app) {
        // Invalidating and settling makes Robolectric rebuild the menu for the current screen
        // before its items are read.
        app.activity.invalidateOptionsMenu();
        app.settle();
        Menu menu = shadowOf(app.activity).getOptionsMenu();
        assertNotNull(menu.findItem(R.id.menu_item_VerInfo));
        assertNotNull(menu.findItem(R.id.menu_item_AppBeenden));
    }

    /** A screen that takes back presses itself while it is shown. */
    public static class BackHandlingScreen extends BaseFragment2 {
        /**
         * Counts the back presses the activity hands to this screen.
         */
        int backPresses;

        @Override
        public void onResume() {
            super.onResume();
            // Registering on every resume makes the activity send back presses here instead of
            // popping the back stack.
            getSystemHost().setActiveFragment(this);
        }

        @Override
        public void logBackPressed() {
            backPresses++;
        }

        @Override
        public String getScreenName() {
            return "BackHandling";
        }
    }

    @Test
    public void backGoesToTheHandlerElseTheBackStackElseLeaves() throws Exception {
        AppDriver app = firstStart();
        app.tap("Ticket kaufen");
        // The buy screen registers itself as the active fragment; popping it clears that again.
        assertSame(top(app), app.activity.activeFragment);
        app.pressBack();
        assertTrue(top(app) instanceof MainMenuFragment);
        assertNull(app.activity.activeFragment);

        BackHandlingScreen screen = new BackHandlingScreen();
        app.activity.showFragment(screen);
        app.settle();
        app.pressBack();
        // The handler got the press and the screen stays on top.
        assertEquals(1, screen.backPresses);
        assertSame(screen, top(app));

        // With no handler, back pops to the main menu, and a second back at the root finishes the
        // activity.
        app.activity.clearActiveFragment();
        app.pressBack();
        assertTrue(top(app) instanceof MainMenuFragment);
        assertFalse(app.activity.isFinishing());
        app.pressBack();
        assertTrue(app.activity.isFinishing());
    }

    @Test
    public void errorReplyIsShownToTheUser() throws Exception {
        AppDriver app = firstStart();
        // The stub answers this key's request with an error; the message is stored in AppState and
        // shown in a dialog.
        app.activity.navigateTo(660);
        app.settle();
        assertFalse(AppState.getErrorMessage().isEmpty());
        assertNotNull(app.dialog());
        assertTrue(app.shows(AppState.getErrorMessage()));
    }

    @Test
    public void ticketsTabSyncsTicketsAndLogoutHeaderLogsTheUserOut() throws Exception {
        AppDriver app = firstStart();
        app.tap(R.id.btn_login);
        LoginFragmentTest.login(app, "01701234567", "1234");
        StubState.User user = MserviceStub.getState().findUser("01701234567");
        Map<String, String> owned = new LinkedHashMap<>();
        owned.put("ticketId", "N-1001");
        owned.put("id_kvp", "7");
        owned.put("status", "VALID");
        owned.put("barcode", "NT1001");
        owned.put("beschreibung", "Einzelfahrt#01=Einzelfahrt#02=Preisstufe A");
        // Adds a ticket the stub reports for this user on the next sync.
        user.tickets.add(owned);

        app.tap(R.id.btn_GekaufteTickets);
        // Opening the tickets tab syncs them into the database with their status.
        assertEquals("VALID", HandyTicketDatabase.getInstance(app.activity).getBerechtigungByTicketId("N-1001").getStatus());
        assertTrue(app.texts().toString(), app.shows("Einzelfahrt"));

        // The PIN was changed on another device: the next sync is encrypted with the old one.
        user.pinHash = "0123456789abcdef0123456789abcdef";
        app.tap(R.id.btn_Home);
        // Login data is still stored before the sync with the changed PIN runs.
        assertTrue(AppSettings.hasStoredData());
        app.tap(R.id.btn_GekaufteTickets);

        // The failed sync clears the stored data; REG_MOB reads as empty, not as the default x, so
        // the key remains with an empty value.
        assertFalse(AppSettings.hasStoredData());
        assertEquals("", AppSettings.getPrefs().getString("REG_MOB", "x"));
    }
}
