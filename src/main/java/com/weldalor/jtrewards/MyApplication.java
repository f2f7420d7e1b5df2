/*
 * Opens the single SQLite database when the process starts and stores it in the static db field
 * that every other class uses. It also relays the system connectivity-change broadcast as the
 * local "refreshOptions" broadcast. DatabaseHelper creates the products, vouchers and filters
 * tables on first open.
 */
package com.weldalor.jtrewards;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Opens the local database and turns connectivity changes into the local "refreshOptions"
 * broadcast.
 */
public class MyApplication extends Application {
    public static SQLiteDatabase db;

    @Override
    public void onCreate() {
        super.onCreate();
        // Opened on the main thread during startup, which creates the tables the first time.
        db = new DatabaseHelper(this).getWritableDatabase();
        // Registered on the application context and never unregistered, so the relay lasts as long
        // as the process.
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("refreshOptions"));
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * DBFunctions reads SELECT * by index, so the column order of each table is fixed.
     */
    static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            // Version 1 with an empty onUpgrade: raising the version number would leave the
            // existing tables unchanged.
            super(context, "jtrewards.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE products (id INTEGER PRIMARY KEY, title TEXT, post_date TEXT,"
                    + " post_date_gmt TEXT, vouchers_claimed TEXT, number_of_purchases TEXT)");
            db.execSQL("CREATE TABLE vouchers (id INTEGER PRIMARY KEY, title TEXT, deal_id TEXT,"
                    + " post_date TEXT, purchaser TEXT, serial_number TEXT, voucher_gift_recipient TEXT,"
                    + " price TEXT, redemption_data TEXT, security_code TEXT, voucher_expiration_date TEXT,"
                    + " notes TEXT, synced TEXT, redeem TEXT, label TEXT)");
            db.execSQL("CREATE TABLE filters (id INTEGER PRIMARY KEY, title TEXT, deal_id TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
