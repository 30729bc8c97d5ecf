/*
 * Shows a client's invoices as a list grouped under date-label header rows, filtered by the "type"
 * argument: 0 unpaid, 1 overdue as of the start of today, 2 all. The rows are built by
 * loadInvoices, mostly on a single-thread executor created in onCreateView. It reads a database
 * cursor and posts the new rows to the main-thread handler; an empty message sent after that post
 * makes the handler refresh the adapter and the empty-state view. A long press on an invoice
 * offers two choices: marking it paid, which records a full-balance payment and history locally
 * and then remotely, or deleting it through DeleteInvoiceListener. After each change the host
 * activity is asked to refresh its other fragments.
 */
package app.drabeza;

import android.app.Activity;
import android.app.Dialog;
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
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import app.invoice.InvoiceDao;
import androidx.fragment.app.FragmentManager;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.aws.DynamoDB.table.InvoiceTable;
import com.elnovel.invoicepro.a.R;

import app.adapter.InvoiceDueListAdapter;
import app.callback.DataChangeListener;
import app.invoice.SyncHelper;
import app.invoice.actions.InvoiceDetailFragment;
import app.invoice.draw.CommonUtils;
import app.list.NoClickFragment;
import app.model.InvoiceListItem;
import app.outline.StringAndPrefsUtils;
import model.InvoiceRecord;
import model.PaymentRecord;
import cloud.CloudSync;
import app.util.AppUtils;

import java.util.ArrayList;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class DetailListFragment extends NoClickFragment {
   public static final int defaultType;
   public InvoiceDueListAdapter adapter;
   public Context context;
   public DataChangeListener callback;
   public String clientId;
   public String clientName;
   public InvoiceDao db;
   /**
    * Date labels that already got a header row during the current load; cleared at the start of
    * each loadInvoices.
    */
   public ArrayList<String> dates;
   public LinearLayout emptyLayout;
   public ExecutorService executor;
   /**
    * Rows shown by the adapter, with headers (itemType 0) mixed among invoices (itemType 1). List
    * positions from the click listeners index straight into it, and it is replaced only on the
    * handler's thread.
    */
   public ArrayList<InvoiceListItem> items;
   public ListView listView;
   /**
    * Set by DeleteInvoiceListener to the history entry it created, or to null, and read back by it
    * before the background upload.
    */
   public InvoiceRecord pendingRecord;
   public ImageView backButton;
   public TextView titleView;
   /**
    * Selects both the query in loadInvoices and the title. It is read from the arguments and stays
    * 0 when they are absent.
    */
   public int type = 0;

   /**
    * Bound to the looper of the thread that constructs the fragment. The posted item swap and the
    * refresh message both run on it, in the order they were queued.
    */
   public Handler handler = new Handler(Looper.myLooper()) {
      public final void handleMessage(Message message) {
         super.handleMessage(message);
         // The empty-state layout is visible only when the list has no rows at all, headers
         // included.
         if (items.size() > 0) {
            emptyLayout.setVisibility(View.GONE);
         } else {
            emptyLayout.setVisibility(View.VISIBLE);
         }

         adapter.replaceItems(items);
         adapter.notifyDataSetChanged();
      }
   };

   static {
      defaultType = 0;
   }

   /**
    * Static and synchronized on the class, so loads from the executor thread and from click
    * handlers on the main thread never interleave their use of dates. The prefix is read once from
    * the user's numbering JSON and copied into every row. If the settings are empty or the JSON
    * fails to parse, rows carry a null prefix.
    */
   static synchronized void loadInvoices(DetailListFragment fragment, int listType) {
      String settings = fragment.db.getNumberingInfo(MyApplication.userId);
      String prefix = null;
      if (!TextUtils.isEmpty(settings)) {
         try {
            prefix = new JSONObject(settings).optString("in_prefix");
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

      ArrayList rows = new ArrayList();
      fragment.dates.clear();
      Cursor cursor;
      // Any type other than 0, 1 or 2 gives no cursor, so nothing is posted and the items list is
      // left as it was.
      if (listType != 0) {
         if (listType != 1) {
            if (listType != 2) {
               cursor = null;
            } else {
               cursor = fragment.db.queryClientInvoices(fragment.clientId);
            }
         } else {
            // start of today: hour, minute, second and millisecond set to zero
            long todayStart = CommonUtils.setCalendarTime(CommonUtils.createCalendar(11, 0, 12, 0), 13, 0, 14, 0);
            cursor = fragment.db.queryClientOverdueInvoices(fragment.clientId, todayStart);
         }
      } else {
         cursor = fragment.db.queryClientUnpaidInvoices(fragment.clientId);
      }

      if (cursor != null) {
         StringBuilder countText = new StringBuilder();
         countText.append(cursor.getCount());
         countText.append("   ");
         Log.e("get Client data", countText.toString());

         while(cursor.moveToNext()) {
            String dataId = cursor.getString(cursor.getColumnIndex("data_id"));
            long invoiceDate = cursor.getLong(cursor.getColumnIndex("data_date0"));
            long dueDate = cursor.getLong(cursor.getColumnIndex("data_date1"));
            double balanceAmount = cursor.getDouble(cursor.getColumnIndex("balance_amount"));
            double totalAmount = cursor.getDouble(cursor.getColumnIndex("total_amount"));
            int hasSent = cursor.getInt(cursor.getColumnIndex("in_hasSent"));
            int invoiceNumber = cursor.getInt(cursor.getColumnIndex("in_number"));
            cursor.getString(cursor.getColumnIndex("in_number_id"));
            long remindDate = cursor.getLong(cursor.getColumnIndex("remindDate"));
            // For rows whose labels come out as A, A, B, the result is header A, row, row, header
            // B, row. A label that returns after a different one gets no second header, so the
            // grouping depends on the cursor's order.
            String dateLabel = AppUtils.formatMonthYear(invoiceDate);
            // a header row is added the first time each date label appears
            if (!fragment.dates.contains(dateLabel)) {
               fragment.dates.add(dateLabel);
               InvoiceListItem header = new InvoiceListItem();
               header.itemType = 0;
               header.header = dateLabel;
               rows.add(header);
            }

            InvoiceListItem row = new InvoiceListItem();
            row.itemType = 1;
            row.dataId = dataId;
            row.clientName = fragment.clientName;
            row.number = invoiceNumber;
            row.date = invoiceDate;
            row.dueDate = dueDate;
            row.balanceAmount = balanceAmount;
            row.totalAmount = totalAmount;
            row.hasSent = hasSent;
            row.prefix = prefix;
            row.remindDate = remindDate;
            rows.add(row);
         }

         cursor.close();
         final ArrayList newItems = (ArrayList)rows.clone();
         final DetailListFragment target = fragment;
         // The swap is posted rather than done here because this method also runs on the executor
         // thread. Callers send message 0 afterwards, and the queue delivers that message after
         // this runnable.
         target.handler.post(new Runnable() {
            public void run() {
               target.items.clear();
               target.items.addAll(newItems);
            }
         });
      }

   }

   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      // Request 801 triggers a reload and a host refresh only when the started activity reports
      // RESULT_OK; other results leave the list as it is.
      if (requestCode == 801) {
          this.getActivity();
         if (resultCode == Activity.RESULT_OK) {
            this.executor.execute(new Runnable() {
               public final void run() {
                  loadInvoices(DetailListFragment.this, DetailListFragment.this.type);
                  DetailListFragment.this.handler.sendEmptyMessage(0);
               }
            });
            DataChangeListener listener = this.callback;
            if (listener != null) {
               listener.refreshAllFragments();
            }
         }
      }

   }

   public void onAttach(Context attachedContext) {
      super.onAttach(attachedContext);
      this.context = attachedContext;
      // The host activity must implement DataChangeListener; otherwise this cast throws
      // ClassCastException during attach.
      this.callback = (DataChangeListener)attachedContext;
   }

   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.getActivity();
      // Uses the context saved in onAttach, which the fragment lifecycle runs before onCreate.
      this.db = new InvoiceDao(this.context);
      this.items = new ArrayList();
      this.dates = new ArrayList();
      Bundle arguments = this.getArguments();
      if (arguments != null) {
         // Without arguments, type stays 0 and the client id and name stay null, so the queries
         // run with a null client id.
         this.type = arguments.getInt("type");
         this.clientId = arguments.getString("client_id");
         this.clientName = arguments.getString("client_name");
      }

   }

   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View root = inflater.inflate(R.layout.fragment_detail_list, container, false);
      this.titleView = (TextView)root.findViewById(R.id.title_tv);
      this.backButton = (ImageView)root.findViewById(R.id.back_iv);
      ((ImageView)root.findViewById(R.id.no_data_iv)).setImageResource(R.mipmap.no_invoice);
      this.listView = (ListView)root.findViewById(R.id.listView);
      this.emptyLayout = (LinearLayout)root.findViewById(R.id.no_data_ll);
      ((TextView)root.findViewById(R.id.no_data_tv)).setText(this.getResources().getString(R.string.no_data));
      // The titles mirror the query types in loadInvoices. Any other type leaves the title text
      // from the layout.
      switch(this.type) {
      case 0:
         CommonUtils.setTextFromResource(this.context, R.string.outstanding_invoices, this.titleView);
         break;
      case 1:
         CommonUtils.setTextFromResource(this.context, R.string.overdue_invoices, this.titleView);
         break;
      case 2:
         CommonUtils.setTextFromResource(this.context, R.string.all_invoices, this.titleView);
      }

      this.adapter = new InvoiceDueListAdapter(this.context);
      this.listView.setDividerHeight(0);
      this.listView.setAdapter(this.adapter);
      this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
         public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            InvoiceListItem item = items.get(position);
            // Header rows ignore taps. An invoice tap adds InvoiceDetailFragment into detail_frame
            // under the tag "detail" without removing this list.
            if (item.itemType != 0) {
               String dataId = item.dataId;
               Fragment detailFragment = new InvoiceDetailFragment();
               Bundle args = new Bundle();
               args.putString("data_id", dataId);
               args.putBoolean("show_back", true);
               detailFragment.setArguments(args);
               FragmentManager fragmentManager = DetailListFragment.this.getFragmentManager();
               // Throws NullPointerException when the fragment has no manager, before
               // beginTransaction is reached.
               Objects.requireNonNull(fragmentManager);
               FragmentTransaction transaction = fragmentManager.beginTransaction();
               transaction.add(R.id.detail_frame, detailFragment, "detail");
               transaction.show(detailFragment);
               transaction.commit();
            }
         }
      });
      this.listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
         public final boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
            final InvoiceListItem item = items.get(position);
            // Returning false for a header leaves the long press unconsumed; the true below marks
            // it handled once the choice dialog is open.
            if (item.itemType == 0) {
               return false;
            } else {
               View dialogView = LayoutInflater.from(context).inflate(R.layout.invoice_item_paid_dialog, (ViewGroup)null);
               AlertDialog.Builder builder = new AlertDialog.Builder(context);
               builder.setView(dialogView);
               final Dialog dialog = builder.create();
               dialog.show();
               TextView paidView = (TextView)dialogView.findViewById(R.id.paid_tv);
               TextView deleteView = (TextView)dialogView.findViewById(R.id.delete_tv);
               paidView.setOnClickListener(new View.OnClickListener() {
                  // Runs on the main thread. It pays the whole current balance with one payment,
                  // marks the invoice paid and records a type 3 history entry carrying that
                  // amount. The payment upload and the invoice and history upload sit in separate
                  // try blocks, so a failed payment upload still lets the invoice be marked paid
                  // and the later uploads run.
                  public void onClick(View clicked) {
                     String invoiceId = item.dataId;
                     double amount = item.balanceAmount;
                     long now = System.currentTimeMillis();
                     String paymentId = UUID.randomUUID().toString();
                     PaymentRecord payment = new PaymentRecord();
                     payment.date = now;
                     payment.fatherId = invoiceId;
                     payment.amount = amount;
                     payment.editAt = now;
                     payment.createAt = now;
                     payment.deleteAt = 0L;
                     db.insertPayment(MyApplication.userId, paymentId, payment, 0);

                     try {
                        String paymentJson = SyncHelper.paymentToJson(payment);
                        InvoiceTable paymentTable = new InvoiceTable();
                        paymentTable.setDataID(paymentId);
                        paymentTable.setDataType("6");
                        paymentTable.setContentInfo(paymentJson);
                        paymentTable.setSyncAt(AppUtils.formatIsoDateGmt(now));
                        paymentTable.setUserID(MyApplication.userId);
                        CloudSync.saveTable(paymentTable);
                        // The payment is marked synced with the local click time, while the
                        // invoice and the history entry below use network time.
                        db.markPaymentSynced(paymentId, now);
                     } catch (Exception e) {
                        e.printStackTrace();
                     }

                     db.setInvoicePaid(invoiceId, now);
                     String historyId = UUID.randomUUID().toString();
                     InvoiceRecord history = new InvoiceRecord();
                     history.createAt = now;
                     history.type = 3;
                     history.id = historyId;
                     history.fatherId = invoiceId;
                     history.payAmount = amount;
                     history.syncAt = now;
                     db.insertHistory(history, MyApplication.userId, 0);

                     // The reload and host refresh come before the remote upload, so they do not
                     // depend on the upload succeeding.
                     DetailListFragment.loadInvoices(DetailListFragment.this, type);
                     handler.sendEmptyMessage(0);
                     DataChangeListener listener = callback;
                     if (listener != null) {
                        listener.refreshAllFragments();
                     }

                     try {
                        long syncTime = AppUtils.getNetworkTime();
                        CloudSync.uploadInvoice(invoiceId, syncTime);
                        db.markInvoiceSynced(invoiceId, syncTime);
                        String historyJson = SyncHelper.historyToJson(history);
                        InvoiceTable historyTable = new InvoiceTable();
                        historyTable.setUserID(MyApplication.userId);
                        historyTable.setDataType("4");
                        historyTable.setDataID(historyId);
                        historyTable.setSyncAt(AppUtils.formatIsoDateGmt(syncTime));
                        historyTable.setContentInfo(historyJson);
                        CloudSync.saveTable(historyTable);
                        db.markHistorySynced(historyId, syncTime);
                     } catch (Exception e) {
                        e.printStackTrace();
                     }

                     dialog.dismiss();
                  }
               });
               deleteView.setOnClickListener(new View.OnClickListener() {
                  public void onClick(View clicked) {
                     AlertDialog.Builder confirmBuilder = new AlertDialog.Builder(context);
                     confirmBuilder.setMessage(R.string.delete_invoice_msg);
                     confirmBuilder.setNegativeButton(R.string.cancel, null);
                     // The listener gets the row's position rather than the item, and looks the
                     // invoice up in items only when Delete is confirmed.
                     confirmBuilder.setPositiveButton(R.string.delete, new DeleteInvoiceListener(DetailListFragment.this, position));
                     confirmBuilder.create().show();
                     // The choice dialog closes at once; the confirmation dialog stays open on its
                     // own.
                     dialog.dismiss();
                  }
               });
               return true;
            }
         }
      });
      this.backButton.setOnClickListener(new View.OnClickListener() {
         public void onClick(View clicked) {
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction transaction = StringAndPrefsUtils.beginTransaction(fragmentManager, fragmentManager);
            transaction.remove(DetailListFragment.this);
            transaction.commit();
         }
      });
      // Created here rather than in onCreate because onDestroyView shuts it down, so each new view
      // gets a fresh executor. onResume runs after onCreateView and relies on it existing. With a
      // single thread, loads run in the order they were submitted.
      this.executor = Executors.newSingleThreadExecutor();
      this.executor.execute(new Runnable() {
         public final void run() {
            loadInvoices(DetailListFragment.this, DetailListFragment.this.type);
            DetailListFragment.this.handler.sendEmptyMessage(0);
         }
      });
      return root;
   }

   public void onDestroyView() {
      super.onDestroyView();
      if (this.executor != null) {
         // shutdown lets loads already queued finish. Any later execute on this executor is
         // rejected until onCreateView makes a new one.
         this.executor.shutdown();
      }
   }

   public void onResume() {
      super.onResume();
      // Reloads each time the fragment resumes, so changes made on other screens show when the
      // user returns here.
      this.executor.execute(new Runnable() {
         public final void run() {
            loadInvoices(DetailListFragment.this, DetailListFragment.this.type);
            DetailListFragment.this.handler.sendEmptyMessage(0);
         }
      });
   }
}
