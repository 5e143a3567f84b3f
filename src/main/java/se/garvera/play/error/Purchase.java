package se.garvera.play.error;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the Play billing service reports it: its JSON purchase data and the store's
 * signature over that data.
 */
public class Purchase {
    private final String itemType;
    /**
     * Kept unchanged because the store's signature covers exactly this string.
     */
    private final String originalJson;
    private final String signature;
    private final String sku;
    private final String developerPayload;

    /** @throws JSONException if the purchase data is not a JSON object with a productId */
    public Purchase(String itemType, String purchaseJson, String signature) throws JSONException {
        this.itemType = itemType;
        this.originalJson = purchaseJson;
        this.signature = signature;
        JSONObject json = new JSONObject(purchaseJson);
        // getString throws JSONException when productId is missing, so every Purchase has a SKU.
        this.sku = json.getString("productId");
        // optString gives "" when the payload is absent.
        this.developerPayload = json.optString("developerPayload");
    }

    public String getSku() {
        return sku;
    }

    /** The payload given when the purchase was made; empty when there was none. */
    public String getDeveloperPayload() {
        return developerPayload;
    }

    @Override
    public String toString() {
        return "Purchase(type:" + itemType + "): " + originalJson + (signature == null || signature.isEmpty() ? " (unsigned)" : "");
    }
}
