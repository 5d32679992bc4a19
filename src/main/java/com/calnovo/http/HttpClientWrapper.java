/*
 * Executes OkHttp requests, each on a client derived from the provider's shared client plus one
 * interceptor that rewrites the Authorization header. execute sets the header to the token stored
 * in the calnovo preferences; executeWithHeader does the same and adds one header named by the
 * caller; executeWithoutCalnovoHeader removes it. All three then apply the same status check, and
 * any code other than those it rejects comes back as an open response for the caller to read or
 * close.
 */
package com.calnovo.http;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.inject.Inject;
import com.calnovo.api.ErrorCodeReturnedException;
import com.calnovo.api.ErrorCodeReturnedExceptionExtractor;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HttpClientWrapper {

	private static final String TAG = HttpClientWrapper.class.getSimpleName();
	private ErrorCodeReturnedExceptionExtractor errorCodeReturnedExceptionExtractor;
	private HttpClientProvider httpClientProvider;

	@Inject
	public HttpClientWrapper(HttpClientProvider httpClientProvider,
							 ErrorCodeReturnedExceptionExtractor errorCodeReturnedExceptionExtractor) {
		this.httpClientProvider = httpClientProvider;
		this.errorCodeReturnedExceptionExtractor = errorCodeReturnedExceptionExtractor;

		// getClient is called again on every request. A null provider or client is only logged
		// here, but the first request would then fail with a NullPointerException.
		if (this.httpClientProvider != null && this.httpClientProvider.getClient() != null) {
			Log.d(" retr", " HttpClientWrapper not null");
			OkHttpClient.Builder httpClientBuilder = this.httpClientProvider.getClient().newBuilder();
			httpClientBuilder.readTimeout(60, TimeUnit.SECONDS);
			httpClientBuilder.writeTimeout(60, TimeUnit.SECONDS);
			httpClientBuilder.build();

		} else {
			Log.d(" retr", " HttpClientWrapper null");
		}
	}

	/**
	 * The token is read from the "calnovo" preferences on every call, so a newly stored token
	 * applies to the next request. With no token stored, the concatenation sends the text null.
	 */
	public Response execute(Request request, Context context) throws IOException {

		OkHttpClient okHttpClient = httpClientProvider.getClient().newBuilder().build();

		SharedPreferences preferences = context.getSharedPreferences("calnovo", Context.MODE_PRIVATE);

		String authorizationToken = preferences.getString("token", null);

		// removeHeader runs before addHeader, so an Authorization header already on the request,
		// such as the token HttpHandler.executePostOrder sets, is replaced rather than duplicated.
		okHttpClient = httpClientProvider.getClient().newBuilder()
				.addInterceptor(chain -> {
					Request originalRequest = chain.request();
					Request.Builder builder = originalRequest.newBuilder()
							.removeHeader("Authorization")
							.addHeader("Authorization", authorizationToken + "");
					Request newRequest = builder.build();
					return chain.proceed(newRequest);
				})
				.build();
		Log.i(TAG, "######URL Request: ##### " + request.toString());
		Response response = okHttpClient.newCall(request).execute();
		Log.i(TAG, "######URL Response: ##### " + response.toString());

		int statusCode = response.code();
		// Only codes under 200 and exactly 401 throw. A 404 or 500 is returned just like a 200, so
		// callers that care must check response.code().
		if (statusCode < 200) {
			Log.e(TAG, "Error code returned " + statusCode);
			throw errorCodeReturnedExceptionExtractor.parse(response);
		} else if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
			// The exception carries only the code, so the response is closed here to release its
			// body and connection.
			response.close();
			throw new ErrorCodeReturnedException(HttpURLConnection.HTTP_UNAUTHORIZED);
		}

		return response;
	}

	public Response executeWithHeader(Request request, Context context, String header, String headerValue) throws IOException {

		OkHttpClient okHttpClient = httpClientProvider.getClient().newBuilder().build();

		SharedPreferences preferences = context.getSharedPreferences("calnovo", Context.MODE_PRIVATE);

		String authorizationToken = preferences.getString("token", null);

		// addHeader appends, so if the request already carries a header with this name, both
		// values are sent.
		okHttpClient = httpClientProvider.getClient().newBuilder()
				.addInterceptor(chain -> {
					Request originalRequest = chain.request();
					Request.Builder builder = originalRequest.newBuilder()
							.removeHeader("Authorization")
							.addHeader("Authorization", authorizationToken + "")
							.addHeader(header, headerValue);
					Request newRequest = builder.build();
					return chain.proceed(newRequest);
				})
				.build();
		Log.i(TAG, "######URL Request: ##### " + request.toString());
		Response response = okHttpClient.newCall(request).execute();
		Log.i(TAG, "######URL Response: ##### " + response.toString());

		int statusCode = response.code();
		if (statusCode < 200) {
			Log.e(TAG, "Error code returned " + statusCode);
			throw errorCodeReturnedExceptionExtractor.parse(response);
		} else if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
			response.close();
			throw new ErrorCodeReturnedException(HttpURLConnection.HTTP_UNAUTHORIZED);
		}

		return response;
	}

	public Response executeWithoutCalnovoHeader(Request request, Context context) throws IOException {

		OkHttpClient okHttpClient = httpClientProvider.getClient().newBuilder().build();

		// No token is read here; the interceptor only strips Authorization, so the request goes
		// out without one even if the caller set it.
		okHttpClient = httpClientProvider.getClient().newBuilder()
				.addInterceptor(chain -> {
					Request originalRequest = chain.request();
					Request.Builder builder = originalRequest.newBuilder()
							.removeHeader("Authorization");


					Request newRequest = builder.build();
					return chain.proceed(newRequest);
				})
				.build();

		Log.i(TAG, "# URL Request: # " + request.toString());

		Response response = okHttpClient.newCall(request).execute();

		Log.i(TAG, "#  URL Response: # " + response);

		int statusCode = response.code();

		if (statusCode < 200) {
			Log.e(TAG, "Error code returned " + statusCode);
			throw errorCodeReturnedExceptionExtractor.parse(response);
		} else if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
			response.close();
			throw new ErrorCodeReturnedException(HttpURLConnection.HTTP_UNAUTHORIZED);
		}

		return response;
	}
}
