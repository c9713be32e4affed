/*
 * One launcher test. Phone.launch resolves and starts the launcher activity, then the test checks
 * the tab titles, the fragment type on each page, that the action bar is shown, and that the menu
 * holds play_stop first and search second.
 */
package ks.download.free.copyleft.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherOpensTabsAndMenu() throws Exception {
        MainActivity activity = Phone.launch();
        // The menu may not exist yet when setup returns, so the test polls for it.
        Phone.waitFor(() -> activity.menu != null);

        // The SmartTabLayout's first child is its tab strip, which holds one TextView per tab in
        // page order.
        ViewGroup tabStrip = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.tabs)).getChildAt(0);
        assertEquals("Trending", ((TextView) tabStrip.getChildAt(0)).getText().toString());
        assertEquals("Downloads", ((TextView) tabStrip.getChildAt(1)).getText().toString());
        ViewPager pager = activity.findViewById(R.id.viewpager);
        assertTrue(activity.pagerAdapter.getPage(0) instanceof TrendingFragment);
        pager.setCurrentItem(1);
        assertTrue(activity.pagerAdapter.getPage(1) instanceof DownloadFragment);
        assertTrue(activity.getActionBar().isShowing());
        assertEquals(R.id.play_stop, activity.menu.getItem(0).getItemId());
        assertEquals(R.id.search, activity.menu.getItem(1).getItemId());
    }
}
