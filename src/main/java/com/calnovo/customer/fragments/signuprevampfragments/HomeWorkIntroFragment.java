/*
 * Runs an intro step inside ProfileVerificationActivity. On API 21 and later it plays a one-shot
 * GIF after 500 ms and slides in the intro text and next arrow after 1800 ms. On older devices it
 * shows a static image and slides the text in at once. Argument flags set before the view is
 * created decide whether the next arrow and the host's previous control appear. Once the slide-in
 * ends, a tap on the layout hides the host's skip control if it is visible and asks the activity
 * to advance, while the arrow keeps repeating its animation. Skip fades in only for a stored
 * profile-complete status of 1, and handler callbacks are cancelled on detach.
 */
package com.calnovo.customer.fragments.signuprevampfragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.MotionEventCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.calnovo.customer.MyWebengage;
import com.calnovo.customer.PreferencesStorage;
import com.calnovo.customer.R;
import com.calnovo.customer.activities.Intents;
import com.calnovo.customer.activities.signuprevamp.ProfileVerificationActivity;
import com.calnovo.customer.analytics.AnalyticsProvider;

import javax.inject.Inject;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

import roboguice.fragment.RoboFragment;

public class HomeWorkIntroFragment extends RoboFragment {

    static final String TAG = "HomeWorkIntroFragment";
    /**
     * Assigned in onAttach and nulled in onDetach; initializeViews and setViews read it, so they
     * only work while the fragment is attached.
     */
    ProfileVerificationActivity mActivity;
    @Inject
    AnalyticsProvider analyticsProvider;
    private GifImageView gifImageView;
    private ImageView workHomePlaceHolder;
    private TextView introText;
    private ImageView next;
    /**
     * Both flags come from setArguments and are read by setViews, so arguments must be set before
     * the view is created to take effect.
     */
    private boolean isNextEnabled;
    private boolean isBackEnabled;
    private FloatingActionButton nextFragment;
    @Inject
    PreferencesStorage preferencesStorage;
    TextView skip;
    /**
     * Created in initializeViews; onDetach removes both runnables from it so delayed steps do not
     * run against a detached fragment.
     */
    private Handler handler;
    private Runnable animationRunnable;
    private Runnable imageRunnable;
    ConstraintLayout constraintLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void setArguments(@Nullable Bundle args) {
        super.setArguments(args);

        // With a null bundle or a missing key, both flags stay false, which hides the next arrow
        // and the previous control.
        if (args != null) {
            isBackEnabled = args.getBoolean("previous_enabled", false);
            isNextEnabled = args.getBoolean("next_enabled", false);
        }

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_work_home_intro, container, false);
        // The order matters: initializeViews creates the handler and animationRunnable that
        // playIntro posts, and setViews hides introText before showInfo makes it visible.
        initializeViews(view);
        setViews();
        playIntro();
        return view;
    }

    private void playIntro() {
        workHomePlaceHolder.setVisibility(View.GONE);
        // The GifDrawable path is used only on API 21 and later; older devices get the static
        // placeholder.
        if (Build.VERSION.SDK_INT >= 21) {
            final HomeWorkIntroFragment fragment = HomeWorkIntroFragment.this;
            imageRunnable = () -> {
                GifDrawable gifDrawable = GifDrawable.createFromResource(fragment.mActivity.getResources(), R.raw.home_work_principle);
                // A loop count of 1 makes the GIF play once and stop.
                gifDrawable.setLoopCount(1);
                fragment.gifImageView.setBackground(gifDrawable);
            };
            // Both delays count from the same moment, so the GIF starts at 500 ms and showInfo
            // runs 1300 ms later, at 1800 ms.
            handler.postDelayed(animationRunnable, 1800);
            handler.postDelayed(imageRunnable, 500);
        } else {
            // The fallback shows a still image and runs showInfo right away, with no delay.
            workHomePlaceHolder.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.work_home_context));
            workHomePlaceHolder.setVisibility(View.VISIBLE);
            showInfo();
        }
    }

    private void showInfo() {
        final Animation animationSlideRight = AnimationUtils.loadAnimation(getContext(), R.anim.work_home_info_slide_in);
        // Both animations load the same resource; one is attached to the intro text and the other
        // to the next arrow, each with its own listener.
        Animation animationSlideLeft = AnimationUtils.loadAnimation(getContext(), R.anim.work_home_info_slide_in);
        animationSlideLeft.setFillAfter(true);
        animationSlideRight.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                // Skip appears only when the status is exactly 1; any other value hides it and
                // removes its click handler.
                if (preferencesStorage.getProfileCompleteStatus() == 1) {
                    showSkip();
                } else {
                    skip.setVisibility(View.GONE);
                    skip.setOnClickListener(null);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        animationSlideLeft.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @SuppressLint("ClickableViewAccessibility")
            @Override
            public void onAnimationEnd(Animation animation) {
                HomeWorkIntroFragment fragment = HomeWorkIntroFragment.this;
                // Tap handling is attached only after the arrow's slide-in ends, so the user
                // cannot advance during the intro.
                constraintLayout.setOnClickListener(v -> {
                    if (fragment.skip.getVisibility() == View.VISIBLE) {
                        fragment.hideSkip();
                    }
                    fragment.mActivity.moveToNextFragment();
                });
                // Returning true for ACTION_DOWN keeps the gesture with this listener, so the
                // matching ACTION_UP arrives here and advances the flow.
                fragment.constraintLayout.setOnTouchListener((view , motionEvent)->{
                  switch (MotionEventCompat.getActionMasked(motionEvent)) {

                      case MotionEvent.ACTION_DOWN:
                        Log.d(TAG, "Action was DOWN");
                        return true;

                    case MotionEvent.ACTION_MOVE:
                        Log.d(TAG, "Action was MOVE");
                        return true;

                    case MotionEvent.ACTION_UP:
                        if (fragment.skip.getVisibility() == View.VISIBLE) {
                            fragment.hideSkip();
                        }
                        fragment.mActivity.moveToNextFragment();
                        return true;

                    case MotionEvent.ACTION_CANCEL:
                        Log.d(TAG, "Action was CANCEL");
                        return true;

                    case MotionEvent.ACTION_OUTSIDE:
                        Log.d(TAG, "Movement occurred outside bounds of current screen element");
                        return true;
                    }
                    // Any action not listed above, such as a second pointer going down, is not
                    // consumed.
                    return false;
                  });
                // Starts the endlessly repeating arrow animation once the tap handlers are in
                // place.
                fragment.startNextAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        animationSlideRight.setFillAfter(true);
        // Views become visible first and then get their animations attached, so the slide-in is
        // what the user sees; fill-after keeps them at their end position.
        introText.setVisibility(View.VISIBLE);
        introText.setAnimation(animationSlideRight);
        next.setVisibility(View.VISIBLE);
        next.setAnimation(animationSlideLeft);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Casts the host without a check; any other host activity throws a ClassCastException
        // here.
        mActivity = (ProfileVerificationActivity) getActivity();
    }

    @Override
    public void onResume() {
        super.onResume();
        MyWebengage.logEvent("Home Work: Intro Screen Open");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The handler is null when the view was never created, and each runnable is removed only
        // if it exists.
        if (handler != null) {
            if (animationRunnable != null) {
                handler.removeCallbacks(animationRunnable);
            }
            if (imageRunnable != null) {
                handler.removeCallbacks(imageRunnable);
            }
        }
        mActivity = null;
    }

    public void showSkip() {
        // Uses mActivity as the context, so callers must run while the fragment is attached.
        final Animation animation = AnimationUtils.loadAnimation(mActivity, R.anim.fade_in);
        animation.setDuration(400);
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Visibility is set when the fade starts, so the fade-in is visible from its first
                // frame.
                skip.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        HomeWorkIntroFragment fragment = HomeWorkIntroFragment.this;
        // The click handler uses this captured local instead of reading mActivity when clicked.
        final ProfileVerificationActivity activity = mActivity;

        skip.setOnClickListener ( v -> {
            Intents.openStartScreen(activity, fragment.preferencesStorage, fragment.analyticsProvider);
            activity.finish();
                }
        );
        // Clearing any running fade lets the new animation start from its beginning.
        skip.clearAnimation();
        skip.startAnimation(animation);

    }

    public void hideSkip()
    {
        Animation fadeOutAnimation = AnimationUtils.loadAnimation(mActivity,R.anim.fade_out);
        fadeOutAnimation.setFillAfter(true);
        fadeOutAnimation.setDuration(400);
        fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The view is set to GONE only after the fade-out ends, while the click handler is
                // removed at once, so taps during the fade do nothing.
                skip.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        skip.setOnClickListener(null);
        skip.clearAnimation();
        skip.startAnimation(fadeOutAnimation);
    }

    final void startNextAnimation() {
        next.setVisibility(View.VISIBLE);
        final Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.next_button);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Restarting the same animation when it ends makes the arrow loop for as long as
                // the view lives.
                next.startAnimation(animation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        next.startAnimation(animation);
    }


    private void setViews() {
        if (isNextEnabled) {
            next.setVisibility(View.VISIBLE);
        } else {
            next.setVisibility(View.GONE);
        }
        if (isBackEnabled) {
            mActivity.showPrevious();
        } else {
            mActivity.hidePrevious();
        }
        // The host's floating next button is hidden but keeps its layout space; the intro text
        // stays hidden until showInfo runs.
        nextFragment.setVisibility(View.INVISIBLE);
        introText.setVisibility(View.INVISIBLE);
    }

    private void initializeViews(View view) {
        gifImageView = view.findViewById(R.id.work_home_gif);
        next = view.findViewById(R.id.work_home_next);
        workHomePlaceHolder = view.findViewById(R.id.work_home_place_holder);
        skip = mActivity.getSkip();
        nextFragment = mActivity.getNext();
        constraintLayout = view.findViewById(R.id.whi_cl);
        introText = view.findViewById(R.id.work_home_text);
        handler = new Handler();
        final HomeWorkIntroFragment fragment = HomeWorkIntroFragment.this;
        // Posted by playIntro with an 1800 ms delay on API 21 and later.
        animationRunnable = () -> {
            fragment.showInfo();
        };

    }
}
