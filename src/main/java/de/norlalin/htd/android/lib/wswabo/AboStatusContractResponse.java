package de.norlalin.htd.android.lib.wswabo;

import de.norlalin.htd.android.lib.xml.XmlResponseBase;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * The user's subscription contract (abo.AboStatusContractProcess): its status (ACTIVE,
 * CHANGE_DISABLED, NOT_ACTIVE, CANCELLED, NEXT_MONTH_DISABLED, TRANSFER_REQUESTED,
 * TRANSFER_REJECTED), whether a ticket of it is on the device, and the name of its ticket.
 */
@Root(name = "aboStatusContractResponse", strict = false)
public class AboStatusContractResponse extends XmlResponseBase {

    @Element(name = "subscriptionStatus", required = false)
    public String subscriptionStatus = "";

    @Element(name = "aboTicketPresent", required = false)
    public boolean aboTicketPresent;

    @Element(name = "aboTicketName", required = false)
    public String aboTicketName;

    public AboStatusContractResponse() {
    }

    public String getSubscriptionStatus() {
        return subscriptionStatus == null ? "" : subscriptionStatus;
    }

    public boolean isAboTicketPresent() {
        return aboTicketPresent;
    }

    public String getAboTicketName() {
        return aboTicketName;
    }

    /**
     * The user has a subscription contract, in whatever state.
     */
    public boolean isActive() {
        return !getSubscriptionStatus().isEmpty() && !"NOT_ACTIVE".equals(subscriptionStatus);
    }
}
