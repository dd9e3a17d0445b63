/*
 * Draft storage: saves or deletes one draft, each given as a DraftVideoInfo.
 */
package com.ali.android.record.bridge.inter;

import com.ali.android.record.bean.DraftVideoInfo;

public interface IRecordDraft {

    void saveToDraft(DraftVideoInfo videoInfo);

    void deleteDraftVideo(DraftVideoInfo videoInfo);
}
