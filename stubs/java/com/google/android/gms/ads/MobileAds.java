// Stand-in for Mobile Ads (stubs/): no ad fill unless a test calls setFill(true).
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    private static boolean fill;

    /**
     * Does nothing here, unlike Mobile Ads.
     */
    public static void initialize(Context ctx, String appId) {}

    public static void setFill(boolean f) { fill = f; }

    public static boolean hasFill() { return fill; }
}
