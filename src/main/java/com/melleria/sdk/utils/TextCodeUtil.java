package com.melleria.sdk.utils;

import com.melleria.base.utils.PreCheck;
import com.pellarix.framework.log.MLog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextCodeUtil {

    public static String decode(String text) {
        try{
            if(PreCheck.isAnyBlankOrNull(text)){
                return "";
            }
            Pattern pattern = Pattern.compile("\\\\u([0-9A-Fa-f]{4})");
            Matcher matcher = pattern.matcher(text);
            int index = 0;
            StringBuilder sb = new StringBuilder();
            while (matcher.find()) {
                sb.append(text, index, matcher.start());// 处理特殊字符前的字符（含emoji），不能遗漏
                // Each four-digit escape yields one UTF-16 unit, so a surrogate pair written as
                // two consecutive escapes is rebuilt by appending both halves in order.
                char[] chars = Character.toChars(Integer.parseInt(matcher.group(1), 16));
                sb.append(new String(chars));
                index = matcher.end();
            }
            sb.append(text.substring(index));// 剩余字符
            return sb.toString();
        }catch (Exception e){
            MLog.e(e);
        }
        return text;
    }
}
