package com.valravik.android;

import java.util.HashMap;

public class PyzeEvents
{
  /**
   * Posts a custom event with its attributes to the collector.
   */
  public static void postCustomEventWithAttributes(String eventName, HashMap<String, String> attributes)
  {
    HashMap<String, Object> fields = new HashMap<>();
    fields.put("event", eventName);
    // JSONObject nests this map as an object under "attributes", beside the event name.
    fields.put("attributes", attributes);
    PyzeManager.post("event", fields);
  }
}
