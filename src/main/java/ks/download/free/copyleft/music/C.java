/*
 * Holds shared constants: notification channel ids, notification ids and the media session tag the
 * player service uses.
 */
package ks.download.free.copyleft.music;

public final class C {

  // Notification channels.
  public static final String PLAYBACK_CHANNEL_ID = "playback_channel";
  public static final String DOWNLOAD_CHANNEL_ID = "download_channel";

  // Notification IDs.
  public static final int PLAYBACK_NOTIFICATION_ID = 1;
  public static final int DOWNLOAD_NOTIFICATION_ID = 2;

  public static final String MEDIA_SESSION_TAG = "audio_demo";
}
