// Stand-in for Play Billing (stubs/): a response code holder.
package com.android.billingclient.api;

public class BillingResult {
    private final int code;

    public BillingResult(int responseCode) { code = responseCode; }

    public int getResponseCode() { return code; }
}
