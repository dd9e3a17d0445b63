/*
 * Starts the emoji use case and passes panel commands on to its view. loadEmojis runs the use case
 * with null, the only value its Void input takes. The panel methods cast the view to
 * EmojiViewManager, so the view given to the constructor must be one, or they throw
 * ClassCastException. The lifecycle hooks do nothing.
 */
package com.calbenor.android.ui.ugc.comment.treecomment.emoji;

import android.content.Context;
import android.os.Bundle;

import com.calbenor.android.base.arch.BasePresenter;
import com.calbenor.android.base.arch.BaseView;
import com.calbenor.android.base.arch.UseCase;

import java.util.List;

public class EmojiPresenter extends BasePresenter<List<String>, Void> {
    public EmojiPresenter(Context context, UseCase<List<String>, Void> useCase, BaseView<List<String>> view) {
        super(context, useCase, view, null);
    }

    public void loadEmojis() {
        useCase.execute(null);
    }

    @Override
    public void onEnterScope() {
    }

    @Override
    public void onLoad(Bundle saveInstanceState) {
    }

    @Override
    public void onSave(Bundle outState) {
    }

    public void updatePanelHeight() {
        ((EmojiViewManager) view).updateRecyclerHeight();
    }

    public void dismissPanel() {
        ((EmojiViewManager) view).dismiss();
    }

    public void setState(int state) {
        ((EmojiViewManager) view).setState(state);
    }

    public int getState() {
        return ((EmojiViewManager) view).getState();
    }
}
