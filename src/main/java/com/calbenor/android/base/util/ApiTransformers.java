/*
 * Provides RxJava transformers that run each API response through MGHttpManager's status check and
 * turn every failure into an MGHttpException; one passes the response through, the other unwraps
 * its data. Both go through applyCommonHandling, so status checking and error mapping behave the
 * same in each.
 */
package com.calbenor.android.base.util;

import com.calbenor.android.network.MGHttpManager;
import com.calbenor.base.network.apimodel.base.BaseApiModel;
import com.calbenor.base.network.apimodel.base.BaseDataApiModel;
import com.calbenor.base.network.base.common.MGHttpException;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

public class ApiTransformers {
    public static <T extends BaseApiModel> ObservableTransformer<T, T> apiModelTransformer() {
        return new ObservableTransformer<T, T>() {
            @Override
            public ObservableSource<T> apply(Observable<T> upstream) {
                return applyCommonHandling(upstream);
            }
        };
    }


    public static <T, RESPONSE extends BaseDataApiModel<T>> ObservableTransformer<RESPONSE, T> dataTransformer() {
        return new ObservableTransformer<RESPONSE, T>() {
            @Override
            public ObservableSource<T> apply(Observable<RESPONSE> upstream) {
               // The data is taken only after the status check and error mapping; a null from
               // getData makes map signal a NullPointerException, which reaches the subscriber
               // unwrapped because it arises after onErrorResumeNext.
               return applyCommonHandling(upstream).map(new Function<RESPONSE, T>() {
                    @Override
                    public T apply(RESPONSE response) throws Exception {
                        return response.getData();
                    }
                });
            }
        };
    }

    private static <T extends BaseApiModel> Observable<T> applyCommonHandling(Observable<T> upstream) {
        return upstream.doOnNext(new Consumer<T>() {
            @Override
            public void accept(T response) throws Exception {
                MGHttpManager.getInstance().checkStatus(response);
            }
        }).onErrorResumeNext(new Function<Throwable, ObservableSource<? extends T>>() {
            @Override
            public ObservableSource<? extends T> apply(Throwable throwable) throws Exception {
                // An error from upstream or from checkStatus that is already an MGHttpException
                // passes unchanged; any other is wrapped by createException with code 1, so
                // subscribers see one exception type.
                if (throwable instanceof MGHttpException) {
                    return Observable.<T>error(throwable);
                }
                return Observable.<T>error(MGHttpManager.getInstance().createException(1, throwable));
            }
        });
    }
}
