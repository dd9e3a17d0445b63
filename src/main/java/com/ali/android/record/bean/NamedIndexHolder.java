/*
 * Adds a public, mutable name to the index from IndexHolder.
 */
package com.ali.android.record.bean;

public class NamedIndexHolder extends IndexHolder {
    public String name;

    public NamedIndexHolder(int index) {
        super(index);
    }
}
