package com.valravik.android.push;

import com.valravik.android.PyzeManager;

import java.util.HashMap;

public class PushManager
{
  /**
   * Reports a push message's status ("delivered", "opened") to the collector.
   */
  public static void send(String messageId, String campaignId, String status)
  {
    HashMap<String, Object> fields = new HashMap<>();
    fields.put("mid", messageId);
    fields.put("cid", campaignId);
    fields.put("status", status);
    PyzeManager.post("push", fields);
  }
}
