/*
 * Plays a queue of audio tracks with ExoPlayer in a service that is both started and bound, and
 * shows a media notification and a media session for it. onStartCommand takes a list of string
 * maps and a start index from its intent, stores the list in music_list and passes both to play.
 * play releases any previous player, then builds a new player, notification manager, session and
 * connector around one concatenated source. Bound clients get the instance through LocalBinder to
 * toggle playback and read the current track. The notification listener puts the service in the
 * foreground and stops it on cancel.
 */
package ks.download.free.copyleft.music;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadata;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.core.app.NotificationCompat;

import com.bumptech.glide.Glide;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector;
import com.google.android.exoplayer2.ext.mediasession.TimelineQueueNavigator;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerNotificationManager;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.FileDataSource;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.util.Log;
import com.google.android.exoplayer2.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

public class AudioPlayerService extends Service {

    // Binder given to clients
    private final IBinder mBinder = new LocalBinder();
    /**
     * Created anew by each play() call and null until the first one, so every getter below needs
     * play() to have run; onDestroy sets it back to null.
     */
    private SimpleExoPlayer player;
    /**
     * The notification manager, session and connector are rebuilt together in each play() and
     * detached from the player before it is released.
     */
    private PlayerNotificationManager playerNotificationManager;

    private MediaSessionCompat mediaSession;
    private MediaSessionConnector mediaSessionConnector;

    /**
     * Set to the service itself in onCreate; play() uses it for the player, data sources, Glide
     * and the content intent.
     */
    Context context;
    /**
     * Each map describes one track by keys such as track_link, track_name, album_name,
     * artist_name, album_art_link and track_id; entry k becomes queue item k.
     */
    ArrayList<Map<String, String>> music_list = new ArrayList<>();


    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets the same binder object.
        return mBinder;
    }

    /**
     * Works only for clients in the same process, which call getService to reach this instance
     * directly.
     */
    public class LocalBinder extends Binder {
        AudioPlayerService getService() {
            return AudioPlayerService.this;
        }
    }

    @Override
    public void onCreate() {

        super.onCreate();
        context = this;
    }


    /**
     * Inside this method music_list names the parameter, not the field, so the adapters below read
     * the list passed to this call; position is a queue index, not a time.
     */
    public void play(ArrayList<Map<String, String>> music_list, final int position) {


        // The connector and the notification manager let go of the old player before it is
        // released, so neither is left holding a released instance.
        if (player != null) {

            mediaSession.release();
            mediaSessionConnector.setPlayer(null);
            playerNotificationManager.setPlayer(null);
            playerNotificationManager.setPriority(NotificationCompat.PRIORITY_HIGH);
            player.release();
            player = null;

        }


        Log.i("tag", "AudioPlayerService- Oncreate");

        // A new player with the default track selector and load control; nothing plays until it is
        // prepared below.
        player = new SimpleExoPlayer.Builder(context).setTrackSelector(new DefaultTrackSelector(context)).setLoadControl(new DefaultLoadControl()).build();
        // Web tracks are read through the cache first, with this factory (sending the app name as
        // user agent) as the upstream; FLAG_IGNORE_CACHE_ON_ERROR sends the request to the
        // upstream after a cache error.
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(context, Util.getUserAgent(context, getString(R.string.app_name)));
        CacheDataSource.Factory cacheDataSourceFactory = new CacheDataSource.Factory().setCache(
                DownloadUtil.getCache(context)).setUpstreamDataSourceFactory(dataSourceFactory).setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR
        );

        // Sources are added in list order, so queue index k always matches list index k, and the
        // getters rely on this.
        ConcatenatingMediaSource concatenatingMediaSource = new ConcatenatingMediaSource();
        MediaSource source;
        for (int k = 0; k < music_list.size(); k++) {
            Log.i("tag2-track_name", music_list.get(k).get("track_name") + k);


            if (music_list.get(k).get("track_link").contains("http")) {
                source = new ProgressiveMediaSource.Factory(cacheDataSourceFactory).
                        createMediaSource(MediaItem.fromUri(Uri.parse(music_list.get(k).get("track_link"))));

            } else {

                // A local file is opened and closed here once, and the factory hands back that same
                // instance every time. An open failure is only logged, and the source is still
                // added to the queue.
                DataSpec dataSpec = new DataSpec(Uri.fromFile(new File(music_list.get(k).get("track_link"))));
                final FileDataSource fileDataSource = new FileDataSource();
                try {
                    fileDataSource.open(dataSpec);
                    fileDataSource.close();
                } catch (FileDataSource.FileDataSourceException e) {
                    e.printStackTrace();
                }

                DataSource.Factory factory = new DataSource.Factory() {
                    @Override
                    public DataSource createDataSource() {
                        return fileDataSource;
                    }
                };

                source = new ProgressiveMediaSource.Factory(factory, new DefaultExtractorsFactory())
                        .createMediaSource(MediaItem.fromUri(dataSpec.uri));
            }
            concatenatingMediaSource.addMediaSource(source);
        }


        // The listener is added before prepare, so it also sees the first switch to READY.
        player.addListener(new Player.Listener() {
            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                Log.i("tag4-services", "onPlayerStateChanged" + playWhenReady + playbackState);
                Log.i("tag4-services", "onPlayerStateChanged" + playWhenReady + getTrackID() + getCurrentTrackIndex());

                // Whenever the player becomes ready, it broadcasts with the package name as
                // action. POSITION is the track index, not a time. When paused,
                // stopForeground(false) leaves the notification on screen; while playing, the
                // service stays in the foreground.
                if (playbackState == Player.STATE_READY) {

                    Intent intent = new Intent();
                    intent.setAction(context.getPackageName());
                    intent.putExtra("PLAY_PAUSE", playWhenReady);
                    intent.putExtra("TRACK_ID", getTrackID());
                    intent.putExtra("POSITION", getCurrentTrackIndex());
                    sendBroadcast(intent);
                    if (!playWhenReady)
                        stopForeground(false);
                }
            }
        });


        // Prepares the whole queue without resetting the position or state, so the seek that
        // follows sets where playback starts.
        player.prepare(concatenatingMediaSource, false, false);
        // Jumps to queue item position at 0 ms; for example position 2 starts on the third entry
        // of the list.
        player.seekTo(position, 0);
        // A freshly built player has playWhenReady false, so this sets it to true and playback
        // starts once the source is ready.
        player.setPlayWhenReady(!player.getPlayWhenReady());


        // The notification id and channel id come from C; the channel name comes from the app_name
        // string.
        PlayerNotificationManager.Builder notificationBuilder = new PlayerNotificationManager.Builder(
                context,
                C.PLAYBACK_NOTIFICATION_ID,
                C.PLAYBACK_CHANNEL_ID,
                new PlayerNotificationManager.MediaDescriptionAdapter() {

                    @Override
                    public String getCurrentContentTitle(Player player) {
                        // Each progressive source has exactly one period, so the current period
                        // index is the list index of the track now playing.
                        return (music_list.get(player.getCurrentPeriodIndex()).get("track_name"));

                    }

                    @Override
                    public PendingIntent createCurrentContentIntent(Player player) {
                        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for
                        // every track.
                        Intent intent = new Intent(context, PlayerActivity.class);
                        return PendingIntent.getActivity(
                                context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    }

                    @Override
                    public String getCurrentContentText(Player player) {

                        return music_list.get(player.getCurrentPeriodIndex()).get("album_name");
                    }

                    @Override
                    public String getCurrentSubText(Player player) {

                        return (music_list.get(player.getCurrentPeriodIndex()).get("artist_name"));
                    }

                    @Override
                    public Bitmap getCurrentLargeIcon(Player player, PlayerNotificationManager.BitmapCallback callback) {

                        // Artwork is loaded off the main thread and delivered through the callback.
                        // The player may only be read on its own thread, so the index is read here.
                        final int index = player.getCurrentPeriodIndex();
                        new Thread(() -> {
                            // Web artwork is fetched by a blocking Glide call, which is allowed on
                            // this worker thread. Any other value is read as an audio file for its
                            // embedded picture. With no picture the callback never fires. Any
                            // exception pauses playback on the main thread.
                            try {

                                // Like track_link, any value containing "http" counts as a web
                                // image, and every other value is read as a file path.
                                if (music_list.get(index).get("album_art_link").contains("http")) {
                                    final Uri artUri = Uri.parse(music_list.get(index).get("album_art_link"));


                                    Bitmap artwork = Glide.with(context)
                                            .asBitmap()
                                            .load(artUri)
                                            .submit()
                                            .get();

                                    callback.onBitmap(artwork);
                                } else {
                                    MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                                    mediaMetadataRetriever.setDataSource(music_list.get(index).get("album_art_link"));
                                    byte[] data = mediaMetadataRetriever.getEmbeddedPicture();
                                    // The retriever is released as soon as the picture bytes are
                                    // copied out, before decoding.
                                    mediaMetadataRetriever.release();
                                    if (data != null) {
                                        Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
                                        callback.onBitmap(bmp);
                                    }

                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                Log.i("Tag1-AudioService", "THread Exception");
                                new Handler(Looper.getMainLooper()).post(() -> player.setPlayWhenReady(false));
                            }
                        }).start();

                        // Returning null shows no large icon at first; the worker thread supplies
                        // the artwork later through the callback.
                        return null;
                    }


                }).setChannelNameResourceId(R.string.app_name);

        // Posting a notification makes it the foreground notification; cancelling it, whether by
        // the user or by the manager, stops the service.
        playerNotificationManager = notificationBuilder.setNotificationListener(new PlayerNotificationManager.NotificationListener() {
            @Override
            public void onNotificationPosted(int notificationId, Notification notification, boolean ongoing) {
                startForeground(notificationId, notification);
            }

            @Override
            public void onNotificationCancelled(int notificationId, boolean dismissedByUser) {
                stopSelf();
            }
        }).build();


        // Attaching the player is what makes the manager start posting and updating the
        // notification.
        playerNotificationManager.setPlayer(player);

        // The session is activated and its token is passed to the notification, so the
        // notification's controls are tied to this session.
        mediaSession = new MediaSessionCompat(context, C.MEDIA_SESSION_TAG);
        mediaSession.setActive(true);
        playerNotificationManager.setMediaSessionToken(mediaSession.getSessionToken());


        // The connector keeps the session's playback state in step with the player and passes
        // session commands on to it.
        mediaSessionConnector = new MediaSessionConnector(mediaSession);

        mediaSessionConnector.setQueueNavigator(
                new TimelineQueueNavigator(mediaSession) {
                    // Every queue item shows the launcher icon. The id and text come from the
                    // entry at windowIndex.
                    @Override
                    public MediaDescriptionCompat getMediaDescription(Player player, int windowIndex) {

                        Bundle extras = new Bundle();
                        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
                        extras.putParcelable(MediaMetadata.METADATA_KEY_ALBUM_ART, icon);
                        extras.putParcelable(MediaMetadata.METADATA_KEY_DISPLAY_ICON, icon);


                        return new MediaDescriptionCompat.Builder()
                                .setMediaId(music_list.get(windowIndex).get("track_id"))
                                .setIconBitmap(icon)
                                .setTitle(music_list.get(windowIndex).get("track_name"))
                                .setDescription(music_list.get(windowIndex).get("album_name"))
                                .setExtras(extras).build();


                    }


                });


        // The player is attached only after the queue navigator is set, so the session's queue is
        // built by that navigator.
        mediaSessionConnector.setPlayer(player);


    }


    /**
     * Calling it on a paused player resumes playback. It needs play() to have run first.
     */
    public void togglePlayback() {
        player.setPlayWhenReady(!player.getPlayWhenReady());

    }

    /**
     * Returns null before the first play() and after onDestroy.
     */
    public SimpleExoPlayer getPlayer() {
        return player;

    }

    public Boolean isPlaying() {

        return player.isPlaying();
    }

    public int getCurrentTrackIndex() {

        // Equals the list index of the current track, because each source has one period.
        return player.getCurrentPeriodIndex();
    }

    public String getTrackID() {

        // Reads the track_id of the entry now playing from the list stored by onStartCommand.
        return music_list.get(player.getCurrentPeriodIndex()).get("track_id");
    }

    public String getTitle() {
        // The title comes from the Samples.SAMPLES array at the current window index.
        return Samples.SAMPLES[player.getCurrentWindowIndex()].title;
    }

    public String getAlbumart() {

        // Returns the description field of the Samples.SAMPLES entry at the current window index.
        return Samples.SAMPLES[player.getCurrentWindowIndex()].description;
    }


    @Override
    public void onDestroy() {

        // Same teardown order as in play(); each step is null-checked because play() may never
        // have run.
        if (mediaSession != null)
            mediaSession.release();
        if (mediaSessionConnector != null)
            mediaSessionConnector.setPlayer(null);
        if (playerNotificationManager != null)
            playerNotificationManager.setPlayer(null);
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    /**
     * Every start command replaces the list and rebuilds playback. The "music_list" extra must
     * hold at least one entry. START_STICKY asks the system to recreate the service after it is
     * killed; that restart brings no intent and nothing to play, so the service stops itself.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // Unchecked cast: the sender must put an ArrayList of string maps under "music_list";
        // position defaults to the first track.
        ArrayList<Map<String, String>> list_data = (ArrayList<Map<String, String>>) intent.getSerializableExtra("music_list");
        int position = intent.getIntExtra("position", 0);
        Log.i("tag2", "" + (list_data.get(0)).get("track_name"));
        // The field is set before play(), so the getters read the same list that the notification
        // and queue adapters use.
        music_list = list_data;
        play(list_data, position);
        return START_STICKY;
    }
}
