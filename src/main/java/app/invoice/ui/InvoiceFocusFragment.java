/*
 * Builds a dashboard of the signed-in user's invoices for the current company. It shows counts and
 * balance totals for overdue, unpaid and unsent invoices, up to ten recently edited invoices, and
 * a banner that tracks four setup steps. loadData runs on a one-thread executor: it reads the
 * local database, writes the counts and totals straight into fragment fields, and posts the new
 * list to UpdateHandler, after which each caller sends an empty message so UpdateHandler repaints
 * the views. Screens opened from here come back through onActivityResult with request codes 800,
 * 801 and 900 to 902, which either reload the data or mark a setup step done. On tablets, detail
 * and list views go through host callbacks instead of new activities.
 */
package app.invoice.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import app.invoice.InvoiceDao;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.aws.DynamoDB.table.InvoiceTable;
import com.elnovel.invoice.ui.invoice.AddInvoiceActivity;
import com.elnovel.invoice.ui.invoice.InvoiceDetailActivity;
import com.elnovel.invoice.ui.invoice.InvoiceListActivity;
import com.elnovel.invoice.ui.settings.CompanyInfoActivity;
import com.elnovel.invoice.ui.settings.InvoiceStyleActivity;
import com.elnovel.invoice.ui.settings.PaymentInsSetUpActivity;
import com.elnovel.invoice.ui_tab.invoice.AddInvoiceActivityTab;
import com.elnovel.invoice.ui_tab.settings.CompanyInfoActivityTab;
import com.elnovel.invoice.ui_tab.settings.InvoiceStyleActivityTab;
import com.elnovel.invoice.ui_tab.settings.PaymentInsSetUpActivityTab;
import com.elnovel.invoice.view.MyListView;
import com.elnovel.invoicepro.a.R;

import app.adapter.InvoiceDueListAdapter;
import app.callback.ActivityCallback;
import app.callback.ProgressListener;
import app.callback.ResultCallback;
import cloud.CloudSync;
import app.invoice.draw.CommonUtils;
import app.invoice.SyncHelper;
import model.CompanyInfo;
import app.model.InvoiceListItem;
import model.InvoiceRecord;
import model.PaymentRecord;
import app.util.AppUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * 汇总
 */
public final class InvoiceFocusFragment extends Fragment implements View.OnClickListener
{
	public static final int ZERO_ID;
	/**
	 * Both tablet callbacks are assigned only on tablets and only when the host activity
	 * implements the interface; otherwise they stay null.
	 */
	public ProgressListener tabNavigator;
	public ResultCallback tabCallback;
	/**
	 * A single worker thread, so loads, payment uploads and sync tasks run one at a time in the
	 * order they were submitted; null after onDestroy.
	 */
	public ExecutorService executor;
	/**
	 * Id of the invoice last opened in the tablet detail pane; a payment refreshes that pane only
	 * when it matches this id.
	 */
	public String focusedInvoiceId;
	public Context context;
	public Typeface typeface;
	public SharedPreferences prefs;
	/**
	 * Counts and totals are written by loadData on the worker thread and read by UpdateHandler
	 * when it repaints.
	 */
	public int overdueCount;
	public int unpaidCount;
	public int unsentCount;
	/**
	 * Replaced on the handler's thread by the runnable that loadData posts. The click listeners
	 * index it by list position, so it must stay in the same order as the adapter.
	 */
	public ArrayList<InvoiceListItem> invoices;
	public InvoiceDao dbHelper;
	public InvoiceRecord invoiceRecord;
	public ActivityCallback activityCallback;
	/**
	 * Built in the constructor, so it is tied to the looper of the thread that creates the
	 * fragment.
	 */
	public UpdateHandler updateHandler;

	public TextView overdueSumView;
	public TextView unpaidSumView;
	public TextView unsentSumView;
	
	public TextView overdueCountView;
	public TextView unpaidCountView;
	public TextView unsentCountView;

	public LinearLayout allSetLayout;
	public LinearLayout notSetLayout;
	public TextView setCompanyView;
	public TextView setPdfStyleView;
	public TextView setPaymentView;
	public TextView setInvoiceView;

	public RelativeLayout noDataLayout;
	public LinearLayout dataListLayout;

	public ImageView closeSetImage;

	public RelativeLayout overdueLayout;
	public RelativeLayout unpaidLayout;
	public RelativeLayout unsentLayout;

	public MyListView listView;
	public InvoiceDueListAdapter adapter;
	
	/**
	 * Rounded to two decimals by loadData; also handed to the invoice list screen as its total
	 * balance.
	 */
	public double overdueTotal = 0;
	public double unpaidTotal = 0;
	public double unsentTotal = 0;

	static {
		ZERO_ID = 0;
	}

	public InvoiceFocusFragment() {
		updateHandler = new UpdateHandler(this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// 801 comes back from the detail and list screens, 800 from the first-invoice setup, and
		// 900 to 902 from the company, PDF style and payment setup screens.
		switch (requestCode) {
			case 801:
				// Reload on the worker thread; the empty message then repaints from the fields
				// loadData just filled.
				executor.execute(new Runnable() {
					@Override
					public void run() {
						loadData(InvoiceFocusFragment.this);
						updateHandler.sendEmptyMessage(-1);
					}
				});
				break;
			case 800:
				getActivity();
				// Only a confirmed first invoice shows the sign-up prompt and reloads.
				if (resultCode == Activity.RESULT_OK){
					AppUtils.showSignUpDialogIfDue(context);
					executor.execute(new Runnable() {
						@Override
						public void run() {
							loadData(InvoiceFocusFragment.this);
							updateHandler.sendEmptyMessage(-1);
						}
					});
					updateSetupState();
				}
				break;
			case 900:
				if (activityCallback != null){
					activityCallback.refreshCompanies();
				}
				// The step is marked done whatever the result code, and the banner is recomputed
				// from the updated flag.
				prefs.edit().putBoolean("set_companyInfo",true).commit();

				updateSetupState();
				break;
			case 901:
				prefs.edit().putBoolean("set_pdf_style",true).commit();
				updateSetupState();

				break;
			case 902:
				prefs.edit().putBoolean("set_payment",true).commit();

				updateSetupState();
				
				break;
		}
	}
	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		this.context = context;

		if (MyApplication.isTablet){
			try {
				// A failed cast is only printed and the field keeps its null value.
				this.tabCallback = (ResultCallback) context;
			}catch (Exception e){
				e.printStackTrace();
			}

			try {
				this.tabNavigator = (ProgressListener) context;
			}catch (Exception e){
				e.printStackTrace();
			}
		}

		try {
			this.activityCallback = (ActivityCallback) context;
		}catch (Exception e){
			e.printStackTrace();
		}

	}
	@Override
	public void onCreate(Bundle instance)
	{
		super.onCreate(instance);
		// context was stored in onAttach, which runs before onCreate, so it is available here.
		this.dbHelper = new InvoiceDao(context);
		this.invoices = new ArrayList<>();
		this.typeface = Typeface.createFromAsset(context.getAssets(), "fonts/ROBOTO_MEDIUM.TTF");
		// One thread keeps the queued work strictly ordered; see the payment flow below.
		this.executor = Executors.newFixedThreadPool(1);
		this.prefs = AppUtils.getAppPreferences(context);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle instance)
	{
		View v = inflater.inflate(R.layout.fragment_invoice_focus, group, false);
		overdueLayout = (RelativeLayout) v.findViewById(R.id.overdue_rl);
		unpaidLayout = (RelativeLayout) v.findViewById(R.id.unpaid_rl);
		unsentLayout = (RelativeLayout) v.findViewById(R.id.unsent_rl);
		
		overdueSumView = (TextView) v.findViewById(R.id.overdue_sum_tv);
		unpaidSumView = (TextView) v.findViewById(R.id.unpaid_sum_tv);
		unsentSumView = (TextView) v.findViewById(R.id.unsent_sum_tv);

		overdueCountView = (TextView) v.findViewById(R.id.overdue_count_tv);
		unpaidCountView = (TextView) v.findViewById(R.id.unpaid_count_tv);
		unsentCountView = (TextView) v.findViewById(R.id.unsent_count_tv);

		allSetLayout = (LinearLayout) v.findViewById(R.id.all_set_ll);
		notSetLayout = (LinearLayout) v.findViewById(R.id.not_set_ll);
		setCompanyView = (TextView)v.findViewById(R.id.set_company_tv);
		setPdfStyleView = (TextView)v.findViewById(R.id.set_pdf_style_tv);
		setPaymentView = (TextView)v.findViewById(R.id.set_payment_tv);
		setInvoiceView = (TextView)v.findViewById(R.id.set_invoice_tv);
		
		closeSetImage = (ImageView) v.findViewById(R.id.close_set_iv);

		ScrollView scrollView = (ScrollView) v.findViewById(R.id.scrollView);

		noDataLayout = (RelativeLayout) v.findViewById(R.id.no_data_rl);
		dataListLayout = (LinearLayout) v.findViewById(R.id.data_list_ll);

		overdueSumView.setTypeface(typeface);
		unpaidSumView.setTypeface(typeface);
		unsentSumView.setTypeface(typeface);

		// Needs only the banner views bound above, so it can run before the list is set up.
		updateSetupState();

		listView = (MyListView) v.findViewById(R.id.listView);
		listView.setDividerHeight(0);
		adapter = new InvoiceDueListAdapter(context);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, final View view,
									final int position, long id) {
				// position indexes invoices directly, which relies on the adapter holding the same
				// order.
				InvoiceListItem item = invoices.get(position);
				String invoiceId = item.dataId;
				if (MyApplication.isTablet) {
					focusedInvoiceId = invoiceId;
					if (tabCallback != null){
						Bundle bundle = new Bundle();
						bundle.putString("data_id", focusedInvoiceId);
						tabCallback.showDetail(0, bundle);
					}
					// Moves the opened invoice to the top of the list and repopulates the adapter
					// so the focused invoice leads.
					invoices.remove(item);
					invoices.add(0, item);
					adapter.replaceItems(invoices);
					adapter.notifyDataSetChanged();

				}else{
					Log.e("invoice click", invoiceId + "  ");
					Intent intent = new Intent();
					intent.setClass(context, InvoiceDetailActivity.class);
					intent.putExtra("data_id", invoiceId);
					// Request code 801 makes onActivityResult reload the dashboard when the detail
					// screen closes.
					startActivityForResult(intent, 801);
				}
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
										   final int position, long id) {
				final InvoiceListItem item = invoices.get(position);
				double status = item.balanceAmount;
				View dialogView = LayoutInflater.from(context).inflate(R.layout.invoice_item_paid_dialog, null);
				androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
				builder.setView(dialogView);
				final Dialog dialog = builder.create();
				dialog.show();
				TextView paidView = (TextView) dialogView.findViewById(R.id.paid_tv);
				TextView deleteView = (TextView)dialogView.findViewById(R.id.delete_tv);
				// A zero or negative balance means nothing is owed, so only the delete option is
				// offered.
				if (status <= 0){
					paidView.setVisibility(View.GONE);
				}else{
					paidView.setVisibility(View.VISIBLE);
				}
				paidView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String invoiceId = item.dataId;
						final double balance = item.balanceAmount;
						long currentTime = AppUtils.getNetworkTime();
						String uuid = UUID.randomUUID().toString();
						// Records one payment equal to the whole outstanding balance, so a balance
						// of 250.00 produces a payment of 250.00, stamped with network time.
						PaymentRecord paymentRecord = new PaymentRecord();
						paymentRecord.date = currentTime;
						paymentRecord.fatherId = invoiceId;
						paymentRecord.amount = balance;
						paymentRecord.createAt = currentTime;
						paymentRecord.editAt = currentTime;
						paymentRecord.deleteAt = 0;
						dbHelper.insertPayment(MyApplication.userId, uuid, paymentRecord,0);

						// The upload runs on the executor. An upload or serialization failure is
						// only logged. The local steps that follow still run.
						executor.execute(() -> {
							try {
								String content = SyncHelper.paymentToJson(paymentRecord);
								InvoiceTable invoiceTable = new InvoiceTable();
								invoiceTable.setDataID(uuid);
								invoiceTable.setDataType("6");
								invoiceTable.setContentInfo(content);
								String syncAt = AppUtils.formatIsoDateGmt(currentTime);
								invoiceTable.setSyncAt(syncAt);
								invoiceTable.setUserID(MyApplication.userId);
								CloudSync.saveTable(invoiceTable);

								// Reached only if saveTable did not throw, so a failed upload
								// leaves the payment unmarked.
								dbHelper.markPaymentSynced(uuid,currentTime);

							} catch (Exception e) {
								e.printStackTrace();
							}
						});
						
						
						// Local steps run right after the upload is queued, without waiting for
						// it.
						dbHelper.setInvoicePaid(invoiceId, currentTime);
						
						String uuid2 = UUID.randomUUID().toString();
						// History entry of type 3 carries the paid amount and shares the payment's
						// timestamp.
						InvoiceRecord invoiceRecord = new InvoiceRecord();
						invoiceRecord.createAt = currentTime;
						invoiceRecord.type = 3;
						invoiceRecord.id = uuid2;
						invoiceRecord.fatherId = invoiceId;
						invoiceRecord.payAmount = balance;
						invoiceRecord.syncAt = currentTime;

						dbHelper.insertHistory(invoiceRecord, MyApplication.userId,0);
						
						// Queued behind the payment upload on the same single thread, so it starts
						// only after that upload finishes or fails.
						executor.execute(new DeleteInvoiceSyncTask(InvoiceFocusFragment.this, invoiceId, currentTime, invoiceRecord, uuid2));

						dialog.dismiss();
					
						// The tablet detail pane is refreshed only when it is showing the invoice
						// just paid.
						if (MyApplication.isTablet && item.dataId.equals(focusedInvoiceId) ) {
							if (tabCallback != null)
								tabCallback.refreshDetail();

						}

					}
				});
				deleteView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
						builder.setMessage(R.string.delete_invoice_msg);
						builder.setNegativeButton(R.string.cancel, null);
						// Deletion is deferred to the confirmation's positive button; the listener
						// gets the list position, not the item.
						builder.setPositiveButton(R.string.delete, new DeleteInvoiceClickListener(InvoiceFocusFragment.this, position));
						builder.create().show();
						dialog.dismiss();
					}
				});
				return true;
			}
		});

		overdueLayout.setOnClickListener(this);
		unpaidLayout.setOnClickListener(this);
		unsentLayout.setOnClickListener(this);
		closeSetImage.setOnClickListener(this);
		
		setCompanyView.setOnClickListener(this);
		setPdfStyleView.setOnClickListener(this);
		setPaymentView.setOnClickListener(this);
		setInvoiceView.setOnClickListener(this);

		// Initial load; it repaints once the worker thread finishes the queries.
		executor.execute(new Runnable() {
			@Override
			public void run() {
				loadData(InvoiceFocusFragment.this);
				updateHandler.sendEmptyMessage(-1);
			}
		});
		return v;

	}

	/**
	 * Decides banner visibility from the close_set preference and MyApplication.setupState, where
	 * 0 means in progress, 2 means dismissed and any other value means complete.
	 */
	public final void updateSetupState(){
		boolean closeSet = prefs.getBoolean("close_set", false);
		if (closeSet) {
			allSetLayout.setVisibility(View.GONE);
			notSetLayout.setVisibility(View.GONE);
		}else {
			// With three of the four flags true, for example, the done ones turn gray with a check
			// mark, the not-set banner shows, and the state stays 0 with no database write.
			if (MyApplication.setupState == 0){
				boolean setupCompanyInfo = prefs.getBoolean("set_companyInfo", false);
				boolean setupPdfStyle = prefs.getBoolean("set_pdf_style", false);
				boolean setupPayment = prefs.getBoolean("set_payment", false);
				boolean setupInvoice = prefs.getBoolean("set_invoice", false);

				boolean setupAll = true;
				Drawable done = context.getResources().getDrawable(R.mipmap.nav_done);
				done.setBounds(0, 0, done.getIntrinsicWidth(), done.getIntrinsicHeight());
				if (setupCompanyInfo){
					CommonUtils.setTextColorFromResource(context, R.color.title_gray, setCompanyView);
					setCompanyView.setCompoundDrawables(done, null, null, null);
				}else{
					setupAll = false;
				}

				if (setupPdfStyle){
					CommonUtils.setTextColorFromResource(context, R.color.title_gray, setPdfStyleView);
					setPdfStyleView.setCompoundDrawables(done, null, null, null);
				}else{
					setupAll = false;
				}

				if (setupPayment){
					CommonUtils.setTextColorFromResource(context, R.color.title_gray, setPaymentView);
					setPaymentView.setCompoundDrawables(done, null, null, null);
				}else{
					setupAll = false;
				}

				if (setupInvoice){
					CommonUtils.setTextColorFromResource(context, R.color.title_gray, setInvoiceView);
					setInvoiceView.setCompoundDrawables(done, null, null, null);
				}else{
					setupAll = false;
				}

				int setupState = 0;
				if (setupAll){
					allSetLayout.setVisibility(View.VISIBLE);
					notSetLayout.setVisibility(View.GONE);
					setupState = 1;
				}else
				{
					allSetLayout.setVisibility(View.GONE);
					notSetLayout.setVisibility(View.VISIBLE);
				}

				// The state is persisted only when it changes, so repeated calls do not write to
				// the database.
				if (MyApplication.setupState != setupState){
					long setupTime = System.currentTimeMillis();
					MyApplication.setupState = setupState;
					dbHelper.saveSetupState(setupState, MyApplication.userId,setupTime);
				}
			}else if (MyApplication.setupState == 2){
				allSetLayout.setVisibility(View.GONE);
				notSetLayout.setVisibility(View.GONE);
			}else{
				allSetLayout.setVisibility(View.VISIBLE);
				notSetLayout.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onClick(View v) {
		Intent intent = null;
		switch (v.getId()){
			// Each setup entry uses the request code that onActivityResult checks to mark that
			// step done.
			case R.id.set_company_tv:
				CompanyInfo companyInfo = dbHelper.getMainCompany(MyApplication.userId);
				String companyId =null;
				if (companyInfo!= null)
					companyId = companyInfo.companyId;
				intent = new Intent();
				intent.putExtra("isEdit", true);
				intent.putExtra("company_id", companyId);
				if (MyApplication.isTablet){
					intent.setClass(context, CompanyInfoActivityTab.class);
				}else{
					intent.setClass(context, CompanyInfoActivity.class);
				}
				startActivityForResult(intent,900);
				break;
			case R.id.set_invoice_tv:
				intent = new Intent();
				if (MyApplication.isTablet)
					intent.setClass(context, AddInvoiceActivityTab.class);
				else
					intent.setClass(context, AddInvoiceActivity.class);

				intent.putExtra("first_set_in", true);
				startActivityForResult(intent, 800);
				break;
			case R.id.set_payment_tv:
				if (MyApplication.isTablet){
					intent = new Intent(context,PaymentInsSetUpActivityTab.class);
				}else{
					intent = new Intent(context,PaymentInsSetUpActivity.class);
				}
				startActivityForResult(intent,902);
				break;
			case R.id.set_pdf_style_tv:
				intent = new Intent();
				if (MyApplication.isTablet){
					intent.setClass(context, InvoiceStyleActivityTab.class);
				}else{
					intent.setClass(context, InvoiceStyleActivity.class);
				}
				startActivityForResult(intent,901);

				break;
			// Dismissing the banner is stored both in preferences and as setup state 2, so both
			// checks in updateSetupState hide it.
			case R.id.close_set_iv:
				allSetLayout.setVisibility(View.GONE);
				app.outline.StringAndPrefsUtils.commitBoolean(prefs, "close_set", true);
				MyApplication.setupState = 2;
				long setupTime = System.currentTimeMillis();
				dbHelper.saveSetupState(2, MyApplication.userId,setupTime);
				break;
			// Tiles pass status 0, 1 or 2 for overdue, unpaid or unsent together with the matching
			// rounded total.
			case R.id.overdue_rl:
				if (MyApplication.isTablet){
					tabNavigator.showInvoiceList(0,overdueTotal);
				}else{
					intent = new Intent();
					intent.putExtra("total_balance", overdueTotal);
					intent.putExtra("status", 0);
					intent.setClass(context, InvoiceListActivity.class);
					startActivityForResult(intent, 801);
				}
				break;
			case R.id.unpaid_rl:
				if (MyApplication.isTablet){
					tabNavigator.showInvoiceList(1,unpaidTotal);
				}else{
					intent = new Intent();
					intent.putExtra("total_balance", unpaidTotal);
					intent.putExtra("status", 1);
					intent.setClass(context, InvoiceListActivity.class);
					startActivityForResult(intent, 801);
				}

				break;
			case R.id.unsent_rl:
				if (MyApplication.isTablet){
					tabNavigator.showInvoiceList(2,unsentTotal);
				}else{
					intent = new Intent();
					intent.putExtra("total_balance", unsentTotal);
					intent.putExtra("status", 2);
					intent.setClass(context, InvoiceListActivity.class);
					startActivityForResult(intent, 801);
				}
				break;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (executor != null) {
			// shutdown lets already queued tasks finish but rejects new ones; the null then turns
			// refresh into a no-op.
			executor.shutdown();
			executor = null;
		}
	}

	public final void refresh() {
		if (executor == null)
			return;
		executor.execute(new Runnable() {
			@Override
			public void run() {
				loadData(InvoiceFocusFragment.this);
				updateHandler.sendEmptyMessage(-1);
			}
		});
		// Runs at once on the calling thread, without waiting for the queued load.
		updateSetupState();
	}

	/**
	 * Runs off the main thread. It runs six aggregate queries and one list query against the local
	 * database, then posts the list swap to updateHandler before the caller sends its repaint
	 * message, so the new list is in place when UpdateHandler runs.
	 */
	public static void loadData(InvoiceFocusFragment focusFragment) {
		// Cuts the current time back to local midnight, so an invoice due yesterday at 15:00
		// counts as overdue and one due today at 09:00 does not.
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		long currentTime = CommonUtils.setCalendarTime(cal, Calendar.SECOND, 0, Calendar.MILLISECOND, 0);
		Log.e(" get focus data","user: " + MyApplication.userId  + "    company:" + MyApplication.companyId);

		String userId = MyApplication.userId;
		String companyId = MyApplication.companyId;
		boolean noCompany = TextUtils.isEmpty(companyId);
		// user and company ids are bound as query arguments
		String[] args = noCompany
				? new String[]{String.valueOf(userId)}
				: new String[]{String.valueOf(userId), companyId};
		// Without a company id, rows with an empty or null company_id match and args holds only
		// the user id; the number of placeholders must always match args.
		String companyClause = noCompany
				? " and (company_id = '' or company_id is null)"
				: " and company_id = ?";

		// Overdue means a due date (data_date1) before today's midnight and a positive balance,
		// for undeleted invoices of data_type 0.
		Cursor cursor = focusFragment.dbHelper.database.rawQuery(
				"select count(*) from Invoice where data_user_id = ?" + companyClause
						+ " and data_date1 < " + currentTime
						+ " and data_type = 0 and balance_amount > 0 and (data_deleteAt is null or data_deleteAt = 0)", args);
		cursor.moveToFirst();
		int overdueCount = cursor.getInt(0);
		cursor.close();
		focusFragment.overdueCount = overdueCount;

		// Unpaid has no date condition, so it also includes every overdue invoice.
		cursor = focusFragment.dbHelper.database.rawQuery(
				"select count(*) from Invoice where data_user_id = ?" + companyClause
						+ " and balance_amount > 0 and data_type =0 and (data_deleteAt is null or data_deleteAt = 0)", args);
		cursor.moveToFirst();
		int unpaidCount = cursor.getInt(0);
		cursor.close();
		focusFragment.unpaidCount = unpaidCount;

		// Unsent ignores the balance, so fully paid invoices that were never sent still count.
		cursor = focusFragment.dbHelper.database.rawQuery(
				"select count(*) from Invoice where data_user_id = ?" + companyClause
						+ " and in_hasSent = 0 and data_type = 0 and (data_deleteAt is null or data_deleteAt = 0)", args);
		cursor.moveToFirst();
		int unsentCount = cursor.getInt(0);
		cursor.close();
		focusFragment.unsentCount = unsentCount;

		cursor = focusFragment.dbHelper.database.rawQuery(
				"select sum(balance_amount) from Invoice where data_user_id = ?" + companyClause
						+ " and data_date1 < " + currentTime
						+ " and data_type = 0 and balance_amount > 0 and (data_deleteAt is null or data_deleteAt = 0)", args);
		cursor.moveToFirst();
		double overdueTotal = cursor.getDouble(0);
		cursor.close();
		focusFragment.overdueTotal = overdueTotal;

		cursor = focusFragment.dbHelper.database.rawQuery(
				"select sum(balance_amount) from Invoice where data_user_id = ?" + companyClause
						+ " and balance_amount > 0 and data_type = 0 and (data_deleteAt is null or data_deleteAt = 0)", args);
		cursor.moveToFirst();
		double unpaidTotal = cursor.getDouble(0);
		cursor.close();
		focusFragment.unpaidTotal = unpaidTotal;

		cursor = focusFragment.dbHelper.database.rawQuery(
				"select sum(balance_amount) from Invoice where data_user_id = ?" + companyClause
						+ " and in_hasSent = 0 and data_type = 0 and (data_deleteAt is null or data_deleteAt = 0)", args);
		cursor.moveToFirst();
		double unsentTotal = cursor.getDouble(0);
		cursor.close();
        focusFragment.unsentTotal = unsentTotal;

		// Rounds half up to two decimals from the double's exact binary value, so 10.126 becomes
		// 10.13, while a value stored just below a half may round down.
		focusFragment.overdueTotal = new BigDecimal(focusFragment.overdueTotal).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
		focusFragment.unpaidTotal = new BigDecimal(focusFragment.unpaidTotal).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
		focusFragment.unsentTotal = new BigDecimal(focusFragment.unsentTotal).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();

		ArrayList<InvoiceListItem> invoices = new ArrayList<>();
		// The numbering prefix comes from the in_prefix key of the stored JSON; it is null when no
		// settings exist or parsing fails.
		String settings = focusFragment.dbHelper.getNumberingInfo(MyApplication.userId);
		String prefix;
		if (!TextUtils.isEmpty(settings)) {
			try {
				prefix = new JSONObject(settings).optString("in_prefix");
			} catch (Exception e) {
				e.printStackTrace();
				prefix = null;
			}
		} else {
			prefix = null;
		}

		String invoiceCompanyClause = noCompany
				? " and (Invoice.company_id = '' or Invoice.company_id is null)"
				: " and Invoice.company_id = ?";
		// Up to ten undeleted invoices, most recently edited first. The left join keeps invoices
		// without a client, which get a null clientName.
		cursor = focusFragment.dbHelper.database.rawQuery(
				"select Invoice.data_id, Invoice.balance_amount, Invoice.total_amount, Invoice.data_date0, Invoice.data_date1, Invoice.in_number, Invoice.in_hasSent, Client.client_name, Invoice.data_editAt, Invoice.remindDate from Invoice left outer join Client on Invoice.data_client_id = Client.data_id where Invoice.data_user_id = ?"
						+ invoiceCompanyClause
						+ " and Invoice.data_type = 0 and (Invoice.data_deleteAt is null or Invoice.data_deleteAt = 0) order by Invoice.data_editAt desc limit 10", args);
		while (cursor.moveToNext()) {
			String dataId = cursor.getString(0);
			double balanceAmount = cursor.getDouble(1);
			double totalAmount = cursor.getDouble(2);
			long invoiceDate = cursor.getLong(3);
			long dueDate = cursor.getLong(4);
			int invoiceNumber = cursor.getInt(5);
			int hasSent = cursor.getInt(6);
			String clientName = cursor.getString(7);
			long editAt = cursor.getLong(8);
			long remindDate = cursor.getLong(9);
			Log.e("focus data", invoiceNumber + "  - " + new Date(editAt));
			InvoiceListItem item = new InvoiceListItem();
			item.dataId = dataId;
			item.balanceAmount = balanceAmount;
			item.totalAmount = totalAmount;
			item.date = invoiceDate;
			item.dueDate = dueDate;
			item.number = invoiceNumber;
			item.hasSent = hasSent;
			item.clientName = clientName;
			item.itemType = 1;
			item.prefix = prefix;
			item.remindDate = remindDate;
			invoices.add(item);
		}
		cursor.close();

		final InvoiceFocusFragment fragment = focusFragment;
		final ArrayList<InvoiceListItem> loaded = invoices;
		// The list is swapped on the handler's thread, so the click listeners never see it half
		// filled.
		fragment.updateHandler.post(new Runnable() {
			@Override
			public void run() {
				fragment.invoices.clear();
				fragment.invoices.addAll((ArrayList<InvoiceListItem>)loaded.clone());
			}
		});

	}
}
