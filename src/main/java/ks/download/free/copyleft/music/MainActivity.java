/*
 * Builds the main screen: a view pager whose two tab pages come from a FragmentPagerItemAdapter,
 * an options menu whose search box opens SearchActivity, and the play/stop item. The Menu kept in
 * onCreateOptionsMenu is what fragments and tests read, so it is null until the menu is created.
 * onOptionsItemSelected reaches the player only through the fragment on page 0 of pagerAdapter, so
 * it needs onCreate to have built the adapter first.
 */
package ks.download.free.copyleft.music;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.SearchView;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems;

/**
 * Two tabs, Trending and Downloads. The fragments read the action bar menu from the field menu:
 * item 0 shows play or stop, and toggles the running player.
 */
public class MainActivity extends FragmentActivity {

    /**
     * Null until onCreateOptionsMenu runs; it is assigned before inflation, so readers hold the
     * same Menu object that the inflater fills.
     */
    Menu menu;
    /**
     * Holds the last submitted query and stays null until a search is submitted.
     */
    String search_query;
    FragmentPagerItemAdapter pagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Both pages get "MainActivity" as caller and a null query. This order puts Trending at
        // getPage(0) and Downloads at getPage(1), and onOptionsItemSelected and the tests rely on
        // that.
        pagerAdapter = new FragmentPagerItemAdapter(getSupportFragmentManager(), FragmentPagerItems.with(this)
                .add(R.string.trending, TrendingFragment.class, TrendingFragment.arguments("MainActivity", null))
                .add(R.string.downloads, DownloadFragment.class, DownloadFragment.arguments("MainActivity", null))
                .create());
        ViewPager viewPager = findViewById(R.id.viewpager);
        viewPager.setAdapter(pagerAdapter);
        ((SmartTabLayout) findViewById(R.id.tabs)).setViewPager(viewPager);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;
        getMenuInflater().inflate(R.menu.main, menu);
        ((SearchView) menu.findItem(R.id.search).getActionView()).setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                search_query = query;
                startActivity(new Intent(MainActivity.this, SearchActivity.class).putExtra("search_query", query));
                // Returning true marks the submit as handled, so the SearchView skips its own
                // default submit action.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Returning false leaves typing to the SearchView's default handling; no search
                // runs until submit.
                return false;
            }
        });
        return true;
    }

    /**
     * Item 0 toggles the running player: the first time through the Trending fragment's
     * connection, whose onServiceConnected toggles, then through its bound service.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.play_stop) {
            return super.onOptionsItemSelected(item);
        }
        TrendingFragment trending = (TrendingFragment) pagerAdapter.getPage(0);
        // With no AudioPlayerService running, a tap does nothing but is still reported as handled.
        if (trending.isMyServiceRunning(AudioPlayerService.class)) {
            if (trending.mbound) {
                trending.mService.togglePlayback();
            } else {
                // Flag 0 binds without creating the service, so this only reaches a service that
                // is already running.
                bindService(new Intent(this, AudioPlayerService.class), trending.mConnection, 0);
            }
        }
        return true;
    }

    public String get_search_query() {
        return search_query;
    }
}
