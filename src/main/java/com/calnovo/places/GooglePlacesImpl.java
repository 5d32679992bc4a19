/*
 * Looks up places near a point, text suggestions, place details and the address at a coordinate
 * from web endpoints, and returns each as an RxJava Observable. Every query is wrapped in
 * Observable.defer, so nothing is sent until subscription, each subscription repeats the request,
 * and the work runs synchronously on the subscribing thread. Inside, a UrlGenerator from the
 * provider builds the URL, OkHttp fetches the body, Gson maps it into the private result classes,
 * and the needed fields are copied into Place or Suggestion objects. An IOException becomes an
 * error; a body that Gson turns into null becomes a null item.
 */
package com.calnovo.places;

import android.content.Context;
import android.support.annotation.NonNull;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.calnovo.R;
import com.calnovo.models.Place;
import com.calnovo.models.Suggestion;
import com.calnovo.utils.GoogleCryptoUtils;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import roboguice.inject.ContextSingleton;

import rx.Observable;

@ContextSingleton
public class GooglePlacesImpl implements Places {

	/**
	 * Used by the searchByLocation overload without a radius and by every autocomplete call; it is
	 * sent unchanged as the radius query parameter.
	 */
	private static final int DEFAULT_SEARCH_RADIUS = 5000;

	@Inject private Context context;
	@Inject private Provider<UrlGenerator> urlGeneratorProvider;
	@Inject private Gson gson;
	@Inject private OkHttpClient okHttpClient;

	@NonNull
	@Override
	public Observable<List<Place>> searchByLocation(@NonNull String countryCode,
	                                                @NonNull String city, @NonNull LatLng location) {
		return searchByLocation(countryCode, city, location, DEFAULT_SEARCH_RADIUS);
	}

	/**
	 * Requests place/nearbysearch/json with components=country:<code>, radius, sensor, location
	 * and key. city goes through the shared input text, so a nearby search also carries
	 * input=<city>. Each result's name and vicinity become the Place's name and vicinity.
	 */
	@NonNull
	@Override
	public Observable<List<Place>> searchByLocation(@NonNull String countryCode,
	                                                @NonNull String city, @NonNull LatLng location, int radius) {
		return Observable.defer(() -> {
			HttpUrl url = urlGeneratorProvider.get()
					.apiType(UrlGenerator.API_TYPE_PLACE)
					.key(context.getString(R.string.google_places_web_api_key))
					.country(countryCode)
					.city(city)
					.radius(radius)
					.sensor(true)
					.location(location)
					.nearbySearch()
					.getUrl();
			Request request = new Request.Builder().url(url).build();
			Response response;
			try {
				response = okHttpClient.newCall(request).execute();
				SearchResult searchResult = gson.fromJson(response.body().string(), SearchResult.class);
				if (searchResult != null) {
					List<Place> places = new ArrayList<>();
					// A missing results array gives an empty list rather than null.
					if (searchResult.getResults() != null) {
						for (SearchResult.Result result : searchResult.getResults()) {
							places.add(new Place(result.getPlaceId(), result.getLocation(), result.getName(), result.getVicinity()));
						}
					}
					return Observable.just(places);
				}
			} catch (IOException e) {
				return Observable.error(e);
			}
			// Reached only when Gson returns null, for example on an empty body, so subscribers
			// must handle a null list.
			return Observable.just(null);
		});
	}

	/**
	 * city and then queryText are appended to one input string: city "Paris" and query "louvre"
	 * send input=Paris louvre. Each prediction becomes a Suggestion of its description and place
	 * id.
	 */
	@NonNull
	@Override
	public Observable<List<Suggestion>> autocomplete(@NonNull String countryCode, @NonNull String city,
	                                                 @NonNull String queryText) {
		return Observable.defer(() -> {
			HttpUrl url = urlGeneratorProvider.get()
					.apiType(UrlGenerator.API_TYPE_PLACE)
					.key(context.getString(R.string.google_places_web_api_key))
					.country(countryCode)
					.city(city)
					.sensor(true)
					.input(queryText)
					.radius(DEFAULT_SEARCH_RADIUS)
					.autocomplete()
					.getUrl();
			Request request = new Request.Builder().url(url).build();
			Response response;
			try {
				response = okHttpClient.newCall(request).execute();
				AutocompleteResults results = gson.fromJson(response.body().string(), AutocompleteResults.class);
				if (results != null) {
					List<Suggestion> suggestions = new ArrayList<>();
					if (results.getPredictions() != null) {
						for (Prediction prediction : results.getPredictions()) {
							suggestions.add(new Suggestion(prediction.getDescription(), prediction.getPlaceId()));
						}
					}
					return Observable.just(suggestions);
				}
			} catch (IOException e) {
				return Observable.error(e);
			}
			return Observable.just(null);
		});
	}

	@NonNull
	@Override
	public Observable<Place> detail(@NonNull Suggestion suggestion) {
		return Observable.defer(() -> {
			HttpUrl url = urlGeneratorProvider.get()
					.apiType(UrlGenerator.API_TYPE_PLACE)
					.key(context.getString(R.string.google_places_web_api_key))
					.sensor(true)
					.details()
					.placeId(suggestion.getReference())
					.getUrl();
			Request request = new Request.Builder().url(url).build();
			Response response;
			try {
				response = okHttpClient.newCall(request).execute();
				DetailResult result = gson.fromJson(response.body().string(), DetailResult.class);
				if (result != null) {
					return Observable.just(new Place(result.getPlaceId(), result.getLocation(),
							result.getAddress(), result.getAddress()));
				}
			} catch (IOException e) {
				return Observable.error(e);
			}
			return Observable.just(null);
		});
	}

	@NonNull
	@Override
	public Observable<Place> geocoding(@NonNull LatLng location) {
		return Observable.defer(() -> {
			HttpUrl url = urlGeneratorProvider.get()
					.apiType(UrlGenerator.API_TYPE_GEOCODE)
					.latlng(location)
					.getUrl();
			Request request = new Request.Builder().url(url).build();
			Response response;
			try {
				response = okHttpClient.newCall(request).execute();
				GeocodingResult result = gson.fromJson(response.body().string(), GeocodingResult.class);
				if (result != null) {
					List<GeocodingResult.Result> results = result.getResults();
					if (results != null && results.size() > 0) {
						GeocodingResult.Result resultItem = results.get(0);
						return Observable.just(
								new Place(resultItem.getPlaceId(), resultItem.getLocation(),
										resultItem.getFormattedAddress(), resultItem.getFormattedAddress()));
					}
				}
			} catch (IOException e) {
				return Observable.error(e);
			}
			return Observable.just(null);
		});
	}

	/**
	 * Single-use builder. apiType must come first, because it creates the urlBuilder that every
	 * query and path method writes into. getUrl must come last and be called once, since it
	 * appends the json path segment. Subclasses supply the client id and crypto key, which are
	 * used only to sign geocode requests.
	 */
	public static abstract class UrlGenerator {
		public static final int API_TYPE_PLACE = 0;
		public static final int API_TYPE_GEOCODE = 1;
		public static final int RANKBY_DISTANCE = 0;
		public static final int RANKBY_PROMINENCE = 1;
		private static final String PLACE_URL =
				"https://maps.googleapis.com/maps/api/place";
		private static final String GEOCODE_URL =
				"https://maps.googleapis.com/maps/api/geocode";
		/**
		 * Writes up to six decimals with a dot separator whatever the device locale, and drops
		 * trailing zeros: 48.8583701 becomes "48.85837".
		 */
		private final DecimalFormat coordinateFormat = new DecimalFormat("#.######",
				new DecimalFormatSymbols(Locale.US));
		private HttpUrl.Builder urlBuilder;
		private String key;
		private String input;
		private int apiType;

		protected abstract String getClientId();

		protected abstract String getCryptoKey();

		/**
		 * Any value other than API_TYPE_GEOCODE picks the place base URL, but getUrl then rejects
		 * any value that is neither constant with IllegalArgumentException.
		 */
		public UrlGenerator apiType(int apiType) {
			this.apiType = apiType;
			if (apiType == API_TYPE_GEOCODE) {
				urlBuilder = HttpUrl.parse(GEOCODE_URL).newBuilder();
			} else {
				urlBuilder = HttpUrl.parse(PLACE_URL).newBuilder();
			}
			return this;
		}

		/**
		 * Stored rather than added at once; getUrl adds it only for place requests.
		 */
		public UrlGenerator key(@NonNull String key) {
			this.key = key;
			return this;
		}

		public UrlGenerator sensor(boolean sensor) {
			urlBuilder.addQueryParameter("sensor", String.valueOf(sensor));
			return this;
		}

		public UrlGenerator location(@NonNull LatLng latLng) {
			urlBuilder.addQueryParameter("location", coordinateFormat.format(latLng.latitude) + ","
					+ coordinateFormat.format(latLng.longitude));
			return this;
		}

		public UrlGenerator latlng(@NonNull LatLng latLng) {
			urlBuilder.addQueryParameter("latlng", coordinateFormat.format(latLng.latitude) + ","
					+ coordinateFormat.format(latLng.longitude));
			return this;
		}

		public UrlGenerator radius(int radius) {
			urlBuilder.addQueryParameter("radius", String.valueOf(radius));
			return this;
		}

		/**
		 * Values other than the two RANKBY constants add nothing.
		 */
		public UrlGenerator rankBy(int rankBy) {
			switch (rankBy) {
				case RANKBY_DISTANCE:
					urlBuilder.addQueryParameter("rankby", "distance");
					break;
				case RANKBY_PROMINENCE:
					urlBuilder.addQueryParameter("rankby", "prominence");
					break;
			}
			return this;
		}

		public UrlGenerator name(@NonNull String name) {
			urlBuilder.addQueryParameter("name", name);
			return this;
		}

		/**
		 * Endpoint segment; getUrl appends json after it, giving place/autocomplete/json.
		 * details() and nearbySearch() follow the same pattern.
		 */
		public UrlGenerator autocomplete() {
			urlBuilder.addPathSegment("autocomplete");
			return this;
		}

		public UrlGenerator details() {
			urlBuilder.addPathSegment("details");
			return this;
		}

		public UrlGenerator nearbySearch() {
			urlBuilder.addPathSegment("nearbysearch");
			return this;
		}

		/**
		 * input and city share one field, joined by a single space in call order; getUrl sends the
		 * result once as input.
		 */
		public UrlGenerator input(@NonNull String input) {
			if (this.input == null) {
				this.input = input;
			} else {
				this.input += " " + input;
			}
			return this;
		}

		public UrlGenerator country(@NonNull String country) {
			urlBuilder.addQueryParameter("components", "country:" + country);
			return this;
		}

		public UrlGenerator placeId(@NonNull String placeId) {
			urlBuilder.addQueryParameter("placeid", placeId);
			return this;
		}

		public UrlGenerator city(@NonNull String input) {
			if (this.input == null) {
				this.input = input;
			} else {
				this.input += " " + input;
			}
			return this;
		}

		/**
		 * Adds input if any, then the json segment. Place requests then add key and build. Geocode
		 * requests return the URL that GoogleCryptoUtils.getSignature produces from the client id,
		 * the crypto key and the built URL, and the stored key is ignored.
		 */
		public HttpUrl getUrl() {
			if (input != null) {
				urlBuilder.addQueryParameter("input", input);
			}
			urlBuilder.addPathSegment("json");
			switch (apiType) {
				case API_TYPE_PLACE:
					urlBuilder.addQueryParameter("key", key);
					break;
				case API_TYPE_GEOCODE:
					return GoogleCryptoUtils.getSignature(getClientId(), getCryptoKey(), urlBuilder.build());
				default:
					throw new IllegalArgumentException("Wrong api type");
			}
			return urlBuilder.build();
		}
	}

	/**
	 * Gson target for a details response. Its getters read through the nested result object, so
	 * they need "result" to be present in the JSON.
	 */
	private static class DetailResult {

		@SerializedName("result")
		private Result result;

		public String getAddress() {
			return result.getFormattedAddress();
		}

		public LatLng getLocation() {
			return result.getLocation();
		}

		public String getPlaceId() {
			return result.getPlaceId();
		}

		private static class Result {

			@SerializedName("formatted_address")
			private String formattedAddress;

			@SerializedName("geometry")
			private Geometry geometry;

			@SerializedName("place_id")
			private String placeId;

			public String getPlaceId() {
				return placeId;
			}

			public String getFormattedAddress() {
				return formattedAddress;
			}

			public LatLng getLocation() {
				return geometry.getLocation().getLatLng();
			}
		}
	}

	/**
	 * Gson target for autocomplete. equals and hashCode are null-safe on the predictions list and
	 * depend on Prediction's equals.
	 */
	private static class AutocompleteResults {

		@SerializedName("predictions")
		private List<Prediction> predictions;

		public List<Prediction> getPredictions() {
			return predictions;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			AutocompleteResults that = (AutocompleteResults) o;

			return !(predictions != null ? !predictions.equals(that.predictions) : that.predictions != null);
		}

		@Override
		public int hashCode() {
			return predictions != null ? predictions.hashCode() : 0;
		}
	}

	private static class Prediction {

		@SerializedName("description")
		private String description;

		@SerializedName("place_id")
		private String placeId;

		public String getDescription() {
			return description;
		}

		public String getPlaceId() {
			return placeId;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			Prediction that = (Prediction) o;

			if (description != null ? !description.equals(that.description) : that.description != null)
				return false;
			return !(placeId != null ? !placeId.equals(that.placeId) : that.placeId != null);
		}

		@Override
		public int hashCode() {
			// Null fields add 0, so the hash is 31 * hash(description) + hash(placeId).
			int result = description != null ? description.hashCode() : 0;
			result = 31 * result + (placeId != null ? placeId.hashCode() : 0);
			return result;
		}
	}

	/**
	 * Gson target for nearby search; equality rests on the results list.
	 */
	private static class SearchResult {
		@SerializedName("results")
		private List<Result> results;

		public List<Result> getResults() {
			return results;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			SearchResult that = (SearchResult) o;

			return !(results != null ? !results.equals(that.results) : that.results != null);
		}

		@Override
		public int hashCode() {
			return results != null ? results.hashCode() : 0;
		}

		/**
		 * geometry is compared with Geometry's equals, which is Object identity because Geometry
		 * doesn't override it. Two separately parsed results with the same coordinates are
		 * therefore unequal.
		 */
		private static class Result {
			@SerializedName("name")
			private String name;

			@SerializedName("place_id")
			private String placeId;

			@SerializedName("geometry")
			private Geometry geometry;

			@SerializedName("vicinity")
			private String vicinity;

			public String getName() {
				return name;
			}

			public String getPlaceId() {
				return placeId;
			}

			public LatLng getLocation() {
				return geometry.getLocation().getLatLng();
			}

			public String getVicinity() {
				return vicinity;
			}

			@Override
			public boolean equals(Object o) {
				if (this == o) return true;
				if (o == null || getClass() != o.getClass()) return false;

				Result result = (Result) o;

				if (name != null ? !name.equals(result.name) : result.name != null) return false;
				if (placeId != null ? !placeId.equals(result.placeId) : result.placeId != null)
					return false;
				if (geometry != null ? !geometry.equals(result.geometry) : result.geometry != null)
					return false;
				return !(vicinity != null ? !vicinity.equals(result.vicinity) : result.vicinity != null);
			}

			@Override
			public int hashCode() {
				int result1 = name != null ? name.hashCode() : 0;
				result1 = 31 * result1 + (placeId != null ? placeId.hashCode() : 0);
				result1 = 31 * result1 + (geometry != null ? geometry.hashCode() : 0);
				result1 = 31 * result1 + (vicinity != null ? vicinity.hashCode() : 0);
				return result1;
			}
		}
	}

	private static class Geometry {
		@SerializedName("location")
		private Location location;

		public Location getLocation() {
			return location;
		}
	}

	/**
	 * lat and lng are primitives, so when they are missing from the JSON they stay 0.0 and
	 * getLatLng returns (0, 0).
	 */
	private static class Location {
		@SerializedName("lat")
		private double lat;

		@SerializedName("lng")
		private double lng;

		public double getLat() {
			return lat;
		}

		public double getLng() {
			return lng;
		}

		public LatLng getLatLng() {
			return new LatLng(lat, lng);
		}
	}

	/**
	 * Gson target for reverse geocoding; geocoding reads only the first entry of results.
	 */
	private static class GeocodingResult {
		@SerializedName("results")
		private List<Result> results;

		public List<Result> getResults() {
			return results;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			GeocodingResult that = (GeocodingResult) o;

			return !(results != null ? !results.equals(that.results) : that.results != null);
		}

		@Override
		public int hashCode() {
			return results != null ? results.hashCode() : 0;
		}

		/**
		 * As in SearchResult.Result, geometry equality is identity, so equals holds only for the
		 * same parsed Geometry instance.
		 */
		private static class Result {
			@SerializedName("formatted_address")
			private String formattedAddress;

			@SerializedName("geometry")
			private Geometry geometry;

			@SerializedName("place_id")
			private String placeId;

			public String getFormattedAddress() {
				return formattedAddress;
			}

			public LatLng getLocation() {
				return geometry.getLocation().getLatLng();
			}

			public String getPlaceId() {
				return placeId;
			}

			@Override
			public boolean equals(Object o) {
				if (this == o) return true;
				if (o == null || getClass() != o.getClass()) return false;

				Result result = (Result) o;

				if (formattedAddress != null ? !formattedAddress.equals(result.formattedAddress) : result.formattedAddress != null)
					return false;
				if (geometry != null ? !geometry.equals(result.geometry) : result.geometry != null)
					return false;
				return !(placeId != null ? !placeId.equals(result.placeId) : result.placeId != null);
			}

			@Override
			public int hashCode() {
				int result1 = formattedAddress != null ? formattedAddress.hashCode() : 0;
				result1 = 31 * result1 + (geometry != null ? geometry.hashCode() : 0);
				result1 = 31 * result1 + (placeId != null ? placeId.hashCode() : 0);
				return result1;
			}
		}
	}

}
