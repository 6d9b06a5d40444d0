/*
 * Encrypts UTF-8 text with AES/ECB/PKCS5Padding under the bytes of G1 and returns unwrapped
 * Base64. encrypt and the one-argument aesEncrypt both go through aesEncrypt(content, encode),
 * which differs only in URL-encoding the result.
 */
package com.melleria.base.utils;

import android.util.Base64;

import com.pellarix.framework.log.MLog;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/ECB/PKCS5Padding，密钥为 G1() 的 UTF-8 字节，结果为 Base64（不换行）
 */
public class AesUtil {

    private static final String KEY = "fenrilioSdkKey16";

    /**
     * SDK 的公共密钥（16 个字符）
     */
    public static String G1() {
        return KEY;
    }

    /**
     * 加密，返回 Base64 文本
     */
    public static String encrypt(String content) {
        return aesEncrypt(content, false);
    }

    /**
     * 加密，返回 URL 编码后的 Base64 文本
     */
    public static String aesEncrypt(String content) {
        return aesEncrypt(content, true);
    }

    /**
     * @param encode 是否对 Base64 结果再做 URL 编码（UTF-8）
     * @return 加密结果，失败返回 ""
     */
    public static String aesEncrypt(String content, boolean encode) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            // init accepts only 16, 24 or 32 key bytes; any other length throws, and the method
            // returns "".
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(G1().getBytes(StandardCharsets.UTF_8), "AES"));
            // Padding always adds 1 to 16 bytes: 5 bytes of text become one 16-byte block (24
            // Base64 characters), and 16 bytes become 32 (44 characters).
            String result = Base64.encodeToString(cipher.doFinal(content.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
            // URL encoding turns Base64's '+', '/' and '=' into %2B, %2F and %3D.
            return encode ? URLEncoder.encode(result, "UTF-8") : result;
        } catch (Exception e) {
            MLog.e("AesUtil_aesEncrypt:", e);
            return "";
        }
    }
}
