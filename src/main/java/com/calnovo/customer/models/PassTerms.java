/*
 * Holds a company's pass terms. Gson reads it from JSON, and it moves between Android components
 * as a Parcelable. The Parcel layout is a float, two booleans stored as ints, two ints, then four
 * strings, and writeToParcel and the private constructor must keep that order. equals and hashCode
 * cover all nine fields, and getTerms turns the raw terms text into a list of lines.
 */
package com.calnovo.customer.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import java.util.Arrays;
import java.util.List;

public class PassTerms implements Parcelable {

    @SerializedName("max_company_contribution")
    private float maxCompanyContribution;

    @SerializedName("employee_deductible")
    private boolean employeeDeductible;

    @SerializedName("uniform_company_contribution")
    private boolean uniformCompanyContribution;

    @SerializedName("terms")
    private String terms;

    @SerializedName("faqs")
    private String faqs;

    @SerializedName("enrollment_cut_off_date")
    private int enrollmentCutOffDate;

    @SerializedName("validity_period")
    private int validityPeriod;

    @SerializedName("start_date")
    private String startDate;

    @SerializedName("end_date")
    private String endDate;

    public PassTerms() {
    }

    /**
     * Reads fields in writeToParcel's order. Each boolean comes back true only for a stored 1,
     * which matches the 1 or 0 written for it.
     */
    private PassTerms(@NonNull Parcel source) {
        maxCompanyContribution = source.readFloat();
        employeeDeductible = source.readInt() == 1;
        uniformCompanyContribution = source.readInt() == 1;
        enrollmentCutOffDate = source.readInt();
        validityPeriod = source.readInt();
        terms = source.readString();
        faqs = source.readString();
        startDate = source.readString();
        endDate = source.readString();
    }

    public float getMaxCompanyContribution() {
        return maxCompanyContribution;
    }

    public boolean isEmployeeDeductible() {
        return employeeDeductible;
    }

    public boolean isUniformCompanyContribution() {
        return uniformCompanyContribution;
    }

    /**
     * Splits on the two-character sequence carriage return plus line feed, so "a\r\nb" gives ["a",
     * "b"], while text joined by a bare "\n" stays one item. String.split drops trailing empty
     * strings. Arrays.asList returns a fixed-size list, so calling add or remove on the result
     * throws UnsupportedOperationException.
     */
    public @NonNull List<String> getTerms() {
        return Arrays.asList(terms.split("\\r\\n"));
    }

    public @NonNull String getFaqs() {
        return faqs;
    }

    public int getEnrollmentCutOffDate() {
        return enrollmentCutOffDate;
    }

    public int getValidityPeriod() {
        return validityPeriod;
    }

    public @NonNull String getStartDate() {
        return startDate;
    }

    public @NonNull String getEndDate() {
        return endDate;
    }

    /**
     * Compares maxCompanyContribution with Float.compare, so NaN equals NaN and 0.0f differs from
     * -0.0f; every other field is compared exactly.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PassTerms passTerms = (PassTerms) o;

        if (Float.compare(passTerms.maxCompanyContribution, maxCompanyContribution) != 0)
            return false;
        if (employeeDeductible != passTerms.employeeDeductible) return false;
        if (uniformCompanyContribution != passTerms.uniformCompanyContribution) return false;
        if (enrollmentCutOffDate != passTerms.enrollmentCutOffDate) return false;
        if (validityPeriod != passTerms.validityPeriod) return false;
        if (!terms.equals(passTerms.terms)) return false;
        if (!faqs.equals(passTerms.faqs)) return false;
        if (!startDate.equals(passTerms.startDate)) return false;
        return endDate.equals(passTerms.endDate);

    }

    @Override
    public int hashCode() {
        // A zero contribution hashes to 0 instead of its bit pattern. Because -0.0f == +0.0f in
        // Java, -0.0f also takes this branch. This can only make unequal objects share a hash; it
        // never gives equal objects different hashes.
        int result = (maxCompanyContribution != +0.0f ? Float.floatToIntBits(maxCompanyContribution)
                : 0);
        result = 31 * result + (employeeDeductible ? 1 : 0);
        result = 31 * result + (uniformCompanyContribution ? 1 : 0);
        result = 31 * result + terms.hashCode();
        result = 31 * result + faqs.hashCode();
        result = 31 * result + enrollmentCutOffDate;
        result = 31 * result + validityPeriod;
        result = 31 * result + startDate.hashCode();
        result = 31 * result + endDate.hashCode();
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Each boolean is written through writeInt as 1 or 0. The order must match the private
     * constructor field for field.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(maxCompanyContribution);
        dest.writeInt(employeeDeductible ? 1 : 0);
        dest.writeInt(uniformCompanyContribution ? 1 : 0);
        dest.writeInt(enrollmentCutOffDate);
        dest.writeInt(validityPeriod);
        dest.writeString(terms);
        dest.writeString(faqs);
        dest.writeString(startDate);
        dest.writeString(endDate);
    }

    public static final Parcelable.Creator<PassTerms> CREATOR = new Parcelable.Creator<PassTerms>() {
        @Override
        public PassTerms createFromParcel(Parcel source) {
            return new PassTerms(source);
        }

        @Override
        public PassTerms[] newArray(int size) {
            return new PassTerms[size];
        }
    };
}
