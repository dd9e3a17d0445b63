/*
 * Describes an operation item: avatar and image URLs, a link, a like count, a numeric id, a type,
 * a banner position and a title. It can be filled by fastjson parsing, which the JSONField
 * annotation on id ties into. It also moves between components as a Parcelable through
 * writeToParcel, the protected constructor and CREATOR.
 */
package com.calbenor.android.base.basefragment.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

public class OperationDetail implements Parcelable, Serializable {
    public String avatarUrl;
    public String imageUrl;
    public String link;
    public int likeCount;
    /**
     * alternateNames lists extra JSON keys that fastjson accepts when filling this field during
     * parsing.
     */
    @JSONField(alternateNames = "id")
    public int id;
    public int type;
    public int bannerPosId;
    public String title;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The constructor reads these eight values in this exact order; add new fields to both
        // places together.
        dest.writeString(this.avatarUrl);
        dest.writeString(this.imageUrl);
        dest.writeString(this.link);
        dest.writeInt(this.likeCount);
        dest.writeInt(this.id);
        dest.writeInt(this.type);
        dest.writeInt(this.bannerPosId);
        dest.writeString(this.title);
    }

    public OperationDetail() {
    }

    /**
     * Strings and ints are read back in the sequence they were written, with four ints between the
     * third string and the last.
     */
    protected OperationDetail(Parcel in) {
        this.avatarUrl = in.readString();
        this.imageUrl = in.readString();
        this.link = in.readString();
        this.likeCount = in.readInt();
        this.id = in.readInt();
        this.type = in.readInt();
        this.bannerPosId = in.readInt();
        this.title = in.readString();
    }

    public static final Parcelable.Creator<OperationDetail> CREATOR = new Parcelable.Creator<OperationDetail>() {
        @Override
        public OperationDetail createFromParcel(Parcel source) {
            return new OperationDetail(source);
        }

        @Override
        public OperationDetail[] newArray(int size) {
            return new OperationDetail[size];
        }
    };
}
