/*
 * Debug presenter that writes the model's template type into the child with id title, or "mode =
 * null" when there is no model.
 */
package com.calbenor.android.base.basefragment.card;

import com.calbenor.android.base.basefragment.model.Model;
import com.calbenor.base.util.ViewUtils;
import com.uc.falcon.R;

public class TitlePresenter extends BasePresenter {
    @Override
    protected void onBind(Model model) {
        String content = null == model ? "mode = null" : "template = " + model.getTemplateType();
        ViewUtils.setChildText(getView(), R.id.title, content);
    }
}
