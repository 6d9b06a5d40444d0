// Stand-in for the SDK's cloud translation service (cloudTranslate.url): the body is the request JSON
// encrypted with AesUtil's AES; the answer is plain JSON, status 0 with the content it was given,
// marked with the target language ("[fr] Hello"), or status 1 when the body can't be read.
package com.fenrilio.host;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.melleria.encrypt.MEncrypt;

import java.util.HashMap;
import java.util.Map;

public class TranslateEndpoints {

    public static final String PATH = "/sdk/translate/text";

    /** Path to handler, for SdkServer's routes. */
    public static Map<String, SdkServer.Handler> routes() {
        Map<String, SdkServer.Handler> routes = new HashMap<>();
        routes.put(PATH, TranslateEndpoints::translate);
        return routes;
    }

    private static String translate(SdkServer.Request request) {
        JsonObject answer = new JsonObject();
        String json = MEncrypt.EAesDecodeNative(request.body.trim());
        JsonObject body = json == null ? null : new Gson().fromJson(json, JsonObject.class);
        if (body == null || !body.has("content") || !body.has("targetLanguage")) {
            answer.addProperty("status", "1");
            answer.addProperty("message", "bad request");
            return answer.toString();
        }
        String target = body.get("targetLanguage").getAsString();
        JsonObject data = new JsonObject();
        data.addProperty("targetLanguage", target);
        data.addProperty("content", "[" + target + "] " + body.get("content").getAsString());
        answer.addProperty("status", "0");
        answer.addProperty("message", "success");
        answer.add("data", data);
        return answer.toString();
    }
}
