/*
 * Builds and holds the Retrofit clients behind Api. init creates one lenient Gson with custom
 * deserializers, two OkHttp clients and two Retrofit instances: the main one at
 * ApiConstants.API_URL sends the login token, the trends one sends Basic credentials. Both run
 * calls on the io scheduler. init reassigns every API field, so reinit replaces all clients at
 * once; orders, companies and corporate APIs are wrapper classes instead of direct Retrofit
 * proxies.
 */
package com.calnovo.customer.api2;

import android.support.annotation.NonNull;
import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.calnovo.api.ApiConstants;
import com.calnovo.customer.LoginPreferences;
import com.calnovo.customer.analytics.trends.TrendsManager;
import com.calnovo.customer.api.OrderManager;
import com.calnovo.customer.api2.internal.serializers.AutobusListDeserializer;
import com.calnovo.customer.api2.internal.serializers.CompanyDetailsDeserializer;
import com.calnovo.customer.api2.internal.serializers.CountriesDeserializer;
import com.calnovo.customer.api2.internal.serializers.PickupsDestinationsDeserializer;
import com.calnovo.customer.api2.internal.serializers.ProfileDeserializer;
import com.calnovo.customer.api2.internal.serializers.RouteDeserializer;
import com.calnovo.customer.api2.internal.serializers.RouteInfoDeserializer;
import com.calnovo.customer.models.AutobusList;
import com.calnovo.customer.models.CompanyDetailsResponse;
import com.calnovo.customer.models.Countries;
import com.calnovo.customer.models.PickupsList;
import com.calnovo.customer.models.SelectStopsContent;
import com.calnovo.entity.Profile;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import rx.schedulers.Schedulers;

@Singleton
public class ApiImpl implements Api {

    /**
     * Header name written by both interceptors.
     */
    private static final String TOKEN_HEADER = "Authorization";

    private CustomerApi customerApi;
    private WalletApi walletApi;
    private SubscriptionApi subscriptionApi;
    private TradeAreasApi tradeAreasApi;
    private StopPointApi stopPointApi;
    private RouteGroupApi routeGroupApi;
    private ReferrerApi referrerApi;
    private CabTripsApi cabTripsApi;
    private OrdersApi ordersApi;
    private DeltaTransitDataApi mDeltaTransitDataApi;
    private OrdersApiNew ordersApiNew;
    private CompaniesApi companiesApi;
    private CorporateApi corporateApi;
    private FaqsApi faqsApi;
    private TrendsApi trendsApi;

    @Inject
    public ApiImpl(LoginPreferences loginPreferences, OrderManager orderManager, OkHttpClient okHttpClient) {
        // Construction and reinit share init, so both produce the same state.
        init(loginPreferences, orderManager);
    }

    public void init(LoginPreferences loginPreferences, OrderManager orderManager) {
        // Lenient parsing accepts loosely formed JSON; the Route list adapter is keyed by the full
        // generic type from TypeToken, so it applies only where that exact List type is
        // deserialized.
        Gson gson = new GsonBuilder()
                .setLenient()
                .registerTypeAdapter(Countries.class, new CountriesDeserializer())
                .registerTypeAdapter(AutobusList.class, new AutobusListDeserializer())
                .registerTypeAdapter(PickupsList.class, new PickupsDestinationsDeserializer())
                .registerTypeAdapter(Profile.class, new ProfileDeserializer())
                .registerTypeAdapter(CompanyDetailsResponse.class, new CompanyDetailsDeserializer())
                .registerTypeAdapter(new TypeToken<List<SelectStopsContent.Route>>() {
                }.getType(), new RouteDeserializer())
                .registerTypeAdapter(CompanyDetailsResponse.Response.RouteInfo.class, new RouteInfoDeserializer())
                .create();

        // Created at its default level, which logs nothing until a level is set; both clients
        // share it.
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();

        // The token interceptor runs before the logger because application interceptors run in the
        // order added, so the logger sees the added headers.
        OkHttpClient httpClient = new OkHttpClient()
                .newBuilder()
                .connectTimeout(40, TimeUnit.SECONDS)
                .readTimeout(40, TimeUnit.SECONDS)
                .addInterceptor(new TokenRequestInterceptor(loginPreferences))
                .addInterceptor(loggingInterceptor)
                .retryOnConnectionFailure(true)
                .build();

        // Only inject basic authentication for trends api
        OkHttpClient trendsApiHttpClient = new OkHttpClient()
                .newBuilder()
                .connectTimeout(40, TimeUnit.SECONDS)
                .readTimeout(40, TimeUnit.SECONDS)
                .addInterceptor(new TokenTrendsRequestInterceptor())
                .addInterceptor(loggingInterceptor)
                .retryOnConnectionFailure(true)
                .build();

        // Calls are subscribed on the io scheduler, so callers must switch threads themselves
        // before touching views.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(ApiConstants.API_URL)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .addCallAdapterFactory(RxJavaCallAdapterFactory.createWithScheduler(Schedulers.io()))
                .client(httpClient)
                .build();

        // Retrofit instance for trends api (different base url)
        Retrofit trendsApiRetrofit = new Retrofit.Builder()
                .baseUrl(TrendsManager.TREND_API_URL)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .addCallAdapterFactory(RxJavaCallAdapterFactory.createWithScheduler(Schedulers.io()))
                .client(trendsApiHttpClient)
                .build();

        customerApi = retrofit.create(CustomerApi.class);
        walletApi = retrofit.create(WalletApi.class);
        tradeAreasApi = retrofit.create(TradeAreasApi.class);
        stopPointApi = retrofit.create(StopPointApi.class);
        routeGroupApi = retrofit.create(RouteGroupApi.class);
        referrerApi = retrofit.create(ReferrerApi.class);
        cabTripsApi = retrofit.create(CabTripsApi.class);
        // Wraps the given OrderManager instead of Retrofit, so passing a new OrderManager to
        // reinit is what changes its behaviour.
        ordersApi = new OrdersApiImpl(orderManager);
        subscriptionApi = retrofit.create(SubscriptionApi.class);
        mDeltaTransitDataApi = retrofit.create(DeltaTransitDataApi.class);
        ordersApiNew = retrofit.create(OrdersApiNew.class);
        // These wrappers create their own proxies from the same Retrofit instance and add error
        // mapping on top.
        companiesApi = new CompaniesApiImpl(retrofit);
        corporateApi = new CorporateApiImpl(retrofit);
        faqsApi = retrofit.create(FaqsApi.class);
        // The only API built on the trends Retrofit instance and its Basic-auth client.
        trendsApi = trendsApiRetrofit.create(TrendsApi.class);
    }

    @Override
    public void reinit(LoginPreferences loginPreferences, OrderManager orderManager) {
        // Every field is replaced; references handed out earlier keep the old clients and old
        // LoginPreferences.
        init(loginPreferences, orderManager);
    }

    @NonNull
    @Override
    public WalletApi getWalletApi() {
        return walletApi;
    }

    @NonNull
    @Override
    public SubscriptionApi getSubscriptionApi() {
        return subscriptionApi;
    }

    @NonNull
    @Override
    public CustomerApi getCustomerApi() {
        return customerApi;
    }

    @NonNull
    @Override
    public TradeAreasApi getTradeAreasApi() {
        return tradeAreasApi;
    }

    @NonNull
    @Override
    public StopPointApi getStopPointApi() {
        return stopPointApi;
    }

    @NonNull
    @Override
    public RouteGroupApi getRouteGroupApi() {
        return routeGroupApi;
    }

    @NonNull
    @Override
    public ReferrerApi getReferrerApi() {
        return referrerApi;
    }

    @NonNull
    @Override
    public CabTripsApi getCabTrips() {
        return cabTripsApi;
    }

    @NonNull
    @Override
    public OrdersApi getOrdersApi() {
        return ordersApi;
    }

    @NonNull
    @Override
    public DeltaTransitDataApi getDeltaTransitDataApi() {
        return mDeltaTransitDataApi;
    }

    @NonNull
    @Override
    public OrdersApiNew getOrdersApiNew() {
        return ordersApiNew;
    }

    @NonNull
    @Override
    public CompaniesApi getCompaniesApi() {
        return companiesApi;
    }

    @NonNull
    @Override
    public CorporateApi getCorporateApi() {
        return corporateApi;
    }

    @NonNull
    @Override
    public FaqsApi getFaqsApi() {
        return faqsApi;
    }

    @NonNull
    @Override
    public TrendsApi getTrendsApi() {
        return trendsApi;
    }


    /**
     * This interceptor takes token from {@link LoginPreferences} and sets it to
     * header of the request.
     */
    private static class TokenRequestInterceptor implements Interceptor {
        /**
         * Read on each request, so a token stored after init is still picked up.
         */
        private final LoginPreferences loginPreferences;

        public TokenRequestInterceptor(LoginPreferences loginPreferences) {
            this.loginPreferences = loginPreferences;
        }

        @Override
        public Response intercept(Chain chain) throws IOException {
            Request original = chain.request();
            Response response;
            // Request customization: add request headers
            if (loginPreferences.getSsoToken() != null) {
                Log.i(" retr ", " Apilmpl sso token set");
                // Content-Type is added only together with the token.
                Request.Builder requestBuilder = original.newBuilder()
                        .header(TOKEN_HEADER, loginPreferences.getSsoToken())
                        .header("Content-Type", "application/json");
                Request request = requestBuilder.build();
                response = chain.proceed(request);
            } else {
                // Without a token the request goes out unchanged, with no Authorization or
                // Content-Type header added.
                response = chain.proceed(original);
            }
            return response;
        }
    }

    /**
     * This interceptor sets "Authorization" header with "Basic" authentication
     * information defined in {@link TrendsManager}
     * and "Content-Type" header with "application/json"
     * value for Trends API.
     */
    private static class TokenTrendsRequestInterceptor implements Interceptor {
        @Override
        public Response intercept(Chain chain) throws IOException {
            // Basic authentication
            String credentials = TrendsManager.TREND_API_USER + ":" + TrendsManager.TREND_API_PASS;
            // Credentials are encoded on every request; NO_WRAP keeps the Base64 value on one
            // line, which a header requires, and getBytes uses the platform default charset.
            final String basic = "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);

            Request original = chain.request();
            // Request customization: add request headers
            Request.Builder requestBuilder = original.newBuilder()
                    .header(TOKEN_HEADER, basic)
                    .header("Content-Type", "application/json");
            Request request = requestBuilder.build();
            // Authorization and Content-Type are set with header, which replaces any values
            // already on the request.
            return chain.proceed(request);
        }
    }
}
