package de.norlalin.htd.android.lib.pauswahl.obj;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * The payload of a price-level search (generic.PreisstufenAuskunftProzess) between two zones;
 * ConnectionSearch.serialize writes it as XML.
 */
@Root(name = "psaRequest")
public class PsaRequest {
    /**
     * -1 when no region is active.
     */
    @Attribute
    public int kvpId = -1;
    @Attribute
    public int productVariant;
    @Attribute(required = false)
    public String productId = "";
    /**
     * How many price levels to return.
     */
    @Attribute
    public int psaCount;
    @Attribute
    public int psaBits;
    @Element(required = false)
    public String from = "";
    @Element(required = false)
    public String to = "";
    /**
     * Most transfers a route may have.
     */
    @Attribute
    public int transfers;

    public void setKvpId(int kvpId) {
        this.kvpId = kvpId;
    }

    public void setProductVariant(int productVariant) {
        this.productVariant = productVariant;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void setPsaCount(int psaCount) {
        this.psaCount = psaCount;
    }

    public void setPsaBits(int psaBits) {
        this.psaBits = psaBits;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public void setTransfers(int transfers) {
        this.transfers = transfers;
    }
}
