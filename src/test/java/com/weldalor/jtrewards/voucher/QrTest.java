package com.weldalor.jtrewards.voucher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.dm.zbar.android.scanner.ZBarScannerActivity;
import com.weldalor.jtrewards.AppTestCase;
import com.weldalor.jtrewards.Global;
import com.weldalor.jtrewards.MainActivity;
import com.weldalor.jtrewards.R;
import com.weldalor.jtrewards.SettingsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import parsing.DBFunctions;

public class QrTest extends AppTestCase {

    /** Opens the scanner that the voucher screen started. */
    static ZBarScannerActivity scanner(VoucherDetailActivity detail) {
        return Robolectric.buildActivity(ZBarScannerActivity.class, shadowOf(detail).peekNextStartedActivity()).setup().get();
    }

    /** Holds the code in front of the camera, takes the picture and hands the result back. */
    static void scan(VoucherDetailActivity detail, ZBarScannerActivity scanner, String code) {
        ZBarScannerActivity.codeInView = code;
        scanner.findViewById(R.id.takepicture).performClick();
        shadowOf(detail).receiveResult(shadowOf(detail).getNextStartedActivity(), shadowOf(scanner).getResultCode(),
                shadowOf(scanner).getResultIntent());
    }

    static String overlay(VoucherDetailActivity detail, int id) {
        return ((TextView) detail.redeemResponseRLT.findViewById(id)).getText().toString();
    }

    static int flashImage(ZBarScannerActivity scanner) {
        return shadowOf(((ImageView) scanner.findViewById(R.id.flashONOff)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void scannedClaimUrlRedeemsOnceAndUnknownCodeFails() {
        VoucherDetailActivity detail = openVoucher(openDeal(download(), 0), 0);
        String claimUrl = onServer("1001").claim_url;
        shadowOf(detail).clickMenuItem(R.id.qr_code);
        scan(detail, scanner(detail), claimUrl);
        waitFor(() -> detail.redeemResponseRLT != null);
        assertEquals("Voucher redeemed successfully.", detail.responseText.getText().toString());
        assertEquals("Spa Day (2 people)", overlay(detail, R.id.redeemTime));
        assertEquals("Weekday", overlay(detail, R.id.redeemBy));
        assertEquals("JANE SMITH", overlay(detail, R.id.redeemByName));
        assertFalse(onServer("1001").redemption_date.isEmpty());
        assertEquals("1", DBFunctions.getVoucherOBJ("1001").synced);

        detail.redeemResponseRLT.performClick();
        assertEquals(View.GONE, detail.redeemResponseRLT.getVisibility());
        View first = detail.redeemResponseRLT;
        scan(detail, scanner(detail), claimUrl);
        waitFor(() -> detail.redeemResponseRLT != first);
        assertEquals("Voucher already claimed", detail.responseText.getText().toString());
        assertEquals("Redeemed on " + Global.getFormatteddate(DBFunctions.getVoucherOBJ("1001").redemption_date),
                overlay(detail, R.id.redeemTime));

        detail.redeemResponseRLT.performClick();
        View second = detail.redeemResponseRLT;
        scan(detail, scanner(detail), "http://localhost/claim?code=NOSUCH");
        waitFor(() -> detail.redeemResponseRLT != second);
        assertEquals("Invalid voucher code", detail.responseText.getText().toString());
        assertEquals(R.drawable.fail_response, shadowOf(detail.responseIV.getDrawable()).getCreatedFromResId());

        detail.onBackPressed();
        assertEquals(View.GONE, detail.redeemResponseRLT.getVisibility());
        assertFalse(detail.isFinishing());
    }

    @Test
    public void quickScanChosenInSettingsReopensScannerAfterSuccess() {
        VoucherDetailActivity detail = openVoucher(openDeal(download(), 0), 0);
        shadowOf(detail).clickMenuItem(R.id.settings);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(detail).getNextStartedActivity()).setup().get();
        settings.findViewById(R.id.quickScan).performClick();
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertTrue(((CheckBox) settings.findViewById(R.id.quickScan)).isChecked());

        shadowOf(detail).clickMenuItem(R.id.qr_code);
        scan(detail, scanner(detail), onServer("1002").claim_url);
        waitFor(() -> shadowOf(detail).peekNextStartedActivity() != null);
        assertEquals(ZBarScannerActivity.class.getName(), shadowOf(detail).peekNextStartedActivity().getComponent().getClassName());
        assertEquals(null, detail.redeemResponseRLT);
        scan(detail, scanner(detail), "NOSUCH");
        waitFor(() -> detail.redeemResponseRLT != null);
        assertEquals("Invalid voucher code", detail.responseText.getText().toString());
    }

    @Test
    public void flashChosenInScannerOpensNextScan() {
        VoucherDetailActivity detail = openVoucher(openDeal(download(), 0), 0);
        shadowOf(detail).clickMenuItem(R.id.qr_code);
        ZBarScannerActivity scanner = scanner(detail);
        assertEquals(R.drawable.flash_off, flashImage(scanner));
        scanner.findViewById(R.id.flashONOff).performClick();
        assertEquals(R.drawable.flash_on, flashImage(scanner));
        scan(detail, scanner, "NOSUCH");
        waitFor(() -> detail.redeemResponseRLT != null);
        detail.redeemResponseRLT.performClick();
        assertEquals(R.drawable.flash_on, flashImage(scanner(detail)));
    }

    @Test
    public void logoutAsksThenClearsLoginAndTables() {
        VoucherDetailActivity detail = openVoucher(openDeal(download(), 0), 0);
        shadowOf(detail).clickMenuItem(R.id.logout);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> !dialog.isShowing());
        assertEquals(USER, context().getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).getString("user", ""));
        assertEquals(6, count("vouchers"));
        assertFalse(detail.isFinishing());

        shadowOf(detail).clickMenuItem(R.id.logout);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> detail.isFinishing());
        assertEquals("", context().getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).getString("token", ""));
        assertEquals("", context().getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).getString("user", ""));
        assertEquals(0, count("products") + count("vouchers") + count("filters"));
        Intent next = shadowOf(detail).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(detail.isFinishing());
    }
}
