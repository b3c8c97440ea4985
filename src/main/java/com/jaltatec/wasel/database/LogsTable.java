/*
 * Appends timestamped ad event messages to the logs table through the shared Database helper.
 */
package com.jaltatec.wasel.database;

import android.content.ContentValues;
import android.content.Context;

/**
 * A log of ad events.
 */
public class LogsTable {
    static final String TABLE = "logs";
    private static final LogsTable instance = new LogsTable();

    public static LogsTable getInstance() {
        return instance;
    }

    public void insertAdsLog(Context context, String message) {
        ContentValues values = new ContentValues();
        // Wall-clock milliseconds, stored in the time column that Database.onCreate declares NOT
        // NULL.
        values.put("time", System.currentTimeMillis());
        values.put("message", message);
        Database.getInstance(context).getWritableDatabase().insert(TABLE, null, values);
    }
}
