/*
 * Contract for a sticker positioned at given times inside a container, with editing calls and a
 * string form written by toJsonString and read by initFromString.
 */
package com.garbeto.media.facade.effect;

public interface IMovingSticker {

    void setContainerSize(int width, int height);

    int start();
    void setStickPath(String packageName);
    void setPosition(long currentTime, int x, int y);
    void end(long currentTime);

    void delete(int currentTime);
    void undo();
    void updateStickPath(int oldPos, String newPackageName);
    void updateEndTime(int endPos, long newEndTime);
    void release();

    String toJsonString();
    void initFromString(String jsonstring);
}
