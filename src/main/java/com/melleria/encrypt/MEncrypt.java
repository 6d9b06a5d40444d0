/*
 * Decrypts a config payload in one static call: the text is trimmed, Base64-decoded with NO_WRAP,
 * decrypted with AES/ECB/PKCS5Padding using the UTF-8 bytes of AesUtil.G1() as the key, and read
 * back as UTF-8.
 */
package com.melleria.encrypt;

import android.util.Base64;

import com.melleria.base.utils.AesUtil;
import com.pellarix.framework.log.MLog;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 配置文件解密：Base64 文本 -> AES/ECB/PKCS5Padding 解密（密钥 AesUtil.G1()）-> JSON 文本
 */
public class MEncrypt {

    /**
     * @return 解密后的文本，失败返回 null
     */
    public static String EAesDecodeNative(String text) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(AesUtil.G1().getBytes(StandardCharsets.UTF_8), "AES"));
            byte[] data = cipher.doFinal(Base64.decode(text.trim(), Base64.NO_WRAP));
            return new String(data, StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Any exception ends here and becomes null, including null input (from trim), bad
            // Base64, a rejected key or bad padding.
            MLog.e("MEncrypt_EAesDecodeNative:", e);
            return null;
        }
    }
}
