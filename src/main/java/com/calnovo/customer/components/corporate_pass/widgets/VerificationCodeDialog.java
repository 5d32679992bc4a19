/*
 * Shows a full-width, untitled message dialog with a title, a message and a retry button that only
 * dismisses it. The title and the message each have three setters: a resource id, a resource id
 * with format arguments, and plain text. The first two resolve the string through the context and
 * pass it on to the plain-text form.
 */
package com.calnovo.customer.components.corporate_pass.widgets;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.calnovo.customer.R;

public class VerificationCodeDialog extends Dialog {
  private TextView message;
  private TextView title;

  public VerificationCodeDialog(Context context) {
    super(context);

    init(context);
  }

  public VerificationCodeDialog(Context context, int themeResId) {
    super(context, themeResId);

    init(context);
  }

  public VerificationCodeDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
    super(context, cancelable, cancelListener);

    init(context);
  }

  private void init(@NonNull final Context context) {
    final VerificationCodeDialog dialog = this;

    // Must come before setContentView, because the window accepts feature requests only before its
    // content is set.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    final View view = inflater.inflate(R.layout.dialog_corporate_pass_verification_code, null, false);
    setCanceledOnTouchOutside(false);
    setContentView(view);
    // Copies the current attributes and widens the window to the full screen width, with the
    // height following the content.
    WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
    layoutParams.copyFrom(getWindow().getAttributes());
    layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
    layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
    getWindow().setAttributes(layoutParams);

    message = (TextView) view.findViewById(R.id.message);
    title = (TextView) view.findViewById(R.id.title);

    Button retry = (Button) view.findViewById(R.id.retry);
    // Retry has no callback hook and only closes the dialog. A caller that needs to react can use
    // the Dialog's dismiss listener.
    retry.setOnClickListener(view1 -> dialog.dismiss());
  }

  /**
   * A call with only an id picks this overload rather than the varargs one below.
   */
  public void setTitleText(@StringRes int resId) {
    setTitleText(getContext().getString(resId));
  }

  /**
   * The resource's placeholders are filled from formatArgs in the same way as String.format.
   */
  public void setTitleText(@StringRes int resId, Object... formatArgs) {
    setTitleText(getContext().getString(resId, formatArgs));
  }

  public void setTitleText(@NonNull String text) {
    title.setText(text);
  }

  public void setMessageText(@StringRes int resId) {
    setMessageText(getContext().getString(resId));
  }

  public void setMessageText(@StringRes int resId, Object... formatArgs) {
    setMessageText(getContext().getString(resId, formatArgs));
  }

  public void setMessageText(@NonNull String text) {
    message.setText(text);
  }
}
