package com.melleria.sdk.plug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import com.melleria.base.utils.KVUtil;
import com.melleria.base.utils.ResUtil;
import com.melleria.sdk.activity.SdkActivity;
import com.melleria.sdk.bean.UserBean;
import com.melleria.sdk.overseaui.base.DialogStack;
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
 * PolicyPlugin through the router of the started app: the first-run dialog, the policy pages,
 * the after-login and account-centre dialogs, and the failed-report cache.
 */
@RunWith(RobolectricTestRunner.class)
public class SeaPolicyTest {

    private Activity activity;
    private final AtomicReference<Object> answer = new AtomicReference<>("none");
    private volatile boolean exited;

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
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // System.exit (declining ends the game) is recorded instead of ending the test JVM
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                exited = true;
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(Permission perm) {
            }
        });
    }

    @After
    public void tearDown() {
        System.setSecurityManager(null);
        DialogStack.getInstance().clear();
    }

    private void showDialog(UserBean user, String type) {
        PlugRouter.getRouter().executeSDKFuncAsync(callBack, "PolicyPlugin", "showDialog", activity, user, type);
        idle();
    }

    private void idle() {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException ignored) {
            }
        }
    }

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
        return KVUtil.getKVService().getCustomizeKV("oversea_policy_tags_file").getString(key, "");
    }

    private static UserBean user(String id) {
        UserBean user = new UserBean();
        user.setUserId(id);
        return user;
    }

    @Test
    public void firstRunDialogOnceAgreeGoesOnAndIsReported() {
        showDialog(null, "DIALOG_TYPE_FIRST");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        click("lt_btn_confirm");
        assertEquals("1", answer.get());
        // the next start completes at once, without a dialog
        answer.set("none");
        Dialog first = ShadowDialog.getLatestDialog();
        showDialog(null, "DIALOG_TYPE_FIRST");
        assertEquals("1", answer.get());
        assertTrue(first == ShadowDialog.getLatestDialog());
        // the login after it reports the first-run agreement (no report plug here: kept as failed)
        PlugRouter.getRouter().executeSDKFuncSync("PolicyPlugin", "reportPolicy", "u1", true);
        idle();
        assertTrue(failData("fail_report_data").contains("u1"));
    }

    @Test
    public void firstRunDeclineExits() {
        showDialog(null, "DIALOG_TYPE_FIRST");
        click("lt_btn_cancel");
        assertTrue(exited);
        assertEquals("none", answer.get());
        assertFalse(KVUtil.getKVService().getCustomizeKV("oversea_policy_tags_file").getBoolean("oversea_first_policy_is_dialog_exist", false));
    }

    @Test
    public void policyPagesLocalOrServer() {
        showDialog(null, "DIALOG_TYPE_FIRST"); // gives the plug its activity
        Map<String, Object> configData = ReflectionHelpers.getField(M.getInstance(), "mConfigData");
        Map<String, String> privacy = new HashMap<>();
        privacy.put("htmlUrl", "http://127.0.0.1:18770");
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
        showDialog(user("u2"), "DIALOG_TYPE_AFTER_LOGIN");
        click("lt_btn_confirm");
        assertNull(answer.get());
        showDialog(user("u3"), "DIALOG_TYPE_AFTER_LOGIN");
        click("lt_btn_cancel");
        assertTrue(failData("fail_report_withdraw_data").contains("u3"));
        assertTrue(exited);
    }

    @Test
    public void accountCenterWithdrawLogsOutAndReports() {
        KVUtil.getKVService().getCustomizeKV("oversea_policy_tags_file").putBoolean("policyReport_u4", true);
        showDialog(user("u4"), "DIALOG_TYPE_ACCOUNT_CENTER");
        click("lt_btn_cancel");
        assertFalse(KVUtil.getKVService().getCustomizeKV("oversea_policy_tags_file").getBoolean("policyReport_u4", true));
        assertTrue(failData("fail_report_withdraw_data").contains("u4"));
        assertTrue(exited);
    }

    @Test
    public void failedReportIsKeptAndResent() {
        ReportPolicyUtil.getInstance().reportSeaPolicy("u5", false);
        idle();
        String kept = failData("fail_report_data");
        assertTrue(kept.contains("u5"));
        ReportPolicyUtil.getInstance().reportFailSeaPolicy("agree");
        idle();
        // sent again; with no report plug it fails again and is kept once more, not twice
        assertEquals(kept.split("u5").length, failData("fail_report_data").split("u5").length);
    }
}
