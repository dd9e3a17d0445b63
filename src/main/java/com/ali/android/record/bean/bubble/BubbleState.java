/*
 * Snapshot of a placed bubble: its transform (scale, rotation, x and y offset), the style id in
 * bubbleImg and its text. It can travel through a Parcel or through Java serialization. The Parcel
 * constructor reads fields in exactly the order writeToParcel writes them, so a new field must be
 * added at the same position in both.
 */
package com.ali.android.record.bean.bubble;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class BubbleState implements Parcelable, Serializable {
    public float scale = 1.f;
    public float rotate = 0;
    public float offsetx, offsety;
    /**
     * Holds the id of a BubbleItem, which is its iconRes; showBubble displays nothing if no style
     * has this id.
     */
    public int bubbleImg;
    public String bubbleName = "";
    public String bubbleText;


    public BubbleState() {
    }

    protected BubbleState(Parcel in) {
        scale = in.readFloat();
        rotate = in.readFloat();
        offsetx = in.readFloat();
        offsety = in.readFloat();
        bubbleImg = in.readInt();
        bubbleName = in.readString();
        bubbleText = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(scale);
        dest.writeFloat(rotate);
        dest.writeFloat(offsetx);
        dest.writeFloat(offsety);
        dest.writeInt(bubbleImg);
        dest.writeString(bubbleName);
        dest.writeString(bubbleText);
    }

    @Override
    public int describeContents() {
        return 0;
    }


    /**
     * Parcel unmarshalling looks up CREATOR to rebuild instances through the protected Parcel
     * constructor.
     */
    public static final Creator<BubbleState> CREATOR = new Creator<BubbleState>() {
        @Override
        public BubbleState createFromParcel(Parcel in) {
            return new BubbleState(in);
        }

        @Override
        public BubbleState[] newArray(int size) {
            return new BubbleState[size];
        }
    };
}
