/*
 * Keeps one process-wide LRU cache of bitmaps by string key, weighed in kilobytes against a budget
 * of an eighth of the VM's maximum heap. getInstance creates it lazily under the class lock. The
 * add, has and get methods all go through the same LruCache lookup, which also counts as a use for
 * eviction order.
 */
package tz.co.shulebase.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * The memory cache of bitmaps by key, an eighth of the app's memory at most, least recently used
 * first out.
 */
public class BitmapMemoryCache {

    private static BitmapMemoryCache instance;

    private final LruCache<String, Bitmap> memoryCache;

    private BitmapMemoryCache() {
        // The budget is in KB: with a 256 MB heap, 268435456 / 1024 / 8 = 32768 KB.
        int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        memoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Same unit as the budget, so a 100x100 bitmap at 4 bytes per pixel weighs 40000 /
                // 1024 = 39.
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    public static synchronized BitmapMemoryCache getInstance(Context context) {
        if (instance == null) {
            instance = new BitmapMemoryCache();
        }
        return instance;
    }

    public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        // An entry already under the key is kept, not replaced, and this lookup refreshes its
        // recency.
        if (getBitmapFromMemCache(key) == null) {
            memoryCache.put(key, bitmap);
        }
    }

    public boolean has(String key) {
        return getBitmapFromMemCache(key) != null;
    }

    public Bitmap getBitmapFromMemCache(String key) {
        return memoryCache.get(key);
    }
}
