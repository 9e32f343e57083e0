/*
 * Input screen for the start and destination zones of a price-level search. onActivityCreated
 * decodes the PsaEntry flag bits into validation switches and loads a word list for the active KVP
 * and product code. onResume binds that list as suggestions to both text fields. Enter or Search
 * in the start field validates and trims the text, then moves focus to the destination field. In
 * the destination field, after validation, it clears old routes and opens OverviewFragment if a
 * start is set. The search button opens OverviewFragment without validating. validateInput may
 * start a "generic.AuskunftProzess" request, whose completion is only reported to analytics.
 */
package de.norlalin.htd.android.lib.psa;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;

import de.norlalin.htd.android.lib.BaseFragment2;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.analytics.params.AnalyticsParams;
import de.norlalin.htd.android.lib.analytics.util.AnalyticsTracker;
import de.norlalin.htd.android.lib.database.HandyTicketDatabase;
import de.norlalin.htd.android.lib.hsm.ConnectionSearch;
import de.norlalin.htd.android.lib.hsm.auskunft.AuskunftProzessRequest;
import de.norlalin.htd.android.lib.network.AuskunftProzessTask;
import de.norlalin.htd.android.lib.network.NetworkCallback;
import de.norlalin.htd.android.lib.util.AppSettings;
import de.norlalin.htd.android.lib.util.AppState;
import de.norlalin.htd.android.lib.util.DateFormatter;
import de.norlalin.htd.android.lib.util.LogHelper;
import de.norlalin.htd.android.lib.util.ProductConfig;
import de.norlalin.htd.android.lib.util.StringUtils;
import de.norlalin.htd.android.lib.util.TicketProduct;

import java.util.Calendar;
import java.util.List;

public class ParamsFragment extends BaseFragment2 implements View.OnClickListener, View.OnFocusChangeListener,
        NetworkCallback, View.OnKeyListener {

    /**
     * Set in onCreate from product config entry 0; onActivityCreated and onResume dereference it.
     */
    public PsaEntry listener = null;

    public AutoCompleteTextView startZone = null;
    public AutoCompleteTextView destinationZone = null;
    public Button sucheButton = null;

    /**
     * Kept across pauses so onResume can put the typed text back into the fields.
     */
    public String mStartString = "";
    public String mDestinationString = "";
    public String productCode = "";
    public int flags = 0;

    /**
     * Empty until onActivityCreated, so adapters built earlier would have no entries.
     */
    public String[] suggestions = new String[0];
    public boolean allowAnyStart = false;
    /**
     * Once validateInput has passed, later calls return 0 at once until onKey resets this flag for
     * the next Enter.
     */
    public boolean anfrageDurchgefuehrt = false;
    /**
     * True when the last validated text equals a suggestion, ignoring case.
     */
    public boolean auskunftsTreffer = false;
    public boolean allowNumeric = false;
    public boolean allowEmpty = false;
    public boolean autoSuggest = false;
    public boolean forceRemote = false;
    public boolean parseLocal = false;

    public int activeKvp = 0;
    public AnalyticsParams trackedParams;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listener = ProductConfig.getInstance(getActivity()).getPsaEntry(0);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        activeKvp = AppSettings.getPrefs().getInt("ACTIVE_KVP", -1);

        productCode = listener.getProductCode();
        flags = listener.getFlags();
        // Bit 1 autoSuggest, 2 allowAnyStart, 4 allowEmpty, 8 allowNumeric, 16 forceRemote, 32
        // parseLocal; for example flags 10 (8 | 2) turns on only allowNumeric and allowAnyStart.
        autoSuggest = (flags & 1) == 1;
        allowAnyStart = (flags & 2) == 2;
        allowEmpty = (flags & 4) == 4;
        allowNumeric = (flags & 8) == 8;
        forceRemote = (flags & 16) == 16;
        parseLocal = (flags & 32) == 32;

        // Loaded once here, before onResume builds the adapters from suggestions.
        setSuggestions(HandyTicketDatabase.getInstance(getActivity()).getWortlist(activeKvp, productCode));

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.screen_psa_params, container, false);
    }

    @Override
    public void onClick(View v) {
        // Only the search button builds a screen; for any other view nextScreen is still null when
        // it reaches navigateTo.
        OverviewFragment nextScreen = null;
        // Suche-Button gedrückt
        if (v == sucheButton) {
            // Alte Suchergebnisse löschen
            ConnectionSearch.clearRoutes();

            mStartString = startZone.getText().toString();
            mDestinationString = destinationZone.getText().toString();
            // Field texts are taken as typed, without validation; routes were cleared just before,
            // so the new OverviewFragment's onResume starts a fresh search.
            nextScreen = new OverviewFragment(mStartString, mDestinationString, listener);

        }

        navigateTo(nextScreen);
    }

    @Override
    public void onFocusChange(View v, boolean isFocus) {
        LogHelper.logDebug("PSAParams", "onFocusChange: " + v.getId() + " / " + isFocus);
        // The start field acts only on gaining focus, the destination field on both gaining and
        // losing it; this listener is registered only on sucheButton in onResume.
        if (v == startZone && isFocus) {
            onClick(startZone);
        } else if (v == destinationZone) {
            onClick(destinationZone);
        }
    }

    // View.OnKeyListener
    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        // Only the key-up of Enter or Search is handled; returning false for other keys leaves
        // them to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_SEARCH)
                && event.getAction() == KeyEvent.ACTION_UP) {
            // Each field's text is validated afresh.
            anfrageDurchgefuehrt = false;
            if (view.getId() == startZone.getId()) {
                String tmp = startZone.getText().toString();
                // A line break typed with Enter is dropped before the text is validated.
                tmp = tmp.replace("\n", "");
                // Status 8000 means empty input and 8001 means no matching suggestion; either cuts
                // the text down with trimToSuggestion.
                int status = validateInput(tmp);
                // 8000: empty input, 8001: no matching suggestion
                if (status == 8001 || status == 8000)
                    tmp = trimToSuggestion(tmp);
                startZone.setText(tmp);
                mStartString = tmp;
                destinationZone.requestFocus();
                return true;
            } else if (view.getId() == destinationZone.getId()) {
                String tmp = destinationZone.getText().toString();
                tmp = tmp.replace("\n", "");
                int status = validateInput(tmp);
                if (status == 8001 || status == 8000)
                    tmp = trimToSuggestion(tmp);
                destinationZone.setText(tmp);
                mDestinationString = tmp;

                // Without a start zone, focus goes back to the start field instead of navigating.
                if (StringUtils.isNotEmpty(mStartString)) {
                    ConnectionSearch.clearRoutes();
                    navigateTo(new OverviewFragment(mStartString, mDestinationString, listener));
                } else {
                    startZone.requestFocus();
                }

                return true;
            }
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateHeader(getString(R.string.menu_PSA));

        startZone = (AutoCompleteTextView) findView(R.id.vba_start_edittext);
        // Config hints replace the layout hints only when they are non-empty.
        if (StringUtils.isNotEmpty(listener.getStartHint())) {
            startZone.setHint(listener.getStartHint());
        }
        // Adapters are rebuilt on every resume from the current suggestions array.
        startZone.setAdapter(new ArrayAdapter<>(getActivity(), R.layout.psa_suggest_item, suggestions));
        startZone.setOnKeyListener(this);
        startZone.setText(mStartString);

        destinationZone = (AutoCompleteTextView) findView(R.id.vba_destination_edittext);
        if (StringUtils.isNotEmpty(listener.getDestinationHint())) {
            destinationZone.setHint(listener.getDestinationHint());
        }
        destinationZone.setAdapter(new ArrayAdapter<>(getActivity(), R.layout.psa_suggest_item, suggestions));
        destinationZone.setOnKeyListener(this);
        destinationZone.setText(mDestinationString);

        sucheButton = (Button) findView(R.id.vba_suche_button);
        sucheButton.setOnClickListener(this);
        // Only the button gets a focus listener, so onFocusChange always receives sucheButton.
        sucheButton.setOnFocusChangeListener(this);

    }

    @Override
    public void onStop() {
        super.onStop();
        hideKeyboard();
    }

    @Override
    public String getScreenName() {
        return "PSAParams";
    }

    @Override
    public void onProcessFinished(String process) {
        // Other process names are ignored; the result is only tracked with the params saved by
        // requestAuskunft, which are then replaced by an empty set.
        if (process.compareTo("generic.AuskunftProzess") == 0) {
            LogHelper.logError("PSAParams", "onDataInFromToZone");
            AnalyticsTracker.track(process, AppState.getErrorMessage(), trackedParams);
            trackedParams = new AnalyticsParams.AnalyticsParamsBuilder().build();
        }
    }

    public final void setSuggestions(List<String> words) {
        // Copies the list in iteration order into an array sized to match it.
        suggestions = new String[words.size()];

        int i = 0;
        for (String item : words) {
            suggestions[i++] = item;
        }
    }

    /**
     * A suggest query sends type "ort"; otherwise type "vba" is sent with the current date and
     * time as a departure.
     */
    public final void requestAuskunft(boolean isSuggest, String zone) {
        TicketProduct product = ProductConfig.getInstance(getActivity()).getItem(0, 0);

        AuskunftProzessRequest.Builder builder = new AuskunftProzessRequest.Builder()
            .setType(isSuggest ? "ort" : "vba")
            .setProductVariant(product.variant)
            .setKvpId(activeKvp)
            .setQuery(zone);

        if (!isSuggest) {
            Calendar now = Calendar.getInstance();

            builder.setDate(DateFormatter.formatDate(now))
                    .setTime(DateFormatter.formatTime(now))
                    .setDeparture(true);
        }

        AuskunftProzessRequest request = builder.build();
        // Saved so onProcessFinished can report the request alongside its error message.
        trackedParams = request.getTrackedParams();

        new AuskunftProzessTask(this, "generic.AuskunftProzess").execute(request.toString(), null, null);

    }

    /**
     * Returns 0 when accepted, already validated or numeric without allowNumeric, 8000 for empty
     * input that is not allowed, and 8001 for text that matches no suggestion when allowAnyStart
     * is off.
     */
    public final int validateInput(String zone) {
        // wenn anfrage bereits abgeschlossen wurde
        if (anfrageDurchgefuehrt) {
            return 0;
        }

        auskunftsTreffer = false;
        int i = 0;
        while (i < suggestions.length) {
            if (zone.compareToIgnoreCase(suggestions[i]) == 0) {
                auskunftsTreffer = true;
                // Only the local copy takes the suggestion's spelling; the caller's text is
                // unchanged, but any request uses this spelling.
                zone = suggestions[i];
                break;
            }
            i++;
        }

        boolean isInt = AppSettings.isNumeric(zone);

        if (zone.length() == 0 && !allowEmpty) {
            return 8000;
        }

        if (isInt) {
            if (!allowNumeric) {
                // Rejected numeric input still returns 0 but leaves anfrageDurchgefuehrt false, so
                // the next call checks again.
                return 0;
            }
            // Leading zeros are dropped before any request, so "007" is sent as "7".
            zone = Integer.toString(Integer.parseInt(zone));
        } else if (!allowAnyStart && !auskunftsTreffer) {
            return 8001;
        }

        // && binds tighter than ||, so the second test is (autoSuggest and no hit) or forceRemote;
        // parseLocal with non-numeric text takes the first branch even when forceRemote is set.
        if (parseLocal && !isInt) {
            requestAuskunft(true, zone);
        } else if (autoSuggest && !auskunftsTreffer || forceRemote) {
            requestAuskunft(false, zone);
        }

        // Set only after all checks pass, so early error returns leave validation open.
        anfrageDurchgefuehrt = true;

        return 0;
    }

    /**
     * Drops the last character until some suggestion starts with the remaining text, ignoring
     * case, then returns that suggestion in full. With ["Bonn", "Berlin"], "Berx" fails at length
     * 4 ("Bonn", "Berl"), then "Ber" matches "Berlin". With no match or no suggestions, the result
     * is "".
     */
    public final String trimToSuggestion(String tmp) {
        boolean exit = false;
        while (exit == false && tmp.length() > 0) {
            int newLength = tmp.length();
            for (int i = 0; i < suggestions.length; i++) {
                String zw = suggestions[i];
                // The compared prefix is never longer than the suggestion, so substring stays in
                // range for short suggestions.
                int end = newLength < zw.length() ? newLength : zw.length();
                zw = zw.substring(0, end);
                if (zw.compareToIgnoreCase(tmp) == 0) {
                    exit = true;
                    tmp = suggestions[i];
                    break;
                }
            }
            if (exit == false) {
                tmp = tmp.substring(0, tmp.length() - 1);
            }
        }
        return tmp;
    }
}
