/*
 * Static null-safe checks over text, collections, maps and object arrays. A null value always
 * counts as empty and as size 0.
 */
package com.calbenor.base.util;

import java.util.Collection;
import java.util.Map;

/**
 * Null-safe emptiness and size checks. empty and isEmpty are the same test under the two names the
 * callers use.
 */
public class FP {

    public static boolean empty(CharSequence text) {
        // Only the length is checked, so " " is not empty here.
        return text == null || text.length() == 0;
    }

    public static boolean empty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean empty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    public static boolean empty(Object[] array) {
        // An array holding only null elements still has a length, so it is not empty.
        return array == null || array.length == 0;
    }

    public static boolean isEmpty(CharSequence text) {
        return empty(text);
    }

    public static boolean isEmpty(Collection<?> collection) {
        return empty(collection);
    }

    public static boolean isEmpty(Map<?, ?> map) {
        return empty(map);
    }

    public static boolean isEmpty(Object[] array) {
        return empty(array);
    }

    /**
     * Unlike isEmpty, text made only of whitespace also counts as empty.
     */
    public static boolean isEmptyText(CharSequence text) {
        // trim removes only leading and trailing characters at or below the space character.
        return text == null || text.toString().trim().length() == 0;
    }

    public static int size(Collection<?> collection) {
        // Returns 0 for null, so callers can loop or compare without their own null check.
        return collection == null ? 0 : collection.size();
    }
}
