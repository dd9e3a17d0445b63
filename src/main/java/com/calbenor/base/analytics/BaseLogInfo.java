/*
 * Holds one analytics event as two string maps: header, whose entries become top-level JSON keys,
 * and args, nested under an "args" key. Fluent setters fill these maps, and fillReferrer pulls
 * referral values from AnalyticsManager. toJson first merges the app's common log values and the
 * AnalyticsManager config into the maps, then serializes both and skips empty keys and values. The
 * object is Parcelable, carrying its enabled flag and both maps, and subclasses preset the event
 * type and can edit the app's shared maps through the onLogArgs and onRegArgs hooks.
 */
package com.calbenor.base.analytics;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.calbenor.base.app.AppHolder;
import com.calbenor.base.app.BaseInterface;
import com.calbenor.base.util.FP;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class BaseLogInfo extends EmptyLogHolder implements Parcelable {


    /**
     * Nested under "args" in toJson's output.
     */
    protected Map<String, String> args = new HashMap<String, String>();
    protected Map<String, String> header = new HashMap<String, String>();
    /**
     * The header under the name the subclasses use; always the same map as header.
     */
    protected Map<String, String> params = header;
    /**
     * Defaults to true and travels through the Parcel as a single byte.
     */
    protected boolean enabled = true;

    public BaseLogInfo(){}

    /**
     * Rebuilds an event through the Parcel constructor, so the result is always a plain
     * BaseLogInfo, even when a subclass was written.
     */
    public static final Creator<BaseLogInfo> CREATOR = new Creator<BaseLogInfo>() {
        @Override
        public BaseLogInfo createFromParcel(Parcel source) {
            return new BaseLogInfo(source);
        }

        @Override
        public BaseLogInfo[] newArray(int size) {
            return new BaseLogInfo[size];
        }
    };

    protected BaseLogInfo(Parcel in){
        // Reads in the order writeToParcel writes: enabled byte, args, then header.
        enabled = in.readByte() != 0;
        args = in.readHashMap(HashMap.class.getClassLoader());
        header = in.readHashMap(HashMap.class.getClassLoader());
        // params must be pointed again because header now refers to the map read from the Parcel,
        // not the one params was initialized with.
        params = header;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match the Parcel constructor.
        dest.writeByte((byte)(enabled?1:0));
        dest.writeMap(args);
        dest.writeMap(header);
    }

    public BaseLogInfo putArg(String key, String value){
        args.put(key, value);
        return this;
    }

    public BaseLogInfo setType(String type){
        header.put("type", type);
        return this;
    }

    public String getType(){
        // A missing key gives "" rather than null, unlike getField; a key mapped to null still
        // returns null.
        if(header.containsKey("type")){
            return header.get("type");
        } else {
            return "";
        }
    }

    public String getEventType(){
        if(header.containsKey("event_type")){
            return header.get("event_type");
        } else {
            return "";
        }
    }

    public String getAction(){
        if(header.containsKey("action")){
            return header.get("action");
        } else {
            return "";
        }
    }

    public String getTs(){
        if(header.containsKey("ts")){
            return header.get("ts");
        } else {
            return "";
        }
    }

    public String getReferPage(){
        if(header.containsKey("refer_page")){
            return header.get("refer_page");
        } else {
            return "";
        }
    }


    public BaseLogInfo setModule(String module){
        header.put("module", module);
        return this;
    }

    public String getModule(){
        if(header.containsKey("module")){
            return header.get("module");
        } else {
            return "";
        }
    }


    public BaseLogInfo setAction(String action){
        header.put("action", action);
        return this;
    }

    public BaseLogInfo setEventType(String event_type){
        header.put("event_type", event_type);
        return this;
    }


    public BaseLogInfo setPage(String page){
        header.put("page", page);
        return this;
    }

    public BaseLogInfo setReferPage(String referPage){
        header.put("refer_page", referPage);
        return this;
    }

    public BaseLogInfo setReferModule(String refer_module){
        header.put("refer_module", refer_module);
        return this;
    }

    protected BaseLogInfo setReferAction(String action){
        header.put("refer_action", action);
        return this;
    }

    public BaseLogInfo setEnabled(boolean enabled){
        this.enabled = enabled;
        return this;
    }

    /**
     * rec_id goes into args, unlike the header setters around it.
     */
    protected BaseLogInfo setRecId(String recId){
        args.put("rec_id", recId);
        return this;
    }

    public String getField(String key){
        // Returns null for a missing key.
        return header.get(key);
    }

    protected void fillReferrer() {
        // refer_action and refer_module from AnalyticsManager always overwrite the header.
        // refer_page is taken from AnalyticsManager only when the header has none, and
        // fixReferPage then runs after it.
        setReferAction(AnalyticsManager.getInstance().getValue("refer_action"));
        if (!header.containsKey("refer_page") || header.get("refer_page") == null)
            setReferPage(AnalyticsManager.getInstance().getValue("refer_page"));
        fixReferPage();
        setReferModule(AnalyticsManager.getInstance().getValue("refer_module"));
    }

    public BaseLogInfo putArgs(Map<String, String> map){
        // A map that FP.empty reports as empty is skipped; otherwise its entries overwrite any
        // same keys.
        if(!FP.empty(map)){
            args.putAll(map);
        }
        return this;
    }

    public BaseLogInfo putHeaders(Map<String, String> map){
        if(!FP.empty(map)){
            header.putAll(map);
        }
        return this;
    }

    public BaseLogInfo copyFrom(BaseLogInfo item){
        // Merges the other event's args and header into this one, and on clashing keys the other
        // event's values win; a null item changes nothing.
        if(item != null){
            if(!FP.empty(item.getArgs())){
                putArgs(item.getArgs());
            }
            if(!FP.empty(item.getHeaders())){
                putHeaders(item.getHeaders());
            }
        }
        return this;
    }


    public Map<String, String> getArgs(){
        // Returns the live map, so changes callers make to it affect this event.
        return this.args;
    }

    public Map<String, String> getHeaders(){
        return this.header;
    }


    public String toJson() {
        String json = null;
        try {
            // Each call merges the app and AnalyticsManager values into this event's own maps
            // before serializing, so serializing changes the event. The result is null only when
            // an OutOfMemoryError is caught.
            addLogArgs();
            addRegArgs();
            JSONObject job = toJsonObject(header);
            JSONObject args = toJsonObject(this.args);
            // Put after the header entries, so a header key named "args" is replaced by the nested
            // object.
            job.put("args", args);
            json = job.toJSONString();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        return json;
    }

    private JSONObject toJsonObject(Map<String, String> map) {
        JSONObject job = new JSONObject();
        Set<Map.Entry<String, String>> seList = map.entrySet();
        if (!FP.empty(seList)) {
            for (Map.Entry<String, String> item : seList) {
                if (item != null) {
                    String key = item.getKey();
                    String value = item.getValue();
                    // Empty or null keys and values are left out; a refer_page cleared to "" by
                    // fixReferPage, for example, is absent from the JSON.
                    if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                        job.put(key, value);
                    }
                }
            }
        }
        return job;
    }

    private void fixReferPage(){
        String referPage = AnalyticsManager.getInstance().getValue("refer_page");
        String page = AnalyticsManager.getInstance().getValue("page");
        // Compares AnalyticsManager's refer_page and page, not this event's header. When both are
        // "home", the header's refer_page becomes "" even if one was set before, and the JSON
        // omits it.
        if (referPage != null && referPage.equals(page)) {
            // 若refer_page和page相同，则清空refer_page
            setReferPage("");
        }
    }

    protected void addRegArgs(){
        BaseInterface baseInterface = AppHolder.getBaseInterface();
        if(baseInterface != null){
            Map<String,String> args = baseInterface.getLogRegArgs();
            // The hook sees the app's map before the merge and may change it; these values go into
            // the header as top-level keys.
            onRegArgs(args);
            if(!FP.empty(args)){
               putHeaders(args);
            }
        }
    }

    protected void addLogArgs() {
        BaseInterface appHookInterface = AppHolder.getBaseInterface();
        if (appHookInterface != null) {
            Map<String, String> appArgs = appHookInterface.getLogArgs();
            // The hook sees the app's map before the merge and may change it; these values go into
            // args.
            onLogArgs(appArgs);
            if (!FP.empty(appArgs)) {
                putArgs(appArgs);
            }
        }
        // The config is merged after the app's args, so on a shared key the config value wins.
        if (AnalyticsManager.getInstance().getConfigCount() > 0) {
            putArgs(AnalyticsManager.getInstance().getConfig());
        }
    }

    /**
     * Empty by default; subclasses override it to edit the app's log args before they are merged.
     */
    protected void onLogArgs(Map<String, String> args) {

    }

    /**
     * Empty by default; subclasses override it to edit the app's header values before they are
     * merged.
     */
    protected void onRegArgs(Map<String, String> args) {

    }

    /*
     * The names the callers use. "Param" values are header entries (top-level keys, also what
     * ArgsLogFilter matches), "extra" values are args; the named setters write the header key of
     * their name.
     */

    public String getParam(String key) {
        return getField(key);
    }

    public BaseLogInfo putParam(String key, String value) {
        header.put(key, value);
        return this;
    }

    public BaseLogInfo addParam(String key, String value) {
        return putParam(key, value);
    }

    public BaseLogInfo putParams(Map<String, String> map) {
        return putHeaders(map);
    }

    public BaseLogInfo addParams(Map<String, String> map) {
        return putHeaders(map);
    }

    public BaseLogInfo setParams(Map<String, String> map) {
        return putHeaders(map);
    }

    public BaseLogInfo putExtra(String key, String value) {
        return putArg(key, value);
    }

    public BaseLogInfo putExtra(String key, int value) {
        // The int is stored as its decimal text, so 5 becomes "5".
        return putArg(key, String.valueOf(value));
    }

    public BaseLogInfo addExtra(String key, String value) {
        return putArg(key, value);
    }

    public BaseLogInfo putExtras(Map<String, String> map) {
        return putArgs(map);
    }

    public BaseLogInfo addExtras(Map<String, String> map) {
        return putArgs(map);
    }

    public BaseLogInfo mergeFrom(BaseLogInfo item) {
        return copyFrom(item);
    }

    /**
     * Carries the args and header of the session's log (e.g. how the page was entered) into this
     * one.
     */
    public BaseLogInfo setSessionLogInfo(BaseLogInfo sessionLogInfo) {
        return copyFrom(sessionLogInfo);
    }

    public String getTimestamp() {
        return getTs();
    }

    protected void fillReferInfo() {
        fillReferrer();
    }

    protected BaseLogInfo setRecIdValue(String value) {
        return setRecId(value);
    }

    public BaseLogInfo setSource(String source) {
        return putParam("source", source);
    }

    public BaseLogInfo setMedium(String medium) {
        return putParam("medium", medium);
    }

    public BaseLogInfo setReferer(String referer) {
        return putParam("referer", referer);
    }

    public BaseLogInfo setTag(String tag) {
        return putParam("tag", tag);
    }

    public BaseLogInfo setFrom(String from) {
        return putParam("from", from);
    }

    public BaseLogInfo setSubFrom(String subFrom) {
        return putParam("sub_from", subFrom);
    }

    public BaseLogInfo setCategory(String category) {
        return putParam("category", category);
    }

    public BaseLogInfo setSection(String section) {
        return putParam("section", section);
    }

    public BaseLogInfo setPosition(String position) {
        return putParam("position", position);
    }

    public BaseLogInfo setTarget(String target) {
        return putParam("target", target);
    }

    public BaseLogInfo setTargetId(String targetId) {
        return putParam("target_id", targetId);
    }

    public BaseLogInfo setArea(String area) {
        return putParam("area", area);
    }

    public BaseLogInfo setElement(String element) {
        return putParam("element", element);
    }

    public BaseLogInfo setItem(String item) {
        return putParam("item", item);
    }

    public BaseLogInfo setItemType(String itemType) {
        return putParam("item_type", itemType);
    }

    public BaseLogInfo setContentType(String contentType) {
        return putParam("content_type", contentType);
    }

    public BaseLogInfo setColumn(String column) {
        return putParam("column", column);
    }

    public BaseLogInfo setTitle(String title) {
        return putParam("title", title);
    }

    public BaseLogInfo setName(String name) {
        return putParam("name", name);
    }

    /**
     * ClickLogInfo overrides this with the same key but a ClickLogInfo return type.
     */
    public BaseLogInfo setStatus(String status) {
        return putParam("status", status);
    }
}
