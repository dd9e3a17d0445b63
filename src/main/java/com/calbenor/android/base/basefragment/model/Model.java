/*
 * Wraps a single Entity for use in a list and adds list-side state: a position, an add timestamp,
 * expose info, a parent model, share content, custom extras and a flag. The user, video and
 * operation detail getters tolerate a null entity and return null, while the template and report
 * type accessors go straight to the entity. Setting the position also writes it into the wrapped
 * entity. Only the parent, position, entity, expose info, custom info and flag cross a Parcel, so
 * share info and the timestamp come back at their defaults.
 */
package com.calbenor.android.base.basefragment.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.calbenor.android.base.basefragment.model.detail.UserDetail;
import com.calbenor.android.base.basefragment.model.detail.VideoDetail;
import com.calbenor.android.manager.share.ShareContent;
import com.calbenor.base.expose.ExposeInfo;

public class Model implements Parcelable {

    public void setShareInfo(ShareContent shareInfo){
        this.shareInfo = shareInfo;
    }

    public ShareContent getShareInfo(){
        return shareInfo;
    }

    public CustomInfo getCustomInfo() {
        return customInfo;
    }

    public void setCustomInfo(CustomInfo customInfo) {
        this.customInfo = customInfo;
    }

    private ShareContent shareInfo;

    private CustomInfo customInfo;

    //数据添加的时间戳
    private transient long timestamp;
    //数据在集合中的位置
    private int position;
    private final Entity entity;

    private Model parentModel;
    private ExposeInfo exposeInfo;
    boolean flagged = false;


    public Model(Entity entity) {
        this.entity = entity;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public int getPosition() {
        return position;
    }

    /**
     * Copies the value into entity.position when an entity exists, so code reading either object
     * sees the same index; for example, setPosition(3) leaves both at 3.
     */
    public void setPosition(int position) {
        this.position = position;
        if (entity != null) {
            entity.position = position;
        }
    }

    public Entity getEntity() {
        return entity;
    }

    /**
     * These three type accessors dereference entity directly, so they need a non-null entity,
     * unlike the detail getters below.
     */
    public String getTemplateType() {
        return entity.templateType;
    }

    public void setTemplateType(String type) {
        this.entity.templateType = type;
    }

    public String getReportType() {
        return entity.reportType;
    }


    public UserDetail getUserDetail() {
        return entity != null && entity.userDetail != null ? entity.userDetail : null;
    }

    public VideoDetail getVideoDetail() {
        return entity != null && entity.videoDetail != null ? entity.videoDetail : null;
    }

    public OperationDetail getOperationDetail() {
        return entity != null && entity.operationDetail != null ? entity.operationDetail : null;
    }

    /**
     * Created lazily on the first call and then reused, so callers never receive null and share
     * one instance per model.
     */
    public ExposeInfo getExposeInfo() {
        if (exposeInfo == null) {
            exposeInfo = new ExposeInfo();
        }
        return exposeInfo;
    }

    protected Model(Parcel in) {
        // The parent is read recursively through the same creator, so a chain of parents is
        // rebuilt one level at a time. The read order must match writeToParcel.
        this.parentModel = in.readParcelable(Model.class.getClassLoader());
        this.position = in.readInt();
        this.entity = in.readParcelable(Entity.class.getClassLoader());
        this.exposeInfo = in.readParcelable(ExposeInfo.class.getClassLoader());
        this.customInfo = in.readParcelable(CustomInfo.class.getClassLoader());
        this.flagged = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.parentModel, flags);
        dest.writeInt(this.position);
        dest.writeParcelable(this.entity, flags);
        dest.writeParcelable(this.exposeInfo, flags);
        dest.writeParcelable(this.customInfo, flags);
        dest.writeByte(this.flagged ? (byte) 1 : (byte) 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Model> CREATOR = new Creator<Model>() {
        @Override
        public Model createFromParcel(Parcel source) {
            return new Model(source);
        }

        @Override
        public Model[] newArray(int size) {
            return new Model[size];
        }
    };
}
