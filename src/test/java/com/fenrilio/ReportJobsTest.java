/*
 * Drives the event-report jobs end to end under Robolectric and checks what lands at each sink:
 * the Shushu events the server collects, the AppsFlyer and Firebase event lists, and the messages
 * sent to Unity. Most tests call start(), which launches MainActivity, accepts the first-run
 * dialog and waits for every plug's init, and some add silentLogin(). Because the app answers on
 * other threads, each step is followed by await(), which pumps the app until a condition holds.
 * Server state, the logged-in user and every sink's record are reset in setUp, so each test sees
 * only its own events.
 */
package com.fenrilio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.appsflyer.AppsFlyerLib;
import com.fenrilio.bugly.GameCrashHandleCallback;
import com.fenrilio.host.ReportEndpoints;
import com.fenrilio.host.ProcessReset;
import com.fenrilio.host.SdkServer;
import com.fenrilio.host.UnityHost;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.JsonObject;
import com.melleria.base.utils.FileUtil;
import com.melleria.overseas.DataReportExporter;
import com.melleria.sdk.base.account.UserManager;
import com.melleria.sdk.plug.GoogleAnalytics;
import com.melleria.sdk.plug.ProbePlugin;
import com.melleria.sdk.plug.utils.TimerManager;
import com.pellarix.framework.callback.OptCallBack;
import com.pellarix.framework.plug.Plug;
import com.pellarix.framework.plug.PlugRouter;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;


/**
 * The event-report jobs through MainActivity, the stand-in server (ReportEndpoints) and the
 * AppsFlyer / Firebase stand-ins: game, pay and key events, init and login records, the bridge's
 * token, advertising id and IP region, router failures and the crash extras; then their rules.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportJobsTest {

    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // The request log and the sink records are cleared before the server starts, so no entry
        // from an earlier test survives. The login user is nulled so every test begins logged out.
        ReportEndpoints.reset();
        SdkServer.clearRequests();
        SdkServer.start();
        UserManager.getInstance().setLoginUser(null);
        // These sinks are static, class-wide lists, so without clearing them count() would also
        // see earlier tests' events.
        AppsFlyerLib.clearEvents();
        FirebaseAnalytics.clearEvents();
        UnityPlayer.clearSentMessages();
    }

    @After
    public void tearDown() {
        SdkServer.stop();
        ProcessReset.forget();
    }

    private void start() throws Exception {
        // Cleared before the activity is built, so the later contains check can only be met by
        // this start's init.
        ProbePlugin.calls.clear();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> shown("Agree") != null); // the first-run policy dialog, after the start's downloads
        answer("Agree");
        await(() -> ProbePlugin.calls.contains("init MainActivity")); // the chain ended and every plug's init ran
    }

    private String silentLogin() throws Exception {
        // The login may first show the Agree dialog. The first await stops on either outcome,
        // answer() clicks only if the dialog is there, and the second await waits for the result.
        activity.openNoFeelLogin(true);
        activity.login();
        await(() -> unity("onLoginResult") != null || shown("Agree") != null);
        answer("Agree");
        await(() -> unity("onLoginResult") != null);
        // Throws if the login did not finish, since getLoginUser() is then null. That fails the
        // test at the login rather than in a later assertion.
        return UserManager.getInstance().getLoginUser().getUserId();
    }

    /** Clicks the view showing text, if one shows. */
    private void answer(String text) throws Exception {
        View found = shown(text);
        if (found != null) {
            found.performClick();
            // Settling after the click lets the click's consequences run before the caller checks
            // for them.
            UnityHost.settle();
        }
    }

    /**
     * Searches every window root, dialogs included, and returns the first match in root order, or
     * null.
     */
    private static View shown(String text) {
        WindowManagerGlobal global = WindowManagerGlobal.getInstance();
        for (String name : global.getViewRootNames()) {
            View found = find(global.getRootView(name), text);
            if (found != null) return found;
        }
        return null;
    }

    private static View find(View view, String text) {
        // A hidden view is skipped together with its whole subtree. The text must equal the label
        // exactly, so "Agree" does not match a longer label.
        if (view == null || !view.isShown()) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Lets the app run until what is awaited has come (network answers arrive on other threads), at most ~15 s. */
    private static void await(BooleanSupplier done) throws Exception {
        // Gives up silently after 50 rounds. A condition that never comes true does not fail here;
        // the assertions that follow catch it.
        for (int i = 0; i < 50 && !done.getAsBoolean(); i++) UnityHost.settle();
    }

    private static String event(String key, String value) throws Exception {
        return new JSONObject().put("eventKey", key).put("eventValue", value).toString();
    }

    /** The Shushu events named name (game ones under appid "fenrilio-game", the SDK's under "fenrilio-sdk"). */
    private static List<JsonObject> shushu(String name) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject e : ReportEndpoints.shushuEvents()) {
            // Events without an #event_name are skipped rather than failing the filter.
            if (e.has("#event_name") && name.equals(e.get("#event_name").getAsString())) found.add(e);
        }
        return found;
    }

    private static String prop(JsonObject event, String key) {
        // Assumes the event has a properties object holding key. Otherwise this throws instead of
        // returning null.
        return event.getAsJsonObject("properties").get(key).getAsString();
    }

    private static int count(List<String> events, String name) {
        int n = 0;
        // Matching on the name plus a space keeps names apart: the entry "purchase_opt_usd ..."
        // does not start with "purchase ", so count(events, "purchase") leaves it out.
        for (String e : events) if (e.startsWith(name + " ")) n++;
        return n;
    }

    private static String unity(String callback) {
        String prefix = "Unity <- SdkCenter." + callback + " ";
        // Returns only the payload of the first message sent to that callback, or null if there is
        // none.
        for (String line : UnityPlayer.sentMessages()) if (line.startsWith(prefix)) return line.substring(prefix.length());
        return null;
    }

    // ---- jobs ----

    @Test
    public void commonEventReachesShushuAppsFlyerAndFirebaseOnce() throws Exception {
        start();
        String sid = silentLogin();
        // This payload has an eventValue but no eventKey. The assertion below shows that nothing
        // containing "level" reached any of the three sinks.
        activity.submitdata("commonevent", "{\"eventValue\":\"{\\\"level\\\":\\\"3\\\"}\"}");
        UnityHost.settle();
        assertTrue("no eventKey, no report", !(AppsFlyerLib.events() + "" + FirebaseAnalytics.events() + ReportEndpoints.shushuEvents()).contains("level"));
        activity.submitdata("commonevent", event("level_up", "{\"level\":\"3\"}"));
        // Only the Shushu side is awaited. The AppsFlyer and Firebase counts below assume those
        // calls were recorded by the time the Shushu event was collected.
        await(() -> shushu("level_up").size() > 0);
        List<JsonObject> shushu = shushu("level_up");
        assertEquals(1, shushu.size());
        assertEquals("fenrilio-game", shushu.get(0).get("appid").getAsString());
        assertEquals(sid, shushu.get(0).get("#account_id").getAsString());
        assertEquals("3", prop(shushu.get(0), "level"));
        assertEquals(1, count(AppsFlyerLib.events(), "level_up"));
        assertEquals(1, count(FirebaseAnalytics.events(), "level_up"));
    }

    @Test
    public void payEventIsCheckedByFlyingThenTheOptimisedEventIsReported() throws Exception {
        start();
        activity.submitdata("commonevent", event("purchase", "{\"type\":\"5\",\"price\":\"499\",\"currency\":\"USD\",\"userId\":\"u1\"}"));
        // The price 499 in USD is sent for a check, and the reported name comes back as
        // purchase_opt_usd. Shushu still gets the raw purchase, while AppsFlyer and Firebase get
        // only the renamed event, and AppsFlyer also carries the original price.
        await(() -> shushu("log_ltsdk").toString().contains("purchase_opt_usd") && count(FirebaseAnalytics.events(), "purchase_opt_usd") > 0);
        assertEquals(1, shushu("purchase").size()); // Shushu gets the game's event as it came
        assertEquals(1, count(AppsFlyerLib.events(), "purchase_opt_usd"));
        assertEquals(1, count(FirebaseAnalytics.events(), "purchase_opt_usd"));
        assertEquals(0, count(AppsFlyerLib.events(), "purchase"));
        assertTrue(AppsFlyerLib.events().toString().contains("ltOriginalPrice=499"));
        JsonObject perf = null;
        // Keeps the last PayEventReport record if there are several. Its properties link the
        // reported name to the game's event key.
        for (JsonObject e : shushu("log_ltsdk")) if ("PayEventReport".equals(prop(e, "element_name"))) perf = e;
        assertNotNull(perf);
        assertEquals("purchase_opt_usd", prop(perf, "reportEventName"));
        assertEquals("purchase", prop(perf, "gameEventKey"));
    }

    @Test
    public void keyEventRunsTheSendBackAndItsFollowUpsReachAppsFlyerAndFirebase() throws Exception {
        start();
        // The event with type 4 is the key event named in the test. AppsFlyer gets both the raw
        // event and key_event_sendback, while Firebase is checked for the sendback and for the
        // stage=10 parameter.
        activity.submitdata("commonevent", event("stage_clear", "{\"type\":\"4\",\"stage\":\"10\",\"userId\":\"u1\"}"));
        await(() -> count(FirebaseAnalytics.events(), "key_event_sendback") > 0 && shushu("stage_clear").size() > 0);
        assertEquals(1, count(AppsFlyerLib.events(), "stage_clear"));
        assertEquals(1, count(AppsFlyerLib.events(), "key_event_sendback"));
        assertEquals(1, count(FirebaseAnalytics.events(), "key_event_sendback"));
        assertTrue(FirebaseAnalytics.events().toString().contains("stage=10"));
        assertEquals(1, shushu("stage_clear").size());
    }

    @Test
    public void initRecordsAreCachedUntilShushuInitAndLoginRecordsFollow() throws Exception {
        start();
        // At least two init records are needed, one at the start of init and one at its end.
        await(() -> shushu("init_ltsdk").size() >= 2);
        assertTrue(shushu("init_ltsdk").size() >= 2); // start and end of init
        assertEquals("fenrilio-sdk", shushu("init_ltsdk").get(0).get("appid").getAsString());
        boolean batch = false;
        // Looks for a single request whose form body holds a data_list with init records, that is,
        // the cached records sent together.
        for (SdkServer.Request r : SdkServer.requests()) batch |= r.body.contains("data_list=") && r.body.contains("init_ltsdk");
        assertTrue("init records go as one cached batch", batch);
        // A null load means the cache file was emptied once the batch was accepted.
        assertNull(FileUtil.loadData("shushu_sdk_report.txt"));
        silentLogin();
        // Login records follow directly, without going through the cache, once Shushu init is
        // done.
        await(() -> shushu("login_ltsdk").size() >= 2);
        assertTrue(shushu("login_ltsdk").size() >= 2); // the login and its result
    }

    @Test
    public void bridgeAnswersFirebaseTokenAdvertisingIdAndIpRegion() throws Exception {
        start();
        // Each async bridge call answers through the Unity callback named first. Both answers
        // carry status "1", the region's ip is the local address the test server sees, and the
        // token starts with "fcm-".
        activity.executeSDKFuncAsync("onToken", "FirebasePlugin", new String[]{"getFirebaseToken"});
        activity.executeSDKFuncAsync("onRegion", "IPAnalyzePlugin", new String[]{"getAttribution"});
        await(() -> unity("onToken") != null && unity("onRegion") != null);
        JSONObject token = new JSONObject(unity("onToken"));
        assertEquals("1", token.getString("status"));
        assertTrue(token.getString("data").startsWith("fcm-"));
        JSONObject region = new JSONObject(unity("onRegion"));
        assertEquals("1", region.getString("status"));
        assertEquals("127.0.0.1", region.getJSONObject("data").getString("ip"));

        String gaid = activity.executeSDKFuncSync("GoogleServicesPlugin", new String[]{"getGaidSync"});
        AtomicReference<Object> async = new AtomicReference<>();
        // The sync and async routes to the same plug must report the same id. If the async call
        // fails, the stored Throwable does not equal the string and the assertion fails.
        PlugRouter.getRouter().executeSDKFuncAsync(callback(async), "GoogleServicesPlugin", "getGaidAsync", activity);
        await(() -> async.get() != null);
        assertNotNull(gaid);
        assertEquals(gaid, async.get());
    }

    @Test
    public void routerFailuresReachPlugExecuteResultAndShushu() throws Exception {
        start();
        // Neither call throws. Both failures are reported as PlugExecuteResult records whose msg
        // names the failure kind and whose plugName names the plug.
        activity.executeSDKFuncSync("NoSuchPlugin", new String[]{"run"});
        activity.executeSDKFuncSync("FirebasePlugin", new String[]{"noSuchMethod"});
        await(() -> shushu("log_ltsdk").toString().contains("no_found_plug") && shushu("log_ltsdk").toString().contains("no_found_method"));
        List<String> msgs = new ArrayList<>();
        for (JsonObject e : shushu("log_ltsdk")) {
            if ("PlugExecuteResult".equals(prop(e, "element_name"))) msgs.add(prop(e, "msg") + " " + prop(e, "plugName"));
        }
        assertTrue(msgs.toString(), msgs.contains("no_found_plug NoSuchPlugin"));
        assertTrue(msgs.toString(), msgs.contains("no_found_method FirebasePlugin"));
    }

    @Test
    public void crashCallbackGivesTheMemoryLineAndTheLastGameLogLines() throws Exception {
        // Runs without start(): the crash callback needs only a context and the app's external
        // files directory.
        GameCrashHandleCallback callback = new GameCrashHandleCallback();
        callback.setContext(RuntimeEnvironment.getApplication());
        File log = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "YMLog.log");
        // A crash before YMLog.log exists must not create the file.
        callback.onCrashHandleStart(0, "NPE", "boom", "at Game");
        assertTrue("a crash before the log exists leaves its name free", !log.exists());
        try (FileWriter out = new FileWriter(log)) {
            for (int i = 1; i <= 300; i++) out.write("game line " + i + "\n");
        }
        Map<String, String> extras = callback.onCrashHandleStart(0, "NPE", "boom", "at Game");
        assertTrue(extras.get("[Runtime]").contains("MB"));
        assertTrue(extras.get("[YMLog]").contains("game line 300\n"));
        assertTrue(!extras.get("[YMLog]").contains("game line 100\n"));
    }

    // ---- rules ----

    @Test
    public void aScopeNamingOnePlugReportsToThatPlugOnly() throws Exception {
        start();
        // The first argument names the only plug that gets the event: boss_kill goes to Firebase
        // alone and chest_open to Shushu alone. Only the Shushu event is awaited, on the same
        // assumption as the first test.
        activity.SdkEventReport("FirebasePlugin", "boss_kill", "{\"boss\":\"7\"}");
        activity.SdkEventReport("ShushuReportPlugin", "chest_open", "{\"chest\":\"1\"}");
        await(() -> shushu("chest_open").size() > 0);
        assertEquals(1, count(FirebaseAnalytics.events(), "boss_kill"));
        assertEquals(0, count(AppsFlyerLib.events(), "boss_kill") + shushu("boss_kill").size());
        assertEquals(1, shushu("chest_open").size());
        assertEquals(0, count(AppsFlyerLib.events(), "chest_open") + count(FirebaseAnalytics.events(), "chest_open"));
    }

    @Test
    public void aPayEventWithoutPriceSkipsTheCheckAndReportsTheRawEvent() throws Exception {
        start();
        // Without a price the check is skipped, so the raw purchase reaches all three sinks.
        activity.submitdata("commonevent", event("purchase", "{\"type\":\"5\",\"currency\":\"USD\",\"userId\":\"u1\"}"));
        await(() -> shushu("purchase").size() > 0 && shushu("log_ltsdk").toString().contains("purchase"));
        assertEquals(1, count(AppsFlyerLib.events(), "purchase"));
        assertEquals(1, count(FirebaseAnalytics.events(), "purchase"));
        assertEquals(1, shushu("purchase").size());
        // No request body carries the event's currency as a JSON pair. This is how the test shows
        // that no check call went out.
        for (SdkServer.Request r : SdkServer.requests()) assertTrue(!r.body.contains("\"currency\":\"USD\""));
    }

    @Test
    public void shushuRetriesARefusedPostAndKeepsTheCacheWhileTheSinkIsDown() throws Exception {
        // The sink refuses posts for far longer than the start takes, so the init records cannot
        // be delivered.
        ReportEndpoints.failShushu(1000); // the sink is down through the start
        start();
        // Waits until a batch has been tried or, against expectation, accepted. The assertions
        // then show the records still cached on file and none accepted.
        await(() -> ReportEndpoints.shushuEvents().size() > 0 || SdkServer.requests().toString().contains("data_list"));
        assertTrue(FileUtil.loadData("shushu_sdk_report.txt").contains("init_ltsdk"));
        assertEquals(0, shushu("init_ltsdk").size());
        // With two more refusals, the gift event takes 3 posts: 2 refused and 1 accepted. The
        // request log is cleared first, so only these posts are counted.
        ReportEndpoints.failShushu(2);
        SdkServer.clearRequests();
        activity.SdkEventReport("ShushuReportPlugin", "gift", "{\"id\":\"9\"}");
        await(() -> shushu("gift").size() > 0);
        assertEquals(1, shushu("gift").size());
        int posts = 0;
        for (SdkServer.Request r : SdkServer.requests()) if (r.body.contains("gift")) posts++;
        assertEquals(3, posts);
    }

    @Test
    public void flyingCallsAreSignedAndAnswerWithTheirStatus() throws Exception {
        start();
        AtomicReference<Object> result = new AtomicReference<>();
        // Calls the check directly with a user id, price, currency and a number argument. The
        // answer is the status, the event key for EUR and the price echoed back.
        PlugRouter.getRouter().executeSDKFuncAsync(callback(result), "FlyingPayPerfPlugin", "check", "u1", "4.99", "EUR", "1700000000000");
        await(() -> result.get() != null);
        JSONObject check = new JSONObject(String.valueOf(result.get()));
        assertEquals("1", check.getString("status")); // the server took the sign, else "2"
        assertEquals("purchase_opt_eur", check.getString("eventKey"));
        assertEquals("4.99", check.getString("price"));
    }

    @Test
    public void theExporterDropsReportsWhileNoEventPlugExists() throws Exception {
        start();
        DataReportExporter gate = new DataReportExporter();
        // Emptying this exporter's plug set makes it drop the report. A fresh exporter, which
        // keeps its own plugs, delivers the same report renamed to "open".
        ReflectionHelpers.setField(gate, "mPlugs", new TreeSet<Plug>());
        String report = "{\"plugName\":\"all\",\"eventKey\":\"gated\",\"eventValue\":\"{}\"}";
        // The report goes in the fourth, stack, argument under the DATA-REPORT tag at DEBUG level.
        gate.log(Log.DEBUG, "DATA-REPORT", new String[0], new String[]{report}, 0);
        new DataReportExporter().log(Log.DEBUG, "DATA-REPORT", new String[0], new String[]{report.replace("gated", "open")}, 0);
        // Both reports were logged before this wait, so once "open" has arrived, a "gated" one
        // would have arrived as well.
        await(() -> count(AppsFlyerLib.events(), "open") > 0);
        assertEquals(0, count(AppsFlyerLib.events(), "gated"));
        assertEquals(1, count(AppsFlyerLib.events(), "open"));
    }

    /**
     * Stores the result on success and the Throwable on error. Either way the stored value becomes
     * non-null, so waits on it end on failure too, and the test tells the two apart afterwards.
     */
    private static OptCallBack<Object> callback(AtomicReference<Object> into) {
        return new OptCallBack<Object>() {
            @Override
            public void onComplete(Object data, Object... args) {
                into.set(data);
            }

            @Override
            public void onError(Throwable e) {
                into.set(e);
            }
        };
    }

    @Test
    public void anEventWithoutTypeReachesFirebaseAndAppsFlyerWithItsParameters() throws Exception {
        start();
        // With no type field, the event reaches Firebase and AppsFlyer under its own name, and its
        // parameters arrive as boss=7.
        activity.submitdata("commonevent", event("boss_kill", "{\"boss\":\"7\"}"));
        await(() -> count(FirebaseAnalytics.events(), "boss_kill") > 0 && count(AppsFlyerLib.events(), "boss_kill") > 0);
        assertTrue(FirebaseAnalytics.events().toString(), FirebaseAnalytics.events().toString().contains("boss=7"));
        assertTrue(AppsFlyerLib.events().toString(), AppsFlyerLib.events().toString().contains("boss=7"));
    }

    @Test
    public void firebaseEventsAfterAFailedInitAreNotAnError() throws Exception {
        // as after an init that threw before the analytics instance was fetched
        new GoogleAnalytics().eventReport("boss_kill", "{\"boss\":\"7\"}");
        // Reporting on a GoogleAnalytics that was never initialised must not throw, and it records
        // nothing.
        assertEquals(0, count(FirebaseAnalytics.events(), "boss_kill"));
    }

    @Test
    public void keyEventSendBackAnswersItsCaller() throws Exception {
        start();
        AtomicReference<Object> result = new AtomicReference<>();
        // The sendback is called directly and must answer its callback with status "1", not just
        // report onward.
        PlugRouter.getRouter().executeSDKFuncAsync(callback(result), "FlyingSendBackPlugin", "sendBackStart", "u1", "{\"stage\":\"10\"}", "1700000000000");
        await(() -> result.get() != null);
        assertNotNull("no answer", result.get());
        assertEquals("1", new JSONObject(String.valueOf(result.get())).getString("status"));
    }

    @Test
    public void anEndedTimerDropsItsTask() throws Exception {
        AtomicReference<Object> fired = new AtomicReference<>();
        TimerManager.getInstance().startTimer(1, (OptCallBack) callback(fired));
        // Ending the timer right after starting it must shut its executor down with the pending
        // task. awaitTermination returns true only after a shutdown, and the callback must never
        // have fired.
        TimerManager.getInstance().endTimer();
        ScheduledExecutorService executor = ReflectionHelpers.getField(TimerManager.getInstance(), "mExecutorService");
        assertTrue("the task still waits to fire", executor.awaitTermination(5, TimeUnit.SECONDS));
        assertNull(fired.get());
    }
}
