/*
 * Lazily created singleton that caches bitmaps in two tiers: BitmapMemoryCache in memory and
 * app-private files, both under the same key. setContext must be called before any cache method,
 * since every tier reads the shared static context. saveImageToCache fills both tiers.
 * loadImageFromCache reads memory first, then falls back to the file and puts what it decoded back
 * in memory. Failures are logged and turned into null returns instead of being thrown.
 */
package tz.co.shulebase.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

/**
 * Singleton that keeps images in a memory cache and in app-private files
 * for quick reuse.
 */
public class DataManager extends Observable {

    /**
     * Holds a singleton implementation
     */
    private static DataManager instance;
    /**
     * The cache holding area
     */
    private final JSONObject cache = new JSONObject();

    protected final List<String> updatePaths = new ArrayList<String>();
    /**
     * Static, so it is shared by every caller and holds the application context rather than an
     * activity.
     */
    protected static android.content.Context context;

    /**
     * This is a singleton, returns the singleton object any time
     *
     * @return the singleton object
     */
    public static DataManager getInstance() {
        if (DataManager.instance == null) {
            DataManager.instance = new DataManager();
        }

        return DataManager.instance;
    }

    public static void setContext(android.content.Context context) {
        // The application context is taken so an activity passed in is not held past its lifetime.
        DataManager.context = context.getApplicationContext();
    }

    private DataManager() {

    }

    @Override
    public void addObserver(Observer observer) {
        try {
            super.addObserver(observer);
        } catch (Exception ex) {
        }
    }

    protected String filename() {
        try {
            // The name is the class's simple name plus the web service suffix; if the suffix
            // lookup throws, the bare class name is used.
            return getClass().getSimpleName() + "." + WebServiceUtil.getFileStoreSuffix();
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e("CONSOLE", ex.getMessage(), ex);
            return getClass().getSimpleName();
        }
    }

    public void fastCachePut(String key, Bitmap object) {
        BitmapMemoryCache.getInstance(this.context).addBitmapToMemoryCache(key, object);
    }

    public boolean fastCacheHas(String key) {
        return BitmapMemoryCache.getInstance(this.context).has(key);
    }

    public Bitmap fastCacheGet(String key) {
        return BitmapMemoryCache.getInstance(this.context).getBitmapFromMemCache(key);
    }

    public String saveImageToCache(String filename, Bitmap bm) {
        try {
            // An existing memory entry is kept, so after re-saving a new bitmap under the same
            // name memory may still hold the old one while the file holds the new one.
            if (!this.fastCacheHas(filename)) {
                this.fastCachePut(filename, bm);
            }
            try {

                // MODE_PRIVATE replaces any existing file of that name; the quality value does not
                // affect PNG, which is lossless.
                FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                bm.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The filename is returned even when the file write failed, since that error is only
            // printed.
            return filename;
        } catch (Exception ex) {
            Log.e("CONSOLE", ex.getMessage(), ex);
            return null;
        }
    }

    public Bitmap loadImageFromFastCache(String name) {
        try {
            return this.fastCacheGet(name);

        } catch (Exception ex) {
            return null;
        }
    }

    public Bitmap loadImageFromCache(String name) {
        try {
            Bitmap bm = null;
            File file = this.context.getFilesDir();

            if (this.fastCacheHas(name)) {
                bm = this.fastCacheGet(name);
            } else {
                if ((new File(file.getAbsolutePath() + "/" + name)).exists()) {
                    try {
                        FileInputStream fis = this.context.openFileInput(name);
                        bm = BitmapFactory.decodeStream(fis);
                        fis.close();
                    } catch (Exception ev) {

                    }
                    // A failed decode leaves bm null, and it is still passed to the memory cache.
                    this.fastCachePut(name, bm);
                }
            }

            return bm;

        } catch (OutOfMemoryError e) {
            Log.i("CONSOLE", "ERROR OCCURED 1");
            Log.e("CONSOLE", e.getMessage(), e);
            return null;
        } catch (Exception ex) {
            Log.i("CONSOLE", "ERROR OCCURED 2");
            Log.e("CONSOLE", ex.getMessage(), ex);
            return null;
        }
    }
}
