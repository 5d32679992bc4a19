/*
 * Gathers the pieces of a pass request as they are chosen: home and work selectors, route,
 * preferred time, outbound and return route details, the chosen Offering and value packs, dates,
 * time ranges and pickup times. Each piece has its own getter and setter. The class is Parcelable,
 * and writeToParcel and the private Parcel constructor handle all fourteen fields in one shared
 * order. equals, hashCode and toString consider only the first six fields.
 */
package com.calnovo.customer.models.corporate_pass;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.calnovo.customer.models.SelectStopsContent;

import java.util.ArrayList;
import java.util.List;

public class PassRequest implements Parcelable {

    @Nullable
    private SelectStopsContent.HomeSelector homeSelector;

    @Nullable
    private SelectStopsContent.WorkSelector workSelector;

    @Nullable
    private SelectStopsContent.Route route;

    @Nullable
    private SelectStopsContent.PreferredTime preferredTime;

    @Nullable
    private RouteDetail routeDetail;

    @Nullable
    private RouteDetail returnRouteDetail;

    @Nullable
    private List<OfferingDetail.ValuePack> selectedValuePacks;

    @Nullable
    private OfferingDetail.Offering offering;

    /**
     * These six fields carry no nullability annotations; each stays null until its setter is
     * called or a parcel supplies it.
     */
    private String startDate;
    private String endDate;
    private String timeRange;
    private String returnTimeRange;
    private CorporatePassTime corporatePassTimePickup;
    private CorporatePassTime corporatePassTimeReturnPickup;


    /**
     * Starts with every field null; callers fill the request piece by piece through the setters.
     */
    public PassRequest() {
    }

    @Nullable
    public List<OfferingDetail.ValuePack> getSelectedValuePacks() {
        return selectedValuePacks;
    }

    public void setSelectedValuePacks(@Nullable List<OfferingDetail.ValuePack> selectedValuePacks) {
        this.selectedValuePacks = selectedValuePacks;
    }

    /**
     * Builds a fresh list on each call, so changing it never alters the selection. Packs [A, B]
     * give ids ["A", "B"] in the same order, and a null or empty selection gives an empty list,
     * never null.
     */
    public List<String> getSelectedValuePacksIds() {
        List<String> ids = new ArrayList<>();
        if (selectedValuePacks != null) {
            for (OfferingDetail.ValuePack valuePack : selectedValuePacks) {
                ids.add(valuePack.getValuePackId());
            }
        }
        return ids;
    }

    @Nullable
    public OfferingDetail.Offering getOffering() {
        return offering;
    }

    public void setOffering(@Nullable OfferingDetail.Offering offering) {
        this.offering = offering;
    }

    @Nullable
    public RouteDetail getRouteDetail() {
        return routeDetail;
    }

    public void setRouteDetail(@Nullable RouteDetail routeDetail) {
        this.routeDetail = routeDetail;
    }

    @Nullable
    public RouteDetail getReturnRouteDetail() {
        return returnRouteDetail;
    }

    public void setReturnRouteDetail(@Nullable RouteDetail returnRouteDetail) {
        this.returnRouteDetail = returnRouteDetail;
    }

    @Nullable
    public SelectStopsContent.HomeSelector getHomeSelector() {
        return homeSelector;
    }

    public void setHomeSelector(@Nullable SelectStopsContent.HomeSelector homeSelector) {
        this.homeSelector = homeSelector;
    }

    @Nullable
    public SelectStopsContent.WorkSelector getWorkSelector() {
        return workSelector;
    }

    public void setWorkSelector(@Nullable SelectStopsContent.WorkSelector workSelector) {
        this.workSelector = workSelector;
    }

    @Nullable
    public SelectStopsContent.Route getRoute() {
        return route;
    }

    public void setRoute(@Nullable SelectStopsContent.Route route) {
        this.route = route;
    }

    @Nullable
    public SelectStopsContent.PreferredTime getPreferredTime() {
        return preferredTime;
    }

    public void setPreferredTime(@Nullable SelectStopsContent.PreferredTime preferredTime) {
        this.preferredTime = preferredTime;
    }

    /**
     * Only the selectors, route, preferred time and the two route details are compared, each
     * null-safely. Two requests that differ only in offering, value packs, dates, time ranges or
     * pickup times are therefore equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PassRequest that = (PassRequest) o;

        if (homeSelector != null ? !homeSelector.equals(that.homeSelector) : that.homeSelector != null)
            return false;
        if (workSelector != null ? !workSelector.equals(that.workSelector) : that.workSelector != null)
            return false;
        if (route != null ? !route.equals(that.route) : that.route != null) return false;
        if (preferredTime != null ? !preferredTime.equals(that.preferredTime) : that.preferredTime != null)
            return false;
        if (routeDetail != null ? !routeDetail.equals(that.routeDetail) : that.routeDetail != null)
            return false;
        return returnRouteDetail != null ? returnRouteDetail.equals(that.returnRouteDetail) : that.returnRouteDetail == null;

    }

    /**
     * Hashes the same six fields as equals, with a null field contributing 0, so equal requests
     * always share a hash.
     */
    @Override
    public int hashCode() {
        int result = homeSelector != null ? homeSelector.hashCode() : 0;
        result = 31 * result + (workSelector != null ? workSelector.hashCode() : 0);
        result = 31 * result + (route != null ? route.hashCode() : 0);
        result = 31 * result + (preferredTime != null ? preferredTime.hashCode() : 0);
        result = 31 * result + (routeDetail != null ? routeDetail.hashCode() : 0);
        result = 31 * result + (returnRouteDetail != null ? returnRouteDetail.hashCode() : 0);
        return result;
    }

    /**
     * Reads the fields in the order writeToParcel writes them. Each readParcelable returns null
     * where a null was written, so optional pieces round-trip as null.
     */
    private PassRequest(@NonNull Parcel in) {
        this.homeSelector = in.readParcelable(SelectStopsContent.HomeSelector.class.getClassLoader());
        this.workSelector = in.readParcelable(SelectStopsContent.WorkSelector.class.getClassLoader());
        this.route = in.readParcelable(SelectStopsContent.Route.class.getClassLoader());
        this.preferredTime = in.readParcelable(SelectStopsContent.PreferredTime.class.getClassLoader());
        this.routeDetail = in.readParcelable(RouteDetail.class.getClassLoader());
        this.returnRouteDetail = in.readParcelable(RouteDetail.class.getClassLoader());
        // readTypedList fills a list supplied by the caller, so the list is created first. After
        // unparceling, selectedValuePacks is always a non-null list.
        selectedValuePacks = new ArrayList<>();
        in.readTypedList(selectedValuePacks, OfferingDetail.ValuePack.CREATOR);
        this.offering = in.readParcelable(SelectStopsContent.Offering.class.getClassLoader());
        this.startDate = in.readString();
        this.endDate = in.readString();
        this.timeRange = in.readString();
        this.returnTimeRange = in.readString();
        this.corporatePassTimePickup = in.readParcelable(CorporatePassTime.class.getClassLoader());
        this.corporatePassTimeReturnPickup = in.readParcelable(CorporatePassTime.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * writeParcelable stores each object's class name so the reader can locate its creator.
     * writeTypedList stores no class names, which is why the read side names ValuePack.CREATOR
     * explicitly.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.homeSelector, flags);
        dest.writeParcelable(this.workSelector, flags);
        dest.writeParcelable(this.route, flags);
        dest.writeParcelable(this.preferredTime, flags);
        dest.writeParcelable(this.routeDetail, flags);
        dest.writeParcelable(this.returnRouteDetail, flags);
        dest.writeTypedList(this.selectedValuePacks);
        dest.writeParcelable(this.offering, flags);
        dest.writeString(this.startDate);
        dest.writeString(this.endDate);
        dest.writeString(this.timeRange);
        dest.writeString(this.returnTimeRange);
        dest.writeParcelable(this.corporatePassTimePickup, flags);
        dest.writeParcelable(this.corporatePassTimeReturnPickup, flags);
    }

    /**
     * Android looks up this field by name to rebuild a PassRequest from a parcel.
     */
    public static final Creator<PassRequest> CREATOR = new Creator<PassRequest>() {
        @Override
        public PassRequest createFromParcel(Parcel source) {
            return new PassRequest(source);
        }

        @Override
        public PassRequest[] newArray(int size) {
            return new PassRequest[size];
        }
    };

    /**
     * Prints the same six fields that equals uses; the offering, packs, dates, ranges and pickup
     * times are not shown.
     */
    @Override
    public String toString() {
        return "PassRequest{" +
                "homeSelector=" + homeSelector +
                ", workSelector=" + workSelector +
                ", route=" + route +
                ", preferredTime=" + preferredTime +
                ", routeDetail=" + routeDetail +
                ", returnRouteDetail=" + returnRouteDetail +
                '}';
    }

    /**
     * These dates are stored separately from the Offering's own start and end dates; nothing in
     * this class copies one into the other.
     */
    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    /**
     * The setters for the return leg and the outbound leg are independent, so setting one never
     * fills or clears the other.
     */
    public void setReturnTimeRange(String returnTimeRange) {
        this.returnTimeRange = returnTimeRange;
    }

    public void setCorporatePassTimeReturnPickup(CorporatePassTime corporatePassTimeReturnPickup) {
        this.corporatePassTimeReturnPickup = corporatePassTimeReturnPickup;
    }

    public void setTimeRange(String timeRange) {
        this.timeRange = timeRange;
    }

    public void setCorporatePassTimePickup(CorporatePassTime corporatePassTimePickup) {
        this.corporatePassTimePickup = corporatePassTimePickup;
    }

    public String getReturnTimeRange() {
        return returnTimeRange;
    }

    public CorporatePassTime getCorporatePassTimeReturnPickup() {
        return corporatePassTimeReturnPickup;
    }

    /**
     * Returned exactly as set; no parsing or format check is applied to the range strings.
     */
    public String getTimeRange() {
        return timeRange;
    }

    public CorporatePassTime getCorporatePassTimePickup() {
        return corporatePassTimePickup;
    }

}
