/*
 * Counts the free user's stored connection time down once a second on the main thread.
 * NetworkManager starts the service when a free user connects and stops it when the VPN drops.
 * Each tick takes one off the value in PrefUtils, and at zero the service broadcasts the stop
 * action and ends itself.
 */
package com.jaltatec.wasel.receivers;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.jaltatec.wasel.utils.PrefUtils;
import com.jaltatec.wasel.utils.Settings;

/**
 * Counts a free user's connection time down while the VPN is up, and stops the VPN when the free
 * time is used up.
 */
public class TimeCountService extends Service {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // The count lives in preferences, so it outlasts the service. A stored 1 gives left =
            // 0, which is saved and then stops the VPN.
            long left = PrefUtils.getFreeUserConnectionTime(TimeCountService.this) - 1;
            // Clamped at 0, so a stored 0 saves 0 rather than -1. The username is passed back as
            // it was read.
            PrefUtils.updateFreeUserConnectionTime(TimeCountService.this, (int) Math.max(left, 0),
                    PrefUtils.getFreeUserUsername(TimeCountService.this));
            if (left > 0) {
                handler.postDelayed(this, 1000);
            } else {
                sendBroadcast(new Intent(Settings.getActionStopService()));
                stopSelf();
            }
        }
    };

    public static void startService(Context context) {
        context.startService(new Intent(context, TimeCountService.class));
    }

    public static void stopService(Context context) {
        context.stopService(new Intent(context, TimeCountService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A repeated start leaves one pending tick instead of running a second countdown.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, 1000);
        // The system does not restart the service after killing it; the next connection starts it
        // again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(tick);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
