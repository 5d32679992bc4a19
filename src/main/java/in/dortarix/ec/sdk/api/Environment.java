package in.dortarix.ec.sdk.api;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.net.MalformedURLException;
import java.net.URL;

@Keep
public class Environment {

    public static final String PRODUCTION = "https://api.dortarix.in";
    public static final String SANDBOX = "https://sandbox.dortarix.in";
    public static final String LOCAL = "http://localhost:8080";

    /**
     * Process-wide mutable state. It stays LOCAL until configure is called.
     */
    public static String ENVIRONMENT = LOCAL;

    public static String MERCHANT_ID = "your-test-merchant-id";

    /** @see NetUtils#NetUtils(int, int) */
    public static int netUtilsConnectTimeout;
    /**
     * Both timeouts stay 0 until configure runs, so a NetUtils built earlier receives 0.
     */
    public static int netUtilsReadTimeout;

    /**
     * SOURCE retention makes this a lint-only check. At runtime any string is accepted.
     */
    @Retention(RetentionPolicy.SOURCE)
    @StringDef({Environment.PRODUCTION, Environment.SANDBOX, Environment.LOCAL})
    public @interface Env {}

    public static void configure(@Env String environment,
                                 @NonNull String merchantId) {
        Environment.MERCHANT_ID = merchantId;
        Environment.ENVIRONMENT = environment;

        // Default connect and read timeouts of 15 and 30 seconds, respectively
        netUtilsConnectTimeout = 15 * 1000;
        // 15000 ms and 30000 ms. Calling this overload again resets any custom timeouts.
        netUtilsReadTimeout = 30 * 1000;
    }

    /**
     * Configures the server environment and the merchant
     * ID to be used.
     * @param environment The deployment environment of the SDK
     * @param merchantId The merchant id to be used throughout the SDK
     * @param readTimeout The read timeout to be enforced on HTTP operations
     * @param connectTimeout The connect timeout to be enforced on HTTP operations
     * @see URLConnection#setReadTimeout(int)
     * @see URLConnection#setConnectTimeout(int)
     */
    public static void configure(@Env String environment,
                                 @NonNull String merchantId,
                                 int readTimeout, int connectTimeout) {
        // Sets the defaults first, then overrides them. Note the argument order: read timeout
        // before connect timeout.
        configure(environment, merchantId);

        netUtilsReadTimeout = readTimeout;
        netUtilsConnectTimeout = connectTimeout;
    }

    /**
     * Combines the currently configured environment url
     * with a relative path to create a new URL
     * @param relativePath The relative path to include in the url
     * @return An absolute URL from the given relative path
     * @throws MalformedURLException
     */
    public static URL getUrl(@NonNull String relativePath)
            throws MalformedURLException {
        // An empty relativePath throws StringIndexOutOfBoundsException here.
        if (relativePath.charAt(0) != '/') {
            relativePath = "/" + relativePath;
        }

        return new URL(ENVIRONMENT + relativePath);
    }

    public static String getUrlString() {
        return ENVIRONMENT;
    }

}
