// Stand-in for Mobile Ads (stubs/): loads fail with no fill (3) unless MobileAds.setFill(true);
// a shown ad opens, rewards 1 "minutes" and closes. Callbacks are posted to the main looper.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;

public class RewardedAd {
    private boolean loaded;

    public RewardedAd(Context ctx, String adUnitId) {}

    public boolean isLoaded() { return loaded; }

    private static void post(Runnable r) { new Handler(Looper.getMainLooper()).post(r); }

    public void loadAd(AdRequest request, RewardedAdLoadCallback cb) {
        boolean fill = MobileAds.hasFill();
        post(() -> {
            loaded = fill;
            if (fill) cb.onRewardedAdLoaded(); else cb.onRewardedAdFailedToLoad(3);
        });
    }

    public void show(Activity activity, RewardedAdCallback cb) {
        if (!loaded) return;
        loaded = false;
        // The reward is fixed here; in Mobile Ads, its type and amount come from the ad unit's
        // settings.
        RewardItem item = new RewardItem() {
            public String getType() { return "minutes"; }
            public int getAmount() { return 1; }
        };
        post(cb::onRewardedAdOpened);
        post(() -> cb.onUserEarnedReward(item));
        post(cb::onRewardedAdClosed);
    }
}
