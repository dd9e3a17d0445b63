/*
 * Presenter hooks for entering and leaving a scope and for loading and saving Bundle state.
 */
package com.calbenor.android.base.arch;

import android.os.Bundle;

public interface IPresenter {

    public void onEnterScope();

    public void onExitScope();

    public void onLoad(Bundle savedInstanceState);

    public void onSave(Bundle outState);
}
