/*
 * Robolectric tests of TrendingFragment: the weekly list in server order, rows with artist and
 * download button, refresh reusing one Volley queue, a search from MainActivity into
 * SearchActivity, the error toast when nothing answers, and the album collage. Tests that need
 * data start JamendoStandIn and stop it in finally; the failure test starts none.
 */
package ks.download.free.copyleft.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.android.volley.NetworkDispatcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import standin.JamendoStandIn;

@RunWith(RobolectricTestRunner.class)
public class TrendingTest {

    /**
     * Track names in list order, with null for a row that has no track_name; DownloadsTest uses it
     * too.
     */
    static List<String> names(List<Map<String, String>> music_list) {
        List<String> names = new ArrayList<>();
        for (Map<String, String> music_data : music_list) {
            names.add(music_data.get("track_name"));
        }
        return names;
    }

    @Test
    public void trendingListsTheWeeksPopularTracks() throws Exception {
        JamendoStandIn jamendo = JamendoStandIn.start();
        try {
            TrendingFragment trending = Phone.launchTrending();
            // Exactly eight rows, in the order the server sends them.
            assertEquals(List.of("Copper Fields", "Morning Tide", "Blue Hour", "Paper Kites", "Night Ferry", "Glass Rain",
                    "Slow Engines", "Night Market"), names(trending.music_list));
            assertFalse(trending.mySwipeRefreshLayout.isRefreshing());
            ListView list = trending.list;
            View row = list.getAdapter().getView(0, null, list);
            assertEquals("Copper Fields", ((TextView) row.findViewById(R.id.track_name)).getText().toString());
            assertEquals("The Long Acre", ((TextView) row.findViewById(R.id.artist_name)).getText().toString());
            // Trending rows are web rows, so the download button shows.
            assertEquals(View.VISIBLE, row.findViewById(R.id.download_btn).getVisibility());
        } finally {
            jamendo.stop();
        }
    }

    @Test
    public void refreshReloadsOnTheSameRequestQueue() throws Exception {
        JamendoStandIn jamendo = JamendoStandIn.start();
        try {
            TrendingFragment trending = Phone.launchTrending();
            // Snapshot of the live threads before refreshing.
            Set<Thread> before = Thread.getAllStackTraces().keySet();
            // Two refreshes, each waited out before the next starts, so the requests never
            // overlap.
            for (int i = 0; i < 2; i++) {
                trending.onRefresh();
                Phone.waitFor(() -> !trending.mySwipeRefreshLayout.isRefreshing());
            }
            // Still eight rows, so a refresh replaces the rows rather than appending to them.
            assertEquals(8, trending.music_list.size());
            Set<Thread> started = new HashSet<>(Thread.getAllStackTraces().keySet());
            started.removeAll(before);
            // Volley starts NetworkDispatcher threads when a RequestQueue starts, so finding no
            // new ones shows both refreshes reused the existing queue.
            assertTrue(started.stream().noneMatch(thread -> thread instanceof NetworkDispatcher));
        } finally {
            jamendo.stop();
        }
    }

    @Test
    public void searchListsOnlyMatches() throws Exception {
        JamendoStandIn jamendo = JamendoStandIn.start();
        try {
            MainActivity main = Phone.launch();
            Phone.waitFor(() -> main.menu != null);
            // Expands the search action view as a user tap would; setQuery with submit true then
            // runs onQueryTextSubmit.
            main.menu.findItem(R.id.search).expandActionView();
            ((SearchView) main.menu.findItem(R.id.search).getActionView()).setQuery("night", true);

            // The intent MainActivity started, which carries the search_query extra.
            Intent search = shadowOf(main).getNextStartedActivity();
            SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, search).setup().get();
            assertEquals("night", activity.get_search_query());
            TrendingFragment results = (TrendingFragment) activity.getSupportFragmentManager().getFragments().get(0);
            Phone.waitFor(() -> !results.music_list.isEmpty());
            // Three matches in the server's order, which differs from the weekly list's order.
            assertEquals(List.of("Night Ferry", "Night Market", "Blue Hour"), names(results.music_list));
        } finally {
            jamendo.stop();
        }
    }

    @Test
    public void failedRequestStopsSpinnerAndTellsTheUser() throws Exception {
        // No server is started, so the request fails.
        MainActivity activity = Phone.launch();
        TrendingFragment trending = (TrendingFragment) activity.pagerAdapter.getPage(0);
        // The toast appearing is the sign that the error path has run.
        Phone.waitFor(() -> ShadowToast.getLatestToast() != null);

        assertEquals("Error occurred, Please Refresh!", ShadowToast.getTextOfLatestToast());
        assertFalse(trending.mySwipeRefreshLayout.isRefreshing());
        // A failed load leaves no rows.
        assertEquals(0, trending.list.getCount());
    }

    @Test
    public void albumCollageIsThreeByThreeCovers() throws Exception {
        JamendoStandIn jamendo = JamendoStandIn.start();
        try {
            // Called directly on the test thread instead of through execute.
            Bitmap collage = new makeAlbumcollage().doInBackground();
            assertEquals(300, collage.getWidth());
            assertEquals(300, collage.getHeight());
            // 300 px across three covers gives 100 px each, so (50,50) and (150,50) fall in the
            // first and second covers of the top row, which differ.
            assertFalse(collage.getPixel(50, 50) == collage.getPixel(150, 50));
        } finally {
            jamendo.stop();
        }
        // With the image host gone there are no covers, and no collage.
        assertNull(new makeAlbumcollage().doInBackground());
    }
}
