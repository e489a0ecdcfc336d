package com.valravik.android.inapp.common;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class Utility
{
  /**
   * Opens the url when an activity handles it; returns whether one did.
   */
  public static boolean openDeepLink(Context context, String url)
  {
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    // Checked first, because startActivity throws ActivityNotFoundException when no activity
    // handles the intent.
    if(intent.resolveActivity(context.getPackageManager()) == null)
      return false;
    context.startActivity(intent);
    return true;
  }
}
