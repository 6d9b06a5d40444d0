// Stand-in for the SDK's backend (config files, and later login, pay, reports...): a local HTTP
// server on 127.0.0.1:18770, where every URL setting of the bundled config points. Each endpoint
// answers from what the request carries; every request is recorded for tests to read.
package com.fenrilio.host;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.melleria.base.utils.AesUtil;
import com.melleria.encrypt.MEncrypt;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class SdkServer {

    public static final String GAME = "fenrilio";
    public static final String CHANNEL = "google";

    /** The bundled config files the server's config starts from. */
    private static final String CONFIG_ASSETS = "src/main/assets/config/";

    private static int sPort = 18770;
    private static HttpServer sServer;

    private static final List<Request> sRequests = new ArrayList<>();

    /** Exact paths, and prefixes (keys ending in "/"), to their handlers. */
    private static final Map<String, Handler> sRoutes = new ConcurrentHashMap<>();

    /** Config file path under /Android/ (e.g. "common/common_config.json") to its current JSON. */
    private static final Map<String, JsonObject> sConfigs = new ConcurrentHashMap<>();

    /** Answers a request: the response body, or null for 404. */
    public interface Handler {
        String handle(Request request) throws Exception;
    }

    public static class Request {
        public final String method;
        public final String path;
        public final String body;

        Request(String method, String path, String body) {
            this.method = method;
            this.path = path;
            this.body = body;
        }

        @Override
        public String toString() {
            return method + " " + path + (body.isEmpty() ? "" : " " + body);
        }
    }

    static {
        sRoutes.put("/Android/", SdkServer::configFile);
        sRoutes.put("/language/", LanguageEndpoints::handle);
        sRoutes.putAll(PolicyEndpoints.routes());
        sRoutes.putAll(AccountEndpoints.routes());
        sRoutes.putAll(PayEndpoints.routes());
        sRoutes.putAll(TranslateEndpoints.routes());
        sRoutes.putAll(ShareEndpoints.routes());
        ReportEndpoints.addTo(sRoutes);
    }

    public static void setPort(int port) {
        sPort = port;
    }

    public static synchronized void start() throws IOException {
        if (sServer != null) return;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", sPort), 0);
        server.createContext("/", SdkServer::serve);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        sServer = server;
    }

    public static synchronized void stop() {
        if (sServer == null) return;
        sServer.stop(0);
        sServer = null;
    }

    /** Sets one top-level setting of a config file ("common", "game" or "channel"), for the next fetch. */
    public static synchronized void putConfig(String file, String key, Object value) {
        config(configPath(file)).add(key, new Gson().toJsonTree(value));
    }

    public static List<Request> requests() {
        synchronized (sRequests) {
            return new ArrayList<>(sRequests);
        }
    }

    public static void clearRequests() {
        synchronized (sRequests) {
            sRequests.clear();
        }
    }

    private static void serve(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Request request = new Request(exchange.getRequestMethod(), path, read(exchange.getRequestBody()));
            synchronized (sRequests) {
                sRequests.add(request);
            }
            Handler handler = sRoutes.get(path);
            String prefix = "";
            for (String key : sRoutes.keySet()) {
                if (key.endsWith("/") && path.startsWith(key) && key.length() > prefix.length()) prefix = key;
            }
            if (handler == null && !prefix.isEmpty()) handler = sRoutes.get(prefix);
            String answer = null;
            try {
                answer = handler == null ? null : handler.handle(request);
            } catch (Exception e) {
                e.printStackTrace();
            }
            byte[] bytes = (answer == null ? "" : answer).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(answer == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
            if (bytes.length > 0) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            }
        } finally {
            exchange.close();
        }
    }

    /** /Android/common/common_config.json, /Android/game/<game>/game_config.json, /Android/game/<game>/<channel>_config.json */
    private static synchronized String configFile(Request request) {
        String path = request.path.substring("/Android/".length());
        if (!path.endsWith("_config.json") || !new File(CONFIG_ASSETS + path).isFile()) return null;
        return AesUtil.encrypt(config(path).toString());
    }

    private static String configPath(String file) {
        switch (file) {
            case "common":
                return "common/common_config.json";
            case "game":
                return "game/" + GAME + "/game_config.json";
            case "channel":
                return "game/" + GAME + "/" + CHANNEL + "_config.json";
            default:
                throw new IllegalArgumentException("no config file " + file);
        }
    }

    /** The server's copy of a config file, starting as the decrypted bundled file. */
    private static JsonObject config(String path) {
        JsonObject config = sConfigs.get(path);
        if (config == null) {
            try {
                String text = new String(Files.readAllBytes(new File(CONFIG_ASSETS + path).toPath()), StandardCharsets.UTF_8);
                config = new Gson().fromJson(MEncrypt.EAesDecodeNative(text), JsonObject.class);
            } catch (IOException e) {
                throw new IllegalStateException("no bundled config " + path, e);
            }
            sConfigs.put(path, config);
        }
        return config;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString(StandardCharsets.UTF_8.name());
    }
}
