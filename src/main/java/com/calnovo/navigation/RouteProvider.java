/*
 * Turns an ordered list of map points into one Route by querying a directions web service over
 * HTTP. getSearchData packs the points into a SearchData. getRoute splits long waypoint lists into
 * buckets and searches each bucket, and each gap between buckets, as its own leg through
 * searchRoute, then joins the legs in order. searchRoute gets a URL from the injected
 * UrlGenerator, runs it synchronously on the injected OkHttpClient and hands the JSON body to
 * RouteJsonParser. Failures end as a null route, after one retry with the free API when the query
 * limit is hit.
 */
package com.calnovo.navigation;

import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.calnovo.entity.Route;
import com.calnovo.utils.CollectionUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class RouteProvider {
	private static final String TAG = RouteProvider.class.getSimpleName();

	/**
	 * Returns null when fewer than two positions are given. Otherwise the first point is the
	 * start, the last is the end and any points between become waypoints: [A, B, C, D] gives start
	 * A, end D and waypoints [B, C]. The waypoints are a subList view, so later changes to the
	 * caller's list show through. The traffic model stays unselected.
	 */
	@Nullable
	public static SearchData getSearchData(@NonNull List<LatLng> positions,
	                                       @NonNull SearchData.TravelMode travelMode) {
		if (positions.size() < 2) {
			return null;
		}

		final SearchData sd = new SearchData();
		sd.setStart(positions.get(0));
		sd.setEnd(positions.get(positions.size() - 1));
		if (positions.size() > 2) {
			sd.setWaypoints(positions.subList(1, positions.size() - 1));
		}
		sd.setTravelMode(travelMode);

		return sd;
	}

	/**
	 * Waypoint limits per request. getRoute adds two to the chosen limit for a bucket's own start
	 * and end, so the bucket size passed to splitBucket is 10 with the free API and 25 otherwise.
	 */
	private static final int MAX_WAYPOINTS_FOR_FREE_API = 8;

	private static final int MAX_WAYPOINTS_FOR_PAID_API = 24 - 1;

	@Inject private RouteJsonParser routeJsonParser;

	/**
	 * get() is called once per searchRoute call, and each search configures the generator it is
	 * handed.
	 */
	@Inject private Provider<UrlGenerator> urlGenerator;

	@Inject private OkHttpClient okHttpClient;

	/**
	 * Tries the paid limits first; the free API is used only as a fallback.
	 */
	public Route getRoute(@NonNull SearchData searchData) {
		return getRoute(searchData, false);
	}

	/**
	 * Network calls run synchronously on the calling thread. Returns null after a logged
	 * IOException or JSONException, or when the query limit is hit while already on the free API.
	 * OverQueryLimitException must be unchecked, since nothing here declares it.
	 */
	public Route getRoute(@NonNull SearchData searchData, boolean forceFreeApi) {
		try {
			// Without waypoints a single request covers the whole trip.
			if (searchData.getWaypoints() == null) {
				return searchRoute(searchData, forceFreeApi);
			} else {
				// work on a copy so a retry with the free API starts from the original points
				final List<LatLng> waypoints = new ArrayList<>(searchData.getWaypoints());
				// Start and end are placed around the waypoints so the whole trip is split as one
				// list.
				waypoints.add(0, searchData.getStart());
				waypoints.add(searchData.getEnd());

				final List<List<LatLng>> buckets = CollectionUtils
						.splitBucket(waypoints, (forceFreeApi ? MAX_WAYPOINTS_FOR_FREE_API : MAX_WAYPOINTS_FOR_PAID_API) + 2);

				// Buckets don't overlap, so the leg from the last point of one bucket to the first
				// point of the next is searched on its own, between the legs of the two buckets.
				final List<SearchData> legs = new ArrayList<>();
				// For example, buckets [A, B, C] and [D, E] give the legs A→C via B, then the
				// bridge C→D with no waypoints, then D→E. Every leg keeps the caller's travel mode
				// and traffic model.
				for (int i = 0; i < buckets.size(); ++i) {
					final List<LatLng> bucket = buckets.get(i);

					if (i > 0) {
						final List<LatLng> prevBucket = buckets.get(i - 1);
						legs.add(new SearchData(prevBucket.get(prevBucket.size() - 1), bucket.get(0), null,
								searchData.getTravelMode(), searchData.getTrafficModel()));
					}
					// A one-point bucket has no leg of its own.
					if (bucket.size() > 1) {
						legs.add(new SearchData(bucket.get(0), bucket.get(bucket.size() - 1),
								bucket.size() > 2 ? bucket.subList(1, bucket.size() - 1) : null,
								searchData.getTravelMode(), searchData.getTrafficModel()));
					}
				}

				final Route route = new Route();

				// Legs are searched in route order. Times and distances are summed and points
				// appended.
				for (SearchData leg : legs) {
					// A failure in any leg aborts the whole route: the legs fetched so far are
					// dropped, because the catch blocks below either return null or start over.
					final Route childRoute = searchRoute(leg, forceFreeApi);
					route.setEstimatedArrivalTime(route.getEstimatedArrivalTime() + childRoute.getEstimatedArrivalTime());
					route.setDistance(route.getDistance() + childRoute.getDistance());
					route.addAllPoints(childRoute.getPointsList());
				}

				return route;
			}
		} catch (OverQueryLimitException e) {
			// Retries once with forceFreeApi set. That re-splits the original points with the
			// smaller limit and sends no traffic model. A second over-limit falls through to null.
			if (!forceFreeApi) {
				return getRoute(searchData, true);
			}
		} catch (IOException | JSONException e) {
			Log.e(TAG, e.getMessage(), e);
		}

		return null;
	}

	/**
	 * The response body is parsed as JSON whatever the HTTP status; a body that is not JSON
	 * reaches getRoute as a JSONException.
	 */
	private Route searchRoute(SearchData searchData, boolean forceFreeApi)
			throws IOException, JSONException {

		Log.d(TAG, "Search route for " + searchData.getStart() + " to " + searchData.getEnd());

		final UrlGenerator urlGen = urlGenerator.get()
				.mode(searchData.travelMode)
				.origin(searchData.start)
				.destination(searchData.end)
				.waypoints(searchData.waypoints);
		// The free API path never sends a traffic model, even when one was chosen.
		if (forceFreeApi) {
			urlGen.useFreeApi();
		} else if (searchData.getTrafficModel() != UrlGenerator.TRAFFIC_MODEL_NOT_SELECTED) {
			urlGen.trafficModel(searchData.getTrafficModel());
		}
		// Only driving requests carry a departure time of now; walking requests are sent without
		// one.
		if (searchData.travelMode == SearchData.TravelMode.Driving) {
			urlGen.departureTimeNow();
		}

		final HttpUrl url = urlGen.getUrl();
		final Request request = new Request.Builder().url(url).build();
		final Response response = okHttpClient.newCall(request).execute();
		return routeJsonParser.parse(new JSONObject(response.body().string()));
	}

	/**
	 * Mutable description of one search. trafficModel stays TRAFFIC_MODEL_NOT_SELECTED unless the
	 * five-argument constructor or the setter changes it. The constructors accept nulls, although
	 * the setters are marked non-null. The no-argument constructor leaves every field null until
	 * getSearchData fills them.
	 */
	public static class SearchData {
		private LatLng start;
		private LatLng end;
		private List<LatLng> waypoints;
		private TravelMode travelMode;
		@UrlGenerator.TrafficModel
		private int trafficModel = UrlGenerator.TRAFFIC_MODEL_NOT_SELECTED;

		public SearchData(LatLng start, LatLng end, List<LatLng> waypoints, TravelMode travelMode) {
			this.start = start;
			this.end = end;
			this.waypoints = waypoints;
			this.travelMode = travelMode;
		}

		public SearchData(LatLng start, LatLng end, List<LatLng> waypoints,
		                  TravelMode travelMode, @UrlGenerator.TrafficModel int trafficModel) {
			this.start = start;
			this.end = end;
			this.waypoints = waypoints;
			this.travelMode = travelMode;
			this.trafficModel = trafficModel;
		}

		public SearchData() {
			this(null, null, null, null);
		}

		public SearchData(LatLng start, LatLng end) {
			this(start, end, null, TravelMode.Driving);
		}

		public SearchData(LatLng start, LatLng end, List<LatLng> waypoints) {
			this(start, end, waypoints, TravelMode.Driving);
		}

		public SearchData(LatLng start, LatLng end, TravelMode travelMode) {
			this(start, end, null, travelMode);
		}

		public LatLng getStart() {
			return start;
		}

		public LatLng getEnd() {
			return end;
		}

		public List<LatLng> getWaypoints() {
			return waypoints;
		}

		public TravelMode getTravelMode() {
			return travelMode;
		}

		public void setStart(@NonNull LatLng start) {
			this.start = start;
		}

		public void setEnd(@NonNull LatLng end) {
			this.end = end;
		}


		public void setWaypoints(@NonNull List<LatLng> waypoints) {
			this.waypoints = waypoints;
		}

		public void setTravelMode(@NonNull TravelMode travelMode) {
			this.travelMode = travelMode;
		}

		@UrlGenerator.TrafficModel
		public int getTrafficModel() {
			return trafficModel;
		}

		public void setTrafficModel(@UrlGenerator.TrafficModel int trafficModel) {
			this.trafficModel = trafficModel;
		}

		public enum TravelMode {
			Driving("driving"),
			Walking("walking");

			private final String mode;

			TravelMode(String mode) {
				this.mode = mode;
			}

			public String getMode() {
				return mode;
			}
		}
	}

	/**
	 * Fluent builder for directions URLs: each setter returns the generator for chaining, and
	 * getUrl yields the finished HttpUrl. searchRoute always sets mode, origin, destination and
	 * waypoints (possibly null) before the optional flags.
	 */
	public static interface UrlGenerator {
		int TRAFFIC_MODEL_NOT_SELECTED = -1;
		int TRAFFIC_MODEL_OPTIMISTIC = 0;
		int TRAFFIC_MODEL_BEST_GUESS = 1;
		int TRAFFIC_MODEL_PESSIMISTIC = 2;

		/**
		 * Lint-checked set of allowed traffic model ints. NOT_SELECTED (-1) makes searchRoute
		 * leave the traffic model off the request.
		 */
		@IntDef({TRAFFIC_MODEL_OPTIMISTIC, TRAFFIC_MODEL_BEST_GUESS,
				TRAFFIC_MODEL_PESSIMISTIC, TRAFFIC_MODEL_NOT_SELECTED})
		@interface TrafficModel {}

		@NonNull
		UrlGenerator mode(@NonNull SearchData.TravelMode mode);

		@NonNull
		UrlGenerator origin(@NonNull LatLng origin);

		@NonNull
		UrlGenerator destination(@NonNull LatLng destination);

		@NonNull
		UrlGenerator waypoints(@Nullable List<LatLng> waypoints);

		@NonNull
		UrlGenerator useFreeApi();

		@NonNull
		UrlGenerator departureTimeNow();

		@NonNull
		UrlGenerator trafficModel(@TrafficModel int trafficModel);

		@NonNull
		HttpUrl getUrl();

	}
}
