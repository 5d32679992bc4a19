/*
 * Fetches a tracking URL on the IntentService worker thread and parses the body with Gson into the
 * response class. It then reports the driver location for the given device id through the
 * callback. The callback must be set before an intent is handled; if it is missing, or the URL
 * extra is absent, the intent is dropped.
 */
package com.calnovo.customer.services;

import android.app.IntentService;
import android.content.Intent;

import com.google.gson.Gson;
import com.google.inject.Inject;
import com.calnovo.customer.models.DynakodeResponse;
import com.calnovo.http.HttpHandler;

import java.io.IOException;

public class CustomTrackingService extends IntentService {

  @Inject
  private HttpHandler httpHandler;

  public static String EXTRA_TRACKING_URL = "tracking_url";
  public static String EXTRA_DEVICE_ID = "device_id";

  private Callback callback = null;

  public CustomTrackingService() {
    super("CustomTrackingService");
  }

  public CustomTrackingService(String name) {
    super(name);
  }

  public interface Callback {
    void success(String tag, Object obj);

    void error(String tag, Throwable error);
  }

  public void setCallback(Callback callback) {
    this.callback = callback;
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (callback == null || !intent.hasExtra(EXTRA_TRACKING_URL)) {
      stopSelf();
      return;
    }

    String url = intent.getStringExtra(EXTRA_TRACKING_URL);
    String deviceId = intent.getStringExtra(EXTRA_DEVICE_ID);
    try {
      // Only an IOException from the request reaches callback.error; other exceptions, such as a
      // JSON parse failure, propagate out of onHandleIntent. Both callback paths pass an empty
      // tag.
      String response = httpHandler.getStringEntityFromWebservice(url);
      DynakodeResponse dynakodeResponse = new Gson().fromJson(response, DynakodeResponse.class);
      callback.success("", dynakodeResponse.getDriverLocation(deviceId));
    } catch (IOException e) {
      callback.error("", e);
      e.printStackTrace();
    }
  }
}
