// Stand-in for the SDK's report backends, all at the config's bare URL http://127.0.0.1:18770, so all
// POST "/": the Shushu data sink (a form with appid, client and data or data_list), the flying pay
// check and key-event send-back (JSON, signed with the game's secret keys), and the IP region
// lookup (JSON signed with the IP key). Each answers from what the request carries; the Shushu events
// received are kept for tests to read.
package com.fenrilio.host;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigInteger;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class ReportEndpoints {

    /** The secret keys of the bundled config (flyingPurchasePerf, flyingKeySendBack, IPResolution). */
    static final String PAY_PERF_KEY = "fenrilio-perf";
    static final String SEND_BACK_KEY = "fenrilio-sendback";
    static final String IP_KEY = "fenrilio-ip";

    private static final Gson GSON = new Gson();
    private static final List<JsonObject> sShushuEvents = new ArrayList<>();
    /** The next Shushu posts answered with an error code before the sink takes data again. */
    private static volatile int sShushuFailures;

    /** Path to handler, for SdkServer's routes. */
    public static Map<String, SdkServer.Handler> routes() {
        Map<String, SdkServer.Handler> routes = new HashMap<>();
        routes.put("/", ReportEndpoints::root);
        return routes;
    }

    /**
     * Adds the routes; where a path already has a handler (another area's "/"), this area's answers
     * first and the other answers what this one does not know (null).
     */
    public static void addTo(Map<String, SdkServer.Handler> routes) {
        for (Map.Entry<String, SdkServer.Handler> entry : routes().entrySet()) {
            SdkServer.Handler mine = entry.getValue();
            SdkServer.Handler other = routes.get(entry.getKey());
            routes.put(entry.getKey(), other == null ? mine : request -> {
                String answer = mine.handle(request);
                return answer != null ? answer : other.handle(request);
            });
        }
    }

    /** Every Shushu event taken so far, oldest first, each with the "appid" it came under. */
    public static List<JsonObject> shushuEvents() {
        synchronized (sShushuEvents) {
            return new ArrayList<>(sShushuEvents);
        }
    }

    /** The next count Shushu posts get an error code (the sink is down). */
    public static void failShushu(int count) {
        sShushuFailures = count;
    }

    public static void reset() {
        synchronized (sShushuEvents) {
            sShushuEvents.clear();
        }
        sShushuFailures = 0;
    }

    private static String root(SdkServer.Request request) throws Exception {
        if (!"/".equals(request.path) || !"POST".equals(request.method)) return null;
        String body = request.body.trim();
        if (!body.startsWith("{")) {
            Map<String, String> form = form(body);
            return form.containsKey("appid") ? shushu(form) : null;
        }
        JsonObject json = JsonParser.parseString(body).getAsJsonObject();
        if (json.has("originSign")) return ipRegion(json);
        if (json.has("extend")) return sendBack(json);
        if (json.has("price")) return payCheck(json);
        return null;
    }

    /** code 0 for an appid with one well-formed event (data) or a list of them (data_list); else an error code. */
    private static String shushu(Map<String, String> form) {
        if (sShushuFailures > 0) {
            sShushuFailures--;
            return "{\"code\":-1,\"msg\":\"unavailable\"}";
        }
        List<JsonObject> events = new ArrayList<>();
        try {
            if (form.get("data") != null) {
                events.add(JsonParser.parseString(form.get("data")).getAsJsonObject());
            } else if (form.get("data_list") != null) {
                for (JsonElement item : JsonParser.parseString(form.get("data_list")).getAsJsonArray()) {
                    events.add(item.getAsJsonObject());
                }
            }
        } catch (RuntimeException e) {
            return "{\"code\":2,\"msg\":\"data is not JSON\"}";
        }
        if (blank(form.get("appid")) || events.isEmpty()) return "{\"code\":1,\"msg\":\"appid and data or data_list needed\"}";
        for (JsonObject event : events) {
            if (!event.has("#type") || !event.has("#time") || !event.has("properties")) {
                return "{\"code\":3,\"msg\":\"#type, #time and properties needed\"}";
            }
        }
        synchronized (sShushuEvents) {
            for (JsonObject event : events) {
                event.addProperty("appid", form.get("appid"));
                sShushuEvents.add(event);
            }
        }
        return "{\"code\":0}";
    }

    /** The optimised pay event: the price sent, under an event of its currency; status 1 for a bad sign. */
    private static String payCheck(JsonObject json) throws Exception {
        if (!signed(json, PAY_PERF_KEY)) return "{\"status\":1,\"message\":\"sign error\"}";
        JsonObject event = new JsonObject();
        event.addProperty("eventName", "purchase_opt_" + str(json, "currency").toLowerCase());
        event.addProperty("isCallback", "1");
        event.addProperty("price", str(json, "price"));
        JsonArray data = new JsonArray();
        data.add(event);
        JsonObject answer = new JsonObject();
        answer.addProperty("status", 0);
        answer.add("data", data);
        return answer.toString();
    }

    /** One follow-up event to AppsFlyer and Firebase (channel 3) carrying the game's event (extend); status 1 for a bad sign. */
    private static String sendBack(JsonObject json) throws Exception {
        if (!signed(json, SEND_BACK_KEY)) return "{\"status\":1,\"message\":\"sign error\"}";
        JsonObject event = new JsonObject();
        event.addProperty("eventName", "key_event_sendback");
        event.addProperty("channel", 3);
        event.addProperty("value", str(json, "extend"));
        JsonArray list = new JsonArray();
        list.add(event);
        JsonObject data = new JsonObject();
        data.addProperty("isCallback", 1);
        data.addProperty("isNeedPolling", 0);
        data.add("list", list);
        JsonObject answer = new JsonObject();
        answer.addProperty("status", 0);
        answer.add("data", data);
        return answer.toString();
    }

    /**
     * The region of the caller: the server listens on 127.0.0.1 only, so every caller is the
     * loopback address. "70002" missing fields, "70003" a bad sign.
     */
    private static String ipRegion(JsonObject json) throws Exception {
        String time = str(json, "timeStamp");
        String game = str(json, "originSign");
        if (blank(time) || blank(game)) return "{\"status\":\"70002\",\"message\":\"\"}";
        String sign = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest((game + time + IP_KEY).getBytes(StandardCharsets.UTF_8))));
        if (!sign.equals(str(json, "sign"))) return "{\"status\":\"70003\",\"message\":\"\"}";
        Map<String, String> region = new HashMap<>();
        region.put("ip", "127.0.0.1");
        region.put("countryCode", "ZZ");
        region.put("country", "Loopback");
        Map<String, Object> answer = new HashMap<>();
        answer.put("status", "0");
        answer.put("message", "success");
        answer.put("data", region);
        return GSON.toJson(answer);
    }

    /** sign = lower hex HMAC-SHA1 of "gameCode=<g>&sid=<sid>" under key. */
    private static boolean signed(JsonObject json, String key) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        byte[] digest = mac.doFinal(("gameCode=" + str(json, "gameCode") + "&sid=" + str(json, "sid")).getBytes(StandardCharsets.UTF_8));
        return String.format("%040x", new BigInteger(1, digest)).equals(str(json, "sign"));
    }

    private static String str(JsonObject json, String key) {
        JsonElement value = json.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static Map<String, String> form(String body) throws Exception {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return form;
    }

    private static boolean blank(String text) {
        return text == null || text.trim().isEmpty();
    }
}
