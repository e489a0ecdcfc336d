// Stand-in for Firebase Cloud Messaging's service: FCM delivers through Google's servers, which
// cannot be reached here. The app's subclass gets messages by a direct onMessageReceived call.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service
{
  public void onMessageReceived(RemoteMessage remoteMessage)
  {
  }

  @Override
  public IBinder onBind(Intent intent)
  {
    return null;
  }
}
