/*
 * Has no screen of its own: it reads the mid and cid extras, posts an "opened" report only when
 * both are non-empty, starts the package's launch intent when there is one, and finishes in every
 * case.
 */
package com.valravik.android.push;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

/**
 * Opened from a push notification: reports it as opened, then opens the app.
 */
public class PyzePushTrackingActivity extends Activity
{
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    String messageId = getIntent().getStringExtra("mid");
    String campaignId = getIntent().getStringExtra("cid");
    if(!TextUtils.isEmpty(messageId) && !TextUtils.isEmpty(campaignId))
      PushManager.send(messageId, campaignId, "opened");

    Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
    if(launchIntent != null)
      startActivity(launchIntent);
    // Finishes even when no launch intent exists.
    finish();
  }
}
