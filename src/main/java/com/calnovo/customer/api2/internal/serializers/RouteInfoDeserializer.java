/*
 * Builds CompanyDetailsResponse.Response.RouteInfo from a JSON object. Gson first fills the plain
 * Response holder from its snake_case keys. deserialize then copies each field into the RouteInfo
 * builder, converting the coordinate model on the way.
 */
package com.calnovo.customer.api2.internal.serializers;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;
import com.calnovo.customer.models.CompanyDetailsResponse;

import java.lang.reflect.Type;

public class RouteInfoDeserializer implements JsonDeserializer<CompanyDetailsResponse.Response.RouteInfo> {
  @Override
  public CompanyDetailsResponse.Response.RouteInfo deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
    // Response is a class of its own, so this call uses Gson's field mapping and not this
    // deserializer. It yields null for a JSON null, which the next check passes back as a null
    // RouteInfo.
    Response response = context.deserialize(json, Response.class);
    if (response == null) {
      return null;
    }
    return new CompanyDetailsResponse.Response.RouteInfo.Builder()
        .homeAddress(response.homeAddress)
        .homeLocation(response.homeLocation == null ? null
            : new LatLng(response.homeLocation.getLatitude(),
            response.homeLocation.getLongitude()))
        .checkOutTime(response.checkOutTime)
        .checkInTime(response.checkInTime)
        .officeStopPointId(response.officeStopPointId)
        .officeStopPointName(response.officeStopPointName)
        .officeStopPointCode(response.officeStopPointCode)
        .offeringPriceRuleId(response.offeringPriceRuleId)
        .offeringPriceName(response.offeringName)
        .offeringRides(response.offeringRides)
        .build();
  }

  public static class Response {
    /**
     * The home_location key holds the address text, while coordinates come from home_lat_long.
     */
    @SerializedName("home_location")
    private String homeAddress;

    @SerializedName("home_lat_long")
    private com.calnovo.customer.api2.internal.models.LatLng homeLocation;

    @SerializedName("check_out_time")
    private String checkOutTime;

    @SerializedName("check_in_time")
    private String checkInTime;

    @SerializedName("office_stop_point_id")
    private String officeStopPointId;

    @SerializedName("office_stop_point_name")
    private String officeStopPointName;

    @SerializedName("office_stop_point_code")
    private String officeStopPointCode;

    @SerializedName("offering_price_rule_id")
    private String offeringPriceRuleId;

    @SerializedName("offering_name")
    private String offeringName;

    /**
     * A primitive int, so a missing offering_rides reads as 0.
     */
    @SerializedName("offering_rides")
    private int offeringRides;
  }
}
