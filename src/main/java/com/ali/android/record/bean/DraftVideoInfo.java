/*
 * Carries the data of one video draft: file paths, filter and effect choices, the background-music
 * range and volumes, pasters, location, tags and upload data. It moves between components either
 * as a Parcel or through Java serialization. A Parcel has no field names, so the Parcel
 * constructor and writeToParcel must handle the same fields in the same order and with the same
 * types. copyFrom overwrites a draft from another one, and isFileSaved checks the saved flag
 * against the file on disk.
 */
package com.ali.android.record.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.io.Serializable;
import java.util.List;

public class DraftVideoInfo implements Parcelable, Serializable {

    /**
     * Kept fixed so that drafts written by Java serialization stay readable while field changes
     * remain compatible.
     */
    private static final long serialVersionUID = -4582886408319442512L;
    /**
     * Rebuilds drafts through the protected Parcel constructor; newArray only allocates an array
     * of nulls for the platform to fill.
     */
    public static final Parcelable.Creator<DraftVideoInfo> CREATOR = new Parcelable.Creator<DraftVideoInfo>() {
        @Override
        public DraftVideoInfo createFromParcel(Parcel source) {
            return new DraftVideoInfo(source);
        }

        @Override
        public DraftVideoInfo[] newArray(int size) {
            return new DraftVideoInfo[size];
        }
    };
    /**
     * Both volumes start at 1 for a new draft; the Parcel constructor and copyFrom replace them
     * with the source values.
     */
    public float audioVolume = 1;
    public float musicVolume = 1;
    public boolean fileSaved = false;
    public int id;
    public String title;
    public String topicTitle;
    public String path;
    public long imageTime;
    public int filterIndex;
    public int effectType;
    /**
     * Both effect points start at -1 for a new draft and are replaced by whatever a Parcel or
     * copyFrom supplies.
     */
    public int repeatEffectPoint = -1;
    public int slowEffectPoint = -1;
    public boolean recordWithMusic;
    public String musicPath;
    public long musicStartTime;
    public long musicEndTime;
    public int musicTab;
    public String musicTitle;
    public List<PasterDescriptor> pasters;
    public long createTime;
    public String source;
    public String imagePath;
    public String longitude;
    public String latitude;
    public float speed;
    public long duration;
    public String aacFilePath;
    public String musicThumbnail;
    public int bgMusicId;
    public String bgMusicTitle;
    public int uploadId;
    public String[] tags;
    public String tempPasterPath;
    public String tempPasterName;
    public int tempPasterPosition;
    public String musicFrom;
    //是不是自定义封面
    public boolean selfCoverImage = false;

    public DraftVideoInfo() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Adding a field needs a read and
     * a write at matching positions, or every later field is read from the wrong bytes. Booleans
     * travel as one byte, and any nonzero byte reads as true.
     */
    protected DraftVideoInfo(Parcel in) {
        this.id = in.readInt();
        this.title = in.readString();
        this.topicTitle = in.readString();
        this.path = in.readString();
        this.imageTime = in.readLong();
        this.filterIndex = in.readInt();
        this.effectType = in.readInt();
        this.repeatEffectPoint = in.readInt();
        this.slowEffectPoint = in.readInt();
        this.musicPath = in.readString();
        this.audioVolume = in.readFloat();
        this.musicVolume = in.readFloat();
        this.musicStartTime = in.readLong();
        this.musicEndTime = in.readLong();
        this.musicThumbnail = in.readString();
        this.musicTitle = in.readString();
        this.musicTab = in.readInt();
        // Each paster is rebuilt through PasterDescriptor.CREATOR; a list written as null by
        // writeTypedList reads back as null, not as an empty list.
        this.pasters = in.createTypedArrayList(PasterDescriptor.CREATOR);
        this.fileSaved = in.readByte() != 0;
        this.source = in.readString();
        this.recordWithMusic = in.readByte() != 0;
        this.createTime = in.readLong();
        this.imagePath = in.readString();
        this.longitude = in.readString();
        this.latitude = in.readString();
        this.bgMusicId = in.readInt();
        this.bgMusicTitle = in.readString();
        this.selfCoverImage = in.readByte() != 0;
        this.duration = in.readLong();
        this.speed = in.readFloat();
        this.aacFilePath = in.readString();
        this.uploadId = in.readInt();
        // A tags array written as null reads back as null.
        this.tags = in.createStringArray();
        this.tempPasterPath = in.readString();
        this.tempPasterName = in.readString();
        this.tempPasterPosition = in.readInt();
        this.musicFrom = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order here is the format the Parcel constructor expects, so the two must change
     * together; flags is not used.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.title);
        dest.writeString(this.topicTitle);
        dest.writeString(this.path);
        dest.writeLong(this.imageTime);
        dest.writeInt(this.filterIndex);
        dest.writeInt(this.effectType);
        dest.writeInt(this.repeatEffectPoint);
        dest.writeInt(this.slowEffectPoint);
        dest.writeString(this.musicPath);
        dest.writeFloat(this.audioVolume);
        dest.writeFloat(this.musicVolume);
        dest.writeLong(this.musicStartTime);
        dest.writeLong(this.musicEndTime);
        dest.writeString(this.musicThumbnail);
        dest.writeString(this.musicTitle);
        dest.writeInt(this.musicTab);
        dest.writeTypedList(this.pasters);
        dest.writeByte(this.fileSaved ? (byte) 1 : (byte) 0);
        dest.writeString(this.source);
        dest.writeByte((byte) (this.recordWithMusic ? 1 : 0));
        dest.writeLong(this.createTime);
        dest.writeString(this.imagePath);
        dest.writeString(this.longitude);
        dest.writeString(this.latitude);
        dest.writeInt(bgMusicId);
        dest.writeString(bgMusicTitle);
        dest.writeByte((byte) (this.selfCoverImage ? 1 : 0));
        dest.writeLong(this.duration);
        dest.writeFloat(this.speed);
        dest.writeString(this.aacFilePath);
        dest.writeInt(this.uploadId);
        dest.writeStringArray(this.tags);
        dest.writeString(this.tempPasterPath);
        dest.writeString(this.tempPasterName);
        dest.writeInt(this.tempPasterPosition);
        dest.writeString(this.musicFrom);
    }

    /**
     * Returns true only when the saved flag is set and the file at path exists with a nonzero
     * length, so a flagged draft whose file was deleted or left empty counts as unsaved. path must
     * be non-null, since new File(null) throws NullPointerException.
     */
    public boolean isFileSaved() {
        File file = new File(this.path);
        return file.exists() && file.length() > 0 && this.fileSaved;
    }

    /**
     * Copies every field except id, so this draft keeps its own id. pasters and tags are assigned
     * by reference, so both drafts then share one list and one array, and a change made through
     * either draft shows in both. info must be non-null.
     */
    public void copyFrom(DraftVideoInfo info) {
        this.title = info.title;
        this.topicTitle = info.topicTitle;
        this.path = info.path;
        this.imageTime = info.imageTime;
        this.filterIndex = info.filterIndex;
        this.effectType = info.effectType;
        this.repeatEffectPoint = info.repeatEffectPoint;
        this.slowEffectPoint = info.slowEffectPoint;
        this.musicPath = info.musicPath;
        this.audioVolume = info.audioVolume;
        this.musicVolume = info.musicVolume;
        this.musicStartTime = info.musicStartTime;
        this.musicEndTime = info.musicEndTime;
        this.musicThumbnail = info.musicThumbnail;
        this.musicTitle = info.musicTitle;
        this.musicTab = info.musicTab;
        this.pasters = info.pasters;
        this.fileSaved = info.fileSaved;
        this.source = info.source;
        this.recordWithMusic = info.recordWithMusic;
        this.createTime = info.createTime;
        this.imagePath = info.imagePath;
        this.longitude = info.longitude;
        this.latitude = info.latitude;
        this.bgMusicId = info.bgMusicId;
        this.bgMusicTitle = info.bgMusicTitle;
        this.selfCoverImage = info.selfCoverImage;
        this.duration = info.duration;
        this.speed = info.speed;
        this.aacFilePath = info.aacFilePath;
        this.uploadId = info.uploadId;
        this.tags = info.tags;
        this.tempPasterPath = info.tempPasterPath;
        this.tempPasterName = info.tempPasterName;
        this.tempPasterPosition = info.tempPasterPosition;
        this.musicFrom = info.musicFrom;
    }
}
