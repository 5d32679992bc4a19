/*
 * Saves a notification message on a background thread. The Builder collects the fields, fills
 * defaults for some unset ones and hands them to a fresh creator. That creator turns the date into
 * a milliseconds string and inserts a row through NotificationDatabaseConnector inside an
 * AsyncTask.
 */
package com.calnovo.customer.database;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.calnovo.utils.DateUtils;

import java.util.Date;

public class NotificationMessagesCreator {
    private Context context;

    /**
     * Defaults to today, but createNewMessage replaces it before the background task reads it.
     */
    private Date orderDate = DateUtils.getToday();

    public NotificationMessagesCreator(Context context) {
        this.context = context;
    }

    public void createNewMessage(String title, String message, Date orderDate, String type, String action, String url, String orderId, String status) {
        NotificationDatabaseConnector notificationDBConnector = new NotificationDatabaseConnector(context);
        // The task reads the date through this field. Builder.create makes a new creator per
        // message, so calls there do not share it.
        this.orderDate = orderDate;
        new AsyncTask<Object, Object, Object>() {
            @Override
            protected Object doInBackground(Object... params) {
                // The date conversion and the database insert both run off the main thread.
                String millisec = DateUtils.getTimeInMillisFromDate(NotificationMessagesCreator.this.orderDate);
                notificationDBConnector.insertMess(title, message, type, action, url, orderId, status, millisec);
                return null;
            }

            @Override
            protected void onPostExecute(Object result) {
                // Runs on the main thread after the insert has finished.
                Log.d("MESS", "Created");
            }
        }.execute((Object[]) null);
    }

    public static class Builder {

        private String title;
        private String message;
        private Date date;
        private String type;
        private String action;
        private String url;
        private String orderId;
        private String status;

        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder message(String message) {
            this.message = message;
            return this;
        }

        public Builder date(Date date) {
            this.date = date;
            return this;
        }

        public Builder type(String type) {
            this.type = type;
            return this;
        }

        public Builder action(String action) {
            this.action = action;
            return this;
        }

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public Builder orderId(String orderId) {
            this.orderId = orderId;
            return this;
        }

        public Builder status(String status) {
            this.status = status;
            return this;
        }

        /**
         * Defaults are applied before the creator is built, so the message always has a date.
         */
        public void create() {
            checkValues();
            NotificationMessagesCreator notCreator = new NotificationMessagesCreator(context);
            notCreator.createNewMessage(title, message, date, type, action, url, orderId, status);
        }

        /**
         * status, url, action and message become empty strings when unset, and date becomes today.
         * title, type and orderId stay null if never set.
         */
        private void checkValues() {
            if (status == null)
                status = "";
            if (url == null)
                url = "";
            if (action == null)
                action = "";
            if (message == null)
                message = "";
            if (date == null)
                date = DateUtils.getToday();
        }
    }

}
