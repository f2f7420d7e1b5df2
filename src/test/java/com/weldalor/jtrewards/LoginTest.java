package com.weldalor.jtrewards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;

import com.weldalor.jtrewards.product.ProductActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTestCase {

    @Test
    public void rightPairStoresTokenAndOpensDeals() {
        ProductActivity deals = login();
        SharedPreferences sp = context().getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE);
        assertEquals(USER, sp.getString("user", ""));
        assertEquals(32, sp.getString("token", "").length());
        assertEquals(ProductActivity.class, deals.getClass());
    }

    @Test
    public void refusedLoginsToastAndStoredTokenSkipsLogin() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        submitLogin(main, "", "");
        assertEquals("User name or Password is incorrect", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        submitLogin(main, USER, "wrong");
        waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("User name or Password is incorrect", ShadowToast.getTextOfLatestToast());

        setOnline(false);
        submitLogin(main, USER, "secret1");
        waitFor(() -> ShadowToast.shownToastCount() == 3);
        assertEquals("You must be connected to the Internet to login.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals("", context().getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).getString("token", ""));

        context().getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).edit().putString("token", "stored").commit();
        MainActivity again = Robolectric.setupActivity(MainActivity.class);
        assertEquals(ProductActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
    }

    @Test
    public void loginFinishingAfterRotationStillOpensDeals() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        submitLogin(controller.get(), USER, "secret1");
        controller.recreate();
        waitFor(() -> shadowOf(controller.get()).peekNextStartedActivity() != null);
        assertEquals(ProductActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
        assertEquals(USER, context().getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).getString("user", ""));
    }
}
