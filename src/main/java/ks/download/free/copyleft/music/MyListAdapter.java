/*
 * Adapts music_list to list rows, reusing a recycled row view when one is passed and otherwise
 * inflating list_row. play_button_status and music_list are the caller's lists, held by reference,
 * so the caller's edits show on the next getView; both need an entry at every shown position. A
 * play tap sends the whole list and the position to AudioPlayerService through startService. A
 * download tap queues the track link with the system DownloadManager.
 */
package ks.download.free.copyleft.music;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;

import moe.codeest.enviews.ENPlayView;

/**
 * One row per music_list entry: play button, track name, artist, and for web rows a download
 * button. The button shows playing where play_button_status holds "play" at the same index.
 */
public class MyListAdapter extends BaseAdapter {

    private final Context context;
    /**
     * Parallel to music_list by index; any value other than "play", including null, shows the row
     * paused.
     */
    private final ArrayList<String> play_button_status;
    private final ArrayList<Map<String, String>> music_list;
    /**
     * True for rows from the web listing; only those rows show the download button.
     */
    private final boolean web;

    public MyListAdapter(Context context, ArrayList<String> play_button_status, ArrayList<Map<String, String>> music_list,
                         AudioPlayerService mService, boolean web) {
        this.context = context;
        this.play_button_status = play_button_status;
        this.music_list = music_list;
        this.web = web;
    }

    @Override
    public int getCount() {
        return music_list.size();
    }

    @Override
    public Object getItem(int position) {
        return music_list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids do not stay stable when the list changes.
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        // A recycled view keeps its old text, state and listeners, so every part below is set
        // again on each call.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.list_row, parent, false);
        }
        final Map<String, String> music_data = music_list.get(position);
        ((TextView) view.findViewById(R.id.track_name)).setText(music_data.get("track_name"));
        ((TextView) view.findViewById(R.id.artist_name)).setText(music_data.get("artist_name"));

        ENPlayView play_btn = view.findViewById(R.id.play_btn);
        // Calling equals on the literal keeps a null status from throwing; null shows as paused.
        if ("play".equals(play_button_status.get(position))) {
            play_btn.play();
        } else {
            play_btn.pause();
        }
        // The service plays the whole list from this row; its READY broadcast updates the rows.
        play_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // position and music_data are captured per call, so rebinding a recycled row
                // replaces the listener with the row's current index.
                Intent intent = new Intent(context, AudioPlayerService.class);
                intent.putExtra("music_list", music_list);
                intent.putExtra("position", position);
                context.startService(intent);
            }
        });

        View download_btn = view.findViewById(R.id.download_btn);
        // GONE takes no layout space, unlike INVISIBLE, so rows without the button close the gap.
        download_btn.setVisibility(web ? View.VISIBLE : View.GONE);
        // Saved where DownloadFragment lists the downloads: Music/FreeMusic/<track name>.mp3.
        download_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // DownloadManager.Request throws IllegalArgumentException unless track_link is an
                // http or https URI.
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(music_data.get("track_link")));
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_MUSIC, "FreeMusic/" + music_data.get("track_name") + ".mp3");
                // Asks the media scanner to index the finished file; DownloadsTest's addTrack
                // inserts that kind of MediaStore row itself.
                request.allowScanningByMediaScanner();
                ((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
            }
        });
        return view;
    }
}
