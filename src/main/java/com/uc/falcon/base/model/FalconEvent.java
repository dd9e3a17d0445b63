/*
 * Carries a DetectResult together with a draw type and previous and current scene ints.
 */
package com.uc.falcon.base.model;

public class FalconEvent {

    public DetectResult detectResult;
    public int drawType;
    public int lastScene;
    public int currentScene;
}
