/*
 * Runs push handling end to end against a local backend: FcmPushListenerService receives data
 * maps, PyzePushTrackingActivity handles taps, and FcmInstanceIDListenerService refreshes the
 * token. Each report is a POST whose path and JSON body are checked, and notifications are read
 * back from the shadow NotificationManager. The last test runs without MainApplication so it can
 * check that a token arriving before initialize waits in PyzeManager.fcmToken and is sent once
 * initialize runs.
 */
package com.valravik.android.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.alneno.axcessa.AppTest;
import com.alneno.axcessa.NotificationActivity;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.valravik.android.PyzeManager;
import com.valravik.android.R;
import com.valravik.android.push.fcm.FcmInstanceIDListenerService;
import com.valravik.android.push.fcm.FcmPushListenerService;
import com.valravik.backend.Backend;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotification;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PushTest
{
  private Backend backend;

  private final Application app = RuntimeEnvironment.getApplication();

  @Before
  public void setUp() throws Exception
  {
    backend = Backend.start();
  }

  private static void receive(String... keysAndValues)
  {
    Map<String, String> data = new HashMap<>();
    // Arguments come in key, value pairs; an odd count reads past the end and throws.
    for(int i = 0; i < keysAndValues.length; i += 2)
      data.put(keysAndValues[i], keysAndValues[i + 1]);
    // Each call builds a new service and hands it one message directly, with no delivery by
    // Firebase.
    Robolectric.buildService(FcmPushListenerService.class).create().get().onMessageReceived(new RemoteMessage(data));
  }

  private static void assertReport(Backend.Request request, String mid, String status) throws Exception
  {
    assertEquals("/push", request.path);
    JSONObject body = new JSONObject(request.body);
    assertEquals(mid, body.getString("mid"));
    assertEquals("c1", body.getString("cid"));
    assertEquals(status, body.getString("status"));
  }

  private List<Notification> notifications()
  {
    return shadowOf((NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
  }

  @Test
  public void receivedPushIsReportedAndShown() throws Exception
  {
    receive("mid", "m1", "cid", "c1", "title", "Sale", "msg", "Half price today");

    // Receiving a push with both ids posts one "delivered" report.
    assertReport(backend.awaitRequests(1).get(0), "m1", "delivered");
    ShadowNotification notification = shadowOf(notifications().get(0));
    assertEquals("Sale", notification.getContentTitle().toString());
    assertEquals("Half price today", notification.getContentText().toString());
    Intent open = shadowOf(notifications().get(0).contentIntent).getSavedIntent();
    // Tapping the notification goes through the tracking activity, which receives both ids as
    // extras.
    assertEquals(PyzePushTrackingActivity.class.getName(), open.getComponent().getClassName());
    assertEquals("m1", open.getStringExtra("mid"));
    assertEquals("c1", open.getStringExtra("cid"));
  }

  @Test
  public void hiddenUntitledAndIncompletePushes() throws Exception
  {
    Bundle metaData = new Bundle();
    metaData.putInt("com.valravik.android.notification_icon", R.drawable.in_app_next);
    // Sets a custom small icon through the notification_icon meta-data key that PyzeMetrics reads.
    shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;

    // The four pushes: hidden with ids, shown without ids, empty, and ids with no text.
    receive("mid", "m1", "cid", "c1", "h", "true", "msg", "Hidden");
    receive("msg", "No ids");
    receive();
    receive("mid", "m1", "cid", "c1");

    List<Backend.Request> requests = backend.awaitRequests(2);
    // Only the two pushes with both ids are reported; shown or not does not matter.
    assertEquals(2, requests.size());
    for(Backend.Request request : requests)
      assertReport(request, "m1", "delivered");
    // Only the one with text that is not hidden is shown; a push needs its text to be shown.
    assertEquals(1, notifications().size());
    Notification notification = notifications().get(0);
    // With no title in the push, the title falls back to the app's name.
    assertEquals("Axcessa", shadowOf(notification).getContentTitle().toString());
    assertEquals("No ids", shadowOf(notification).getContentText().toString());
    assertEquals(R.drawable.in_app_next, notification.getSmallIcon().getResId());
  }

  @Test
  public void tappedPushIsReportedAndOpensTheApp() throws Exception
  {
    Intent intent = new Intent(app, PyzePushTrackingActivity.class).putExtra("mid", "m1").putExtra("cid", "c1");
    PyzePushTrackingActivity activity = Robolectric.buildActivity(PyzePushTrackingActivity.class, intent).setup().get();

    // A tap with both ids posts an "opened" report.
    assertReport(backend.awaitRequests(1).get(0), "m1", "opened");
    // The package's launch intent points at NotificationActivity, which the tracking activity
    // starts before finishing.
    assertEquals(NotificationActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    assertTrue(activity.isFinishing());
  }

  @Test
  public void refreshedTokenIsRegistered() throws Exception
  {
    // A refreshed token posts to /token with the current Firebase token.
    Robolectric.buildService(FcmInstanceIDListenerService.class).create().get().onTokenRefresh();

    Backend.Request request = backend.awaitRequests(1).get(0);
    assertEquals("/token", request.path);
    assertEquals(FirebaseInstanceId.getInstance().getToken(), new JSONObject(request.body).getString("token"));
  }

  @Test
  @Config(application = Application.class)
  public void tokenRefreshedBeforeInitializationIsSentByIt() throws Exception
  {
    // Makes sure no context is set, so a refreshed token must be parked rather than sent.
    AppTest.uninitialize();
    Robolectric.buildService(FcmInstanceIDListenerService.class).create().get().onTokenRefresh();
    // The token is kept in the static field, not posted.
    assertEquals(FirebaseInstanceId.getInstance().getToken(), PyzeManager.fcmToken);

    PyzeManager.initialize(app);
    // initialize sends the parked token once and clears the field so it is not sent again.
    assertNull(PyzeManager.fcmToken);
    List<Backend.Request> requests = backend.awaitRequests(1);
    // Exactly one request: the parked token, sent once.
    assertEquals(1, requests.size());
    assertEquals(FirebaseInstanceId.getInstance().getToken(), new JSONObject(requests.get(0).body).getString("token"));
  }
}
