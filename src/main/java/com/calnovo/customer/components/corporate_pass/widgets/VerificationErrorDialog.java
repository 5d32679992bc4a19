/*
 * Shows a full-width, untitled error dialog with a message and two actions, retry and resend code.
 * Each action passes its click to its own optional listener and then dismisses. The caller decides
 * what happens next, and the dialog closes in either case. The message can be set from a resource
 * id, an id with format arguments, or plain text. The first two resolve the string through the
 * context and pass it on to the plain-text form.
 */
package com.calnovo.customer.components.corporate_pass.widgets;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.calnovo.customer.R;

public class VerificationErrorDialog extends Dialog {
  private TextView message;
  @Nullable
  private View.OnClickListener retryClickListener;
  @Nullable
  private View.OnClickListener resendCodeClickListener;

  public VerificationErrorDialog(Context context) {
    super(context);

    init(context);
  }

  public VerificationErrorDialog(Context context, int themeResId) {
    super(context, themeResId);

    init(context);
  }

  public VerificationErrorDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
    super(context, cancelable, cancelListener);

    init(context);
  }

  private void init(@NonNull final Context context) {
    final VerificationErrorDialog dialog = this;

    // Requested before setContentView, which is the only point where a window still accepts
    // feature requests.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    final View view = inflater.inflate(R.layout.dialog_corporate_pass_verification_error, null, false);
    setCanceledOnTouchOutside(false);
    setContentView(view);
    // Keeps the theme's window attributes and overrides only the size: full screen width, height
    // wrapped to the content.
    WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
    layoutParams.copyFrom(getWindow().getAttributes());
    layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
    layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
    getWindow().setAttributes(layoutParams);

    message = (TextView) view.findViewById(R.id.message);

    Button retry = (Button) view.findViewById(R.id.retry);
    // Listener first, dismiss second, so the retry handler runs while the dialog is still showing.
    retry.setOnClickListener(view1 -> {
      if (retryClickListener != null)
        retryClickListener.onClick(view1);
      dialog.dismiss();
    });

    // Resend code is a TextView rather than a Button. Setting a click listener makes it clickable,
    // and it follows the same listener-then-dismiss order as retry.
    TextView resendCode = (TextView) view.findViewById(R.id.resend_code);
    resendCode.setOnClickListener(view1 -> {
      if (resendCodeClickListener != null)
        resendCodeClickListener.onClick(view1);
      dialog.dismiss();
    });
  }

  @Nullable
  public View.OnClickListener getRetryClickListener() {
    return retryClickListener;
  }

  public void setRetryClickListener(@Nullable View.OnClickListener retryClickListener) {
    this.retryClickListener = retryClickListener;
  }

  @Nullable
  public View.OnClickListener getResendCodeClickListener() {
    return resendCodeClickListener;
  }

  public void setResendCodeClickListener(@Nullable View.OnClickListener resendCodeClickListener) {
    this.resendCodeClickListener = resendCodeClickListener;
  }

  /**
   * Resolves the id through the dialog's context and passes the text to the String overload.
   */
  public void setMessageText(@StringRes int resId) {
    setMessageText(getContext().getString(resId));
  }

  /**
   * Fills the resource's placeholders from formatArgs in the same way as String.format. A call
   * with only an id picks the overload above instead.
   */
  public void setMessageText(@StringRes int resId, Object... formatArgs) {
    setMessageText(getContext().getString(resId, formatArgs));
  }

  public void setMessageText(@NonNull String text) {
    message.setText(text);
  }
}
