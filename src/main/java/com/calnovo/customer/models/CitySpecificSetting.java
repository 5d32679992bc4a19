/*
 * Holds Gson-mapped settings for one city: menu order, starting screen, city name and menu labels.
 * getMenuLabelMap indexes the labels by their sequence number on first use and caches the result.
 */
package com.calnovo.customer.models;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CitySpecificSetting {

	@SerializedName("menu_sequences")
	private List<Integer> mMenuSequences;

	private Map<Integer, String> mMenuLabelMap; // built lazily from mMenuLabels and cached.

	@SerializedName("menu_labels")
	private List<MenuLabel> mMenuLabels;

	@SerializedName("starting_screen")
	private Integer mStartingScreen;

	@SerializedName("city")
	private String mCity;

	public CitySpecificSetting() {
	}


	public List<Integer> getMenuSequences() {
		return mMenuSequences;
	}

	public Integer getStartingScreen(){
		return mStartingScreen;
	}

	public String getCity(){
		return mCity;
	}

	/**
	 * Builds the map once, so later changes to mMenuLabels are not reflected. When the labels are
	 * null nothing is cached and the check runs again on the next call. On a duplicate sequence
	 * the later label wins: (1,"Home") then (1,"Trips") give {1:"Trips"}.
	 */
	public Map<Integer, String> getMenuLabelMap() {
		if (mMenuLabelMap == null) {
			if (mMenuLabels == null) {
				return null;
			}
			mMenuLabelMap = new HashMap<>(mMenuLabels.size());
			for (MenuLabel label : mMenuLabels) {
				mMenuLabelMap.put(label.getId(), label.getLabel());
			}
		}
		return mMenuLabelMap;
	}

	/**
	 * Non-static inner class filled by Gson from the JSON keys sequence and label.
	 */
	private class MenuLabel {

		public int getId() {
			return mId;
		}

		public String getLabel() {
			return mLabel;
		}

		@SerializedName("sequence")
		private int mId;

		@SerializedName("label")
		private String mLabel;

	}
}
