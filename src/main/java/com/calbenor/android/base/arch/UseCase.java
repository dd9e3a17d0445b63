package com.calbenor.android.base.arch;

import android.arch.lifecycle.Observer;
import android.arch.lifecycle.f;
import android.os.Message;

/**
 * UseCase是对业务逻辑的抽象
 */
public abstract class UseCase<T, Params> {
    private IThrowableHandler throwableHandler;
    private f<T> liveData = new f<>();
    private f<Message> messageLiveData = new f<>();

    private boolean cancelled = false;

    /**
     * 设置了异常处理器之后，use case结果中的异常会交给这个handler处理
     */
    public final void setThrowableHandler(IThrowableHandler handler) {
        this.throwableHandler = handler;
    }

    protected abstract void run(Params params, ICallback<T> callback);

    public void execute(Params params) {
        run(params, new ICallback<T>() {
            @Override
            public void onResult(Result<T> result) {
                try {
                    T res = result.getOrThrow();
                    liveData.b(res);
                } catch (Throwable e) {
                    if (throwableHandler != null) {
                        throwableHandler.onThrowable(e);
                    }
                }
            }
        });
    }

    public void observe(Observer<T> observer) {
        liveData.a(observer);
    }

    public void removeObserver(Observer<T> observer) {
        liveData.b(observer);
    }

    public T getValue() {
        return liveData.a();
    }

    public void setValue(T t) {
        liveData.b(t);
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
