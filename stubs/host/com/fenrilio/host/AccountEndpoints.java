// Stand-in for the SDK's account backend (guest, auto and Google login, channel bind, birth year,
// account deletion, the mainland check): accounts live in memory for the server's lifetime. A new
// guest gets a new account, a known one is found again by username and password; a Google id logs
// in to the account bound to it (a new one the first time); binding ties a Google id to the
// account asking. Answers carry every value as a JSON string, "message" as JSON text, as the SDK reads.
package com.fenrilio.host;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class AccountEndpoints {

    /** The Google ID token the sign-in stand-in gives is this prefix and the Google id. */
    private static final String ID_TOKEN_PREFIX = "idtoken.";

    private static final Gson GSON = new Gson();
    private static final AtomicInteger sNextId = new AtomicInteger(100001);
    private static final Map<String, Account> sBySid = new ConcurrentHashMap<>();
    private static final Map<String, Account> sByGoogleId = new ConcurrentHashMap<>();
    private static volatile String sForcedStatus;

    /** The login token of the account with this sid, or null (the pay stand-in checks order signs with it). */
    static String tokenOf(String sid) {
        Account account = sid == null ? null : sBySid.get(sid);
        return account == null ? null : account.token;
    }

    static class Account {
        String sid;
        String username;
        String userpwd;
        String token;
        String timestamp;
        String nickName = "";
        String bind = "";
        String channelType;
        String isGuest;
        String birth;
    }

    /** Path to handler, for SdkServer's routes. "/" is the mainland check (GET) and the cancel-deletion URL (POST). */
    public static Map<String, SdkServer.Handler> routes() {
        Map<String, SdkServer.Handler> routes = new HashMap<>();
        routes.put("/login/guestLogin.do", AccountEndpoints::guestLogin);
        routes.put("/login/sdk/check_login.do", AccountEndpoints::checkLogin);
        routes.put("/login/phoneLoginVerify/googleplayVerifySession.do", AccountEndpoints::googleVerify);
        routes.put("/login/checkChannelBindStatus.do", AccountEndpoints::checkBind);
        routes.put("/login/bindAccount.do", AccountEndpoints::bind);
        routes.put("/login/addBirth.do", AccountEndpoints::addBirth);
        routes.put("/", AccountEndpoints::root);
        return routes;
    }

    /**
     * The next login call (guest, auto or Google) answers with this status instead: "20024" expired
     * token, "10001" no such account, "11000" deletion in progress, "10003" banned, ...
     */
    public static void forceStatus(String status) {
        sForcedStatus = status;
    }

    /** Forgets every account and any forced status. */
    public static void reset() {
        sBySid.clear();
        sByGoogleId.clear();
        sForcedStatus = null;
    }

    private static String guestLogin(SdkServer.Request request) {
        String forced = takeForced();
        if (forced != null) return forcedAnswer(forced);
        Map<String, String> form = form(request.body);
        String username = form.get("username");
        Account account;
        if (blank(username)) {
            account = newAccount("1", "0");
        } else {
            account = null;
            for (Account known : sBySid.values()) {
                if (username.equals(known.username) && known.userpwd.equals(form.get("userpwd"))) account = known;
            }
            if (account == null) return answer("10001", "no such guest");
        }
        return answer("1", userJson(account));
    }

    private static String checkLogin(SdkServer.Request request) {
        String forced = takeForced();
        if (forced != null) return forcedAnswer(forced);
        Map<String, String> form = form(request.body);
        Account account = sBySid.get(String.valueOf(form.get("sid")));
        if (account == null) return answer("10001", "no such account");
        if (!account.token.equals(form.get("token"))) return answer("20024", "token expired");
        return answer("1", userJson(account));
    }

    private static String googleVerify(SdkServer.Request request) {
        String forced = takeForced();
        if (forced != null) return forcedAnswer(forced);
        Map<String, String> form = form(request.body);
        String token = String.valueOf(form.get("token"));
        if (!token.startsWith(ID_TOKEN_PREFIX)) return answer("10016", "bad google token");
        String googleId = token.substring(ID_TOKEN_PREFIX.length());
        Account account = sByGoogleId.get(googleId);
        if (account == null) {
            account = newAccount("0", "1");
            account.bind = "1";
            sByGoogleId.put(googleId, account);
        }
        return answer("1", userJson(account));
    }

    private static String checkBind(SdkServer.Request request) {
        Map<String, String> form = form(request.body);
        String bindStatus = sByGoogleId.containsKey(String.valueOf(form.get("cid"))) ? "1" : "0";
        return answer("1", "{\"bindStatus\":\"" + bindStatus + "\"}");
    }

    private static String bind(SdkServer.Request request) {
        Map<String, String> form = form(request.body);
        Account account = sBySid.get(String.valueOf(form.get("userId")));
        String googleId = form.get("cid");
        if (account == null || blank(googleId)) return answer("10001", "no such account");
        if (sByGoogleId.containsKey(googleId)) return answer("10002", "already bound");
        sByGoogleId.put(googleId, account);
        account.isGuest = "0";
        account.channelType = String.valueOf(form.get("channelType"));
        account.bind = account.bind.isEmpty() ? account.channelType : account.bind + "," + account.channelType;
        return answer("1", "bind success");
    }

    private static String addBirth(SdkServer.Request request) {
        Map<String, String> form = form(request.body);
        for (Account account : sBySid.values()) {
            if (account.username.equals(form.get("username"))) account.birth = form.get("birth");
        }
        return answer("1", "success");
    }

    /** GET: the mainland check (any answer means reachable); POST: cancel a deletion, status 0 = cancelled. */
    private static String root(SdkServer.Request request) {
        if (!"/".equals(request.path)) return null;
        if ("GET".equals(request.method)) return "ok";
        return "{\"status\":0,\"message\":\"deletion cancelled\"}";
    }

    private static synchronized Account newAccount(String isGuest, String channelType) {
        Account account = new Account();
        account.sid = String.valueOf(sNextId.getAndIncrement());
        account.username = "user" + account.sid;
        account.userpwd = "pwd" + account.sid;
        account.token = "token" + account.sid;
        account.timestamp = String.valueOf(System.currentTimeMillis());
        account.isGuest = isGuest;
        account.channelType = channelType;
        sBySid.put(account.sid, account);
        return account;
    }

    private static String userJson(Account account) {
        Map<String, String> user = new LinkedHashMap<>();
        user.put("sid", account.sid);
        user.put("userId", account.sid);
        user.put("username", account.username);
        user.put("userName", account.username);
        user.put("userpwd", account.userpwd);
        user.put("token", account.token);
        user.put("timestamp", account.timestamp);
        user.put("bind", account.bind);
        user.put("channelType", account.channelType);
        user.put("isGuest", account.isGuest);
        user.put("priority", "0");
        user.put("cmtBirth", account.birth == null ? "0" : "1");
        return GSON.toJson(user);
    }

    private static String takeForced() {
        String forced = sForcedStatus;
        sForcedStatus = null;
        return forced;
    }

    /** A forced status; 11000 carries the deletion's access key and time left (ms) in "data". */
    private static String forcedAnswer(String status) {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", status);
        answer.addProperty("message", "forced " + status);
        if ("11000".equals(status)) {
            answer.addProperty("data", "{\"loginAccess\":\"access" + sNextId.get() + "\",\"leftTime\":\"86400000\"}");
        }
        return answer.toString();
    }

    private static String answer(String status, String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", status);
        answer.addProperty("message", message);
        return answer.toString();
    }

    /** A form body (a=1&b=2, URL-encoded) or a JSON object body, as strings. */
    private static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        if (body == null || body.isEmpty()) return form;
        if (body.trim().startsWith("{")) {
            JsonObject json = GSON.fromJson(body, JsonObject.class);
            for (String key : json.keySet()) {
                form.put(key, json.get(key).isJsonPrimitive() ? json.get(key).getAsString() : json.get(key).toString());
            }
            return form;
        }
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) continue;
            form.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
        }
        return form;
    }

    private static String decode(String text) {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }

    private static boolean blank(String text) {
        return text == null || text.trim().isEmpty() || "null".equals(text);
    }
}
