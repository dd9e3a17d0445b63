/*
 * Checks whether a string is all digits and parses integers with a fallback value.
 */
package com.uc.falcon.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {

    public static boolean isNumeric(String str) {
        // The * lets the empty string match, and no sign is allowed: "" is numeric but "-5" is
        // not.
        Pattern pattern = Pattern.compile("[0-9]*");
        Matcher isNum = pattern.matcher(str);
        if (isNum.matches()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 安全的转换字符串为整型，如果输入的字符串为空或不是有效的数字字符串，
     * 则该方法返回一个默认值，否则返回转换后的值。
     *
     * @param strValue 字符串值
     * @param df       默认值
     */
    public static int parseIntOrDefault(String strValue, int df) {
        if (strValue != null && isNumeric(strValue)) {
            try {
                // Inputs that pass the digit check can still fail here, e.g. "" or "99999999999",
                // and both return the default; "-5" never gets this far and also returns the
                // default.
                return Integer.parseInt(strValue);
            } catch (NumberFormatException e) {
                // empty or out of int range
                return df;
            }
        }
        return df;
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

}
