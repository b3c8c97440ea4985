/*
 * Lists the subscription plans, each holding a store product id, a per-month price and a string
 * resource for its title; getPlanBySku maps a purchase id back to its plan.
 */
package com.jaltatec.wasel.utils;

import com.jaltatec.wasel.R;

/**
 * Subscription plans: store sku, local price per month, title.
 */
public enum Pricing {
    ACCESS_30_DAYS_FREE("access_30_days_free", 9.99f, R.string.plan_30_days_free),
    ACCESS_MONTH_1("access_month_1", 9.99f, R.string.plan_month_1),
    ACCESS_MONTH_3("access_month_3", 8.99f, R.string.plan_month_3),
    ACCESS_MONTH_6("access_month_6", 6.99f, R.string.plan_month_6),
    ACCESS_MONTH_12("access_month_12", 4.99f, R.string.plan_month_12);

    private final String sku;
    private final float price;
    private final int planTitle;

    Pricing(String sku, float price, int planTitle) {
        this.sku = sku;
        this.price = price;
        this.planTitle = planTitle;
    }

    public String getSku() {
        return sku;
    }

    public float getPrice() {
        return price;
    }

    public int getPlanTitle() {
        return planTitle;
    }

    public static Pricing getPlanBySku(String sku) {
        for (Pricing pricing : values()) {
            // Linear scan over values(); an unknown or null sku returns null, since equals is
            // called on the stored sku and never on the argument.
            if (pricing.sku.equals(sku)) return pricing;
        }
        return null;
    }
}
