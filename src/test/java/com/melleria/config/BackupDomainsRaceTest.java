/*
 * Checks HttpNetHelper's backup-domain race against a local ConfigFilesServer and a port with no
 * listener. `race` installs a BackupDomainsModel into the HttpNetHelper singleton. It then sends a
 * GET through supportBackupDomainsRequestForSdkConfig and blocks on a CompletableFuture that
 * either callback completes. The main-thread test waits through `onMain` instead, which drains
 * Robolectric's main looper, because a MAIN-mode callback only runs when that looper is idled.
 * Both tests reconfigure the same singleton, so each sets its own model before sending.
 */
package com.melleria.config;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.melleria.base.http.BackupDomainsModel;
import com.melleria.base.http.HttpNetHelper;
import com.pellarix.framework.http.Enum.HttpThreadMode;
import com.pellarix.framework.http.HttpManager;
import com.pellarix.framework.http.callback.StringCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * The sdkconfig request races the backup domains: the first domain that answers wins and the
 * request is re-sent there; when every domain fails the caller gets -500, on the main thread when
 * the request asks for it (the business race as well).
 */
@RunWith(RobolectricTestRunner.class)
public class BackupDomainsRaceTest {

    @Test
    public void winnerGetsTheRequestAgainAndAllFailingGivesMinus500() throws Exception {
        // Started before the try so that the finally block can always stop it.
        ConfigFilesServer live = new ConfigFilesServer();
        String dead;
        // Binding port 0 and closing the socket straight away yields a port that is free but has
        // no listener, so every connection to it is refused.
        try (ServerSocket s = new ServerSocket(0)) {
            dead = "http://127.0.0.1:" + s.getLocalPort();
        }
        try {
            // The server replaces "{hit}" with the request's number for that path, so the returned
            // body shows which request produced it.
            live.bodies.put("/Android/common/common_config.json", "hit {hit}");

            // The dead domain is listed first and fails; the live one answers the race probe as
            // hit 1, and the re-sent request is hit 2, so the caller sees "hit 2".
            assertEquals("hit 2", race("[\"" + dead + "\",\"" + live.domain() + "\"]"));
            assertEquals(2, live.hits("/Android/common/common_config.json"));

            // With only the refused domain there is no winner, and onError arrives with code -500.
            assertEquals("error -500", race("[\"" + dead + "\"]"));
        } finally {
            // Runs even when an assertion fails, so the server's port is not left bound.
            live.server.stop(0);
        }
    }

    private static String race(String domains) throws Exception {
        BackupDomainsModel model = new BackupDomainsModel();
        model.setSdkConfigBackupDomains(domains);
        HttpNetHelper.getInstance().setBackupDomains(model);
        CompletableFuture<String> result = new CompletableFuture<>();
        // The reserved .invalid host never resolves, so an answer can only come through a backup
        // domain; BACKGROUND mode keeps the callbacks off the main looper, which this method never
        // idles while it blocks.
        HttpManager.RequestBuilder request = HttpManager.getInstanse().httpRequest().get()
                .url("http://config.invalid:8443/Android/common/common_config.json")
                .httpThreadMode(HttpThreadMode.BACKGROUND);
        HttpNetHelper.getInstance().supportBackupDomainsRequestForSdkConfig(request, new StringCallback() {
            @Override
            public void onError(Throwable t, long code) {
                result.complete("error " + code);
            }

            @Override
            public void onResponse(String response, long time, double speed, double per) {
                result.complete(response);
            }
        });
        // Bounded at 20 seconds, so a race that never answers fails with a TimeoutException
        // instead of hanging the run.
        return result.get(20, TimeUnit.SECONDS);
    }

    @Test
    public void allFailingRacesAnswerOnTheMainThreadWhenAsked() throws Exception {
        String dead;
        try (ServerSocket s = new ServerSocket(0)) {
            dead = "http://127.0.0.1:" + s.getLocalPort();
        }
        BackupDomainsModel model = new BackupDomainsModel();
        model.setSdkConfigBackupDomains("[\"" + dead + "\"]");
        // The business list is set too, because the second half of this test races business
        // domains.
        model.setBusinessBackupDomains("[\"" + dead + "\"]");
        HttpNetHelper.getInstance().setBackupDomains(model);

        CompletableFuture<Thread> config = new CompletableFuture<>();
        // MAIN mode asks for the error to be delivered on the main looper's thread.
        HttpNetHelper.getInstance().supportBackupDomainsRequestForSdkConfig(HttpManager.getInstanse().httpRequest().get()
                .url(dead + "/Android/common/common_config.json").httpThreadMode(HttpThreadMode.MAIN), threadOf(config));
        assertEquals(Looper.getMainLooper().getThread(), onMain(config));

        CompletableFuture<Thread> business = new CompletableFuture<>();
        // The business race is driven with a POST, against the same refused port.
        HttpNetHelper.getInstance().supportBackupDomainsRequestForBusiness(HttpManager.getInstanse().httpRequest().post()
                .url(dead + "/login/guestLogin.do").httpThreadMode(HttpThreadMode.MAIN), threadOf(business));
        assertEquals(Looper.getMainLooper().getThread(), onMain(business));
    }

    /** The thread the error reaches the caller on. */
    private static StringCallback threadOf(CompletableFuture<Thread> thread) {
        // Only failure is expected here, so a response completes the future exceptionally, and the
        // later get throws.
        return new StringCallback() {
            @Override
            public void onError(Throwable t, long code) {
                thread.complete(Thread.currentThread());
            }

            @Override
            public void onResponse(String response, long time, double speed, double per) {
                thread.completeExceptionally(new AssertionError("answered " + response));
            }
        };
    }

    /** Waits on the main thread, letting its looper run. */
    private static <T> T onMain(CompletableFuture<T> result) throws Exception {
        // Up to 400 rounds of idle plus a 50 ms sleep, about 20 seconds; idling runs posted
        // callbacks on the main thread, which is the test thread itself.
        for (int i = 0; i < 400 && !result.isDone(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // If the future is still open, this throws a TimeoutException after 1 second; an
        // AssertionError from threadOf comes back wrapped in an ExecutionException.
        return result.get(1, TimeUnit.SECONDS);
    }
}
