// Stand-in for Mobile Ads (stubs/): loads fail with no fill (3) unless MobileAds.setFill(true);
// a shown ad opens and closes at once. Callbacks are posted to the main looper.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {
    private AdListener listener = new AdListener();
    private boolean loaded, loading;

    public InterstitialAd(Context ctx) {}

    /**
     * The id is ignored here; in Mobile Ads, loadAd throws if no ad unit id was set.
     */
    public void setAdUnitId(String id) {}
    public void setAdListener(AdListener l) { listener = l; }
    public boolean isLoaded() { return loaded; }
    public boolean isLoading() { return loading; }

    private static void post(Runnable r) { new Handler(Looper.getMainLooper()).post(r); }

    public void loadAd(AdRequest request) {
        loading = true;
        boolean fill = MobileAds.hasFill();
        post(() -> {
            loading = false;
            loaded = fill;
            if (fill) listener.onAdLoaded(); else listener.onAdFailedToLoad(3);
        });
    }

    public void show() {
        if (!loaded) return;
        loaded = false;
        post(() -> listener.onAdOpened());
        post(() -> listener.onAdClosed());
    }
}
