/*
 * Subscribes a request Flowable off the main thread and delivers its items and error back on the
 * main thread. It returns the Disposable so the caller can cancel.
 */
package com.beltador.eki_library.model.networkTool;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

/**
 * Runs a request on the io scheduler and hands its answer or error to the consumers on the main
 * thread, since they touch views.
 */
public class SimpleRequestPoster {

    public static <T> Disposable commit(Flowable<T> flowable, Consumer<? super T> onNext,
                                        Consumer<? super Throwable> onError) {
        // subscribeOn moves the subscription, and so the request, to the io scheduler. observeOn
        // then posts each item and the error to the main looper. Disposing the returned Disposable
        // stops delivery to both consumers.
        return flowable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(onNext, onError);
    }
}
