package com.elnovel.invoice.ui.item;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import app.adapter.MainPagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.elnovel.invoicepro.a.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import app.invoice.listeners.ItemListFragment;

import java.util.ArrayList;

/**
 * Shows the item, expense and time lists in tabs
 */
public class ItemFragment extends Fragment {
 
    public LocalBroadcastManager localBroadcastManager;
    public FloatingActionButton addButton;
    public ViewPager viewPager;
    public ArrayList pages;

    public TabLayout tabLayout;
    public Context context;
     
    /**
     * Static, so it is shared by every ItemFragment and reset to 0 in each onCreate. It indexes
     * pages: 0 items, 1 expenses, 2 time, matching the add button's choice of screen.
     */
    public static int currentTab;

 
    /**
     * Every result, including 858, 859 and 860 from the add button, goes to the page of the
     * current tab. This needs pages to have been filled in onCreateView.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
         
        /**for item list **/
        ItemListFragment fragment = (ItemListFragment) pages.get(currentTab);
        fragment.onActivityResult(requestCode, resultCode, data);
    }
 
    @Override
    public final void onAttachFragment(Fragment childFragment) {
        super.onAttachFragment(childFragment);
        // When a child fragment is attached to this fragment.
    }
 
    /**
     * onAttach runs before onCreate, so context is already set when onCreate asks for the
     * broadcaster.
     */
    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        // The onAttach callback is called when the fragment is first attached to its context.
        // The context passed by the system is stored into the 'context' member variable, allowing access to
        // the activity's context outside of onAttach.
        this.context = context;
    }
 
    
    
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Initialize basic components like 'pages' and 'currentTab'
        pages = new ArrayList();
        currentTab = 0;
 
        // Obtain an instance of the local broadcaster
        localBroadcastManager = LocalBroadcastManager.getInstance(this.context);
 
        // Set up the BroadcastReceiver for specific actions
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("sync_data");
        intentFilter.addAction("company_change");
        // Registered here and unregistered in onDestroy; the two must stay paired.
        localBroadcastManager.registerReceiver(syncReceiver, intentFilter);
    }
 
    /**
     * BroadcastReceiver to handle broadcast intents.
     * This will reload data for the current tab when relevant intents are received.
     */
    public BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Check the action of the received intent
            String action = intent.getAction();
            boolean isSyncAction = "sync_data".equals(action);
            boolean isCompanyChangeAction = "company_change".equals(action);
 
            // If the intent is either a sync or company change action, reload the data
            if ((isSyncAction) || (isCompanyChangeAction)) {
                // Check if there are pages to reload
                boolean hasPages = pages != null;
                boolean hasPageItems = hasPages && pages.size() > 0;
                
                // A broadcast can arrive before onCreateView has filled pages; until then it is
                // ignored.
                if ((hasPages) && (hasPageItems)) {
                    // Retrieve the current page and reload its data
                    ItemListFragment currentFragment = (ItemListFragment) pages.get(currentTab);
                    // A page's list type equals its index, so listType is set from currentTab
                    // before loading.
                    currentFragment.listType = currentTab;
                    currentFragment.loadItems();
                }
            }
        }
    };
 
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        int layoutResId = R.layout.fragment_item;
        View rootView = inflater.inflate(layoutResId, container, false);
 
        // Find and set up UI components
        addButton = (FloatingActionButton) rootView.findViewById(R.id.floatBtn);
        viewPager = (ViewPager) rootView.findViewById(R.id.viewPager);
        tabLayout = (TabLayout) rootView.findViewById(R.id.tabLayout);
        tabLayout.setupWithViewPager(viewPager);
 
        // Setup the pages and adapter
        int pageCount = 3;
        for (int i = pages.size(); i < pageCount; i++) {
            ItemListFragment fragment = new ItemListFragment();
            Bundle args = new Bundle();
            args.putInt("type", i);
            args.putInt("action", 0);
            args.putString("client_id", null);
            args.putString("client_name", null);
            fragment.setArguments(args);
            pages.add(fragment);
        }
 
        // Set up the ViewPager with the adapter and link it to the TabLayout
        FragmentManager fragmentManager = this.getChildFragmentManager();
        MainPagerAdapter pagerAdapter = new MainPagerAdapter(fragmentManager, this.context);
        // The adapter gets the same list object, so a tab position is also an index into pages.
        pagerAdapter.fragments = pages;
        viewPager.setAdapter(pagerAdapter);
        // Called again now that the adapter is set, so the tabs are built from its pages.
        tabLayout.setupWithViewPager(viewPager);
 
        // Setup a OnTabSelectedListener to handle tab changes
        tabLayout.addOnTabSelectedListener(new TabLayout.BaseOnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // When a tab is selected, update the current tab and reload the data for that tab
                currentTab = tab.getPosition();
                ItemListFragment fragment = (ItemListFragment) pages.get(currentTab);
                fragment.listType = currentTab;
                fragment.loadItems();
                Log.e("iten tab", currentTab + "  ");
            }
 
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // Not implemented
            }
 
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // Not implemented
            }
        });
 
        // Setup a click listener for the add button
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                int tabIndex = currentTab;
                
                // Check the current tab and start the corresponding activity
                if (0 == tabIndex) {
                    intent = new Intent(context, NewItemActivity.class);
                    startActivityForResult(intent, 858);
                } else if (1 == tabIndex) {
                    intent = new Intent(context, NewExpenseActivity.class);
                    startActivityForResult(intent, 859);
                } else if (2 == tabIndex) {
                    intent = new Intent(context, NewTimeActivity.class);
                    startActivityForResult(intent, 860);
                }
            }
        });
 
        return rootView;
    }
 
    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Unregister the BroadcastReceiver
        localBroadcastManager.unregisterReceiver(syncReceiver);
    }
 
}
