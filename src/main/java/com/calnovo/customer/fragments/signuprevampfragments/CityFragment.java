/*
 * One step of a sign-up flow in which the user picks a city from the list of cities for India. On
 * creation it asks the host verification activity to turn its Next button into Finish, and it
 * reverts that on detach. The Next button itself is borrowed from the activity and advances to the
 * next fragment. The city names come from the app's cached country data, which is refilled from
 * preferences storage when empty; the countries API is called only when neither source has data.
 * Tapping a city stores it as the customer's city and preferred city in the shared NewPerson,
 * highlights that row and shows Next.
 */
package com.calnovo.customer.fragments.signuprevampfragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calnovo.customer.MyWebengage;
import com.calnovo.customer.R;
import com.calnovo.customer.CalnovoApp;
import com.calnovo.customer.activities.signuprevamp.CustomerVerificationActivity;
import com.calnovo.customer.async.NetworkSubscriber;
import com.calnovo.customer.models.Countries;
import com.calnovo.customer.models.CountryCities;
import com.calnovo.entity.NewPerson;

import java.util.ArrayList;
import java.util.List;

import roboguice.fragment.RoboFragment;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

public class CityFragment extends RoboFragment {

    private CityAdapter cityAdapter;
    private FloatingActionButton next;
    private ClickListener clickListener;
    private List<String> cityList;
    private CustomerVerificationActivity mActivity;
    /**
     * Shared sign-up record: the chosen city is written here, and it is read back to decide
     * whether Next is visible and which row starts selected.
     */
    private NewPerson mNewPerson = NewPerson.getInstance();
    private RecyclerView cityRecyclerView;
    private ProgressBar cityPB;
    /**
     * Both flags are set only in setArguments and stay false when no arguments or keys are given.
     */
    private boolean isNextEnabled;
    private boolean isBackEnabled;


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_city, container, false);
        // mActivity is assigned in onAttach, which runs before onCreateView, so it is set by this
        // point.
        mActivity.convertNextToFinish();
        // Must run before attachListeners, because it is what assigns next.
        initializeVariables(view);
        attachListeners();
        return view;
    }

    private void attachListeners() {
        next.setOnClickListener(v -> {
            mActivity.moveToNextFragment();
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the host is any other activity type.
        mActivity = ((CustomerVerificationActivity) getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        MyWebengage.logEvent("Sign Up: City Screen Open");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Undoes the convertNextToFinish from onCreateView before the activity reference is
        // dropped.
        mActivity.convertFinishToNext();
        mActivity = null;
    }

    private void setViews() {
        // When Next is allowed it is enabled but shown only once a city is stored; for example, a
        // returning user with a saved city sees it at once, while a new user sees it after tapping
        // a city.
        if (isNextEnabled) {
            if (TextUtils.isEmpty(mNewPerson.customer.getCity())) {
                next.setVisibility(View.GONE);
            } else {
                next.setVisibility(View.VISIBLE);
            }
            next.setEnabled(true);
        } else {
            next.setVisibility(View.GONE);
            next.setEnabled(false);
        }

        if (isBackEnabled) {
            mActivity.showPrevious();

        } else {
            mActivity.hidePrevious();
        }

        // Fades the list in after a 600 ms delay, and setFillAfter keeps it at full opacity once
        // the animation ends.
        Animation c = AnimationUtils.loadAnimation(mActivity, R.anim.fade_in);
        c.setFillAfter(true);
        c.setStartOffset(600);
        cityRecyclerView.setAnimation(c);
    }

    private String getDefaultCity() {
        if (TextUtils.isEmpty(mNewPerson.customer.getCity())) {
            return mNewPerson.customer.getCity();
        }
        return null;
    }

    private void initializeVariables(View v) {
        // Built before setAdapter because the adapter captures this listener when it is
        // constructed.
        clickListener = (city, position) -> {

            Log.d("CitySelectionResult", city);
            mNewPerson.customer.setCity(city);
            mNewPerson.customer.setPreferredCity(city);
            next.setVisibility(View.VISIBLE);
        };

        cityRecyclerView = (RecyclerView) v.findViewById(R.id.city_rv);
        cityPB = (ProgressBar) v.findViewById(R.id.city_pb);
        setAdapter();
        // Must follow setAdapter, since it pushes rows into cityAdapter.
        setCityList();
        // Assigned after the list is loaded; the click listener reads next only when a row is
        // tapped, which is later.
        next = mActivity.getNextButton();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after onCreateView, so next and cityRecyclerView are already assigned.
        setViews();
    }

    private void setAdapter() {

        // Starts with null data; getItemCount reports 0 until refreshDataset supplies rows.
        cityAdapter = new CityAdapter(null, clickListener);
        cityRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        cityRecyclerView.setAdapter(cityAdapter);

    }

    private void setCityList() {
        CalnovoApp application = ((CalnovoApp) getActivity().getApplication());
        List<CountryCities> countryCities = application.getCountryCityList();
        // Falls back to stored country data when the app holds none, and seeds the app cache only
        // with a non-empty result.
        if (countryCities == null) {
            countryCities = mActivity.getmPreferencesStorage().getCountryCities();
            if (countryCities != null && countryCities.size() > 0) {
                application.setCountriesCityList(countryCities);
            }
        }

        // Any non-null data, even an empty list from storage, takes this branch and skips the
        // network; the names still come from the app's getCities("India").
        if (countryCities != null) {
            List<String> cityNameList = application.getCities("India");
            if (cityNameList != null) {
                cityList = cityNameList;
                cityAdapter.refreshDataset(new CityElement().getCityElementList(cityList, getDefaultCity()));
            }
        } else {
            // Reached only when neither the app nor storage had data; the subscription is passed
            // to the activity through subscribe.
            Subscription subscription = mActivity.getmApi().getTradeAreasApi().getCountries()
                    .doOnSubscribe(this::showProgressBar)
                    .subscribeOn(AndroidSchedulers.mainThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new NetworkSubscriber<Countries>(mActivity) {
                        @Override
                        public void onCompleted() {
                            hideProgressBar();
                        }

                        @Override
                        public void onNext(Countries countries) {
                            // A null response hides the spinner here, while a non-null one leaves
                            // that to onCompleted.
                            if (countries != null) {
                                application.setCountries(countries);
                                List<String> cityNameList = countries.getCities("India");
                                if (cityNameList != null) {
                                    cityList = cityNameList;
                                    cityAdapter.refreshDataset(new CityElement().getCityElementList(cityList, getDefaultCity()));
                                }
                            } else {
                                hideProgressBar();
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            hideProgressBar();
                            // Hides the spinner before handing the error to NetworkSubscriber's
                            // own handling.
                            super.onError(e);
                        }
                    });
            mActivity.subscribe(subscription);
        }
    }

    private void hideProgressBar() {
        cityPB.setVisibility(View.GONE);
    }

    @Override
    public void setArguments(@Nullable Bundle args) {
        super.setArguments(args);

        // A missing key falls back to false, so a bundle without these flags hides both Next and
        // Previous.
        if (args != null) {
            isBackEnabled = args.getBoolean("previous_enabled", false);
            isNextEnabled = args.getBoolean("next_enabled", false);
        }
    }

    private void showProgressBar() {
        cityPB.setVisibility(View.VISIBLE);
    }

    class CityElement {
        private boolean selected;
        private String cityName;

        private CityElement() {

        }

        private CityElement(String cityName, boolean selected) {
            this.cityName = cityName;
            this.selected = selected;
        }

        /**
         * A row is selected when it equals the customer's stored city, or else the city argument;
         * for example, stored city "Pune" and list [Delhi, Pune] yield [false, true].
         */
        List<CityElement> getCityElementList(List<String> list, String city) {
            String prefCity = mNewPerson.customer.getCity();
            List<CityElement> cityElementList = new ArrayList<>();

            for (String cityName : list) {
                if (!TextUtils.isEmpty(prefCity) && cityName.equals(prefCity))
                    cityElementList.add(new CityElement(cityName, true));
                else if (city != null && cityName.equals(city))
                    cityElementList.add(new CityElement(cityName, true));
                else cityElementList.add(new CityElement(cityName, false));

            }
            return cityElementList;
        }

    }

    private interface ClickListener {
        void onClick(String s, int position);
    }

    class CityAdapter extends RecyclerView.Adapter<CityAdapter.CityViewHolder> {

        private List<CityElement> data;
        private ClickListener clickListener;

        CityAdapter(List<CityElement> data, ClickListener clickListener) {
            this.data = data;
            this.clickListener = clickListener;

        }

        @NonNull
        @Override
        public CityViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new CityViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_city, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull CityViewHolder holder, int position) {
            holder.onBind(data.get(position), position);
        }

        @Override
        public int getItemCount() {
            if (data != null)
                return data.size();
            else return 0;
        }

        void refreshDataset(List<CityElement> data) {
            this.data = data;
            notifyDataSetChanged();
        }

        /**
         * Clears every row and then marks only the tapped one, so at most one row is selected
         * after a tap; the whole list is then redrawn.
         */
        private void highlightItem(int position) {
            resetSelected();
            data.get(position).selected = true;
            notifyDataSetChanged();
        }

        private void resetSelected() {
            for (CityElement element : data) {
                element.selected = false;
            }
        }

        class CityViewHolder extends RecyclerView.ViewHolder {

            CityViewHolder(View itemView) {
                super(itemView);

            }

            void onBind(CityElement cityElement, int position) {
                LinearLayout linearLayout = (LinearLayout) itemView.findViewById(R.id.item_city_ll);
                TextView cityName = (TextView) itemView.findViewById(R.id.city_text);

                // Selection is shown through the text view's enabled state: a selected row's text
                // is disabled, and any other row's is enabled.
                if (cityElement.selected) cityName.setEnabled(false);
                else cityName.setEnabled(true);
                // The position is captured at bind time; a tap highlights that row and then
                // reports its city to the fragment's listener.
                linearLayout.setOnClickListener(v -> {
                    highlightItem(position);
                    CityAdapter.this.clickListener.onClick(cityElement.cityName, position);
                });

                cityName.setText(cityElement.cityName);


            }
        }
    }
}
