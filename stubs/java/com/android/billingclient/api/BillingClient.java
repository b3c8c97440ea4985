// Stand-in for Play Billing (stubs/): an in-memory store that connects at once; empty unless a test fills it.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.util.*;
import org.json.JSONArray;
import org.json.JSONObject;

public class BillingClient {
    public static final class BillingResponseCode {
        public static final int OK = 0, USER_CANCELED = 1, ITEM_ALREADY_OWNED = 7, ITEM_NOT_OWNED = 8;
    }

    public static final class SkuType {
        public static final String SUBS = "subs";
    }

    private static final Map<String, SkuDetails> products = new LinkedHashMap<>();
    private static final List<Purchase> owned = new ArrayList<>();

    public static void putProduct(SkuDetails d) { products.put(d.getSku(), d); }
    public static void putPurchase(Purchase p) { owned.add(p); }
    public static void reset() { products.clear(); owned.clear(); }

    private final Context ctx;
    private final PurchasesUpdatedListener listener;

    private BillingClient(Context ctx, PurchasesUpdatedListener listener) {
        this.ctx = ctx;
        this.listener = listener;
    }

    public static Builder newBuilder(Context ctx) { return new Builder(ctx); }

    public static final class Builder {
        private final Context ctx;
        private PurchasesUpdatedListener listener;
        Builder(Context ctx) { this.ctx = ctx; }
        public Builder enablePendingPurchases() { return this; }
        public Builder setListener(PurchasesUpdatedListener l) { listener = l; return this; }
        public BillingClient build() { return new BillingClient(ctx, listener); }
    }

    private static void post(Runnable r) { new Handler(Looper.getMainLooper()).post(r); }

    private static BillingResult ok() { return new BillingResult(BillingResponseCode.OK); }

    public void startConnection(BillingClientStateListener l) {
        post(() -> l.onBillingSetupFinished(ok()));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener l) {
        List<SkuDetails> found = new ArrayList<>();
        for (String sku : params.skus) if (products.containsKey(sku)) found.add(products.get(sku));
        post(() -> l.onSkuDetailsResponse(ok(), found));
    }

    public void queryPurchasesAsync(String skuType, PurchasesResponseListener l) {
        List<Purchase> list = new ArrayList<>(owned);
        post(() -> l.onQueryPurchasesResponse(ok(), list));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String sku = params.skuDetails.getSku();
        if (!products.containsKey(sku)) {
            post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null));
            return ok();
        }
        Purchase p;
        String id = UUID.randomUUID().toString();
        try {
            p = new Purchase(new JSONObject().put("productIds", new JSONArray().put(sku))
                    .put("purchaseToken", "token-" + id).put("orderId", "GPA." + id)
                    .put("packageName", ctx.getPackageName()).put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 1).put("autoRenewing", true).toString(), "");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        owned.add(p);
        post(() -> listener.onPurchasesUpdated(ok(), Collections.singletonList(p)));
        return ok();
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener l) {
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        for (Purchase p : owned) {
            if (p.getPurchaseToken().equals(params.token)) {
                p.acknowledged = true;
                code = BillingResponseCode.OK;
            }
        }
        BillingResult r = new BillingResult(code);
        post(() -> l.onAcknowledgePurchaseResponse(r));
    }
}
