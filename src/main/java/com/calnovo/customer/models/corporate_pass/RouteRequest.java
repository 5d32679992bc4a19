/*
 * Gson request body that sends one EmployeeInfo together with a customer_pass flag. EmployeeInfo
 * carries the name, email, phone, office stop id, home and work addresses and coordinates,
 * check-in, check-out and pickup times, company id and price rule id. Callers fill EmployeeInfo
 * through chained setters that each return the same object, then pass it to one of the two
 * constructors.
 */
package com.calnovo.customer.models.corporate_pass;

import android.support.annotation.NonNull;

import com.google.gson.annotations.SerializedName;
import com.calnovo.customer.api2.internal.models.LatLng;

import java.util.Locale;

public class RouteRequest {
    @SerializedName("employee_info")
    private EmployeeInfo employeeInfo;
    /**
     * Stays false when the one-argument constructor is used. EmployeeInfo has its own
     * customer_pass field, set separately, so the two values can differ.
     */
    @SerializedName("customer_pass")
    private boolean customerPass;

    public RouteRequest(@NonNull EmployeeInfo employeeInfo) {
        this.employeeInfo = employeeInfo;
    }
    public RouteRequest(@NonNull EmployeeInfo employeeInfo, boolean customerPass) {
        this.employeeInfo = employeeInfo;
        this.customerPass = customerPass;
    }

    @NonNull
    public EmployeeInfo getEmployeeInfo() {
        return employeeInfo;
    }

    /**
     * Mutable holder whose setters each store a value and return this, so calls can be chained in
     * any order. Fields that are never set stay null, except companyId and customerPass, which
     * default to 0 and false.
     */
    public static class EmployeeInfo {
        @SerializedName("name")
        private String name;
        @SerializedName("corporate_email")
        private String corporateEmail;
        @SerializedName("phone")
        private String phone;
        @SerializedName("office_stop_point_id")
        private String officeStopPointId;
        /**
         * This free-text address goes out under the home_location key, while the coordinates in
         * homeLocation go under home_lat_long. The Java field names and JSON keys are therefore
         * crossed, and the same holds for the work fields.
         */
        @SerializedName("home_location")
        private String homeAddress;
        @SerializedName("work_location")
        private String workAddress;
        @SerializedName("check_out_time")
        private String checkOutTime;
        @SerializedName("check_in_time")
        private String checkInTime;

        @SerializedName("pickup_time")
        private String pickupTime;

        @SerializedName("return_pickup_time")
        private String returnPickupTime;

        /**
         * Can only be set through setHomeLocation, which formats a LatLng into text. No setter
         * takes a ready-made string.
         */
        @SerializedName("home_lat_long")
        private String homeLocation;
        @SerializedName("work_lat_long")
        private String workLocation;
        /**
         * Primitive, so a company id that is never set is 0 rather than absent.
         */
        @SerializedName("company_id")
        private int companyId;
        @SerializedName("offering_price_rule_id")
        private String offeringPriceRuleId;
        @SerializedName("customer_pass")
        private boolean customerPass;

        @NonNull
        public String getName() {
            return name;
        }

        @NonNull
        public EmployeeInfo setName(@NonNull String name) {
            this.name = name;
            return this;
        }

        @NonNull
        public String getCorporateEmail() {
            return corporateEmail;
        }

        @NonNull
        public EmployeeInfo setCorporateEmail(@NonNull String corporateEmail) {
            this.corporateEmail = corporateEmail;
            return this;
        }

        @NonNull
        public String getPhone() {
            return phone;
        }

        @NonNull
        public EmployeeInfo setPhone(@NonNull String phone) {
            this.phone = phone;
            return this;
        }

        @NonNull
        public String getOfficeStopPointId() {
            return officeStopPointId;
        }

        @NonNull
        public EmployeeInfo setOfficeStopPointId(@NonNull String officeStopPointId) {
            this.officeStopPointId = officeStopPointId;
            return this;
        }

        @NonNull
        public String getHomeAddress() {
            return homeAddress;
        }

        @NonNull
        public EmployeeInfo setHomeAddress(@NonNull String homeAddress) {
            this.homeAddress = homeAddress;
            return this;
        }

        @NonNull
        public String getWorkAddress() {
            return workAddress;
        }

        @NonNull
        public EmployeeInfo setWorkAddress(@NonNull String workAddress) {
            this.workAddress = workAddress;
            return this;
        }

        @NonNull
        public String getCheckOutTime() {
            return checkOutTime;
        }

        @NonNull
        public EmployeeInfo setCheckOutTime(@NonNull String checkOutTime) {
            this.checkOutTime = checkOutTime;
            return this;
        }

        @NonNull
        public String getCheckInTime() {
            return checkInTime;
        }

        @NonNull
        public EmployeeInfo setCheckInTime(@NonNull String checkInTime) {
            this.checkInTime = checkInTime;
            return this;
        }

        /**
         * Unlike the check-in and check-out times, pickupTime and returnPickupTime carry no
         * NonNull contract and may stay null.
         */
        public String getPickupTime() {
            return pickupTime;
        }

        public EmployeeInfo setPickupTime(String pickupTime) {
            this.pickupTime = pickupTime;
            return this;
        }

        public String getReturnPickupTime() {
            return returnPickupTime;
        }

        public EmployeeInfo setReturnPickupTime(String returnPickupTime) {
            this.returnPickupTime = returnPickupTime;
            return this;
        }

        @NonNull
        public String getHomeLocation() {
            return homeLocation;
        }

        /**
         * Stored as "lat, lng" with six decimals from %f. For example, 12.9716 and 77.5946 become
         * "12.971600, 77.594600", always with a dot as the decimal separator.
         */
        @NonNull
        public EmployeeInfo setHomeLocation(@NonNull LatLng latLng) {
            this.homeLocation = String.format(Locale.US, "%f, %f", latLng.getLatitude(), latLng.getLongitude());
            return this;
        }

        @NonNull
        public String getWorkLocation() {
            return workLocation;
        }

        /**
         * Uses the same format string and locale as setHomeLocation, so home and work coordinates
         * always share one text layout.
         */
        @NonNull
        public EmployeeInfo setWorkLocation(@NonNull LatLng latLng) {
            this.workLocation = String.format(Locale.US, "%f, %f", latLng.getLatitude(), latLng.getLongitude());
            return this;
        }

        public int getCompanyId() {
            return companyId;
        }

        @NonNull
        public EmployeeInfo setCompanyId(int companyId) {
            this.companyId = companyId;
            return this;
        }

        /**
         * No NonNull contract: this stays null until setOfferingPriceRuleId is called, and that
         * setter accepts null as well.
         */
        public String getOfferingPriceRuleId() {
            return offeringPriceRuleId;
        }

        @NonNull
        public EmployeeInfo setOfferingPriceRuleId(String offeringPriceRuleId) {
            this.offeringPriceRuleId = offeringPriceRuleId;
            return this;
        }

        public boolean isCustomerPass() {
            return customerPass;
        }

        /**
         * Independent of the outer RouteRequest's customerPass, so setting one does not change the
         * other.
         */
        public EmployeeInfo setCustomerPass(boolean customerPass) {
            this.customerPass = customerPass;
            return this;
        }
    }

}
