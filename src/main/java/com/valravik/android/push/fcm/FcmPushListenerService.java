/*
 * Handles incoming FCM data messages by reporting delivery and, unless the message is marked
 * hidden, posting a system notification. Delivery is reported only when both a message ID and a
 * campaign ID are present, and that report is sent before the hidden check. A visible message
 * needs non-empty text. Tapping the notification opens the push tracking activity, which receives
 * both IDs as extras. A static counter shared by all instances gives each posted notification its
 * own ID.
 */
package com.valravik.android.push.fcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.valravik.android.PyzeMetrics;
import com.valravik.android.push.PushManager;
import com.valravik.android.push.PyzePushTrackingActivity;
import com.valravik.android.utils.Log;

import java.util.Map;

public class FcmPushListenerService extends FirebaseMessagingService
{
  //Notification identifiers
  private static final String KEY_MESSAGE = "msg";
  /**
   * Any value other than empty or "false" (any case) hides the notification; delivery is still
   * reported.
   */
  private static final String KEY_HIDDEN = "h";
  private static final String KEY_MESSAGE_ID = "mid";
  private static final String KEY_CAMPAIGN_ID = "cid";
  private static final String KEY_TITLE = "title";
  private static final String FALSE = "false";

  /**
   * Each post increments this, so notifications stack instead of replacing each other; it restarts
   * at 0 with the process.
   */
  private static int sNotificationId = 0;

  /**
   * Overrides FirebaseMessagingService's onMessageReceived method to receive notification messages.
   */
  @Override
  public void onMessageReceived(RemoteMessage remoteMessage)
  {
    super.onMessageReceived(remoteMessage);

    Map<String,String> data = remoteMessage.getData();

    if(data != null && !data.isEmpty())
    {
      String messageId = data.get(KEY_MESSAGE_ID);
      String campaignId = data.get(KEY_CAMPAIGN_ID);

      String title = data.get(KEY_TITLE);

      // Both IDs must be non-empty, because the delivery report is keyed by the pair.
      if(!TextUtils.isEmpty(messageId) && !TextUtils.isEmpty(campaignId))
      {
        Log.d("FCM message Id: " + messageId + " campaignID: " + campaignId);
        PushManager.send(messageId, campaignId, "delivered");
      }
      else
      {
        Log.d("FCM message Id or campaignId is null or empty.");
      }

      String hidden = data.get(KEY_HIDDEN);

      // For example, an absent flag, "" or "FALSE" shows the notification, while "true" or "1"
      // hides it.
      if(TextUtils.isEmpty(hidden) || hidden.equalsIgnoreCase(FALSE))
      {
        //This is not hidden notification. Show the notification.
        String message = data.get(KEY_MESSAGE);

        if(!TextUtils.isEmpty(message))
        {
          Log.d("FCM Message content: " + message);
          sendNotification(title, message, messageId, campaignId);
        }
        else
        {
          Log.d("FCM message is null or empty.");
        }
      }
    }
    else
    {
      Log.d("FCM data is empty.");
    }
  }

  /**
   * Builds and posts a notification that opens the push tracking activity.
   */
  private void sendNotification(String title, String message, String messageId, String campaignId)
  {
    int icon = 0;
    // A positive value from metrics replaces the app's own icon as the small icon; zero or less
    // keeps the app icon.
    int notificationId = PyzeMetrics.getPyzeNotificationId(this);

    try
    {
      ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(), 0);
      icon = info.icon;

      if(notificationId > 0)
        icon = notificationId;

      Intent intent = new Intent(getApplicationContext(), PyzePushTrackingActivity.class);
      intent.putExtra(KEY_MESSAGE_ID, messageId);
      intent.putExtra(KEY_CAMPAIGN_ID, campaignId);
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      // The time-based request code keeps each PendingIntent distinct, so a later notification
      // does not reuse an earlier one's ID extras.
      PendingIntent contentIntent = PendingIntent.getActivity(this, (int)(System.currentTimeMillis()), intent, 0);

      Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

      NotificationCompat.Builder builder = new NotificationCompat.Builder(this).setSmallIcon(icon)
          .setContentTitle(TextUtils.isEmpty(title) ? getPackageManager().getApplicationLabel(info) : title)
          .setAutoCancel(true).setContentText(message).setTicker(message).setSound(alarmSound).setContentIntent(contentIntent)
          .setStyle(new NotificationCompat.BigTextStyle().bigText(message));

      NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
      // The post-increment means the first notification posted gets ID 0.
      notificationManager.notify(sNotificationId++, builder.build());
    }
    catch(PackageManager.NameNotFoundException e)
    {
      // Nothing is posted when the app's own package info cannot be found.
      Log.d("GcmPushListenerService: Failed to get packageInfo");
      e.printStackTrace();
    }
  }
}
