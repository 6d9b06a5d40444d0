/*
 * Builds request signatures by joining the given parameters in order, appending a key, and
 * returning the lowercased MD5 hex string from MD5Util. genSign puts a % after every parameter and
 * uses getMd5. The login, order and birth-date variants join parameters with no separator, log the
 * joined text before the key is added, and use md5Encode32, returning an empty string if any step
 * throws.
 */
package com.melleria.base.utils;

import com.pellarix.framework.log.MLog;

public class SignUtil {

    /**
     * For key k and params a, b the hashed text is a%b%k; with no params only the key is hashed.
     */
    public static String genSign(String key, String ...param) {
        StringBuilder sb = new StringBuilder();
        for(int i = 0; i < param.length; i++){
            sb.append(param[i]).append("%");
        }
        sb.append(key);
        return MD5Util.getMd5(sb.toString()).toLowerCase();
    }


    /**
     * 登录时授权接口拼接的加密参数
     * @param param
     */
    public static String getLoginAuthSign(String key,String... param){
        String sign = "";
        try {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < param.length; i++) {
                sb.append(param[i]);
            }
            // Logged before the key is appended, so the key itself does not appear in this log
            // line.
            MLog.d("授权接口签名参数加密前：" + sb);
            sb.append(key);
            //小写
            sign = MD5Util.md5Encode32(sb.toString()).toLowerCase();
        } catch (Exception e) {
            MLog.e(e);
        }
        return sign;
    }

    /**
     * 下单接口拼接的加密参数
     * @param param
     */
    public static String getOrderSign(String key,String... param){
        String sign = "";
        try {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < param.length; i++) {
                sb.append(param[i]);
            }
            MLog.d("下单接口签名参数加密前：" + sb);
            sb.append(key);
            //小写
            sign = MD5Util.md5Encode32(sb.toString()).toLowerCase();
        } catch (Exception e) {
            MLog.e(e);
        }
        return sign;
    }

    /**
     * 日本地区上报出生日期接口拼接的加密参数
     * @param key
     * @param param
     * @return
     */
    public static String getJapanAddBirthSign(String key,String... param){
        String sign = "";
        try {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < param.length; i++) {
                sb.append(param[i]);
            }
            MLog.d("出生日期上报签名参数加密前：" + sb);
            sb.append(key);
            //小写
            sign = MD5Util.md5Encode32(sb.toString()).toLowerCase();
        } catch (Exception e) {
            MLog.e(e);
        }
        return sign;

    }
}
