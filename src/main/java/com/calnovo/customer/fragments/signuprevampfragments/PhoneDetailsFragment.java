/*
 * Collects the customer's mobile number and country dialing code during sign-up, then submits it
 * through the hosting CustomerVerificationActivity. The activity supplies the shared next button
 * and the list of country codes. The fragment preselects a country from the NewPerson customer's
 * stored code or from the list's default, and limits input length to that country's maximum
 * digits. Tapping the dialing code opens a popup list, and a selection updates the country, the
 * length limit and the label. Next validates the length and digits, writes the number into the
 * NewPerson customer, and asks the activity to send it, moving on only when that request succeeds.
 */
package com.calnovo.customer.fragments.signuprevampfragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.calnovo.customer.MyWebengage;
import com.calnovo.customer.R;
import com.calnovo.customer.activities.signuprevamp.CustomerVerificationActivity;
import com.calnovo.customer.async.NetworkSubscriber;
import com.calnovo.customer.models.CountryPhoneCode;
import com.calnovo.customer.models.GenericResponse;
import com.calnovo.entity.NewPerson;

import java.util.List;

import roboguice.fragment.RoboFragment;

/**
 * Implements View.OnClickListener so that one onClick routes taps from the number field, the clear
 * icon, the dialing-code label and the activity's next button.
 */
public class PhoneDetailsFragment extends RoboFragment implements View.OnClickListener {
    private static final String TAG = PhoneDetailsFragment.class.getSimpleName();
    EditText phoneNo;
    TextView errorMessage, countryCode;
    ImageView clearText;
    View phoneBar;
    /**
     * Stays null until setViews finds a match or the user picks a country from the popup;
     * validation refuses to proceed while it is null.
     */
    CountryPhoneCode selectedCountry;
    List<CountryPhoneCode> countryPhoneCodeList;
    View contentView;
    PopupWindow popup;
    /**
     * Belongs to the activity rather than to this layout, so its listener is set here and removed
     * again in onDestroyView.
     */
    private FloatingActionButton next;
    private boolean isNextEnabled;
    private boolean isBackEnabled;
    /**
     * The same customer object supplies the default country and receives the entered number.
     */
    private NewPerson mNewPerson = NewPerson.getInstance();
    private CustomerVerificationActivity mActivity;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_phone_details, container, false);
        initializeVariables(view);
        attachListeners();
        setViews();
        return view;
    }

    /**
     * Both flags are read only in setViews, so the arguments must be set before the view is
     * created; a null bundle or missing keys leave both false.
     */
    @Override
    public void setArguments(@Nullable Bundle args) {
        super.setArguments(args);
        if (args != null) {
            this.isBackEnabled = args.getBoolean("previous_enabled", false);
            this.isNextEnabled = args.getBoolean("next_enabled", false);
        }
    }

    /**
     * onAttach runs before onCreateView, so mActivity is ready when initializeVariables asks it
     * for the next button and the country list.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity = (CustomerVerificationActivity) getActivity();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Releases, through the activity, the subscription registered under the "send_otp" key
        // before the reference to the activity is dropped.
        mActivity.unsubscribe("send_otp");
        mActivity = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        MyWebengage.logEvent("Sign Up: Phone Screen Open");
    }

    private void setViews() {
        phoneNo.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                phoneBar.setAlpha((float) 0.6);
            } else {
                phoneBar.setAlpha((float) 1.0);
            }
        });

        phoneNo.requestFocus();

        //Set Default Country
        selectedCountry = getCountry(countryPhoneCodeList, mNewPerson.customer.getCountryCode());
        // When no country matches, the label keeps its layout text and no length filter is set, so
        // validation keeps failing until a country is picked from the popup.
        if (selectedCountry != null) {
            countryCode.setText(String.format("+%s", selectedCountry.getCountryCode().toString()));
            // LengthFilter stops typing past the country's maximum; with a maximum of 10, an
            // eleventh digit is rejected.
            phoneNo.setFilters(new InputFilter[]{new InputFilter.LengthFilter(selectedCountry.getMaxDigits())});
        }

        if (isNextEnabled) {
            next.setVisibility(View.VISIBLE);
            // The button is shown at once but only becomes tappable 500 ms later.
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
    }

    /**
     * With a stored code, the string is parsed to an Integer and compared with each entry, so "44"
     * matches the entry whose getCountryCode() equals 44; a non-numeric string makes parseInt
     * throw NumberFormatException. Without a stored code, the method returns the first entry
     * flagged as default. It returns null for a null list or when nothing matches, and an
     * unmatched stored code does not fall back to the default.
     */
    private CountryPhoneCode getCountry(List<CountryPhoneCode> countryPhoneCodes, @Nullable String code) {
        if (code != null) {
            Integer country = Integer.parseInt(code);
            if (countryPhoneCodes != null) {
                for (CountryPhoneCode countryPhoneCode : countryPhoneCodes) {
                    if (countryPhoneCode.getCountryCode().equals(country)) {
                        return countryPhoneCode;
                    }
                }
            }
        } else if (countryPhoneCodes != null) {
            for (CountryPhoneCode countryPhoneCode : countryPhoneCodes) {
                if (countryPhoneCode.getDefaultCountry()) {
                    return countryPhoneCode;
                }
            }
        }
        return null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The next button outlives this view, so its click listener is cleared to stop taps from
        // reaching this fragment after its views are gone.
        mActivity.getNextButton().setOnClickListener(null);
    }

    private void closePopUpWindow() {
        if (popup != null && popup.isShowing()) {
            popup.dismiss();
        }
    }

    /**
     * The popup and its content view are created on first use and then reused. A fresh adapter is
     * attached each time the popup opens, and nothing happens if it is already showing.
     */
    private void setPopUpWindow(View view) {
        if (popup == null) {
            contentView = getLayoutInflater().inflate(R.layout.popup_recycler_view_list, null, false);
            popup = new PopupWindow(contentView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        }
        if (!popup.isShowing()) {
            RecyclerView recyclerView = (RecyclerView) contentView.findViewById(R.id.popup_country_list);
            CountyCodesAdapter countyCodesAdapter = new CountyCodesAdapter(countryPhoneCodeList, (country, position) -> {
                selectedCountry = country;
                // Swapping the filter does not shorten text already in the field, so longer text
                // is cut explicitly: with a new maximum of 8, "1234567890" becomes "12345678" and
                // the cursor moves to the end.
                phoneNo.setFilters(new InputFilter[]{new InputFilter.LengthFilter(selectedCountry.getMaxDigits())});
                if (phoneNo.getText().length() > selectedCountry.getMaxDigits()) {
                    phoneNo.setText(phoneNo.getText().toString().substring(0, selectedCountry.getMaxDigits()));
                    phoneNo.setSelection(phoneNo.getText().length());
                }
                countryCode.setText(String.format("+%s", selectedCountry.getCountryCode().toString()));
                popup.dismiss();
            });
            recyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
            recyclerView.setAdapter(countyCodesAdapter);
            // Anchored below the tapped dialing-code label; outside touches are allowed to dismiss
            // it once it is shown.
            popup.showAsDropDown(view);
            popup.setOutsideTouchable(true);
        }
    }

    /**
     * Needs mActivity to be set, since the next button and the country list come from the activity
     * rather than from the inflated layout.
     */
    void initializeVariables(View view) {
        phoneNo = (EditText) view.findViewById(R.id.ph_no);
        errorMessage = (TextView) view.findViewById(R.id.ph_error_message);
        clearText = (ImageView) view.findViewById(R.id.ph_clear);
        countryCode = (TextView) view.findViewById(R.id.ph_isd_codes);
        phoneBar = view.findViewById(R.id.ph_bar);
        next = mActivity.getNextButton();
        countryPhoneCodeList = mActivity.getCountryCodes();
    }

    /**
     * Next is disabled so a second tap cannot start another submit. It is re-enabled on a
     * validation failure or a request error, but stays disabled after success because the activity
     * moves to the next screen.
     */
    private void validateAndNext() {
        next.setEnabled(false);
        String phoneWithoutCode = phoneNo.getText().toString().trim();
        if (selectedCountry == null || !validatePhoneFormat(phoneWithoutCode)) {
            showErrorMessage();
            next.setEnabled(true);
        } else {
            mNewPerson.customer.setPhoneWithoutCode(phoneWithoutCode);
            // Stores the number both bare and in international form, so code 44 and "7700900123"
            // give "+447700900123". The code is also stored as a string, which getCountry uses as
            // the default on a later view.
            mNewPerson.customer.setPhone(String.format("+%s%s", selectedCountry.getCountryCode().toString(), phoneWithoutCode));
            mNewPerson.customer.setCountryCode(selectedCountry.getCountryCode().toString());
            mActivity.sendPhoneNo(new NetworkSubscriber<GenericResponse>(mActivity) {
                @Override
                public void onError(Throwable e) {
                    super.onError(e);
                    next.setEnabled(true);
                }

                @Override
                public void onNext(GenericResponse genericResponse) {
                    super.onNext(genericResponse);
                    mActivity.moveToNextFragment();
                }
            });
        }

    }

    /**
     * Called only when selectedCountry is non-null. The text must be all ASCII digits and lie
     * within the country's min and max: with min 10 and max 10, "123456789" fails on length,
     * "12345 6789" fails the pattern, and an empty string fails both.
     */
    private boolean validatePhoneFormat(String phone) {
        return (phone.length() <= selectedCountry.getMaxDigits() && phone.length() >= selectedCountry.getMinDigits() && phone.matches("[0-9]+"));
    }

    /**
     * The country-specific message quotes only the minimum digit count. The bar is disabled to
     * show the error state until the next edit re-enables it.
     */
    private void showErrorMessage() {
        errorMessage.setText(selectedCountry != null
                ? String.format("Please enter a %s digit mobile number.", selectedCountry.getMinDigits().toString())
                : "Please enter a valid mobile number.");
        errorMessage.setVisibility(View.VISIBLE);
        phoneBar.setEnabled(false);
    }

    private void attachListeners() {
        phoneNo.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0) {
                    clearText.setVisibility(View.VISIBLE);
                } else {
                    clearText.setVisibility(View.INVISIBLE);
                }
                // Any edit hides a previous validation error and re-enables the bar.
                errorMessage.setVisibility(View.INVISIBLE);
                phoneBar.setEnabled(true);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        phoneNo.setOnClickListener(this);

        next.setOnClickListener(this);

        clearText.setOnClickListener(this);

        countryCode.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The cases match the view ids wired in attachListeners; the only other view given this
        // listener is the activity's next button, which falls through to default.
        switch (v.getId()) {
            case R.id.ph_isd_codes:
                setPopUpWindow(v);
                break;
            case R.id.ph_clear:
                // Clearing the text fires the TextWatcher, which hides the clear icon and the
                // error.
                phoneNo.setText("");
                closePopUpWindow();
                break;
            case R.id.ph_no:
                v.requestFocus();
                closePopUpWindow();
                break;
            default:
                validateAndNext();
                closePopUpWindow();
                break;
        }
    }

    /**
     * Callback for a tapped row in the country popup, carrying that row's country and position.
     */
    private interface ClickListener {
        void onClick(CountryPhoneCode country, int position);
    }

    /**
     * Shows the country list in the popup and passes row taps to the given ClickListener; a null
     * list shows no rows.
     */
    class CountyCodesAdapter extends RecyclerView.Adapter<CountyCodesAdapter.CountyCodesViewHolder> {
        private List<CountryPhoneCode> data;

        private ClickListener clickListener;

        CountyCodesAdapter(List<CountryPhoneCode> data, ClickListener clickListener) {
            this.data = data;
            this.clickListener = clickListener;
        }

        @Override
        public CountyCodesViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new CountyCodesViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_country_code, parent, false));
        }

        @Override
        public void onBindViewHolder(CountyCodesViewHolder holder, int position) {
            holder.onBind(data.get(position), position);
        }

        @Override
        public int getItemCount() {
            if (data != null) {
                return data.size();
            }
            return 0;
        }

        class CountyCodesViewHolder extends RecyclerView.ViewHolder {
            CountyCodesViewHolder(View itemView) {
                super(itemView);
            }

            /**
             * Views are looked up and the click listener is reassigned on each bind, so a recycled
             * row always reports the country it currently shows.
             */
            void onBind(CountryPhoneCode country, int position) {
                LinearLayout codeLinearLayout = (LinearLayout) itemView.findViewById(R.id.item_country_codes_ll);
                TextView itemCode = (TextView) itemView.findViewById(R.id.item_code);
                TextView itemCountry = (TextView) itemView.findViewById(R.id.item_country);
                codeLinearLayout.setOnClickListener(v -> clickListener.onClick(country, position));
                itemCountry.setText(country.getCountryName());
                itemCode.setText(String.format("+%s", country.getCountryCode()));
            }
        }
    }
}
