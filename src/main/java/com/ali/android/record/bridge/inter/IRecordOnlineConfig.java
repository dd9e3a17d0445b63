/*
 * Reads remote switches: four boolean flags plus one string of video encode data.
 */
package com.ali.android.record.bridge.inter;

public interface IRecordOnlineConfig {

    boolean getAdvancedBeauty();

    boolean getLowBeauty();

    boolean getKekeFilter();

    String getVideoEncodeDatas();

    public boolean getEncodeRatio();

}
