/*
 * Finds '#word' tags in text with regular expressions and reports each as a HashTag holding the
 * matched text and its start and end offsets; Java's \w covers only ASCII letters, digits and
 * underscore.
 */
package com.ali.android.record.helper;

import android.text.TextUtils;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HashTagParser {

    /**
     * Returns null for null or one-character text, otherwise a set that may be empty; in 'a #x1
     * #y' the matches are '#x1' at 2–5 and '#y' at 6–8.
     */
    public static Set<HashTag> findHashTags(String text){
        if (text == null || text.length() < 2){
            return null;
        }
        Pattern pattern = Pattern.compile("#\\w+");
        Matcher matcher = pattern.matcher(text);
        Set<HashTag> set = new HashSet<>();
        while (matcher.find()){
            int start = matcher.start();
            int end = matcher.end();
            String val = text.substring(start, end).trim();
            set.add(new HashTag(val, start, end));
        }

        return set;
    }

    /**
     *  try to find input "#xxxx" from rightmost: "abc #def #a" gives "#a"
     */
    public static HashTag findLastHashTag(String text) {
        if (!TextUtils.isEmpty(text)){
            Pattern pattern = Pattern.compile("#\\w*$");
            Matcher matcher = pattern.matcher(text);

            // The search starts at the last '#', and the pattern must reach the end of the text:
            // 'a #b c' gives null, and a trailing '#' alone gives '#'.
            int start0 = text.lastIndexOf("#");
            HashTag hashTag = null;
            if (start0 >= 0 && matcher.find(start0)){
                int start = matcher.start();
                int end = matcher.end();
                String val = text.substring(start, end).trim();
                hashTag = new HashTag(val, start, end);
            }
            return hashTag;
        }else {
            return null;
        }
    }

    /**
     * Returns everything after the last '#', spaces included, so 'a #b c' gives 'b c'; null when
     * the text is null or has no '#'.
     */
    public static String getLastHashTagText(String text){
        if (text != null) {
            int start0 = text.lastIndexOf("#");
            return start0 >= 0 ? text.substring(start0 + 1) : null;
        }
        return null;
    }

    public static class HashTag{
        public String value;
        public int start;
        public int end;

        public HashTag(String value, int start, int end) {
            this.value = value;
            this.start = start;
            this.end = end;
        }

        /**
         * When the other tag's value is non-null, equality is by value alone with offsets ignored;
         * otherwise it is identity.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj instanceof HashTag && ((HashTag) obj).value != null){
                return ((HashTag) obj).value.equals(value);
            }
            return super.equals(obj);
        }

        @Override
        public String toString() {
            return "[value:" + value + ", start:" + start + " , end:" + end + "]";
        }
    }
}
