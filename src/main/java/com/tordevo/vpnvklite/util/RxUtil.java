/*
 * Three one-call subscription helpers. Each subscribes at once, delivers on the Android main
 * thread, and gives RxJava an error consumer, so no error is left unhandled.
 */
package com.tordevo.vpnvklite.util;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

/**
 * Shortcuts for the usual subscriptions: requests run on the io scheduler and results arrive on
 * the main thread.
 */
public class RxUtil {

    /**
     * A failed request is only logged, so it never reaches the app as an uncaught error.
     */
    public static <T> void networkConsumer(Observable<T> observable, Consumer<T> consumer) {
        networkConsumer(observable, consumer, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                throwable.printStackTrace();
            }
        });
    }

    /**
     * subscribeOn moves the subscription, and so the request itself, to the io pool; observeOn
     * then posts each value, or the error, to the main thread. The subscription is not returned,
     * so it runs until it completes or fails.
     */
    public static <T> void networkConsumer(Observable<T> observable, Consumer<T> consumer, Consumer<Throwable> errorConsumer) {
        observable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(consumer, errorConsumer);
    }

    /**
     * Calls the consumer on the main thread once the delay in milliseconds has passed, unless the
     * returned subscription is disposed first.
     */
    public static Disposable delayedConsumer(long millis, Consumer<Long> consumer) {
        // timer emits a single 0L on the computation scheduler; for example, delayedConsumer(1500,
        // c) calls c with 0 on the main thread 1.5 s later.
        return Observable.timer(millis, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(consumer, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        throwable.printStackTrace();
                    }
                });
    }

    /**
     * Hands the value to the consumer on the main thread.
     */
    public static <T> void mainThreadConsumer(T value, Consumer<T> consumer) {
        // RxJava 2 rejects a null value here with a NullPointerException; observeOn posts the
        // call, so the consumer runs later even when this is called on the main thread.
        Observable.just(value)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(consumer, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        throwable.printStackTrace();
                    }
                });
    }
}
