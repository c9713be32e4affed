/*
 * Binds to AudioPlayerService while the screen is started and hands the service's player to the
 * PlayerControlView, clearing it when the service disconnects. onCreate must find the view before
 * onStart binds, because both connection callbacks dereference playerControlView.
 */
package ks.download.free.copyleft.music;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.google.android.exoplayer2.ui.PlayerControlView;

/**
 * The player screen that the playback notification opens: controls on the service's player.
 */
public class PlayerActivity extends Activity {

    PlayerControlView playerControlView;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            playerControlView.setPlayer(((AudioPlayerService.LocalBinder) service).getService().getPlayer());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Dropping the player keeps the controls from acting on a player whose service has
            // gone.
            playerControlView.setPlayer(null);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        playerControlView = findViewById(R.id.player_control_view);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // BIND_AUTO_CREATE creates the service if none is running. Binding in onStart and
        // unbinding in onStop pair one unbind with each bind.
        bindService(new Intent(this, AudioPlayerService.class), connection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        unbindService(connection);
    }
}
