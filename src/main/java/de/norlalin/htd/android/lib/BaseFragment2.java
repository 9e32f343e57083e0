/*
 * Shared base for the app's fragments: it logs lifecycle callbacks, reports the screen to
 * Analytics on each resume, and adds a main menu with exit and version-info entries. Navigation,
 * header, idling and system helpers reach the host by casting getActivity() to the matching
 * interface, so the host activity must implement each interface whose helper is called. Terms
 * acceptance is kept as a bit mask in the database config item "agbs", combined with the product's
 * default AGB bit. Other helpers fill spinners, show one progress dialog at a time and detect the
 * phone number, caching it in the app preferences.
 */
package de.norlalin.htd.android.lib;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import de.norlalin.htd.android.lib.adapter.PermissionUtils;
import de.norlalin.htd.android.lib.analytics.Analytics;
import de.norlalin.htd.android.lib.callback.ProgressCallback;
import de.norlalin.htd.android.lib.database.HandyTicketDatabase;
import de.norlalin.htd.android.lib.dialog.CommonDialogs;
import de.norlalin.htd.android.lib.dialog.DialogHelper;
import de.norlalin.htd.android.lib.dialog.listener.NoOpDialogListener;
import de.norlalin.htd.android.lib.idling.IdlingContext;
import de.norlalin.htd.android.lib.model.NetworkInfo;
import de.norlalin.htd.android.lib.navigation.Navigator;
import de.norlalin.htd.android.lib.system.BackNavigator;
import de.norlalin.htd.android.lib.system.SystemListener;
import de.norlalin.htd.android.lib.system.SystemStatus;
import de.norlalin.htd.android.lib.ui.view.header.HeaderCallbacks;
import de.norlalin.htd.android.lib.util.AppInfo;
import de.norlalin.htd.android.lib.util.AppSettings;
import de.norlalin.htd.android.lib.util.LogHelper;
import de.norlalin.htd.android.lib.util.PhoneFormatter;
import de.norlalin.htd.android.lib.util.ProductConfig;
import de.norlalin.htd.android.lib.util.StringUtils;
import de.norlalin.htd.android.lib.util.TicketProduct;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * Abstract base class for a fragment.
 */
public abstract class BaseFragment2 extends Fragment
    implements DialogInterface.OnClickListener, ProgressCallback
{
    /**
     * Static, so it is shared by every fragment for the life of the process; once getMobileNumber
     * has run detection, it runs detection again only if the cached number is empty.
     */
    public static boolean mobileDetectionDone;
    /**
     * The dialog shown by onProgress; a new call dismisses the one still showing before replacing
     * it, and hideProgress dismisses it but leaves the reference set.
     */
    public Dialog progressDialog;
    public boolean isRefreshing = false;

    /**
     * Rows stored as maps with "icon" and "title" keys; null until assigned, which
     * addNoEntriesItem relies on.
     */
    public ArrayList<HashMap<String, Object>> menuItems = null;
    /**
     * This dialog and the next are dismissed in onPause when set; the fields keep their references
     * afterwards.
     */
    public AlertDialog pauseDialog = null;
    public AlertDialog secondaryDialog = null;
    public Locale locale = Locale.getDefault();

    public int[] selectedIndices = null;

    public int[] getSelectedIndices()
    {
        return selectedIndices;
    }

    /**
     * Used as the log tag for most callbacks and as the Analytics screen name; trackScreen also
     * compares it with "MainMenu".
     */
    public abstract String getScreenName();

    /**
     * Checks, ob der Nutzer die AGBs akzeptiert hat.
     * 
     * @return TRUE, wenn der Nutzer den AGBs zugestimmt hat.
     */
    public boolean hasAcceptedAgbs()
    {
        HandyTicketDatabase db = HandyTicketDatabase.getInstance(getActivity());

        String agbsKey = "agbs";
        String agbFlags = db.getConfigItem(agbsKey);

        // A missing or empty config item counts as 0, meaning no bit is accepted; a stored value
        // that is not a decimal integer makes parseInt throw NumberFormatException.
        if (TextUtils.isEmpty(agbFlags))
        {
            agbFlags = "0";
        }

        int flags = Integer.parseInt(agbFlags);

        LogHelper.logInfo(getScreenName(), "flags: " + flags);

        LogHelper.logInfo(getScreenName(), "ticket agb typ: " + ProductConfig.getInstance(getActivity()).getDefaultAgb());

        // Example: stored flags 5 (bits 1 and 4) with default AGB 4 gives 5 & 4 = 4, so true; with
        // default AGB 2 it gives 0, so false.
        int ticketType = ProductConfig.getInstance(getActivity()).getDefaultAgb();

        // Prüfen, ob das AGB-Flag des Tickettyps gesetzt ist
        return ((flags & ticketType) > 0);
    }

    /**
     * ORs the product's default AGB bit into the stored mask, keeping bits already set for other
     * types; e.g. stored 1 with bit 4 saves "5", and a second call with the same bit leaves 5
     * unchanged.
     */
    public void acceptAgbs()
    {
        String compositeKey = "agbs";
        String agbType = HandyTicketDatabase.getInstance(getActivity()).getConfigItem(compositeKey);

        if (TextUtils.isEmpty(agbType))
        {
            agbType = "0";
        }

        int flags = Integer.parseInt(agbType);

        LogHelper.logInfo(getScreenName(), "flags: " + flags);

        LogHelper.logInfo(getScreenName(), "ticket agb typ: " + ProductConfig.getInstance(getActivity()).getDefaultAgb());

        // AGB-Flag des Tickettyps setzen
        flags = flags | ProductConfig.getInstance(getActivity()).getDefaultAgb();

        HandyTicketDatabase.getInstance(getActivity()).setConfigItem(compositeKey, String.valueOf(flags));
    }

    public String getAgbUrl()
    {
        int pkvp = 0;
        try
        {
            // parseInt also throws NumberFormatException for a null config item, so a missing
            // "pkvp" falls back the same way as an unparsable one.
            pkvp = Integer
                .parseInt(HandyTicketDatabase.getInstance(getActivity()).getConfigItem("pkvp"));
        }
        catch (NumberFormatException e)
        {
            // Kein gültiger Wert gespeichert, aktiven KVP verwenden
        }

        // A stored "pkvp" of 0 is treated like a missing one, and the ACTIVE_KVP preference
        // (default 0) is used instead.
        if (pkvp == 0)
        {
            pkvp = AppSettings.getPrefs().getInt("ACTIVE_KVP", 0);
        }

        String agbUrl = HandyTicketDatabase.getInstance(getActivity()).getTarifByKvp(pkvp).getServerUrl();

        // Removes every occurrence of "register.flow" from the tarif's server URL and then appends
        // "agb.html", so a URL ending in ".../register.flow" becomes ".../agb.html".
        agbUrl = agbUrl.replace("register.flow", "");
        agbUrl += "agb.html";

        return agbUrl;
    }

    /**
     * Zeigt einen Dialog mit Versionsinformationen an.
     */
    public void showVersionInfo()
    {
        StringBuilder infoBuilder = new StringBuilder();

        FragmentActivity activity = getActivity();

        if (activity != null)
        {
            AppInfo appInfo = AppInfo.getInstance(activity);

            // Device details are added only when the database holds a valid uid; the three lines
            // after them show the version name with the version code in parentheses, the structure
            // version and the ProductConfig version. Nothing is shown when the fragment is
            // detached.
            if (hasDatabaseEntries())
            {
                infoBuilder.append(appInfo.getDeviceInfo(getContext()));
                infoBuilder.append("\n");
            }

            String buildNumber = "(" + appInfo.getVersionCode() + ")";
            infoBuilder.append(getString(R.string.lbl_VerInfo_App)).append(": ")
                .append(appInfo.getVersionName()).append(buildNumber).append("\n")
                .append(getString(R.string.lbl_VerInfo_Struk)).append(": ")
                .append(appInfo.getStructureVersion()).append("\n").append(getString(R.string.lbl_VerInfo_TM))
                .append(": ").append(ProductConfig.getInstance(activity).getVersion());

            CommonDialogs.createVersionInfoDialog(activity, infoBuilder.toString());
        }
    }

    /**
     * Versendet einen Broadcast zum Clippen des Tickets.
     */
    public void sendClipTicketBroadcast()
    {
        Intent clipTicketIntent = new Intent("clip_ticket_action");
        // A receiver gets this broadcast only if its intent filter lists both this action and this
        // category.
        clipTicketIntent.addCategory("clip_ticket_category");
        getContext().sendBroadcast(clipTicketIntent);
    }

    /**
     * Send analytics data.
     */
    public final void trackScreen()
    {
        String screenName = getScreenName();

        // Only the main menu screen flushes pending Analytics data with dispatch() before its own
        // screen hit is recorded; onResume calls this on every resume.
        if ("MainMenu".equals(screenName))
        {
            Analytics.getInstance().dispatch();
        }

        Analytics.getInstance().trackScreen(getActivity(), screenName);
    }

    @Override
    public void onProgress(final String phaseName)
    {
        // phaseName is not used: every call shows a fresh progress dialog, and when the fragment
        // is detached the old one is still dismissed but nothing new is shown.
        if (progressDialog != null && progressDialog.isShowing())
        {
            progressDialog.dismiss();
        }

        Context context = getContext();

        if (context != null)
        {
            progressDialog = DialogHelper.showProgressDialog(context);
        }
    }

    @Override
    public void hideProgress()
    {
        // Safe to call repeatedly; the field keeps the dismissed dialog, which onProgress checks
        // with isShowing().
        if (progressDialog != null)
        {
            progressDialog.dismiss();
        }
    }

    /**
     * Returns the activity as SystemStatus.
     * 
     * @return a SystemStatus implementing object or NULL if the fragment is not attached.
     */
    @Nullable
    public SystemStatus getSystemStatus()
    {
        SystemStatus systemStatus = null;

        FragmentActivity activity = getActivity();

        if (activity != null)
        {
            // The host activity must implement SystemStatus or this cast throws
            // ClassCastException; null comes back only when detached.
            systemStatus = (SystemStatus)activity;
        }
        return systemStatus;
    }

    /**
     * Get the host of the fragment as navigator.
     * 
     * @return host
     */
    @Nullable
    public Navigator getNavigator()
    {
        Navigator navigator = null;

        FragmentActivity activity = getActivity();

        if (activity != null)
        {
            // Same rule as getSystemStatus: the host must implement Navigator, and null means
            // detached.
            navigator = (Navigator)activity;
        }

        return navigator;
    }

    /**
     * Get the host of the fragment.
     * 
     * @return host
     */
    @Nullable
    public BackNavigator getSystemHost()
    {
        BackNavigator host = null;

        FragmentActivity activity = getActivity();

        if (activity != null)
        {
            // The host must implement BackNavigator or the cast throws ClassCastException.
            host = (BackNavigator)activity;
        }

        return host;
    }

    @Nullable
    public SystemListener getSystemListener()
    {
        SystemListener listener = null;

        FragmentActivity activity = getActivity();

        if (activity != null)
        {
            // The host must implement SystemListener or the cast throws ClassCastException; null
            // only when detached.
            listener = (SystemListener)activity;
        }

        return listener;
    }

    /**
     * 
     * Convenience method to start new activity.
     * 
     * @param intent
     *      Intent to start
     */
    @Override
    public void startActivity(Intent intent)
    {
        FragmentActivity activity = getActivity();

        // Overriding Fragment.startActivity means a detached fragment drops the intent instead of
        // throwing IllegalStateException.
        if (activity != null)
        {
            activity.startActivity(intent);
        }
    }

    /**
     * Returns the activity as idling host.
     * 
     * @return idling host
     */
    @Nullable
    public IdlingContext getIdlingHost()
    {
        IdlingContext host = null;

        FragmentActivity activity = getActivity();

        if (activity != null)
        {
            // The host must implement IdlingContext or the cast throws ClassCastException.
            host = (IdlingContext)activity;
        }

        return host;
    }

    /**
     * Navigate to specified page/fragment/view.
     * 
     * @param page
     *      Name of (new) page
     */
    public void navigateToPage(String page)
    {
        Navigator navigator = getNavigator();

        // Does nothing when detached; the page name is interpreted by the host's Navigator.
        if (navigator != null)
        {
            navigator.showPage(page);
        }
    }

    /**
     * Navigate to different fragment.
     * 
     * @param fragment
     *      Fragment to navigate to
     */
    public void navigateTo(Fragment fragment)
    {
        Navigator navigator = getNavigator();

        if (navigator != null)
        {
            navigator.showFragment(fragment);
        }
    }

    /**
     * Navigate to different fragment, optionally popping the top back stack entry first.
     * 
     * @param fragment
     *      Fragment to navigate to
     */
    public void navigateTo(Fragment fragment, final boolean clearBackStack)
    {
        FragmentActivity activity = getActivity();

        if (activity != null)
        {
            if (clearBackStack)
            {
                // popBackStack only queues the pop, which the fragment manager runs ahead of
                // transactions committed after it.
                activity.getSupportFragmentManager().popBackStack();
            }

            // getNavigator() cannot be null here because the activity was checked just above.
            getNavigator().showFragment(fragment);
        }
    }

    /**
     * Looks the view up in this fragment's own view; null before onCreateView has returned it.
     */
    public View findView(int id)
    {
        View view = getView();
        return view != null ? view.findViewById(id) : null;
    }

    public View findActivityView(int id)
    {
        // Searches the whole activity layout rather than this fragment's view; getActivity() is
        // not null-checked, so the fragment must be attached.
        return getActivity().findViewById(id);
    }

    /**
     * Sets the header title and refreshes the header.
     * 
     * @param title
     *      Header title
     */
    public void updateHeader(String title)
    {
        FragmentActivity activity = getActivity();

        if (activity != null)
        {
            // The host must implement HeaderCallbacks; the title is set before refreshHeader so
            // the refresh shows it.
            HeaderCallbacks header = (HeaderCallbacks)activity;
            header.setHeaderTitle(title);
            header.refreshHeader();
        }
    }

    /**
     * Hide soft keyboard for the active activity.
     */
    public void hideKeyboard()
    {
        // Uses the window token of whichever view currently has focus; with no focused view
        // nothing happens. The fragment must be attached.
        View focusView = getActivity().getCurrentFocus();

        if (focusView != null)
        {
            InputMethodManager inputManager = (InputMethodManager)getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager
                .hideSoftInputFromWindow(focusView.getWindowToken(), 0);
        }
    }

    public boolean hasDatabaseEntries()
    {
        // The database counts as filled when it has a valid uid; showVersionInfo uses this to
        // decide whether to include device info.
        return HandyTicketDatabase.getInstance(getActivity()).hasValidUid();
    }

    // Adds a single "No Entries" line if no menu items exist yet
    public void addNoEntriesItem()
    {
        // Only a null list gets the placeholder row; an existing but empty list stays empty.
        if (menuItems == null)
        {
            menuItems = new ArrayList<>();

            HashMap<String, Object> itemMap = new HashMap<>();
            itemMap.put("icon", 0);
            itemMap.put("title", getString(R.string.msg_NoEntries));
            menuItems.add(itemMap);
        }
    }

    public String getStoredPin()
    {
        SharedPreferences prefs = AppSettings.getPrefs();
        // Returns an empty string when no PIN has been stored.
        return prefs.getString("STORED_PIN", "");
    }

    public String getMobileNumber()
    {
        NetworkInfo networkInfo = new NetworkInfo(getResources());

        // When NetworkInfo reports a status, its unified number is returned directly and nothing
        // is cached; otherwise the cached DETECTED_MOBILE_NUMBER is used, refreshed from the SIM
        // when possible.
        if (networkInfo.getStatus())
        {
            return networkInfo.getUnifiedMsisdn();
        }
        else
        {
            SharedPreferences prefs = AppSettings.getPrefs();
            String detectedMobileNumber = prefs.getString("DETECTED_MOBILE_NUMBER", "");
            FragmentActivity activity = getActivity();

            if (activity != null)
            {
                if (PermissionUtils.hasPermission(activity, android.Manifest.permission.READ_PHONE_STATE))
                {
                    // Detection runs when READ_PHONE_STATE is granted and either it has not run in
                    // this process yet or the cached number is empty.
                    if (!mobileDetectionDone || TextUtils.isEmpty(detectedMobileNumber))
                    {
                        TelephonyManager tMgr = ((TelephonyManager)activity
                            .getSystemService(Context.TELEPHONY_SERVICE));
                        String phoneNumber = null;

                        if (tMgr != null)
                        {
                            // getLine1Number may return null or an empty string, in which case
                            // unifiedNumber stays empty and the toast below reports the failure.
                            phoneNumber = tMgr.getLine1Number();
                        }

                        String unifiedNumber = "";

                        if (!StringUtils.isEmpty(phoneNumber))
                        {
                            unifiedNumber = PhoneFormatter.format(phoneNumber);
                        }

                        // The result is cached even when empty, and apply() updates the in-memory
                        // preferences at once, so the re-read below already sees it.
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("DETECTED_MOBILE_NUMBER", unifiedNumber);
                        editor.apply();

                        mobileDetectionDone = true;

                        if (StringUtils.isEmpty(unifiedNumber))
                        {
                            Toast.makeText(activity, R.string.err_failed_to_detect_mobile,
                                Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                else
                {
                    // Without the permission an explanation dialog is shown; its action requests
                    // the permission with request code 2, and the answer arrives in this
                    // fragment's onRequestPermissionsResult. This call still returns the cached
                    // value.
                    NoOpDialogListener permListener = new NoOpDialogListener()
                    {
                        @Override
                        public void onAction()
                        {
                            String[] permissions = {android.Manifest.permission.READ_PHONE_STATE};
                            requestPermissions(permissions, 2);
                        }
                    };

                    CommonDialogs.createInfoDialog(activity,
                        getString(R.string.msg_detect_phone_explanation), permListener);
                }

                // Re-read so a number detected during this call is the one returned.
                detectedMobileNumber = prefs.getString("DETECTED_MOBILE_NUMBER", "");
            }

            return detectedMobileNumber;
        }
    }

    public final int getActiveKvp()
    {
        // 0 when no KVP has been stored.
        return AppSettings.getPrefs().getInt("ACTIVE_KVP", 0);
    }

    /**
     * Get the name of the currently selected ticket.
     * 
     * @return name of ticket
     */
    public String getSelectedTicketName()
    {
        int currentIndex = 0;
        // Only the ticket code at position 0 is used, and the same index 0 is passed to getItem
        // as its first argument.
        long currentTicketCode = AppContext.getTicket().paramBits[currentIndex];

        // Index zur Auswahl des Tickets aus dem Tarifmodell
        int index = AppSettings.log2(currentTicketCode);

        TicketProduct currentTicketProduct = ProductConfig.getInstance(getActivity())
            .getItem(currentIndex, index);

        // Empty when ProductConfig has no item at that position; otherwise the product's category
        // is returned.
        String currentProduct = "";

        if (currentTicketProduct != null)
        {
            currentProduct = currentTicketProduct.getCategory();
        }

        return currentProduct;
    }

    /**
     * Log back pressed event.
     */
    public void logBackPressed()
    {
        String screenName = getScreenName();
        LogHelper.logDebug(screenName, "onBackPressed");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        LogHelper.logDebug(getScreenName(), "onActivityCreated()");
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        LogHelper.logDebug(getScreenName(), "onAttach()");
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        LogHelper.logDebug(getTag(), "onCreate");
        // Without this call the options-menu callbacks below are never invoked for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        LogHelper.logDebug(getTag(), "onCreateOptionsMenu");
        // Every subclass gets the main menu entries unless it overrides this method.
        inflater.inflate(R.menu.main_menu, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        LogHelper.logDebug(getScreenName(), "onCreateView()");
        // Returns whatever the base Fragment provides; subclasses with their own layout, like the
        // web view fragment, inflate it themselves.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        LogHelper.logDebug(getScreenName(), "onDestroy()");
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        LogHelper.logDebug(getScreenName(), "onDestroyView()");
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        LogHelper.logDebug(getScreenName(), "onDetach()");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        LogHelper.logDebug(getTag(), "onOptionsItemSelected");

        boolean handled = true;

        // Exit finishes the host activity and version info opens its dialog; any other item goes
        // to super and its result is returned.
        if (item.getItemId() == R.id.menu_item_AppBeenden)
        {
            getActivity().finish();
        }
        else if (item.getItemId() == R.id.menu_item_VerInfo)
        {
            showVersionInfo();
        }
        else
        {
            handled = false;
        }

        return !handled ? super.onOptionsItemSelected(item) : handled;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        LogHelper.logDebug(getTag(), "onPause");

        // Both dialogs are closed whenever the fragment pauses, and resuming does not reopen them.
        if (pauseDialog != null)
        {
            pauseDialog.dismiss();
        }

        if (secondaryDialog != null)
        {
            secondaryDialog.dismiss();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        LogHelper.logDebug(getScreenName(), "onResume");
        // Every resume, including a return from another screen, is reported as a screen view.
        trackScreen();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        LogHelper.logDebug(getScreenName(), "onStart()");
    }

    @Override
    public void onStop()
    {
        super.onStop();
        LogHelper.logDebug(getScreenName(), "onStop()");
    }

    /**
     * Initialize a spinner with labels and their corresponding values.
     *
     * @param spinner
     *      Spinner to initialize
     * @param selectedValue
     *      Selected value
     * @param values
     *      Array of values (e.g. station codes)
     * @param labels
     *      Array of displayed strings (e.g. station names)
     * @param showPrompt
     *      Show first item as prompt
     */
    public void initSpinner(final Spinner spinner, final String selectedValue,
        final String[] values,
        final String[] labels, final boolean showPrompt)
    {
        // create a ArrayAdapter from the String Array
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(),
            R.layout.spinner_item,
            labels)
        {

            // With showPrompt set, position 0 (the prompt) gets a zero-height, hidden view in the
            // drop-down list, so it can't be picked there but still shows in the closed spinner.
            @Override
            public View getDropDownView(int position, View convertView,
                @NonNull ViewGroup parent)
            {
                View view = null;

                // Hide the (not optional) first item if a prompt is shown
                if (!showPrompt || position != 0)
                {
                    // convertView is ignored, so the hidden placeholder is never recycled into a
                    // real row; each drop-down row is inflated fresh.
                    view = super.getDropDownView(position, null, parent);
                }
                else
                {
                    // Hide the first line
                    TextView tv = new TextView(getContext());
                    view = tv;
                    tv.setMaxHeight(0);
                    tv.setVisibility(View.GONE);
                }

                // Turns off the drop-down list's scrollbar on every row request.
                parent.setVerticalScrollBarEnabled(false);

                return view;
            }
        };

        // The closed spinner uses spinner_item and drop-down rows use simple_spinner_item; labels
        // and values are matched by index, so both arrays must be in the same order.
        dataAdapter.setDropDownViewResource(R.layout.simple_spinner_item);

        // attach the ArrayAdapter to visual spinner
        spinner.setAdapter(dataAdapter);

        // select specified value
        int selectionIndex = indexOf(values, selectedValue);

        // An unknown value leaves the spinner at its default position 0, which is the prompt when
        // showPrompt is set.
        if (selectionIndex >= 0)
        {
            spinner.setSelection(selectionIndex);
        }
        else
        {
            LogHelper
                .logInfo(getScreenName(), "Init spinner for " + selectedValue);
        }
    }

    /**
     * Scans the whole array and keeps the last match, so duplicates resolve to the highest index;
     * returns -1 if absent. A null element throws NullPointerException, while a null selectedValue
     * simply finds nothing.
     */
    public int indexOf(String[] values, String selectedValue)
    {
        int index = -1;

        for (int i = 0; i < values.length; i++)
        {
            if (values[i].equals(selectedValue))
            {
                index = i;
            }
        }

        return index;
    }

    /**
     * Fills the key and value arrays from the map, with "-" and the placeholder as first entry.
     */
    public void fillSpinnerArrays(Map<String, String> map, String[] keys, String[] values, final String placeholder)
    {
        // Both arrays must hold at least map.size() + 1 entries or an
        // ArrayIndexOutOfBoundsException is thrown; entries follow the map's iteration order.
        // Example: a map with 2 entries fills indices 0 to 2 with "-", then its two keys and their
        // values.
        Iterator<String> iterator = map.keySet().iterator();

        int i = 0;

        keys[i] = "-";
        values[i] = placeholder;

        while (iterator.hasNext())
        {
            i++;
            keys[i] = iterator.next();
            values[i] = map.get(keys[i]);
        }
    }

    /**
     * Does nothing for any button unless a subclass overrides it.
     */
    @Override
    public void onClick(DialogInterface dialog, int which)
    {
    }
}
