/*
 * Calls HomeActivity.onAction for each HomeInterface.Action and checks which fragment or dialog it
 * opens. The first test walks a table of actions, expected screen classes and optional
 * limit-message strings. The second test covers the share and rate dialogs, which wait for the
 * first run to end and for the ad gap. passAdGap moves the static lastAdsTime back so the gap has
 * passed without waiting.
 */
package com.jaltatec.wasel.ui.home;

import static com.jaltatec.wasel.TestSupport.*;
import static com.jaltatec.wasel.ui.home.HomeInterface.Action.*;
import static org.junit.Assert.*;

import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.jaltatec.wasel.R;
import com.jaltatec.wasel.ui.home.account.AccountFlowFragment;
import com.jaltatec.wasel.ui.home.account.TermsDialogScreen;
import com.jaltatec.wasel.ui.home.more.chat.WebChatScreen;
import com.jaltatec.wasel.ui.home.more.limit.merged.MergedLimitFragment;
import com.jaltatec.wasel.ui.home.more.limit.smoke_v2.SubsSmokeV2;
import com.jaltatec.wasel.ui.home.more.rate.RateScreen;
import com.jaltatec.wasel.ui.home.more.share.ShareScreen;
import com.jaltatec.wasel.ui.home.more.subscription.SubscriptionFragment;
import com.jaltatec.wasel.ui.home.proxy_apps.ProxyAppsFragment;
import com.jaltatec.wasel.ui.home.settings.SettingsFragment;
import com.jaltatec.wasel.utils.PrefUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;


@RunWith(RobolectricTestRunner.class)
public class ActionsTest {
    private HomeActivity activity;

    @Before
    public void setUp() throws Exception {
        reset(true);
        activity = startHome().get();
    }

    @Test
    public void eachActionOpensItsScreen() {
        // Each row holds the action, the fragment class it must open, and a string id for
        // tvLimitMessage, or null where the screen has no limit message.
        Object[][] cases = {
                {PROXY_APPS, ProxyAppsFragment.class, null},
                {PREMIUM_SERVER, MergedLimitFragment.class, R.string.limit_premium_only},
                {TIME_END, MergedLimitFragment.class, R.string.limit_daily_time_over},
                {ACCOUNT_IS_EXPIRED, MergedLimitFragment.class, R.string.limit_account_expired},
                {SUBS_SMOKE_V2, SubsSmokeV2.class, R.string.subs_smoke_message},
                {SUBSCRIPTION, SubscriptionFragment.class, null},
                {SUPPORT, WebChatScreen.class, null},
                {ACCOUNT, AccountFlowFragment.class, null},
                {ACCOUNT_FROM_DIALOG, AccountFlowFragment.class, null},
                {SETTINGS, SettingsFragment.class, null}};
        for (Object[] c : cases) {
            activity.onAction((HomeInterface.Action) c[0]);
            settle();
            // The action's name is the assertion message, so a failure shows which row broke.
            assertEquals(c[0].toString(), c[1], current(activity).getClass());
            if (c[2] != null) {
                TextView message = current(activity).getView().findViewById(R.id.tvLimitMessage);
                assertEquals(context().getString((Integer) c[2]), message.getText().toString());
            }
        }

        activity.onAction(TERMS);
        settle();
        // The terms dialog is a DialogFragment found by its simple class name as tag, not by
        // current, so it is checked separately from the table.
        DialogFragment terms = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(TermsDialogScreen.class.getSimpleName());
        assertTrue(terms.getDialog().isShowing());
    }

    /**
     * The ad gap is 5 s of wall-clock time after lastAdsTime.
     */
    private static void passAdGap() throws Exception {
        // Moving lastAdsTime to 6000 ms before now leaves it one second past the 5 s gap.
        setStatic(HomeActivity.class, "lastAdsTime", System.currentTimeMillis() - 6000);
    }

    @Test
    public void shareAndRateWaitForTheFirstRunAndTheAdGap() throws Exception {
        // On the first run SHARE shows no dialog; updateNoAdsTime then starts a gap that also
        // blocks it.
        activity.onAction(SHARE);
        assertNull("not on the first run", ShadowDialog.getLatestDialog());
        PrefUtils.setIsHomeFirstRun(context(), false);
        activity.updateNoAdsTime();
        activity.onAction(SHARE);
        assertNull("not inside the ad gap", ShadowDialog.getLatestDialog());

        passAdGap();
        activity.onAction(SHARE);
        ShareScreen share = (ShareScreen) ShadowDialog.getLatestDialog();
        assertTrue(share.isShowing());
        // Showing the share dialog restarts the gap, so RATE_US right after opens nothing new and
        // the share dialog stays the latest.
        activity.onAction(RATE_US);
        assertSame("the share dialog restarted the gap", share, ShadowDialog.getLatestDialog());

        passAdGap();
        activity.onAction(RATE_US);
        RateScreen rate = (RateScreen) ShadowDialog.getLatestDialog();
        assertTrue(rate.isShowing());
        // Dismissing both dialogs must clear the activity's shareScreen and rateScreen fields.
        share.dismiss();
        rate.dismiss();
        idle();
        assertNull(getField(activity, "shareScreen"));
        assertNull(getField(activity, "rateScreen"));
    }
}
