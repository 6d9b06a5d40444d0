/*
 * Runs MainActivity under Robolectric against the local SdkServer and checks what each plug-in job
 * sends back to Unity or starts as an Intent. Each test first calls launch(), which waits for the
 * config fetch and then agrees to the first-run dialog so the plug-ins start. Most jobs go through
 * bridge(), which clears Unity's message log, calls executeSDKFuncAsync and parses the newest
 * onResult payload. Server config switches are changed before launch() so the app reads them at
 * startup, and tearDown restores them to "1" and clears per-process state so later tests start
 * fresh.
 */
package com.fenrilio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenrilio.host.ProcessReset;
import com.fenrilio.host.SdkServer;
import com.fenrilio.host.ShareEndpoints;
import com.fenrilio.host.UnityHost;
import com.melleria.sdk.bean.LoginBean;
import com.melleria.sdk.bean.UserBean;
import com.pellarix.framework.eventbus.MBus;
import com.pellarix.framework.eventbus.MBusEvent;
import com.qiyukf.nimlib.sdk.msg.model.IMMessage;
import com.qiyukf.unicorn.api.Unicorn;
import com.qiyukf.unicorn.api.msg.MessageService;
import com.qiyukf.unicorn.api.msg.UnicornMessageBuilder;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

/**
 * Customer service, share, community, store review, translation and permission jobs, through
 * MainActivity, the game's bridge, the Qiyu stand-in and the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class MiscPluginJobsTest {

    /**
     * Set by launch(), so each test must call launch() before touching it.
     */
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // The server runs before the activity is built so the startup config request is answered.
        SdkServer.start();
    }

    @After
    public void tearDown() {
        // Two tests turn these switches to "0"; putting them back to "1" keeps later tests from
        // starting with a switched-off service or community.
        SdkServer.putConfig("common", "customerService", Collections.singletonMap("openSwitch", "1"));
        SdkServer.putConfig("game", "community", Collections.singletonMap("openSwitch", "1"));
        SdkServer.stop();
        UnityPlayer.clearSentMessages();
        ProcessReset.forget();
    }

    /**
     * setup() drives the activity through create, start and resume before any plug-in work is
     * settled.
     */
    private void launch() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        UnityHost.settle();
        // the plug-ins start once the first-run policy dialog is agreed to
        for (int i = 0; i < 50 && dialog() == null; i++) UnityHost.settle(); // the config update runs first
        find(dialog().getWindow().getDecorView(), "Agree").performClick();
        UnityHost.settle();
    }

    /**
     * Scans from newest to oldest, so a repeated callback yields its latest payload; for "Unity <-
     * SdkCenter.onSdkKFReply 3" and method "onSdkKFReply" it returns "3", and null when nothing
     * matches.
     */
    private String unity(String method) {
        List<String> sent = UnityPlayer.sentMessages();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (sent.get(i).startsWith("Unity <- SdkCenter." + method + " ")) {
                return sent.get(i).substring(("Unity <- SdkCenter." + method + " ").length());
            }
        }
        return null;
    }

    /** The game's bridge: calls func with params, answers what Unity got back. */
    private JSONObject bridge(String func, String... params) throws Exception {
        // Clearing first means unity("onResult") can only find this call's answer.
        UnityPlayer.clearSentMessages();
        activity.executeSDKFuncAsync("onResult", func, params);
        UnityHost.settle();
        // If no answer arrived, unity returns null and the parse throws, failing the test.
        return new JSONObject(unity("onResult"));
    }

    private JSONObject share(String json) throws Exception {
        return bridge("share", "system", json);
    }

    private Intent nextStarted() {
        // Robolectric removes the intent it returns, so each call gets the next started activity
        // in order, or null.
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Depth-first, each TextView's text followed by "|": a group holding TextViews "A" and "B"
     * gives "A|B|"; a TextView subclass such as a Button ends the descent at itself.
     */
    private static String texts(View view) {
        if (view instanceof TextView) return ((TextView) view).getText() + "|";
        StringBuilder all = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            all.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }

    /**
     * Returns the first TextView in depth-first order whose text equals text exactly, or null.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * The most recently shown dialog in the process, which can be null or one left from an earlier
     * step.
     */
    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void showHelperOpensTheServiceScreenForTheLoggedInUser() throws Exception {
        launch();
        UserBean user = new UserBean();
        user.setUserId("1001");
        LoginBean login = new LoginBean();
        login.setUserBean(user);
        // A "Login_Success" event carrying user 1001 is posted on the bus as a completed login
        // would be.
        MBusEvent<Object> event = new MBusEvent<>();
        event.setMsgType("Login_Success");
        event.setData(login);
        MBus.getDefault().post(event);
        // Two seconds of main-looper time let delayed handlers of the event run before showHelper
        // reads the user.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        activity.showHelper();
        List<String> opened = Unicorn.openedScreens();
        assertEquals("Contact us", opened.get(opened.size() - 1));
        // The service user id is expected as "google-" followed by the logged-in id.
        assertEquals("google-1001", Unicorn.userInfo().userId);
        assertEquals("en-US", Unicorn.language());
    }

    @Test
    public void showHelperShowsTheEmailTipWhenCustomerServiceIsSwitchedOff() throws Exception {
        // Switched off before launch() so the value is in place when startup reads the config.
        SdkServer.putConfig("common", "customerService", Collections.singletonMap("openSwitch", "0"));
        launch();
        // Counting before and after shows showHelper opened no service screen.
        int opened = Unicorn.openedScreens().size();
        activity.showHelper();
        UnityHost.settle();
        assertEquals(opened, Unicorn.openedScreens().size());
        assertTrue(texts(dialog().getWindow().getDecorView()), texts(dialog().getWindow().getDecorView()).contains("Copy email"));
    }

    @Test
    public void unreadCountReachesUnityAndSendKFMessageSendsInTheSession() throws Exception {
        launch();
        // An unread count of 3 must reach Unity as the text "3".
        Unicorn.simulateUnreadCount(3);
        assertEquals("3", unity("onSdkKFReply"));

        activity.SendKFMessage("my order is missing");
        List<IMMessage> sent = MessageService.sentMessages();
        assertEquals("my order is missing", sent.get(sent.size() - 1).getContent());
        // The message must belong to the current session, not only carry the right text.
        assertEquals(UnicornMessageBuilder.getSessionId(), sent.get(sent.size() - 1).getSessionId());
    }

    @Test
    public void shareOpensTheSystemShareSheetWithTheLink() throws Exception {
        launch();
        activity.share("Join me", "https://fenrilio.test/invite");
        UnityHost.settle();
        Intent send = nextStarted();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("https://fenrilio.test/invite", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void systemShareTypesAndTheirErrors() throws Exception {
        launch();
        // Type 1 shares shareUrl and type 4 shares description, each as EXTRA_TEXT.
        assertEquals("1", share("{\"type\":\"1\",\"shareUrl\":\"https://fenrilio.test\"}").getString("status"));
        assertEquals("https://fenrilio.test", nextStarted().getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("1", share("{\"type\":\"4\",\"description\":\"hello\"}").getString("status"));
        assertEquals("hello", nextStarted().getStringExtra(Intent.EXTRA_TEXT));

        // 2: a local image goes through the FileProvider
        File image = new File(activity.getFilesDir(), "image/local.png");
        image.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The share code gets a path relative to the process working directory: with working
        // directory /w and the image at /w/a/files/image/local.png, path is
        // "a/files/image/local.png".
        String path = Paths.get("").toAbsolutePath().relativize(image.toPath().toAbsolutePath()).toString();
        assertEquals("1", share("{\"type\":\"2\",\"shareUrl\":\"" + path + "\"}").getString("status"));
        // The file is exposed as a content URI naming image/local.png, not as a file path.
        assertEquals(Uri.parse("content://com.fenrilio.lineins.fileprovider/image/local.png"),
                nextStarted().getParcelableExtra(Intent.EXTRA_STREAM));

        // 5: a web image is downloaded to files/image/<md5>.png first
        assertEquals("1", share("{\"type\":\"5\",\"title\":\"T\",\"description\":\"look\",\"shareUrl\":\"http://127.0.0.1:18770"
                + ShareEndpoints.IMAGE + "\"}").getString("status"));
        // Type 5 wraps its SEND intent in a chooser, so text and stream are read from the inner
        // intent.
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent inner = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("look", inner.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(String.valueOf(inner.getParcelableExtra(Intent.EXTRA_STREAM))
                .startsWith("content://com.fenrilio.ltseashare.fileprovider/image/"));

        // Malformed JSON, type 3, and a type 2 path that does not exist are each expected to
        // answer status "2".
        JSONObject bad = share("{oops");
        assertEquals("2", bad.getString("status"));
        assertTrue(bad.getString("message").endsWith("share fail (-111)"));
        assertEquals("2", share("{\"type\":\"3\"}").getString("status"));
        assertEquals("2", share("{\"type\":\"2\",\"shareUrl\":\"nowhere.png\"}").getString("status"));
    }

    @Test
    public void followCommunityOpensFacebookOrDiscord() throws Exception {
        launch();
        // Before any matching package is installed, the request answers "2".
        assertEquals("2", bridge("CommunityPlugin", "followCommunity", "{\"communityName\":\"facebook\",\"communityParam\":\"fenrilio\"}").getString("status"));
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        facebook.versionCode = 4000000;
        shadowOf(activity.getPackageManager()).installPackage(facebook);
        assertEquals("1", bridge("CommunityPlugin", "followCommunity", "{\"communityName\":\"facebook\",\"communityParam\":\"fenrilio\"}").getString("status"));
        assertEquals("fb://facewebmodal/f?href=https://www.facebook.com/fenrilio", nextStarted().getDataString());
        // For discord, the web link is built from discordServer.
        assertEquals("1", bridge("CommunityPlugin", "followCommunity", "{\"communityName\":\"discord\",\"discordServer\":\"abc\"}").getString("status"));
        assertEquals("https://discord.gg/abc", nextStarted().getDataString());
    }

    @Test
    public void followCommunitySwitchedOffAnswers30() throws Exception {
        SdkServer.putConfig("game", "community", Collections.singletonMap("openSwitch", "0"));
        launch();
        // With community switched off before launch, the answer is status "30".
        assertEquals("30", bridge("CommunityPlugin", "followCommunity", "{\"communityName\":\"discord\"}").getString("status"));
    }

    @Test
    public void showStoreReviewOpensTheStorePage() throws Exception {
        launch();
        assertEquals("1", bridge("StorePlugin", "showStoreReview").getString("status"));
        Intent store = nextStarted();
        assertEquals("market://details?id=com.fenrilio", store.getDataString());
        assertEquals("com.android.vending", store.getPackage());
    }

    @Test
    public void translateTextAnswersTheServersTranslationOrTheMissingField() throws Exception {
        launch();
        JSONObject result = bridge("CloudTranslationPlugin", "translateText", "{\"targetLanguage\":\"fr\",\"userId\":\"1001\",\"content\":\"Hello\"}");
        assertEquals("1", result.getString("status"));
        // The server's answer prefixes the target language, so "Hello" to "fr" becomes "[fr]
        // Hello".
        assertEquals("[fr] Hello", result.getJSONObject("data").getString("content"));

        result = bridge("CloudTranslationPlugin", "translateText", "{\"targetLanguage\":\"fr\",\"userId\":\"1001\"}");
        // Without content, the request fails with message "fail[-102]".
        assertEquals("2", result.getString("status"));
        assertEquals("fail[-102]", result.getString("message"));
    }

    /** Asks for the camera, then answers the system's request with result. */
    private JSONObject requestCamera(int result) throws Exception {
        UnityPlayer.clearSentMessages();
        activity.executeSDKFuncAsync("onResult", "PermissionPlugin", new String[]{"requestOnePermission", Manifest.permission.CAMERA});
        UnityHost.settle();
        // An answer already present means no system request was made, as when the permission is
        // granted; otherwise the last request is answered with result.
        if (unity("onResult") == null) {
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{result});
            UnityHost.settle();
        }
        return new JSONObject(unity("onResult"));
    }

    @Test
    public void requestOnePermissionGrantedDeniedAndDeniedForGood() throws Exception {
        launch();
        // Denied with no rationale to show is expected as status "3", and a dialog explains the
        // need and offers Settings.
        JSONObject forGood = requestCamera(PackageManager.PERMISSION_DENIED);
        assertEquals("3", forGood.getString("status"));
        assertTrue(texts(dialog().getWindow().getDecorView()).contains("The camera permission is needed to take photos."));
        find(dialog().getWindow().getDecorView(), "Settings").performClick();
        // Settings opens this app's details screen.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, nextStarted().getAction());

        // With a rationale to show, the same denial is expected as status "2".
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        assertEquals("2", requestCamera(PackageManager.PERMISSION_DENIED).getString("status"));

        // Once granted, checkSelfPermission succeeds and requestCamera takes the already-answered
        // path.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertEquals("1", requestCamera(PackageManager.PERMISSION_GRANTED).getString("status"));
    }
}
