/*
 * Lists the mp3 files in the public Music/FreeMusic folder with their MediaStore metadata, and
 * keeps a play or pause status for each row in step with an audio service. onCreate fills
 * music_list and play_button_status as parallel lists, and onCreateView hands both to
 * MyListAdapter. A broadcast receiver, registered from onAttach until onDetach, rewrites those
 * statuses and the host activity's first menu icon whenever playback changes. A ServiceConnection
 * stores the bound AudioPlayerService and toggles playback once it connects.
 */
package ks.download.free.copyleft.music;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.ogaclejapan.smarttablayout.utils.v4.Bundler;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DownloadFragment extends Fragment {
    /**
     * Holds "play" or "pause" for each row; index i matches index i of music_list because onCreate
     * appends to both lists together, and the receiver addresses it by adapter position.
     */
    ArrayList<String> play_button_status = new ArrayList<String>();
    MyListAdapter adapter;
    ListView list;
    /**
     * Set to true in onServiceConnected and back to false in onServiceDisconnected.
     */
    boolean mbound = false;
    AudioPlayerService mService;
    String search_query;
    String activity_name;
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private String mParam1;
    private String mParam2;
    private OnFragmentInteractionListener mListener;

    /**
     * One map per listed file, with string values only, under keys such as track_name,
     * track_duration and artist_name that the adapter reads.
     */
    ArrayList<Map<String, String>> music_list = new ArrayList<Map<String, String>>();
    Map<String, String> music_data;
    String url = "https://api.jamendo.com/v3.0/tracks/?client_id=YOUR_CLIENT_ID&format=jsonpretty&limit=50&include=licenses+musicinfo+stats+lyrics&order=popularity_week";

    /**
     * The two strings travel in the argument Bundle and are read back into mParam1 and mParam2 in
     * onCreate.
     */
    public static DownloadFragment newInstance(String param1, String param2) {
        DownloadFragment fragment = new DownloadFragment();
        fragment.setArguments(arguments(param1, param2));
        return fragment;
    }

    public static Bundle arguments(String param1, String param2) {
        return new Bundler()
                .putString(ARG_PARAM1, param1)
                .putString(ARG_PARAM2, param2)
                .get();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }

        // Collect the downloaded mp3 files and their media store metadata
        try {
            {
                // If the folder does not exist, listFiles returns null and the loop throws a
                // NullPointerException; the catch below absorbs it, so both lists stay empty and
                // the screen shows no rows.
                File directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC) + "/FreeMusic/");

                for (File file : directory.listFiles()) {
                    Log.i("tag8", file.getPath());
                    if (file.getName().endsWith(".mp3")) {
                        music_data = new HashMap<>();

                        // The canonical path is used because the query compares the DATA column by
                        // exact string equality, so the path must be spelled the way MediaStore
                        // stored it.
                        String filePath = file.getCanonicalPath();
                        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

                        Cursor audioCursor = getActivity().getContentResolver().query(uri, new String[]{
                                MediaStore.Audio.Media.ALBUM,
                                MediaStore.Audio.Media.ARTIST,
                                MediaStore.Audio.Media.TRACK,
                                MediaStore.Audio.Media.TITLE,
                                MediaStore.Audio.Media.DISPLAY_NAME,
                                MediaStore.Audio.Media.DATA,
                                MediaStore.Audio.Media.DURATION,
                                MediaStore.Audio.Media.YEAR,
                                MediaStore.Audio.Media.TITLE_KEY,
                                MediaStore.Audio.Media.ALBUM_ID,
                                MediaStore.Audio.Media.ARTIST_ID,
                                MediaStore.Audio.Media._ID
                        }, MediaStore.Audio.Media.DATA + " = ?", new String[]{filePath}, "");

                        // If MediaStore has no row for the file, the body never runs and an empty
                        // map is still added, which keeps the two lists the same length.
                        while (audioCursor.moveToNext()) {
                            Log.i("tag8", audioCursor.getString(audioCursor.getColumnIndex(MediaStore.Audio.Media.TITLE_KEY)));
                            Log.i("tag8", audioCursor.getString(audioCursor.getColumnIndex(MediaStore.Audio.Media._ID)));
                            Log.i("tag8", audioCursor.getString(audioCursor.getColumnIndex(MediaStore.Audio.Media.DURATION)));

                            music_data.put("file_name", file.getName());
                            music_data.put("file_path", file.getAbsolutePath());

                            music_data.put("track_id", audioCursor.getString(audioCursor.getColumnIndex(MediaStore.Audio.Media._ID)));
                            music_data.put("track_name", audioCursor.getString(audioCursor.getColumnIndex(MediaStore.Audio.Media.TITLE)));
                            // Both track_link and album_art_link point at the local file, since a
                            // downloaded track has no remote link here.
                            music_data.put("track_link", file.getAbsolutePath());
                            // MediaStore stores durations in milliseconds; integer division turns
                            // them into whole seconds, so 215730 becomes "215".
                            music_data.put("track_duration", (Integer.parseInt(audioCursor.getString(
                                    audioCursor.getColumnIndex(MediaStore.Audio.Media.DURATION)))) / 1000 + "");
                            music_data.put("album_id", audioCursor.getString(audioCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID)));
                            music_data.put("album_name", audioCursor.getString(audioCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM)));
                            music_data.put("album_art_link", file.getAbsolutePath());
                            music_data.put("album_release_date", audioCursor.getString(audioCursor.getColumnIndex(MediaStore.Audio.Media.YEAR)));
                            music_data.put("artist_id", audioCursor.getString(audioCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID)));
                            music_data.put("artist_name", audioCursor.getString(audioCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST)));
                        }
                        audioCursor.close();
                        // Every row starts as "pause", meaning nothing is marked as playing until
                        // the receiver says otherwise.
                        play_button_status.add("pause");
                        music_list.add(music_data);
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_trending, container, false);

        Log.i("Tag4Dur", music_list.size() + "--" + play_button_status.size());
        // The adapter holds the same list objects, so later changes the receiver makes to
        // play_button_status appear once notifyDataSetChanged is called.
        adapter = new MyListAdapter(getActivity(), play_button_status, music_list, mService, false);

        list = view.findViewById(R.id.list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Toast.makeText(getActivity(), "position " + position + " view " + view.getId() + " ID " + id, Toast.LENGTH_LONG).show();
            }
        });

        return view;
    }

    /**
     * Compares the fully qualified class name with each running service; the Integer.MAX_VALUE
     * limit asks the manager for every entry it will report.
     */
    public boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    void parseJsonData(String s) {
    }

    /**
     * Forwards the Uri only when a listener is set; otherwise the call does nothing.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        IntentFilter filter = new IntentFilter();
        // The action is the package name, so only broadcasts sent with exactly that action string
        // reach this receiver.
        filter.addAction(getActivity().getPackageName());
        getActivity().registerReceiver(broadcastReceiver, filter);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Undoes the registration made in onAttach, so the receiver cannot act on a fragment that
        // is no longer attached.
        getActivity().unregisterReceiver(broadcastReceiver);
        mListener = null;
    }

    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                Boolean play_pause = intent.getBooleanExtra("PLAY_PAUSE", true);
                // TRACK_ID arrives as a string; if it is missing or not numeric, parseInt throws
                // and the catch skips the whole update. The value is only logged and shown.
                Integer track_id = Integer.parseInt(intent.getStringExtra("TRACK_ID"));
                // A broadcast without POSITION acts on row 0.
                Integer adapter_id_playing = intent.getIntExtra("POSITION", 0);

                Log.i("tag5-broadcastReceiver", play_pause + "-" + track_id + "-" + adapter_id_playing);
                Toast.makeText(getActivity(), play_pause + "-" + track_id + "-" + adapter_id_playing, Toast.LENGTH_SHORT).show();

                // When playing, every row is reset to pause and then only the given row is set to
                // play; with three rows and position 1 the result is [pause, play, pause]. When
                // paused, only that row changes.
                if (play_pause) {
                    for (int i = 0; i < play_button_status.size(); i++) {
                        play_button_status.set(i, "pause");
                    }
                    play_button_status.set(adapter_id_playing, "play");
                } else {
                    play_button_status.set(adapter_id_playing, "pause");
                }

                adapter.notifyDataSetChanged();

                // The first menu item shows the stop icon while playing and the play icon while
                // paused; this cast needs the host activity to be a MainActivity.
                if (!play_pause) {
                    ((MainActivity) getActivity()).menu.getItem(0).setIcon(ContextCompat.getDrawable(context, R.drawable.exo_controls_play));
                } else {
                    ((MainActivity) getActivity()).menu.getItem(0).setIcon(ContextCompat.getDrawable(context, R.drawable.exo_icon_stop));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    public ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The cast works only when the service hands back its LocalBinder, that is, when it
            // runs in this process.
            AudioPlayerService.LocalBinder serviceBinder = (AudioPlayerService.LocalBinder) binder;
            mService = serviceBinder.getService();
            mbound = true;
            // Playback is toggled as soon as the service connects.
            mService.togglePlayback();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; mService keeps its last reference.
            mbound = false;
        }
    };

    /**
     * Callback for interactions in this fragment.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
