/*
 * Hashes UTF-8 text with MD5 into lowercase hex; md5Encode32 and getMD5 just call getMd5.
 */
package com.melleria.base.utils;

import com.pellarix.framework.log.MLog;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * MD5：UTF-8 字节的摘要，32 位小写十六进制
 */
public class MD5Util {

    public static String getMd5(String content) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(content.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff makes the byte unsigned and %02x pads it: byte -1 gives "ff"
                // and byte 10 gives "0a", so 16 bytes always give 32 characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            // A null content reaches here through getBytes and yields "".
            MLog.e("MD5Util_getMd5:", e);
            return "";
        }
    }

    public static String md5Encode32(String content) {
        return getMd5(content);
    }

    public static String getMD5(String content) {
        return getMd5(content);
    }
}
