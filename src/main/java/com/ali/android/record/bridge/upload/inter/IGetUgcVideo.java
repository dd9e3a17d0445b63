package com.ali.android.record.bridge.upload.inter;

import com.ali.android.record.bean.UgcVideoInfo;

/**
 * 上传业务方实现类
 */
public interface IGetUgcVideo {

    /**
     * 获取要上传的视频信息
     *
     * @return 视频信息
     */
    UgcVideoInfo getUploadVideo();

    /**
     * 获取要上传的视频封面
     */
    String getVideoImagePath();

    /**
     * 获取上传视频标题
     */
    String getVideoTitle();

    /**
     * 录制来源
     */
    String getVideoSrcType();
}
