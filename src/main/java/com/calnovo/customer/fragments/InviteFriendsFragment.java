/*
 * Shows the signed-in customer's referral screen: an invite code that copies to the clipboard when
 * tapped, a promotion message, optional referral rules, and share buttons that open the host
 * activity's share widget. onActivityCreated first renders the code from login preferences,
 * registers this fragment as the share callback and starts getMyInfo, whose response replaces the
 * code, the message and the layout. The fetched ReferrerInvitee and the PREFIX and POSTFIX strings
 * are static, so every instance of the fragment shares them. The ShareCallback getters read that
 * static response when onStart hands share values to the widget. The host activity must be a
 * ShareAndEarnActivity.
 */
package com.calnovo.customer.fragments;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.inject.Inject;
import com.calnovo.customer.LoginPreferences;
import com.calnovo.customer.R;
import com.calnovo.customer.activities.BaseCustomerActivity;
import com.calnovo.customer.activities.Intents;
import com.calnovo.customer.activities.ShareAndEarnActivity;
import com.calnovo.customer.adapters.ReferrerRulesListAdapter;
import com.calnovo.customer.api.ReferrerInvitee;
import com.calnovo.customer.api2.Api;
import com.calnovo.customer.async.NetworkSubscriber;
import com.calnovo.customer.utils.DisplayUtils;
import com.calnovo.customer.utils.StorageUtils;
import com.calnovo.customer.widgets.ShareWidget;
import com.calnovo.widget.ToastFactory;

import java.io.File;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

/**
 * Acts as the ShareWidget.ShareCallback, so share results come back here to hide the progress bar
 * or show toasts.
 */
public class InviteFriendsFragment extends RoboFragment implements ShareWidget.ShareCallback {
    private static final String TAG = InviteFriendsFragment.class.getSimpleName();

    @Inject
    private Api api;
    /**
     * Set in onActivityCreated; onStart, getImageStream, getShortSubject and shareCode dereference
     * it, so they depend on that step having run first.
     */
    private ShareAndEarnActivity mActivity;

    @InjectView(R.id.footer_layout)
    LinearLayout footerLayout;

    @InjectView(R.id.progress_bar)
    ProgressBar progressBar;

    @InjectView(R.id.promo_code_tv)
    TextView promoCodeTv;

    @InjectView(R.id.share_code)
    Button shareCodeButton;

    @InjectView(R.id.invite_msg_img_layout)
    RelativeLayout inviteMsgImgLayout;

    @InjectView(R.id.invite)
    ImageView inviteImg;
    @InjectView(R.id.promo_message)
    TextView promotionMessage;

    @InjectView(R.id.refer_work_link)
    TextView referWorkLink;


    @InjectView(R.id.invite_friends_btn)
    Button inviteFriendsBtn;

    @InjectView(R.id.referrer_rule_layout)
    LinearLayout referrerRuleLayout;
    @InjectView(R.id.referrer_rule_rv)
    RecyclerView referrerRuleRv;
    @InjectView(R.id.new_button_layout)
    RelativeLayout newButtonLayout;
    @InjectView(R.id.old_button_layout)
    LinearLayout oldButtonLayout;

    @InjectView(R.id.progress_bar_layout)
    RelativeLayout progressBarLayout;



    /**
     * Text placed before and after the bold invite code; onStart reloads both from resources, and
     * getMyInfo may append the server message to POSTFIX.
     */
    private static String PREFIX = "";
    private static String POSTFIX = "";

    /**
     * Latest referrer response, starting as an empty instance and replaced when getMyInfo receives
     * a non-null one; the share getters and the rules link all read it.
     */
    private static ReferrerInvitee REFERRER_INVITEE = new ReferrerInvitee();
    @Inject
    private LoginPreferences mLoginPreferences;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_invite_friends, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Tints the indeterminate spinner green by multiplying its drawable with the color.
        progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getContext(),R.color.green), PorterDuff.Mode.MULTIPLY);
        // Fills the code field from the locally stored code at once, before the network reply;
        // getMyInfo later overwrites it with the server's code.
        copyText(mLoginPreferences.getInviteCode(),0,mLoginPreferences.getInviteCode().length());
        mActivity = ((ShareAndEarnActivity) getActivity());
        // Registers this fragment so the widget reports share outcomes here.
        mActivity.getShareWidget().setShareCallBack(this);

        shareCodeButton.setOnClickListener(view -> shareCode());
        inviteFriendsBtn.setOnClickListener(view -> shareCode());

        getMyInfo();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reloaded on every start, so a server message appended to POSTFIX by an earlier response
        // is dropped and the suffix starts fresh.
        PREFIX = getResources().getString(R.string.prefix);
        POSTFIX = " " + getResources().getString(R.string.postfix);
        // Pushes the share values now; they are built from whatever REFERRER_INVITEE holds at this
        // moment, which may still be the empty default or an earlier response.
        mActivity.getShareWidget().setShareValues(getShareContentUrl(), getShareImageUrl(), getShareContentTitle(), getImageStream(), getSubject());
    }

    /**
     * Fetches referrer info and observes it on the main thread so views can be changed; the
     * progress bar shows on subscribe and hides on completion or error.
     */
    private void getMyInfo() {
        Subscription subscription = api.getReferrerApi()
                .getReferrerInfo()
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(this::showProgressBar)
                .subscribe(new NetworkSubscriber<ReferrerInvitee>(getContext()) {
                    @Override
                    public void onNext(ReferrerInvitee referrerInvitee) {
                        super.onNext(referrerInvitee);
                        if (referrerInvitee != null) {//If user get some other text then parse that msg from server and show that msg
                            // Stores the response in the shared static field so the share getters
                            // and the rules link use it.
                            REFERRER_INVITEE = referrerInvitee;
                            if (REFERRER_INVITEE.mReferrer.getMessage() != null) {
                                // With PREFIX P, invite code C, POSTFIX S and message M, the HTML
                                // built next is "P <b>C</b> SM", so the code shows in bold between
                                // the two texts.
                                POSTFIX += REFERRER_INVITEE.mReferrer.getMessage();
                                copyText(REFERRER_INVITEE.mReferrer.getInviteCode(),0,REFERRER_INVITEE.mReferrer.getInviteCode().length());
                                Spanned referrerText = Html.fromHtml(PREFIX + " <b>" + REFERRER_INVITEE.mReferrer.getInviteCode() + "</b>" + POSTFIX);
                                promotionMessage.setText(referrerText);
                            } else {// else show default prefix and postfix msg
                                copyText(REFERRER_INVITEE.mReferrer.getInviteCode(),0,REFERRER_INVITEE.mReferrer.getInviteCode().length());
                                Spanned referrerText = Html.fromHtml(PREFIX + " <b>" + REFERRER_INVITEE.mReferrer.getInviteCode() + "</b>" + POSTFIX);
                                promotionMessage.setText(referrerText);
                            }

                            // A non-empty page-content message replaces the text just set, with
                            // the invite code inside it made bold by DisplayUtils.
                            if (REFERRER_INVITEE.mShareAndPageContent != null && REFERRER_INVITEE.mShareAndPageContent.getMessage() != null
                                    && !TextUtils.isEmpty(REFERRER_INVITEE.mShareAndPageContent.getMessage())) {
                                promotionMessage.setText(DisplayUtils.makeSectionOfTextBold(REFERRER_INVITEE.mShareAndPageContent.getMessage(),REFERRER_INVITEE.mReferrer.getInviteCode()));
                            }

                            // At least one rule switches to the rules layout: the rule list and
                            // new buttons show, the old buttons and invite image hide, and the
                            // message area turns white.
                            if (REFERRER_INVITEE.getReferrerRules() != null && REFERRER_INVITEE.getReferrerRules().size() >= 1 ) {
                                Log.d(TAG,"x2 "+REFERRER_INVITEE.getReferrerRules().toString());
                                referrerRuleLayout.setVisibility(View.VISIBLE);
                                newButtonLayout.setVisibility(View.VISIBLE);
                                oldButtonLayout.setVisibility(View.GONE);
                                inviteImg.setVisibility(View.GONE);
                                inviteMsgImgLayout.setBackgroundColor(ContextCompat
                                        .getColor(getContext(), R.color.white));

                                ReferrerRulesListAdapter adapter = new ReferrerRulesListAdapter(getActivity(),
                                        REFERRER_INVITEE.getReferrerRules());
                                RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
                                referrerRuleRv.setLayoutManager(mLayoutManager);
                                // Nested scrolling is off so the rule list scrolls with its parent
                                // instead of on its own.
                                referrerRuleRv.setNestedScrollingEnabled(false);
                                referrerRuleRv.setAdapter(adapter);
                            } else {
                                referrerRuleLayout.setVisibility(View.GONE);
                                newButtonLayout.setVisibility(View.GONE);
                                oldButtonLayout.setVisibility(View.VISIBLE);
                            }

                            // The link re-checks the static response when tapped and does nothing
                            // when no referral info link is present.
                            referWorkLink.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if (REFERRER_INVITEE != null && REFERRER_INVITEE.mShareAndPageContent != null &&
                                            REFERRER_INVITEE.mShareAndPageContent.getReferralInfoLink() != null) {
                                        Intents.openWebViewActivity(getActivity(), REFERRER_INVITEE.mShareAndPageContent.getReferralInfoLink());
                                    }
                                }
                            });
                        } else {
                            // A null response leaves REFERRER_INVITEE untouched, so the text and
                            // code come from the previous response or the empty default.
                            Spanned referrerText = Html.fromHtml(PREFIX + " <b>" + REFERRER_INVITEE.mReferrer.getInviteCode() + "</b>" + POSTFIX);
                            promotionMessage.setText(referrerText);
                            copyText(REFERRER_INVITEE.mReferrer.getInviteCode(),0,REFERRER_INVITEE.mReferrer.getInviteCode().length());
                        }
                    }

                    @Override
                    public void onCompleted() {
                        super.onCompleted();
                        hideProgressBar();
                    }

                    @Override
                    public void onError(Throwable error) {
                        super.onError(error);
                        hideProgressBar();
                    }
                });

        // The subscription is handed to the host when it is a BaseCustomerActivity, so that
        // activity manages it; otherwise it is registered nowhere.
        BaseCustomerActivity activity = null;
        if (getActivity() instanceof BaseCustomerActivity) {
            activity = (BaseCustomerActivity) getActivity();
        }
        if (activity != null) {
            activity.subscribe(subscription);
        }
    }


    /**
     * Shows text in promoCodeTv with the range start to end made orange, bold and clickable;
     * callers pass the whole code, from 0 to its length.
     */
    private void copyText(String text, int start, int end) {
        try {
            SpannableString ss1 = new SpannableString(text);
            ClickableSpan clickableSpan1 = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    // Copies only the selected part of the view's text; when there is no selection
                    // (start or end is -1) nothing is copied and no toast appears.
                    TextView tv = (TextView) widget;
                    String s = tv.getText().toString();
                    int startSelection = tv.getSelectionStart();
                    int endSelection = tv.getSelectionEnd();
                    if (startSelection != -1 && endSelection != -1) {
                        String selectedText = s.substring(startSelection, endSelection);
                        ClipboardManager clipboard  = (ClipboardManager)
                                getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText(InviteFriendsFragment.this.
                                getString(R.string.copied_text), selectedText);
                        clipboard.setPrimaryClip(clip);

                        ToastFactory.showInfoToast(getContext(), getString(R.string.copied_to_clipboard));
                    }
                }
            };
            // All three spans use exclusive bounds, so text inserted at either edge does not take
            // on the style.
            ss1.setSpan(clickableSpan1, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ss1.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.orange_pumpkin)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ss1.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            Log.e(TAG, "ss = " + ss1);
            promoCodeTv.setText(ss1);
            // LinkMovementMethod is needed for the ClickableSpan to receive taps.
            promoCodeTv.setMovementMethod(LinkMovementMethod.getInstance());
        } catch (Exception e) {
            Log.e(TAG, "copy text exception = " + e.getMessage());
        }
    }

    /**
     * Builds the share message from the static response: with a non-zero invitee bonus it names
     * the code, the currency and the bonus, otherwise only the code; both forms end with the
     * referrer URL.
     */
    private static String getSharedText(Context context) {
        if (REFERRER_INVITEE.mInvitee.getBonus() != 0) {
            return context.getString(R.string.invitee_new_text) + " " + REFERRER_INVITEE.mReferrer.getInviteCode()
                    + " " + context.getString(R.string.invitee_new_text2) + " " + REFERRER_INVITEE.mInvitee.getCurrency() + " " + REFERRER_INVITEE.mInvitee.getBonus()
                    + " " + context.getString(R.string.invitee_new_text3) + "\n" + context.getString(R.string.invitee_new_text4)
                    + " " + REFERRER_INVITEE.mReferrer.getUrl();
        }
        return context.getString(R.string.invitee_new_text) + " " + REFERRER_INVITEE.mReferrer.getInviteCode() + ".\n" + context.getString(R.string.invitee_new_text4)
                + " " + REFERRER_INVITEE.mReferrer.getUrl();
    }

    public void showProgressBar() {
        progressBarLayout.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
    }

    public void hideProgressBar() {
        progressBar.setVisibility(View.GONE);
        progressBarLayout.setVisibility(View.GONE);
    }

    /**
     * A visible footer is hidden first; only a second back press, with the footer gone, finishes
     * the activity.
     */
    public void onBackPressed() {
        if (footerLayout.getVisibility() == View.VISIBLE) {
            footerLayout.setVisibility(View.GONE);
        } else {
            getActivity().finish();
        }
    }

    @Override
    public Uri getShareContentUrl() {
        // Parsed from the referrer URL in the static response.
        return Uri.parse(REFERRER_INVITEE.mReferrer.getUrl());
    }

    @Override
    public String getSubject() {
        // A fixed subject string, not a resource.
        return "Calnovo";
    }

    @Override
    public Uri getShareImageUrl() {
        return Uri.parse("http://app.example/assets/new_logo.png");
    }

    @Override
    public String getShareContentTitle() {
        return getSharedText(getContext());
    }

    /**
     * Copies the logo asset to external storage and returns a content URI for it, or null when the
     * copy fails, the fragment has no context or the FileProvider rejects the file.
     */
    @Override
    public Uri getImageStream() {
        File file = StorageUtils.copyAssetToExternalStorage(mActivity.getString(R.string.calnovo_logo_string));
        Uri uri = null;
        if (file != null && getContext() != null) {
            try {
                // The authority is the package name plus ".provider"; an IllegalArgumentException
                // from getUriForFile is sent to Crashlytics and the method returns null.
                uri = FileProvider.getUriForFile(
                        getContext(),
                        getContext().getApplicationContext()
                                .getPackageName() + ".provider", file);
            } catch (IllegalArgumentException e) {
                Crashlytics.logException(e);
            }
        }
        return uri;
    }

    @Override
    public String getShortSubject() {
        // Formats the short-subject string resource with the invite code as its argument.
        return mActivity.getString(R.string.referral_short_subject_text, REFERRER_INVITEE.mReferrer.getInviteCode());
    }

    /**
     * Success, failure and cancel all just hide the progress bar.
     */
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
    public void onShareSuccessCallback(String appName, String packageName) {
        // Only the clipboard target gets a confirmation toast; any other app name is ignored.
        if (appName.equals("copy_to_clipboard")) {
            ToastFactory.showInfoToast(getContext(), R.string.copied_to_clipboard);
        }
    }

    /**
     * Opens the share menu and registers this fragment again as its callback.
     */
    private void shareCode() {
        mActivity.getShareWidget().displayShareMenu();
        mActivity.getShareWidget().setShareCallBack(this);
    }


}
