package se.garvera.play.error;

import java.util.HashMap;
import java.util.Map;

/**
 * The purchases the user owns, by SKU, as found by BillingHelper.queryInventory.
 */
public class Inventory {
    private final Map<String, Purchase> purchases = new HashMap<>();

    void addPurchase(Purchase purchase) {
        // Keyed by SKU. A later purchase of the same SKU, e.g. a subscription after an in-app
        // item, replaces the earlier one.
        purchases.put(purchase.getSku(), purchase);
    }

    /** The owned purchase of this SKU, or null. */
    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }
}
