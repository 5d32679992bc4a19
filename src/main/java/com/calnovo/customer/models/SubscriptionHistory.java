/*
 * Interprets a customer's subscription JSON, which has active, upcoming and expired slots for both
 * value-pack plans and passes, plus a pass list, and decides which one to show. Each query checks
 * the slots in a fixed priority order and returns the first non-null match together with one of
 * the int codes declared at the top. When both a pass and a plan are upcoming, or both are
 * expired, getPassorValuePack chooses between them by parsing their dates with the private
 * isBefore and isAfter helpers.
 */
package com.calnovo.customer.models;

import com.google.gson.annotations.SerializedName;
import com.calnovo.utils.DateUtils;
import com.calnovo.utils.Pair;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class SubscriptionHistory {

    // Subscription not available
    public static final int NONE = 0;

    // ValuePack
    public static final int ACTIVE_PLAN = 1;
    public static final int UPCOMING_PLAN = 2;
    public static final int EXPIRED_PLAN = 3;

    // Pass
    public static final int PASS = 4;
    /**
     * PASS and VALUE_PACK are the two results of getPassorValuePack other than NONE; codes 1 to 3
     * go with plans and 6 to 8 with passes, so the groups never overlap.
     */
    public static final int VALUE_PACK = 5;
    public static final int ACTIVE_PASS = 6;
    public static final int UPCOMING_PASS = 7;
    public static final int EXPIRED_PASS = 8;

    @SerializedName("active_plan")
    private ValuePack currentPlan;

    @SerializedName("active_pass")
    private PassDetails currentPass;

    @SerializedName("upcoming_plan")
    private ValuePack upcomingPlan;

    @SerializedName("upcoming_pass")
    private PassDetails upcomingPass;

    @SerializedName("expired_plan")
    private ValuePack previousPlan;

    @SerializedName("expired_pass")
    private PassDetails previousPass;

    @SerializedName("customer_passes")
    private List<PassDetails> customerPassList;

    /**
     * Checks the active plan first, then the upcoming one, and uses each only if its isDateExpired
     * returns false; the expired plan is returned without that check. With no plan at all the
     * result is (null, 0), where 0 equals NONE.
     */
    public Pair<ValuePack, Integer> getAppropriateSubscriptionPlan() {
        if(currentPlan != null && !currentPlan.isDateExpired())
            return new Pair<>(currentPlan, ACTIVE_PLAN);
        else if(upcomingPlan != null && !upcomingPlan.isDateExpired()) {
            return new Pair<>(upcomingPlan, UPCOMING_PLAN);
        } else if(previousPlan != null) {
            return new Pair<>(previousPlan, EXPIRED_PLAN);
        }
        return new Pair<>(null, 0);
    }

    public int getPassorValuePack(){

        if(currentPass != null)
            return PASS;
        else if(currentPlan!=null)
            return VALUE_PACK;
        else if(upcomingPass != null && upcomingPlan !=null){
            // When both are upcoming, the pass wins if its validity start parses as earlier than
            // the plan's activation date; otherwise the value pack wins.
            if(isBefore(upcomingPass.getValidityStartDate(),upcomingPlan.getActivatedAt()))
                return PASS;
            else
                return VALUE_PACK;
        }
        else if(upcomingPass!=null)
            return PASS;
        else if(upcomingPlan!=null)
           return VALUE_PACK;
        else if(previousPass != null && previousPlan !=null){
            // When both are expired, the pass wins if its validity end is later than the plan's
            // expiry date, so the one that ended more recently is chosen.
            if(isAfter(previousPass.getValidityEndDate(),previousPlan.getExpiredAt()))
                return PASS;
            else
                return VALUE_PACK;
        }
        else if(previousPass!=null)
            return PASS;
        else if(previousPlan!=null)
            return VALUE_PACK;
        return NONE;
    }

    private boolean isAfter(String firstDate,String secondDate){
        // Only the yyyy-MM-dd prefix is parsed, so any time part after it is ignored. On a
        // ParseException the stack trace is printed and the calendar keeps the value
        // DateUtils.getCalender gave it.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Calendar date = DateUtils.getCalender();
        try {
            date.setTime(format.parse(firstDate));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        Calendar compareDate = DateUtils.getCalender();
        try {
            compareDate.setTime(format.parse(secondDate));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return DateUtils.isAfter(date.getTimeInMillis(), compareDate.getTimeInMillis());

    }

    private boolean isBefore(String firstDate,String secondDate){
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Calendar date = DateUtils.getCalender();
        try {
            date.setTime(format.parse(firstDate));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        Calendar compareDate = DateUtils.getCalender();
        try {
            compareDate.setTime(format.parse(secondDate));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return DateUtils.isBefore(date.getTimeInMillis(), compareDate.getTimeInMillis());

    }

    /**
     * Shows a single pass: active before upcoming before expired, with (null, NONE) when there is
     * no pass.
     */
    public Pair<PassDetails,Integer>  getPassStatusAndDetails(){
        if(currentPass != null)
            return new Pair<>(currentPass,ACTIVE_PASS);
        else if(upcomingPass!=null)
            return new Pair<>(upcomingPass,UPCOMING_PASS);
        else if(previousPass!=null)
            return new Pair<>(previousPass,EXPIRED_PASS);
        return new Pair<>(null,NONE);
    }


    /**
     * The pair order here is code first and details second, the reverse of
     * getPassStatusAndDetails. A second pass is returned only when an active pass exists, and an
     * upcoming pass is preferred over an expired one.
     */
    public Pair<Integer,PassDetails>  getAnotherPassStatusAndDetails(){
        if(currentPass != null){
            if(upcomingPass != null){
                return new Pair<>(UPCOMING_PASS,upcomingPass);
            }else if(previousPass != null){
                return new Pair<>(EXPIRED_PASS,previousPass);
            }
        }
        return new Pair<>(NONE,null);
    }

    /**
     * True exactly when getAnotherPassStatusAndDetails returns a code other than NONE.
     */
    public boolean hasMorePasses(){
        if(currentPass != null) {
            if(upcomingPass != null)
                return true;
            else if (previousPass != null)
                return true;
        }
        return false;
    }






}
