/*
 * Records payments against one invoice. It reads the invoice id, total and edit flag from the
 * launching intent, shows the remaining balance, and lets the user enter an amount, date and
 * remark. When an invoice id is present, a single-thread executor loads queued PendingPayments
 * entries and stored payments in the background. It then posts back to the main thread, which
 * recomputes paidTotal and balance and signals the handler to refresh the balance text, entry
 * panel and list. Each added payment lowers balance at once. Outside edit mode the payment is
 * written to InvoiceDao with a history record and uploaded on the executor; in edit mode it is
 * only queued in PendingPayments. Leaving returns paidTotal once a payment has been added.
 */
package com.elnovel.invoice.ui_tab.invoice;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import app.invoice.InvoiceDao;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.aws.DynamoDB.table.InvoiceTable;
import com.elnovel.invoicepro.a.R;

import app.adapter.PaymentHistoryAdapter;
import app.list.PasswordLockActivity;
import cloud.CloudSync;
import app.invoice.draw.CommonUtils;
import app.invoice.SyncHelper;
import model.InvoiceRecord;
import model.PaymentRecord;
import model.PendingPayments;
import app.util.AppUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AddPaymentActivityTab extends PasswordLockActivity
{
    public Toolbar toolbar;
    public TextView balanceTv;
    public TextView currencyTv;  // currency
    public EditText amountEt;
    public ImageView clearIv;
    public ListView listView;
    public TextView dateTv;
    public RelativeLayout dateRl;
    public TextView remarkTv;
    public TextView addBt;
    public TextView fullyPaidTv;
    public LinearLayout paidTop;
    /**
     * Chosen payment date in epoch milliseconds; it starts as now and is reset to now after each
     * add.
     */
    public long payDate;
    public double amount = 0;
    /**
     * Rebuilt from the whole list when history loads, then grown by each amount added on this
     * screen.
     */
    public double paidTotal = 0; // Payment history table se sum kiya jayega
    public String invoiceId;
    /**
     * Invoice total from the intent, 0 when absent; balance starts from it and is recomputed from
     * it once history loads.
     */
    public double totalAmount;
    public String remark = "";
    public static final int RESULT_NONE = 0;
    /**
     * When true, new payments are only queued in the shared PendingPayments list instead of being
     * stored and uploaded here.
     */
    public boolean isEdit = false;
    public PaymentHistoryAdapter adapter;
    /**
     * Newest-first list of payment maps shown by the adapter; entries added here carry amount,
     * pay_date, remark, id and isNew keys.
     */
    public ArrayList<Map<String, Object>> payments;
    public InvoiceDao database ;
    /**
     * One thread, so the history load and each upload run one at a time in the order they are
     * submitted; it is shut down in onDestroy.
     */
    public ExecutorService executor;
    /**
     * Set true when balance reaches 0 or less and never cleared on this screen; while true the
     * entry panel is hidden.
     */
    public boolean isPaid;
    public double balance;
    /**
     * Becomes -1, the value of RESULT_OK, after the first successful add; both exit paths set a
     * result only in that case.
     */
    public int resultCode = 0;

    /**
     * Intent extras are read before any view is bound because balance, derived from totalAmount,
     * decides the first balance text and whether the entry panel shows.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        super.setContentView(R.layout.activity_add_payment);
        Intent intent = getIntent();
        if (intent != null) {
            invoiceId = intent.getStringExtra("invoice_id");
            totalAmount = intent.getDoubleExtra("total_amount", 0);
            isEdit = intent.getBooleanExtra("isEdit", false);
            balance = totalAmount;
        }
        payments = new ArrayList<>();
        database = new InvoiceDao(this);
        executor = Executors.newFixedThreadPool(1);
        setDialogSize();
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getResources().getString(R.string.payment));
        setSupportActionBar(toolbar);


        balanceTv = findViewById(R.id.balance_tv);
        currencyTv = findViewById(R.id.currency_tv);
        amountEt = findViewById(R.id.editText);
        fullyPaidTv = findViewById(R.id.fully_paid);
        clearIv = findViewById(R.id.clear_iv);
        dateTv = findViewById(R.id.date_tv);
        dateRl = findViewById(R.id.date_rl);
        remarkTv = findViewById(R.id.remark_tv);
        addBt = findViewById(R.id.add_bt);
        paidTop = findViewById(R.id.paid_top);
        listView = findViewById(R.id.listView);

        currencyTv.setText(MyApplication.currencySymbol);

        payDate = System.currentTimeMillis();
        dateTv.setText(AppUtils.formatMediumDateAlt(payDate));

        // With a total of 0 or a missing extra, balance is 0 and the invoice shows as paid from
        // the start.
        if(balance<= 0)
        {
            isPaid= true;
            balanceTv.setText(getResources().getString(R.string.paid));

        }
        else
        {
            app.outline.TextAndExportUtils.setMoneyText(new StringBuilder().append(MyApplication.currencySymbol), balance, balanceTv);
        }

        if(isPaid)
        {
            paidTop.setVisibility(View.GONE);
        }
        else
        {
            paidTop.setVisibility(View.VISIBLE);
        }

        adapter = new PaymentHistoryAdapter(this);

        listView.setAdapter(adapter);

        clearIv.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                amountEt.setText("");
            }
        });

        // Caps the typed amount at balance: with balance 40.5, typing 50 replaces the text with
        // 40.5. Setting the text runs this watcher again, but the new value equals balance, so it
        // stops there. Unparsable text, such as an empty field or a lone dot, is caught and left
        // as typed.
        amountEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                if (s != null) {
                    String newAmountStr = s.toString();
                    try {
                        double newAmount = Double.parseDouble(newAmountStr);

                        // Agar enter kiya hua amount balance se bada hai
                        if (newAmount > balance) {
                            String balanceStr = "" + balance;
                            amountEt.setText(balanceStr.replace(",", "."));
                            amountEt.setSelection(balanceStr.length());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        // Fills the field with the whole balance; the watcher accepts it because it is not larger
        // than balance.
        fullyPaidTv.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                amountEt.setText(""+balance);
            }
        });

        dateRl.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Only year, month and day are changed on a current Calendar, so payDate keeps the
                // present time of day.
                final Calendar calendar=Calendar.getInstance();
                DatePickerDialog datePickerDialog = new DatePickerDialog(AddPaymentActivityTab.this,
                        new DatePickerDialog.OnDateSetListener()
                        {
                            @Override
                            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth)
                            {
                                calendar.set(Calendar.DAY_OF_MONTH,dayOfMonth);
                                calendar.set(Calendar.MONTH,month);
                                calendar.set(Calendar.YEAR,year);

                                payDate = calendar.getTimeInMillis();
                                dateTv.setText(AppUtils.formatMediumDateAlt(payDate));
                            }
                        }
                ,calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),calendar.get(Calendar.DAY_OF_MONTH));
                datePickerDialog.show();
            }
        });


        addBt.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // An empty field is ignored; nothing is listed or stored and resultCode stays as
                // it was.
                if(TextUtils.isEmpty(amountEt.getText()))
                {
                    // dont do anything
                }
                else
                {
                    try {
                        amount = Double.parseDouble(amountEt.getText().toString());
                        // balance - amount, rounded half up to 2 decimals
                        BigDecimal bvb = new BigDecimal("" + balance).subtract(new BigDecimal("" + amount)).setScale(2, BigDecimal.ROUND_HALF_UP);
                        // Going through the decimal strings avoids binary noise: balance 100.1
                        // minus 33.333 gives 66.767, stored as 66.77.
                        balance = bvb.doubleValue();
                        paidTotal += amount;
                        // A payment equal to the full balance brings it to 0, which counts as paid
                        // and hides the entry panel below.
                        if (balance  <= 0)
                        {
                            isPaid = true;
                            balanceTv.setText(getResources().getString(R.string.paid));
                        } else {
                            balanceTv.setText(MyApplication.currencySymbol + balance);
                        }
                    }catch (NumberFormatException nfe)
                    {
                        // Parsing fails before amount or balance is assigned, so after the message
                        // nothing is changed, listed or stored.
                        nfe.printStackTrace();
                        Toast.makeText(AddPaymentActivityTab.this, getResources().getString(R.string.enter_num_in_right_format),
                                Toast.LENGTH_LONG).show();
                        amount = 0;
                        return;
                    }

                    // A blank remark leaves remark as it is; it is reset to empty after each add,
                    // so the stored remark is then empty.
                    if(TextUtils.isEmpty(remarkTv.getText()))
                    {
                    }
                    else
                    {
                        remark = remarkTv.getText().toString();
                    }

                    // Adapte list marna ke liye
                    final HashMap<String, Object> map = new HashMap<>();
                    // The same id keys the list entry, the local payment row and the uploaded
                    // record, so markPaymentSynced later finds this row.
                    final String dataId = UUID.randomUUID().toString(); // ID of the payment

                    map.put("amount", amount);
                    map.put("pay_date", payDate);
                    map.put("remark", remark);

                    map.put("id", dataId);
                    map.put("isNew", 1);
                    // Inserted at index 0 so the newest payment shows first in the list.
                    payments.add(0,map);
                    adapter.setItems(payments);
                    adapter.notifyDataSetChanged();

                    if(isPaid)
                    {
                        paidTop.setVisibility(View.GONE);
                    }
                    else
                    {
                        paidTop.setVisibility(View.VISIBLE);
                    }

                    // The local writes run on the main thread before the upload is queued, so the
                    // rows already exist when the synced marks are written.
                    if(!isEdit) //Not Edit Invoice mode
                    {
                        final PaymentRecord payment = new PaymentRecord();
                        final long time = System.currentTimeMillis();
                        payment.fatherId = invoiceId;
                        payment.createAt = time;
                        payment.editAt = time;
                        payment.amount = amount;
                        payment.description = remark;
                        payment.date = payDate;

                        database.insertPayment(MyApplication.userId, dataId, payment, 0);
                        // Stores the balance already reduced above, so the invoice row matches
                        // what the screen shows.
                        database.updateBalance(invoiceId, time,balance);

                        final String historyId = UUID.randomUUID().toString();
                        final InvoiceRecord history = new InvoiceRecord();
                        history.createAt = time;
                        history.type = 3;
                        history.id = historyId;
                        history.fatherId = invoiceId;// parent Invoice ID
                        history.payAmount = amount;
                        history.date = payDate;
                        database.insertHistory(history, MyApplication.userId, 0);

                        // Each save is tried on its own, so a failed payment upload does not stop
                        // the history upload. A synced mark is written only after saveTable
                        // returns without throwing, so a failed record stays unmarked.
                        executor.execute(new Runnable() {
                            @Override
                            public void run() {
                                // One timestamp serves both records' syncAt text and their synced
                                // marks.
                                final long newTime = AppUtils.getNetworkTime();

                                final String payJson = SyncHelper.paymentToJson(payment);
                                InvoiceTable table = new InvoiceTable();
                                table.setDataID(dataId);
                                table.setContentInfo(payJson);
                                table.setSyncAt(AppUtils.formatIsoDateGmt(newTime));
                                table.setUserID(MyApplication.userId);
                                table.setDataType("" + 6);
                                try {
                                    // Data To Aws cloud
                                    CloudSync.saveTable(table);
                                    database.markPaymentSynced(dataId, newTime);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                // Invoice History to Json
                                final String json = SyncHelper.historyToJson(history);
                                final InvoiceTable itable = new InvoiceTable();
                                itable.setUserID(MyApplication.userId);
                                itable.setDataType("" + 4);
                                itable.setDataID(historyId);
                                itable.setSyncAt(AppUtils.formatIsoDateGmt(newTime));
                                itable.setContentInfo(json);
                                try {
                                    // To AWS Cloud
                                    CloudSync.saveTable(itable);
                                    database.markHistorySynced(historyId, newTime);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                    else//is edit mode - Adding payment in invoice Edit mode
                    {
                        // Nothing is written in edit mode; the map is queued in the shared
                        // PendingPayments list, which the history load of this screen copies into
                        // its list.
                        PendingPayments.payments.add(0,map);
                    }

                    //Reset Values - Taaki ek payment ke baad next payment ke liye new object to start from beginning.
                    amount = 0;
                    // Resets the form for the next entry; balance, paidTotal and isPaid keep their
                    // new values.
                    payDate = System.currentTimeMillis();
                    remark = "";
                    amountEt.setText("");
                    remarkTv.setText("");
                    dateTv.setText(AppUtils.formatMediumDateAlt(payDate));
                    // -1 equals RESULT_OK, so leaving the screen from now on returns paidTotal.
                    resultCode = -1;
                }
            }
        });

        // A long press opens a dialog with a delete option that asks for confirmation; removal is
        // left to RemovePaymentClickListener with the pressed position.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id)
            {
                final AlertDialog.Builder builder = new AlertDialog.Builder(AddPaymentActivityTab.this);
                LayoutInflater inflater = LayoutInflater.from(AddPaymentActivityTab.this);
                View contentView = inflater.inflate(R.layout.dialog_delete, null);
                builder.setView(contentView);
                final Dialog dialog = builder.create();
                dialog.show();

                TextView deleteTv = contentView.findViewById(R.id.delete_tv);
                deleteTv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        final AlertDialog.Builder deleteDialog = new AlertDialog.Builder(AddPaymentActivityTab.this);
                        deleteDialog.setMessage(R.string.delete_payment_msg);
                        deleteDialog.setNegativeButton(R.string.cancel, null);
                        deleteDialog.setPositiveButton(R.string.delete, new RemovePaymentClickListener(AddPaymentActivityTab.this, position));
                        deleteDialog.create().show();

                        dialog.dismiss();

                    }
                });

                return true;
            }
        });

        if (!TextUtils.isEmpty(invoiceId)) {
            // The entry panel waits for the history: a payment added before it would be taken
            // from the full total, stored so, and could be loaded twice. The handler shows it.
            paidTop.setVisibility(View.GONE);
            // Copied on the main thread, so the background task reads a snapshot and later adds to
            // PendingPayments do not change what it loads.
            final ArrayList<Map<String, Object>> pending = (ArrayList<Map<String, Object>>) PendingPayments.payments.clone();
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // Pending entries are placed before stored ones, so queued payments appear at
                    // the top of the list.
                    final ArrayList<Map<String, Object>> loaded = new ArrayList<>(pending);

                    if (invoiceId != null) {
                        ArrayList<Map<String, Object>> items = database.getPaymentMaps(MyApplication.userId, invoiceId);
                        loaded.addAll(items);
                    }

                    // The list and totals are changed on the main thread, where payments are added.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            payments.addAll(loaded);
                            // Calculate the total paid amount
                            paidTotal = 0;
                            for (Map<String, Object> payment : payments)
                            {
                                double amount = CommonUtils.parseMapDouble(payment, "amount", new StringBuilder(), "");
                                paidTotal += amount;
                            }
                            // Calculate balance
                            BigDecimal bd1 = new BigDecimal(app.invoice.AppUtils.appendDouble(new StringBuilder(), totalAmount, ""));
                            BigDecimal bd2 = new BigDecimal(app.invoice.AppUtils.appendDouble(new StringBuilder(), paidTotal, ""));
                            // Both values are turned into BigDecimal from appendDouble's text, and
                            // the difference is rounded half up to 2 places.
                            BigDecimal result = bd1.subtract(bd2).setScale(2, BigDecimal.ROUND_HALF_UP);
                            balance = result.doubleValue();

                            // The message value is not read.
                            handler.sendEmptyMessage(-1);
                        }
                    });
                }
            });
        }
    }
    /**
     * Built with the default Handler constructor while the activity is created on the main thread,
     * so its posts and messages run there. A negative balance, as when stored payments exceed the
     * total, is shown as 0 and paid.
     */
    public Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (balance <= 0)
            {
                balance = 0;
                isPaid = true;
                balanceTv.setText(getResources().getString(R.string.paid));
            } else {
                app.outline.TextAndExportUtils.setMoneyText(new StringBuilder().append(MyApplication.currencySymbol), balance, balanceTv);
            }

            if(isPaid)
            {
                paidTop.setVisibility(View.GONE);
            }
            else
            {
                paidTop.setVisibility(View.VISIBLE);
            }

            // Payments
            adapter.currency = MyApplication.currencySymbol;
            // The adapter gets the currency symbol before the list, so every row is drawn with it.
            adapter.setItems(payments);
            adapter.notifyDataSetChanged();

        }
    };

    /**
     * Back sets a result only after an add; otherwise the activity finishes with the platform's
     * default cancelled result.
     */
    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if(resultCode == RESULT_OK) {
                Intent intent = new Intent();
                intent.putExtra("payment_amount", paidTotal);
                setResult(resultCode, intent);
            }
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Any menu item, home included, hides the keyboard and closes the screen with the same result
     * rule as back.
     */
    @Override
    public final boolean onOptionsItemSelected(MenuItem item)
    {
        AppUtils.hideKeyboard(this,amountEt.getWindowToken());
        if(resultCode == RESULT_OK) {
            Intent intent = new Intent();
            intent.putExtra("payment_amount", paidTotal);
            setResult(resultCode, intent);
        }
        finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdown lets an upload already queued still run but accepts no new tasks.
        executor.shutdown();
    }
}
