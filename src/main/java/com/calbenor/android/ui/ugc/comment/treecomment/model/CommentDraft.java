/*
 * Holds a comment draft's raw text and its display text. setTextWithDefault copies the text into
 * the display text only while the display text is still empty, so a display text set earlier is
 * kept.
 */
package com.calbenor.android.ui.ugc.comment.treecomment.model;

import android.text.TextUtils;

/**
 * 草稿
 */
class CommentDraft {

    private String text = "";
    private String displayText = "";

    void setText(String text) {
        this.text = text;
    }

    void setDisplayText(String text) {
        this.displayText = text;
    }

    /**
     * set text, and displayText too if not set yet
     */
    void setTextWithDefault(String text) {
        setText(text);
        if (TextUtils.isEmpty(displayText)) {
            displayText = text;
        }
    }

    String getDisplayText() {
        return displayText;
    }


}
