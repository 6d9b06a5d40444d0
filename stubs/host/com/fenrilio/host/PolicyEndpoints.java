// Stand-in for the SDK's remote policy pages: <privacy.htmlUrl>/privacy and <privacy.htmlUrl>/agreement
// (the WebView adds ?lang=<code>), plain HTML naming the language asked for.
package com.fenrilio.host;

import java.util.HashMap;
import java.util.Map;

public class PolicyEndpoints {

    /** Path to handler, for SdkServer's routes. */
    public static Map<String, SdkServer.Handler> routes() {
        Map<String, SdkServer.Handler> routes = new HashMap<>();
        routes.put("/privacy", request -> page("Privacy Policy",
                "We collect the account, device and usage data needed to run the game and use it for nothing else."));
        routes.put("/agreement", request -> page("User Agreement",
                "By playing you agree to use the game and your account fairly."));
        return routes;
    }

    private static String page(String title, String text) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                + title + "</h1><p>(server copy)</p><p>" + text + "</p></body></html>";
    }
}
