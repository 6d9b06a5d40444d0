// Stand-in for a web image the game shares (share type 5): /share/image.bmp, a 1x1 BMP whose bytes
// are all below 0x80, so it passes SdkServer's text answers unchanged.
package com.fenrilio.host;

import java.util.HashMap;
import java.util.Map;

public class ShareEndpoints {

    public static final String IMAGE = "/share/image.bmp";

    /** Path to handler, for SdkServer's routes. */
    public static Map<String, SdkServer.Handler> routes() {
        Map<String, SdkServer.Handler> routes = new HashMap<>();
        routes.put(IMAGE, request -> bmp());
        return routes;
    }

    private static String bmp() {
        int[] bytes = {'B', 'M', 58, 0, 0, 0, 0, 0, 0, 0, 54, 0, 0, 0, // file header: size 58, pixels at 54
                40, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 1, 0, 24, 0, 0, 0, 0, 0, 4, 0, 0, 0, // 1x1, 24 bits
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0x40, 0x20, 0x10, 0}; // one pixel (BGR) and its padding
        StringBuilder text = new StringBuilder();
        for (int b : bytes) {
            text.append((char) b);
        }
        return text.toString();
    }
}
