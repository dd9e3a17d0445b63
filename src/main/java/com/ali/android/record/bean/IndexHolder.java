/*
 * Holds an int index fixed at construction; subclasses add fields.
 */
package com.ali.android.record.bean;

public class IndexHolder {

    private int index;

    public IndexHolder(int index) {
        this.index = index;
    }

}
