/*
 * Shows a list of in-app notifications in a RecyclerView, where each non-null entry becomes a card
 * and each null entry becomes a loading spinner row. Binding fills the title, message, relative
 * time, image and action button, and hides the views whose data is absent. Messages longer than
 * the cutoff start collapsed and switch between short and full text on tap. Tapping the action
 * button reports a "clicked" acknowledgement to the customer API and then opens an HTML popup, a
 * deep link or a web page, in that order of preference. The mBannerClick flag, shared between the
 * button handler and the popup, allows only one popup at a time.
 */
package com.calnovo.customer.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.net.Uri;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.inject.Inject;
import com.squareup.picasso.Picasso;
import com.calnovo.customer.LoginPreferences;
import com.calnovo.customer.PreferencesStorage;
import com.calnovo.customer.R;
import com.calnovo.customer.CalnovoApp;
import com.calnovo.customer.activities.Intents;
import com.calnovo.customer.analytics.AnalyticsProvider;
import com.calnovo.customer.api2.Api;
import com.calnovo.customer.models.InAppNotificationAcknowledgement;
import com.calnovo.customer.models.NotificationNew;
import com.calnovo.utils.DateUtils;

import java.util.List;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class NotificationRecyclerAdapter extends RecyclerView.Adapter {

    private static final String TAG = "NotificationRAdapter";
    /**
     * View type codes returned by getItemViewType and checked in onCreateViewHolder; a non-null
     * list entry maps to this one.
     */
    private final int VIEW_ITEM = 1;
    /**
     * A null list entry maps to this code and is shown as an indeterminate progress row.
     */
    private final int VIEW_PROG = 0;
    /**
     * Messages longer than this many characters start collapsed, showing only this many leading
     * characters.
     */
    private final static int SHORT_MESSAGE_MAX_LENGTH = 250;
    private List<NotificationNew> notificationList;
    /**
     * Application instance whose deep link manager handles deep-link action buttons.
     */
    protected static CalnovoApp mApp = CalnovoApp.getInstance();
    private Activity activity;
    private LayoutInflater inflater;
    private Api api;
    private AnalyticsProvider analyticsProvider;
    private LoginPreferences mLoginPreferences;
    /**
     * Set when an HTML popup starts loading and cleared when it is closed, cancelled or fails to
     * show, so repeated taps before then open nothing.
     */
    private boolean mBannerClick;

    /**
     * Passed to the deep link manager; the constructor does not set it, so it holds only what
     * field injection supplies.
     */
    @Inject
    private PreferencesStorage mPreferencesStorage = null;


    public NotificationRecyclerAdapter(Activity activity, List<NotificationNew> notificationList, Api api, AnalyticsProvider analyticsProvider, LoginPreferences mLoginPreferences) {
        this.activity = activity;
        this.notificationList = notificationList;
        this.api = api;
        this.analyticsProvider = analyticsProvider;
        this.mLoginPreferences = mLoginPreferences;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;

        // The view type comes from getItemViewType, so null entries get the spinner layout and all
        // others the notification card.
        if (viewType == VIEW_PROG) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.progressbar_item, parent, false);
            vh = new ProgressViewHolder(v);

        } else {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_notification_new, parent, false);

            vh = new MyViewHolder(v);
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof MyViewHolder) {
            // Only card holders reach this branch, so the entry at this position is non-null.
            NotificationNew notification = notificationList.get(position);
            if (!TextUtils.isEmpty(notification.getTitle())) {
                ((MyViewHolder) holder).titleTv.setText(notification.getTitle());
            } else {
                ((MyViewHolder) holder).titleTv.setText("");
            }
            String message = notification.getMessage();
            if (!TextUtils.isEmpty(message)) {
                ((MyViewHolder) holder).messageTv.setText(notification.getMessage());
                // For example, a 300-character message shows its first 250 characters in
                // shortMessageTv, hides the full messageTv and shows a "view more" label. Every
                // branch sets all three visibilities because a recycled holder may keep them from
                // an earlier item.
                if (message.length() > SHORT_MESSAGE_MAX_LENGTH) {
                    ((MyViewHolder) holder).shortMessageTv.setText(message.substring(0, SHORT_MESSAGE_MAX_LENGTH));
                    ((MyViewHolder) holder).shortMessageTv.setVisibility(View.VISIBLE);
                    ((MyViewHolder) holder).messageTv.setVisibility(View.GONE);
                    ((MyViewHolder) holder).lessMoreTv.setVisibility(View.VISIBLE);
                    ((MyViewHolder) holder).lessMoreTv.setText(activity.getString(R.string.notification_view_more));
                } else {
                    ((MyViewHolder) holder).shortMessageTv.setVisibility(View.GONE);
                    ((MyViewHolder) holder).messageTv.setVisibility(View.VISIBLE);
                    ((MyViewHolder) holder).lessMoreTv.setVisibility(View.GONE);
                }
            } else {
                ((MyViewHolder) holder).shortMessageTv.setVisibility(View.GONE);
                ((MyViewHolder) holder).messageTv.setVisibility(View.GONE);
                ((MyViewHolder) holder).lessMoreTv.setVisibility(View.GONE);
            }
            // createdAt is in seconds; zero or a negative value hides the time label.
            if (notification.getCreatedAt() > 0) {
                ((MyViewHolder) holder).timeTv.setText(DateUtils.getDaysAgoFromSeconds(notification.getCreatedAt()));
                ((MyViewHolder) holder).timeTv.setVisibility(View.VISIBLE);
            } else {
                ((MyViewHolder) holder).timeTv.setVisibility(View.GONE);
            }
            // The action button shows only when a CTA label exists, so notifications without one
            // get no click target.
            if (!TextUtils.isEmpty(notification.getCtaLabel())) {
                Log.d(TAG, notification.getCtaLabel());
                ((MyViewHolder) holder).buttonTv.setText(notification.getCtaLabel());
                ((MyViewHolder) holder).buttonLayout.setVisibility(View.VISIBLE);
            } else {
                ((MyViewHolder) holder).buttonLayout.setVisibility(View.GONE);
            }
            // Picasso loads the image into the holder's ImageView; with no image the view is
            // hidden instead.
            if (notification.getImage() != null) {
                ((MyViewHolder) holder).notificationIv.setVisibility(View.VISIBLE);
                Picasso.with(activity).load(notification.getImage()).into(((MyViewHolder) holder).notificationIv);
            } else {
                ((MyViewHolder) holder).notificationIv.setVisibility(View.GONE);
            }
            ((MyViewHolder) holder).shortMessageTv.setOnClickListener(view -> {
                // The short text, the full text and the toggle label all call the same handler, so
                // a tap on any of them expands or collapses the message. Listeners are set again
                // on each bind because holders are reused for other positions.
                handleClickLessMore(((MyViewHolder) holder).lessMoreTv, ((MyViewHolder) holder).messageTv, ((MyViewHolder) holder).shortMessageTv);
            });
            ((MyViewHolder) holder).messageTv.setOnClickListener(view -> {
                handleClickLessMore(((MyViewHolder) holder).lessMoreTv, ((MyViewHolder) holder).messageTv, ((MyViewHolder) holder).shortMessageTv);
            });
            ((MyViewHolder) holder).lessMoreTv.setOnClickListener(view -> {
                handleClickLessMore(((MyViewHolder) holder).lessMoreTv, ((MyViewHolder) holder).messageTv, ((MyViewHolder) holder).shortMessageTv);
            });
            ((MyViewHolder) holder).buttonLayout.setOnClickListener(view -> {
                // The acknowledgement is sent before any navigation and on every tap, even when no
                // link is present.
                sendInappMessageClicked(notification.getId());

                String deeplinkQuery = notification.getDeepLinkUrl();
                String htmLlink = notification.getHtmlUrl();
                String webLinkUrl = notification.getWebLinkUrl();

                Log.d(TAG, ((MyViewHolder) holder).timeTv.getText().toString());
                Log.d(TAG, "deepQuery:  " + deeplinkQuery);
                Log.d(TAG, "htmUrl  " + htmLlink);
                Log.d(TAG, "webLinkUrl  " + webLinkUrl);
                // An HTML URL takes precedence over a deep link, which takes precedence over a web
                // link; if all are absent, nothing opens.
                if (htmLlink != null) {
                    // While a popup is loading or open, this flag makes further taps do nothing.
                    if (!mBannerClick) {
                        mBannerClick = true;
                        showNotificationPopup(htmLlink);
                    }
                } else if (deeplinkQuery != null && !deeplinkQuery.isEmpty()) {
                    // An empty deep link string is skipped, so it falls through to the web link
                    // check.
                    mApp.getDeepLinkManager().openDeepLink(activity, Uri.parse(deeplinkQuery), mPreferencesStorage, analyticsProvider);
                } else if (webLinkUrl != null) {
                    Intents.openWebViewActivity(activity, webLinkUrl);
                }
            });
        } else {
            ((ProgressViewHolder) holder).progressBar.setIndeterminate(true);
        }
    }

    @Override
    public int getItemCount() {
        // The count includes null spinner entries, because they are rows too.
        return notificationList.size();
    }


    /**
     * Sends a delete request for one notification on the IO scheduler and receives the result on
     * the main thread; errors are only logged, and the response and completion are ignored.
     */
    private void deleteOneMessage(String messageId, int pos) {
        api.getCustomerApi().deleteOneNotification(messageId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Object>() {
                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, " " + e);
                    }

                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onNext(Object o) {
                    }
                });
    }


    /**
     * Loads the URL in a WebView with the login SSO token appended as an "authorization" query
     * parameter. The dialog is shown from onPageFinished, so nothing appears until the page has
     * loaded. The caller must already have set mBannerClick; close, cancel, dismiss or a failed
     * show clear it.
     */
    public void showNotificationPopup(String url) {
        AlertDialog.Builder alert;
        WebView webView;
        // A one-element array lets the anonymous client and the lambdas assign and read the same
        // dialog reference.
        final AlertDialog[] alertDialog = new AlertDialog[1];
        alert = new AlertDialog.Builder(activity);
        // Uses "&" as the separator, so the URL is expected to carry a query string already.
        String urlWithAuth = url + "&authorization=" + mLoginPreferences.getSsoToken();
        Log.d("NotificationRAdapter", "url " + url);
        webView = new WebView(activity);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                try {
                    // onPageFinished can fire more than once, for example after redirects; the
                    // null check shows the dialog only the first time.
                    if (alertDialog[0] == null) {
                        alert.setView(webView);
                        alertDialog[0] = alert.show();
                    }
                } catch (Exception e) {
                    // If showing fails, such as after the activity has gone, the flag is cleared
                    // so the button works again.
                    e.printStackTrace();
                    mBannerClick = false;
                }
            }
        });
        // Returning false leaves touch handling to the WebView, so scrolling and taps still reach
        // the page.
        webView.setOnTouchListener((view, event) -> {
            return false;
        });
        // The builder's setOnDismissListener exists only from API 17, so older devices rely on the
        // cancel and close handlers to clear the flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            alert.setOnDismissListener(dialog -> {
                if (alertDialog[0].isShowing()) {
                    alertDialog[0].dismiss();
                    mBannerClick = false;
                }
            });
        }
        // Back press or an outside tap cancels the dialog; the flag is cleared here so a later tap
        // can open a new popup.
        alert.setOnCancelListener(dialog -> {
            dialog.dismiss();
            mBannerClick = false;
        });
        alert.setNegativeButton("Close", (dialog, which) -> {
            dialog.dismiss();
            mBannerClick = false;
        });
        webView.loadUrl(urlWithAuth);
    }

    /**
     * Holder for the spinner row, bound to the progressbar_item layout.
     */
    static public class ProgressViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public ProgressViewHolder(View v) {
            super(v);
            progressBar = v.findViewById(R.id.progressBar1);
        }
    }

    /**
     * Holder for a notification card, whose views are looked up once so that binding does no
     * further searching.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView titleTv;
        public TextView messageTv, shortMessageTv, lessMoreTv;
        public TextView timeTv;
        public ImageView notificationIv;
        public RelativeLayout buttonLayout;
        public TextView buttonTv;

        public MyViewHolder(View view) {
            super(view);
            titleTv = view.findViewById(R.id.title_tv);
            messageTv = view.findViewById(R.id.msg_tv);
            shortMessageTv = view.findViewById(R.id.msg__short_tv);
            lessMoreTv = view.findViewById(R.id.view_less_more_tv);
            timeTv = view.findViewById(R.id.time_tv);
            notificationIv = view.findViewById(R.id.notification_img);
            buttonLayout = view.findViewById(R.id.ButtonLayout);
            buttonTv = view.findViewById(R.id.button_tv);
        }
    }

    /**
     * Uses the current label text as the state: "view less" collapses to the short text and "view
     * more" expands to the full text. Nothing happens while the label is hidden, which is the case
     * for messages at or under the cutoff.
     */
    private void handleClickLessMore(TextView lessMoreTv, TextView messageTv, TextView shortMessageTv) {
        if (lessMoreTv.getVisibility() == View.VISIBLE) {
            String text = lessMoreTv.getText().toString();
            if (activity.getString(R.string.notification_view_less).equals(text)) {
                lessMoreTv.setText(activity.getString(R.string.notification_view_more));
                messageTv.setVisibility(View.GONE);
                shortMessageTv.setVisibility(View.VISIBLE);
            } else if (activity.getString(R.string.notification_view_more).equals(text)) {
                lessMoreTv.setText(activity.getString(R.string.notification_view_less));
                shortMessageTv.setVisibility(View.GONE);
                messageTv.setVisibility(View.VISIBLE);

            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // A null entry in the list marks the loading row, so callers add or remove null to show or
        // hide the spinner.
        return notificationList.get(position) != null ? VIEW_ITEM : VIEW_PROG;
    }


    /**
     * Posts a "clicked" acknowledgement for the given notification ID on the IO scheduler; errors
     * and responses are only logged on the main thread.
     */
    private void sendInappMessageClicked(String inAppTrailId) {
        api.getCustomerApi().acknowledgeInAppNotification(new InAppNotificationAcknowledgement(inAppTrailId, "clicked"))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<InAppNotificationAcknowledgement.Response>() {
                    @Override
                    public void onError(Throwable e) {
                        Log.e("acknowledgeNotification", " " + e);
                    }

                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onNext(InAppNotificationAcknowledgement.Response response) {
                        Log.d("acknowledgeNotification", " response " + response);
                    }
                });
        Log.d("read in app trailId ", "xx " + inAppTrailId);
        Log.d("read in app", " post");
    }
}
