/*
 * Sets up the app's Guice bindings. configure maps each injected interface to one concrete class.
 * The @Provides method builds the OkHttpClient from the injected Context, and @Singleton makes the
 * injector create it only once and reuse it for every request.
 */
package com.calnovo.customer.roboguice;

import android.content.Context;

import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.calnovo.customer.analytics.Analytics;
import com.calnovo.customer.analytics.FlurryAnalytics;
import com.calnovo.customer.api.ApiConnector;
import com.calnovo.customer.api2.Api;
import com.calnovo.customer.api2.ApiImpl;
import com.calnovo.customer.navigation.RouteGoogleUrlGeneratorImpl;
import com.calnovo.customer.places.PlacesGoogleUrlGeneratorImpl;
import com.calnovo.customer.push.PushService;
import com.calnovo.customer.push.PushServiceImpl;
import com.calnovo.customer.stream.StreamService;
import com.calnovo.customer.stream.StreamServiceImpl;
import com.calnovo.http.HttpClientProvider;
import com.calnovo.http.InterceptedHttpClientProvider;
import com.calnovo.navigation.LocationProvider;
import com.calnovo.navigation.LocationProviderImpl;
import com.calnovo.navigation.RouteProvider;
import com.calnovo.places.GooglePlacesImpl;
import com.calnovo.places.Places;

import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

public class AppModule extends AbstractModule {

  /**
   * All three timeouts are counted in seconds, because okHttpClient applies them with
   * TimeUnit.SECONDS.
   */
  private static final int WRITE_TIMEOUT = 70;
  private static final int READ_TIMEOUT = 70;
  private static final int CONNECTION_TIMEOUT = 70;

  @Override
  protected void configure() {
    bind(HttpClientProvider.class).to(InterceptedHttpClientProvider.class);

    // Every injected Interceptor, including the parameter of okHttpClient, resolves to the token
    // authorizator class.
    bind(Interceptor.class).to(ApiConnector.TokenAuthorizator.class);
    bind(Api.class).to(ApiImpl.class);
    bind(LocationProvider.class).to(LocationProviderImpl.class);
    bind(Analytics.class).to(FlurryAnalytics.class);
    bind(StreamService.class).to(StreamServiceImpl.class);
    bind(PushService.class).to(PushServiceImpl.class);
    bind(RouteProvider.UrlGenerator.class).to(RouteGoogleUrlGeneratorImpl.class);
    bind(Places.class).to(GooglePlacesImpl.class);
    bind(GooglePlacesImpl.UrlGenerator.class).to(PlacesGoogleUrlGeneratorImpl.class);
  }

  @Provides
  @Singleton
  OkHttpClient okHttpClient(Context context, Interceptor authorizator) {
    // newBuilder starts from a default client, so any setting not changed here keeps OkHttp's
    // default.
    return new OkHttpClient().newBuilder()
        .cache(new Cache(context.getCacheDir(), 10 * 1024 * 1024))
        .connectTimeout(CONNECTION_TIMEOUT, TimeUnit.SECONDS)
        .readTimeout(READ_TIMEOUT, TimeUnit.SECONDS)
        .writeTimeout(WRITE_TIMEOUT, TimeUnit.SECONDS)
        .build();
  }
}
