/*
 * Plain holder, without Gson annotations, linking an order id to a status string, with an optional
 * _id set only by the three-argument constructor.
 */
package com.calnovo.customer.models;

public class Notification {

    private Long _id;
    private Long orderId;
    private String status;

    public Notification() {}

    public Notification(long orderId, String status) {
        this.orderId = orderId;
        this.status = status;
    }

    /**
     * _id has no getter or setter, so it can only come from this constructor.
     */
    public Notification(long id, long orderId, String status) {
        this._id = id;
        this.orderId = orderId;
        this.status = status;
    }

    public long getOrderId() {
        return orderId;
    }

    public void setOrderId(long orderId) {
        this.orderId = orderId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
