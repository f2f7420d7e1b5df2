/*
 * Checks the deals screen against the test server that AppTestCase starts. One test confirms what
 * a download writes to the three tables, what the progress panel and deal rows show, and what a
 * row tap starts. Another shows that only the last deal's vouchers end the download. A third shows
 * that a bad signature gets 401 and the stored rows stay unchanged.
 */
package com.weldalor.jtrewards;

import static org.junit.Assert.assertEquals;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DatabaseUtils;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;

import com.weldalor.jtrewards.helper.BackgroundDownload;
import com.weldalor.jtrewards.product.ProductActivity;
import com.weldalor.jtrewards.voucher.VoucherListActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.robolectric.Shadows;

import parsing.WebFunction;

public class DealsTest extends AppTestCase {

    @Test
    public void downloadFillsTablesShowsProgressAndListsDeals() {
        ProductActivity deals = download();
        // The server's data yields 3 deals, no vouchers for deal 201, 2 for deal 102, and exactly
        // 1 redeemed voucher across all six.
        assertEquals(3, count("products"));
        assertEquals(0, DatabaseUtils.queryNumEntries(MyApplication.db, "vouchers", "deal_id = ?", new String[]{"201"}));
        assertEquals(2, DatabaseUtils.queryNumEntries(MyApplication.db, "vouchers", "deal_id = ?", new String[]{"102"}));
        assertEquals(1, DatabaseUtils.queryNumEntries(MyApplication.db, "vouchers", "redeem = ?", new String[]{"1"}));
        assertEquals("Wine Tasting Evening", text(deals.findViewById(R.id.progressLLT), R.id.dealName));
        // After the panel is hidden, it still shows the last deal's name and "3 of 3".
        assertEquals("3 of 3", text(deals.findViewById(R.id.progressLLT), R.id.dealNumber));

        ListView list = (ListView) deals.findViewById(R.id.productList);
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("Spa Day (2 people)", text(first, android.R.id.text1));
        assertEquals("1 of 4", text(first, android.R.id.text2));
        // The third deal has no purchases and no redemptions, so it shows "0 of 0".
        assertEquals("0 of 0", text(list.getAdapter().getView(2, null, list), android.R.id.text2));

        list.performItemClick(first, 0, 0);
        Intent next = Shadows.shadowOf(deals).getNextStartedActivity();
        assertEquals(VoucherListActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("101", next.getStringExtra("id"));
        assertEquals("Spa Day (2 people)", next.getStringExtra("title"));
    }

    @Test
    public void onlyTheLastDealsVouchersEndTheDownload() {
        download();
        // Slot 0 counts updateProgress broadcasts, and slot 1 counts download-complete broadcasts.
        final int[] counts = new int[2];
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                counts[intent.getAction().equals("updateProgress") ? 0 : 1]++;
            }
        };
        LocalBroadcastManager.getInstance(context()).registerReceiver(receiver, new IntentFilter("updateProgress"));
        LocalBroadcastManager.getInstance(context()).registerReceiver(receiver, new IntentFilter("dowmloadComplete"));
        String token = context().getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).getString("token", "");
        Global.insertVouchersFilters("101", USER, token, context());
        // Each insertVouchersFilters call produces one updateProgress, but deal 101 is not the
        // last, so no completion is sent.
        waitFor(() -> counts[0] == 1);
        assertEquals(0, counts[1]);
        Global.insertVouchersFilters("103", USER, token, context());
        waitFor(() -> counts[0] == 2);
        // Deal 103 is the last deal, so its vouchers send exactly one completion.
        assertEquals(1, counts[1]);
    }

    @Test
    public void wrongSignatureGets401AndLeavesTables() throws InterruptedException {
        download();
        ContentValues changed = new ContentValues();
        changed.put("title", "Changed here");
        // Every local title is changed so that any rewrite by a later download would show up.
        MyApplication.db.update("products", changed, null, null);
        ArrayList<NameValuePair> pairs = new ArrayList<NameValuePair>();
        pairs.add(new BasicNameValuePair("timestamp", System.currentTimeMillis() / 1000L + ""));
        pairs.add(new BasicNameValuePair("user", USER));
        pairs.add(new BasicNameValuePair("signature", "0123456789abcdef0123456789abcdef"));
        assertEquals(401, WebFunction.getDealsStatus(pairs));

        // synchronizeProductTable returns before its work is done, so the threads it starts are
        // found by comparison with this snapshot and joined.
        Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
        String token = context().getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).getString("token", "");
        BackgroundDownload.synchronizeProductTable(pairs.get(0).getValue(), USER, pairs.get(2).getValue(), token, context());
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread)) {
                thread.join(10000);
            }
        }
        // All 3 titles still read "Changed here" and the 6 vouchers remain, showing that the
        // rejected request left the tables as they were.
        assertEquals(3, DatabaseUtils.queryNumEntries(MyApplication.db, "products", "title = ?", new String[]{"Changed here"}));
        assertEquals(6, count("vouchers"));
    }
}
