/*
 * Shows the expenses of one category within a time range as a list, and opens an expense's detail
 * when a row is tapped. onCreate reads the category, range and grouping from the arguments.
 * onCreateView builds the toolbar, header and adapter, then queues loadExpenses on a single-thread
 * executor. That load fills the shared expenses list off the UI thread, and the task then messages
 * handler, which hands the list to the adapter on the looper the fragment was built on.
 * onActivityResult queues the same load again, and onDestroy shuts the executor down.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentManager;


import com.elnovel.invoice.MyApplication;
import com.elnovel.invoicepro.a.R;

import app.adapter.ExpenseListAdapter;
import app.expense.ExpenseDetailFragment;
import app.invoice.draw.CommonUtils;
import app.list.NoClickFragment;
import app.outline.StringAndPrefsUtils;
import app.util.AppUtils;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class CategoryExpenseFragment extends NoClickFragment {
	public Context context;
	public ListView listView;
	public TextView titleView;
	public String categoryName;
	public String categoryId;
	/**
	 * Built in onCreate from the context stored in onAttach, and read by loadExpenses on the
	 * executor thread.
	 */
	public app.invoice.InvoiceDao dbHelper;
	/**
	 * Range bounds passed to the category expense query; when groupType is not 0 they are also
	 * formatted as month and year into the header.
	 */
	public long startTime, endTime;
	public int groupType = 0;
	public ExpenseListAdapter adapter;
	/**
	 * Filled by loadExpenses on the executor thread and read on the UI thread by handler and the
	 * item click listener; it holds one map per expense row, in cursor order.
	 */
	public ArrayList<Map<String, Object>> expenses;
	public ExecutorService executor;

	@Override
	public final void onAttach(Context context) {
		super.onAttach(context);
		this.context = context;
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Relies on onAttach having run first, since that is where context is stored.
		dbHelper = new app.invoice.InvoiceDao(context);
		executor = Executors.newSingleThreadExecutor();
		expenses = new ArrayList<>();

		// Arguments must be set before the fragment is created; every value below comes from them,
		// with 0 for a missing long or int key.
		Bundle bundle = getArguments();
		categoryName = bundle.getString("cate_name");
		categoryId = bundle.getString("cate_id");
		bundle.getString("title");
		startTime = bundle.getLong("startTime");
		endTime = bundle.getLong("endTime");
		groupType = bundle.getInt("groupType");
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_list, container, false);
		Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentManager fragmentManager = getFragmentManager();
				FragmentTransaction fragmentTransaction = StringAndPrefsUtils.beginTransaction(fragmentManager, fragmentManager);
				fragmentTransaction.remove(CategoryExpenseFragment.this);
				fragmentTransaction.commit();
			}
		});
		TextView actionTitle = view.findViewById(R.id.action_title);
		TextView actionSubTitle = view.findViewById(R.id.action_subtitle);
		CommonUtils.setTextFromResource(context, R.string.expense_by_category, actionTitle);
		actionSubTitle.setText(categoryName);

		titleView = (TextView) view.findViewById(R.id.title_tv);
		listView = (ListView) view.findViewById(R.id.listView);
		listView.setDividerHeight(0);
		titleView.setVisibility(View.VISIBLE);
		// With groupType 0 the header text is cleared; otherwise it reads as the title argument
		// followed by the start and end, each formatted as month and year, in parentheses.
		if (groupType == 0) {
			titleView.setText(null);
		} else {
			titleView.setText(StringAndPrefsUtils.builderOf(getArguments().getString("title"), " (")
					.append(AppUtils.formatMonthYear(startTime)).append(" - ").append(AppUtils.formatMonthYear(endTime)).append(")").toString());
		}

		adapter = new ExpenseListAdapter(context);
		listView.setAdapter(adapter);
		// The load runs off the UI thread; the empty message sent afterwards makes handler refresh
		// the adapter once the list has been replaced.
		executor.execute(new Runnable() {
			@Override
			public void run() {
				loadExpenses(CategoryExpenseFragment.this);
				handler.sendEmptyMessage(0);
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes expenses directly, so the adapter rows have to stay in the
				// same order as this list.
				Map<String, Object> m = expenses.get(position);
				// The tapped row's data_id is the only expense value the detail screen receives,
				// together with the show_back flag.
				String expenseID = CommonUtils.appendMapValue(m, "data_id", new StringBuilder(), "");
				Bundle bundle = new Bundle();
				bundle.putString("data_id", expenseID);
				bundle.putBoolean("show_back", true);
				Fragment fragment = new ExpenseDetailFragment();
				fragment.setArguments(bundle);

				FragmentManager manager = getFragmentManager();
				FragmentTransaction transaction = manager.beginTransaction();
				// The detail is added into detail_frame under the tag detail instead of replacing
				// this fragment, so the list stays underneath it.
				transaction.add(R.id.detail_frame, fragment, "detail");
				transaction.show(fragment);
				transaction.commit();
			}
		});
		return view;
	}

	/**
	 * Created with the looper of the thread that constructs the fragment, so handleMessage runs
	 * there whichever thread sends the message; the message content is ignored.
	 */
	public Handler handler = new Handler(Looper.myLooper()) {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			adapter.setItems(expenses);
			adapter.notifyDataSetChanged();
		}
	};

	/**
	 * Reads one category row for its name and icon, then builds one map per expense of that
	 * category in the range, each carrying the category name and icon next to the expense fields.
	 * If the category query returns no row, every map gets a null cate_name and icon 0. Rows are
	 * collected in a local list and copied into fragment.expenses only at the end, after both
	 * cursors are closed.
	 */
	public static void loadExpenses(CategoryExpenseFragment fragment) {
		ArrayList<Map<String, Object>> items = new ArrayList<>();
		String categoryName = null;
		int cateIcon = 0;
		Cursor cursor = fragment.dbHelper.queryCategory(fragment.categoryId, MyApplication.userId);
		if (cursor.getCount() > 0) {
			categoryName = StringAndPrefsUtils.firstRowString(cursor, "c_name");
			cateIcon = cursor.getInt(cursor.getColumnIndex("c_icon"));
		}
		cursor.close();

		cursor = fragment.dbHelper.queryCategoryExpensesBetween(MyApplication.userId, fragment.categoryId, fragment.startTime, fragment.endTime, MyApplication.companyId);
		while (cursor.moveToNext()) {
			String id = cursor.getString(cursor.getColumnIndex("data_id"));
			String name = cursor.getString(cursor.getColumnIndex("item_name"));
			double e_amount = cursor.getDouble(cursor.getColumnIndex("item_e_amount"));
			double e_tax = cursor.getDouble(cursor.getColumnIndex("item_e_tax"));
			String description = cursor.getString(cursor.getColumnIndex("data_description"));
			long expenseDate = cursor.getLong(cursor.getColumnIndex("data_date0"));
			String attachment = cursor.getString(cursor.getColumnIndex("item_e_attachment"));
			Map<String, Object> mapItem = StringAndPrefsUtils.mapOf("data_id", id, "name", name);
			mapItem.put("cate_name", categoryName);
			mapItem.put("amount", e_amount);
			mapItem.put("cate_icon", cateIcon);
			mapItem.put("tax", e_tax);
			mapItem.put("description", description);
			mapItem.put("date", expenseDate);
			mapItem.put("attachment", attachment);
			items.add(mapItem);
		}
		cursor.close();
		// Clear then addAll keeps the same list object, so the field and anything holding it see
		// the new rows without a reassignment.
		fragment.expenses.clear();
		fragment.expenses.addAll(items);
	}

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.e("report expense list res", new StringBuilder().append(requestCode).append("  ").append(resultCode).toString());
		getActivity();
		// Either RESULT_OK or result code 888 triggers a reload; any other code leaves the list as
		// it is.
		boolean shouldReload = resultCode == Activity.RESULT_OK || resultCode == 888;

		if (shouldReload) {
			executor.execute(new Runnable() {
				@Override
				public void run() {
					loadExpenses(CategoryExpenseFragment.this);
					handler.sendEmptyMessage(0);
				}
			});
		}

	}

	@Override
	public final void onDestroy() {
		super.onDestroy();
		// Tasks already queued still run, but the executor accepts no new ones after this.
		executor.shutdown();
	}
}
