/*
 * Maps KM_ keys to display labels in German or English. Both static maps are filled once when the
 * class loads and hold the same sixteen keys. getLabel picks one of them by the JVM default locale
 * at call time.
 */
package de.norlalin.htd.android.payment.logpay.model;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class PaymentLabels {

  public static Map<String,String> germanLabels = new HashMap<>();
  static {
    germanLabels.put("KM_DPA", "Deutscher Personalausweis");
    germanLabels.put("KM_EC", "EC-Karte");
    germanLabels.put("KM_KREDITKARTE", "Kreditkarte");
    germanLabels.put("KM_KUNDENKARTE", "OEPV-Kundenkarte");
    germanLabels.put("KM_REISEPASS", "Deutscher EU-Reisepass");
    germanLabels.put("KM_SCHUELERAUSWEIS", "Sch\u00FClerausweis");
    germanLabels.put("KM_TELEFONNUMMER", "Telefonnummer");
    germanLabels.put("KM_UNBEKANNT", "noch nicht gew\u00E4hlt");
    germanLabels.put("KM_DPA_EA", "Elektronischer Aufenthaltstitel");
    germanLabels.put("KM_DPA_V", "Vorl\u00E4ufiger dt. Personalausweis");
    germanLabels.put("KM_DIENSTAUSWEIS", "Dienstausweis");
    germanLabels.put("KM_EC_B", "Bankkarte");
    germanLabels.put("KM_EC_G", "giroCard");
    germanLabels.put("KM_EC_M", "MAESTRO-Karte");
    germanLabels.put("KM_T", "Token");
    germanLabels.put("KM_FOTOIDENTIFICATION", "Lichtbildausweis");
  }

  public static Map<String,String> englishLabels = new HashMap<>();
  static {
    englishLabels.put("KM_DPA", "German identity card");
    englishLabels.put("KM_EC", "EC card");
    englishLabels.put("KM_KREDITKARTE", "Credit card");
    englishLabels.put("KM_KUNDENKARTE", "OEPV customer card");
    englishLabels.put("KM_REISEPASS", "German EU passport");
    englishLabels.put("KM_SCHUELERAUSWEIS", "Student identity card");
    englishLabels.put("KM_TELEFONNUMMER", "Telephone number");
    englishLabels.put("KM_UNBEKANNT", "not yet selected");
    englishLabels.put("KM_DPA_EA", "Electronic residence permission");
    englishLabels.put("KM_DPA_V", "Preliminary german ID card");
    englishLabels.put("KM_DIENSTAUSWEIS", "official ID card");
    englishLabels.put("KM_EC_B", "Banking card");
    englishLabels.put("KM_EC_G", "giroCard");
    englishLabels.put("KM_EC_M", "MAESTRO card");
    englishLabels.put("KM_T", "Token");
    englishLabels.put("KM_FOTOIDENTIFICATION", "Photo identification");
  }

  /**
   * Only a default language of exactly "en" selects English, while "de", "fr" or any other
   * language gives German. An unknown or null key returns null. The locale is read on each call,
   * so a change of default locale takes effect without rebuilding the maps.
   */
  public static String getLabel(String key) {
    Map<String,String> labels;
    if("en".equals(Locale.getDefault().getLanguage())) {
        labels = englishLabels;
    } else {
     labels = germanLabels;
    }
    return labels.get(key);
  }


}
