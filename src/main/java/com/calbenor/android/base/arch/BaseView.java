/*
 * Screen-side half of the presenter pair: it holds the host Activity and the presenter, which
 * BasePresenter sets before calling initView, and draws each value in render.
 */
package com.calbenor.android.base.arch;

import android.app.Activity;

public abstract class BaseView<T> {
    protected BasePresenter presenter;
    protected Activity activity=null;

    public BaseView(Activity activity){
        this.activity = activity;
    }

    public void setPresenter(BasePresenter presenter) {
        this.presenter = presenter;
    }

    public Activity getActivity(){
        return this.activity;
    }

    /**
     * 在初始化完成之后的逻辑就在init函数里面执行
     */
    public abstract void initView();

    public abstract void render(T t);

}
