/*
 * Holds one feed item: optional video, user, music and operation details, display and report type
 * strings, a list position, a preset flag, a data source string, and nested children of the same
 * type for multi-element layouts. It crosses component boundaries as a Parcelable, with
 * writeToParcel and the protected constructor mirroring each other field by field. It can also be
 * cloned in depth through Java serialization. The setters ignore null, so callers can merge in new
 * details without wiping existing ones.
 */
package com.calbenor.android.base.basefragment.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ali.android.record.bean.MusicInfo;
import com.calbenor.android.base.basefragment.model.detail.UserDetail;
import com.calbenor.android.base.basefragment.model.detail.VideoDetail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.List;

public class Entity implements Parcelable, Serializable {
    private static final long serialVersionUID = -858466506312007877L;
    //单个元素类型
    public VideoDetail videoDetail;
    public UserDetail userDetail;
    public MusicInfo musicDetail;
    //显示样式
    public String templateType;
    public String reportType;
    //多个元素样式
    public List<Entity> sub_entity;
    public OperationDetail operationDetail;
    public int position;
    public boolean preset;
    public String dataSource;

    /**
     * Round-trips the whole object graph through an in-memory byte stream, so the children in
     * sub_entity and every detail object come back as fresh instances. Every object reachable from
     * here must be Serializable, otherwise writeObject throws NotSerializableException.
     */
    public Entity deepCopy() throws IOException, ClassNotFoundException {
        // 将该对象序列化成流,因为写在流里的是对象的一个拷贝，而原对象仍然存在于JVM里面。所以利用这个特性可以实现对象的深拷贝
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(bos);
        oos.writeObject(this);
        // 将流序列化成对象
        ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());
        ObjectInputStream ois = new ObjectInputStream(bis);
        return (Entity) ois.readObject();
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.videoDetail, flags);
        dest.writeParcelable(this.userDetail, flags);
        dest.writeParcelable(this.musicDetail, flags);
        dest.writeString(this.templateType);
        dest.writeString(this.reportType);
        // Children are written recursively with Entity's own writeToParcel. A null list is written
        // as a marker and comes back null rather than empty.
        dest.writeTypedList(this.sub_entity);
        dest.writeParcelable(this.operationDetail, flags);
        dest.writeInt(this.position);
        // Stored as an int, and the reader accepts only 1 as true.
        dest.writeInt(this.preset ? 1 : 0);
        dest.writeString(this.dataSource);
    }

    public Entity() {
    }

    protected Entity(Parcel in) {
        this.videoDetail = in.readParcelable(VideoDetail.class.getClassLoader());
        this.userDetail = in.readParcelable(UserDetail.class.getClassLoader());
        this.musicDetail = in.readParcelable(MusicInfo.class.getClassLoader());
        this.templateType = in.readString();
        this.reportType = in.readString();
        this.sub_entity = in.createTypedArrayList(Entity.CREATOR);
        this.operationDetail = in.readParcelable(OperationDetail.class.getClassLoader());
        this.position = in.readInt();
        this.preset = in.readInt() == 1;
        this.dataSource = in.readString();
    }

    public static final Creator<Entity> CREATOR = new Creator<Entity>() {
        @Override
        public Entity createFromParcel(Parcel source) {
            return new Entity(source);
        }

        @Override
        public Entity[] newArray(int size) {
            return new Entity[size];
        }
    };

    /**
     * A null argument is ignored and the current value is kept; the two setters below follow the
     * same rule.
     */
    public void setVideoDetail(VideoDetail videoDetail) {
        if (videoDetail != null) {
            this.videoDetail = videoDetail;
        }
    }

    public void setUserDetail(UserDetail userDetail) {
        if (userDetail != null) {
            this.userDetail = userDetail;
        }
    }

    public void setMusicDetail(MusicInfo musicDetail) {
        if (musicDetail != null) {
            this.musicDetail = musicDetail;
        }
    }
}
