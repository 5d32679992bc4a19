/*
 * Pairs a pickup and a destination StopInnerData; both start null and are only stored and
 * returned, with no checks or copying.
 */
package com.calnovo.customer.models;

public class SelectedStop {

    StopInnerData pickUpStopData,destinationStopData;
    public StopInnerData getPickUpStopData() {
        return pickUpStopData;
    }

    public void setPickUpStopData(StopInnerData pickUpStopModel) {
        this.pickUpStopData = pickUpStopModel;
    }

    public StopInnerData getDestinationStopData() {
        return destinationStopData;
    }

    public void setDestinationStopData(StopInnerData destinationStopModel) {
        this.destinationStopData = destinationStopModel;
    }
}
