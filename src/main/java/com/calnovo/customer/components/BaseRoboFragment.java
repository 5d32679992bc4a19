/*
 * Fragment base that joins Mosby MVP with RoboGuice injection and tracks Rx subscriptions by tag.
 * Injection happens in two stages: non-view members are injected in onCreate, and view members in
 * onViewCreated once the layout exists. Each stage runs before the matching superclass call, so
 * injected fields are set before the superclass's own work. Subscriptions go into one
 * CompositeSubscription plus a tag map that keeps at most one live subscription per tag, and
 * onDestroy releases them all.
 */
package com.calnovo.customer.components;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;

import com.hannesdorfmann.mosby.mvp.MvpFragment;
import com.hannesdorfmann.mosby.mvp.MvpPresenter;
import com.calnovo.customer.async.Subscribable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import roboguice.RoboGuice;

import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

public abstract class BaseRoboFragment<V extends com.calnovo.customer.components.MvpView, P extends MvpPresenter<V>> extends MvpFragment<V, P> implements com.calnovo.customer.components.MvpView, Subscribable {

    private CompositeSubscription compositeSubscription;

    private Map<String, Subscription> subscriptions;

    public BaseRoboFragment() {
        compositeSubscription = new CompositeSubscription();
        subscriptions = new ConcurrentHashMap<String, Subscription>(32);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // injectMembersWithoutViews fills only non-view fields, because the fragment has no views
        // yet at this point.
        RoboGuice.getInjector(getActivity()).injectMembersWithoutViews(this);

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // View fields can be resolved only now that the fragment's view has been created.
        RoboGuice.getInjector(getActivity()).injectViewMembers(this);

        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Runs after super.onDestroy; any subscription still alive is unsubscribed here, even when
        // a subclass never cleaned up.
        unsubscribeFromAll();
    }

    @Override
    public void runOnUIThread(Runnable runnable) {
        // getActivity is null while the fragment is detached, and the runnable is then dropped
        // without running.
        if (getActivity() != null)
            getActivity().runOnUiThread(runnable);
    }

    @Override
    public void subscribe(@NonNull Subscription subscription) {
        compositeSubscription.add(subscription);
    }

    @Override
    public void subscribe(@NonNull String subscriptionTag, @NonNull Subscription subscription) {
        Subscription previous = subscriptions.put(subscriptionTag, subscription);
        // The identity check keeps a repeat subscribe with the same object from unsubscribing the
        // subscription it then adds back.
        if (previous != null && previous != subscription) {
            unsubscribe(previous);
        }
        subscribe(subscription);
    }

    @Override
    public void unsubscribe(@NonNull Subscription subscription) {
        // Removing from the composite also unsubscribes it; any tag entry that points to it stays
        // in the map.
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
        // clear unsubscribes all of them and keeps the composite usable for later subscriptions.
        compositeSubscription.clear();
        subscriptions.clear();
    }
}
