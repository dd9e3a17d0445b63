/*
 * Carries one visibility flag, fixed at construction and read only through isShow.
 */
package com.calbenor.android.entity.event;

public class MainMeTabPointEvent implements BaseEvent {

    boolean isShow;

    public MainMeTabPointEvent(boolean isShow) {
        this.isShow = isShow;
    }

    public boolean isShow() {
        return isShow;
    }
}
