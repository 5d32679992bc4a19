/*
 * A base Rx subscriber that turns failed network calls into user feedback. onError passes the
 * throwable to handleError, which logs it to WebEngage and sends it, by exception type, to one
 * handler. Depending on the case and on mIsBlocking, a handler shows an error toast, opens a
 * full-screen activity, or posts a LogoutEvent on the default EventBus. Subclasses override onNext
 * and onCompleted, both empty here.
 */
package com.calnovo.customer.async;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.widget.Toast;

import com.calnovo.api.ErrorCodeReturnedException;
import com.calnovo.customer.MyWebengage;
import com.calnovo.customer.R;
import com.calnovo.customer.activities.Intents;
import com.calnovo.customer.api2.errors.BaseError;
import com.calnovo.http.LogoutEvent;
import com.calnovo.widget.ToastFactory;

import de.greenrobot.event.EventBus;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.TimeoutException;

import retrofit2.HttpException;

import rx.Observable;
import rx.Subscriber;

public abstract class NetworkSubscriber<T> extends Subscriber<T> {

  private static final String TAG = "NetworkSubscriber";
  /**
   * When true, a missing network, a timeout or a 5xx error opens a full-screen activity instead of a toast.
   */
  private boolean mIsBlocking = false;

  @NonNull
  private final Context mContext;

  public NetworkSubscriber(@NonNull final Context context) {
    mContext = context;
  }

  public NetworkSubscriber(@NonNull final Context context, boolean isBlocking) {
    mContext = context;
    mIsBlocking = isBlocking;
  }

  /**
   * A no-op, so a subclass that does not override it gets no completion handling.
   */
  @Override
  public void onCompleted() {

  }

  @Override
  public void onError(Throwable e) {
    // Each error goes through the same classification, using the context given at construction.
    // Nothing is rethrown to the caller.
    handleError(e, mContext);
  }

  @Override
  public void onNext(T result) {

  }

  private void logErrorWebenaggeevent(int errorCode, String errorMessage) {
    // Log Error event to webengage
    MyWebengage.logErrorWebenaggeevent(errorCode, errorMessage);
  }

  /**
   * The instanceof tests run top to bottom, so a type caught by an earlier branch never reaches a
   * later one. Every branch logs first: HTTP errors with their status code and all the others with
   * -1. Each handler then returns Observable.error of the same throwable.
   */
  private <T> Observable<? extends T> handleError(@NonNull final Throwable ex,
      @NonNull final Context context) {
    if (ex instanceof HttpException) {
      HttpException httpException = (HttpException) ex;
      logErrorWebenaggeevent(httpException.code(), ex.getMessage());
      return handleRetrofitError2(httpException, context);
    }
    else if (ex instanceof UnknownHostException) {
      logErrorWebenaggeevent(-1, ex.getMessage());
      return handleUnknownHostException(ex, context);
    } else if (ex instanceof SocketTimeoutException || ex instanceof TimeoutException) {
      // Retrofit hands a timeout on as the exception itself, never as an HttpException's cause.
      logErrorWebenaggeevent(-1, ex.getMessage());
      if(mIsBlocking) {
        Intents.openConnectionTimeoutActivity(context, false);
      } else {
        showToastOnMainThread(context, R.string.connection_issues);
      }
      return Observable.error(ex);
    } else if (ex instanceof ErrorCodeReturnedException) {
      logErrorWebenaggeevent(-1, ex.getMessage());
      return handleLibraryHttpClientError((ErrorCodeReturnedException) ex, context);
    }
    else if (ex instanceof BaseError) {
      logErrorWebenaggeevent(-1, ex.getMessage());
      return handleBaseError(ex, context);
    }
    else {
      logErrorWebenaggeevent(-1, ex.getMessage());
      return handleUnknownError(ex, context);
    }
  }

  private <T> Observable<? extends T> handleRetrofitError2(
      @NonNull final HttpException ex, @NonNull final Context context) {

    // A cause of UnknownHostException is checked before the status code and is treated like a
    // missing network.
    if (ex.getCause() instanceof UnknownHostException) {
      if(mIsBlocking) {
        Intents.openNoInternetActivity(context, false);
      } else {
        showToastOnMainThread(context, R.string.no_internet_connection);
      }
    } else if (ex.code() == 401 || (ex.code() >= 500 && ex.code() < 600)) {
      if(ex.code() == 401) {
        EventBus.getDefault().post(new LogoutEvent());
        showToastOnMainThread(context, context.getString(R.string.unauthorized_error));
      } else if (ex.code() >= 500 && ex.code() < 600){
        if(mIsBlocking) {
          Intents.openServerDownActivity(context,false);
        } else {
          showToastOnMainThread(context, R.string.server_timeout);
        }
      }
    }  else if (ex != null && ex.getMessage() != null && ex.getMessage()
        .contains("Permission denied")) {
      ToastFactory
          .showErrorToast(context, R.string.restricted_data_use, Toast.LENGTH_LONG);
    } else {
      showToastOnMainThread(context, R.string.invalid_server);
    }
    return Observable.error(ex);
  }

  private <T> Observable<? extends T> handleUnknownHostException(
      @NonNull final Throwable ex, @Nullable final Context context) {
    // With a null context the no-internet feedback is skipped, but the error is still returned.
    if (context != null) {
      if(mIsBlocking) {
        Intents.openNoInternetActivity(context, false);
      } else {
        showToastOnMainThread(context, context.getString(R.string.no_internet_connection));
      }
    }
    return Observable.error(ex);
  }

  private <T> Observable<? extends T> handleLibraryHttpClientError(
      @NonNull final ErrorCodeReturnedException ex, @NonNull final Context context) {
    // A 401 is handled the same way as a Retrofit 401. Any other status gets the generic
    // unknown-error toast.
    if (ex.getHttpStatusCode() == 401) {
      EventBus.getDefault().post(new LogoutEvent());
      showToastOnMainThread(context, context.getString(R.string.unauthorized_error));
      return Observable.error(ex);
    } else {
      return handleUnknownError(ex, context);
    }
  }

  private <T> Observable<? extends T> handleUnknownError(
      @NonNull final Throwable ex, @Nullable final Context context) {
    // Logs the full stack trace before the generic toast.
    Log.e(TAG, "Unknown network error occurred!", ex);
    if (context != null) {
      showToastOnMainThread(context, R.string.unknown_network_error);
    }
    return Observable.error(ex);
  }

  private <T> Observable<? extends T> handleBaseError(
      @NonNull final Throwable ex, @Nullable final Context context) {
    // The BaseError message itself is the toast text. A null message shows no toast, while the log
    // line reads "null".
    Log.e(TAG, String.valueOf(ex.getMessage()));
    if (context != null && ex != null && ex.getMessage() != null) {
      showToastOnMainThread(context, ex.getMessage());
    }
    return Observable.error(ex);
  }

  private void showToastOnMainThread(final Context context, final int stringId) {
    // The Handler is bound to the main looper, so the toast is shown on the UI thread whatever
    // thread onError runs on. The post is asynchronous, so the toast appears after this method
    // returns.
    final Handler handler = new Handler(context.getMainLooper());
    // post a runnable to the handler
    handler.post(new Runnable() {
      @Override
      public void run() {
        ToastFactory.showErrorToast(context, stringId);
      }
    });
  }

  private void showToastOnMainThread(final Context context, final String msg) {
    final Handler handler = new Handler(context.getMainLooper());
    // post a runnable to the handler
    handler.post(new Runnable() {
      @Override
      public void run() {
        ToastFactory.showErrorToast(context, msg);
      }
    });
  }
}
