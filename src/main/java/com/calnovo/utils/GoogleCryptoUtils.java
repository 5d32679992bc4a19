package com.calnovo.utils;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Base64;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.HttpUrl;

/**
 * Google crypto utils.
 */
public final class GoogleCryptoUtils {

    private static final String TAG = "GoogleCryptoUtils";

    private GoogleCryptoUtils() {
    }

    /**
     * Adds the client parameter and then a signature computed over path and query. Returns null if
     * signing throws. Any change to the URL after signing, other than the appended signature,
     * invalidates it.
     */
    @Nullable
    public static HttpUrl getSignature(@NonNull final String clientId, @NonNull final String cryptoKey, @NonNull final HttpUrl url) {
        // Convert the key from 'web safe' base 64 to binary
        final String stringKey = cryptoKey.replace('-', '+').replace('_', '/');
        // Flag 0 is Base64.DEFAULT. Decoding runs outside the try, so a malformed key throws
        // IllegalArgumentException to the caller instead of returning null.
        final byte[] binaryKey = Base64.decode(stringKey, 0);

        // Add the client ID
        final HttpUrl urlChecked = url.newBuilder()
                .addQueryParameter("client", clientId)
                .build();

        try {
            // The signed query already includes the client parameter, so the signature also covers
            // clientId.
            final String signature = getSignature(urlChecked.url().getPath(), urlChecked.url().getQuery(), binaryKey);
            return urlChecked.newBuilder()
                    .addEncodedQueryParameter("signature", signature)
                    .build();
        } catch (final Exception e) {
            Log.e(TAG, e.getMessage(), e);
            return null;
        }
    }

    private static String getSignature(final String urlPath, final String urlQuery, final byte[] binaryKey) throws NoSuchAlgorithmException, InvalidKeyException, UnsupportedEncodingException, URISyntaxException {
        // Retrieve the proper URL components to sign
        final String resource = urlPath + "?" + urlQuery;

        // Get an HMAC-SHA1 signing key from the raw key bytes
        final SecretKeySpec signingKey = new SecretKeySpec(binaryKey, "HmacSHA1");

        {
            // Get an HMAC-SHA1 Mac instance and initialize it with the HMAC-SHA1 key
            final Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(signingKey);

            // compute the binary signature for the request
            final byte[] signature = mac.doFinal(resource.getBytes());

            // Base 64 encode the binary signature
            // Base 64 encoding on Android is not 'web safe', so we have to translate the resulting string
            final String signatureString = Base64.encodeToString(signature, Base64.NO_WRAP);
            // Mirrors the key decoding by mapping '+' to '-' and '/' to '_'.
            return signatureString.replace('+', '-').replace('/', '_');
        }
    }
}
