/*
 * Offers one shared instance, built when the class loads, for firing in-app button web hooks as
 * background GET requests whose answers are dropped and whose failures only reach the log.
 */
package com.valravik.android.inapp;

import android.content.Context;

import com.valravik.android.PyzeManager;
import com.valravik.android.inapp.dto.Message;

public class PyzeInAppMessagesManager
{
  private static final PyzeInAppMessagesManager sInstance = new PyzeInAppMessagesManager();

  public static PyzeInAppMessagesManager getInstance()
  {
    return sInstance;
  }

  /**
   * Calls the web hook of an in-app message button in the background.
   */
  public void makeWebHookRequest(Context context, String url)
  {
    PyzeManager.request("GET", url, null, null);
  }

  public interface GetMessageListener
  {
    /**
     * PyzeManager.getMessage calls this on the main thread.
     */
    void onMessageDownloaded(Message message);
  }
}
