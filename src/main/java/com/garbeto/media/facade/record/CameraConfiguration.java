/*
 * Holds immutable camera settings that CameraRecorder.setCameraConfiguration hands to
 * CameraHolder. Instances come only from the nested Builder, whose build copies each builder field
 * into the matching final field. createDefault yields front facing, portrait, BOTH focus, 1280x720
 * at 30 fps and an exposure ratio of 0.5. Only facing and focusMode have builder setters, so size,
 * frame rate, orientation and exposure always keep their defaults.
 */
package com.garbeto.media.facade.record;

import com.garbeto.media.annotation.GarbeToAPI;

@GarbeToAPI
public final class CameraConfiguration {
    public static final Facing DEFAULT_FACING = Facing.FRONT;
    public static final Orientation DEFAULT_ORIENTATION = Orientation.PORTRAIT;
    public static final FocusMode DEFAULT_FOCUS_MODE = FocusMode.BOTH;

    public final int width;
    public final int height;
    public final int frameRate;
    public final Facing facing;
    public final Orientation orientation;
    public final float exposureCompensationRatio;
    public final FocusMode focusMode;

    /**
     * Private, so Builder.build is the only way to get an instance.
     */
    private CameraConfiguration(Builder builder) {
        this.width = builder.width;
        this.height = builder.height;
        this.facing = builder.facing;
        this.frameRate = builder.frameRate;
        this.orientation = builder.orientation;
        this.focusMode = builder.focusMode;
        this.exposureCompensationRatio = builder.exposureCompensationRatio;
    }

    public static CameraConfiguration createDefault() {
        return new Builder().build();
    }

    public enum Facing {
        FRONT, BACK
    }

    public enum Orientation {
        LANDSCAPE, PORTRAIT
    }

    public enum FocusMode {
        AUTO, TOUCH, BOTH
    }

    public static class Builder {
        /**
         * The starting values here are what createDefault and any unset property end up with.
         */
        private Facing facing = DEFAULT_FACING;
        private Orientation orientation = DEFAULT_ORIENTATION;
        private FocusMode focusMode = DEFAULT_FOCUS_MODE;
        private int width = 1280;
        private int height = 720;
        private int frameRate = 30;
        private float exposureCompensationRatio = 0.5f;

        public Builder setFacing(Facing facing) {
            this.facing = facing;
            return this;
        }

        public Builder setFocusMode(FocusMode focusMode) {
            this.focusMode = focusMode;
            return this;
        }

        /**
         * Copies the current builder values, so calling a setter after build leaves earlier
         * instances unchanged and a builder can be reused.
         */
        public CameraConfiguration build() {
            return new CameraConfiguration(this);
        }
    }
}
