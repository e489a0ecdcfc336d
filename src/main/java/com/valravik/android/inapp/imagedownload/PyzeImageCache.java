/*
 * Holds decoded bitmaps by key in one LruCache that evicts the least recently used entry once the
 * size budget is passed.
 */
package com.valravik.android.inapp.imagedownload;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Keeps downloaded images in memory, up to an eighth of the heap.
 */
public class PyzeImageCache
{
  /**
   * Budget and sizeOf are both in KB; a 64 MB heap gives 8192 KB.
   */
  private final LruCache<String, Bitmap> mMemoryCache = new LruCache<String, Bitmap>((int)(Runtime.getRuntime().maxMemory() / 1024 / 8))
  {
    @Override
    protected int sizeOf(String key, Bitmap bitmap)
    {
      // Bitmaps under 1 KB count as 0.
      return bitmap.getByteCount() / 1024;
    }
  };

  public void addBitmapToMemoryCache(String key, Bitmap bitmap)
  {
    mMemoryCache.put(key, bitmap);
  }

  public Bitmap getBitmapFromMemCache(String key)
  {
    return mMemoryCache.get(key);
  }
}
