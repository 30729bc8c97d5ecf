/*
 * Shows one client's unpaid invoices split into six tabs: all, due today, and overdue by 1–30,
 * 31–60, 61–90 and over 90 days. A single-thread executor runs loadInvoices, which queries the
 * invoices and sorts them into buckets by due date, then posts a refill of the six shared lists to
 * dataHandler. Right after that, the caller sends message 0, and handleMessage passes those same
 * lists to the six InvoiceListFragment tabs. The load runs when the view is created, when a dialog
 * is dismissed, and on certain activity results. onCreate must run before onCreateView because it
 * builds the executor, the DAO and the lists.
 */
package app.report;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import app.invoice.InvoiceDao;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import app.adapter.TabPagerAdapter;
import app.callback.DismissListener;
import app.invoice.draw.CommonUtils;
import app.list.NoClickFragment;
import app.outline.StringAndPrefsUtils;
import app.util.AppUtils;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoicepro.a.R;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class ClientAgingFragment extends NoClickFragment implements DismissListener {

	/**
	 * Pushes each of the six shared lists to its tab fragment when message 0 arrives. It runs on
	 * the looper that was current when the fragment was constructed, so it also runs after the
	 * refill that loadInvoices posts to the same queue.
	 */
	private final class TabDataHandler extends Handler {

		TabDataHandler() {
			super(Looper.myLooper());
		}

		@Override
		public final void handleMessage(Message msg) {
			super.handleMessage(msg);
			InvoiceListFragment fragment;
			Bundle args;
			// tab order: all, due today, 1-30, 31-60, 61-90, over 90 days
			for (int x = 0; x < 6; x++) {
				fragment = (InvoiceListFragment) tabFragments.get(x);
				args = new Bundle();
				switch (x) {
				case 0:
					args.putSerializable("data", allInvoices);
					fragment.setData(allInvoices);
					break;
				case 1:
					args.putSerializable("data", dueToday);
					fragment.setData(dueToday);
					break;
				case 2:
					args.putSerializable("data", due30);
					fragment.setData(due30);
					break;
				case 3:
					args.putSerializable("data", due60);
					fragment.setData(due60);
					break;
				case 4:
					args.putSerializable("data", due90);
					fragment.setData(due90);
					break;
				case 5:
					args.putSerializable("data", dueOver90);
					fragment.setData(dueOver90);
					break;
				}
				// Fragment.setArguments throws once the fragment's state has been saved, so in
				// that case only setData is applied and the stored arguments keep their earlier
				// contents.
				if (!fragment.isStateSaved()) {
					fragment.setArguments(args);
				}
			}
		}
	}

	public String clientID, clientName;
	public Context context;
	public ExecutorService executor;
	public ViewPager viewPager;
	public TabLayout tabLayout;
	public TabPagerAdapter pagerAdapter;
	public ArrayList<Fragment> tabFragments;
	/**
	 * Created while the field is initialised, so it takes the constructing thread's looper.
	 * loadInvoices posts its refill here and the callers send message 0 here, and both then run in
	 * order on that one thread.
	 */
	public TabDataHandler dataHandler = new TabDataHandler();
	public HorizontalScrollView scrollView;
	public InvoiceDao database;
	/**
	 * Each list is allocated once in onCreate and afterwards only cleared and refilled. A tab
	 * fragment that received one through setData therefore sees new contents without being handed
	 * a new reference.
	 */
	public ArrayList<Map<String, Object>> allInvoices, dueToday, due30, due60, due90, dueOver90;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		getActivity();
		// A reload is queued for Activity.RESULT_OK and for result code 883. Any other result code
		// leaves the data as it is.
		switch (resultCode) {
		case Activity.RESULT_OK:
		case 883:
			executor.execute(new Runnable() {
				public final void run() {
					loadInvoices(ClientAgingFragment.this);
					dataHandler.sendEmptyMessage(0);
				}
			});
			break;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// shutdown() rejects new tasks but lets a load that is already queued finish. That load
		// still posts to dataHandler afterwards.
		executor.shutdown();
	}

	@Override
	public final void onAttach(Context context) {
		super.onAttach(context);
		this.context = context;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			clientID = args.getString("clientID");
			clientName = args.getString("clientName");
		}
		// Uses the context stored in onAttach, which runs before onCreate, so the DAO always gets
		// a non-null context here.
		database = new InvoiceDao(context);
		executor = Executors.newSingleThreadExecutor();
		allInvoices = new ArrayList<Map<String, Object>>();
		dueToday = new ArrayList<Map<String, Object>>();
		due30 = new ArrayList<Map<String, Object>>();
		due60 = new ArrayList<Map<String, Object>>();
		due90 = new ArrayList<Map<String, Object>>();
		dueOver90 = new ArrayList<Map<String, Object>>();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.activity_client_aging, container, false);
		Toolbar toolbar = v.findViewById(R.id.toolbar);
		toolbar.setSubtitle(clientName);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				FragmentManager fragmentManager = getFragmentManager();
				androidx.fragment.app.FragmentTransaction localFragmentTransaction = StringAndPrefsUtils.beginTransaction(fragmentManager, fragmentManager);
				localFragmentTransaction.remove(ClientAgingFragment.this);
				localFragmentTransaction.commit();
			}
		});
		// center the title and subtitle views inside the toolbar
		int count = toolbar.getChildCount();
		for (int x = 0; x < count; x++) {
			View vv = toolbar.getChildAt(x);
			if (vv instanceof TextView) {
				TextView tv = (TextView) vv;
				// A TextView counts as the title or subtitle only if its text equals the
				// client-aging string or clientName. Other toolbar children keep their layout.
				if (context.getResources().getString(R.string.client_aging).equals(tv.getText())
						|| clientName.equals(tv.getText())) {
					tv.setGravity(Gravity.CENTER);
					Toolbar.LayoutParams lp = new Toolbar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT);
					lp.gravity = Gravity.CENTER_VERTICAL;
					tv.setLayoutParams(lp);
				}
			}
		}

		// Captured once and used by the tab listener below to scroll the tab strip by thirds of
		// the screen width.
		int viewWidth = AppUtils.getScreenWidth(getActivity());
		tabLayout = v.findViewById(R.id.tabLayout);
		viewPager = (ViewPager) v.findViewById(R.id.viewPager);
		scrollView = (HorizontalScrollView) v.findViewById(R.id.scrollView);
		tabFragments = new ArrayList<Fragment>();
		// Exactly six fragments are created, in the order of the six switch cases in handleMessage
		// and onTabSelected. Those cases cast by index and assume this count.
		for (int y = 0; y < 6; y++) {
			InvoiceListFragment fragment = new InvoiceListFragment();
			tabFragments.add(fragment);
		}
		pagerAdapter = new TabPagerAdapter(getChildFragmentManager(), context, 0);
		pagerAdapter.setPages(tabFragments);
		viewPager.setAdapter(pagerAdapter);
		tabLayout.setupWithViewPager(viewPager);
		tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			public final void onTabReselected(TabLayout.Tab tab) {
			}

			public final void onTabSelected(TabLayout.Tab tab) {
				int position = tab.getPosition();
				// This keeps the selected tab about one third from the left edge. For example,
				// with viewWidth 1080, position 3 scrolls to x = 720 and position 0 asks for x =
				// -360.
				scrollView.scrollTo((position - 1) * viewWidth / 3, 0);
				// Re-sends the current list to the tab being shown, so that tab shows the latest
				// reload even if it was created after the last message 0.
				InvoiceListFragment fragment = (InvoiceListFragment) tabFragments.get(position);
				Bundle args = new Bundle();
				switch (position) {
				case 0:
					args.putSerializable("data", allInvoices);
					fragment.setData(allInvoices);
					break;
				case 1:
					args.putSerializable("data", dueToday);
					fragment.setData(dueToday);
					break;
				case 2:
					args.putSerializable("data", due30);
					fragment.setData(due30);
					break;
				case 3:
					args.putSerializable("data", due60);
					fragment.setData(due60);
					break;
				case 4:
					args.putSerializable("data", due90);
					fragment.setData(due90);
					break;
				case 5:
					args.putSerializable("data", dueOver90);
					fragment.setData(dueOver90);
					break;
				}
				fragment.setArguments(args);
			}

			public final void onTabUnselected(TabLayout.Tab tab) {
			}
		});

		// The first load is queued only after tabFragments and the adapter exist, because
		// handleMessage reads tabFragments.get(x) for x = 0..5.
		executor.execute(new Runnable() {
			public final void run() {
				loadInvoices(ClientAgingFragment.this);
				dataHandler.sendEmptyMessage(0);
			}
		});
		return v;
	}

	@Override
	public void onDismiss() {
		executor.execute(new Runnable() {
			public final void run() {
				loadInvoices(ClientAgingFragment.this);
				dataHandler.sendEmptyMessage(0);
			}
		});
	}

	/**
	 * Runs on the executor thread. It builds into local lists and then refills the fragment's
	 * lists in place on the handler's thread.
	 */
	public static void loadInvoices(ClientAgingFragment ca) {
		ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		ArrayList<Map<String, Object>> list2 = new ArrayList<Map<String, Object>>();
		ArrayList<Map<String, Object>> list3 = new ArrayList<Map<String, Object>>();
		ArrayList<Map<String, Object>> list4 = new ArrayList<Map<String, Object>>();
		ArrayList<Map<String, Object>> list5 = new ArrayList<Map<String, Object>>();
		ArrayList<Map<String, Object>> list6 = new ArrayList<Map<String, Object>>();
		// The invoice-number prefix comes from the user's numbering setting, stored as JSON under
		// "in_prefix". If the setting is empty or fails to parse, the prefix stays "" and the
		// error is only printed.
		String prefix = "", setting = ca.database.getNumberingInfo(MyApplication.userId);
		if (!TextUtils.isEmpty(setting)) {
			try {
				JSONObject jsonObj = new JSONObject(setting);
				prefix = jsonObj.optString("in_prefix");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// day boundaries: start of today, start of tomorrow, and 30/60/90 days back
		Calendar calendar = CommonUtils.createCalendar(Calendar.HOUR_OF_DAY, 0, Calendar.MINUTE, 0);
		long todayStart = CommonUtils.setCalendarTime(calendar, Calendar.SECOND, 0, Calendar.MILLISECOND, 0);
		// After moving forward one day to get tomorrow's start, this steps back again, so thisDay
		// equals todayStart. Each later -30 then counts back from today's midnight.
		calendar.add(Calendar.DATE, 1);
		long tomorrow = calendar.getTimeInMillis();
		calendar.add(Calendar.DATE, -1);
		long thisDay = calendar.getTimeInMillis();
		calendar.add(Calendar.DATE, -30);
		long last30day = calendar.getTimeInMillis();
		calendar.add(Calendar.DATE, -30);
		long last60day = calendar.getTimeInMillis();
		calendar.add(Calendar.DATE, -30);
		long last90day = calendar.getTimeInMillis();
		
		// Only rows whose columns are named below are read. Column 0 is taken as the invoice ID by
		// position, not by name.
		Cursor cursor = ca.database.queryClientAgingInvoices(ca.clientID, tomorrow);
		while (cursor.moveToNext()) {
			String in_id = cursor.getString(0);
			long date0 = cursor.getLong(cursor.getColumnIndex("data_date0"));
			long date1 = cursor.getLong(cursor.getColumnIndex("data_date1"));
			double total = cursor.getDouble(cursor.getColumnIndex("total_amount"));
			double balance = cursor.getDouble(cursor.getColumnIndex("balance_amount"));
			int num = cursor.getInt(cursor.getColumnIndex("in_number"));
			String number_id = cursor.getString(cursor.getColumnIndex("in_number_id"));
			int hasSent = cursor.getInt(cursor.getColumnIndex("in_hasSent"));
			long remindDate = cursor.getLong(cursor.getColumnIndex("remindDate"));

			// One map per invoice is added to list and to at most one bucket list, so the
			// all-invoices tab and a bucket tab share the same map object.
			Map<String, Object> data = StringAndPrefsUtils.mapOf("invoiceID", in_id, "prefix", prefix);
			data.put("clientName", ca.clientName);
			data.put("invoiceNumber", num);
			data.put("invoiceDate", date0);
			data.put("dueDate", date1);
			data.put("hasSent", hasSent);
			data.put("total", total);
			data.put("balance", balance);
			data.put("remindDate", remindDate);
			list.add(data);

			// The first range that matches wins. For example, with today starting at midnight D, a
			// due date 45 days before D lies in [D-60, D-30) and goes to list4. A due date at D-30
			// exactly goes to list3. A due date at or after tomorrow matches no branch and appears
			// only in the all list.
			if (date1 >= todayStart && date1 < tomorrow) {
				list2.add(data);
			} else if (date1 >= last30day && date1 < thisDay) {
				list3.add(data);
			} else if (date1 >= last60day && date1 < last30day) {
				list4.add(data);
			} else if (date1 >= last90day && date1 < last60day) {
				list5.add(data);
			} else if (date1 < last90day) {
				list6.add(data);
			}
		}
		cursor.close();
		
		// The lists are cleared and refilled rather than reassigned, so the tab fragments still
		// hold the same list objects.
		// The refill is posted before the caller's message, so it runs first on the same thread.
		ca.dataHandler.post(new Runnable() {
			public final void run() {
				ca.allInvoices.clear();
				// clone() is shallow, so the maps themselves are shared with the local lists. Only
				// the list containers differ.
				ArrayList<Map<String, Object>> array = (ArrayList<Map<String, Object>>) list.clone();
				ca.allInvoices.addAll(array);
				ca.dueToday.clear();
				array = (ArrayList<Map<String, Object>>) list2.clone();
				ca.dueToday.addAll(array);
				ca.due30.clear();
				array = (ArrayList<Map<String, Object>>) list3.clone();
				ca.due30.addAll(array);
				ca.due60.clear();
				array = (ArrayList<Map<String, Object>>) list4.clone();
				ca.due60.addAll(array);
				ca.due90.clear();
				array = (ArrayList<Map<String, Object>>) list5.clone();
				ca.due90.addAll(array);
				ca.dueOver90.clear();
				array = (ArrayList<Map<String, Object>>) list6.clone();
				ca.dueOver90.addAll(array);
			}
		});
	}
}
