/*
 * Fetches one image per download call on a new thread, buffering the whole body in memory before
 * decoding it. Every listener call is posted to the main looper, so listeners may touch views. A
 * download ends with exactly one of onError or onComplete; onProgressChange may come before it any
 * number of times.
 */
package com.valravik.android.inapp.imagedownload;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Downloads and decodes images in the background and reports on the main thread.
 */
public class PyzeImageDownloader
{
  private final OnImageLoaderListener mListener;

  public PyzeImageDownloader(OnImageLoaderListener listener)
  {
    mListener = listener;
  }

  public void download(final String url, final boolean displayProgress, final int imgIndex)
  {
    final Handler handler = new Handler(Looper.getMainLooper());
    new Thread(new Runnable()
    {
      @Override
      public void run()
      {
        Bitmap bitmap = null;
        String error = null;
        try
        {
          URLConnection connection = new URL(url).openConnection();
          // This is -1 when the server sends no length, and then no progress is posted.
          int length = connection.getContentLength();
          InputStream in = connection.getInputStream();
          ByteArrayOutputStream image = new ByteArrayOutputStream();
          byte[] buffer = new byte[4096];
          for(int n; (n = in.read(buffer)) != -1;)
          {
            image.write(buffer, 0, n);
            if(displayProgress && length > 0)
              postProgress(handler, image.size() * 100 / length);
          }
          in.close();
          // decodeByteArray returns null rather than throwing for data it cannot read, so that
          // case becomes an error here.
          bitmap = BitmapFactory.decodeByteArray(image.toByteArray(), 0, image.size());
          if(bitmap == null)
            error = "Could not decode " + url;
        }
        catch(IOException e)
        {
          error = e.toString();
        }
        final Bitmap result = bitmap;
        // Either a failure or a bitmap exists, never both, which decides the callback below.
        final ImageError failure = error != null ? new ImageError(error) : null;
        handler.post(new Runnable()
        {
          @Override
          public void run()
          {
            if(failure != null)
              mListener.onError(failure);
            else
              mListener.onComplete(result, imgIndex);
          }
        });
      }
    }).start();
  }

  private void postProgress(Handler handler, final int percent)
  {
    handler.post(new Runnable()
    {
      @Override
      public void run()
      {
        mListener.onProgressChange(percent);
      }
    });
  }

  public interface OnImageLoaderListener
  {
    void onError(ImageError error);

    void onProgressChange(int percent);

    /**
     * imgIndex is echoed back unchanged so the caller can tell downloads apart.
     */
    void onComplete(Bitmap result, int imgIndex);
  }

  public static class ImageError extends Exception
  {
    public ImageError(String message)
    {
      super(message);
    }
  }
}
