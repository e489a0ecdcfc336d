/*
 * Writes SDK debug lines to the Android log under one tag.
 */
package com.valravik.android.utils;

public class Log
{
  private static final String TAG = "Pyze";

  public static void d(String message)
  {
    android.util.Log.d(TAG, message);
  }
}
