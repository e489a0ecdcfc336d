package com.valravik.android;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Reads the SDK's settings from the application meta-data.
 */
public class PyzeMetrics
{
  /**
   * Returns the notification icon resource set under com.valravik.android.notification_icon, or 0.
   */
  public static int getPyzeNotificationId(Context context)
  {
    // getInt gives 0 when the key is absent. The context must not be null here.
    return getMetaData(context).getInt("com.valravik.android.notification_icon");
  }

  /**
   * Returns the com.valravik.android.devmode flag; false when absent or when there is no context.
   */
  public static boolean getDevModeMetaValue(Context context)
  {
    // getBoolean gives false when the key is absent.
    return context != null && getMetaData(context).getBoolean("com.valravik.android.devmode");
  }

  /**
   * Never returns null: if the package or its meta-data is missing, the result is Bundle.EMPTY.
   */
  private static Bundle getMetaData(Context context)
  {
    try
    {
      Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
      return metaData != null ? metaData : Bundle.EMPTY;
    }
    catch(PackageManager.NameNotFoundException e)
    {
      return Bundle.EMPTY;
    }
  }
}
