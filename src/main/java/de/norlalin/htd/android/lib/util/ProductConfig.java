/*
 * Parses a tariff structure delivered as JSON into one process-wide instance, which the rest of
 * the app queries for products, screen lists, messages, terms and reference URLs. getInstance
 * creates that shared instance. When a tariff is stored in the database and nothing has loaded
 * yet, it also runs initFromPreferences, which looks up the active KVP id, fetches that tariff's
 * structure and passes it to load. load resets the tariff fields and then fills, in order, the six
 * dimension item vectors, the per-ts-item input settings, the illegal combinations, the screen
 * lists, word lists, top sellers, the addConfig section, terms and document references; it sets
 * loaded only when it reaches its end without an exception. Lookups such as getItem,
 * describeFilter, buildSelectionLabels and applyIllegalCombi treat a selection within a dimension
 * as a bit mask in which bit i stands for item i of that dimension.
 */
package de.norlalin.htd.android.lib.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import de.norlalin.htd.android.lib.AppContext;
import de.norlalin.htd.android.lib.client.dao.DocumentReference;
import de.norlalin.htd.android.lib.database.HandyTicketDatabase;
import de.norlalin.htd.android.lib.hsm.HsmEntry;
import de.norlalin.htd.android.lib.pauswahl.obj.PsaHit;
import de.norlalin.htd.android.lib.pauswahl.obj.Screen1;
import de.norlalin.htd.android.lib.pauswahl.obj.Ticket;
import de.norlalin.htd.android.lib.pauswahl.obj.TopSeller;
import de.norlalin.htd.android.lib.psa.PsaEntry;

/**
 * this class provides functionality around the tariff.
 */
public class ProductConfig {
  /**
   * Log tag passed to every LogHelper call in this class.
   */
  public static final String TAG = "de.norlalin.htd.android.lib.util.s";

  /**
   * Recorded only by the first getInstance call and never replaced afterwards; parseWordlists uses
   * it for database access, and getExisting reports no instance while it is still null.
   */
  public static Context appContext;
  /**
   * Shared instance created lazily by getInstance; initFromPreferences loads into this object
   * whichever object it is called on.
   */
  public static ProductConfig instance;

  /**
   * Static and overwritten by every load, with "" when the tariff has no ipsAssortmentId; reset
   * does not touch it.
   */
  public static String ipsAssortmentId = "";

  /**
   * Set by load from "registrationId", or "" when that key is absent; reset leaves it unchanged.
   */
  public String registrationId = "";

  /**
   * Becomes true only on the last statement of load; getInstance keeps trying to load until it is
   * true.
   */
  public boolean loaded = false;

  public de.norlalin.htd.android.lib.pauswahl.obj.Screen1 screen1 = null;
  /**
   * Items of the required "screen2" section, rebuilt on each load; getScreen2Items hands out a
   * copy.
   */
  public ArrayList<PsaHit> screen2Items = new ArrayList<PsaHit>(); // PsaHit
  /**
   * Filled only when the tariff has a "screenAbo" section; otherwise it stays the empty list that
   * reset puts here.
   */
  public ArrayList<PsaHit> screenAboItems = new ArrayList<PsaHit>(); // PsaHit
  /**
   * Keys 0 to 5 stand for the ts, area, time, user, comf and qual dimensions. Within each vector
   * an item's position equals its bit index in a dimension filter, so getItem(d, i) is the item
   * for bit 1 << i.
   */
  public HashMap<Integer, Vector<TicketProduct>> itemsByDimension = new HashMap<Integer, Vector<TicketProduct>>(); // contains all tariff items
  public List<TopSeller> topSellers = new ArrayList<TopSeller>();
  public HashMap<String, String> referenceUrls = new HashMap<String, String>();

  /**
   * Read from "id". It also prefixes the word-list table names and the default-location preference
   * key, so it must be set before parseWordlists and parseConfig run.
   */
  public int configId = 0; // tariffId
  public String name = ""; // tariffName
  public String version = ""; // tariffVersion
  /**
   * Entry i holds the number of items in dimension i, in the same order as the itemsByDimension
   * keys.
   */
  public int[] dimensionCounts = new int[6]; // n-entries per dimension

  /**
   * Equal to illegalCombis.length after a load; applyIllegalCombi loops up to this value.
   */
  public int illegalCombiCount;
  /**
   * One row per combination with six masks in dimension order; a dimension missing from the JSON
   * entry is stored as -1.
   */
  public long[][] illegalCombis = null; // illegal combination of param

  /**
   * One row per ts item; columns 0, 1 and 2 come from the "ort", "id" and "hst" objects of that
   * item's "from" parameters.
   */
  public String[][] fromLabels = null; // [n][3], labels of from - inputs
  /**
   * Same row and column layout as fromLabels, holding each input's word-list name.
   */
  public String[][] fromWordlists = null; // [n][3], wordlists of from - inputs

  /**
   * Ident word-list name per ts item, "" when the item's params have none.
   */
  public String[] identWordlists = null; // n
  /**
   * Same row and column layout as fromLabels, holding each input's integer behaviour.
   */
  public int[][] fromBehaviours = null; // from - inputs
  /**
   * Ident behaviour per ts item, 0 when absent.
   */
  public int[] identBehaviours = null; // ident - behaviour
  /**
   * Integer read from addConfig "functions"; getFunctionsValue and getFunctionsCount both return
   * it.
   */
  public int functions = 0; // additional functions

  /**
   * Required addConfig string; parseConfig fails when it is missing.
   */
  public String textBeforeBuyFromInfo = null;

  /**
   * Index 0 holds the "ausk" options and index 1 the "kauf" options; the array stays null when
   * addConfig "psa" is null.
   */
  public PsaEntry[] psaEntries = null; // preselection mode - display options

  /**
   * One entry per element of addConfig "vba", left null when that array is empty.
   */
  public de.norlalin.htd.android.lib.vba.DisplayOptions[] vbaEntries = null; // vba mode - display options

  /**
   * One entry per element of addConfig "hstmon", left null when that array is empty.
   */
  public HsmEntry[] hsmEntries = null; // hsm mode - display options
  // titles
  public String[][] paramTitles = null; // [n][12], parameter titles required for the ticket message
                                                            // labeling

  public InfoEntry infoEntry = null; // Informationseintrag
  /**
   * Keyed by message id; replaced as a whole by each parseConfig call.
   */
  public HashMap<Integer, Message> messages = new HashMap<Integer, Message>();
  /**
   * Stays at 1 unless the tariff gives "defaultAGB". parseScreenItems uses it for items without
   * their own "agb", so load reads it before the screens are parsed.
   */
  public int defaultAgb = 1;

  /**
   * Keyed by Agb id and filled by parseAgbs through put, so an id that appears again replaces the
   * earlier entry.
   */
  public HashMap<Integer, Agb> agbs = new HashMap<Integer, Agb>();

  /**
   * Built by parseDocumentReferences, with at most one reference per type.
   */
  public Collection<DocumentReference> documentReferences = new Vector<DocumentReference>();

  /**
   * Every field starts at its declared default; nothing is parsed until load runs.
   */
  public ProductConfig() {
    // empty
  }

  /**
   * returns the ProductConfig instance; the config will be loaded if it has not jet been loaded.
   * 
   * @param context
   * @return the ProductConfig instance
   */
  public static ProductConfig getInstance(Context context) {
    // Same as calling the two-argument form with forceLoading set to true.
    return ProductConfig.getInstance(context, true);
  }

  /**
   * returns the instance of the ProductConfig.
   * 
   * @param context
   * @param forceLoading
   * @return the ProductConfig.
   */
  public static ProductConfig getInstance(Context context, boolean forceLoading) {
    // Only the first call creates the instance and records the context; later calls keep the first
    // context.
    if (instance == null) {
      instance = new ProductConfig();
      appContext = context;
    }

    // try to load the tariff if it has never been loaded before, but a tariff is stored in the
    // Database
    if (forceLoading && !instance.loaded
        && HandyTicketDatabase.getInstance(context).countTarife() > 0) {
      // Runs only when forceLoading is set, nothing has loaded yet and the database holds at least
      // one tariff. The result replaces loaded, so a failed attempt leaves it false and the next
      // call tries again.
      instance.loaded = instance.initFromPreferences(context);
    }
    return instance;
  }

  /**
   * Never creates or loads anything; it returns null until getInstance has recorded a context, and
   * after that it returns the instance whether or not it is loaded.
   */
  public static ProductConfig getExisting() {
    if (appContext == null) {
      return null;
    }
    return instance;
  }

  /**
   * The tariff's registration notice shown once on the product list; "" when it has none.
   */
  public String getRegistrationId() {
    return this.registrationId;
  }

  /**
   *
   * @return the ips assortment id
   */
  public static String getIpsAssortmentId() {
    return ProductConfig.ipsAssortmentId;
  }

  /**
   * Reads the reference urls of the first language entry.
   *
   * references / lang / ref
   *
   * @param references
   *          JSONObject
   */
  public final void parseLangReferences(final JSONObject references) {
    // Only the first element of "lang" is read, whatever its name. A type that appears twice keeps
    // the later URL, and a JSONException stops the loop while keeping the URLs already stored.
    try {
      final JSONArray lang = references.getJSONArray("lang");

      if ((lang != null) && (lang.length() > 0)) {
        final JSONObject lan = lang.getJSONObject(0);
        final JSONArray refs = lan.getJSONArray("ref");
        if ((refs != null) && (refs.length() > 0)) {
          for (int i = 0; i < refs.length(); i++) {
            final JSONObject s = refs.getJSONObject(i);
            final String referenceType = s.getString("type");
            final String referenceUrl = s.getString("url");
            this.referenceUrls.put(referenceType, referenceUrl);
          }
        }
      }
    } catch (final JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * resets the product config object.
   */
  public final void reset() {
    // Clears the parsed tariff data before a new load. loaded, defaultAgb, registrationId,
    // messages, agbs, topSellers, infoEntry and documentReferences keep their values here; load's
    // later steps set them again.
    this.screen1 = null;
    this.screen2Items = new ArrayList<PsaHit>(); // PsaHit
    this.screenAboItems = new ArrayList<PsaHit>(); // PsaHit
    this.itemsByDimension = new HashMap<Integer, Vector<TicketProduct>>(); // contains all tariff items
    this.dimensionCounts = new int[6]; // n-entries per dimension
    this.configId = 0; // tariffId
    this.name = ""; // tariffName
    this.version = ""; // tariffVersion
    this.illegalCombiCount = 0;
    this.illegalCombis = null; // illegal combination of param
    this.fromLabels = null; // [n][3], labels of from - inputs
    this.fromWordlists = null; // [n][3], wordlists of from - inputs
    this.identWordlists = null; // n
    this.fromBehaviours = null; // from - inputs
    this.identBehaviours = null; // ident - behaviour
    this.functions = 0; // additional functions
    this.textBeforeBuyFromInfo = null;
    this.psaEntries = null; // preselection mode - display options
    this.vbaEntries = null; // vba mode - display options
    this.hsmEntries = null; // hsm mode - display options
    // titles
    this.paramTitles = null; // [n][12], parameter titles required for the ticket message
                                                              // labeling
    this.referenceUrls = new HashMap<String, String>();
  }

  /**
   * Parses the display options of the preselection mode (ausk and kauf).
   * 
   */
  public final void parsePsa(final JSONObject addConfig) {
    try {
      // notfall psa Eintrag bei Verkauf ueber Preselektion
      final String psadata = addConfig.getString("psa");
      // The entry is first read in string form, so a JSON null (string form "null") skips the
      // block and leaves psaEntries as reset left it.
      if (psadata.compareTo("null") != 0) {
        final JSONObject psa = addConfig.getJSONObject("psa");
        // Both "ausk" and "kauf" are required. If a key inside "kauf" is missing, the
        // JSONException leaves index 0 filled and index 1 null.
        this.psaEntries = new PsaEntry[2];

        // ausk

        // get the item titles
        final JSONObject ausk = psa.getJSONObject("ausk");
        final String titleFrom = ausk.getString("titlefrom");
        final String titleTo = ausk.getString("titleto");

        // get item label and identifier wordlist from one item
        final String label = ausk.getString("label");
        final String wordlist = ausk.getString("wordlist");
        final int fromTo = ausk.getInt("fromto");
        final String titleResult = ausk.getString("titleresult");
        final int interfaceOptions = ausk.getInt("behaviour");
        this.psaEntries[0] =
            new de.norlalin.htd.android.lib.psa.PsaEntry(titleFrom, titleTo, label, interfaceOptions, wordlist,
                fromTo, titleResult);

        // kauf
        final JSONObject kauf = psa.getJSONObject("kauf");
        final String titleFrom_kauf = kauf.getString("titlefrom");
        final String titleTo_kauf = kauf.getString("titleto");

        // get item label and identifier wordlist from one item
        final String label_kauf = kauf.getString("label");
        final String wordlist_kauf = kauf.getString("wordlist");
        final int fromTo_kauf = kauf.getInt("fromto");
        final String titleResult_kauf = kauf.getString("titleresult");
        final int interfaceOptions_kauf = kauf.getInt("behaviour");

        this.psaEntries[1] =
            new de.norlalin.htd.android.lib.psa.PsaEntry(titleFrom_kauf, titleTo_kauf, label_kauf,
                interfaceOptions_kauf, wordlist_kauf, fromTo_kauf, titleResult_kauf);
      }

    } catch (final Throwable error) {
      // The original throwable is passed on unchanged, so a JSONException still reaches the
      // JSONException handler in load.
      throw rethrowUnchecked(error);
    }
  }

  /**
   * Parses the display options of the hstmon mode.
   * 
   */
  public final void parseHstmon(final JSONObject addConfig) {
    try {

      // "hstmon" must be present as an array, or a JSONException is thrown; an empty array leaves
      // hsmEntries null.
      final JSONArray hstmonData = addConfig.getJSONArray("hstmon");

      if (hstmonData.length() > 0) {
        this.hsmEntries = new HsmEntry[hstmonData.length()];

        for (int i = 0; i < hstmonData.length(); i++) {
          final JSONObject hstmonEntry = hstmonData.getJSONObject(i);

          this.hsmEntries[i] =
              new de.norlalin.htd.android.lib.hsm.HsmEntry(hstmonEntry.getInt("pv"), hstmonEntry.getInt("type"),
                  hstmonEntry.getString("labelEF1"), hstmonEntry.getString("labelEF2"));
        }
      }
    } catch (final Throwable error) {
      throw rethrowUnchecked(error);
    }
  }

  /**
   * Parses the info entry.
   * 
   */
  public final void parseInfoEintrag(final JSONObject addConfig) {
    try {
      // Cleared first so that a null "infoEintrag" leaves no entry from an earlier tariff;
      // getInfoEntry then supplies an empty one.
      this.infoEntry = null;
      final String infoData = addConfig.getString("infoEintrag");

      if (infoData.compareTo("null") != 0) {
        final JSONObject iEntry = addConfig.getJSONObject("infoEintrag");

        this.infoEntry = new InfoEntry(iEntry.getBoolean("insert"), iEntry.getString("name"), iEntry.getString("link"));
      }

    } catch (final Throwable error) {
      throw rethrowUnchecked(error);
    }
  }

  /**
   * Parses the display options of the vba mode.
   * 
   */
  public final void parseVba(final JSONObject addConfig) {
    try {

      // "vba" must be present as an array. Each element needs all seven keys, or parsing stops
      // with a JSONException.
      final JSONArray vbaData = addConfig.getJSONArray("vba");

      if (vbaData.length() > 0) {
        this.vbaEntries = new de.norlalin.htd.android.lib.vba.DisplayOptions[vbaData.length()];

        for (int i = 0; i < vbaData.length(); i++) {
          final JSONObject vbaEntry = vbaData.getJSONObject(i);

          this.vbaEntries[i] =
              new de.norlalin.htd.android.lib.vba.DisplayOptions(vbaEntry.getInt("pv"), vbaEntry.getInt("type"),
                  vbaEntry.getString("labelEF1"), vbaEntry.getString("labelEF2"), vbaEntry.getString("labelRbHst"),
                  vbaEntry.getString("labelRbAdr"), vbaEntry.getString("labelRbPoi"));

        }
      }

    } catch (final Throwable error) {
      throw rethrowUnchecked(error);
    }
  }

  /**
   * Parses the addConfig section of the tariff structure.
   * 
   * Sets the functions, the textBeforeBuyFromInfo, the display options and the messages.
   * 
   * @param addConfig
   */
  public final void parseConfig(final JSONObject addConfig) {
    try {

      // Both of these keys are required; a missing one stops parseConfig before any display
      // options are parsed.
      this.functions = addConfig.getInt("functions");
      this.textBeforeBuyFromInfo = addConfig.getString("textBeforeBuyFromInfo");

      // Each parser reads its own key of addConfig, and a failure in one stops the ones after it.
      // Messages come last, so a broken psa or vba section also leaves the messages from the
      // previous tariff in place.
      this.parsePsa(addConfig);
      this.parseVba(addConfig);
      this.parseHstmon(addConfig);
      this.parseInfoEintrag(addConfig);

      // Relies on configId already holding this tariff's id, which load sets before it calls
      // parseConfig.
      this.saveDefaultLocation(addConfig);

      // Receives the whole addConfig object together with the key of its section; the result is
      // not stored here.
      DirectPaymentList.fromJson(addConfig, "directPayment");
      
      // Replaces the whole map, so messages of an earlier tariff do not carry over.
      this.messages = this.parseMessages(addConfig);

    } catch (final Throwable error) {
      throw rethrowUnchecked(error);
    }
  }

  /**
   * Builds a fresh map keyed by message id. A missing "messages" key or a broken entry ends
   * parsing quietly and returns the entries read so far; when an id appears twice, the later
   * message wins.
   */
  public final HashMap<Integer, Message> parseMessages(final JSONObject addConfig) {
    final HashMap<Integer, Message> result = new HashMap<Integer, Message>();

    try {

      final String messagesData = addConfig.getString("messages");

      if (messagesData.compareTo("null") != 0) {
        // A non-null "messages" value must be an object holding a "message" array.
        final JSONArray messagesJson = addConfig.getJSONObject("messages").getJSONArray("message");

        for (int i = 0; i < messagesJson.length(); i++) {
          final JSONObject messageObject = messagesJson.getJSONObject(i);

          final Message message = Message.fromJson(messageObject);

          result.put(message.getId(), message);

        }
      }
    } catch (final JSONException e) {

    }
    return result;
  }

  public String getTextBeforeBuyFromInfo() {
    return this.textBeforeBuyFromInfo;
  }

  public boolean isLoaded() {
    return this.loaded;
  }

  public de.norlalin.htd.android.lib.vba.DisplayOptions[] getVbaEntries() {
    return this.vbaEntries;
  }

  public int getFunctionsValue() {
    return this.functions;
  }

  /**
   * Parses the given tariff structure (JSON) and fills this config with it.
   * 
   * @param jsonTariffStructure
   */
  public void load(final String jsonTariffStructure) {

    // Only JSONException is handled here, and that includes one passed on by the nested parsers
    // through rethrowUnchecked. Any other throwable propagates, and in both cases loaded stays
    // false.
    try {
      JSONObject jObject = null;

      // Parsing the whole text first means malformed JSON fails before reset has touched any
      // field.
      jObject = new JSONObject(jsonTariffStructure);

      // After the reset, the six section lengths become dimensionCounts. Every one of "ts",
      // "area", "time", "user", "comf" and "qual" must carry an "item" array, even if it is empty.
      this.reset();

      // parse dimension entrys
      this.dimensionCounts[0] = jObject.getJSONObject("ts").getJSONArray("item").length();
      this.dimensionCounts[1] = jObject.getJSONObject("area").getJSONArray("item").length();
      this.dimensionCounts[2] = jObject.getJSONObject("time").getJSONArray("item").length();
      this.dimensionCounts[3] = jObject.getJSONObject("user").getJSONArray("item").length();
      this.dimensionCounts[4] = jObject.getJSONObject("comf").getJSONArray("item").length();
      this.dimensionCounts[5] = jObject.getJSONObject("qual").getJSONArray("item").length();

      // parse header data
      this.configId = jObject.getInt("id");
      this.name = jObject.getString("name");
      this.version = jObject.getString("version");
      this.defaultAgb = JsonUtils.getIntOr(jObject, "defaultAGB", 1);
      ProductConfig.ipsAssortmentId = JsonUtils.getStringOr(jObject, "ipsAssortmentId", "");
      this.registrationId = JsonUtils.getStringOr(jObject, "registrationId", "");

      // init arrays
      this.fromLabels = new String[this.dimensionCounts[0]][3];
      // Like fromLabels, these per-input arrays have one row per ts item and three columns for the
      // ort, id and hst inputs.
      this.fromBehaviours = new int[this.dimensionCounts[0]][3];
      this.fromWordlists = new String[this.dimensionCounts[0]][3];

      // Each row gets twelve titles inside the loop; the row index is the ts item position.
      this.paramTitles = new String[this.dimensionCounts[0]][];
      this.identWordlists = new String[this.dimensionCounts[0]];
      this.identBehaviours = new int[this.dimensionCounts[0]];

      // parse dimension arrays
      JSONArray jArray = null;
      JSONObject jTmpObj = null;
      Vector<TicketProduct> allTsItems = new Vector<TicketProduct>(this.dimensionCounts[0]);
      // parse tables
      jArray = jObject.getJSONObject("ts").getJSONArray("item");

      // Position i becomes the TicketProduct index and therefore its bit position in ts filters.
      for (int i = 0; i < this.dimensionCounts[0]; i++) {
        jTmpObj = jArray.getJSONObject(i);

        final String _name = jTmpObj.getString("name");
        final String _tv = jTmpObj.getString("tv");
        final int _variant = jTmpObj.getInt("pv");

        // A dimension missing from the item is passed as -1.
        final long _tsDimArea = JsonUtils.getLongOr(jTmpObj, "area", -1);
        final long _tsDimTime = JsonUtils.getLongOr(jTmpObj, "time", -1);
        final long _tsDimUser = JsonUtils.getLongOr(jTmpObj, "user", -1);
        final long _tsDimComf = JsonUtils.getLongOr(jTmpObj, "comf", -1);
        final long _tsDimQual = JsonUtils.getLongOr(jTmpObj, "qual", -1);

        // A "tarifbestimmungen" object without "url", or one that is not an object, falls back to
        // "".
        String dtbURL = "";
        if (jTmpObj.has("tarifbestimmungen")) {
          try {
            dtbURL = jTmpObj.getJSONObject("tarifbestimmungen").getString("url");
          } catch (final JSONException e) {
            dtbURL = "";
          }
        }

        String icon = "";
        if (jTmpObj.has("icon")) {
          icon = jTmpObj.getString("icon");
        }

        String color = "";
        if (jTmpObj.has("color")) {
          color = jTmpObj.getString("color");
        }

        // Uses the ts form of TicketProduct, which also takes the tv string, the pv variant and
        // the terms URL.
        final TicketProduct t =
            new TicketProduct(i, _name, _tv, _variant, _tsDimArea, _tsDimTime, _tsDimUser, _tsDimComf, _tsDimQual,
                dtbURL, icon, color);

        // get param titles (in order to display and packedID)

        final JSONObject params = jTmpObj.getJSONObject("params");
        // Slots 0 to 11 are ts, area, time, user, comf, qual, vfd, from, to, zone, ident and
        // route, each with its own default when the title is missing.
        this.paramTitles[i] = new String[12];
        this.paramTitles[i][0] = JsonUtils.getNestedString(params, "ts", "title", "missing default");
        this.paramTitles[i][1] = JsonUtils.getNestedString(params, "area", "title", "missing default");
        this.paramTitles[i][2] = JsonUtils.getNestedString(params, "time", "title", "missing default");
        this.paramTitles[i][3] = JsonUtils.getNestedString(params, "user", "title", "Nutzer");
        this.paramTitles[i][4] = JsonUtils.getNestedString(params, "comf", "title", "Komfort");
        this.paramTitles[i][5] = JsonUtils.getNestedString(params, "qual", "title", "Qualität");
        this.paramTitles[i][6] = JsonUtils.getNestedString(params, "vfd", "title", "Gültig ab");
        this.paramTitles[i][7] = JsonUtils.getNestedString(params, "from", "title", "missing default");
        this.paramTitles[i][8] = JsonUtils.getNestedString(params, "to", "title", "missing default");
        this.paramTitles[i][9] = JsonUtils.getNestedString(params, "zone", "title", "missing default");
        this.paramTitles[i][10] = JsonUtils.getNestedString(params, "ident", "title", "Identifikator");
        this.paramTitles[i][11] = JsonUtils.getNestedString(params, "route", "title", "Route über");
        // parse from (label and wordlist)
        final JSONObject from = params.getJSONObject("from");
        // "params" and its "from" object with "ort", "id" and "hst" are all required for every ts
        // item; only ident is optional.
        this.fromLabels[i][0] = from.getJSONObject("ort").getString("label");
        this.fromBehaviours[i][0] = from.getJSONObject("ort").getInt("behaviour");
        this.fromWordlists[i][0] = from.getJSONObject("ort").getString("wordlist");
        this.fromLabels[i][1] = from.getJSONObject("id").getString("label");
        this.fromBehaviours[i][1] = from.getJSONObject("id").getInt("behaviour");
        this.fromWordlists[i][1] = from.getJSONObject("id").getString("wordlist");
        this.fromLabels[i][2] = from.getJSONObject("hst").getString("label");
        this.fromBehaviours[i][2] = from.getJSONObject("hst").getInt("behaviour");
        this.fromWordlists[i][2] = from.getJSONObject("hst").getString("wordlist");

        // parse ident (behaviour and wordlist)
        this.identBehaviours[i] = JsonUtils.getNestedInt(params, "ident", "behaviour", 0);
        this.identWordlists[i] = JsonUtils.getNestedString(params, "ident", "wordlist", "");

        allTsItems.add(t);
      }
      // Each dimension vector is stored only after its whole loop has succeeded.
      this.itemsByDimension.put(new Integer(0), allTsItems);

      final Vector<TicketProduct> allAreaItems = new Vector<TicketProduct>(this.dimensionCounts[1]);
      jArray = jObject.getJSONObject("area").getJSONArray("item");
      // Area items carry the other five dimensions as masks (-1 when absent), along with fromto,
      // zone, route and use flags (0 when absent) and two list strings ("" when absent).
      for (int i = 0; i < this.dimensionCounts[1]; i++) {
        jTmpObj = jArray.getJSONObject(i);
        final String aName = jTmpObj.getString("name");

        final long aTs = JsonUtils.getLongOr(jTmpObj, "ts", -1);
        final long aTime = JsonUtils.getLongOr(jTmpObj, "time", -1);
        final long aUser = JsonUtils.getLongOr(jTmpObj, "user", -1);
        final long aComf = JsonUtils.getLongOr(jTmpObj, "comf", -1);
        final long aQual = JsonUtils.getLongOr(jTmpObj, "qual", -1);

        final int aFromTo = JsonUtils.getIntOr(jTmpObj, "fromto", 0);
        final int aZone = JsonUtils.getIntOr(jTmpObj, "zone", 0);
        final int aRoute = JsonUtils.getIntOr(jTmpObj, "route", 0);

        final int aUse = JsonUtils.getIntOr(jTmpObj, "use", 0);

        final String aOrtList = JsonUtils.getStringOr(jTmpObj, "ortlist", "");
        final String aZoneList = JsonUtils.getStringOr(jTmpObj, "zonelist", "");

        String icon = "";
        if (jTmpObj.has("icon")) {
          icon = jTmpObj.getString("icon");
        }

        String color = "";
        if (jTmpObj.has("color")) {
          color = jTmpObj.getString("color");
        }

        // Uses the area form of TicketProduct, which takes the extra area settings after the five
        // masks.
        final TicketProduct t =
            new TicketProduct(i, aName, aTs, aTime, aUser, aComf, aQual, aFromTo, aZone, aRoute, aUse, aOrtList,
                aZoneList, icon, color);
        allAreaItems.add(t);
      }
      this.itemsByDimension.put(new Integer(1), allAreaItems);

      final Vector<TicketProduct> allTimeItems = new Vector<TicketProduct>(this.dimensionCounts[2]);
      jArray = jObject.getJSONObject("time").getJSONArray("item");
      for (int i = 0; i < this.dimensionCounts[2]; i++) {
        jTmpObj = jArray.getJSONObject(i);
        final String tName = jTmpObj.getString("name");
        final long tTs = JsonUtils.getLongOr(jTmpObj, "ts", -1);
        final long tArea = JsonUtils.getLongOr(jTmpObj, "area", -1);
        final long tUser = JsonUtils.getLongOr(jTmpObj, "user", -1);
        final long tComf = JsonUtils.getLongOr(jTmpObj, "comf", -1);
        final long tQual = JsonUtils.getLongOr(jTmpObj, "qual", -1);

        // "multiple" is required for each time item, while "needvfd" defaults to 0;
        // getDefaultValue reads the stored needvfd value back.
        final boolean multiple = jTmpObj.getBoolean("multiple");
        final int needsVfd = JsonUtils.getIntOr(jTmpObj, "needvfd", 0);

        String icon = "";
        if (jTmpObj.has("icon")) {
          icon = jTmpObj.getString("icon");
        }

        String color = "";
        if (jTmpObj.has("color")) {
          color = jTmpObj.getString("color");
        }

        // Uses the time form of TicketProduct, which takes null in the slot after needsVfd.
        final TicketProduct t =
            new TicketProduct(i, tName, tTs, tArea, tUser, tComf, tQual, multiple, needsVfd, null, icon, color);

        allTimeItems.add(t);
      }
      this.itemsByDimension.put(new Integer(2), allTimeItems);

      final Vector<TicketProduct> allUserItems = new Vector<TicketProduct>(this.dimensionCounts[3]);
      jArray = jObject.getJSONObject("user").getJSONArray("item");
      for (int i = 0; i < this.dimensionCounts[3]; i++) {
        jTmpObj = jArray.getJSONObject(i);
        final String uName = jTmpObj.getString("name");
        // "ifmulti" falls back to the item's own name, so both names are always set.
        final String uName2 = JsonUtils.getStringOr(jTmpObj, "ifmulti", uName);
        final long uTs = JsonUtils.getLongOr(jTmpObj, "ts", -1);
        final long uArea = JsonUtils.getLongOr(jTmpObj, "area", -1);
        final long uTime = JsonUtils.getLongOr(jTmpObj, "time", -1);
        final long uComf = JsonUtils.getLongOr(jTmpObj, "comf", -1);
        final long uQual = JsonUtils.getLongOr(jTmpObj, "qual", -1);

        String icon = "";
        if (jTmpObj.has("icon")) {
          icon = jTmpObj.getString("icon");
        }

        String color = "";
        if (jTmpObj.has("color")) {
          color = jTmpObj.getString("color");
        }

        // Uses the user form of TicketProduct with both names.
        final TicketProduct t = new TicketProduct(i, uName, uName2, uTs, uArea, uTime, uComf, uQual, icon, color);
        allUserItems.add(t);
      }
      this.itemsByDimension.put(new Integer(3), allUserItems);

      final Vector<TicketProduct> allComfItems = new Vector<TicketProduct>(this.dimensionCounts[4]);
      jArray = jObject.getJSONObject("comf").getJSONArray("item");
      for (int i = 0; i < this.dimensionCounts[4]; i++) {
        jTmpObj = jArray.getJSONObject(i);
        final String cName = jTmpObj.getString("name");
        final long cTs = JsonUtils.getLongOr(jTmpObj, "ts", -1);
        final long cArea = JsonUtils.getLongOr(jTmpObj, "area", -1);
        final long cTime = JsonUtils.getLongOr(jTmpObj, "time", -1);
        final long cUser = JsonUtils.getLongOr(jTmpObj, "user", -1);
        final long cQual = JsonUtils.getLongOr(jTmpObj, "qual", -1);
        // "default" is required for each comf item.
        final boolean isDefault = jTmpObj.getBoolean("default");

        String icon = "";
        if (jTmpObj.has("icon")) {
          icon = jTmpObj.getString("icon");
        }

        String color = "";
        if (jTmpObj.has("color")) {
          color = jTmpObj.getString("color");
        }

        final TicketProduct t = new TicketProduct(i, cName, isDefault, cTs, cArea, cTime, cUser, cQual, icon, color);
        allComfItems.add(t);
      }
      this.itemsByDimension.put(new Integer(4), allComfItems);

      final Vector<TicketProduct> allQualItems = new Vector<TicketProduct>(this.dimensionCounts[5]);
      jArray = jObject.getJSONObject("qual").getJSONArray("item");
      for (int i = 0; i < this.dimensionCounts[5]; i++) {
        jTmpObj = jArray.getJSONObject(i);
        final String qName = jTmpObj.getString("name");
        final long qTs = JsonUtils.getLongOr(jTmpObj, "ts", -1);
        final long qArea = JsonUtils.getLongOr(jTmpObj, "area", -1);
        final long qTime = JsonUtils.getLongOr(jTmpObj, "time", -1);
        final long qUser = JsonUtils.getLongOr(jTmpObj, "user", -1);
        final long qComf = JsonUtils.getLongOr(jTmpObj, "comf", -1);

        String icon = "";
        if (jTmpObj.has("icon")) {
          icon = jTmpObj.getString("icon");
        }

        String color = "";
        if (jTmpObj.has("color")) {
          color = jTmpObj.getString("color");
        }
        // Uses the qual form of TicketProduct, which takes the five other dimension masks.
        final TicketProduct t = new TicketProduct(i, qName, qTs, qArea, qTime, qUser, qComf, icon, color);
        allQualItems.add(t);
      }
      this.itemsByDimension.put(new Integer(5), allQualItems);

      // parse illegal combinations

      jArray = jObject.getJSONObject("illegal").getJSONArray("combi");
      // "illegal" with its "combi" array is required; an empty array gives zero combinations.
      this.illegalCombiCount = jArray.length();
      this.illegalCombis = new long[this.illegalCombiCount][6];
      for (int i = 0; i < this.illegalCombiCount; i++) {
        jTmpObj = jArray.getJSONObject(i);
        this.illegalCombis[i][0] = JsonUtils.getLongOr(jTmpObj, "ts", -1);
        this.illegalCombis[i][1] = JsonUtils.getLongOr(jTmpObj, "area", -1);
        this.illegalCombis[i][2] = JsonUtils.getLongOr(jTmpObj, "time", -1);
        this.illegalCombis[i][3] = JsonUtils.getLongOr(jTmpObj, "user", -1);
        this.illegalCombis[i][4] = JsonUtils.getLongOr(jTmpObj, "comf", -1);
        this.illegalCombis[i][5] = JsonUtils.getLongOr(jTmpObj, "qual", -1);
      }

      // From here on the sections are parsed by the helper methods. Each throws on a missing
      // required section except parseAgbs and parseDocumentReferences, which swallow JSON errors,
      // and the optional "screenAbo".
      this.parseScreen1(jObject);

      // parse screen 2
      this.screen2Items = this.parseScreenItems(jObject, "screen2");

      // Without a "screenAbo" section, screenAboItems keeps the empty list set by reset.
      if (jObject.has("screenAbo")) {
        this.screenAboItems = this.parseScreenItems(jObject, "screenAbo");
      }

      // parse wordlists (for ort and perm)

      this.parseWordlists(jObject);

      // parse topseller (most important purchased tickets)

      this.parseTopSellers(jObject);

      // parse addConfig dara
      this.parseConfig(jObject.getJSONObject("addConfig"));

      // Needs to run after the screen parsing only for defaultAgb, which was read earlier; the ids
      // parsed here are looked up later through getAgb.
      this.parseAgbs(jObject);

      this.parseDocumentReferences(jObject);

      // "references" is required here, unlike in parseDocumentReferences, so a tariff without it
      // fails to load.
      this.parseLangReferences(jObject.getJSONObject("references"));

      // Reached only when every earlier step finished without an exception.
      this.loaded = true;

    } catch (final JSONException e) {
      // The error is logged and the method returns normally, so callers have to check loaded.
      LogHelper.logError(TAG, e.getMessage());
      e.printStackTrace();
    }
  }

  /**
   * parse wordlists for perm and ort.
   * 
   * @param jObject
   */
  public final void parseWordlists(final JSONObject jObject) {
    // "wordlists" with its "wordlist" array is required, and the method needs appContext to have
    // been recorded by getInstance.
    try {
      final JSONArray wordlistsArray = jObject.getJSONObject("wordlists").getJSONArray("wordlist");

      for (int i = 0; i < wordlistsArray.length(); i++) {
        final JSONObject list = wordlistsArray.getJSONObject(i);
        final String listName = list.getString("name");

        // check if the list is already there - if so, we do not have to parse it
        final boolean contains =
            HandyTicketDatabase.getInstance(ProductConfig.appContext).getWortlist(this.configId, listName) != null;
        // A list already stored under this configId and name is skipped, so loading the same
        // tariff again does not refill its table.
        if (!contains) {
          // create a DB-Table and add it to the list of tables

          HandyTicketDatabase.getInstance(ProductConfig.appContext).createWortlistTable(this.configId + listName);

          // fill the list with values
          final Vector<String> allMyElements = new Vector<String>();

          final JSONArray listArray = list.getJSONArray("item");

          for (int j = 0; j < listArray.length(); j++) {
            // Items are taken in JSON order and stored as strings.
            allMyElements.add(listArray.getString(j));
          }

          // store added list in the database
          HandyTicketDatabase.getInstance(ProductConfig.appContext)
              .storeWortlistEntries(this.configId + listName, allMyElements);
        }
      }
    } catch (final Throwable error) {
      throw rethrowUnchecked(error);
    }
  }

  public final void parseTopSellers(final JSONObject tariffObject) {
    try {
      // Cleared first so that a null "topseller" leaves an empty list; the "topseller" key itself
      // must exist.
      this.topSellers.clear();

      if (tariffObject.getString("topseller").compareTo("null") != 0) {
        final JSONObject top = tariffObject.getJSONObject("topseller");
        final JSONArray topArray = top.getJSONArray("item");

        for (int i = 0; i < topArray.length(); i++) {
          // The index passed is the position in the JSON array. Sellers with an empty name are
          // dropped below, so the indices of the kept sellers can have gaps.
          final TopSeller seller = TopSeller.fromJson(i, topArray.getJSONObject(i));
          LogHelper.logDebug(TAG, seller.toString());
          if (StringUtils.isNotEmpty(seller.getName())) {
            this.topSellers.add(seller);
          }
        }
      }
    } catch (final Throwable error) {
      throw rethrowUnchecked(error);
    }

  }

  public final void parseDocumentReferences(final JSONObject tariffObject) {
    LogHelper.logInfo(TAG, "parseDocumentReferences - start");
    final HashMap<String, DocumentReference> references = new HashMap<String, DocumentReference>();
    // The device language, such as "en", decides which entries may replace the German ones.
    final String languageCode = Locale.getDefault().getLanguage();
    try {
      final JSONObject referencesObject = tariffObject.getJSONObject("references");
      final JSONArray referencesArray = referencesObject.getJSONArray("lang");
      boolean localeExists = false;
      // read in the german document references
      for (int i = 0; i < referencesArray.length(); i++) {
        // The first pass stores every German reference by type and notes whether an entry for the
        // device language exists.
        final JSONObject refObject = referencesArray.getJSONObject(i);
        final String language = refObject.getString("name");

        if (language.equalsIgnoreCase(languageCode)) {
          localeExists = true;
        }

        if (language.equalsIgnoreCase("de")) {
          final JSONArray jArray = refObject.getJSONArray("ref");
          for (int j = 0; j < jArray.length(); j++) {
            final JSONObject jTmpObj = jArray.getJSONObject(j);
            final String type = jTmpObj.getString("type");
            final String url = jTmpObj.getString("url");
            final DocumentReference reference = new DocumentReference(type, url, "", "");
            references.put(type, reference);
          }
        }
      }
      // references of the device language replace the german ones
      if (localeExists && !languageCode.equalsIgnoreCase("de")) {
        // The second pass runs only for a device language other than German that appears in the
        // list. It overwrites references by type, so a type with no entry in that language keeps
        // its German URL; for example, German agb and privacy with English agb gives English agb
        // and German privacy.
        for (int i = 0; i < referencesArray.length(); i++) {
          final JSONObject refObject = referencesArray.getJSONObject(i);
          final String language = refObject.getString("name");

          if (language.equalsIgnoreCase(languageCode)) {
            final JSONArray jArray = refObject.getJSONArray("ref");
            for (int j = 0; j < jArray.length(); j++) {
              final JSONObject jTmpObj = jArray.getJSONObject(j);
              final String type = jTmpObj.getString("type");
              final String url = jTmpObj.getString("url");
              final DocumentReference reference = new DocumentReference(type, url, "", "");
              references.put(type, reference);
            }
          }
        }
      }
      // Copied into a new Vector in HashMap key order, so the order of the references is not
      // fixed.
      final Set<String> keys = references.keySet();
      this.documentReferences = new Vector<DocumentReference>();
      final Iterator<String> iterator = keys.iterator();
      while (iterator.hasNext()) {
        this.documentReferences.add(references.get(iterator.next()));
      }
    } catch (final JSONException e) {
    }
    // On a JSONException this line is still reached, and documentReferences keeps its previous
    // collection.
    LogHelper.logInfo(TAG, "parseDocumentReferences - done");
  }

  public final void parseAgbs(final JSONObject object) {
    LogHelper.logDebug(TAG, "parseAgbs - start");
    try {
      // A missing section or a broken entry ends parsing quietly; entries already put are kept,
      // and a null result from Agb.fromJson is skipped.
      final JSONArray agbArray = object.getJSONObject("agbs").getJSONArray("agb");

      for (int j = 0; j < agbArray.length(); j++) {
        final Agb agb = Agb.fromJson(agbArray.getJSONObject(j));
        if (agb != null) {
          this.agbs.put(agb.getId(), agb);
        }
      }
    } catch (final JSONException e) {

    }
    LogHelper.logDebug(TAG, "parseAgbs - done");
  }

  public final ArrayList<PsaHit> parseScreenItems(final JSONObject object, final String screenName) {
    try {
      LogHelper.logDebug(TAG, "parseScreenItems - start");
      final ArrayList<PsaHit> screenItems = new ArrayList<PsaHit>(); // PsaHit

      final JSONArray screenArray = object.getJSONObject(screenName).getJSONArray("item");

      // Parallel per-item arrays whose index i is also the PsaHit index.
      final long[][] filters = new long[screenArray.length()][6];
      final int[][] foreignIndex = new int[screenArray.length()][];
      final String[] labels = new String[screenArray.length()];
      final int[] messages = new int[screenArray.length()];
      final int[] agbs = new int[screenArray.length()];

      for (int i = 0; i < screenArray.length(); i++) {
        final JSONObject sub = screenArray.getJSONObject(i);

        // filter by dimension
        filters[i][0] = JsonUtils.getNestedLong(sub, "filter", "ts", -1);
        // Each filter mask defaults to -1 when the item's "filter" object lacks that dimension.
        filters[i][1] = JsonUtils.getNestedLong(sub, "filter", "area", -1);
        filters[i][2] = JsonUtils.getNestedLong(sub, "filter", "time", -1);
        filters[i][3] = JsonUtils.getNestedLong(sub, "filter", "user", -1);
        filters[i][4] = JsonUtils.getNestedLong(sub, "filter", "comf", -1);
        filters[i][5] = JsonUtils.getNestedLong(sub, "filter", "qual", -1);

        // get the next level of the finder tree
        final JSONObject nextParam = sub.getJSONObject("nextparam");
        // Every screen item needs "nextparam" with a "param" array; each value is turned into a
        // settings index by AppSettings.indexOfKey.
        final JSONArray constList = nextParam.getJSONArray("param");
        final int[] params = new int[constList.length()];
        for (int j = 0; j < constList.length(); j++) {
          final JSONObject param = constList.getJSONObject(j);
          params[j] = AppSettings.indexOfKey(param.getString("value"));
        }
        foreignIndex[i] = params;
        labels[i] = sub.getString("title");
        // message defaults to 0, agb to the tariff's defaultAgb and discount to -1; icon, color,
        // code and region default to "".
        messages[i] = JsonUtils.getIntOr(sub, "message", 0);
        agbs[i] = JsonUtils.getIntOr(sub, "agb", this.defaultAgb);

        final PsaHit hit = new PsaHit(i, labels[i], filters[i], foreignIndex[i], messages[i], agbs[i]);

        hit.setIcon(sub.has("icon") ? sub.getString("icon") : "");
        hit.setColor(sub.has("color") ? sub.getString("color") : "");
        hit.setProductCode(JsonUtils.getStringOr(sub, "code", ""));
        hit.setRegion(JsonUtils.getStringOr(sub, "region", ""));
        hit.setDiscount(JsonUtils.getIntOr(sub, "discount", -1));

        screenItems.add(hit);
      }
      LogHelper.logDebug(TAG, "parseScreenItems - done");

      return screenItems;

    } catch (final Throwable error) {
      throw rethrowUnchecked(error);
    }
  }

  /**
   * For a given filter and a dimension index return a descriptive string.
   * 
   * @param dimension
   * @param filter
   * @return the descriptive string
   */
  public String describeFilter(final int dimension, final long filter) {
    // Returns "" for a filter of zero or below and for any dimension outside 0 to 5.
    if ((filter <= 0) || ((dimension != 0) && (dimension != 1)
        && (dimension != 2) && (dimension != 3)
        && (dimension != 4) && (dimension != 5))) {
      return "";
    }
    // AppSettings.log2 turns the mask into the item position that getItem then looks up.
    final int pos = AppSettings.log2(filter);

    return this.getItem(dimension, pos).getLabel();
  }

  /**
   * apply illegal combination list.
   * 
   * @param tic
   */
  public void applyIllegalCombi(final Ticket tic) {
    // don't need to validate if more than one entry in tarif is zero length
    // and if total data are available
    int emptyPos = -1;
    // Counts how many of dimensions 0 to 3 are unset on the ticket and remembers the last unset
    // one.
    int emptyCounter = 0;

    for (int i = 0; i <= 3; i++) {
      if (!tic.paramSet[i]) {
        emptyPos = i;
        emptyCounter++;
      }
    }

    // Works only when exactly one of the first four dimensions is unset; with none or two or more
    // unset, the ticket is left unchanged.
    if ((emptyPos == -1) || (emptyCounter > 1)) {
      return;
    }

    // only appyl to entry with one empty field
    // iterate through all illegal combinations and replace entry

    boolean match = false;

    // Dimensions 4 and 5 are never compared. For example, with only dimension 2 unset, a
    // combination whose ts, area and user masks equal the ticket's matches whatever its
    // dimension-2 mask is.
    for (int i = 0; i < this.illegalCombiCount; i++) {

      match = true;

      // Compares dimensions 0 to 3 against the combination and skips the empty slot. The loop
      // stops at the first mismatch.
      for (int j = 0; (j <= 3) && match; j++) {

        // Requires an exact mask match per dimension, so a combination stored with -1 matches only
        // a ticket bit value of -1.
        if (emptyPos != j) {
          match = tic.paramBits[j] == this.illegalCombis[i][j];
        }

      }

      // The first matching combination wins. Its mask for the empty slot is XORed in, so with
      // paramBits[2] at 0 and a mask of 4 the slot becomes 4.
      if (match) {
        // replace empty privilege
        tic.paramBits[emptyPos] ^= this.illegalCombis[i][emptyPos];
        return;
      }

    }

  }

  /**
   * Returns null for a dimension outside 0 to 5, and an empty array when no bit of the filter maps
   * to an item.
   */
  public String[] buildSelectionLabels(long filter, final int areaDimension, final boolean usePackedIDs) {
    int count = 0;
    String[] label = null;

    if ((areaDimension == 0) || (areaDimension == 1)
        || (areaDimension == 2) || (areaDimension == 3)
        || (areaDimension == 4) || (areaDimension == 5)) {
      final StringBuffer outputBuffer = new StringBuffer();
      long z = 1;

      // Only bits below the dimension's item count are tested, so higher bits are ignored; filter
      // 5 (binary 101) selects items 0 and 2.
      for (int i = 0; i < this.getDimensionCount(areaDimension); i++) {
        if ((filter & z) == z) {
          // Each selected text gets a length prefix so that the concatenated buffer can be split
          // back into exactly count tokens below. usePackedIDs chooses the item code over its
          // label.
          final String text = usePackedIDs //
          ? AppSettings.prefixWithLength(this.getItem(areaDimension, i).code) //
              : AppSettings.prefixWithLength(this.getItem(areaDimension, i).getLabel());
          outputBuffer.append(text);
          count++;
        }

        z = z << 1;
      }

      label = new String[count];
      final TokenReader tokenReader = new TokenReader(outputBuffer.toString());
      for (int i = 0; i < count; i++) {
        label[i] = tokenReader.readToken();
      }

    }
    return label;
  }

  /**
   * Returns null when the dimension has not been loaded or pos is at or past the end; pos must not
   * be negative.
   */
  public TicketProduct getItem(final int dimensionId, final int pos) {
    final Vector<TicketProduct> array = this.getItemsByDimension(dimensionId);

    if ((array != null) && (array.size() > pos)) {
      return array.elementAt(pos);
    } else {
      return null;
    }
  }

  /**
   * Looks up by Agb id; unknown ids give null.
   */
  public Agb getAgb(final int packedId) {
    return this.agbs.get(new Integer(packedId));
  }

  /**
   * Holds only types read from the first "lang" entry by parseLangReferences; an unknown type
   * gives null.
   */
  public String getReferenceUrl(final String referenceType) {
    return this.referenceUrls.get(referenceType);
  }

  /**
   * Null for keys other than 0 to 5, or before the first successful load.
   */
  public Vector<TicketProduct> getItemsByDimension(final int dimensionId) {
    return this.itemsByDimension.get(dimensionId);
  }

  /**
   * Dimensions 0 to 5 return the loaded item counts, 6 and 11 return 0, 7 to 10 return 10, and any
   * other id returns -1.
   */
  public int getDimensionCount(final int dimId) {
    int retValue = -1;

    switch (dimId) {
    case 0:
    case 1:
    case 2:
    case 3:
    case 4:
    case 5:
      retValue = this.dimensionCounts[dimId];
      break;
    case 6:
    case 11:
      retValue = 0;
      break;
    case 7:
    case 8:
    case 9:
    case 10:
      retValue = 10;
      break;
    default:
      retValue = -1;
      break;
    }

    return retValue;
  }

  /**
   *
   * @param packedId
   * @return the position of the ts item with the provided packedId, or -1.
   */
  public int findItemIndex(final String packedId) {

    // Throws NumberFormatException when packedId is not a decimal integer.
    final int packedIdComparator = Integer.parseInt(packedId);

    // Requires the ts dimension to be loaded, because a null vector here throws.
    final int n = this.getItemsByDimension(0).size();

    for (int i = 0; i < n; i++) {
      // Compares against the item's variant, which is the "pv" value of the ts item, and returns
      // the first match.
      if ((this.getItem(0, i) != null)
          && (this.getItem(0, i).variant == packedIdComparator)) {
        return i;
      }
    }

    return -1;
  }

  /**
   * Parses the given JSONObject according to the screen1's description.
   * 
   * @param jObject
   */
  public final void parseScreen1(final JSONObject jObject) {
    try {
      LogHelper.logDebug(TAG, "parseScreen1 - start");

      // isNull is true both for a missing key and for JSON null, so either case leaves screen1 as
      // reset left it.
      if (!jObject.isNull("screen1")) {
        this.screen1 = Screen1.fromJson(jObject.getJSONObject("screen1"));

        LogHelper.logDebug(TAG, "## Screen1: " + this.screen1);
      }

      LogHelper.logDebug(TAG, "parseScreen1 - done");
    } catch (final Throwable error) {
      throw rethrowUnchecked(error);
    }
  }

  public de.norlalin.htd.android.lib.hsm.HsmEntry[] getHsmEntries() {
      return hsmEntries;
  }

  public de.norlalin.htd.android.lib.psa.PsaEntry getPsaEntry(int position) {
      // Null when the PSA options are absent or the position is past the end; a negative position
      // still throws.
      return (psaEntries != null
              && position < psaEntries.length)
              ? psaEntries[position]
              : null;
  }

  public List<TopSeller> getTopSellers() {
    return this.topSellers;
  }

  /**
   * Goes through getInstance, so it can trigger loading. The time mask's log2 picks the time item,
   * and 3 is returned when no such item exists.
   */
  public static int getDefaultValue(final long timeDimension) {
    final int tarifOrder = AppSettings.log2(timeDimension);
    final ProductConfig tariff = ProductConfig.getInstance(AppContextHolder.getContext());
    final TicketProduct item = tariff.getItem(2, tarifOrder);

    return ((item == null) ? 3 : item.needsVfd());
  }

  /**
   * @return the screen1
   */
  public de.norlalin.htd.android.lib.pauswahl.obj.Screen1 getScreen1() {
    return this.screen1;
  }

  /**
   * @return the wordlists
   */
  public String[][] getFromWordlists() {
    return this.fromWordlists;
  }

  /**
   * @param dimension
   * @param item
   * @return the paramTitle for the provided parameters
   */
  public String getParamTitle(final int dimension, final int item) {
    // The first index selects the ts item row and the second one of the twelve title slots set in
    // load.
    return this.paramTitles[dimension][item];
  }

  /**
   * @return the screenAbo items
   */
  public ArrayList<PsaHit> getScreenAboItems() {
    return this.screenAboItems;
  }

  /**
   * @return a copy of the screen2Items
   */
  public List<PsaHit> getScreen2Items() {
    // ArrayList.clone is shallow, so callers get their own list but share the PsaHit objects.
    return (List<PsaHit>) this.screen2Items.clone();
  }

  /**
   * @return the fromLabels
   */
  public String[][] getFromLabels() {
    return this.fromLabels;
  }

  /**
   * @return the fromBehaviours
   */
  public int[][] getFromBehaviours() {
    return this.fromBehaviours;
  }

  /**
   * @return the tariff name
   */
  public String getName() {
    return this.name;
  }

  /**
   * @return the version number
   */
  public String getVersion() {
    return this.version;
  }

  public InfoEntry getInfoEntry() {
    // Creates an empty entry the first time it is needed and stores it, so later calls return the
    // same object until the next parseInfoEintrag.
    if (this.infoEntry == null) {
      this.infoEntry = new InfoEntry(false, "", "");
    }
    return this.infoEntry;
  }

  /**
   *
   * @param versionString
   * @return the version string without dots as a number
   */
  public static int parseVersionNumber(final String versionString) {
    // Removes every dot before parsing; "2.1.3" gives 213, while "2.10" and "21.0" both give 210.
    // A non-digit character throws NumberFormatException.
    return Integer.parseInt(versionString.replace(".", ""));
  }

  /**
   * Unknown ids give "" rather than null.
   */
  public String getMessageText(final int id) {
    final Message message = this.messages.get(id);
    if (message != null) {
      return message.getText();
    }
    return "";
  }

  public static String getExistingMessageText(final int id) {
    // Null when no context has been recorded yet; otherwise the same result as getMessageText on
    // the shared instance.
    final ProductConfig config = getExisting();
    return config == null ? null : config.getMessageText(id);
  }

  public int getDefaultAgb() {
    return this.defaultAgb;
  }

  /**
   * Fallback methode um die Konfiguration aus der Datenbank zu generieren.
   * 
   * @param context
   * @return true|false
   */
  public final boolean initFromPreferences(final Context context) {

    LogHelper.logDebug(TAG, "init");

    int kvpId = -1;

    // -1 means no active KVP is stored, and nothing is loaded.
    kvpId = AppSettings.getPrefs().getInt("ACTIVE_KVP", -1);

    if (kvpId == -1) {
      return false;
    }

    // The device info takes the KVP id before the database lookup, so it is set even when no
    // tariff is found.
    DeviceInfo.setKvpId(kvpId);

    de.norlalin.htd.android.lib.dbobj.StoredConfig userTarif =
        de.norlalin.htd.android.lib.database.HandyTicketDatabase.getInstance(context).getTarifByKvp(kvpId);

    if (userTarif == null) {
      return false;
    }

    String tariffStructure = null;

    try {
      tariffStructure = userTarif.getStructure();
      // Loads into the shared instance rather than this. load handles JSONException itself and
      // then leaves loaded false, so a broken tariff is not counted as loaded.
      instance.load(tariffStructure);
      AppContext.setProductConfig(instance);

    } catch (final Exception any) {
      return false;
    }

    // Reports the shared instance's state, so a structure that failed inside load returns false.
    return instance.loaded;
  }

  /**
   * Static lookup from code to group, filled once when the class is initialised; each of these
   * keys maps to 416, 417 or 418.
   */
  public static final Map<Integer, Integer> codeToGroupMap = new HashMap<Integer, Integer>();

  static {
    codeToGroupMap.put(38, 417);
    codeToGroupMap.put(39, 418);
    codeToGroupMap.put(40, 416);
    codeToGroupMap.put(41, 417);
    codeToGroupMap.put(42, 416);
    codeToGroupMap.put(43, 418);
    codeToGroupMap.put(44, 418);
    codeToGroupMap.put(46, 417);
    codeToGroupMap.put(47, 417);
    codeToGroupMap.put(48, 416);
    codeToGroupMap.put(49, 416);
    codeToGroupMap.put(50, 418);
    codeToGroupMap.put(51, 417);
    codeToGroupMap.put(54, 418);
    codeToGroupMap.put(55, 416);
    codeToGroupMap.put(57, 416);
    codeToGroupMap.put(58, 416);
    codeToGroupMap.put(59, 416);
    codeToGroupMap.put(60, 417);
    codeToGroupMap.put(61, 416);
    codeToGroupMap.put(155, 418);
    codeToGroupMap.put(156, 418);
    codeToGroupMap.put(6015, 416);
    codeToGroupMap.put(6222, 418);
  }

  public final void saveDefaultLocation(JSONObject addConfig) {
    // An addConfig without "standardOrt" stores "".
    String location = JsonUtils.getStringOr(addConfig, "standardOrt", "");

    SharedPreferences prefs = AppSettings.getPrefs();

    // only if there is no default location already set
    String key = AppSettings.formatIntPadded(configId, 5) + "_DEFAULT_LOC";
    // Writes only when no value exists for this tariff's key, so a location set earlier, by the
    // user or by a previous load, is kept. commit writes synchronously.
    if (prefs.getString(key, null) == null) {
      SharedPreferences.Editor ed = prefs.edit();
      ed.putString(key, location);
      ed.commit();
    }
  }

  /**
   * Returns the same value as getFunctionsValue.
   */
  public int getFunctionsCount() {
    return this.functions;
  }

  /**
   * T is inferred as RuntimeException at each call site, so the compiler accepts a checked
   * throwable. The cast is erased at runtime, so the original object is thrown unchanged, and the
   * declared return type lets callers write throw to end the block.
   */
  private static <T extends Throwable> RuntimeException rethrowUnchecked(final Throwable error) throws T {
    throw (T) error;
  }

}
