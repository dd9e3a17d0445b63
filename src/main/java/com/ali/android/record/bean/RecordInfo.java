/*
 * Holds the paths, music, text, topic, location, share, upload and edit settings of one recorded
 * video as public mutable fields, and travels between Android components as a Parcelable. The
 * Parcel constructor reads the fields in exactly the order writeToParcel writes them, so both
 * lists must change together. copyOf makes a field-by-field shallow copy that also carries
 * segments, which the parcel form leaves out.
 */
package com.ali.android.record.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.ali.android.record.bean.bubble.BubbleState;
import com.garbeto.media.shortvideo.effect.FilterSegmentList;

import java.util.ArrayList;

public class RecordInfo implements Parcelable {
    public String title;
    public String videoPath;
    public String coverPath;

    public String musicPath;
    public String musicTitle;
    public String musicAuthor;
    public int musicId;

    public String stickerPath;
    public String stickerName;

    public String effectPath;
    public String effectName;

    public String textContent;
    public String textColor;
    public String textFont;
    public String fontPath;
    public String fontName;

    public String watermarkPath;
    public String watermarkName;

    public String topicTitle;
    public String topicName;
    public String topicId;

    public int filterId;
    public String filterName;

    public String stickerTitle;

    public String beautyPreset;

    public String locationName;
    public String latitude;
    public String longitude;
    public String cityName;

    public String shareUrl;
    public String shareTitle;
    public String shareText;
    public String shareImagePath;
    public String shareChannel;

    public String draftPath;

    public String uploadToken;
    public String uploadUrl;
    public String uploadMd5;
    public String coverMd5;
    public String videoMd5;

    /**
     * The -1 default applies only to the no-arg constructor; unparcelled and copied instances take
     * the source's value.
     */
    public int cropIndex = -1;
    public int clipCount;

    public long createTime;
    public long updateTime;
    public long uploadTime;
    public int state;

    /**
     * Both clip bounds start at -1 in a new instance; copyOf and the Parcel round trip carry over
     * the source's values.
     */
    public int clipStart = -1;
    public int clipEnd = -1;

    public long videoLength;

    public float volume;
    /**
     * Speed and music volume start at 1.0f, while volume starts at the float default of 0.0f.
     */
    public float speed = 1.0f;
    public float musicVolume = 1.0f;
    public boolean muted;
    public boolean reversed;

    public boolean stabilized;
    public boolean beautyEnabled;

    public boolean isPublic = true;
    public int privacyLevel = 0;
    /**
     * Starts as an empty list, but a Parcel round trip or copyOf can replace it with null or with
     * a list shared with another instance.
     */
    public ArrayList<String> tags = new ArrayList<>();

    public long draftId;
    public String draftName;

    public boolean pickCover;

    /**
     * Written as a nested Parcelable, so null is written and read back as null.
     */
    public BubbleState bubbleState;

    public int bubbleIndex;
    public int bubbleCount;


    public String extraJson;

    public int musicDuration;
    public boolean deleted;
    /**
     * Filter segments for the composer. Not parcelled: it is not Parcelable.
     */
    public FilterSegmentList segments;

    /**
     * Leaves every field at its declared default; copyOf starts from this and then overwrites each
     * field.
     */
    public RecordInfo() {}

    /**
     * Reads in the same sequence writeToParcel writes; a Parcel carries no field names, so a
     * reorder or insertion on one side shifts every later value.
     */
    protected RecordInfo(Parcel in) {
        title = in.readString();
        videoPath = in.readString();
        coverPath = in.readString();
        musicPath = in.readString();
        musicTitle = in.readString();
        musicAuthor = in.readString();
        musicId = in.readInt();
        stickerPath = in.readString();
        stickerName = in.readString();
        effectPath = in.readString();
        effectName = in.readString();
        textContent = in.readString();
        textColor = in.readString();
        textFont = in.readString();
        fontPath = in.readString();
        fontName = in.readString();
        watermarkPath = in.readString();
        watermarkName = in.readString();
        topicTitle = in.readString();
        topicName = in.readString();
        topicId = in.readString();
        filterId = in.readInt();
        filterName = in.readString();
        // beautyPreset comes before stickerTitle both here and in writeToParcel, unlike the field
        // declaration order; the two methods must keep matching.
        beautyPreset = in.readString();
        stickerTitle = in.readString();
        locationName = in.readString();
        latitude = in.readString();
        longitude = in.readString();
        cityName = in.readString();
        shareUrl = in.readString();
        shareTitle = in.readString();
        shareText = in.readString();
        shareImagePath = in.readString();
        shareChannel = in.readString();
        draftPath = in.readString();
        uploadToken = in.readString();
        uploadUrl = in.readString();
        uploadMd5 = in.readString();
        coverMd5 = in.readString();
        videoMd5 = in.readString();
        cropIndex = in.readInt();
        clipCount = in.readInt();
        createTime = in.readLong();
        updateTime = in.readLong();
        uploadTime = in.readLong();
        state = in.readInt();
        clipStart = in.readInt();
        clipEnd = in.readInt();
        videoLength = in.readLong();
        volume = in.readFloat();
        speed = in.readFloat();
        musicVolume = in.readFloat();
        // Booleans travel as one byte each, 1 for true and 0 for false; any nonzero byte reads as
        // true.
        muted = in.readByte() != 0;
        reversed = in.readByte() != 0;
        stabilized = in.readByte() != 0;
        beautyEnabled = in.readByte() != 0;
        isPublic = in.readByte() != 0;
        privacyLevel = in.readInt();
        // Returns null when a null list was written, since writeStringList records null and
        // createStringArrayList restores it.
        tags = in.createStringArrayList();
        draftId = in.readLong();
        draftName = in.readString();
        pickCover = in.readByte() != 0;
        // RecordInfo's class loader is passed so the nested BubbleState class can be found while
        // unparcelling.
        bubbleState = in.readParcelable(getClass().getClassLoader());
        bubbleIndex = in.readInt();
        bubbleCount = in.readInt();
        extraJson = in.readString();
        musicDuration = in.readInt();
        // Last value read; segments is never read, so it stays null in an unparcelled instance.
        deleted = in.readByte() != 0;
    }

    /**
     * Writes every field except segments, in the order the Parcel constructor reads them.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(videoPath);
        dest.writeString(coverPath);
        dest.writeString(musicPath);
        dest.writeString(musicTitle);
        dest.writeString(musicAuthor);
        dest.writeInt(musicId);
        dest.writeString(stickerPath);
        dest.writeString(stickerName);
        dest.writeString(effectPath);
        dest.writeString(effectName);
        dest.writeString(textContent);
        dest.writeString(textColor);
        dest.writeString(textFont);
        dest.writeString(fontPath);
        dest.writeString(fontName);
        dest.writeString(watermarkPath);
        dest.writeString(watermarkName);
        dest.writeString(topicTitle);
        dest.writeString(topicName);
        dest.writeString(topicId);
        dest.writeInt(filterId);
        dest.writeString(filterName);
        dest.writeString(beautyPreset);
        dest.writeString(stickerTitle);
        dest.writeString(locationName);
        dest.writeString(latitude);
        dest.writeString(longitude);
        dest.writeString(cityName);
        dest.writeString(shareUrl);
        dest.writeString(shareTitle);
        dest.writeString(shareText);
        dest.writeString(shareImagePath);
        dest.writeString(shareChannel);
        dest.writeString(draftPath);
        dest.writeString(uploadToken);
        dest.writeString(uploadUrl);
        dest.writeString(uploadMd5);
        dest.writeString(coverMd5);
        dest.writeString(videoMd5);
        dest.writeInt(cropIndex);
        dest.writeInt(clipCount);
        dest.writeLong(createTime);
        dest.writeLong(updateTime);
        dest.writeLong(uploadTime);
        dest.writeInt(state);
        dest.writeInt(clipStart);
        dest.writeInt(clipEnd);
        dest.writeLong(videoLength);
        dest.writeFloat(volume);
        dest.writeFloat(speed);
        dest.writeFloat(musicVolume);
        dest.writeByte((byte) (muted ? 1 : 0));
        dest.writeByte((byte) (reversed ? 1 : 0));
        dest.writeByte((byte) (stabilized ? 1 : 0));
        dest.writeByte((byte) (beautyEnabled ? 1 : 0));
        dest.writeByte((byte) (isPublic ? 1 : 0));
        dest.writeInt(privacyLevel);
        dest.writeStringList(tags);
        dest.writeLong(draftId);
        dest.writeString(draftName);
        dest.writeByte((byte) (pickCover ? 1 : 0));
        // The incoming flags are passed on, so BubbleState is written with the same flags as this
        // object.
        dest.writeParcelable(bubbleState, flags);
        dest.writeInt(bubbleIndex);
        dest.writeInt(bubbleCount);
        dest.writeString(extraJson);
        dest.writeInt(musicDuration);
        dest.writeByte((byte) (deleted ? 1 : 0));
    }

    /**
     * Reports no special contents such as file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Assigns each field directly, so the copy shares tags, bubbleState and segments with origin;
     * a null origin throws NullPointerException.
     */
    public static RecordInfo copyOf(RecordInfo origin) {
        RecordInfo copy = new RecordInfo();
        copy.videoPath = origin.videoPath;
        copy.coverPath = origin.coverPath;
        copy.musicPath = origin.musicPath;
        copy.musicTitle = origin.musicTitle;
        copy.musicAuthor = origin.musicAuthor;
        copy.musicId = origin.musicId;
        copy.stickerPath = origin.stickerPath;
        copy.stickerName = origin.stickerName;
        copy.effectPath = origin.effectPath;
        copy.effectName = origin.effectName;
        copy.textContent = origin.textContent;
        copy.textColor = origin.textColor;
        copy.textFont = origin.textFont;
        copy.fontPath = origin.fontPath;
        copy.fontName = origin.fontName;
        copy.watermarkPath = origin.watermarkPath;
        copy.watermarkName = origin.watermarkName;
        copy.topicTitle = origin.topicTitle;
        copy.topicName = origin.topicName;
        copy.topicId = origin.topicId;
        copy.filterId = origin.filterId;
        copy.filterName = origin.filterName;
        copy.beautyPreset = origin.beautyPreset;
        copy.stickerTitle = origin.stickerTitle;
        copy.locationName = origin.locationName;
        copy.latitude = origin.latitude;
        copy.longitude = origin.longitude;
        copy.cityName = origin.cityName;
        copy.shareUrl = origin.shareUrl;
        copy.shareTitle = origin.shareTitle;
        copy.shareText = origin.shareText;
        copy.shareImagePath = origin.shareImagePath;
        copy.shareChannel = origin.shareChannel;
        copy.draftPath = origin.draftPath;
        copy.uploadToken = origin.uploadToken;
        copy.uploadUrl = origin.uploadUrl;
        copy.uploadMd5 = origin.uploadMd5;
        copy.coverMd5 = origin.coverMd5;
        copy.videoMd5 = origin.videoMd5;
        copy.clipCount = origin.clipCount;
        copy.createTime = origin.createTime;
        copy.updateTime = origin.updateTime;
        copy.uploadTime = origin.uploadTime;
        copy.clipStart = origin.clipStart;
        copy.clipEnd = origin.clipEnd;
        copy.videoLength = origin.videoLength;
        copy.speed = origin.speed;
        copy.musicVolume = origin.musicVolume;
        copy.muted = origin.muted;
        copy.reversed = origin.reversed;
        copy.stabilized = origin.stabilized;
        copy.beautyEnabled = origin.beautyEnabled;
        copy.isPublic = origin.isPublic;
        copy.privacyLevel = origin.privacyLevel;
        // Same list object, so adding a tag through either instance changes both.
        copy.tags = origin.tags;
        copy.draftName = origin.draftName;
        copy.title = origin.title;
        copy.cropIndex = origin.cropIndex;
        copy.state = origin.state;
        copy.volume = origin.volume;
        copy.draftId = origin.draftId;
        copy.pickCover = origin.pickCover;
        copy.bubbleState = origin.bubbleState;
        copy.bubbleIndex = origin.bubbleIndex;
        copy.bubbleCount = origin.bubbleCount;
        copy.extraJson = origin.extraJson;
        copy.musicDuration = origin.musicDuration;
        copy.deleted = origin.deleted;
        // Carried here even though the parcel form drops it, so a copy keeps the segments that a
        // Parcel round trip loses.
        copy.segments = origin.segments;
        return copy;
    }

    /**
     * Android calls this to rebuild instances from a Parcel through the protected constructor, and
     * to allocate typed arrays.
     */
    public static final Creator<RecordInfo> CREATOR = new Creator<RecordInfo>() {
        @Override
        public RecordInfo createFromParcel(Parcel in) {
            return new RecordInfo(in);
        }

        @Override
        public RecordInfo[] newArray(int size) {
            return new RecordInfo[size];
        }
    };
}
