/*
 * Holds the stop points sent by the server and answers lookups over them: pickups by code, id or
 * name, and destination names and codes by pickup name or by position. Most lookups scan in list
 * order and return the first match, or null if none matches. The object can be parcelled or
 * Java-serialised. The Parcel path carries only the pickups list, so a rebuilt copy has a null
 * pickupsDestinationMap.
 */
package com.calnovo.customer.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;
import com.calnovo.entity.Destination;
import com.calnovo.entity.Pickup;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Internal holder for {@link Pickup}
 * Class for serializing directly from server.
 */
public class PickupsList implements Parcelable, Serializable {

	@SerializedName("stop_points")
	private List<Pickup> pickups;

	@SerializedName("pickups_destinations")
	private List<StopsList> pickupsDestinationMap;

	/**
	 * Chains to the no-argument constructor first, so pickups is an empty list that readTypedList
	 * can fill; without that call the target list would be null.
	 */
	private PickupsList(Parcel source){
		this();
		source.readTypedList(pickups, Pickup.CREATOR);
	}

	public PickupsList(){
		pickups = new ArrayList<>();
	}

	/**
	 * Stores the given list reference itself, so later changes to that list show through this
	 * object.
	 */
	public PickupsList(List<Pickup> pickupList){
		this.pickups = pickupList;
	}

	public List<Pickup> getPickups() {
		return pickups;
	}
	public List<StopsList> getPickupsDestinationMap() {
		return pickupsDestinationMap;
	}

	public void setPickups(List<Pickup> pickups) {
		this.pickups = pickups;
	}

	/**
	 * Returns the first pickup whose getCode equals code, or null after the whole list is scanned
	 * without a match.
	 */
	public @Nullable Pickup findPickupByCode(String code) {
		for (Pickup pickup : pickups) {
			if (pickup.getCode().equals(code)) {
				return pickup;
			}
		}
		return null;
	}

	public @Nullable Pickup findPickupById(String id) {
		for (Pickup pickup : pickups) {
			if (pickup.getId().equals(id)) {
				return pickup;
			}
		}
		return null;
	}

	/**
	 * This method is to find the {@link Pickup} whose name is passed in
	 * @param pickupName name of the pickup.
	 * @return {@link Pickup}
	 */
	public @Nullable
	Pickup findPickupByName(@NonNull String pickupName) {
		Pickup pickup;
		for (int i = 0; i < pickups.size(); i++) {
			pickup = pickups.get(i);
			if (pickupName.equals(pickup.getName()))
				return pickup;
		}
		return null;
	}

	/**
	 * This method is to find the {@link Destination} having name passed in
	 * @param pickup		{@link Pickup}, the one to search in.
	 * @param destinationName	name of the destination.
	 * @return	{@link Destination}
	 */
	public @Nullable
	Destination findDestinationByName(@NonNull Pickup pickup, @NonNull String destinationName) {
		List<Destination> destinations = pickup.getDestinations();
		Destination destination;
		for (int i = 0; i < destinations.size(); i++) {
			destination = destinations.get(i);
			if (destinationName.equals(destination.getName()))
				return destination;
		}
		return null;
	}


	public List<String> getPickupsNames(){
		List<String> pickupsList = new ArrayList<>();
		for (Pickup pickup : pickups) {
			pickupsList.add(pickup.getName());
		}
		return pickupsList;
	}
	
	/**
	 * Returns null instead of throwing when pickups is null or the index is at or past its end,
	 * for example index 3 on a three-item list.
	 */
	public String getPickupCode(int index){
		if(pickups!=null&& pickups.size()>index){
			return pickups.get(index).getCode(); 
		}else{
			return null;
		}
	}

	public String getPickupCode(String pickupName){
		for (Pickup pickup : pickups) {
			if(pickupName.equals(pickup.getName())){
				return pickup.getCode();
			}
		}
		return null;
	}

	/**
	 * Unlike the other name lookups, this does not stop at the first match. If two pickups share
	 * pickupName, their destination names are appended one after the other. Returns an empty list,
	 * not null, when no pickup matches.
	 */
	public List<String> getDestinationasList(String pickupName){
		List<String> destinationList = new ArrayList<>();
		for (Pickup pickup : pickups) {
			if(pickupName.equals(pickup.getName())){
				for (Destination destination : pickup.getDestinations()) {
					destinationList.add(destination.getName());
				}
			}
		}
		return destinationList;
	}

	/**
	 * Returns the destination list that getDestinations gives for the first pickup with this name,
	 * or null when no pickup matches.
	 */
	public List<Destination> getDestinationasModel(String pickupName){
		for (Pickup pickup : pickups) {
			if(pickupName.equals(pickup.getName())){
				return pickup.getDestinations();
			}
		}
		return null;
	}
	/**
	 * Shorthand for the code of the pickup's destination at index 0.
	 */
	public String getDestinationCode(Pickup pickup){
		return getDestinationCode(pickup, 0);
	}

	public String getDestinationCode(Pickup pickup, int index){
		List<Destination> destinations= pickup.getDestinations();
		if(destinations!=null && destinations.size() > index){
			return destinations.get(index).getCode();
		}
		return null;
	}

	/**
	 * Checks both levels: a null list, or a pickup or destination index at or past its list's
	 * size, gives null.
	 */
	public String getDestinationCode(int pickupIndex,int destinationIndex){
		if(pickups!=null && pickups.size() > pickupIndex){
			List<Destination> destinations= pickups.get(pickupIndex).getDestinations();
			if(destinations!=null && destinations.size() > destinationIndex){
				return destinations.get(destinationIndex).getCode();
			}
		}
		return null;
	}

	/**
	 * Searches destinations only under pickups named pickupName; a matching destination name under
	 * any other pickup is not found.
	 */
	public String getDestinationCode(String pickupName, String destinationName){
		for (Pickup pickup : pickups) {
			if(pickupName.equals(pickup.getName())){
				for (Destination destination : pickup.getDestinations()) {
					if(destinationName.equals(destination.getName())){
						return destination.getCode();
					}
				}
			}
		}
		return null;
	}

	/**
	 * Gives the same result as findPickupByName: it breaks out at the first pickup with that name,
	 * or returns null if none matches.
	 */
	public @Nullable Pickup getPickupByName(String pickupName){
		Pickup pickup = null;
		for (Pickup pickupLoop : pickups) {
			if(pickupName.equals(pickupLoop.getName())){
				pickup = pickupLoop;
				break;
			}
		}
		return pickup;
	}

	public static final Creator<PickupsList> CREATOR = new Creator<PickupsList>() {
		@Override
		public PickupsList createFromParcel(Parcel source) {
			return new PickupsList(source);
		}

		@Override
		public PickupsList[] newArray(int size) {
			return new PickupsList[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes only pickups, which is the one list the private Parcel constructor reads back.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeTypedList(pickups);
	}
}
