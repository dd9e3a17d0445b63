package com.ali.android.record.bridge.upload.inter;

/**
 * 草稿箱接口
 */
public interface IDeleteDraft {

    /**
     * 删除草稿箱
     */
    void deleteDraft();
}
