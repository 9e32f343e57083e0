/*
 * Models a ticket selection as twelve numbered parameter slots, each with a bitmask of the options
 * still possible in the matching ProductConfig dimension (-1 when unrestricted), a text and a
 * decided flag, plus per-option counts for slot 3. Selections come in through selectParam,
 * setParamValue, filterParam, the point setters and applyParameter/addParameter with
 * ProduktParameter results, and setParamValue narrows the other slots 0 to 5 from the chosen
 * item's masks. The same state is read out as display text by toString, as title/value pairs by
 * toFieldMap, as an XML fragment plus analytics by buildAnalyticsParams, and as a fixed-layout
 * string by serialize, which loadFromBundle reads back in the same order. Most methods call
 * ProductConfig for mContext and assume the arrays keep the sizes set by the constructor and
 * reset.
 */
package de.norlalin.htd.android.lib.pauswahl.obj;

import android.content.Context;
import android.text.TextUtils;

import androidx.core.util.Pair;

import de.norlalin.htd.android.lib.AppContext;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.analytics.params.AnalyticsParams.AnalyticsParamsBuilder;
import de.norlalin.htd.android.lib.analytics.util.PriceParser;
import de.norlalin.htd.android.lib.ausk.ProduktParameterAnalytics;
import de.norlalin.htd.android.lib.ausk.produktParameter.ProduktParameter;
import de.norlalin.htd.android.lib.dbobj.Favorite;
import de.norlalin.htd.android.lib.dbobj.Point;
import de.norlalin.htd.android.lib.kvp.KvpCodes;
import de.norlalin.htd.android.lib.navigation.bundle.ticket.TicketBundle;
import de.norlalin.htd.android.lib.util.AppContextHolder;
import de.norlalin.htd.android.lib.util.AppSettings;
import de.norlalin.htd.android.lib.util.DateFormatter;
import de.norlalin.htd.android.lib.util.DeviceInfo;
import de.norlalin.htd.android.lib.util.LogHelper;
import de.norlalin.htd.android.lib.util.ProductConfig;
import de.norlalin.htd.android.lib.util.StringUtils;
import de.norlalin.htd.android.lib.util.TicketProduct;
import de.norlalin.htd.android.lib.util.TokenReader;
import de.norlalin.htd.android.lib.xml.XmlResponseBase;
import de.norlalin.htd.android.lib.xml.util.XmlReflectionPrinter;

import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * The slot numbers have fixed roles in the code: 1 and 5 are read by getZoneIndex and
 * getZoneIndexHigh and filled from packed area numbers, 2 is matched against time numbers, 3
 * carries per-type counts, 4 is read by getFlagIndex, 6 holds valid-from millis, 7 and 8 are from
 * and to, 9 is via or destination text, and 11 is vias. Slot 0 items supply the product codes and
 * variants.
 */
public class Ticket implements Cloneable {

    /**
     * One mask per slot: bit i set means option i of that slot's dimension is still possible, -1
     * means no restriction, and a single bit means the option is chosen (see hasParam). Slot 6
     * instead holds epoch milliseconds for the valid-from time.
     */
    public long[] paramBits;
    /**
     * Text per slot. Slots 7 to 11 may hold '#'-separated parts, such as place#stop#type from the
     * point setters, which the output methods split or turn into commas.
     */
    public String[] texts;
    /**
     * True once a slot counts as decided. setParamValue only narrows slots 0 to 5 that are still
     * false here, and reset marks slots whose dimension count is -1 as decided from the start.
     */
    public boolean[] paramSet;
    /**
     * Quantity per option of dimension 3, indexed by option position. reset sizes it to the
     * dimension count and loadFromBundle to the stored count.
     */
    public int[] counts;

    /**
     * Whether counts are part of the selection. setParamValue takes it from canBuyMulti of the
     * slot 2 item, toDbEntry omits a count of 1 when it is false, and filterParam re-applies slot
     * 3 text only when it is false.
     */
    public boolean includeCount;

    /**
     * needsFromTo of the chosen slot 1 item. Bit 0x20 makes slots 7 and 8 use the part after '#'
     * in their title, and the value is sent as the needFromTo attribute.
     */
    public int fromToFlag;
    /**
     * needsZone of the chosen slot 1 item. Bit 0x20 picks the second title part for slot 9, and a
     * value above 0 makes applyParameter set the slot 9 text from the start point.
     */
    public int timeFlags;
    /**
     * needsRoute of the chosen slot 1 item. applyParameter decides from it whether slot 11 takes
     * the via text, and it is sent as the needRoute attribute.
     */
    public int viaCount;

    /**
     * Points behind slots 7, 8 and 9, kept beside the texts so serialize can store them and
     * buildAnalyticsParams and toDbEntry can read stop ids and point texts.
     */
    public Point fromPoint;
    public Point toPoint;
    public Point viaPoint;

    /**
     * Taken from AppContextHolder at construction. Every ProductConfig lookup and string resource
     * in the class goes through it.
     */
    public Context mContext;
    public TicketVariant variant;
    /**
     * When non-null, buildAnalyticsParams writes its XML once in place of the slot 7 to 10 texts.
     * applyParameter sets it.
     */
    public ProduktParameter produktParameter = null;
    /**
     * Price as text. buildAnalyticsParams parses it into the analytics price when it is not empty.
     */
    public String priceText;


    /**
     * Candidate ProduktParameters gathered by addParameter. selectParam for slot 1 or 2 keeps
     * those that match the chosen option, applies the first one and then sets this back to null.
     */
    public Vector<ProduktParameter> parameters = null;
    /**
     * Slot ids in display order for toString and toFieldMap. The ids must be 0 to 11, since they
     * index the slot arrays.
     */
    public int[] fieldOrder = {};
    /**
     * Stop part that buildAnalyticsParams splits off the slot 7 text (toStop does the same for
     * slot 8). serialize appends it as "#stop" when the text does not already end with it.
     */
    public String fromStop = "";
    public String toStop = "";
    /**
     * Set through setDayMode and read only by buildAnalyticsParams besides the getter. reset does
     * not clear it.
     */
    public int dayMode;
    /**
     * Ticket quantity, written by serialize as its last five digits. loadFromBundle falls back to
     * 1, and reset leaves it unchanged.
     */
    public int quantity;

    /**
     * Sent as a region element when not empty. Like variant, dayMode and quantity, it survives
     * reset.
     */
    public String region = "";


    public Ticket() {
        mContext = AppContextHolder.getContext();

        variant = TicketVariant.NORMAL;

        quantity = 1;

        // Twelve slots: every loop in the class runs over indexes 0 to 11, and the slot numbers in
        // the code stay in that range.
        paramBits = new long[12];
        texts = new String[12];
        paramSet = new boolean[12];

        includeCount = true;
        counts = null;

        fromPoint = null;
        toPoint = null;
        viaPoint = null;

        int paramIdx = 0;
        for (paramIdx = 0; paramIdx < 12; paramIdx++) {
            paramSet[paramIdx] = false;
        }

        priceText = "";

        dayMode = 0;

        // reset overwrites most values above and needs ProductConfig for the context taken from
        // AppContextHolder.
        reset();
    }

    /**
     * Writes '1', then the text length padded to four digits, then the point's toString text, or a
     * single '0' for null. A 57-character text becomes "1", the padded length 57 and the text.
     * readPoint reads the same three parts back.
     */
    public final String serializePoint(Point point) {
        StringBuilder sb = new StringBuilder();
        if (point != null) {
            sb.append(1);

            String content = point.toString();
            sb.append(AppSettings.formatIntPadded(content.length(), 4));
            sb.append(content);

        } else {
            sb.append(0);
        }

        return sb.toString();
    }

    /**
     * Reverses serializePoint. A false flag leaves null; otherwise four digits give the length,
     * and that many characters are parsed as XML into a Point. Any difference from the writer's
     * layout shifts every later token for the reader.
     */
    public final Point readPoint(TokenReader tr) {
        Point result = null;
        if (tr.readFlag()) {
            int length = tr.readNumber(4);

            result = (Point) XmlReflectionPrinter
                    .fromXml(Point.class, tr.readFixed(length));

        }
        return result;
    }

    /**
     * True only when the slot mask is one bit inside its dimension; -1 and multi-bit masks give
     * false. For slot 3 it also writes counts, as matchBit describes.
     */
    public boolean hasParam(int paramKey) {
        return matchBit(paramBits[paramKey], paramKey);
    }

    public int getQuantity() {
        return quantity;
    }

    public void setDayMode(int dayMode) {
        this.dayMode = dayMode;
    }

    /**
     * Sets slot 7 and marks it decided; point must be non-null. The text is the place text, then
     * '#' if any of point, first stop text or universal type is present, then the point text (or
     * the first stop text when point is empty), then '#' and the type. Place "A", point "B" and
     * type "S" give "A#B#S".
     */
    public void setFromPoint(Point point) {
        this.fromPoint = point;
        paramSet[7] = true;

        texts[7] = point.getOrtText();

        if (!StringUtils.isEmpty(point.getPoint())
                || !StringUtils.isEmpty(point.getFirstOrtHaltestelleText())
                || !StringUtils.isEmpty(point
                .getUniversalTyp())) {
            texts[7] += "#";
        }

        String s = "";
        if (StringUtils.isEmpty(point.getPoint())) {
            s = point.getFirstOrtHaltestelleText();
        } else {
            s = point.getPoint();
        }

        if (!StringUtils.isEmpty(s)) {
            texts[7] += s;
        }

        if (!StringUtils.isEmpty(point.getUniversalTyp())) {
            texts[7] += "#" + point.getUniversalTyp();
        }
    }

    public int[] getCounts() {
        return this.counts;
    }

    public int[] getFieldOrder() {
        return this.fieldOrder;
    }

    /**
     * Keeps only the screen-2 offers that fit this ticket. For each offer, only slots 0 to 4 that
     * are decided and have a positive mask are checked, so -1 and 0 masks restrict nothing, and
     * the offer stays when each checked slot shares at least one bit with the offer's mask. Offers
     * that fail are removed through the iterator from the list ProductConfig returned, and that
     * same list is returned. A slot 1 mask 0b0100 against an offer mask 0b0011 gives 0, so that
     * offer is removed.
     */
    public List<PsaHit> getFilteredOffers() {
        List<PsaHit> offers = ProductConfig.getInstance(mContext).getScreen2Items();

        Iterator<PsaHit> iterator = offers.iterator();

        while (iterator.hasNext()) {
            PsaHit o = iterator.next();

            boolean matched = true;

            for (int paramKey = 0; paramKey < 5; paramKey++) {
                if (!paramSet[paramKey]) {
                    continue;
                }

                if (paramBits[paramKey] <= 0) {
                    continue;
                }

                matched &= (paramBits[paramKey] & o.getParamBits()[paramKey]) != 0;
            }

            if (!matched) {
                iterator.remove();
            }
        }

        return offers;
    }

    public String getPriceText() {
        return this.priceText;
    }

    public ProduktParameter getProduktParameter() {
        return produktParameter;
    }

    /**
     * One-based position of the slot 5 bit, or -1 when unset: mask 8 gives log2 3, and adding one
     * gives 4. getZoneIndex and getFlagIndex do the same for slots 1 and 4.
     */
    public long getZoneIndexHigh() {
        long result = -1;
        if (paramBits[5] != -1) {
            result = (long) AppSettings.log2(paramBits[5]) + 1;
        }
        return result;
    }

    /**
     * Switches variant to YOUNG_TICKET_PlUS whenever the display text contains "YoungTicketPLUS"
     * and stores it, so isClipTicket and later calls see the new value. It never switches back,
     * and each call builds the full toString text.
     */
    public TicketVariant getVariant() {
        if (this.toString().contains("YoungTicketPLUS")) {
            variant = TicketVariant.YOUNG_TICKET_PlUS;
        }

        return variant;
    }

    /**
     * Slot 6 holds epoch milliseconds; while it is -1 the current time is returned instead.
     */
    public long getValidFromMillis() {
        long result;
        if (paramBits[6] != -1) {
            result = paramBits[6];
        } else {
            result = Calendar.getInstance().getTimeInMillis();
        }
        return result;
    }

    public int getDayMode() {
        return dayMode;
    }

    public boolean isClipTicket() {
        return variant == TicketVariant.CLIP_TICKET;
    }

    public boolean isIncludeCount() {
        return includeCount;
    }

    /**
     * reset sets every text to "", so both checks are false until a slot 0 text is set.
     */
    public boolean isKcm() {
        return texts[0].contains("KCM");
    }

    public boolean isVrs() {
        return texts[0].contains("VRS");
    }

    /**
     * Returns the selection to its empty state: every mask -1, every text "", and each slot
     * undecided except where the dimension count is -1. counts is rebuilt with one zero per option
     * of dimension 3. variant, dayMode, quantity and region are left as they are. The constructor
     * calls it, and loadFromBundle calls it first.
     */
    public void reset() {
        for (int paramIdx = 0; paramIdx < 12; paramIdx++) {
            paramBits[paramIdx] = -1;
            paramSet[paramIdx] = false;
            texts[paramIdx] = "";

            if (ProductConfig.getInstance(mContext).getDimensionCount(paramIdx) == -1) {
                paramSet[paramIdx] = true;
            }
        }

        counts = new int[ProductConfig.getInstance(mContext).getDimensionCount(3)];

        for (int paramKey = 0; paramKey < ProductConfig.getInstance(mContext).getDimensionCount(3); paramKey++) {
            counts[paramKey] = 0;
        }
        includeCount = true;
        timeFlags = 0;
        viaCount = 0;

        fromToFlag = 0;
        fromStop = "";
        toStop = "";
        produktParameter = null;
        priceText = "";

        parameters = null;

        fieldOrder = new int[]{};

        fromPoint = null;
        toPoint = null;
        viaPoint = null;
    }

    /**
     * Sets the slot 4 mask to the bit of an option with isTypeFourEnabled. If several options have
     * it, the last position wins, because each match overwrites; if none has it, the mask stays as
     * it was. buildAnalyticsParams calls it when slot 4 holds no single option.
     */
    public final void resolveFlagBits() {
        TicketProduct product;

        int positions = ProductConfig.getInstance(mContext).getDimensionCount(4);

        for (int pos = 0; pos < positions; pos++) {
            product = ProductConfig.getInstance(mContext).getItem(4, pos);
            if (product.isTypeFourEnabled()) {
                paramBits[4] = 1L << pos;
            }
        }
    }

    /**
     * Builds the multi-line display text by walking fieldOrder. Each slot id adds at most one
     * line, empty lines are skipped, one trailing comma is cut, and the whole text is trimmed.
     */
    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();

        String line;

        for (int i = 0; i < fieldOrder.length; i++) {
            line = "";

            int fieldOrderId = fieldOrder[i];

            switch (fieldOrderId) {
                // One entry per type with a count above 0, joined by newlines. A count of 1 shows
                // the type label and a larger count shows the type code, each followed by ": " and
                // the count. Counts {2, 1} give the first type's code with ": 2", then the second
                // type's label with ": 1".
                case 3: // Sonderfall: hat seinen eigenen Text
                    String item;

                    int positions = ProductConfig.getInstance(mContext).getDimensionCount(3);

                    StringBuilder items = new StringBuilder("");

                    // When counts is shorter than the dimension count, no type line is added.
                    if (counts != null && counts.length >= positions) {
                        for (int j = 0; j < positions; j++) {
                            if (counts[j] > 0) {

                                // & binds looser than <<, so this is paramBits[3] & (1L << j): the
                                // bit for type j if the mask contains it.
                                long typeBit = paramBits[3] & 1L << j;
                                if (items.length() > 0) {
                                    items.append("\n");
                                }

                                if (counts[j] == 1) {
                                    item = ProductConfig.getInstance(mContext).getItem(3,
                                            AppSettings.log2(typeBit)).getLabel();

                                    items.append(item);
                                    items.append(": ");
                                    items.append(counts[j]);
                                } else {
                                    item = ProductConfig.getInstance(mContext).getItem(3,
                                            AppSettings.log2(typeBit)).code;

                                    items.append(item);
                                    items.append(": ");
                                    items.append(counts[j]);
                                }
                            }
                        }
                    }

                    item = items.toString();

                    if (StringUtils.isNotEmpty(item)) {
                        line = item;
                    }

                    break;


                // Slot 4 adds a line only when its dimension has more than one option and the
                // chosen product is not type-four-enabled.
                case 4:
                    if (paramBits[fieldOrderId] != -1) {
                        item = "";

                        TicketProduct product = ProductConfig.getInstance(mContext)
                                .getItem(4, AppSettings.log2(paramBits[fieldOrderId]));

                        if (ProductConfig.getInstance(mContext).getDimensionCount(fieldOrderId) > 1
                                && !product.isTypeFourEnabled()) {
                            item = ProductConfig.getInstance(mContext).describeFilter(fieldOrderId,
                                    paramBits[fieldOrderId]);
                        }
                        if (StringUtils.isNotEmpty(item)) {
                            line = item;
                        }
                    }
                    break;

                // Slot 6 adds no display line.
                case 6:
                    break;


                // The title comes from getParamTitle for the slot 0 option and the slot id. A
                // title "X#Y" yields "Y" for slots 7 and 8 when fromToFlag has bit 0x20, "Y" for
                // slot 9 when timeFlags has it, and "X" otherwise. A '#' at index 0 leaves the
                // title whole.
                case 7: // fall through
                case 8:
                case 9:
                case 10:
                    item = "";

                    if (StringUtils.isNotEmpty(texts[fieldOrderId])) {
                        String label = ProductConfig.getInstance(mContext).getParamTitle(
                                AppSettings.log2(paramBits[0]), fieldOrderId);

                        if (label.indexOf("#") > 0) {

                            if ((fromToFlag & 0x20) == 32
                                    && (fieldOrderId == 7 || fieldOrderId == 8)) {
                                label = label.substring(label.indexOf("#") + 1);
                            } else if ((timeFlags & 0x20) == 32
                                    && fieldOrderId == 9) {
                                label = label.substring(label.indexOf("#") + 1);
                            } else {
                                label = label.substring(0, label.indexOf("#"));
                            }
                        }
                        label += ": ";

                        // For from and to, a text with at most one '#' has it turned into a comma.
                        // With two or more, the part after the last '#' is dropped first, so
                        // "A#B#S" shows as "A,B", and "A#B" also shows as "A,B".
                        if (fieldOrderId == 7 || fieldOrderId == 8) {
                            String separator = "#";
                            if (texts[fieldOrderId].indexOf(separator) == texts[fieldOrderId]
                                    .lastIndexOf(separator.charAt(0))) {
                                item = label + texts[fieldOrderId].replace(separator.charAt(0), ',');
                            } else {
                                item = label
                                        + texts[fieldOrderId].substring(0,
                                        texts[fieldOrderId].lastIndexOf(separator.charAt(0)))
                                        .replace(separator.charAt(0), ',');
                            }

                        } else {
                            item = label + texts[fieldOrderId].replace('#', ',');
                        }
                    }
                    if (StringUtils.isNotEmpty(item)) {
                        line = item;
                    }
                    break;

                // Vias are shown after the lbl_Ueber string, with each '#' turned into '-'.
                case 11:
                    line = "";

                    if (StringUtils.isNotEmpty(texts[fieldOrderId])) {
                        line = mContext.getString(R.string.lbl_Ueber) + " "
                                + texts[fieldOrderId].replace('#', '-');
                    }

                    break;

                // The remaining slots (0, 1, 2, 5) show describeFilter of their mask, only when
                // the mask is set and their dimension has more than one option.
                default:
                    line = "";

                    if (paramBits[fieldOrderId] != -1) {
                        if (ProductConfig.getInstance(mContext).getDimensionCount(fieldOrderId) > 1) {
                            line = ProductConfig.getInstance(mContext).describeFilter(fieldOrderId,
                                    paramBits[fieldOrderId]);
                        }
                    }
                    break;
            }

            if (StringUtils.isNotEmpty(line)) {
                if (line.endsWith(",")) {
                    line = line.substring(0, line.length() - 1);
                }
                result.append(line);
                result.append("\n");
            }
        }

        return result.toString().trim();
    }

    /**
     * Walks fieldOrder like toString but returns a map from slot id to {title, value}; the title
     * is empty except for slots 7 to 11. Slots with nothing to show are left out, except slot 3,
     * which is always put.
     */
    public HashMap<Integer, String[]> toFieldMap() {
        HashMap<Integer, String[]> map = new HashMap<>();

        String line;
        String item;
        for (int i = 0; i < fieldOrder.length; i++) {
            line = "";

            int fieldOrderId = fieldOrder[i];

            switch (fieldOrderId) {
                // Exactly one type with count 1 gives just its label and ends the loop. Otherwise
                // each counted type adds "code#count;", and the final ';' is cut below, so counts
                // {2, 0, 1} give "A#2;C#1" for type codes A and C.
                case 3: // Sonderfall: hat seinen eigenen Text
                    StringBuilder items = new StringBuilder();

                    int positions = ProductConfig.getInstance(mContext).getDimensionCount(3);

                    int selected = 0;

                    if (counts != null && counts.length >= positions) {
                        for (int j = 0; j < positions; j++) {
                            if (counts[j] > 0) {
                                selected++;
                            }
                        }

                        for (int j = 0; j < positions; j++) {
                            if (counts[j] > 0) {
                                long typeBit = paramBits[3] & 1L << j;

                                if (counts[j] == 1 && selected == 1) {
                                    items.append(ProductConfig.getInstance(mContext).getItem(
                                            3, AppSettings.log2(typeBit)).getLabel());

                                    break;
                                } else {
                                    items.append(ProductConfig.getInstance(mContext).getItem(
                                            3, AppSettings.log2(typeBit)).code);

                                    items.append("#");
                                    items.append(counts[j]);
                                }
                                items.append(";");
                            }
                        }
                    }

                    if (items.toString().endsWith(";")) {
                        items = new StringBuilder(items.substring(0, items.length() - 1));
                    }

                    map.put(fieldOrderId, new String[]{"", items.toString()});

                    break;

                case 4:
                    if (paramBits[fieldOrderId] != -1) {
                        item = "";

                        TicketProduct product = ProductConfig.getInstance(mContext)
                                .getItem(4, AppSettings.log2(paramBits[fieldOrderId]));

                        if (ProductConfig.getInstance(mContext).getDimensionCount(fieldOrderId) > 1
                                && !product.isTypeFourEnabled()) {
                            item = ProductConfig.getInstance(mContext).describeFilter(fieldOrderId,
                                    paramBits[fieldOrderId]);
                        }

                        if (StringUtils.isNotEmpty(item)) {
                            map.put(fieldOrderId, new String[]{"", item});
                        }
                    }
                    break;

                case 6:
                    break;

                case 7: // fall through
                case 8:
                case 9:
                case 10:
                    // Unlike toString, the title goes into the first array element and the value
                    // starts empty, so a leading comma is stripped from the value. The '#' rules
                    // for the text match toString.
                    item = "";

                    if (StringUtils.isNotEmpty(texts[fieldOrderId])) {

                        String label = ProductConfig.getInstance(mContext).getParamTitle(
                                AppSettings.log2(paramBits[0]), fieldOrderId);

                        if (label.indexOf("#") > 0) {

                            if ((fromToFlag & 0x20) == 32
                                    && (fieldOrderId == 7 || fieldOrderId == 8)) {
                                label = label.substring(label.indexOf("#") + 1);
                            } else if ((timeFlags & 0x20) == 32
                                    && fieldOrderId == 9) {
                                label = label.substring(label.indexOf("#") + 1);
                            } else {
                                label = label.substring(0, label.indexOf("#"));
                            }
                        }

                        if (fieldOrderId == 7 || fieldOrderId == 8) {
                            String separator = "#";
                            if (texts[fieldOrderId].indexOf(separator) == texts[fieldOrderId]
                                    .lastIndexOf(separator.charAt(0))) {
                                item = item + texts[fieldOrderId].replace(separator.charAt(0), ',');
                            } else {
                                item = item
                                        + texts[fieldOrderId].substring(0,
                                        texts[fieldOrderId].lastIndexOf(separator.charAt(0)))
                                        .replace(separator.charAt(0), ',');
                            }

                        } else {
                            item = item + texts[fieldOrderId].replace('#', ',');
                        }
                        line = item.trim();

                        if (line.startsWith(",")) {
                            line = line.substring(1).trim();
                        }

                        map.put(fieldOrderId, new String[]{label, line});
                    }
                    break;

                // Slot 11 takes lbl_Ueber as its title, with '#' in the text turned into '-'.
                case 11:
                    item = "";

                    if (StringUtils.isNotEmpty(texts[fieldOrderId])) {
                        item = texts[fieldOrderId].replace('#', '-');
                        map
                                .put(fieldOrderId, new String[]{
                                        mContext.getString(R.string.lbl_Ueber), item});
                    }

                    break;

                default:
                    item = "";
                    line = "";

                    if (paramBits[fieldOrderId] != -1) {
                        if (ProductConfig.getInstance(mContext).getDimensionCount(fieldOrderId) > 1) {
                            line = ProductConfig.getInstance(mContext).describeFilter(fieldOrderId,
                                    paramBits[fieldOrderId]);
                        }
                        if (StringUtils.isNotEmpty(line)) {
                            item = line;
                            map.put(fieldOrderId, new String[]{"", item});
                        }
                    }
                    break;
            }
        }

        return map;

    }

    /**
     * Encodes the selection as one string that loadFromBundle reads back field by field, so the
     * two must change together. The order is: the active KVP key and the first slot 0 item code,
     * each length-prefixed; the fieldOrder count and ids, two digits each; twelve decided flags;
     * mask and text for each slot except 6; the type counts; includeCount; three two-digit flags;
     * the ProduktParameter and parameter list with four-digit lengths; three points; and a
     * five-digit quantity.
     */
    public String serialize() {
        StringBuilder fix = new StringBuilder();

        // -1 when no active key is stored; loadFromBundle only logs a mismatch.
        int activeKvpKey = AppSettings.getPrefs().getInt("ACTIVE_KVP", -1);

        fix.append(AppSettings.prefixWithLength(Integer.toString(activeKvpKey)));

        fix.append(AppSettings.prefixWithLength(ProductConfig.getInstance(mContext).getItem(0, 0).code));

        int idOrder = fieldOrder.length;
        fix.append(AppSettings.formatIntPadded(idOrder, 2));

        for (int idIdx = 0; idIdx < idOrder; idIdx++) {
            fix.append(AppSettings.formatIntPadded(fieldOrder[idIdx], 2));
        }

        for (int paramIdx = 0; paramIdx < 12; paramIdx++) {
            // Slot 6 is always written as undecided and its millis are not written at all, so a
            // loaded ticket has no valid-from time, and getValidFromMillis returns the current
            // time.
            if (paramSet[paramIdx] && paramIdx != 6) {
                fix.append("1");
            } else {
                fix.append("0");
            }
        }

        for (int paramIdx = 0; paramIdx < 12; paramIdx++) {
            if (paramIdx != 6) {
                String addText = "";

                // fromStop or toStop is re-attached as "#stop" unless the slot text already ends
                // with it, so the stored text carries the stop once.
                if (StringUtils.isNotEmpty(fromStop) && paramIdx == 7) {

                    if (!texts[paramIdx].endsWith(fromStop)) {
                        addText = "#" + fromStop;
                    }
                } else {
                    if (StringUtils.isNotEmpty(toStop)) {
                        if (paramIdx == 8) {
                            if (!texts[paramIdx].endsWith(toStop)) {
                                addText = "#" + toStop;
                            }
                        }
                    }
                }

                fix.append(AppSettings.prefixWithLength(Long.toString(paramBits[paramIdx])));
                fix.append(AppSettings.prefixWithLength(texts[paramIdx] + addText));
            }
        }

        int typeCount = ProductConfig.getInstance(mContext).getDimensionCount(3);

        // Each count is written with Integer.toString and read back by loadFromBundle as one
        // digit, so counts must stay within 0 to 9 for the layout to hold.
        fix.append(AppSettings.formatIntPadded(typeCount, 2));

        if (counts != null && counts.length >= typeCount) {
            for (int typeIdx = 0; typeIdx < typeCount; typeIdx++) {
                fix.append(Integer.toString(counts[typeIdx]));
            }
        }

        if (includeCount) {
            fix.append("1");
        } else {
            fix.append("0");
        }

        fix.append(AppSettings.formatIntPadded(fromToFlag, 2));
        fix.append(AppSettings.formatIntPadded(timeFlags, 2));
        fix.append(AppSettings.formatIntPadded(viaCount, 2));

        // The text stored here is parsed back by XmlReflectionPrinter.fromXml as a
        // ProduktParameter, and a length of 0 means none.
        XmlResponseBase ap = getProduktParameter();
        if (ap != null) {
            String s = ap.toString();
            fix.append(AppSettings.formatIntPadded(s.length(), 4));
            fix.append(s);
        } else {
            fix.append(AppSettings.formatIntPadded(0, 4));
        }

        // A null list and an empty list both write a count of 0.
        if (parameters != null) {
            fix.append(AppSettings.formatIntPadded(parameters.size(), 2));
            for (ProduktParameter parameter : parameters) {

                String s = parameter.toString();
                fix.append(AppSettings.formatIntPadded(s.length(), 4));
                fix.append(s);
            }
        } else {
            fix.append(AppSettings.formatIntPadded(0, 2));
        }

        fix.append(serializePoint(fromPoint));
        fix.append(serializePoint(toPoint));
        fix.append(serializePoint(viaPoint));

        fix.append(AppSettings.formatIntPadded(quantity, 5));
        return fix.toString();
    }

    /**
     * Builds the XML fragment sent for the ticket and fills the analytics fields, returned
     * together as a pair. Calling it changes the ticket: slot 7 to 10 masks with text become -1,
     * fromStop and toStop are set, and slot 4 may get its bit from resolveFlagBits. The header
     * elements come first: tv with the product code, tmst with the current millis, region when
     * set, and tid with the active key.
     */
    public Pair<AnalyticsParamsBuilder, String> buildAnalyticsParams() {
        AnalyticsParamsBuilder analyticsParams = new AnalyticsParamsBuilder();

        StringBuilder buf = new StringBuilder();

        buf.append(AppSettings.buildXmlElement("tv", ProductConfig.getInstance(mContext).getItem(
                0, 0).code, null, null));
        buf.append(AppSettings.buildXmlElement("tmst", Long.toString(System.currentTimeMillis()), null, null));
        int activeKvpKey = AppSettings.getPrefs().getInt("ACTIVE_KVP", -1);

        if (!StringUtils.isEmpty(region)) {
            buf.append(AppSettings.buildXmlElement("region", region, null, null));
        }
        buf.append(AppSettings.buildXmlElement("tid", Integer.toString(activeKvpKey), null, null));

        boolean produktParameterWritten = false;

        // Walks every slot in index order, so the elements appear in slot order.
        for (int paramIdx = 0; paramIdx < 12; paramIdx++) {
            switch (paramIdx) {

                // Written only when slot 6 holds a time.
                case 6:
                    if (paramBits[paramIdx] != -1) {
                        Calendar dt = Calendar.getInstance();
                        dt.setTime(new Date(paramBits[paramIdx]));

                        boolean dateOnly = false;

                        // dayMode 1 sends the start of that day, dayMode 3 the date alone. Other
                        // modes send the stored time as is.
                        if (dayMode == 1) {
                            dt.set(Calendar.HOUR_OF_DAY, 0);
                            dt.set(Calendar.MINUTE, 0);
                            dt.set(Calendar.SECOND, 0);
                        }

                        if (dayMode == 3) {
                            dateOnly = true;
                        }

                        buf.append(AppSettings.buildXmlElement("vfd", DateFormatter.formatCalendar(dt, dateOnly), null, null));

                    }
                    break;

                case 7: // fall through
                case 8: // fall through
                case 9: // fall through
                case 10:

                    // With a ProduktParameter present, its XML is written once, on the first of
                    // slots 7 to 10, and zone and route come from it; the slot texts are then
                    // ignored.
                    ProduktParameter produktParameter = getProduktParameter();

                    if (produktParameter != null) {
                        if (!produktParameterWritten) {
                            buf.append(produktParameter.toString());
                            produktParameterWritten = true;
                        }

                        ProduktParameterAnalytics parameterAnalytics = new ProduktParameterAnalytics(produktParameter);
                        analyticsParams.setZone(parameterAnalytics.getZone()).setRoute(parameterAnalytics.getRoute());

                    } else {
                        if (StringUtils.isNotEmpty(texts[paramIdx])) {
                            paramBits[paramIdx] = -1;

                            // Slot 9 text is sent whole and is also used as the analytics zone.
                            if (paramIdx == 9) {
                                buf.append(AppSettings.buildXmlElement(
                                        AppSettings.FILTER_KEYS[paramIdx], texts[paramIdx], null, null));
                                analyticsParams.setZone(
                                        texts[paramIdx]);
                            } else {
                                String text = texts[paramIdx];

                                if (paramIdx == 7
                                        || paramIdx == 8) {
                                    // From and to texts are split at the first '#': the part
                                    // before goes in the slot element, and the rest becomes
                                    // fromStop or toStop, so "A#B#S" sends "A" and stores the stop
                                    // "B#S". The stop id comes from the point's extId when a point
                                    // is set, and its element is written before the slot element.
                                    if (texts[paramIdx].indexOf('#') > -1) {
                                        text = texts[paramIdx].substring(0, texts[paramIdx].indexOf('#'));
                                        String stop = texts[paramIdx].substring(texts[paramIdx].indexOf('#') + 1);

                                        String stopId = "";

                                        if (paramIdx == 7) {
                                            fromStop = stop;

                                            if (fromPoint != null) {
                                                stopId = fromPoint.getExtId();
                                            }

                                            if (StringUtils.isNotEmpty(stopId)) {
                                                buf.append(AppSettings.buildXmlElement("fromHstId", stopId, null,
                                                        null));

                                            }
                                        } else {
                                            if (paramIdx == 8) {
                                                toStop = stop;

                                                if (toPoint != null) {
                                                    stopId = toPoint.getExtId();
                                                }

                                                if (StringUtils.isNotEmpty(stopId)) {
                                                    buf.append(AppSettings.buildXmlElement("toHstId", stopId, null,
                                                            null));
                                                }
                                            }
                                        }
                                    }
                                }

                                // Slot 10 also reaches this point and gets the needFromTo
                                // attribute, with its text unsplit.
                                String[] attr = {"needFromTo"};
                                String[] value = {Integer.toString(fromToFlag)};

                                buf.append(AppSettings.buildXmlElement(AppSettings.FILTER_KEYS[paramIdx], text,
                                        attr, value));

                                if (paramIdx == 7 && StringUtils.isNotEmpty(fromStop)) {
                                    buf.append(AppSettings.buildXmlElement("fromHst", fromStop, null, null));
                                }

                                if (paramIdx == 8 && StringUtils.isNotEmpty(toStop)) {
                                    buf.append(AppSettings.buildXmlElement("toHst", toStop, null, null));
                                }
                            }
                        }
                    }
                    break;

                case 11:
                    if (StringUtils.isNotEmpty(texts[paramIdx])) {
                        String[] attr = {"needRoute"};
                        String[] value = {Integer.toString(viaCount)};
                        buf.append(AppSettings.buildXmlElement("vias", texts[paramIdx], attr, value));
                    }

                    break;

                // Slots 0 to 5 are written only when the mask is not -1, as <key>value</key> with
                // the key taken from FILTER_KEYS.
                default:
                    if (paramBits[paramIdx] > -1) {
                        buf.append('<');
                        buf.append(AppSettings.FILTER_KEYS[paramIdx]);
                        buf.append('>');

                        switch (paramIdx) {
                            // A mask above 0 picks the item at its bit position; a mask of 0 reads
                            // item 0.
                            case 0:
                                if (paramBits[paramIdx] > 0) {
                                    buf.append(ProductConfig.getInstance(mContext)
                                            .getItem(paramIdx, AppSettings.log2(paramBits[paramIdx])).variant);
                                } else {
                                    buf.append(
                                            ProductConfig
                                                    .getInstance(mContext)
                                                    .getItem(paramIdx, (int) paramBits[paramIdx])
                                                    .variant);
                                }
                                break;

                            // One <u> element per counted type, with t as the one-based bit
                            // position: counts[1] = 2 with bit 1 in the mask gives <u t="2">2</u>.
                            case 3:

                                int positions = ProductConfig.getInstance(mContext).getDimensionCount(
                                        3);

                                if (counts != null && counts.length >= positions) {
                                    for (int j = 0; j < positions; j++) {
                                        if (counts[j] > 0) {

                                            long typePosition = AppSettings.log2((1L << j) & paramBits[3]) + 1L;

                                            buf.append("<u t=\"");
                                            buf.append(typePosition);
                                            buf.append("\">");
                                            buf.append(counts[j]);
                                            buf.append("</u>");
                                        }
                                    }
                                }
                                break;

                            // A mask that is not a single bit is first replaced through
                            // resolveFlagBits, then the one-based position is sent.
                            case 4:

                                if (!hasParam(4)) {
                                    resolveFlagBits();
                                }

                                buf.append(AppSettings.log2(paramBits[paramIdx]) + 1);
                                break;

                            // Slots 1, 2 and 5 send the one-based position: mask 4 sends 3.
                            default:
                                buf.append(AppSettings.log2(paramBits[paramIdx]) + 1);

                                break;
                        }

                        buf.append("</");
                        buf.append(AppSettings.FILTER_KEYS[paramIdx]);
                        buf.append('>');
                    }
                    break;
            }
        }

        String kvpXml = buf.toString();

        // The price reaches analytics only when the text is not empty, and the currency is always
        // EUR.
        String priceText = getPriceText();
        if (!TextUtils.isEmpty(priceText)) {
            analyticsParams.setPrice(PriceParser.parse(priceText))
                    .setCurrency("EUR");
        }

        return new Pair<>(analyticsParams, kvpXml);
    }

    /**
     * True only when match is exactly one bit 1L << i inside the dimension's range. A match of 4 in
     * a five-option dimension hits i = 2. A match of 6 or -1 gives false. For dimension 3 this
     * also sets counts[i] to 1, so hasParam(3) changes counts.
     */
    public final boolean matchBit(long match, int wizardDimId) {

        boolean matched = false;

        for (int i = 0; i < ProductConfig.getInstance(mContext).getDimensionCount(wizardDimId); i++) {

            if (((1L << i) ^ match) == 0) {
                if (!matched) {
                    if (wizardDimId == 3) {
                        counts[i] = 1;
                    }
                    matched = true;
                } else {
                    if (wizardDimId == 3) {
                        counts[i] = 0;
                    }
                }
            }
        }

        return matched;
    }

    /**
     * Applies a chosen option by its label. The text is stored first. Then each option of the slot
     * whose label equals value exactly becomes the mask's single bit, the slot is marked decided,
     * and the item's masks narrow the other undecided slots 0 to 5. When no label matches, only
     * the text and the slot 0 default below change. applyIllegalCombi runs at the end in both
     * cases.
     */
    public final void setParamValue(int paramKey, String value) {

        texts[paramKey] = value;

        // With a single option in dimension 0, setting any other slot first also chooses that
        // option for slot 0.
        if (paramKey != 0 && paramBits[0] == -1) {
            if (ProductConfig.getInstance(mContext).getDimensionCount(0) == 1) {
                paramBits[0] = 1;
                paramSet[0] = true;
            }
        }

        // Defaults to 0 here, where the other reads of ACTIVE_KVP default to -1.
        int activeKvpKey = AppSettings.getPrefs().getInt("ACTIVE_KVP", 0);

        // The value "C" under an active key listed in KvpCodes makes slot 5 take options 0 and 1
        // (mask 3) instead of being narrowed.
        boolean canUseClipTicket = "C".equals(value) && KvpCodes.inCodes(activeKvpKey);

        for (int idx = 0; idx < ProductConfig.getInstance(mContext).getDimensionCount(paramKey); idx++) {

            if (value.compareTo(ProductConfig.getInstance(mContext).getItem(paramKey, idx).getLabel()) != 0) {
                continue;
            }

            paramBits[paramKey] = 1L << idx;

            if (paramKey == 3) { // Typ
                counts[idx] = 1;
            }

            paramSet[paramKey] = true;

            for (int i = 0; i <= 5; i++) {

                if (i == paramKey) {
                    continue;
                }

                if (paramSet[i]) {
                    continue;
                }

                if (i == 5 && canUseClipTicket) {
                    paramBits[i] = 1 | 2;
                } else {
                    // ANDs in the chosen item's mask for slot i: an unrestricted -1 becomes the
                    // item's mask, and 0b0110 narrowed by 0b0001 becomes 0.
                    paramBits[i] &= ProductConfig.getInstance(mContext).getItem(paramKey, idx).getValue(i);
                }

                // Applies only for client id 54, when slot 4 is chosen, slot 1 has been narrowed
                // to nothing and slot 2 is exactly bit 24. Slot 1 then gets bits 20 to 23, so the
                // empty check below does not clear it.
                if (DeviceInfo.getKvpId() == 54 && paramKey == 4 && i == 1
                        && paramBits[i] == 0 && paramBits[2] == 16777216) {

                    // special mask for client 54
                    paramBits[i] = 1 << 20 | 1 << 21 | 1 << 22 | 1 << 23;
                }

                // An empty intersection clears the slot to -1 and marks it decided, so later
                // selections no longer narrow it.
                if (paramBits[i] == 0) {
                    paramBits[i] = -1;
                    paramSet[i] = true;
                }
            }

            // Exceptions from the item lookups are swallowed, so a failure skips the rest of this
            // block for that option only.
            try {
                // A slot 1 choice sets the flags read elsewhere: needsFromTo 0 marks from and to
                // as decided, and needsZone 0 marks slot 9 as decided.
                if (paramKey == 1) {
                    if (ProductConfig.getInstance(mContext).getItem(paramKey, idx).needsFromTo() == 0) {
                        paramSet[7] = true;
                        paramSet[8] = true;
                    }

                    fromToFlag = ProductConfig.getInstance(mContext).getItem(paramKey, idx).needsFromTo();

                    if (ProductConfig.getInstance(mContext).getItem(paramKey, idx).needsZone() == 0) {
                        paramSet[9] = true;
                    }

                    timeFlags = ProductConfig.getInstance(mContext).getItem(paramKey, idx).needsZone();

                    // Slot 11 is marked decided only when both the route requirement and getUse
                    // are 0.
                    if (ProductConfig.getInstance(mContext).getItem(paramKey, idx).needsRoute() == 0) {

                        if (ProductConfig.getInstance(mContext).getItem(paramKey, idx).getUse() == 0) {
                            paramSet[11] = true;
                        }
                    }

                    viaCount = ProductConfig.getInstance(mContext).getItem(paramKey, idx).needsRoute();
                }

                // A slot 2 choice takes includeCount from canBuyMulti and clears it when any type
                // in the slot 3 mask has an empty code. With slot 3 at -1, every type below bit 63
                // is checked.
                if (paramKey == 2) {
                    includeCount = ProductConfig.getInstance(mContext).getItem(paramKey, idx).canBuyMulti();

                    for (int i = 0; i < ProductConfig.getInstance(mContext).getDimensionCount(3); i++) {
                        if ((((1L << i) & paramBits[3]) > 0)
                                && (ProductConfig.getInstance(mContext).getItem(3, i).code.length() == 0)) {
                            includeCount = false;
                        }
                    }
                }
            } catch (Exception ex) {
            }
        }

        ProductConfig.getInstance(mContext).applyIllegalCombi(this);

    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    /**
     * Sets the slot 9 text from the first non-null of place text, first stop text and universal
     * type. It leaves the text as it was when all are null or the point is null, and marks slot 9
     * decided in every case.
     */
    public final void setDestinationText(Point point) {
        if (point != null) {

            if (point.getOrtText() != null) {
                texts[9] = point.getOrtText();
            } else {
                if (point.getFirstOrtHaltestelleText() != null) {
                    texts[9] = point.getFirstOrtHaltestelleText();
                } else {
                    if (point.getUniversalTyp() != null) {
                        texts[9] = String.valueOf(point.getUniversalTyp());
                    }
                }
            }
        }
        paramSet[9] = true;
    }

    /**
     * Works like setFromPoint, but for slot 8 and without the first stop text as a fallback: the
     * place text, then "#point" and "#type" where present. point must be non-null.
     */
    public void setToPoint(Point point) {
        this.toPoint = point;
        paramSet[8] = true;

        texts[8] = point.getOrtText();

        if (StringUtils.isNotEmpty(point.getPoint())
                || StringUtils.isNotEmpty(point.getUniversalTyp())) {
            texts[8] += "#";
        }
        if (StringUtils.isNotEmpty(point.getPoint())) {
            texts[8] += point.getPoint();
        }
        if (StringUtils.isNotEmpty(point
                .getUniversalTyp())) {
            texts[8] += "#" + point.getUniversalTyp();
        }
    }

    /**
     * Uses the same text layout as setToPoint, written to slot 9 and viaPoint.
     */
    public void setViaPoint(Point point) {
        this.viaPoint = point;
        paramSet[9] = true;

        texts[9] = point.getOrtText();

        String s = point.getPoint();

        if (!StringUtils.isEmpty(s) || !StringUtils.isEmpty(point.getUniversalTyp())) {
            texts[9] += "#";
        }

        if (!StringUtils.isEmpty(s)) {
            texts[9] += s;
        }

        if (!StringUtils.isEmpty(point.getUniversalTyp())) {
            texts[9] += "#" + point.getUniversalTyp();
        }
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public final void setToPointValue(Point point) {
        setPointValue(8, point);
    }

    /**
     * One-based position of the slot 1 bit, or -1 when unset.
     */
    public long getZoneIndex() {
        long result = -1;
        if (paramBits[1] != -1) {
            result = (long) AppSettings.log2(paramBits[1]) + 1;
        }
        return result;
    }

    /**
     * Wraps the string in a TicketBundle and loads it the same way as a bundle.
     */
    public int loadFromString(String ticketData) {
        return loadFromBundle(new TicketBundle.Builder().setTicketData(ticketData).build());
    }

    /**
     * Replaces this ticket's state with a string written by serialize, reading the fields in the
     * same order. reset runs first, so anything the string does not carry, such as slot 6, starts
     * empty. Always returns 0.
     */
    public int loadFromBundle(TicketBundle bundle) {
        reset();

        TokenReader tr = new TokenReader(bundle.getTicketData());

        // A string stored under another active KVP key is still loaded; the difference is only
        // logged.
        int favKvpKey = Integer.parseInt(tr.readToken());
        int activeKvpKey = AppSettings.getPrefs().getInt("ACTIVE_KVP", -1);
        if (favKvpKey != activeKvpKey) {
            LogHelper.logInfo("ObjTicket", "Current TM: " + activeKvpKey + " / Fav: " + favKvpKey);
        }

        // skips the stored product code
        tr.readToken();

        int idOrder = tr.readNumber(2);
        fieldOrder = new int[idOrder];
        for (int idIdx = 0; idIdx < idOrder; idIdx++) {
            fieldOrder[idIdx] = tr.readNumber(2);
        }

        for (int paramIdx = 0; paramIdx < 12; paramIdx++) {
            paramSet[paramIdx] = tr.readFlag();
        }

        // No token is read for slot 6, matching serialize.
        for (int paramIdx = 0; paramIdx < 12; paramIdx++) {
            if (paramIdx != 6) {
                paramBits[paramIdx] = Long.parseLong(tr.readToken());
                texts[paramIdx] = tr.readToken();
            }
        }

        int typeCount = tr.readNumber(2);
        // counts takes the stored length, not the current dimension count.
        counts = new int[typeCount];
        for (int typeIdx = 0; typeIdx < typeCount; typeIdx++) {
            counts[typeIdx] = tr.readNumber(1);
        }

        includeCount = tr.readFlag();
        fromToFlag = tr.readNumber(2);
        timeFlags = tr.readNumber(2);
        viaCount = tr.readNumber(2);

        int length = tr.readNumber(4);
        if (length != 0) {
            produktParameter = (ProduktParameter) XmlReflectionPrinter.fromXml(ProduktParameter.class,
                    tr.readFixed(length));
        }

        // The parameter list, the points and the quantity are each read in their own try block. A
        // failure leaves that part as reset left it, and reading goes on with the next block.
        try {
            int parameterCount = tr.readNumber(2);
            if (parameterCount > 0) {
                for (int idx = 0; idx < parameterCount; idx++) {
                    ProduktParameter parameter = (ProduktParameter) XmlReflectionPrinter.fromXml(
                            ProduktParameter.class, tr.readFixed(tr.readNumber(4)));
                    if (parameters == null) {
                        parameters = new Vector<>();
                    }
                    parameters.add(parameter);
                }
            }
        } catch (Exception e) {
        }

        try {
            fromPoint = readPoint(tr);
            toPoint = readPoint(tr);
            viaPoint = readPoint(tr);
        } catch (Exception e) {
        }

        try {
            quantity = tr.readNumberOrDefault(5, 1);
        } catch (Exception e) {
            quantity = 1;
        }

        Long favoriteId = bundle.getFavoriteId();
        // The favorite id reaches AppContext only for a favorite bundle with a non-zero id.
        if (bundle.isFavorite() && favoriteId != null && favoriteId.longValue() != 0L) {
            AppContext.setFavoriteId(favoriteId);
        }
        return 0;
    }

    /**
     * One-based position of the slot 4 bit, or -1 when unset.
     */
    public long getFlagIndex() {
        long result = -1;
        if (paramBits[4] != -1) {
            result = (long) AppSettings.log2(paramBits[4]) + 1;
        }
        return result;
    }

    /**
     * Builds a favorite row whose ticket data is serialize(). The main text is the first selection
     * labels of slots 2 and 1 joined by '#', then '#' and the type list. The sub text is "from -
     * to" plus the via text, each taken from the point text or, without a point, from the slot
     * text.
     */
    public Favorite toDbEntry() {

        String filter = ProductConfig.getInstance(mContext)
                .buildSelectionLabels(paramBits[2], 2,
                        false)[0] + "#"
                + ProductConfig.getInstance(mContext)
                .buildSelectionLabels(paramBits[1], 1,
                        false)[0];

        StringBuilder fares = new StringBuilder();

        String item;
        int positions = ProductConfig.getInstance(mContext).getDimensionCount(3);

        if (counts != null && counts.length >= positions) {
            for (int j = 0; j < positions; j++) {
                if (counts[j] > 0) {

                    long typeBit = paramBits[3] & (1L << j);

                    TicketProduct product = ProductConfig.getInstance(mContext).getItem(3,
                            AppSettings.log2(typeBit));

                    // A count of 1 shows the label, prefixed with "1 " only when includeCount is
                    // true; a larger count shows the count, a space and the code. Entries are
                    // appended with no separator between them.
                    if (counts[j] == 1) {
                        if (includeCount) {
                            fares.append(counts[j]);
                            fares.append(" ");
                        }

                        item = product.getLabel();
                    } else {
                        fares.append(counts[j]);
                        fares.append(" ");
                        item = product.code;
                    }

                    fares.append(item);
                }
            }

        }

        String b = filter + "#" + fares;

        String from = (fromPoint != null) ? " " + fromPoint.getPointText() : " "
                + texts[7];
        String to = (toPoint != null) ? " " + toPoint.getPointText() : " "
                + texts[8];

        // When only one of from and to is present, it is used alone. "A" and "B" give "A - B", and
        // a via text "V" is appended directly, giving "A - BV".
        String full = from.trim();

        if (to.trim().length() != 0) {
            if (full.trim().length() == 0) {
                full = to.trim();
            } else {
                full = from.trim() + " - " + to.trim();
            }
        }

        String t = (viaPoint != null) ? " " + viaPoint.getPointText() : " "
                + texts[9];

        full = full.trim() + t.trim();

        String ticketText = serialize();

        // mainText: filter + typ/anzahl
        Favorite f = new Favorite.Builder()
                .setClientId(DeviceInfo.getKvpId())
                .setType(1).setMainText(b)
                .setSubText(full.trim())
                .setInfoText("X*X*X")
                .setTimestamp(System.currentTimeMillis())
                .build();

        f.setTicketData(ticketText);
        return f;
    }

    /**
     * ANDs a mask into the slot. When nothing is left, the slot takes the filter mask itself,
     * since 0 | mask is mask, so 0b0011 filtered by 0b0100 becomes 0b0100. If one option remains,
     * it is re-applied through setParamValue with describeFilter as the label, which also narrows
     * the other slots; slot 3 is re-applied only when includeCount is false.
     */
    public void filterParam(int paramKey, long mask) {
        paramBits[paramKey] &= mask;

        if (paramBits[paramKey] == 0) {
            LogHelper.logInfo("ObjTicket", "filterParam f\u00fchrt zu (im XML) unzul\u00e4ssiger Kombination?");
            paramBits[paramKey] |= mask;
        }

        if (hasParam(paramKey)) {
            if (paramKey != 3) {
                setParamValue(paramKey, ProductConfig.getInstance(mContext)
                        .describeFilter(paramKey, paramBits[paramKey]));
            } else {
                if (!includeCount) {
                    setParamValue(paramKey, ProductConfig.getInstance(mContext)
                            .describeFilter(paramKey, paramBits[paramKey]));
                }
            }
        }

    }

    /**
     * Marks slot 3 decided and hands out the values in order to the types whose bit is in the slot
     * 3 mask: mask 0b101 with values [2, 1] sets counts[0] = 2 and counts[2] = 1. value needs at
     * least one entry per set bit, and with mask -1 every type takes one.
     */
    public void setCounts(Vector<Integer> value) {
        paramSet[3] = true;

        int cnt = 0;
        int typeDimensionCount = ProductConfig.getInstance(mContext).getDimensionCount(3);

        for (int id = 0; id < typeDimensionCount; id++) {
            if ((paramBits[3] & 1L << id) > 0) {
                counts[id] = value.get(cnt);
                cnt++;
            }
        }
    }

    public long getParamBits(int paramKey) {
        return paramBits[paramKey];
    }

    /**
     * Sets the slot mask to the single bit 2^position by doubling; paramSet is not changed.
     */
    public void setParamBit(int paramKey, int position) {
        long bit = 1L;
        for (int i = 0; i < position; i++) {
            bit *= 2L;
        }
        paramBits[paramKey] = bit;
    }

    /**
     * A null order keeps the current one.
     */
    public void setFieldOrder(int[] order) {
        if (order != null) {
            fieldOrder = order;
        }
    }

    /**
     * Marks the slot decided, then applies value in the way each slot needs. Slots 7 and above are
     * only marked.
     */
    public void selectParam(int paramKey, String value) {
        paramSet[paramKey] = true;

        switch (paramKey) {
            case 0:
            case 3:
            case 4:
            case 5:
                setParamValue(paramKey, value);
                break;

            // After the choice, parameters whose one-based area number does not match the chosen
            // bit are dropped, so mask 4 keeps area number 3. If any remain, the first is applied
            // with verbund 1 and the list is cleared; if none remain, an empty list is kept.
            case 1:
                setParamValue(paramKey, value);

                if (parameters != null) {
                    Iterator<ProduktParameter> iterator = parameters.iterator();
                    while (iterator.hasNext()) {
                        ProduktParameter parameter = iterator.next();
                        if (paramBits[1] != 1L << (parameter.getGebietParamNr() - 1)) {
                            iterator.remove();
                        }
                    }

                    if (parameters.size() > 0) {
                        applyParameter(parameters.elementAt(0), "", "", 1);
                        parameters.clear();
                        parameters = null;
                    }
                }
                break;

            // Same as slot 1, but matched on the time number.
            case 2:
                setParamValue(paramKey, value);

                if (parameters != null) {
                    Iterator<ProduktParameter> iterator = parameters.iterator();
                    while (iterator.hasNext()) {
                        ProduktParameter parameter = iterator.next();
                        if (paramBits[2] != 1L << (parameter.getTimeParamNr() - 1)) {
                            iterator.remove();
                        }
                    }

                    if (parameters.size() > 0) {
                        applyParameter(parameters.elementAt(0), "", "", 1);
                        parameters.clear();
                        parameters = null;
                    }
                }
                break;

            case 6:
                // value is a month name; the matching key is the calendar month
                Hashtable<String, String> months = DateFormatter.getMonthNames(mContext);
                Enumeration<String> keys = months.keys();
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(new Date());

                // A month before the current one moves to the next year, and any month other than
                // the current one starts on day 1 at 00:00:00. Choosing the current month keeps
                // the current time. Milliseconds are not cleared.
                while (keys.hasMoreElements()) {
                    String key = keys.nextElement();
                    if (value.compareTo(months.get(key)) == 0) {
                        if (calendar.get(Calendar.MONTH) > Integer.parseInt(key)) {
                            calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) + 1);
                        }
                        if (calendar.get(Calendar.MONTH) != Integer.parseInt(key)) {
                            calendar.set(Calendar.DAY_OF_MONTH, 1);
                            calendar.set(Calendar.HOUR_OF_DAY, 0);
                            calendar.set(Calendar.MINUTE, 0);
                            calendar.set(Calendar.SECOND, 0);
                        }
                        calendar.set(Calendar.MONTH, Integer.parseInt(key));
                    }
                }
                // When no month name matches, the current time is stored.
                paramBits[paramKey] = calendar.getTime().getTime();
                break;

            default:
                break;
        }
    }

    public final void setFromPointValue(Point point) {
        setPointValue(7, point);
    }

    /**
     * Applies one ProduktParameter, with an optional slot 0 item code pv. An unknown pv returns
     * false before anything changes, and an empty pv filters slot 0 to its first option. Then
     * slots 1, 2 and 5, the from and to points, the destination and the vias are set from ap, and
     * ap is stored. Returns true in every other case, also for a null ap.
     */
    public boolean applyParameter(ProduktParameter ap, String pv, String via, int verbund) {

        if (StringUtils.isNotEmpty(pv)) {
            LogHelper.logInfo("ObjTicket", "von FhG \u00fcbergebener PV: " + pv);

            int pvIdx = ProductConfig.getInstance(mContext).findItemIndex(pv);
            if (pvIdx <= -1) {
                return false;
            }
            filterParam(0, 1L << pvIdx);
        } else {
            filterParam(0, 1L);
        }

        if (ap != null) {
            // Area numbers above 255 pack two one-based positions: the low byte for slot 1 and the
            // rest for slot 5. 515 is 0x203, giving slot 1 mask 1L << 2 and slot 5 mask 1L << 1.
            int gebietPos = ap.getGebietParamNr();

            int timePos = ap.getTimeParamNr();

            // The slot 1 mask is overwritten directly only when it already holds one option; the
            // filterParam calls below apply the area in every case.
            if (hasParam(1)) {
                if (gebietPos > 255) {

                    paramBits[1] = 1L << ((gebietPos & 0xFF) - 1);
                    paramBits[5] = 1L << ((gebietPos >> 8) - 1);

                } else {
                    paramBits[1] = 1L << (gebietPos - 1);
                }
            }

            // Time number 0 means no time option, and slot 2 stays as it is.
            if (timePos != 0) {
                paramBits[2] = 1L << (timePos - 1);
                filterParam(2, paramBits[2]);
            }

            if (gebietPos > 255) {
                filterParam(1, 1L << ((gebietPos & 0xFF) - 1));
                filterParam(5, 1L << ((gebietPos >> 8) - 1));
            } else {
                filterParam(1, 1L << (gebietPos - 1));
            }

            Point temp = ap.getStart();
            setFromPointValue(temp);

            setToPointValue(ap.getZiel());

            // With timeFlags above 0, the slot 9 text also comes from the start point.
            if (timeFlags > 0) {
                setDestinationText(temp);
            }

            boolean setVia = false;

            // viaCount 1 or 9 takes the via only for verbund 1, 2 or 10 only for verbund 2, and 3
            // or 11 always; other values leave slot 11 alone. An empty via still marks slot 11
            // decided.
            switch (viaCount) {
                case 1:
                case 9:
                    setVia = verbund == 1;
                    break;
                case 2:
                case 10:
                    setVia = verbund == 2;
                    break;
                case 3:
                case 11:
                    setVia = true;
                    break;

                default:
                    break;
            }

            if (setVia) {
                if (StringUtils.isNotEmpty(via)) {
                    texts[11] = via;
                }

                paramSet[11] = true;
            }

            setProduktParameter(ap);
        }

        return true;
    }

    /**
     * Adds a candidate for selectParam to pick from later. The first call resets the slot 1 and 2
     * masks (and slot 5 for a packed area) to 0, so they then hold the union of all candidates'
     * one-based positions: areas 1 and 3 give slot 1 mask 0b101.
     */
    public void addParameter(ProduktParameter ap) {
        int gebietParamNr = ap.getGebietParamNr();
        if (parameters == null) {
            parameters = new Vector<>();
            paramBits[1] = 0;
            paramBits[2] = 0;

            if (gebietParamNr > 255) {
                paramBits[5] = 0;
            }
        }

        if (gebietParamNr > 255) {
            paramBits[1] = paramBits[1]
                    | (1L << ((gebietParamNr & 0xFF) - 1));

            paramBits[5] = paramBits[5]
                    | (1L << ((gebietParamNr >> 8) - 1));

        } else {
            paramBits[1] = paramBits[1] | (1L << (gebietParamNr - 1));
        }

        paramBits[2] = paramBits[2] | (1L << (ap.getTimeParamNr() - 1));

        parameters.add(ap);
    }

    public void setVariant(TicketVariant variant) {
        this.variant = variant;
    }

    public void setProduktParameter(ProduktParameter produktParameter) {
        this.produktParameter = produktParameter;
    }

    public void setPriceText(String priceText) {
        this.priceText = priceText;
    }

    /**
     * Object.clone makes a shallow copy: the arrays, points, parameter list and context are
     * shared, so changing elements of paramBits, texts or counts on the copy changes this ticket
     * too, while reassigning a field does not.
     */
    public Ticket copy() {
        Ticket newTicket = null;

        try {
            newTicket = (Ticket) clone();
        } catch (CloneNotSupportedException e) {
        }
        return newTicket;
    }

    /**
     * Sets a slot text from the first non-null of place text, first place-stop text and universal
     * type. It then appends "#" and the first stop text when present, plus "#type" when the place
     * text and type are both present, so place "A", stop "B" and type "S" give "A#B#S". The slot
     * is marked decided even for a null point.
     */
    public final void setPointValue(int paramKey, Point point) {
        if (point != null) {
            if (point.getOrtText() != null) {
                texts[paramKey] = point.getOrtText();
            } else {
                if (point.getFirstOrtHaltestelleText() != null) {
                    texts[paramKey] = point.getFirstOrtHaltestelleText();
                } else {
                    if (point.getUniversalTyp() != null) {
                        texts[paramKey] = String.valueOf(point.getUniversalTyp());
                    }
                }
            }

            if (point.getFirstHaltestelleText() != null) {
                texts[paramKey] += "#" + point.getFirstHaltestelleText();
                if (point.getOrtText() != null && point.getUniversalTyp() != null) {
                    texts[paramKey] += "#" + point.getUniversalTyp();
                }
            }
        }
        paramSet[paramKey] = true;
    }

    /**
     * getVariant can switch the value to YOUNG_TICKET_PlUS, and isClipTicket tests CLIP_TICKET.
     * The variant is not part of serialize.
     */
    public static enum TicketVariant {
        NORMAL, WSW_ABO, YOUNG_TICKET_PlUS, CLIP_TICKET
    }

}
