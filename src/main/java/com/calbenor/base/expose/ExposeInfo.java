/*
 * Holds one item's exposure state, which ExposeTracker reads and writes: its position, a
 * visible-since timestamp, the visible, exposed and resource-loaded flags, and a callback fired on
 * exposure. It can be written to a Parcel and rebuilt from one, and the parcel carries every field
 * except the listener.
 */
package com.calbenor.base.expose;

import android.os.Parcel;
import android.os.Parcelable;

public class ExposeInfo implements Parcelable {

    public int position;

    /**
     * Holds the SystemClock.elapsedRealtime value from when the view first met the visible ratio;
     * 0 means the view is not being timed.
     */
    public long visiableTs;

    public boolean isVisible;

    public boolean isExposed;

    /**
     * The owner must set this to true before the tracker will mark the item exposed, however long
     * the view has been visible.
     */
    public boolean isResLoaded;

    public ExposeListener exposeListener;

    public interface ExposeListener {
        void onExpose();
    }

    public void setExposeListener(ExposeListener exposeListener) {
        this.exposeListener = exposeListener;
    }

    public void setExposed(boolean exposed) {
        this.isExposed = exposed;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setResLoaded(boolean resLoaded) {
        this.isResLoaded = resLoaded;
    }

    public void setVisiableTs(long visiableTs) {
        this.visiableTs = visiableTs;
    }

    public void setVisible(boolean visible) {
        this.isVisible = visible;
    }

    public int getPosition() {
        return position;
    }

    public long getVisiableTs() {
        return visiableTs;
    }

    public boolean isResLoaded() {
        return isResLoaded;
    }

    public boolean isVisible() {
        return isVisible;
    }

    public boolean isExposed() {
        return isExposed;
    }

    public ExposeListener getExposeListener() {
        return exposeListener;
    }

    /**
     * Two infos are equal when both visiableTs and position match, so two untimed items at
     * position 3 (both timestamps 0) compare equal. Any other object falls back to identity.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof ExposeInfo) {
            final ExposeInfo oInfo = (ExposeInfo) o;
            return oInfo.visiableTs == visiableTs
                    && oInfo.position == position;
        }
        return super.equals(o);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte(this.isVisible ? (byte) 1 : (byte) 0);
        dest.writeLong(this.visiableTs);
        dest.writeByte(this.isExposed ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isResLoaded ? (byte) 1 : (byte) 0);
        dest.writeInt(this.position);
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them, so the two methods must
     * change together.
     */
    protected ExposeInfo(Parcel in) {
        this.isVisible = in.readByte() != 0;
        this.visiableTs = in.readLong();
        this.isExposed = in.readByte() != 0;
        this.isResLoaded = in.readByte() != 0;
        this.position = in.readInt();
    }

    public ExposeInfo() {
    }

    public static final Creator<ExposeInfo> CREATOR = new Creator() {
        @Override
        public Object createFromParcel(Parcel source) {
            return (new ExposeInfo(source));
        }

        @Override
        public Object[] newArray(int size) {
            return (new ExposeInfo[size]);
        }
    };


}
