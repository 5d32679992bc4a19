/*
 * Models a company-details payload that Gson fills from the JSON keys named in @SerializedName,
 * and that Android can pass between components as a Parcelable. The outer class only wraps an
 * optional Response, and its parcel form is that Response written with writeParcelable. Response
 * nests a RouteInfo and lists of PassDetails and Offering, and each of these is written and read
 * through its own CREATOR. Every Parcelable here reads its fields back in exactly the order
 * writeToParcel wrote them, so a field added on one side must be added at the same position on the
 * other. RouteInfo instances are assembled field by field through its Builder.
 */
package com.calnovo.customer.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Wrapper whose only state is the nullable Response; equality, hashing and parceling all delegate
 * to that one field.
 */
public class CompanyDetailsResponse implements Parcelable {

    /**
     * Null when no company details are held, and isEnrolled reports exactly this condition.
     */
    @Nullable
    private final Response response;

    public CompanyDetailsResponse(@Nullable Response response) {
        this.response = response;
    }

    /**
     * Reached only through CREATOR; readParcelable gives back null when a null Response was
     * written, which restores the not-enrolled state.
     */
    private CompanyDetailsResponse(@NonNull Parcel in) {
        this.response = in.readParcelable(Response.class.getClassLoader());
    }

    /**
     * Enrollment is judged only by whether a Response is present, not by the Response's own
     * isCompanyEnrolled flag, so a Response with that flag false still makes this return true.
     */
    public boolean isEnrolled() {
        return response != null;
    }

    @Nullable
    public Response getResponse() {
        return response;
    }

    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CompanyDetailsResponse that = (CompanyDetailsResponse) o;

        // Two wrappers that both hold null are equal; otherwise the result comes from
        // Response.equals.
        return (response != null) ? response.equals(that.response) : that.response == null;

    }

    @Override
    public int hashCode() {
        // Kept in step with equals: a null response hashes to 0, so all empty wrappers share one
        // hash.
        return (response != null) ? response.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "CompanyDetailsResponse{" +
                "response=" + response +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeParcelable records the concrete class name before the fields, which is why the
        // reading constructor passes Response's class loader to resolve it.
        dest.writeParcelable(this.response, flags);
    }

    /**
     * Android looks up this static CREATOR field to rebuild instances from a Parcel; newArray
     * serves typed array creation.
     */
    public static final Creator<CompanyDetailsResponse> CREATOR = new Creator<CompanyDetailsResponse>() {
        @Override
        public CompanyDetailsResponse createFromParcel(Parcel source) {
            return new CompanyDetailsResponse(source);
        }

        @Override
        public CompanyDetailsResponse[] newArray(int size) {
            return new CompanyDetailsResponse[size];
        }
    };

    /**
     * Holds company and enrollment data under the JSON names in its annotations; the public
     * no-argument constructor gives a deserializer an empty instance to fill.
     */
    public static class Response implements Parcelable {

        @SerializedName("company_id")
        private int companyId;
        @NonNull
        @SerializedName("email_address")
        private String email;
        @Nullable
        @SerializedName("company_name")
        private String companyName;
        @Nullable
        @SerializedName("logo_url")
        private String companyLogo;
        @NonNull
        @SerializedName("email_alias")
        private String emailAlias;
        @SerializedName("company_exclusive")
        private boolean exclusive;
        @SerializedName("corporate_pass_client")
        private boolean passClient;
        @SerializedName("email_verification_status")
        private boolean verificationStatus;
        @NonNull
        @SerializedName("joining_date")
        private String joiningDate;
        @Nullable
        @SerializedName("contact_name")
        private String contactName;
        @Nullable
        @SerializedName("contact_phone_number")
        private String contactPhoneNumber;
        @Nullable
        @SerializedName("contact_email")
        private String contactEmail;
        @SerializedName("verification_code_expiry_time")
        private int verificationCodeExpiryTime;
        @SerializedName("requested_route_info")
        private RouteInfo routeInfo;
        /**
         * May be null straight from JSON, but after a Parcel round trip it is a list, because the
         * reading constructor creates one before filling it.
         */
        @Nullable
        @SerializedName("pass_details")
        private List<PassDetails> passDetails;
        @SerializedName("enrollment_cut_off_date")
        private int enrollmentCutOffDate;
        /**
         * Like passDetails, this becomes a non-null list after a Parcel round trip.
         */
        @SerializedName("offerings")
        private List<SelectStopsContent.Offering> offerings;
        @SerializedName("demand_generation")
        private boolean isDemandGeneration;
        @SerializedName("pay_on_app")
        private boolean isPayOnApp;
        @Nullable
        @SerializedName("demand_generation_cutoff_date")
        private String demandGenerationCutoffDate;
        @SerializedName("auto_renew")
        private boolean isAutoRenew;
        @SerializedName("is_company_enrolled")
        private boolean isCompanyEnrolled;
        @SerializedName("display_auto_renew")
        private boolean isDisplayAutoRenew;
        @SerializedName("journey_type")
        private String journeyType;
        @SerializedName("routes_enabled")
        private boolean isRoutesEnabled;
        @SerializedName("error")
        private String error;

        public String getError() {
            return error;
        }

        public Response() {
        }

        /**
         * Reads fields in the exact sequence writeToParcel writes them. A Parcel carries no field
         * names, so reordering either side makes every later value land in the wrong field.
         * Booleans arrive as ints, where 1 means true and any other value means false.
         */
        private Response(@NonNull Parcel in) {
            this.companyId = in.readInt();
            this.email = in.readString();
            this.companyName = in.readString();
            this.companyLogo = in.readString();
            this.emailAlias = in.readString();
            this.exclusive = (in.readInt() == 1);
            this.passClient = (in.readInt() == 1);
            this.verificationStatus = (in.readInt() == 1);
            this.joiningDate = in.readString();
            this.contactName = in.readString();
            this.contactPhoneNumber = in.readString();
            this.contactEmail = in.readString();
            this.verificationCodeExpiryTime = in.readInt();
            this.enrollmentCutOffDate = in.readInt();
            this.isDemandGeneration = (in.readInt() == 1);
            this.isPayOnApp = (in.readInt() == 1);
            this.demandGenerationCutoffDate = in.readString();
            this.isDisplayAutoRenew = in.readInt() == 1;
            // A fresh list is needed because readTypedList fills the list it is given instead of
            // returning one; PassDetails.CREATOR builds each element.
            this.passDetails = new ArrayList<>();
            in.readTypedList(passDetails, PassDetails.CREATOR);
            this.offerings = new ArrayList<>();
            // Offerings come back the same way through Offering's CREATOR and must stay after
            // passDetails, matching the write order.
            in.readTypedList(offerings, SelectStopsContent.Offering.CREATOR);
            // RouteInfo was written with writeParcelable, so a null route comes back as null, and
            // the class loader resolves the recorded class name.
            this.routeInfo = in.readParcelable(RouteInfo.class.getClassLoader());
            this.isAutoRenew = in.readInt() == 1;
            this.isCompanyEnrolled = in.readInt() == 1;
            this.journeyType = in.readString();
            this.isRoutesEnabled = in.readInt() == 1;
        }

        public boolean isPayOnApp() {
            return isPayOnApp;
        }

        @Nullable
        public String getDemandGenerationCutoffDate() {
            return demandGenerationCutoffDate;
        }

        public boolean isDisplayAutoRenew() {
            return isDisplayAutoRenew;
        }

        public int getCompanyId() {
            return companyId;
        }

        @NonNull
        public String getEmail() {
            return email;
        }

        @NonNull
        public String getCompanyName() {
            return companyName;
        }

        @NonNull
        public String getCompanyLogo() {
            return companyLogo;
        }

        @NonNull
        public String getEmailAlias() {
            return emailAlias;
        }

        public boolean isExclusive() {
            return exclusive;
        }

        public boolean isPassClient() {
            return passClient;
        }

        public boolean isVerificationStatus() {
            return verificationStatus;
        }

        public boolean isDemandGeneration() {
            return isDemandGeneration;
        }

        public int getVerificationCodeExpiryTime() {
            return verificationCodeExpiryTime;
        }

        @Nullable
        public RouteInfo getRouteInfo() {
            return routeInfo;
        }

        @NonNull
        public String getJoiningDate() {
            return joiningDate;
        }

        @NonNull
        public String getContactName() {
            return contactName;
        }

        @NonNull
        public String getContactPhoneNumber() {
            return contactPhoneNumber;
        }

        @NonNull
        public String getContactEmail() {
            return contactEmail;
        }

        @Nullable
        public List<PassDetails> getPassDetails() {
            return passDetails;
        }

        public int getEnrollmentCutOffDate() {
            return enrollmentCutOffDate;
        }

        public List<SelectStopsContent.Offering> getOfferings() {
            return offerings;
        }

        public boolean isAutoRenew() {
            return isAutoRenew;
        }

        public boolean isCompanyEnrolled() {
            return isCompanyEnrolled;
        }

        public String getJourneyType() {
            return journeyType;
        }

        public boolean isRoutesEnabled() {
            return isRoutesEnabled;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Compares the cheap primitives first, then the object fields. email, emailAlias and
         * joiningDate are dereferenced directly, so they must be non-null on this instance. The
         * other object fields are compared in a null-safe way, where null matches only null.
         */
        @SuppressWarnings("SimplifiableIfStatement")
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Response response = (Response) o;

            if (this.companyId != response.companyId) return false;
            if (this.exclusive != (response.exclusive)) return false;
            if (this.passClient != (response.passClient)) return false;
            if (this.verificationStatus != (response.verificationStatus)) return false;
            if (this.verificationCodeExpiryTime != (response.verificationCodeExpiryTime))
                return false;
            if (this.enrollmentCutOffDate != (response.enrollmentCutOffDate)) return false;
            if (this.isDemandGeneration != (response.isDemandGeneration)) return false;
            if (this.isPayOnApp != (response.isPayOnApp)) return false;
            if (this.isAutoRenew != (response.isAutoRenew)) return false;
            if (this.isCompanyEnrolled != (response.isCompanyEnrolled)) return false;
            if (this.isDisplayAutoRenew != (response.isDisplayAutoRenew)) return false;
            if (!email.equals(response.email)) return false;
            if (companyName != null ? !companyName.equals(response.companyName) : response.companyName != null)
                return false;
            if (companyLogo != null ? !companyLogo.equals(response.companyLogo) : response.companyLogo != null)
                return false;
            if (!emailAlias.equals(response.emailAlias)) return false;
            if (!joiningDate.equals(response.joiningDate)) return false;
            if (contactName != null ? !contactName.equals(response.contactName) : response.contactName != null)
                return false;
            if (contactPhoneNumber != null ? !contactPhoneNumber.equals(response.contactPhoneNumber) : response.contactPhoneNumber != null)
                return false;
            if (contactEmail != null ? !contactEmail.equals(response.contactEmail) : response.contactEmail != null)
                return false;
            if (demandGenerationCutoffDate != null ? !demandGenerationCutoffDate.equals(response.demandGenerationCutoffDate) : response.demandGenerationCutoffDate != null)
                return false;
            // RouteInfo.equals and the List.equals calls below recurse into nested elements, so
            // equality is deep. List.equals compares elements in order, so two lists with the same
            // passes in a different order are unequal.
            if (routeInfo != null ? !routeInfo.equals(response.routeInfo) : response.routeInfo != null)
                return false;
            if (passDetails != null ? !passDetails.equals(response.passDetails) : response.passDetails != null)
                return false;
            if (offerings != null ? !offerings.equals(response.offerings) : response.offerings != null)
                return false;
            return journeyType != null ? journeyType.equals(response.journeyType) : response.journeyType == null;

        }

        /**
         * Folds the same fields that equals compares with the usual multiplier of 31, so equal
         * Responses hash equally, and int overflow simply wraps. A true boolean adds 1 and a false
         * one or a null object adds 0. For example, companyId 7 starts the result at 7, and the
         * next step gives 31*7 = 217 plus email's hash.
         */
        @Override
        public int hashCode() {
            int result = companyId;
            // email, emailAlias and joiningDate are hashed without a null check, the same as in
            // equals, so those three must be set before hashing.
            result = 31 * result + email.hashCode();
            result = 31 * result + (companyName != null ? companyName.hashCode() : 0);
            result = 31 * result + (companyLogo != null ? companyLogo.hashCode() : 0);
            result = 31 * result + emailAlias.hashCode();
            result = 31 * result + (exclusive ? 1 : 0);
            result = 31 * result + (passClient ? 1 : 0);
            result = 31 * result + (verificationStatus ? 1 : 0);
            result = 31 * result + joiningDate.hashCode();
            result = 31 * result + (contactName != null ? contactName.hashCode() : 0);
            result = 31 * result + (contactPhoneNumber != null ? contactPhoneNumber.hashCode() : 0);
            result = 31 * result + (contactEmail != null ? contactEmail.hashCode() : 0);
            result = 31 * result + verificationCodeExpiryTime;
            result = 31 * result + enrollmentCutOffDate;
            result = 31 * result + (isDemandGeneration ? 1 : 0);
            result = 31 * result + (isPayOnApp ? 1 : 0);
            result = 31 * result + (demandGenerationCutoffDate != null ? demandGenerationCutoffDate.hashCode() : 0);
            result = 31 * result + (routeInfo != null ? routeInfo.hashCode() : 0);
            result = 31 * result + (passDetails != null ? passDetails.hashCode() : 0);
            result = 31 * result + (offerings != null ? offerings.hashCode() : 0);
            result = 31 * result + (isAutoRenew ? 1 : 0);
            result = 31 * result + (isCompanyEnrolled ? 1 : 0);
            result = 31 * result + (isDisplayAutoRenew ? 1 : 0);
            result = 31 * result + (journeyType != null ? journeyType.hashCode() : 0);
            return result;
        }

        /**
         * Writes in the order the Parcel constructor reads. Adding a field means adding the
         * matching write and read at the same position on both sides.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.companyId);
            dest.writeString(this.email);
            dest.writeString(this.companyName);
            dest.writeString(this.companyLogo);
            dest.writeString(this.emailAlias);
            dest.writeInt(this.exclusive ? 1 : 0);
            dest.writeInt(this.passClient ? 1 : 0);
            dest.writeInt(this.verificationStatus ? 1 : 0);
            dest.writeString(this.joiningDate);
            dest.writeString(this.contactName);
            dest.writeString(this.contactPhoneNumber);
            dest.writeString(this.contactEmail);
            dest.writeInt(this.verificationCodeExpiryTime);
            dest.writeInt(this.enrollmentCutOffDate);
            dest.writeInt(this.isDemandGeneration ? 1 : 0);
            dest.writeInt(this.isPayOnApp ? 1 : 0);
            dest.writeString(this.demandGenerationCutoffDate);
            dest.writeInt(this.isDisplayAutoRenew ? 1 : 0);
            // writeTypedList writes the element count followed by each element's own writeToParcel
            // output, so the element types must also keep their reads and writes in step.
            dest.writeTypedList(this.passDetails);
            dest.writeTypedList(this.offerings);
            dest.writeParcelable(this.routeInfo, flags);
            dest.writeInt(this.isAutoRenew ? 1 : 0);
            dest.writeInt(this.isCompanyEnrolled ? 1 : 0);
            dest.writeString(this.journeyType);
            dest.writeInt(this.isRoutesEnabled ? 1 : 0);
        }

        /**
         * Static CREATOR that Android uses to rebuild Response, including when the outer class
         * calls readParcelable with Response's class loader.
         */
        public static final Creator<Response> CREATOR = new Creator<Response>() {
            @Override
            public Response createFromParcel(Parcel source) {
                return new Response(source);
            }

            @Override
            public Response[] newArray(int size) {
                return new Response[size];
            }
        };

        public static class RouteInfo implements Parcelable {

            @NonNull
            private String homeAddress;
            @NonNull
            private LatLng homeLocation;
            @NonNull
            private String checkOutTime;
            @NonNull
            private String checkInTime;
            @NonNull
            private String officeStopPointId;
            @NonNull
            private String officeStopPointName;
            @NonNull
            private String officeStopPointCode;
            @SerializedName("offering_price_rule_id")
            private String offeringPriceRuleId;
            @SerializedName("offering_name")
            private String offeringName;
            @SerializedName("offering_rides")
            private int offeringRides;

            /**
             * Private, so instances come only from the Builder, the Parcel constructor or
             * reflection-based deserialization.
             */
            private RouteInfo() {
            }

            /**
             * Mirrors writeToParcel field for field; LatLng is itself Parcelable and is read with
             * its own class loader.
             */
            private RouteInfo(@NonNull Parcel in) {
                this.homeAddress = in.readString();
                this.homeLocation = in.readParcelable(LatLng.class.getClassLoader());
                this.checkOutTime = in.readString();
                this.checkInTime = in.readString();
                this.officeStopPointId = in.readString();
                this.officeStopPointName = in.readString();
                this.officeStopPointCode = in.readString();
                this.offeringPriceRuleId = in.readString();
                this.offeringName = in.readString();
                this.offeringRides = in.readInt();
            }

            @NonNull
            public String getHomeAddress() {
                return homeAddress;
            }

            @NonNull
            public LatLng getHomeLocation() {
                return homeLocation;
            }

            @NonNull
            public String getCheckOutTime() {
                return checkOutTime;
            }

            @NonNull
            public String getCheckInTime() {
                return checkInTime;
            }

            @NonNull
            public String getOfficeStopPointId() {
                return officeStopPointId;
            }

            @NonNull
            public String getOfficeStopPointName() {
                return officeStopPointName;
            }

            @NonNull
            public String getOfficeStopPointCode() {
                return officeStopPointCode;
            }

            public String getOfferingPriceRuleId() {
                return offeringPriceRuleId;
            }

            public String getOfferingName() {
                return offeringName;
            }

            public int getOfferingRides() {
                return offeringRides;
            }

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeString(this.homeAddress);
                dest.writeParcelable(this.homeLocation, flags);
                dest.writeString(this.checkOutTime);
                dest.writeString(this.checkInTime);
                dest.writeString(this.officeStopPointId);
                dest.writeString(this.officeStopPointName);
                dest.writeString(this.officeStopPointCode);
                dest.writeString(this.offeringPriceRuleId);
                dest.writeString(this.offeringName);
                dest.writeInt(this.offeringRides);
            }

            /**
             * Covers the same ten fields that hashCode folds, so equal routes hash equally. A null
             * offeringName or offeringPriceRuleId matches only another null.
             */
            @SuppressWarnings("SimplifiableIfStatement")
            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (o == null || getClass() != o.getClass()) return false;

                RouteInfo routeInfo = (RouteInfo) o;

                // Every object field except offeringName and offeringPriceRuleId is dereferenced
                // without a null check. Those others must be set before equals or hashCode is
                // called, or a NullPointerException follows.
                if (!homeAddress.equals(routeInfo.homeAddress)) return false;
                if (!homeLocation.equals(routeInfo.homeLocation)) return false;
                if (!checkOutTime.equals(routeInfo.checkOutTime)) return false;
                if (!checkInTime.equals(routeInfo.checkInTime)) return false;
                if (!officeStopPointId.equals(routeInfo.officeStopPointId)) return false;
                if (!officeStopPointName.equals(routeInfo.officeStopPointName)) return false;
                if (offeringRides != routeInfo.offeringRides) return false;
                if (offeringName != null ? !offeringName.equals(routeInfo.offeringName) : routeInfo.offeringName != null)
                    return false;
                if (offeringPriceRuleId != null ? !offeringPriceRuleId.equals(routeInfo.offeringPriceRuleId) : routeInfo.offeringPriceRuleId != null)
                    return false;
                return officeStopPointCode.equals(routeInfo.officeStopPointCode);

            }

            /**
             * offeringRides is hashed through its decimal string. For example, 5 contributes
             * "5".hashCode(), which is 53, and 12 contributes 49*31+50 = 1569. Equal ints give
             * equal strings, so this stays consistent with equals.
             */
            @Override
            public int hashCode() {
                int result = homeAddress.hashCode();
                result = 31 * result + homeLocation.hashCode();
                result = 31 * result + checkOutTime.hashCode();
                result = 31 * result + checkInTime.hashCode();
                result = 31 * result + officeStopPointId.hashCode();
                result = 31 * result + officeStopPointName.hashCode();
                result = 31 * result + officeStopPointCode.hashCode();
                result = 31 * result + (offeringName != null ? offeringName.hashCode() : 0);
                result = 31 * result + (offeringPriceRuleId != null ? offeringPriceRuleId.hashCode() : 0);
                result = 31 * result + String.valueOf(offeringRides).hashCode();
                return result;
            }

            /**
             * Writes straight into the single RouteInfo created in its constructor. build returns
             * that same object, not a copy, so a setter called after build changes a RouteInfo
             * already handed out, and calling build twice returns one instance. Setters that are
             * never called leave their fields null or 0.
             */
            @SuppressWarnings("NullableProblems")
            public static class Builder {

                @NonNull
                private RouteInfo routeInfo;

                public Builder() {
                    this.routeInfo = new RouteInfo();
                }

                @NonNull
                public Builder homeAddress(@NonNull String value) {
                    routeInfo.homeAddress = value;
                    return this;
                }

                @NonNull
                public Builder homeLocation(@NonNull LatLng value) {
                    routeInfo.homeLocation = value;
                    return this;
                }

                @NonNull
                public Builder checkOutTime(@NonNull String value) {
                    routeInfo.checkOutTime = value;
                    return this;
                }

                @NonNull
                public Builder checkInTime(@NonNull String value) {
                    routeInfo.checkInTime = value;
                    return this;
                }

                @NonNull
                public Builder officeStopPointId(@NonNull String value) {
                    routeInfo.officeStopPointId = value;
                    return this;
                }

                @NonNull
                public Builder officeStopPointName(@NonNull String value) {
                    routeInfo.officeStopPointName = value;
                    return this;
                }

                @NonNull
                public Builder officeStopPointCode(@NonNull String value) {
                    routeInfo.officeStopPointCode = value;
                    return this;
                }

                @NonNull
                public Builder offeringPriceRuleId(@NonNull String value) {
                    routeInfo.offeringPriceRuleId = value;
                    return this;
                }

                /**
                 * Fills offeringName, even though the setter's name differs from that field.
                 */
                @NonNull
                public Builder offeringPriceName(@NonNull String value) {
                    routeInfo.offeringName = value;
                    return this;
                }

                @NonNull
                public Builder offeringRides(int value) {
                    routeInfo.offeringRides = value;
                    return this;
                }

                /**
                 * Performs no checks, so required fields that were never set stay null in the
                 * returned RouteInfo.
                 */
                @NonNull
                public RouteInfo build() {
                    return routeInfo;
                }
            }
        }
    }
}
