// Stand-in for Play Billing (stubs/): product details read from a JSON string.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    private final String sku, currency;
    private final long price, intro;

    public SkuDetails(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        sku = o.getString("productId");
        price = o.getLong("price_amount_micros");
        currency = o.getString("price_currency_code");
        intro = o.optLong("introductory_price_amount_micros", 0);
    }

    public String getSku() { return sku; }
    public long getPriceAmountMicros() { return price; }
    public String getPriceCurrencyCode() { return currency; }
    public long getIntroductoryPriceAmountMicros() { return intro; }
}
