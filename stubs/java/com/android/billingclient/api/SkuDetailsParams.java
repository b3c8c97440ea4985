// Stand-in for Play Billing (stubs/): the skus to query.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class SkuDetailsParams {
    List<String> skus = new ArrayList<>();

    public static Builder newBuilder() { return new Builder(); }

    public static class Builder {
        private final SkuDetailsParams p = new SkuDetailsParams();
        public Builder setSkusList(List<String> skus) { p.skus = skus; return this; }
        public Builder setType(String type) { return this; }
        public SkuDetailsParams build() { return p; }
    }
}
