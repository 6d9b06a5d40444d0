/*
 * Runs the LocalizationPlugin flows against SdkServer with LanguageEndpoints routes. setUp starts
 * the server, clears the badPack flag and launches MainActivity. It then waits until the start's
 * language step has stored a last-time language code. Asynchronous bridge calls go through `call`,
 * and every wait goes through `await`, which idles the main looper and sleeps until a condition
 * holds or 15 seconds pass. tearDown stops the server and calls ProcessReset.forget, so each test
 * begins with a new start.
 */
package com.melleria.sdk.plug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.fenrilio.MainActivity;
import com.fenrilio.host.LanguageEndpoints;
import com.fenrilio.host.ProcessReset;
import com.fenrilio.host.SdkServer;
import com.melleria.MelleRiaSdk;
import com.melleria.base.utils.KVUtil;
import com.melleria.config.ConfigService;
import com.melleria.sdk.plug.utils.LocalLanguageUtil;
import com.melleria.sdk.utils.LanguageUtil;
import com.melleria.sdk.utils.SeaResUtil;
import com.pellarix.framework.base.GsonUtil;
import com.pellarix.framework.callback.OptCallBack;
import com.pellarix.framework.intercept.InterceptDepatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * Language packs: the start language (interceptor 3), switchLanguage against the stand-in server
 * (fetched, md5-checked, stored; an unknown code or a bad download keeps the old pack) and the
 * game's bridge calls. Each test starts the app, whose start loads the manifest default "en".
 */
@RunWith(RobolectricTestRunner.class)
public class SeaLocalizationTest {

    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // The server must be up before the activity starts, because the start downloads the
        // default language pack.
        SdkServer.start();
        // badPack is static, so a value left by an earlier test is reset here.
        LanguageEndpoints.badPack = false;
        // After setup, the wait that follows blocks until the language step has stored a code.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // the start's language step records the loaded code ("type") when it succeeds
        await(() -> !LanguageUtil.getLastTimeLanguageCode(activity).isEmpty());
    }

    @After
    public void tearDown() {
        SdkServer.stop();
        // Called after the server stops, so the next test's start does not reuse this test's
        // state.
        ProcessReset.forget();
    }

    @Test
    public void startLoadsManifestDefaultFromServer() {
        assertEquals("en", LocalLanguageUtil.getInstance().getCurrentLanguage());
        // Packs are stored under language/<code>/<version>/<code>_text.json; the server serves
        // version 1.
        assertTrue(new File(activity.getFilesDir(), "language/en/1/en_text.json").isFile());
        assertEquals("Cancel", SeaResUtil.getString("lt_other_common_cancel"));
    }

    @Test
    @Config(qualifiers = "fr-rFR")
    public void startSystemMeansDeviceLanguage() throws Exception {
        // An empty "type" means no earlier choice, so the game's default decides.
        tagsKV().putString("type", "");
        // "system" resolves to the device locale, which the @Config qualifier sets to fr-FR,
        // giving "fr".
        ConfigService.getService().getGameInfo().setDefaultLanguage("system");
        try {
            assertEquals("fr", runStartLanguageStep());
        } finally {
            // The GameInfo object is shared, so its default is restored even when the assert
            // fails.
            ConfigService.getService().getGameInfo().setDefaultLanguage("en");
        }
    }

    @Test
    public void startLanguageChosenLastTimeWins() throws Exception {
        // A stored earlier choice outranks the manifest default "en".
        tagsKV().putString("type", "fr");
        assertEquals("fr", runStartLanguageStep());
        assertEquals("Annuler", SeaResUtil.getString("lt_other_common_cancel"));
    }

    @Test
    public void switchLanguageFetchesChecksAndStoresThePack() throws Exception {
        activity.switchLanguage("fr");
        // Completion is detected by a log line under tag "yuandian" whose message contains
        // "data":"fr".
        await(() -> ShadowLog.getLogsForTag("yuandian").stream().anyMatch(l -> l.msg.contains("\"data\":\"fr\"")));
        assertEquals("fr", LocalLanguageUtil.getInstance().getCurrentLanguage());
        assertEquals("Annuler", SeaResUtil.getString("lt_other_common_cancel"));
        assertTrue(new File(activity.getFilesDir(), "language/fr/1/fr_text.json").isFile());
        assertEquals("fr", LanguageUtil.getLastTimeLanguageCode(activity));
    }

    @Test
    public void unknownCodeKeepsThePackAndFails() throws Exception {
        // Status "2" is the failure answer; the unknown code leaves the English pack active.
        assertEquals("2", call("switchLanguage", "xx").get("status"));
        assertEquals("en", LocalLanguageUtil.getInstance().getCurrentLanguage());
        assertEquals("Cancel", SeaResUtil.getString("lt_other_common_cancel"));
    }

    @Test
    public void badDownloadKeepsThePackAndFails() throws Exception {
        // With badPack set, the download fails its md5 check, and no fr file may be written.
        LanguageEndpoints.badPack = true;
        assertEquals("2", call("switchLanguage", "fr").get("status"));
        assertEquals("en", LocalLanguageUtil.getInstance().getCurrentLanguage());
        assertEquals("Cancel", SeaResUtil.getString("lt_other_common_cancel"));
        assertFalse(new File(activity.getFilesDir(), "language/fr/1/fr_text.json").exists());
    }

    @Test
    public void bridgeCalls() throws Exception {
        assertEquals("en", MelleRiaSdk.getService().executeSDKFuncSync("LocalizationPlugin", "getCurrentLanguage"));
        assertEquals("en", MelleRiaSdk.getService().executeSDKFuncSync("LocalizationPlugin", "getSystemLanguage"));
        assertEquals("OK", MelleRiaSdk.getService().executeSDKFuncSync("LocalizationPlugin", "getText", "lt_other_common_ok"));
        // The list comes back in the order the server lists the packs.
        assertEquals("[{code=en, name=English}, {code=fr, name=Français}]",
                String.valueOf(call("getLanguageCodeList").get("data")));
    }

    /**
     * Holds "type", the last-time language code, and one version string per language code.
     */
    private static KVUtil.KV tagsKV() {
        return KVUtil.getKVService().getCustomizeKV("localization_language_tags_file");
    }

    /** Runs the language step of the start (interceptor 3) of a new LocalizationPlugin; the current language after it. */
    private String runStartLanguageStep() throws Exception {
        // The chain's interceptors are snapshotted before the new plugin registers, so the
        // difference is the step it just added.
        InterceptDepatch chain = InterceptDepatch.intercept();
        Set<InterceptDepatch.InterceptItem> before = new HashSet<>(chain.interceptors);
        new SeaLocalization().initOnApplication(activity.getApplication());
        // get() throws NoSuchElementException if initOnApplication added no interceptor.
        InterceptDepatch.InterceptItem step = chain.interceptors.stream().filter(i -> !before.contains(i)).findFirst().get();
        // Removed from the chain so that it runs only through the direct call below.
        chain.interceptors.removeIf(i -> i == step);
        AtomicReference<Object> done = new AtomicReference<>();
        // Called directly with a null second argument; the callback stores the outcome that ends
        // the wait.
        step.interceptor.intercept(activity, null, callback(done));
        await(() -> done.get() != null);
        return LocalLanguageUtil.getInstance().getCurrentLanguage();
    }

    /** A LocalizationPlugin function called through the game's bridge; its JSON answer. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> call(String method, Object... args) throws Exception {
        AtomicReference<Object> result = new AtomicReference<>();
        // Bridge call by plugin name and method; the answer arrives through the callback.
        MelleRiaSdk.getService().executeSDKFuncAsync(callback(result), "LocalizationPlugin", method, args);
        await(() -> result.get() != null);
        // The answer is JSON text, parsed into a raw map, so numbers and nested lists come back as
        // Gson's default types.
        return GsonUtil.fromJson(String.valueOf(result.get()), Map.class);
    }

    private static OptCallBack<Object> callback(AtomicReference<Object> result) {
        return new OptCallBack<Object>() {
            @Override
            public void onComplete(Object data, Object... args) {
                result.set(data);
            }

            @Override
            public void onError(Throwable error) {
                // Errors are stored too, so await also ends when a call fails.
                result.set(error);
            }
        };
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // The deadline is 15 seconds from now; after that, assertTrue fails with "timed out".
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // idleFor advances the main looper clock by 20 ms and runs due tasks, and the sleep
            // gives background threads time to progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    @Test
    public void badDownloadOfANewerVersionKeepsTheOlderPack() throws Exception {
        // A good switch first installs fr version 1, which the failed update must keep.
        assertEquals("1", call("switchLanguage", "fr").get("status"));
        // The server's private static route map is read through reflection so one route can be
        // replaced.
        Map<String, SdkServer.Handler> routes = ReflectionHelpers.getStaticField(SdkServer.class, "sRoutes");
        // the server lists version 2 of every pack, whose download fails its md5 check
        routes.put("/language/languageConfig.json", request -> LanguageEndpoints.handle(request).replace("\"version\":\"1\"", "\"version\":\"2\""));
        // The version-2 download will now fail its md5 check.
        LanguageEndpoints.badPack = true;
        try {
            call("switchLanguage", "fr");
        } finally {
            // The original route is restored even if the call throws, so later tests see version 1
            // again.
            routes.remove("/language/languageConfig.json");
        }
        // The stored version for fr is still "1", and that pack's file and text remain in use.
        assertEquals("1", tagsKV().getString("fr", ""));
        assertTrue(new File(activity.getFilesDir(), "language/fr/1/fr_text.json").isFile());
        assertEquals("Annuler", SeaResUtil.getString("lt_other_common_cancel"));
    }
}
