/*
 * Builds a map of direct payments, keyed by each payment's key, from the item array inside one
 * named child of a JSON object.
 */
package de.norlalin.htd.android.lib.util;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DirectPaymentList {

    public HashMap<String, DirectPayment> payments = new HashMap<>();

    /**
     * Invalid payments are dropped, and a later payment with the same key replaces the earlier
     * one.
     */
    public void addPayment(DirectPayment payment) {
        if (!payment.isValid()) {
            return;
        }
        LogHelper.logDebug(DirectPaymentList.class.getName(), "addDirectPayment: " + payment.toString());
        payments.put(payment.getKey(), payment);
    }

    /**
     * A missing or null key yields an empty list. A JSONException from a malformed structure also
     * yields a fresh empty list, which drops any payments already added.
     */
    public static DirectPaymentList fromJson(JSONObject root, String key) {
        try {
            DirectPaymentList col = new DirectPaymentList();
            if(!root.isNull(key)) {
                JSONObject parent = root.getJSONObject(key);
                JSONArray items = parent.getJSONArray("item");
                for(int c = 0; c < items.length(); c++) {
                    JSONObject item = items.getJSONObject(c);
                    DirectPayment pay = DirectPayment.fromJson(item);
                    col.addPayment(pay);
                }
                return col;
            }
            return col;
        } catch (JSONException je) {
            je.printStackTrace();
            return new DirectPaymentList();
        }
    }
}
