/*
 * Process-wide holder for billing data: the plan details and purchases the store last returned,
 * and one purchase parked until the user is signed in. pushData and pollData hand the parked
 * purchase over once, and notifyChanged calls the single observer so it can poll the purchase and
 * report it.
 */
package com.jaltatec.wasel.ui.home.account;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;
import java.util.List;

/**
 * The store's plans and purchases, and a purchase parked until the user has signed in.
 */
public class ConsumedPurchaseProvider {
    private static final ConsumedPurchaseProvider instance = new ConsumedPurchaseProvider();
    private List<SkuDetails> skuDetailsList = new ArrayList<>();
    private List<Purchase> purchaseList = new ArrayList<>();
    private Purchase data;
    /**
     * Holds one observer only: setting another replaces it, and setting null stops notifications.
     */
    private ChangeObserver changeObserver;

    public interface ChangeObserver {
        void onChanged();
    }

    public static ConsumedPurchaseProvider getInstance() {
        return instance;
    }

    public void setSkuDetailsList(List<SkuDetails> skuDetailsList) {
        this.skuDetailsList = skuDetailsList;
    }

    public SkuDetails findSkuDetails(String sku) {
        for (SkuDetails details : skuDetailsList) {
            // A linear scan by exact sku; returns null when the last list set has no match.
            if (details.getSku().equals(sku)) return details;
        }
        return null;
    }

    public void setPurchaseList(List<Purchase> purchaseList) {
        this.purchaseList = purchaseList;
    }

    /**
     * Parks a purchase; it stays until polled.
     */
    public void pushData(Purchase purchase) {
        // A second push before a poll overwrites the first purchase.
        data = purchase;
    }

    /**
     * Takes the parked purchase, or null.
     */
    public Purchase pollData() {
        Purchase purchase = data;
        data = null;
        return purchase;
    }

    public void setChangeObserver(ChangeObserver changeObserver) {
        this.changeObserver = changeObserver;
    }

    /**
     * Tells the observer that the account changed, so a parked purchase may be reported.
     */
    public void notifyChanged() {
        if (changeObserver != null) changeObserver.onChanged();
    }
}
