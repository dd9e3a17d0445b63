/*
 * Analytics sink for the recording module. It covers page show and hide events, capture settings,
 * the recording process, local import and cropping, and the post-capture editing steps such as
 * cover, effects, cut, music and composing. Most events pass plain strings; richer events add a
 * string map and a BaseLogInfo.
 */
package com.ali.android.record.bridge.inter;

import android.support.annotation.Nullable;

import com.ali.android.record.bean.RecordInfo;
import com.ali.android.record.bean.UgcVideoInfo;
import com.calbenor.base.analytics.BaseLogInfo;

import java.util.Map;

public interface IRecordLog {

    /**
     * pageShow and pageHide take the same event string, so one name can pair a show with its hide.
     */
    void pageShow(String event);

    void pageHide(String event);

    /**
     * musicLoad and albumLoad each report one long time value; the interface does not fix its
     * unit.
     */
    void musicLoad(long time);

    void albumLoad(long time);

    //版面
    void clickMore();

    void recordPageShow();

    void recordPageHide();


    //参数设置
    void switchTime(String action);

    /**
     * Each setting switch takes an action string, like switchTime above it.
     */
    void switchSpeed(String action);

    void switchLight(String action);

    void switchCamera(String action);

    void switchMusic(String action);

    void switchFilter(String action);



    //录制过程

    void produce(String category, String event, String label, Map<String, String> params, BaseLogInfo templateInfo);

    /**
     * Same shape as produce without category and label: a type, a string map and the template log
     * info.
     */
    void recordAction(String type, Map<String, String> map, BaseLogInfo templateInfo);

    /**
     * recStatusBegin carries a parameter map, while recStatusReady carries none.
     */
    void recStatusBegin(Map<String, String> params);

    void recStatusReady();

    void effectStart(@Nullable UgcVideoInfo ugcVideoInfo, long time);

    void effectInterupt(@Nullable UgcVideoInfo ugcVideoInfo, long time, long duration);

    void effectFinish(@Nullable UgcVideoInfo ugcVideoInfo, long time, long duration);

    void effectError(@Nullable UgcVideoInfo ugcVideoInfo, long time, long duration);

    /**
     * Confirm and cancel form a pair of argument-free events.
     */
    void restoreRecordConfirm();

    void restoreRecordCancel();


   //拍摄前本地导入

    void localPageShow();

    /**
     * localPageHide pairs with localPageShow, and recLocalCropPageHide with recLocalCropPageShow.
     */
    void localPageHide();

    void localAlbumSelect();

    void localAlbumCrop();

    void recLocalCropPageHide();

    void recLocalCropPageShow();

    /**
     * All parameters are strings, including the lengths, so callers format numbers before
     * calling.
     */
    void recLocalCropStatusBegin(String preCropLength, String postCropLength, String preCropSize, String postCropSize);


    //录制退出

    void recExitAction(String action, Map<String, String> params);

    /**
     * Cut lengths and start and end positions are passed as strings, so callers format the numbers
     * first.
     */
    void recCutAction(String action, String source, String preCutLength, String postCutLength, String startPos, String endPos);

    //拍摄后编辑

    void recSelectCoverAction(String action, String source);

    /**
     * Editor, cover, effect and cut pages each report a show and a hide event without arguments.
     */
    void recEditPageShow();

    void recEditPageHide();
    //封面
    void recEditOpenCover(String source);

    void recEditCoverPageShow();

    void recEditCoverPageHide();
    //特效
    void recEditOpenEffect(String source);

    void recEditEffectPageShow();

    void recEditEffectPageHide();

    /**
     * The editing actions take an action string, plus a source or name where a second argument
     * appears.
     */
    void recEditSelectFilter(String action);

    void recEditThemeAction(String action, String source);

    void recEditEmotionAction(String action, String name);

    void recEditChangeVolume(String action, String source);

    void recEditSelectEffect(String action, String source);
    //剪辑
    void recEditOpenCut(String source);

    void recEditCutPageShow();

    void recEditCutPageHide();
    //背景音乐
    void recEditOpenMusic(String source);
    //更多
    void recEditOpenMore(String source);
    //合成
    void recEditStatusSuc(String source, Map<String, String> params, BaseLogInfo templateInfo);

    /**
     * Failure carries an error code and message as strings, not the params map and template info
     * of recEditStatusSuc.
     */
    void recEditStatusFail(String source, String errorCode, String errorMessage);

    /**
     * Adds an action string to the success signature.
     */
    void recEditStatusPost(String action, String source, Map<String, String> params, BaseLogInfo templateInfo);

    /**
     * The exit event carries the whole RecordInfo plus the hashtag's name, class and position,
     * all as strings.
     */
    void recEditExit(RecordInfo recordInfo, String topicName, String topicId, String topicPos);



}
