/*
 * Drives the VPN connection and the backend calls of the main screen. connect checks for VPN
 * consent and either starts the service at once or posts a RequestRightsEvent, whose answer comes
 * back through onRightsConfirmed or onRightsNotConfirmed; starting the service arms a timeout on
 * the main thread. VPNThreadCommandReceiver feeds core states into onStatusChanged, which records
 * them, disarms the timeout, starts or stops the free-time countdown and posts an UpdateViewEvent.
 * onConnectionTimeOut reads the recorded status and disconnects only when the VPN is not up.
 */
package com.jaltatec.wasel.managers;

import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Handler;
import android.os.Looper;

import com.jaltatec.wasel.App;
import com.jaltatec.wasel.R;
import com.jaltatec.wasel.database.ParentServerTable;
import com.jaltatec.wasel.de.blinkt.openvpn.core.OpenVpnService;
import com.jaltatec.wasel.de.blinkt.openvpn.core.VpnStatus;
import com.jaltatec.wasel.models.RootServer;
import com.jaltatec.wasel.pojo.events.ConnectionTimeOutEvent;
import com.jaltatec.wasel.pojo.events.RequestRightsEvent;
import com.jaltatec.wasel.pojo.events.UpdateViewEvent;
import com.jaltatec.wasel.pojo.responses.FreeVpnResponse;
import com.jaltatec.wasel.receivers.TimeCountService;
import com.jaltatec.wasel.tasks.BackendPurchaseReportTask;
import com.jaltatec.wasel.utils.ApplicationManager;
import com.jaltatec.wasel.utils.PrefUtils;
import com.jaltatec.wasel.utils.Pricing;
import com.jaltatec.wasel.utils.Settings;
import com.squareup.otto.Bus;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Url;
import rx.Observable;
import rx.functions.Action1;
import timber.log.Timber;

/**
 * The VPN connection and the backend calls of HomeActivity. Connection states come from the VPN
 * core through VPNThreadCommandReceiver and go to the screens as UpdateViewEvent.
 */
@Singleton
public class NetworkManager {
    /**
     * Milliseconds before an unconfirmed start is abandoned: 30 × 1000 = 30000.
     */
    private static final long CONNECTION_TIMEOUT = 30 * 1000;
    /**
     * Milliseconds each root server gets to accept a TCP connection in findAnchor.
     */
    private static final int ANCHOR_TIMEOUT = 2000;

    interface Api {
        @GET
        Call<FreeVpnResponse> getFreeVpn(@Url String url);
    }

    private final Context context;
    private final Bus bus;
    private final Api api;
    /**
     * A handler on the main looper, so the timeout runs on the UI thread whatever thread arms it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One Runnable instance, so removeCallbacks can find and cancel a pending timeout.
     */
    private final Runnable timeout = this::onConnectionTimeOut;
    private VpnStatus.ConnectionStatus connectionStatus;
    /**
     * Set by the screen, so a timeout while the screen is paused disconnects without posting an
     * event.
     */
    private boolean activityIsPaused;

    @Inject
    public NetworkManager(Context context, Bus bus) {
        this.context = context;
        this.bus = bus;
        api = new Retrofit.Builder().baseUrl("http://localhost/")
                .addConverterFactory(GsonConverterFactory.create()).build().create(Api.class);
    }

    public void setActivityIsPaused(boolean activityIsPaused) {
        this.activityIsPaused = activityIsPaused;
    }

    public VpnStatus.ConnectionStatus getConnectionStatus() {
        return connectionStatus;
    }

    private String baseUrl(String address) {
        // A fixed locale keeps any numbers in the template formatted the same on every device. The
        // address fills the template's argument.
        return String.format(Locale.UK, Settings.getUrlTemplate(), address);
    }

    /**
     * Free VPN credentials for this device, or null when no root server is set.
     */
    public Call<FreeVpnResponse> getFreeVpn() {
        String address = ParentServerTable.getInstance().getAddress(context);
        if (address == null) return null;
        // ANDROID_ID identifies this device to the backend in the free VPN URL.
        String device = android.provider.Settings.Secure.getString(context.getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);
        return api.getFreeVpn(baseUrl(address) + String.format(Settings.getUrlFreeVpn(), device));
    }

    /**
     * Starts the VPN, asking for the user's consent first when the system needs it.
     */
    public void connect() {
        // prepare returns an Intent while the user still has to consent, and null once consent has
        // been given.
        if (VpnService.prepare(context) != null) {
            bus.post(new RequestRightsEvent());
        } else {
            onRightsConfirmed();
        }
    }

    public void disconnect() {
        // The stop broadcast goes out, and the saved connected flag is cleared without waiting for
        // the core's state.
        context.sendBroadcast(new Intent(Settings.getActionStopService()));
        PrefUtils.setConnected(context, false);
    }

    /**
     * Starts the VPN for the current server; it must come up within CONNECTION_TIMEOUT.
     */
    public void onRightsConfirmed() {
        context.startService(new Intent(context, OpenVpnService.class)
                .putExtra(OpenVpnService.EXTRA_ADDRESS, PrefUtils.getCurrentServer(context)));
        // Removing the timeout first leaves one pending timeout even when this method runs twice.
        handler.removeCallbacks(timeout);
        handler.postDelayed(timeout, CONNECTION_TIMEOUT);
    }

    public void onRightsNotConfirmed() {
        handler.removeCallbacks(timeout);
        // Sets the status directly, without posting an UpdateViewEvent.
        connectionStatus = VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED;
    }

    private void onConnectionTimeOut() {
        // Prevents a stale timer from tearing down a VPN that is up.
        if (connectionStatus == VpnStatus.ConnectionStatus.LEVEL_CONNECTED) return;
        disconnect();
        if (!activityIsPaused) bus.post(new ConnectionTimeOutEvent());
    }

    /**
     * A new state from the VPN core.
     */
    public void onStatusChanged(VpnStatus.ConnectionStatus status) {
        connectionStatus = status;
        boolean connected = status == VpnStatus.ConnectionStatus.LEVEL_CONNECTED;
        // Every state other than connected and not-connected is shown as connecting.
        int text = R.string.state_connecting;
        if (connected) {
            handler.removeCallbacks(timeout);
            text = R.string.state_connected;
            // Only a free user's time is counted, and TimeCountService stops the VPN itself when
            // the count reaches 0.
            if (PrefUtils.isFreeVersion(context)) TimeCountService.startService(context);
        } else if (status == VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED) {
            handler.removeCallbacks(timeout);
            text = R.string.state_disconnected;
            TimeCountService.stopService(context);
        }
        // The saved flag follows every state, so any state other than connected clears it.
        PrefUtils.setConnected(context, connected);
        // The level is the state's position in the ConnectionStatus enum, so reordering that enum
        // changes the level the screens receive.
        bus.post(new UpdateViewEvent(this, connected, status.ordinal(), context.getString(text)));
    }

    /**
     * No smoke connection is opened in this app (PrefUtils.isUseSmoke and isUseSmokeV2 are never
     * set), so there is nothing to close.
     */
    public void closeSmokeConnection(String reason) {
        Timber.d("closeSmokeConnection: %s", reason);
    }

    /**
     * The first root server address that answers, the primary one tried first when asked.
     */
    public Observable<String> findAnchor(boolean primaryFirst) {
        return Observable.fromCallable(() -> {
            List<RootServer> servers = ParentServerTable.getInstance().getServers(context);
            // A stable sort that moves primary rows to the front and keeps the others in id order,
            // as getServers returns them.
            if (primaryFirst) servers.sort((a, b) -> Boolean.compare(b.isPrimary, a.isPrimary));
            for (RootServer server : servers) {
                // An address may carry a port after its last colon: "host:8080" yields host and
                // 8080, and a bare host uses port 80.
                int colon = server.ip.lastIndexOf(':');
                String host = colon < 0 ? server.ip : server.ip.substring(0, colon);
                int port = colon < 0 ? 80 : Integer.parseInt(server.ip.substring(colon + 1));
                // Only whether a TCP connection opens is tested, and try-with-resources closes the
                // socket right after.
                try (Socket socket = new Socket()) {
                    socket.connect(new InetSocketAddress(host, port), ANCHOR_TIMEOUT);
                    return server.ip;
                } catch (IOException e) {
                    Timber.d("findAnchor: %s does not answer", server.ip);
                }
            }
            // With no rows, or none that answer, the Observable ends in this error. The callable
            // runs on whatever scheduler the subscriber picks, so the blocking connects need a
            // thread other than the main one.
            throw new IOException("No root server answers");
        });
    }

    /**
     * Has the backend verify a purchase stored in PurchaseTable under purchaseId; the callback
     * gets the task's result once it has been shown.
     */
    @SuppressWarnings("unchecked")
    public void reportPurchase(Pricing pricing, long purchaseId, String token, String orderId, Action1<Object> callback) {
        List<NameValuePair> params = new ArrayList<>();
        // The row id goes under KEY_ITEM_ID and the sku under KEY_PURCHASE_ID.
        params.add(new BasicNameValuePair(BackendPurchaseReportTask.KEY_ITEM_ID, String.valueOf(purchaseId)));
        params.add(new BasicNameValuePair(BackendPurchaseReportTask.KEY_PURCHASE_ID, pricing.getSku()));
        params.add(new BasicNameValuePair(BackendPurchaseReportTask.KEY_EMAIL, ApplicationManager.getUsername(context)));
        params.add(new BasicNameValuePair(BackendPurchaseReportTask.KEY_TOKEN, token));
        params.add(new BasicNameValuePair(BackendPurchaseReportTask.KEY_ORDER_ID, orderId));
        // The task gets whatever getCurrentActivity returns at call time, which is the application
        // when no activity is tracked.
        new BackendPurchaseReportTask(App.getInstance().getCurrentActivity()) {
            @Override
            protected void onPostExecute(Object response) {
                super.onPostExecute(response);
                callback.call(response);
            }
        }.execute(params);
    }
}
