package in.dortarix.ec.sdk.api;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.CheckResult;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.Size;
import android.support.annotation.VisibleForTesting;
import android.support.annotation.WorkerThread;
import android.support.v4.util.ArrayMap;

import in.dortarix.ec.sdk.api.core.AbstractPayment;
import in.dortarix.ec.sdk.api.core.CardPayment;
import in.dortarix.ec.sdk.api.core.SavedCardPayment;
import in.dortarix.ec.sdk.exceptions.DortarixMissingFieldException;
import in.dortarix.ec.sdk.netutils.DortarixHttpResponse;
import in.dortarix.ec.sdk.netutils.NetUtils;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.EventListener;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wrapper for instantiating and using ExpressCheckoutService
 */
public class ExpressCheckoutService {

    /**
     * SharedPreferences keys for the cached config JSON and the time of its last sync.
     */
    private static final String EC_CONFIG = "ec-config-sync";
    private static final String EC_CONFIG_LAST_SYNC = "ec-config-sync-sync";
    private static final String EC_CARDS = "ec-stored-cards-sync";
    private static final String EC_CARDS_LAST_SYNC = "ec-stored-cards-sync-sync";

    private SharedPreferences prefs;
    private boolean updateConfigs;

    private NetUtils netUtils;

    public interface ApiResponseHandler extends EventListener {
        void onResponseReceived(DortarixHttpResponse response);
        void onError(Exception ex);
    }

    /**
     * Timeouts are read from Environment once, here. Calling configure later does not affect this
     * instance; use the setters instead.
     */
    public ExpressCheckoutService() {
        netUtils = new NetUtils(Environment.netUtilsConnectTimeout,
                Environment.netUtilsReadTimeout);
    }

    /**
     * Supplying prefs enables the cached-config path in fetchConfigs.
     */
    public ExpressCheckoutService(@NonNull SharedPreferences prefs) {
        this();
        this.prefs = prefs;
    }

    public void setConnectTimeout(int timeout) {
        netUtils.setConnectionTimeout(timeout);
    }

    public void setReadTimeout(int timeout) {
        netUtils.setReadTimeout(timeout);
    }

    /**
     * The handler may be called synchronously on the caller's thread (cached path) or on a worker
     * thread (network path).
     */
    public void fetchConfigs(@NonNull ApiResponseHandler responseHandler,
                             @NonNull String orderId) {

        if (this.prefs != null) {
            long lastSync = prefs.getLong(EC_CONFIG_LAST_SYNC, 0);

            if (System.currentTimeMillis() - lastSync > 0) {
                String json = prefs.getString(EC_CONFIG, null);

                if (json != null) {
                    // Cached JSON is delivered as a synthetic 304 with null headers, and no
                    // request is made.
                    responseHandler.onResponseReceived(
                            new DortarixHttpResponse(304, json, null));
                    return;
                }
            } else {
                updateConfigs = true;
            }
        }

        GetMerchantPaymentMethodsTask task = new GetMerchantPaymentMethodsTask(
                orderId, netUtils, responseHandler
        );

        // Runs on the thread pool, not the serial default executor, so this task does not queue
        // behind other AsyncTasks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }

    }

    public void initializeTransaction(@NonNull AbstractPayment payment,
                                      @NonNull TxnInitListener listener) {

        StartPaymentTask task = new StartPaymentTask(payment, listener, netUtils);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }

    }

    /**
     * Fetch configs from config API. Can't be run on main thread
     * @param orderId Some valid order id
     * @param netUtils Network utility class
     * @return Configs
     * @throws URISyntaxException
     * @throws JSONException
     * @throws IOException
     */
    @VisibleForTesting
    @WorkerThread
    public static DortarixHttpResponse fetchConfigsFromAPI(@NonNull String orderId,
                                                         @NonNull NetUtils netUtils)
            throws URISyntaxException, JSONException, IOException {

        // For merchant "m1" and order "o1" this posts to "/merchants/m1/orders/o1/paymentmethods".
        // Neither value is URL-encoded.
        return netUtils.postUrl(Environment.getUrl(
                String.format("/merchants/%s/orders/%s/paymentmethods",
                        Environment.MERCHANT_ID, orderId)));
    }

    @WorkerThread
    public static DortarixHttpResponse checkCardBins(@NonNull @Size(6) String bin,
                                                   @NonNull String paymentOption,
                                                   @NonNull NetUtils netUtils)
            throws IOException, URISyntaxException {

        // bin is concatenated into the path without escaping.
        return netUtils.postUrl(Environment.getUrl(
                "/cardbins/" + bin + "?merchant_id=" + Environment.MERCHANT_ID + "&options.check_atm_pin_auth_support=true"));
    }

    @WorkerThread
    public static DortarixHttpResponse tokenize(@NonNull CardPayment payment,
                                              @NonNull NetUtils netUtils)
            throws URISyntaxException, JSONException, IOException {

        // Only these keys are sent, and only those with non-null values. Missing card fields are
        // silently omitted rather than rejected.
        String[] keys = new String[] {
                "card_number", "card_security_code", "card_exp_month",
                "card_exp_year", "save_to_locker"
        };

        return doTokenize(keys, payment.getProperties(), netUtils);
    }

    @WorkerThread
    public static DortarixHttpResponse tokenize(@NonNull SavedCardPayment payment,
                                              @NonNull NetUtils netUtils)
            throws URISyntaxException, JSONException, IOException {

        Map<String, String> props = payment.getProperties();
        // Exposes the card token under the key that the tokenize request sends.
        props.put("stored_card_token", props.get("card_token"));

        String[] keys = new String[] {
                "stored_card_token", "card_security_code"
        };

        return doTokenize(keys, payment.getProperties(), netUtils);
    }

    @WorkerThread
    private static DortarixHttpResponse doTokenize(@Size(min = 1) String[] keys,
                                                 Map<String, String> props,
                                                 @NonNull NetUtils netUtils)
            throws URISyntaxException, JSONException, IOException {

        // Keys not in the list, or with null values, never reach the request.
        Map<String, String> params = new HashMap<>();

        for (String key : keys) {
            if (props.get(key) != null) {
                params.put(key, props.get(key));
            }
        }

        // Process common properties first
        params.put("merchant_id", Environment.MERCHANT_ID);

        // name_on_card is optional and sent only when present. merchant_id is always sent, taken
        // from Environment.
        if (props.get("name_on_card") != null) {
            params.put("name_on_card", props.get("name_on_card"));
        }

        return netUtils.postUrl(Environment.getUrl("/card/tokenize"), params);

    }

    /**
     * Wrapper around initTxn to fire asynchronous callbacks to
     * the TxnInitListener on activity
     * @param payment A class derived from AbstractPayment (It "should" never be null)
     */
    private static class StartPaymentTask extends AsyncTask<Void, Void, ExpressCheckoutResponse> {
        ArrayMap arrayMap;
        private AbstractPayment payment;
        private TxnInitListener callbacks;
        private NetUtils netUtils;

            public StartPaymentTask(@NonNull AbstractPayment payment,
                                @NonNull TxnInitListener callbacks,
                                @NonNull NetUtils netUtils) {
            this.payment = payment;
            this.callbacks = callbacks;
            this.netUtils = netUtils;
        }

        /**
         * All callbacks, including beforeInit, run on the worker thread. Listeners must post UI
         * updates themselves. The task result is always null.
         */
        @Override
        protected ExpressCheckoutResponse doInBackground(Void... params) {
            ExpressCheckoutResponse response = null;

            try {
                callbacks.beforeInit();
                response = initTxn(payment, netUtils);
                // Statuses other than 200 and 302 reach initError with a null exception and the
                // parsed response.
                if (!response.isSuccess) {
                    callbacks.initError(null, response);
                    return null;
                }
                callbacks.onTxnInitResponse(response);
            } catch (Exception ex) {
                // response is null if validation, the request or JSON parsing failed. If
                // onTxnInitResponse itself throws, initError is called after it with a non-null
                // response.
                callbacks.initError(ex, response);
            }
            return null;
        }
    }

    /**
     * Listener interface for asynchronous transaction init callbacks
     * Callback responses are handled by the calling activity
     */
    public interface TxnInitListener extends EventListener {
        /**
         * Dispatched just before the HTTP requests to the initTxn method is made.
         * Should "ideally" be fired on the UI thread, so it can be used to update FX
         */
        void beforeInit();

        /**
         * Dispatched in the case on any errors
         * @param ex Any exception that may have caused the error
         * @param response The normalized representation of the txn call (if available)
         */
        void initError(Exception ex, @Nullable ExpressCheckoutResponse response);

        /**
         * Dispatched when the initTxn method successfully returns. Even successful results
         * can return "errors" at the logic level, so further processing might be required
         * @param response The normalized representation of the txn call
         */
        void onTxnInitResponse(ExpressCheckoutResponse response);
    }

    /**
     * Fetches the merchant's payment gateway configurations asynchronously
     */
    private static class GetMerchantPaymentMethodsTask extends
            AsyncTask<Void, Void, DortarixHttpResponse> {

        private final ApiResponseHandler configRef;
        private final String orderId;
        private final NetUtils netUtils;

        public GetMerchantPaymentMethodsTask(@NonNull String orderId,
                                             @NonNull NetUtils netUtils,
                                             @NonNull ApiResponseHandler reference) {
            this.netUtils = netUtils;
            this.orderId = orderId;
            this.configRef = reference;
        }

        /**
         * The handler runs on the worker thread and receives every status code, not only 200. If
         * onResponseReceived throws, onError is called as well.
         */
        @Override
        protected DortarixHttpResponse doInBackground(Void... params) {
            DortarixHttpResponse response = null;
            try {
                response = fetchConfigsFromAPI(orderId, netUtils);
                configRef.onResponseReceived(response);
            } catch (Exception ex) {
                configRef.onError(ex);
                return null;
            }
            return response;
        }
    }

    /**
     * Begins an express checkout transaction with the specified parameters
     * WARNING: NETWORK OPERATION. MUST BE CALLED ONLY FROM A SERVICE AND NOT FROM
     * ANY THREAD THAT COULD POSSIBLY BE RUNNING THE UI THREAD
     *
     * @param payment An instance of AbstractPayment containing properties of the transaction
     * @param netUtils Network utility class
     * @return A structured ExpressCheckoutResponse containing the raw response
     * received from the server as well as a few slightly parsed headers and other variables
     * @throws DortarixMissingFieldException
     * @throws IOException
     * @throws URISyntaxException
     * @throws JSONException Since a valid JSON response is expected from the server
     */
    @CheckResult @VisibleForTesting @WorkerThread
    public static ExpressCheckoutResponse initTxn(@NonNull AbstractPayment payment,
                                                  @NonNull NetUtils netUtils)
            throws DortarixMissingFieldException, IOException, URISyntaxException, JSONException {

        // 1. Validate the payment objects
        payment.validate();

        // 2. Create a new HTTP request to the txns API
        URL url = Environment.getUrl("/txns");

        // 3. Make an HTTP request to the URL with the given parameters
        DortarixHttpResponse jhr = netUtils.postForm(url, payment.getProperties());

        // A 200 body that is not the expected JSON throws JSONException from the constructor.
        return new ExpressCheckoutResponse(jhr);
    }

    /**
     * Normalized representation of the response received from the txns API
     */
    public static class ExpressCheckoutResponse {
        public final DortarixHttpResponse response;
        /**
         * True only for 200 and 302.
         */
        public final Boolean isSuccess;
        public final String paymentUrl;
        public final Map<String, String> postParameters;

        public ExpressCheckoutResponse(DortarixHttpResponse response) throws JSONException {
            this.response = response;

            // A 200 response must contain payment.authentication.method and
            // payment.authentication.url; otherwise getJSONObject or getString throws
            // JSONException.
            if (response.responseCode == 200) {
                JSONObject root = new JSONObject(response.responsePayload);
                root = root.getJSONObject("payment");
                JSONObject authentication = root.getJSONObject("authentication");
                String method = authentication.getString("method");
                this.paymentUrl = authentication.getString("url");
                // POST yields an empty map, while GET or any other method yields null. A non-null
                // postParameters therefore means a POST redirect.
                if (method.equals("POST")) {
                    // The parameter map is left empty
                    this.postParameters = new ArrayMap<>();
                } else { // Method = GET
                    this.postParameters = null;
                }
                this.isSuccess = true;
            } else if (response.responseCode == 302) {
                // Redirect target is the first value of the Location header
                this.paymentUrl = response.headers.get("Location").get(0);
                this.postParameters = null;
                this.isSuccess = true;
            } else {
                // Every other status, including 304 and error codes, leaves all fields null except
                // response.
                this.paymentUrl = null;
                this.postParameters = null;
                this.isSuccess = false;
            }
        }

    }

}
