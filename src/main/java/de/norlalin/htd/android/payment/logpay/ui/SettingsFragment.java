/*
 * Shows one of three settings menus as a list, chosen by the screenType argument: 0 is the main
 * menu, 1 the PIN and security menu, and any other value the data menu. buildMenuItems fills items
 * from login state, stored preferences and app config, and refreshList turns them into the list
 * adapter on every resume. onItemClick matches the tapped text against the same string resources
 * and then opens a dialog, navigates (often to a new instance of this fragment with another
 * screenType), or sends a network request. Results of those requests come back through
 * onProcessFinished, which reads success or error from AppState; a PIN change passes the new PIN
 * along in pendingPin, which is set before sending.
 */
package de.norlalin.htd.android.payment.logpay.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import de.norlalin.htd.android.lib.BaseFragment2;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.WelcomeFragment;
import de.norlalin.htd.android.lib.analytics.util.AnalyticsTracker;
import de.norlalin.htd.android.lib.callback.PinCallback;
import de.norlalin.htd.android.lib.callback.PinChangeCallback;
import de.norlalin.htd.android.lib.config.AppConfig;
import de.norlalin.htd.android.lib.database.HandyTicketDatabase;
import de.norlalin.htd.android.lib.dialog.CommonDialogs;
import de.norlalin.htd.android.lib.dialog.ErrorDialog;
import de.norlalin.htd.android.lib.dialog.FingerprintDialogs;
import de.norlalin.htd.android.lib.dialog.PinDialogs;
import de.norlalin.htd.android.lib.dialog.listener.NoOpDialogListener;
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModel;
import de.norlalin.htd.android.lib.messages.MessageCenter;
import de.norlalin.htd.android.lib.navigation.Navigator;
import de.norlalin.htd.android.lib.network.NetworkCallback;
import de.norlalin.htd.android.lib.network.NetworkClient;
import de.norlalin.htd.android.lib.network.data.Request;
import de.norlalin.htd.android.lib.network.data.Request.RequestBuilder;
import de.norlalin.htd.android.lib.security.fingerprint.FingerprintSupport;
import de.norlalin.htd.android.lib.update.UpdateManager;
import de.norlalin.htd.android.lib.util.AppInfo;
import de.norlalin.htd.android.lib.util.AppSettings;
import de.norlalin.htd.android.lib.util.AppState;
import de.norlalin.htd.android.lib.util.LogHelper;
import de.norlalin.htd.android.lib.util.ProductConfig;
import de.norlalin.htd.android.lib.util.RegistrationData;
import de.norlalin.htd.android.lib.util.StringUtils;
import de.norlalin.sys4.lib.PinCodec;

import java.util.ArrayList;

/*
 * Einstellungsbildschirm mit mehreren Ebenen
 */

public class SettingsFragment extends BaseFragment2 implements AdapterView.OnItemClickListener, NetworkCallback
                                                                                       , DialogInterface.OnClickListener
{

    /**
     * Menu labels in display order. The adapter gets an array copy, so changes to this list only
     * show after refreshList.
     */
    public ArrayList<String> items;
    /**
     * Assigned in onCreateView, which runs before onResume calls refreshList and sets the adapter
     * here.
     */
    public ListView          listView;
    /**
     * New PIN kept between sending the change request and its result. It is cleared to "" only on
     * success, so it keeps its value after an error.
     */
    public String            pendingPin;

    /**
     * 0 is the main menu, 1 the security menu, and any other value the data menu. onCreate sets it
     * from the arguments and leaves it at 0 without them.
     */
    public int screenType;
    public SettingsFragment()
    {
        // Starts empty, so items is not null before the first buildMenuItems call.
        items = new ArrayList<String>();
    }

    /**
     * The value goes into the arguments bundle, so it is kept when the system recreates the
     * fragment; onCreate reads it back.
     */
    public static SettingsFragment newInstance( int screenType )
    {
        Bundle args = new Bundle();
        args.putInt( "screenType", screenType );
        SettingsFragment f = new SettingsFragment();
        f.setArguments( args );
        return f;
    }

    public final void buildMenuItems()
    {
        // A fresh list on each call keeps repeated refreshes from adding duplicate entries.
        items = new ArrayList<String>();
        SharedPreferences settings = AppSettings.getPrefs();
        // The stored number is appended to the logout label; an absent key gives an empty suffix.
        String sRegMobile = settings.getString( "REG_MOB", "" );
        // The registered state is taken from hasDatabaseEntries and picks between the registered
        // and unregistered item sets below.
        final boolean bRegistered = hasDatabaseEntries();
        switch (screenType)
        {
            case 0:
            {
                if (bRegistered)
                {
                    // The label has the number appended, which is why onItemClick matches it with
                    // startsWith and not equals.
                    items.add( getString( R.string.menu_Logout ) + " " + sRegMobile );
                    items.add( getString( R.string.lbl_personal_data ) );
                    items.add( getString( R.string.item_payment_methods ) );
                    // The status is checked for null before isActive, so an unknown status hides
                    // the item.
                    if (AppState.getAboStatus() != null && AppState.getAboStatus().isActive())
                    {
                        items.add( getString( R.string.title_abo_management ) );
                    }
                } else
                {
                    // Unregistered users get only the login entry in place of the four account
                    // items.
                    items.add( getString( R.string.menu_Login_Reg ) );
                }
                items.add( getString( R.string.item_safety ) );
                if (AppConfig.getInstance( getContext() ).isAppConfigVisible())
                {
                    items.add( getString( R.string.title_app_cfg ) );
                }
                items.add( getString( R.string.item_other_settings ) );
                break;
            }
            case 1:
            {
                if (bRegistered)
                {
                    items.add( getString( R.string.menu_PinAendern ) );
                    items.add( getString( R.string.title_PIN_vergessen ) );
                    items.add( getString( R.string.spinner_control_medium_header ) );
                    final String pin = settings.getString( "STORED_PIN", "" );
                    // This toggles between offering to save the PIN and offering to stop saving
                    // it. Both dialogs call refreshList when done, so the label flips right after
                    // the choice.
                    if (!AppSettings.isNumeric( pin ))
                    {
                        items.add( getText( R.string.menu_PinSpeichern ).toString() );
                    } else
                    {
                        items.add( getText( R.string.menu_PinSpeichernBeenden ).toString() );
                    }
                    // The fingerprint entry only appears when the device supports it.
                    if (FingerprintSupport.isAvailable( getActivity() ))
                    {
                        items.add( getString( R.string.lbl_activate_fingerprint ) );
                    }
                } else
                {
                    // Without registration only the forgotten-PIN entry remains; onItemClick then
                    // navigates straight to that screen instead of sending a request.
                    items.add( getString( R.string.title_PIN_vergessen ) );
                }
                break;
            }
            // Covers screenType 2 and any other value not handled above.
            default:
            {
                items.add( getString( R.string.menu_Daten_aktualisieren ) );
                if (AppConfig.getInstance( getContext() ).isDataDeletionAllowed())
                {
                    items.add( getString( R.string.menu_DatenLoeschen ) );
                }
                break;
            }
        }
    }

    /**
     * Clears the message center and every preference, then, while attached to an activity,
     * restarts the app, resets the database, restores one saved preference and leaves by the
     * configured route. Without an activity only the first two steps happen.
     */
    public final void clearAllData()
    {
        SharedPreferences settings = AppSettings.getPrefs();
        // Read before the wipe, since editor.clear removes every key.
        String swVersion = settings.getString( "TARIF_STRUKTUR_VERSION", "" );
        MessageCenter.getInstance().clear();
        SharedPreferences.Editor editor = settings.edit();
        editor.clear();
        // apply writes asynchronously; the later commit writes the restored key synchronously.
        editor.apply();
        Activity activity = getActivity();
        if (activity != null)
        {
            AppInfo.restartApp(activity);
            Toast.makeText( activity, activity.getString(R.string.msg_DatenGeloescht), Toast.LENGTH_SHORT ).show();
            updateHeader( getString( R.string.menu_Einstellungen ) );
            HandyTicketDatabase database = HandyTicketDatabase.getInstance(activity);
            // The database is reset only when an activity is available, because getInstance needs
            // it as context.
            database.resetDatabase();
            // Tarifstruktur-Version bleibt nach dem Löschen erhalten
            editor = settings.edit();
            editor.putString( "TARIF_STRUKTUR_VERSION", swVersion );
            editor.commit();
            // Depending on app config, the user lands on the welcome screen or the activity
            // closes.
            if (AppConfig.getInstance( getContext() ).isRestartToWelcome())
            {
                navigateTo( new WelcomeFragment() );
            } else
            {
                activity.finish();
            }
        }
    }

    /**
     * Builds "<mi_VerInfo>: <lbl_VerInfo_App> name(code), <lbl_data> productVersion", preceded by
     * a device info line only when there are database entries.
     */
    public final String buildVersionText()
    {
        StringBuilder sb = new StringBuilder();
        AppInfo app = AppInfo.getInstance( getActivity() );
        if (hasDatabaseEntries())
        {
            sb.append( app.getDeviceInfo(getContext()) ).append( "\n" );
        }
        sb.append( getString( R.string.mi_VerInfo ) ).append( ": " ).append( getString( R.string
                .lbl_VerInfo_App ) )
          .append( " " ).append( app.getVersionName() )
          .append( "(" ).append( app.getVersionCode() ).append( ")" )
          .append( ", " ).append( getString( R.string.lbl_data ) ).append( " " )
          .append( ProductConfig.getInstance( getActivity() ).getVersion() );
        return sb.toString();
    }

    /**
     * Rebuilds the labels, copies them to an array and binds them with one row layout per item.
     * When the fragment has no context, the adapter is left unchanged.
     */
    public final void refreshList()
    {
        buildMenuItems();
        String[] data = new String[items.size()];
        items.toArray( data );
        Context ctx = getContext();
        if (ctx != null)
        {
            ArrayAdapter<String> adapter = new ArrayAdapter<String>( ctx, R.layout.menu_row_text_only,
                    R.id.txt_title, data );
            listView.setAdapter( adapter );
        }
    }

    /**
     * Toggles the patch part of the stored version to force a new update, then starts the update
     * for the active KVP. Example: "3.2.5" becomes "3.2.0", "3.2.0" becomes "3.2.100", and a major
     * part of 0 leaves the version unchanged.
     */
    public final void updateTariffVersion()
    {
        SharedPreferences settings = AppSettings.getPrefs();
        SharedPreferences.Editor editor = settings.edit();
        // With no stored version the default "0.0.0" has major 0, so the toggle is skipped.
        String svV = settings.getString( "ACTIVE_TM_VERSION", "0.0.0" );
        String[] ar = StringUtils.splitVersion( svV );
        FragmentActivity activity = getActivity();
        if (activity != null)
        {
            try
            {
                // A non-numeric or missing part throws before putString, so the catch runs with
                // nothing written to the editor.
                int n = Integer.parseInt( ar[0] );
                if (n != 0)
                {
                    n = Integer.parseInt( ar[2] );
                    ar[2] = (n > 0) ? "0" : "100";
                }
                editor.putString( "ACTIVE_TM_VERSION", ar[0] + "." + ar[1] + "." + ar[2] );
            } catch (Exception ex)
            {
                LogHelper.logError( getScreenName(), ex.getClass().getName() + " in Einstellungen - Tarif aktualisieren" );
                HandyTicketDatabase database = HandyTicketDatabase.getInstance(activity);
                // On a parse failure the tariff data is deleted instead, so the update below loads
                // it again.
                database.deleteTarif( getActiveKvp(), false );
            }
            editor.apply();
            UpdateManager update = new UpdateManager( activity, null );
            // Runs after both the success and failure paths.
            update.startUpdate( getActiveKvp(), 0, true );
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (getArguments() != null)
        {
            // Without arguments screenType keeps its default of 0, the main menu.
            screenType = getArguments().getInt( "screenType", 0 );
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View inflatedView = inflater.inflate(R.layout.frag_setting_list, container, false);
        listView = inflatedView.findViewById(R.id.main_listview);
        listView.setOnItemClickListener(this);
        TextView version = inflatedView.findViewById( R.id.text_version );
        // Computed once per view creation, so it is not refreshed on resume.
        version.setText( buildVersionText() );
        return inflatedView;
    }

    /**
     * Dispatches on the label text, so each branch must compare against the same resource
     * buildMenuItems used. Nothing happens when no navigator is available.
     */
    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int position, long id)
    {
        final String menuItem = (String) adapter.getItemAtPosition(position);
        Navigator navigator = getNavigator();
        if (navigator != null)
        {
            // This check comes first and uses a prefix, because the logout label ends with the
            // stored number.
            if (menuItem.startsWith( getText( R.string.menu_Logout ).toString()))
            {
                AppSettings.logout();
                navigator.navigateTo( R.id.btn_Home );
            } else if (menuItem.equals( getString( R.string.lbl_personal_data ) ))
            {
                // Verification yields the PIN, which the personal data screen receives as its
                // argument.
                FingerprintDialogs.showFingerprintVerification( getActivity(), new PinCallback() {
                    @Override
                    public void onPinEntered(String pin)
                    {
                        navigateTo( ChangeUserDataFragment.newInstance( pin ) );
                    }
                } );
            } else if (menuItem.equals( getString( R.string.item_payment_methods ) ))
            {
                navigateTo( new PaymentMethodsFragment() );
                AnalyticsTracker.trackScreen("payment_methods");
            } else if (menuItem.equals( getString( R.string.menu_Login_Reg ) ))
            {
                navigator.navigateTo( R.id.btn_login );
            } else if (menuItem.equals( getString( R.string.item_safety ) ))
            {
                // Opens this fragment again as the security menu; item_other_settings below does
                // the same with type 2.
                navigateTo( newInstance( 1 ) );
            } else if (menuItem.equals( getString( R.string.title_app_cfg ) ))
            {
                navigator.navigateTo( R.string.title_app_cfg );
            } else if (menuItem.equals( getString( R.string.item_other_settings ) ))
            {
                navigateTo( newInstance( 2 ) );
            } else if (menuItem.equals( getString( R.string.menu_PinAendern ) ))
            {
                // The new PIN is encoded into the payload while the current PIN authorizes the
                // request. pendingPin is set before sending so onProcessFinished can store it.
                PinDialogs.showChangePinDialog( getActivity(), new PinChangeCallback()
                {
                    @Override
                    public void onPinChanged(String currentPin, String newPin)
                    {
                        PinCodec pincodec = new PinCodec( newPin );
                        pendingPin = newPin;
                        RequestBuilder reqBuild = new RequestBuilder();
                        Request request = reqBuild.setConnection( SettingsFragment.this )
                                                  .setProcessName( "generic.ChangePinProzess" )
                                                  .setPayload( "<changePin>" + pincodec.encode() + "</changePin>" )
                                                  .setPin( currentPin )
                                                  .setIdlingListener( getIdlingHost() )
                                                  .build();
                        NetworkClient.send( request );
                    }
                } );
            } else if (menuItem.equals( getText( R.string.menu_PinSpeichern ).toString() ))
            {
                PinDialogs.showSavePinDialog( getActivity(), new PinCallback()
                {
                    @Override
                    public void onPinEntered(String pin)
                    {
                        // Rebuilding flips the menu label to the stop-saving entry.
                        refreshList();
                    }
                } );
            } else if (menuItem.equals( getText( R.string.menu_PinSpeichernBeenden ).toString() ))
            {
                CommonDialogs.showSavePinPrompt( getActivity(), new NoOpDialogListener()
                    {
                        @Override
                        public void onAction()
                        {
                            // Clears the stored PIN, and the refresh flips the label back to the
                            // save entry.
                            AppSettings.storePin( "" );
                            refreshList();
                        }
                    }
                );
            } else if (menuItem.equals( getString( R.string.title_PIN_vergessen ) ))
            {
                // Registered users send a PIN-reset registration with the device id as mobile, and
                // onProcessFinished decides what follows; others go straight to the forgotten-PIN
                // screen.
                if (hasDatabaseEntries())
                {
                    RegistrationData regData = new RegistrationData();
                    regData.mode = LogpayRegistrationFragment.MODE_PIN_RESET;
                    regData.mobile = AppInfo.getInstance(getContext()).getDeviceId();
                    Request request = new RequestBuilder()
                                           .setConnection( this )
                                           .setProcessName( "web.RegisterProzess" )
                                           .setPayload( regData.toXml( true ) )
                                           .setForceLogin()
                                           .setIdlingListener( getIdlingHost() )
                                           .build();
                    NetworkClient.send( request );
                } else
                {
                    navigator.navigateTo( R.string.title_PIN_vergessen );
                }
            } else if (menuItem.equals( getString( R.string.spinner_control_medium_header ) ))
            {
                FingerprintDialogs.showFingerprintVerification( getActivity(), new PinCallback() {
                    @Override
                    public void onPinEntered(String pin)
                    {
                        navigateTo( ChangeUserKmFragment.newInstance( pin ) );
                    }
                } );
            } else if (menuItem.equals( getString( R.string.menu_Daten_aktualisieren ) ))
            {
                updateTariffVersion();
            } else if (menuItem.equals( getString( R.string.title_abo_management ) ))
            {
                navigator.navigateTo( 660 );
            } else if (menuItem.equals( getString( R.string.menu_DatenLoeschen ) ))
            {
                // Data is only deleted after the user confirms the dialog.
                CommonDialogs.showDeleteDataConfirm( getActivity(), new NoOpDialogListener(){
                    @Override
                    public void onAction()
                    {
                        clearAllData();
                        LogHelper.logInfo( getScreenName(), "Data has been deleted" );
                    }
                } );
            } else if ( getString( R.string.lbl_activate_fingerprint ).equals( menuItem ) )
            {
                FingerprintDialogs.showActivateDialog( getActivity() );
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Rebuilding on each resume picks up login, logout or PIN changes made on other screens.
        refreshList();
        // Jetzt noch den Bildschirmtitel setzen
        int imenu = R.string.item_other_settings;
        // Type 0 gets menu_Einstellungen, type 1 item_safety, and all others keep the
        // item_other_settings default.
        switch (screenType)
        {
            case 0:
                imenu = R.string.menu_Einstellungen;
                break;

            case 1:
                imenu = R.string.item_safety;
        }
        updateHeader( getString( imenu ) );
    }

    /**
     * An empty AppState error message counts as success. On success, only the three process names
     * below are handled and others are ignored; any error is shown in an error dialog.
     */
    @Override
    public void onProcessFinished(String processName)
    {
        String errorMessage = AppState.getErrorMessage();
        LogHelper.logInfo( getScreenName(), "onDataAvailable(" + processName + ") = " + (TextUtils.isEmpty( errorMessage ) ? "OK" : errorMessage) );
        if (TextUtils.isEmpty( errorMessage ))
        {
            switch (processName)
            {
                case "generic.GetKontostandProzess":
                {
                    CommonDialogs.showKontostandInfo( getActivity(), AppState.getKontostand(), new NoOpDialogListener()
                    {
                        @Override
                        public void onAction()
                        {
                            LogHelper.logInfo( getScreenName(), "Kontostand wurde angezeigt" );
                        }
                    } );
                    break;
                }
                case "web.RegisterProzess":
                {
                    Activity activity = getActivity();
                    if (activity != null)
                    {
                        // Only this branch switches to the UI thread before showing navigation or
                        // dialogs.
                        activity.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // When the response offers a control question the user continues
                                // on the forgotten-PIN screen; otherwise the reset is reported as
                                // unavailable.
                                if (AppState.getProcessResponse() != null && AppState.getProcessResponse().isControlQuestionAvailable())
                                {
                                    Navigator navigator = getNavigator();
                                    if (navigator != null)
                                    {
                                        navigator.navigateTo( R.string.title_PIN_vergessen );
                                    }
                                } else
                                {
                                    ErrorDialogModel model = new ErrorDialogModel.ErrorDialogBuilder()
                                            .setContext( getActivity() )
                                            .setProcessName( processName )
                                            .setMessage( getString( R.string.err_forgotten_pin_unavailable ) )
                                            .build();
                                    ErrorDialog.show(model);
                                }
                            }
                        });
                    }
                    break;
                }
                case "generic.ChangePinProzess":
                {
                    SharedPreferences settings = AppSettings.getPrefs();
                    String sPin = settings.getString("STORED_PIN", "");
                    SharedPreferences.Editor editor = settings.edit();
                    // The stored PIN is replaced only if one was saved, so an unsaved PIN stays
                    // unsaved, while SVERSION_CODE always gets the encoded new PIN.
                    if (sPin.length() != 0)
                    {
                        editor.putString("STORED_PIN", pendingPin);
                    }
                    editor.putString("SVERSION_CODE", new PinCodec(pendingPin).encode());
                    editor.apply();
                    // Cleared after the PIN is written, so a later result cannot reuse it.
                    pendingPin = "";
                    CommonDialogs.showMessageDialog(getActivity(), getString(R.string.msg_PinGeaendert), null);
                    AnalyticsTracker.trackEvent("change_pin");
                    break;
                }
            }
        } else
        {
            // The error path leaves pendingPin as it was.
            ErrorDialogModel model = new ErrorDialogModel.ErrorDialogBuilder()
                    .setContext( getActivity() )
                    .setProcessName( processName )
                    .setMessage( errorMessage )
                    .build();
            ErrorDialog.show(model);
        }
    }

    @Override
    public String getScreenName()
    {
        // Used as the tag for this fragment's log messages.
        return "Settings";
    }

}
