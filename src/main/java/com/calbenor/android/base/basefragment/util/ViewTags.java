/*
 * Stores and reads card data on view tags keyed by resource ids. Setters ignore a null view or
 * value. getModel returns null for a null view, a missing tag, or a tag that is not a Model.
 */
package com.calbenor.android.base.basefragment.util;

import android.view.View;

import com.alibaba.vaka.video.R;
import com.calbenor.android.base.basefragment.card.Card;
import com.calbenor.android.base.basefragment.model.Model;

public class ViewTags {
    public static void setModel(View view, Model model) {
        if (null != view && null != model) {
            view.setTag(R.id.tag_model, model);
        }
    }

    public static Model getModel(View view) {
        if (null == view) {
            return null;
        }

        Object tag = view.getTag(R.id.tag_model);
        if (tag instanceof Model) {
            return (Model)tag;
        }

        return null;
    }

    public static void setCardPresenter(View view, Card card) {
        if (null != view && null != card) {
            view.setTag(R.id.tag_card_presenter, card);
        }
    }
}
