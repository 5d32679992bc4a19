// Stand-in for the WebEngage SDK response class com.webengage.sdk.android.utils.a.g (the SDK is not
// served here): status, lower-cased headers, body or error stream, the request's tag and data, the
// cache key, the time it was received and the exception of a failed request.
package com.webengage.sdk.android.utils.a;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

public class g {

    private final String a_1;
    private final Object c_1;
    private final String e_1;
    private final int d_1;
    private final boolean i_1;
    private final Map<String, List<String>> b_1;
    private final InputStream f_1;
    private final InputStream g_1;
    private final long h_1;
    private final Exception j_1;

    private g(a builder) {
        a_1 = builder.a_2;
        c_1 = builder.c_2;
        e_1 = builder.e_2;
        d_1 = builder.d_2;
        i_1 = builder.i_2;
        b_1 = builder.b_2;
        f_1 = builder.f_2;
        g_1 = builder.g_2;
        h_1 = builder.h_2;
        j_1 = builder.j_2;
    }

    /** The request's tag. */
    public String a() {
        return a_1;
    }

    /** Response headers, keys lower-cased. */
    public Map<String, List<String>> b() {
        return b_1;
    }

    /** The request's data. */
    public Object c() {
        return c_1;
    }

    /** HTTP status code (0 when the request failed). */
    public int d() {
        return d_1;
    }

    /** The cache key (the URL). */
    public String e() {
        return e_1;
    }

    /** The body of a 200 response. */
    public InputStream f() {
        return f_1;
    }

    /** The error body of a 4xx/5xx response. */
    public InputStream g() {
        return g_1;
    }

    /** When the response was received, in ms. */
    public long h() {
        return h_1;
    }

    /** False for a 304 and for a cache miss: there is no new body. */
    public boolean i() {
        return i_1;
    }

    /** The exception of a failed request, else null. */
    public Exception j() {
        return j_1;
    }

    /** A builder holding this response's values. */
    public a o() {
        a builder = new a();
        builder.a_2 = a_1;
        builder.c_2 = c_1;
        builder.e_2 = e_1;
        builder.d_2 = d_1;
        builder.i_2 = i_1;
        builder.b_2 = b_1;
        builder.f_2 = f_1;
        builder.g_2 = g_1;
        builder.h_2 = h_1;
        builder.j_2 = j_1;
        return builder;
    }

    public static class a {
        private String a_2;
        private Object c_2;
        private String e_2;
        private int d_2;
        private boolean i_2 = true;
        private Map<String, List<String>> b_2;
        private InputStream f_2;
        private InputStream g_2;
        private long h_2;
        private Exception j_2;

        public a a(String tag) {
            a_2 = tag;
            return this;
        }

        public a c(Object data) {
            c_2 = data;
            return this;
        }

        public a b(String cacheKey) {
            e_2 = cacheKey;
            return this;
        }

        public a b(int statusCode) {
            d_2 = statusCode;
            return this;
        }

        public a a(boolean modified) {
            i_2 = modified;
            return this;
        }

        public a a(Map<String, List<String>> headers) {
            b_2 = headers;
            return this;
        }

        public a a(InputStream body) {
            f_2 = body;
            return this;
        }

        public a b(InputStream errorBody) {
            g_2 = errorBody;
            return this;
        }

        public a a(long receivedAt) {
            h_2 = receivedAt;
            return this;
        }

        public a a(Exception exception) {
            j_2 = exception;
            return this;
        }

        public g a() {
            return new g(this);
        }
    }
}
