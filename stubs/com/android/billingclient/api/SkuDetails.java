package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Play Billing's product details, read from the store's JSON: {@code a} is that JSON,
 * {@code b} its parsed form; {@code a()} is the product id, {@code b()} its type, {@code c()} its
 * package name.
 */
public class SkuDetails {
    public final String a;
    public final JSONObject b;

    public SkuDetails(String originalJson) throws JSONException {
        a = originalJson;
        b = new JSONObject(originalJson);
    }

    public String a() {
        return b.optString("productId");
    }

    public String b() {
        return b.optString("type");
    }

    public String c() {
        return b.optString("packageName");
    }

    @Override
    public String toString() {
        return "SkuDetails: " + a;
    }
}
