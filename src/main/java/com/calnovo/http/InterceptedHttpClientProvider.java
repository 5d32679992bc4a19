/*
 * Hands out one injected OkHttpClient as a Guice singleton, so every HttpClientWrapper call
 * derives its per-request client from the same instance.
 */
package com.calnovo.http;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import lombok.Data;
import okhttp3.OkHttpClient;

@Singleton
@Data
public final class InterceptedHttpClientProvider implements HttpClientProvider {

	private final OkHttpClient httpClient;

	@Inject
	public InterceptedHttpClientProvider(OkHttpClient httpClient) {
		this.httpClient = httpClient;
	}

	@Override
	public OkHttpClient getClient() {
		return httpClient;
	}
}
