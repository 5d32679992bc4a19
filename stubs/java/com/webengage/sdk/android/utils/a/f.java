// Stand-in for the WebEngage SDK request class com.webengage.sdk.android.utils.a.f (the SDK is not
// served here): url, method, headers, body, the caller's tag and data, and the cache policy.
package com.webengage.sdk.android.utils.a;

import java.util.HashMap;
import java.util.Map;

public class f {

    /** Cache policy: answer from the network only and cache nothing. */
    public static final int NO_CACHE = 3;
    /** Cache policy: revalidate a cached copy with its ETag / Last-Modified. */
    public static final int REVALIDATE = 1;

    private final String a_1;
    private final e b_1;
    private final Map<String, String> c_1;
    private final Object d_1;
    private final String e_1;
    private final Object f_1;
    private final int g_1;

    private f(a builder) {
        a_1 = builder.a_2;
        b_1 = builder.b_2;
        c_1 = builder.c_2;
        d_1 = builder.d_2;
        e_1 = builder.e_2;
        f_1 = builder.f_2;
        g_1 = builder.g_2;
    }

    public String a() {
        return a_1;
    }

    public e b() {
        return b_1;
    }

    public Map<String, String> c() {
        return c_1;
    }

    public Object d() {
        return d_1;
    }

    /** The caller's tag, copied onto the response. */
    public String e() {
        return e_1;
    }

    /** The caller's data, copied onto the response. */
    public Object f() {
        return f_1;
    }

    public int g() {
        return g_1;
    }

    /** A builder holding this request's values, with a copy of its headers. */
    public a h() {
        return new a(a_1, b_1).a(c_1 == null ? null : new HashMap<String, String>(c_1))
                .b(d_1).a(g_1).a(e_1, f_1);
    }

    public static class a {
        private final String a_2;
        private final e b_2;
        private Map<String, String> c_2;
        private Object d_2;
        private String e_2;
        private Object f_2;
        private int g_2 = REVALIDATE;

        public a(String url, e method) {
            a_2 = url;
            b_2 = method;
        }

        public a a(Map<String, String> headers) {
            c_2 = headers;
            return this;
        }

        /** The body: a Map is sent as JSON, anything else as its toString(). */
        public a b(Object body) {
            d_2 = body;
            return this;
        }

        public a a(int cachePolicy) {
            g_2 = cachePolicy;
            return this;
        }

        public a a(String tag, Object data) {
            e_2 = tag;
            f_2 = data;
            return this;
        }

        public f a() {
            return new f(this);
        }
    }
}
