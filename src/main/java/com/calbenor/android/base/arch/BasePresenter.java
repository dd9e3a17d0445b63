/*
 * Ties a use case's data to a view. The constructor links the view back to this presenter, routes
 * use case errors here, and subscribes a weakly held observer, so every new use case value is
 * passed to view.render. Subclasses supply onEnterScope, onLoad and onSave. They must call
 * onExitScope when done, because the subscription has no lifecycle owner and stays until it is
 * removed.
 */
package com.calbenor.android.base.arch;

import android.arch.lifecycle.Observer;
import android.content.Context;

import java.lang.ref.WeakReference;

public abstract class BasePresenter<T, Params> implements IPresenter, IThrowableHandler {
    private Context context;
    protected UseCase<T, Params> useCase;
    protected BaseView<T> view;
    protected Params params;
    private Observer<T> observer;

    public BasePresenter(Context context, UseCase<T, Params> useCase, BaseView<T> view, Params mParams){
        this.context = context;
        this.params = mParams;
        this.useCase = useCase;
        this.view = view;
        // The presenter is set before initView so that initView can already reach it.
        this.view.setPresenter(this);
        this.view.initView();

        // use case中的异常交给presenter处理
        this.useCase.setThrowableHandler(this);

        // 我们需要用一个弱引用的observer来减少循环引用
        observer = new WeakObserver<>(new WeakReference<>(view));
        // presenter关联到use case的liveData上去，那么就收到use case中的数据变动
        // 然后通过view去render到ui
        attachObserver(this.useCase);

    }

    private void attachObserver(UseCase<T, Params> useCase){
        useCase.observe(observer);
    }

    private void detachObserver(UseCase<T, Params> useCase){
        useCase.removeObserver(observer);
    }

    public Context getContext() {
        return context;
    }

    @Override
    public void onExitScope() {
        detachObserver(useCase);
    }

    /**
     * Errors are dropped unless a subclass overrides this.
     */
    @Override
    public void onThrowable(Throwable throwable) {
    }

    private static class WeakObserver<T> implements Observer<T> {

        private WeakReference<BaseView<T>> viewRef;

        public WeakObserver(WeakReference<BaseView<T>> viewRef) {
            this.viewRef = viewRef;
        }

        @Override
        public void onChanged(T t) {
            // Once the view has been collected, new values are simply skipped.
            BaseView<T> baseView = viewRef.get();
            if (baseView != null) {
                baseView.render(t);
            }
        }
    }
}
