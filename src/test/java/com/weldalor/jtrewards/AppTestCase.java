package com.weldalor.jtrewards;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.DrawableInflater;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.graphics.drawable.AnimationScaleListDrawable;
import com.weldalor.jtrewards.product.ProductActivity;
import com.weldalor.jtrewards.voucher.VoucherDetailActivity;
import com.weldalor.jtrewards.voucher.VoucherListActivity;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.Socket;
import java.net.URI;
import java.util.ArrayList;
import java.util.Map;
import java.util.function.BooleanSupplier;

import model.VoucherModel;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import parsing.WebFunction;

/**
 * Runs the rewards server replacement (stubs/server) for each test, at the address the app is
 * set to, and drives the app's screens as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    public static final String USER = "shop@example.com";
    private static final URI SERVER = URI.create(System.getProperty("jtrewards.server"));
    private Process server;

    @Before
    public void startServer() throws IOException {
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/server/RewardsServer.java",
                String.valueOf(SERVER.getPort())).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        waitFor(() -> {
            try (Socket socket = new Socket(SERVER.getHost(), SERVER.getPort())) {
                return true;
            } catch (IOException e) {
                return false;
            }
        });
    }

    /**
     * Resources look framework drawables up by class name through the JVM's class loader, which
     * holds a second copy of android-all; this gives the ProgressBar's drawable the sandbox's class.
     */
    @Before
    @SuppressWarnings("unchecked")
    public void useSandboxDrawables() throws ReflectiveOperationException {
        Field constructors = DrawableInflater.class.getDeclaredField("CONSTRUCTOR_MAP");
        constructors.setAccessible(true);
        ((Map<String, Constructor<?>>) constructors.get(null)).put(AnimationScaleListDrawable.class.getName(),
                AnimationScaleListDrawable.class.getConstructor());
    }

    @After
    public void stopServer() throws InterruptedException {
        server.destroy();
        server.waitFor();
    }

    /** Runs the main looper until the condition holds, while background work goes on. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    public static void setOnline(boolean online) {
        ConnectivityManager manager = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** Types into the login screen and taps Login. */
    public static void submitLogin(MainActivity main, String user, String password) {
        ((EditText) main.findViewById(R.id.userName)).setText(user);
        ((EditText) main.findViewById(R.id.passwordText)).setText(password);
        main.findViewById(R.id.loginButton).performClick();
    }

    /** Logs in through the login screen and opens the deals screen it starts. */
    public static ProductActivity login() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        submitLogin(main, USER, "secret1");
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent next = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(ProductActivity.class, next).setup().get();
    }

    /** Logs in and waits until the deals screen has downloaded all of the merchant's data. */
    public static ProductActivity download() {
        ProductActivity deals = login();
        waitFor(() -> deals.findViewById(R.id.progressLLT).getVisibility() == View.GONE
                && count("vouchers") == 6 && count("filters") == 2);
        return deals;
    }

    /** Taps the deal's row on the deals screen and opens the voucher list it starts. */
    public static VoucherListActivity openDeal(ProductActivity deals, int row) {
        ListView list = (ListView) deals.findViewById(R.id.productList);
        list.performItemClick(null, row, 0);
        return Robolectric.buildActivity(VoucherListActivity.class, shadowOf(deals).getNextStartedActivity()).setup().get();
    }

    /** Taps the voucher's row on the list and opens the voucher screen it starts. */
    public static VoucherDetailActivity openVoucher(VoucherListActivity vouchers, int row) {
        ListView list = (ListView) vouchers.findViewById(R.id.voucherList);
        list.performItemClick(null, row, 0);
        return Robolectric.buildActivity(VoucherDetailActivity.class, shadowOf(vouchers).getNextStartedActivity()).setup().get();
    }

    /** The voucher as the server has it now. */
    public static VoucherModel onServer(String id) {
        String timestamp = System.currentTimeMillis() / 1000L + "";
        String token = context().getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).getString("token", "");
        ArrayList<NameValuePair> pairs = new ArrayList<NameValuePair>();
        pairs.add(new BasicNameValuePair("timestamp", timestamp));
        pairs.add(new BasicNameValuePair("user", USER));
        pairs.add(new BasicNameValuePair("signature", Global.sign(Global.API + "vouchers", timestamp, USER, token, "deal_id=101")));
        pairs.add(new BasicNameValuePair("deal_id", "101"));
        for (VoucherModel voucher : WebFunction.getVouchers(pairs)) {
            if (voucher.id.equals(id)) {
                return voucher;
            }
        }
        throw new AssertionError("not on the server: " + id);
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    public static int count(String table) {
        return (int) android.database.DatabaseUtils.queryNumEntries(MyApplication.db, table);
    }
}
