/*
 * Binds each row of a suggestion list to one of two data sources, chosen by which constructor
 * built the adapter. In stop-pair mode, rows come from mStopPairs, with next-trip details read
 * from a parallel ETA list that callers fill in later through setEtaList and setPair. In itinerary
 * mode, rows come from mAllItineraries, and the row's position against completedPosition and
 * noTripPosition picks an upcoming, departed or not-running presentation. When no origin is set,
 * itinerary rows switch to a compact layout with two call-to-action buttons. Every tap goes to
 * SelectItineraryCallback, and most taps first log analytics events built from the row's
 * itinerary.
 */
package com.calnovo.customer.adapters;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.calnovo.customer.MyWebengage;
import com.calnovo.customer.PreferencesStorage;
import com.calnovo.customer.R;
import com.calnovo.customer.analytics.Analytics.Event;
import com.calnovo.customer.analytics.Analytics.Parameter;
import com.calnovo.customer.analytics.AnalyticsProvider;
import com.calnovo.customer.models.Autobus;
import com.calnovo.customer.models.CabTripsPresent;
import com.calnovo.customer.models.FareBreakup;
import com.calnovo.customer.models.Holiday;
import com.calnovo.customer.models.Itinerary;
import com.calnovo.customer.models.StopPair;
import com.calnovo.customer.models.SuggestedItineraries;
import com.calnovo.customer.models.ValuePack;
import com.calnovo.customer.widgets.CalnoVoProgressBar;
import com.calnovo.entity.Stop;
import com.calnovo.utils.DateUtils;
import com.calnovo.utils.GeoUtils;
import com.calnovo.utils.Pair;
import com.calnovo.utils.TimeUtils;
import com.calnovo.widget.ToastFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Rows are recycled, so every branch of getView must set the visibility and listeners of every
 * view it relies on, or a row keeps state from an earlier bind.
 */
public class StopsSuggestionAdapter extends BaseAdapter {
	/**
	 * Drives getCount in both modes, so in itinerary mode mAllItineraries must hold at least as
	 * many entries as this list.
	 */
	List<StopPair> mStopPairs;
	/**
	 * Its nullness is the mode switch in getView: null selects stop-pair rows, and non-null
	 * selects itinerary rows.
	 */
	SuggestedItineraries mSuggestedItineraries = null;
	/**
	 * mDestination is set only by the stop-pair constructor; mOrigin also chooses between the
	 * normal and compact itinerary layouts.
	 */
	LatLng mOrigin, mDestination;
	SelectItineraryCallback mSelectItineraryCallback;
	Context mContext;
	private PreferencesStorage mPreferencesStorage;
	private AnalyticsProvider mAnalyticsProvider;
	boolean mShowWarning;
    /**
     * One entry per stop pair, indexed by row position. The outer Boolean marks the entry as
     * loaded, the inner Boolean marks whether trips exist, and CabTripsPresent carries the next
     * departure and may be null.
     */
    ArrayList<Pair<Boolean, Pair<Boolean, CabTripsPresent>>> mEtaList;
    List<Itinerary> mAllItineraries = null;
	/**
	 * Index of the first departed itinerary, equal to the number of upcoming ones. With 3 upcoming
	 * and 2 completed itineraries, positions 0 to 2 are upcoming, 3 and 4 are departed, and 5
	 * onward are not running.
	 */
	int completedPosition = 0;
	/**
	 * First position past the upcoming and completed bands. The bands assume mAllItineraries lists
	 * upcoming, then completed, then the remaining itineraries in that order.
	 */
	int noTripPosition = 0;
	Map<String, Stop> mStopMap;
	/**
	 * Set only by the constructor that takes showRadio. It turns normal itinerary rows into
	 * single-choice radio rows.
	 */
	private boolean mShowRadio;
	/**
	 * Position of the chosen radio row. A value of -1 means nothing is selected, so onSelected
	 * fires for any first choice.
	 */
	private int selectedPos = -1;

	/**
	 * Receives every user action from the rows, each carrying the stops resolved from mStopMap
	 * and, where relevant, the row position and whether the trip falls tomorrow.
	 */
	public interface SelectItineraryCallback {
		void select(Stop pickupStop, Stop dropStop, int position, boolean isTomorrow);

		void request(Stop pickupStop, Stop dropStop);

		void viewSchedule(Stop pickupStop, Stop dropStop);


		void viewAlternatives(String pickupStopName, String dropStopName, LatLng pickupStopLatLng, LatLng dropStopLatLng, int position);

		void bookNow(Stop pickupStop, Stop dropStop, Autobus bus, ValuePack membershipStatus, int position, boolean isTomorrow);
	}

	/**
	 * Builds the stop-pair mode. Preferences, analytics and the suggested itineraries stay null,
	 * so getView must never reach the itinerary branch with an adapter built this way.
	 */
	public StopsSuggestionAdapter(Context context, List<StopPair> stops,
								  Map<String, Stop> stopMap,
								  LatLng origin, LatLng destination,
								  SelectItineraryCallback selectItineraryCallback,
								  ArrayList<Pair<Boolean, Pair<Boolean, CabTripsPresent>>> etaList) {
		mContext = context;
		mStopPairs = stops;
		mStopMap = stopMap;
		mOrigin = origin;
		mDestination = destination;
		mSelectItineraryCallback = selectItineraryCallback;
		mEtaList = etaList;
		// Leaves the warning flag false, so the walking-distance toast in getView is not
		// considered.
		setWarningFlag();
	}


    /**
     * Builds the itinerary mode without radio buttons. suggestedItineraries must be non-null
     * because its lists are read at once to compute the position bands.
     */
    public StopsSuggestionAdapter(Context context, List<StopPair> stops, Map<String, Stop> stopMap,
                                  LatLng origin, SuggestedItineraries suggestedItineraries,
                                  PreferencesStorage preferencesStorage,
                                  ArrayList<Itinerary> allItineraries,
                                  SelectItineraryCallback selectItineraryCallback,
                                  AnalyticsProvider analyticsProvider) {
        mContext = context;
        mStopPairs = stops;
        mStopMap = stopMap;
        mOrigin = origin;
        mSuggestedItineraries = suggestedItineraries;
        mSelectItineraryCallback = selectItineraryCallback;
        mPreferencesStorage = preferencesStorage;
        // Band boundaries are fixed here from list sizes. Changes to suggestedItineraries made
        // later only take effect through setSuggestedItineraries.
        completedPosition = mSuggestedItineraries.getUpcomingItineraries().size();
        noTripPosition = completedPosition + mSuggestedItineraries.getCompletedItineraries().size();
        mAllItineraries = allItineraries;
        mAnalyticsProvider = analyticsProvider;
    }

	/**
	 * Same as the previous constructor but also sets mShowRadio, which makes normal-layout rows
	 * selectable.
	 */
	public StopsSuggestionAdapter(Context context, List<StopPair> stops, Map<String, Stop> stopMap,
									LatLng origin, SuggestedItineraries suggestedItineraries,
									PreferencesStorage preferencesStorage,
									ArrayList<Itinerary> allItineraries,
									SelectItineraryCallback selectItineraryCallback,
									AnalyticsProvider analyticsProvider, boolean showRadio) {
		mContext = context;
		mStopPairs = stops;
		mStopMap = stopMap;
		mOrigin = origin;
		mSuggestedItineraries = suggestedItineraries;
		mSelectItineraryCallback = selectItineraryCallback;
		mPreferencesStorage = preferencesStorage;
		completedPosition = mSuggestedItineraries.getUpcomingItineraries().size();
		noTripPosition = completedPosition + mSuggestedItineraries.getCompletedItineraries().size();
		mAllItineraries = allItineraries;
		mAnalyticsProvider = analyticsProvider;
		this.mShowRadio = showRadio;
	}


	/**
	 * Replaces the whole ETA list without redrawing, so callers must call notifyDataSetChanged
	 * themselves.
	 */
	public void setEtaList(ArrayList<Pair<Boolean, Pair<Boolean, CabTripsPresent>>> etaList) {
		mEtaList = etaList;
	}

	/**
	 * Updates one row's ETA once its data arrives. Positions at or beyond the list size are
	 * ignored, and the list must already be set or the size check fails.
	 */
	public void setPair(int position, Pair<Boolean, Pair<Boolean, CabTripsPresent>> pair) {
        if (position < mEtaList.size()) {
            mEtaList.set(position, pair);
            // Redraws so the row switches from the progress bar to its trip details.
            notifyDataSetChanged();
        }
	}
	
	/**
	 * Passing null switches getView back to stop-pair mode and keeps the old band boundaries. This
	 * does not redraw, so callers must call notifyDataSetChanged.
	 */
	public void setSuggestedItineraries(SuggestedItineraries suggestedItineraries) {
		mSuggestedItineraries = suggestedItineraries;
		if (mSuggestedItineraries != null) {
			completedPosition = mSuggestedItineraries.getUpcomingItineraries().size();
			noTripPosition = completedPosition + mSuggestedItineraries.getCompletedItineraries().size();
		}
	}

	/**
	 * Must stay index-aligned with mStopPairs, since both getCount and getView use the same
	 * position for the two lists.
	 */
	public void setAllItineraries(List<Itinerary> allItineraries) {
		mAllItineraries = allItineraries;
	}

	/**
	 * A null stop-pair list yields an empty list even in itinerary mode, whatever mAllItineraries
	 * holds.
	 */
	@Override
	public int getCount() {
	    if (mStopPairs == null) {
	        return 0;
        }
        return mStopPairs.size();
	}

	@Override
	public StopPair getItem(int position) {
        if (mStopPairs == null) {
            return null;
        }
        return mStopPairs.get(position);
	}

	/**
	 * Every row reports id 0, so row ids cannot be used to tell items apart.
	 */
	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Chooses the stop-pair branch when mSuggestedItineraries is null and the itinerary branch
	 * otherwise. Inside the itinerary branch, the presence of mOrigin selects the normal or the
	 * compact layout, and the position band selects the text, colours and click actions.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// If the view is not reusable recreate it
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.item_stops_suggestion, parent,
					false);
		}

        LinearLayout cardLayout = (LinearLayout) convertView
                .findViewById(R.id.card_layout);

		TextView originCode = (TextView) convertView
				.findViewById(R.id.tv_origin_code);
        TextView originName = (TextView) convertView
                .findViewById(R.id.tv_origin_name);
        TextView originWalkingTime = (TextView) convertView
                .findViewById(R.id.tv_origin_walking_time);
		TextView destCode = (TextView) convertView
				.findViewById(R.id.tv_destination_code);
        TextView destinationName = (TextView)convertView.findViewById(R.id.tv_destination_name);

        TextView destinationWalkingTime = (TextView) convertView
                .findViewById(R.id.tv_destination_walking_time);
        TextView travelTime = (TextView) convertView
                .findViewById(R.id.tv_travel_time);
		// Collects the origin and destination walk times for the walking-warning check further
		// down.
		double totalWalkingRadius = 0.0;

        RelativeLayout upcomingTrips = (RelativeLayout) convertView
                .findViewById(R.id.ll_upcoming_trips_container);
        CalnoVoProgressBar progressBar = (CalnoVoProgressBar) convertView
                .findViewById(R.id.pb_upcoming_trips);
        TextView eta = (TextView) convertView
                .findViewById(R.id.tv_eta);
        TextView etaRecent = (TextView) convertView
                .findViewById(R.id.tv_eta_recent);
        TextView viewTrips = (TextView) convertView
                .findViewById(R.id.tv_view_trips);
        TextView seats = (TextView)convertView
                .findViewById(R.id.tv_seats);
        TextView cost = (TextView)convertView
                .findViewById(R.id.tv_cost);
        LinearLayout costContainer = (LinearLayout) convertView.findViewById(R.id.cost_layout);
        TextView leftCta = (TextView) convertView.findViewById(R.id.tv_left_cta);
        TextView rightCta = (TextView) convertView.findViewById(R.id.tv_right_cta);
        View differenciator = convertView.findViewById(R.id.center_differenciator);
        ImageView arrow = (ImageView)convertView.findViewById(R.id.central_arrow);
        LinearLayout suggestionNormalLayout = (LinearLayout) convertView.findViewById(R.id.normal_layout);
        LinearLayout suggestionRecentLayout = (LinearLayout) convertView.findViewById(R.id.recent_layout);
        LinearLayout selectSuggestionLayout = (LinearLayout) convertView.findViewById(R.id.select_layout);
        RadioButton radioButton = (RadioButton) convertView.findViewById(R.id.selected);

        // Hidden by default, so a recycled row that was in radio mode does not keep showing the
        // button; only the radio branch shows it again.
        radioButton.setVisibility(View.GONE);

        // On Jelly Bean and later, the ripple background is applied; older devices keep the
        // layout's own background.
        if (mSuggestedItineraries == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                cardLayout.setBackground(mContext.getResources()
                        .getDrawable(R.drawable.bg_white_ripple_green));
            }
            suggestionNormalLayout.setVisibility(View.VISIBLE);
            suggestionRecentLayout.setVisibility(View.GONE);
            arrow.setVisibility(View.GONE);
            // getItem returns null only when mStopPairs is null, and then getCount is zero.
            final StopPair stopPair = getItem(position);
            if (stopPair == null) {
                return null;
            }

			// Rows with no ETA entry yet keep whatever ETA views the recycled row had, and get no
			// click listener from this block.
			if (position < mEtaList.size()) {
				// The entry is not loaded yet: a spinner is shown, and a tap still opens the pair
				// with isTomorrow false.
				if (!mEtaList.get(position).getFirst()) {
					progressBar.setVisibility(View.VISIBLE);
					upcomingTrips.setVisibility(View.GONE);
					convertView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							mSelectItineraryCallback.select(stopPair.getOrigin(), stopPair.getDestination(), position, false);
						}
					});
				} else {
					progressBar.setVisibility(View.GONE);
					upcomingTrips.setVisibility(View.VISIBLE);
					// Loaded, but the pair has no trips, so the row offers view-only access in the
					// muted colours.
					if (!mEtaList.get(position).getSecond().getFirst()) {
						eta.setText(R.string.no_upcoming_trips_text);
						eta.setTextColor(ContextCompat.getColor(mContext, R.color.gray_46));
						eta.setVisibility(View.VISIBLE);
						viewTrips.setText(R.string.view_only);
						viewTrips.setTextColor(ContextCompat.getColor(mContext, R.color.orange_pumpkin));
						convertView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								mSelectItineraryCallback.select(stopPair.getOrigin(), stopPair.getDestination(), position, false);
							}
						});
					} else {
						// A null departure hides the ETA line but still leaves the row clickable
						// with isTomorrow false.
						CabTripsPresent present = mEtaList.get(position).getSecond().getSecond();
						if (present == null) {
							eta.setVisibility(View.GONE);
						} else {
							// getTimeString turns the departure into minutes or a clock time, as
							// traced at that method.
							eta.setText(mContext.getResources().getString(R.string.next_trip_text, getTimeString(present, present.isTomorrow())));
							eta.setTextColor(ContextCompat.getColor(mContext, R.color.black));
							eta.setVisibility(View.VISIBLE);
							viewTrips.setText(R.string.view_trips);
							viewTrips.setTextColor(ContextCompat.getColor(mContext, R.color.green));
							viewTrips.setVisibility(View.VISIBLE);
						}

						// Captured as a final local because the click listener runs later, after
						// this bind has finished.
						final boolean isTomorrow = present == null ? false : present.isTomorrow();
						convertView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								mSelectItineraryCallback.select(stopPair.getOrigin(), stopPair.getDestination(), position, isTomorrow);
							}
						});
					}
				}
			}


            originCode.setText(stopPair.getOriginCode());
            originName.setText(stopPair.getOriginName());
            destCode.setText(stopPair.getDestinationCode());
            destinationName.setText(stopPair.getDestinationName());


            // Walk time is the distance from GeoUtils scaled by 1.6 and then divided by 1.3888. A
            // distance of 500 gives 800, then about 576, which is truncated to 576 before
            // formatting.
            if (mOrigin != null) {
                double walkRadius = GeoUtils.distance(mOrigin, stopPair.getOriginLatLong(), true) * 1.6;
                // Adds the same quotient that walkTime holds on the next line, so the total can be
                // compared with the threshold below.
                totalWalkingRadius += walkRadius/1.3888;
                double walkTime = walkRadius/1.3888;
                originWalkingTime.setVisibility(View.VISIBLE);
                originWalkingTime.setText(DateUtils.getReadableRemainingTime((long) walkTime));
            }
            else {
                // INVISIBLE rather than GONE, so the row keeps its space and its alignment.
                originWalkingTime.setVisibility(View.INVISIBLE);
            }

            // Uses the same scaling as the origin leg, and adds to the same total.
            if(mDestination != null) {
                double walkRadius = GeoUtils.distance(mDestination, stopPair.getDestinationLatLong(), true) * 1.6;
                totalWalkingRadius += walkRadius/1.3888;
                double walkTime = walkRadius/1.3888;
                destinationWalkingTime.setVisibility(View.VISIBLE);
                destinationWalkingTime.setText(DateUtils.getReadableRemainingTime((long) walkTime));
            }
            else {
                destinationWalkingTime.setVisibility(View.INVISIBLE);
            }

			// Travel time uses the same 1.6 scaling but divides by 5.5555. A distance of 5000
			// gives 8000, then 1440 after truncation.
			double journeyRadius = GeoUtils.distance(stopPair.getOriginLatLong(),
					stopPair.getDestinationLatLong(), true) * 1.6;
			double speedInMeterspersec = 5.5555;
			double journeyTime = journeyRadius/speedInMeterspersec;
			travelTime.setText(DateUtils.getReadableRemainingTime((long) journeyTime));

            // Checked only when binding position 1. Clearing the flag first means later binds skip
            // the check even when the total stayed under the threshold.
            if(mShowWarning && position == 1) {
                mShowWarning = false;
                int threshold = 1200;   // 20 minutes
                if (totalWalkingRadius > threshold) {
                    ToastFactory.showWarningToast(mContext, R.string.no_nearby_itinerary_warning, Toast.LENGTH_LONG);
                }
            }
        } else {
            // Indexed by the list position, so mAllItineraries must have an entry for every
            // position below getCount.
            Itinerary itinerary = mAllItineraries.get(position);
            originCode.setText(itinerary.getPickupCode());
            originName.setText(itinerary.getPickupName());
            destCode.setText(itinerary.getDestinationCode());
            destinationName.setText(itinerary.getDestinationName());
            // With an origin, the full card shows precomputed walk and travel times from the
            // itinerary; without one, the compact layout is used instead.
            if (mOrigin != null) {
                suggestionRecentLayout.setVisibility(View.GONE);
                suggestionNormalLayout.setVisibility(View.VISIBLE);
                arrow.setVisibility(View.GONE);

                originWalkingTime.setText(DateUtils.getReadableRemainingTime((long)itinerary.getPickupStopWalkTime()));
                destinationWalkingTime.setText(DateUtils.getReadableRemainingTime((long)itinerary.getDestinationStopWalkTime()));
                travelTime.setText(DateUtils.getReadableRemainingTime((long)itinerary.getTravelTime()));
                progressBar.setVisibility(View.GONE);
                upcomingTrips.setVisibility(View.VISIBLE);
                originWalkingTime.setVisibility(View.VISIBLE);
                destinationWalkingTime.setVisibility(View.VISIBLE);
                eta.setVisibility(View.VISIBLE);

                // Radio mode shows the same band texts as the plain mode, but every tap only
                // changes the selection through onSelected.
                if(mShowRadio) {
                    viewTrips.setVisibility(View.GONE);
                    radioButton.setVisibility(View.VISIBLE);

                    // The highlight depends only on selectedPos, so it updates on the next redraw
                    // of the row.
                    if (selectedPos == position) {
                        radioButton.setChecked(true);
                        convertView.setBackgroundColor(mContext.getResources().getColor(R.color.gray_95));
                    } else {
                        radioButton.setChecked(false);
                        convertView.setBackgroundColor(mContext.getResources().getColor(R.color.white));
                    }

                    // Both the card and the radio button route to onSelected, so tapping either
                    // one selects the row.
                    final int correctPosition = position;
                    convertView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onSelected(correctPosition);
                        }
                    });
                    radioButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onSelected(correctPosition);
                        }
                    });

                    if (position >= noTripPosition) {
                        eta.setText(R.string.not_running_on_route_text);
                        eta.setTextColor(ContextCompat.getColor(mContext, R.color.red_flamingo));
                    } else if (position >= completedPosition) {
                        eta.setText(R.string.all_trips_departed_text);
                        eta.setTextColor(ContextCompat.getColor(mContext, R.color.orange_pumpkin));
                    } else {
                        // Arrival time is held in seconds and scaled to milliseconds for the
                        // comparison with TimeUtils.getNow().
                        final boolean isTomorrow = DateUtils.isAfter(
                                itinerary.getArrivalTime()*1000L, TimeUtils.getNow());
                        Pair<String, Long> time = getTime(itinerary.getArrivalTime(), isTomorrow);
                        eta.setText(mContext.getResources().getString(R.string.next_trip_text, time.getFirst()));
                        eta.setTextColor(ContextCompat.getColor(mContext, R.color.green));
                    }
                } else {
                    // Plain mode: each band gets its own text and colours, and taps go through the
                    // callback.
                    viewTrips.setVisibility(View.VISIBLE);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        cardLayout.setBackground(mContext.getResources()
                                .getDrawable(R.drawable.bg_white_ripple_green));
                    }
                    if (position >= noTripPosition) {
                        eta.setText(R.string.not_running_on_route_text);
                        eta.setTextColor(ContextCompat.getColor(mContext, R.color.gray_46));
                        viewTrips.setText(R.string.view_only);
                        viewTrips.setTextColor(ContextCompat.getColor(mContext, R.color.red_flamingo));
                        // Not-running rows open the schedule without logging any analytics.
                        convertView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mSelectItineraryCallback.viewSchedule(getStop(itinerary.getPickupId()), getStop(itinerary.getDestinationId()));
                            }
                        });
                    } else if (position >= completedPosition) {
                        eta.setText(R.string.all_trips_departed_text);
                        eta.setTextColor(ContextCompat.getColor(mContext, R.color.gray_46));
                        viewTrips.setText(R.string.view_only);
                        viewTrips.setTextColor(ContextCompat.getColor(mContext, R.color.orange_pumpkin));
                        convertView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Analytics positions are 1-based, so the first row reports 1.
                                Map<Parameter, String> params = new HashMap<>();
                                params.put(Parameter.POSITION, String.valueOf(position + 1));
                                params.put(Parameter.UPCOMING_TRIPS, String.valueOf(mSuggestedItineraries.getUpcomingItineraries().size() > 0));
                                // The two walk times are summed and truncated, then bucketed by
                                // tens. A sum of 123.7 plus 45.2 gives 168, reported as "160-170".
                                long walkingTime = (long) (itinerary.getPickupStopWalkTime() + itinerary.getDestinationStopWalkTime());
                                params.put(Parameter.WALKING_TIME, String.valueOf((walkingTime / 10) * 10) + "-" + String.valueOf(((walkingTime / 10) + 1) * 10));
                                mAnalyticsProvider.logEventWithCustomerId(Event.SUGGESTION_VIEW_SCHEDULE, params);
                                mSelectItineraryCallback.viewSchedule(getStop(itinerary.getPickupId()), getStop(itinerary.getDestinationId()));
                            }
                        });
                    } else {
                        final boolean isTomorrow = DateUtils.isAfter(
                                itinerary.getArrivalTime() * 1000L, TimeUtils.getNow());
                        // Final so the click listener can read the minute count for the ETA
                        // bucket.
                        final Pair<String, Long> time = getTime(itinerary.getArrivalTime(), isTomorrow);
                        eta.setText(mContext.getResources().getString(R.string.next_trip_text, time.getFirst()));
                        eta.setTextColor(ContextCompat.getColor(mContext, R.color.black));
                        viewTrips.setText(R.string.view_trips);
                        viewTrips.setTextColor(ContextCompat.getColor(mContext, R.color.green));
                        viewTrips.setVisibility(View.VISIBLE);
                        convertView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Map<Parameter, String> params = new HashMap<>();
                                params.put(Parameter.POSITION, String.valueOf(position + 1));
                                params.put(Parameter.NEXT_BUS_ETA, nextBusETAAnalyticsString(time.getSecond()));
                                long walkingTime = (long) (itinerary.getPickupStopWalkTime() + itinerary.getDestinationStopWalkTime());
                                params.put(Parameter.WALKING_TIME, String.valueOf((walkingTime / 10) * 10) + "-" + String.valueOf(((walkingTime / 10) + 1) * 10));
                                mAnalyticsProvider.logEventWithCustomerId(Event.SUGGESTION_VIEW_TRIPS, params);
                                // Logs the event first and then opens the trips, passing whether
                                // the arrival falls tomorrow.
                                mSelectItineraryCallback.select(getStop(itinerary.getPickupId()), getStop(itinerary.getDestinationId()), position, isTomorrow);
                            }
                        });
                    }
                }
            } else {
                // Both stops are looked up once at bind time for the booking CTA. Other CTAs look
                // them up again on click, and getStop gives null for an id missing from mStopMap.
                final Stop pickupStop = getStop(itinerary.getPickupId());
                final Stop destinationStop = getStop(itinerary.getDestinationId());
                // Taps on the card itself do nothing; only the CTAs act
                convertView.setOnClickListener(new View.OnClickListener() {
                    // The listener still has to be replaced, so a recycled row does not keep a
                    // click action set by another branch.
                    @Override
                    public void onClick(View v) {
                    }
                });
                // The compact layout resets every CTA and the divider to visible, and the branches
                // below hide what does not apply to them.
                suggestionRecentLayout.setVisibility(View.VISIBLE);
                suggestionNormalLayout.setVisibility(View.GONE);
                arrow.setVisibility(View.VISIBLE);
                etaRecent.setVisibility(View.VISIBLE);
                leftCta.setVisibility(View.VISIBLE);
                rightCta.setVisibility(View.VISIBLE);
                differenciator.setVisibility(View.VISIBLE);

                // A holiday today swaps the offers on not-running rows: view schedule is shown on
                // a holiday, and view alternatives is shown otherwise.
                Holiday holiday = mPreferencesStorage.getHoliday();
                // This itinerary is not running anymore
                if (position >= noTripPosition) {
                    // Exactly one of the two CTAs appears in this band, because their holiday
                    // conditions are opposites.
                    etaRecent.setText(R.string.not_running_on_route_text);
                    etaRecent.setTextColor(ContextCompat.getColor(mContext, R.color.gray_46));
                    seats.setVisibility(View.GONE);
                    if(holiday != null && holiday.isToday()) {
                        leftCta.setText(R.string.view_schedule);
                        leftCta.setTextColor(ContextCompat.getColor(mContext, R.color.black));
                        leftCta.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mAnalyticsProvider.logEventWithCustomerId(Event.QB_VIEW_SCHEDULE_NOROUTE);
                                mSelectItineraryCallback.viewSchedule(getStop(itinerary.getPickupId()), getStop(itinerary.getDestinationId()));
                            }
                        });
                    } else {
                        // Hidden here and restored to visible by the reset above on the next bind.
                        leftCta.setVisibility(View.GONE);
                    }
                    costContainer.setVisibility(View.GONE);
                    // getLatLng is called on the looked-up stops when tapped, so mStopMap must
                    // contain both ids.
                    if(holiday == null || !holiday.isToday()) {
                        rightCta.setText(R.string.view_alternatives);
                        rightCta.setTextColor(ContextCompat.getColor(mContext, R.color.black));
                        rightCta.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mAnalyticsProvider.logEventWithCustomerId(Event.QB_VIEW_ALTERNATIVE_NOROUTE);
                                mSelectItineraryCallback.viewAlternatives(itinerary.getPickupName(), itinerary.getDestinationName(),
                                        getStop(itinerary.getPickupId()).getLatLng(), getStop(itinerary.getDestinationId()).getLatLng(), position);
                            }
                        });
                    } else {
                        rightCta.setVisibility(View.GONE);
                    }
                }
                // This itinerary is running, but not booking capable
                else if (position >= completedPosition) {
                    // Departed rows always offer the schedule; alternatives are offered only when
                    // today is not a holiday.
                    etaRecent.setText(R.string.all_trips_departed_text);
                    etaRecent.setTextColor(ContextCompat.getColor(mContext, R.color.orange_pumpkin));
                    seats.setVisibility(View.GONE);
                    leftCta.setText(R.string.view_schedule);
                    leftCta.setTextColor(ContextCompat.getColor(mContext, R.color.black));
                    leftCta.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mAnalyticsProvider.logEventWithCustomerId(Event.QB_VIEW_SCHEDULE_DEPARTED);
                            mSelectItineraryCallback.viewSchedule(getStop(itinerary.getPickupId()), getStop(itinerary.getDestinationId()));
                        }
                    });
                    costContainer.setVisibility(View.GONE);
                    if(holiday == null || !holiday.isToday()) {
                        rightCta.setText(R.string.view_alternatives);
                        rightCta.setTextColor(ContextCompat.getColor(mContext, R.color.black));
                        rightCta.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mAnalyticsProvider.logEventWithCustomerId(Event.QB_VIEW_ALTERNATIVE_DEPARTED);
                                mSelectItineraryCallback.viewAlternatives(itinerary.getPickupName(), itinerary.getDestinationName(),
                                        getStop(itinerary.getPickupId()).getLatLng(), getStop(itinerary.getDestinationId()).getLatLng(), position);
                            }
                        });
                    } else {
                        rightCta.setVisibility(View.GONE);
                    }
                }
                // This is the fully running/booking bus
                else {
                    // The bookable band computes the next arrival once and reuses it for the
                    // label, the booking limit and the analytics.
                    final boolean isTomorrow = DateUtils.isAfter(
                            itinerary.getArrivalTime()*1000L, TimeUtils.getNow());
                    String nextLabel = mContext.getResources().getString(R.string.next_trip);
                    final Pair<String, Long> time = getTime(itinerary.getArrivalTime(), isTomorrow);
                    String nextEta = mContext.getResources().getString(R.string.next_trip_text, time.getFirst());
                    SpannableString spannableString = new SpannableString(nextEta);
                    // Colours the first nextLabel.length() characters, which assumes the formatted
                    // next-trip string begins with the next-trip label.
                    spannableString.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.black)), 0, nextLabel.length(), 0);
                    etaRecent.setText(spannableString);
                    etaRecent.setTextColor(ContextCompat.getColor(mContext, R.color.black));
                    seats.setVisibility(View.GONE);
                    // Assumes every upcoming itinerary carries a bus, since its seats, price and
                    // booking window are read without a null check.
                    Autobus autobus = itinerary.getBus();
                    seats.setText(autobus.getAvailableSeats() + " seats");
                    costContainer.setVisibility(View.VISIBLE);
                    // The limit is the largest of three values: the stored limit, the bus booking
                    // window (null counts as 0), and the membership plan's prior booking time (0
                    // when there is no plan).
                    long maxAllowedBookingTime = mPreferencesStorage.getMaxAllowedTripReserveTime();
                    long itineraryBookingWindow = autobus.getBookingTimeWindow() == null ? 0 : autobus.getBookingTimeWindow();
                    maxAllowedBookingTime = Math.max(maxAllowedBookingTime, itineraryBookingWindow);
                    maxAllowedBookingTime = Math.max(maxAllowedBookingTime, mSuggestedItineraries.getMembershipStatus() == null || mSuggestedItineraries.getMembershipStatus().getMembership_plan() == null ? 0L : mSuggestedItineraries.getMembershipStatus().getMembership_plan().getPriorBookingTime());
                    boolean isAvailable = true;
                    // The limit is divided by 60 before it is compared with the minute count from
                    // getTime. With limits of 1800, 3600 and 0, the limit becomes 3600, then 60,
                    // so a trip 45 minutes away is bookable and one 75 minutes away is not. Zero
                    // free seats also hides the button.
                    if(time.getSecond() > maxAllowedBookingTime/60 || autobus.getAvailableSeats() == 0) {
                        leftCta.setVisibility(View.GONE);
                        isAvailable = false;
                    } else {
                        leftCta.setText(R.string.book_next_trip);
                        leftCta.setTextColor(ContextCompat.getColor(mContext, R.color.green));
                        final boolean finalIsTomorrow = isTomorrow;
                        leftCta.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                logQuickBookNextTripWebenagageEvent(position);
                                Map<Parameter, String> parameters = new HashMap<>();
                                parameters.put(Parameter.NEXT_BUS_ETA, nextBusETAAnalyticsString(time.getSecond()));
                                mAnalyticsProvider.logEventWithCustomerId(Event.QB_BOOK_NEXT_TRIP, parameters);
                                mSelectItineraryCallback.bookNow(pickupStop, destinationStop, autobus, mSuggestedItineraries.getMembershipStatus(), position, finalIsTomorrow);
                            }
                        });
                    }
                    // A fare breakup overrides the bus price with its base fare. The int cast then
                    // truncates, so 49.9 is shown as 49.
                    double price = autobus.getPrice();
                    FareBreakup fareBreakup = autobus.getFareBreakup();
                    if (fareBreakup != null) {
                        price = fareBreakup.getBaseFare();
                    }
                    cost.setText(String.valueOf((int) price));
                    rightCta.setText(R.string.view_all_timings);
                    rightCta.setTextColor(ContextCompat.getColor(mContext, R.color.black));
                    // Records whether booking was offered, so the view-timings event can report
                    // it.
                    final boolean finalIsAvailable1 = isAvailable;
                    final boolean finalIsTomorrow1 = isTomorrow;
                    rightCta.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            logQuickBookViewTimingsWebenagageEvent(position);
                            Map<Parameter, String> parameters = new HashMap<>();
                            parameters.put(Parameter.NEXT_BUS_ETA, nextBusETAAnalyticsString(time.getSecond()));
                            parameters.put(Parameter.NEXT_BUS_AVAILABLE, String.valueOf(finalIsAvailable1));
                            mAnalyticsProvider.logEventWithCustomerId(Event.QB_VIEW_TIMINGS, parameters);
                            mSelectItineraryCallback.select(getStop(itinerary.getPickupId()), getStop(itinerary.getDestinationId()), position, finalIsTomorrow1);
                        }
                    });
                }
                // The divider sits between the two CTAs, so it only makes sense when both are
                // shown.
                if (leftCta.getVisibility() == View.GONE || rightCta.getVisibility() == View.GONE) {
                    differenciator.setVisibility(View.GONE);
                }
                // Drops the whole CTA strip when neither button is left.
                if (leftCta.getVisibility() == View.GONE && rightCta.getVisibility() == View.GONE) {
                    selectSuggestionLayout.setVisibility(View.GONE);
                } else {
                    selectSuggestionLayout.setVisibility(View.VISIBLE);
                }
            }
        }

		return convertView;
	}

	/**
	 * Sends the attribute map when it is non-null, which getQuickBookAttibutes always returns,
	 * even if the map is empty.
	 */
	private void logQuickBookNextTripWebenagageEvent(int position) {
		Map<String, Object> attributes = getQuickBookAttibutes(position);
		if(attributes != null) {
			MyWebengage.logEvent("Quick Book: Next Trip", attributes);
		} else {
			MyWebengage.logEvent("Quick Book: Next Trip");
		}
	}

	/**
	 * Builds the event attributes from the itinerary at the row position. The index is 1-based.
	 * The map stays empty when mAllItineraries or the entry is null, and next_bus_at is added only
	 * when the arrival time is positive.
	 */
	private Map<String, Object> getQuickBookAttibutes(int position) {
		Map<String, Object> attributes = new HashMap<>();
		if(mAllItineraries != null) {
			Itinerary itinerary = mAllItineraries.get(position);
			if(itinerary != null) {
				attributes.put("index", position + 1);
				attributes.put("pick_up_stop", itinerary.getPickupName());
				attributes.put("drop_stop", itinerary.getDestinationName());
				attributes.put("fare", itinerary.getPrice());

				// The same next-trip text that the row shows is recomputed at click time, so it
				// reflects the current clock.
				if(itinerary.getArrivalTime() > 0) {
					final boolean isTomorrow = DateUtils.isAfter(
							itinerary.getArrivalTime()*1000L, TimeUtils.getNow());
					Pair<String, Long> time = getTime(itinerary.getArrivalTime(), isTomorrow);
					attributes.put("next_bus_at", time.getFirst());
				}
			}
		}
		return attributes;
	}

	/**
	 * Mirrors the next-trip logger, but under the view-timings event name.
	 */
	private void logQuickBookViewTimingsWebenagageEvent(int position) {
		Map<String, Object> attributes = getQuickBookAttibutes(position);
		if(attributes != null) {
			MyWebengage.logEvent("Quick Book: View Timings", attributes);
		} else {
			MyWebengage.logEvent("Quick Book: View Timings");
		}
	}

	/**
	 * Acts only when the selection changes, so tapping the row that is already chosen does not
	 * fire select again. isTomorrow is always false here.
	 */
	private void onSelected(int position) {

        if(selectedPos != position ) {
            selectedPos = position;
            Itinerary itinerary = mAllItineraries.get(position);
            mSelectItineraryCallback.select(getStop(itinerary.getPickupId()), getStop(itinerary.getDestinationId()), position, false);
        }

    }
    
    /**
     * Restores an earlier choice through the same path as a tap, so it also invokes the select
     * callback.
     */
    public void setPrevSelected(int position) {
        onSelected(position);
    }

    /**
     * Buckets a minute count into a ten-wide range. A value of 47 gives "40-50", and since Java
     * division truncates toward zero, -3 gives "0-10".
     */
    @NonNull
    private String nextBusETAAnalyticsString(Long eta) {
        return String.valueOf((eta / 10) * 10) + "-" + String.valueOf(((eta / 10) + 1) * 10);
    }

    /**
     * Computes the time to the next departure from the server's time, adding one day of seconds
     * when the trip is tomorrow.
     */
    @NonNull
    private String getTimeString(CabTripsPresent cabTripsPresent, boolean isTomorrow) {
	    int offset = isTomorrow ? 24 * 60 * 60 : 0;
        // Example: a departure of 3600 and a server time of 82800 with isTomorrow true gives 3600
        // + 86400 - 82800 = 7200.
        Long diffInSecs = (cabTripsPresent.getDepartureTime() + offset - cabTripsPresent.getServerTime());
        // Despite its name, etaSecs holds whole minutes: 7200 seconds gives 120.
        Long etaSecs = diffInSecs / 60;
        // Up to 90 minutes, the time is shown as a count; 3000 seconds gives "50 mins".
        if (etaSecs <= 90) {
            return etaSecs + " mins";
        } else {
            // Beyond 90 minutes, the clock time is projected from the device clock plus the whole
            // minutes, not from the server time, and any leftover seconds are dropped.
            String time = DateUtils.formatTime(TimeUtils.getNow()/1000 + etaSecs * 60);
            if (isTomorrow) {
                return time + " (Tomm)";
            } else {
                return time;
            }
        }
    }

    /**
     * Returns the display text together with the raw minute count. Callers use the count for
     * booking limits and analytics buckets.
     */
    public static Pair<String,Long> getTime(long arrivalTs, boolean isTomorrow) {
        long diffInSecs = (arrivalTs - TimeUtils.getNow() / 1000);
        // Whole minutes, truncated toward zero. An arrival 2700 s ahead gives 45 and "45 mins";
        // one 7200 s ahead gives 120 and a formatted clock time. A past arrival gives zero or
        // negative minutes.
        long minutes = diffInSecs / 60;
        if (minutes <= 90) {
            return new Pair<>(minutes + " mins", minutes);
        } else {
            // Unlike getTimeString, this formats the absolute arrival timestamp directly instead
            // of adding the offset to now.
            String eta =  DateUtils.formatTime(arrivalTs);
            if (isTomorrow) {
                eta = eta + " (Tomm)";
            }
            return new Pair<>(eta,minutes);
        }
    }

    /**
     * Returns null for an id missing from mStopMap, and the map must be set, since both
     * constructors store it as passed.
     */
    public Stop getStop(String id) {
        return mStopMap.get(id);
    }

	/**
	 * Called only from the stop-pair constructor.
	 */
	private void setWarningFlag() {
		mShowWarning = false;
	}
}
