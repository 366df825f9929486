/*
 * Owned purchases keyed by SKU. Adding a second purchase with the same SKU replaces the first.
 */
package app.billing;

import java.util.HashMap;
import java.util.Map;

/**
 * The items the user owns, by SKU.
 */
public class Inventory {
    public final Map<String, Purchase> purchaseMap = new HashMap<>();

    public void addPurchase(Purchase purchase) {
        purchaseMap.put(purchase.sku, purchase);
    }
}
