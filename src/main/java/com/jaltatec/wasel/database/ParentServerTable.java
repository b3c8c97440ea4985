/*
 * Reads and edits the list of root server addresses in the table that Database creates and seeds.
 * Rows map to RootServer through getServers. getAddress picks one address by the is_primary flag,
 * and updateState moves that flag. Calling clean and then insertList replaces the whole list while
 * keeping the row ids.
 */
package com.jaltatec.wasel.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jaltatec.wasel.models.RootServer;

import java.util.ArrayList;
import java.util.List;

/**
 * Addresses of the root servers the app talks to; the primary one is used.
 */
public class ParentServerTable {
    static final String TABLE = "root_servers";
    static final String IP = "ip";
    static final String IS_PRIMARY = "is_primary";
    private static final ParentServerTable instance = new ParentServerTable();

    public static ParentServerTable getInstance() {
        return instance;
    }

    private SQLiteDatabase db(Context context) {
        return Database.getInstance(context).getWritableDatabase();
    }

    /**
     * The primary address, else the first one, or null when there is none.
     */
    public String getAddress(Context context) {
        // Ordering by is_primary DESC, then _id, with a limit of 1 returns the primary row, or the
        // oldest row when none is primary. Rows 1 and 3 with 3 primary give 3; rows 1 and 2 with
        // no primary give 1.
        try (Cursor c = db(context).query(TABLE, new String[]{IP}, null, null, null, null,
                IS_PRIMARY + " DESC, _id", "1")) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    public Cursor getCursor(Context context) {
        return db(context).query(TABLE, new String[]{"_id", IP, IS_PRIMARY}, null, null, null, null, "_id");
    }

    public List<RootServer> getServers(Context context) {
        List<RootServer> servers = new ArrayList<>();
        try (Cursor c = getCursor(context)) {
            while (c.moveToNext()) {
                // Columns come in the order getCursor asks for them: id, address, flag. Any
                // non-zero flag counts as primary.
                servers.add(new RootServer(c.getInt(0), c.getString(1), c.getInt(2) != 0));
            }
        }
        return servers;
    }

    public void clean(Context context) {
        db(context).delete(TABLE, null, null);
    }

    public void insertList(Context context, List<RootServer> servers) {
        for (RootServer server : servers) {
            ContentValues values = new ContentValues();
            // Writing the id back keeps ids stable across clean and insertList.
            // SQLiteDatabase.insert returns -1 instead of throwing when an id already exists, so
            // such a row is skipped.
            values.put("_id", server.id);
            values.put(IP, server.ip);
            values.put(IS_PRIMARY, server.isPrimary ? 1 : 0);
            db(context).insert(TABLE, null, values);
        }
    }

    public void insert(Context context, String address) {
        ContentValues values = new ContentValues();
        // New rows take the column default of 0, so they are not primary until updateState picks
        // them.
        values.put(IP, address);
        db(context).insert(TABLE, null, values);
    }

    /**
     * Makes the row with this id the primary one.
     */
    public void updateState(Context context, int id) {
        ContentValues values = new ContentValues();
        // All rows are cleared first so that at most one stays primary. An id that matches no row
        // leaves none primary, and getAddress then falls back to the oldest row.
        values.put(IS_PRIMARY, 0);
        db(context).update(TABLE, values, null, null);
        values.put(IS_PRIMARY, 1);
        db(context).update(TABLE, values, "_id = ?", new String[]{String.valueOf(id)});
    }

    public void delete(Context context, int id) {
        db(context).delete(TABLE, "_id = ?", new String[]{String.valueOf(id)});
    }
}
