package com.jaltatec.wasel.ui.home;

import static com.jaltatec.wasel.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;


import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;
import com.jaltatec.wasel.R;
import com.jaltatec.wasel.ui.home.account.AccountFlowFragment;
import com.jaltatec.wasel.ui.home.account.ConsumedPurchaseProvider;
import com.jaltatec.wasel.ui.home.account.TermsDialogScreen;
import com.jaltatec.wasel.ui.home.more.chat.WebChatScreen;
import com.jaltatec.wasel.ui.home.more.rate.RateScreen;
import com.jaltatec.wasel.ui.home.more.share.ShareScreen;
import com.jaltatec.wasel.ui.home.more.subscription.SubscriptionFragment;
import com.jaltatec.wasel.ui.home.more.subscription.free30days.Free30DaysFragment;
import com.jaltatec.wasel.ui.home.more.webpage.WebPageFragment;
import com.jaltatec.wasel.ui.home.proxy_apps.ProxyAppsFragment;
import com.jaltatec.wasel.ui.home.settings.SettingsFragment;
import com.jaltatec.wasel.utils.PrefUtils;
import com.jaltatec.wasel.utils.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * The screens that make HomeInterface's calls.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private HomeActivity activity;

    @Before
    public void setUp() throws Exception {
        reset(true);
        PrefUtils.setIsHomeFirstRun(context(), false);
        activity = startHome().get();
    }

    private String text(int id) {
        return ((TextView) current(activity).getView().findViewById(id)).getText().toString();
    }

    @Test
    public void subscriptionsListThePlansAndBuyLeadsToThePaymentPage() throws Exception {
        activity.onAction(HomeInterface.Action.SUBSCRIPTION);
        settle();
        ViewGroup plans = current(activity).getView().findViewById(R.id.plans);
        String[] expected = {"30 days free:$ 9.99", "1 month:$ 9.99", "6 months:$ 41.94", "12 months:$ 59.88"};
        for (int i = 0; i < expected.length; i++) {
            ViewGroup row = (ViewGroup) plans.getChildAt(i);
            assertEquals(expected[i], ((TextView) row.findViewById(R.id.tvPlanTitle)).getText() + ":"
                    + ((TextView) row.findViewById(R.id.tvPlanPrice)).getText());
        }
        current(activity).getView().findViewById(R.id.btnRestore).performClick();
        idle();
        assertEquals("No pending purchases", ShadowToast.getTextOfLatestToast());
        plans.getChildAt(2).findViewById(R.id.btnBuy).performClick();
        idleUntil(() -> current(activity) instanceof WebPageFragment);
        assertEquals("https://vpn-provider.example/accounts/quickregister/",
                shadowOf((WebView) current(activity).getView()).getLastLoadedUrl());
    }

    @Test
    public void trialScreenBuysTheThirtyDayPlan() throws Exception {
        BillingClient.putProduct(new SkuDetails("{\"productId\":\"access_30_days_free\",\"price_amount_micros\":9990000,"
                + "\"price_currency_code\":\"EUR\",\"introductory_price_amount_micros\":990000}"));
        activity = startHome().get();
        activity.onAction(HomeInterface.Action.FREE_30_DAYS);
        settle();
        assertTrue(current(activity) instanceof Free30DaysFragment);
        assertEquals("30 days for EUR 0.99", text(R.id.tvTrialPrice));
        current(activity).getView().findViewById(R.id.btnBuyTrial).performClick();
        settle();
        assertTrue("a free user's purchase waits for sign-in", current(activity) instanceof AccountFlowFragment);
        assertEquals(List.of("access_30_days_free"), ConsumedPurchaseProvider.getInstance().pollData().getSkus());
    }

    @Test
    public void moreMenuItemsOpenWhatTheirActionsOpen() throws Exception {
        Class<?>[] screens = {AccountFlowFragment.class, SubscriptionFragment.class, ProxyAppsFragment.class,
                WebChatScreen.class, ShareScreen.class, RateScreen.class, TermsDialogScreen.class, SettingsFragment.class};
        for (int i = 0; i < screens.length; i++) {
            setStatic(HomeActivity.class, "lastAdsTime", 0L);
            activity.findViewById(R.id.buttonMenu).performClick();
            settle();
            shadowOf((ListView) current(activity).getView()).performItemClick(i);
            settle();
            if (ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()) {
                AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
                Object screen = i == 6 ? activity.getSupportFragmentManager().findFragmentByTag(TermsDialogScreen.class.getSimpleName()) : dialog;
                assertEquals(screens[i], screen.getClass());
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                idle();
                assertFalse(dialog.isShowing());
                if (i == 4) assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
                if (i == 5) assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().endsWith("id=com.jaltatec.wasel"));
            } else {
                assertEquals(screens[i], current(activity).getClass());
            }
        }
        assertNull("the close callbacks ran", getField(activity, "shareScreen"));
        assertNull(getField(activity, "rateScreen"));
    }

    @Test
    public void limitScreensOfferSubscriptionsAndTheChatLoadsItsPage() {
        for (HomeInterface.Action action : new HomeInterface.Action[]{HomeInterface.Action.PREMIUM_SERVER, HomeInterface.Action.SUBS_SMOKE_V2}) {
            activity.onAction(action);
            settle();
            current(activity).getView().findViewById(R.id.btnSubscribe).performClick();
            settle();
            assertTrue(current(activity) instanceof SubscriptionFragment);
        }
        activity.onAction(HomeInterface.Action.SUPPORT);
        settle();
        assertEquals(Settings.getUrlSupportChat(), shadowOf((WebView) current(activity).getView()).getLastLoadedUrl());
    }
}
