/*
 * Hosts two estimate list pages in tabs, one for each type argument, 0 and 1, and reloads the
 * visible page when needed. A local broadcast receiver, registered in onCreate and removed in
 * onDestroy, reloads the selected page on sync or company-change events, and switching tabs
 * reloads it too. The floating button opens the add-invoice screen with data_type 1. Its result is
 * passed to every page and, on tablets, shown in the detail pane through the host activity's
 * ResultCallback.
 */
package com.elnovel.invoice.ui.estimate;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.adapter.TabPagerAdapter;
import app.callback.ResultCallback;
import app.estimate.list.EstimateListFragment;
import app.util.AppUtils;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.ui.invoice.AddInvoiceActivity;
import com.elnovel.invoice.ui_tab.SearchActivityTab;
import com.elnovel.invoice.ui_tab.invoice.AddInvoiceActivityTab;
import com.elnovel.invoicepro.a.R;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class EstimatesFragment extends Fragment {
	
	public Context context;
	public ResultCallback listener;
	
	public ViewPager viewPager;
	public TabLayout tabLayout;
	public FloatingActionButton floatBtn;
	
	/**
	 * The page the receiver refreshes. It changes only when a tab is selected, so it starts at the
	 * first page.
	 */
	public int selectedTab = 0;
	public ArrayList<EstimateListFragment> pages;
	
	public LocalBroadcastManager broadcastManager;
	public SyncReceiver syncReceiver = new SyncReceiver();
	
	private class SyncReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Both actions reload the selected page, and a company change on a tablet also removes
			// the detail fragments.
			if ("sync_data".equals(action) || "company_change".equals(action)) {
				pages.get(selectedTab).refreshEstimates(selectedTab);
				if ("company_change".equals(action) && MyApplication.isTablet && listener != null) {
					listener.removeDetailFragments();
				}
			}
		}
		
	}
	
	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		final Activity activity = getActivity();
		if (resultCode == Activity.RESULT_OK) {
			
			// Every OK result is forwarded to each page before request code 800 is handled here.
			for (int i = 0; i < pages.size(); i++) {
				pages.get(i).onActivityResult(requestCode, resultCode, data);
			}
			
			// 800 is the request code used by the floating button below, and the returned
			// "invoice_id" extra is shown as detail type 1.
			if (requestCode == 800) {
				AppUtils.showSignUpDialogIfDue(context);
				if (listener != null) {
					String estimateId = data.getStringExtra("invoice_id");
					
					Bundle b = new Bundle();
					b.putString("data_id", estimateId);
					listener.showDetail(1, b);
				}
			}
			
		}
	}
	
	@Override
	public final void onAttach(Context context) {
		super.onAttach(context);
		this.context = context;
		if (MyApplication.isTablet) {
			try {
				// If the host does not implement ResultCallback, the cast throws, the exception is
				// logged and listener stays null, so detail actions are skipped.
				listener = (ResultCallback) context;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Uses the context stored in onAttach, which runs before onCreate. The matching unregister
		// is in onDestroy.
		broadcastManager = LocalBroadcastManager.getInstance(context);
		IntentFilter filter = new IntentFilter();
		filter.addAction("sync_data");
		filter.addAction("company_change");
		broadcastManager.registerReceiver(syncReceiver, filter);
	}
	
	@Override
	public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		if (MyApplication.isTablet) {
			inflater.inflate(R.menu.menu_search, menu);
		}
		
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_estimates, container, false);
		
		if (MyApplication.isTablet) {
			AppBarLayout appbar = v.findViewById(R.id.appbar);
			appbar.setVisibility(View.VISIBLE);
			Toolbar toolbar = v.findViewById(R.id.toolbar);
			toolbar.inflateMenu(R.menu.menu_search_normal);
			toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
				
				@Override
				public boolean onMenuItemClick(MenuItem menuItem) {
					Intent i = new Intent(context, SearchActivityTab.class);
					i.putExtra("type", 1);
					startActivity(i);
					return false;
				}
			});
		}
		
		floatBtn = (FloatingActionButton) v.findViewById(R.id.floatBtn);
		viewPager = (ViewPager) v.findViewById(R.id.viewPager);
        tabLayout = (TabLayout) v.findViewById(R.id.tabLayout);
        
        pages = new ArrayList<EstimateListFragment> ();
        // Two pages are built, each given its list type through the "type" argument: 0 for the
        // first tab and 1 for the second.
        for (int i = 0; i < 2; i++) {
	        Fragment page = new EstimateListFragment();
	        Bundle bundle = new Bundle();
	        bundle.putInt("type", i);
	        page.setArguments(bundle);
	        pages.add((EstimateListFragment) page);
        }
        
        TabPagerAdapter adapter = new TabPagerAdapter(getChildFragmentManager(), context, pages);
		viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			
			@Override
			public void onTabUnselected(TabLayout.Tab tab) {
				
			}
			
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				// Storing the position lets later broadcasts refresh the page now on screen.
				selectedTab = tab.getPosition();
				viewPager.setCurrentItem(selectedTab);
				pages.get(selectedTab).refreshEstimates(selectedTab);
			}
			
			@Override
			public void onTabReselected(TabLayout.Tab tab) {
			}
		});
		
		floatBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				Intent i;
				if (MyApplication.isTablet) {
					i = new Intent(context, AddInvoiceActivityTab.class);
				} else {
					i = new Intent(context, AddInvoiceActivity.class);
				}
				
				i.putExtra("data_type", 1);
				// Request code 800 routes the returned result to the detail handling in
				// onActivityResult.
				startActivityForResult(i, 800);
			}
		});
		
		return v;
	}
	
	@Override
	public final void onDestroy() {
		super.onDestroy();
		
		// Pairs with the registration in onCreate so the receiver stops getting broadcasts once
		// the fragment is destroyed.
		broadcastManager.unregisterReceiver(syncReceiver);
	}
	
	
}
