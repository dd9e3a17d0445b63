/*
 * Maps a share's type to one of four short-link types and holds the shortened URL returned for it.
 */
package com.calbenor.android.entity.share;

import android.support.annotation.IntDef;
import android.support.annotation.NonNull;

import com.calbenor.android.manager.share.ShareContent;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class ShortLink {

    private static final int VIDEO = 1;
    private static final int HASH_TAG = 2;
    private static final int MUSIC = 3;

    public static final int USER = 4;

    /**
     * Only the listed share types get their own kind; every other type falls back to VIDEO, so the
     * result is always one of the four Type values.
     */
    @Type
    public static int getShortLinkTypeByShareInfo(@NonNull ShareContent shareInfoEntity) {
        switch (shareInfoEntity.getShareType()) {
            case HASH_TAG:
                return HASH_TAG;
            case MUSIC_TAG:
                return MUSIC;
            case USER:
                return USER;
            case UGC_VIDEO:
                return VIDEO;
            default:
                return VIDEO;
        }
    }

    public String shortURL;

    /**
     * Source-only IntDef lets lint flag any int outside these four where Type is expected; it has
     * no effect at run time.
     */
    @IntDef({VIDEO, HASH_TAG, MUSIC, USER})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Type {

    }
}
