/*
 * Holds an API response on the shared base model whose data field is a list of music entries.
 */
package com.ali.android.record.bean;

import com.calbenor.base.network.apimodel.base.BaseApiModel;

import java.io.Serializable;
import java.util.List;

public class FavoriteBGMListResponse extends BaseApiModel implements Serializable {
    private static final long serialVersionUID = -7724014032175494300L;
    public List<MusicInfo> data;
}
