/*
 * Turns models into cards. The view type is the CardRegistry id for the model's template type,
 * createCell asks the registry for a card of that id and wraps it in a ModelViewHolder, and
 * bindCell binds the model at the position to that card. Attaching a holder calls startAll on its
 * card, detaching calls stopAll, and recycling calls unbind. Every RecyclerView callback casts the
 * holder to ModelViewHolder.
 */
package com.calbenor.android.base.basefragment.recyclerview;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.calbenor.android.adapter.BaseRecyclerAdapter;
import com.calbenor.android.base.basefragment.card.Card;
import com.calbenor.android.base.basefragment.card.CardRegistry;
import com.calbenor.android.base.basefragment.model.Model;

import java.util.HashSet;
import java.util.Set;

/**
 * Tracks attached holders so release() can stop and recycle them; subclasses supply items through
 * getModel.
 */
public abstract class ModelAdapter extends BaseRecyclerAdapter {

    /**
     * Holders now attached: added in onAttach, removed in onDetach, emptied by release() and
     * clearCells(); being a set, it holds each holder once.
     */
    private final Set<ModelViewHolder> activeCells = new HashSet<>();

    protected abstract void onCardCreated(Card card);

    public abstract Model getModel(int position);

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        onRecycle((ModelViewHolder) holder);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindCell((ModelViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createCell(parent, viewType);
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        onAttach((ModelViewHolder) holder);
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        onDetach((ModelViewHolder) holder);
    }

    @Override
    public Object getItem(int position) {
        return getModel(position);
    }

    @Override
    public final int getItemViewType(int position) {
        Model model = getModel(position);
        if (null != model) {
            return CardRegistry.getInstance().getId(model.getTemplateType());
        }
        return CardRegistry.UNKNOWN_CARD_ID;
    }

    public ModelViewHolder createCell(ViewGroup parent, int viewType) {
        Card cellView = createCellView(parent, viewType);
        return new ModelViewHolder(cellView);
    }

    public void bindCell(ModelViewHolder cell, int position) {
        Model model = getModel(position);
        // A null model from getModel is still passed to bind.
        if (null != cell.cell) {
            cell.cell.bind(model);
        }

    }

    public void onRecycle(ModelViewHolder holder) {
        // The base recycle runs before the card is unbound.
        super.onViewRecycled(holder);

        if (holder != null && holder.cell != null) {
            holder.cell.unbind();
        }
    }

    public void clearCells() {
        if (activeCells != null) {
            activeCells.clear();
        }
    }

    public void onAttach(ModelViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        this.activeCells.add(holder);

        if (holder != null && holder.cell != null) {
            holder.cell.startAll();
        }
    }

    @Override
    public void release() {
        // Each attached card is stopped and then unbound; the set is emptied only after the loop,
        // and onRecycle does not touch it during iteration.
        for (ModelViewHolder holder : activeCells) {
            if (holder != null && holder.cell != null) {
                holder.cell.stopAll();
            }

            onRecycle(holder);
        }
        this.clearCells();
    }

    @Override
    public int getItemCount() {
        // No items unless a subclass overrides this.
        return 0;
    }

    public void onDetach(ModelViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        this.activeCells.remove(holder);

        if (holder != null && holder.cell != null) {
            holder.cell.stopAll();
        }

    }

    protected Card createCellView(ViewGroup parent, int viewType) {
        Card card = CardRegistry.getInstance().createCard(parent, viewType);
        // Subclasses see every new card before a holder wraps it.
        onCardCreated(card);
        return card;
    }


}
