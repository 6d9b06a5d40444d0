/*
 * Computes an HMAC-SHA1 over a UTF-8 string and returns it as 40 lower-case hex characters.
 */
package com.melleria.sdk.utils;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class HmacSignUtil {

    /**
     * HMAC-SHA1 签名，结果为十六进制文本
     */
    public static String HmacSHA1Encrypt(String content, String key) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(content.getBytes(StandardCharsets.UTF_8))) {
            // b & 0xff makes the byte unsigned, so each byte prints as exactly two hex digits; for
            // example, -1 becomes ff.
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
