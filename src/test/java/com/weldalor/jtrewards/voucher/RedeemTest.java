package com.weldalor.jtrewards.voucher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;

import com.weldalor.jtrewards.AppTestCase;
import com.weldalor.jtrewards.R;
import com.weldalor.jtrewards.product.ProductActivity;

import model.VoucherModel;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import parsing.DBFunctions;
import parsing.ParsingFunctioin;

public class RedeemTest extends AppTestCase {

    static String claimed(ProductActivity deals) {
        ListView list = (ListView) deals.findViewById(R.id.productList);
        return text(list.getAdapter().getView(0, null, list), android.R.id.text2);
    }

    @Test
    public void onlineRedeemClaimsOnServerAndLocally() {
        ProductActivity deals = download();
        VoucherDetailActivity detail = openVoucher(openDeal(deals, 0), 2);
        detail.findViewById(R.id.redeemButton).performClick();
        waitFor(() -> DBFunctions.getVoucherOBJ("1001").redeem.equals("1") && claimed(deals).equals("2 of 4"));
        assertEquals("1", DBFunctions.getVoucherOBJ("1001").synced);
        assertFalse(onServer("1001").redemption_date.isEmpty());
        assertEquals("Used", text(detail.findViewById(R.id.container), R.id.statusView));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.red_timeLLT).getVisibility());
        assertFalse(text(detail.findViewById(R.id.container), R.id.red_date).isEmpty());
        assertEquals(View.GONE, detail.findViewById(R.id.redeemButton).getVisibility());
        assertEquals("1 of 2", text(detail.findViewById(R.id.container), R.id.purchase_detail));
    }

    @Test
    public void offlineRedeemIsKeptLocallyUntilSynced() {
        ProductActivity deals = download();
        VoucherDetailActivity detail = openVoucher(openDeal(deals, 0), 2);
        setOnline(false);
        detail.findViewById(R.id.redeemButton).performClick();
        waitFor(() -> claimed(deals).equals("2 of 4"));
        VoucherModel local = DBFunctions.getVoucherOBJ("1001");
        assertEquals("0", local.synced);
        assertEquals("1", local.redeem);
        assertEquals("Used", text(detail.findViewById(R.id.container), R.id.statusView));
        assertEquals("1 of 2", text(detail.findViewById(R.id.container), R.id.purchase_detail));
        assertEquals("", onServer("1001").redemption_date);
    }

    @Test
    public void syncPushesOfflineRedemptions() {
        VoucherListActivity vouchers = openDeal(download(), 0);
        VoucherDetailActivity detail = openVoucher(vouchers, 2);
        setOnline(false);
        detail.findViewById(R.id.redeemButton).performClick();
        setOnline(true);
        shadowOf(detail).clickMenuItem(R.id.sync);
        waitFor(() -> DBFunctions.getVoucherOBJ("1001").synced.equals("1"));
        assertFalse(onServer("1001").redemption_date.isEmpty());
        assertEquals("101", DBFunctions.getVoucherOBJ("1001").deal_id);
        assertEquals(4, DBFunctions.getVoucherssList("101").size());
    }

    @Test
    public void redeemedVoucherKeepsItsDeal() {
        VoucherModel voucher = ParsingFunctioin.parseVoucherOBJ("{\"id\":1001,\"deal_id\":101,\"post_date\":\"\",\"title\":\"\","
                + "\"claim_url\":\"\",\"purchaser\":\"\",\"raw_product_data\":{\"price\":\"1\"},\"security_code\":\"\","
                + "\"serial_number\":\"\",\"voucher_expiration_date\":1,\"voucher_gift_recipient\":\"\"}");
        assertEquals("101", voucher.deal_id);
    }

    @Test
    public void syncShowsOnlyOnlineAndSwapsWithConnectivity() {
        VoucherDetailActivity detail = openVoucher(openDeal(download(), 0), 2);
        Menu menu = ((Toolbar) detail.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
        assertTrue(menu.findItem(R.id.sync).isVisible());
        assertFalse(menu.findItem(R.id.un_sync).isVisible());
        setOnline(false);
        context().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> menu.findItem(R.id.un_sync).isVisible());
        assertFalse(menu.findItem(R.id.sync).isVisible());
    }

    @Test
    public void failedRedeemAndRotationKeepTheVoucherAndItsScreen() {
        ProductActivity deals = download();
        VoucherListActivity vouchers = openDeal(deals, 0);
        ((ListView) vouchers.findViewById(R.id.voucherList)).performItemClick(null, 2, 0);
        ActivityController<VoucherDetailActivity> controller = Robolectric.buildActivity(VoucherDetailActivity.class,
                shadowOf(vouchers).getNextStartedActivity()).setup();
        VoucherDetailActivity old = controller.get();
        String token = context().getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).getString("token", "");
        context().getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).edit().putString("token", "expired").commit();
        old.findViewById(R.id.redeemButton).performClick();
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("0", DBFunctions.getVoucherOBJ("1001").redeem);
        assertEquals("1 of 4", claimed(deals));
        VoucherDetailActivity detail = controller.recreate().get();
        assertEquals("JANE SMITH", text(detail.findViewById(R.id.container), R.id.purchaser));
        LocalBroadcastManager.getInstance(context()).sendBroadcast(new Intent("showResponse").putExtra("activity", "detail")
                .putExtra("response", false).putExtra("message", "Invalid voucher code").putExtra("voucher_id", ""));
        waitFor(() -> detail.redeemResponseRLT != null);
        assertNull(old.redeemResponseRLT);

        context().getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).edit().putString("token", token).commit();
        detail.findViewById(R.id.redeemButton).performClick();
        controller.recreate();
        waitFor(() -> claimed(deals).equals("2 of 4"));
        assertEquals("1", DBFunctions.getVoucherOBJ("1001").synced);
    }
}
