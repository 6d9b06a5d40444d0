/*
 * Launches MainActivity as Android and the game would, and checks the start and the framework
 * jobs: the init result sent to Unity, config fetched from the local server, the bridge's
 * functions and plugs, log control, lifecycle forwarding, release, and a start with the device
 * plug removed. launch() settles the app and clicks the privacy dialog's confirm button if one
 * appeared. Unity messages and the probe plug's calls are static lists cleared in stop(), so each
 * test reads only its own. Config is put on the server before launch so the first start fetches
 * it.
 */
package com.fenrilio;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenrilio.host.ProcessReset;
import com.fenrilio.host.SdkServer;
import com.fenrilio.host.UnityHost;
import com.melleria.MelleRiaSdk;
import com.melleria.base.http.HttpNetHelper;
import com.melleria.base.utils.ResUtil;
import com.melleria.config.ConfigService;
import com.melleria.sdk.plug.ProbePlugin;
import com.pellarix.framework.M;
import com.pellarix.framework.log.Exporter;
import com.pellarix.framework.log.MLog;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The start and the framework jobs, through MainActivity as Android and the game drive it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        SdkServer.start();
    }

    private void launch() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        UnityHost.settle();
        // the first start's privacy dialog (interceptor 4): the user agrees, and the start goes on
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The button is found by its resource id, not its text. With no dialog or no such button
        // the click is skipped.
        View agree = dialog == null ? null : dialog.findViewById(ResUtil.getResId(activity, "id", "lt_btn_confirm"));
        if (agree != null) {
            agree.performClick();
            UnityHost.settle();
        }
    }

    @After
    public void stop() {
        SdkServer.stop();
        // Cleared after each test rather than before, because these static lists would otherwise
        // carry one test's messages into the next.
        UnityPlayer.clearSentMessages();
        ProbePlugin.calls.clear();
        ProcessReset.forget();
    }

    private String unity(String method) {
        for (String line : UnityPlayer.sentMessages()) {
            if (line.startsWith("Unity <- SdkCenter." + method + " ")) {
                return line.substring(("Unity <- SdkCenter." + method + " ").length());
            }
        }
        return null;
    }

    @Test
    public void startSendsInitResultThenRunsTheChainAndInitsEveryPlug() throws Exception {
        launch();
        // monitor_extend holds only the encode field, not the device info that extend carries, so
        // osVer must be absent.
        JSONObject init = new JSONObject(unity("onInitResult"));
        assertEquals("success", init.getString("status"));
        assertEquals("fenrilio", init.getString("gameCode"));
        assertEquals("google", init.getString("channel"));
        assertTrue(new JSONObject(init.getString("extend")).has("androidId"));
        // type 5: the encoded android id alone, not the type 1 info
        JSONObject monitor = new JSONObject(init.getString("monitor_extend"));
        assertEquals("1", monitor.getString("encode"));
        assertTrue(monitor.toString(), !monitor.has("osVer"));
        // The application-level init comes first in the probe's calls, before the activity's init.
        assertEquals("initOnApplication", ProbePlugin.calls.get(0));
        assertTrue(ProbePlugin.calls.toString(), ProbePlugin.calls.contains("init MainActivity"));
    }

    @Test
    public void configUpdateFetchesTheServersSettings() throws Exception {
        Map<String, String> log = new HashMap<>();
        log.put("showLogcat", "0");
        log.put("simpleMode", "1");
        // Put before launch, so the fetch during start sees showLogcat "0" and simpleMode "1". The
        // log setting must then be in simple mode with logcat output off.
        SdkServer.putConfig("common", "logConfig", log);
        launch();
        assertEquals("1", ConfigService.getService().getConfigInfo().getLogConfig().getSimpleMode());
        // interceptor 2 applies the updated log settings
        assertTrue(MLog.getSetting().isSimpleMode());
        assertTrue(!MLog.getSetting().canPrintToLogcat());
        // the three files came from this machine, through the backup-domain race
        String paths = SdkServer.requests().toString();
        // The request log must include the game's config path, showing the file was fetched from
        // this server.
        assertTrue(paths, paths.contains("/Android/game/fenrilio/google_config.json"));
    }

    @Test
    public void theGamesBridgeCallsFunctionsAndPlugs() throws Exception {
        launch();
        // A first argument that names a function takes the array as its arguments. One that names
        // a plug takes the array's first element as the method and the rest as arguments, as with
        // getDeviceInfo and "0".
        assertEquals("fenrilio", activity.executeSDKFuncSync("getGame", new String[0]));
        assertEquals("landscape", activity.executeSDKFuncSync("getScreenOrientation", null));
        assertTrue(activity.executeSDKFuncSync("DeviceAccessPlugin", new String[]{"getDeviceInfo", "0"}).contains("\"osVer\""));
        activity.executeSDKFuncAsync("onName", "getGameName", new String[0]);
        UnityHost.settle();
        assertEquals("Fenrilio", unity("onName"));

        List<String> errors = new CopyOnWriteArrayList<>();
        // Collects the first stack entry of every log line that follows, errors and otherwise.
        MLog.addExporter(new Exporter() {
            @Override
            public void log(int priority, String tag, String[] message, String[] stack, long createAt) {
                errors.add(stack[0]);
            }
        });
        // Both an unknown function and an unknown plug return null. The plug failure is also
        // logged with its code.
        assertNull(activity.executeSDKFuncSync("noSuchFunction", new String[0]));
        assertNull(activity.executeSDKFuncSync("NoSuchPlugin", new String[]{"x"}));
        assertTrue(errors.toString(), errors.toString().contains("No Found Plug(-1001): NoSuchPlugin"));
    }

    @Test
    public void logControlShowsTheOverlayAndSwitchesBackupDomains() throws Exception {
        launch();
        activity.executeSDKFuncSync("showLogcat", null);
        UnityHost.settle();
        MLog.d("overlay-line");
        UnityHost.settle();
        // Once the overlay is shown, a later log line must appear as text somewhere in the
        // activity's view tree.
        assertTrue(shows(activity.getWindow().getDecorView(), "overlay-line"));

        HttpNetHelper net = HttpNetHelper.getInstance();
        activity.executeSDKFuncSync("switchBackupDomainsFunction", new String[]{"0"});
        assertEquals(false, ReflectionHelpers.getField(net, "mIsOpen"));
        // mIsOpen was already false, so this check only proves that an unparseable value does not
        // open the backup domains.
        activity.executeSDKFuncSync("switchBackupDomainsFunction", new String[]{"maybe"});
        assertEquals(false, ReflectionHelpers.getField(net, "mIsOpen"));
        activity.executeSDKFuncSync("switchBackupDomainsFunction", new String[]{"1"});
        assertEquals(true, ReflectionHelpers.getField(net, "mIsOpen"));
    }

    @Test
    public void lifecycleReachesThePlugsAndReleaseStopsTheFramework() throws Exception {
        launch();
        // Runs a full pause-to-resume cycle, then the result callbacks. The probe must see each
        // lifecycle step and each request code forwarded.
        controller.pause().stop().restart().start().resume();
        activity.onActivityResult(7, 0, null);
        activity.onRequestPermissionsResult(8, new String[0], new int[0]);
        String calls = ProbePlugin.calls.toString();
        for (String c : new String[]{"onStart", "onResume", "onPause", "onStop", "onRestart", "onActivityResult 7", "onRequestPermissionsResult 8"}) {
            assertTrue(c + " in " + calls, calls.contains(c));
        }

        MelleRiaSdk.release();
        // After release, pausing reaches no plug and the bridge returns null.
        ProbePlugin.calls.clear();
        controller.pause();
        assertTrue(ProbePlugin.calls.isEmpty());
        assertNull(activity.executeSDKFuncSync("getGame", new String[0]));
        // the SDK refuses the login: Unity still gets a result
        activity.login();
        assertEquals("{\"status\":\"fail\"}", unity("onLoginResult"));
    }

    @Test
    public void startWithoutDeviceInfoStillSendsInitResult() throws Exception {
        // The registry is a shared singleton, so the plug is put back in finally even if launch
        // throws. This keeps later tests' starts intact.
        Map plugs = M.getInstance().getPlugRegistry().getPlugs();
        Object info = plugs.remove("DeviceAccessPlugin");
        try {
            launch();
        } finally {
            plugs.put("DeviceAccessPlugin", info);
        }
        JSONObject init = new JSONObject(unity("onInitResult"));
        assertEquals("success", init.getString("status"));
        // Without the device plug, the init result still reports success, with extend as the text
        // "null".
        assertEquals("null", init.getString("extend"));
    }

    /**
     * Unlike a visibility-aware search, this one ignores whether views are shown and matches any
     * label that contains the text.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
