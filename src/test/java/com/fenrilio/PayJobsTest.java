/*
 * Runs MainActivity under Robolectric with a logged-in guest user and drives activity.pay and
 * product lookups, checking onPayResult and onProductInfoResult payloads, requests seen by
 * SdkServer and the order files left in orderDir(). setUp resets the endpoint, billing and account
 * static state, agrees to the first-run dialog, logs in silently and records the user id that
 * payData and orderDir use. Background work is waited out with await, which idles the main looper
 * and sleeps in turns until a condition holds. tearDown stops the lost-order queue and waits until
 * its task ends before clearing process state, so no retry thread crosses into the next test.
 */
package com.fenrilio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.android.billingclient.api.BillingStandIn;
import com.fenrilio.host.AccountEndpoints;
import com.fenrilio.host.PayEndpoints;
import com.fenrilio.host.ProcessReset;
import com.fenrilio.host.SdkServer;
import com.melleria.base.utils.FileUtil;
import com.melleria.sdk.base.account.AccountManager;
import com.melleria.sdk.base.account.UserManager;
import com.melleria.sdk.constant.GlobalVariableHolder;
import com.melleria.sdk.plug.pay.manager.LostOrderManager;
import com.melleria.sdk.utils.SeaResUtil;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The pay jobs through MainActivity, the billing stand-in, the stand-in server and the Unity
 * stand-in, after a (silent guest) login: product info, a cancelled, refused and paid purchase, and
 * an unanswered delivery notify replayed by the lost-order queue.
 */
@RunWith(RobolectricTestRunner.class)
public class PayJobsTest {

    /**
     * Request paths counted with count() and, in the last test, rerouted through SdkServer's route
     * map.
     */
    private static final String NOTIFY = "/pay/googleplayNotifyBack.do";
    private static final String CREATE = "/sdk/pay/v2/create_order.do";

    private MainActivity activity;
    /**
     * The id of the user logged in by setUp; payData and orderDir both depend on it.
     */
    private String userId;

    @Before
    public void setUp() throws Exception {
        AccountEndpoints.reset();
        PayEndpoints.reset();
        // sPaid false makes each purchase end unpaid unless a test sets it true.
        ReflectionHelpers.setStaticField(BillingStandIn.class, "sPaid", false);
        SdkServer.start();
        // Set before the activity is built so login reads them.
        GlobalVariableHolder.getInstance().setSilentLoginStatus("2");
        GlobalVariableHolder.getInstance().setMainlandInterceptStatus("0");
        UserManager.getInstance().setLoginUser(null);
        // Static fields outlive a test in the same process, so this one is reset to 0.
        ReflectionHelpers.setStaticField(AccountManager.class, "mLastShowTime", 0L);
        UnityPlayer.clearSentMessages();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // click returns true once it finds and clicks an "Agree" view, which ends the wait.
        await(() -> click("Agree")); // the first-run policy dialog
        activity.openNoFeelLogin(true);
        activity.login();
        // Each round clicks any "Agree" still showing, but "&& false" makes that part always
        // false, so only the arrival of onLoginResult ends the wait.
        await(() -> click("Agree") && false || unity("onLoginResult") != null);
        // Throws if login left no user, failing setup before any test runs.
        userId = UserManager.getInstance().getLoginUser().getUserId();
        // Cleared so count() in a test sees only that test's requests.
        SdkServer.clearRequests();
    }

    @After
    public void tearDown() throws Exception {
        // one app per process: stop this run's lost-order queue, forget the rest
        LostOrderManager.getInstance().setSwitch(false);
        await(() -> !LostOrderManager.isOrderTaskRunning);
        ProcessReset.forget();
        SdkServer.stop();
    }

    /** Lets the main looper and the background work run until the condition holds (15 s at most). */
    private void await(BooleanSupplier condition) throws Exception {
        // At most 750 rounds of 20 ms, so a condition that never holds, such as () -> false,
        // always waits the full time.
        for (int i = 0; i < 750 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One last idle runs tasks posted by the final round even when the condition already held.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the view showing text, if some window shows one. */
    private boolean click(String text) {
        // Searches every window root, not only dialogs, and clicks the first match.
        WindowManagerGlobal global = WindowManagerGlobal.getInstance();
        for (String name : global.getViewRootNames()) {
            View view = find(global.getRootView(name), text);
            if (view != null) {
                view.performClick();
                return true;
            }
        }
        return false;
    }

    private static View find(View view, String text) {
        // Hidden views are skipped, so an invisible "Agree" is never clicked; text is compared
        // after trimming.
        if (view == null || !view.isShown()) return null;
        if (view instanceof TextView && text.equals(String.valueOf(((TextView) view).getText()).trim())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** The last message Unity got on callback, or null. */
    private JSONObject unity(String callback) {
        List<JSONObject> all = unityAll(callback);
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    /** Every message Unity got on callback so far, oldest first. */
    private List<JSONObject> unityAll(String callback) {
        List<JSONObject> results = new ArrayList<>();
        String prefix = "Unity <- SdkCenter." + callback + " ";
        for (String line : UnityPlayer.sentMessages()) {
            if (line.startsWith(prefix)) {
                try {
                    // Every payload on the callback must be JSON; one that is not fails the test.
                    results.add(new JSONObject(line.substring(prefix.length())));
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        }
        return results;
    }

    /** Pays and waits for onPayResult. */
    private JSONObject pay(String payData) throws Exception {
        UnityPlayer.clearSentMessages();
        activity.pay(payData);
        await(() -> unity("onPayResult") != null);
        JSONObject result = unity("onPayResult");
        assertNotNull("no onPayResult in " + UnityPlayer.sentMessages(), result);
        return result;
    }

    /**
     * payData("gem_60", "8", "G-1") gives productId gem_60, money "8" and orderId G-1, with
     * currency USD, role r1 and zone z1 fixed.
     */
    private String payData(String productId, String money, String orderId) {
        return "{\"productId\":\"" + productId + "\",\"userId\":\"" + userId + "\",\"money\":\"" + money
                + "\",\"currency\":\"USD\",\"orderId\":\"" + orderId + "\",\"roleId\":\"r1\",\"zoneId\":\"z1\",\"productName\":\"Gems\"}";
    }

    /**
     * Per-user folder of untreated orders; a product's order is kept as <productId>.json, as the
     * replay test reads.
     */
    private File orderDir() {
        return new File(activity.getFilesDir(), "ltSeaOrder/fenrilio/google/" + userId);
    }

    private int count(String path) {
        int n = 0;
        for (SdkServer.Request request : SdkServer.requests()) {
            if (request.path.equals(path)) n++;
        }
        return n;
    }

    @Test
    public void productInfoListsTheKnownProducts() throws Exception {
        // productInfo is a JSON array inside a string; no_such is unknown, so only two products
        // come back.
        activity.requestProductInfo("101", "{\"productInfo\":\"[\\\"gem_60\\\",\\\"month_card\\\",\\\"no_such\\\"]\"}");
        await(() -> unity("onProductInfoResult") != null);
        JSONObject info = unity("onProductInfoResult");
        assertEquals(2, info.length());
        JSONObject gem = info.getJSONObject("gem_60");
        assertEquals("gem_60", gem.getString("productId"));
        assertEquals("$0.99", gem.getString("price_string"));
        // price is in hundredths: $0.99 gives 99 and month_card gives 3800.
        assertEquals(99, gem.getInt("price"));
        assertEquals("USD", gem.getString("price_currency"));
        assertEquals(3800, info.getJSONObject("month_card").getInt("price"));
        // a yen price above 2147 units: micros past the int range
        UnityPlayer.clearSentMessages();
        activity.onProductInfoResult("{\"status\":\"1\",\"data\":[{\"productId\":\"gem_big\",\"price\":\"¥3,000\",\"price_amount_micros\":3000000000,\"price_currency_code\":\"JPY\"}]}");
        // The expected price is micros divided by 10,000: 3,000,000,000 / 10,000 = 300,000; the
        // micros exceed Integer.MAX_VALUE (2,147,483,647), so the value is read with getLong.
        assertEquals(300000, unity("onProductInfoResult").getJSONObject("gem_big").getLong("price"));

        UnityPlayer.clearSentMessages();
        activity.requestProductInfo("101", "{\"productInfo\":\"[]\"}");
        // Waits the full 15 s so that an answer arriving late would still be caught; an empty list
        // must get none.
        await(() -> false);
        assertNull(unity("onProductInfoResult"));
    }

    @Test
    public void cancelledPurchaseRemovesTheOrder() throws Exception {
        JSONObject result = pay(payData("gem_60", "8", "G-1"));
        assertEquals("2", result.getString("status"));
        // A cancelled purchase fails with the fail message followed by ":1,", yet the server order
        // already holds product and amount.
        assertTrue(result.getString("message").startsWith(SeaResUtil.getString("lt_android_pay_fail_msg") + ":1,"));
        String leitingNo = result.getJSONObject("data").getString("leitingNo");
        assertEquals("gem_60", PayEndpoints.order(leitingNo).get("productId"));
        assertEquals("8", PayEndpoints.order(leitingNo).get("amount"));
        assertEquals(0, LostOrderManager.getInstance().getUntreatedOrderFiles(orderDir().getPath()).size());
    }

    @Test
    public void badPayDataFailsBeforeAnyOrder() throws Exception {
        String fail = SeaResUtil.getString("lt_android_pay_fail_msg");
        JSONObject noProduct = pay("{\"userId\":\"" + userId + "\",\"money\":\"8\"}");
        assertEquals("2", noProduct.getString("status"));
        assertEquals(fail + "(-101)", noProduct.getString("message"));
        JSONObject noMoney = pay("{\"productId\":\"gem_60\",\"userId\":\"" + userId + "\"}");
        assertEquals(fail + "(-101)", noMoney.getString("message"));
        JSONObject unknown = pay(payData("no_such", "8", "G-2"));
        assertEquals("2", unknown.getString("status"));
        assertEquals(fail + "(-106)", unknown.getString("message"));
        assertEquals("G-2", unknown.getJSONObject("data").getString("gameOrder"));
        // No create-order request was made for any of the three bad inputs.
        assertEquals(0, count(CREATE));
    }

    @Test
    public void refusedOrderPassesTheServerStatusOn() throws Exception {
        PayEndpoints.forceOrderStatus("20024");
        JSONObject result = pay(payData("gem_60", "8", "G-3"));
        assertEquals("20024", result.getString("status"));
        // The server's status is passed through as the result status and appears in the message
        // before "[-213]".
        assertTrue(result.getString("message").endsWith("(20024)[-213]"));
        // A refused order leaves no order file.
        assertFalse(orderDir().exists() && orderDir().list().length > 0);
    }

    @Test
    public void paidPurchaseIsConsumedNotifiedAndReported() throws Exception {
        ReflectionHelpers.setStaticField(BillingStandIn.class, "sPaid", true);
        JSONObject result = pay(payData("gem_300", "38", "G-7"));
        assertEquals("1", result.getString("status"));
        JSONObject data = result.getJSONObject("data");
        assertEquals("gem_300", data.getString("productId"));
        assertEquals("38", data.getString("money"));
        assertEquals("G-7", data.getString("gameOrder"));
        assertNotNull(PayEndpoints.order(data.getString("leitingNo")));
        // Exactly one notify, and no untreated order left behind.
        assertEquals(1, count(NOTIFY));
        assertEquals(0, LostOrderManager.getInstance().getUntreatedOrderFiles(orderDir().getPath()).size());
        // consumed: the same product can be bought again
        assertEquals("1", pay(payData("gem_300", "38", "G-8")).getString("status"));
    }

    @Test
    public void unansweredNotifyKeepsTheOrderAndTheNextPayReplaysIt() throws Exception {
        // A static limit changed for this test only.
        LostOrderManager.DEFAULT_FAIL_TIMES = 1;
        ReflectionHelpers.setStaticField(BillingStandIn.class, "sPaid", true);
        // With notify unanswered, the purchase fails with -201 after retries and its order stays
        // on disk.
        PayEndpoints.setNotifyAnswers(false);
        JSONObject failed = pay(payData("gem_60", "8", "G-9"));
        assertEquals(SeaResUtil.getString("lt_android_pay_fail_msg") + "(-201)", failed.getString("message"));
        int tries = count(NOTIFY);
        assertTrue(tries >= 4); // the first try and 3 retries (each may race the backup domains too)
        // Waits until the lost-order queue makes one more notify than the pay flow did.
        await(() -> count(NOTIFY) > tries); // the lost-order queue tried once more
        File file = new File(orderDir(), "gem_60.json");
        // The kept order holds the purchase data and the server order number to replay.
        JSONObject order = new JSONObject(FileUtil.loadDataWithPath(file.getPath()));
        assertTrue(order.has("googlePurchaseData"));
        String lost = order.getString("leitingNo");

        PayEndpoints.setNotifyAnswers(true);
        SdkServer.clearRequests();
        JSONObject result = pay(payData("gem_60", "8", "G-10"));
        assertEquals("1", result.getString("status"));
        assertEquals("G-10", result.getJSONObject("data").getString("gameOrder"));
        // The replayed notify is recognised by the lost order number in its body; afterwards the
        // order file is gone.
        assertTrue(SdkServer.requests().stream().anyMatch(r -> r.path.equals(NOTIFY) && r.body.contains(lost)));
        assertFalse(file.exists());
    }

    @Test
    public void aPaymentConfirmedAfterTheNextOrderStartedKeepsItsOwnOrder() throws Exception {
        ReflectionHelpers.setStaticField(BillingStandIn.class, "sPaid", true);
        // The server's route map is swapped through reflection, so the finally block must put both
        // original handlers back.
        Map<String, SdkServer.Handler> routes = ReflectionHelpers.getStaticField(SdkServer.class, "sRoutes");
        SdkServer.Handler create = routes.get(CREATE);
        SdkServer.Handler notify = routes.get(NOTIFY);
        // Counts down once per create-order request; two creates release the notify handler.
        CountDownLatch creates = new CountDownLatch(2);
        routes.put(CREATE, request -> {
            creates.countDown();
            return create.handle(request);
        });
        // the first payment's confirmation comes once the next order is being created
        routes.put(NOTIFY, request -> {
            // Each notify blocks until the second order is being created, or 4 s pass.
            creates.await(4, TimeUnit.SECONDS);
            return notify.handle(request);
        });
        try {
            UnityPlayer.clearSentMessages();
            long start = System.currentTimeMillis();
            activity.pay(payData("gem_60", "8", "G-11"));
            await(() -> count(NOTIFY) > 0);
            // Sleeps until at least 2,100 ms after the first pay began: if the notify wait took
            // 300 ms, it sleeps 1,800 ms.
            Thread.sleep(Math.max(0, start + 2100 - System.currentTimeMillis())); // past the repeated-pay guard
            activity.pay(payData("gem_300", "38", "G-12"));
            await(() -> unityAll("onPayResult").size() >= 2);
        } finally {
            routes.put(CREATE, create);
            routes.put(NOTIFY, notify);
        }
        List<JSONObject> results = unityAll("onPayResult");
        // Exactly two results, so keying them by gameOrder below cannot hide an overwritten
        // duplicate.
        assertEquals(results.toString(), 2, results.size());
        // the two confirmations may arrive in either order: each notice carries its own order
        Map<String, JSONObject> byOrder = new HashMap<>();
        for (JSONObject result : results) {
            byOrder.put(result.getJSONObject("data").getString("gameOrder"), result.getJSONObject("data"));
        }
        JSONObject first = byOrder.get("G-11");
        assertNotNull(results.toString(), first);
        // The data object itself carries status "1" and the first order's money and product.
        assertEquals("1", first.getString("status"));
        assertEquals("8", first.getString("money"));
        assertEquals("gem_60", first.getString("productId"));
        assertEquals("gem_300", byOrder.get("G-12").getString("productId"));
    }
}
