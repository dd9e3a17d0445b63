/*
 * A callback pair marking when a gesture begins and when it ends.
 */
package com.ali.android.record.bean.bubble;

public interface GestureEventListener {
    void onStart();

    void onStop();
}
