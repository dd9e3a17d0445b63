/*
 * Formats counts into short localized strings, and tidies strings by stripping surrounding quotes
 * or replacing null with empty.
 */
package com.calbenor.android.base.util;

import android.content.res.Resources;
import android.text.TextUtils;

import com.calbenor.base.R;
import com.calbenor.base.app.AppHolder;

/**
 * 字符串工具
 */

public class StringUtils {

    /**
     * Format count(num of like, comment, play, pool, etc.) to K(1,000) or M(1,000,000).
     * 格式化观看和点赞的次数
     */
    public static String formatCount(int count) {
        if (count < 0) {
            count = 0;
        }
        try {
            if (count < 1000) {
                return count + "";
            } else if (count >= 1000 && count < 1000000) {
                // Digits beyond the first decimal are cut, not rounded: 1234 gives 1.2, 1999 gives
                // 1.9, and 1050 gives 1 with no decimal because the hundreds digit is 0.
                int thousand = count / 1000;
                int hundreds = count % 1000 / 100;
                Resources resources = AppHolder.getContext().getResources();
                return hundreds > 0 ? resources.getString(R.string.ugc_format_number_thousand,
                        thousand + "." + hundreds) : resources.getString(R.string.ugc_format_number_thousand, thousand + "");

            } else {
                // Same scheme for millions: 2,500,000 gives 2.5 and 3,040,000 gives 3, each passed
                // into the M string resource.
                int quotient = count / 1000000;
                int remainder = count % 1000000 / 100000;
                Resources resources = AppHolder.getContext().getResources();

                return remainder > 0 ? resources.getString(R.string.ugc_format_number_m,
                        quotient + "." + remainder) :
                        resources.getString(R.string.ugc_format_number_m, quotient + "");
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String stripQuotes(String target) {
        if (!TextUtils.isEmpty(target)) {
            int beginIndex = target.indexOf('\"');
            int endIndex = target.lastIndexOf('\"');
            // Keeps the text between the first and last double quote, so say "hi" now gives hi; a
            // string with fewer than two quotes is returned unchanged, as are null and empty.
            if (beginIndex > -1 && endIndex > beginIndex)
                return target.substring(beginIndex + 1, endIndex);
        }
        return target;
    }

    public static String nullToEmpty(String target) {
        return target == null ? "" : target;
    }
}
