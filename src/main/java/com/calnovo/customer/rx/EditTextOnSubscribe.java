/*
 * Turns an EditText's text changes into an RxJava stream. On subscribe it attaches a TextWatcher
 * and at once emits the current text. After that, each change calls the RxOnTextChanged callback
 * and then emits the new text. Unsubscribing removes the watcher through a MainThreadSubscription.
 */
package com.calnovo.customer.rx;

import android.text.Editable;
import android.text.TextWatcher;

import rx.Observable;
import rx.Subscriber;

public class EditTextOnSubscribe implements Observable.OnSubscribe<String> {

  private RxOnTextChanged rxOnTextChanged;

  public EditTextOnSubscribe(RxOnTextChanged rxOnTextChanged) {
    this.rxOnTextChanged = rxOnTextChanged;
  }

  @Override
  public void call(final Subscriber<? super String> subscriber) {
    MainThreadSubscription.verifyMainThread();
    final TextWatcher watcher = new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence charSequence, int i,
          int i1,
          int i2) {
      }

      @Override
      public void onTextChanged(CharSequence charSequence, int i,
          int i1,
          int i2) {
        // The callback runs on every change while the watcher is attached; only onNext is guarded
        // by the unsubscribed check.
        rxOnTextChanged.onTextChanged(charSequence.toString());
        if (!subscriber.isUnsubscribed()) {
          subscriber.onNext(charSequence.toString());
        }
      }

      @Override
      public void afterTextChanged(Editable editable) {
      }
    };
    subscriber.add(new MainThreadSubscription() {
      @Override
      protected void onUnsubscribe() {
        rxOnTextChanged.getEditText().removeTextChangedListener(watcher);
      }
    });
    rxOnTextChanged.getEditText().addTextChangedListener(watcher);
    // This first emission gives a new subscriber the current text, which may be empty, before any
    // edit happens.
    subscriber.onNext(rxOnTextChanged.getEditText().getText().toString());
  }
}
