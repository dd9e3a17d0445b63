/*
 * Cover image data for an item: a remote URL, a width and height, a first-frame URL and a local
 * URL, passable as a Parcelable or through Java serialization.
 */
package com.calbenor.android.base.basefragment.model.detail;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class ImageCoverDetail implements Parcelable, Serializable {
    private static final long serialVersionUID = -5464027719426776795L;
    public String url;
    public int width;
    public int height;
    public String firstFrameUrl;
    public String localUrl;

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order here is one string, two ints, then two strings, which is the exact order the
     * Parcel constructor reads. Changing one side alone shifts every later field.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.url);
        dest.writeInt(this.width);
        dest.writeInt(this.height);
        dest.writeString(this.firstFrameUrl);
        dest.writeString(this.localUrl);
    }

    public ImageCoverDetail() {
    }

    protected ImageCoverDetail(Parcel in) {
        this.url = in.readString();
        this.width = in.readInt();
        this.height = in.readInt();
        this.firstFrameUrl = in.readString();
        this.localUrl = in.readString();
    }

    public static final Creator<ImageCoverDetail> CREATOR = new Creator<ImageCoverDetail>() {
        @Override
        public ImageCoverDetail createFromParcel(Parcel source) {
            return new ImageCoverDetail(source);
        }

        @Override
        public ImageCoverDetail[] newArray(int size) {
            return new ImageCoverDetail[size];
        }
    };
}
