// Stand-in for the WebEngage SDK response cache com.webengage.sdk.android.utils.a.b (the SDK is not
// served here): keeps the last 200 response of each cache key (status, headers, body) in memory.
package com.webengage.sdk.android.utils.a;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class b {

    private static b a_1;

    private final Map<String, g> d_1 = new HashMap<String, g>();
    private final Map<String, byte[]> e_1 = new HashMap<String, byte[]>();

    private b() {
    }

    public static synchronized b a(Context context) {
        if (a_1 == null) {
            a_1 = new b();
        }
        return a_1;
    }

    /**
     * The cached response for the key, with a fresh stream over its body; a response with i()
     * false and no headers when nothing is cached.
     */
    public synchronized g a(String key) {
        g cached = d_1.get(key);
        if (cached == null) {
            return new g.a().b(key).a(false).a(new HashMap<String, List<String>>()).a();
        }
        return cached.o().a(new ByteArrayInputStream(e_1.get(key))).a();
    }

    /** Reads the response body, caches it under the response's key and returns it. */
    public synchronized byte[] a(g response) {
        byte[] body;
        try {
            body = read(response.f());
        } catch (IOException e) {
            return new byte[0];
        }
        d_1.put(response.e(), response.o().a((InputStream) null).a());
        e_1.put(response.e(), body);
        return body;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            in.close();
        }
        return out.toByteArray();
    }
}
