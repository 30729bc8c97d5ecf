/*
 * Search screen that shows six list pages in tabs, all filtered by one shared query string. Each
 * keystroke in the toolbar's search box stores the text and filters only the page on screen.
 * Switching tabs filters the newly shown page with the stored text. When a child activity returns
 * OK or 883, the current page is filtered again and the screen remembers that data changed.
 * Closing the screen through any menu item then reports `RESULT_OK` to its caller.
 */
package com.elnovel.invoice.ui_tab;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.elnovel.invoicepro.a.R;
import com.google.android.material.tabs.TabLayout;

import app.adapter.TabPagerAdapter;
import app.list.DataListFragment;
import app.list.PasswordLockActivity;

import java.util.ArrayList;

public class SearchActivityTab extends PasswordLockActivity {
    public TabLayout tabLayout;
    public ViewPager viewPager;
    public TabPagerAdapter pagerAdapter;
    public ArrayList pages;
    /**
     * Holds the latest text typed, so that pages selected later are filtered with the same query.
     * It starts empty.
     */
    public String query = "";
    public int initialTab = 0;
    /**
     * Set once any child activity reports a change. It decides the result returned when the screen
     * closes.
     */
    public boolean resultChanged = false;

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A result code of 883 is handled exactly like `RESULT_OK`.
        if (resultCode == Activity.RESULT_OK || resultCode == 883) {
            resultChanged = true;
            int pos = viewPager.getCurrentItem();
            // `pages` is a raw `ArrayList`, so each element must be cast. The pager position is
            // used directly as the list index.
            DataListFragment fragment = (DataListFragment) pages.get(pos);
            fragment.filter(query);
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        setDialogSize();

        Intent data = getIntent();
        // Without a "type" extra the screen opens on the first tab.
        if (data != null)
            initialTab = data.getIntExtra("type", 0);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The search box in the toolbar stands in place of the window title.
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        SearchView searchView = (SearchView) findViewById(R.id.search_view);

        // Clears the background of the search box's inner plate. The view may be absent, hence the
        // null check.
        View searchPlate = searchView.findViewById(R.id.search_plate);
        if (searchPlate != null) {
            searchPlate.setBackgroundColor(Color.TRANSPARENT);
        }
        tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), this, 3);
        pages = new ArrayList();
        // Six fragments are created, one per pager position.
        for (int i = 0, pageCount = 6; i < pageCount; i++) {
            DataListFragment listFragment = new DataListFragment();
            pages.add(listFragment);
        }
        pagerAdapter.setPages(pages);

        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);
        // The starting tab is chosen before the page change listener is added below, so this first
        // selection does not trigger `onPageSelected`.
        viewPager.setCurrentItem(initialTab);

        searchView.setOnQueryTextListener(queryListener);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Brings a newly shown page in line with the text already typed while another page
                // was visible.
                DataListFragment f = (DataListFragment) pages.get(position);
                f.filter(query);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    public SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {

        @Override
        public boolean onQueryTextSubmit(String query) {
            // Returning false leaves submission to `SearchView`'s default handling, because
            // filtering already happens on every change.
            return false;
        }

        @Override
        public boolean onQueryTextChange(String query) {
            // The text is stored before filtering so that later tab switches reuse it.
            SearchActivityTab.this.query = query;
            int pos = viewPager.getCurrentItem();
            DataListFragment fragment = (DataListFragment) pages.get(pos);
            fragment.filter(query);
            return true;
        }
    };

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_cancel, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item closes the screen. `RESULT_OK` is sent only after a child reported a
        // change; otherwise the activity's default result stands.
        if (resultChanged)
            setResult(Activity.RESULT_OK);
        finish();
        return super.onOptionsItemSelected(item);
    }
}
