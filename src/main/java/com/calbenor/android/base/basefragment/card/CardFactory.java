/*
 * Builds a card in two steps: a subclass inflates a view for the parent, then wraps that view in a
 * Card with its presenters.
 */
package com.calbenor.android.base.basefragment.card;

import android.view.View;
import android.view.ViewGroup;

public abstract class CardFactory {
    public Card create(ViewGroup parent) {
        View view = createView(parent);
        return createCard(view);
    }

    protected abstract View createView(ViewGroup parent);
    protected abstract Card createCard(View view);
}
