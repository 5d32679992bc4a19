/*
 * Defines the row items of a list: every implementation reports one VIEW_TYPE constant through
 * getViewType and says through isClickable whether it reacts to taps, so rendering code can switch
 * on the type. Header, Text, HeadingText, Section, HomeSelector, WorkSelector, Route and Offering
 * compare by value, and the rest keep identity equality. Five items are Parcelable and write and
 * read their fields in one fixed order each. Flags such as clickable, selected and isSelectable
 * are left out of the parcel and come back at their field defaults.
 */
package com.calnovo.customer.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;
import com.calnovo.entity.Stop;

public interface SelectStopsContent {
    /**
     * Values must stay distinct because they are what tells rows apart by type; HEADING_TEXT takes
     * 10 although declared fourth, and the highest value is PAGES at 11.
     */
    int VIEW_TYPE_HEADER = 0;
    int VIEW_TYPE_SECTION = 1;
    int VIEW_TYPE_TEXT = 2;
    int VIEW_TYPE_HEADING_TEXT = 10;
    int VIEW_TYPE_HOME_SELECTOR = 3;
    int VIEW_TYPE_WORK_SELECTOR = 4;
    int VIEW_TYPE_ROUTE = 5;
    int VIEW_TYPE_CONFIRM_BUTTON = 6;
    int VIEW_TYPE_PREFERRED_TIME = 7;
    int VIEW_TYPE_OFFERING = 8;
    int VIEW_TYPE_EDIT_DETAIL = 9;
    int VIEW_TYPE_PAGES = 11;

    /**
     * Each class returns one fixed constant; none varies it per instance.
     */
    int getViewType();

    /**
     * Header, Text, HeadingText and Section always return false, and Route and Offering always
     * return true; the other classes return a settable flag.
     */
    boolean isClickable();

    /**
     * Non-clickable row with a company, a name and an email. All three must be non-null, because
     * equals and hashCode call methods on them without null checks.
     */
    class Header implements SelectStopsContent {
        private final Company company;
        private final String name;
        private final String email;

        public Header(@NonNull Company company, @NonNull String name, @NonNull String email) {
            this.company = company;
            this.name = name;
            this.email = email;
        }

        @NonNull
        public Company getCompany() {
            return company;
        }

        @NonNull
        public String getName() {
            return name;
        }

        @NonNull
        public String getEmail() {
            return email;
        }

        @Override
        public int getViewType() {
            return VIEW_TYPE_HEADER;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Header header = (Header) o;

            // Fields are compared in the order they are hashed, stopping at the first mismatch;
            // company equality rests on Company's own equals.
            if (!company.equals(header.company)) return false;
            if (!name.equals(header.name)) return false;
            return email.equals(header.email);

        }

        @Override
        public int hashCode() {
            // Combines the same three fields with the 31 multiplier, so headers that are equal
            // always hash alike.
            int result = company.hashCode();
            result = 31 * result + name.hashCode();
            result = 31 * result + email.hashCode();
            return result;
        }

        @Override
        public boolean isClickable() {
            return false;
        }
    }

    /**
     * Plain text row whose equality and hash rest only on the text; the text must be non-null,
     * since equals and hashCode dereference it.
     */
    class Text implements SelectStopsContent {
        private final String text;

        public Text(@NonNull String text) {
            this.text = text;
        }

        @NonNull
        public String getText() {
            return text;
        }

        @Override
        public int getViewType() {
            return VIEW_TYPE_TEXT;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Text text1 = (Text) o;

            return text.equals(text1.text);

        }

        @Override
        public int hashCode() {
            return text.hashCode();
        }

        @Override
        public boolean isClickable() {
            return false;
        }
    }

    /**
     * Heading row with an optional title; two headings with null titles are equal, and a null
     * title hashes to 0.
     */
    class HeadingText implements SelectStopsContent {
        private final String title;

        public HeadingText(@Nullable String title) {
            this.title = title;
        }

        @Nullable
        public String getTitle() {
            return title;
        }

        @Override
        public int getViewType() {
            return VIEW_TYPE_HEADING_TEXT;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            SelectStopsContent.HeadingText that = (SelectStopsContent.HeadingText) o;

            return title != null ? title.equals(that.title) : that.title == null;

        }

        @Override
        public int hashCode() {
            return title != null ? title.hashCode() : 0;
        }

        @Override
        public boolean isClickable() {
            return false;
        }
    }

    /**
     * Row with an optional title and body text, both handled null-safely in equals and hashCode.
     */
    class Section implements SelectStopsContent {
        private final String title;
        private final String text;

        public Section(@Nullable String title, @Nullable String text) {
            this.title = title;
            this.text = text;
        }

        @Nullable
        public String getTitle() {
            return title;
        }

        @Nullable
        public String getText() {
            return text;
        }

        @Override
        public int getViewType() {
            return VIEW_TYPE_SECTION;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Section section = (Section) o;

            if (title != null ? !title.equals(section.title) : section.title != null) return false;
            return text != null ? text.equals(section.text) : section.text == null;

        }

        @Override
        public int hashCode() {
            // Example: title null with text "a" gives 31 * 0 + 97 = 97, while title "a" with text
            // null gives 97 * 31 + 0 = 3007, so which field holds a value changes the hash.
            int result = title != null ? title.hashCode() : 0;
            result = 31 * result + (text != null ? text.hashCode() : 0);
            return result;
        }

        @Override
        public boolean isClickable() {
            return false;
        }
    }

    /**
     * Mutable row holding a home address and an optional map location. It starts clickable, both
     * values can be replaced after construction, and only those two values go into the parcel.
     */
    class HomeSelector implements SelectStopsContent, Parcelable {
        private String address;
        private LatLng location;

        /**
         * Not part of equals, hashCode or the parcel, so an instance restored from a Parcel is
         * clickable again even if it had been disabled.
         */
        private boolean clickable = true;

        @NonNull
        public String getAddress() {
            return address;
        }

        public void setAddress(@NonNull String address) {
            this.address = address;
        }

        public void setClickable(boolean clickable) {
            this.clickable = clickable;
        }

        @Override
        public boolean isClickable() {
            return clickable;
        }

        @Nullable
        public LatLng getLocation() {
            return location;
        }

        public void setLocation(@Nullable LatLng location) {
            this.location = location;
        }

        @Override
        public int getViewType() {
            return VIEW_TYPE_HOME_SELECTOR;
        }

        /**
         * Reads address and then location, mirroring writeToParcel; LatLng is read as a nested
         * Parcelable with its own class loader.
         */
        private HomeSelector(@NonNull Parcel in) {
            address = in.readString();
            location = in.readParcelable(LatLng.class.getClassLoader());
        }

        public HomeSelector(@NonNull String address) {
            this.address = address;
        }

        /**
         * Compares address and location null-safely and ignores clickable, so a disabled selector
         * and an enabled one with the same data are equal.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            HomeSelector that = (HomeSelector) o;

            if (address != null ? !address.equals(that.address) : that.address != null)
                return false;
            return location != null ? location.equals(that.location) : that.location == null;

        }

        @Override
        public int hashCode() {
            int result = address != null ? address.hashCode() : 0;
            result = 31 * result + (location != null ? location.hashCode() : 0);
            return result;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(address);
            dest.writeParcelable(location, flags);
        }

        /**
         * Android calls this to rebuild instances; it delegates to the private Parcel constructor.
         */
        public static final Parcelable.Creator<HomeSelector> CREATOR = new Parcelable.Creator<HomeSelector>() {
            @Override
            public HomeSelector createFromParcel(Parcel in) {
                return new HomeSelector(in);
            }

            @Override
            public HomeSelector[] newArray(int size) {
                return new HomeSelector[size];
            }
        };
    }

    /**
     * Same shape as HomeSelector but holds an Office in place of a location. Office is written
     * with writeParcelable, so it must be Parcelable, and its equals decides whether two selectors
     * with the same address match.
     */
    class WorkSelector implements SelectStopsContent, Parcelable {
        private String address;
        private Office office;

        /**
         * Defaults to true and, as in HomeSelector, is neither parceled nor compared.
         */
        private boolean clickable = true;

        @NonNull
        public String getAddress() {
            return address;
        }

        public void setAddress(@NonNull String address) {
            this.address = address;
        }

        @Override
        public boolean isClickable() {
            return clickable;
        }

        @Nullable
        public Office getOffice() {
            return office;
        }

        public void setOffice(@Nullable Office office) {
            this.office = office;
        }

        @Override
        public int getViewType() {
            return VIEW_TYPE_WORK_SELECTOR;
        }

        /**
         * Reads address and then office, in the order writeToParcel writes them.
         */
        private WorkSelector(@NonNull Parcel in) {
            address = in.readString();
            office = in.readParcelable(Office.class.getClassLoader());
        }

        public WorkSelector(@NonNull String address) {
            this.address = address;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            WorkSelector that = (WorkSelector) o;

            if (address != null ? !address.equals(that.address) : that.address != null)
                return false;
            return office != null ? office.equals(that.office) : that.office == null;

        }

        @Override
        public int hashCode() {
            int result = address != null ? address.hashCode() : 0;
            result = 31 * result + (office != null ? office.hashCode() : 0);
            return result;
        }

        public void setClickable(boolean clickable) {
            this.clickable = clickable;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(address);
            dest.writeParcelable(office, flags);
        }

        public static final Parcelable.Creator<WorkSelector> CREATOR = new Parcelable.Creator<WorkSelector>() {
            @Override
            public WorkSelector createFromParcel(Parcel in) {
                return new WorkSelector(in);
            }

            @Override
            public WorkSelector[] newArray(int size) {
                return new WorkSelector[size];
            }
        };
    }

    /**
     * Always-clickable row for one route between a pickup stop and a destination stop, with a
     * travel time and walking times at each end. Builder rejects negative times, while the public
     * no-arg constructor leaves them at 0.0.
     */
    class Route implements SelectStopsContent, Parcelable {
        private String routeId;
        private String returnRouteGroupId;
        private String name;
        private Stop pickup;
        private Stop destination;
        private double travelTime;
        private double pickupWalkTime;
        private double destinationWalkTime;

        /**
         * Kept out of equals, hashCode and the parcel, so toggling it never changes equality, and
         * a Route rebuilt from a Parcel starts unselected.
         */
        private boolean selected;

        /**
         * Creates one Route up front and writes each setter value straight into it. build returns
         * that same object, so a setter called after build still changes the built route, and one
         * Builder used twice yields the same instance both times.
         */
        public static class Builder {
            private final Route route;
            public Builder() {
                route = new Route();
            }

            @NonNull
            public Builder setRouteId(@NonNull String routeId) {
                route.routeId = routeId;
                return this;
            }

            @NonNull
            public Builder setReturnRouteGroupId(@NonNull String returnRouteGroupId) {
                route.returnRouteGroupId = returnRouteGroupId;
                return this;
            }

            @NonNull
            public Builder setName(@NonNull String name) {
                route.name = name;
                return this;
            }

            @NonNull
            public Builder setPickup(@NonNull Stop pickup) {
                route.pickup = pickup;
                return this;
            }

            @NonNull
            public Builder setDestination(@NonNull Stop destination) {
                route.destination = destination;
                return this;
            }

            @NonNull
            public Builder setTravelTime(double travelTime) {
                // Double.compare ranks NaN above every value, so NaN passes this check and is
                // stored, while -0.0 ranks below 0.0 and throws.
                if (Double.compare(travelTime, 0D) >= 0) {
                    route.travelTime = travelTime;
                } else {
                    throw new IllegalArgumentException("travelTime must be >= 0");
                }
                return this;
            }

            @NonNull
            public Builder setPickupWalkTime(double walkTime) {
                // Same rule as travelTime: zero and positive values are kept, negatives and -0.0
                // throw, and NaN is accepted.
                if (Double.compare(walkTime, 0D) >= 0) {
                    route.pickupWalkTime = walkTime;
                } else {
                    throw new IllegalArgumentException("walkTime must be >= 0");
                }
                return this;
            }

            @NonNull
            public Builder setDestinationWalkTime(double walkTime) {
                if (Double.compare(walkTime, 0D) >= 0) {
                    route.destinationWalkTime = walkTime;
                } else {
                    throw new IllegalArgumentException("walkTime must be >= 0");
                }
                return this;
            }

            /**
             * Fields that were never set stay null for strings and stops and 0.0 for times. equals
             * then needs routeId and returnRouteGroupId to be set, and hashCode needs routeId.
             */
            @NonNull
            public Route build() {
                return route;
            }
        }

        @NonNull
        public String getRouteId() {
            return routeId;
        }

        @NonNull
        public String getReturnRouteGroupId() {
            return returnRouteGroupId;
        }

        @NonNull
        public String getName() {
            return name;
        }

        @NonNull
        public Stop getPickup() {
            return pickup;
        }

        @NonNull
        public Stop getDestination() {
            return destination;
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

        @Override
        public int getViewType() {
            return VIEW_TYPE_ROUTE;
        }

        @Override
        public boolean isClickable() {
            return true;
        }

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        /**
         * Reads the three times, then the three strings, then the two stops, in the exact order
         * writeToParcel uses, so the two must be reordered together. Each Stop is read as a nested
         * Parcelable with its own class loader.
         */
        private Route(@NonNull Parcel in) {
            travelTime = in.readDouble();
            pickupWalkTime = in.readDouble();
            destinationWalkTime = in.readDouble();
            routeId = in.readString();
            returnRouteGroupId = in.readString();
            name = in.readString();
            pickup = in.readParcelable(Stop.class.getClassLoader());
            destination = in.readParcelable(Stop.class.getClassLoader());
        }

        /**
         * Builder calls this; every field keeps its default.
         */
        public Route() {
        }

        /**
         * Compares the times first with Double.compare, so NaN equals NaN and 0.0 differs from
         * -0.0. It then checks the two ids, which must be non-null on this instance, and finally
         * name and both stops null-safely.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Route route = (Route) o;

            if (Double.compare(route.travelTime, travelTime) != 0) return false;
            if (Double.compare(route.pickupWalkTime, pickupWalkTime) != 0) return false;
            if (Double.compare(route.destinationWalkTime, destinationWalkTime) != 0) return false;
            if (!routeId.equals(route.routeId)) return false;
            if (!returnRouteGroupId.equals(route.returnRouteGroupId)) return false;
            if (name != null ? !name.equals(route.name) : route.name != null) return false;
            if (pickup != null ? !pickup.equals(route.pickup) : route.pickup != null) return false;
            return destination != null ? destination.equals(route.destination) : route.destination == null;

        }

        /**
         * Uses the same eight fields as equals in a different order; routeId must be non-null,
         * while returnRouteGroupId may be null here. Each double is folded by xor of its high and
         * low 32 bits: 1.0 has bits 0x3FF0000000000000, the low int of the xor is 0x3FF00000, so
         * it adds 1072693248, while 0.0 adds 0.
         */
        @Override
        public int hashCode() {
            int result;
            long temp;
            result = routeId.hashCode();
            result = 31 * result + (returnRouteGroupId != null ? returnRouteGroupId.hashCode() : 0);
            result = 31 * result + (name != null ? name.hashCode() : 0);
            result = 31 * result + (pickup != null ? pickup.hashCode() : 0);
            result = 31 * result + (destination != null ? destination.hashCode() : 0);
            temp = Double.doubleToLongBits(travelTime);
            result = 31 * result + (int) (temp ^ (temp >>> 32));
            temp = Double.doubleToLongBits(pickupWalkTime);
            result = 31 * result + (int) (temp ^ (temp >>> 32));
            temp = Double.doubleToLongBits(destinationWalkTime);
            result = 31 * result + (int) (temp ^ (temp >>> 32));
            return result;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * The Parcel constructor reads fields back in this order; selected is not written.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeDouble(travelTime);
            dest.writeDouble(pickupWalkTime);
            dest.writeDouble(destinationWalkTime);
            dest.writeString(routeId);
            dest.writeString(returnRouteGroupId);
            dest.writeString(name);
            dest.writeParcelable(pickup, flags);
            dest.writeParcelable(destination, flags);
        }

        public static final Parcelable.Creator<Route> CREATOR = new Parcelable.Creator<Route>() {
            @Override
            public Route createFromParcel(Parcel in) {
                return new Route(in);
            }

            @Override
            public Route[] newArray(int size) {
                return new Route[size];
            }
        };
    }

    /**
     * Row holding optional starting and returning times as strings, with no format check. It keeps
     * identity equality, and only the two times are parceled, so clickable is true again after a
     * restore.
     */
    class PreferredTime implements SelectStopsContent, Parcelable {
        private boolean clickable = true;
        private String startingTime;
        private String returningTime;

        @Nullable
        public String getStartingTime() {
            return startingTime;
        }

        @Nullable
        public String getReturningTime() {
            return returningTime;
        }

        public void setStartingTime(@Nullable String startingTime) {
            this.startingTime = startingTime;
        }

        public void setReturningTime(@Nullable String returningTime) {
            this.returningTime = returningTime;
        }

        @Override
        public int getViewType() {
            return VIEW_TYPE_PREFERRED_TIME;
        }

        /**
         * Reads startingTime and then returningTime, matching writeToParcel.
         */
        private PreferredTime(@NonNull Parcel in) {
            startingTime = in.readString();
            returningTime = in.readString();
        }

        public void setClickable(boolean clickable) {
            this.clickable = clickable;
        }

        @Override
        public boolean isClickable() {
            return clickable;
        }

        public PreferredTime(@Nullable String startingTime, @Nullable String returningTime) {
            this.startingTime = startingTime;
            this.returningTime = returningTime;
        }

        public PreferredTime() {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(startingTime);
            dest.writeString(returningTime);
        }

        public static final Creator<PreferredTime> CREATOR = new Creator<PreferredTime>() {
            @Override
            public PreferredTime createFromParcel(Parcel in) {
                return new PreferredTime(in);
            }

            @Override
            public PreferredTime[] newArray(int size) {
                return new PreferredTime[size];
            }
        };
    }

    /**
     * Button row with optional text and a clickable flag that defaults to true; it is not
     * Parcelable and is compared by identity.
     */
    class ConfirmButton implements SelectStopsContent {
        private String text;
        private boolean clickable = true;

        @Nullable
        public String getText() {
            return text;
        }

        @Override
        public int getViewType() {
            return VIEW_TYPE_CONFIRM_BUTTON;
        }

        @Override
        public boolean isClickable() {
            return clickable;
        }

        public void setClickable(boolean clickable) {
            this.clickable = clickable;
        }

        public ConfirmButton(@Nullable String text) {
            this.text = text;
        }

        /**
         * Leaves text null.
         */
        public ConfirmButton() {
        }
    }

    /**
     * Always-clickable offering row whose rule id, name and ride count carry Gson keys, so it can
     * be filled from JSON, and which is also Parcelable. selected and isSelectable are view flags
     * kept out of equals, hashCode and the parcel.
     */
    class Offering implements SelectStopsContent, Parcelable {
        @SerializedName("offering_price_rule_id")
        private String offeringPriceRuleId;
        @SerializedName("offering_name")
        private String offeringName;
        @SerializedName("offering_rides")
        private int offeringRides;
        private boolean selected;

        public Offering() {
        }

        @NonNull
        public String getOfferingPriceRuleId() {
            return offeringPriceRuleId;
        }

        @NonNull
        public String getOfferingName() {
            return offeringName;
        }

        public int getOfferingRides() {
            return offeringRides;
        }

        public void setOfferingPriceRuleId(String offeringPriceRuleId) {
            this.offeringPriceRuleId = offeringPriceRuleId;
        }

        public void setOfferingName(String offeringName) {
            this.offeringName = offeringName;
        }

        public void setOfferingRides(int offeringRides) {
            this.offeringRides = offeringRides;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Offering offering = (Offering) o;

            // Compares the ride count first and then dereferences the rule id and the name, so
            // both must be non-null on this instance; the selection flags are ignored.
            if (offeringRides != offering.offeringRides) return false;
            if (!offeringPriceRuleId.equals(offering.offeringPriceRuleId)) return false;
            return offeringName.equals(offering.offeringName);

        }

        @Override
        public int hashCode() {
            // Hashes the ride count through its decimal string, not the int itself: 12 becomes
            // "12".hashCode() = 49 * 31 + 50 = 1569. The rule id and name must be non-null.
            int result = offeringPriceRuleId.hashCode();
            result = 31 * result + offeringName.hashCode();
            result = 31 * result + String.valueOf(offeringRides).hashCode();
            return result;
        }

        @Override
        public int getViewType() {
            return VIEW_TYPE_OFFERING;
        }

        /**
         * Returns true regardless of isSelectable or selected.
         */
        @Override
        public boolean isClickable() {
            return true;
        }

        /**
         * Reads the rule id, name and ride count in writeToParcel's order. Field initializers
         * still run, so a restored offering is selectable and unselected.
         */
        private Offering(@NonNull Parcel in) {
            offeringPriceRuleId = in.readString();
            offeringName = in.readString();
            offeringRides = in.readInt();
        }

        public static final Creator<Offering> CREATOR = new Creator<Offering>() {
            @Override
            public Offering createFromParcel(Parcel in) {
                return new Offering(in);
            }

            @Override
            public Offering[] newArray(int size) {
                return new Offering[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(offeringPriceRuleId);
            dest.writeString(offeringName);
            dest.writeInt(offeringRides);
        }

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        /**
         * Independent of selected and of isClickable, and starts true in every constructor.
         */
        private boolean isSelectable = true;

        public boolean isSelectable() {
            return isSelectable;
        }

        public void setIsSelectable(boolean isSelectable) {
            this.isSelectable =isSelectable;
        }
    }

    /**
     * Row with no data beyond its view type and a clickable flag. The flag has no initializer, so
     * it defaults to false, unlike the other rows' flags.
     */
    class EditDetail implements SelectStopsContent {
        private boolean clickable;

        @Override
        public int getViewType() {
            return VIEW_TYPE_EDIT_DETAIL;
        }

        @Override
        public boolean isClickable() {
            return clickable;
        }

        public void setClickable(boolean clickable) {
            this.clickable = clickable;
        }
    }
}
