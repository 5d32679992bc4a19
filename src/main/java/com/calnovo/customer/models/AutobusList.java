/*
 * Wraps one bus-listing response from the server in exactly one of four payloads: success,
 * operations, launching or non-operation. The constructor a caller picks decides which payload
 * field is set and which ResponseType is recorded, and the other payload fields stay null. Readers
 * should check getResponseType first and then call only the matching getter.
 * convertFromAutobaslistToApproximatedFareForType reads the success payload's buses and turns each
 * one into a fare entry.
 */
package com.calnovo.customer.models;

import com.calnovo.fare.ApproximatedFareForType;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the response data for the list of autobuses.
 */
public class AutobusList {

    /**
     * Set once by whichever constructor runs; the no-arg constructor leaves it null, along with
     * every payload field.
     */
    private final ResponseType responseType;
    /**
     * Starts with a fixed default that no method in this class changes; getNextTripAvailable
     * returns it as is.
     */
    private String nextTripAvailableDate="2015-07-26";
    private AutobusSuccess success;
    private AutobusOperations operations;
    private AutobusLaunching launching;
    private AutobusNonOperations autobusNonOperations;

    public AutobusList() {
        this.responseType = null;
    }

    public AutobusList(final List<Autobus> autobuses) {
        AutobusSuccess autobusSuccess = new AutobusSuccess();
        autobusSuccess.setBuses(autobuses);
        this.success = autobusSuccess;
        this.responseType = ResponseType.Success;
    }

    public AutobusList(final List<Autobus> autobuses, ValuePack membership) {
        AutobusSuccess autobusSuccess = new AutobusSuccess();
        autobusSuccess.setBuses(autobuses);
        autobusSuccess.setMembership(membership);
        this.success = autobusSuccess;
        this.responseType = ResponseType.Success;
    }

    /**
     * isDeparted is stored on the success payload, not on this wrapper.
     */
    public AutobusList(final List<Autobus> autobuses, ValuePack membership, boolean isDeparted) {
        AutobusSuccess autobusSuccess = new AutobusSuccess();
        autobusSuccess.setBuses(autobuses);
        autobusSuccess.setMembership(membership);
        autobusSuccess.setDeparted(isDeparted);
        this.success = autobusSuccess;
        this.responseType = ResponseType.Success;
    }

    /**
     * The flag only chooses between HideOperations and Operations; both keep the same operations
     * payload.
     */
    public AutobusList(AutobusOperations operations, boolean hideTodaysOperation) {
        this.operations = operations;
        if (hideTodaysOperation) {
            this.responseType = ResponseType.HideOperations;
        } else {
            this.responseType = ResponseType.Operations;
        }
    }

    public AutobusList(AutobusLaunching launching) {
        this.launching = launching;
        this.responseType = ResponseType.Launching;
    }


    public AutobusList(AutobusNonOperations autobusNonOperations) {
        this.autobusNonOperations = autobusNonOperations;
        this.responseType = ResponseType.NonOperation;
    }

    public AutobusList(AutobusSuccess autobusSuccess) {
        this.success = autobusSuccess;
        this.responseType = ResponseType.Success;
    }

    /**
     * Success data containing the buses which can be used for bookings
     *
     * @return success data
     */
    public AutobusSuccess getSuccess() {
        return success;
    }

    public void setSuccess(AutobusSuccess success) {
        this.success = success;
    }

    public AutobusOperations getOperations() {
        return operations;
    }

    public AutobusLaunching getLaunching() {
        return launching;
    }

    public AutobusNonOperations getNonOperation() {
        return autobusNonOperations;
    }

    public ResponseType getResponseType() {
        return responseType;
    }

    public String getNextTripAvailable() {
        return nextTripAvailableDate;
    }

    /**
     * Makes one fare entry per bus, in list order, copying the image id, currency and display
     * category name. A null bus list gives an empty list. The method needs a success payload: for
     * operations, launching or non-operation responses getSuccess() is null and the call throws
     * NullPointerException.
     */
    public List<ApproximatedFareForType> convertFromAutobaslistToApproximatedFareForType() {
        ApproximatedFareForType afc = null;

        List<ApproximatedFareForType> list = new ArrayList<>();
        List<Autobus> listBuses = getSuccess().getBuses();
        if (listBuses != null) {
            for (Autobus bus : listBuses) {
                afc = new ApproximatedFareForType();
                afc.setImageID(bus.getImageId());
                afc.setCurrency(bus.getCurrency());
                afc.setDisplayCategoryName(bus.getDisplayCategoryName());
                list.add(afc);
            }
        }
        return list;
    }

    /**
     * Different types of response - that we get from server
     */
    public enum ResponseType {
        Success("200-response"),
        Operations("207-operations"),
        Launching("207-launching"),
        HideOperations("207-hideoperations"),
        NonOperation("207-non-operation");

        private final String name;

        ResponseType(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}
