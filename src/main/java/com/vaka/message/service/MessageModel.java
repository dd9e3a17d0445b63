/*
 * Holds a push message and carries it between components as a Parcel. writeToParcel writes id,
 * title, content and uri in that order. The Parcel constructor reads them back in the same order,
 * and CREATOR calls it when an extra is read.
 */
package com.vaka.message.service;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A push message: its id, the notification's title and text, and the uri it opens when tapped.
 * It travels as a Parcelable extra under its class name, from the push service to
 * MessageDispatchService and from the notification to NotifyReceiver.
 */
public class MessageModel implements Parcelable {
    private int id;
    private String title;
    private String content;
    private String uri;

    public MessageModel() {
    }

    /**
     * Must read in exactly the order writeToParcel writes, or fields shift into each other.
     */
    protected MessageModel(Parcel in) {
        id = in.readInt();
        title = in.readString();
        content = in.readString();
        uri = in.readString();
    }

    /**
     * Parcelable requires this static field by name; getParcelableExtra uses it to rebuild the
     * object.
     */
    public static final Creator<MessageModel> CREATOR = new Creator<MessageModel>() {
        @Override
        public MessageModel createFromParcel(Parcel in) {
            return new MessageModel(in);
        }

        @Override
        public MessageModel[] newArray(int size) {
            return new MessageModel[size];
        }
    };

    @Override
    public int describeContents() {
        // 0 means the object carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here defines the wire layout shared with the Parcel constructor.
        dest.writeInt(id);
        dest.writeString(title);
        dest.writeString(content);
        dest.writeString(uri);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }
}
