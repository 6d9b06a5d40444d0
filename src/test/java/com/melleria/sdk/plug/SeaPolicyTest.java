/*
 * Drives the policy plugin end to end inside a started game under Robolectric, against a local
 * SdkServer. setUp starts the server, builds MainActivity and settles UnityHost until the
 * first-run dialog appears, then installs a SecurityManager so System.exit sets exited and throws
 * instead of ending the JVM. Tests reach the plugin through PlugRouter, press dialog buttons by
 * resource name with click, and read results from the callback's answer and from the
 * "oversea_policy_tags_file" key-value store. Every router call or click is followed by idle, so
 * queued work, including replies from the server, runs before the assertions.
 */
package com.melleria.sdk.plug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebSettings;

import com.fenrilio.MainActivity;
import com.fenrilio.host.ProcessReset;
import com.fenrilio.host.SdkServer;
import com.fenrilio.host.UnityHost;
import com.melleria.base.utils.KVUtil;
import com.melleria.base.utils.ResUtil;
import com.melleria.sdk.activity.SdkActivity;
import com.melleria.sdk.bean.UserBean;
import com.melleria.sdk.plug.utils.ReportPolicyUtil;
import com.pellarix.framework.M;
import com.pellarix.framework.callback.OptCallBack;
import com.pellarix.framework.plug.PlugRouter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.security.Permission;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * PolicyPlugin in the started game: the first-run dialog of the start, the policy pages, the
 * after-login and account-centre dialogs, and the report cache when the server can't be reached.
 */
@RunWith(RobolectricTestRunner.class)
public class SeaPolicyTest {

    private MainActivity activity;
    /**
     * Holds the last callback result; it starts as "none" so a test can tell an answer of null, as
     * after agreeing to the after-login dialog, from no answer at all.
     */
    private final AtomicReference<Object> answer = new AtomicReference<>("none");
    /**
     * Written by checkExit on whatever thread called System.exit and read by the test thread,
     * hence volatile.
     */
    private volatile boolean exited;

    /**
     * Shared by every async router call in a test: onComplete stores the data and onError stores
     * the throwable, each overwriting the previous answer.
     */
    private final OptCallBack callBack = new OptCallBack() {
        @Override
        public void onComplete(Object data, Object... args) {
            answer.set(data);
        }

        @Override
        public void onError(Throwable e) {
            answer.set(e);
        }
    };

    @Before
    public void setUp() throws Exception {
        SdkServer.start();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // the first-run dialog shows once the start's downloads are done
        for (int i = 0; i < 50 && ShadowDialog.getLatestDialog() == null; i++) UnityHost.settle();
        // System.exit (declining ends the game) is recorded instead of ending the test JVM
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                // Records the exit and throws, so the caller of System.exit unwinds with a
                // SecurityException that idle and click swallow.
                exited = true;
                throw new SecurityException("exit " + status);
            }

            // Empty so every other permission check passes and only exit is intercepted.
            @Override
            public void checkPermission(Permission perm) {
            }
        });
    }

    @After
    public void tearDown() {
        // Removed first, so nothing after this point, in this test or the next, has its exit
        // intercepted.
        System.setSecurityManager(null);
        SdkServer.stop();
        ProcessReset.forget();
    }

    private void showDialog(UserBean user, String type) {
        // After the callback, PolicyPlugin.showDialog gets the activity, the user (null for the
        // first-run type) and the dialog type string; its result lands in answer.
        PlugRouter.getRouter().executeSDKFuncAsync(callBack, "PolicyPlugin", "showDialog", activity, user, type);
        idle();
    }

    /**
     * Runs UnityHost.settle once; an InterruptedException is dropped and the test goes on.
     */
    private void idle() {
        try {
            UnityHost.settle();
        } catch (InterruptedException | SecurityException ignored) {
            // SecurityException: the exit, once a refusal's report is answered
        }
    }

    /** The user agrees to the start's first-run dialog; the start goes on. */
    private void agreeAtStart() {
        click("lt_btn_confirm");
    }

    private static boolean reported(String id) {
        // Reads the "policyReport_" + id flag, false when absent; it becomes true once a report
        // for that user has gone through.
        return KVUtil.getKVService().getCustomizeKV("oversea_policy_tags_file").getBoolean("policyReport_" + id, false);
    }

    /**
     * Presses a view of the latest dialog by its id name, then idles; with no dialog showing or an
     * unknown id this throws, so a dialog must be on screen.
     */
    private void click(String id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        try {
            dialog.findViewById(ResUtil.getResId(activity, "id", id)).performClick();
        } catch (SecurityException ignored) {
            // the exit
        }
        idle();
    }

    private static String failData(String key) {
        // Returns "" when the key is absent, so contains checks on a missing entry are false
        // instead of throwing.
        return KVUtil.getKVService().getCustomizeKV("oversea_policy_tags_file").getString(key, "");
    }

    private static UserBean user(String id) {
        UserBean user = new UserBean();
        user.setUserId(id);
        return user;
    }

    @Test
    public void firstRunDialogOnceAgreeGoesOnAndIsReported() {
        Dialog first = ShadowDialog.getLatestDialog();
        assertTrue(first.isShowing());
        agreeAtStart();
        assertFalse(first.isShowing());
        // asked again, it answers at once, without a dialog
        showDialog(null, "DIALOG_TYPE_FIRST");
        // "1" is the answer for a first run already agreed to; the latest dialog being the same
        // object shows no new dialog was made.
        assertEquals("1", answer.get());
        assertTrue(first == ShadowDialog.getLatestDialog());
        // the login after it reports the first-run agreement
        PlugRouter.getRouter().executeSDKFuncSync("PolicyPlugin", "reportPolicy", "u1", true);
        idle();
        assertTrue(reported("u1"));
    }

    @Test
    public void firstRunDeclineExits() {
        // Declining the first-run dialog calls System.exit, caught as exited, and leaves the
        // first-run flag false or unset.
        click("lt_btn_cancel");
        assertTrue(exited);
        assertFalse(KVUtil.getKVService().getCustomizeKV("oversea_policy_tags_file").getBoolean("oversea_first_policy_is_dialog_exist", false));
    }

    @Test
    public void policyPagesLocalOrServer() {
        agreeAtStart();
        // Reaches M's private config map by reflection and adds a "privacy" entry; the plugin
        // reads this map at each call, so the later put on the same inner map takes effect without
        // registering again.
        Map<String, Object> configData = ReflectionHelpers.getField(M.getInstance(), "mConfigData");
        Map<String, String> privacy = new HashMap<>();
        privacy.put("htmlUrl", "http://127.0.0.1:18770");
        // With showLocalSwitch "1" the page is the bundled "en" asset; with "0" it is htmlUrl plus
        // "/agreement?lang=".
        privacy.put("showLocalSwitch", "1");
        configData.put("privacy", privacy);
        PlugRouter.getRouter().executeSDKFuncSync("PolicyPlugin", "showPrivacy");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SdkActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("file:///android_asset/html/localProtocols/en/privacy.html", intent.getStringExtra("url"));
        privacy.put("showLocalSwitch", "0");
        PlugRouter.getRouter().executeSDKFuncSync("PolicyPlugin", "showLicense");
        intent = shadowOf(activity).getNextStartedActivity();
        assertTrue(intent.getStringExtra("url").startsWith("http://127.0.0.1:18770/agreement?lang="));
        assertEquals("lt_activity_sdk_web", intent.getStringExtra("layout"));
    }

    @Test
    public void afterLoginAgreeAnswersRefuseReportsAndExits() {
        agreeAtStart();
        showDialog(user("u2"), "DIALOG_TYPE_AFTER_LOGIN");
        // Agreeing answers null and sends u2's report; refusing for u3 sends a request carrying u3
        // to the server and then exits.
        click("lt_btn_confirm");
        assertNull(answer.get());
        assertTrue(reported("u2"));
        showDialog(user("u3"), "DIALOG_TYPE_AFTER_LOGIN");
        click("lt_btn_cancel");
        // The request list is also the failure message, to show what did reach the server.
        assertTrue(SdkServer.requests().toString(), SdkServer.requests().toString().contains("u3"));
        assertTrue(exited);
    }

    @Test
    public void accountCenterWithdrawLogsOutAndReports() {
        agreeAtStart();
        // Preset as reported, so the test can see the withdrawal clear the flag.
        KVUtil.getKVService().getCustomizeKV("oversea_policy_tags_file").putBoolean("policyReport_u4", true);
        showDialog(user("u4"), "DIALOG_TYPE_ACCOUNT_CENTER");
        click("lt_btn_cancel");
        assertFalse(reported("u4"));
        assertTrue(SdkServer.requests().toString().contains("u4"));
        assertTrue(exited);
    }

    @Test
    public void failedReportIsKeptAndResent() throws Exception {
        agreeAtStart();
        // With the server stopped the report fails and is kept under "fail_report_data" without
        // setting the flag; after a restart reportFailSeaPolicy("agree") resends it, drops it from
        // the kept data and sets the flag.
        SdkServer.stop();
        ReportPolicyUtil.getInstance().reportSeaPolicy("u5", false);
        idle();
        assertTrue(failData("fail_report_data").contains("u5"));
        assertFalse(reported("u5"));
        SdkServer.start();
        ReportPolicyUtil.getInstance().reportFailSeaPolicy("agree");
        idle();
        assertFalse(failData("fail_report_data").contains("u5"));
        assertTrue(reported("u5"));
    }

    @Test
    public void policyPageLoadsNoMixedContent() {
        agreeAtStart();
        PlugRouter.getRouter().executeSDKFuncSync("PolicyPlugin", "showLicense");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Builds SdkActivity from the very intent the plugin started, so the checked WebView
        // settings are those the license page gets.
        SdkActivity page = Robolectric.buildActivity(SdkActivity.class, intent).setup().get();
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, page.getWebView().getSettings().getMixedContentMode());
    }
}
