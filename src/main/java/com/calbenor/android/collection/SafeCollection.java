/*
 * Base for list-backed collections of unique, non-null items, where add and remove each lock on
 * the items list.
 */
package com.calbenor.android.collection;

import java.util.ArrayList;

/**
 * 集合的线程安全模型：对 items 的增删均在同步块内完成，且不重复添加
 */
public abstract class SafeCollection<T>{

    /**
     * Subclasses that read or iterate items should hold the same lock that add and remove use.
     */
    protected final ArrayList<T> items = new ArrayList<>();

    public void add(T item){
        if(item == null)return;

        synchronized (items) {
            if(!items.contains(item)){
                items.add(item);
            }
        }
    }

    public void remove(T item) {
        if(item == null)return;

        synchronized (items) {
            // indexOf uses equals, so an equal but distinct object is also removed.
            int index = items.indexOf(item);
            if(index > -1){
                items.remove(index);
            }
        }
    }
}
