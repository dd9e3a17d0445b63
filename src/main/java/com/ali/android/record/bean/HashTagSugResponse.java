/*
 * Holds an API response on the shared base model whose data field is a list of video tag entries.
 */
package com.ali.android.record.bean;

import com.calbenor.base.model.video.UGCVideoTag;
import com.calbenor.base.network.apimodel.base.BaseApiModel;

import java.io.Serializable;
import java.util.List;

public class HashTagSugResponse extends BaseApiModel implements Serializable {

    private static final long serialVersionUID = -628874106827800958L;
    public List<UGCVideoTag> data;
}
