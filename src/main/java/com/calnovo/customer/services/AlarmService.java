/*
 * Raises a pickup alarm for one order. It shows a high-priority notification with Dismiss and
 * Track actions, speaks a reminder below Android O, and stops itself 30 seconds later. The order
 * comes from the start intent, or else from the active orders in the database, where the earliest
 * pickup time wins. Tapping Dismiss starts this service again with the dismiss extra, which
 * cancels the notification and the speech. Both the firing alarm and cancelTrackingAlarm remove
 * the stored alarm entry and send a local broadcast that tells AlarmReceiver to unset its alarm
 * state.
 */
package com.calnovo.customer.services;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.inject.Inject;
import com.calnovo.customer.LoginPreferences;
import com.calnovo.customer.PreferencesStorage;
import com.calnovo.customer.R;
import com.calnovo.customer.activities.TrackingTripActivity;
import com.calnovo.customer.async.NetworkSubscriber;
import com.calnovo.customer.database.DatabaseHelper;
import com.calnovo.customer.notifications.NotificationCreator;
import com.calnovo.customer.receivers.AlarmReceiver;
import com.calnovo.customer.utils.ObservableUtils;
import com.calnovo.entity.Order;
import com.calnovo.utils.TimeUtils;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.Minutes;

import roboguice.service.RoboService;

public class AlarmService extends RoboService {

  private static String TAG = AlarmService.class.getSimpleName();
  /**
   * Boolean extra set by the notification's Dismiss action; it sends onStartCommand down the
   * cancel path.
   */
  private static final String ALARM_SERVICE_DISMISS = "dismiss_alarmService";
  public static final String ORDER = "order";

  @Inject
  Context context;

  @Inject
  private DatabaseHelper databaseHelper;

  @Inject
  private NotificationCreator notificationCreator;

  @Inject
  private PreferencesStorage preferencesStorage;

  @Inject
  private LoginPreferences loginPreferences;

  NotificationManager notificationManager;
  private boolean dismissNotification = false;
  /**
   * Static so that cancelTextToSpeech can stop speech without an instance; setTextToSpeech
   * replaces it on each alarm.
   */
  private static TextToSpeech toSpeech;
  private Handler handler;
  /**
   * runnable shows the alarm and runnable2 stops the service; both are posted on handler, which
   * setAlarm replaces each time it runs.
   */
  private Runnable runnable;
  private Runnable runnable2;

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // The system passes a null intent when it restarts a sticky service; then there is no order to
    // alarm, so the service shuts down.
    if (intent != null) {
      dismissNotification = intent.getBooleanExtra(ALARM_SERVICE_DISMISS, false);
      if (dismissNotification) {
        cancelNotification();
        if (toSpeech != null) {
          toSpeech.stop();
        }
        stopSelf();
      } else {
        Order order = intent.getParcelableExtra(ORDER);
        if (order != null) {
          setAlarm(order);
        } else {
          subscribeToActiveOrders();
        }
      }
    } else {
      stopService();
    }
    // START_STICKY asks the system to recreate the service after it is killed, which is what leads
    // to the null-intent case.
    return START_STICKY;
  }

  private void subscribeToActiveOrders() {
    // The query is composed with ObservableUtils' schedulers, and each list it emits goes to
    // processOrders.
    databaseHelper.queryActiveOrders()
        .compose(ObservableUtils.applyIoSchedulers())
        .subscribe(new NetworkSubscriber<List<Order>>(this) {
          @Override
          public void onNext(List<Order> orders) {
            processOrders(orders);
          }
        });
  }

  private void processOrders(List<Order> orders) {
    // An empty list sets no alarm and leaves the service running.
    if (orders.size() > 0) {
      Log.i(TAG, "Found " + orders.size() + " active trips");
      // Set the alarm for the order with the earliest pickup time
      Collections.sort(orders,
          (order, order2) -> Long.compare(order.getActualPickupTime(), order2.getActualPickupTime()));

      // The sort is ascending, so pickups at 9:30, 8:15 and 10:00 put the 8:15 order at index 0.
      Order o = orders.get(0);
      if (o == null) {
        stopSelf();
      } else {
        setAlarm(o);
      }
    }
  }

  private void setAlarm(Order order) {

    // Removing the previous stop task gives a new alarm a fresh 30-second window instead of having
    // it cut short by the earlier one.
    if (handler != null) {
      handler.removeCallbacks(runnable2);
    }
    handler = new Handler();
    runnable = new Runnable() {
      @Override
      public void run() {
        setTextToSpeech();
        setNotification(order);
        // A stored alarm entry is removed only for a positive order id.
        if (order != null && order.getOrderId() > 0) {
          preferencesStorage.removeAlarm(order.getOrderId());
        }

        // Sending a local Broadcast to inform AlarmReceiver to unset the alarm state
        Intent intent = new Intent(getString(R.string.alarm_receiver));
        intent.putExtra("UNSET_ALARM", true);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
      }
    };
    // A zero delay still moves the work to a later pass of the main loop, so onStartCommand
    // returns first.
    handler.postDelayed(runnable, 0);
    runnable2 = new Runnable() {
      @Override
      public void run() {
        stopService();

      }
    };
    // 30000 ms is 30 seconds after posting; stopService then removes the foreground notification
    // and stops the service.
    handler.postDelayed(runnable2, 30000);
  }

  public static void cancelTrackingAlarm(Context context, Order order,
      PreferencesStorage preferencesStorage) {
    Intent intent = new Intent(context, AlarmReceiver.class);
    intent.setData(Uri.parse("calnovo_alarm://order_" + order.getOrderId()));
    intent.putExtra(ORDER, order);
    PendingIntent pendingIntent =
        PendingIntent.getBroadcast(context, (int) order.getOrderId(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT);
    AlarmManager am = (AlarmManager) context.getSystemService(ALARM_SERVICE);

    am.cancel(pendingIntent);
    preferencesStorage.removeAlarm(order.getOrderId());
    // Sending a local Broadcast to inform AlarmReceiver to unset the alarm state
    Intent intentAlarmReceiver = new Intent(context.getString(R.string.alarm_receiver));
    intentAlarmReceiver.putExtra("UNSET_ALARM", true);
    LocalBroadcastManager.getInstance(context).sendBroadcast(intentAlarmReceiver);
  }

  private void setNotification(Order order) {

    Intent trackingIntent = new Intent(this, TrackingTripActivity.class);
    trackingIntent.putExtra(ORDER, order);
    trackingIntent.putExtra("is_from_booking", false);

    // The request codes are fixed, so with FLAG_UPDATE_CURRENT each new alarm updates the same
    // PendingIntents, and Track opens the latest order.
    PendingIntent contentIntent =
        PendingIntent.getActivity(this, 113, trackingIntent,
            PendingIntent.FLAG_UPDATE_CURRENT);
    Intent intent = new Intent(this, AlarmService.class);
    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    intent.putExtra(ALARM_SERVICE_DISMISS, true);
    PendingIntent cancelAlarmNotification =
        PendingIntent.getService(this, 1112, intent,
            PendingIntent.FLAG_UPDATE_CURRENT);
    notificationCreator.createAlarmNotificationChannel(getApplicationContext());
    // The vibration pattern starts with a wait and then alternates: nine 500 ms entries give four
    // 500 ms buzzes over 4.5 seconds. The green light blinks 500 ms on and 500 ms off.
    Notification notification = notificationCreator.getAlarmNotificationBuilder()
        .setContentTitle("CalnoVo")
        .setContentText("CalnoVo will be very soon at your pickup stop")
        .setSmallIcon(R.drawable.calnovo_status)
        .setTicker("CalnoVo will be soon at your stop")
        .addAction(R.drawable.ic_dismiss, "Dismiss", cancelAlarmNotification)
        .addAction(R.drawable.alarm_icon, "Track", contentIntent)
        .setAutoCancel(true)
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setLights(Color.GREEN, 500, 500)
        .setVibrate(new long[]{500, 500, 500, 500, 500, 500, 500, 500, 500})
        .setContentIntent(contentIntent).build();
    // On O and later the notification goes through startForeground and stays until
    // stopForeground(true). Below O it is posted with notify under the same id 200. Only that
    // second path sets notificationManager, which cancelNotification uses.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      startForeground(200, notification);
    } else {
      notificationManager =
          (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
      notificationManager.notify(200, notification);
    }
  }

  private void storeTextToSpeechVoice() {

    String textToConvert = "time to leave for calnovo";
    String root = Environment.getDataDirectory().getAbsolutePath();
    File appDirectory = new File(root + "/" + Environment.DIRECTORY_DOWNLOADS);
    File myWavFile = new File(appDirectory, "tts_file.wav");

    try {
      myWavFile.createNewFile();
    } catch (IOException e) {
      e.printStackTrace();
    }

    HashMap<String, String> wavMap = new HashMap<>();
    String myWavFilePath = appDirectory + "/" + "tts_file.wav";
    wavMap.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, textToConvert);
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
      int ttsReturnTag = toSpeech.synthesizeToFile(textToConvert, null, myWavFile, "TTA_AUDIO");
      Log.d(TAG, "tts tag :  " + ttsReturnTag);
    } else {
      int ttsReturnTag = toSpeech.synthesizeToFile(textToConvert, wavMap, myWavFilePath);
      Log.d(TAG, "tts tag < " + Build.VERSION_CODES.LOLLIPOP + ":  " + ttsReturnTag);
    }
  }

  private void setTextToSpeech() {
    // Speech is produced only below Android O; on O and later the alarm uses the notification
    // alone.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      final String name = loginPreferences.getName();
      if (toSpeech != null) {
        toSpeech.shutdown();
      }
      // The engine starts up asynchronously, so speaking waits for onInit and is skipped when it
      // reports ERROR.
      toSpeech = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
        @Override
        public void onInit(int status) {
          if (status != TextToSpeech.ERROR) {
            toSpeech.setSpeechRate(0.80f);
            toSpeech.setLanguage(Locale.ENGLISH);
            String speak = getString(R.string.alarm_speak_string);
            // The speak overload that takes an utterance id exists only from Lollipop onward.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
              // The spoken text is the stored name followed directly by the resource string, with
              // no separator added; QUEUE_FLUSH drops anything still queued.
              toSpeech.speak(name + speak, TextToSpeech.QUEUE_FLUSH, null);
            } else {
              toSpeech.speak(name + speak, TextToSpeech.QUEUE_FLUSH, null, "TTSFROMALARM");
            }
          }
        }
      });
    }
  }

  /**
   * Only after an alarm has been set does this remove the pending show task and the notification
   * posted below O.
   */
  public void cancelNotification() {
    if (handler != null) {
      handler.removeCallbacks(runnable);
      if (notificationManager != null) {
        notificationManager.cancel(200);
      }
    }
  }

  /**
   * Lets other components silence the current utterance through the static engine without binding;
   * it stops speech but keeps the engine alive.
   */
  public static void cancelTextToSpeech() {
    if (toSpeech != null) {
      toSpeech.stop();
    }
  }

  private static long getETA(long pickupTime) {
    DateTime start = new DateTime(TimeUtils.getNow());
    DateTime end = new DateTime(TimeUtils.getNow()).withMillis(pickupTime);
    Minutes utc = Minutes.minutesBetween(start, end);

    return utc.getMinutes();
  }

  private void stopService() {
    stopForeground(true);
    stopSelf();
  }

  @Override
  public void onDestroy() {
    // Removing the show task keeps a destroyed service from posting an alarm late, and the shared
    // speech engine is shut down with it.
    if (handler != null) {
      handler.removeCallbacks(runnable);
    }

    if (toSpeech != null) {
      toSpeech.shutdown();
    }
    super.onDestroy();
  }

  @Nullable
  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
