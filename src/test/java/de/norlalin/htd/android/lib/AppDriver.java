package de.norlalin.htd.android.lib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import de.norlalin.htd.android.lib.config.AppConfig;
import de.norlalin.htd.android.lib.database.HandyTicketDatabase;
import de.norlalin.htd.android.lib.hsm.ConnectionSearch;
import de.norlalin.htd.android.lib.location.LocationFetcher;
import de.norlalin.htd.android.lib.network.NetworkClient;
import de.norlalin.htd.android.lib.network.NetworkManager;
import de.norlalin.htd.android.lib.util.AppState;
import de.norlalin.htd.android.lib.util.DeviceInfo;
import de.norlalin.htd.android.lib.util.ProductConfig;
import de.norlalin.htd.android.payment.logpay.LogpayStatusChecker;
import de.norlalin.mservice.stub.MserviceStub;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Drives the app as its user does, for the tests and the start command: starts the backend
 * replacement and the launcher activity, taps what shows a given text, waits for the network and
 * reads the screen (the activity and the dialog on top).
 */
public final class AppDriver {

    public MainActivity activity;
    private final ActivityController<MainActivity> controller;
    private TextView typed;

    private AppDriver(ActivityController<MainActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
    }

    /**
     * Starts the backend replacement with fresh state on a free port and points the app's endpoint
     * setting (the manifest's meta-data, read by AppConfig) at it, so parallel runs don't meet.
     * The app starts as freshly installed (see resetApp).
     */
    public static void startServer() throws IOException {
        resetApp();
        MserviceStub.start(0);
        AppConfig.getInstance(RuntimeEnvironment.getApplication()).metaData
                .putString("endpoint", "http://127.0.0.1:" + MserviceStub.getPort() + "/mservice");
    }

    /**
     * Drops what the app's process holds in memory (database connection, tariff, reply state,
     * session, the PIN of the run), as a new process does; database, files and settings stay. All
     * tests share one JVM, so each test starts with this, and a test restarts the app with it.
     */
    public static void resetApp() {
        if (HandyTicketDatabase.instance != null) {
            HandyTicketDatabase.instance.close();
            HandyTicketDatabase.instance = null;
        }
        ProductConfig.instance = null;
        AppState.reset();
        NetworkManager.instance = null;
        LogpayStatusChecker.instance = null;
        DeviceInfo.setKvpId(null);
        AppContext.setTicket(null);
        AppContext.setProductConfig(null);
        ConnectionSearch.setStart(null);
        ConnectionSearch.setZiel(null);
        ConnectionSearch.connections = new ArrayList<>();
        ConnectionSearch.clearRoutes();
        try {
            Field pin = DeviceInfo.class.getDeclaredField("pin");
            pin.setAccessible(true);
            pin.set(null, "");
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static AppDriver launch() {
        AppDriver driver = new AppDriver(Robolectric.buildActivity(MainActivity.class).setup());
        driver.settle();
        return driver;
    }

    /**
     * Runs the main looper until no request is on its way and nothing is left to run.
     */
    public void settle() {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (NetworkClient.running.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle() && tasksDone()) {
                try {
                    Thread.sleep(30);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                shadowOf(Looper.getMainLooper()).idle();
                if (NetworkClient.running.get() == 0 && tasksDone()) {
                    return;
                }
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** No background task (AsyncTask) is running or waiting. */
    static boolean tasksDone() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        return pool.getActiveCount() == 0 && pool.getQueue().isEmpty();
    }

    /**
     * Types into the visible field showing this hint or text (else the one with this view id
     * name), as the user does, and waits a second before going on (time enough for a search that
     * typing starts).
     */
    public void type(String field, String text) {
        TextView view = (TextView) find(topView(), field, true, false);
        if (view == null) {
            view = topView().findViewById(activity.getResources().getIdentifier(field, "id", activity.getPackageName()));
        }
        if (view == null) {
            throw new AssertionError("no field \"" + field + "\" on " + texts());
        }
        typed = view;
        view.setText(text);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        settle();
    }

    /**
     * The device answers the app's pending location request: with this fix, or (null) with none
     * until the app stops waiting. Does nothing when the app asks for none.
     */
    public void locate(Location location) {
        ShadowLocationManager manager = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
        if (!manager.getLocationUpdateListeners().isEmpty()) {
            if (location != null) {
                manager.simulateLocation(location);
            } else {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LocationFetcher.FIX_TIMEOUT));
            }
            settle();
        }
    }

    /** A GPS fix at this position, for locate. */
    public static Location position(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    /**
     * The user picks a file (its type from its name's ending) in the file chooser the app opened.
     */
    public void pick(String name, byte[] content) {
        Uri file = Uri.parse("content://" + PickedFiles.AUTHORITY + "/" + name);
        Robolectric.setupContentProvider(PickedFiles.class, PickedFiles.AUTHORITY);
        shadowOf(activity.getContentResolver()).registerInputStream(file, new ByteArrayInputStream(content));
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(file));
        settle();
    }

    /** The device's files as a file chooser hands them to the app (their content: pick). */
    public static class PickedFiles extends ContentProvider {
        static final String AUTHORITY = "de.norlalin.htd.test.files";

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[] {uri.getLastPathSegment()});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            String name = uri.getLastPathSegment();
            return name.endsWith(".pdf") ? "application/pdf" : name.endsWith(".jpg") ? "image/jpeg" : "text/plain";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /** The device turns: Android makes the activity anew from its saved state. */
    public void recreate() {
        activity = controller.recreate().get();
        settle();
    }

    /** Presses the Enter key in the field typed into last. */
    public void pressEnter() {
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            typed.dispatchKeyEvent(new KeyEvent(action, KeyEvent.KEYCODE_ENTER));
        }
        settle();
    }

    /**
     * The dialog shown on top, or null.
     */
    public Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /**
     * The window the user sees on top: the dialog when one shows, else the activity.
     */
    public View topView() {
        Dialog dialog = dialog();
        return dialog != null ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
    }

    public List<String> texts() {
        List<String> texts = new ArrayList<>();
        collectTexts(activity.getWindow().getDecorView(), texts);
        Dialog dialog = dialog();
        if (dialog != null) {
            collectTexts(dialog.getWindow().getDecorView(), texts);
        }
        return texts;
    }

    public boolean shows(String text) {
        for (String shown : texts()) {
            if (shown.contains(text)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Taps the visible view, not an input field, showing exactly this text (or, empty, this hint;
     * an image button its description; a list row is tapped as its item), else a link with this
     * text on a web page shown, and waits.
     */
    public void tap(String text) {
        View view = find(topView(), text, false, true);
        if (view == null) {
            view = find(topView(), text, false, false);
        }
        if (view != null) {
            click(view);
        } else {
            WebView web = findWebView(topView());
            if (web == null || !ServedWebView.followLink(web, text) && !touch(web, text)) {
                throw new AssertionError("nothing shows \"" + text + "\" on " + texts());
            }
        }
        settle();
    }

    public void tap(int viewId) {
        View view = topView().findViewById(viewId);
        if (view == null) {
            view = activity.findViewById(viewId);
        }
        click(view);
        settle();
    }

    public void pressBack() {
        activity.onBackPressed();
        settle();
    }

    /**
     * Writes a picture of the window on top.
     */
    public void picture(File file) throws IOException {
        View root = topView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    static void click(View view) {
        View child = view;
        ViewParent parent = view.getParent();
        while (parent instanceof View) {
            if (parent instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) parent;
                int position = list.getPositionForView(child);
                list.performItemClick(child, position, list.getItemIdAtPosition(position));
                return;
            }
            child = (View) parent;
            parent = parent.getParent();
        }
        // A touch on a text inside a clickable row goes to the row.
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /**
     * The first visible view showing this text (or, empty, this hint; a view without text its
     * description): an input field when `field`, else anything but one; only one taking clicks when `clickable`.
     */
    static View find(View view, String text, boolean field, boolean clickable) {
        if (!view.isShown()) {
            return null;
        }
        if ((view instanceof TextView && view instanceof EditText == field && (text.contentEquals(((TextView) view).getText())
                || ((TextView) view).getText().length() == 0 && text.equals(String.valueOf(((TextView) view).getHint())))
                || !field && !(view instanceof TextView) && text.equals(String.valueOf(view.getContentDescription())))
                && (view.isClickable() || !clickable)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text, field, clickable);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static WebView findWebView(View view) {
        if (view instanceof WebView && view.isShown()) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup && view.isShown()) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView found = findWebView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The texts of the page a web view shows from data (a ticket): its text between the tags.
     */
    static List<String> pageTexts(WebView web) {
        List<String> texts = new ArrayList<>();
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(web).getLastLoadDataWithBaseURL();
        for (String text : page == null ? new String[0] : page.data.replaceAll("(?s)<style.*?</style>|<[^>]*display:none[^>]*>[^<]*|<[^>]*>", "\n").split("\n")) {
            if (!text.trim().isEmpty()) {
                texts.add(text.trim());
            }
        }
        return texts;
    }

    /**
     * A finger's tap on the page a web view shows, where it shows this text.
     */
    static boolean touch(WebView web, String text) {
        if (!pageTexts(web).contains(text)) {
            return false;
        }
        long now = SystemClock.uptimeMillis();
        web.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        web.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        return true;
    }

    static void collectTexts(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof WebView) {
            texts.addAll(pageTexts((WebView) view));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }
}
