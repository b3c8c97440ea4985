// Stand-in for Play Billing (stubs/): a callback.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult r);
    void onBillingServiceDisconnected();
}
