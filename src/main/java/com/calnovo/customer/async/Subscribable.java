/*
 * Contract for holding Rx subscriptions, either unkeyed or under a string key, and cancelling them
 * singly, by key, or all at once.
 */
package com.calnovo.customer.async;

import android.support.annotation.NonNull;

import rx.Subscription;

public interface Subscribable {

  void subscribe(@NonNull final Subscription subscription);
  
  void subscribe(@NonNull final String key, @NonNull final Subscription subscription);

  void unsubscribe(@NonNull final Subscription subscription);

  void unsubscribe(@NonNull final String key);

  void unsubscribeFromAll();
}
