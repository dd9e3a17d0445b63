/*
 * Contract for a comment input panel: it exposes its layout and text field, opens, closes and
 * tracks the keyboard, and reacts to emoji dismissal and follow changes.
 */
package com.calbenor.android.ui.ugc.comment;

import android.view.View;
import android.widget.EditText;

import com.calbenor.android.entity.event.UGCFollowEvent;

/**
 * comment commentEditor common interface
 */
public interface ICommentEditor {

    View getCommentEditLayout();

    EditText getPublishEditText();

    public void onKeyboardStateChanged(boolean visible, int height);

    public void openKeyboard();

    public void closeKeyboard();

    public void onEmojiDismiss();

    public void onFollowStateChange(UGCFollowEvent event);

}
