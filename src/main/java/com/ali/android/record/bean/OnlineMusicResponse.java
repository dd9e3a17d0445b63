/*
 * Holds a music list response on the shared base model: a total count, a next value and a list of
 * music entries.
 */
package com.ali.android.record.bean;

import com.calbenor.base.network.apimodel.base.BaseApiModel;

import java.io.Serializable;
import java.util.List;

public class OnlineMusicResponse extends BaseApiModel implements Serializable {

    private static final long serialVersionUID = 8844822115979089542L;

    public int total;
    public int next;
    public List<MusicInfo> data;

}
