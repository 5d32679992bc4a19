/*
 * Pairs an EditText with a callback that EditTextOnSubscribe calls with the new text on every
 * change, before it emits that text.
 */
package com.calnovo.customer.rx;

import android.widget.EditText;

public abstract class RxOnTextChanged {
  private EditText editText;

  public RxOnTextChanged(EditText editText) {
    this.editText = editText;
  }

  public EditText getEditText() {
    return editText;
  }

  public abstract void onTextChanged(String t);

}
