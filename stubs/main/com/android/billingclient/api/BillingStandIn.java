// Stand-in for the Google Play Store behind Google Play Billing (not a Play Billing class): the
// product catalogue (stubs/main/billing-catalogue.json, read from the working directory, or the file
// the system property "billing.catalogue" names), the purchases the user owns, and whether the
// user pays. The store answers unpaid: a purchase flow ends USER_CANCELED and nothing is owned.
// Nothing here switches it to paid: only a test may, by setting sPaid from its own code.
package com.android.billingclient.api;

import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class BillingStandIn {
    static final String APP_NAME = "Fenrilio";
    private static final String CATALOGUE = "stubs/main/billing-catalogue.json";

    // false: unpaid. No code of the app or the stand-in sets it.
    private static volatile boolean sPaid;
    private static final Map<String, Purchase> sOwned = new LinkedHashMap<>();
    private static int sNextOrder = 1;

    private BillingStandIn() {
    }

    static boolean isPaid() {
        return sPaid;
    }

    static ProductDetails find(String productId) {
        try {
            String path = System.getProperty("billing.catalogue", CATALOGUE);
            JSONArray catalogue = new JSONArray(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
            for (int i = 0; i < catalogue.length(); i++) {
                JSONObject entry = catalogue.getJSONObject(i);
                if (entry.optString("productId").equals(productId)) return new ProductDetails(entry);
            }
        } catch (Exception e) {
            System.out.println("billing stand-in: no catalogue: " + e);
        }
        return null;
    }

    static synchronized boolean owns(String productId) {
        for (Purchase purchase : sOwned.values()) {
            if (purchase.getOriginalJson().contains("\"productId\":\"" + productId + "\"")) return true;
        }
        return false;
    }

    /** A paid purchase of the product, now owned until consumed. */
    static synchronized Purchase buy(String productId, String accountId, String profileId) throws Exception {
        JSONObject json = new JSONObject();
        json.put("orderId", String.format("GPA.0000-0000-0000-%05d", sNextOrder++));
        json.put("packageName", "com.fenrilio");
        json.put("productId", productId);
        json.put("purchaseTime", System.currentTimeMillis());
        json.put("purchaseState", 0);
        json.put("purchaseToken", UUID.randomUUID().toString());
        json.put("obfuscatedAccountId", accountId);
        json.put("obfuscatedProfileId", profileId);
        json.put("quantity", 1);
        String text = json.toString();
        String signature = Base64.encodeToString(("signed:" + text).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        Purchase purchase = new Purchase(text, signature);
        sOwned.put(purchase.getPurchaseToken(), purchase);
        return purchase;
    }

    static synchronized boolean consume(String purchaseToken) {
        return sOwned.remove(purchaseToken) != null;
    }

    static synchronized List<Purchase> owned() {
        return new ArrayList<>(sOwned.values());
    }
}
