/*
 * Robolectric tests of playback through AudioPlayerService. A row tap starts the service with the
 * list and position; the Trending rows and the menu icon follow the player; menu item 0 pauses and
 * resumes; the notification names the current track and opens PlayerActivity; bound clients can
 * read the current track. Before each test, JamendoStandIn is serving and the Trending rows and
 * menu are loaded. start stores the controller in running, so the @After stops the service before
 * the server. row builds a fresh row view, start taps and runs the service, and play also waits
 * for that row to show playing.
 */
package ks.download.free.copyleft.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.View;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import moe.codeest.enviews.ENPlayView;
import standin.JamendoStandIn;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private JamendoStandIn jamendo;
    private MainActivity activity;
    private TrendingFragment trending;
    private ServiceController<AudioPlayerService> running;

    @Before
    public void launch() throws Exception {
        jamendo = JamendoStandIn.start();
        trending = Phone.launchTrending();
        activity = (MainActivity) trending.getActivity();
        // menuIcon reads menu item 0, so the menu must exist before any test runs.
        Phone.waitFor(() -> activity.menu != null);
    }

    @After
    public void stop() throws Exception {
        // The finally stops the server even when stopping the service throws.
        try {
            if (running != null) {
                Phone.stop(running);
            }
        } finally {
            jamendo.stop();
        }
    }

    private View row(int position) {
        // A null view forces a new row built from the current state, so status changes show
        // without a ListView layout pass.
        return trending.list.getAdapter().getView(position, null, trending.list);
    }

    /** Taps the row's play button and runs the service it starts. */
    private AudioPlayerService start(int position) {
        row(position).findViewById(R.id.play_btn).performClick();
        // runStartedService also registers the service's binder and lists the service as running,
        // which MainActivity's toggle needs before it does anything.
        running = Phone.runStartedService();
        return running.get();
    }

    /** Starts the row's track and waits for that row to play. */
    private AudioPlayerService play(int position) throws Exception {
        start(position);
        // The wait ends when the service's update has marked that row "play".
        Phone.waitFor(() -> "play".equals(trending.play_button_status.get(position)));
        return running.get();
    }

    /** The queue the service's media session holds; Robolectric keeps it only in androidx's session. */
    @SuppressWarnings("unchecked")
    private static List<MediaSessionCompat.QueueItem> queue(AudioPlayerService service) throws Exception {
        // The reflection chain is the service's private mediaSession, then the compat session's
        // mImpl, then the API 21 implementation's mQueue list. A rename of any of these fields
        // breaks this helper.
        Field session = AudioPlayerService.class.getDeclaredField("mediaSession");
        Field impl = MediaSessionCompat.class.getDeclaredField("mImpl");
        Field queue = Class.forName(MediaSessionCompat.class.getName() + "$MediaSessionImplApi21").getDeclaredField("mQueue");
        session.setAccessible(true);
        impl.setAccessible(true);
        queue.setAccessible(true);
        return (List<MediaSessionCompat.QueueItem>) queue.get(impl.get(session.get(service)));
    }

    private int menuIcon() {
        // Gives the resource id the icon was created from, for comparison with drawable ids.
        return shadowOf(activity.menu.getItem(0).getIcon()).getCreatedFromResId();
    }

    @Test
    public void rowPlayStartsServiceAndShowsPlaying() throws Exception {
        row(2).findViewById(R.id.play_btn).performClick();
        // peek leaves the intent queued, so play(2) below can still take it with
        // getNextStartedService.
        Intent started = shadowOf(app).peekNextStartedService();
        assertEquals(2, started.getIntExtra("position", -1));
        // The extra equals the fragment's whole list, not just the tapped row.
        assertEquals(trending.music_list, started.getSerializableExtra("music_list"));

        play(2);
        // Exactly one row, index 2, is "play"; every other row is "pause".
        for (int i = 0; i < trending.play_button_status.size(); i++) {
            assertEquals(i == 2 ? "play" : "pause", trending.play_button_status.get(i));
        }
        // ENPlayView shows its playing state as activated.
        assertTrue(((ENPlayView) row(2).findViewById(R.id.play_btn)).isActivated());
        assertFalse(((ENPlayView) row(0).findViewById(R.id.play_btn)).isActivated());
        // While playing, the menu shows the stop icon.
        assertEquals(R.drawable.exo_icon_stop, menuIcon());
    }

    @Test
    public void menuItemZeroPausesAndResumes() throws Exception {
        AudioPlayerService service = play(1);

        // Goes through MainActivity.onOptionsItemSelected, which acts only because
        // runStartedService listed the service as running.
        shadowOf(activity).clickMenuItem(R.id.play_stop);
        Phone.waitFor(() -> "pause".equals(trending.play_button_status.get(1)));
        assertFalse(service.getPlayer().getPlayWhenReady());
        // Once paused, the menu shows the play icon.
        assertEquals(R.drawable.exo_controls_play, menuIcon());

        shadowOf(activity).clickMenuItem(R.id.play_stop);
        Phone.waitFor(() -> "play".equals(trending.play_button_status.get(1)));
        assertEquals(R.drawable.exo_icon_stop, menuIcon());
    }

    @Test
    public void serviceStaysInForegroundWhenPlaybackIsReady() throws Exception {
        AtomicReference<Boolean> foregroundStopped = new AtomicReference<>();
        // The listener is added after start, in time to catch the first READY state.
        start(0).getPlayer().addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                if (state == Player.STATE_READY) {
                    // Records whether foreground was stopped at the moment playback turned READY.
                    foregroundStopped.set(shadowOf(running.get()).isForegroundStopped());
                }
            }
        });
        Phone.waitFor(() -> foregroundStopped.get() != null);
        assertFalse(foregroundStopped.get());
    }

    @Test
    public void restartWithoutIntentStopsTheService() {
        // Built and created with no intent, since a null intent is what onStartCommand gets when
        // the system restarts a sticky service.
        ServiceController<AudioPlayerService> restarted = Robolectric.buildService(AudioPlayerService.class).create();
        restarted.get().onStartCommand(null, 0, 1);
        assertTrue(shadowOf(restarted.get()).isStoppedBySelf());
        restarted.destroy();
    }

    @Test
    public void notificationShowsTrackAndOpensPlayer() throws Exception {
        AudioPlayerService service = play(0);
        List<MediaSessionCompat.QueueItem> queue = queue(service);
        // The session queue follows list order: 0 is Copper Fields, 1 is Morning Tide.
        assertEquals("Copper Fields", queue.get(0).getDescription().getTitle());
        assertEquals("Morning Tide", queue.get(1).getDescription().getTitle());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The large icon arrives later from a background thread, so the wait is for the icon and
        // not just for the notification.
        Phone.waitFor(() -> {
            Notification shown = shadowOf(notifications).getNotification(C.PLAYBACK_NOTIFICATION_ID);
            return shown != null && shown.getLargeIcon() != null;
        });
        Notification notification = shadowOf(notifications).getNotification(C.PLAYBACK_NOTIFICATION_ID);
        assertEquals("Copper Fields", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Open Country", notification.extras.getString(Notification.EXTRA_TEXT));
        // The sub text carries row 0's artist, the same name TrendingTest reads from the row's
        // artist_name.
        assertEquals("The Long Acre", notification.extras.getString(Notification.EXTRA_SUB_TEXT));
        // Tapping the notification opens PlayerActivity.
        assertEquals(PlayerActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void coverThatFailsToLoadPausesPlaybackOnce() throws Exception {
        // Points row 0's cover at a link the server does not have, before the tap sends the list
        // to the service.
        trending.music_list.get(0).put("album_art_link", "https://imgjam1.jamendo.com/albums/s120/120222/covers/none.jpg");
        AtomicInteger changes = new AtomicInteger();
        AudioPlayerService service = start(0);
        service.getPlayer().addListener(new Player.Listener() {
            @Override
            public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
                changes.incrementAndGet();
            }
        });
        // The first failure may pause the player before this listener is added.
        Phone.waitFor(() -> !service.getPlayer().getPlayWhenReady());
        // Keeps the player running for one more second after the pause, so any further
        // play-when-ready change would be counted.
        long settled = System.currentTimeMillis() + 1000;
        Phone.waitFor(() -> System.currentTimeMillis() > settled);
        // At most one change: the cover failure pauses once and does not toggle again.
        assertTrue(changes.get() <= 1);
        assertFalse(service.getPlayer().getPlayWhenReady());
    }

    @Test
    public void playerScreenControlsTheServicesPlayer() throws Exception {
        AudioPlayerService service = play(0);
        // setup runs onStart, whose BIND_AUTO_CREATE bind reaches the binder that
        // runStartedService registered.
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        Phone.waitFor(() -> player.playerControlView.getPlayer() != null);
        // The same object, so the controls act on the service's player.
        assertSame(service.getPlayer(), player.playerControlView.getPlayer());
    }

    @Test
    public void boundClientQueriesTheService() throws Exception {
        play(3);
        AtomicReference<AudioPlayerService> bound = new AtomicReference<>();
        // The bind goes to the binder that runStartedService registered for AudioPlayerService.
        app.bindService(new Intent(app, AudioPlayerService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                bound.set(((AudioPlayerService.LocalBinder) service).getService());
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        Phone.waitFor(() -> bound.get() != null);

        // The index equals the tapped row, 3.
        assertEquals(3, bound.get().getCurrentTrackIndex());
        assertEquals(trending.music_list.get(3).get("track_id"), bound.get().getTrackID());
        assertTrue(bound.get().isPlaying());
    }

    @Test
    public void descriptionAdapterGivesFixedContentOpeningThePlayer() {
        // A fresh player with nothing queued; the adapter still gives its fixed title and text.
        DescriptionAdapter adapter = new DescriptionAdapter(app);
        SimpleExoPlayer player = new SimpleExoPlayer.Builder(app).build();
        assertEquals("Title", adapter.getCurrentContentTitle(player));
        assertEquals("Text", adapter.getCurrentContentText(player));
        assertTrue(adapter.getCurrentLargeIcon(player, null) != null);
        PendingIntent intent = adapter.createCurrentContentIntent(player);
        // The content intent launches a back stack, with MainActivity below PlayerActivity.
        Intent[] stack = shadowOf(intent).getSavedIntents();
        assertEquals(MainActivity.class.getName(), stack[0].getComponent().getClassName());
        assertEquals(PlayerActivity.class.getName(), stack[1].getComponent().getClassName());
        player.release();
    }
}
