// Stand-in for the VPN core's service (stubs/): no tunnel is built. Started for a server address,
// it reports LEVEL_CONNECTED once that address answers a TCP connect, stays connecting while it
// does not, and on the Settings.getActionStopService() broadcast stops and reports LEVEL_NOTCONNECTED.
package com.jaltatec.wasel.de.blinkt.openvpn.core;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jaltatec.wasel.utils.Settings;

import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * This stub extends plain Service; the VPN core's OpenVpnService extends VpnService to build the
 * tunnel.
 */
public class OpenVpnService extends Service {
    public static final String EXTRA_ADDRESS = "address";
    private static final int DEFAULT_PORT = 1194;
    private volatile boolean stopped;
    private Thread worker;

    private final BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            stopSelf();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        registerReceiver(stopReceiver, new IntentFilter(Settings.getActionStopService()));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String address = intent.getStringExtra(EXTRA_ADDRESS);
        if (worker == null) {
            report(VpnStatus.ConnectionStatus.LEVEL_CONNECTING);
            worker = new Thread(() -> connect(address));
            worker.start();
        }
        return START_NOT_STICKY;
    }

    private void connect(String address) {
        int colon = address.lastIndexOf(':');
        String host = colon < 0 ? address : address.substring(0, colon);
        int port = colon < 0 ? DEFAULT_PORT : Integer.parseInt(address.substring(colon + 1));
        while (!stopped) {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(host, port), 1000);
                if (!stopped) report(VpnStatus.ConnectionStatus.LEVEL_CONNECTED);
                return;
            } catch (Exception e) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ignored) {
                    return;
                }
            }
        }
    }

    private void report(VpnStatus.ConnectionStatus status) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(Settings.getActionVpnStatus()).putExtra(VpnStatus.EXTRA_STATUS, status.name()));
    }

    @Override
    public void onDestroy() {
        stopped = true;
        if (worker != null) worker.interrupt();
        unregisterReceiver(stopReceiver);
        report(VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
