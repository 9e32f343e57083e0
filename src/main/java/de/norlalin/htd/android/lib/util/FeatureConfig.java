/*
 * Parses the organisation feature switches from one XML node. The Node constructor walks the
 * node's direct children and sets the field whose name equals a child's element name. Children
 * with other names are skipped. The getters only return the public fields, which callers can still
 * change directly.
 */
package de.norlalin.htd.android.lib.util;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The features the server switched on for the organisation, from the organisationFeatures element
 * of the web.FetchOrganisationFeaturesProcess reply. Until a reply arrives every feature is off.
 */
public class FeatureConfig {
    public boolean couponsEnabled = false;
    public boolean payPalEnabled = false;
    public boolean paypalExpressEnabled = false;
    public boolean mhpEnabled = false;
    public String organisationId = "";

    public FeatureConfig() {
    }

    public FeatureConfig(Node features) {
        NodeList list = features.getChildNodes();
        // When an element occurs more than once, the last one read sets the field.
        for (int i = 0; i < list.getLength(); i++) {
            Node child = list.item(i);
            // Whitespace text between elements arrives as "#text" nodes, which fall to the default
            // case. The trim keeps padding inside an element from spoiling a value.
            String value = child.getTextContent().trim();
            switch (child.getNodeName()) {
                case "couponsEnabled":
                    // Boolean.parseBoolean gives true only for "true" in any case, so "1" or "yes"
                    // leave the feature off.
                    couponsEnabled = Boolean.parseBoolean(value);
                    break;
                case "payPalEnabled":
                    payPalEnabled = Boolean.parseBoolean(value);
                    break;
                case "paypalExpressEnabled":
                    paypalExpressEnabled = Boolean.parseBoolean(value);
                    break;
                case "mhpEnabled":
                    mhpEnabled = Boolean.parseBoolean(value);
                    break;
                case "organisationId":
                    organisationId = value;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Whether the coupon feature is on.
     */
    public boolean isCouponsEnabled() {
        return couponsEnabled;
    }

    public boolean isPayPalEnabled() {
        return payPalEnabled;
    }

    public boolean isPaypalExpressEnabled() {
        return paypalExpressEnabled;
    }

    public boolean isMhpEnabled() {
        return mhpEnabled;
    }

    public String getOrganisationId() {
        return organisationId;
    }
}
