/*
 * Exercises the account dialogs on a freshly set-up Robolectric Activity. Each dialog goes through
 * `show`, which pushes it on the shared DialogStack and idles the main looper. `view` then finds
 * widgets by resource name in the most recently shown dialog. Callbacks append to `answers`, so a
 * single list assert checks both the values and their order. The birth-year tests also start a
 * local HttpServer that records the posted body and returns a fixed reply.
 */
package com.melleria.sdk.overseaui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melleria.base.utils.ResUtil;
import com.melleria.sdk.bean.UserBean;
import com.melleria.sdk.overseaui.base.DialogStack;
import com.melleria.sdk.overseaui.base.IDialog;
import com.melleria.sdk.overseaui.dialog.AccountCenterDialog;
import com.melleria.sdk.overseaui.dialog.AccountConnectDialog;
import com.melleria.sdk.overseaui.dialog.UserBirthYearChooseDialog;
import com.melleria.sdk.overseaui.view.OverseaShowTipDialogManager;
import com.melleria.sdk.utils.AddBirthReportUtils;
import com.pellarix.framework.plug.PlugRouter;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The account dialogs on the started app: channel rows and close, the account centre's answers,
 * the birth year sent to /login/addBirth.do (and its answer when the body is not JSON), and the
 * tips dialogs' repeat-show guard and their cache when the activity is recreated.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountUiTest {

    /**
     * Replaced in setUp for every test; the recreation test swaps in a second activity.
     */
    private Activity activity;
    /**
     * Collects callback values in arrival order.
     */
    private final List<Object> answers = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // DialogStack is a singleton, so clearing it keeps dialogs pushed in one test from being
        // popped in the next.
        DialogStack.getInstance().clear();
    }

    /**
     * Idling after the push lets the posted show run, so the dialog's views exist before any
     * lookup.
     */
    private void show(IDialog dialog) {
        DialogStack.getInstance().push(dialog, activity);
        idle();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Resolves the id by name through ResUtil at runtime and searches only the latest dialog
     * Robolectric has shown.
     */
    private View view(String id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog.findViewById(ResUtil.getResId(activity, "id", id));
    }

    @Test
    public void connectDialogListsPlugsThatCanLogInAndHandsBackTheName() {
        // LOGIN_CATEGORY holds GooglePlugin and OverseaGuestLoginPlugin; only Google has doSdkLogin
        AccountConnectDialog dialog = new AccountConnectDialog(activity,
                PlugRouter.getRouter().getPlugsByCategory("LOGIN_CATEGORY"), null, "DIALOG_TYPE_LOGIN");
        // The item click hands back the plug's name, which is what lands in answers.
        dialog.setItemClick(answers::add);
        dialog.setCloseListener(o -> answers.add("closed"));
        show(dialog);
        ViewGroup list = (ViewGroup) view("lt_ll_item_list");
        // Only one row is built, so only one plug in the category qualifies for the list.
        assertEquals(1, list.getChildCount());
        View row = list.getChildAt(0);
        assertEquals("Google", ((TextView) row.findViewById(ResUtil.getResId(activity, "id", "lt_tv_item_name"))).getText().toString());
        // The row click, then the close button, gives answers the order "GooglePlugin", "closed".
        row.performClick();
        view("lt_iv_close").performClick();
        assertEquals(List.of("GooglePlugin", "closed"), answers);
    }

    @Test
    public void accountCenterAnswersSwitchAndBind() {
        UserBean user = new UserBean();
        user.setUserId("10086");
        user.setIsGuest("1");
        // With isGuest "1" the name field reads "Guest" rather than the user id.
        show(new AccountCenterDialog(activity, user, answers::add));
        assertEquals("Guest", ((TextView) view("lt_tv_user_name")).getText().toString());
        view("lt_btn_switch").performClick();
        // A second dialog is pushed, so the bind button is found on a newly shown dialog.
        show(new AccountCenterDialog(activity, user, answers::add));
        view("lt_btn_bind").performClick();
        // Each button answers a JSON string whose type names the action.
        assertEquals(List.of("{\"type\":\"switch\"}", "{\"type\":\"bind\"}"), answers);
    }

    @Test
    public void birthYearDialogSendsTheChosenYear() throws Exception {
        AtomicReference<String> body = new AtomicReference<>();
        // The server replies with status "1", which the report turns into "success".
        HttpServer server = birthServer("{\"status\":\"1\"}", body);
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/login/addBirth.do";
            UserBean user = new UserBean();
            user.setUserName("g_10086");
            AtomicReference<String> result = new AtomicReference<>();
            // The dialog passes the chosen year to this callback, which posts it with the user's
            // name to the local server.
            UserBirthYearChooseDialog dialog = new UserBirthYearChooseDialog(activity, year ->
                    AddBirthReportUtils.getInstance().report(url,
                            AddBirthReportUtils.getAddBirthReportParams(activity, String.valueOf(year), user), result::set));
            show(dialog);
            // the year picker's choice, then confirm
            dialog.onDateChanged(null, 1990, 0, 1);
            idle();
            assertEquals("1990", ((TextView) view("lt_tv_birth_year")).getText().toString());
            view("lt_btn_confirm").performClick();
            // Polls up to 100 times at 50 ms, about 5 seconds, idling each round so a callback
            // posted to the main thread can run.
            for (int i = 0; i < 100 && result.get() == null; i++) {
                Thread.sleep(50);
                idle();
            }
            assertEquals("success", result.get());
            assertNotNull(body.get());
            // The body is form-encoded, so it is decoded before the substring checks; for sign=
            // only its presence is checked.
            String sent = java.net.URLDecoder.decode(body.get(), "UTF-8");
            assertEquals(true, sent.contains("birth=1990") && sent.contains("username=g_10086") && sent.contains("sign="));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void sameTipShownTwiceIsStackedOnce() {
        // dialogs are cached by message: a message of this test's own gets a dialog built here
        for (int i = 0; i < 2; i++) {
            // The message includes the activity's toString, so no cached dialog from another test
            // matches; the same tip is requested twice.
            OverseaShowTipDialogManager.getInstance().showCommonTipsDialog(activity, "Tips", "repeat " + activity,
                    "OK", "Cancel", false, false, null, null, null);
        }
        idle();
        assertEquals("repeat " + activity, ((TextView) view("lt_tv_message")).getText().toString());
        // The first pop returns the single stacked dialog and the second finds nothing, so the
        // repeat was not pushed.
        assertNotNull(DialogStack.getInstance().pop(activity));
        assertNull(DialogStack.getInstance().pop(activity));
    }

    @Test
    public void cachedTipShowsOnTheRecreatedActivity() {
        // The controller is kept so the first activity can be taken through pause, stop and
        // destroy.
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        activity = first.get();
        String message = "cached " + activity;
        OverseaShowTipDialogManager.getInstance().showCommonTipsDialog(activity, "Tips", message,
                "OK", "Cancel", false, false, null, null, null);
        idle();
        // Pops the first tip so that the show on the new activity starts from an empty stack.
        DialogStack.getInstance().pop(activity);
        // the activity is recreated (e.g. rotated): the same tip shows on the new one
        first.pause().stop().destroy();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Same message as before, so the cached dialog is reused on the new activity.
        OverseaShowTipDialogManager.getInstance().showCommonTipsDialog(activity, "Tips", message,
                "OK", "Cancel", false, false, null, null, null);
        idle();
        // The tip is attached to the new activity's fragment manager under the tag
        // OverseaTipsDialog.
        assertNotNull(activity.getFragmentManager().findFragmentByTag("OverseaTipsDialog"));
        assertEquals(message, ((TextView) view("lt_tv_message")).getText().toString());
    }

    @Test
    public void birthReportBodyThatIsNotJsonAnswersFail() throws Exception {
        // An HTML reply cannot be parsed as JSON, and the report must answer "fail".
        HttpServer server = birthServer("<html>busy</html>", new AtomicReference<>());
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/login/addBirth.do";
            AtomicReference<String> result = new AtomicReference<>();
            AddBirthReportUtils.getInstance().report(url,
                    AddBirthReportUtils.getAddBirthReportParams(activity, "1990", new UserBean()), result::set);
            for (int i = 0; i < 100 && result.get() == null; i++) {
                Thread.sleep(50);
                idle();
            }
            assertEquals("fail", result.get());
        } finally {
            server.stop(0);
        }
    }

    /** A started server for /login/addBirth.do that keeps the request body and answers answer. */
    private static HttpServer birthServer(String answer, AtomicReference<String> body) throws Exception {
        // Reads the whole request body before replying, then always answers 200 with a
        // fixed-length body.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/login/addBirth.do", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                body.set(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            byte[] out = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
        return server;
    }
}
