/*
 * Runs a piece of business work and publishes its outcome. execute passes run a callback that
 * unwraps the Result, puts a value into LiveData for observers, and sends any error to the handler
 * set earlier. Observers are registered with observeForever, so they get values regardless of
 * lifecycle and must be removed with removeObserver.
 */
package com.calbenor.android.base.arch;

import android.arch.lifecycle.Observer;
import android.arch.lifecycle.MutableLiveData;
import android.os.Message;

/**
 * UseCase是对业务逻辑的抽象
 */
public abstract class UseCase<T, Params> {
    private IThrowableHandler throwableHandler;
    private MutableLiveData<T> liveData = new MutableLiveData<>();
    private MutableLiveData<Message> messageLiveData = new MutableLiveData<>();

    private boolean cancelled = false;

    /**
     * 设置了异常处理器之后，use case结果中的异常会交给这个handler处理
     */
    public final void setThrowableHandler(IThrowableHandler handler) {
        this.throwableHandler = handler;
    }

    protected abstract void run(Params params, ICallback<T> callback);

    /**
     * The callback calls LiveData.setValue, so run must deliver its Result on the main thread.
     */
    public void execute(Params params) {
        run(params, new ICallback<T>() {
            @Override
            public void onResult(Result<T> result) {
                try {
                    T res = result.getOrThrow();
                    liveData.setValue(res);
                } catch (Throwable e) {
                    // Without a handler, errors are swallowed, and so is a null success value,
                    // since getOrThrow throws for it.
                    if (throwableHandler != null) {
                        throwableHandler.onThrowable(e);
                    }
                }
            }
        });
    }

    public void observe(Observer<T> observer) {
        liveData.observeForever(observer);
    }

    public void removeObserver(Observer<T> observer) {
        liveData.removeObserver(observer);
    }

    public T getValue() {
        return liveData.getValue();
    }

    public void setValue(T t) {
        liveData.setValue(t);
    }

    /**
     * 在物理意义上并不会cancel掉正在执行的任务，只是标记了cancel
     */
    public void cancel() {
        this.cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
