/*
 * Shows one time entry, found by the "data_id" extra, and lets the user open, issue or detach the
 * invoice or estimate it is linked to. loadItem runs on a single-thread executor and fills the
 * activity's fields; it then posts an empty message so the handler on the main looper copies those
 * fields into the views. Every reload after a child screen returns takes the same
 * executor-then-handler path. Detaching updates the local rows, recomputes the parent document's
 * totals through recalculateTotals on the main thread, and then pushes the change to CloudSync on
 * the executor. resultCode records whether anything changed and is handed back through setResult
 * when the user leaves by home or back.
 */
package com.elnovel.invoice.ui.item;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.ui.estimate.EstimateDetailsActivity;
import com.elnovel.invoice.ui.invoice.InvoiceDetailActivity;
import com.elnovel.invoice.view.CircleImageView;
import com.elnovel.invoicepro.a.R;

import base.BaseActivity;
import app.invoice.draw.CommonUtils;
import download.ImageDownloader;
import model.ClientInfo;
import cloud.CloudSync;
import app.util.AppUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class TimeDetailsActivity extends BaseActivity {
    public app.invoice.InvoiceDao dbHelper;
    public ExecutorService executor;
    public String appDir;

    public CircleImageView avatarView;
    public TextView nameTv, timeTv, startTv, endTv, descriptionTv, issueLabel, clientTv, invoiceTv, attachTv;

    public RelativeLayout issueDataLayout;

    public String itemId;
    public double unitPrice = 0.0;
    public int allDay, resultCode;
    public String duration, clientId, clientName, avatarFile, invoiceId, invoiceLabel, estimateId, estimateLabel, description, attachmentName;
    public long startDate, endDate;
    public boolean noInvoice = true, noEstimate = true;

    public ImageView cancelIv, attachIv;

    public double totalAmount, balanceAmount;

    /**
     * The Handler is bound to the looper of the thread that constructs the activity, which is the
     * main thread. The message content is ignored. Each message only says that loadItem has
     * finished writing the fields read here, so the views are refreshed from them.
     */
    public Handler handler = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (!TextUtils.isEmpty(avatarFile)){
                // The avatar is only shown from a local file, built as appDir + "/Image/crop/" +
                // photo id + ".jpg". When the file is missing the view keeps its current image,
                // and no download is started for it.
                String avatarFilePath = appDir + "/Image/crop/" + avatarFile + ".jpg";
                if (CommonUtils.fileExists(avatarFilePath)){
                    Bitmap bitmap = BitmapFactory.decodeFile(avatarFilePath);
                    avatarView.setImageBitmap(bitmap);
                }
            }
            nameTv.setText(clientName);
            timeTv.setText(duration);
            // allDay 0 marks a timed entry, so both ends show date and time. Any other value shows
            // dates only, matching the whole-day duration that loadItem builds.
            if (allDay == 0){
                startTv.setText(AppUtils.formatDateTime(startDate));
                endTv.setText(AppUtils.formatDateTime(endDate));
            }else {
                startTv.setText(AppUtils.formatMediumDateAlt(startDate));
                endTv.setText(AppUtils.formatMediumDateAlt(endDate));
            }
            descriptionTv.setText(description);

            // An invoice link wins over an estimate link. The estimate is shown only when
            // noInvoice is true and noEstimate is false. With neither link, only the label
            // changes, to the prompt for issuing an invoice.
            if (!noInvoice){  // true no invoice
                issueLabel.setText(getResources().getString(R.string.issued_to));
                issueDataLayout.setVisibility(View.VISIBLE);
                invoiceTv.setText(invoiceLabel);
                clientTv.setText(clientName);
                cancelIv.setVisibility(View.VISIBLE);
            } else {
                if (!noEstimate) {
                    issueLabel.setText(getResources().getString(R.string.issued_to));
                    issueDataLayout.setVisibility(View.VISIBLE);
                    invoiceTv.setText(estimateLabel);
                    clientTv.setText(clientName);
                    cancelIv.setVisibility(View.VISIBLE);
                } else {
                    issueLabel.setText(getResources().getString(R.string.issue_an_invoice));
                }
            }

            // A local full-size copy is decoded at once. Otherwise two downloads go to the same
            // crop folder: the full image, whose callback fills the view, and a small copy with
            // the suffix "_s". For example, attachment "abc" fetches "abc.jpg" and "abc_s.jpg".
            if (!TextUtils.isEmpty(attachmentName)){
                final String dirPath = appDir +"/Image/crop";
                final String attachFilePath = appDir + "/Image/crop/" + attachmentName + ".jpg";
                if (CommonUtils.fileExists(attachFilePath)){
                    Bitmap bitmap = BitmapFactory.decodeFile(attachFilePath);
                    attachIv.setImageBitmap(bitmap);
                }else {
                   Log.e("load attach", attachmentName + " " );
                    ImageDownloader attachDownloader = new ImageDownloader(TimeDetailsActivity.this);
                    String downUrl = attachmentName + ".jpg";
                    // load attach file
                    attachDownloader.download(dirPath, downUrl, downUrl, new ImageDownloader.ImageLoadCallback() {
                        @Override
                        public void onLoaded() {
                            // The callback decodes attachFilePath, which is the same folder and
                            // file name that were passed to download.
                            Bitmap bitmap = BitmapFactory.decodeFile(attachFilePath);
                            attachIv.setImageBitmap(bitmap);
                        }
                    });
                    // load small attachment
                    String smallUrl = attachmentName + "_s.jpg";
                    // The small copy has a null callback, so nothing on this screen reacts when it
                    // arrives.
                    attachDownloader.download(dirPath, smallUrl,smallUrl,null);
                }
            }
        }
    };

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Steps run in a set order. appDir, dbHelper and executor must exist before the initial
        // load that is queued at the end of this method, because loadItem and the handler use all
        // three. A missing intent leaves itemId null.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_time_details);
        Intent intent = getIntent();
        if (intent != null) {
            itemId = intent.getStringExtra("data_id");
        }
        appDir = AppUtils.getStorageDirPath(this);
        dbHelper = new app.invoice.InvoiceDao(this);
        // A single worker thread runs loads and cloud syncs one at a time in submission order. A
        // reload queued after a detach therefore never overtakes that detach's sync.
        executor = Executors.newSingleThreadExecutor();

        getSupportActionBar().setTitle(R.string.time_entry_details);
        avatarView = (CircleImageView) findViewById(R.id.avatar_iv);
        nameTv = (TextView) findViewById(R.id.name_tv);
        timeTv = (TextView) findViewById(R.id.time_tv);
        startTv = (TextView) findViewById(R.id.start_tv);
        endTv = (TextView) findViewById(R.id.end_tv);
        descriptionTv = (TextView) findViewById(R.id.description_tv);
        issueLabel = (TextView) findViewById(R.id.tv);
        issueDataLayout = (RelativeLayout) findViewById(R.id.issue_data_rl);
        clientTv = (TextView) findViewById(R.id.client_tv);
        invoiceTv = (TextView) findViewById(R.id.invoice_tv);
        cancelIv = (ImageView) findViewById(R.id.cancel_iv);
        attachIv = (ImageView) findViewById(R.id.attach_iv);
        attachTv = (TextView) findViewById(R.id.attach_tv);

        // The dialog text replaces the "xxx" placeholder with the invoice label, or with the
        // estimate label when there is no invoice. With neither link the text is left as it is.
        cancelIv.setOnClickListener(new View.OnClickListener() {   // delete issued
            @Override
            public void onClick(View v) {
                String description = getResources().getString(R.string.delete_issue_invoice);
                if (!noInvoice){
                    description = description.replace("xxx", invoiceLabel);
                } else {
                    if (!noEstimate) description = description.replace("xxx", estimateLabel);
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(TimeDetailsActivity.this);
                builder.setMessage(description);
                builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The invoice is detached first. If an estimate is also linked, the view
                        // switches to that estimate instead of clearing, so a second delete is
                        // needed to remove it.
                        if (!noInvoice) {
                            noInvoice = true;
                            if (!noEstimate) {
                                issueLabel.setText(getResources().getString(R.string.issued_to));
                                issueDataLayout.setVisibility(View.VISIBLE);
                                invoiceTv.setText(estimateLabel);
                                clientTv.setText(clientName);
                                cancelIv.setVisibility(View.VISIBLE);
                            } else {
                                cancelIv.setVisibility(View.GONE);
                                issueLabel.setText(getResources().getString(R.string.issue_an_invoice));
                                invoiceTv.setText("");
                                clientTv.setText("");
                            }

                            // The local detach is stamped with device time. The cloud calls below
                            // use network time fetched on the executor, and that same stamp is
                            // written back as the item's sync time.
                            long now = System.currentTimeMillis();
                            dbHelper.detachFromInvoice(itemId, now); // set to item
                            if (!TextUtils.isEmpty(invoiceId)) {
                                // This must run before execute below. recalculateTotals writes
                                // totalAmount and balanceAmount on this activity, and the queued
                                // runnable sends those fields to the cloud.
                                recalculateTotals(TimeDetailsActivity.this, invoiceId);
                            }
                            executor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    long time = AppUtils.getNetworkTime();
                                    // Local sync times are only updated after the matching
                                    // CloudSync call returns. Any exception skips the remaining
                                    // steps and is only printed, so the local row keeps its older
                                    // sync time.
                                    try {
                                        CloudSync.removeInvoiceFromItem(itemId, time);
                                        dbHelper.updateItemSyncTime(itemId, time);
                                        if (!TextUtils.isEmpty(invoiceId)) {  // update to invoice
                                            CloudSync.updateAmounts(invoiceId, totalAmount, balanceAmount, time);
                                            // The same call marks the document synced for an
                                            // invoice here and for an estimate in the branch
                                            // below, keyed by that document's id.
                                            dbHelper.markInvoiceSynced(invoiceId, time);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        } else if (!noEstimate) {
                            noEstimate = true;
                            cancelIv.setVisibility(View.GONE);
                            issueLabel.setText(getResources().getString(R.string.issue_an_invoice));
                            invoiceTv.setText("");
                            clientTv.setText("");
                            long now = System.currentTimeMillis();
                            dbHelper.detachFromEstimate(itemId, now); // set to item
                            if (!TextUtils.isEmpty(estimateId))
                                recalculateTotals(TimeDetailsActivity.this, estimateId);
                            executor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    long time = AppUtils.getNetworkTime();
                                    try {
                                        CloudSync.removeEstimateFromItem(itemId, time);
                                        dbHelper.updateItemSyncTime(itemId, time);
                                        if (!TextUtils.isEmpty(estimateId)) {
                                            CloudSync.updateAmounts(estimateId, totalAmount, balanceAmount, time);
                                            dbHelper.markInvoiceSynced(estimateId, time);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                        // The result is set whichever branch ran. It is only delivered when the
                        // user leaves by home or back.
                        resultCode = RESULT_OK;
                    }
                });
                // A null listener on the negative button just dismisses the dialog without
                // changing anything.
                builder.setNegativeButton(R.string.cancel, null);
                builder.create().show();
            }
        });
        
        issueDataLayout.setOnClickListener(new View.OnClickListener() {  // go to issue invoice or estimate
            @Override
            public void onClick(View v) {
                if (!noInvoice){
                    if (!TextUtils.isEmpty(invoiceId)){
                        Intent intent = new Intent(TimeDetailsActivity.this, InvoiceDetailActivity.class);
                        intent.putExtra("data_id", invoiceId);
                        startActivityForResult(intent, 801);
                    }
                } else {
                    if (! noEstimate){
                        if (!TextUtils.isEmpty(estimateId)){
                            Intent intent = new Intent(TimeDetailsActivity.this, EstimateDetailsActivity.class);
                            intent.putExtra("dataID", estimateId);
                            startActivityForResult(intent, 801);
                        }
                    } else {   // create a new invoice from this item
                        // With no link, ItemConfigureActivity is opened with data_type 2, this
                        // item's id and issue_invoice true. Its OK result comes back as request
                        // 871 and triggers a reload.
                        Intent intent = new Intent(TimeDetailsActivity.this, ItemConfigureActivity.class);
                        intent.putExtra("data_type", 2);
                        intent.putExtra("item_id", itemId);
                        intent.putExtra("issue_invoice", true);
                        startActivityForResult(intent, 871);
                    }
                }
            }
        });

        attachTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The viewer opens only when the full-size file is already on disk. Until the
                // download started by the handler has finished, tapping does nothing.
                if (!TextUtils.isEmpty(attachmentName)){
                    final String filePath = appDir + "/Image/crop/" + attachmentName + ".jpg";
                    if (CommonUtils.fileExists(filePath)){
                        Intent intent = new Intent(TimeDetailsActivity.this, ImageActivity.class);
                        intent.putExtra("path", filePath);
                        startActivity(intent);
                    }
                }
            }
        });

        // Initial load: the message is sent only after loadItem returns on the worker thread, so
        // the handler reads fields that are already filled.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                loadItem(itemId);
                handler.sendEmptyMessage(0);
            }
        });
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_edit, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id == android.R.id.home) {
             // An untouched resultCode is 0, which equals RESULT_CANCELED, so the caller learns of
             // a change only after a detach or a successful child screen.
             setResult(resultCode);
            finish();
        } else if (id == R.id.edit) {
            // The editor is opened with isEdit true and this item's id, under request 857.
            Intent intent = new Intent(TimeDetailsActivity.this, NewTimeActivity.class);
            intent.putExtra("isEdit", true);
            intent.putExtra("item_id", itemId);
            startActivityForResult(intent, 857);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onActivityResult(final int requestCode, int resultCode, Intent data) {
        // Request 857 is the editor: "save_new" set to true finishes this screen with OK, and
        // otherwise the entry is reloaded. Request 801 is the invoice or estimate details screen
        // and reloads on RESULT_OK or 883. Request 871 is issuing a new invoice; it may show the
        // sign-up dialog and then reloads. Every accepted result also sets this.resultCode to
        // RESULT_OK for the caller.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 857){
            if (resultCode == RESULT_OK){
                this.resultCode = RESULT_OK;
                boolean new_tag = false;
                if (data != null)
                    new_tag = data.getBooleanExtra("save_new", false);
                if (new_tag) {
                    this.setResult(RESULT_OK);
                    finish();
                } else {
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            loadItem(itemId);
                            handler.sendEmptyMessage(0);
                        }
                    });
                }
            }
        } else if (requestCode == 801){
            if (resultCode == RESULT_OK || resultCode == 883){
                this.resultCode = RESULT_OK;
                // Like the other branches, the reload is queued on the executor.
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        loadItem(itemId);
                        handler.sendEmptyMessage(0);
                    }
                });
            }
        } else if (requestCode == 871 && resultCode == RESULT_OK) {
            AppUtils.showSignUpDialogIfDue(this);
            this.resultCode = RESULT_OK;
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    loadItem(itemId);
                    handler.sendEmptyMessage(0);
                }
            });
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // shutdown stops new tasks from being accepted but lets queued and running loads and syncs
        // finish.
        executor.shutdown();
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // setResult must come before finish so the caller receives resultCode. The event is still
        // passed to super afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN){
             setResult(resultCode);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }


    public final void loadItem(String id){
        // Runs on the executor. The JSON numbering record gives "in_prefix" for invoice labels and
        // "es_prefix" for estimate labels, the latter kept in invPrefix. A missing record or bad
        // JSON is printed and leaves both prefixes empty, so labels carry only the number.
        String numberPrefix = "", invPrefix = "";
        String thisPrefixData = dbHelper.getNumberingInfo(MyApplication.userId);
        if (!TextUtils.isEmpty(thisPrefixData)) {
            try {
                JSONObject json = new JSONObject(thisPrefixData);
                numberPrefix = json.optString("in_prefix");
                invPrefix = json.optString("es_prefix");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        Cursor cursor = dbHelper.queryItem(id);
        // When no row matches, every field keeps its previous value and the cursor is still
        // closed. The handler then redraws from those values.
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            startDate = cursor.getLong(cursor.getColumnIndex("data_date0"));
            endDate = cursor.getLong(cursor.getColumnIndex("data_date1"));
            clientId = cursor.getString(cursor.getColumnIndex("data_client_id"));
            description = cursor.getString(cursor.getColumnIndex("data_description"));
            allDay = cursor.getInt(cursor.getColumnIndex("item_time_isAllDay"));
            // The parent invoice id is held in data_father_id and the estimate id in
            // data_link_estimate. Either may be empty, which skips its lookup below.
            invoiceId = cursor.getString(cursor.getColumnIndex("data_father_id"));
            estimateId = cursor.getString(cursor.getColumnIndex("data_link_estimate"));

            unitPrice = cursor.getDouble(cursor.getColumnIndex("item_unit_price"));
            int discountCurrencyStyle = cursor.getInt(cursor.getColumnIndex("item_discount_currency_style"));
            int discountStyle = cursor.getInt(cursor.getColumnIndex("item_discount_style"));
            double discountValue = cursor.getDouble(cursor.getColumnIndex("item_discount_value"));
            double quantity = cursor.getDouble(cursor.getColumnIndex("item_quantity"));
            double taxRate = cursor.getDouble(cursor.getColumnIndex("item_tax_rate"));

            attachmentName = cursor.getString(cursor.getColumnIndex("item_e_attachment"));
            app.invoice.AppUtils.logAppend(new StringBuilder(), attachmentName, "   ", "time attachment");

            // An unknown client leaves clientName and avatarFile as they were.
            ClientInfo info = dbHelper.getClient(clientId);
            if (info != null){
                clientName = info.name;
                avatarFile = info.photoId;
            }

            // The flag flips to false only when the document row is returned by
            // queryUndeletedInvoice. Label example: prefix "INV" and number 12 give the invoice
            // string followed by "#INV12", while an empty prefix gives "#12".
            if (!TextUtils.isEmpty(invoiceId)){
                Cursor icursor = dbHelper.queryUndeletedInvoice(invoiceId);
                if (icursor.getCount() > 0){
                    noInvoice = false;
                    icursor.moveToFirst();
                    totalAmount = icursor.getDouble(icursor.getColumnIndex("total_amount"));
                    balanceAmount = icursor.getDouble(icursor.getColumnIndex("balance_amount"));
                    int tax_inclusive = icursor.getInt(icursor.getColumnIndex("in_tax_inclusive"));
                    int number = icursor.getInt(icursor.getColumnIndex("in_number"));
                    if (!TextUtils.isEmpty(numberPrefix)) {
                        invoiceLabel =  getResources().getString(R.string.invoice) + "#"
                                + numberPrefix + number;
                    } else {
                        invoiceLabel =  getResources().getString(R.string.invoice) + "#"
                                + number;
                    }
                }
                icursor.close();
            }
            // Estimates are read through the same query as invoices. Because this runs after the
            // invoice lookup, an item with both links ends with the estimate's totalAmount and
            // balanceAmount in the fields.
            if (!TextUtils.isEmpty(estimateId)){
                Cursor icursor = dbHelper.queryUndeletedInvoice(estimateId);
                if (icursor.getCount() > 0){
                    noEstimate = false;
                    icursor.moveToFirst();
                    totalAmount = icursor.getDouble(icursor.getColumnIndex("total_amount"));
                    balanceAmount = icursor.getDouble(icursor.getColumnIndex("balance_amount"));
                    int tax_inclusive = icursor.getInt(icursor.getColumnIndex("in_tax_inclusive"));
                    int number = icursor.getInt(icursor.getColumnIndex("in_number"));
                    if (!TextUtils.isEmpty(invPrefix)) {
                        estimateLabel =  getResources().getString(R.string.estimate) + "#"
                                + invPrefix + number;
                    } else {
                        estimateLabel =  getResources().getString(R.string.estimate) + "#"
                                + number;
                    }
                }
                icursor.close();
            }

            if (allDay == 0) {
                // Timed entries show hours and minutes from the millisecond gap. For example,
                // 09:00 to 11:45 gives 9900 s, so 9900/3600 = 2 and (9900%3600)/60 = 45, shown as
                // "2h 45min". Seconds are dropped.
                long gap = (endDate - startDate) / 1000;
                duration = (int) (gap / 3600) + "h " + (int) ((gap % 3600) / 60) + "min";
            } else {
                // All-day entries count calendar days inclusively. Both ends are moved to local
                // midnight, the difference is rounded to whole days and one is added. A single day
                // gives "1d", and Jan 1 to Jan 3 gives 2+1 = "3d". Rounding also absorbs 23- or
                // 25-hour days, because 23/24 rounds to 1.
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(this.startDate);
                cal.set(Calendar.HOUR_OF_DAY, 0); cal.set(Calendar.MINUTE, 0);
                long start = CommonUtils.setCalendarTime(cal, Calendar.SECOND, 0, Calendar.MILLISECOND,0);
                cal.setTimeInMillis(this.endDate);
                cal.set(Calendar.HOUR_OF_DAY, 0); cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0); cal.set(Calendar.MILLISECOND, 0);
                long end = cal.getTimeInMillis();
                long gapDay = Math.round((end - start) / (1000.0 * 60 * 60 * 24)) + 1;
                duration = (int) gapDay + "d";
            }
        }
        cursor.close();
    }

    // called with parent
    public static void recalculateTotals(TimeDetailsActivity activity, String dataId){  // dataId: invoice or estimate
        // Recomputes the invoice or estimate dataId from its line items, writes total and balance
        // to its row with device time, and copies both onto the activity for the cloud sync that
        // follows. A null activity throws at once. An empty id or a missing row does nothing and
        // leaves the activity fields as they were.
        Objects.requireNonNull(activity);
         if (!TextUtils.isEmpty(dataId)){
            Cursor cursor = activity.dbHelper.getInvoiceCursor(dataId);
            if (cursor.getCount() > 0){
                // Type 0 reads lines through getItemsOfInvoice and any other type through getItemsOfEstimate.
                int type = app.invoice.AppUtils.getIntColumn(cursor, "data_type");   // 0: invoice
                int tax_inclusive = cursor.getInt(cursor.getColumnIndex("in_tax_inclusive"));
                int discount_currency = cursor.getInt(cursor.getColumnIndex("item_discount_currency_style"));
                int discount_style = cursor.getInt(cursor.getColumnIndex("item_discount_style"));
                double discount_value = cursor.getDouble(cursor.getColumnIndex("item_discount_value"));
                Cursor subCursor;
                if (type == 0){
                    subCursor = activity.dbHelper.getItemsOfInvoice(dataId);
                } else {
                    subCursor = activity.dbHelper.getItemsOfEstimate(dataId);
                }

                // First pass: sub collects each line's two-place amount, and items keeps each
                // line's tax rate and amount for the tax pass below.
                double sub = 0.0;
                ArrayList<Map> items = new ArrayList<>();
                while (subCursor.moveToNext()){
                    int itemDiscountStyle = subCursor.getInt(subCursor.getColumnIndex("item_discount_style"));
                    int itemDiscountCurrency = subCursor.getInt(subCursor.getColumnIndex("item_discount_currency_style"));
                    double itemDiscountValue = subCursor.getDouble(subCursor.getColumnIndex("item_discount_value"));
                    double unitPrice = subCursor.getDouble(subCursor.getColumnIndex("item_unit_price"));
                    double quantity = subCursor.getDouble(subCursor.getColumnIndex("item_quantity"));
                    double taxRate = subCursor.getDouble(subCursor.getColumnIndex("item_tax_rate"));

                    BigDecimal itemDiscount;
                    // Line discount style 0 gives a negative amount (a deduction) and any other
                    // style a positive one. Currency style 0 treats the value as a percentage of
                    // quantity times unit price, rounded half-up to 2 places; any other currency
                    // style uses the value as a fixed amount. For example, style 0 with 10 percent
                    // on 2 × 50 gives -10.00.
                    if (itemDiscountStyle == 0) {
                        if (itemDiscountCurrency == 0) {
                            itemDiscount = CommonUtils.divideWithScale(100, CommonUtils.multiplyBy(itemDiscountValue,
                                    new BigDecimal(-quantity).multiply(new BigDecimal(unitPrice))), 5, BigDecimal.ROUND_HALF_UP)
                                    .setScale(2, BigDecimal.ROUND_HALF_UP);
                        } else itemDiscount = new BigDecimal(-itemDiscountValue);
                    } else {
                        if (itemDiscountCurrency == 0) {
                            itemDiscount = CommonUtils.divideWithScale(100, CommonUtils.multiplyBy(itemDiscountValue,
                                    new BigDecimal(quantity).multiply(new BigDecimal(unitPrice))), 5, BigDecimal.ROUND_HALF_UP)
                                    .setScale(2, BigDecimal.ROUND_HALF_UP);
                        } else itemDiscount = new BigDecimal(itemDiscountValue);
                    }
                    // The line amount comes back from multiplyAddAndRound, given quantity, unit
                    // price and the signed line discount, rounded half-up to 2 places.
                    double summary = app.invoice.AppUtils.multiplyAddAndRound(new BigDecimal(quantity), new BigDecimal(unitPrice), itemDiscount, 2, BigDecimal.ROUND_HALF_UP);
                    sub += summary;
                    Map map = new HashMap();
                    map.put("rate", taxRate);
                    map.put("summary", summary);
                    items.add(map);
                }
                subCursor.close();

                double discount;
                BigDecimal _discount;
                // Two forms of the document discount are kept: discount as a signed percentage for
                // the tax base, and _discount as a signed money amount added to sub. A fixed
                // amount is turned into a percentage of sub. For example, value 20 on sub 200 with
                // style 0 gives discount -10 and _discount -20.
                if (discount_style == 0) {
                    if (discount_currency == 0) {  // Percent
                        discount = -discount_value;
                        _discount = CommonUtils.divideWithScale(100, CommonUtils.multiplyBy(discount_value,
                                new BigDecimal(-sub)), 5, BigDecimal.ROUND_HALF_UP).
                                setScale(2, BigDecimal.ROUND_HALF_UP);
                    } else {
                        discount = -discount_value * 100 / sub;
                        _discount = new BigDecimal(-discount_value);
                    }
                } else {
                    if (discount_currency == 0) {
                        discount = discount_value;
                        _discount = CommonUtils.divideWithScale(100, CommonUtils.multiplyBy(discount_value,
                                new BigDecimal(sub)), 5, BigDecimal.ROUND_HALF_UP).
                                setScale(2, BigDecimal.ROUND_HALF_UP);
                    } else {
                        discount =  discount_value * 100 / sub;
                        _discount = new BigDecimal(discount_value);
                    }
                }
                // total is the pre-tax amount: for example, sub 100 with a 10 percent deduction
                // gives 90.
                BigDecimal total = new BigDecimal(sub).add(_discount); // sub + _discount
                double tax = 0.0;
                for(Map map : items){
                    double rate = (double)map.get("rate");
                    double summary = (double)map.get("summary");
                    BigDecimal _summary;
                    if (tax_inclusive == 1){  // tax include
                        // With tax-inclusive prices, each line is first reduced to its net amount:
                        // summary × 100 / (rate + 100). For example, 110 at rate 10 becomes
                        // 100.00000.
                        _summary = app.invoice.AppUtils.multiplyByInt(100, new BigDecimal(summary))
                                .divide(new BigDecimal(rate + 100), 5, BigDecimal.ROUND_HALF_UP);
                    } else {
                        _summary = new BigDecimal(summary);
                    }

                    // The document discount percentage scales each line's tax base: net 100 with
                    // discount -10 gives a base of 90. Dividing by 100 always ends in a finite
                    // decimal, so this unscaled BigDecimal divide cannot throw.
                    BigDecimal taxBase = _summary.multiply(new BigDecimal(discount + 100))
                            .divide(new BigDecimal(100));
                    // Line tax is rate times base over 100, rounded half-up to 2 places. For
                    // example, rate 10 on base 90 gives 9.00. Each line is rounded before summing.
                    double taxAmount = CommonUtils.divideToDouble(100, new BigDecimal(app.invoice.AppUtils.
                            concatDouble(rate,"")).multiply(taxBase), 2, BigDecimal.ROUND_HALF_UP);
                    map.put("tax_amount", taxAmount);
                    tax += taxAmount;
                }
                double _tax = new BigDecimal(tax).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                // cal total and balance
                double totalAmount;
                // Exclusive pricing adds the tax on top: 90 + 9 = 99.00. Inclusive pricing leaves
                // the tax inside the prices, so the total stays at the discounted 90.00.
                if (tax_inclusive == 0) { // tax exclude
                    totalAmount =  total.add(new BigDecimal(_tax)).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                } else {
                    totalAmount = total.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                }
                // These activity fields are what the detach runnable later sends through
                // CloudSync.updateAmounts, so they must be set before that runnable is queued.
                activity.totalAmount = totalAmount;
                // The balance is the new total minus whatever dbHelper.getPaidAmount gives for the same
                // document.
                double balance = activity.balanceAmount = totalAmount - activity.dbHelper.getPaidAmount(dataId);
                // The local row is stamped with device time. The later cloud update overwrites its
                // sync mark with network time.
                long now = System.currentTimeMillis();
                activity.dbHelper.updateInvoiceTotal(dataId, totalAmount, balance, now);
            }
            cursor.close();
        }
    }
}
