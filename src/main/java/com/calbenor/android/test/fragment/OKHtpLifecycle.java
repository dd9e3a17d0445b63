/*
 * Cancels work when a chosen Android lifecycle event arrives. The constructor registers the object
 * on the owner's lifecycle, and each event it receives is pushed into a PublishSubject.
 * disposeWhen waits on that subject for the first matching event and then disposes the given
 * Disposable. disposeWhenCall adapts a Retrofit Call to that contract so the request gets
 * canceled. The subject replays nothing, so disposeWhen must be called before the target event
 * happens.
 */
package com.calbenor.android.test.fragment;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.OnLifecycleEvent;

import com.calbenor.base.util.log.DebugLog;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Predicate;

import javax.annotation.Nonnull;

import retrofit2.Call;

public class OKHtpLifecycle implements LifecycleObserver {
    /**
     * The lifecycle delivers catch-up events during addObserver in the constructor, before anyone
     * can subscribe, so those events are lost.
     */
    private final io.reactivex.subjects.PublishSubject<Lifecycle.Event> eventSubject = io.reactivex.subjects.PublishSubject.create();

    public static OKHtpLifecycle create(LifecycleOwner owner) {
        return new OKHtpLifecycle(owner);
    }

    public OKHtpLifecycle(LifecycleOwner owner) {
        owner.getLifecycle().addObserver(this);
    }


    /**
     * The ON_ANY handler with the (owner, event) signature receives every event. The observer
     * unregisters itself on ON_DESTROY, so no event ever follows it.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_ANY)
    void onEvent(LifecycleOwner owner, Lifecycle.Event event) {
        DebugLog.debug("zyb", "onEvent :" + event.name());
        eventSubject.onNext(event);
        if (event == Lifecycle.Event.ON_DESTROY) {
            owner.getLifecycle().removeObserver(this);
        }
    }

    /**
     * The filter keeps only untilEvent, and take(1) ends the stream after the first match, so the
     * target is disposed at most once per call. The isDisposed checks stop a completion that
     * follows the match from disposing it again.
     */
    public void disposeWhen(Disposable disposable, @Nonnull Lifecycle.Event untilEvent) {
        eventSubject
                .filter(new Predicate<Lifecycle.Event>() {


                    @Override
                    public boolean test(Lifecycle.Event event) throws Exception {
                        return isTargetEvent(event);
                    }

                    public boolean isTargetEvent(Lifecycle.Event event) throws Exception {
                        DebugLog.debug("zyb", "disposeWhen :" + event.name());
                        return untilEvent.equals(event);
                    }
                })
                .take(1L)// 执行一次就结束
                .subscribe(new Observer<Lifecycle.Event>() {

                    // Handle from onSubscribe, used to leave the subject once the target is
                    // disposed.
                    Disposable upstream;

                    @Override
                    public void onNext(Lifecycle.Event event) {
                        onEventReceived(event);
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        upstream = d;
                    }

                    // Disposes the target unless it already is, then unsubscribes so no further
                    // events reach this observer.
                    public void onEventReceived(Lifecycle.Event event) {
                        if (!disposable.isDisposed()) {
                            disposable.dispose();
                        }
                        upstream.dispose();
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (!disposable.isDisposed()) {
                            disposable.dispose();
                        }
                    }

                    @Override
                    public void onComplete() {
                        if (!disposable.isDisposed()) {
                            disposable.dispose();
                        }
                    }
                });
    }


    /**
     * dispose cancels the call and isDisposed reports whether it is canceled, so a call canceled
     * elsewhere is not canceled again.
     */
    public void disposeWhenCall(final Call call, @Nonnull Lifecycle.Event event) {

        disposeWhen(new Disposable() {
                        @Override
                        public void dispose() {
                            call.cancel();
                        }

                        @Override
                        public boolean isDisposed() {
                            return call.isCanceled();
                        }
                    },
                event);
    }
}
