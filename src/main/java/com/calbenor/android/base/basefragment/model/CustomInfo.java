/*
 * Carries optional per-item extras (a local video path, a new flag, a hashtag type and id, a
 * liked-user id and a music id) that can be passed between Android components as a Parcelable or
 * through Java serialization. writeToParcel writes the fields in a fixed order, and the protected
 * constructor reads them back in that same order. CREATOR is the entry point the framework calls
 * to rebuild instances.
 */
package com.calbenor.android.base.basefragment.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class CustomInfo implements Parcelable, Serializable {
    private static final long serialVersionUID = -7534812412066278442L;
    public String videoLocalPath;
    public boolean isNew;
    public int hashTagType;
    public String hashTagId;
    public String likeUserId;
    public String musicId;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.videoLocalPath);
        // The boolean travels as one byte, 1 or 0, and the reader treats any nonzero byte as true.
        dest.writeByte(this.isNew ? (byte) 1 : (byte) 0);
        dest.writeInt(this.hashTagType);
        dest.writeString(this.hashTagId);
        dest.writeString(this.likeUserId);
        dest.writeString(this.musicId);
    }

    public CustomInfo() {
    }

    protected CustomInfo(Parcel in) {
        this.videoLocalPath = in.readString();
        this.isNew = in.readByte() != 0;
        this.hashTagType = in.readInt();
        this.hashTagId = in.readString();
        this.likeUserId = in.readString();
        this.musicId = in.readString();
    }

    public static final Creator<CustomInfo> CREATOR = new Creator<CustomInfo>() {
        @Override
        public CustomInfo createFromParcel(Parcel source) {
            return new CustomInfo(source);
        }

        @Override
        public CustomInfo[] newArray(int size) {
            return new CustomInfo[size];
        }
    };
}
