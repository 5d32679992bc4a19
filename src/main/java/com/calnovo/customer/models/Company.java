/*
 * Company record that implements Parcelable. It is filled by Gson from JSON, from a
 * CompanyDetailsResponse, or back from a Parcel. The selected flag is local state with no
 * annotated key, but it is written to the parcel and is part of equals and hashCode. writeToParcel
 * and the private Parcel constructor must keep the same field order.
 */
package com.calnovo.customer.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

public class Company implements Parcelable {

    @SerializedName("id")
    private int id;

    @SerializedName("company_name")
    private String name;

    @SerializedName("logo_image_url")
    private String logo;

    @SerializedName("email_alias")
    private String emailAlias;

    @SerializedName("corporate_exclusive")
    private boolean exclusive;

    @SerializedName("corporate_pass_client")
    private boolean passClient;

    /**
     * Because it is part of equality and hashing, two otherwise identical companies are unequal
     * when only one of them is selected.
     */
    private boolean selected;


    public Company() {

    }

    /**
     * Reads in exactly the order writeToParcel writes: int, three strings, then three booleans
     * stored as ints. Only 1 reads as true. Changing one method without the other shifts every
     * later field.
     */
    private Company(@NonNull Parcel parcel) {
        id        = parcel.readInt();
        name      = parcel.readString();
        logo      = parcel.readString();
        emailAlias = parcel.readString();
        exclusive = parcel.readInt() == 1;
        passClient = parcel.readInt() == 1;
        selected = parcel.readInt() == 1;

    }

    /**
     * If details has no response, every field keeps its default: id 0, null strings and false
     * flags.
     */
    public Company(@NonNull CompanyDetailsResponse details) {
        CompanyDetailsResponse.Response response = details.getResponse();

        if (response != null) {
            id        = response.getCompanyId();
            name      = response.getCompanyName();
            logo      = response.getCompanyLogo();
            emailAlias = response.getEmailAlias();
            exclusive = response.isExclusive();
            passClient = response.isPassClient();
        }
    }

    public int getId() {
        return id;
    }

    @NonNull
    public String getName() {
        return name;
    }

    @NonNull
    public String getLogo() {
        return logo;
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

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Company company = (Company) o;

        // Compares all seven fields, including selected; a null string equals only another null.
        if (id != company.id) return false;
        if (exclusive != company.exclusive) return false;
        if (passClient != company.passClient) return false;
        if (selected != company.selected) return false;
        if (name != null ? !name.equals(company.name) : company.name != null) return false;
        if (logo != null ? !logo.equals(company.logo) : company.logo != null) return false;
        return !(emailAlias != null ? !emailAlias.equals(company.emailAlias) : company.emailAlias != null);
    }

    @Override
    public int hashCode() {
        // Combines the same fields that equals compares, using multiplier 31 and booleans as 1 or
        // 0, so equal companies hash alike.
        int result = id;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (logo != null ? logo.hashCode() : 0);
        result = 31 * result + (emailAlias != null ? emailAlias.hashCode() : 0);
        result = 31 * result + (exclusive ? 1 : 0);
        result = 31 * result + (passClient ? 1 : 0);
        result = 31 * result + (selected ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        return "Company{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", logo='" + logo + '\'' +
                ", emailAlias='" + emailAlias + '\'' +
                ", exclusive=" + exclusive +
                ", passClient=" + passClient +
                ", selected=" + selected +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The flags argument is not used; the write order must match the private Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(id);
        parcel.writeString(name);
        parcel.writeString(logo);
        parcel.writeString(emailAlias);
        parcel.writeInt(exclusive ? 1 : 0);
        parcel.writeInt(passClient ? 1 : 0);
        parcel.writeInt(selected ? 1 : 0);
    }

    /**
     * Android uses this to rebuild a Company from a Parcel through the private constructor and to
     * create typed arrays of the right size.
     */
    public static final Creator<Company> CREATOR = new Creator<Company>() {
        @Override
        public Company createFromParcel(Parcel parcel) {
            return new Company(parcel);
        }

        @Override
        public Company[] newArray(int size) {
            return new Company[size];
        }
    };
}
