/*
 * Base presenter that ties Rx subscriptions to the view's lifetime. Every subscription goes into
 * one CompositeSubscription, and detaching the view unsubscribes all of them. Tagged subscriptions
 * are also kept in a map, so subscribing again under the same tag cancels the earlier one, leaving
 * at most one live subscription per tag.
 */
package com.calnovo.customer.components;

import android.support.annotation.NonNull;

import com.hannesdorfmann.mosby.mvp.MvpBasePresenter;
import com.calnovo.customer.async.Subscribable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

public abstract class BasePresenter<V extends com.hannesdorfmann.mosby.mvp.MvpView> extends MvpBasePresenter<V> implements Subscribable {

    private CompositeSubscription compositeSubscription;

    private Map<String, Subscription> subscriptions;

    public BasePresenter() {
        compositeSubscription = new CompositeSubscription();
        subscriptions = new ConcurrentHashMap<String, Subscription>(32);
    }

    @Override
    public void detachView(boolean retainInstance) {
        super.detachView(retainInstance);

        unsubscribeFromAll();
    }

    @Override
    public void subscribe(@NonNull Subscription subscription) {
        compositeSubscription.add(subscription);
    }

    @Override
    public void subscribe(@NonNull String subscriptionTag, @NonNull Subscription subscription) {
        // put returns the value it replaced; the identity check keeps a repeat call with the same
        // object from unsubscribing the subscription it is about to add back.
        Subscription previous = subscriptions.put(subscriptionTag, subscription);
        if (previous != null && previous != subscription) {
            unsubscribe(previous);
        }
        subscribe(subscription);
    }

    @Override
    public void unsubscribe(@NonNull Subscription subscription) {
        // CompositeSubscription.remove also unsubscribes the subscription it removes; the tag map
        // is not changed here.
        compositeSubscription.remove(subscription);

    }

    @Override
    public void unsubscribe(@NonNull String subscriptionTag) {
        Subscription subscription = subscriptions.remove(subscriptionTag);
        if (subscription != null) {
            unsubscribe(subscription);
        }
    }

    @Override
    public void unsubscribeFromAll() {
        // clear unsubscribes everything but leaves the composite usable, so the presenter can
        // subscribe again after a later attach.
        compositeSubscription.clear();
        subscriptions.clear();
    }
}
