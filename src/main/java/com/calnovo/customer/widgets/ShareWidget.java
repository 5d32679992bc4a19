/*
 * Shows a slide-up share sheet. Each channel tile, once tapped, logs analytics and then sends the
 * share content to that channel as an Android intent or a Facebook SDK dialog. Both constructors
 * inflate the layout and wire the click listeners through init. The host must then call an
 * initialize overload, which supplies the Activity the listeners launch from. It must also call
 * setShareCallBack before any share tile is tapped, since those listeners read the share content
 * from the callback at click time and report outcomes back through it. displayShareMenu and
 * hideShareMenu animate the sheet in and out, and onActivityResult relays the host's results to
 * the Facebook dialogs.
 */
package com.calnovo.customer.widgets;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Telephony;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.MessageDialog;
import com.facebook.share.widget.ShareDialog;
import com.calnovo.customer.MyWebengage;
import com.calnovo.customer.R;
import com.calnovo.customer.activities.GenericPopup;
import com.calnovo.customer.analytics.Analytics;
import com.calnovo.customer.analytics.AnalyticsProvider;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShareWidget extends RelativeLayout {

	/**
	 * Used as the log tag when the Messenger dialog reports success.
	 */
	static final String TAG = "ShareWidget";
	private RelativeLayout mMainLayout;
	private TextView shareText;
	private ImageView shareHeaderImage;
	private View blankView;
	private View paddingTop;
	private LinearLayout facebookImage;
	private LinearLayout twitterImage;
	private LinearLayout emailImage;
	private LinearLayout whatsappImage;
	private LinearLayout messageImage;
	private LinearLayout messengerImage;
	private TextView shareHeaderText;
	private TextView shareDetailText;
	private LinearLayout shareLayout;
	private LinearLayout shareHeader;
	private LinearLayout copyClipboardImage;
	private Button sosButton;

	private Activity mActivity;
	/**
	 * Matched by find as a substring of lowercased package names, so any installed package whose
	 * name contains this text can be picked.
	 */
	private final String TWITTER_PACKAGE_NAME = "com.twitter";
	private static final String WHATSAPP_PACKAGE_NAME = "com.whatsapp";
	private TableRow tableRowShareTitle;
	private String mSubject;
	private Uri mShareContentUrl;
	private Uri mShareImageUrl;
	private String mShareContentTitle;
	private Uri mImageStream;
	/**
	 * Passed as the shareType argument of the two-argument success callback, which only the copy
	 * listener uses, so the host can tell a clipboard copy from a real share.
	 */
	public static final String COPY_TO_CLIPBOARD = "copy_to_clipboard";
	/**
	 * Null until the first Facebook or Messenger tap, which is why onActivityResult checks it.
	 */
	private CallbackManager callbackManager;
	private AnalyticsProvider mAnalyticsProvider;
	/**
	 * Must be set through setShareCallBack before any share tile is tapped, because every share
	 * listener calls into it.
	 */
	ShareCallback mShareCallBack;

	public ShareWidget(Context context) {
		super(context);
		init(context);
	}

	public ShareWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	/**
	 * Asks PackageManager for the activities that can handle the intent and returns the first one
	 * whose lowercased package name contains name, in the order the list comes back. It returns
	 * null on an empty list or when nothing matches. Only the package name is lowercased, so name
	 * must already be lowercase, as both package constants are.
	 */
	ActivityInfo find(@NonNull Intent intent, @NonNull String name) {
		PackageManager manager = mActivity.getPackageManager();
		List<ResolveInfo> list = manager.queryIntentActivities(intent, 0);
		for (ResolveInfo info : list) {
			ActivityInfo activityInfo = info.activityInfo;
			if (activityInfo.packageName.toLowerCase().contains(name)) {
				return activityInfo;
			}
		}
		return null;
	}

	/**
	 * Sends a direct ACTION_SEND to the app found by find, pinning its package so no chooser
	 * appears. If no such app exists, it calls onNoAppCallback instead. Neither branch reports
	 * success or failure, because a plain startActivity returns no result.
	 */
	public void sharePromoCode(String appName) {

		Intent sharingIntent = new Intent(Intent.ACTION_SEND);

		sharingIntent.setType("text/plain");

		// The MIME type becomes image/jpeg only when there is an image stream, and the subject is
		// added only in that case. The type is settled before find runs, so the app lookup matches
		// the final type.
		if (mShareCallBack.getImageStream() != null) {
			sharingIntent.setType("image/jpeg");
			sharingIntent.putExtra(Intent.EXTRA_STREAM, mShareCallBack.getImageStream());
			sharingIntent.putExtra(Intent.EXTRA_SUBJECT, mShareCallBack.getSubject());
		}
		sharingIntent.putExtra(Intent.EXTRA_TEXT, mShareCallBack.getShareContentTitle());

		ActivityInfo info = find(sharingIntent, appName);
		if (info != null) {
			sharingIntent.setPackage(info.packageName);
			// Start activity
			mActivity.startActivity(sharingIntent);
		} else {
			mShareCallBack.onNoAppCallback();
		}
	}

	/**
	 * Builds link content from the callback's URL, image URL and title, then shows the Facebook
	 * ShareDialog. The dialog's success, cancel and error results map one-to-one onto the host
	 * callbacks.
	 */
	View.OnClickListener facebookClickListener = (view) -> {

		logShareAndEarnConfirmWebengageEvent("facebook");
		if(mAnalyticsProvider != null){
			Map<Analytics.Parameter, String> params = new HashMap<>();
			params.put(Analytics.Parameter.APP_SHARE, "facebook");
			mAnalyticsProvider.logEventWithCustomerId(Analytics.Event.SAFETY_SHARE_APP, params);
		}

		ShareLinkContent content = new ShareLinkContent.Builder()
				.setContentUrl(mShareCallBack.getShareContentUrl())
				.setImageUrl(mShareCallBack.getShareImageUrl())
				.setContentTitle(mShareCallBack.getShareContentTitle())
				.setContentDescription("")
				.build();
		// A new CallbackManager is created on every click. The host forwards its activity results
		// through onActivityResult to this current instance, so the dialog callbacks fire.
		callbackManager = CallbackManager.Factory.create();

		// When the SDK reports that it cannot show a link share, the host gets onNoAppCallback and
		// no dialog opens.
		if (ShareDialog.canShow(ShareLinkContent.class)) {
			ShareDialog shareDialog = new ShareDialog(mActivity);

			shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
				@Override
				public void onSuccess(Sharer.Result result) {
					mShareCallBack.onShareSuccessCallback();
				}

				@Override
				public void onCancel() {
					mShareCallBack.onShareCancelCallback();
				}

				@Override
				public void onError(FacebookException e) {
					mShareCallBack.onShareFailCallback();
				}
			});

			shareDialog.show(content);
		} else {
			mShareCallBack.onNoAppCallback();
		}
	};

	/**
	 * Goes through sharePromoCode, so the host hears back only through onNoAppCallback, when no
	 * matching app is installed.
	 */
	View.OnClickListener twitterClickListener = (view) -> {

		logShareAndEarnConfirmWebengageEvent("twitter");
		if(mAnalyticsProvider != null){
			Map<Analytics.Parameter, String> params = new HashMap<>();
			params.put(Analytics.Parameter.APP_SHARE, "twitter");
			mAnalyticsProvider.logEventWithCustomerId(Analytics.Event.SAFETY_SHARE_APP, params);
		}

		sharePromoCode(TWITTER_PACKAGE_NAME);

	};

	View.OnClickListener whatsappClickListener = (view) -> {

		logShareAndEarnConfirmWebengageEvent("whatsapp");
		if(mAnalyticsProvider != null){
			Map<Analytics.Parameter, String> params = new HashMap<>();
			params.put(Analytics.Parameter.APP_SHARE, "whatsapp");
			mAnalyticsProvider.logEventWithCustomerId(Analytics.Event.SAFETY_SHARE_APP, params);
		}

		sharePromoCode(WHATSAPP_PACKAGE_NAME);
	};

	/**
	 * Uses ACTION_SENDTO with mailto: data inside a chooser titled "invite". The host's success
	 * callback runs right after the chooser starts, whatever the user then does.
	 */
	View.OnClickListener emailClickListener = (view) -> {
		logShareAndEarnConfirmWebengageEvent("email");
		if(mAnalyticsProvider != null){
			Map<Analytics.Parameter, String> params = new HashMap<>();
			params.put(Analytics.Parameter.APP_SHARE, "email");
			mAnalyticsProvider.logEventWithCustomerId(Analytics.Event.SAFETY_SHARE_APP, params);
		}

		Intent sharingIntent = new Intent(Intent.ACTION_SENDTO);

		sharingIntent.setType("application/image");
		// Lets the receiving mail app read the attached stream URI.
		sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		// The short subject is used here and nowhere else in the widget.
		sharingIntent.putExtra(Intent.EXTRA_SUBJECT, mShareCallBack.getShortSubject());
		sharingIntent.putExtra(Intent.EXTRA_TEXT, mShareCallBack.getShareContentTitle());
		if (mShareCallBack.getImageStream() != null) {
			sharingIntent.putExtra(Intent.EXTRA_STREAM, mShareCallBack.getImageStream());
		}
		sharingIntent.setData(Uri.parse("mailto:"));
		mActivity.startActivity(Intent.createChooser(sharingIntent, "invite"));
		mShareCallBack.onShareSuccessCallback();
	};

	/**
	 * Shares the title as an SMS. No share callback is invoked on any branch of this listener.
	 */
	View.OnClickListener messageClickListener = (view) -> {
		logShareAndEarnConfirmWebengageEvent("message");
		if(mAnalyticsProvider != null){
			Map<Analytics.Parameter, String> params = new HashMap<>();
			params.put(Analytics.Parameter.APP_SHARE, "message");
			mAnalyticsProvider.logEventWithCustomerId(Analytics.Event.SAFETY_SHARE_APP, params);
		}

		Intent smsIntent = new Intent(Intent.ACTION_SEND);
		smsIntent.setType("image/jpeg");
		smsIntent.putExtra(Intent.EXTRA_SUBJECT, mShareCallBack.getSubject());
		smsIntent.putExtra(Intent.EXTRA_TEXT, mShareCallBack.getShareContentTitle());

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// On KitKat and later, the default SMS app is targeted when one is set. A null result
			// leaves the intent without a package, so the system resolves it.
			String myPackage = Telephony.Sms.getDefaultSmsPackage(getContext());
			smsIntent.setAction(Intent.ACTION_SEND);
			smsIntent.setType("text/plain");

			// create an intent that does not specify any packages
			Intent fallback = new Intent(smsIntent);
			if (myPackage != null) {
				smsIntent.setPackage(myPackage);
			}
			// If the pinned SMS app cannot take an ACTION_SEND, the copy made before setPackage is
			// started instead, so the system can choose another handler.
			try {
				mActivity.startActivity(smsIntent);
			} catch (ActivityNotFoundException e) {
				fallback.putExtra(Intent.EXTRA_TEXT, mShareCallBack.getShareContentTitle());
				mActivity.startActivity(fallback);
			}
		} else {
			// Before KitKat the intent is changed to a VIEW with the mms-sms type, and no fallback
			// is tried.
			smsIntent.setAction(Intent.ACTION_VIEW);
			smsIntent.setType("vnd.android-dir/mms-sms");
			mActivity.startActivity(smsIntent);
		}
	};

	/**
	 * Works like the Facebook listener, but through MessageDialog. Here the subject becomes the
	 * content title and the share title becomes the description.
	 */
	View.OnClickListener messengerClickListener = (clickView) -> {
		logShareAndEarnConfirmWebengageEvent("messenger");
		if(mAnalyticsProvider != null){
			Map<Analytics.Parameter, String> params = new HashMap<>();
			params.put(Analytics.Parameter.APP_SHARE, "messenger");
			mAnalyticsProvider.logEventWithCustomerId(Analytics.Event.SAFETY_SHARE_APP, params);
		}

		ShareLinkContent content = new ShareLinkContent.Builder()
				.setContentUrl(mShareCallBack.getShareContentUrl())
				.setImageUrl(mShareCallBack.getShareImageUrl())
				.setContentTitle(mShareCallBack.getSubject())
				.setContentDescription(mShareCallBack.getShareContentTitle())
				.build();
		// Replaced on every tap, like the Facebook listener's manager, so results relayed through
		// onActivityResult reach the dialog opened last.
		callbackManager = CallbackManager.Factory.create();

		if (MessageDialog.canShow(ShareLinkContent.class)) {
			MessageDialog shareDialog = new MessageDialog(mActivity);

			shareDialog.registerCallback(callbackManager,
					new FacebookCallback<Sharer.Result>() {
						@Override
						public void onSuccess(Sharer.Result result) {
							Log.d(TAG, "fb onSuccess" + result.toString());
							mShareCallBack.onShareSuccessCallback();
						}

						@Override
						public void onCancel() {
							mShareCallBack.onShareCancelCallback();
						}

						@Override
						public void onError(FacebookException e) {
							mShareCallBack.onShareFailCallback();
						}
					});

			shareDialog.show(content);
		} else {
			mShareCallBack.onNoAppCallback();
		}
	};

	/**
	 * Opens GenericPopup as a yes/no confirmation, with labels, title and message taken from
	 * resources. The extra keys must match what GenericPopup reads, and this path logs nothing and
	 * calls no share callback.
	 */
	View.OnClickListener sosClickListener = (view) -> {
		Intent intent = new Intent(mActivity, GenericPopup.class);
		intent.putExtra("popup_resource", R.layout.new_popup_dialog);
		intent.putExtra("btn_yes", true);
		intent.putExtra("btn_no", true);
		intent.putExtra("yes_btn_txt", mActivity.getString(R.string.sos_confirm_label));
		intent.putExtra("yes_no_txt", mActivity.getString(R.string.sos_cancel_label));
		intent.putExtra("title", getContext().getString(R.string.sos_title));
		intent.putExtra("mess", getContext().getString(R.string.sos_message));
		intent.putExtra("image", false);
		intent.putExtra("open_class", "sos_message");
		mActivity.startActivity(intent);
	};

	/**
	 * Copies the content URL as plain text, using the subject as the clip label.
	 * getShareContentUrl must not return null here, because toString is called on it.
	 */
	View.OnClickListener copyClickListener = (view) -> {
		logShareAndEarnConfirmWebengageEvent("copy");
		if(mAnalyticsProvider != null){
			Map<Analytics.Parameter, String> params = new HashMap<>();
			params.put(Analytics.Parameter.APP_SHARE, "copy");
			mAnalyticsProvider.logEventWithCustomerId(Analytics.Event.SAFETY_SHARE_APP, params);
		}

		String promoCode = mShareCallBack.getSubject();
		ClipboardManager clipboard = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clip = ClipData.newPlainText(promoCode, mShareCallBack.getShareContentUrl().toString());
		clipboard.setPrimaryClip(clip);

		// The host is given COPY_TO_CLIPBOARD and a fixed message rather than the no-argument
		// success.
		mShareCallBack.onShareSuccessCallback(COPY_TO_CLIPBOARD, "Url copied to clipboard");
	};

	/*
	* Webengage
	* Logs the share channel under the event matching the currently shown share text
	* */
	private void logShareAndEarnConfirmWebengageEvent(String eventChannel) {
		Map<String, Object> webengageData = new HashMap<>();
		webengageData.put("channel", eventChannel);
		// The event logged depends on the text initialize put in shareText. Text equal to
		// promo_text logs "Share and Earn: Confirm", text equal to share_ride_via_text logs "Share
		// Journey", and any other text logs nothing.
		if (shareText.getText().equals(getResources().getString(R.string.promo_text))) {
			MyWebengage.logEvent("Share and Earn: Confirm", webengageData);
		}
		if (shareText.getText().equals(getResources().getString(R.string.share_ride_via_text))) {
			MyWebengage.logEvent("Share Journey", webengageData);
		}
	}

	/**
	 * Runs from both constructors, so every view and click listener exists before initialize. Taps
	 * that arrive before initialize still hit a null mActivity.
	 */
	private void init(Context context) {
		LayoutInflater.from(getContext()).inflate(R.layout.widget_share, this);
		shareHeader = (LinearLayout) findViewById(R.id.share_header);
		shareHeaderText = (TextView) findViewById(R.id.share_header_text);
		shareDetailText = (TextView) findViewById(R.id.share_header_details);
		shareHeaderImage = (ImageView) findViewById(R.id.share_header_image);
		shareText = (TextView) findViewById(R.id.textview);
		tableRowShareTitle = (TableRow) findViewById(R.id.share_title);
		paddingTop = findViewById(R.id.padding_top);
		shareLayout = (LinearLayout) findViewById(R.id.share);
		facebookImage = (LinearLayout) findViewById(R.id.share_facebook);
		twitterImage = (LinearLayout) findViewById(R.id.share_twitter);
		emailImage = (LinearLayout) findViewById(R.id.share_email);
		whatsappImage = (LinearLayout) findViewById(R.id.share_whatsapp);
		messageImage = (LinearLayout) findViewById(R.id.share_message);
		messengerImage = (LinearLayout) findViewById(R.id.share_messanger);
		copyClipboardImage = (LinearLayout) findViewById(R.id.share_clipboard);
		blankView = findViewById(R.id.blank);
		sosButton = (Button)findViewById(R.id.sos_button);

		facebookImage.setOnClickListener(facebookClickListener);
		twitterImage.setOnClickListener(twitterClickListener);
		emailImage.setOnClickListener(emailClickListener);
		whatsappImage.setOnClickListener(whatsappClickListener);
		messageImage.setOnClickListener(messageClickListener);
		messengerImage.setOnClickListener(messengerClickListener);
		copyClipboardImage.setOnClickListener(copyClickListener);
		sosButton.setOnClickListener(sosClickListener);
		blankView.setOnClickListener(blankClickListener);

		// The animation listeners show and hide the whole widget through this reference.
		mMainLayout = (RelativeLayout) this;
	}

	/**
	 * Tapping the blank backdrop closes the sheet with the slide-down animation.
	 */
	View.OnClickListener blankClickListener = (view) -> hideShareMenu();
	/**
	 * A no-op listener makes a view clickable, so taps on it are consumed and do not reach
	 * whatever lies beneath it.
	 */
	View.OnClickListener nilClickListener = (view) -> {
	};

	/**
	 * Hides the header, shows the Twitter tile rather than the clipboard tile, and passes no
	 * analytics provider. The header image argument 0 is never used, because the header stays
	 * hidden.
	 */
	public void initialize(Activity activity, String subject) {
		initialize(activity, subject, false, null, null, 0);
	}

	public void initialize(Activity activity, String subject, boolean shareMenuHeaderRequired, String headerText,
						   String headerDetails, int headerImage) {
		initialize(activity, subject, shareMenuHeaderRequired, headerText, headerDetails, headerImage, false, null);
	}

	/**
	 * Sets the share text and chooses the layout. With a header, the text is 14sp and the header
	 * fields are filled. Without one, the header is hidden and the text is 18sp. A clipboard share
	 * swaps the Twitter tile for the copy tile. The widget always ends GONE, so displayShareMenu
	 * is needed to show it.
	 */
	public void initialize(Activity activity, String subject, boolean shareMenuHeaderRequired, String headerText,
						   String headerDetails, int headerImage, boolean isClipBoardShare, @Nullable AnalyticsProvider analyticsProvider) {
		mActivity = activity;
		mAnalyticsProvider = analyticsProvider;
		shareText.setText(subject);
		if (shareMenuHeaderRequired) {
			shareHeader.setVisibility(View.VISIBLE);
			shareHeaderText.setText(headerText);
			shareDetailText.setText(headerDetails);
			shareHeaderImage.setImageResource(headerImage);
			shareText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		} else {
			shareHeader.setVisibility(View.GONE);
			shareText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		}

		if (isClipBoardShare) {
			twitterImage.setVisibility(GONE);
			copyClipboardImage.setVisibility(VISIBLE);
		} else {
			twitterImage.setVisibility(VISIBLE);
			copyClipboardImage.setVisibility(GONE);
		}

		paddingTop.setOnClickListener(nilClickListener);
		shareHeader.setOnClickListener(nilClickListener);
		shareLayout.setOnClickListener(nilClickListener);
		setVisibility(GONE);
	}

	/**
	 * Same setup as the eight-argument overload. With autoOpenShare, the widget becomes visible at
	 * once with only the tiles, and the padding, header and share text are hidden. The hidden
	 * share text still decides which event logShareAndEarnConfirmWebengageEvent logs.
	 */
	public void initialize(Activity activity, String subject, boolean shareMenuHeaderRequired, String headerText,
						   String headerDetails, int headerImage, boolean isClipBoardShare, @Nullable AnalyticsProvider analyticsProvider,
						   boolean autoOpenShare) {
		mActivity = activity;
		mAnalyticsProvider = analyticsProvider;
		shareText.setText(subject);
		if (shareMenuHeaderRequired) {
			shareHeader.setVisibility(View.VISIBLE);
			shareHeaderText.setText(headerText);
			shareDetailText.setText(headerDetails);
			shareHeaderImage.setImageResource(headerImage);
			shareText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		} else {
			shareHeader.setVisibility(View.GONE);
			shareText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		}

		if (isClipBoardShare) {
			twitterImage.setVisibility(GONE);
			copyClipboardImage.setVisibility(VISIBLE);
		} else {
			twitterImage.setVisibility(VISIBLE);
			copyClipboardImage.setVisibility(GONE);
		}

		paddingTop.setOnClickListener(nilClickListener);
		shareHeader.setOnClickListener(nilClickListener);
		shareLayout.setOnClickListener(nilClickListener);
		if(!autoOpenShare){
			setVisibility(GONE);
		}else{
			setVisibility(VISIBLE);
			paddingTop.setVisibility(View.GONE);
			shareHeader.setVisibility(View.GONE);
			shareText.setVisibility(View.GONE);
		}
	}

	public void hideShareMenu() {
		final Animation fadeOut = AnimationUtils.loadAnimation(mActivity, R.anim.fade_out);
		// Slides the sheet down by its own height, for example 600 px down when the sheet is 600
		// px tall, and fades the backdrop as the slide begins. The views become GONE only when the
		// slide ends. A sheet that has not been laid out has height 0, so it does not move before
		// it is hidden.
		shareLayout.animate().translationY(shareLayout.getHeight())
				.setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						super.onAnimationEnd(animation);
						mMainLayout.setVisibility(GONE);
						shareLayout.setVisibility(GONE);
						blankView.setVisibility(View.GONE);
					}

					@Override
					public void onAnimationStart(Animator animation) {
						super.onAnimationStart(animation);
						blankView.startAnimation(fadeOut);
					}
				});
	}

	public void displayShareMenu() {
		// The code fixes the fade-in at 200 ms with no start offset, whatever the animation
		// resource sets.
		final Animation fadeIn = AnimationUtils.loadAnimation(mActivity, R.anim.fade_in);
		fadeIn.setStartOffset(0);
		fadeIn.setDuration(200);

		// Visibility is restored when the slide starts, so the sheet can be seen while it moves up
		// to translation 0. The finished fade is cleared from the backdrop when the slide ends.
		shareLayout.animate().translationY(0).setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				blankView.clearAnimation();
			}

			@Override
			public void onAnimationStart(Animator animation) {
				super.onAnimationStart(animation);
				mMainLayout.setVisibility(VISIBLE);
				shareLayout.setVisibility(VISIBLE);
				blankView.setVisibility(View.VISIBLE);
				blankView.startAnimation(fadeIn);
			}
		});

	}

	/**
	 * Returns true when the visible menu consumed the back press by starting to hide, so the host
	 * should skip its own back handling. Otherwise it returns false.
	 */
	public boolean onBackPressed() {
		if (getVisibility() == VISIBLE) {
			hideShareMenu();
			return true;
		}
		return false;
	}

	public void setShareValues(Uri shareContentUrl, Uri shareImageUrl,
							   String shareContentTitle, Uri imageStream, String subject) {
		mShareContentUrl = shareContentUrl;
		mShareImageUrl = shareImageUrl;
		mShareContentTitle = shareContentTitle;
		mImageStream = imageStream;
		this.mSubject = subject;
	}

	public void onDestroy() {
	}

	/**
	 * The host's activity results, so the Facebook and Messenger dialogs can report back.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every result the host relays is passed to the manager created by the last Facebook or
		// Messenger tap.
		if (callbackManager != null) {
			callbackManager.onActivityResult(requestCode, resultCode, data);
		}
	}

	public void setShareCallBack(ShareCallback shareCallBack) {
		this.mShareCallBack = shareCallBack;
	}

	/**
	 * Supplies the share content and receives the outcomes. The getters are called on every tap,
	 * so values changed between taps are picked up.
	 */
	public interface ShareCallback {

		public void onShareSuccessCallback();

		/**
		 * Called only by the copy listener, with COPY_TO_CLIPBOARD and a display message.
		 */
		public void onShareSuccessCallback(String shareType, String shareTitle);

		public void onShareCancelCallback();

		public void onShareFailCallback();

		/**
		 * Called when find locates no matching app for the Twitter or WhatsApp tiles, or when a
		 * Facebook or Messenger dialog cannot be shown.
		 */
		public void onNoAppCallback();

		public String getSubject();

		public String getShortSubject();

		public Uri getShareContentUrl();

		public Uri getShareImageUrl();

		public String getShareContentTitle();

		/**
		 * A non-null stream turns the direct share into an image/jpeg send and is attached to
		 * email as EXTRA_STREAM.
		 */
		public Uri getImageStream();

	}
}
