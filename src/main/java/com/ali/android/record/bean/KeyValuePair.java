/*
 * Plain mutable pair of two strings, both null until assigned.
 */
package com.ali.android.record.bean;

/**
 * 键值对
 */

public class KeyValuePair {
    public String key;
    public String value;
}
