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

import com.fenrilio.host.AccountEndpoints;
import com.fenrilio.host.GoogleSignInHost;
import com.fenrilio.host.ProcessReset;
import com.fenrilio.host.SdkServer;
import com.melleria.sdk.base.account.AccountManager;
import com.melleria.sdk.constant.GlobalVariableHolder;
import com.melleria.sdk.utils.PhoneUtil;
import com.pellarix.framework.M;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The account jobs through MainActivity, the stand-in server and the Unity stand-in: login (channel
 * dialog, guest, Google, auto, silent), logout, switch, bind, account centre, deletion and ban.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginAccountJobsTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /** onLoginResult messages the test has read. */
    private int loginsSeen;

    @Before
    public void setUp() throws Exception {
        AccountEndpoints.reset();
        SdkServer.start();
        GlobalVariableHolder.getInstance().setSilentLoginStatus("2");
        GlobalVariableHolder.getInstance().setMainlandInterceptStatus("0");
        start();
    }

    @After
    public void tearDown() {
        ProcessReset.forget();
        SdkServer.stop();
    }

    private void start() {
        UnityPlayer.clearSentMessages();
        loginsSeen = 0;
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // the start chain ends with the plugs' init on this activity; the first-run policy
        // dialog (first start only) comes before it
        Plug google = (Plug) PlugRouter.getRouter().getPlugsByCategory("LOGIN_CATEGORY").stream()
                .filter(plug -> "GooglePlugin".equals(plug.getPlugName())).findFirst().get();
        for (int i = 0; i < 100 && ReflectionHelpers.getField(google, "mActivity") != activity; i++) {
            settle();
            answer("Agree");
        }
        settle();
    }

    /** Clicks text if something shows it. */
    private void answer(String text) {
        if (screen().contains(text)) click(text);
    }

    /**
     * Agrees to the after-login policy dialog and passes the guest bind guide where they show,
     * until Unity gets a new login result.
     */
    private void passAfterLogin() {
        for (int i = 0; i < 50 && count("onLoginResult") == loginsSeen; i++) {
            answer("Agree");
            answer("Next time");
            settle();
        }
    }

    private int count(String callback) {
        int count = 0;
        for (String line : UnityPlayer.sentMessages()) {
            if (line.startsWith("Unity <- SdkCenter." + callback + " ")) count++;
        }
        return count;
    }

    private void restart() {
        controller.pause().stop().destroy();
        ProcessReset.newProcess();
        start();
    }

    /** Lets the main looper and the server calls run until nothing happens for a while. */
    private void settle() {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException ignored) {
            }
        }
    }

    /** The last message Unity got through the given callback, as JSON. */
    private JSONObject unity(String callback) throws Exception {
        List<String> sent = UnityPlayer.sentMessages();
        for (int i = sent.size() - 1; i >= 0; i--) {
            String prefix = "Unity <- SdkCenter." + callback + " ";
            if (sent.get(i).startsWith(prefix)) return new JSONObject(sent.get(i).substring(prefix.length()));
        }
        return null;
    }

    private JSONObject loginResult() throws Exception {
        loginsSeen = count("onLoginResult");
        JSONObject result = unity("onLoginResult");
        assertNotNull("no onLoginResult in " + UnityPlayer.sentMessages(), result);
        return result;
    }

    private JSONObject loginUser() throws Exception {
        return new JSONObject(loginResult().getString("param"));
    }

    private String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private boolean requested(String path) {
        for (SdkServer.Request request : SdkServer.requests()) {
            if (request.path.equals(path)) return true;
        }
        return false;
    }

    /** Clicks the view showing text (or with the id name) in the top-most window that has one. */
    private void click(String text) {
        List<View> roots = new ArrayList<>();
        WindowManagerGlobal global = WindowManagerGlobal.getInstance();
        for (String name : global.getViewRootNames()) {
            View root = global.getRootView(name);
            if (root != null && root.isShown()) roots.add(root);
        }
        for (int i = roots.size() - 1; i >= 0; i--) {
            View view = find(roots.get(i), text);
            if (view != null) {
                view.performClick();
                settle();
                return;
            }
        }
        throw new AssertionError("nothing shows \"" + text + "\"; on screen: " + screen());
    }

    private View find(View view, String text) {
        if (!view.isShown()) return null;
        boolean named = view.getId() > 0 && text.equals(idName(view));
        if (named || view instanceof TextView && text.equals(String.valueOf(((TextView) view).getText()).trim())) {
            for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
                if (v.hasOnClickListeners()) return v;
            }
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private String idName(View view) {
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (Exception e) {
            return "";
        }
    }

    /** Every text on screen, top-most window last. */
    private List<String> screen() {
        List<String> texts = new ArrayList<>();
        WindowManagerGlobal global = WindowManagerGlobal.getInstance();
        for (String name : global.getViewRootNames()) {
            View root = global.getRootView(name);
            if (root != null && root.isShown()) texts(root, texts);
        }
        return texts;
    }

    private static void texts(View view, List<String> texts) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString().trim());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    /** A guest login from the channel dialog's close button, then the bind guide's "Next time". */
    private JSONObject guestLogin() throws Exception {
        activity.openNoFeelLogin(false);
        activity.login();
        settle();
        click("lt_iv_close");
        passAfterLogin();
        return loginUser();
    }

    @Test
    public void loginWithoutUserClosingTheChannelDialogLogsInAsGuest() throws Exception {
        activity.openNoFeelLogin(false);
        activity.login();
        settle();
        assertTrue(screen().contains("Google"));
        click("lt_iv_close");
        passAfterLogin();
        JSONObject result = loginResult();
        assertEquals("success", result.getString("status"));
        assertEquals("false", result.getString("relogin"));
        JSONObject user = new JSONObject(result.getString("param"));
        assertEquals(result.getString("sdkUserId"), user.getString("userId"));
        assertEquals("", user.getString("userName"));
        assertEquals("1", user.getString("isGuest"));
        assertTrue(requested("/login/guestLogin.do"));
    }

    @Test
    public void loginWithGoogleVerifiesTheSignIn() throws Exception {
        activity.openNoFeelLogin(false);
        activity.login();
        settle();
        click("Google");
        assertTrue(GoogleSignInHost.signIn(activity, "g-100", "Gina"));
        settle();
        passAfterLogin();
        JSONObject user = loginUser();
        assertEquals("0", user.getString("isGuest"));
        assertEquals("Gina", user.getString("nickName"));
        assertTrue(requested("/login/phoneLoginVerify/googleplayVerifySession.do"));
        // the same Google account finds the same user again
        String userId = user.getString("userId");
        activity.logout();
        settle();
        activity.login();
        settle();
        click("Google");
        GoogleSignInHost.signIn(activity, "g-100", "Gina");
        settle();
        passAfterLogin();
        assertEquals(userId, loginUser().getString("userId"));
    }

    @Test
    public void cancelledGoogleSignInFallsBackToGuest() throws Exception {
        activity.openNoFeelLogin(false);
        activity.login();
        settle();
        click("Google");
        assertTrue(GoogleSignInHost.cancel(activity));
        settle();
        passAfterLogin();
        assertEquals("1", loginUser().getString("isGuest"));
    }

    @Test
    public void loginAfterRestartIsAutoLoginAndFallsBackToGuest() throws Exception {
        String userId = guestLogin().getString("userId");
        restart();
        activity.login();
        settle();
        passAfterLogin();
        assertEquals(userId, loginUser().getString("userId"));
        assertTrue(requested("/login/sdk/check_login.do"));
        for (String status : new String[]{"20024", "10001"}) {
            restart();
            AccountEndpoints.forceStatus(status);
            activity.login();
            settle();
            passAfterLogin();
            assertEquals("success", loginResult().getString("status"));
        }
    }

    @Test
    public void silentLoginIsAGuestLoginWithoutDialogs() throws Exception {
        activity.openNoFeelLogin(true);
        activity.login();
        settle();
        answer("Agree");
        assertEquals("1", loginUser().getString("isGuest"));
        assertFalse(screen().contains("Google"));
    }

    @Test
    public void birthYearIsAskedWhereTheConfigSaysAndSent() throws Exception {
        Map<String, Object> configData = ReflectionHelpers.getField(M.getInstance(), "mConfigData");
        configData.put("birthyear", Collections.singletonMap("language", "all"));
        activity.openNoFeelLogin(true);
        activity.login();
        settle();
        click("lt_btn_confirm");
        passAfterLogin();
        assertEquals("success", loginResult().getString("status"));
        boolean sent = false;
        for (SdkServer.Request request : SdkServer.requests()) {
            sent |= request.path.equals("/login/addBirth.do") && request.body.contains("birth=" + Calendar.getInstance().get(Calendar.YEAR));
        }
        assertTrue(sent);
    }

    @Test
    public void mainlandInterceptDecidesTheAreaCheck() throws Exception {
        activity.openNoFeelLogin(true);
        activity.openMainlandIntercept(true);
        PhoneUtil.mArea = "3"; // a device that tells no country
        activity.login();
        settle();
        assertEquals("success", loginResult().getString("status"));
        assertTrue(mainlandChecked());
        assertEquals("1", PhoneUtil.mArea);
        activity.openMainlandIntercept(false);
        PhoneUtil.mArea = "3";
        SdkServer.clearRequests();
        activity.logout();
        settle();
        activity.login();
        settle();
        assertFalse(mainlandChecked());
    }

    /** The mainland check is a GET of the configured URL (reports POST to the same base). */
    private boolean mainlandChecked() {
        for (SdkServer.Request request : SdkServer.requests()) {
            if (request.path.equals("/") && request.method.equals("GET")) return true;
        }
        return false;
    }

    @Test
    public void logoutClearsTheUser() throws Exception {
        guestLogin();
        activity.logout();
        settle();
        assertEquals("1", unity("onLogoutResult").getString("status"));
    }

    @Test
    public void switchAccountLogsInTheNewUser() throws Exception {
        activity.switchAccount();
        settle();
        assertEquals("Please log in first.", lastToast());
        String guestId = guestLogin().getString("userId");
        activity.switchAccount();
        settle();
        click("Google");
        click("OK"); // the guest's warning: switch anyway
        assertTrue(GoogleSignInHost.signIn(activity, "g-300", "Sam"));
        settle();
        passAfterLogin();
        JSONObject result = loginResult();
        assertEquals("true", result.getString("relogin"));
        assertFalse(guestId.equals(result.getString("sdkUserId")));
    }

    @Test
    public void bindAccountBindsGoogleToTheGuest() throws Exception {
        String guestId = guestLogin().getString("userId");
        activity.bindAccount();
        settle();
        click("Google");
        assertTrue(GoogleSignInHost.signIn(activity, "g-200", "Bea"));
        settle();
        click("OK"); // bind?
        JSONObject bound = unity("onBindAccountSuccess");
        assertNotNull(bound);
        assertEquals("1", bound.getString("status"));
        assertEquals(guestId, bound.getString("userId"));
        assertTrue(requested("/login/checkChannelBindStatus.do") && requested("/login/bindAccount.do"));
    }

    @Test
    public void bindingAGoogleAccountBoundElsewhereIsRefused() throws Exception {
        activity.openNoFeelLogin(false);
        activity.login();
        settle();
        click("Google");
        GoogleSignInHost.signIn(activity, "g-201", "Al");
        settle();
        passAfterLogin();
        activity.logout();
        settle();
        guestLogin();
        activity.bindAccount();
        settle();
        click("Google");
        GoogleSignInHost.signIn(activity, "g-201", "Al");
        settle();
        assertNull(unity("onBindAccountSuccess"));
        assertFalse(requested("/login/bindAccount.do"));
        assertNotNull(lastToast());
    }

    @Test
    public void accountCenterShowsTheUserAndOpensSwitch() throws Exception {
        activity.accountCenter();
        settle();
        assertEquals("Please log in first.", lastToast());
        String userId = guestLogin().getString("userId");
        activity.accountCenter();
        settle();
        assertTrue(screen().contains("User ID: " + userId));
        click("Switch account");
        assertTrue(screen().contains("Google"));
    }

    @Test
    public void deletionInProgressCanBeCancelledAndTheLoginGoesOn() throws Exception {
        AccountEndpoints.forceStatus("11000");
        activity.openNoFeelLogin(true);
        activity.login();
        settle();
        click("Cancel deletion");
        passAfterLogin();
        assertEquals("success", loginResult().getString("status"));
        boolean cancelled = false;
        for (SdkServer.Request request : SdkServer.requests()) {
            cancelled |= request.path.equals("/") && request.method.equals("POST");
        }
        assertTrue(cancelled);
    }

    @Test
    public void bannedAccountFailsTheLogin() throws Exception {
        guestLogin();
        restart();
        AccountEndpoints.forceStatus("10003");
        activity.login();
        settle();
        assertFalse(screen().isEmpty()); // the ban dialog
        assertEquals(0, count("onLoginResult")); // its buttons answer
        click("OK");
        assertEquals(1, count("onLoginResult"));
        assertEquals("fail", loginResult().getString("status"));
    }

    @Test
    public void channelLoginWithoutAStatusGivesOnlyTheGuestLogin() throws Exception {
        List<Object> results = Collections.synchronizedList(new ArrayList<>());
        activity.openNoFeelLogin(false);
        AccountManager.getInstance().login(activity, new OptCallBack() {
            @Override
            public void onComplete(Object data, Object... args) {
                results.add(data);
            }

            @Override
            public void onError(Throwable e) {
                results.add(e);
            }
        });
        settle();
        click("Google");
        Plug google = (Plug) PlugRouter.getRouter().getPlugsByCategory("LOGIN_CATEGORY").stream()
                .filter(plug -> "GooglePlugin".equals(plug.getPlugName())).findFirst().get();
        // the channel answers data without a status
        ReflectionHelpers.<OptCallBack>getField(google, "mLoginCallBack").onComplete("{}");
        for (int i = 0; i < 50 && results.isEmpty(); i++) {
            answer("Agree");
            answer("Next time");
            settle();
        }
        settle();
        assertEquals(1, results.size());
        assertEquals("1", new JSONObject(String.valueOf(results.get(0))).getString("isGuest"));
    }
}
