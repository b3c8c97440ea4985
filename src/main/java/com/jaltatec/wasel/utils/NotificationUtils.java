/*
 * Wraps a Context so callers can fetch the system notification manager; each getManager call asks
 * the context again rather than caching it.
 */
package com.jaltatec.wasel.utils;

import android.app.NotificationManager;
import android.content.Context;

public class NotificationUtils {
    private final Context context;

    public NotificationUtils(Context context) {
        this.context = context;
    }

    public NotificationManager getManager() {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
