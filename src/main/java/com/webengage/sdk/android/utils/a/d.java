/*
 * Performs HTTP requests with conditional revalidation against a cached entry keyed by the request
 * URL. c() reads the cached ETag or Last-Modified value, adds If-None-Match or If-Modified-Since
 * to the request headers and calls h(); d() calls h() directly. h() does the exchange with
 * HttpURLConnection, with optional gzip in both directions, and passes a 200 answer through each
 * element of c before time-stamping it. e_2 is loaded lazily by c() and a(g) but reloaded on every
 * a() call.
 */
package com.webengage.sdk.android.utils.a;

import android.content.Context;
import android.net.TrafficStats;
import android.os.Build;

import com.webengage.sdk.android.utils.WebEngageConstant;
import com.webengage.sdk.android.utils.k;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class d extends com.webengage.sdk.android.utils.a.a {


    /**
     * Key for the cached entry. a(String) returns the URL unchanged, so requests with the same URL
     * share one entry.
     */
    String d_2 = null;
    /**
     * Cached entry for d_2; it stays null until c(), a() or a(g) loads it.
     */
    g e_2 = null;
    private Context f = null;


    d(Context context, f request) {
        super(context, request);
        d_2 = a(request.a());
        f = context;
    }


    // The cache key is the raw URL
    private String a(String key) {
        return key;
    }

    private enum a {
        MAX_AGE,
        LAST_MODIFIED,
        ETAG,
        EXPIRES,
        CACHE_CONTROL

    }

    /**
     * Reads only the first value of each header and looks it up by lowercase name, matching how
     * h() stores response headers. For MAX_AGE, "max-age=3600, public" gives start 8 and end 12
     * and returns "3600"; with no comma, the value runs to the end of the string.
     */
    private String a(Map<String, List<String>> headers, a header) {
        switch (header) {
            case MAX_AGE:
                if (headers.get("cache-control") != null) {
                    String maxAge = headers.get("cache-control").get(0);
                    // Determine the maxAge value
                    if (maxAge.contains("max-age")) {
                        int end = maxAge.indexOf(",");
                        return maxAge.substring(maxAge.indexOf("max-age") + "max-age".length() + 1, end == -1 ? maxAge.length() : end);
                    }
                }
                return null;
            case LAST_MODIFIED:
                if (headers.get("last-modified") != null) {
                    return headers.get("last-modified").get(0);
                }
                return null;
            case ETAG:
                if (headers.get("etag") != null) {
                    return headers.get("etag").get(0);
                }
                return null;
            case EXPIRES:
                if (headers.get("expires") != null) {
                    return headers.get("expires").get(0);
                }
                return null;
            case CACHE_CONTROL:
                if (headers.get("cache-control") != null) {
                    return headers.get("cache-control").get(0);
                }
                return null;
            default:
                return null;
        }
    }


    /**
     * Closing the writer flushes and closes the wrapped stream, which for a GZIPOutputStream also
     * writes the gzip trailer.
     */
    private void a(Writer writer, Object bodyObject) throws IOException {
        String body;
        if (bodyObject instanceof Map) {
            body = k.a((Map) bodyObject);
        } else {
            body = bodyObject.toString();
        }
        writer.write(body);
        writer.close();
    }


    private g h() {
        g.a responseBuilder = new g.a();
        //Set request head data
        responseBuilder.a(b_3.e());
        responseBuilder.c(b_3.f());
        // setThreadStatsTag needs API level 14; it tags this thread's socket traffic in the
        // platform's network statistics.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            TrafficStats.setThreadStatsTag(WebEngageConstant.a_3);
        }
        responseBuilder.b(d_2);
        HttpURLConnection connection = null;
        try {
            //Update request
            URL url = new URL(b_3.a());
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod(b_3.b().toString());
            connection.setConnectTimeout(60 * 1000); // 60 seconds
            connection.setReadTimeout(20 * 1000); // 20 seconds
            if (b_3.c() != null) {
                for (Map.Entry<String, String> header : b_3.c().entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
                // Gzip is advertised only when the request carries a header map; without one, no
                // request headers are set at all.
                connection.setRequestProperty("Accept-Encoding", "gzip");
            }
            // Only non-GET methods enable output, and method names are compared
            // case-insensitively.
            if(!e.GET.toString().equalsIgnoreCase(b_3.b().toString())) {
                connection.setDoOutput(true);
            }
            connection.setDoInput(true);
            Object body = b_3.d();
            if(body != null) {
                OutputStream out = null;
                // The body is gzip-compressed only when the request's own headers already ask for
                // Content-Encoding gzip.
                if (b_3.c() != null && b_3.c().containsKey("Content-Encoding")
                        && ("gzip".equalsIgnoreCase(b_3.c().get("Content-Encoding")))) {
                    connection.setRequestProperty("Content-Encoding", "gzip");
                    out = connection.getOutputStream();
                    GZIPOutputStream gzipOutputStream = new GZIPOutputStream(out);
                    a(new OutputStreamWriter(gzipOutputStream), body);
                    gzipOutputStream.close();
                } else {
                    out = connection.getOutputStream();
                    a(new OutputStreamWriter(out), body);
                }
                out.close();
            }
            //Process response
            responseBuilder.b(connection.getResponseCode());
            if (connection.getResponseCode() == 304 && e.GET.equals(b_3.b())) {
                responseBuilder.a(false);
            }
            Map<String, List<String>> responseHeaders = new HashMap<String, List<String>>();
            Map<String, List<String>> headerFields = connection.getHeaderFields();
            if (headerFields != null) {
                for (Map.Entry<String, List<String>> headerField : headerFields.entrySet()) {
                    List<String> headerFeeldValue = new ArrayList<String>();
                    headerFeeldValue.addAll(headerField.getValue());
                    // HttpURLConnection reports the status line under a null key, so that entry is
                    // skipped. Keys are lowercased so that a(Map, a) can find them.
                    if (headerField.getKey() != null) {
                        responseHeaders.put(headerField.getKey().toLowerCase(), headerFeeldValue);
                    }
                }
            }
            responseBuilder.a(responseHeaders);
            g response = responseBuilder.a();
            // Only a 200 answer gets its body read, intercepted and time-stamped; any other status
            // below 400 returns with status and headers only.
            if (response.d() == HttpURLConnection.HTTP_OK) {
                InputStream responseStream = null;
                if(k.a(connection)) {
                    responseStream = new GZIPInputStream(connection.getInputStream());
                } else {
                    responseStream = connection.getInputStream();
                }
                response = response.o().a(responseStream).a();
                // Interceptors run in iteration order under a lock on c, and each one receives the
                // previous one's result.
                synchronized (c) {
                    for(c interceptor : c) {
                        response = interceptor.a(response, f);
                    }
                }
                response = response.o().a(System.currentTimeMillis()).a();
                // When this condition holds, the stream is read fully through b(g) and replaced by
                // an in-memory stream over the returned bytes.
                if(b_3.g() != 3 && response.i()) {
                    byte[] responseBytes = b(response);
                    return response.o().a(new ByteArrayInputStream(responseBytes)).a();
                }
            } else if (response.d() >= 400) {
                    // getErrorStream may be null or may throw; any exception here is ignored so
                    // the status and headers are still returned.
                    try {
                        response = response.o().b(connection.getErrorStream()).a();
                    } catch (Exception e) {
                    }
            }
            return response;
        } catch (Exception e) {
            // Failures are handed to the builder and returned as a result rather than thrown, so
            // callers get a value even on a timeout or connection error.
            responseBuilder.a(e);
            return responseBuilder.a();
        }
    }

    /**
     * Loads the cached entry if needed and, for a non-null response, stores in e_2 a copy rebuilt
     * with that response's d() value. The request's e() and f() values are applied only to the
     * returned copy, not to e_2.
     */
    @Override
    protected g a(g response) {
        if(e_2 == null) {
            e_2 = b.a(f).a(d_2);
        }
        if(response != null) {
            e_2 = e_2.o().b(response.d()).a();
        }
        return e_2.o()
                .a(b_3.e()).c(b_3.f())
                .a();
    }

    /**
     * Reloads the cached entry on every call, replacing e_2, and returns its i() value.
     */
    @Override
    protected boolean a() {
        e_2 = b.a(f).a(d_2);
        return e_2.i();
    }

    @Override
    protected boolean b() {
        return false;
    }

    @Override
    protected byte[] b(g response) {
        return  b.a(f).a(response);
    }

    /**
     * If-None-Match is preferred when both validators exist, and with neither the request is sent
     * unchanged. A non-null header map from the request is modified in place, then b_3 is rebuilt
     * with it, so later uses of b_3 carry the conditional header.
     */
    @Override
    protected g c() {
        if(e_2 == null) {
            e_2 = b.a(f).a(d_2);
        }
        String etag = a(e_2.b(), a.ETAG);
        String lastModified = a(e_2.b(), a.LAST_MODIFIED);
        if(etag == null && lastModified == null) {
            return h();
        }

        Map<String, String> requestHeaders = b_3.c();
        if(requestHeaders == null)
            requestHeaders = new HashMap<String, String>();
        if(etag != null) {
            requestHeaders.put("If-None-Match", etag);
        } else {
            requestHeaders.put("If-Modified-Since", lastModified);
        }
        b_3 = b_3.h()
                .a(requestHeaders)
                .a();
        return h();
    }

    @Override
    protected g d() {
        return h();
    }

    @Override
    g e() {
        return e_2;
    }
}
