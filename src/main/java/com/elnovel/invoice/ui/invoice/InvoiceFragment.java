/*
 * Hosts the invoice screen, a ViewPager whose page 0 is an InvoiceFocusFragment and whose pages 1
 * to 3 are NotificationListFragments, plus a floating button for adding invoices. The selectedTab
 * field, kept current by the tab listener, picks which page is refreshed when a tab is selected,
 * when a tracked activity result returns, or when a local "sync_data", "company_change" or
 * "new_notification" broadcast arrives. On tablets it also shows its own toolbar with search and
 * an unread-reminder badge, and hands results to the host activity through ResultCallback. The
 * receiver is registered in onCreate and unregistered in onDestroy.
 */
package com.elnovel.invoice.ui.invoice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import app.invoice.InvoiceDao;
import androidx.viewpager.widget.ViewPager;

import app.adapter.TabPagerAdapter;
import app.callback.ResultCallback;
import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.ui_tab.SearchActivityTab;
import com.elnovel.invoice.ui_tab.invoice.NotificationActivityTab;
import com.elnovel.invoice.view.NotificationButton;
import com.elnovel.invoicepro.a.R;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import app.invoice.ui.AddInvoiceClickListener;
import app.invoice.ui.InvoiceFocusFragment;
import ui.NotificationListFragment;
import app.util.AppUtils;

import java.util.ArrayList;

public class InvoiceFragment extends Fragment {
	
	public Context context;
    public ViewPager viewPager;
    public TabLayout tabLayout;
    /**
     * Raw list indexed by tab position; the casts in the refresh code rely on index 0 being the
     * focus fragment and every other index a notification list.
     */
    public ArrayList fragments;
    public InvoiceDao database;
	public FloatingActionButton floatingButton;
	public TabPagerAdapter pagerAdapter;
		
	/**
	 * Index into fragments of the tab last selected, starting at the first tab.
	 */
	public int selectedTab = 0;
	
	public NotificationButton notificationButton;
	public ResultCallback callbacks;
	
	public androidx.localbroadcastmanager.content.LocalBroadcastManager localBroadcastManager;
	
	
	public InvoiceFragment() {
        // Required empty public constructor
    }

   
	@Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        
        // Only tablets take a callback, and only if the host implements ResultCallback; otherwise
        // the cast fails, callbacks stays null and the null checks below skip the detail pane.
        if (MyApplication.isTablet) {
        	try {
        		callbacks = (ResultCallback) context;
        	}
    		catch (Exception e) {
    			e.printStackTrace();
    		}
        }
        
    }
	

	@Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // onAttach runs before onCreate, so context is already set here.
        database = new InvoiceDao(context);

        fragments = new ArrayList();
        
        InvoiceFocusFragment invoiceFocusFragment = new InvoiceFocusFragment();
        fragments.add(invoiceFocusFragment);
        
        // Three list pages follow the focus page, so the four page positions match their list
        // indexes.
        int count = 3;
        for (int i = 0; i < count; i++) {
        	NotificationListFragment notifiFrag = new NotificationListFragment();
        	fragments.add(notifiFrag);
        }
        
         
        localBroadcastManager = androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context);
        
        IntentFilter filter = new IntentFilter();
		filter.addAction("sync_data");
		filter.addAction("company_change");  
		filter.addAction("new_notification"); 
		localBroadcastManager.registerReceiver(refreshReceiver, filter);
       
    }

	
	 @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        
        View view = inflater.inflate(R.layout.fragment_invoice, container, false);
        
        // Only tablets build this toolbar, so notificationButton stays null elsewhere and the
        // badge code checks for that.
        if (MyApplication.isTablet) {
	        AppBarLayout appBarLayout = (AppBarLayout) view.findViewById(R.id.appbar);
        	appBarLayout.setVisibility(View.VISIBLE);
        	
        	Toolbar appBarToolbar = (Toolbar) view.findViewById(R.id.toolbar);
	       
        	appBarToolbar.inflateMenu(R.menu.menu_tab_main);
	       
	       
	        appBarToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {

				@Override
				public boolean onMenuItemClick(MenuItem item) {
					int itemId = item.getItemId();
	        		if (itemId == R.id.search) {
	        			
	        			Intent intent = new Intent(context, SearchActivityTab.class);
	        			intent.putExtra("type", 0);
	        			startActivity(intent);
	        		}
					// Returning false leaves the click unconsumed.
					return false;
				}
			});
	        
	        MenuItem menuItem = appBarToolbar.getMenu().findItem(R.id.notifi);
			
			androidx.core.view.ActionProvider provider = null;
			// The action provider that serves as the badge is read from the SupportMenuItem form
			// of the notification item; any other item type leaves provider null.
			if (menuItem instanceof androidx.core.internal.view.SupportMenuItem) {
		        androidx.core.internal.view.SupportMenuItem itemSupport = (androidx.core.internal.view.SupportMenuItem) menuItem;
		        provider = itemSupport.getSupportActionProvider();
		    }
		    else {
		        android.util.Log.w("MenuItemCompat", "getActionProvider: item does not implement SupportMenuItem; returning null");
		    }
			
			notificationButton = (NotificationButton) provider;
			notificationButton.clickListener = new NotificationButton.OnButtonClickListener() {

				@Override
				public void onButtonClick() {
					Intent notifiIntent = new Intent(context, NotificationActivityTab.class);
					
						// Request code 910 makes onActivityResult recount unread reminders when
						// the notification screen closes, while the call below updates the badge
						// at once.
						startActivityForResult(notifiIntent, 910);
				
					updateNotificationBadge(InvoiceFragment.this);
				}
			};
        }
        
        
        floatingButton = (FloatingActionButton) view.findViewById(R.id.floatBtn);
        
        viewPager = (ViewPager) view.findViewById(R.id.viewPager);
        
        tabLayout = (TabLayout) view.findViewById(R.id.tabLayout);
        
        
        pagerAdapter = new TabPagerAdapter(getChildFragmentManager(), context, 2);
        pagerAdapter.setPages(fragments);
        viewPager.setAdapter(pagerAdapter);
        
        		
        tabLayout.setupWithViewPager(viewPager);
        // The tab listener both records selectedTab and refreshes the newly shown page.
        tabLayout.addOnTabSelectedListener(tabListener);
        
        floatingButton.setOnClickListener(new AddInvoiceClickListener(this));
        
        return view;
    }
	 
	 
	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		Log.e("invoice frag", requestCode+" "+resultCode);
		switch (requestCode) {
		
		// On success this shows the sign-up prompt if it is due and, on tablets, opens the
		// returned invoice_id in detail pane 0; the visible page is refreshed whatever the result
		// code.
		case 800: {
			if (resultCode == getActivity().RESULT_OK) {
				AppUtils.showSignUpDialogIfDue(context);
				
				if (callbacks != null) {
					String invoiceId = data.getStringExtra("invoice_id");
					
					Bundle bundle = new Bundle();
					bundle.putString("data_id", invoiceId);
					callbacks.showDetail(0, bundle);
				}
				
			}
			
			if (selectedTab == 0) {
				InvoiceFocusFragment focusFrag = (InvoiceFocusFragment) fragments.get(selectedTab);
				focusFrag.refresh();
			}
			else {
				NotificationListFragment notifiFrag = (NotificationListFragment) fragments.get(selectedTab);
				notifiFrag.setTabPosition(selectedTab);
				notifiFrag.loadData(selectedTab);
			}
			
			break;
		}
		case 910: {
			if (notificationButton != null) {
				// Counts reminders unread as of now for the current user and company.
				int count = database.countUnreadReminders(MyApplication.userId, System.currentTimeMillis(), MyApplication.companyId);
				
				notificationButton.setCount(count);
			}
			break;
		}
		// Unlike 800, this request refreshes the visible page only on RESULT_OK.
		case 1000: {
			if (resultCode == getActivity().RESULT_OK) {
				if (selectedTab == 0) {
					InvoiceFocusFragment focusFrag = (InvoiceFocusFragment) fragments.get(selectedTab);
					focusFrag.refresh();
				}
				else {
					NotificationListFragment notifiFrag = (NotificationListFragment) fragments.get(selectedTab);
					notifiFrag.setTabPosition(selectedTab);
					notifiFrag.loadData(selectedTab);
				}
			}
			
			break;
		}
		default:
			break;
		}
		
	}

	
	public TabLayout.OnTabSelectedListener tabListener =  new TabLayout.OnTabSelectedListener() {

		@Override
		public void onTabUnselected(com.google.android.material.tabs.TabLayout.Tab tab) {
		}

		@Override
		public void onTabSelected(com.google.android.material.tabs.TabLayout.Tab tab) {
			selectedTab = tab.getPosition();
			
			if (selectedTab == 0) {
				InvoiceFocusFragment focusFrag = (InvoiceFocusFragment) fragments.get(selectedTab);
				focusFrag.refresh();
			}
			else {
				// Each list page is given its own tab position before loading, so one class serves
				// positions 1 to 3.
				NotificationListFragment notifiFrag = (NotificationListFragment) fragments.get(selectedTab);
				notifiFrag.setTabPosition(selectedTab);
				notifiFrag.loadData(selectedTab);
			}
	
		}

		@Override
		public void onTabReselected(com.google.android.material.tabs.TabLayout.Tab tab) {
			
		}

	};
	 
	/**
	 * Reads frag.notificationButton, which is set only on tablets; callers outside the button
	 * check it for null first.
	 */
	public static void updateNotificationBadge(InvoiceFragment frag) {
		
		int count = frag.database.countUnreadReminders(MyApplication.userId, System.currentTimeMillis(), MyApplication.companyId);
		
		frag.notificationButton.setCount(count);
	}
	 
	public RefreshReceiver refreshReceiver = new RefreshReceiver();
	/**
	 * Inner class, so it reads selectedTab and fragments of the enclosing fragment.
	 */
	private class RefreshReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			Log.e(" invoicec all refresh", ">>>>>>>>>>>>>>>>>"+action+"   "+selectedTab);

			// Every listed action refreshes the visible page; a company change on tablets also
			// resets the badge and removes the host's detail fragments, and a new notification
			// updates the badge.
			if ("sync_data".equals(action) || "company_change".equals(action) || "new_notification".equals(action)) {
				if (selectedTab == 0) {
					InvoiceFocusFragment focusFrag = (InvoiceFocusFragment) fragments.get(selectedTab);
					focusFrag.refresh();
				}
				else {
					NotificationListFragment notifiFrag = (NotificationListFragment) fragments.get(selectedTab);
					notifiFrag.setTabPosition(selectedTab);
					notifiFrag.loadData(selectedTab);
				}
				
				if ("company_change".equals(action)) {
					if (MyApplication.isTablet) {
						if (notificationButton != null) {
							updateNotificationBadge(InvoiceFragment.this);
						}
						
						if (callbacks != null) {
							callbacks.removeDetailFragments();
						}
					}
				}
				else if ("new_notification".equals(action)) {
					if (notificationButton != null) {
						updateNotificationBadge(InvoiceFragment.this);
					}
				}
			}
			
		}
	}
	 
	 
	 @Override
	public final void onAttachFragment(Fragment childFragment) {

		super.onAttachFragment(childFragment);
	}
	
	
	
	
	@Override
	public final void onDestroy() {

		super.onDestroy();
		
		// Pairs with the registration in onCreate; without it the shared LocalBroadcastManager
		// would keep the destroyed fragment reachable and keep delivering to it.
		localBroadcastManager.unregisterReceiver(refreshReceiver);
	}


	
}
