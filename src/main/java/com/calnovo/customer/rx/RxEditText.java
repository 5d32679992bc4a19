/*
 * Entry point that wraps an RxOnTextChanged in an Observable; each subscription attaches its own
 * text watcher.
 */
package com.calnovo.customer.rx;

import android.support.annotation.NonNull;

import rx.Observable;

public class RxEditText {

  public static Observable<String> onTextChange(@NonNull RxOnTextChanged onTextChanged) {
    return Observable.create(new EditTextOnSubscribe(onTextChanged));
  }
}
