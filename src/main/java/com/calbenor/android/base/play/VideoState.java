/*
 * Maps the two privacy status strings a video record carries to enum constants and tests
 * MGVideoInfo records against them. Each test calls equals on the constant's string, so a null
 * status never throws and counts as neither private nor anybody.
 */
package com.calbenor.android.base.play;

public enum VideoState {
    STATUS_PRIVATE("private"),
    STATUS_ANYBODY("anybody");

    private String state;

    private VideoState(String state) {
        this.state = state;
    }

    public String getState() {
        return state;
    }

    /**
     * Returns the opposite of the given state: anybody for private, private otherwise.
     */
    public static VideoState fromState(String state) {
        if (STATUS_PRIVATE.state.equals(state)) {
            return STATUS_ANYBODY;
        }
        return STATUS_PRIVATE;
    }

    public static boolean isPrivateState(String status) {
        return STATUS_PRIVATE.state.equals(status);
    }

    public static boolean isPrivateVideo(MGVideoInfo videoInfo) {
        return videoInfo != null && STATUS_PRIVATE.state.equals(videoInfo.getPrivateStatus());
    }

    /**
     * A status that matches neither string makes both isPrivateVideo and isAnybodyVideo return
     * false.
     */
    public static boolean isAnybodyVideo(MGVideoInfo videoInfo) {
        return videoInfo != null && STATUS_ANYBODY.state.equals(videoInfo.getPrivateStatus());
    }
}
