/*
 * Checks app start-up and how the SDK endpoints depend on initialization and the devmode meta-data
 * flag. uninitialize is shared with other test classes, which call it to run code as if initialize
 * had not yet happened.
 */
package com.alneno.axcessa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PermissionInfo;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valravik.android.PyzeManager;
import com.valravik.android.service.PyzeRestAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class AppTest
{
  /**
   * Gives the SDK the state of a new process, before any initialization.
   */
  public static void uninitialize() throws Exception
  {
    // Clearing sContext by reflection makes getMessage throw and makes getDevModeMetaValue return
    // false.
    Field context = PyzeManager.class.getDeclaredField("sContext");
    context.setAccessible(true);
    context.set(null, null);
  }

  @Test
  public void startsTheAppAndShowsTheMobileComponent() throws Exception
  {
    Application app = RuntimeEnvironment.getApplication();
    // MainApplication.onCreate passed the application itself, and initialize kept its application
    // context.
    assertSame(app, PyzeManager.getContext());
    NotificationActivity activity = Robolectric.buildActivity(NotificationActivity.class).setup().get();
    ViewGroup content = activity.findViewById(android.R.id.content);
    assertEquals("mobile", ((TextView)content.getChildAt(0)).getText().toString());
    // The app's C2D_MESSAGE permission must be signature-level.
    assertEquals(PermissionInfo.PROTECTION_SIGNATURE, app.getPackageManager().getPermissionInfo(Manifest.permission.C2D_MESSAGE, 0).protectionLevel);
  }

  @Test
  public void endpointsFollowTheDevModeFlag() throws Exception
  {
    // The collector URL does not change with devmode.
    assertEquals("https://collector.valravik.com/", PyzeRestAPI.getPyzeRestApiUrlClasses());
    assertEndpoints("https://growth.valravik.com/api/inapp/", "https://growth.valravik.com/api/user-personalization/gettags");

    Application app = RuntimeEnvironment.getApplication();
    Bundle metaData = new Bundle();
    metaData.putBoolean("com.valravik.android.devmode", true);
    // Replacing the package meta-data is enough for the next endpoint lookups to switch to the
    // devmode paths.
    shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
    assertEndpoints("https://growth.valravik.com/api/devmode/inapp/", "https://growth.valravik.com/api/devmode/user-personalization/gettags");

    // With the context gone, getDevModeMetaValue returns false and the plain paths come back even
    // though the flag stays set.
    uninitialize();
    assertEndpoints("https://growth.valravik.com/api/inapp/", "https://growth.valravik.com/api/user-personalization/gettags");
  }

  private static void assertEndpoints(String inApp, String tags)
  {
    // All four in-app endpoints share one prefix, e.g. that prefix plus "count/".
    assertEquals(inApp + "count/", PyzeRestAPI.getUnreadMessageCountApi());
    assertEquals(inApp + "newUnFetched/", PyzeRestAPI.getUnreadMessageMetadataApi());
    assertEquals(inApp + "getmessage/", PyzeRestAPI.getUnreadMessageApi());
    assertEquals(inApp + "getInAppMessages", PyzeRestAPI.getAllUnreadMessagesApi());
    assertEquals(tags, PyzeRestAPI.getTagsUrl());
  }
}
