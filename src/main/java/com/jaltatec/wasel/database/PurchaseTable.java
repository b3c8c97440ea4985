/*
 * Holds a purchase until the backend has been told of it. insertPurchase returns the row id, and
 * pollPurchase reads and removes the row by that id. findPurchase looks a row up by sku.
 */
package com.jaltatec.wasel.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Purchases waiting for the backend to verify them.
 */
public class PurchaseTable {
    static final String TABLE = "purchases";

    private static SQLiteDatabase db(Context context) {
        return Database.getInstance(context).getWritableDatabase();
    }

    /**
     * The id of the row for this sku, or 0 when there is none.
     */
    public static long findPurchase(Context context, String sku) {
        try (Cursor c = db(context).query(TABLE, new String[]{"_id"}, "sku = ?", new String[]{sku}, null, null, null)) {
            // 0 works as "none" because AUTOINCREMENT ids start at 1. With several rows for one
            // sku, whichever row the cursor returns first is given.
            return c.moveToFirst() ? c.getLong(0) : 0;
        }
    }

    public static long insertPurchase(Context context, String sku, String token, String orderId) {
        ContentValues values = new ContentValues();
        values.put("sku", sku);
        values.put("token", token);
        values.put("order_id", orderId);
        // Returns the new row id, or -1 when the insert fails.
        return db(context).insert(TABLE, null, values);
    }

    /**
     * Removes the row and returns its sku, token and order id, or null when there is none.
     */
    public static String[] pollPurchase(Context context, long id) {
        String[] args = {String.valueOf(id)};
        try (Cursor c = db(context).query(TABLE, new String[]{"sku", "token", "order_id"}, "_id = ?", args, null, null, null)) {
            if (!c.moveToFirst()) return null;
            String[] purchase = {c.getString(0), c.getString(1), c.getString(2)};
            // Deleted after the values are copied out, so a second poll with the same id returns
            // null.
            db(context).delete(TABLE, "_id = ?", args);
            return purchase;
        }
    }
}
