/*
 * Carries one trip id as the push message that cancels an order. toJson renders it as a JSON
 * object whose "type" is always "cancel_order". The Parcelable half lets the message be placed in
 * a Parcel: writeToParcel writes the one string field, and CREATOR rebuilds the message through
 * the private Parcel constructor, so both must read and write the same fields in the same order.
 */
package com.calnovo.customer.push.messages;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.util.Log;

import com.calnovo.customer.push.PushService;

import org.json.JSONException;
import org.json.JSONObject;

public class CancelOrderMessage implements PushService.Message {

  private static final String TAG = CancelOrderMessage.class.getSimpleName();

  private final String tripId;

  public CancelOrderMessage(String tripId) {
    this.tripId = tripId;
  }

  private CancelOrderMessage(Parcel in) {
    tripId = in.readString();
  }

  @Override
  @Nullable
  public JSONObject toJson() {
    // A JSONException from put is logged and control falls through to return null, so every caller
    // of toJson must handle a null result.
    try {
      JSONObject location_json = new JSONObject();
      location_json.put("type", "cancel_order");
      location_json.put("trip_id", tripId);

      return location_json;
    } catch (JSONException e) {
      Log.e(TAG, e.getMessage(), e);
    }

    return null;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(tripId);
  }

  public static final Parcelable.Creator<CancelOrderMessage> CREATOR = new Parcelable.Creator<CancelOrderMessage>() {

    @Override
    public CancelOrderMessage createFromParcel(Parcel source) {
      return new CancelOrderMessage(source);
    }

    @Override
    public CancelOrderMessage[] newArray(int size) {
      return new CancelOrderMessage[size];
    }
  };

}
