/*
 * Keeps a screen-off receiver registered for as long as the service runs, and each time the screen
 * turns off it broadcasts the same stop action that NetworkManager.disconnect sends.
 * updateBatterySavingModeServiceState starts or stops the service from the saved preference, so it
 * must be called again whenever that preference changes.
 */
package com.jaltatec.wasel.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.jaltatec.wasel.utils.PrefUtils;
import com.jaltatec.wasel.utils.Settings;

/**
 * The battery saving mode: while it is on, the VPN is stopped when the screen turns off.
 */
public class BatterySavingModeService extends Service {
    private final BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            sendBroadcast(new Intent(Settings.getActionStopService()));
        }
    };

    /**
     * Runs the service exactly while the mode is on.
     */
    public static void updateBatterySavingModeServiceState(Context context) {
        Intent intent = new Intent(context, BatterySavingModeService.class);
        if (PrefUtils.isDisconnectEnabled(context)) {
            context.startService(intent);
        } else {
            context.stopService(intent);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // ACTION_SCREEN_OFF reaches only receivers registered in code, so the receiver is
        // registered here at runtime.
        registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
    }

    @Override
    public void onDestroy() {
        // Paired with the registration in onCreate; both run once for each service instance.
        unregisterReceiver(screenOffReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
