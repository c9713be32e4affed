/*
 * Shows a refreshable list of tracks fetched as JSON with Volley, and keeps each row's play/pause
 * label in step with playback broadcasts. onCreate picks the request URL from the host activity
 * and starts the first load. onCreateView builds the adapter over the shared lists music_list and
 * play_button_status, and parseJsonData refills those lists in place so the adapter sees every
 * reload. A receiver registered from onAttach to onDetach handles broadcasts whose action is the
 * package name; it updates play_button_status and the host menu icon. Entry i of music_list and
 * entry i of play_button_status always describe the same track.
 */
package ks.download.free.copyleft.music;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.ogaclejapan.smarttablayout.utils.v4.Bundler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrendingFragment extends Fragment implements  SwipeRefreshLayout.OnRefreshListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;
    /**
     * Per-row label, either "play" or "pause", kept at the same index as music_list; the adapter
     * holds this same list object.
     */
    ArrayList<String> play_button_status = new ArrayList<>();
    boolean mbound=false;
    /**
     * Map for the track being parsed; each parse step stores a new map in music_list, so
     * reassigning this field leaves earlier rows untouched.
     */
    Map<String, String> music_data;
    ArrayList<Map<String, String>> music_list = new ArrayList<>();
    ListView list;
    MyListAdapter adapter;
    SwipeRefreshLayout mySwipeRefreshLayout;
    String search_query, activity_name;
    /**
     * Default request: 50 tracks ordered by weekly popularity; onCreate may replace it with a
     * search request.
     */
    String url = "https://api.jamendo.com/v3.0/tracks/?client_id=YOUR_CLIENT_ID&format=jsonpretty&limit=50&include=licenses+musicinfo+stats+lyrics&order=popularity_week";
    AudioPlayerService mService;
    RequestQueue queue;
    public ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Bound to the player service: cast the IBinder and get the service instance
            AudioPlayerService.LocalBinder binder = (AudioPlayerService.LocalBinder) service;
            mService =binder.getService();
            mbound=true;
            // Playback is toggled as soon as the service binds.
            mService.togglePlayback();
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            mbound=false;
        }
    };

    public TrendingFragment() {
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
            // The host activity's class name picks the request: a name containing MainActivity
            // keeps the popularity list, and a name containing SearchActivity gets a 30-track
            // search; any other host keeps the default url.
            activity_name = getActivity().getClass().getSimpleName();
            if(activity_name.contains("MainActivity")){
                search_query = ((MainActivity)getActivity()).get_search_query();
                url = "https://api.jamendo.com/v3.0/tracks/?client_id=YOUR_CLIENT_ID&format=jsonpretty&limit=50&include=licenses+musicinfo+stats+lyrics&order=popularity_week";
            }
            else if(activity_name.contains("SearchActivity")){
                search_query = ((SearchActivity)getActivity()).get_search_query();
                // Uri.encode escapes the query for the URL, so "lo fi" is sent as search=lo%20fi.
                url = "https://api.jamendo.com/v3.0/tracks/?client_id=YOUR_CLIENT_ID&format=jsonpretty&limit=30&include=licenses+musicinfo+stats+lyrics&search="+Uri.encode(search_query);
            }
            Log.i("tag5fragment",activity_name+search_query+mParam1+mParam2);
        }
        // This runs even without arguments, using the default url; the response handler relies on
        // adapter and mySwipeRefreshLayout from onCreateView.
        getJson(url);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
         View view= inflater.inflate(R.layout.fragment_trending, container, false);
        mySwipeRefreshLayout = view.findViewById(R.id.swiperefresh);
        // The spinner shows at once because onCreate has already started a load.
        mySwipeRefreshLayout.setRefreshing(true);
        mySwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        mySwipeRefreshLayout.setRefreshing(true);
                        getJson(url);
                    }
                }
        );
        Log.i("Tag4Dur",Integer.toString(music_list.size())+"--"+Integer.toString(play_button_status.size()));
        // The adapter shares play_button_status and music_list with this fragment and gets
        // mService as it is at this moment; a later bind reassigns only this fragment's field.
        adapter = new MyListAdapter(getActivity(),play_button_status ,music_list,mService,true);
        list = view.findViewById(R.id.list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View arg1, int position, long id) {
            }
        });

        return view;
    }

    public boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
        // Linear scan of the running services, with no cap because of Integer.MAX_VALUE, matched
        // on the fully qualified class name.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        IntentFilter filter = new IntentFilter();
        // Broadcasts match when their action equals the package name; onDetach must unregister
        // this same receiver, because Android throws when asked to unregister a receiver that is
        // not registered.
        filter.addAction(getActivity().getPackageName());
        getActivity().registerReceiver(broadcastReceiver, filter);
    }
    @Override
    public void onDetach() {
        super.onDetach();
        getActivity().unregisterReceiver(broadcastReceiver);
        mListener = null;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // queue is non-null here because onCreate always calls getJson, and getJson creates it.
        queue.stop();
    }

    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // PLAY_PAUSE defaults to true and POSITION to 0 when absent; a missing or
                // non-numeric TRACK_ID throws here, so the catch skips the whole update. track_id
                // is only logged.
                Boolean play_status=intent.getBooleanExtra("PLAY_PAUSE",true);
                Integer track_id=Integer.parseInt(intent.getStringExtra("TRACK_ID"));
                Integer frag_pos=intent.getIntExtra("POSITION",0);
               Log.i("tag5-broadcastReceiver",play_status+"-"+track_id+"-"+frag_pos);
                String tmp="pause";
                        // Example with four rows and POSITION 2: a play broadcast gives [pause,
                        // pause, play, pause], while a pause broadcast sets only row 2 to pause
                        // and leaves the others as they were.
                        if (play_status){
                            // Only one track plays at a time: reset all others first
                            for (int i = 0; i < play_button_status.size(); i++) {
                                    play_button_status.set(i,"pause");
                            }
                        tmp="play";
                        }
                        // A POSITION outside the list throws here; on a play broadcast the reset
                        // loop has already run, so every row is left at pause.
                        play_button_status.set(frag_pos,tmp);


                adapter.notifyDataSetChanged();

                // The menu icon shows play while paused and stop while playing; it is read through
                // the host cast to MainActivity, and any exception from that step comes after the
                // row labels are already updated.
                if (!play_status){
                    ((MainActivity)getActivity()).menu.getItem(0).setIcon(ContextCompat.getDrawable(context, R.drawable.exo_controls_play));
                }
                else{
                    ((MainActivity)getActivity()).menu.getItem(0).setIcon(ContextCompat.getDrawable(context, R.drawable.exo_icon_stop));

                }
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
    };

    @Override
    public void onRefresh() {
        // Does the same as the anonymous listener set in onCreateView: show the spinner and reload
        // the current url.
        mySwipeRefreshLayout.setRefreshing(true);
        getJson(url);
    }
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
    public static TrendingFragment newInstance(String param1, String param2) {
        TrendingFragment fragment = new TrendingFragment();
        Bundle args = arguments(param1,param2);
        fragment.setArguments(args);
        return fragment;
    }
    public static Bundle arguments(String param1,String param2) {
        // Bundler builds a Bundle with both strings under ARG_PARAM1 and ARG_PARAM2, and onCreate
        // reads them back.
        return new Bundler()
                .putString(ARG_PARAM1, param1)
                .putString(ARG_PARAM2, param2)
                .get();
    }

    void parseJsonData(String response) {

        try {
                JSONObject root =  new JSONObject(response) ;
                // results is read before the lists are cleared, so a body without it keeps the
                // current rows; a failure inside the loop keeps the rows parsed up to that point.
                JSONArray array =  root.getJSONArray("results") ;
                play_button_status.clear();
                music_list.clear();
                for (int i =0; i < array.length(); i++) {
                   JSONObject object = array.getJSONObject(i);
                    music_data = new HashMap<>();
                    music_data.put("track_id",object.getString("id"));
                    music_data.put("track_name", object.getString("name"));
                    music_data.put("track_link", object.getString("audiodownload"));
                    music_data.put("track_duration", object.getString("duration"));
                    music_data.put("album_id", object.getString("album_id"));
                    music_data.put("album_name", object.getString("album_name"));
                    music_data.put("album_art_link", object.getString("album_image"));
                    music_data.put("album_release_date", object.getString("releasedate"));
                    music_data.put("artist_id", object.getString("artist_id"));
                    music_data.put("artist_name", object.getString("artist_name"));
                    // stats is a nested object, so getString stores its JSON text.
                    music_data.put("stats", object.getString("stats"));
                    music_list.add(music_data);
                    // Each new track starts as pause, which keeps both lists the same length.
                    play_button_status.add("pause");
                    Log.i("tag5json",array.getJSONObject(i).get("id").toString());
                }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // This runs after success or a JSONException alike, so the spinner stops once any response
        // arrives.
        adapter.notifyDataSetChanged();
       mySwipeRefreshLayout.setRefreshing(false);
    }

    void getJson(String url) {
        // A GET request whose body reaches parseJsonData on the main thread; if it still fails
        // after the retries, the spinner stops and a toast is shown.
        final StringRequest stringRequest = new StringRequest(url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        parseJsonData(response) ;
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mySwipeRefreshLayout.setRefreshing(false);
                Toast.makeText(getActivity(),"Error occurred, Please Refresh!",Toast.LENGTH_SHORT).show();
            }
        });
        // On each retry Volley adds the timeout multiplied by the multiplier, so the four attempts
        // time out after 30, 60, 120 and 240 seconds.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(30000,3,1.0f));
        // One queue serves every load and refresh; onDestroy stops its threads.
        if (queue == null) {
            queue = Volley.newRequestQueue(getActivity());
        }
        queue.add(stringRequest);
    }
}
