/*
 * Describes one effect resource: id, cover image, package address and md5, selection state,
 * position, name, a download Status, and Arabic and English tip texts. It is parsed from JSON by
 * fastjson and moves between components either as a Parcel or through Java serialization. A Parcel
 * carries only some of the fields.
 */
package com.ali.android.record.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.annotation.JSONField;
import com.calbenor.base.language.LanguageManager;

import java.io.Serializable;

public class MagicInfo implements Parcelable, Serializable {
    private static final long serialVersionUID = -3009119469209904894L;
    public String id;// id值
    public String img;// 底部封面图 url
    /**
     * When parsing, fastjson fills this field from either a "zip" key or a "url" key.
     */
    @JSONField(alternateNames = "url")
    public String zip;// 资源包下载地址
    public String md5;// 资源md5
    public boolean selected;
    public int position;
    public String name;
    /**
     * Not written to a Parcel, so an unparceled copy always starts at NONE.
     */
    public Status status = Status.NONE;
    public String interactTipAr;// 个性特效描述阿拉伯语
    public String interactTipEn;// 个性特效描述英语

    public MagicInfo() {
    }

    /**
     * Reads back only the seven fields that writeToParcel writes, in the same order; status,
     * interactTipAr and interactTipEn are not carried, so they come back as NONE, null and null.
     */
    protected MagicInfo(Parcel in) {
        id = in.readString();
        img = in.readString();
        zip = in.readString();
        md5 = in.readString();
        selected = in.readByte() != 0;
        position = in.readInt();
        name = in.readString();
    }

    public static final Creator<MagicInfo> CREATOR = new Creator<MagicInfo>() {
        @Override
        public MagicInfo createFromParcel(Parcel in) {
            return new MagicInfo(in);
        }

        @Override
        public MagicInfo[] newArray(int size) {
            return new MagicInfo[size];
        }
    };

    /**
     * Returns the Arabic tip when LanguageManager reports Arabic and the English one otherwise;
     * either can be null, for example after unparceling.
     */
    public String getInteractTips() {
        return LanguageManager.getInstance().isArabic() ? interactTipAr : interactTipEn;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.img);
        dest.writeString(this.zip);
        dest.writeString(this.md5);
        dest.writeByte((byte) (selected ? 1 : 0));
        dest.writeInt(this.position);
        dest.writeString(this.name);
    }

    public enum Status {
        NONE,
        DOWNLOADING,
        DOWNLOADED
    }

}
