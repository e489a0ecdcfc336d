package com.valravik.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.valravik.android.inapp.PyzeInAppMessagesManager;
import com.valravik.android.inapp.dto.Message;
import com.valravik.android.inapp.dto.Metadata;
import com.valravik.android.inapp.templates.ui.InAppNotificationTemplateDialogFragment;
import com.valravik.android.service.PyzeException;
import com.valravik.android.service.PyzeRestAPI;
import com.valravik.android.utils.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class PyzeManager
{
  /**
   * An FCM token that arrived before initialization, sent by initialize().
   */
  public static String fcmToken;

  /**
   * Set by the caller of the in-app messages dialog to learn what a button click did.
   */
  public static InAppNotificationTemplateDialogFragment.OnButtonClickListener onButtonClickListener;

  /**
   * Null until initialize(). getMessage refuses to run while it is null.
   */
  private static Context sContext;

  /**
   * Downloaded messages keyed "mid/cid", e.g. "m1/c1". Entries are only added, never removed, and
   * are written only on the main thread.
   */
  private static final Map<String, Message> sMessages = new HashMap<>();

  public static Context getContext()
  {
    return sContext;
  }

  /**
   * Initializes the SDK with the application context and sends a parked FCM token.
   */
  public static void initialize(Context context)
  {
    // Keeps the application context, so the static field never holds an activity.
    sContext = context.getApplicationContext();
    if(fcmToken != null)
    {
      sendGCMRegisteration(fcmToken);
      // Cleared so that a second initialize() does not register the same token again.
      fcmToken = null;
    }
  }

  /**
   * Registers this install's push token with the collector.
   */
  public static void sendGCMRegisteration(String token)
  {
    HashMap<String, Object> fields = new HashMap<>();
    fields.put("token", token);
    post("token", fields);
  }

  /**
   * Hands the in-app message for mid and cid to the listener on the main thread, from the cache or
   * else from the server. A failed download is logged and the listener is not called.
   */
  public static void getMessage(final String mid, final String cid, final PyzeInAppMessagesManager.GetMessageListener listener) throws PyzeException
  {
    if(sContext == null)
      throw new PyzeException("Pyze SDK is not initialized");

    // The key is also the URL suffix, e.g. getmessage/m1/c1.
    final String key = mid + "/" + cid;
    Message cached = sMessages.get(key);
    if(cached != null)
    {
      // A cached message reaches the listener at once, on the calling thread, with no request.
      listener.onMessageDownloaded(cached);
      return;
    }
    request("GET", PyzeRestAPI.getUnreadMessageApi() + key, null, new ResponseListener()
    {
      @Override
      public void onResponse(String body) throws JSONException
      {
        // Parsing runs on the request thread. A JSONException here is logged by request() and the
        // listener is never called.
        final Message message = new Message(new JSONObject(body), new Metadata(mid, cid));
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
          @Override
          public void run()
          {
            sMessages.put(key, message);
            listener.onMessageDownloaded(message);
          }
        });
      }
    });
  }

  public static void onInAppButtonClicked(Pyze.InAppStatus status)
  {
    if(onButtonClickListener != null)
      onButtonClickListener.onButtonClicked(status);
    else
      Log.d("No in-app button click listener for message " + status.mId);
  }

  /**
   * Posts the fields as JSON to the collector path.
   */
  public static void post(String path, Map<String, Object> fields)
  {
    request("POST", PyzeRestAPI.getPyzeRestApiUrlClasses() + path, new JSONObject(fields).toString(), null);
  }

  /**
   * Makes the request on a background thread and hands the answer to the listener, if any, on
   * that thread. Failures are logged.
   */
  public static void request(final String method, final String url, final String body, final ResponseListener listener)
  {
    // Each call gets its own thread, so requests have no order among themselves.
    new Thread(new Runnable()
    {
      @Override
      public void run()
      {
        try
        {
          HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
          connection.setRequestMethod(method);
          // Only a call with a body writes one. GET requests send none.
          if(body != null)
          {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            OutputStream out = connection.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
          }
          // Any status from 300 up is logged as a failure, and the listener is not called.
          if(connection.getResponseCode() >= 300)
            throw new IOException("HTTP " + connection.getResponseCode());
          InputStream in = connection.getInputStream();
          ByteArrayOutputStream answer = new ByteArrayOutputStream();
          byte[] buffer = new byte[4096];
          for(int n; (n = in.read(buffer)) != -1;)
            answer.write(buffer, 0, n);
          in.close();
          // The listener runs on the request thread, not the main thread.
          if(listener != null)
            listener.onResponse(answer.toString("UTF-8"));
        }
        catch(IOException | JSONException e)
        {
          Log.d(method + " " + url + " failed: " + e);
        }
      }
    }).start();
  }

  public interface ResponseListener
  {
    /**
     * May throw JSONException, which request() logs.
     */
    void onResponse(String body) throws JSONException;
  }
}
