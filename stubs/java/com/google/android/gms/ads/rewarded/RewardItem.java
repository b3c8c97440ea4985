// Stand-in for Mobile Ads (stubs/): the reward given for a watched ad.
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
    String getType();
    int getAmount();
}
