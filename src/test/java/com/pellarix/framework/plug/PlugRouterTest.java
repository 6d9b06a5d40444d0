/*
 * Checks PlugRouter's dispatch against one plug and one func class found by a scan. When the first
 * name is a registered plug, the next one is its method; otherwise the name is a func and every
 * later argument goes to it. Async calls put the callback first in the target's parameters when it
 * takes one, and otherwise deliver its return value. Failures come back as null from sync calls
 * and as errors on the callback, and some are also passed to the result listener, which appends
 * "msg:plugin" to reports.
 */
package com.pellarix.framework.plug;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

import com.pellarix.framework.M;
import com.pellarix.framework.callback.OptCallBack;
import com.pellarix.framework.eventbus.MBus;
import com.pellarix.framework.eventbus.MBusEvent;
import com.pellarix.framework.eventbus.Subscribe;
import com.pellarix.framework.plug.annotation.AFunc;
import com.pellarix.framework.plug.annotation.AFuncMethod;
import com.pellarix.framework.plug.annotation.APlug;
import com.pellarix.framework.plug.annotation.APlugFunc;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PlugRouterTest {

    private final PlugRouter router = PlugRouter.getRouter();
    private final List<String> reports = new ArrayList<>();

    /**
     * Keeps the last data and the last error; reused across calls within a test, so each field
     * shows only the latest outcome of its kind.
     */
    static class Result extends OptCallBack<Object> {
        Object data;
        Throwable error;

        @Override
        public void onComplete(Object data, Object... args) {
            this.data = data;
        }

        @Override
        public void onError(Throwable throwable) {
            error = throwable;
        }
    }

    @Before
    public void scan() {
        // Run before each test, which also makes the router accept calls again after
        // shutDownSystem.
        M.getInstance().initialize(RuntimeEnvironment.getApplication());
        // top-level classes below: the scanner skips nested ones
        M.getInstance().scanFuncOrPLugPathScope(new String[]{"com.pellarix.framework.plug.RouterTest"});
        router.registerPlugExecuteResultListener((msg, plugin, method, data, e) -> reports.add(msg + ":" + plugin));
        // The func keeps its last arguments in a static field, so it is cleared before each test.
        RouterTestFunc.seen = null;
    }

    @Test
    public void plugNameWithMethodGoesToThePlugElseToTheFunc() {
        assertEquals("plug:hi", router.executeSDKFuncSync("RouterTestPlugin", "echo", "hi"));
        // ("collect", "a") takes the (plug, method, ...) overload: the func gets every argument
        router.executeSDKFuncSync("collect", "a");
        assertArrayEquals(new Object[]{"a"}, RouterTestFunc.seen);
        assertEquals("func", router.executeSDKFuncSync("plain"));
        assertEquals("func:x", router.executeSDKFuncSync("single", "x"));
    }

    @Test
    public void asyncPlugCallGetsTheCallbackFirst() {
        Result r = new Result();
        // greet's first parameter is the callback, so "bob" fills the second and the answer
        // arrives through onComplete.
        router.executeSDKFuncAsync(r, "RouterTestPlugin", "greet", "bob");
        assertEquals("hello bob", r.data);
    }

    @Test
    public void funcVarargsGetTheCallbackAndTheTrailingArguments() {
        Result r = new Result();
        // collect takes the callback and then varargs: all three trailing arguments land in args,
        // and it answers with args.length, 3.
        router.executeSDKFuncAsync(r, "collect", "all", "key", "value");
        assertArrayEquals(new Object[]{"all", "key", "value"}, RouterTestFunc.seen);
        assertEquals(3, r.data);
        // a func without a callback answers an async call with its return value
        router.executeSDKFuncAsync(r, "plain");
        assertEquals("func", r.data);
    }

    @Test
    public void unknownPluginIsReportedByTheRegistry() {
        assertNull(router.executeSDKFuncSync("NoSuchPlugin", "any"));
        Result r = new Result();
        router.executeSDKFuncAsync(r, "NoSuchPlugin", "any");
        // -2001 marks an unknown plug; each of the two calls sends no_found_plug and then ERROR to
        // the listener, four entries in all.
        assertTrue(r.error.getMessage().contains("-2001"));
        assertEquals(List.of("no_found_plug:NoSuchPlugin", "ERROR:NoSuchPlugin",
                "no_found_plug:NoSuchPlugin", "ERROR:NoSuchPlugin"), reports);
    }

    @Test
    public void missingMethodAndWrongArgumentCountAreErrors() {
        Result r = new Result();
        // -2002 is a method the plug lacks; -2003 is an argument count that does not match, here
        // two strings for greet's one.
        router.executeSDKFuncAsync(r, "RouterTestPlugin", "nothing");
        assertTrue(r.error.getMessage().contains("-2002"));
        assertTrue(reports.contains("no_found_method:RouterTestPlugin"));
        router.executeSDKFuncAsync(r, "RouterTestPlugin", "greet", "a", "b");
        assertTrue(r.error.getMessage().contains("-2003"));
        // a func called with the wrong count fails without reaching it
        router.executeSDKFuncAsync(r, "single", "a", "b");
        assertTrue(r.error instanceof IllegalArgumentException);
    }

    @Test
    public void unknownNameFailsWithoutReport() {
        // A name that is neither a plug nor a func fails with that name in the message, and the
        // listener gets nothing.
        assertNull(router.executeSDKFuncSync("nowhere"));
        Result r = new Result();
        router.executeSDKFuncAsync(r, "nowhere", "x");
        assertTrue(r.error.getMessage().contains("nowhere"));
        assertTrue(reports.isEmpty());
    }

    @Test
    public void shutDownRefusesCalls() {
        // After shutDownSystem both call forms are refused; initialize makes the same plug answer
        // again without a new scan.
        M.getInstance().shutDownSystem();
        assertNull(router.executeSDKFuncSync("RouterTestPlugin", "echo", "hi"));
        Result r = new Result();
        router.executeSDKFuncAsync(r, "plain");
        assertTrue(r.error != null);
        M.getInstance().initialize(RuntimeEnvironment.getApplication());
        assertEquals("plug:hi", router.executeSDKFuncSync("RouterTestPlugin", "echo", "hi"));
    }

    @Test
    public void scannedPlugsAreRegisteredWithTheBus() {
        // The event reaches RouterTestPlugin's @Subscribe method; the plug instance is fetched
        // through its APlug category.
        MBusEvent<String> event = new MBusEvent<>();
        event.setMsgType("ping");
        MBus.getDefault().post(event);
        RouterTestPlugin plug = (RouterTestPlugin) router.getPlugsByCategory("TEST_CATEGORY").iterator().next();
        assertEquals("ping", plug.lastEvent);
    }

    @Test
    public void asyncPlugCallReachesMethodsWithoutACallback() {
        // The registered instance is read so its fields can be checked after async calls to void
        // methods with no callback parameter, which run and leave no error.
        RouterTestPlugin plug = (RouterTestPlugin) M.getInstance().getPlugRegistry().getPlugs().get("RouterTestPlugin").getPlug();
        Result r = new Result();
        router.executeSDKFuncAsync(r, "RouterTestPlugin", "note", "x");
        assertEquals("x", plug.noted);
        router.executeSDKFuncAsync(r, "RouterTestPlugin", "clear");
        assertNull(plug.noted);
        assertNull(r.error);
    }
}

@APlug(category = "TEST_CATEGORY")
class RouterTestPlugin extends Plug {
    /**
     * Set by the bus subscriber and by note and clear; read directly by the tests.
     */
    String lastEvent;
    String noted;

    @APlugFunc
    public String echo(String s) {
        return "plug:" + s;
    }

    @APlugFunc
    public void greet(OptCallBack callBack, String name) {
        callBack.onComplete("hello " + name);
    }

    @APlugFunc
    public void note(String s) {
        noted = s;
    }

    @APlugFunc
    public void clear() {
        noted = null;
    }

    @Subscribe
    public void onEvent(MBusEvent<String> event) {
        lastEvent = event.getMsgType();
    }

    /**
     * The lifecycle hooks are empty; only the annotated methods and the subscriber are exercised.
     */
    @Override public void init(Context context) { }
    @Override public void initOnApplication(Application application) { }
    @Override public void onStart() { }
    @Override public void onRestart() { }
    @Override public void onResume() { }
    @Override public void onPause() { }
    @Override public void onStop() { }
    @Override public void onDestroy() { }
    @Override public void onConfigurationChanged(Configuration newConfig) { }
    @Override public void onNewIntent(Intent intent) { }
    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) { }
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) { }
}

@AFunc
class RouterTestFunc {
    /**
     * Arguments of the last collect call, without the callback.
     */
    static Object[] seen;

    @AFuncMethod
    public static void collect(OptCallBack callBack, Object... args) {
        seen = args;
        // The callback may be null, so the count is sent only when one is given.
        if (callBack != null) {
            callBack.onComplete(args.length);
        }
    }

    @AFuncMethod
    public static String plain() {
        return "func";
    }

    @AFuncMethod
    public static String single(String s) {
        return "func:" + s;
    }
}
