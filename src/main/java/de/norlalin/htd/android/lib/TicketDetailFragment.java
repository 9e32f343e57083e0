/*
 * Displays one purchased ticket by filling a locally stored HTML template with the ticket's data
 * and showing it in a WebView, with an optional on-screen counter of time since purchase. onCreate
 * loads the ticket by the id passed to newInstance. onActivityCreated then renders the stored
 * template or, when none exists, requests a download whose completion arrives in
 * onProcessFinished. renderTicket prunes the template as a DOM, fills placeholders through
 * mapIpsiFields and fillPlaceholders, reads counter settings from control markers and hands the
 * result to loadHtml. onComplete updates the counter by scheduling one-second CountDownTasks while
 * timeSynced holds, and checkAutoTime and onTimeSynced keep that flag current.
 */
package de.norlalin.htd.android.lib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import de.norlalin.htd.android.lib.dbobj.PurchasedSection;
import de.norlalin.htd.android.lib.database.HandyTicketDatabase;
import de.norlalin.htd.android.lib.dialog.CommonDialogs;
import de.norlalin.htd.android.lib.dialog.ErrorDialog;
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModel;
import de.norlalin.htd.android.lib.navigation.Navigator;
import de.norlalin.htd.android.lib.network.NetworkCallback;
import de.norlalin.htd.android.lib.network.NetworkClient;
import de.norlalin.htd.android.lib.network.data.Request;
import de.norlalin.htd.android.lib.system.BackNavigator;
import de.norlalin.htd.android.lib.system.SystemListener;
import de.norlalin.htd.android.lib.task.TimeCheckTask;
import de.norlalin.htd.android.lib.ui.view.header.HeaderCallbacks;
import de.norlalin.htd.android.lib.util.AppSettings;
import de.norlalin.htd.android.lib.util.AppState;
import de.norlalin.htd.android.lib.util.CallbackAsyncTask;
import de.norlalin.htd.android.lib.util.ColorUtil;
import de.norlalin.htd.android.lib.util.ConnectivityUtil;
import de.norlalin.htd.android.lib.util.CountDownTask;
import de.norlalin.htd.android.lib.util.DateFormatter;
import de.norlalin.htd.android.lib.util.FileShareUtil;
import de.norlalin.htd.android.lib.util.LogHelper;
import de.norlalin.htd.android.lib.util.StringUtils;
import de.norlalin.htd.android.lib.util.TaskCallback;
import de.norlalin.htd.android.lib.util.TimeSyncListener;
import de.norlalin.htd.android.lib.util.XmlHelper;

import java.io.IOException;
import java.io.StringReader;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Set;
import java.util.Timer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class TicketDetailFragment extends BaseFragment2 implements TaskCallback, TimeSyncListener, NetworkCallback {


	/**
	 * Set in onActivityCreated, and true only when the ticket has a non-empty barcode and barcodes
	 * are enabled for it. It gates barcode filling, DOM pruning and the counter.
	 */
	public boolean hasBarcode = false;
	/**
	 * True when the filled HTML contains the CTRL_UPTIME_SHOW marker. onComplete shows the counter
	 * only while this is set.
	 */
	public boolean uptimeShown = false;
	
	public PurchasedSection ticket = null;
	
	public TextView countDownView = null;
	/**
	 * The timer and its task exist only while a tick is pending. stopTimer cancels and clears
	 * both, and onTimeSynced uses a null timer to tell that no tick is running.
	 */
	public Timer countDownTimer = null;
	public CountDownTask countDownTask = null;
	
	/**
	 * Counter limit in minutes and what happens once it is reached, both read from the template by
	 * readUptimeSettings. Mode 1 freezes the counter at the limit, 2 hides it, and 3 freezes it
	 * and plays an animation.
	 */
	public int uptimeMinutes = 2;
	public int uptimeMode = 1;
	
	/**
	 * Stays false until checkAutoTime or onTimeSynced confirms device time. While false the
	 * counter is red, and onComplete stops instead of counting.
	 */
	public boolean timeSynced;
	public FrameLayout counterContainer;

	/**
	 * The id is stored under "ticketID", the key that getTicketId reads in onCreate.
	 */
	public static TicketDetailFragment newInstance(String ticketId) {
		Bundle args = new Bundle();
		args.putString("ticketID", ticketId);
		TicketDetailFragment fragment = new TicketDetailFragment();
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Starts a CallbackAsyncTask with this fragment as its callback.
	 */
	public void refreshCountDown() {
        new CallbackAsyncTask(this).execute();
	}
	
	/**
	 * Treats device time as reliable only when airplane mode is off and automatic time is on; a
	 * missing setting counts as manual time. When unreliable it starts a TimeCheckTask with this
	 * fragment as listener, whose result later arrives in onTimeSynced. The method itself still
	 * returns false at once.
	 */
	public final boolean checkAutoTime() {
		boolean response = true;
		try {
			if (Settings.System.getInt(getActivity().getContentResolver(), Settings.System.AIRPLANE_MODE_ON) == 1) {
				response = false;
			} else if (Settings.System.getInt(getActivity().getContentResolver(), Settings.System.AUTO_TIME) != 1) {
				response = false;
			} else {
				response = true;
			}
		} catch (Settings.SettingNotFoundException err) {
			// Time is always manually
			response = false;
		} 
		
		if (!response) {
			try {
				TimeCheckTask mTimeTask = new TimeCheckTask(this);
				mTimeTask.execute();
				LogHelper.logInfo("TicketDetail", "response: " + response);
			}
			catch (Exception e) {
				LogHelper.logErrorException(getScreenName(), "Unexpected error: ", e);
			}
		}
		
		return response;
	}

	/**
	 * Looks up a template file named from the ticket's kvp id and product id, each padded to five
	 * places. If that file is empty or absent, it falls back to the kvp-wide file whose product
	 * part is 00000. The result of the second read is returned as is and may be empty.
	 */
	public final String loadTemplate() {
		
		String fileName = "template_" + 
							AppSettings.formatIntPadded(ticket.getKvpId(), 5) + "_" + 
							AppSettings.formatIntPadded(ticket.getProductId(), 5) + ".html";
		String html = FileShareUtil.readFile(getActivity(), fileName);
		if(TextUtils.isEmpty(html)) {
			fileName = "template_" + 
					AppSettings.formatIntPadded(ticket.getKvpId(), 5) + "_00000.html";
			html = FileShareUtil.readFile(getActivity(), fileName);
		}
		return html;
	}

	/**
	 * Clearing both references lets onComplete and onTimeSynced start a fresh timer later.
	 */
	public final void stopTimer() {
		LogHelper.logInfo("TicketDetail", "stopTimer");
		if (countDownTimer != null) {
			countDownTimer.cancel();
			countDownTimer = null;
		}
		countDownTask = null;

	}

	/**
	 * Finds the first occurrence of name, then takes the text between the next '>' and the next
	 * "</span>" after it. For example, name CTRL_UPTIME_MINUTES in
	 * id="CTRL_UPTIME_MINUTES">5</span> yields 5. Returns -1 when name is absent, when no closing
	 * span follows so substring fails, or when the text is not an integer.
	 */
	public final int extractIntValue(String name, String input) {

		int pos = input.indexOf(name);
		if (pos == -1)
			return -1;

		try {
			int startpos = pos + name.length();
			int start = input.indexOf(">", startpos) + 1;
			int end = input.indexOf("</span>", startpos);

			return Integer.parseInt(input.substring(start, end));

		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * Same lookup as extractIntValue, but returns the raw text, or an empty string when the name
	 * is absent or the lookup fails.
	 */
	public final String extractValue(String name, String input) {

		int pos = input.indexOf(name);
		if (pos == -1)
			return "";
		try {
			int startpos = pos + name.length();
			int start = input.indexOf(">", startpos) + 1;
			int end = input.indexOf("</span>", startpos);

			return input.substring(start, end);
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Turns the #NOCR and #CR markers in ticket text into a non-breaking space and a line break.
	 * Null becomes empty so callers can insert the result directly.
	 */
	public final String toHtmlBreaks(String input) {
		if (input == null)
			return "";

		return input.replace("#NOCR", "&nbsp;").replace("#CR", "<br>");
	}
	
	private static final String hiddenKmTyp = "FELD_KM_TYP\"  hidden=\"\" ";
	private static final String hiddenKmNr = "FELD_KM_NR\"  hidden=\"\" ";
	private static final String hiddenKmAgentur = "FELD_KM_AGENTUR\"  hidden=\"\" ";

	/**
	 * Hides the three KM field elements by inserting an empty hidden attribute right after each
	 * id's closing quote. It matches literal text, so it only takes effect where the template
	 * writes those ids exactly that way.
	 */
	public final String removeKmFields(String input) {
		
		String result = input.replace("FELD_KM_TYP\"", hiddenKmTyp);
		result = result.replace("FELD_KM_NR\"", hiddenKmNr);
		result = result.replace("FELD_KM_AGENTUR\"", hiddenKmAgentur);
		return result;
	}

	/**
	 * A missing or unparsable CTRL_UPTIME_MINUTES keeps the two-minute default. If both mode
	 * markers are present, animate wins over hide.
	 */
	public final void readUptimeSettings(String html) {
		uptimeMinutes = extractIntValue("CTRL_UPTIME_MINUTES", html);
		if(uptimeMinutes <= -1)
			uptimeMinutes = 2;
		
		if(html.contains("CTRL_UPTIME_AFTER_ANIMATE"))
			uptimeMode = 3;
		else if(html.contains("CTRL_UPTIME_AFTER_HIDE"))
			uptimeMode = 2;
		else 
			uptimeMode = 1;
	}

	/**
	 * Order matters: the DOM pass must see the template before placeholders are filled, and the
	 * uptime settings are read from the filled HTML. Any failure is only printed and loadHtml is
	 * skipped, leaving the WebView without content.
	 */
	public final void renderTicket(String html) {

		try {
			String fields = ticket.getFields();
			// Fields arrive as #-separated key=value pairs. For example, "#01=Adult#02=" splits
			// into "", "01=Adult" and "02=", giving 01 to Adult and 02 to an empty value, because
			// split drops the trailing empty piece. A text without '#' is stored whole under key
			// 99. For "a=b=c" only b is kept.
			String[] parts = fields.split("#");

			HashMap<String, String> values = new HashMap<>();
			if ((parts.length == 1)) {
				String key = "99";
				String value = parts[0];
				values.put(key, value);

			} else {

				for (int i = 0; i < parts.length; i++) {
					if (parts[i].length() == 0)
						continue;

					String[] pair = parts[i].split("=");
					String value = "";
					if (pair.length != 1)
						value = pair[1];

					values.put(pair[0], value);
					LogHelper.logDebug(getScreenName(), "put key = " + pair[0] + ", value = '" + values.get(pair[0]) + "'");
				}
			}
			
			// A parse error leaves html as the unpruned template, so rendering continues without
			// empty fields being removed.
			try {
				final DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
				final DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();

				final org.w3c.dom.Document doc =  documentBuilder.parse(new InputSource(new StringReader( html )));

                // delete empty fields
				html = XmlHelper.toXmlString(removeEmptyFields(doc.getDocumentElement(), values, hasBarcode));
				// Collapses any <br></br> pair in the serialized markup into a single self-closing
				// br.
				html = html.replaceAll("<br></br>", "<br />");
				LogHelper.logDebug(getScreenName(), html.indexOf("FELD_TICKET_99") + "");
			}
			catch (IOException e) {
				e.printStackTrace();
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			}
			
			Set<String> keys = values.keySet();

			// Standard templates use ##TICKET_<key>## placeholders. IPSI templates first get their
			// fixed fields from mapIpsiFields and then use ##FELD_TICKET_<key>##.
			String prefix = "##TICKET_";
			if(ticket.isIpsi()){
				html = mapIpsiFields(html);
				prefix = "##FELD_TICKET_";
			}

			html = fillPlaceholders(html, values, keys, prefix);

			uptimeShown = html.contains("CTRL_UPTIME_SHOW");
			
			// The counter is prepared only when the template asks for it and a barcode is shown.
			// Template markers can set its height and top margin in dp; a height of zero or less
			// is ignored.
			if (uptimeShown && hasBarcode) {

				if(html.contains("CTRL_PLACEHOLDER_HEIGHT")) {
					int setHeight = extractIntValue("CTRL_PLACEHOLDER_HEIGHT", html);
					if (setHeight > 0) {
						counterContainer.getLayoutParams().height = ColorUtil.dpToPx(getActivity(), setHeight);
					}
				}

                if(html.contains("CTRL_PLACEHOLDER_PADDING")) {
                    int setPadding = extractIntValue("CTRL_PLACEHOLDER_PADDING", html);
                    RelativeLayout.LayoutParams params_padding = (RelativeLayout.LayoutParams) counterContainer.getLayoutParams();
                    params_padding.setMargins(0, ColorUtil.dpToPx(getActivity(), setPadding), 0, 0);
                }

				countDownView.setVisibility(View.VISIBLE);

				// The initial text matches the format onComplete writes later: whole seconds for
				// IPSI tickets, mm:ss otherwise.
				if(ticket.isIpsi()) {
					countDownView.setText("0");
				} else {
					countDownView.setText("00:00");
				}
				
				if(!timeSynced)
					countDownView.setTextColor(Color.RED);
				
				readUptimeSettings(html);
				
			}
			
			loadHtml(html);

		} catch (Exception e1) {
			e1.printStackTrace();
		}

	}

    /**
     * Fills the IPSI-specific placeholders. Logo and animated logo share the same base64 PNG,
     * credential lines get their #CR and #NOCR markers converted, and the control graphic becomes
     * another data URI. This runs before fillPlaceholders so these tokens are not cleared as
     * leftovers.
     */
    public final String mapIpsiFields(String html) {
        LogHelper.logDebug(getScreenName(), "Mapping fields to IPSI ticket started");
        LogHelper.logInfo(getScreenName(), html);
        html = html.replace("##LOGO##", "data:image/png;base64," + ticket.getLogo());
        html = html.replace("##BERECHTIGUNG_ID##", String.valueOf(ticket.getBerechtigungId()));
        html = html.replace("##FELD_CRED_01##", toHtmlBreaks(ticket.getCred1()));
        html = html.replace("##FELD_CRED_02##", toHtmlBreaks(ticket.getCred2()));
        html = html.replace("##FELD_CRED_03##", toHtmlBreaks(ticket.getCred3()));
        html = html.replace("##FELD_ANIMATED_LOGO##","data:image/png;base64," + ticket.getLogo());
        html = html.replace("##FELD_CONTROL_GRAPHIC##","data:image/png;base64," + ticket.getControlGraphic());
        return html;
    }

    /**
     * Matches any leftover token such as ##KM_TYP## or ##FELD_TICKET_07##. fillPlaceholders
     * applies it last so unfilled placeholders vanish instead of showing.
     */
    private static final String emptyPlaceHolderRegEx = "##[A-Za-z0-9_]+##";

	public final String removeEmptyPlaceholders(String html){
		return html.replaceAll(emptyPlaceHolderRegEx, "");
	}

	public void setCountDownText(String text) {
		countDownView.setText(text);
	}

	/**
	 * Runs after onCreate has had the chance to load the ticket. Without a ticket it triggers back
	 * navigation and then navigates to R.id.btn_GekaufteTickets.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

        WebView mainWebSite = (WebView) findView(R.id.webView1);
        mainWebSite.setOnTouchListener(new TicketTouchListener());

		if(ticket != null) {
			countDownView = (TextView) findView(R.id.tv_count_down);
			counterContainer = (FrameLayout) findView(R.id.counter_container);

			hasBarcode = StringUtils.isNotEmpty(ticket.getBarcode()) && ticket.isBarcodeEnabled();

			// Evaluated before rendering so renderTicket can colour the counter red when time is
			// not confirmed.
			timeSynced = checkAutoTime();

			final Activity activity = getActivity();
	
			if (activity != null) {
			    ((HeaderCallbacks) activity).refreshHeader();

			    final String html = loadTemplate();
	
	            // With no stored template, the web view and counter are hidden and a download is
	            // requested with the screen width, screen height and kvp id. onProcessFinished
	            // resumes rendering once the request completes.
	            if (TextUtils.isEmpty(html)) {
					findView(R.id.webView1).setVisibility(View.GONE);
					findView(R.id.tv_count_down).setVisibility(View.GONE);
					Display display = activity.getWindowManager().getDefaultDisplay();
					final String payload = "<downloadTemplate width=\"" + display.getWidth() + "\" height=\"" +
							display.getHeight() + "\" color=\"32\" kvpId=\"" + ticket.getKvpId() + "\"/>";
					NetworkClient.send(new Request.RequestBuilder()
							.setConnection(this)
							.setProcessName("generic.DownloadProzess")
							.setPayload(payload)
							.setIdlingListener(getIdlingHost())
							.build());
	            } else {
	            	renderTicket(html);
	            }
			}
	
		} else {
			BackNavigator systemHost = getSystemHost();
			if (systemHost != null){
				systemHost.onBackPressed();
			}
			Navigator navigator = getNavigator();
			if (navigator != null){
				navigator.navigateTo(R.id.btn_GekaufteTickets);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Bundle args = getArguments();
		// The null check keeps a ticket supplied through setTicket from being replaced by the
		// database lookup.
		if (args != null && ticket == null) {
			ticket = HandyTicketDatabase.getInstance(getActivity()).getBerechtigungByTicketId(getTicketId(args));
		}
	}
	
	public final String getTicketId(final Bundle args){
		return args.getString("ticketID");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		return inflater.inflate(R.layout.frag_ticket_w_template, container, false);
	}

	/**
	 * Stops the counter and marks the system listener inactive while the fragment is not in front;
	 * onStart reverses the listener state.
	 */
	@Override
    public void onPause() {
    	final FragmentActivity activity = getActivity();
		if (activity != null) {
            ((HeaderCallbacks) activity).refreshHeader();
        	stopTimer();
			final SystemListener systemListener = getSystemListener();
			if (systemListener != null) {
				systemListener.setActive(false);
			}
		}
        
        super.onPause();
    }

	@Override
	public void onResume() {
		super.onResume();
		
		// Counting resumes only with a barcode and confirmed time; otherwise onTimeSynced may
		// start it later.
		if (hasBarcode && timeSynced) {
			refreshCountDown();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		final FragmentActivity activity = getActivity();
		if (activity != null) {
			((HeaderCallbacks) activity).refreshHeader();
        	// Clears any timer left from an earlier run before onResume starts counting again.
        	stopTimer();
			final SystemListener systemListener = getSystemListener();
			if (systemListener != null) {
				systemListener.setActive(true);
			}
		}
	}

	private static final String hiddenKmHint = "hidden=\"KM_HINT_P\"";
	private static final String hiddenKmHintP = "KontrolMediaInfo\"  style=\"text-align: center\"  hidden=\"\"";
	private static final String showKmHintP = "KontrolMediaInfo\"  style=\"text-align: center\"";	

	/**
	 * Deletes the hidden="KM_HINT_P" attribute and rewrites the hidden form of the
	 * KontrolMediaInfo element into its visible form, both by exact text match.
	 */
	public final String hideHintFields(String input) {
		String result = input.replace(hiddenKmHint, "");
		result = result.replace(hiddenKmHintP, showKmHintP);
		return result;
	}
	
	/**
	 * Above API 18 the HTML goes through loadDataWithBaseURL with a UTF-8 content type; older
	 * versions use loadData. JavaScript is enabled and long clicks are disabled on the view.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	public final void loadHtml(String html) {
		
		WebView webSite = (WebView) findView(R.id.webView1);
		if (android.os.Build.VERSION.SDK_INT > 18)
            webSite.loadDataWithBaseURL(null, html, "text/html; charset=UTF-8", "", null);
        else
            webSite.loadData(html, "text/html", "charset=UTF-8");
		
		webSite.setPadding(0, 0, 0, 0);
		webSite.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		webSite.setScrollbarFadingEnabled(false);
		webSite.setLongClickable(false);

		WebSettings webSettings = webSite.getSettings();
		webSettings.setBuiltInZoomControls(false);
		webSettings.setJavaScriptEnabled(true);

	}
	
	/**
	 * Fills every ticket-field placeholder and the fixed ticket placeholders, escaping values with
	 * StringUtils.toHtml, and finally strips any ## token still left.
	 */
	public final String fillPlaceholders(String html, HashMap<String, String> values, Set<String> keys, String prefix) {

		for (String key : keys) {
			html = html.replace(prefix + key + "##", StringUtils.toHtml(values.get(key)));
		}
		
		String templateStandard = extractValue("TEMPLATE_STANDART", html);
		// Control data is expected as four lines: the control code, the control-medium string, a
		// line whose first space-separated word is the code word, and the signature. The medium
		// parts are used only when exactly four lines are present.
		String[] fields = ticket.getControlData().split("\n");

		if (fields.length == 4) {
			String[] FELD_CODE = fields[2].split(" ");

			html = html.replace("##KM##", StringUtils.toHtml(fields[1]));
			// A VDV template takes the medium type from the ticket's media value and leaves
			// ##KM_AGENTUR## for the final cleanup.
			if(StringUtils.isNotEmpty(templateStandard) && templateStandard.equals("VDV")){
				html = html.replace("##KM_TYP##", StringUtils.toHtml(ticket.getMedia()));
			} else {
				// Outside VDV, the medium string is split by position: "A1234B" gives type A,
				// agency B and number 1234. A one-character string is used whole as the number.
				html = html.replace("##KM_TYP##", StringUtils.toHtml(fields[1].substring(0,1)));
				html = html.replace("##KM_AGENTUR##", StringUtils.toHtml(fields[1].substring(fields[1].length()-1)));
			}
			html = fields[1].length()>1 ? html.replace("##KM_NR##", StringUtils.toHtml(fields[1].substring(1,fields[1].length()-1))) : html.replace("##KM_NR##", StringUtils.toHtml(fields[1]));
			html = html.replace("##CODEWORT##", StringUtils.toHtml(FELD_CODE[0]));
			html = html.replace("##TICKET_ID##", String.valueOf(ticket.getTicketId()));
		}

		// Barcode, secure image, signature and control code are filled only for barcode tickets;
		// otherwise signature and control code are blanked. The secure image element is unhidden
		// only when an image is present.
		if (hasBarcode) {
			html = html.replace("##BARCODE##","data:image/png;base64," + ticket.getBarcode());

			if(StringUtils.isNotEmpty(ticket.getSecureImage())) {
                html = html.replace("##SECURE_IMAGE##", "data:image/png;base64," + ticket.getSecureImage());
                html = html.replace("hidden=\"SECURE_IMAGE\"", "");
            }

			html = html.replace("##SIGNATUR##", StringUtils.toHtml(fields.length == 4 ? fields[3] : ""));
			html = html.replace("##KONTROLL_CODE##", StringUtils.toHtml(fields[0]));

		} else {
			html = html.replace("##SIGNATUR##", "");
			html = html.replace("##KONTROLL_CODE##", "");
		}

		html = html.replace("##PREIS##", StringUtils.toHtml(ticket.getPrice()));
		String invalidText = "" + getText(R.string.lbl_TicketUngueltig);
		html = html.replace("##UNGUELTIG##", StringUtils.toHtml(invalidText));
		html = html.replace("##GUELTIG_AB##", StringUtils.toHtml(ticket.getValidFrom()));
		html = html.replace("##GUELTIG_BIS##", StringUtils.toHtml(ticket.getValidUntil()));

        // The purchase date and its element become visible only when a purchase timestamp exists.
        if(StringUtils.isNotEmpty(ticket.getPurchaseTimestamp())) {
            html = html.replace("##KAUF_DATE##", StringUtils.toHtml(ticket.getPurchaseDate()));
            html = html.replace("hidden=\"KAUF_DATE\"", "");
        }

		if (ticket.getTariffHint() != null) 
			html = html.replace("##TARIF_HINWEIS##", StringUtils.toHtml(ticket.getTariffHint()));
		else
			html = html.replace("##TARIF_HINWEIS##", "");

		// Personalized tickets hide the medium fields, show the medium hint paragraph, and fill
		// name, birth date and media. Other tickets just unhide the KM_HINT element.
		if(ticket.isPersonalized()) {

			html = removeKmFields(hideHintFields(html));

			String name = StringUtils.isEmpty(ticket.getName()) ? "" : StringUtils.toHtml(ticket.getName());
			html = html.replace("##NAME##", name);
			
			String birthday = StringUtils.isEmpty(ticket.getBirthDate()) ? "" : StringUtils.toHtml(ticket.getBirthDate());
			html = html.replace("##BIRTHDATE##", birthday);

            if(StringUtils.isNotEmpty(ticket.getMedia())) {
                html = html.replace("##MEDIA##", StringUtils.toHtml(ticket.getMedia()));
            }

		} else {
			html = html.replace("hidden=\"KM_HINT\"", "");
		}

		html = removeEmptyPlaceholders(html);
		
		return html;
	}

	/**
	 * Tells taps from drags so that a tap on the ticket opens the control hint dialog. action is 0
	 * when idle, 1 after a first down, 2 while moving after that down, and 3 for any other
	 * sequence. move turns true once x+y drifts more than 50 pixels from the down point.
	 */
	public class TicketTouchListener implements View.OnTouchListener {
		public int action = 0;
		public boolean move = false;
		public int value = 0;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
				case MotionEvent.ACTION_UP:
					// Only a drag that started from a clean down and moved past the threshold
					// stays silent; a tap, a short wiggle or an irregular sequence opens the
					// dialog. For example, a down at x+y 300 and a move to 320 leave move false,
					// so lifting shows the hint.
					if ((action != 2) || !move) {
						action = 0;
						CommonDialogs.ControlHintDialog.showControlHint(getContext(), ticket);
					} else {
						action = 0;
	                }
					break;

				case MotionEvent.ACTION_DOWN:
					move = false;
					value = (int)event.getX()+(int)event.getY();
	                if (action == 0) {
	                      action = 1;
					} else {
	                      action = 3;
	                }
	                break;

				case MotionEvent.ACTION_MOVE:
					int mValue = (int) event.getX() + (int) event.getY();
					if ((Math.abs(value - mValue)) > 50)
						move = true;

					if (action == 1 || action == 2)
						action = 2;
					else
						action = 3;
					break;

				case MotionEvent.ACTION_CANCEL:
					action = 0;
					break;

				default:
					action = 3;
	                break;
			}
			// Returning false leaves the event to the WebView, so its own touch handling still
			// runs.
			return false;
		}
	}
	
	/**
	 * Callback for counter ticks, comparing seconds since purchase with uptimeMinutes. With a
	 * 2-minute limit, 90 s gives min 1 and sec 30, shown as 01:30 (or 90 for IPSI), and a new tick
	 * is scheduled one second later. At 130 s the limit is passed: modes 1 and 3 freeze the
	 * display at 02:00 and schedule nothing more, mode 3 also animates, and mode 2 hides the
	 * counter.
	 */
	@Override
	public void onComplete() {
		if (!timeSynced) {
			stopTimer();
			return;
		}

		final Calendar targetDate = Calendar.getInstance();
		boolean show = uptimeShown;
		boolean kill = false;
		long time = 0;

		if (show) {
			// If the purchase timestamp cannot be parsed, time stays 0, so the counter shows zero
			// and keeps ticking.
			try {
				Calendar startDate = DateFormatter.parseCalendar(ticket.getPurchaseTimestamp());
				time = (targetDate.getTimeInMillis() - startDate.getTimeInMillis()) / 1000;
				kill = (time > 60 * uptimeMinutes);
				// after expiry the counter stays only in modes 1 and 3
				if (kill)
					show = (uptimeMode == 1 || uptimeMode == 3);
	        } catch (Exception e) {
	            kill = false;
	        }
		}

		if (show) {
			// Clears the previous timer before the next is created so only one is referenced at a
			// time.
			stopTimer();
			// Splits elapsed seconds into minutes and remainder. Negative parts, from a purchase
			// time ahead of the clock, are clamped to zero below.
			int sec = (int) time;
			int min = sec / 60;
			sec -= (min * 60);
			if(kill){
				min = uptimeMinutes;
				sec = 0;
			}
			// String update
			if (min < 0)
				min = 0;
			if (sec < 0)
				sec = 0;

			if(ticket.isIpsi()) {
	            setCountDownText((min*60 + sec) + "");
	        } else {
	            setCountDownText(AppSettings.formatIntPadded(min, 2)
	                    + ":" + AppSettings.formatIntPadded(sec, 2));
	        }

			if (!kill) {
				LogHelper.logInfo(getScreenName(), "startTimer");
				countDownTimer = new Timer("TicketCountDown");
				Calendar triggerDate = Calendar.getInstance();
				triggerDate.setTimeInMillis(triggerDate.getTimeInMillis() + 1 * 1000);
				countDownTask = new CountDownTask();
				countDownTask.setCallback(this);
				countDownTimer.schedule(countDownTask, triggerDate.getTime());

			} else {
				// Mode 3 plays in_animation on the frozen counter, provided the view and the
				// activity still exist.
				if(uptimeMode == 3) {
					if(countDownView!=null && getActivity()!=null)
						countDownView.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.in_animation));
				}

			}
		}
		else{
			stopTimer();
			// mode 2 hides the counter after expiry
			countDownView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * For each id from 00 to 99, removes the first span with id FELD_TICKET_<id> whose key is
	 * absent from values or maps to an empty string. Key 99 from a single unsplit field therefore
	 * keeps FELD_TICKET_99. Elements without an id attribute raise a NullPointerException that is
	 * swallowed, and the element is skipped. Without a visible barcode it also removes the first
	 * DIV_KONTROLLE div and IMG_BARCODE image; with one it removes the first FELD_UNGUELTIG span
	 * instead. The element is changed in place and returned.
	 */
	public final Element removeEmptyFields(Element  inputDoc, HashMap<String, String> values, boolean isBarcodeVisible) {
	    int cnt = 100;
	    for (int i = 0; i < cnt; i++) {

	        String s = AppSettings.formatIntPadded(i, 2);
	        String feldId = "FELD_TICKET_" + s;
            NodeList ndsList = inputDoc.getElementsByTagName("span");
	        for (int j = 0; j < ndsList.getLength(); j++) {
                Node childNode = ndsList.item(j);
	            try{
                    Node idAttr = childNode.getAttributes().getNamedItem("id");
	                if (idAttr.getNodeValue().compareTo(feldId) == 0) {
	                    // FELD_TICKET_ with empty value, need to delete
	                    if (!values.containsKey(s) || (values.get(s)).equals("")){
                            childNode.getParentNode().removeChild(childNode);
                            break;
                        }
	                }
                } catch(NullPointerException npe) {
                    // Ignore
                }
	        }
	    }

	    if (!isBarcodeVisible) {
            // remove the DIV_KONTROLLE
            NodeList divList = inputDoc.getElementsByTagName("div");
            for (int j = 0; j < divList.getLength(); j++) {
                Node childNode = divList.item(j);
                try {
                    Node idAttr = childNode.getAttributes().getNamedItem("id");
                    if (idAttr.getNodeValue().compareTo("DIV_KONTROLLE") == 0) {
                        childNode.getParentNode().removeChild(childNode);
                        break;
                    }
                } catch (NullPointerException npe) {
                    // Ignore
                }
            }
            // remove the IMG_BARCODE
            NodeList imgList = inputDoc.getElementsByTagName("img");
            for (int j = 0; j < imgList.getLength(); j++) {
                Node childNode = imgList.item(j);
                try {
                    Node idAttr = childNode.getAttributes().getNamedItem("id");
                    if (idAttr.getNodeValue().compareTo("IMG_BARCODE") == 0) {
                        childNode.getParentNode().removeChild(childNode);
                        break;
                    }
                } catch (NullPointerException npe) {
                    // Ignore
                }
            }
        } else {
            NodeList ndsList = inputDoc.getElementsByTagName("span");
            for (int j = 0; j < ndsList.getLength(); j++) {
                Node childNode = ndsList.item(j);
                try{
                    Node idAttr = childNode.getAttributes().getNamedItem("id");
                    if (idAttr.getNodeValue().compareTo("FELD_UNGUELTIG") == 0) {
                        childNode.getParentNode().removeChild(childNode);
                        break;
                    }
                } catch(NullPointerException npe) {
                    // Ignore
                }
            }
        }

	    return inputDoc;
	}
	
	@Override
	public String getScreenName() {
		return "TicketDetail";
	}

	/**
	 * Completion of the template download. Rendering continues when no error message is set or
	 * when the device is offline, using whatever template is stored; an empty template then shows
	 * the general error. The web view is made visible again because onActivityCreated hid it. An
	 * error reported while online shows the timeout dialog with the process name and message.
	 */
	@Override
	public void onProcessFinished(String result) {
		LogHelper.logInfo("TicketDetail", "onDataAvailable(" + result + ")");

        final String errorMessage = AppState.getErrorMessage();
        if (errorMessage.length() == 0 || !ConnectivityUtil.isOnline(getContext())) {
			final String html = loadTemplate();
			if (TextUtils.isEmpty(html)) {
				ErrorDialog.showGeneralError(getActivity());
			} else {
				findView(R.id.webView1).setVisibility(View.VISIBLE);
				renderTicket(html);
				if (hasBarcode && timeSynced) {
					refreshCountDown();
				}
			}
        } else {
			ErrorDialog.show(new ErrorDialogModel.ErrorDialogBuilder().setContext(getActivity()).setProcessName(result).setErrorMessage(errorMessage).setMessage(getString(R.string.msg_Timeout)).build());
		}
	}

	/**
	 * Lets a caller supply the ticket before onCreate, which then skips the database lookup.
	 */
	public void setTicket(final PurchasedSection ticket) {
		this.ticket = ticket;
	}
	
	public static PurchasedSection getTicket(final TicketDetailFragment instance) {
		return instance.ticket;
	}

	/**
	 * Result of the TimeCheckTask started in checkAutoTime. Failure colours the counter red.
	 * Success turns it black and starts counting only when no timer is already running.
	 */
	@Override
    public void onTimeSynced(boolean syncSucceded) {
        this.timeSynced = syncSucceded;
        if (!timeSynced)
            countDownView.setTextColor(Color.RED);
        else if (countDownTimer == null) {
			countDownView.setTextColor(Color.BLACK);
			refreshCountDown();
        }
    }
}
