/*
 * Shows invoices as three tabbed lists, all, unpaid and paid, for one of three queries chosen by
 * the dataType argument: 0 a date range, 1 one client in a range, 2 an explicit list of invoice
 * ids. onCreateView reads the arguments, builds the toolbar title, the three InvoiceListFragment
 * pages and the pager, then queues the matching load on a single-thread executor. Each load fills
 * the three shared lists off the UI thread and then messages handler, which hands the lists to the
 * pages on the looper the fragment was built on. onActivityResult and onDismiss queue the same
 * load and refresh again.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;


import com.elnovel.invoice.MyApplication;
import com.elnovel.invoicepro.a.R;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.adapter.TabPagerAdapter;
import app.callback.DismissListener;
import app.invoice.draw.CommonUtils;
import app.list.NoClickFragment;
import app.outline.StringAndPrefsUtils;
import app.util.AppUtils;

import org.json.JSONObject;

public final class SalesReportFragment extends NoClickFragment implements DismissListener {
	/**
	 * Three views of one load: allInvoices holds every row, and each row's map also sits in
	 * exactly one of paidInvoices or unpaidInvoices, split on its balance.
	 */
	public ArrayList<Map<String, Object>> allInvoices;
	public ArrayList<Map<String, Object>> paidInvoices;
	public ArrayList<Map<String, Object>> unpaidInvoices;
	/**
	 * Read only by loadByInvoiceIds; for dataType 2 it is replaced by the invoiceIDs argument
	 * list.
	 */
	public ArrayList<String> invoiceIds;
	/**
	 * Three InvoiceListFragment pages in fixed order: index 0 shows allInvoices, 1 unpaidInvoices
	 * and 2 paidInvoices, a mapping that handler and the tab listener both rely on.
	 */
	public ArrayList fragments;
	public TabLayout tabLayout;
	public ViewPager viewPager;
	public TabPagerAdapter pagerAdapter;

	/**
	 * Orders rows by invoiceDate; only loadByInvoiceIds sorts with it.
	 */
	public DateComparator dateComparator = new DateComparator();
	public long startTime, endTime;
	public String title;
	/**
	 * Picks the load: 0 loadByDateRange, 1 loadByClient, 2 loadByInvoiceIds; any other value loads
	 * nothing but still triggers a refresh with the current lists.
	 */
	public int dataType;
	/**
	 * Set from the arguments only when dataType is 1; loadByClient filters by clientId and writes
	 * clientName into every row.
	 */
	public String clientId, clientName;
	public app.invoice.InvoiceDao dbHelper;
	public ExecutorService executor;
	public Context context;

	@Override
	public final void onAttachFragment(Fragment fragment) {
		super.onAttachFragment(fragment);
	}

	@Override
	public final void onAttach(Context context) {
		super.onAttach(context);
		this.context = context;
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Uses the context stored in onAttach, which runs before onCreate.
		dbHelper = new app.invoice.InvoiceDao(context);
		// Single thread, so loads queued from onCreateView, onActivityResult and onDismiss run
		// one after another, never concurrently.
		executor = Executors.newSingleThreadExecutor();
		allInvoices = new ArrayList<>();
		paidInvoices = new ArrayList<>();
		unpaidInvoices = new ArrayList<>();
		invoiceIds = new ArrayList<>();
	}

	@Override
	public final void onDestroy() {
		super.onDestroy();
		// Loads already queued still run, but later execute calls from onActivityResult or
		// onDismiss are rejected once this has run.
		executor.shutdown();
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_invoice_data, container, false);
		Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentManager fragmentManager = getFragmentManager();
				FragmentTransaction fragmentTransaction = StringAndPrefsUtils.beginTransaction(fragmentManager, fragmentManager);
				fragmentTransaction.remove(SalesReportFragment.this);
				fragmentTransaction.commit();
			}
		});
		// Every title and range below comes from the arguments; dataType, startTime and endTime
		// read as 0 when their keys are missing.
		Bundle bundle = getArguments();
		if (bundle != null) {
			this.dataType = bundle.getInt("dataType");
			startTime = bundle.getLong("startTime");
			endTime = bundle.getLong("endTime");
			// For dataType 0, groupType picks the toolbar wording: 2 year, 0 month, 1 quarter,
			// with the year and quarter titles also carrying the tax_year label; any other
			// groupType leaves title null.
			if (this.dataType == 0) {
				int type = bundle.getInt("groupType");
				switch (type) {
					case 2:
						toolbar.setTitle(new StringBuilder().append(getResources().getString(R.string.sales_by)).append(" ").append(getResources().getString(R.string.year)).toString());
						// The end label formats endTime - 1, one millisecond before the end bound,
						// so it names the last instant inside the range rather than endTime
						// itself.
						title = bundle.getString("title") + " " + getResources().getString(R.string.tax_year) + " (" + AppUtils.formatMediumDateAlt(startTime) + " - " +
								AppUtils.formatMediumDateAlt(endTime - 1) + ")";
						break;
					case 0:
						toolbar.setTitle(new StringBuilder().append(getResources().getString(R.string.sales_by)).append(" ").append(getResources().getString(R.string.month)).toString());
						title = bundle.getString("title") + " (" + AppUtils.formatMediumDateAlt(startTime) + " - " +
								AppUtils.formatMediumDateAlt(endTime - 1) + ")";
						break;
					case 1:
						toolbar.setTitle(new StringBuilder().append(getResources().getString(R.string.sales_by)).append(" ").append(getResources().getString(R.string.quarter)).toString());
						title = bundle.getString("title") + " " + getResources().getString(R.string.tax_year) + " (" + AppUtils.formatMediumDateAlt(startTime) + " - " +
								AppUtils.formatMediumDateAlt(endTime - 1) + ")";
						break;
				}
			} else if (this.dataType == 1) {
				toolbar.setTitle(getResources().getString(R.string.sales_by_client));
				// clientID and clientName are read only for this dataType, and the subtitle is set
				// only when the name is non-empty.
				clientId = bundle.getString("clientID");
				clientName = bundle.getString("clientName");
				title = bundle.getString("title") + "(" + AppUtils.formatMediumDateAlt(startTime) + " - " +
						AppUtils.formatMediumDateAlt(endTime - 1) + ")";
				if (!TextUtils.isEmpty(clientName))
					toolbar.setSubtitle(clientName);
			} else if (this.dataType == 2) {
				toolbar.setTitle(getResources().getString(R.string.sales_by_item));
				bundle.getString("name");
				bundle.getString("unitType");
				// For this dataType the rows come from this list of invoice ids rather than from a
				// range query.
				invoiceIds = bundle.getStringArrayList("invoiceIDs");
				bundle.getString("code");
				title = bundle.getString("title") + "(" + AppUtils.formatMediumDateAlt(startTime) + " - " +
						AppUtils.formatMediumDateAlt(endTime - 1) + ")";
			}

		} else {
			// Without arguments the fragment commits its own removal, yet the code below still
			// builds the pages and queues a dataType 0 load with zero start and end times.
			FragmentManager fragmentManager = getFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.remove(SalesReportFragment.this);
			fragmentTransaction.commit();
		}

		tabLayout = (TabLayout) view.findViewById(R.id.tabLayout);
		viewPager = (ViewPager) view.findViewById(R.id.viewPager);

		fragments = new ArrayList();
		// Each page starts with only showTitle and title in its arguments; its rows arrive later
		// through setData from handler or the tab listener.
		for (int i = 0; i < 3; i++) {
			InvoiceListFragment fragment = new InvoiceListFragment();
			Bundle b = new Bundle();
			b.putBoolean("showTitle", true);
			b.putString("title", title);
			fragment.setArguments(b);
			fragments.add(fragment);

		}

		// The pages are children of this fragment, so they are managed by its child fragment
		// manager.
		pagerAdapter = new TabPagerAdapter(getChildFragmentManager(), context, 1);
		pagerAdapter.setPages(fragments);
		viewPager.setAdapter(pagerAdapter);
		tabLayout.setupWithViewPager(viewPager);

		// Selecting a tab pushes the current shared list into that page again and resets its
		// arguments, so the selected page gets whatever the last load left.
		tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				int pos = tab.getPosition();
				InvoiceListFragment fragment = (InvoiceListFragment) fragments.get(pos);
				Bundle b = new Bundle();
				b.putBoolean("showTitle", true);
				b.putString("title", title);
				if (pos == 0) {
					b.putSerializable("data", allInvoices);
					fragment.setData(allInvoices);
				} else if (pos == 1) {
					b.putSerializable("data", unpaidInvoices);
					fragment.setData(unpaidInvoices);
				} else if (pos == 2) {
					b.putSerializable("data", paidInvoices);
					fragment.setData(paidInvoices);
				}
				fragment.setArguments(b);

			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {
			}

			@Override
			public void onTabReselected(TabLayout.Tab tab) {
			}
		});

		// This dataType dispatch is repeated in onActivityResult and onDismiss. A new dataType
		// has to be added in all three places.
		executor.execute(new Runnable() {
			@Override
			public void run() {
				switch (dataType) {
					case 0:
						loadByDateRange(SalesReportFragment.this);
						break;
					case 1:
						loadByClient(SalesReportFragment.this);
						break;
					case 2:
						loadByInvoiceIds(SalesReportFragment.this);
						break;
				}
				// Sent even when dataType matched no case, so the pages are refreshed with
				// whatever the lists hold.
				handler.sendEmptyMessage(0);
			}
		});

		return view;
	}

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		getActivity();
		// RESULT_OK or result code 883 triggers a reload for the same dataType; any other code
		// changes nothing.
		boolean shouldReload = resultCode == Activity.RESULT_OK || resultCode == 883;

		if (shouldReload) {
			executor.execute(new Runnable() {
				@Override
				public void run() {
					switch (dataType) {
						case 0:
							loadByDateRange(SalesReportFragment.this);
							break;
						case 1:
							loadByClient(SalesReportFragment.this);
							break;
						case 2:
							loadByInvoiceIds(SalesReportFragment.this);
							break;
					}

					handler.sendEmptyMessage(0);
				}
			});
		}

	}

	/**
	 * Created with the looper of the thread that constructs the fragment, so the page updates run
	 * there although the loads send from the executor thread. It walks the pages in index order
	 * and gives each its list; the new argument bundle holds only data, without the showTitle and
	 * title keys set in onCreateView.
	 */
	public Handler handler = new Handler(Looper.myLooper()) {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			for (int i = 0; i < fragments.size(); i++) {
				InvoiceListFragment fragment = (InvoiceListFragment) fragments.get(i);
				Bundle b = new Bundle();
				if (i == 0) {
					b.putSerializable("data", allInvoices);
					fragment.setData(allInvoices);
				} else if (i == 1) {
					b.putSerializable("data", unpaidInvoices);
					fragment.setData(unpaidInvoices);
				} else if (i == 2) {
					b.putSerializable("data", paidInvoices);
					fragment.setData(paidInvoices);
				}
				fragment.setArguments(b);
			}
		}
	};

	/**
	 * DismissListener callback; queues the same reload as onActivityResult, with no condition.
	 */
	@Override
	public final void onDismiss() {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				switch (dataType) {
					case 0:
						loadByDateRange(SalesReportFragment.this);
						break;
					case 1:
						loadByClient(SalesReportFragment.this);
						break;
					case 2:
						loadByInvoiceIds(SalesReportFragment.this);
						break;
				}

				handler.sendEmptyMessage(0);
			}
		});
	}

	/**
	 * Loads all invoices of the current user and company dated between startTime and endTime. The
	 * invoice prefix comes from the in_prefix key of the numbering JSON; missing info, unparsable
	 * JSON or a missing key leave it as the empty string, and the same prefix goes into every row.
	 */
	public static void loadByDateRange(SalesReportFragment fragment) {
		ArrayList<Map<String, Object>> allInvoice = new ArrayList<>();
		ArrayList<Map<String, Object>> paidInvoice = new ArrayList<>();
		ArrayList<Map<String, Object>> unpaidInvoice = new ArrayList<>();
		String tmp = fragment.dbHelper.getNumberingInfo(MyApplication.userId);
		String prefix = "";
		if (!TextUtils.isEmpty(tmp)) {
			try {
				JSONObject json = new JSONObject(tmp);
				prefix = json.optString("in_prefix");

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		Log.e("time s", new StringBuilder().append(new Date(fragment.startTime)).append("  ").append(new Date(fragment.endTime)).toString());
		Cursor cursor = fragment.dbHelper.queryInvoicesBetween(MyApplication.userId, fragment.startTime, fragment.endTime, MyApplication.companyId);
		while (cursor.moveToNext()) {
			// The id is read from column 0 rather than by name, so the query has to return the
			// invoice id first.
			String id = cursor.getString(0);
			long invoiceDate = cursor.getLong(cursor.getColumnIndex("data_date0"));
			long dueDate = cursor.getLong(cursor.getColumnIndex("data_date1"));
			double totalAmount = cursor.getDouble(cursor.getColumnIndex("total_amount"));
			double unpaidAmount = cursor.getDouble(cursor.getColumnIndex("balance_amount"));
			int invoiceNumber = cursor.getInt(cursor.getColumnIndex("in_number"));
			int hasSent = cursor.getInt(cursor.getColumnIndex("in_hasSent"));
			String cName = cursor.getString(cursor.getColumnIndex("client_name"));
			long remindDate = cursor.getLong(cursor.getColumnIndex("remindDate"));

			// One map object is shared by allInvoice and by the paid or unpaid list, so each row
			// exists once in memory.
			Map<String, Object> m = StringAndPrefsUtils.mapOf("invoiceID", id, "prefix", prefix);
			m.put("clientName", cName);
			m.put("invoiceNumber", invoiceNumber);
			m.put("invoiceDate", invoiceDate);
			m.put("dueDate", dueDate);
			m.put("hasSent", hasSent);
			m.put("total", totalAmount);
			m.put("balance", unpaidAmount);
			m.put("remindDate", remindDate);

			// Example: a balance of 0 or -5 goes to paid and a balance of 0.01 goes to unpaid;
			// every row is added to allInvoice first.
			allInvoice.add(m);
			// a non-positive balance means the invoice is fully paid
			if (unpaidAmount <= 0) {
				paidInvoice.add(m);
			} else {
				unpaidInvoice.add(m);
			}
		}
		cursor.close();
		// The fields are refilled only after the cursor is closed; clear plus addAll keeps the
		// same list objects, and clone copies only the list, so the maps themselves are shared.
		fragment.allInvoices.clear();
		fragment.allInvoices.addAll((ArrayList<Map<String, Object>>) allInvoice.clone());
		fragment.paidInvoices.clear();
		fragment.paidInvoices.addAll((ArrayList<Map<String, Object>>) paidInvoice.clone());
		fragment.unpaidInvoices.clear();
		fragment.unpaidInvoices.addAll((ArrayList<Map<String, Object>>) unpaidInvoice.clone());

		Log.e("get data??>>>", new StringBuilder().append(fragment.allInvoices.size()).append("  ").toString());
	}

	/**
	 * Builds rows the same way as loadByDateRange, but the query filters by clientId and range,
	 * and clientName comes from the fragment instead of the cursor. Rows keep the cursor's order;
	 * no sort is applied.
	 */
	public static void loadByClient(SalesReportFragment fragment) {
		ArrayList<Map<String, Object>> allInvoice = new ArrayList<>();
		ArrayList<Map<String, Object>> paidInvoice = new ArrayList<>();
		ArrayList<Map<String, Object>> unpaidInvoice = new ArrayList<>();

		String tmp = fragment.dbHelper.getNumberingInfo(MyApplication.userId);
		String prefix = "";
		if (!TextUtils.isEmpty(tmp)) {
			try {
				JSONObject json = new JSONObject(tmp);
				prefix = json.optString("in_prefix");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		Cursor cursor = fragment.dbHelper.queryClientInvoicesBetween(fragment.clientId, fragment.startTime, fragment.endTime);
		while (cursor.moveToNext()) {
			String id = cursor.getString(cursor.getColumnIndex("data_id"));
			long invoiceDate = cursor.getLong(cursor.getColumnIndex("data_date0"));
			long dueDate = cursor.getLong(cursor.getColumnIndex("data_date1"));
			double totalAmount = cursor.getDouble(cursor.getColumnIndex("total_amount"));
			double unpaidAmount = cursor.getDouble(cursor.getColumnIndex("balance_amount"));
			int invoiceNumber = cursor.getInt(cursor.getColumnIndex("in_number"));
			int hasSent = cursor.getInt(cursor.getColumnIndex("in_hasSent"));
			long remindDate = cursor.getLong(cursor.getColumnIndex("remindDate"));

			Map<String, Object> m = StringAndPrefsUtils.mapOf("invoiceID", id, "prefix", prefix);
			m.put("clientName", fragment.clientName);
			m.put("invoiceNumber", invoiceNumber);
			m.put("invoiceDate", invoiceDate);
			m.put("dueDate", dueDate);
			m.put("hasSent", hasSent);
			m.put("total", totalAmount);
			m.put("balance", unpaidAmount);
			m.put("remindDate", remindDate);

			allInvoice.add(m);
			if (unpaidAmount <= 0) {
				paidInvoice.add(m);
			} else {
				unpaidInvoice.add(m);
			}
		}
		cursor.close();
		fragment.allInvoices.clear();
		fragment.allInvoices.addAll((ArrayList<Map<String, Object>>) allInvoice.clone());
		fragment.paidInvoices.clear();
		fragment.paidInvoices.addAll((ArrayList<Map<String, Object>>) paidInvoice.clone());
		fragment.unpaidInvoices.clear();
		fragment.unpaidInvoices.addAll((ArrayList<Map<String, Object>>) unpaidInvoice.clone());
	}

	/**
	 * Looks up each id from invoiceIds on its own within the current company, then sorts by
	 * invoiceDate to get a date order across the separate lookups. An id with no matching row is
	 * skipped, and if several rows match, only the first is used.
	 */
	public static void loadByInvoiceIds(SalesReportFragment fragment) {
		ArrayList<Map<String, Object>> allInvoice = new ArrayList<>();
		ArrayList<Map<String, Object>> paidInvoice = new ArrayList<>();
		ArrayList<Map<String, Object>> unpaidInvoice = new ArrayList<>();

		String tmp = fragment.dbHelper.getNumberingInfo(MyApplication.userId);
		String prefix = "";
		if (!TextUtils.isEmpty(tmp)) {
			try {
				JSONObject json = new JSONObject(tmp);
				prefix = json.optString("in_prefix");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		for (String id : fragment.invoiceIds) {
			Cursor cursor = fragment.dbHelper.queryInvoiceOfCompany(id, MyApplication.companyId);
			// The loop body runs at most once because of the break at its end, so it acts as a
			// check that the cursor has a row.
			while (cursor.getCount() > 0) {
				cursor.moveToFirst();
				long invoiceDate = cursor.getLong(cursor.getColumnIndex("data_date0"));
				long dueDate = cursor.getLong(cursor.getColumnIndex("data_date1"));
				double totalAmount = cursor.getDouble(cursor.getColumnIndex("total_amount"));
				double unpaidAmount = cursor.getDouble(cursor.getColumnIndex("balance_amount"));
				int invoiceNumber = cursor.getInt(cursor.getColumnIndex("in_number"));
				int hasSent = cursor.getInt(cursor.getColumnIndex("in_hasSent"));
				String clientName = cursor.getString(cursor.getColumnIndex("client_name"));
				long remindDate = cursor.getLong(cursor.getColumnIndex("remindDate"));

				// The map's invoiceID is the requested id, not a value read from the cursor.
				Map<String, Object> m = StringAndPrefsUtils.mapOf("invoiceID", id, "prefix", prefix);
				m.put("clientName", clientName);
				m.put("invoiceNumber", invoiceNumber);
				m.put("invoiceDate", invoiceDate);
				m.put("dueDate", dueDate);
				m.put("hasSent", hasSent);
				m.put("total", totalAmount);
				m.put("balance", unpaidAmount);
				m.put("remindDate", remindDate);
				allInvoice.add(m);
				if (unpaidAmount <= 0) {
					paidInvoice.add(m);
				} else {
					unpaidInvoice.add(m);
				}
				break;
			}
			cursor.close();
		}
		// Each list is sorted separately, ascending by invoiceDate, so paid and unpaid follow the
		// same relative order as allInvoice.
		Collections.sort(allInvoice, fragment.dateComparator);
		Collections.sort(paidInvoice, fragment.dateComparator);
		Collections.sort(unpaidInvoice, fragment.dateComparator);

		fragment.allInvoices.clear();
		fragment.allInvoices.addAll((ArrayList<Map<String, Object>>) allInvoice.clone());
		fragment.paidInvoices.clear();
		fragment.paidInvoices.addAll((ArrayList<Map<String, Object>>) paidInvoice.clone());
		fragment.unpaidInvoices.clear();
		fragment.unpaidInvoices.addAll((ArrayList<Map<String, Object>>) unpaidInvoice.clone());
	}

	/**
	 * Ascending order of the invoiceDate value read from each map through
	 * CommonUtils.parseMapLong; equal dates compare as 0, and since Collections.sort is stable,
	 * such rows keep their lookup order.
	 */
	public static final class DateComparator implements Comparator {
		@Override
		public final int compare(Object object, Object object2) {
			Map<String, Object> item1 = (Map<String, Object>) object;
			Map<String, Object> item2 = (Map<String, Object>) object2;
			long date1 = CommonUtils.parseMapLong(item1, "invoiceDate", new StringBuilder(), "");
			long date2 = CommonUtils.parseMapLong(item2, "invoiceDate", new StringBuilder(), "");
			// Comparing instead of subtracting avoids overflow: casting date1 - date2 of two longs to
			// int could flip the sign for dates far apart.
			if (date1 < date2) {
				return -1;
			} else if (date1 > date2) {
				return 1;
			}
			return 0;
		}
	}

}
