/*
 * Shows a search screen where six list fragments sit in a tabbed ViewPager, and the text typed
 * into the toolbar SearchView filters whichever fragment is on screen. The typed text is kept in
 * query, so switching tabs reapplies the same filter to the newly selected fragment, and returning
 * from a started activity refilters the current one. A result of RESULT_OK or 883 from such an
 * activity sets dataChanged, and closing through the options menu passes RESULT_OK back only in
 * that case. A restart with a stored password opens SecurityRestartActivity, and the font scale is
 * forced back to the default.
 */
package com.elnovel.invoice.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.ui.login.SecurityRestartActivity;
import com.elnovel.invoicepro.a.R;
import com.google.android.material.tabs.TabLayout;

import base.BaseActivity;

import app.adapter.TabPagerAdapter;

import app.list.DataListFragment;

import java.util.ArrayList;

/**
 * Search screen with one tab per list; the query is applied to the fragment of the current tab.
 */
public class SearchActivity extends BaseActivity {

    public TabLayout tabLayout;
    public ViewPager viewPager;
    public TabPagerAdapter pagerAdapter;
    /**
     * Holds the six DataListFragment pages in tab order; every listener casts pages.get(index) to
     * DataListFragment, so only that type may be added.
     */
    public ArrayList pages;

    /**
     * Last text seen by onQueryTextChange; it starts empty, so a tab selected before any typing is
     * filtered with an empty string.
     */
    public String query = "";
    /**
     * Index of the tab shown first, read from the "type" intent extra; it must stay below the six
     * pages built in onCreate.
     */
    public int searchType = 0;
    /**
     * Set once a returning activity reports a change; it decides whether onOptionsItemSelected
     * reports RESULT_OK.
     */
    public boolean dataChanged = false;

    /** Listener that filters the current DataListFragment on query change. */
    public androidx.appcompat.widget.SearchView.OnQueryTextListener queryListener
            = new androidx.appcompat.widget.SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            // No-op; filtering is handled as the text changes
            return false;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            // The text is stored before filtering so later tab switches and returns from other
            // screens can apply it again.
            query = newText;
            int page = viewPager.getCurrentItem();
            DataListFragment dataListFragment = (DataListFragment) pages.get(page);
            dataListFragment.filter(newText);
            return true;
        }
    };

    @Override
    public final void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        Intent intent = getIntent();
        if (intent != null) {
            searchType = intent.getIntExtra("type", 0);
            Log.e("search type", searchType + "  ");
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The search box in the toolbar stands in place of the window title.
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        SearchView searchView = findViewById(R.id.search_view);
        View plateView = searchView.findViewById(R.id.search_plate);
        if (plateView != null) {
            plateView.setBackgroundColor(Color.TRANSPARENT);
        }

        tabLayout = findViewById(R.id.tabLayout);
        viewPager = findViewById(R.id.viewPager);

        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), this, 3);
        // Six empty fragments are created, one per tab, and the adapter receives the list through
        // setPages before it is attached to the pager.
        pages = new ArrayList();
        for (int index = 0; index < 6; index++) {
            DataListFragment dataListFragment = new DataListFragment();
            pages.add(dataListFragment);
        }
        pagerAdapter.setPages(pages);
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);
        // The starting tab comes from the extra: type 2 opens the third tab, and a missing extra
        // opens the first.
        viewPager.setCurrentItem(searchType);

        // The listener is attached only after pages and the adapter exist, because each text
        // change indexes pages with the pager's current item.
        searchView.setOnQueryTextListener(queryListener);

        // Added after setCurrentItem, so the initial tab choice does not trigger a filter; each
        // later selection applies query to the fragment at the selected position.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrollStateChanged(int state) {}

            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            public void onPageSelected(int position) {
                DataListFragment dataListFragment = (DataListFragment) pages.get(position);
                dataListFragment.filter(query);
            }
        });
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_cancel, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {

        // Any menu item closes the screen; the result is set to RESULT_OK only when a returning
        // screen reported a change, otherwise the caller gets the default result.
        if (dataChanged) {
            setResult(Activity.RESULT_OK);
        }
        finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onRestart() {

        super.onRestart();
        // The shared flag is cleared before SecurityRestartActivity starts, so the prompt is shown
        // once until the flag is set again; with no stored password the flag stays set.
        if (MyApplication.needsPasswordCheck) {
            SharedPreferences sharedPreferences = getSharedPreferences("com.appxy.invoice", Activity.MODE_PRIVATE);
            String password = sharedPreferences.getString("password", null);
            if (!TextUtils.isEmpty(password)) {
                MyApplication.needsPasswordCheck = false;
                Intent intent = new Intent();
                intent.setClass(this, SecurityRestartActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {

        // Calling getResources here only runs its side effect of resetting the font scale before
        // the superclass handles the change.
        if (newConfig.fontScale != 1) {
            getResources();
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public final Resources getResources() {

        Resources res = super.getResources();
        // Any font scale other than 1 is replaced by a default Configuration on the shared
        // Resources object, so text keeps its default size whatever the system font setting is.
        if (res.getConfiguration().fontScale != 1) {
            Configuration newConfig = new Configuration();
            newConfig.setToDefaults();
            res.updateConfiguration(newConfig, res.getDisplayMetrics());
        }
        return res;
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Both RESULT_OK and the result code 883 count as a change: the flag is set and the
        // current page is filtered again with the saved query.
        if (resultCode == Activity.RESULT_OK || resultCode == 883) {
            dataChanged = true;
            int page = viewPager.getCurrentItem();
            DataListFragment dataListFragment = (DataListFragment) pages.get(page);
            dataListFragment.filter(query);
        }
    }
}
