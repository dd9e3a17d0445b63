/*
 * Update details read by fastjson; download_url also accepts the key downloadUrl, and force 1
 * means a forced update.
 */
package com.calbenor.android.update;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

public class UpdateInfo implements Serializable {
    private static final long serialVersionUID = -1518186557957917868L;

    @JSONField(alternateNames = {"downloadUrl"})
    public String download_url;

    public int force;

    public int version;

    public boolean isForce() {
        return force == 1;
    }
}
