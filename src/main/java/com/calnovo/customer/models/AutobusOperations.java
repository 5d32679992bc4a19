/*
 * Describes bus operating information in one of two forms: a set of support and contact strings,
 * or a map from a day key to that day's am and pm timing lists. Each constructor fills only its
 * own fields and leaves the others null, so the getters that return data depend on which
 * constructor was used. DayData is the per-day entry that Gson maps.
 */
package com.calnovo.customer.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

public class AutobusOperations {

    /**
     * Set only by the map constructor; it is null after the five-string constructor.
     */
    private Map<String, DayData> days;

    private String message,mTradeArea,mSupportTimes,mSupportDays,mSupportPhone;

    public AutobusOperations(String tradeArea, String timings, String supportDays, String supportPhones,
                             String Message){
        this.message=Message;
        mTradeArea=tradeArea;
        mSupportTimes=timings;
        mSupportDays=supportDays;
        mSupportPhone=supportPhones;
    }

    public AutobusOperations(Map<String, DayData> days) {
        this.days = days;
    }

    public String getMessage() {
        return message;
    }

    public String getTradeArea(){
        return mTradeArea;
    }

    public String getSupportTimes(){
        return mSupportTimes;
    }

    public String getSupportPhones(){
        return mSupportPhone;
    }

    public String getSupportDays(){
        return mSupportDays;
    }

    public Map<String, DayData> getDays() {
        return days;
    }

    /**
     * Returns the value under the first key that the map's iteration gives, so "first" depends on
     * the Map implementation (insertion order for a LinkedHashMap, no defined order for a
     * HashMap). An empty map gives null, and a null map (after the string constructor) throws
     * NullPointerException.
     */
    public DayData getDayDataForFirstDay() {
        String key = null;
        for (Map.Entry<String, DayData> entry : days.entrySet()) {
            key = entry.getKey();
            break;
        }

        if (key != null) {
            return days.get(key);
        }
        return null;
    }

    /**
     * The no-arg constructor leaves both lists null until Gson or the setters fill them.
     */
    public static class DayData {

        @SerializedName("am")
        private List<String> amTimings;

        @SerializedName("pm")
        private List<String> pmTimings;

        public DayData() {

        }

        public DayData(List<String> amTimings, List<String> pmTimings) {
            this.amTimings = amTimings;
            this.pmTimings = pmTimings;
        }

        public List<String> getAmTimings() {
            return amTimings;
        }

        public List<String> getPmTimings() {
            return pmTimings;
        }

        public void setAmTimings(List<String> amTimings) {
            this.amTimings = amTimings;
        }

        public void setPmTimings(List<String> pmTimings) {
            this.pmTimings = pmTimings;
        }
    }
}
