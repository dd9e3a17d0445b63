/*
 * A Parcelable form of a paster's placement, timing and animation frames that can travel between
 * screens. It is filled by DynamicImage.fillDescriptor plus uri.
 */
package com.ali.android.record.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Where and when a paster shows. Sizes and positions are given against a 640-pixel reference
 * edge; times are in milliseconds.
 */
public class PasterDescriptor implements Parcelable {

    /**
     * The folder of the paster, the one its pictures and config are read from.
     */
    public String uri;
    public String name;
    public float x;
    public float y;
    public float width;
    public float height;
    public float rotation;
    public long start;
    public long end;
    public long duration;
    /**
     * Carried unchanged from the paster's config.
     */
    public int kernelFrame;
    public List<Frame> frameArry;
    public List<FrameTime> timeArry;

    public PasterDescriptor() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; adding or moving a field
     * means changing both methods.
     */
    protected PasterDescriptor(Parcel in) {
        uri = in.readString();
        name = in.readString();
        x = in.readFloat();
        y = in.readFloat();
        width = in.readFloat();
        height = in.readFloat();
        rotation = in.readFloat();
        start = in.readLong();
        end = in.readLong();
        duration = in.readLong();
        kernelFrame = in.readInt();
        // A list written as null is read back as null, so a descriptor without frames survives the
        // round trip.
        frameArry = in.readArrayList(Frame.class.getClassLoader());
        timeArry = in.readArrayList(FrameTime.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(name);
        dest.writeFloat(x);
        dest.writeFloat(y);
        dest.writeFloat(width);
        dest.writeFloat(height);
        dest.writeFloat(rotation);
        dest.writeLong(start);
        dest.writeLong(end);
        dest.writeLong(duration);
        // kernelFrame must stay between duration and the lists, mirroring the read side.
        dest.writeInt(kernelFrame);
        // Frames are Serializable, so writeList stores each as a serialized value.
        dest.writeList(frameArry == null ? null : new ArrayList<>(frameArry));
        dest.writeList(timeArry == null ? null : new ArrayList<>(timeArry));
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no special contents.
        return 0;
    }

    /**
     * Parcelable needs this static field to rebuild descriptors from a Parcel.
     */
    public static final Creator<PasterDescriptor> CREATOR = new Creator<PasterDescriptor>() {
        @Override
        public PasterDescriptor createFromParcel(Parcel source) {
            return new PasterDescriptor(source);
        }

        @Override
        public PasterDescriptor[] newArray(int size) {
            return new PasterDescriptor[size];
        }
    };
}
