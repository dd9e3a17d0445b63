/*
 * Holder whose item view is the view of the Card it keeps in cell, so adapters reach the card for
 * binding and lifecycle calls.
 */
package com.calbenor.android.base.basefragment.recyclerview;

import android.support.v7.widget.RecyclerView;

import com.calbenor.android.base.basefragment.card.Card;

public class ModelViewHolder extends RecyclerView.ViewHolder {

    public Card cell;

    public ModelViewHolder(Card cell) {
        super(cell.getView());
        this.cell = cell;
    }

}
