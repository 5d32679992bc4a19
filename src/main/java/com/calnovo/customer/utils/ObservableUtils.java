package com.calnovo.customer.utils;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Transformers for compose(): the work runs off the main thread and the results come back on it.
 */
public final class ObservableUtils {

    private ObservableUtils() {
    }

    /**
     * For blocking input and output, such as network and database calls.
     */
    public static <T> Observable.Transformer<T, T> applyIoSchedulers() {
        return observable -> observable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * For work that keeps the processor busy, on the fixed-size computation pool.
     */
    public static <T> Observable.Transformer<T, T> applyComputeSchedulers() {
        return observable -> observable
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread());
    }
}
