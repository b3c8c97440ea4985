// Stand-in for Play Billing (stubs/): a purchase read from a JSON string.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    private final String json, signature, token, orderId, packageName, payload;
    private final List<String> skus = new ArrayList<>();
    private final long time;
    private final int state;
    private final boolean autoRenewing;
    boolean acknowledged;

    public Purchase(String json, String signature) throws JSONException {
        this.json = json;
        this.signature = signature;
        JSONObject o = new JSONObject(json);
        JSONArray a = o.getJSONArray("productIds");
        for (int i = 0; i < a.length(); i++) skus.add(a.getString(i));
        token = o.getString("purchaseToken");
        orderId = o.getString("orderId");
        packageName = o.getString("packageName");
        time = o.getLong("purchaseTime");
        state = o.getInt("purchaseState");
        acknowledged = o.optBoolean("acknowledged");
        autoRenewing = o.optBoolean("autoRenewing");
        payload = o.optString("developerPayload", "");
    }

    public List<String> getSkus() { return skus; }
    public String getPurchaseToken() { return token; }
    public String getOrderId() { return orderId; }
    public boolean isAcknowledged() { return acknowledged; }
    public String getDeveloperPayload() { return payload; }
    public boolean isAutoRenewing() { return autoRenewing; }
    public long getPurchaseTime() { return time; }
    public String getSignature() { return signature; }
    public String getOriginalJson() { return json; }
    public String getPackageName() { return packageName; }
    public int getPurchaseState() { return state; }
}
