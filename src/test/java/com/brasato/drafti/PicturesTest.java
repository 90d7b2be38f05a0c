package com.brasato.drafti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.GameServer;
import standin.Host;
import tz.co.shulebase.util.DataManager;
import tz.co.shulebase.util.DownloadFBImageTask;

/** Job 18: pictures come from memory, then the file cache, then the download, and are saved. */
@RunWith(RobolectricTestRunner.class)
public class PicturesTest {

    private final GameServer server = GameServer.get();
    private final Context context = RuntimeEnvironment.getApplication();

    private ImageView show(String fbId) {
        ImageView view = new ImageView(context);
        DownloadFBImageTask task = new DownloadFBImageTask(view, fbId);
        // Runs the task on the thread pool and waits up to 5000 ms for it to reach FINISHED, then
        // hands back the view it filled.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        Host.waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED, 5000);
        return view;
    }

    private long downloads(String fbId) {
        return server.requests("picture").stream().filter(r -> fbId.equals(r.optString("fbId"))).count();
    }

    @Test
    public void aPictureIsDownloadedShownSavedAndThenTakenFromTheCache() {
        DataManager.setContext(context);
        String fbId = Players.newFbId();

        assertTrue(show(fbId).getDrawable() != null);
        assertEquals(1, downloads(fbId));
        // A downloaded picture is saved as <fbId>.png in the files directory, which is the file
        // cache the next test fills by hand.
        assertTrue(new File(context.getFilesDir(), fbId + ".png").exists());

        assertTrue(show(fbId).getDrawable() != null);
        // The second show finds the picture without a new request, so the count stays at 1.
        assertEquals(1, downloads(fbId));
    }

    @Test
    public void aPictureInTheFileCacheIsShownWithoutADownload() throws Exception {
        DataManager.setContext(context);
        String fbId = Players.newFbId();
        try (FileOutputStream out = context.openFileOutput(fbId + ".png", Context.MODE_PRIVATE)) {
            // Writes a 40 by 40 PNG under the name the task looks for, so it is served from the
            // file cache.
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        assertTrue(show(fbId).getDrawable() != null);
        assertEquals(0, downloads(fbId));
    }

    @Test
    public void aPictureWiderThanTheLimitIsNotShown() {
        DataManager.setContext(context);
        String fbId = Players.newFbId();
        server.setPictureWidth(fbId, DownloadFBImageTask.WIDTH_LIMIT + 50);

        assertNull(show(fbId).getDrawable());
        assertEquals(1, downloads(fbId));
    }
}
