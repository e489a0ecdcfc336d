// Stand-in for Firebase's instance id service, which served builds no longer hold. The app's
// subclass learns of a new token by a direct onTokenRefresh call.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service
{
  public void onTokenRefresh()
  {
  }

  @Override
  public IBinder onBind(Intent intent)
  {
    return null;
  }
}
