/*
 * Callbacks from the upload header, each getting a model built from the affected upload.
 */
package com.calbenor.android.ui.widgets.uploadheader;

import com.calbenor.android.base.basefragment.model.Model;

public interface UploadHeaderListener {

    void uploadFinish(Model model);

    void uploadError(Model model);

    void continueUpload(Model model);

}
