/*
 * Lets the user choose male or female during sign-up and stores the choice in the shared NewPerson
 * object before asking the host activity to advance. Any saved gender is restored when the view is
 * built. Icon taps set gender and swap the active and inactive drawables; the activity's shared
 * Next button routes through the same onClick. Next with no choice shows an error; otherwise the
 * gender is stored and the activity advances after 400 ms, unless the fragment has detached by
 * then.
 */
package com.calnovo.customer.fragments.signuprevampfragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calnovo.customer.MyWebengage;
import com.calnovo.customer.R;
import com.calnovo.customer.activities.signuprevamp.CustomerVerificationActivity;
import com.calnovo.entity.NewPerson;

import roboguice.fragment.RoboFragment;

public class GenderFragment extends RoboFragment implements View.OnClickListener{
    private ImageView maleIcon;
    private ImageView femaleIcon;
    private NewPerson mNewPerson = NewPerson.getInstance();
    private TextView errorMessage;
    /**
     * Null until an icon is tapped or a saved value is restored; otherwise only MALE or FEMALE.
     */
    private String gender;
    private static final String MALE = "Male";
    private static final String FEMALE = "Female";
    private CustomerVerificationActivity mActivity;
    private FloatingActionButton next;
    private TextView previous;
    private boolean isBackEnabled;
    private boolean isNextEnabled;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gender, container, false);
        initializeVariables(view);
        setViews();
        attachListeners();
        return view;
    }

    @Override
    public void setArguments(@Nullable Bundle args) {
        super.setArguments(args);
        if(args!=null){
            isBackEnabled = args.getBoolean("previous_enabled",false);
            // Without these keys both flags stay false, so setViews hides Next and asks the
            // activity to hide Previous.
            isNextEnabled = args.getBoolean("next_enabled",false);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast makes any other host activity throw ClassCastException here.
        mActivity = (CustomerVerificationActivity) getActivity();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mActivity = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        MyWebengage.logEvent("Sign Up: Gender Screen Open");    }

    private void setViews() {
        mActivity.hideKeyboard();
        String gn = mNewPerson.customer.getGender();
        // Comparison ignores case, so a saved "male" or "MALE" restores Male; any other value
        // leaves the icons as laid out and gender null, so Next shows the error.
        if(gn != null) {
            if (gn.toLowerCase().equals(MALE.toLowerCase())) {
                maleIcon.setImageResource(R.drawable.ic_male_active);
                femaleIcon.setImageResource(R.drawable.ic_female_inactive);
                gender = MALE;
            } else if (gn.toLowerCase().equals(FEMALE.toLowerCase())) {
                femaleIcon.setImageResource(R.drawable.ic_female_active);
                maleIcon.setImageResource(R.drawable.ic_male_inactive);
                gender = FEMALE;
            }
        }

        if (isNextEnabled) {
            next.setVisibility(View.VISIBLE);
            // Next shows at once but becomes clickable only after 500 ms.
            next.postDelayed(() -> next.setEnabled(true), 500);
        } else {
            next.setVisibility(View.GONE);
            next.setEnabled(false);
        }
        if(isBackEnabled){
            mActivity.showPrevious();
        }else {
            mActivity.hidePrevious();
        }
    }

    private void attachListeners() {
        maleIcon.setOnClickListener(this);
        femaleIcon.setOnClickListener(this);
        // Next is the activity's shared button; setting this listener replaces whatever the
        // previous step attached.
        next.setOnClickListener(this);
    }

    private void initializeVariables(View view) {
        maleIcon = (ImageView) view.findViewById(R.id.male_icon);
        femaleIcon = (ImageView) view.findViewById(R.id.female_icon);
        errorMessage = (TextView)view.findViewById(R.id.gender_error_message);
        next = mActivity.getNextButton();
        previous = mActivity.getPreviousButton();
    }

    @Override
    public void onClick(View v) {
        // Only the two icons and Next use this listener, so the default branch handles Next.
        switch (v.getId()) {
            /*** Handle Male and Female icon selections ***/
            case R.id.male_icon:
                gender = MALE;
                maleIcon.setImageResource(R.drawable.ic_male_active);
                femaleIcon.setImageResource(R.drawable.ic_female_inactive);
                errorMessage.setVisibility(View.INVISIBLE);
                break;
            case R.id.female_icon:
                gender = FEMALE;
                femaleIcon.setImageResource(R.drawable.ic_female_active);
                maleIcon.setImageResource(R.drawable.ic_male_inactive);
                errorMessage.setVisibility(View.INVISIBLE);
                break;

            /*** Handle Next Button Click ***/
            default:
                gotoNextScreen();
                break;
        }
    }

    private void gotoNextScreen() {
        // Stays disabled on success to block repeat taps during the 400 ms delay; re-enabled only
        // when no gender is chosen.
        next.setEnabled(false);
        if(!TextUtils.isEmpty(gender)) {
            mNewPerson.customer.setGender(gender);
            // The check is needed because onDetach nulls mActivity, and the fragment may detach
            // before the delay ends.
            new Handler().postDelayed(() -> {
                if (mActivity != null) {
                    mActivity.moveToNextFragment();
                }
            },400);
        } else {
            showError();
            next.setEnabled(true);
        }
    }

    /**
     * Tapping either icon hides the message again.
     */
    private void showError() {
        errorMessage.setVisibility(View.VISIBLE);
    }
}
