// Stand-in for Google Play Billing's ProductDetails (no Play Store here): one entry of the
// stand-in store's catalogue.
package com.android.billingclient.api;

import org.json.JSONObject;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

public final class ProductDetails {
    private final JSONObject entry;

    ProductDetails(JSONObject entry) {
        this.entry = entry;
    }

    public String getProductId() {
        return entry.optString("productId");
    }

    public String getProductType() {
        return BillingClient.ProductType.INAPP;
    }

    /** The store shows the title with the app's name in brackets. */
    public String getTitle() {
        return entry.optString("title") + " (" + BillingStandIn.APP_NAME + ")";
    }

    public String getName() {
        return entry.optString("title");
    }

    public String getDescription() {
        return entry.optString("description");
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return new OneTimePurchaseOfferDetails();
    }

    public final class OneTimePurchaseOfferDetails {
        public long getPriceAmountMicros() {
            return entry.optLong("priceAmountMicros");
        }

        public String getPriceCurrencyCode() {
            return entry.optString("currency");
        }

        public String getFormattedPrice() {
            NumberFormat format = NumberFormat.getCurrencyInstance(Locale.US);
            format.setCurrency(Currency.getInstance(getPriceCurrencyCode()));
            return format.format(getPriceAmountMicros() / 1_000_000d);
        }
    }
}
