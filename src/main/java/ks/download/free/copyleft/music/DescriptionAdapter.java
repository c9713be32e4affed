/*
 * Supplies fixed content to a PlayerNotificationManager: placeholder title and text, a bundled
 * drawable as the large icon, and a tap action that opens PlayerActivity.
 */
package ks.download.free.copyleft.music;

import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerNotificationManager;

class DescriptionAdapter implements PlayerNotificationManager.MediaDescriptionAdapter {

    /**
     * Used only to load the icon resource and to build the content intent.
     */
    private Context context;

    public DescriptionAdapter(Context context) {

        this.context = context;
    }

    @Override
    public String getCurrentContentTitle(Player player) {

        // A fixed placeholder, the same for every track.
        return "Title";
    }

    @Override
    public String getCurrentContentText(Player player) {
        return "Text";
    }

    @Override
    public Bitmap getCurrentLargeIcon(Player player, PlayerNotificationManager.BitmapCallback callback) {
        // The bitmap is returned at once, so the callback is never needed; it is decoded again on
        // every call.
        return BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_menu_send);
    }

    /**
     * Tapping opens PlayerActivity on top of its declared parent stack, so Back leads to the parent.
     * Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its extras.
     */
    @Override
    public PendingIntent createCurrentContentIntent(Player player) {
        Intent intent = new Intent(context, PlayerActivity.class);
        TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(context);
        taskStackBuilder.addNextIntentWithParentStack(intent);
        return taskStackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

    }

}
