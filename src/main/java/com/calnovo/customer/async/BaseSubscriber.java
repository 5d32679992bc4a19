package com.calnovo.customer.async;

import android.util.Log;

import rx.Subscriber;

/**
 * Subscriber for work that has no user feedback: an error is only logged. onNext and onCompleted
 * do nothing, so subclasses override the ones they need.
 */
public abstract class BaseSubscriber<T> extends Subscriber<T> {

  private static final String TAG = "BaseSubscriber";

  @Override
  public void onCompleted() {
    // Nothing to finish by default.
  }

  @Override
  public void onError(Throwable e) {
    Log.e(TAG, "Subscription failed", e);
  }

  @Override
  public void onNext(T result) {
    // Values are ignored unless a subclass handles them.
  }
}
