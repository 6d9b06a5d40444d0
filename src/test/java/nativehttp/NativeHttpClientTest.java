/*
 * Runs requests through HttpManager against an in-process HttpServer on a free loopback port,
 * mostly with the native engine bound in setUp. The handler records the method, URI, Content-Type
 * and body of each request into seen, answers "/file" with "file-content", "/missing" with 404 and
 * anything else with "ok " plus the method. Tests build requests with req, wait in send for
 * exactly one terminal callback, then check what the server got with assertSeen, which takes the
 * entries in arrival order. The last test rebinds HttpManager to the connection engine and checks
 * its JSON, upload and download handling.
 */
package nativehttp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Looper;

import com.pellarix.framework.http.Enum.HttpThreadMode;
import com.pellarix.framework.http.HttpManager;
import com.pellarix.framework.http.RequestParams;
import com.pellarix.framework.http.adapter.httpconnection.HttpConnectionAdapterFactory;
import com.pellarix.framework.http.adapter.mhttp.MHttpAdapterFactory;
import com.pellarix.framework.http.callback.Callback;
import com.sun.net.httpserver.HttpServer;

import http.HttpRequester;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The native engine through HttpManager with MHttpAdapterFactory bound, against a local server.
 * The plain Application keeps the SDK's start-up out of these tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NativeHttpClientTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private HttpServer server;
    private String base;
    /** method, uri, Content-Type, body of each request the server saw */
    private final BlockingQueue<String[]> seen = new LinkedBlockingQueue<>();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, read back into base after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // The request is recorded before any response is sent, so by the time a callback fires
            // its entry is already in seen.
            seen.add(new String[]{ex.getRequestMethod(), ex.getRequestURI().toString(),
                    ex.getRequestHeaders().getFirst("Content-Type"), body});
            String path = ex.getRequestURI().getPath();
            byte[] out = (path.equals("/file") ? "file-content" : "ok " + ex.getRequestMethod()).getBytes(StandardCharsets.UTF_8);
            // The length is the exact byte count, so the client reads a fixed-size body.
            ex.sendResponseHeaders(path.equals("/missing") ? 404 : 200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Bound again before each test, so a test that binds another engine does not carry it into
        // the next.
        HttpManager.getInstanse().constructBuilder().addHttpAdapterFactory(new MHttpAdapterFactory(true)).build();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void eachModeReachesTheServerAndEndsOnce() throws Exception {
        assertEquals("ok GET", send(req().get().url(base + "/get")).value);
        assertSeen("GET", "/get", null, "");

        // A form body is URL-encoded with space as "+": "1 2" arrives as "a=1+2".
        send(req().post().url(base + "/form").addParam("a", "1 2"));
        assertSeen("POST", "/form", "application/x-www-form-urlencoded; charset=UTF-8", "a=1+2");

        send(req().postJson().url(base + "/json").addJsonStr("{\"x\":1}"));
        assertSeen("POST", "/json", "application/json; charset=UTF-8", "{\"x\":1}");
        // postJson with params instead of a JSON string sends them as one JSON object.
        send(req().postJson().url(base + "/json").addParam("k", "v"));
        assertSeen("POST", "/json", "application/json; charset=UTF-8", "{\"k\":\"v\"}");
        assertEquals("ok PUT", send(req().mode("PUT").url(base + "/put").addJsonStr("[1]")).value);
        assertSeen("PUT", "/put", "application/json; charset=UTF-8", "[1]");

        // GET and DELETE go out with no Content-Type and an empty body.
        assertEquals("ok DELETE", send(req().delete().url(base + "/item")).value);
        assertSeen("DELETE", "/item", null, "");

        File upload = tmp.newFile("up.txt");
        Files.write(upload.toPath(), "file-data".getBytes(StandardCharsets.UTF_8));
        send(req().postFile().url(base + "/upload").addFile("f", upload).addParam("p", "q"));
        // The multipart body must hold the plain field p and the file part; the test expects the
        // file part under the name "file" with its file name, followed by the file's bytes.
        String[] multipart = seen.poll(5, TimeUnit.SECONDS);
        assertEquals("POST", multipart[0]);
        assertTrue(multipart[2].startsWith("multipart/form-data; boundary="));
        assertTrue(multipart[3].contains("name=\"p\"\r\n\r\nq\r\n"));
        assertTrue(multipart[3].contains("name=\"file\"; filename=\"up.txt\""));
        assertTrue(multipart[3].contains("\r\n\r\nfile-data\r\n"));

        // Neither folder level exists yet, so the download must create both; the answer is the
        // saved file as an absolute File, and progress ends at 100.
        File folder = new File(tmp.getRoot(), "new/dl");
        Result download = send(req().downloadFile().url(base + "/file").saveFilePath(folder.getPath()).setSaveFileName("d.txt"));
        assertEquals(new File(folder, "d.txt").getAbsoluteFile(), download.value);
        assertEquals("file-content", new String(Files.readAllBytes(((File) download.value).toPath()), StandardCharsets.UTF_8));
        assertEquals(100, download.lastProgress);
        assertSeen("GET", "/file", null, "");
    }

    @Test
    public void badStatusAndRefusedConnectionGoToOnError() throws Exception {
        // A 404 arrives through onError, with the status as the code.
        Result missing = send(req().get().url(base + "/missing"));
        assertTrue(missing.error);
        assertEquals(404, missing.code);

        int closedPort;
        // Binding and then closing a socket leaves a loopback port with nothing listening, so the
        // connection is refused and the code is negative.
        try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            closedPort = socket.getLocalPort();
        }
        Result refused = send(req().get().url("http://127.0.0.1:" + closedPort + "/x"));
        assertTrue(refused.error);
        assertTrue(refused.code < 0);
    }

    @Test
    public void threadModes() throws Exception {
        // MAIN: nothing arrives until the main looper runs, then on the main looper
        Result main = new Result();
        req().get().url(base + "/get").httpThreadMode(HttpThreadMode.MAIN).execute(main);
        // Waits until the server has the request, so the MAIN callback is pending on the looper
        // rather than still in flight.
        seen.poll(5, TimeUnit.SECONDS);
        // Up to 500 rounds of 10 ms, about 5 seconds, each idling the main looper until the
        // callback has counted down.
        for (int i = 0; i < 500 && main.done.getCount() > 0; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(0, main.done.getCount());
        assertSame(Looper.getMainLooper(), main.looper);

        // BACKGROUND: on the engine's worker thread
        assertNotSame(Thread.currentThread(), send(req().get().url(base + "/get")).thread);

        // Sync + BACKGROUND: done on the caller's thread before execute returns
        Result sync = new Result();
        req().get().url(base + "/get").Sync().httpThreadMode(HttpThreadMode.BACKGROUND).execute(sync);
        assertEquals(0, sync.done.getCount());
        assertSame(Thread.currentThread(), sync.thread);
    }

    private static HttpManager.RequestBuilder req() {
        return HttpManager.getInstanse().httpRequest();
    }

    /** BACKGROUND delivery; waits for the terminal callback and checks no second one follows. */
    private static Result send(HttpManager.RequestBuilder request) throws Exception {
        Result result = new Result();
        request.httpThreadMode(HttpThreadMode.BACKGROUND).execute(result);
        assertTrue(result.done.await(10, TimeUnit.SECONDS));
        // The short sleep gives a stray second callback time to arrive before terminal is checked.
        Thread.sleep(50);
        assertEquals(1, result.terminal.get());
        return result;
    }

    private void assertSeen(String method, String uri, String contentType, String body) throws Exception {
        // poll gives null after 5 seconds with no request, which fails the test at the array
        // access.
        String[] request = seen.poll(5, TimeUnit.SECONDS);
        assertEquals(method, request[0]);
        assertEquals(uri, request[1]);
        assertEquals(contentType, request[2]);
        assertEquals(body, request[3]);
    }

    /**
     * Both terminal callbacks go through end, which records value, code, thread and looper and
     * then releases done; terminal counts how many times a request ended.
     */
    private static class Result extends Callback<Object> {
        final CountDownLatch done = new CountDownLatch(1);
        final AtomicInteger terminal = new AtomicInteger();
        volatile Object value;
        volatile boolean error;
        volatile long code;
        /**
         * Stays -1 until onProgress is first called.
         */
        volatile int lastProgress = -1;
        volatile Thread thread;
        volatile Looper looper;

        @Override
        public void onError(Throwable t, long code) {
            // Written before end releases the latch, so a test woken by done sees it.
            error = true;
            end(t, code);
        }

        @Override
        public void onResponse(Object response, long code, double connectMs, double totalMs) {
            end(response, code);
        }

        @Override
        public void onProgress(int percent, long size, boolean completed) {
            lastProgress = percent;
        }

        private void end(Object value, long code) {
            this.value = value;
            this.code = code;
            thread = Thread.currentThread();
            looper = Looper.myLooper();
            terminal.incrementAndGet();
            done.countDown();
        }
    }

    @Test
    public void connectionEngineSendsJsonWithoutHeadersUploadsTheFileAsIsAndEndsADownloadOnce() throws Exception {
        // This binding lasts for this test only, since setUp binds the native engine again.
        HttpManager.getInstanse().constructBuilder().addHttpAdapterFactory(new HttpConnectionAdapterFactory()).build();
        RequestParams params = new RequestParams();
        params.setUrl(base + "/json");
        params.setThreadMode(HttpThreadMode.BACKGROUND);
        params.getParams().put("k", "v");
        // With headers null the JSON still goes out, with Content-Type "application/json" and no
        // charset.
        params.headers = null;
        Result json = new Result();
        HttpRequester.getInstance().postJson(params, json);
        assertTrue(json.done.await(10, TimeUnit.SECONDS));
        assertEquals("ok POST", json.value);
        assertSeen("POST", "/json", "application/json", "{\"k\":\"v\"}");

        File upload = tmp.newFile("up.txt");
        Files.write(upload.toPath(), "file-data".getBytes(StandardCharsets.UTF_8));
        send(req().postFile().url(base + "/upload").addFile("f", upload));
        String[] multipart = seen.poll(5, TimeUnit.SECONDS);
        // The boundary is the text after "boundary=", nine characters: for "multipart/form-data;
        // boundary=XYZ" it is "XYZ", and the body must end with the file bytes, then "--XYZ--" and
        // CRLF.
        String boundary = multipart[2].substring(multipart[2].indexOf("boundary=") + 9);
        assertTrue(multipart[3].endsWith("\r\n\r\nfile-data\r\n--" + boundary + "--\r\n"));

        File folder = new File(tmp.getRoot(), "dl");
        Result download = send(req().downloadFile().url(base + "/file").saveFilePath(folder.getPath()).setSaveFileName("d.txt"));
        assertEquals(new File(folder, "d.txt"), download.value);
        assertEquals("file-content", new String(Files.readAllBytes(((File) download.value).toPath()), StandardCharsets.UTF_8));
    }
}
