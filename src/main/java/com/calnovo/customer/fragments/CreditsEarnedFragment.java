/*
 * Shows the referral history and total earned credits on a screen hosted by ShareAndEarnActivity,
 * and supplies share content to that activity's share widget. onActivityCreated registers this
 * fragment as the widget callback, builds a footer with an invite button and starts loading the
 * history. The result fills the list and credit total. An empty history triggers a referrer-info
 * request that fills the footer's promo message. Share texts and URLs are built from the static
 * REFERRER_INVITEE, which that request replaces. Both requests are subscribed through the
 * activity, which owns their lifetime.
 */
package com.calnovo.customer.fragments;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.inject.Inject;
import com.calnovo.customer.LoginPreferences;
import com.calnovo.customer.R;
import com.calnovo.customer.activities.Intents;
import com.calnovo.customer.activities.ShareAndEarnActivity;
import com.calnovo.customer.adapters.ReferralHistoryAdapter;
import com.calnovo.customer.api.ReferrerInvitee;
import com.calnovo.customer.api2.Api;
import com.calnovo.customer.async.NetworkSubscriber;
import com.calnovo.customer.models.Referral;
import com.calnovo.customer.utils.StorageUtils;
import com.calnovo.customer.widgets.ShareWidget;
import com.calnovo.utils.NetworkUtils;
import com.calnovo.widget.ToastFactory;

import java.io.File;
import java.util.List;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

public class CreditsEarnedFragment extends RoboFragment implements ShareWidget.ShareCallback {

    /**
     * These are static, so they are shared by all instances. onStart reloads both from resources,
     * and getMyInfo joins them into the promo message.
     */
    private static String PREFIX = "", POSTFIX = "";

    @InjectView(R.id.lv_credits_and_referrals)
    private ListView mListView;

    @InjectView(R.id.inc_widget_share)
    private View mShareWidgetFooter;

    private ShareAndEarnActivity mActivity;
    private View mNoHistoryFooter;
    private ReferralHistoryAdapter mReferralHistoryAdapter;
    private TextView mPromoMessage;
    /**
     * Sum of referral amounts for referrals whose first ride is taken. It is shown truncated to an
     * int.
     */
    private float mTotalEarnedCredits = 0;

    @InjectView(R.id.tv_credits)
    private TextView mCredits;

    @InjectView(R.id.rl_loading)
    private RelativeLayout mLoadingContainer;

    @Inject
    private Api mApi;

    @Inject
    private LoginPreferences mLoginPreferences;

    /**
     * Default instance read by every share getter until getReferrerInfo delivers a replacement.
     */
    private static ReferrerInvitee REFERRER_INVITEE = new ReferrerInvitee();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_credits_earned, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mActivity = (ShareAndEarnActivity) getActivity();
        mActivity.getShareWidget().setShareCallBack(this);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.
                LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent and added as a list footer. It holds the empty-history container
        // and the promo message, so it also serves as the "no referrals" state.
        mNoHistoryFooter = inflater.inflate(R.layout.footer_empty_referral_list, null);
        mPromoMessage = (TextView) mNoHistoryFooter.findViewById(R.id.tv_promo_message);
        Button invite = (Button) mNoHistoryFooter.findViewById(R.id.btn_invite);
        // Opening the menu and re-registering this fragment routes the share outcome to the
        // callbacks below, which hide the overlay or show toasts.
        invite.setOnClickListener(v -> {
            mActivity.getShareWidget().displayShareMenu();
            mActivity.getShareWidget().setShareCallBack(CreditsEarnedFragment.this);
        });
        // The adapter starts with no data; updateList fills it when the history arrives.
        mReferralHistoryAdapter = new ReferralHistoryAdapter(mActivity, null);
        mListView.setAdapter(mReferralHistoryAdapter);
        mListView.addFooterView(mNoHistoryFooter);
        mListView.setAdapter(mReferralHistoryAdapter);

        loadReferralHistory();

    }

    @Override
    public void onStart() {
        super.onStart();
        PREFIX = getResources().getString(R.string.prefix);
        POSTFIX = getResources().getString(R.string.postfix);
        // This reads REFERRER_INVITEE as it is at this moment. Because getMyInfo is asynchronous,
        // values set before its reply still use the earlier instance.
        mActivity.getShareWidget().setShareValues(getShareContentUrl(), getShareImageUrl(), getShareContentTitle(),
                getImageStream(), getSubject());
    }

    @Override
    public void onResume() {
        super.onResume();
        // The overlay is hidden on every resume; only a request's doOnSubscribe shows it again.
        hideProgressBar();
    }

    private void loadReferralHistory() {

        // Results arrive on the main thread so views can be touched in onNext. The overlay shows
        // on subscribe and hides on completion.
        Subscription referralHistorySubscription = mApi.getReferrerApi()
                .getReferralHistroy()
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(this::showProgressBar)
                .doOnCompleted(this::hideProgressBar)
                .subscribe(new NetworkSubscriber<List<Referral>>(getContext()) {
                    @Override
                    public void onNext(List<Referral> referrals) {
                        // A null list leaves the list, footer and credit text unchanged.
                        if (referrals == null) {
                            return;
                        }
                        if (referrals.size() > 0) { // there are referrals in the list
                            mNoHistoryFooter.findViewById(R.id.ll_empty_history_container).setVisibility(View.GONE);
                            mReferralHistoryAdapter.updateList(referrals);
                            setTotalEarnedCredits(referrals);
                        } else {
                            // An empty history is passed as null, which shows zero credits and
                            // loads promo info instead.
                            setTotalEarnedCredits(null);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        // doOnCompleted does not run on error, so the overlay is hidden here as
                        // well.
                        hideProgressBar();
                    }
                });
        mActivity.subscribe(referralHistorySubscription);
    }

    /**
     * Null means "no history". Example: amounts 50 (first ride taken), 30 (not taken) and 25.5
     * (taken) add 75.5, shown as "75".
     */
    private void setTotalEarnedCredits(List<Referral> referrals) {
        if (referrals != null) {

            for (int i = 0; i < referrals.size(); i++) {
                Referral referral = referrals.get(i);
                if (referral.isFirstRideTaken()) {
                    mTotalEarnedCredits += referral.getReferralAmount();
                }
            }
            mCredits.setText(String.valueOf((int) mTotalEarnedCredits));
        } else {
            mCredits.setText(R.string.number_zero);
            // When offline, the no-internet screen opens instead of the referrer-info request.
            if (NetworkUtils.isConnected(getContext())) {
                getMyInfo();
            } else {
                Intents.openNoInternetActivity(getContext(), true);
            }
        }
    }


    private void getMyInfo() {

        Subscription getReferrerInfoSubscription = mApi.getReferrerApi()
                .getReferrerInfo()
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(this::showProgressBar)
                .doOnCompleted(this::hideProgressBar)
                .subscribe(new NetworkSubscriber<ReferrerInvitee>(getContext()) {

                    @Override
                    public void onNext(ReferrerInvitee referrerInvitee) {
                        if (referrerInvitee != null) {
                            // Replacing the static instance changes the invite code, URL and bonus
                            // used by later share text.
                            REFERRER_INVITEE = referrerInvitee;
                            if (REFERRER_INVITEE.mReferrer.getMessage() != null) {
                                // The referrer message is appended to the static POSTFIX. It stays
                                // there until onStart reloads POSTFIX from resources.
                                POSTFIX += REFERRER_INVITEE.mReferrer.getMessage();
                                mPromoMessage.setText(PREFIX + POSTFIX);
                            } else {
                                mPromoMessage.setText(PREFIX + POSTFIX);
                            }
                        } else {
                            mPromoMessage.setText(PREFIX + POSTFIX);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        hideProgressBar();
                    }
                });
        mActivity.subscribe(getReferrerInfoSubscription);
    }

    /**
     * There are two forms. With a nonzero invitee bonus, the text includes the invite code,
     * currency and bonus, then a newline and the referrer URL. With a zero bonus, it has only the
     * invite code, a period, a newline and the URL.
     */
    private static String getSharedText(Context context) {
        if (REFERRER_INVITEE.mInvitee.getBonus() != 0) {
            return context.getString(R.string.invitee_new_text) + " " + REFERRER_INVITEE.mReferrer.getInviteCode() +
                    " " + context.getString(R.string.invitee_new_text2) + " " + REFERRER_INVITEE.mInvitee.
                    getCurrency() + " " + REFERRER_INVITEE.mInvitee.getBonus() + " " +
                    context.getString(R.string.invitee_new_text3) + "\n" + context.getString(R.string.invitee_new_text4) +
                    " " + REFERRER_INVITEE.mReferrer.getUrl();
        } else {
            return context.getString(R.string.invitee_new_text) + " " + REFERRER_INVITEE.mReferrer.getInviteCode()
                    + ".\n" + context.getString(R.string.invitee_new_text4) + " " + REFERRER_INVITEE.mReferrer.
                    getUrl();
        }
    }

    public void showProgressBar() {
        mLoadingContainer.setVisibility(View.VISIBLE);
    }

    public void hideProgressBar() {
        mLoadingContainer.setVisibility(View.GONE);
    }

    /**
     * The first back press closes a visible share widget; otherwise it finishes the host activity.
     */
    public void onBackPressed() {
        if (mShareWidgetFooter.getVisibility() == View.VISIBLE) {
            mShareWidgetFooter.setVisibility(View.GONE);
        } else {
            mActivity.finish();
        }
    }

    @Override
    public Uri getShareContentUrl() {
        return Uri.parse(REFERRER_INVITEE.mReferrer.getUrl());
    }

    @Override
    public Uri getShareImageUrl() {
        // This is a fixed remote image address, independent of the referrer data.
        return Uri.parse("http://company.example/assets/new_logo.png");
    }

    @Override
    public String getShareContentTitle() {
        return getSharedText(getContext());
    }

    @Override
    public Uri getImageStream() {
        // Copies the logo asset to external storage and exposes it through FileProvider. The
        // authority is the package name plus ".provider", which must match the provider the app
        // declares. If the copy yields no file, this returns null.
        File file = StorageUtils.
                copyAssetToExternalStorage(mActivity.getString(R.string.calnovo_logo_string));
        if (file != null) {
            return FileProvider.getUriForFile(getContext(), getContext().
                    getApplicationContext().getPackageName() + ".provider", file);
        } else {
            return null;
        }
    }

    @Override
    public String getSubject() {
        return mActivity.getString(R.string.app_name);
    }

    @Override
    public String getShortSubject() {
        // Formats the current invite code into the short-subject string resource.
        return mActivity.getString(R.string.referral_short_subject_text, REFERRER_INVITEE.mReferrer.getInviteCode());
    }

    @Override
    public void onShareSuccessCallback() {
        hideProgressBar();
    }

    @Override
    public void onShareFailCallback() {
        hideProgressBar();
    }

    @Override
    public void onShareCancelCallback() {
        hideProgressBar();
    }

    @Override
    public void onNoAppCallback() {
        ToastFactory.showErrorToast(getContext(), R.string.app_not_found);
    }

    @Override
    public void onShareSuccessCallback(String type, String appName) {
        // Only the clipboard share type gives feedback here; other successful types do nothing.
        if (type.equals("copy_to_clipboard")) {
            ToastFactory.showInfoToast(getContext(), R.string.copied_to_clipboard);
        }
    }
}
