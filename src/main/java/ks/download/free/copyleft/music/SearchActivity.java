/*
 * Reads the query extra and, on first creation only, adds a TrendingFragment for it over the whole
 * content area. After recreation the fragment manager restores that fragment, so it is not added
 * twice.
 */
package ks.download.free.copyleft.music;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

/**
 * Lists the tracks matching the query that MainActivity's search action passes in.
 */
public class SearchActivity extends FragmentActivity {

    String search_query;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Null when the intent carries no search_query extra.
        search_query = getIntent().getStringExtra("search_query");
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, TrendingFragment.newInstance("SearchActivity", search_query))
                    .commit();
        }
    }

    public String get_search_query() {
        return search_query;
    }
}
