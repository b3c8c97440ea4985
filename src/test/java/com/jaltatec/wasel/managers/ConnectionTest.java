/*
 * Drives HomeActivity's VPN, free-credential and server-list jobs through NetworkManager against a
 * local HTTP backend whose port each test reads from backend. Connection tests click the connect
 * button, answer the system's VPN consent with receiveResult, and then start OpenVpnService by
 * hand with runVpnService, because Robolectric only records started services. Status is read both
 * from NetworkManager and from the tvStatus text. The last tests check which helper services the
 * activity starts or stops, and how the free time counter counts down.
 */
package com.jaltatec.wasel.managers;

import static com.jaltatec.wasel.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.MobileAds;
import com.jaltatec.wasel.App;
import com.jaltatec.wasel.BackendTest;
import com.jaltatec.wasel.R;
import com.jaltatec.wasel.de.blinkt.openvpn.core.OpenVpnService;
import com.jaltatec.wasel.de.blinkt.openvpn.core.VpnStatus;
import com.jaltatec.wasel.receivers.TimeCountService;
import com.jaltatec.wasel.services.BatterySavingModeService;
import com.jaltatec.wasel.ui.home.HomeActivity;
import com.jaltatec.wasel.ui.home.HomeInterface;
import com.jaltatec.wasel.ui.home.more.limit.smoke_v2.SubsSmokeV2;
import com.jaltatec.wasel.utils.PrefUtils;
import com.jaltatec.wasel.utils.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/**
 * HomeActivity's VPN and server jobs through NetworkManager, against the backend and VPN core
 * stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest extends BackendTest {

    private String status(HomeActivity activity) {
        return ((TextView) activity.findViewById(R.id.tvStatus)).getText().toString();
    }

    /**
     * Runs the service HomeActivity asked for, as the system would.
     */
    private ServiceController<OpenVpnService> runVpnService() {
        Intent intent;
        // Started-service intents are queued in order, so any other services the activity started
        // first are skipped until the OpenVpnService intent comes up.
        do intent = shadowOf(App.getInstance()).getNextStartedService();
        while (intent.getComponent() == null || !intent.getComponent().getClassName().equals(OpenVpnService.class.getName()));
        // create and startCommand run the service with the activity's own intent, as the system
        // would have done after consent.
        return Robolectric.buildService(OpenVpnService.class, intent).create().startCommand(0, 0);
    }

    @Test
    public void freeUserGetsFreeVpnCredentialsOnResume() throws Exception {
        HomeActivity activity = startHome().get();
        File file = new File(activity.getFilesDir(), "VpnAuthCredentials");
        idleUntil(file::exists);
        // Only the first six characters are compared, which are the free account's username line
        // and its newline.
        assertEquals("free1\n", new String(Files.readAllBytes(file.toPath())).substring(0, 6));
        // 3600 seconds of free time, counted in the same seconds that TimeCountService decrements
        // in the last test.
        assertEquals(60 * 60, PrefUtils.getFreeUserConnectionTime(context()));
        assertEquals("de1.vpn-provider.example", PreferenceManager.getDefaultSharedPreferences(context()).getString("free_ip_address", null));
    }

    @Test
    public void freeVpnCredentialsStayWhenTheServerDoesNotAnswer() throws Exception {
        // With the backend stopped, no credentials file may be written and the free time stays at
        // 0.
        backend.stop();
        HomeActivity activity = startHome().get();
        // The half second of real time lets the failed request finish before the checks run.
        Thread.sleep(500);
        idle();
        assertFalse(new File(activity.getFilesDir(), "VpnAuthCredentials").exists());
        assertEquals(0, PrefUtils.getFreeUserConnectionTime(context()));
    }

    @Test
    public void connectAsksForConsentThenFollowsTheVpnState() throws Exception {
        HomeActivity activity = startHome().get();
        // Points the current server at the local backend so the VPN connection has something that
        // answers.
        PrefUtils.setCurrentServer(context(), "127.0.0.1:" + backend.getPort());
        activity.findViewById(R.id.btnConnect).performClick();
        idle();
        // The connect click first asks for VPN consent; accepting it with RESULT_OK is what makes
        // the activity start OpenVpnService.
        Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, null);
        ServiceController<OpenVpnService> vpn = runVpnService();
        NetworkManager manager = App.getInstance().component().networkManager();
        idleUntil(() -> manager.getConnectionStatus() == VpnStatus.ConnectionStatus.LEVEL_CONNECTED);
        assertEquals(context().getString(R.string.state_connected), status(activity));
        assertTrue(PrefUtils.isConnected(context()));

        // A second click on the same button disconnects; the service stops itself but Robolectric
        // does not destroy it, so destroy is called before the status is read.
        activity.findViewById(R.id.btnConnect).performClick();
        idle();
        assertTrue(shadowOf(vpn.get()).isStoppedBySelf());
        vpn.destroy();
        idle();
        assertEquals(VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED, manager.getConnectionStatus());
        assertEquals(context().getString(R.string.state_disconnected), status(activity));
    }

    @Test
    public void refusedConsentShowsDisconnected() {
        HomeActivity activity = startHome().get();
        activity.findViewById(R.id.btnConnect).performClick();
        idle();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals(context().getString(R.string.state_disconnected), status(activity));
        // After a refused consent no service may be started at all, so the queue is empty.
        assertNull(shadowOf(App.getInstance()).getNextStartedService());
    }

    @Test
    public void serverThatDoesNotAnswerTimesOutIntoTheSubscribeOffer() throws Exception {
        HomeActivity activity = startHome().get();
        // freePort gives a port with nothing listening, so the connection attempt gets no answer.
        PrefUtils.setCurrentServer(context(), "127.0.0.1:" + freePort());
        activity.findViewById(R.id.btnConnect).performClick();
        idle();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        ServiceController<OpenVpnService> vpn = runVpnService();
        // Advancing the main looper by 31 seconds outlasts the connect timeout, after which the
        // service stops itself and the subscribe offer opens with the cancel-try message.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertTrue(shadowOf(vpn.get()).isStoppedBySelf());
        vpn.destroy();
        settle();
        assertTrue(current(activity) instanceof SubsSmokeV2);
        assertEquals(context().getString(R.string.subs_smoke_cancel_try_message),
                ((TextView) activity.findViewById(R.id.tvLimitMessage)).getText().toString());
    }

    @Test
    public void rewardedAdWatchedToTheEndPressesConnect() {
        // With ad fill on, the rewarded ad loads and is watched to the end, which presses connect
        // and so asks for consent.
        MobileAds.setFill(true);
        HomeActivity activity = startHome().get();
        activity.onAction(HomeInterface.Action.REWARDED_ADS);
        activity.findViewById(R.id.btnShowRewardAd).performClick();
        idle();
        assertNotNull("the consent was asked for", shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void serverListShowsTheBackendsServersAndKeepsThePickedOne() throws Exception {
        // The saved server and page 2 make the activity open on the server list with that server
        // already picked.
        PrefUtils.setCurrentServer(context(), "nl1.vpn-provider.example");
        PrefUtils.setLastPage(context(), 2);
        HomeActivity activity = startHome().get();
        ListView list = activity.findViewById(R.id.serverList);
        idleUntil(() -> list.getCount() > 0);
        settle();
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) names.append(list.getItemAtPosition(i)).append(';');
        assertEquals("Germany 1;Netherlands 1;France Private;", names.toString());
        // Position 1 is the Netherlands entry, which must be both checked and smooth-scrolled into
        // view.
        assertEquals(1, list.getCheckedItemPosition());
        assertEquals(1, shadowOf(list).getSmoothScrolledPosition());
        // Clicking position 0 makes the first entry's address the current server.
        shadowOf(list).performItemClick(0);
        assertEquals("de1.vpn-provider.example", PrefUtils.getCurrentServer(context()));
    }

    @Test
    public void destroyStopsTheTimeCounterAndBatteryServiceFollowsItsSetting() {
        ActivityController<HomeActivity> controller = startHome();
        // With the disconnect setting off, start stops BatterySavingModeService; destroy then
        // stops TimeCountService.
        assertEquals(BatterySavingModeService.class.getName(), shadowOf(App.getInstance()).getNextStoppedService().getComponent().getClassName());
        controller.destroy();
        assertEquals(TimeCountService.class.getName(), shadowOf(App.getInstance()).getNextStoppedService().getComponent().getClassName());
        android.preference.PreferenceManager.getDefaultSharedPreferences(context()).edit().putBoolean("disconnect_enabled", true).commit();
        startHome();
        String started = "";
        // Every queued started-service intent is drained and its component joined into one string,
        // so the battery service is found wherever it sits in the queue.
        for (Intent i; (i = shadowOf(App.getInstance()).getNextStartedService()) != null; ) started += i.getComponent();
        assertTrue(started.contains(BatterySavingModeService.class.getName()));
    }

    @Test
    public void freeTimeCountsDownWhileConnectedThenStopsTheVpn() {
        // Two seconds of free time: after one looper second 1 is left, after the next 0, and
        // reaching 0 sends the stop-service broadcast.
        PrefUtils.updateFreeUserConnectionTime(context(), 2, "free1");
        Robolectric.buildService(TimeCountService.class).create().startCommand(0, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, PrefUtils.getFreeUserConnectionTime(context()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, PrefUtils.getFreeUserConnectionTime(context()));
        assertEquals(Settings.getActionStopService(),
                shadowOf(App.getInstance()).getBroadcastIntents().get(0).getAction());
    }
}
