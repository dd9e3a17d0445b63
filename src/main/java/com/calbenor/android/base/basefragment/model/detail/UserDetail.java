/*
 * User summary with an id, a name, an icon and a followed flag, passable as a Parcelable or
 * through Java serialization. writeToParcel and the protected constructor mirror each other field
 * by field.
 */
package com.calbenor.android.base.basefragment.model.detail;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class UserDetail implements Parcelable, Serializable {
    private static final long serialVersionUID = 1579962844825371675L;
    public String uid;
    public String username;
    public String icon;
    public boolean followed;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.uid);
        dest.writeString(this.username);
        dest.writeString(this.icon);
        // followed goes out as one byte, 1 or 0, and any nonzero byte is read back as true. It is
        // written last and read last, so any new field must take the same slot on both sides.
        dest.writeByte(this.followed ? (byte) 1 : (byte) 0);
    }

    public UserDetail() {
    }

    protected UserDetail(Parcel in) {
        this.uid = in.readString();
        this.username = in.readString();
        this.icon = in.readString();
        this.followed = in.readByte() != 0;
    }

    public static final Creator<UserDetail> CREATOR = new Creator<UserDetail>() {
        @Override
        public UserDetail createFromParcel(Parcel source) {
            return new UserDetail(source);
        }

        @Override
        public UserDetail[] newArray(int size) {
            return new UserDetail[size];
        }
    };
}
