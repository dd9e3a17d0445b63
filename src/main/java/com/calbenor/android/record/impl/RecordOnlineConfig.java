/*
 * Gives the recording module its switches from RunTime config, through one eagerly created
 * instance. Each boolean switch reads an int key with a default of 0 and is true for any non-zero
 * value, so a missing key means off, and both 1 and 2 mean on.
 */
package com.calbenor.android.record.impl;

import com.ali.android.record.bridge.inter.IRecordOnlineConfig;
import com.calbenor.base.app.RunTime;

public class RecordOnlineConfig implements IRecordOnlineConfig {
    private static final RecordOnlineConfig INSTANCE = new RecordOnlineConfig();

    public static RecordOnlineConfig getInstance() {
        return INSTANCE;
    }

    private RecordOnlineConfig() {

    }

    /**
     * 录像开关- 美颜
     */

    @Override
    public boolean getLowBeauty() {
        return RunTime.getInt("config_default_low_beauty",0) !=0;
    }
    /**
     * 录像开关- 高级美颜
     */

    @Override
    public boolean getAdvancedBeauty() {
        return RunTime.getInt("config_default_advanced_beauty",0)!=0;
    }
    /**
     * 录像开关- 滤镜
     */

    @Override
    public boolean getKekeFilter() {
        return RunTime.getInt("config_default_keke_filter",0) !=0;
    }
    /**
     * 录像开关- 编码分辨率比例
     */

    @Override
    public boolean getEncodeRatio() {
        return RunTime.getInt("config_default_encode_resolution_ratio",0) !=0;
    }

    /**
     * The special encode parameters are returned as the stored string, with no parsing here.
     */
    @Override
    public String getVideoEncodeDatas() {
        return RunTime.getValue("config_special_video_encode_param");
    }
}
