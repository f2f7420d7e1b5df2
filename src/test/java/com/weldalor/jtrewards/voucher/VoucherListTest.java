package com.weldalor.jtrewards.voucher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.weldalor.jtrewards.AppTestCase;
import com.weldalor.jtrewards.R;
import com.weldalor.jtrewards.product.ProductActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class VoucherListTest extends AppTestCase {

    static LinearLayout openFilter(VoucherListActivity vouchers) {
        shadowOf(vouchers).clickMenuItem(R.id.action_filter);
        Intent intent = shadowOf(vouchers).getNextStartedActivity();
        FilterActivity filter = Robolectric.buildActivity(FilterActivity.class, intent).setup().get();
        return (LinearLayout) filter.findViewById(R.id.filterScreenLLT);
    }

    @Test
    public void savedFilterKeepsOnlyCheckedLabels() {
        VoucherListActivity vouchers = openDeal(download(), 0);
        ListView list = (ListView) vouchers.findViewById(R.id.voucherList);
        assertEquals(4, list.getAdapter().getCount());

        LinearLayout boxes = openFilter(vouchers);
        assertEquals(2, boxes.getChildCount());
        assertEquals("Weekday", ((CheckBox) boxes.getChildAt(0)).getText().toString());
        assertFalse(((CheckBox) boxes.getChildAt(1)).isChecked());
        boxes.getChildAt(1).performClick();
        ((View) boxes.getParent().getParent()).findViewById(R.id.doneButton).performClick();
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals("Weekend", context().getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).getString("filter", ""));
        for (int i = 0; i < 2; i++) {
            assertTrue(text(list.getAdapter().getView(i, null, list), android.R.id.text2).contains("Weekend"));
        }
        boxes = openFilter(vouchers);
        assertFalse(((CheckBox) boxes.getChildAt(0)).isChecked());
        assertTrue(((CheckBox) boxes.getChildAt(1)).isChecked());

        Intent noFilters = new Intent(context(), FilterActivity.class).putExtra("id", "102");
        Robolectric.buildActivity(FilterActivity.class, noFilters).setup();
        assertEquals("No Filter options for this Product.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void voucherScreenShowsTheTappedVoucher() {
        ProductActivity deals = download();
        View detail = openVoucher(openDeal(deals, 0), 2).findViewById(R.id.container);
        assertEquals("JANE SMITH", text(detail, R.id.purchaser));
        assertEquals("Tom Smith", text(detail, R.id.giftView));
        assertEquals("Spa Day", text(detail, R.id.voucher_name));
        assertEquals(new SimpleDateFormat("dd MMMM, yyyy").format(new Date(1798761600000L)), text(detail, R.id.expiry));
        assertEquals("JT-1001", text(detail, R.id.codeView));
        assertEquals("£49.00", text(detail, R.id.cost));
        assertEquals("Not used", text(detail, R.id.statusView));
        assertEquals("1 of 2", text(detail, R.id.purchase_detail));
        assertEquals("Weekday", text(detail, R.id.labelView));
        assertEquals(View.GONE, detail.findViewById(R.id.notesLLT).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.red_dateLLT).getVisibility());

        detail = openVoucher(openDeal(deals, 0), 0).findViewById(R.id.container);
        assertEquals("Used", text(detail, R.id.statusView));
        assertEquals("Redeemed at the front desk", text(detail, R.id.notesView));
        assertEquals(View.GONE, detail.findViewById(R.id.bottomView).getVisibility());

        // Counted among all of the purchaser's vouchers of the deal, not only the filtered ones.
        context().getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).edit().putString("filter", "Weekend").commit();
        detail = openVoucher(openDeal(deals, 0), 1).findViewById(R.id.container);
        assertEquals("2 of 2", text(detail, R.id.purchase_detail));
        assertEquals(View.GONE, detail.findViewById(R.id.giftLLT).getVisibility());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.purchaserLLT).getVisibility());
    }
}
