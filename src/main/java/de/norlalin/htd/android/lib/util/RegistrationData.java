/*
 * Holds a user's registration details and writes them as a regData XML fragment. toXml emits the
 * fixed fields in a set order, then the billing block from PaymentInfo. It adds salutation, names,
 * birth date and the extra address only for the BEZ_LEV and BEZ_CREDITCARD billing types.
 */
package de.norlalin.htd.android.lib.util;

import java.util.Calendar;
import java.util.Date;

public class RegistrationData implements Describable {

    public int code = 0;
    public String mobile = "";
    public int kvp = 0;
    public String kmType = "";
    public String kmNumber = "";
    public Date validFrom = null;
    public PaymentInfo billing = new PaymentInfo();
    public Address extraBilling = new Address();
    public String question = "";
    public String answer = "";
    public String salutation = "";
    public String lastName = "";
    public String firstName = "";
    public String email = "";
    public Date birthDate = null;
    public boolean infoConsent = false;
    public boolean sepaAccepted = false;
    public int mode = 0;

    public String toXml(boolean app) {
        // One Calendar serves both dates and starts at the current time. kmGueltigBis uses
        // validFrom when it is set. geburtsDatum uses birthDate, or whatever the calendar last
        // held when birthDate is null.
        Calendar cal = Calendar.getInstance();

        String kmGueltigBis = "";
        // BEZ_MNO_BILLING gets a fixed validity string instead of a formatted date.
        if (billing.type.compareTo("BEZ_MNO_BILLING") == 0) {
            kmGueltigBis = "3014-07-31T14:30:16";
        } else {
            if (validFrom != null) cal.setTime(validFrom);
            kmGueltigBis = DateFormatter.format(cal);
        }
        // Text fields pass through escapeXml, while mode, kvp and the two booleans are written as
        // Java's decimal and true/false text.
        String[] atoms = {"<regData><mode>", "" + mode, "</mode>",
                "<kvp>", "" + kvp, "</kvp>",
                "<mob>", "" + escapeXml(mobile), "</mob>",
                "<kmTyp>", escapeXml(kmType), "</kmTyp>",
                "<kmNr>", escapeXml(kmNumber), "</kmNr>",
                "<kmGueltigBis>", kmGueltigBis, "</kmGueltigBis>",
                "<frage>", escapeXml(question), "</frage>",
                "<antwort>", escapeXml(answer), "</antwort>",
                "<email>", escapeXml(email), "</email>",
                "<info>", "" + infoConsent, "</info>",
                "<acceptSepaMandat>", "" + sepaAccepted, "</acceptSepaMandat>",
                billing.toXml(true)
        };
        String xml = "";
        for (int c = 0; c < atoms.length; ++c) {
            xml += atoms[c];
        }
        if (birthDate != null) cal.setTime(birthDate);
        if (billing.type.compareTo("BEZ_LEV") == 0 || billing.type.compareTo("BEZ_CREDITCARD") == 0) {
            xml += "<anrede>" + escapeXml(salutation) + "</anrede>";
            xml += "<name>" + escapeXml(lastName) + "</name>";
            xml += "<vorname>" + escapeXml(firstName) + "</vorname>";
            xml += "<geburtsDatum>" + DateFormatter.format(cal) + "</geburtsDatum>";
            // extraBilling receives the app flag passed in, while billing above is always written
            // with true.
            xml += extraBilling.toXml(app);
        }
        xml += "</regData>";
        return xml;
    }

    /**
     * Replaces the five predefined XML entities, so "a<b" gives "a&lt;b".
     */
    private static String escapeXml(String s) {
        // Null passes through as null.
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            switch (ch) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(ch);
            }
        }
        return sb.toString();
    }

}
