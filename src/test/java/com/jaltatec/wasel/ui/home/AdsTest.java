/*
 * HomeActivity's ad handling for a free user past the first run, with MobileAds giving no fill
 * unless a test turns it on. The interstitial path through Action.ADS depends on the stored free
 * time: 181 seconds shows the loading overlay, while 180 shows nothing. The rewarded path through
 * Action.REWARDED_ADS shows a prompt whose button toasts while loading and reports a failed load.
 * One test gives fill and checks that a second ad request inside the gap loads nothing.
 */
package com.jaltatec.wasel.ui.home;

import static com.jaltatec.wasel.TestSupport.*;
import static org.junit.Assert.*;

import android.view.View;
import android.widget.TextView;

import com.google.android.gms.ads.MobileAds;
import com.jaltatec.wasel.R;
import com.jaltatec.wasel.ui.home.more.subscription.free30days.Free30DaysFragment;
import com.jaltatec.wasel.utils.PrefUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * A free user past the first run, with the ads stand-in at no fill unless a test gives fill.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    @Before
    public void setUp() throws Exception {
        reset(true);
        PrefUtils.setIsHomeFirstRun(context(), false);
    }

    private static String text(HomeActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void adWithEnoughFreeTimeShowsLoadingThenTheFallback() {
        // 181 seconds is just above the threshold, so the loading overlay and its message appear
        // at once; 180 in the next test shows nothing.
        PrefUtils.updateFreeUserConnectionTime(context(), 181, "free1");
        HomeActivity activity = startHome().get();
        View overlay = activity.findViewById(R.id.ads_loading_view);
        activity.onAction(HomeInterface.Action.ADS);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tvYourAdIsLoading).getVisibility());
        settle();
        // Without fill either of two fallbacks is accepted: the overlay stays with the
        // watch-to-continue text, or it hides and the 30-day trial screen opens.
        boolean watchToContinue = overlay.getVisibility() == View.VISIBLE
                && text(activity, R.id.tvShowRewardAd).equals(context().getString(R.string.watch_rewarded_ads_to_continue));
        boolean trial = overlay.getVisibility() == View.GONE && current(activity) instanceof Free30DaysFragment;
        assertTrue(watchToContinue || trial);
    }

    @Test
    public void adWithLessFreeTimeShowsNothing() {
        PrefUtils.updateFreeUserConnectionTime(context(), 180, "free1");
        HomeActivity activity = startHome().get();
        activity.onAction(HomeInterface.Action.ADS);
        settle();
        assertEquals(View.GONE, activity.findViewById(R.id.ads_loading_view).getVisibility());
        assertFalse(current(activity) instanceof Free30DaysFragment);
    }

    @Test
    public void rewardedPromptWaitsThenReportsTheFailedLoad() throws Exception {
        HomeActivity activity = startHome().get();
        activity.onAction(HomeInterface.Action.REWARDED_ADS);
        assertEquals(context().getString(R.string.watch_rewarded_ads_get_more_free_time), text(activity, R.id.tvShowRewardAd));
        activity.findViewById(R.id.btnShowRewardAd).performClick();
        // The click toasts a wait message first; with no fill the load later fails and the overlay
        // is hidden again.
        assertEquals("Please wait...", ShadowToast.getTextOfLatestToast());
        idleUntil(() -> "Rewarded Ad failed to load.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, activity.findViewById(R.id.ads_loading_view).getVisibility());
    }

    @Test
    public void interstitialWithFillShowsAndItsCloseStartsTheAdGap() throws Exception {
        // With fill, the first ADS action shows and closes the interstitial, and the overlay ends
        // hidden.
        MobileAds.setFill(true);
        PrefUtils.updateFreeUserConnectionTime(context(), 181, "free1");
        HomeActivity activity = startHome().get();
        activity.onAction(HomeInterface.Action.ADS);
        settle();
        assertEquals(View.GONE, activity.findViewById(R.id.ads_loading_view).getVisibility());
        // A second request right after falls inside the gap started by the close, so no overlay
        // appears and showAdAfterLoad stays false.
        activity.onAction(HomeInterface.Action.ADS);
        assertEquals("inside the gap no ad loads", View.GONE, activity.findViewById(R.id.ads_loading_view).getVisibility());
        assertTrue((boolean) getField(activity, "showAdAfterLoad") == false);
    }
}
