/*
 * Per-card presenter base that draws one view of a card from its model. Card hands each presenter
 * its view through setView and itself through setCard when the presenter is added, then calls bind
 * and unbind as the card's model changes. Subclasses draw in onBind and clean up in onUnbind,
 * while the loading and bound flags track state between those calls.
 */
package com.calbenor.android.base.basefragment.card;

import android.view.View;

import com.calbenor.android.base.basefragment.model.Model;

import java.lang.ref.WeakReference;

public abstract class BasePresenter {
    protected Model model;
    private View view;
    private WeakReference<Card> cardRef;

    private boolean loading;
    private boolean bound;

    public BasePresenter() {
        loading = false;
        bound = false;
    }

    public void setView(View view) {
        // Card.addPresenterAt passes the result of findViewById here, so an id with no matching
        // child fails at this point.
        if (view == null) {
            throw new IllegalArgumentException("BasePresenter view = null");
        }

        this.view = view;
    }

    public void setCard(Card card) {
        cardRef = new WeakReference<>(card);
    }

    public View getView() {
        return view;
    }

    public final Model getModel() {
        return model;
    }

    /**
     * The model is stored before onBind runs, so getModel already works inside onBind; bound turns
     * true only after onBind returns.
     */
    void bind(Model model) {
        this.model = model;
        onBind(model);
        bound = true;
    }

    /**
     * onUnbind runs while the old model is still set, so subclasses can read it; the model and
     * both flags are cleared afterwards.
     */
    void unbind() {
        onUnbind();
        this.model = null;
        bound = false;
        loading = false;
    }

    protected void startLoading() {
        loading = true;
    }

    protected void stopLoading() {
        loading = false;
    }

    protected abstract void onBind(Model model);

    protected void onUnbind() {
        // empty by default
    }
}
