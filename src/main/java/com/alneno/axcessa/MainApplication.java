package com.alneno.axcessa;

import android.app.Application;

import com.valravik.android.PyzeManager;

/**
 * The app's start: initializes the Pyze SDK.
 */
public class MainApplication extends Application
{
  /**
   * The SDK must be initialized here, after super.onCreate(), so that the context is set before
   * any push or in-app call reaches PyzeManager.
   */
  @Override
  public void onCreate()
  {
    super.onCreate();
    PyzeManager.initialize(this);
  }
}
