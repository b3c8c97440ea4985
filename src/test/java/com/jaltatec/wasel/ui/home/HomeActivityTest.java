/*
 * Startup and navigation of HomeActivity: the toolbar, the three bottom-bar tabs, and the saved
 * page that picks the starting tab. The tests check that an out-of-range page falls back to tab 1,
 * and that the battery prompt stays until it is dismissed with its checkbox ticked. They also
 * check the menu overlay and the back button, and intents from notifications. Delayed actions
 * pushed to ActionProvider under HomeActivity.TAG must wait until the activity is resumed.
 */
package com.jaltatec.wasel.ui.home;

import static com.jaltatec.wasel.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.jaltatec.wasel.R;
import com.jaltatec.wasel.ui.home.account.AccountFlowFragment;
import com.jaltatec.wasel.ui.home.connect.ConnectionFragment;
import com.jaltatec.wasel.ui.home.more.MoreMenuFragment;
import com.jaltatec.wasel.ui.home.more.subscription.SubscriptionFragment;
import com.jaltatec.wasel.ui.home.server_list.ServerListFragment;
import com.jaltatec.wasel.ui.home.settings.SettingsFragment;
import com.jaltatec.wasel.ui.views.BottomBarView;
import com.jaltatec.wasel.utils.ActionProvider;
import com.jaltatec.wasel.utils.PrefUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    @Before
    public void setUp() throws Exception {
        reset(true);
    }

    @Test
    public void startsWithToolbarAndThreeTabsOnTheSavedPage() {
        // Page 2 is the servers tab, so start opens ServerListFragment with tab 2 selected.
        PrefUtils.setLastPage(context(), 2);
        HomeActivity activity = startHome().get();
        BottomBarView bar = activity.findViewById(R.id.bottomBar);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbar).getVisibility());
        assertEquals(3, bar.getChildCount());
        assertEquals("SERVERS", ((TextView) bar.getChildAt(2)).getText().toString());
        assertTrue(current(activity) instanceof ServerListFragment);
        assertTrue(bar.getChildAt(2).isSelected());
        assertFalse(bar.getChildAt(1).isSelected());
    }

    @Test
    public void savedPageOutOfRangeLandsOnTabOne() {
        // Page 3 is past the last tab, so start falls back to ConnectionFragment and writes 1 back
        // as the saved page.
        PrefUtils.setLastPage(context(), 3);
        HomeActivity activity = startHome().get();
        assertTrue(current(activity) instanceof ConnectionFragment);
        assertEquals(1, PrefUtils.getLastPage(context()));
    }

    @Test
    public void batteryDialogShowsUntilDismissedForGood() throws Exception {
        // Unlike the other tests this one resets with false, which lets the battery prompt appear
        // at start.
        reset(false);
        startHome();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(context().getString(R.string.disable_battery_optimization), shadowOf(dialog).getTitle().toString());
        // The negative button with the box unchecked closes the prompt but keeps the flag set, so
        // it shows again at the next start.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        settle();
        assertTrue("unchecked box keeps the prompt", PrefUtils.getIsShowDialogForChinaDevices(context()));

        startHome();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((CheckBox) dialog.findViewById(R.id.checkbox)).setChecked(true);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        settle();
        assertFalse(PrefUtils.getIsShowDialogForChinaDevices(context()));
        // The shadow's record of the last dialog is cleared so a null afterwards proves the next
        // start showed none.
        ShadowAlertDialog.reset();
        startHome();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void pickingATabOpensItsScreenAndSavesThePage() {
        HomeActivity activity = startHome().get();
        BottomBarView bar = activity.findViewById(R.id.bottomBar);
        Class<?>[] screens = {SettingsFragment.class, ConnectionFragment.class, ServerListFragment.class};
        // The order 0, 2, 1 makes every click change the tab and ends on the connect tab; each
        // pick is saved as the last page.
        for (int i : new int[]{0, 2, 1}) {
            bar.getChildAt(i).performClick();
            settle();
            assertEquals(screens[i], current(activity).getClass());
            assertEquals(i, PrefUtils.getLastPage(context()));
            assertTrue(bar.getChildAt(i).isSelected());
        }
        // Picking tabs also ends the home screen's first run.
        assertFalse(PrefUtils.isHomeFirstRun(context()));
    }

    @Test
    public void serverListTabFindsItsScrollAction() throws Exception {
        HomeActivity activity = startHome().get();
        ((BottomBarView) activity.findViewById(R.id.bottomBar)).getChildAt(2).performClick();
        settle();
        // Opening the servers tab sets scrollToCurrent and takes its scroll action off the
        // ActionProvider queue, leaving nothing to poll.
        assertEquals(true, getField(current(activity), "scrollToCurrent"));
        assertNull(ActionProvider.getInstance().poll(ServerListFragment.class.getSimpleName()));
    }

    @Test
    public void menuOpensOverTheTabAndBackReturnsThenCloses() {
        HomeActivity activity = startHome().get();
        activity.findViewById(R.id.buttonMenu).performClick();
        settle();
        assertTrue(current(activity) instanceof MoreMenuFragment);
        // The first back press closes the menu over the tab without finishing; the second finishes
        // the activity.
        activity.onBackPressed();
        settle();
        assertTrue(current(activity) instanceof ConnectionFragment);
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void notificationIntentsLandOnConnectOrOpenSubscriptions() {
        // The saved page is settings, so landing on ConnectionFragment shows that the notification
        // extra overrides it.
        PrefUtils.setLastPage(context(), 0);
        Intent intent = new Intent(context(), HomeActivity.class).putExtra(HomeActivity.ARG_FROM_NOTIFICATION, true);
        HomeActivity activity = start(intent).get();
        assertTrue(current(activity) instanceof ConnectionFragment);

        NotificationManager manager = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        // A notification with id 5 is posted so the subscription intent can cancel it by that id.
        manager.notify(5, new Notification());
        intent = new Intent(context(), HomeActivity.class)
                .putExtra(HomeActivity.ARG_FROM_NOTIFICATION_SUBSCRIPTION, true)
                .putExtra(HomeActivity.ARG_FROM_NOTIFICATION_ID, 5);
        activity = start(intent).get();
        assertTrue(current(activity) instanceof SubscriptionFragment);
        assertNull(shadowOf(manager).getNotification(5));
    }

    @Test
    public void delayedActionsRunWhenTheWindowResumes() {
        ActivityController<HomeActivity> controller = startHome();
        HomeActivity activity = controller.get();
        String[] actions = {"open_subs", "open_login", "open_rewarded_ads"};
        for (String action : actions) {
            // While paused the action is not consumed; polling takes it back out, so it is pushed
            // again before resume, which is when it runs.
            controller.pause();
            ActionProvider.getInstance().push(HomeActivity.TAG, new ActionProvider.DelayedAction(action));
            assertNotNull("not acted on while paused", ActionProvider.getInstance().poll(HomeActivity.TAG));
            ActionProvider.getInstance().push(HomeActivity.TAG, new ActionProvider.DelayedAction(action));
            controller.resume();
            settle();
        }
        // After all three actions the sign-in screen is on top and the rewarded-ad overlay shows
        // the get-more-time prompt.
        assertTrue(current(activity) instanceof AccountFlowFragment);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ads_loading_view).getVisibility());
        assertEquals(context().getString(R.string.watch_rewarded_ads_get_more_free_time),
                ((TextView) activity.findViewById(R.id.tvShowRewardAd)).getText().toString());
    }
}
