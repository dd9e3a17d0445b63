/*
 * Carries the data of one music track: ids, title, singer, poster and URL, md5, file path, album,
 * artist, size and more, plus a favorite flag stored as an int. It extends ExposeInfo and moves
 * between components either as a Parcel or through Java serialization. The Parcel constructor and
 * writeToParcel list the same fields in the same order, and only that keeps the values aligned.
 * isFavorite and setFavorite convert favoriteStatus to and from a boolean.
 */
package com.ali.android.record.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.calbenor.base.expose.ExposeInfo;

import java.io.Serializable;

public class MusicInfo extends ExposeInfo implements Parcelable, Serializable {

    private static final long serialVersionUID = -1910688821609490281L;
    /**
     * Rebuilds tracks through the protected Parcel constructor; newArray only allocates an array
     * of nulls.
     */
    public static final Parcelable.Creator<MusicInfo> CREATOR = new Parcelable.Creator<MusicInfo>() {
        @Override
        public MusicInfo createFromParcel(Parcel source) {
            return new MusicInfo(source);
        }

        @Override
        public MusicInfo[] newArray(int size) {
            return new MusicInfo[size];
        }
    };
    public int id;
    public int tabId;
    public int recommend;
    public String title;
    public String country;
    public String location;
    public String posterGroupName;
    public int filesize;
    public int duration;
    public String singer;
    public int ctime;
    public int isdelete;
    public int viewOrder;
    public String poster;
    public String url;
    public String srcType;
    public String srcPosition;
    public String md5;
    public int localId;
    public String display_name;
    public String path;
    public String albums;
    public String artist;
    /**
     * Starts as an empty string for a new object, but after a Parcel round trip it is null if null
     * was written.
     */
    public String thumbnail = "";
    public long size;
    public int position;
    public int itemType;
    public int favoriteStatus; // 1:收藏，0 未收藏。
    public MusicInfo() {
    }

    /**
     * Reads fields in the order writeToParcel writes them; favoriteStatus sits between md5 and
     * localId on both sides. Moving or adding a field on only one side shifts every later value.
     */
    protected MusicInfo(Parcel in) {
        this.id = in.readInt();
        this.tabId = in.readInt();
        this.recommend = in.readInt();
        this.title = in.readString();
        this.country = in.readString();
        this.location = in.readString();
        this.posterGroupName = in.readString();
        this.filesize = in.readInt();
        this.duration = in.readInt();
        this.singer = in.readString();
        this.ctime = in.readInt();
        this.isdelete = in.readInt();
        this.viewOrder = in.readInt();
        this.poster = in.readString();
        this.url = in.readString();
        this.srcType = in.readString();
        this.srcPosition = in.readString();
        this.md5 = in.readString();
        this.favoriteStatus = in.readInt();
        this.localId = in.readInt();
        this.display_name = in.readString();
        this.path = in.readString();
        this.albums = in.readString();
        this.artist = in.readString();
        this.thumbnail = in.readString();
        this.size = in.readLong();
        this.position = in.readInt();
        this.itemType = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }


    /**
     * Only the value 1 counts as favorite, so any other stored number, such as 2 or -1, gives
     * false.
     */
    public boolean isFavorite() {
        return favoriteStatus == 1;
    }

    /**
     * Stores only 1 or 0, which replaces any other value that came from elsewhere.
     */
    public void setFavorite(boolean isFavorite) {
        this.favoriteStatus = isFavorite ? 1 : 0;
    }

    /**
     * Prints every field declared here; favoriteStatus appears under the label isFavorite but as
     * the raw int, for example "isFavorite:1".
     */
    @Override
    public String toString() {
        return "MusicInfo{" +
                "id=" + id +
                ", tabId=" + tabId +
                ", recommend=" + recommend +
                ", title='" + title + '\'' +
                ", country='" + country + '\'' +
                ", location='" + location + '\'' +
                ", posterGroupName='" + posterGroupName + '\'' +
                ", filesize=" + filesize +
                ", duration=" + duration +
                ", singer='" + singer + '\'' +
                ", ctime=" + ctime +
                ", isdelete=" + isdelete +
                ", viewOrder=" + viewOrder +
                ", poster='" + poster + '\'' +
                ", url='" + url + '\'' +
                ", srcType='" + srcType + '\'' +
                ", srcPosition='" + srcPosition + '\'' +
                ", md5='" + md5 + '\'' +
                ", localId=" + localId +
                ", display_name='" + display_name + '\'' +
                ", path='" + path + '\'' +
                ", albums='" + albums + '\'' +
                ", artist='" + artist + '\'' +
                ", thumbnail='" + thumbnail + '\'' +
                ", size=" + size +
                ", position=" + position +
                ", itemType=" + itemType +
                ", isFavorite:" + favoriteStatus +
                '}';
    }

    /**
     * Writes only the fields declared in this class, so nothing from ExposeInfo travels in the
     * Parcel; flags is not used.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeInt(this.tabId);
        dest.writeInt(this.recommend);
        dest.writeString(this.title);
        dest.writeString(this.country);
        dest.writeString(this.location);
        dest.writeString(this.posterGroupName);
        dest.writeInt(this.filesize);
        dest.writeInt(this.duration);
        dest.writeString(this.singer);
        dest.writeInt(this.ctime);
        dest.writeInt(this.isdelete);
        dest.writeInt(this.viewOrder);
        dest.writeString(this.poster);
        dest.writeString(this.url);
        dest.writeString(this.srcType);
        dest.writeString(this.srcPosition);
        dest.writeString(this.md5);
        dest.writeInt(this.favoriteStatus);
        dest.writeInt(this.localId);
        dest.writeString(this.display_name);
        dest.writeString(this.path);
        dest.writeString(this.albums);
        dest.writeString(this.artist);
        dest.writeString(this.thumbnail);
        dest.writeLong(this.size);
        dest.writeInt(this.position);
        dest.writeInt(this.itemType);
    }
}
