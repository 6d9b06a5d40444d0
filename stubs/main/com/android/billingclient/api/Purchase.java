// Stand-in for Google Play Billing's Purchase (no Play Store here): the purchase JSON and its
// signature, read on demand; both are plain fields so the object survives a Gson round trip.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    private final String originalJson;
    private final String signature;

    public Purchase(String originalJson, String signature) throws JSONException {
        new JSONObject(originalJson);
        this.originalJson = originalJson;
        this.signature = signature;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    public String getOrderId() {
        return json().optString("orderId");
    }

    public String getPurchaseToken() {
        return json().optString("purchaseToken");
    }

    /** The JSON's purchaseState 4 is pending, anything else purchased. */
    public int getPurchaseState() {
        return json().optInt("purchaseState") == 4 ? PurchaseState.PENDING : PurchaseState.PURCHASED;
    }

    private JSONObject json() {
        try {
            return new JSONObject(originalJson);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    public @interface PurchaseState {
        int UNSPECIFIED_STATE = 0;
        int PURCHASED = 1;
        int PENDING = 2;
    }
}
