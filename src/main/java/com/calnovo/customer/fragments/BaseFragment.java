/*
 * Ties Rx subscriptions to the fragment's lifetime. Every subscription goes into one
 * CompositeSubscription. Tagged ones are also kept in a map, so a later call can cancel or replace
 * them by tag. onDestroy clears both.
 */
package com.calnovo.customer.fragments;

import android.support.annotation.NonNull;

import com.calnovo.customer.async.Subscribable;

import java.util.HashMap;
import java.util.Map;

import roboguice.fragment.RoboFragment;

import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

public abstract class BaseFragment extends RoboFragment implements Subscribable {
    private CompositeSubscription subscription = new CompositeSubscription();
    private Map<String, Subscription> subscriptions = new HashMap<>();

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the composite unsubscribes everything it holds, so requests the fragment
        // started end with it.
        unsubscribeFromAll();
    }

    @Override
    public void subscribe(@NonNull Subscription subscription) {
        this.subscription.add(subscription);
    }

    @Override
    public void unsubscribe(@NonNull Subscription subscription) {
        this.subscription.remove(subscription);
    }

    @Override
    public void unsubscribeFromAll() {
        subscription.clear();
        subscriptions.clear();
    }

    @Override
    public void subscribe(@NonNull String tag, @NonNull Subscription subscription) {
        // A reused tag replaces the map entry and unsubscribes the earlier subscription.
        Subscription previous = subscriptions.put(tag, subscription);
        // The identity check keeps a subscription alive when it is registered again under its own
        // tag.
        if (previous != null && previous != subscription) {
            unsubscribe(previous);
        }
        subscribe(subscription);
    }

    @Override
    public void unsubscribe(@NonNull String tag) {
        Subscription subscription = subscriptions.get(tag);

        if (subscription != null) {
            unsubscribe(subscription);
            // An unknown tag is a no-op.
            subscriptions.remove(tag);
        }
    }
}
