// Stand-in for Play Billing (stubs/): the purchase token to acknowledge.
package com.android.billingclient.api;

public class AcknowledgePurchaseParams {
    String token;

    public static Builder newBuilder() { return new Builder(); }

    public static class Builder {
        private final AcknowledgePurchaseParams p = new AcknowledgePurchaseParams();
        public Builder setPurchaseToken(String t) { p.token = t; return this; }
        public AcknowledgePurchaseParams build() { return p; }
    }
}
