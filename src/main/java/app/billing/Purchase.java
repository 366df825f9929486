/*
 * Parses one purchase's JSON into its SKU, order id and token, and keeps the raw JSON and the
 * signature beside them. optString turns a missing field into an empty string, and malformed JSON
 * throws JSONException.
 */
package app.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One owned item as the store reports it.
 */
public class Purchase {
    public final String itemType;
    public final String sku;
    public final String orderId;
    public final String token;
    public final String originalJson;
    public final String signature;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        JSONObject json = new JSONObject(jsonPurchaseInfo);
        this.itemType = itemType;
        this.sku = json.optString("productId");
        this.orderId = json.optString("orderId");
        this.token = json.optString("purchaseToken");
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
    }
}
