/*
 * Maps a tracking response that holds an account description and a list of devices, each with a
 * list of GPS events, and turns it into one DriverLocation. getDriverLocation walks the devices
 * and their events in list order and returns the first moving one, or null when there is none.
 */
package com.calnovo.customer.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class DynakodeResponse {
    @SerializedName("Account_desc")
    private String accountDesc;

    @SerializedName("DeviceList")
    private List<Device> deviceList;


    private class Device {
        @SerializedName("Device")
        private String deviceId;

        @SerializedName("Device_desc")
        private String deviceDesc;

        @SerializedName("EventData")
        private List<EventData> eventDataList;
    }

    private class EventData {
        @SerializedName("Speed")
        private float cabSpeed;

        @SerializedName("GPSPoint_lat")
        private float driverLat;

        @SerializedName("GPSPoint_lon")
        private float driverLon;
    }

    public DriverLocation getDriverLocation(String driverId) {
        if (deviceList == null || deviceList.isEmpty()) {
            return null;
        }
        for (Device device: deviceList) {
            if (device.eventDataList != null && !device.eventDataList.isEmpty()) {
                for (EventData eventData: device.eventDataList) {
                    // Null events and events at speed 5 or below are skipped; e.g. speeds 3, 5 and
                    // 7 pick the event at 7.
                    if (eventData != null && eventData.cabSpeed > 5) {
                        // DriverLocation stores the float coordinates multiplied by one million
                        // and truncates the speed to an int.
                        return new DriverLocation(eventData.driverLat, eventData.driverLon, eventData.cabSpeed);
                    }
                }
            }
        }
        return null;
    }
}
