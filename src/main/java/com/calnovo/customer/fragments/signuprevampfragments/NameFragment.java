/*
 * Collects the customer's name as one step of CustomerVerificationActivity. It pre-fills the field
 * from the shared NewPerson singleton and writes the trimmed name back to it when the host's next
 * button accepts the input. Argument flags set before the view is created decide whether that
 * button and the host's previous control are shown. Typing shows a clear icon and hides any error,
 * and a name must be longer than three characters after trimming before the activity advances.
 */
package com.calnovo.customer.fragments.signuprevampfragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.calnovo.customer.MyWebengage;
import com.calnovo.customer.R;
import com.calnovo.customer.activities.signuprevamp.CustomerVerificationActivity;
import com.calnovo.entity.NewPerson;

import roboguice.fragment.RoboFragment;

public class NameFragment extends RoboFragment {
    private boolean isNextEnabled;
    private boolean isBackEnabled;
    private CustomerVerificationActivity mActivity;
    private TextView errorMessage;
    private EditText name;
    private View nameBar;
    private ImageView clear;
    private FloatingActionButton next;
    /**
     * Holds a reference to the singleton, so the stored name is shared with the other signup steps
     * that read it.
     */
    private NewPerson mNewPerson = NewPerson.getInstance();

    public NameFragment() {

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_name, container, false);
        // initializeVariables must run first, because setViews and attachListeners use the views
        // and host button it looks up.
        initializeVariables(view);
        setViews();
        attachListeners();
        return view;
    }

    @Override
    public void setArguments(@Nullable Bundle args) {
        super.setArguments(args);
        if (args != null) {
            isBackEnabled = args.getBoolean("previous_enabled", false);
            isNextEnabled = args.getBoolean("next_enabled", false);
        }
    }

    private void setViews() {
        if (isNextEnabled) {
            next.setVisibility(View.VISIBLE);
            // The host button is shown at once but becomes clickable only after 500 ms.
            next.postDelayed(() -> next.setEnabled(true), 500);
        } else {
            next.setVisibility(View.GONE);
            next.setEnabled(false);
        }
        if (isBackEnabled) {
            mActivity.showPrevious();
        } else {
            mActivity.hidePrevious();
        }
        // Pre-fills a name saved earlier, for example when the user returns to this step.
        if (mNewPerson.customer.getName() != null) {
            name.setText(mNewPerson.customer.getName());
        }
        name.requestFocus();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Casts the host without a check; any other host activity throws a ClassCastException
        // here.
        mActivity = (CustomerVerificationActivity) getActivity();
    }

    @Override
    public void onResume() {
        super.onResume();
        MyWebengage.logEvent("Sign Up: Name Screen Open");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mActivity = null;
    }

    private void attachListeners() {
        NameFragment fragment = NameFragment.this;
        name.setOnFocusChangeListener((view, b) -> {
            if (b) {
                // The underline is dimmed to 60% opacity while the field has focus and restored
                // when focus leaves.
                fragment.nameBar.setAlpha(0.6f);
            } else {
                fragment.nameBar.setAlpha(1f);
            }
        });
        fragment.name.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0) {
                    fragment.clear.setVisibility(View.VISIBLE);
                } else {
                    fragment.clear.setVisibility(View.INVISIBLE);
                }
                // Any edit clears the error state that showErrorMessage set.
                fragment.errorMessage.setVisibility(View.INVISIBLE);
                fragment.nameBar.setEnabled(true);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        clear.setOnClickListener(view -> name.setText(""));
        next.setOnClickListener(onNextClickListener);
    }

    private void initializeVariables(View view) {
        errorMessage = view.findViewById(R.id.name_error_message);
        name = view.findViewById(R.id.name_et);
        clear = view.findViewById(R.id.name_clear);
        nameBar = view.findViewById(R.id.name_bar);
        // The button belongs to the host activity, so attachListeners replaces any click listener
        // an earlier step set on it.
        next = mActivity.getNextButton();
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    private void showErrorMessage() {
        errorMessage.setVisibility(View.VISIBLE);
        nameBar.setEnabled(false);
    }

    View.OnClickListener onNextClickListener = view -> {
        // The button is disabled so repeated taps cannot advance twice; it is re-enabled only when
        // the name is rejected. For example, "  Ann " trims to "Ann" (length 3) and is rejected,
        // while "Anna" (length 4) is saved.
        next.setEnabled(false);
        String strName = name.getText().toString().trim();
        if (strName.length() > 3) {
            mNewPerson.customer.setName(strName);
            mActivity.moveToNextFragment();
        } else {
            next.setEnabled(true);
            showErrorMessage();
        }
    };

    View.OnClickListener onPreviousClickListener = view -> mActivity.onBackPressed();

}
