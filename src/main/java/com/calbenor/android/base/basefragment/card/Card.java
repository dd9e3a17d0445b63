/*
 * Groups a card's root view with its presenters and fans each call out to them. bind tags the root
 * view with the model and the card through ViewTags, which lets ExposeTracker find the model from
 * a child view, and then binds each presenter in the order it was added. unbind clears the model's
 * resource-loaded flag before unbinding the presenters, and startAll and stopAll toggle each
 * presenter's loading flag.
 */
package com.calbenor.android.base.basefragment.card;

import android.support.annotation.NonNull;
import android.view.View;

import com.calbenor.android.base.basefragment.model.Model;
import com.calbenor.android.base.basefragment.page.BasePageController;
import com.calbenor.android.base.basefragment.util.ViewTags;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;

public class Card {

    private final View view;
    private final List<BasePresenter> presenters;
    private Model model;
    private WeakReference<BasePageController> pageRef;

    public Card(View view) {
        this.view = view;
        presenters = new LinkedList<>();
    }

    public View getView() {
        return view;
    }

    public void bind(Model model) {
        this.model = model;
        ViewTags.setModel(view,model);
        ViewTags.setCardPresenter(view, this);
        for (BasePresenter presenter : presenters) {
            presenter.bind(model);
        }
    }

    /**
     * Needs an earlier bind, since it reads the stored model.
     */
    public void unbind() {
        // With resLoaded false, ExposeTracker will not count this model as exposed until something
        // sets the flag again.
        model.getExposeInfo().setResLoaded(false);
        for (BasePresenter presenter : presenters) {
            presenter.unbind();
        }
    }

    public void setPage(BasePageController page) {
        pageRef = new WeakReference<BasePageController>(page);
    }

    public void startAll() {
        for (BasePresenter presenter : presenters) {
            presenter.startLoading();
        }
    }

    public void stopAll() {
        for (BasePresenter presenter : presenters) {
            presenter.stopLoading();
        }
    }

    public Card addPresenter(BasePresenter presenter) {
        return addPresenterAt(0, presenter);
    }

    /**
     * A positive index is looked up as a view id inside the card view; zero or below uses the root
     * view, so addPresenter always targets the root.
     */
    public Card addPresenterAt(int index, @NonNull BasePresenter presenter) {
        View presenterView = index > 0 ? view.findViewById(index) : view;
        presenter.setView(presenterView);

        // The presenter is appended to the end whatever the index is, so bind order is insertion
        // order.
        presenters.add(presenter);
        presenter.setCard(this);
        return this;
    }
}
