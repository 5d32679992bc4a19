package com.calnovo.customer.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.google.inject.Inject;
import com.calnovo.customer.R;

/**
 * Builds the app's system notifications; callers post them with NotificationManager. From Android
 * O every notification needs a channel: general messages, the pickup reminder and the ongoing
 * tracking notification each have their own.
 */
public class NotificationCreator {

    static final String CHANNEL_GENERAL = "general";
    static final String CHANNEL_ALARM = "alarm";
    static final String CHANNEL_TRACKING = "tracking";

    private final Context context;

    @Inject
    public NotificationCreator(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * A plain message that opens contentIntent when tapped and goes away then. priority is one of
     * the NotificationCompat.PRIORITY_ values, number is shown beside it when above 0.
     */
    public Notification showNotification(int number, String title, String message, int priority,
                                         PendingIntent contentIntent) {
        return messageBuilder(number, title, message, priority, contentIntent).build();
    }

    public Notification showNotification(int number, String title, String message, int priority,
                                         PendingIntent contentIntent, long[] vibrate) {
        return messageBuilder(number, title, message, priority, contentIntent).setVibrate(vibrate).build();
    }

    /**
     * The picture fills the expanded notification; a null picture leaves the plain message.
     */
    public Notification showNotificationWithImage(int number, String title, String message, int priority,
                                                  PendingIntent contentIntent, Bitmap image) {
        NotificationCompat.Builder builder = messageBuilder(number, title, message, priority, contentIntent);
        if (image != null) {
            builder.setLargeIcon(image)
                    .setStyle(new NotificationCompat.BigPictureStyle().bigPicture(image).setSummaryText(message));
        }
        return builder.build();
    }

    public Notification getOrderAcceptedNotification(PendingIntent contentIntent) {
        return showNotification(0, context.getString(R.string.app_name),
                context.getString(R.string.notif_mess_accepted), NotificationCompat.PRIORITY_HIGH, contentIntent);
    }

    public Notification getOrderRepublishedNotification(PendingIntent contentIntent) {
        return showNotification(0, context.getString(R.string.app_name),
                context.getString(R.string.notif_mess_republished), NotificationCompat.PRIORITY_HIGH, contentIntent);
    }

    public Notification getNoServiceNotification(PendingIntent contentIntent) {
        return showNotification(0, context.getString(R.string.app_name),
                context.getString(R.string.notif_mess_no_service), NotificationCompat.PRIORITY_HIGH, contentIntent);
    }

    public Notification getOrderStartedNotification(PendingIntent contentIntent) {
        return showNotification(0, context.getString(R.string.app_name),
                context.getString(R.string.notif_mess_title_started), NotificationCompat.PRIORITY_HIGH, contentIntent);
    }

    public Notification getOrderFinishedNotification(PendingIntent contentIntent) {
        return showNotification(0, context.getString(R.string.app_name),
                context.getString(R.string.notif_mess_title_finished), NotificationCompat.PRIORITY_HIGH, contentIntent);
    }

    public void createAlarmNotificationChannel(Context context) {
        createChannel(context, CHANNEL_ALARM, NotificationManager.IMPORTANCE_HIGH);
    }

    /**
     * The caller sets the texts and actions; the channel must exist first, see
     * createAlarmNotificationChannel.
     */
    public NotificationCompat.Builder getAlarmNotificationBuilder() {
        return new NotificationCompat.Builder(context, CHANNEL_ALARM);
    }

    /**
     * Low importance: the ongoing ETA notification is updated often and must not sound.
     */
    public void createTrackingNotificationChannel(Context context) {
        createChannel(context, CHANNEL_TRACKING, NotificationManager.IMPORTANCE_LOW);
    }

    public NotificationCompat.Builder getTrackingNotificationBuilder() {
        return new NotificationCompat.Builder(context, CHANNEL_TRACKING);
    }

    private NotificationCompat.Builder messageBuilder(int number, String title, String message, int priority,
                                                      PendingIntent contentIntent) {
        createChannel(context, CHANNEL_GENERAL, NotificationManager.IMPORTANCE_HIGH);
        return new NotificationCompat.Builder(context, CHANNEL_GENERAL)
                .setSmallIcon(R.drawable.calnovo_status)
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setNumber(number)
                .setPriority(priority)
                .setAutoCancel(true)
                .setContentIntent(contentIntent);
    }

    /**
     * Creating a channel that exists already changes nothing, so this runs before every build.
     */
    private static void createChannel(Context context, String id, int importance) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(id, id, importance));
        }
    }
}
