package com.calnovo.customer.rx;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicBoolean;

import rx.Subscription;

/**
 * Subscription whose clean-up touches views, so onUnsubscribe always runs on the main thread, once:
 * at once when unsubscribed there, else posted to it.
 */
public abstract class MainThreadSubscription implements Subscription {

  private final AtomicBoolean unsubscribed = new AtomicBoolean();

  /**
   * Throws IllegalStateException off the main thread.
   */
  public static void verifyMainThread() {
    if (Looper.myLooper() != Looper.getMainLooper()) {
      throw new IllegalStateException(
          "Expected to be called on the main thread but was " + Thread.currentThread().getName());
    }
  }

  @Override
  public final boolean isUnsubscribed() {
    return unsubscribed.get();
  }

  @Override
  public final void unsubscribe() {
    if (unsubscribed.compareAndSet(false, true)) {
      if (Looper.myLooper() == Looper.getMainLooper()) {
        onUnsubscribe();
      } else {
        new Handler(Looper.getMainLooper()).post(this::onUnsubscribe);
      }
    }
  }

  protected abstract void onUnsubscribe();
}
