/*
 * Lists the deals stored in the products table and drives a progress panel from local broadcasts
 * sent while a download runs. onCreate registers the receiver, shows the stored rows, and only
 * then starts the signed deals download when online, so the first progress broadcast cannot be
 * missed. Each row shows the title and "claimed of purchases"; tapping one opens
 * VoucherListActivity with the deal's id and title. The receiver is unregistered in onDestroy.
 */
package com.weldalor.jtrewards.product;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.weldalor.jtrewards.Global;
import com.weldalor.jtrewards.R;
import com.weldalor.jtrewards.helper.BackgroundDownload;
import com.weldalor.jtrewards.voucher.VoucherListActivity;

import java.util.ArrayList;
import java.util.HashMap;

import model.ProductModel;

import parsing.DBFunctions;

/**
 * The merchant's deals. Opening it while online downloads the deals, their vouchers and filters.
 */
public class ProductActivity extends ActionBarActivity {
    ArrayList<ProductModel> productList = new ArrayList<ProductModel>();
    ListView listView;
    LinearLayout progressLLT;
    TextView dealName, dealNumber;
    ProgressBar dealProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product);
        listView = (ListView) findViewById(R.id.productList);
        progressLLT = (LinearLayout) findViewById(R.id.progressLLT);
        dealName = (TextView) findViewById(R.id.dealName);
        dealNumber = (TextView) findViewById(R.id.dealNumber);
        dealProgress = (ProgressBar) findViewById(R.id.dealProgress);
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        // Action names must match the sending side character for character, "dowmloadComplete"
        // included.
        for (String action : new String[]{"updateProductList", "updateDealProgress", "dealNameProgress", "updateProgress", "dowmloadComplete"}) {
            manager.registerReceiver(receiver, new IntentFilter(action));
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(ProductActivity.this, VoucherListActivity.class);
                // The row position indexes productList directly, which works because loadData
                // builds the adapter rows in the same order.
                intent.putExtra("id", productList.get(position).id);
                intent.putExtra("title", productList.get(position).title);
                startActivity(intent);
            }
        });
        // Stored rows are shown first, so the screen has content even offline.
        loadData();
        if (Global.isNetworkAvailable(this)) {
            SharedPreferences sp = getSharedPreferences("PREFERENCE", MODE_PRIVATE);
            String user = sp.getString("user", "");
            String token = sp.getString("token", "");
            String timestamp = System.currentTimeMillis() / 1000L + "";
            // Deals are signed with no extra fields, only the timestamp and user that sign adds.
            BackgroundDownload.synchronizeProductTable(timestamp, user,
                    Global.sign(Global.API + "deals", timestamp, user, token), token, this);
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onDestroy();
    }

    void loadData() {
        productList.clear();
        ArrayList<ProductModel> products = DBFunctions.getProductsList();
        // A null result from DBFunctions leaves the list empty instead of failing.
        if (products != null) {
            productList.addAll(products);
        }
        ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
        for (ProductModel product : productList) {
            HashMap<String, String> row = new HashMap<String, String>();
            // fromHtml turns entities and markup in the title into plain text.
            row.put("title", Html.fromHtml(product.title).toString());
            // A deal with 1 redeemed voucher out of 4 purchases shows "1 of 4".
            row.put("count", product.vouchers_claimed + " of " + product.number_of_purchases);
            rows.add(row);
        }
        listView.setAdapter(new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
                new String[]{"title", "count"}, new int[]{android.R.id.text1, android.R.id.text2}));
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("updateProductList")) {
                loadData();
            } else if (action.equals("updateDealProgress")) {
                // A new download resets the bar to 0 and shows the panel.
                dealProgress.setProgress(0);
                progressLLT.setVisibility(View.VISIBLE);
            } else if (action.equals("dealNameProgress")) {
                dealName.setText(Html.fromHtml(intent.getStringExtra("name")));
                dealNumber.setText(intent.getIntExtra("number", 0) + " of " + intent.getIntExtra("size", 0));
                // The maximum is set to the deal count, so one updateProgress per deal fills the
                // bar; missing extras fall back to 0.
                dealProgress.setMax(intent.getIntExtra("size", 0));
            } else if (action.equals("updateProgress")) {
                dealProgress.incrementProgressBy(1);
            } else {
                // Any remaining action, which here can only be the download-complete one, hides
                // the panel.
                progressLLT.setVisibility(View.GONE);
            }
        }
    };
}
