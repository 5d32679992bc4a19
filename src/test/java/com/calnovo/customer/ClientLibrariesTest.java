package com.calnovo.customer;

import android.content.Context;

import com.calnovo.api.ErrorCodeReturnedException;
import com.calnovo.api.ErrorCodeReturnedExceptionExtractor;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.webengage.sdk.android.utils.a.d;
import com.webengage.sdk.android.utils.a.e;
import com.webengage.sdk.android.utils.a.f;
import com.webengage.sdk.android.utils.a.g;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** Rules of the client libraries that no job test takes. */
@RunWith(RobolectricTestRunner.class)
public class ClientLibrariesTest {

    @Test
    public void aServerErrorKeepsItsErrorIdAndMessageOrOnlyTheStatus() {
        AppHost.backend();
        ErrorCodeReturnedExceptionExtractor extractor = new ErrorCodeReturnedExceptionExtractor();
        ErrorCodeReturnedException withId = extractor.parse(response(422, "{\"error_id\":1203,\"error_message\":\"Seat taken\"}"));
        assertEquals(422, withId.getHttpStatusCode());
        assertEquals(1203, withId.getErrorCode());
        assertEquals("Seat taken", withId.getServerMessage());

        ErrorCodeReturnedException plain = extractor.parse(response(500, "<html>Bad gateway</html>"));
        assertEquals(500, plain.getHttpStatusCode());
        assertEquals(ErrorCodeReturnedException.NO_ERROR_CODE, plain.getErrorCode());
        assertNull(plain.getServerMessage());
    }

    @Test
    public void aCachedResponseIsRevalidatedWithItsEtagOrLastModified() throws Exception {
        AppHost.backend();
        List<String> asked = new ArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/etag", ex -> answer(ex, asked, "If-None-Match", "ETag", "\"v7\""));
        server.createContext("/dated", ex -> answer(ex, asked, "If-Modified-Since", "Last-Modified", "Wed, 01 Jan 2031 08:00:00 GMT"));
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            assertEquals("fresh", body(fetch(base + "/etag")));
            assertEquals("fresh", body(fetch(base + "/etag")));
            assertEquals("fresh", body(fetch(base + "/dated")));
            assertEquals("fresh", body(fetch(base + "/dated")));
            assertEquals("[/etag -, /etag \"v7\", /dated -, /dated Wed, 01 Jan 2031 08:00:00 GMT]", asked.toString());
        } finally {
            server.stop(0);
        }
    }

    /** Answers 304 when the request carries the validator, else 200 with it; records what was asked. */
    private static void answer(HttpExchange ex, List<String> asked, String conditional, String validator, String value) {
        try {
            String sent = ex.getRequestHeaders().getFirst(conditional);
            asked.add(ex.getRequestURI().getPath() + " " + (sent == null ? "-" : sent));
            ex.getResponseHeaders().set(validator, value);
            if (value.equals(sent)) {
                ex.sendResponseHeaders(304, -1);
            } else {
                byte[] fresh = "fresh".getBytes(StandardCharsets.UTF_8);
                ex.sendResponseHeaders(200, fresh.length);
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(fresh);
                }
            }
            ex.close();
        } catch (Exception failure) {
            throw new IllegalStateException(failure);
        }
    }

    /** One cached GET as the WebEngage SDK runs it. */
    private static g fetch(String url) throws Exception {
        Constructor<d> request = d.class.getDeclaredConstructor(Context.class, f.class);
        request.setAccessible(true);
        return request.newInstance(RuntimeEnvironment.getApplication(), new f.a(url, e.GET).a(f.REVALIDATE).a()).f();
    }

    private static String body(g response) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = response.f()) {
            byte[] buffer = new byte[256];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        return out.toString("UTF-8");
    }

    private static Response response(int code, String body) {
        return new Response.Builder().request(new Request.Builder().url("http://127.0.0.1/orders").build())
                .protocol(Protocol.HTTP_1_1).code(code).message("error")
                .body(ResponseBody.create(MediaType.parse("application/json"), body)).build();
    }
}
