package com.calnovo.customer.api2;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.calnovo.customer.R;
import com.calnovo.customer.async.Subscribable;
import com.calnovo.http.LogoutEvent;
import com.calnovo.widget.ToastFactory;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import retrofit2.HttpException;

import rx.Observable;
import rx.Subscription;
import rx.android.observables.AndroidObservable;
import rx.functions.Action1;
import rx.functions.Func1;

/**
 * This class is responsible for crafting Observables which need special treatment :
 * - Bound observables
 * - Observables with redundant error handling
 *
 * It also provides utility functions for binding/unbinding Observables (globally and individually)
 */
@SuppressWarnings("UnusedDeclaration")
@Deprecated
public final class ObservableFactory {
    private static final String TAG = ObservableFactory.class.getSimpleName();
    private ObservableFactory() {}

    /**
     * Associate a subscription with a Fragment's lifecycle
     *
     * @param owner  a Fragment or a support Fragment
     * @param subscription  the subscription to associate
     */
    public static void subscribe(Object owner, Subscription subscription) {
        // A detached fragment yields a null activity, and the call then does nothing.
        subscribe(getActivityFromFragment(owner), subscription);
    }

    /**
     * Unbind a subscription from a Fragment's lifecycle
     *
     * @param owner  a Fragment or a support Fragment
     * @param subscription  the subscription to unbind
     */
    public static void unsubscribe(Object owner, Subscription subscription) {
        unsubscribe(getActivityFromFragment(owner), subscription);
    }

    /**
     * Unsubscribe from all Subscriptions bound to a fragment's lifecycle
     *
     * @param owner  the Fragment whose bound Subscriptions are released
     */
    public static void unsubscribeFromAll(Object owner) {
        unsubscribeFromAll(getActivityFromFragment(owner));
    }

    /**
     * Associate an Activity's lifecycle to automatically unsubscribe the provided subscription
     * @param activity  the Activity to bind to
     * @param subscription  the Subscription to bind
     */
    public static void subscribe(Activity activity, Subscription subscription) {
        // Activities that do not implement Subscribable are ignored. The subscription is then tied
        // to no lifecycle and stays live until the caller unsubscribes it.
        if (activity instanceof Subscribable) {
            ((Subscribable) activity).subscribe(subscription);
        }
    }

    /**
     * Unbind a Subscription from an Activity lifecycle
     * @param activity  the Activity bound to
     * @param subscription  the Subscription to unbind
     */
    public static void unsubscribe(Activity activity, Subscription subscription) {
        if (activity instanceof Subscribable) {
            ((Subscribable)activity).unsubscribe(subscription);
        }
    }

    /**
     * Unsubscribe from all Subscriptions bound to an activity's lifecycle
     *
     * @param activity  the Activity whose bound Subscriptions are released
     */
    public static void unsubscribeFromAll(Activity activity) {
        if (activity instanceof Subscribable) {
            ((Subscribable)activity).unsubscribeFromAll();
        }
    }

    /**
     * Useful for binding RxJava Observables to an Activity's Lifecycle
     * Such ensures that no live networking resources are left alive when starting a new Activity or
     * when an Activity is destroyed
     *
     * @param activity  the Activity to bind to
     * @param observable  the source observable
     * @return  an Observable which is schedule and unscheduled according to the Activity lifecycle
     */
    public static <T> Observable<T> bindActivity(final Activity activity, Observable<T> observable) {
        return bindActivity(activity, observable, null);
    }

    /**
     * Binds the observable to the activity and applies the shared error handling
     *
     * @param activity  the activity to register against
     * @param observable  the main observable
     * @param doOnErrorFunc    A function applied before (not intercepting) the error which is passed
     *                         downstream.
     */
    public static <T> Observable<T> bindActivity(final Activity activity, Observable<T> observable, final Action1<Throwable> doOnErrorFunc) {
        // onErrorResumeNext sits after the binding, so errors from the bound source reach
        // handleError. When handleError resumes with an empty Observable, the stream completes
        // with no items.
        return AndroidObservable.bindActivity(activity, observable).onErrorResumeNext(new Func1<Throwable, Observable<? extends T>>() {
            @Override
            public Observable<? extends T> call(Throwable throwable) {
                return handleError(throwable, activity, doOnErrorFunc);
            }
        });
    }

    /**
     * Useful for binding RxJava Observables to a Fragment's Lifecycle
     * Such ensures that no live networking resources are left alive when popping a Fragment
     *
     * @param owner a Fragment or a support Fragment to bind to
     * @param observable  the source observable
     * @return  an Observable which is schedule and unschedule according to the Fragment lifecycle
     */
    public static <T> Observable<T> bindFragment(final Object owner, Observable<T> observable) {
        return bindFragment(owner, observable, null);
    }

    /**
     * Binds the observable to the fragment and applies the shared error handling
     *
     * @param owner     A fragment or support fragment instance to be used as the bind point.
     * @param observable       the main observable
     * @param doOnErrorFunc    A function applied before (not intercepting) the error which is passed
     *                         downstream.
     */
    public static <T> Observable<T> bindFragment(final Object owner, Observable<T> observable, final Action1<Throwable> doOnErrorFunc) {
        return AndroidObservable.bindFragment(owner, observable).onErrorResumeNext(new Func1<Throwable, Observable<? extends T>>() {
            @Override
            public Observable<? extends T> call(Throwable throwable) {
                // The activity is looked up only when the error arrives. If the fragment is
                // detached by then, context is null and no toast is shown.
                return handleError(throwable, getActivityFromFragment(owner), doOnErrorFunc);
            }
        });
    }

    /**
     * Returns null for any other owner type. getActivity() can itself return null while the
     * fragment is detached.
     */
    private static Activity getActivityFromFragment(Object owner) {
        if(owner instanceof Fragment) {
            return ((Fragment)owner).getActivity();

        } else if (owner instanceof android.app.Fragment) {
                    return ((android.app.Fragment)owner).getActivity();
        }
        return null;
    }
    /**
     * doOnErrorFunc runs first, for every error type, before the shared handling decides whether
     * the error passes downstream.
     */
    private static <T> Observable<? extends T> handleError(@NonNull Throwable e, @Nullable Context context, @Nullable Action1<Throwable> doOnErrorFunc) {
        if (doOnErrorFunc != null) {
            doOnErrorFunc.call(e);
        }
        // HTTP errors are swallowed here: subscribers get onCompleted and never onError.
        if (e instanceof HttpException) {
            return handleRetrofitError2((HttpException) e, context);
        } else if (e instanceof IOException && !(e instanceof UnknownHostException)) {
            // Other IO errors show a toast but still fall through to Observable.error, so onError
            // is still called. An UnknownHostException (an IOException too) completes below.
            if (context != null) {
                ToastFactory.showErrorToast(context, context.getString(R.string.no_internet_connection), 0);
            }
        } else if (e instanceof UnknownHostException) {
            return handleUnknownHostException(e, context);
        }

        return Observable.error(e);
    }

    private static <T> Observable<? extends T> handleRetrofitError2(@NonNull HttpException e,
                                                                    @Nullable Context context) {
        // A 401 posts a LogoutEvent on the default EventBus even when there is no context for the
        // toast.
        if (e != null && e.code() == 401) {
            EventBus.getDefault().post(new LogoutEvent());

            if (context != null) {
                ToastFactory.showErrorToast(context, context.getString(R.string.unauthorized_error));
            }
        } else if (context != null && e.getCause() instanceof SocketTimeoutException) {
            Log.e(TAG, "Socket timeout exception for " + e.toString());
        }

        return Observable.empty();
    }

    /**
     * Shows the same no-connection toast as the IO branch, but completes instead of passing the
     * error on.
     */
    private static <T> Observable<? extends T> handleUnknownHostException(@NonNull Throwable e, @Nullable Context context) {
        if (context != null) {
            ToastFactory.showErrorToast(context, context.getString(R.string.no_internet_connection), 0);
        }

        return Observable.empty();
    }
}
