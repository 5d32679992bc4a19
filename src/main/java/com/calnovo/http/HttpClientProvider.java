/*
 * Supplies the OkHttpClient from which HttpClientWrapper builds a new client for each request.
 */
package com.calnovo.http;

import okhttp3.OkHttpClient;

public interface HttpClientProvider {
    OkHttpClient getClient();
}
