/*
 * Parses a list of pass validity periods from validity_dates; each MonthList entry holds a month
 * name with its pass start and end dates as raw strings.
 */
package com.calnovo.customer.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class OfferingMonth {
  @SerializedName("validity_dates")
  private List<MonthList> monthLists;

  /**
   * Null, not an empty list, when validity_dates is missing from the JSON.
   */
  public List<MonthList> getMonthLists() {
    return monthLists;
  }

  public class MonthList{
    @SerializedName("pass_start_date")
    private String passStartDate;

    @SerializedName("pass_end_date")
    private String passEndDate;

    @SerializedName("month")
    private String monthName;

    public String getPassStartDate() {
      return passStartDate;
    }

    public String getPassEndDate() {
      return passEndDate;
    }

    public String getMonthName() {
      return monthName;
    }
  }
}
