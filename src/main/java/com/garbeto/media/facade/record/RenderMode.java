/*
 * Shooting modes stored by RenderCameraView and passed to DuetVideoRenderer.
 */
package com.garbeto.media.facade.record;

/**
 * 拍摄模式
 */
public enum RenderMode {
    MAIN,
    DUET,
    FOLLOW_SHOOT_MAIN_RECORD,
    FOLLOW_SHOOT_MAIN_PLAY
}
