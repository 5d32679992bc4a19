/*
 * Holds one contract trip as it is passed between Android components: trip endpoints, start time,
 * operating date, an optional DriverDetail and the riders as CustomerDetail entries. The Parcel
 * constructor and writeToParcel share one field order, and DriverDetail and CustomerDetail are
 * nested through their own Parcelable code. The formatting methods read the package-private fields
 * of those two classes directly to build display text: a driver line, a customer list capped by
 * seat count, and an HTML route line.
 */
package com.calnovo.customer.models.contract;

import android.os.Parcel;
import android.os.Parcelable;

import com.calnovo.utils.DateUtils;

import java.util.ArrayList;
import java.util.List;

public class ContractDetails implements Parcelable {
    public static final Creator<ContractDetails> CREATOR = new Creator<ContractDetails>() {
        @Override
        public ContractDetails createFromParcel(Parcel in) {
            return new ContractDetails(in);
        }

        @Override
        public ContractDetails[] newArray(int size) {
            return new ContractDetails[size];
        }
    };
    private String trip_start;
    private String trip_end;
    private String trip_start_time;
    private String operating_date;
    private DriverDetail driver;
    private List<CustomerDetail> customer_list;

    /**
     * Reads in exactly the order writeToParcel writes; adding or reordering a field in one without
     * the other misaligns every later read.
     */
    protected ContractDetails(Parcel in) {
        trip_start = in.readString();
        trip_end = in.readString();
        trip_start_time = in.readString();
        operating_date = in.readString();
        driver = in.readParcelable(DriverDetail.class.getClassLoader());
        // The list is created before reading because readTypedList fills an existing list instead
        // of returning a new one.
        customer_list = new ArrayList<>();
        in.readTypedList(customer_list, CustomerDetail.CREATOR);
    }

    public List<CustomerDetail> getCustomer_list() {
        return customer_list;
    }

    public DriverDetail getDriver() {
        return driver;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(trip_start);
        dest.writeString(trip_end);
        dest.writeString(trip_start_time);
        dest.writeString(operating_date);
        dest.writeParcelable(driver, flags);
        dest.writeTypedList(customer_list);
    }

    /**
     * Returns an empty string when no driver is present, so callers need no null check.
     */
    public String getFormatedDriverShort() {
        return driver == null ? "" :
                driver.name + ", running vehicle with registration number " + driver.vehichle_number;
    }

    public String getFormatedCustomerList(String delimit) {
        if (customer_list != null && customer_list.size() >= 1) {
            StringBuilder result = new StringBuilder();
            int i = 1;
            for (CustomerDetail c : customer_list) {
                // With total_seats 2 and three customers, the loop appends two entries and stops;
                // a missing driver or a seat count of 0 or less leaves the list uncapped.
                if (driver != null && driver.total_seats > 0 && i > driver.total_seats) { // If seats available are less than actual paying customers
                    break;
                }
                // Each entry, the last included, ends with delimit, so the result carries a
                // trailing delimiter.
                result.append("ID: ").append(c.id).append(", Name: ").append(c.name).append(delimit);
                i++;
            }
            return result.toString();
        }
        return "";
    }

    public String getTrip_start_time() {
        return trip_start_time;
    }

    /**
     * Once the three trip fields are set, customer_list must be non-null, since it is iterated
     * without a check.
     */
    public String getTripDetail() {
        if (trip_end != null && trip_start != null && trip_start_time != null) {
            String route = "from " + trip_start + " to " + trip_end;
            List<String> intermediate = new ArrayList<>();
            intermediate.add(trip_start);
            intermediate.add(trip_end);
            // Start and end are seeded first so contains skips pickups equal to them; they are
            // then removed, and since no duplicates exist each remove drops the only copy. With
            // start A, end B and pickups B, C, C, D the text begins "from A to B via C, D".
            for (CustomerDetail customer : customer_list) {
                if (!intermediate.contains(customer.pickup_name)) {
                    intermediate.add(customer.pickup_name);
                }
            }
            intermediate.remove(trip_start);
            intermediate.remove(trip_end);
            boolean firstPoint = true;
            for (String pointName : intermediate) {
                if (firstPoint) {
                    route += " via ";
                    firstPoint = false;
                } else {
                    route += ", ";
                }
                route += pointName;
            }
            // The br tags make the result HTML for display; the date and time are appended as
            // stored.
            route += "<br/><br/>for travel on  " + getOperating_date() + " at " + trip_start_time;
            return route;
        }
        return "";
    }

    public String getOperating_date() {
        return operating_date;
    }

    public String getBookingEndWindowTime() {
        // A parse result of 0 is treated as failure, so the raw start time is returned instead of
        // a shifted one.
        long timeLong = DateUtils.parseTime(trip_start_time);
        // Booking closes five minutes before the trip starts
        if (timeLong != 0)
            return DateUtils.formatTime((timeLong - 300000L) / 1000);
        else return trip_start_time;
    }
}
