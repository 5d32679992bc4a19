/*
 * Models one subscription plan read from JSON by Gson, along with nested add-on, logo-image and
 * banner-image types. The same object can travel through Java serialisation or an Android Parcel.
 * For the Parcel path, each type's Parcel constructor reads fields in exactly the order its
 * writeToParcel writes them, and each static CREATOR calls that constructor. A plan holds its
 * add-ons as a typed list, and each Addon holds its LogoStyles and BannerStyles as parcelables, so
 * unparcelling a plan rebuilds the whole tree. Most getters return fields as stored; a few
 * truncate amounts to int or turn negative counts into "Unlimited".
 */
package com.calnovo.customer.models.wallet;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.calnovo.customer.models.FareBreakup;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class WalletSubscription implements Serializable, Parcelable {
    /**
     * Stays null unless the JSON has an "addons" key or a setter or constructor supplies a list;
     * after unparcelling it is a list, empty if nothing was written.
     */
    @SerializedName("addons")
    private List<Addon> addons = null;

    @SerializedName("unlimited")
    private int unlimited;

    /**
     * An optional extra offered with a plan; Gson fills it from JSON, and its only shown
     * constructor rebuilds it from a Parcel.
     */
    public static class Addon implements Parcelable, Serializable {
        @SerializedName("id")
        private String id;
        @SerializedName("header")
        private String header;
        @SerializedName("description")
        private String description;
        @SerializedName("price")
        private Double price;
        @SerializedName("logo")
        private String logo;
        @SerializedName("logo_styles")
        private LogoStyles logoStyles;
        @SerializedName("banner")
        private String banner;
        @SerializedName("banner_styles")
        private BannerStyles bannerStyles;
        @SerializedName("autoselect")
        private Boolean autoselect;
        @SerializedName("external_link")
        private String externalLink;

        /**
         * Reads back in the exact order writeToParcel writes; adding or moving a field means
         * changing both methods the same way, or every later field is read from the wrong bytes.
         */
        protected Addon(Parcel in) {
            id = in.readString();
            header = in.readString();
            description = in.readString();
            // A flag byte says whether a price follows: 0 means the writer had null and wrote no
            // double, so nothing more is read for the price.
            if (in.readByte() == 0) {
                price = null;
            } else {
                price = in.readDouble();
            }
            logo = in.readString();
            // A nested parcelable needs its own class loader so its CREATOR can be found; a null
            // written by writeParcelable reads back as null.
            logoStyles = in.readParcelable(LogoStyles.class.getClassLoader());
            banner = in.readString();
            bannerStyles = in.readParcelable(BannerStyles.class.getClassLoader());
            // 0 = null, 1 = true, 2 = false
            byte tmpAutoselect = in.readByte();
            // Decodes the three-state byte: for example, 2 gives 2 == 1 as false, so autoselect
            // becomes Boolean.FALSE rather than null.
            autoselect = tmpAutoselect == 0 ? null : tmpAutoselect == 1;
            externalLink = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(id);
            dest.writeString(header);
            dest.writeString(description);
            // A presence byte before the double lets a null price survive the round trip instead
            // of failing when unboxed.
            if (price == null) {
                dest.writeByte((byte) 0);
            } else {
                dest.writeByte((byte) 1);
                dest.writeDouble(price);
            }
            dest.writeString(logo);
            dest.writeParcelable(logoStyles, flags);
            dest.writeString(banner);
            dest.writeParcelable(bannerStyles, flags);
            // Maps the nullable Boolean to one byte, null to 0, true to 1 and false to 2, matching
            // the decoding in the constructor.
            if (autoselect == null) {
                dest.writeByte((byte) 0);
            } else {
                dest.writeByte((byte) (autoselect ? 1 : 2));
            }
            dest.writeString(externalLink);
        }

        /**
         * Returns 0 because no field holds a file descriptor, the only special content this value
         * is meant to flag.
         */
        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Android looks up this public static field by name to turn a Parcel back into an Addon
         * and to allocate arrays of them.
         */
        public static final Creator<Addon> CREATOR = new Creator<Addon>() {
            @Override
            public Addon createFromParcel(Parcel in) {
                return new Addon(in);
            }

            @Override
            public Addon[] newArray(int size) {
                return new Addon[size];
            }
        };

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getHeader() {
            return header;
        }

        public void setHeader(String header) {
            this.header = header;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public Double getPrice() {
            return price;
        }

        public void setPrice(Double price) {
            this.price = price;
        }

        public String getLogo() {
            return logo;
        }

        public void setLogo(String logo) {
            this.logo = logo;
        }

        public LogoStyles getLogoStyles() {
            return logoStyles;
        }

        public void setLogoStyles(LogoStyles logoStyles) {
            this.logoStyles = logoStyles;
        }

        public String getBanner() {
            return banner;
        }

        public void setBanner(String banner) {
            this.banner = banner;
        }

        public BannerStyles getBannerStyles() {
            return bannerStyles;
        }

        public void setBannerStyles(BannerStyles bannerStyles) {
            this.bannerStyles = bannerStyles;
        }

        public Boolean getAutoselect() {
            return autoselect;
        }

        public void setAutoselect(Boolean autoselect) {
            this.autoselect = autoselect;
        }

        public String getExternalLink() {
            return externalLink;
        }

        public void setExternalLink(String externalLink) {
            this.externalLink = externalLink;
        }
    }

    /**
     * Image references for a logo at four sizes; all are strings, so the parcel form is four
     * string writes in a fixed order.
     */
    public static class LogoStyles implements Serializable, Parcelable {
        @SerializedName("large")
        private String large;
        @SerializedName("medium")
        private String medium;
        @SerializedName("small")
        private String small;
        @SerializedName("thumb")
        private String thumb;

        /**
         * Reads large, medium, small, thumb, which must match the write order in writeToParcel
         * below.
         */
        protected LogoStyles(Parcel in) {
            large = in.readString();
            medium = in.readString();
            small = in.readString();
            thumb = in.readString();
        }

        public static final Creator<LogoStyles> CREATOR = new Creator<LogoStyles>() {
            @Override
            public LogoStyles createFromParcel(Parcel in) {
                return new LogoStyles(in);
            }

            @Override
            public LogoStyles[] newArray(int size) {
                return new LogoStyles[size];
            }
        };

        public String getLarge() {
            return large;
        }

        public void setLarge(String large) {
            this.large = large;
        }

        public String getMedium() {
            return medium;
        }

        public void setMedium(String medium) {
            this.medium = medium;
        }

        public String getSmall() {
            return small;
        }

        public void setSmall(String small) {
            this.small = small;
        }

        public String getThumb() {
            return thumb;
        }

        public void setThumb(String thumb) {
            this.thumb = thumb;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Writes the four sizes in the order the Parcel constructor reads them; null strings
         * round-trip as null.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(large);
            dest.writeString(medium);
            dest.writeString(small);
            dest.writeString(thumb);
        }
    }

    /**
     * Banner counterpart of LogoStyles, with three sizes and no large one.
     */
    public static class BannerStyles implements Serializable, Parcelable {
        @SerializedName("medium")
        private String medium;
        @SerializedName("small")
        private String small;
        @SerializedName("thumb")
        private String thumb;

        /**
         * Reads medium, small, thumb, the same order writeToParcel uses.
         */
        protected BannerStyles(Parcel in) {
            medium = in.readString();
            small = in.readString();
            thumb = in.readString();
        }

        public static final Creator<BannerStyles> CREATOR = new Creator<BannerStyles>() {
            @Override
            public BannerStyles createFromParcel(Parcel in) {
                return new BannerStyles(in);
            }

            @Override
            public BannerStyles[] newArray(int size) {
                return new BannerStyles[size];
            }
        };

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(medium);
            dest.writeString(small);
            dest.writeString(thumb);
        }

        public String getMedium() {
            return medium;
        }

        public void setMedium(String medium) {
            this.medium = medium;
        }

        public String getSmall() {
            return small;
        }

        public void setSmall(String small) {
            this.small = small;
        }

        public String getThumb() {
            return thumb;
        }

        public void setThumb(String thumb) {
            this.thumb = thumb;
        }

        @Override
        public int describeContents() {
            return 0;
        }
    }

    /**
     * Plan fields. Gson matches each one by the JSON key in its annotation, so a Java name can
     * differ from its key, as with timing_info stored in timings.
     */
    @SerializedName("id")
    private String id;
    @SerializedName("name")
    private String name;
    @SerializedName("code")
    private String code;
    @SerializedName("price")
    private float price;
    @SerializedName("actual_price")
    private float actual_price;

    @SerializedName("onward_price")
    private boolean onwardPrice;
    @SerializedName("currency")
    private String currency;
    @SerializedName("duration_value")
    private int duration_value;
    @SerializedName("multiple_ticket")
    private boolean multiple_ticket;
    @SerializedName("total_rides")
    private int total_rides;
    @SerializedName("start_date")
    private String start_date;
    @SerializedName("end_date")
    private String end_date;
    @SerializedName("membership_type")
    private boolean membershipType;
    @SerializedName("discount_plan_type")
    private String discountPlanType;
    @SerializedName("booking_start_before")
    private int priorBookingTime;
    @SerializedName("discount")
    private float discount;
    @SerializedName("cancellation_charges")
    private float cancellationCharge;
    @SerializedName("fare_breakup")
    private FareBreakup fareBreakup;
    @SerializedName("description")
    private String description;
    @SerializedName("timing_info")
    private String timings;
    @SerializedName("route_info")
    private String routes;
    @SerializedName("tnc")
    private List<String> tnc;
    @SerializedName("category_name")
    private String categoryName;
    @SerializedName("category_description")
    private String categoryDescription;
    @SerializedName("post_subscription_message")
    private String post_display_text;
    @SerializedName("pass_flow_enabled")
    private boolean passFlow;
    @SerializedName("display_on_app")
    private boolean displayOnApp;
    @SerializedName("validity_type")
    private String validityType;
    @SerializedName("validity_duration")
    private int validityDuration;
    @SerializedName("validity_str")
    private String validityString;
    @SerializedName("max_start_date")
    private String maxStartDate;

    @SerializedName("value_pack_activate_extension")
    private int valuePackActivateExension;

    /**
     * Boxed so that a missing JSON key leaves it null; the Parcel form keeps only true or false.
     */
    @SerializedName("addon_enabled")
    private Boolean addonEnabled;

    public List<Addon> getAddons() {
        return addons;
    }

    public void setAddons(List<Addon> addons) {
        this.addons = addons;
    }

    public Boolean getAddonEnabled() {
        return addonEnabled;
    }

    public void setAddonEnabled(Boolean addonEnabled) {
        this.addonEnabled = addonEnabled;
    }

    /**
     * Casts the stored float to int, dropping the fraction toward zero: 49.99 gives 49, and -2.5
     * gives -2.
     */
    public int getCancellationCharge() {
        return (int) cancellationCharge;
    }

    public void setCancellationCharge(float cancellationCharge) {
        this.cancellationCharge = cancellationCharge;
    }

    public FareBreakup getFareBreakup() {
        return fareBreakup;
    }

    public void setFareBreakup(FareBreakup fareBreakup) {
        this.fareBreakup = fareBreakup;
    }

    /**
     * Truncates like getCancellationCharge, so a stored discount of 12.7 is returned as 12.
     */
    public int getDiscount() {
        return (int) discount;
    }

    public String getMaxStartDate() {
        return maxStartDate;
    }

    public void setDiscount(float discount) {
        this.discount = discount;
    }

    public int getPriorBookingTime() {
        return priorBookingTime;
    }

    public void setPriorBookingTime(int priorBookingTime) {
        this.priorBookingTime = priorBookingTime;
    }

    public boolean isMembershipType() {
        return membershipType;
    }

    public void setMembershipType(boolean membershipType) {
        this.membershipType = membershipType;
    }

    public String getDiscountPlanType() {
        return discountPlanType;
    }

    public void setDiscountPlanType(String discountPlanType) {
        this.discountPlanType = discountPlanType;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    public float getPrice() {
        return price;
    }

    public float getActual_price() {
        return actual_price;
    }

    public boolean isOnwardPrice() {
        return onwardPrice;
    }

    public String getCurrency() {
        return currency;
    }

    public int getDuration_value() {
        return duration_value;
    }

    /**
     * Any negative duration_value reads as "Unlimited"; otherwise the number is followed by "
     * Days", so 30 gives "30 Days" and 0 gives "0 Days".
     */
    public String getDurationString() {
        return duration_value < 0 ? "Unlimited" : duration_value + " Days";
    }

    public boolean isMultiple_ticket() {
        return multiple_ticket;
    }

    public int getTotalRides() {
        return total_rides;
    }

    /**
     * Follows the same rule for total_rides: -1 gives "Unlimited", and 10 gives "10 Rides".
     */
    public String getRidesString() {
        return total_rides < 0 ? "Unlimited" : total_rides + " Rides";
    }

    public String getStart_date() {
        return start_date;
    }

    public String getEnd_date() {
        return end_date;
    }

    public String getDescription() {
        return description;
    }

    public String getCategoryDescription() {
        return categoryDescription;
    }

    public String getTimings() {
        return timings;
    }

    public String getRoutes() {
        return routes;
    }

    public List<String> getTnc() {
        return tnc;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public String getPost_display_text() {
        return post_display_text;
    }

    public void setPost_display_text(String post_display_text) {
        this.post_display_text = post_display_text;
    }

    public boolean isPassFlow() {
        return passFlow;
    }

    public void setPassFlow(boolean passFlow) {
        this.passFlow = passFlow;
    }

    public boolean isDisplayOnApp() {
        return displayOnApp;
    }

    public void setDisplayOnApp(boolean displayOnApp) {
        this.displayOnApp = displayOnApp;
    }

    public String getValidityType() {
        return validityType;
    }

    public int getValidityDuration() {
        return validityDuration;
    }

    public String getValidityString() {
        return validityString;
    }

    public int getValuePackActivateExension() {
        return valuePackActivateExension;
    }

    public int getUnlimited() {
        return unlimited;
    }

    public void setUnlimited(int unlimited) {
        this.unlimited = unlimited;
    }

    /**
     * Copies every argument straight into its field with no checks, so lists passed in stay shared
     * with the caller.
     */
    public WalletSubscription(int unlimited, String id, String name, String code, float price, float actual_price, boolean onwardPrice, String currency, int duration_value, boolean multiple_ticket, int total_rides, String start_date, String end_date, boolean membershipType, String discountPlanType, int priorBookingTime, float discount, float cancellationCharge, FareBreakup fareBreakup, String description, String timings, String routes, List<String> tnc, String categoryName, String categoryDescription, String post_display_text, boolean passFlow, boolean displayOnApp, String validityType, int validityDuration, String validityString, String maxStartDate, int valuePackActivateExension, List<Addon> addons, Boolean addonEnabled) {
        this.unlimited = unlimited;
        this.id = id;
        this.name = name;
        this.code = code;
        this.price = price;
        this.actual_price = actual_price;
        this.onwardPrice = onwardPrice;
        this.currency = currency;
        this.duration_value = duration_value;
        this.multiple_ticket = multiple_ticket;
        this.total_rides = total_rides;
        this.start_date = start_date;
        this.end_date = end_date;
        this.membershipType = membershipType;
        this.discountPlanType = discountPlanType;
        this.priorBookingTime = priorBookingTime;
        this.discount = discount;
        this.cancellationCharge = cancellationCharge;
        this.fareBreakup = fareBreakup;
        this.description = description;
        this.timings = timings;
        this.routes = routes;
        this.tnc = tnc;
        this.categoryName = categoryName;
        this.categoryDescription = categoryDescription;
        this.post_display_text = post_display_text;
        this.passFlow = passFlow;
        this.displayOnApp = displayOnApp;
        this.validityType = validityType;
        this.validityDuration = validityDuration;
        this.validityString = validityString;
        this.maxStartDate = maxStartDate;
        this.valuePackActivateExension = valuePackActivateExension;
        this.addons = addons;
        this.addonEnabled = addonEnabled;
    }

    @Override
    public String toString() {
        // Includes only some fields: name, price, duration, rides, dates, membership flag and
        // prior booking time.
        return "WalletSubscription{" +
                "name='" + name + '\'' +
                ", price=" + price +
                ", duration_value=" + duration_value +
                ", multiple_ticket=" + multiple_ticket +
                ", total_rides=" + total_rides +
                ", start_date='" + start_date + '\'' +
                ", end_date='" + end_date + '\'' +
                ", membershipType=" + membershipType +
                ", priorBookingTime=" + priorBookingTime +
                '}';
    }

    /**
     * Reads fields in the order writeToParcel writes them, which is not declaration order:
     * valuePackActivateExension comes right after actual_price. A change to one method must be
     * mirrored in the other, with matching read and write types.
     */
    public WalletSubscription(Parcel in) {
        unlimited = in.readInt();
        id = in.readString();
        name = in.readString();
        code = in.readString();
        price = in.readFloat();
        actual_price = in.readFloat();
        valuePackActivateExension = in.readInt();
        // Each boolean travels as one byte, and any non-zero value reads as true.
        onwardPrice = in.readByte() != 0;
        currency = in.readString();
        duration_value = in.readInt();
        multiple_ticket = in.readByte() != 0;
        total_rides = in.readInt();
        start_date = in.readString();
        end_date = in.readString();
        membershipType = in.readByte() != 0;
        discountPlanType = in.readString();
        priorBookingTime = in.readInt();
        discount = in.readFloat();
        cancellationCharge = in.readFloat();
        // Uses FareBreakup's class loader to locate its CREATOR; a null written by writeParcelable
        // reads back as null.
        fareBreakup = in.readParcelable(FareBreakup.class.getClassLoader());
        description = in.readString();
        timings = in.readString();
        routes = in.readString();
        // readStringList fills an existing list, so a fresh one is created first; tnc is therefore
        // a list after this, empty if nothing was written.
        tnc = new ArrayList<>();
        in.readStringList(tnc);
        categoryName = in.readString();
        categoryDescription = in.readString();
        post_display_text = in.readString();
        passFlow = in.readByte() != 0;
        displayOnApp = in.readByte() != 0;
        validityType = in.readString();
        validityDuration = in.readInt();
        validityString = in.readString();
        maxStartDate = in.readString();
        // Only 0 or 1 is ever written here, so a plan whose addonEnabled was null before
        // parcelling comes back with false.
        addonEnabled = in.readByte() == 0 ? false : true;
        // readTypedList also fills an existing list, rebuilding each entry through Addon.CREATOR.
        addons = new ArrayList<>();
        in.readTypedList(addons, Addon.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Must stay in step with the Parcel constructor field by field, including types: each
     * writeFloat pairs with a readFloat, and each writeInt with a readInt.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(unlimited);
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(code);
        dest.writeFloat(price);
        dest.writeFloat(actual_price);
        dest.writeInt(valuePackActivateExension);
        dest.writeByte((byte) (onwardPrice ? 1 : 0));
        dest.writeString(currency);
        dest.writeInt(duration_value);
        dest.writeByte((byte) (multiple_ticket ? 1 : 0));
        dest.writeInt(total_rides);
        dest.writeString(start_date);
        dest.writeString(end_date);
        dest.writeByte((byte) (membershipType ? 1 : 0));
        dest.writeString(discountPlanType);
        dest.writeInt(priorBookingTime);
        dest.writeFloat(discount);
        dest.writeFloat(cancellationCharge);
        dest.writeParcelable(fareBreakup, flags);
        dest.writeString(description);
        dest.writeString(timings);
        dest.writeString(routes);
        dest.writeStringList(tnc);
        dest.writeString(categoryName);
        dest.writeString(categoryDescription);
        dest.writeString(post_display_text);
        dest.writeByte((byte) (passFlow ? 1 : 0));
        dest.writeByte((byte) (displayOnApp ? 1 : 0));
        dest.writeString(validityType);
        dest.writeInt(validityDuration);
        dest.writeString(validityString);
        dest.writeString(maxStartDate);
        // Boolean.TRUE.equals treats null the same as false and avoids unboxing a null Boolean.
        dest.writeByte((byte) (Boolean.TRUE.equals(addonEnabled) ? 1 : 0));
        // Writes a length followed by each Addon through its own writeToParcel; the reader
        // rebuilds them with Addon.CREATOR.
        dest.writeTypedList(addons);
    }

    /**
     * Android requires this public static field to rebuild plans from a Parcel and to allocate
     * arrays of them.
     */
    public static final Creator<WalletSubscription> CREATOR = new Creator<WalletSubscription>() {
        @Override
        public WalletSubscription createFromParcel(Parcel in) {
            return new WalletSubscription(in);
        }

        @Override
        public WalletSubscription[] newArray(int size) {
            return new WalletSubscription[size];
        }
    };
}
