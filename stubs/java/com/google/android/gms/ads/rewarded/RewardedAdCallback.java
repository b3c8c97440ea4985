// Stand-in for Mobile Ads (stubs/): rewarded show callbacks.
package com.google.android.gms.ads.rewarded;

public abstract class RewardedAdCallback {
    public void onRewardedAdOpened() {}
    public void onRewardedAdClosed() {}
    public void onRewardedAdFailedToShow(int errorCode) {}
    public abstract void onUserEarnedReward(RewardItem reward);
}
