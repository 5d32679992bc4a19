/*
 * Describes a driver and their cab, built from the full constructor, from setters, or from a
 * parcel. Most accessors return fields as stored, but getPhone derives a dialable number from
 * phone and countryPhoneCode. writeToParcel and the private Parcel constructor share a strict
 * positional order that includes the nested coordinates object.
 */
package com.calnovo.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class Driver implements Parcelable{
	
	private String name;
	private String phone;
	private long cabId;
	private String car;
	private String registration;
	private String cabType;
	/**
	 * smsBased and inactive are plain ints carried as-is; this class attaches no meaning to their
	 * values.
	 */
	private int smsBased;
	private int inactive;
	private String displayCategoryName;
	private String companyName;
	/**
	 * The defaults 5, 23, "+91" and "RS" apply only when an object comes from the no-argument
	 * constructor; the full constructor and the parcel overwrite them.
	 */
	private int startDayHr=5;
	private int startNightHr=23;
	private String countryPhoneCode="+91";
	private String currency = "RS";
	private String driverImageLink;
	/**
	 * Travels through the parcel as a nested Parcelable; a null value is written and read back as
	 * null.
	 */
	private MapCoordinates coordinates;
	
	public Driver(){}
	
	/**
	 * Copies every argument into its field with no checks, so the defaults above are replaced even
	 * by null or zero arguments.
	 */
	public Driver(String name, String phone, long cabId, String car, String registration, String cabType, 
            int smsBased, int inactive, String displayCategoryName, String companyName, int startDayHr,
            int startNightHr, String countryPhoneCode, String currency, String driverImageLink, MapCoordinates coordinates) {
		
		this.name = name;
		this.phone = phone;
		this.cabId = cabId;
		this.car = car;
		this.registration = registration;
		this.cabType = cabType;
		this.smsBased = smsBased;
		this.inactive = inactive;
		this.displayCategoryName = displayCategoryName;
		this.companyName = companyName;
		this.startDayHr=startDayHr;
		this.startNightHr=startNightHr;
		this.countryPhoneCode=countryPhoneCode;
		this.currency = currency;
		this.driverImageLink=driverImageLink;
		this.coordinates = coordinates;
	}
	
	/**
	 * Returns phone unchanged when it already starts with "+", otherwise prefixes
	 * countryPhoneCode: phone "9876543210" with the default "+91" gives "+919876543210". It calls
	 * startsWith on phone, so a null phone throws NullPointerException, and a null
	 * countryPhoneCode produces the text "null" before the digits.
	 */
	public String getPhone() {
		if(phone.startsWith("+")){
			return phone;
		}
		else{
			return countryPhoneCode+phone;
		}
	}
	

	/**
	 * Reads values in exactly the order writeToParcel writes them; the MapCoordinates class loader
	 * lets readParcelable find that class when rebuilding coordinates.
	 */
	private Driver(Parcel in ) {
	    this.name = in.readString();
        this.phone = in.readString();
        this.cabId = in.readLong();
        this.car = in.readString();
        this.registration = in.readString();
        this.cabType = in.readString();
        this.smsBased = in.readInt();
        this.inactive = in.readInt();
        this.displayCategoryName = in.readString();
        this.companyName = in.readString();
        this.startDayHr = in.readInt();
        this.startNightHr = in.readInt();
        this.countryPhoneCode = in.readString();
        this.currency = in.readString();
        this.driverImageLink = in.readString();
        this.coordinates = in.readParcelable(MapCoordinates.class.getClassLoader());
    }

	public int describeContents() {
		return 0;
	}

	/**
	 * Any change to the field order here must be mirrored in the Parcel constructor, since values
	 * are read back by position alone.
	 */
	public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeString(this.phone);
        dest.writeLong(this.cabId);
        dest.writeString(this.car);
        dest.writeString(this.registration);
        dest.writeString(this.cabType);
        dest.writeInt(this.smsBased);
        dest.writeInt(this.inactive);
        dest.writeString(this.displayCategoryName);
        dest.writeString(this.companyName);
        dest.writeInt(this.startDayHr);
        dest.writeInt(this.startNightHr);
        dest.writeString(this.countryPhoneCode);
        dest.writeString(this.currency);
        dest.writeString(this.driverImageLink);
        dest.writeParcelable(this.coordinates, 0);
	}
    /**
     * Used by Android to rebuild Driver objects and arrays from a parcel.
     */
    public static final Parcelable.Creator<Driver> CREATOR = new Parcelable.Creator<Driver>() {
        public Driver createFromParcel(Parcel source) {
            return new Driver(source);
        }

        public Driver[] newArray(int size) {
            return new Driver[size];
        }
    };

    public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Stores the raw number; getPhone, not this setter, adds the country code.
	 */
	public void setPhone(String phone) {
		this.phone = phone;
	}

	public long getCabId() {
		return cabId;
	}

	public void setCabId(long cabId) {
		this.cabId = cabId;
	}

	public String getCar() {
		return car;
	}

	public void setCar(String car) {
		this.car = car;
	}

	public String getRegistration() {
		return registration;
	}

	public void setRegistration(String registration) {
		this.registration = registration;
	}

	public String getCabType() {
		return cabType;
	}

	public void setCabType(String cabType) {
		this.cabType = cabType;
	}

	public int getSmsBased() {
		return smsBased;
	}

	public void setSmsBased(int smsBased) {
		this.smsBased = smsBased;
	}

	public int getInactive() {
		return inactive;
	}

	public void setInactive(int inactive) {
		this.inactive = inactive;
	}

	public String getDisplayCategoryName() {
		return displayCategoryName;
	}

	public void setDisplayCategoryName(String displayCategoryName) {
		this.displayCategoryName = displayCategoryName;
	}

	public String getCompanyName() {
		return companyName;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	public int getStartDayHr() {
		return startDayHr;
	}

	public void setStartDayHr(int startDayHr) {
		this.startDayHr = startDayHr;
	}

	public int getStartNightHr() {
		return startNightHr;
	}

	public void setStartNightHr(int startNightHr) {
		this.startNightHr = startNightHr;
	}

	public String getCountryPhoneCode() {
		return countryPhoneCode;
	}

	public void setCountryPhoneCode(String countryPhoneCode) {
		this.countryPhoneCode = countryPhoneCode;
	}

	public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getDriverImageLink() {
		return driverImageLink;
	}
	public void setDriverImageLink(String driverImageLink) {
		this.driverImageLink = driverImageLink;
	}

	public MapCoordinates getCoordinates() {
		return coordinates;
	}

	public void setCoordinates(MapCoordinates coordinates) {
		this.coordinates = coordinates;
	}
}
