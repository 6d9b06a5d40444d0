/*
 * Encrypts credential strings with AES and returns them as Base64. Both encryptMobileCookie
 * overloads join their parts with '|' and a millisecond timestamp, then pass the result to
 * encryptMsg.
 */
package com.melleria.sdk.utils;

import android.util.Base64;

import com.pellarix.framework.log.MLog;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 登录凭证（cookie/key）加密：AES/ECB/PKCS5Padding，密钥为 key 的 UTF-8 字节，结果为 Base64（不换行）
 */
public class CookieUtil {

    /**
     * 加密任意文本，失败返回 ""
     */
    public static String encryptMsg(String msg, String key) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            // The key's bytes are the AES key itself, so the key must be 16, 24 or 32 bytes in
            // UTF-8. Other lengths make init throw, and the result is "".
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
            // String.valueOf turns a null msg into the text "null" instead of failing.
            return Base64.encodeToString(cipher.doFinal(String.valueOf(msg).getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (Exception e) {
            MLog.e("CookieUtil_encryptMsg:", e);
            return "";
        }
    }

    /**
     * 移动端凭证："<value>|<当前毫秒>" 加密
     */
    public static String encryptMobileCookie(String value, String key) {
        return encryptMsg(value + "|" + System.currentTimeMillis(), key);
    }

    /**
     * 绑定凭证："<userName>|<渠道用户id>|<当前毫秒>" 加密
     */
    public static String encryptMobileCookie(String userName, String cid, String key) {
        return encryptMobileCookie(userName + "|" + cid, key);
    }
}
