/*
 * Robolectric tests of the download side. The row's download button queues one system
 * DownloadManager request into Music/FreeMusic. The Downloads page lists only the audio rows for
 * files there and plays one through AudioPlayerService. DownloadUtil hands back the same ExoPlayer
 * DownloadManager on repeated calls. Tests that need the web listing start JamendoStandIn first
 * and stop it in finally.
 */
package ks.download.free.copyleft.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import standin.JamendoStandIn;
import standin.MediaStoreStandIn;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same folder that MyListAdapter builds from DIRECTORY_MUSIC plus FreeMusic, so
     * destination paths can be compared directly.
     */
    private final File freeMusic = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "FreeMusic");

    @Test
    public void downloadButtonSavesTrackIntoFreeMusic() throws Exception {
        JamendoStandIn jamendo = JamendoStandIn.start();
        try {
            TrendingFragment trending = Phone.launchTrending();
            // getView with a null view inflates a fresh row for position 0 with its real
            // listeners; performClick runs the download listener directly.
            trending.list.getAdapter().getView(0, null, trending.list).findViewById(R.id.download_btn).performClick();

            ShadowDownloadManager downloads = shadowOf((android.app.DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
            // Exactly one request shows that one tap queues one download.
            assertEquals(1, downloads.getRequestCount());
            ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
            assertEquals(Uri.parse(trending.music_list.get(0).get("track_link")), request.getUri());
            // Row 0 of the web listing is Copper Fields, so the expected file is FreeMusic/Copper
            // Fields.mp3.
            assertEquals(new File(freeMusic, "Copper Fields.mp3").getPath(), request.getDestination().getPath());
        } finally {
            jamendo.stop();
        }
    }

    /** A file of silent MP3 frames, and its row as the media scanner would add it. */
    private void addTrack(String fileName, String title, String artist) throws Exception {
        File file = new File(freeMusic, fileName);
        // Five silent frames make a real MP3 file the player can open.
        Files.write(file.toPath(), JamendoStandIn.silence(5));
        ContentValues row = new ContentValues();
        row.put(MediaStore.Audio.Media.DATA, file.getCanonicalPath());
        row.put(MediaStore.Audio.Media.TITLE, title);
        row.put(MediaStore.Audio.Media.ARTIST, artist);
        row.put(MediaStore.Audio.Media.ALBUM, "Downloads");
        row.put(MediaStore.Audio.Media.DURATION, 4989);
        app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, row);
    }

    @Test
    public void downloadsTabListsAndPlaysTheMp3Files() throws Exception {
        // Registers MediaStoreStandIn under the "media" authority, so the inserts below and the
        // app's MediaStore queries reach the same provider.
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        freeMusic.mkdirs();
        addTrack("a.mp3", "First Light", "Ana Ruiz");
        addTrack("b.mp3", "Second Wind", "Bo Lund");
        // A non-audio file with no MediaStore row; the expected two names show it is not listed.
        Files.write(new File(freeMusic, "notes.txt").toPath(), new byte[]{1});

        MainActivity activity = Phone.launch();
        DownloadFragment downloads = (DownloadFragment) activity.pagerAdapter.getPage(1);
        List<String> names = TrendingTest.names(downloads.music_list);
        // Sorted because the test does not assert the order of the listing.
        Collections.sort(names);
        assertEquals(List.of("First Light", "Second Wind"), names);
        View row = downloads.list.getAdapter().getView(1, null, downloads.list);
        // Downloads rows are built as non-web rows, so the download button is gone.
        assertEquals(View.GONE, row.findViewById(R.id.download_btn).getVisibility());

        row.findViewById(R.id.play_btn).performClick();
        // Runs the service the tap recorded; Robolectric does not start it on its own.
        ServiceController<AudioPlayerService> service = Phone.runStartedService();
        // Row 1 turning "play" shows the service has reported playback for that position.
        Phone.waitFor(() -> "play".equals(downloads.play_button_status.get(1)));
        assertEquals(downloads.music_list.get(1).get("track_id"), service.get().getTrackID());
        // Waits for the notification's artwork threads before the service is destroyed.
        Phone.stop(service);
    }

    @Test
    public void downloadManagerIsBuiltOnceOverTheCache() {
        com.google.android.exoplayer2.offline.DownloadManager manager = DownloadUtil.getDownloadManager(app);
        assertNotNull(manager);
        // A second call returns the very same instance.
        assertSame(manager, DownloadUtil.getDownloadManager(app));
    }
}
