/*
 * Serializable result of a feedback query: unread count and flag, last time, message, status and
 * unread ids.
 */
package com.calbenor.android.entity.feadback;

import java.io.Serializable;

/**
 * 查询反馈信息的response
 */
public class FeedBackResponse implements Serializable{
    /**
     * Boxed, so unlike isUnRead it can be null, and auto-unboxing a null value throws
     * NullPointerException.
     */
    public Integer unReadNum;
    public boolean isUnRead;//true:有未读  false：没有
    public String lastTime;
    public String msg;
    public String sattus;
    public String unReadIds;
}
