package com.valravik.android.push.fcm;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.valravik.android.PyzeManager;
import com.valravik.android.utils.Log;

/**
 * Class for getting the token from FCM servers
 */
public class FcmInstanceIDListenerService extends FirebaseInstanceIdService
{
  /**
   * Called if InstanceID token is updated. This may occur if the security of the previous token
   * had been compromised. Note that this is called when the InstanceID token is initially
   * generated so this is where you would retrieve the token.
   */
  @Override
  public void onTokenRefresh()
  {
    Log.d("FcmInstanceIDListenerService: onTokenRefresh() invoked");

    // Get updated InstanceID token.
    String refreshedToken = FirebaseInstanceId.getInstance().getToken();

    // Before the SDK has a context the token cannot be sent, so it is parked in
    // PyzeManager.fcmToken to be sent after initialization instead of being dropped.
    if(PyzeManager.getContext() != null)
      PyzeManager.sendGCMRegisteration(refreshedToken);
    else
    {
      Log.d("Stored the FCM token to use after initialization!");
      PyzeManager.fcmToken = refreshedToken;
    }
  }
}
