package com.alneno.axcessa;

import com.facebook.react.ReactActivity;

public class NotificationActivity extends ReactActivity
{

  /**
   * Returns the name of the main component registered from JavaScript.
   * This is used to schedule rendering of the component.
   */
  @Override
  protected String getMainComponentName()
  {
    // Must match the component name registered from JavaScript, or the activity has nothing to
    // render.
    return "mobile";
  }

}
