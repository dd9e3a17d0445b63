/*
 * Holds one playable rendition of a video: its density, duration, size, bit rate and play URL, and
 * lets it travel through Android Parcels and Java serialization. The Parcel constructor reads
 * duration, size, bitRate and playUrl in the exact order writeToParcel writes them, so changing
 * one side without the other shifts every later read.
 */
package com.calbenor.android.base.basefragment.model.detail;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class VideoSourceInfo implements Parcelable, Serializable {
    public VideoDensity density;
    public long duration;
    public long size;
    public int bitRate;
    public String playUrl;

    public VideoSourceInfo() {
    }

    protected VideoSourceInfo(Parcel in) {
        duration = in.readLong();
        size = in.readLong();
        bitRate = in.readInt();
        playUrl = in.readString();
    }

    public static final Creator<VideoSourceInfo> CREATOR = new Creator<VideoSourceInfo>() {
        @Override
        public VideoSourceInfo createFromParcel(Parcel in) {
            return new VideoSourceInfo(in);
        }

        @Override
        public VideoSourceInfo[] newArray(int size) {
            return new VideoSourceInfo[size];
        }
    };

    @Override
    public int describeContents() {
        // Zero says the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeLong(duration);
        parcel.writeLong(size);
        parcel.writeInt(bitRate);
        parcel.writeString(playUrl);
    }
}
