/*
 * Turns JSON into typed objects with Gson and wraps them in RxJava Observables, reading either a
 * given string or a raw Android resource. The list methods parse a JSON array element by element,
 * catch any exception, and still emit one list followed by completion, possibly empty or partial.
 * The single-object methods emit the object, complete empty when Gson yields null, or emit the
 * error. readResourceToString supplies the text for every resource-based method.
 */
package com.calnovo.customer.api2;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.calnovo.customer.R;
import com.calnovo.customer.CalnovoApp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

import rx.Observable;
import rx.Subscriber;

public class ApiHelper<T> {

    /**
     * Each array element is converted back to a string and handed to Gson on its own, so clazz
     * describes one element, not the array.
     */
    public Observable<List<T>> getListFromString(String json, final Class<T> clazz) {
        Gson gson = new Gson();

        final List<T> localDataList = new ArrayList<>();

        try {
            JSONArray dataArray = new JSONArray(json);

            for (int i = 0; i < dataArray.length(); i++) {
                String jsonFromString = dataArray.getJSONObject(i).toString();
                T data = gson.fromJson(jsonFromString, clazz);
                // Inserting at i appends, since i always equals the list's current size.
                localDataList.add(i, data);
            }
        } catch (Exception e) {
            // Elements parsed before a failure are kept; if the third element is not an object,
            // the list holds the first two.
            e.printStackTrace();
        }

        // Parsing has already happened at call time; every subscriber receives the same list
        // instance.
        return Observable.create(new Observable.OnSubscribe<List<T>>() {
            @Override
            public void call(Subscriber<? super List<T>> subscriber) {
                subscriber.onNext(localDataList);
                subscriber.onCompleted();
            }
        });
    }

    public Observable<List<T>> getListFromLocal(final Class<T> clazz) {
        // Defaults to the R.raw.debug_data resource.
        return getListFromLocal(R.raw.debug_data, clazz);
    }

    public Observable<List<T>> getListFromLocal(int resourceID, final Class<T> clazz) {
        Gson gson = new Gson();

        final List<T> localDataList = new ArrayList<>();

        try {
            String jsonString = readResourceToString(resourceID);

            JSONArray dataArray = new JSONArray(jsonString);

            for (int i = 0; i < dataArray.length(); i++) {
                String jsonFromString = dataArray.getJSONObject(i).toString();
                T data = gson.fromJson(jsonFromString, clazz);
                localDataList.add(i, data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return Observable.create(new Observable.OnSubscribe<List<T>>() {
            @Override
            public void call(Subscriber<? super List<T>> subscriber) {
                subscriber.onNext(localDataList);
                subscriber.onCompleted();
            }
        });
    }

    public Observable<T> getDataFromLocal(int rawID, final Class<T> clazz) {
        Gson gson = new Gson();

        try {
            String jsonString = readResourceToString(rawID);
            // Gson returns null for an empty resource, which becomes an empty Observable rather
            // than an error.
            T data = gson.fromJson(jsonString, clazz);
            if (data != null)
                return Observable.just(data);
            else
                return Observable.empty();
        } catch (Exception e) {
            Log.d("load data error", String.valueOf(e.getLocalizedMessage()));
            return Observable.error(e);
        }
    }

    public Observable<T> getDataFromLocal(int rawID, final Class<T> clazz, JsonDeserializer<T> deserializer) {
        // Lenient parsing with the given deserializer registered for clazz, so the top-level
        // object is built by that deserializer.
        Gson gson = new GsonBuilder().setLenient().registerTypeAdapter(clazz, deserializer).create();
        try {
            String jsonString = readResourceToString(rawID);
            T data = gson.fromJson(jsonString, clazz);
            if (data != null)
                return Observable.just(data);
            else
                return Observable.empty();
        } catch (Exception e) {
            Log.d("load data error", String.valueOf(e.getLocalizedMessage()));
            return Observable.error(e);
        }
    }

    /**
     * Reads the whole resource in 1024-character chunks with the platform default charset; both
     * streams are closed in finally even when reading throws.
     */
    public static String readResourceToString(int resourceId) throws IOException {
        InputStream inputStream = CalnovoApp.getInstance().getResources().openRawResource(resourceId);
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        Writer writer = new StringWriter();
        char[] buffer = new char[1024];
        try {
            int n;
            while ((n = bufferedReader.read(buffer)) != -1) {
                writer.write(buffer, 0, n);
            }
        } finally {
            bufferedReader.close();
            inputStream.close();
        }
        return writer.toString();
    }
}
