/*
 * Models customer feedback in two shapes: the outer class is what the client sends, and the nested
 * Response is the stored record that comes back. The two constructors fill separate groups of
 * fields, so each leaves the other group null or zero. Both classes implement value equality over
 * all their fields, and hashCode is built from the same fields so that equal objects hash alike.
 */
package com.calnovo.customer.models;

import com.google.gson.annotations.SerializedName;

public class Feedback {

  @SerializedName("id")
  private String id;

  @SerializedName("phone_no")
  private String phoneNumber;

  @SerializedName("rating")
  private int rating;

  @SerializedName("important_factor")
  private String importantFactor;

  @SerializedName("additional_info")
  private String additionalInfo;

  /**
   * Fills only the id and phone number; rating stays 0 and the other two strings stay null.
   */
  public Feedback(String id, String phoneNumber) {
    this.id = id;
    this.phoneNumber = phoneNumber;
  }

  /**
   * Fills only the survey answers; id and phoneNumber stay null.
   */
  public Feedback(int rating, String importantFactor, String additionalInfo) {
    this.rating = rating;
    this.importantFactor = importantFactor;
    this.additionalInfo = additionalInfo;
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getPhoneNumber() {
    return phoneNumber;
  }

  public void setPhoneNumber(String phoneNumber) {
    this.phoneNumber = phoneNumber;
  }

  public int getRating() {
    return rating;
  }

  public void setRating(int rating) {
    this.rating = rating;
  }

  public String getImportantFactor() {
    return importantFactor;
  }

  public void setImportantFactor(String importantFactor) {
    this.importantFactor = importantFactor;
  }

  public String getAdditionalInfo() {
    return additionalInfo;
  }

  public void setAdditionalInfo(String additionalInfo) {
    this.additionalInfo = additionalInfo;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // Comparing getClass rather than using instanceof means an instance of a subclass never equals
    // a Feedback.
    if (o == null || getClass() != o.getClass()) return false;

    Feedback feedback = (Feedback) o;

    if (rating != feedback.rating) return false;
    // Each string comparison guards against null, and two nulls count as equal.
    if (id != null ? !id.equals(feedback.id) : feedback.id != null) return false;
    if (phoneNumber != null ? !phoneNumber.equals(feedback.phoneNumber) : feedback.phoneNumber != null) return false;
    if (importantFactor != null ? !importantFactor.equals(feedback.importantFactor) : feedback.importantFactor != null)
      return false;
    return !(additionalInfo != null ? !additionalInfo.equals(feedback.additionalInfo) : feedback.additionalInfo != null);

  }

  @Override
  public int hashCode() {
    // Starts from id's hash, or 0 when it is null, and folds in each further field as result times
    // 31 plus its hash, in a fixed order; any field added to equals must also be added here.
    int result = id != null ? id.hashCode() : 0;
    result = 31 * result + (phoneNumber != null ? phoneNumber.hashCode() : 0);
    result = 31 * result + rating;
    result = 31 * result + (importantFactor != null ? importantFactor.hashCode() : 0);
    result = 31 * result + (additionalInfo != null ? additionalInfo.hashCode() : 0);
    return result;
  }

    /**
     * The server's record of one stored feedback entry, with numeric ids, a call-back value and
     * three long time fields. It has no setters or explicit constructor, so its fields are set by
     * JSON mapping.
     */
    public static class Response {

      @SerializedName("_id")
      private long id;

      @SerializedName("phone")
      private String phone;

      @SerializedName("rating")
      private int rating;

      @SerializedName("additional_info")
      private String additionalInfo;

      @SerializedName("call_back")
      private int callBack;

      @SerializedName("important_factor")
      private String importantFactor;

      @SerializedName("created_at")
      private long createdAt;

      @SerializedName("customer_id")
      private long customerId;

      @SerializedName("updated_at")
      private long updatedAt;

      /**
       * Because the field is a primitive long, a missing deleted_at stays 0.
       */
      @SerializedName("deleted_at")
      private long deletedAt;

      public long getId() {
        return id;
      }

      public String getAdditionalInfo() {
        return additionalInfo;
      }

      public int getCallBack() {
        return callBack;
      }

      public long getCreatedAt() {
        return createdAt;
      }

      public long getCustomerId() {
        return customerId;
      }

      public long getDeletedAt() {
        return deletedAt;
      }

      public String getImportantFactor() {
        return importantFactor;
      }

      public String getPhone() {
        return phone;
      }

      public int getRating() {
        return rating;
      }

      public long getUpdatedAt() {
        return updatedAt;
      }

      @Override
      public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Response response = (Response) o;

        // All seven primitive fields must match before the three strings are compared, each with a
        // null guard.
        if (id != response.id) return false;
        if (callBack != response.callBack) return false;
        if (createdAt != response.createdAt) return false;
        if (customerId != response.customerId) return false;
        if (deletedAt != response.deletedAt) return false;
        if (rating != response.rating) return false;
        if (updatedAt != response.updatedAt) return false;
        if (additionalInfo != null ? !additionalInfo.equals(response.additionalInfo) : response.additionalInfo != null)
          return false;
        if (importantFactor != null ? !importantFactor.equals(response.importantFactor) : response.importantFactor != null)
          return false;
        return !(phone != null ? !phone.equals(response.phone) : response.phone != null);

      }

      @Override
      public int hashCode() {
        // Each long is reduced to an int by XOR-ing its upper and lower 32 bits before mixing;
        // e.g. createdAt 0x100000003 contributes 0x100000003 ^ 1, which casts to 2.
        int result = (int) (id ^ (id >>> 32));
        result = 31 * result + (additionalInfo != null ? additionalInfo.hashCode() : 0);
        result = 31 * result + callBack;
        result = 31 * result + (int) (createdAt ^ (createdAt >>> 32));
        result = 31 * result + (int) (customerId ^ (customerId >>> 32));
        result = 31 * result + (int) (deletedAt ^ (deletedAt >>> 32));
        result = 31 * result + (importantFactor != null ? importantFactor.hashCode() : 0);
        result = 31 * result + (phone != null ? phone.hashCode() : 0);
        result = 31 * result + rating;
        result = 31 * result + (int) (updatedAt ^ (updatedAt >>> 32));
        return result;
      }
    }
}
