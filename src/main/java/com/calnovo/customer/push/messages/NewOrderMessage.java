/*
 * Wraps one trip id as the push message that announces a new order. toJson produces an object with
 * "type" set to "new_order" and "trip_id" set to the id. The Parcelable methods write and read
 * that single string so the message can travel in a Parcel.
 */
package com.calnovo.customer.push.messages;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.util.Log;

import com.calnovo.customer.push.PushService;

import org.json.JSONException;
import org.json.JSONObject;

public class NewOrderMessage implements PushService.Message {

  private static final String TAG = NewOrderMessage.class.getSimpleName();

  private final String tripId;

  public NewOrderMessage(String tripId) {
    this.tripId = tripId;
  }

  private NewOrderMessage(Parcel in) {
    // Reads back the single string written by writeToParcel; any added field must be written and
    // read in the same order on both sides.
    this.tripId = in.readString();
  }

  @Override
  @Nullable
  public JSONObject toJson() {
    try {
      JSONObject locationJson = new JSONObject();
      locationJson.put("type", "new_order");
      locationJson.put("trip_id", tripId);

      return locationJson;
    } catch (JSONException e) {
      // The exception is only logged, and the method then returns null.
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

  public static final Parcelable.Creator<NewOrderMessage> CREATOR = new Parcelable.Creator<NewOrderMessage>() {

    @Override
    public NewOrderMessage createFromParcel(Parcel source) {
      return new NewOrderMessage(source);
    }

    @Override
    public NewOrderMessage[] newArray(int size) {
      return new NewOrderMessage[size];
    }
  };
}
