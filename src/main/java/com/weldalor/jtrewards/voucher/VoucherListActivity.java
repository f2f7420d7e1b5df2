/*
 * Lists the vouchers of one deal, whose id and title arrive as extras, and filters them by the
 * comma-separated "filter" preference. loadData numbers each voucher within its purchaser before
 * filtering, and the receiver reruns it on "updateOBJ" or "updateList". Tapping a row puts the
 * voucher in VoucherDetailActivity's static voucherOBJ and opens that screen; the filter menu item
 * opens FilterActivity for the same deal.
 */
package com.weldalor.jtrewards.voucher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.weldalor.jtrewards.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import model.VoucherModel;

import parsing.DBFunctions;

/**
 * A deal's vouchers, limited to the labels saved on the filter screen (none saved shows all).
 */
public class VoucherListActivity extends ActionBarActivity {
    ArrayList<VoucherModel> voucherList = new ArrayList<VoucherModel>();
    ListView listView;
    String deal_id = "";
    String title = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voucher_list);
        // Started without extras, getExtras returns null and onCreate throws.
        deal_id = getIntent().getExtras().getString("id");
        title = getIntent().getExtras().getString("title");
        getSupportActionBar().setTitle(Html.fromHtml(title));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        listView = (ListView) findViewById(R.id.voucherList);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The chosen voucher goes through a static field, not the intent, and must be set
                // before the detail screen starts.
                VoucherDetailActivity.voucherOBJ = voucherList.get(position);
                Intent intent = new Intent(VoucherListActivity.this, VoucherDetailActivity.class);
                intent.putExtra("id", deal_id);
                intent.putExtra("title", title);
                // The extra key "poistion" must match the key the detail screen reads.
                intent.putExtra("poistion", voucherList.get(position).position);
                startActivity(intent);
            }
        });
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("updateOBJ"));
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("updateList"));
        loadData();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.voucher_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else if (item.getItemId() == R.id.action_filter) {
            Intent intent = new Intent(this, FilterActivity.class);
            intent.putExtra("id", deal_id);
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }

    void loadData() {
        String filters = getSharedPreferences("PREFERENCE", MODE_PRIVATE).getString("filter", "");
        // The empty check matters because "".split(",") yields one empty label, which would hide
        // every voucher instead of showing all.
        List<String> saved = filters.equals("") ? new ArrayList<String>() : Arrays.asList(filters.split(","));
        voucherList.clear();
        ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
        // position is the voucher's place among its purchaser's vouchers of this deal, filtered or not.
        HashMap<String, Integer> counts = new HashMap<String, Integer>();
        ArrayList<VoucherModel> vouchers = DBFunctions.getVoucherssList(deal_id);
        for (VoucherModel voucher : vouchers == null ? new ArrayList<VoucherModel>() : vouchers) {
            // Counting runs before the label filter, so if a purchaser's second of three vouchers
            // is filtered out, the third still shows position 3.
            int position = counts.containsKey(voucher.purchaser) ? counts.get(voucher.purchaser) + 1 : 1;
            counts.put(voucher.purchaser, position);
            voucher.position = position + "";
            if (saved.isEmpty() || saved.contains(voucher.label)) {
                voucherList.add(voucher);
                HashMap<String, String> row = new HashMap<String, String>();
                row.put("purchaser", voucher.purchaser);
                row.put("detail", voucher.serial_number + "  " + voucher.label + "  "
                        + (voucher.redeem.equals("1") ? "Used" : "Not used"));
                rows.add(row);
            }
        }
        listView.setAdapter(new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
                new String[]{"purchaser", "detail"}, new int[]{android.R.id.text1, android.R.id.text2}));
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both registered actions lead to a full rebuild of the list from the database.
            loadData();
        }
    };
}
