/*
 * Static helpers: one derives a yes or no from the stored free-time counter, the other reads the
 * wall-clock time in milliseconds.
 */
package com.jaltatec.wasel.utils;

import android.content.Context;

public class Utils {
    /**
     * Rewarded ads buy more free time; while free time is left, none is owed.
     */
    public static boolean isCanUpdateRewardAdTime(Context context) {
        return PrefUtils.getFreeUserConnectionTime(context) > 0;
    }

    public static long getCurrentTimeMillis() {
        return System.currentTimeMillis();
    }
}
