package com.weldalor.jtrewards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;

import com.weldalor.jtrewards.product.ProductActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTestCase {

    @Test
    public void rightPairStoresTokenAndOpensDeals() {
        ProductActivity deals = login();
        SharedPreferences sp = context().getSharedPreferences("PREFERENCE", 0);
        assertEquals(USER, sp.getString("user", ""));
        assertEquals(32, sp.getString("token", "").length());
        assertTrue(deals != null);
    }
}
