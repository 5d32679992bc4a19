package com.calnovo.entity;

/**
 * Where a cab is and whether it is available, as CabLocationJsonParser reads it from "cabs/{id}".
 */
public class BusLocation {

    private MapCoordinates coordinates;
    private String availabilityStatus;
    private int image_id;
    private String type;

    public MapCoordinates getCoordinates() {
        return coordinates;
    }

    public void setCoordinates(MapCoordinates coordinates) {
        this.coordinates = coordinates;
    }

    public String getAvailabilityStatus() {
        return availabilityStatus;
    }

    public void setAvailabilityStatus(String availabilityStatus) {
        this.availabilityStatus = availabilityStatus;
    }

    public int getImage_id() {
        return image_id;
    }

    public void setImage_id(int image_id) {
        this.image_id = image_id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
