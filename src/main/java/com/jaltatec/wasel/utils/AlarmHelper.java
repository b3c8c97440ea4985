/*
 * Schedules a one-shot broadcast of ACTION_ALARM_ENABLE_RESEND_EMAIL, limited to this package,
 * five minutes after the call on the elapsed-realtime clock.
 */
package com.jaltatec.wasel.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

public class AlarmHelper {
    public static final String ACTION_ALARM_ENABLE_RESEND_EMAIL = "com.jaltatec.wasel.ENABLE_RESEND_EMAIL";
    /**
     * 5 × 60 × 1000 = 300000 milliseconds.
     */
    private static final long RESEND_EMAIL_DELAY = 5 * 60 * 1000;

    /**
     * The resend button stays disabled until this alarm sends ACTION_ALARM_ENABLE_RESEND_EMAIL.
     */
    public static void setAlarmToEnableResendEmailButton(Context context) {
        Intent intent = new Intent(ACTION_ALARM_ENABLE_RESEND_EMAIL).setPackage(context.getPackageName());
        // Request code 0 with FLAG_UPDATE_CURRENT makes every call reuse one PendingIntent, so a
        // new call replaces the pending alarm instead of adding a second.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + RESEND_EMAIL_DELAY, pendingIntent);
    }
}
