/*
 * Parcelable holder for two effect flags and a start and end index, where -1 marks an unset index;
 * hasStartIndex and hasEndIndex test against that sentinel.
 */
package com.ali.android.record.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class VideoEffectInfo implements Parcelable {
    public boolean mirrored;
    public boolean reversedEffect;
    public int startIndex = -1;
    public int endIndex = -1;

    public boolean hasStartIndex() {
        return startIndex != -1;
    }

    public boolean hasEndIndex() {
        return endIndex != -1;
    }

    public VideoEffectInfo() {
    }

    /**
     * Reads the two flag bytes and then the two ints, in exactly the order writeToParcel writes
     * them; changing one side alone would corrupt the other values.
     */
    protected VideoEffectInfo(Parcel in) {
        mirrored = in.readByte() != 0;
        reversedEffect = in.readByte() != 0;
        startIndex = in.readInt();
        endIndex = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (mirrored ? 1 : 0));
        dest.writeByte((byte) (reversedEffect ? 1 : 0));
        dest.writeInt(startIndex);
        dest.writeInt(endIndex);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<VideoEffectInfo> CREATOR = new Creator<VideoEffectInfo>() {
        @Override
        public VideoEffectInfo createFromParcel(Parcel in) {
            return new VideoEffectInfo(in);
        }

        @Override
        public VideoEffectInfo[] newArray(int size) {
            return new VideoEffectInfo[size];
        }
    };
}
