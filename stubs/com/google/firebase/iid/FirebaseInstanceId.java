// Stand-in for Firebase's instance id: a real token needs Google's servers, so this install's token
// is made once at random.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId
{
  private static final FirebaseInstanceId sInstance = new FirebaseInstanceId();

  private final String mToken = UUID.randomUUID().toString();

  public static FirebaseInstanceId getInstance()
  {
    return sInstance;
  }

  /**
   * This stub's token is never null, unlike Firebase's getToken, which gives null until a token
   * has been made.
   */
  public String getToken()
  {
    return mToken;
  }
}
