/*
 * Records payments against one invoice and keeps its remaining balance in step with them. onCreate
 * reads the invoice id, total and edit flag from the intent, wires the views, then loads pending
 * and stored payments on the single-thread executor and posts them back to the main thread, where
 * totalPaid and balance are rebuilt and refreshHandler redraws the screen. The add button takes
 * the amount off the balance, puts a new entry at the head of payments, and either stores and
 * uploads it or queues it in PendingPayments. A long press leads to deletePayment, which gives an
 * amount back. Back or the action bar returns totalPaid as "payment_amount", but only after an add
 * or delete has set resultCode to RESULT_OK.
 */
package com.elnovel.invoice.ui.invoice;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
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
import app.invoice.InvoiceDao;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.aws.DynamoDB.table.InvoiceTable;
import com.elnovel.invoicepro.a.R;

import app.adapter.PaymentHistoryAdapter;

import app.invoice.SyncHelper;

import app.invoice.draw.CommonUtils;

import app.util.AppUtils;

import model.InvoiceRecord;
import model.PaymentRecord;
import model.PendingPayments;

import base.BaseActivity;

import cloud.CloudSync;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Screen for recording payments against one invoice. Outside edit mode each payment is stored
 * locally at once and uploaded on the executor; in edit mode it is only held in
 * PendingPayments.payments.
 */
public class AddPaymentActivity extends BaseActivity {
    public TextView balanceTv;
    public TextView currencyTv;
    public EditText amountInput;
    public TextView fullyPaidTv;
    public ImageView clearImage;
    public TextView dateTv;
    public RelativeLayout dateLayout;
    public TextView remarkTv;
    public TextView addButton;
    public LinearLayout paidTop;
    public ListView listView;
    /**
     * Amount parsed when the add button is pressed; reset to 0 after each add and after a parse
     * failure.
     */
    public double payAmount = 0;
    /**
     * Epoch milliseconds of the chosen payment date; starts at the current time and goes back to
     * it after each add.
     */
    public long payDate;
    /**
     * Sum of the amounts in payments. It is rebuilt from the list after the initial load, then
     * changed in place by each add and delete, and it is what the caller receives as
     * "payment_amount".
     */
    public double totalPaid = 0;
    /**
     * Text from remarkTv at the last add; reset to "" afterwards, so an empty remark field stores
     * "".
     */
    public String remark = "";
    public InvoiceDao database;
    /**
     * Newest-first list backing the adapter; each entry made on this screen holds amount,
     * pay_date, remark, id and isNew.
     */
    public ArrayList<Map<String, Object>> payments;
    public PaymentHistoryAdapter adapter;
    public String invoiceId;
    public double totalAmount;
    /**
     * Starts at totalAmount and is kept at two decimals, rounded half up, by every add, delete and
     * reload.
     */
    public double balance;
    /**
     * Set true when the balance reaches zero or below; only refreshHandler sets it back to false.
     */
    public boolean fullyPaid;
    /**
     * When true, new payments go only to PendingPayments.payments and nothing is written to the
     * database or uploaded from this screen.
     */
    public boolean isEdit = false;
    /**
     * Becomes RESULT_OK after any add or delete; while it stays 0, leaving sets no result.
     */
    public int resultCode = 0;
    /**
     * One worker thread, so the history load and every later upload run one at a time in the order
     * they were submitted.
     */
    public ExecutorService executor;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_payment);
        Intent intent = getIntent();
        // With no intent, invoiceId stays null and totalAmount 0, so the balance is 0 and the
        // screen opens as paid with the entry panel hidden.
        if (intent != null) {
            invoiceId = intent.getStringExtra("invoice_id");
            totalAmount = intent.getDoubleExtra("total_amount", 0);
            isEdit = intent.getBooleanExtra("isEdit", false);
            // Only a starting value; once the history load finishes, the balance is recomputed
            // from the total and all loaded amounts.
            balance = totalAmount;
        }
        payments = new ArrayList<>();
        database = new InvoiceDao(this);
        executor = Executors.newFixedThreadPool(1);
        getSupportActionBar().setTitle(getResources().getString(R.string.payment));
        balanceTv = findViewById(R.id.balance_tv);
        currencyTv = findViewById(R.id.currency_tv);
        amountInput = findViewById(R.id.editText);
        fullyPaidTv = findViewById(R.id.fully_paid);
        clearImage = findViewById(R.id.clear_iv);
        dateTv = findViewById(R.id.date_tv);
        dateLayout = findViewById(R.id.date_rl);
        remarkTv = findViewById(R.id.remark_tv);
        addButton = findViewById(R.id.add_bt);
        paidTop = findViewById(R.id.paid_top);
        listView = findViewById(R.id.listView);

        currencyTv.setText(MyApplication.currencySymbol);
        // A new payment is dated now unless the user picks another day.
        payDate = System.currentTimeMillis();
        dateTv.setText(AppUtils.formatMediumDateAlt(payDate));
        // Example: a total of 0 gives balance 0, which shows the paid text and hides the entry
        // panel.
        if (balance <= 0) {
            fullyPaid = true;
            balanceTv.setText(getResources().getString(R.string.paid));
        } else {
            balanceTv.setText(MyApplication.currencySymbol + balance);
        }
        if (fullyPaid) {
            paidTop.setVisibility(View.GONE);
        } else {
            paidTop.setVisibility(View.VISIBLE);
        }
        adapter = new PaymentHistoryAdapter(this);
        listView.setAdapter(adapter);
        clearImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                amountInput.setText("");
            }
        });
        amountInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Limit the entered amount to the remaining balance
                if (s != null) {
                    String input = s.toString();
                    try {
                        // Text that is not a number, such as "" or ".", throws here and is only
                        // logged, so partial input can still be typed.
                        double n = Double.parseDouble(input);
                        // Example: balance 50.0 and input "60" makes the text "50.0". The setText
                        // below runs this watcher again, but 50.0 is not greater than the balance,
                        // so it stops there.
                        if (n > balance) {
                            String tmp = "" + balance;
                            amountInput.setText(tmp.replace(",", "."));
                            // The caret is moved to the end because setText would otherwise leave
                            // it at the start.
                            amountInput.setSelection(tmp.length());
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });
        fullyPaidTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fills in the whole balance; the watcher leaves it as it is, since it does not
                // exceed the balance.
                amountInput.setText("" + balance);
            }
        });
        dateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens on today's date, not on payDate. Only the day, month and year
                // are replaced, so payDate keeps the time of day at which the dialog was opened.
                final Calendar calendar = Calendar.getInstance();
                DatePickerDialog datePickerDialog = new DatePickerDialog(AddPaymentActivity.this, new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker view, int year, int month, int day) {
                        calendar.set(Calendar.DAY_OF_MONTH, day);
                        calendar.set(Calendar.MONTH, month);
                        calendar.set(Calendar.YEAR, year);
                        payDate = calendar.getTimeInMillis();
                        dateTv.setText(AppUtils.formatMediumDateAlt(payDate));
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                datePickerDialog.show();
            }
        });
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pressing add with an empty amount does nothing and shows no message.
                if (!TextUtils.isEmpty(amountInput.getText())) {
                    try {
                        payAmount = Double.parseDouble(amountInput.getText().toString());
                        // The subtraction is done on BigDecimal values built from the decimal
                        // text, so results like 100.1 - 33.37 come out as 66.73 after rounding to
                        // two places rather than as a binary fraction.
                        BigDecimal b = new BigDecimal("" + balance);
                        b = b.subtract(new BigDecimal("" + payAmount));
                        b = b.setScale(2, BigDecimal.ROUND_HALF_UP);
                        balance = b.doubleValue();
                        // totalPaid is a plain double sum; it is only brought back to the stored
                        // amounts when the history reload recomputes it.
                        totalPaid += payAmount;
                        if (balance <= 0) {
                            fullyPaid = true;
                            balanceTv.setText(getResources().getString(R.string.paid));
                        } else {
                            balanceTv.setText(MyApplication.currencySymbol + balance);
                        }
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        Toast.makeText(AddPaymentActivity.this, getResources().getString(R.string.enter_num_in_right_format), Toast.LENGTH_LONG).show();
                        payAmount = 0;
                        return;
                    }
                    // An empty remark field keeps remark at "", which is what the previous add
                    // reset it to.
                    if (!TextUtils.isEmpty(remarkTv.getText())) {
                        remark = remarkTv.getText().toString();
                    }
                    //不論是否編輯頁面，都先保存到緩存中列
                    final Map<String, Object> tmpPay = new HashMap<>();
                    // This id keys the list entry, the stored record and the uploaded item's
                    // DataID; deletePayment later passes it to markPaymentDeleted.
                    final String id = UUID.randomUUID().toString();
                    tmpPay.put("amount", payAmount);
                    tmpPay.put("pay_date", payDate);
                    tmpPay.put("remark", remark);
                    tmpPay.put("id", id);
                    // Marks the entry as created on this screen, unlike the maps read back by
                    // getPaymentMaps.
                    tmpPay.put("isNew", 1);
                    // Newest first. In edit mode PendingPayments.payments gets the same entry at
                    // index 0, and the initial load puts pending entries ahead of history, so a
                    // pending entry sits at the same index in both lists; deletePayment relies on
                    // that.
                    payments.add(0, tmpPay);
                    adapter.setItems(payments);
                    adapter.notifyDataSetChanged();
                    if (fullyPaid) {
                        paidTop.setVisibility(View.GONE);
                    } else {
                        paidTop.setVisibility(View.VISIBLE);
                    }
                    // Outside edit mode, the payment, the invoice's new balance and a history
                    // record are written locally first, so the screen and the database agree even
                    // if the upload later fails.
                    if (!isEdit) {
                        final long syncTime = System.currentTimeMillis();
                        final PaymentRecord record = new PaymentRecord();
                        record.fatherId = invoiceId;
                        record.createAt = syncTime;
                        record.editAt = syncTime;
                        record.amount = payAmount;
                        record.description = remark;
                        record.date = payDate;
                        database.insertPayment(MyApplication.userId, id, record, 0);
                        // The invoice's stored balance is overwritten with the value just
                        // computed, stamped with the same syncTime as the payment.
                        database.updateBalance(invoiceId, syncTime, balance);
                        // The history record gets its own id, separate from the payment id, and is
                        // uploaded and marked synced under that id.
                        final String recordId = UUID.randomUUID().toString();
                        final InvoiceRecord recentItem = new InvoiceRecord();
                        recentItem.createAt = syncTime;
                        recentItem.type = 3;
                        recentItem.id = recordId;
                        recentItem.fatherId = invoiceId;
                        recentItem.payAmount = payAmount;
                        recentItem.date = payDate;
                        database.insertHistory(recentItem, MyApplication.userId, 0);
                        // Upload the payment and its history record in the background
                        executor.execute(new Runnable() {
                            @Override
                            public void run() {
                                // The upload stamp comes from AppUtils.getNetworkTime, not from
                                // the local syncTime used for createAt and editAt.
                                long syncTime = AppUtils.getNetworkTime();
                                String json = SyncHelper.paymentToJson(record);
                                final com.elnovel.invoice.aws.DynamoDB.table.InvoiceTable invoiceSupport1 = new com.elnovel.invoice.aws.DynamoDB.table.InvoiceTable();
                                invoiceSupport1.setDataID(id);
                                invoiceSupport1.setContentInfo(json);
                                invoiceSupport1.setSyncAt(AppUtils.formatIsoDateGmt(syncTime));
                                invoiceSupport1.setUserID(MyApplication.userId);
                                invoiceSupport1.setDataType("6");
                                // Each save has its own try, so a failed payment upload still lets
                                // the history upload run; markPaymentSynced and markHistorySynced run only after their own save
                                // succeeds.
                                try {
                                    CloudSync.saveTable(invoiceSupport1);
                                    database.markPaymentSynced(id, syncTime);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                json = SyncHelper.historyToJson(recentItem);
                                final com.elnovel.invoice.aws.DynamoDB.table.InvoiceTable invoiceSupport2 = new com.elnovel.invoice.aws.DynamoDB.table.InvoiceTable();
                                invoiceSupport2.setUserID(MyApplication.userId);
                                invoiceSupport2.setDataType("4");
                                invoiceSupport2.setDataID(recordId);
                                invoiceSupport2.setSyncAt(AppUtils.formatIsoDateGmt(syncTime));
                                invoiceSupport2.setContentInfo(json);
                                try {
                                    CloudSync.saveTable(invoiceSupport2);
                                    database.markHistorySynced(recordId, syncTime);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } else {
                        // In edit mode the entry is only queued; deletePayment removes it again by
                        // position while it is still pending.
                        PendingPayments.payments.add(0, tmpPay);
                    }
                    // Clears the form for the next payment: the amount, the remark and the date go
                    // back to their defaults.
                    payAmount = 0;
                    payDate = System.currentTimeMillis();
                    remark = "";
                    // Clearing the text runs the amount watcher again; parsing "" throws there and
                    // is ignored.
                    amountInput.setText("");
                    remarkTv.setText("");
                    dateTv.setText(AppUtils.formatMediumDateAlt(payDate));
                    resultCode = RESULT_OK;
                }
            }
        });

        // The clicked position indexes payments directly, since the adapter is given that same
        // list.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                AlertDialog.Builder builder = new AlertDialog.Builder(AddPaymentActivity.this);
                View dialogView = LayoutInflater.from(AddPaymentActivity.this).inflate(R.layout.dialog_delete, null);
                builder.setView(dialogView);
                // The dialog returned by show() is kept so the delete tap can close it after
                // starting deletePayment.
                final Dialog dialog = builder.show();
                TextView delete = dialogView.findViewById(R.id.delete_tv);
                delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // deletePayment shows its own confirmation, so nothing is removed until
                        // the user confirms a second time.
                        deletePayment(position);
                        dialog.dismiss();
                    }
                });
                return true;
            }
        });
        if (!TextUtils.isEmpty(invoiceId)) {
            // Stored history is read off the main thread. Pending entries are taken first, then
            // stored history; on the main thread they are appended to the list, totalPaid and
            // balance are recomputed from all of them and the UI is refreshed through
            // refreshHandler.
            // The entry panel waits for the history: a payment added before it would be taken
            // from the full total, stored so, and could be loaded twice. The handler shows it.
            paidTop.setVisibility(View.GONE);
            // The pending list is copied on the main thread so the worker reads a fixed snapshot,
            // even if an add in edit mode changes PendingPayments.payments later.
            final ArrayList pending = (ArrayList) PendingPayments.payments.clone();
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    final ArrayList<Map<String, Object>> loaded = new ArrayList<>();
                    //加入緩存在文檔中的支付
                    if (pending.size() > 0) {
                        loaded.addAll(pending);
                    }
                    //加入已經支付了，歷史支付
                    if (invoiceId != null) {
                        ArrayList<Map<String, Object>> histories = database.getPaymentMaps(MyApplication.userId, invoiceId);
                        loaded.addAll(histories);
                    }
                    refreshHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Appended on the main thread so payments is only ever changed there;
                            // pending entries come before stored history.
                            payments.addAll(loaded);
                            //總共支付
                            totalPaid = 0;
                            // Example: a total of 200 with loaded amounts 50 and 30.25 gives
                            // totalPaid 80.25, and the lines below give a balance of 119.75.
                            for (Map<String, Object> m : payments) {
                                double amount = CommonUtils.parseMapDouble(m, "amount", new StringBuilder(), "");
                                totalPaid += amount;
                            }
                            //剩下余額(p=總共-總共支付歷史)
                            BigDecimal ta = new BigDecimal(app.invoice.AppUtils.appendDouble(new StringBuilder(), totalAmount, ""));
                            BigDecimal tp = new BigDecimal(app.invoice.AppUtils.appendDouble(new StringBuilder(), totalPaid, ""));
                            BigDecimal t = ta.subtract(tp);
                            t = t.setScale(2, BigDecimal.ROUND_HALF_UP);
                            balance = t.doubleValue();
                            // The message value is not read; handleMessage redraws everything from
                            // the fields.
                            refreshHandler.sendEmptyMessage(-1);
                        }
                    });
                }
            });
        }
    }

    // Refreshes the balance and the payment list on the main thread
    public Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // A negative balance, for example after an overpayment was loaded, is shown and kept
            // as 0.
            if (balance <= 0) {
                balance = 0;
                fullyPaid = true;
                balanceTv.setText(getResources().getString(R.string.paid));
            } else {
                // Resetting fullyPaid here lets the entry panel come back after a delete raises
                // the balance above zero.
                fullyPaid = false;
                balanceTv.setText(MyApplication.currencySymbol + balance);
            }
            if (fullyPaid) {
                paidTop.setVisibility(View.GONE);
            } else {
                paidTop.setVisibility(View.VISIBLE);
            }
            // The currency symbol is set before the items so every row is drawn with it.
            adapter.currency = MyApplication.currencySymbol;
            adapter.setItems(payments);
            adapter.notifyDataSetChanged();
        }
    };

    /**
     * Asks for confirmation, then gives the entry's amount back to the balance and takes it off
     * totalPaid. Outside edit mode it removes the stored payment and writes the new balance; in
     * edit mode it removes the same position from PendingPayments.payments.
     */
    private void deletePayment(final int position) {
        String msg = getResources().getString(R.string.delete_payment_msg);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg);
        builder.setNegativeButton(getResources().getString(R.string.cancel), null);
        builder.setPositiveButton(getResources().getString(R.string.delete), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The entry is looked up when the user confirms, using the position from the long
                // press.
                Map<String, Object> p = payments.get(position);
                try {
                    double amount = CommonUtils.parseMapDouble(p, "amount", new StringBuilder(), "");
                    BigDecimal a = new BigDecimal(app.invoice.AppUtils.appendDouble(new StringBuilder(), amount, ""));
                    // The balance is rebuilt as total minus totalPaid plus the deleted amount, not
                    // from the current balance. Example: total 100, totalPaid 80 and deleting 30
                    // gives 100 - 80 + 30 = 50, and totalPaid becomes 50.
                    BigDecimal b = new BigDecimal(app.invoice.AppUtils.appendDouble(new StringBuilder(), totalAmount, "")).subtract(new BigDecimal(app.invoice.AppUtils.appendDouble(new StringBuilder(), totalPaid, "")));
                    b = b.add(a);
                    b = b.setScale(2, BigDecimal.ROUND_HALF_UP);
                    balance = b.doubleValue();
                    totalPaid -= amount;
                    payments.remove(position);
                    // Positions at or past the pending count are stored history, so they are
                    // marked deleted in the database even in edit mode; lower positions in edit
                    // mode are still pending entries with the same index in both lists.
                    if (!isEdit || position >= PendingPayments.payments.size()) {
                        database.markPaymentDeleted((String) p.get("id"));
                        if (invoiceId != null) {
                            database.updateBalance(invoiceId, System.currentTimeMillis(), balance);
                        }
                    } else {
                        PendingPayments.payments.remove(position);
                    }
                } catch (Exception e) {
                    // A failure before the removal leaves the list and totals unchanged; the
                    // refresh below still runs.
                    e.printStackTrace();
                }
                refreshHandler.sendEmptyMessage(-1);
                resultCode = RESULT_OK;
            }
        });
        builder.create().show();
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item closes the screen; the keyboard is hidden first, since the amount field
        // may have focus.
        AppUtils.hideKeyboard(AddPaymentActivity.this, amountInput.getWindowToken());
        // Without an add or delete, no result is set, so the caller sees the default cancelled
        // result.
        if (resultCode == RESULT_OK) {
            Intent intent = new Intent();
            intent.putExtra("payment_amount", totalPaid);
            setResult(resultCode, intent);
        }
        finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back returns the same result as the action bar: totalPaid, covering both loaded and new
        // payments.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (resultCode == RESULT_OK) {
                Intent intent = new Intent();
                intent.putExtra("payment_amount", totalPaid);
                setResult(resultCode, intent);
            }
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdown stops new tasks but lets an upload that is already queued run to the end after
        // the screen closes.
        executor.shutdown();
    }
}
