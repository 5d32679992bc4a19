/*
 * Turns a JSON array of flat route records into a list of SelectStopsContent.Route objects. Gson
 * first maps each element onto RouteJson through its SerializedName keys. deserialize then copies
 * the pickup_* and drop_* fields into two Stop objects and passes them, with the route-level
 * fields, to the Route builder.
 */
package com.calnovo.customer.api2.internal.serializers;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.calnovo.customer.models.SelectStopsContent;
import com.calnovo.entity.Stop;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Deserializer for List<Route>
 */
public class RouteDeserializer implements JsonDeserializer<List<SelectStopsContent.Route>> {
  @Override
  public List<SelectStopsContent.Route> deserialize(JsonElement json,
      Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
    // The target type is List<RouteJson>, not the List<Route> this class produces, so Gson fills
    // RouteJson fields by their SerializedName keys instead of calling this method again.
    List<RouteJson> routeRespose = context.deserialize(json,
        new TypeToken<List<RouteJson>>() {
        }.getType());
    final List<SelectStopsContent.Route> routes = new ArrayList<>();
    // Walking by index keeps the output in the same order as the JSON array, one Route per
    // element.
    for (int i = 0; i < routeRespose.size(); i++) {
      final RouteJson routeJson = routeRespose.get(i);
      final Stop pickup = new Stop();
      // Every Stop string field falls back to "" when its key is absent or null, so readers of a
      // Stop never see null. The route-level id, return id and name get no such fallback.
      pickup.setName(routeJson.pickupName != null ? routeJson.pickupName : "");
      pickup.setCode(routeJson.pickupCode == null ? "" : routeJson.pickupCode);
      pickup.setLandmark(
          routeJson.pickupLandmark != null ? routeJson.pickupLandmark : "");
      pickup.setId(routeJson.pickupId != null ? routeJson.pickupId : "");
      final Stop destination = new Stop();
      destination.setId(routeJson.dropId != null ? routeJson.dropId : "");
      destination.setName(routeJson.dropName != null ? routeJson.dropName : "");
      destination
          .setLandmark(routeJson.dropLandmark != null ? routeJson.dropLandmark : "");
      destination.setCode(routeJson.dropCode != null ? routeJson.dropCode : "");
      // route_group_id becomes the Route's route id. The three doubles go across as parsed, so a
      // record with no travel_time gives a travel time of 0.0.
      routes.add(new SelectStopsContent.Route.Builder()
          .setRouteId(routeJson.routeGroupId)
          .setReturnRouteGroupId(routeJson.returnRouteGroupId)
          .setName(routeJson.name)
          .setPickup(pickup)
          .setDestination(destination)
          .setTravelTime(routeJson.travelTime)
          .setPickupWalkTime(routeJson.pickupWalkTime)
          .setDestinationWalkTime(routeJson.destinationWalkTime)
          .build());
    }
    return routes;
  }

  /**
   * Flat JSON shape of one route record. Its pickup_* and drop_* keys become the pickup and
   * destination Stop objects in deserialize.
   */
  public static class RouteJson {
    @SerializedName("route_group_id")
    String routeGroupId;
    @SerializedName("return_route_group_id")
    String returnRouteGroupId;
    @SerializedName("name")
    String name;
    @SerializedName("pickup_stop_point")
    String pickupName;
    @SerializedName("pickup_stop_point_id")
    String pickupId;
    @SerializedName("pickup_stop_point_code")
    String pickupCode;
    @SerializedName("pickup_stop_landmark")
    String pickupLandmark;
    @SerializedName("drop_stop_point")
    String dropName;
    @SerializedName("drop_stop_point_id")
    String dropId;
    @SerializedName("drop_stop_point_code")
    String dropCode;
    @SerializedName("drop_stop_landmark")
    String dropLandmark;
    /**
     * As primitives, these keep 0.0 when their key is absent, so a missing time cannot be told
     * apart from a real zero.
     */
    @SerializedName("travel_time")
    double travelTime;
    @SerializedName("pickup_stop_walk_time")
    double pickupWalkTime;
    @SerializedName("drop_stop_walk_time")
    double destinationWalkTime;


    public String getRouteGroupId() {
      return routeGroupId;
    }

    public String getReturnRouteGroupId() {
      return returnRouteGroupId;
    }

    public String getName() {
      return name;
    }

    public String getPickupName() {
      return pickupName;
    }

    public String getPickupId() {
      return pickupId;
    }

    public String getPickupCode() {
      return pickupCode;
    }

    public String getPickupLandmark() {
      return pickupLandmark;
    }

    public String getDropName() {
      return dropName;
    }

    public String getDropId() {
      return dropId;
    }

    public String getDropCode() {
      return dropCode;
    }

    public String getDropLandmark() {
      return dropLandmark;
    }

    public double getTravelTime() {
      return travelTime;
    }

    public double getPickupWalkTime() {
      return pickupWalkTime;
    }

    public double getDestinationWalkTime() {
      return destinationWalkTime;
    }
  }
}
