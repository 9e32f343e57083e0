/*
 * A ticket product offered for sale, whose kind is fixed by the constructor used. Each of the six
 * constructors sets parameterType to one PARAM_TYPE constant and stores -1 in the values slot with
 * that same index. The other five slots get its masks in order. The flag getters log an error when
 * the product is of another type but return the field anyway, so a field that the type never sets
 * comes back as 0.
 */
package de.norlalin.htd.android.lib.util;

import de.norlalin.htd.android.lib.pauswahl.adapter.ProductListItem;

public class TicketProduct extends TicketBase implements ProductListItem
{

	/**
	 * Each constant is both a parameterType value and the index of the values slot that its
	 * constructor sets to -1.
	 */
	public static final int PARAM_TYPE_SINGLE = 0;
    public static final int PARAM_TYPE_DATED = 1;
    public static final int PARAM_TYPE_MULTI = 2;
    public static final int PARAM_TYPE_DROPIN_INBAHN = 3;
    public static final int PARAM_TYPE_FREE = 4;
    public static final int PARAM_TYPE_DROPIN = 5;
    
    public int ticketId = 0;
    public String productName = "";
    public String code = "";
    /**
     * Only the single-ticket constructor sets variant. code is set by that one and the
     * DROPIN_INBAHN one, and stays empty elsewhere.
     */
    public int variant = -1;
    
	/**
	 * The item's compatibility masks with the six dimensions (ts, area, time, user, comf, qual).
	 * Each constructor stores -1 in the slot whose index equals its parameterType (the item's own
	 * dimension) and fills the other five slots with its masks in order.
	 */
	public long[] values = new long[6];

    public int  parameterType = -1;
    public int fromToFlag = 0; // gilt für Datiert, Mehrfach und Free
    /**
     * Read by both needsVfd and needsZone.
     */
    public int vfdFlag = 0; // Gilt für Mehrfach und Datiert
    public int needsRouteFlag = 0; // gilt für Datiert
    public int use = 0;
    public String description = "";
    public String label = "";
    public String category = "";
    public String extra = "";
    public String note = "";

    /**
     * The only constructor that stores category. description and label stay empty, so
     * getDescription returns an empty string.
     */
    public TicketProduct(int ticketId, String productName, String code, int variant, long areaMask, long timeMask, long userMask, long comfMask, long qualMask, String category, String note,
			String extra) {
        this.ticketId = ticketId;
        this.productName = productName;
        this.code = code;
        this.parameterType = PARAM_TYPE_SINGLE; // Einzelnalog
        // Slot 0 is -1 here, so areaMask lands in slot 1.
        setValues(-1, areaMask, timeMask, userMask, comfMask, qualMask);
        this.variant = variant;
        this.category = category;
        this.extra = extra;
        this.note = note;
    }

    /**
     * Indices 0 to 5 return the stored mask, which is -1 at the product's own dimension. Any other
     * index also returns -1, so a caller cannot tell the two cases apart by the result.
     */
    public long getValue(int dimension) {
    	switch (dimension)
    	{
    	case 0:
    	case 1:
    	case 2:
    	case 3:
    	case 4:
    	case 5:
    		return values[dimension];
    	default:
    		break;    		
    	}
        return -1;
    }

	@Override
	public String getExtra() {
		return extra;
	}

	@Override
	public String getTitle() {
		return productName;
	}

    /**
     * As in the other getters that check it, a wrong parameterType is only logged, and the flag
     * is returned anyway.
     */
    public boolean canBuyMulti() {
        if(parameterType != PARAM_TYPE_MULTI) {
            LogHelper.logError("EjcTicketProp", "Falscher Parametertyp in canBuyMulti(): " + parameterType);
        }
        return fromToFlag == 1;
    }

    /**
     * Returns the array itself, so a caller's writes change this product's masks.
     */
    public long[] getValues() {
        return values;
	}

	public int getId() {
        return ticketId;
    }

    public String getDescription() {
        return description;
    }

	public String getCategory() {
		return category;
	}

    public int getUse() {
        if(parameterType != PARAM_TYPE_DATED) {
            LogHelper.logError("EjcTicketProp", "Falscher Parametertyp in getUse(): " + parameterType);
        }
        return use;
    }

	/**
	 * Returns productName, not the label field that the dated constructor fills.
	 */
	public String getLabel() {
		return productName;
	}

    /**
     * True only for a free product built with validity true. Unlike the getters below, other types
     * give false without a log entry.
     */
    public boolean isTypeFourEnabled() {
    	return parameterType == PARAM_TYPE_FREE && fromToFlag == 1; 
    }

    /**
     * needsFromTo, needsRoute and needsZone expect a dated product, and needsVfd a multi one. For
     * example, needsRoute on a multi product logs and returns 0, since only the dated constructor
     * sets needsRouteFlag.
     */
    public int needsFromTo() {
        if(parameterType != PARAM_TYPE_DATED) {
            LogHelper.logError("EjcTicketProp", "Falscher Parametertyp in needsFromTo(): " + parameterType);
        }
        return fromToFlag;
    }

    public int needsRoute() {
        if(parameterType != PARAM_TYPE_DATED) {
            LogHelper.logError("EjcTicketProp", "Falscher Parametertyp in needsRoute(): " + parameterType);
        }
        return needsRouteFlag;
    }

    public int needsVfd() {
        if(parameterType != PARAM_TYPE_MULTI) {
            LogHelper.logError("EjcTicketProp", "Falscher Parametertyp in needsVFD(): " + parameterType);
        }
        return vfdFlag;
    }

    public int needsZone() {
        if(parameterType != PARAM_TYPE_DATED) {
            LogHelper.logError("EjcTicketProp", "Falscher Parametertyp in needsZone(): " + parameterType);
        }
        return vfdFlag;
    }

    /**
     * Being final, it cannot be overridden, so the constructors' calls always run this code.
     */
    public final void setValues(long ts, long area, long time, long user, long comf, long qual) {
		values[0] = ts;
		values[1] = area;
		values[2] = time;
		values[3] = user;
		values[4] = comf;
		values[5] = qual;
	}

	@Override
	public String getNote() {
		return note;
	}

	// Datiert
	public TicketProduct(int ticketId, String productName, long tsMask, long timeMask, long userMask, long comfMask,
			long qualMask, int fromTo, int vfd, int needsRoute, int use, String description, String label, String note, String extra) {
        this.ticketId = ticketId;
        this.productName = productName;
        this.parameterType = PARAM_TYPE_DATED;
        // For a dated ticket, masks 10, 20, 30, 40, 50 give [10, -1, 20, 30, 40, 50], so
        // getValue(1) returns -1.
        setValues(tsMask, -1, timeMask, userMask, comfMask, qualMask);
        // Only this constructor sets needsRouteFlag, use, description and label.
        this.fromToFlag = fromTo;
        this.vfdFlag = vfd;
		this.needsRouteFlag = needsRoute;
		this.use = use;
        this.description = description;
        this.label = label;
        this.extra = extra;
        this.note = note;
    }

	// Mehrfach
	public TicketProduct(int ticketId, String productName, long tsMask, long areaMask, long userMask, long comfMask,
			long qualMask, boolean canBuyMulti, int vfd, Object ignored, String note, String extra) {
        this.ticketId = ticketId;
        this.productName = productName;
        this.parameterType = PARAM_TYPE_MULTI;
        setValues(tsMask, areaMask, -1, userMask, comfMask, qualMask);
        // canBuyMulti() later compares this with 1, so true becomes 1 and false becomes 0.
        this.fromToFlag = canBuyMulti ? 1 : 0;
        this.vfdFlag = vfd;
        this.extra = extra;
        this.note = note;
	}

	public TicketProduct(int ticketId, String productName, String code, long tsMask, long areaMask, long timeMask,
			long comfMask, long qualMask, String note, String extra) {
        this.ticketId = ticketId;
        this.productName = productName;
        this.parameterType = PARAM_TYPE_DROPIN_INBAHN;
        // There is no user mask parameter, so (ts, area, time, comf, qual) = (1, 2, 4, 8, 16)
        // gives values [1, 2, 4, -1, 8, 16].
        setValues(tsMask, areaMask, timeMask, -1, comfMask, qualMask);
        this.code = code;
        this.extra = extra;
        this.note = note;
	}

	public TicketProduct(int ticketId, String productName,
			boolean validity, long tsMask, long areaMask, long timeMask,
			long userMask, long qualMask, String note, String extra) {
        this.ticketId = ticketId;
        this.productName = productName;
        this.parameterType = PARAM_TYPE_FREE;
        setValues(tsMask, areaMask, timeMask, userMask, -1, qualMask);
        // isTypeFourEnabled reads this, so it is true exactly when validity was true.
        this.fromToFlag = validity ? 1 : 0;
        this.extra = extra;
        this.note = note;
	}

	public TicketProduct(int ticketId, String productName, long tsMask, long areaMask, long timeMask, long userMask, long comfMask, String note, String extra) {
		this.ticketId = ticketId;
		this.productName = productName;
		this.parameterType = PARAM_TYPE_DROPIN;
		// The drop-in marker sits in slot 5, so the masks fill slots 0 to 4 in order.
		setValues(tsMask, areaMask, timeMask, userMask, comfMask, -1);
		this.extra = extra;
		this.note = note;
	}
	

}
