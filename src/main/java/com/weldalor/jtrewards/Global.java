/*
 * Static helpers the screens share: endpoint URLs built from one server address, MD5 request
 * signing, connectivity and display utilities, and writes to the local database in
 * MyApplication.db. A signed call takes a timestamp in epoch seconds, passes it to sign with the
 * same path it requests, and sends both; insertVouchersFilters, syncData and redeemVoucher each
 * follow that pattern. redeemVoucher works on its own thread, updates the vouchers row,
 * recalculates the deal's claimed count through updateProduct, then announces the result with
 * local broadcasts that the list screens reload on. Every database helper needs
 * MyApplication.onCreate to have opened db first, or it fails with a NullPointerException.
 */
package com.weldalor.jtrewards;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.ViewConfiguration;
import android.widget.Toast;

import com.weldalor.jtrewards.helper.BackgroundDownload;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import model.QrRedeemModel;
import model.VoucherModel;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import parsing.WebFunction;

/**
 * Shared helpers: server addresses, request signing, connectivity and local database updates.
 */
public class Global {
    public static final boolean isProductionBuild = !BuildConfig.DEBUG;

    /** The rewards server, from the system property "jtrewards.server". */
    private static final String SERVER = System.getProperty("jtrewards.server", "http://localhost:8080");
    /**
     * The API prefix serves twice: joined to SERVER for the URLs below, and on its own as the
     * start of every signed path, so changing it changes the signatures as well.
     */
    public static final String API = "/jt/api.json/";
    /**
     * Unlike the other endpoints, this one ends with "?".
     */
    public static final String loginURL = SERVER + API + "login?";
    public static final String productURL = SERVER + API + "deals";
    public static final String voucherURL = SERVER + API + "vouchers";
    public static final String redeemVoucherURL = SERVER + API + "voucher-redeem";
    public static final String redeemVoucherQR = SERVER + API + "voucher-redeem-qr";
    // The deal id is appended.
    public static final String filterURL = SERVER + API + "deal-attributes/";

    public static void Toast(String message, Context context) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network gives null here, which is reported as offline rather than throwing.
        return info != null && info.isConnected();
    }

    /** Lower-case hex MD5 of the string. */
    public static String getSignature(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(value.getBytes("UTF-8"));
            // BigInteger(1, …) reads the digest as a positive number, and %032x pads back any
            // leading zero bytes BigInteger would drop, so the result is always 32 lowercase hex
            // digits.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            // Every Java platform must support MD5 and UTF-8, so these checked exceptions are
            // rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Signs a call: its path, then its fields with timestamp and user sorted and joined by "&"
     * ("@" in user as "%40"), then the token.
     */
    public static String sign(String path, String timestamp, String user, String token, String... fields) {
        // Arrays.asList returns a fixed-size list, so it is copied before the two add calls, which
        // would otherwise throw UnsupportedOperationException.
        ArrayList<String> request = new ArrayList<String>(Arrays.asList(fields));
        request.add("timestamp=" + timestamp);
        // Only the signed text escapes "@"; the plain user is what travels as a request parameter,
        // as redeemVoucher shows.
        request.add("user=" + user.replaceAll("@", "%40"));
        // Whole "key=value" strings are sorted, so with field "deal_id=101" the order is deal_id,
        // timestamp, user, giving
        // "/jt/api.json/vouchers?deal_id=101&timestamp=T&user=shop%40example.com" followed
        // directly by the token.
        Collections.sort(request);
        return getSignature(path + "?" + TextUtils.join("&", request) + token);
    }

    /** The caller closes the cursor. */
    public static Cursor getData(int id, String table) {
        // SQLite cannot bind a table name, so it is spliced into the SQL while the id is bound as
        // a parameter.
        return MyApplication.db.rawQuery("SELECT * FROM " + table + " WHERE id = ?", new String[]{String.valueOf(id)});
    }

    public static String toUpperCaseString(String value) {
        return value.toUpperCase();
    }

    public static int convertToDp(int dp, Context context) {
        // Adding 0.5 before truncating rounds to the nearest pixel: 3dp at density 1.5 gives 4.5 +
        // 0.5 = 5.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /** Shows the overflow menu button even on devices with a menu key. */
    public static void getOverflowMenu(Context context) {
        try {
            ViewConfiguration config = ViewConfiguration.get(context);
            // Reflection into the framework's private field makes this configuration report no
            // menu key; if the field is absent, the exception is printed and the menu is left as
            // it was.
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            menuKeyField.setAccessible(true);
            menuKeyField.setBoolean(config, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Epoch seconds as day, month, year and time; an unparsable value is returned as it is. */
    public static String getFormatteddate(String epochSeconds) {
        try {
            // Seconds are multiplied by 1000 for Date, and the default locale and time zone apply;
            // null also fails parseLong with NumberFormatException, so null comes back as null.
            return new SimpleDateFormat("dd MMMM, yyyy HH:mm").format(new Date(Long.parseLong(epochSeconds) * 1000L));
        } catch (NumberFormatException e) {
            return epochSeconds;
        }
    }

    public static void insertVouchersFilters(String deal_id, String user, String token, Context context) {
        // One timestamp serves both requests and must be the same value that is signed.
        String timestamp = System.currentTimeMillis() / 1000L + "";
        BackgroundDownload.synchronizeVoucherTable(timestamp, user,
                sign(API + "vouchers", timestamp, user, token, "deal_id=" + deal_id), deal_id, context);
        BackgroundDownload.synchronizeFilterTable(timestamp, user,
                sign(API + "deal-attributes/" + deal_id, timestamp, user, token), deal_id, context);
    }

    /** Stores the deal's count of redeemed vouchers as its vouchers_claimed. */
    public static void updateProduct(String deal_id) {
        Cursor cursor = MyApplication.db.rawQuery("SELECT COUNT(*) FROM vouchers WHERE deal_id = ? AND redeem = ?",
                new String[]{deal_id, "1"});
        // COUNT(*) always yields exactly one row, so moveToFirst succeeds and a deal with no
        // redeemed vouchers stores "0".
        cursor.moveToFirst();
        ContentValues data = new ContentValues();
        data.put("vouchers_claimed", cursor.getString(0));
        cursor.close();
        // If no product has this id, the update changes nothing and reports no error.
        MyApplication.db.update("products", data, "id=?", new String[]{deal_id});
    }

    /** Pushes each voucher redeemed offline to the server. */
    public static void syncData(String deal_id, String user, String token, Context context, ArrayList<VoucherModel> list) {
        for (VoucherModel voucher : list) {
            // Each voucher gets its own timestamp and signature, so every push is a separate
            // signed request.
            String timestamp = System.currentTimeMillis() / 1000L + "";
            BackgroundDownload.SyncRedemptionVouchers(timestamp, user,
                    sign(API + "voucher-redeem", timestamp, user, token, "voucher_id=" + voucher.id), voucher.id);
        }
    }

    /**
     * Redeems a scanned code off the UI thread and reports through the local "showResponse"
     * broadcast, tagged with the calling screen.
     */
    public static void redeemVoucher(final String user, final String token, final String code, final Context context, final String tag) {
        // The network call runs on a new thread because Android forbids network access on the main
        // thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String timestamp = System.currentTimeMillis() / 1000L + "";
                ArrayList<NameValuePair> pairs = new ArrayList<NameValuePair>();
                pairs.add(new BasicNameValuePair("timestamp", timestamp));
                pairs.add(new BasicNameValuePair("user", user));
                // The signature covers the code field plus timestamp and user, the same three
                // values sent as parameters.
                pairs.add(new BasicNameValuePair("signature", sign(API + "voucher-redeem-qr", timestamp, user, token, "code=" + code)));
                pairs.add(new BasicNameValuePair("code", code));
                QrRedeemModel model = WebFunction.redeemVoucherWithQR(pairs);
                // Success needs both an empty error and a non-empty voucher id from the server's
                // reply.
                boolean success = model.error.equals("") && !model.id.equals("");
                String message = model.error_message.equals("") ? "Unable to redeem the voucher." : model.error_message;
                if (success) {
                    message = "Voucher redeemed successfully.";
                    ContentValues data = new ContentValues();
                    // The redemption time is stored in epoch seconds, and synced is set to "1"
                    // because the server made this redemption itself.
                    data.put("redemption_data", System.currentTimeMillis() / 1000L + "");
                    data.put("synced", "1");
                    data.put("redeem", "1");
                    MyApplication.db.update("vouchers", data, "id=?", new String[]{model.id});
                    // The claimed count is recalculated only after the voucher row is marked
                    // redeemed, so it includes this voucher.
                    updateProduct(model.deal_id);
                }
                Intent intent = new Intent("showResponse");
                intent.putExtra("activity", tag);
                intent.putExtra("response", success);
                intent.putExtra("message", message);
                intent.putExtra("voucher_id", model.id);
                LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
                manager.sendBroadcast(intent);
                // updateOBJ makes VoucherListActivity reload, and updateProductList makes
                // ProductActivity reload its counts.
                manager.sendBroadcast(new Intent("updateOBJ"));
                manager.sendBroadcast(new Intent("updateProductList"));
            }
        }).start();
    }

    /** Asks to confirm logout; Yes clears the login and the tables and shows the login screen. */
    public static void showAlert(final Context context, final Activity activity) {
        new AlertDialog.Builder(context)
                .setMessage("Are you sure you want to logout?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // commit writes synchronously, so the login is cleared before the login
                        // screen starts.
                        context.getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).edit()
                                .remove("token").remove("user").commit();
                        // Rows are deleted but the tables stay, ready for the next download.
                        MyApplication.db.delete("products", null, null);
                        MyApplication.db.delete("vouchers", null, null);
                        MyApplication.db.delete("filters", null, null);
                        Intent intent = new Intent(context, MainActivity.class);
                        // NEW_TASK with CLEAR_TASK removes every activity in the task, so Back
                        // cannot return to the logged-in screens.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        context.startActivity(intent);
                        activity.finish();
                    }
                })
                .setNegativeButton("No", null)
                .show();
    }
}
