/*
 * Builds one pipe-delimited line describing an order's state and appends it to a per-order log
 * file, whose name comes from PreferencesStorage.getLogFileName(context, orderId, pickupTime). The
 * static loggerInput is the only way in, because the constructor and save are private. loggerInput
 * fills the fields from the order, the driver info and the on-screen texts, then calls save. save
 * formats the line, writes the header from getFirstLine when the file is nearly empty, and appends
 * the line unless the file already holds its timestamp. Any exception along the way is logged and
 * swallowed.
 */
package com.calnovo.customer.models.analytics;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.calnovo.customer.LogFileManager;
import com.calnovo.customer.PreferencesStorage;
import com.calnovo.customer.models.DriverLocation;
import com.calnovo.entity.Order;
import com.calnovo.utils.DateUtils;
import com.calnovo.utils.NetworkUtils;
import com.calnovo.utils.TimeUtils;

public class LogEntry {

    private static final String TAG       = "LOGENTRY";

    /**
     * The context is kept so that save can check connectivity and read and write the log file
     * after construction.
     */
    private Context mContext;
    private long    logTime;
    private long    orderId;
    private String  screen;
    private boolean isInternetActive;

    /**
     * The requested and actual pickup times are formatted in save with the seconds-based date
     * helper, while logTime and driverLocationTime use the milliseconds-based one.
     */
    private long    requestedPickupTime;
    private long    actualPickupTime;
    private String  orderStatus;
    private String  eta;
    /**
     * Starts as "NA", but loggerInput always overwrites it, either with "NA" or with the distance
     * as text.
     */
    private String  distanceDriverCustomer = "NA";

    private LatLng  driverLocation;
    private long    driverLocationTime;
    private String  lastDriverStop;
    private String  nextDriverStop;
    private boolean isOutDatedLocation;
    private boolean isDeviationMoreThanTenMinutes;

    private LatLng userLocation;

    private String tripStatus;

    private String displayOnTopBar;
    private String displayOnBottomBar;
    private String cause;
    /**
     * Used only to build the log file name. loggerInput passes the order's requested pickup time
     * here, so every entry for one order and pickup lands in the same file.
     */
    private long   pickupTime;

    public String getCause() {
        return cause;
    }

    private void setCause(final String cause) {
        this.cause = cause;
    }

    public long getRequestedPickupTime() {
        return requestedPickupTime;
    }

    private void setRequestedPickupTime(final long requestedPickupTime) {
        this.requestedPickupTime = requestedPickupTime;
    }

    public long getActualPickupTime() {
        return actualPickupTime;
    }

    private void setActualPickupTime(final long pickupTime) {
        this.actualPickupTime = pickupTime;
    }

    public String getOrderStatus() {
        return orderStatus;
    }

    private void setOrderStatus(final String orderStatus) {
        this.orderStatus = orderStatus;
    }

    public String getTripStatus() {
        return tripStatus;
    }

    private void setTripStatus(final String tripStatus) {
        this.tripStatus = tripStatus;
    }

    public String getEta() {
        return eta;
    }

    private void setEta(final String eta) {
        this.eta = eta;
    }

    public String getDisplayOnTopBar() {
        return displayOnTopBar;
    }

    private void setDisplayOnTopBar(final String displayOnTopBar) {
        this.displayOnTopBar = displayOnTopBar;
    }

    public String getDisplayOnBottomBar() {
        return displayOnBottomBar;
    }

    private void setDisplayOnBottomBar(final String displayOnBottomBar) {
        this.displayOnBottomBar = displayOnBottomBar;
    }

    public LatLng getUserLocation() {
        return userLocation;
    }

    private void setUserLocation(final LatLng userLocation) {
        this.userLocation = userLocation;
    }

    public LatLng getDriverLocation() {
        return driverLocation;
    }

    private void setDriverLocation(final LatLng driverLocation) {
        this.driverLocation = driverLocation;
    }

    public String getLastDriverStop() {
        return lastDriverStop;
    }

    private void setLastDriverStop(final String lastDriverStop) {
        this.lastDriverStop = lastDriverStop;
    }

    public String getNextDriverStop() {
        return nextDriverStop;
    }

    private void setNextDriverStop(final String nextDriverStop) {
        this.nextDriverStop = nextDriverStop;
    }

    public boolean isOutDatedLocation() {
        return isOutDatedLocation;
    }

    private void setIsOutDatedLocation(final boolean outDatedLocation) {
        isOutDatedLocation = outDatedLocation;
    }

    public long getDriverLocationTime() {
        return driverLocationTime;
    }

    public void setDriverLocationTime(final long driverLocationTime) {
        this.driverLocationTime = driverLocationTime;
    }

    public void setDeviationMoreThanTenMinutes(final boolean deviationMoreThanTenMinutes) {
        isDeviationMoreThanTenMinutes = deviationMoreThanTenMinutes;
    }

    public void setOrderId(final long orderId) {
        this.orderId = orderId;
    }

    public void setDistanceDriverCustomer(final String distanceDriverCustomer) {
        this.distanceDriverCustomer = distanceDriverCustomer;
    }

    /**
     * Connectivity is sampled once, when the entry is created, not at the moment save writes it.
     */
    private LogEntry(Context context, final long orderId, String screen, long logTime, long pickupTime) {
        mContext = context;

        this.orderId = orderId;
        this.screen = screen;
        this.logTime = logTime;
        this.pickupTime = pickupTime;
        isInternetActive = NetworkUtils.isConnected(context);
    }

    /**
     * Fields are appended in exactly the column order of getFirstLine, so adding or moving a
     * column means changing both methods. Null strings are appended by StringBuilder as the text
     * "null", and every field ends with '|', so the line ends with a trailing '|'.
     */
    private void save(PreferencesStorage preferencesStorage) {

        final StringBuilder log = new StringBuilder();

        log.append(DateUtils.getDateTimeFromMillisForLog(logTime)).append('|');
        log.append(orderId).append('|');
        log.append(screen).append('|');
        log.append(isInternetActive).append('|');

        // When no driver location is known, the placeholders "null:null" and "null" keep the
        // column count the same as when a location is present.
        if (driverLocation != null) {
            log.append(driverLocation.latitude).append(":").append(driverLocation.longitude).append('|');
            log.append(DateUtils.getDateTimeFromMillisForLog(driverLocationTime)).append('|');
        } else {
            log.append("null").append(":").append("null").append('|');
            log.append("null").append('|');
        }

        log.append(eta).append('|');

        log.append(distanceDriverCustomer).append('|');
        log.append(isDeviationMoreThanTenMinutes).append('|');
        log.append(isOutDatedLocation).append('|');

        log.append(lastDriverStop).append('|');
        log.append(nextDriverStop).append('|');

        // A missing user location gets the same "null:null" placeholder, so the columns stay
        // aligned.
        if (userLocation != null) {
            log.append(userLocation.latitude).append(":").append(userLocation.longitude).append('|');
        } else {
            log.append("null").append(":").append("null").append('|');
        }

        log.append(DateUtils.getDateTimeFromSecondsForLog(requestedPickupTime)).append('|');
        log.append(DateUtils.getDateTimeFromSecondsForLog(actualPickupTime)).append('|');
        log.append(orderStatus).append('|');
        log.append(tripStatus).append('|');

        log.append(displayOnTopBar).append('|');
        log.append(displayOnBottomBar).append('|');

        log.append(cause).append('|');

        LogFileManager logFileManager = new LogFileManager();
        // Reads the whole file before every write, so the cost of each call grows with the file's
        // size.
        String data = logFileManager.readLogsFromFile(mContext, preferencesStorage.getLogFileName(mContext,
                orderId, pickupTime));

        Log.d(TAG, " log file data " + data);
        // Write the header line when the file is missing or holds no real content yet
        if (data == null || data.isEmpty() || data.length() < 20) {
            // The header is far longer than 20 characters, so once it has been written, later
            // calls skip this branch.
            logFileManager.writeLogToFile(mContext,
                    preferencesStorage.getLogFileName(mContext, orderId, pickupTime), getFirstLine());
        }

        // The entry is appended unless the content read above already contains this entry's
        // formatted logTime. Two calls that format to the same time leave one
        // line.
        String logDuplicateIssue = log.toString();
        // The check uses data as read before the header write, so on a new or near-empty file the
        // entry is always appended right after the header.
        if (data == null || data.isEmpty()
                || !data.contains(DateUtils.getDateTimeFromMillisForLog(logTime))) {
            logFileManager.writeLogToFile(mContext,
                    preferencesStorage.getLogFileName(mContext, orderId, pickupTime), logDuplicateIssue);
            Log.d(TAG, " log file data new not duplicate");
        } else {
            Log.d(TAG, " log file data new duplicate");
        }
        Log.d(TAG, " log file data new " + logDuplicateIssue);

    }

    /**
     * Does nothing when order is null. The log time comes from TimeUtils.getNow and is formatted
     * as milliseconds in save. Commas in the bar texts and in the last stop become colons, for
     * example "5 min, 2 km" becomes "5 min: 2 km".
     */
    public static void loggerInput(Context context,
                                   PreferencesStorage preferencesStorage,
                                   Order order,
                                   final String eta,
                                   final String displayOnTopBar,
                                   final String displayOnBottomBar,
                                   final LatLng userLocation,
                                   DriverLocation najiOrderTripInfo,
                                   final String cause,
                                   final boolean isOutDatedLocation,
                                   final String screen,
                                   final boolean isDeviationMoreThanTenMinutes,
                                   final long distanceDriverCustomer) {
        try {
            if (order != null) {

                // The order id goes into the constructor and is set again below with the same
                // value. The requested pickup time doubles as the file-name key.
                final LogEntry logEntry = new LogEntry(context, order.getOrderId(), screen, TimeUtils.getNow(),
                        order.getRequestedPickupTime());
                logEntry.setCause(cause);
                logEntry.setOrderId(order.getOrderId());
                logEntry.setRequestedPickupTime(order.getRequestedPickupTime());
                logEntry.setActualPickupTime(order.getActualPickupTime());

                // A missing order status or trip leaves that field null, and it is written as
                // "null" in the line.
                if (order.getOrderStatus() != null) {
                    logEntry.setOrderStatus(order.getOrderStatus().getStatus());
                }
                if (order.getTrip() != null) {
                    logEntry.setTripStatus(order.getTrip().getStatus());
                }

                logEntry.setEta(eta);
                if (displayOnTopBar != null) {
                    logEntry.setDisplayOnTopBar(displayOnTopBar.replaceAll(",",
                            ":"));
                }
                if (displayOnBottomBar != null) {
                    logEntry.setDisplayOnBottomBar(displayOnBottomBar.replaceAll(",",
                            ":"));
                }

                if (userLocation != null) {
                    logEntry.setUserLocation(userLocation);
                }

                // The last stop is stored only when it is non-empty, while the next stop and the
                // location time are copied even when null or zero. A driver time of zero is still
                // passed to the millisecond formatter in save.
                if (najiOrderTripInfo != null) {
                    logEntry.setDriverLocation(najiOrderTripInfo.getLatLng());
                    if (najiOrderTripInfo.getLastVisitedStop() != null
                            && !najiOrderTripInfo.getLastVisitedStop().isEmpty()) {
                        logEntry.setLastDriverStop(najiOrderTripInfo.getLastVisitedStop().replaceAll(",",
                                ":"));
                    }
                    logEntry.setNextDriverStop(najiOrderTripInfo.getNextStopPointId());
                    logEntry.setDriverLocationTime(najiOrderTripInfo.getTimeEpoch());
                }

                logEntry.setIsOutDatedLocation(isOutDatedLocation);
                logEntry.setDeviationMoreThanTenMinutes(isDeviationMoreThanTenMinutes);
                // Zero or negative distances are recorded as "NA": 0 gives "NA", and 350 gives
                // "350".
                if (distanceDriverCustomer <= 0) {
                    logEntry.setDistanceDriverCustomer("NA");
                } else {
                    logEntry.setDistanceDriverCustomer(String.valueOf(distanceDriverCustomer));
                }

                logEntry.save(preferencesStorage);

            }
        } catch (Exception e) {
            // Catching every Exception keeps logging failures, including file read or write errors
            // from save, from ever reaching the caller.
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Each column name matches, in order, a field appended by save. Each coordinate pair is one
     * column joined by ':', and the header also ends with '|'.
     */
    private String getFirstLine() {
        return "logTime" + "|" +
                "orderId" + "|" +
                "screen" + "|" +
                "isInternetActive" + "|" +
                "driverLocation.latitude" + ":" + "driverLocation.longitude" + "|" +
                "driverLocationTime" + "|" +
                "eta" + "|" +
                "distanceDriverCustomer" + "|" +
                "isDeviationMoreThanTenMinutes" + "|" +
                "isOutDatedLocation" + "|" +
                "lastDriverStop" + "|" +
                "nextDriverStop" + "|" +
                "userLocation.latitude" + ":" + "userLocation.longitude" + "|" +
                "requestedPickupTime" + "|" +
                "actualPickupTime" + "|" +
                "orderStatus" + "|" +
                "tripStatus" + "|" +
                "displayOnTopBar" + "|" +
                "displayOnBottomBar" + "|" +
                "cause" + "|";
    }
}
