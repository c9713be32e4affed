/*
 * Lazily creates one process-wide ExoPlayer download cache and one DownloadManager that writes
 * into it. Both getters are synchronized on the class, so simultaneous first calls build a single
 * instance. getDownloadManager obtains its cache through getCache, so the manager and any direct
 * cache user share one directory.
 */
package ks.download.free.copyleft.music;

import android.content.Context;
import android.os.Build;

import com.google.android.exoplayer2.database.StandaloneDatabaseProvider;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.cache.Cache;
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;

import java.io.File;

public class DownloadUtil {

    private static Cache cache;
    private static DownloadManager downloadManager;

    public static synchronized Cache getCache(Context context) {
        if (cache == null) {
            // Files go into a "downloads" folder inside the app's external files directory.
            // NoOpCacheEvictor never deletes entries, so the cache grows until content is removed.
            File cacheDirectory = Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO ? new File(context.getExternalFilesDir(null), "downloads") : null;

            cache = new SimpleCache(cacheDirectory, new NoOpCacheEvictor());
        }
        return cache;
    }

    public static synchronized DownloadManager getDownloadManager(Context context) {
        if (downloadManager == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            // Runnable::run runs each task directly on the thread that submits it rather than on a
            // separate pool, and DefaultHttpDataSource fetches the content.
            downloadManager = new DownloadManager(context, new StandaloneDatabaseProvider(context), getCache(context),
                    new DefaultHttpDataSource.Factory(), Runnable::run);
        }
        return downloadManager;
    }
}
