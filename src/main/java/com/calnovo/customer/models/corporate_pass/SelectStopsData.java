/*
 * Mutable bundle of an optional company details response, company, office list, pass terms and
 * preferred time list. Callers create it with the no-argument constructor and fill it through
 * setters. It travels between Android components as a Parcelable. equals and hashCode compare
 * field by field and treat two nulls as equal.
 */
package com.calnovo.customer.models.corporate_pass;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.calnovo.customer.models.Company;
import com.calnovo.customer.models.CompanyDetailsResponse;
import com.calnovo.customer.models.Office;
import com.calnovo.customer.models.PassTerms;

import java.util.ArrayList;
import java.util.List;

public class SelectStopsData implements Parcelable {

    @Nullable
    private CompanyDetailsResponse companyDetailsResponse;
    @Nullable
    private Company company;
    @Nullable
    private List<Office> offices;
    @Nullable
    private PassTerms passTerms;
    @Nullable
    private List<String> preferredTimeList;

    public SelectStopsData() {}

    /**
     * Fields are written in this order and must be read back in the same order by the Parcel
     * constructor. The two lists use the typed-list and string-list forms rather than
     * writeParcelable.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.companyDetailsResponse, flags);
        dest.writeParcelable(this.company, flags);
        dest.writeTypedList(this.offices);
        dest.writeParcelable(this.passTerms, flags);
        dest.writeStringList(this.preferredTimeList);
    }

    /**
     * Both lists are created empty before reading, so an instance read from a Parcel always has
     * non-null offices and preferredTimeList, even though the setters accept null.
     */
    private SelectStopsData(@NonNull Parcel in) {
        this.companyDetailsResponse = in.readParcelable(CompanyDetailsResponse.class.getClassLoader());
        this.company = in.readParcelable(Company.class.getClassLoader());
        this.offices = new ArrayList<>();
        // Each Office is rebuilt through Office.CREATOR, which matches writeTypedList on the write
        // side.
        in.readTypedList(this.offices, Office.CREATOR);
        this.passTerms = in.readParcelable(PassTerms.class.getClassLoader());
        this.preferredTimeList = new ArrayList<>();
        in.readStringList(preferredTimeList);
    }

    @Nullable
    public CompanyDetailsResponse getCompanyDetailsResponse() {
        return companyDetailsResponse;
    }

    public void setCompanyDetailsResponse(@Nullable CompanyDetailsResponse companyDetailsResponse) {
        this.companyDetailsResponse = companyDetailsResponse;
    }

    @Nullable
    public Company getCompany() {
        return company;
    }

    public void setCompany(@Nullable Company company) {
        this.company = company;
    }

    @Nullable
    public List<Office> getOffices() {
        return offices;
    }

    /**
     * Stores the given list itself rather than a copy, so later changes to that list show through
     * getOffices and affect equals and hashCode.
     */
    public void setOffices(@Nullable List<Office> offices) {
        this.offices = offices;
    }

    @Nullable
    public PassTerms getPassTerms() {
        return passTerms;
    }

    public void setPassTerms(@Nullable PassTerms passTerms) {
        this.passTerms = passTerms;
    }

    @Nullable
    public List<String> getPreferredTimeList() {
        return preferredTimeList;
    }

    public void setPreferredTimeList(@Nullable List<String> preferredTimeList) {
        this.preferredTimeList = preferredTimeList;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SelectStopsData that = (SelectStopsData) o;

        // Any field may be null: two nulls match, and a null against a value does not. Lists
        // compare element by element in order through List.equals.
        if (companyDetailsResponse != null ? !companyDetailsResponse.equals(that.companyDetailsResponse) : that.companyDetailsResponse != null)
            return false;
        if (company != null ? !company.equals(that.company) : that.company != null) return false;
        if (offices != null ? !offices.equals(that.offices) : that.offices != null) return false;
        if (passTerms != null ? !passTerms.equals(that.passTerms) : that.passTerms != null)
            return false;
        return preferredTimeList != null ? preferredTimeList.equals(that.preferredTimeList) : that.preferredTimeList == null;

    }

    @Override
    public int hashCode() {
        // Null fields add 0. For example, an instance with every field null hashes to 0, since
        // each step computes 31 times 0 plus 0.
        int result = companyDetailsResponse != null ? companyDetailsResponse.hashCode() : 0;
        result = 31 * result + (company != null ? company.hashCode() : 0);
        result = 31 * result + (offices != null ? offices.hashCode() : 0);
        result = 31 * result + (passTerms != null ? passTerms.hashCode() : 0);
        result = 31 * result + (preferredTimeList != null ? preferredTimeList.hashCode() : 0);
        return result;
    }

    public static final Parcelable.Creator<SelectStopsData> CREATOR = new Parcelable.Creator<SelectStopsData>() {
        @Override
        public SelectStopsData createFromParcel(Parcel source) {
            return new SelectStopsData(source);
        }

        @Override
        public SelectStopsData[] newArray(int size) {
            return new SelectStopsData[size];
        }
    };
}
