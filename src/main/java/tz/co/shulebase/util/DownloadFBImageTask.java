/*
 * Loads a user's profile picture for an ImageView in the background. It tries the memory cache,
 * then the file cache, then downloads from the Graph API picture URL, saving any download to both
 * caches. The view is held weakly, and onPostExecute sets the bitmap only while the view still
 * exists and the image is at most WIDTH_LIMIT pixels wide. scaleDown is a separate static helper
 * that fits a bitmap into a square bound.
 */
package tz.co.shulebase.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;

public class DownloadFBImageTask extends AsyncTask<String, Void, Bitmap> {

    /**
     * Bitmaps wider than this many pixels are never set on the view.
     */
    public static final int WIDTH_LIMIT = 350;
    public static Integer WINDOW_WIDTH;
    /**
     * Weak, so a pending task does not keep a discarded view alive.
     */
    WeakReference<ImageView> bmImage;
    String fbId;

    public DownloadFBImageTask(ImageView bmImage, String fbId) {
        this.bmImage = new WeakReference<ImageView>(bmImage);
        this.fbId = fbId;
    }

    /**
     * The varargs are ignored; the id comes from the constructor.
     */
    protected Bitmap doInBackground(String... unused) {

        try {

            // The base URL can be replaced through the drafti.picture.url system property; the id
            // and "/picture" are appended to it.
            String fbImageUrl = System.getProperty("drafti.picture.url", "https://graph.facebook.com/v2.9/") + this.fbId + "/picture";

            DataManager appDataManager = DataManager.getInstance();

            // Lookup order is the memory cache under fbId.png, then the file saved under fbId.png
            // (saved again, which puts it back in memory), then the network.
            Bitmap bitmap = appDataManager.loadImageFromFastCache(this.fbId + ".png");

            if (bitmap == null) {
                bitmap = appDataManager.loadImageFromCache(this.fbId + ".png");
                if (bitmap != null) {
                    appDataManager.saveImageToCache(this.fbId + ".png", bitmap);
                } else {
                    try {
                        InputStream in = new URL(fbImageUrl).openStream();
                        bitmap = BitmapFactory.decodeStream(in);
                    } catch (Exception e) {
                        Log.e("CONSOLE", e.getMessage(), e);
                        e.printStackTrace();
                    }

                    // A failed download returns null, so onPostExecute leaves the view untouched.
                    if (bitmap == null) {
                        return null;
                    } else {
                        String res = appDataManager.saveImageToCache(this.fbId + ".png", bitmap);
                        Log.i("CONSOLE", res);
                    }
                }
            }

            return bitmap;
        } catch (OutOfMemoryError e) {
            Log.e("CONSOLE", e.getMessage(), e);
            return null;
        } catch (Exception ex) {
            Log.e("CONSOLE", ex.getMessage(), ex);
            return null;
        }
    }

    /**
     * Scales by the smaller of the two ratios so both sides fit within maxImageSize, enlarging
     * small images too. Example: 700x350 with 350 gives ratio 0.5 and 350x175; 100x50 gives ratio
     * 3.5 and also 350x175. On an exception the original bitmap is returned.
     */
    public static Bitmap scaleDown(Bitmap realImage, float maxImageSize,
            boolean filter) {
        Bitmap newBitmap = null;
        try {
            float ratio = Math.min(
                    maxImageSize / realImage.getWidth(),
                    maxImageSize / realImage.getHeight());
            int width = Math.round(ratio * realImage.getWidth());
            int height = Math.round(ratio * realImage.getHeight());

            newBitmap = Bitmap.createScaledBitmap(realImage, width,
                    height, filter);
            return newBitmap;
        } catch (Exception ex) {
            newBitmap = realImage;
        }

        return newBitmap;
    }

    public void insertBitmap(Bitmap result) {
        try {
            try {
                if (result != null) {
                    // The weak reference may already be cleared, in which case setBitmap receives
                    // null and does nothing.
                    ImageView bitmapImage = bmImage.get();
                    setBitmap(bitmapImage, result);
                }
            } catch (Exception e3) {
                Log.e("CONSOLE", e3.getMessage(), e3);
            }

        } catch (Exception ex) {
            Log.e("CONSOLE", ex.getMessage(), ex);
        }
    }

    protected void onPostExecute(Bitmap result) {
        if (result != null) {
            insertBitmap(result);
        }
    }

    private void setBitmap(ImageView img, Bitmap bm) {
        try {
            if (bm != null) {
                try {
                    // A wider bitmap is skipped silently, leaving the view's image and visibility
                    // unchanged.
                    if (bm.getWidth() <= WIDTH_LIMIT) {
                        if (img != null) {
                            img.setImageBitmap(bm);
                            img.setVisibility(View.VISIBLE);
                        }
                    }
                } catch (Exception ex2) {
                    Log.e("CONSOLE", ex2.getMessage(), ex2);
                }
            }
        } catch (Exception ex) {
            Log.e("CONSOLE", ex.getMessage(), ex);
        }
    }
}
