/*
 * The three kinds of ad loading view: common, rewarded ads and failed.
 */
package com.jaltatec.wasel.ui.home;

public enum AdsLoadingViewType {
    COMMON, REWARDED_ADS, FAILS
}
