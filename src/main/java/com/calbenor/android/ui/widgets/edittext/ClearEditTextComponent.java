/*
 * Keeps a clear button in step with an EditText. The constructor registers as a TextWatcher and
 * sets the first visibility, afterTextChanged updates it on every edit, and onDestroy removes both
 * listeners. The ON_DESTROY call only comes if the caller adds this object to a Lifecycle.
 */
package com.calbenor.android.ui.widgets.edittext;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

/**
 * Pairs an EditText with a clear button: the button shows only while there is text, and a tap on
 * it empties the field. Added as a lifecycle observer, it lets go of the field when its owner is
 * destroyed.
 */
public class ClearEditTextComponent implements LifecycleObserver, TextWatcher {

    private final EditText editText;
    private final View clearView;

    public ClearEditTextComponent(EditText editText, View clearView) {
        this.editText = editText;
        this.clearView = clearView;
        editText.addTextChangedListener(this);
        // Setting empty text triggers afterTextChanged, which then hides the button.
        clearView.setOnClickListener(v -> editText.setText(""));
        updateClearView();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void onDestroy() {
        editText.removeTextChangedListener(this);
        clearView.setOnClickListener(null);
    }

    private void updateClearView() {
        // GONE rather than INVISIBLE, so the hidden button frees its space.
        clearView.setVisibility(editText.length() > 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        updateClearView();
    }
}
