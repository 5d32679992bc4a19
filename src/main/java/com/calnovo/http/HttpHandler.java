/*
 * Builds requests for the app's web service and sends each one through the injected
 * HttpClientWrapper, which sets the Authorization header and throws for codes below 200 or for
 * 401. GETs gain a language query parameter. PUT and the JSON POSTs send UTF-8 JSON text, one POST
 * sends gzip bytes, one sends form fields, and getImage decodes a Bitmap. Most methods return the
 * body as a string whatever the status, while executePut and executePostToUploadGzip act only on
 * code 200. Both context and httpClientWrapper are injected and must be set before any call.
 */
package com.calnovo.http;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import com.google.inject.Inject;
import com.calnovo.entity.NewPerson;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Locale;
import java.util.Map;

import okhttp3.CacheControl;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpHandler {

    public final static String TAG = HttpHandler.class.getSimpleName();
    public final static MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    public final static MediaType FORM = MediaType.parse("application/x-www-form-urlencoded; charset=utf-8");
    /**
     * Labels the gzip upload bytes; the compression itself is declared by the Content-Encoding
     * header the wrapper adds.
     */
    public final static MediaType BINARY = MediaType.parse("application/octet-stream; charset=utf-8");
    @Inject
    private Context context;
    private HttpClientWrapper httpClientWrapper;

    /**
     * Static and shared by every instance and thread. It holds the code of the latest POST made
     * through executePost, executePostOrder or executePostWithoutCalnovoHeader; GET, PUT and DELETE
     * leave it unchanged.
     */
    public static int statusCode = 0;


    @Inject
    public void setHttpClientWrapper(HttpClientWrapper httpClientWrapper) {
        this.httpClientWrapper = httpClientWrapper;
    }

    /**
     * Throws JSONException if the body is not a JSON object, for example when an array or an error
     * page comes back.
     */
    public JSONObject getJSONFromWebservice(String url) throws JSONException, IOException {
        String json = getStringEntityFromWebservice(url);
        return new JSONObject(json);
    }

    public JSONArray getJSONArrayFromWebservice(String url) throws JSONException, IOException {
        String json = getStringEntityFromWebservice(url);
        return new JSONArray(json);
    }


    public boolean executePut(String url, String data) throws IOException {
        Request.Builder builder = new Request.Builder().url(url);

        // With null data no method is set, and OkHttp then sends the request as a GET.
        if (data != null) {
            RequestBody body = RequestBody.create(JSON, data);
            builder = builder.put(body);
        }
        Request request = builder.build();
        Response response = httpClientWrapper.execute(request, context);
        // The code is read and the response closed at once, since the body is not needed. Only
        // exactly 200 returns true, so 201 or 204 give false.
        int httpStatus = response.code();
        response.close();
        if (httpStatus == 200) {
            return true;
        } else {
            return false;
        }
    }

    public String executePost(String url, String data) throws IOException {
        Log.d("new retr", " httphandler body+ " + (data != null));
        Request.Builder builder = new Request.Builder().url(url);

        // As in executePut, null data leaves the request a GET.
        if (data != null) {
            RequestBody body = RequestBody.create(JSON, data);
            builder = builder.post(body);
            Log.d("new retr", " httphandler builder");
        } else {
            Log.d("new retr", " httphandler body is null");
        }
        Log.e(TAG, url);
        Log.d("new retr", builder.build().toString());

        Request request = builder.build();
        Log.d("new retr", " httphandler request build");
        Response response = httpClientWrapper.execute(request, context);
        Log.d("new retr", " httphandler request executed");

        statusCode = response.code();
        Log.d("new retr", " httphandler statuscode : " + statusCode);


        Log.d(TAG, "Status code: " + statusCode);
        // For URLs containing sessions/connect the code is also copied into the NewPerson
        // singleton.
        if (url.contains("sessions/connect")) {
            NewPerson.getInstance().statusCode = statusCode;
        }


        String res = "";
        ResponseBody responseBody = response.body();
        // string() reads the whole body and closes it, so no separate close is needed. A 404 or
        // 500 body is returned the same way as a 200 one.
        res = responseBody.string();
        return res;

    }

    public String executePostOrder(String url, String data, String token) throws IOException {
        Log.d("new retr", " httphandler body+ " + data);
        Request.Builder header = new Request.Builder();
        // The interceptor in HttpClientWrapper.execute removes this header and adds the stored
        // token instead.
        header.addHeader("Authorization", token);
        Request.Builder builder = header.url(url);

        if (data != null) {
            RequestBody body = RequestBody.create(JSON, data);
            builder = builder.post(body);
            Log.d("new retr", " httphandler builder " + data);
        } else {
            Log.d("new retr", " httphandler body is null");
        }
        Log.e(TAG, url + " -> " + data);
        Log.d("new retr", builder.build().toString());

        Request request = builder.build();
        Response response = httpClientWrapper.execute(request, context);
        Log.d("new retr", " httphandler request executed");

        statusCode = response.code();
        Log.d("new retr", " httphandler statuscode : " + statusCode);


        Log.d(TAG, "Status code: " + statusCode);
        if (url.contains("sessions/connect")) {
            NewPerson.getInstance().statusCode = statusCode;
        }


        String res = "";
        ResponseBody responseBody = response.body();
        res = responseBody.string();
        return res;

    }


    /**
     * Overwrites the dump file, creating it when it is absent.
     */
    public void writeApiDump(String apiDump) {

        // The path names the dump file itself, in the public Downloads directory.
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/calnovo_api_dump.txt");

        // The write runs when the file exists or was just created. If creation fails, the else
        // branch tries to create it once more and nothing is written.
        if (folder.exists() || safeCreateFile(folder)) {
            try {
                PrintWriter out = new PrintWriter(folder);
                out.println(apiDump);
                out.close();
            } catch (FileNotFoundException e) {
                // If opening the file for writing fails, creation is tried again but the dump is
                // not written.
                safeCreateFile(folder);
            }
        } else {
            safeCreateFile(folder);
        }
    }

    /**
     * Returns true only when a new file was created. It returns false for null, for a file that
     * already exists, or when createNewFile throws, the last after printing the stack trace.
     */
    private boolean safeCreateFile(File file) {
        Log.v(TAG, "Server configuration file missing! Creating.");
        if (file == null) {
            return false;
        }
        try {
            return file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    public String executeDelete(String url) throws IOException {
        // create the object delete method
        Request.Builder builder = new Request.Builder().url(url);

        Request deleteMethod = builder.delete().build();
        Log.e(TAG, url + " -> " + deleteMethod.toString());

        //follow build method to delete same as get/post
        Response response = httpClientWrapper.execute(deleteMethod, context);
        Log.d(TAG, " delete status code: " + response.code());
        // Returns the body for every status the wrapper lets through, without checking the code.
        return response.body().string();

    }

    public String getStringEntityFromWebservice(String url) throws IOException {
        String strResult = null;

        if (url == null) {
            return null;
        }
        // The parameter is skipped when the URL already contains language anywhere. For example,
        // rides becomes rides?language=en, and rides?page=2 becomes rides?page=2&language=ru on a
        // Russian-locale device.
        if (!url.contains("language")) {
            if (!url.contains("?")) {
                url = url + "?language=" + getLanguage();
            } else {
                url = url + "&language=" + getLanguage();
            }
        }
        Request.Builder builder = new Request.Builder().url(url).get();
        // FORCE_NETWORK skips any cached response, so these two lists are fetched from the
        // network.
        if (url.contains("recent_locations") || url.contains("favourites")) {
            builder.cacheControl(CacheControl.FORCE_NETWORK);
        }
        Request request = builder.header("Content-Type", "application/json").build();

        Response response = httpClientWrapper.execute(request, context);
        ResponseBody body = response.body();
        strResult = body.string();

        return strResult;
    }

    public Bitmap getImage(String url) throws IOException {
        Request.Builder builder = new Request.Builder().url(url);
        Request request = builder.get().build();
        Response response = httpClientWrapper.execute(request, context);
        ResponseBody body = response.body();
        InputStream in = body.byteStream();
        // decodeStream returns null when the bytes are not a decodable image; the response is
        // closed only after decoding ends.
        Bitmap image = BitmapFactory.decodeStream(in);
        response.close();
        return image;
    }

    /**
     * Adds the device language to a JSON object string. If data is not a JSON object, the
     * exception is printed and data is returned unchanged.
     */
    private String setLang(String data) {
        JSONObject objectData = null;
        try {
            objectData = new JSONObject(data);
            objectData.putOpt("language", getLanguage());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return objectData != null ? objectData.toString() : data;
    }

    public static String getLanguage(){
        String lang = "en";
        String dLang = Locale.getDefault().getLanguage();
        // Only these four languages pass through; any other locale, such as de or fr, yields en.
        if(dLang.equals("ar") || dLang.equals("ru") || dLang.equals("az") || dLang.equals("tr")){
            lang = dLang;
        }
        Log.d("language ", lang);
        return lang;
    }

    public String executePostToUploadGzip(String url, byte[] data) throws IOException {
        Request.Builder builder = new Request.Builder().url(url);

        if (data != null) {
            RequestBody body = RequestBody.create(BINARY, data);
            builder = builder.post(body);

            Log.d(TAG+" execute post gzip", " httphandler builder " + data);
        } else {
            Log.d(TAG+" execute post gzip", " httphandler body is null");
        }

        Log.e(TAG, url + " -> " + data);

        Request request = builder.build();
        // The wrapper adds Content-Encoding gzip next to the stored token, so the caller must pass
        // bytes that are already gzip-compressed.
        Response response = httpClientWrapper.executeWithHeader(request, context, "Content-Encoding", "gzip");

        String res = null;

        // Only a 200 response yields the body text; any other code the wrapper lets through closes
        // the response and returns null.
        if(response.code()==200) {
            res = response
                    .body()
                    .string();
        } else {
            response.close();
        }
        return res;
    }

    /**
     * Sent through executeWithoutCalnovoHeader, so the request carries no Authorization header.
     */
    public String executePostWithoutCalnovoHeader(String url, String data) throws IOException {
        Log.d("new retr", " httphandler body+ " + data);
        Request.Builder builder = new Request.Builder().url(url);

        if (data != null) {
            RequestBody body = RequestBody.create(JSON, data);
            builder = builder.post(body);
            Log.d("new retr", " httphandler builder " + data);
        } else {
            Log.d("new retr", " httphandler body is null");
        }
        Log.e(TAG, url + " -> " + data);
        Log.d("new retr", builder.build().toString());

        Request request = builder.build();
        Log.d("new retr", " httphandler request build");
        Response response = httpClientWrapper.executeWithoutCalnovoHeader(request, context);
        Log.d("new retr", " httphandler request executed");

        statusCode = response.code();
        Log.d("new retr", " httphandler statuscode : " + statusCode);


        Log.d(TAG, "Status code: " + statusCode);
        if (url.contains("sessions/connect")) {
            NewPerson.getInstance().statusCode = statusCode;
        }


        String res = "";
        ResponseBody responseBody = response.body();
        res = responseBody.string();
        return res;

    }


    public String executePostWithoutCalnovoHeader(String url, Map<String, String> mParams) throws IOException {
        Log.d("new retr", " httphandler body+ " + mParams);
        Request.Builder builder = new Request.Builder().url(url);

        if (mParams != null) {
            FormBody.Builder formbuilder = new FormBody.Builder();
            // Each map entry becomes one form field, in the map's iteration order. A null map
            // sends no body, so the request stays a GET.
            for (Map.Entry<String, String> entry : mParams.entrySet()) {
                formbuilder.add(entry.getKey(), entry.getValue());
            }


            builder = builder.post(formbuilder.build());
            Log.d("new retr", " httphandler builder " + mParams);
        } else {
            Log.d("new retr", " httphandler body is null");
        }
        Log.e(TAG, url + " -> " + mParams);
        Log.d("new retr", builder.build().toString());

        Request request = builder.build();
        Log.d("new retr", " httphandler request build");
        Response response = httpClientWrapper.executeWithoutCalnovoHeader(request, context);
        Log.d("new retr", " httphandler request executed");

        statusCode = response.code();
        Log.d("new retr", " httphandler statuscode : " + statusCode);


        Log.d(TAG, "Status code: " + statusCode);
        if (url.contains("sessions/connect")) {
            NewPerson.getInstance().statusCode = statusCode;
        }


        String res = "";
        ResponseBody responseBody = response.body();
        res = responseBody.string();
        return res;

    }
}
