/*
 * Lists four load outcomes: in progress, succeeded, failed, or finished with no content.
 */
package com.calbenor.base.common;

public enum LoadingStatus{
    //加载状态 开始加载，更新加载成功、加载失败统一状态
    LOADING,
    SUCCESS,
    FAILED,
    NO_CONTENT;
}
