/*
 * Creates and owns the single SQLite file that the three table classes reach through getInstance.
 * onCreate builds the root server, purchase and log tables once, and seeds one root server marked
 * as primary, so ParentServerTable.getAddress has an answer on first run.
 */
package com.jaltatec.wasel.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class Database extends SQLiteOpenHelper {
    private static final String NAME = "wasel.db";
    private static final int VERSION = 1;
    /**
     * The first-run root server; users add their own in the advanced settings.
     */
    private static final String DEFAULT_ROOT_SERVER = "api.vpn-provider.example";
    private static Database instance;

    private Database(Context context) {
        super(context, NAME, null, VERSION);
    }

    public static synchronized Database getInstance(Context context) {
        if (instance == null) {
            // Holding the application context keeps the singleton from holding on to whichever
            // activity asked first.
            instance = new Database(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + ParentServerTable.TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + ParentServerTable.IP + " TEXT NOT NULL, " + ParentServerTable.IS_PRIMARY + " INTEGER NOT NULL DEFAULT 0)");
        // The column names sku, token, order_id, time and message are literals here and in
        // PurchaseTable and LogsTable, so they must be changed together.
        db.execSQL("CREATE TABLE " + PurchaseTable.TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "sku TEXT NOT NULL, token TEXT, order_id TEXT)");
        db.execSQL("CREATE TABLE " + LogsTable.TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "time INTEGER NOT NULL, message TEXT)");
        ContentValues values = new ContentValues();
        values.put(ParentServerTable.IP, DEFAULT_ROOT_SERVER);
        // The flag 1 makes the seeded row win the is_primary DESC ordering in
        // ParentServerTable.getAddress.
        values.put(ParentServerTable.IS_PRIMARY, 1);
        db.insert(ParentServerTable.TABLE, null, values);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
