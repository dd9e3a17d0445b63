/*
 * Maps a Platform enum value to a new platform instance, so callers get a subclass without
 * reaching its package-private constructor.
 */
package com.calbenor.android.third;

import android.content.Context;

public class PlatformFactory {
    public enum Platform {
        FACEBOOK, TWITTER, GOOGLE, INSTAGRAM
    }

    /**
     * Each call makes a new instance. A null p makes the enum switch throw NullPointerException
     * before any case runs.
     */
    public static AbsThirdPlatform getPlatform(Platform p, Context context) {
        switch (p) {
            case FACEBOOK:
                return new FacebookPlatform(context);
            case TWITTER:
                return new TwitterPlatform(context);
            case GOOGLE:
                return new GooglePlatform(context);
            case INSTAGRAM:
                return new InstagramPlatform(context);
            default:
                throw new IllegalArgumentException("platform not supported!");
        }
    }
}
