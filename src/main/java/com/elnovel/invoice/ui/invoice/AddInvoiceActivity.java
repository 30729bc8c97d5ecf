/*
 * Builds and edits one invoice (docType 0) or estimate (any other docType), keeping its lines as
 * Bundles in items and the money figures in fields that every editing path must bring back into
 * agreement. onCreate either sets up a new document from saved settings, a client, an incoming
 * line or an estimate being converted, or loads a stored document on the executor; both loaders
 * end by posting the lines and signalling uiHandler so the main thread redraws everything. Results
 * from child screens arrive through onActivityResult and onNewIntent. Each one changes items, the
 * discount or the client, rebuilds or resets taxSummaries, calls recalculateTotals and redraws
 * subtotal, tax, total and balance. Saving writes deletions, changed lines, the document, history
 * records and pending payments to the local database, then on the executor recomputes linked
 * documents, pushes the same rows to the cloud tables and uploads the photos.
 */
package com.elnovel.invoice.ui.invoice;

import permission.PermissionUtils;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import app.invoice.InvoiceDao;

import com.amazonaws.mobile.client.AWSMobileClient;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapper;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferNetworkLossHandler;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.elnovel.invoice.MainActivity;
import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.aws.DynamoDB.table.InvoiceTable;
import com.elnovel.invoice.ui.client.AddClientActivity;
import com.elnovel.invoice.ui.client.ClientListActivity;
import com.elnovel.invoice.ui.estimate.EstimateDateSetupActivity;
import com.elnovel.invoice.ui.item.DiscountAndMarkupActivity;
import com.elnovel.invoice.ui.item.ItemConfigureActivity;
import com.elnovel.invoice.view.CircleImageView;
import com.elnovel.invoice.view.MyListView;
import com.elnovel.invoicepro.a.R;

import androidx.appcompat.app.ActionBar;
import app.adapter.AddedItemAdapter;
import app.adapter.ImageListAdapter;
import app.adapter.SumTaxAdapter;
import base.BaseActivity;
import app.invoice.SyncHelper;
import app.invoice.draw.CommonUtils;
import app.invoice.ui.DeleteItemClickListener;
import app.invoice.ui.GalleryClickListener;
import app.invoice.ui.TakePhotoClickListener;
import app.outline.TextAndExportUtils;
import model.ClientInfo;
import model.DiscountInfo;
import model.InvoiceInfo;
import model.InvoiceItem;
import model.InvoiceRecord;
import model.NumberingInfo;
import model.PaymentInfo;
import model.PaymentRecord;
import model.PendingPayments;
import model.TaxInfo;
import app.settings.listeners.TextHelper;
import cloud.CloudSync;
import transfer.UploadListener;
import app.util.AppUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class AddInvoiceActivity extends BaseActivity implements View.OnClickListener {

    public static final int ZERO = 0;

    /**
     * Creation time of a stored document, read while loading. On update saveInvoice writes it back
     * unchanged, whereas a new document takes the save time instead.
     */
    public long createAt;

    /**
     * Note text used by the preview. The note watcher assigns it only while the text has between 1
     * and 1000 characters, and the loaders and template settings also fill it. saveInvoice reads
     * the note field itself instead of this field.
     */
    public String description;
    /**
     * Newline-separated photo ids, each a crop file name under appDir/Image/crop without its
     * ".jpg", e.g. "a1\nb2" for a1.jpg and b2.jpg. cropPhoto appends to it, showPhotoPaths
     * rebuilds it from photoPaths, and the edit loader splits it back into paths.
     */
    public String attachments;
    /**
     * Notification history text read from the stored document. It is only carried through to
     * attribute1 of the document's cloud row, and only when non-empty.
     */
    public String notifHistory;
    /**
     * Prefix placed after " #" in the title; loadNumbering picks the invoice or the estimate
     * prefix by docType.
     */
    public String invoicePrefix = "";

    /**
     * clientId drives the client row, the preview menu item and the removal of a client's lines,
     * and save refuses to run while it is empty. estimateLink is the stored document's own link,
     * written back on update, while estimateId is set only when this screen converts an estimate
     * into a new document.
     */
    public String clientId, clientName, clientAvatar, estimateLink, estimateId;
    /**
     * Money figures for the whole document. subtotal is the sum of line totals, discountAmount the
     * signed document adjustment (negative for a discount, positive for a markup), discountValue
     * the raw entered amount or percent, taxTotal the sum of per-line taxes, and balance is total
     * minus paidAmount rounded to two places.
     */
    public double balance, total, subtotal, paidAmount, taxTotal, discountAmount, discountValue;

    /**
     * Reference time for labelling the issue date as today in updateDueText. onCreate gives it the
     * same value as issueDate for a new document, and updateDueText reassigns it whenever it
     * counts the days left.
     */
    public long todayMillis;

    public String currencySymbol;

    public boolean isEditing = false;

    /**
     * allowTax 1 sends taxInfo to the item screen. allowDiscount -1 or 0 hides the document
     * discount row, while 0 or 2 send discountInfo to the item screen; -1 is set when the discount
     * settings are switched off, and when editing both flags come from the stored row.
     */
    public int allowTax = 1, allowDiscount = 2, docType;
    public int discountStyle = 0;                        //折扣样式，0-折扣                1-markup
    public int discountCurrencyStyle = 1;               //折扣货币样式，0-（%）         1-货币（$）
    /**
     * Reminder time of the stored document. On save, a changed invoice date is reported back to
     * the caller only if this time is still in the future, and a positive value is sent as
     * attribute0 of the cloud row.
     */
    public long remindDate;
    /**
     * JSON settings strings parsed through SyncHelper. loadNumbering always refreshes numberInfo,
     * discountInfo and taxInfo from the settings row; designInfo, customLabels and paymentInfo
     * come from settings only for a new document and from the stored row when editing, and
     * companyInfo is always re-read for companyId.
     */
    public String designInfo = null;
    public String numberInfo = null, discountInfo = null, taxInfo = null, companyInfo = null, customLabels = null, paymentInfo = null;

    /**
     * Replaced by dueTerms from the payment settings when they parse; dueDate for a new invoice is
     * issueDate plus this many days.
     */
    public int dueDays = 7;    //默认7天付款时间

    /**
     * cameraPath is the file the camera writes to. launchCamera sets it and a gallery pick clears
     * it, and whether it is empty makes cropPhoto choose between EXIF data and the content
     * provider for the rotation. cropPath names the newest crop file of each cropPhoto call.
     */
    public String cropPath, cameraPath;
    /**
     * Source that cropPhoto decodes: a FileProvider or file URI of the camera target, or the URI
     * the gallery returned.
     */
    public Uri photoUri;
    /**
     * Two-thread pool running the edit load, the estimate copy, the item conversion and the
     * post-save sync; onDestroy shuts it down.
     */
    public ExecutorService executor;
    /**
     * Carried over from the stored row and written back on update; a new document is saved with
     * hasSent 0 and, for an estimate, estimateState 0.
     */
    public int estimateState = 0, hasSent = 0;
    /**
     * fromClient decides where save returns after converting an estimate. issueInvoice means the
     * starting intent also carries a line in its "data" extra, which onCreate adds through
     * applyItemResult.
     */
    public boolean fromClient = false, issueInvoice = false;
    public int taxInclusive = 0; //tax_inclusive 默认0，关闭状态（0-false，1-true）

    public TextView titleTv, dueDateTv, clientNameTv, addItemsTv, addPhotoTv, vatTitleTv, vatTv, totalTv,
            paidAmountTv, balanceDueTv, addPaymentTv, textCountTv, subDiscountTv, subDiscountTitleTv, deleteBt;
    public TextView subtotalTv;
    public RelativeLayout subDiscountRl, addPaymentRl;
    public EditText noteEt;
    public CircleImageView avatarIv;
    public Bitmap avatarBitmap;
    public MenuItem previewItem;
    public ImageView clientDeleteIv;
    public RelativeLayout invoiceTitleRl;
    public LinearLayout amountDataLl, paidLl;
    public MyListView itemListView, taxListView, photoListView;
    public AddedItemAdapter itemAdapter;
    public SumTaxAdapter taxAdapter;
    public ImageListAdapter photoAdapter;
    /**
     * Each Bundle is one line, keyed by data_id and carrying tax_rate, total_amount, data_type and
     * the isNew, isEdit and isChange flags that decide how saveInvoice writes it. removedItems
     * collects lines taken off the document; saveInvoice detaches or deletes each one locally and
     * the sync deletes them remotely.
     */
    public ArrayList<Bundle> items, removedItems;
    /**
     * Absolute paths of the full-size crop files shown in the photo list; its order sets the order
     * of ids in attachments.
     */
    public ArrayList<String> photoPaths;
    /**
     * One map per distinct positive tax rate, holding "rate", "summary" (sum of line totals at
     * that rate) and "tax_amount", which recalculateTotals adds into. taxRates holds the same
     * rates for the contains check while the maps are built, so the two lists must be cleared and
     * rebuilt together.
     */
    public ArrayList<Map<String, Double>> taxSummaries;
    public ArrayList<Double> taxRates;
    public InvoiceRecord historyRecord;

    /**
     * When true, saving also records set_invoice in prefs and restarts the main screen in a
     * cleared task with first_set.
     */
    public Boolean firstSet = false;  //判断是不是第一次进来
    public int invoiceNum;
    /**
     * Millisecond times. dueDate is stored only for invoices, since saveInvoice copies it into
     * date1 only when docType is 0; estimates show issueDate alone.
     */
    public long issueDate, dueDate;
    /**
     * invoiceId stays null for a new document until saveInvoice gives it a random UUID, and its
     * emptiness marks the screen as new in onCreate, the menu and the save. companyId comes from
     * the application for a new document and from the stored row when editing.
     */
    public String invoiceId = null, numberId, companyId, appDir;
    public InvoiceDao dbHelper;
    /**
     * Where the current photo came from: 1 after the camera, 2 after the gallery, -1 before any.
     * Only 1 lets cropPhoto delete the camera file once the crop is written.
     */
    public int photoSource = -1;
    public SharedPreferences prefs;
    public ArrayList<String> unusedList;
    /**
     * Set when the invoice date screen returns; with a reminder still in the future, save then
     * hands the new due date back in its result.
     */
    public boolean dateChanged = false;
    /**
     * Main-thread redraw target: a Handler built without a Looper uses the looper of the thread
     * that constructs it, here the activity's. The loaders post their line list first and send
     * message 0 after it, so items already holds the new lines when handleMessage runs.
     */
    public Handler uiHandler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Note and client are drawn only when they have a value, so a redraw never blanks text
            // already shown by the result handlers.
            if (!TextUtils.isEmpty(description)) {
                noteEt.setText(description);
            }
            if (!TextUtils.isEmpty(clientName)) {
                clientNameTv.setText(clientName);
                clientNameTv.setTextColor(getResources().getColor(R.color.text_color));
                clientDeleteIv.setVisibility(View.VISIBLE);
            }
            if (avatarBitmap != null) {
                avatarIv.setImageBitmap(avatarBitmap);
            }
            // taxRates and taxSummaries are rebuilt here from all items. With no items the whole
            // totals block is skipped.
            if (items.size() > 0) {
                itemAdapter.setItems(items, taxInclusive);
                itemAdapter.notifyDataSetChanged();

                if (docType == 0) {
                    addPaymentRl.setVisibility(View.VISIBLE);
                } else {
                    addPaymentRl.setVisibility(View.GONE);
                }
                amountDataLl.setVisibility(View.VISIBLE);

                // Subtotal and both lists restart because recalculateTotals adds each line's tax
                // into the tax_amount of the matching map; starting from new maps keeps a second
                // redraw from doubling the tax.
                subtotal = 0.00;
                taxRates.clear();
                taxSummaries.clear();
                for (Bundle bundle : items) {
                    double taxRate = bundle.getDouble("tax_rate");
                    double amount = bundle.getDouble("total_amount");
                    subtotal += amount;
                    // Lines with a rate of 0 or less count toward subtotal but get no summary row.
                    // For lines of 100 at 10%, 50 at 10% and 80 at 5%, two maps result: rate 10
                    // with summary 150 and rate 5 with summary 80.
                    if (taxRate > 0) {
                        if (!taxRates.contains(taxRate)) {
                            taxRates.add(taxRate);
                            HashMap<String, Double> summary = new HashMap<>();
                            summary.put("rate", taxRate);
                            summary.put("summary", amount);
                            taxSummaries.add(summary);
                        } else {
                            for (Map<String, Double> summaryMap : taxSummaries) {
                                // get returns a Double, and comparing it with the primitive
                                // taxRate unboxes it, so the test compares numbers, not
                                // references. The match is exact, so 10.0 and 10.000001 would be
                                // separate rows.
                                if (summaryMap.get("rate") == taxRate) {
                                    double summary = summaryMap.get("summary");
                                    summaryMap.put("summary", summary + amount);
                                }
                            }
                        }
                    }
                }

                // subtotal goes through the text from appendDouble into a BigDecimal and is
                // rounded half up to two places, so a decimal text of 12.345 becomes 12.35 before
                // the discount and tax use it.
                BigDecimal bigDecimal1 = new BigDecimal(app.invoice.AppUtils.appendDouble(new StringBuilder(), subtotal, ""));
                BigDecimal bigDecimal = bigDecimal1.setScale(2, BigDecimal.ROUND_HALF_UP);
                subtotal = bigDecimal.doubleValue();
                // Called after subtotal is rounded and the maps are fresh, because it reads both
                // to produce discountAmount, taxTotal, total and each map's tax_amount.
                recalculateTotals();

                //小计
                app.invoice.AppUtils.appendFormattedDoubleToView(subtotal, new StringBuilder().append(currencySymbol), subtotalTv);

                //税或增值税，是否包含增税字样
                if (taxInclusive == 1) {
                    TextAndExportUtils.setResText(AddInvoiceActivity.this, R.string.vat_incl, vatTitleTv);
                } else {
                    TextAndExportUtils.setResText(AddInvoiceActivity.this, R.string.vat_excl, vatTitleTv);
                }

                //税文本
                if (taxTotal > 0) {
                    app.invoice.AppUtils.appendFormattedDoubleToView(taxTotal, new StringBuilder().append(currencySymbol), vatTv);
                } else {
                    vatTv.setText("");
                }

                taxAdapter.currencyCode = currencySymbol;
                taxAdapter.setItems(taxSummaries);
                taxAdapter.notifyDataSetChanged();

                //总计
                app.invoice.AppUtils.appendFormattedDoubleToView(total, new StringBuilder().append(currencySymbol), totalTv);

                // Balance follows total and is rounded the same way; a total of 118.00 with
                // paidAmount 50 gives 68.00.
                balance = total - paidAmount;
                BigDecimal bigDecimalTemp1 = new BigDecimal(app.invoice.AppUtils.appendDouble(new StringBuilder(), balance, ""));
                BigDecimal bigDecimalTemp = bigDecimalTemp1.setScale(2, BigDecimal.ROUND_HALF_UP);
                balance = bigDecimalTemp.doubleValue();
                app.invoice.AppUtils.appendFormattedDoubleToView(balance, new StringBuilder().append(currencySymbol), balanceDueTv);
                app.invoice.AppUtils.appendFormattedDoubleToView(paidAmount, new StringBuilder().append(currencySymbol), paidAmountTv);

                // A balance of zero or below turns the payment link into the history view; total
                // 100 with 100 paid gives 0 and shows payment history.
                if (balance <= 0) {
                    TextAndExportUtils.setResText(AddInvoiceActivity.this, R.string.payment_history, addPaymentTv);
                } else {
                    TextAndExportUtils.setResText(AddInvoiceActivity.this, R.string.add_payment, addPaymentTv);
                }
            }

            // Runs even with no lines, so the discount row always follows the current
            // allowDiscount, style and value on every redraw.
            if (allowDiscount == -1 || allowDiscount == 0) {
                subDiscountRl.setVisibility(View.GONE);
            } else {
                subDiscountRl.setVisibility(View.VISIBLE);
                if (discountStyle == 0) {
                    TextAndExportUtils.setResText(AddInvoiceActivity.this, R.string.sub_discount, subDiscountTitleTv);
                } else {
                    TextAndExportUtils.setResText(AddInvoiceActivity.this, R.string.sub_markup, subDiscountTitleTv);
                }

                if (discountCurrencyStyle == 0) {
                    subDiscountTv.setText(discountValue + "%");
                } else {
                    TextAndExportUtils.setMoneyText(new StringBuilder().append(currencySymbol), discountValue, subDiscountTv);
                }
            }

            // Title is the document word, " #", the prefix when it is non-empty, then invoiceNum
            // passed to setIntText; the estimate branch below builds the same with the estimate
            // word.
            if (docType == 0) {
                if (!TextUtils.isEmpty(invoicePrefix)) {
                    TextAndExportUtils.setIntText(new StringBuilder().append(getResources().getString(R.string.invoice)).append(" #").append(invoicePrefix), invoiceNum, titleTv);
                } else {
                    TextAndExportUtils.setIntText(new StringBuilder().append(getResources().getString(R.string.invoice)).append(" #"), invoiceNum, titleTv);
                }
                // Invoices get the due label from updateDueText; estimates have no due date, so
                // only the issue date is written.
                updateDueText(issueDate, dueDate);
            } else {
                if (!TextUtils.isEmpty(invoicePrefix)) {
                    TextAndExportUtils.setIntText(new StringBuilder().append(getResources().getString(R.string.estimate)).append(" #").append(invoicePrefix), invoiceNum, titleTv);
                } else {
                    TextAndExportUtils.setIntText(new StringBuilder().append(getResources().getString(R.string.estimate)).append(" #"), invoiceNum, titleTv);
                }
                dueDateTv.setText(AppUtils.formatMediumDateAlt(issueDate));
            }

            // The photo list is refreshed on every redraw, including after the edit load, which
            // rebuilds photoPaths from attachments before signalling.
            photoAdapter.setImagePaths(photoPaths);
            photoAdapter.notifyDataSetChanged();
        }
    };

    /** Shows photoPaths and rebuilds attachments from it (file names without their extension). */
    private void showPhotoPaths() {
        photoAdapter.setImagePaths(photoPaths);
        photoAdapter.notifyDataSetChanged();

        // att starts null so the first id gets no separator; paths a.jpg and b.jpg give "a\nb",
        // and an empty list leaves attachments null. Each name needs a dot, which holds for the
        // .jpg names built by cropPhoto and the edit loader.
        String att = null;
        for (String path : photoPaths) {
            File attFile = new File(path);
            String fileName = attFile.getName();
            String fileId = fileName.substring(0, fileName.lastIndexOf("."));
            if (TextUtils.isEmpty(att)) {
                att = fileId;
            } else {
                att = TextHelper.concatThree(att, "\n", fileId);
            }
        }
        attachments = att;
    }

    /**
     * Handles results from the screens this activity starts, keyed by request code. The photo
     * cases feed cropPhoto, 901 and 903 resume after the system settings screen, and the item,
     * payment, discount, client and date cases update items, paidAmount, discount fields, the
     * client or the dates and redraw the figures they touch. Each money case keeps the balance
     * from before the change so the due label is redrawn only when the balance crosses zero.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {

            /* image preview back result */
            case 853:

                // The preview screen hands back the full list of paths it kept, so the list is
                // replaced rather than merged, and attachments is rebuilt to match.
                if (resultCode != RESULT_OK || data == null) {
                    return;
                }

                ArrayList<String> paths = data.getStringArrayListExtra("paths");

                photoPaths.clear();
                photoPaths.addAll(paths);
                showPhotoPaths();
                break;

            /* choose image from gallery */
            case 851:
                if (resultCode != RESULT_OK) {
                    return;
                }
                // A picker that allows several images returns them in ClipData and only the first
                // is used; pickers without ClipData return the single URI through getData.
                ClipData clipData = data.getClipData();
                if (clipData != null) {
                    ClipData.Item cd = clipData.getItemAt(0);
                    photoUri = cd.getUri();
                } else {
                    photoUri = data.getData();
                }
                // photoSource 2 with no cameraPath makes cropPhoto read the rotation from the
                // content provider and leave the picked file in place.
                photoSource = 2;
                cameraPath = null;
                cropPhoto();
                break;

            // 拍摄一张照片
            case 850:

                if (resultCode != RESULT_OK) {
                    return;
                }
                // The camera wrote into photoUri prepared by launchCamera; cameraPath is still
                // set, so cropPhoto reads the EXIF rotation from that file and deletes it
                // afterwards.
                photoSource = 1;
                cropPhoto();
                break;

            //申请权限结果返回
            case 903:

                // 903 comes back from the app settings screen after storage access was refused;
                // the picker opens here just as in the granted branch of request 902, with a plain
                // pick intent on devices the check flags and a chooser over the media store
                // elsewhere.
                if (AppUtils.isXiaomiDevice()) {
                    Intent inRead = new Intent(Intent.ACTION_PICK);
                    inRead.setType("image/*");
                    startActivityForResult(inRead, 851);
                } else {
                    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    Intent chooserIntent = Intent.createChooser(intent, getResources().getString(R.string.chose_pic));
                    startActivityForResult(chooserIntent, 851);
                }
                break;

            // 901 comes back from the app settings screen after camera access was refused; the
            // camera starts only if the permission is granted now.
            case 901:
                if (AppUtils.checkPermissionGranted(this, "android.permission.CAMERA")) {
                    launchCamera();
                }
                break;
            // item configuration result: remove the deleted item
            case 870:

                // The item screen result is handled here only for deletion; a result without
                // delete_item changes nothing.
                if (resultCode != RESULT_OK || data == null || !data.hasExtra("delete_item")) {
                    return;
                }

                // Balance before the removal, compared at the end to see whether it crossed zero.
                double oldBalance0 = balance;
                String itemId0 = data.getStringExtra("delete_item");
                for (Bundle bundle : items) {
                    double totalAmount;
                    double rate;
                    String dataId = bundle.getString("data_id");
                    // Lines without a data_id cannot match the deleted id and are skipped.
                    if (TextUtils.isEmpty(dataId)) {
                        continue;
                    }
                    //若是要删除的项
                    if (dataId.equals(itemId0)) {
                        rate = bundle.getDouble("tax_rate");
                        bundle.getInt("tax_inclusive");
                        totalAmount = bundle.getDouble("total_amount");
                        // subtotal is reduced by the removed line rather than recomputed, e.g. 300
                        // minus a line of 120 gives 180.
                        subtotal -= totalAmount;
                        //汇总税
                        Iterator<Map<String, Double>> summaryIterator = taxSummaries.iterator();
                        while (summaryIterator.hasNext()) {
                            Map<String, Double> summaryMap = summaryIterator.next();
                            double taxRate = summaryMap.get("rate");

                            if (taxRate == rate) {
                                double summary = summaryMap.get("summary");
                                summary -= totalAmount;
                                // A rate whose summary falls to zero or below disappears from both
                                // lists, e.g. rate 10 with summary 150 after removing a 150 line;
                                // otherwise the reduced summary stays.
                                if (summary <= 0) {
                                    summaryIterator.remove();
                                    taxRates.remove(taxRate);
                                } else {
                                    summaryMap.put("summary", summary);
                                }
                            }

                            // Every map's tax_amount is zeroed, not only the matching rate's,
                            // because recalculateTotals adds all the tax into these maps again.
                            if (summaryMap.containsKey("tax_amount")) {
                                summaryMap.put("tax_amount", (double) 0);
                            }
                        }

                        //添加到已删除 列表
                        removedItems.add(bundle);
                        //从列表删除
                        items.remove(bundle);
                        // Called after the line leaves items, so the removed line adds no tax.
                        recalculateTotals();
                        if (taxTotal > 0) {
                            app.invoice.AppUtils.appendFormattedDoubleToView(taxTotal, new StringBuilder().append(currencySymbol), vatTv);
                        } else {
                            vatTv.setText("");
                        }
                        // The loop stops right after items.remove; going on with the for-each over
                        // a list that was just changed would throw
                        // ConcurrentModificationException.
                        break;
                    }
                }

                // With no lines left the amount block and payment row hide and balance is set to
                // 0.
                if (items.size() <= 0) {
                    addPaymentRl.setVisibility(View.GONE);
                    amountDataLl.setVisibility(View.GONE);
                    balance = 0;
                } else {
                    app.invoice.AppUtils.appendFormattedDoubleToView(subtotal, new StringBuilder().append(currencySymbol), subtotalTv);
                    if (taxInclusive == 1) {
                        TextAndExportUtils.setResText(AddInvoiceActivity.this, R.string.vat_incl, vatTitleTv);
                    } else {
                        TextAndExportUtils.setResText(AddInvoiceActivity.this, R.string.vat_excl, vatTitleTv);
                    }
                    app.invoice.AppUtils.appendFormattedDoubleToView(total, new StringBuilder().append(currencySymbol), totalTv);
                    balance = total - paidAmount;
                    BigDecimal bigDecimalTemp1 = new BigDecimal(app.invoice.AppUtils.appendDouble(new StringBuilder(), balance, ""));
                    BigDecimal bigDecimalTemp = bigDecimalTemp1.setScale(2, BigDecimal.ROUND_HALF_UP);
                    balance = bigDecimalTemp.doubleValue();
                    String balanceDue = bigDecimalTemp.toEngineeringString();
                    CommonUtils.appendAndSetText(new StringBuilder(), currencySymbol, balanceDue, balanceDueTv);
                }

                // The due label depends on whether the balance is positive, so it is rebuilt only
                // when the balance crosses zero, e.g. from 50 to 0 or from 0 to 20.
                if ((oldBalance0 <= 0 && balance > 0) || (oldBalance0 > 0 && balance <= 0)) {
                    updateDueText(issueDate, dueDate);
                }
                // Both adapters get their lists again because a row was removed and taxSummaries
                // may have lost a rate.
                itemAdapter.setItems(items, taxInclusive);
                itemAdapter.notifyDataSetChanged();

                taxAdapter.currencyCode = currencySymbol;
                taxAdapter.setItems(taxSummaries);
                taxAdapter.notifyDataSetChanged();
                break;

            // The payment screen returns the total paid so far, which replaces paidAmount; total
            // is unchanged, so only the balance, its label and the payment link change.
            case 872:
                if (resultCode == RESULT_OK && data != null) {
                    paidAmount = data.getDoubleExtra("payment_amount", 0.0);
                    TextAndExportUtils.setMoneyText(new StringBuilder().append(currencySymbol), paidAmount, paidAmountTv);
                    double oldBalance = balance;
                    balance = total - paidAmount;
                    BigDecimal bigDecimal1 = new BigDecimal(app.invoice.AppUtils.appendDouble(new StringBuilder(), balance, ""));
                    BigDecimal bigDecimal = bigDecimal1.setScale(2, BigDecimal.ROUND_HALF_UP);
                    balance = bigDecimal.doubleValue();
                    String balanceDue = bigDecimal.toEngineeringString();
                    CommonUtils.appendAndSetText(new StringBuilder(), currencySymbol, balanceDue, balanceDueTv);
                    if (balance <= 0) {
                        TextAndExportUtils.setResText(AddInvoiceActivity.this, R.string.payment_history, addPaymentTv);
                    } else {
                        TextAndExportUtils.setResText(AddInvoiceActivity.this, R.string.add_payment, addPaymentTv);
                    }

                    if ((oldBalance <= 0 && balance > 0) || (oldBalance > 0 && balance <= 0)) {
                        updateDueText(issueDate, dueDate);
                    }
                }
                break;

            // The discount screen returns style, currency style and value. tax_amount is zeroed in
            // every map before recalculateTotals so the new per-line shares are not added onto the
            // old taxes; the lines themselves are unchanged, so subtotal is only rounded again.
            case 862:
                if (resultCode == RESULT_OK && data != null) {
                    Bundle b = data.getBundleExtra("data");
                    discountStyle = b.getInt("discount_style", 0);
                    discountCurrencyStyle = b.getInt("currency_style", 1);
                    discountValue = b.getDouble("discount_value", 0.0);

                    if (discountCurrencyStyle == 0) {
                        subDiscountTv.setText(discountValue + "%");
                    } else {
                        TextAndExportUtils.setMoneyText(new StringBuilder().append(currencySymbol), discountValue, subDiscountTv);
                    }

                    if (discountStyle == 0) {
                        TextAndExportUtils.setResText(AddInvoiceActivity.this, R.string.discount_from_subtotal, subDiscountTitleTv);
                    } else {
                        TextAndExportUtils.setResText(AddInvoiceActivity.this, R.string.markup_to_subtotal, subDiscountTitleTv);
                    }

                    for (Map<String, Double> summaryMap : taxSummaries) {
                        if (summaryMap.containsKey("tax_amount")) {
                            summaryMap.put("tax_amount", (double) 0);
                        }
                    }
                    recalculateTotals();
                    BigDecimal bigDecimal1 = new BigDecimal(app.invoice.AppUtils.appendDouble(new StringBuilder(), subtotal, ""));
                    BigDecimal bigDecimal = bigDecimal1.setScale(2, BigDecimal.ROUND_HALF_UP);
                    subtotal = bigDecimal.doubleValue();
                    String subtotal1 = bigDecimal.toEngineeringString();
                    itemAdapter.setItems(items, taxInclusive);
                    itemAdapter.notifyDataSetChanged();
                    // The amount block and, for invoices, the payment row are shown even if they
                    // were hidden before.
                    if (docType == 0) {
                        addPaymentRl.setVisibility(View.VISIBLE);
                    }
                    amountDataLl.setVisibility(View.VISIBLE);
                    CommonUtils.appendAndSetText(new StringBuilder(), currencySymbol, subtotal1, subtotalTv);
                    if (taxInclusive == 1) {
                        TextAndExportUtils.setResText(AddInvoiceActivity.this, R.string.vat_incl, vatTitleTv);
                    } else {
                        TextAndExportUtils.setResText(AddInvoiceActivity.this, R.string.vat_excl, vatTitleTv);
                    }

                    //tax column
                    if (taxTotal > 0) {
                        app.invoice.AppUtils.appendFormattedDoubleToView(taxTotal, new StringBuilder().append(currencySymbol), vatTv);
                    } else {
                        vatTv.setText("");
                    }

                    taxAdapter.currencyCode = currencySymbol;
                    taxAdapter.setItems(taxSummaries);
                    taxAdapter.notifyDataSetChanged();

                    app.invoice.AppUtils.appendFormattedDoubleToView(total, new StringBuilder().append(currencySymbol), totalTv);
                    double oldBalance = balance;
                    //Balance update
                    balance = total - paidAmount;
                    BigDecimal bigDecimalTemp1 = new BigDecimal(app.invoice.AppUtils.appendDouble(new StringBuilder(), balance, ""));
                    BigDecimal bigDecimalTemp = bigDecimalTemp1.setScale(2, BigDecimal.ROUND_HALF_UP);
                    balance = bigDecimalTemp.doubleValue();
                    String s1 = bigDecimalTemp.toEngineeringString();
                    CommonUtils.appendAndSetText(new StringBuilder(), currencySymbol, s1, balanceDueTv);

                    if ((oldBalance <= 0 && balance > 0) || (oldBalance > 0 && balance <= 0)) {
                        updateDueText(issueDate, dueDate);
                    }

                }
                break;

            //添加客户结果返回
            case 806:

                // 806 serves both the client list and the client form. RESULT_OK carries the
                // chosen client in a "data" Bundle; result 807 means the client was removed there,
                // and the screen then drops the client and their lines as the delete icon does.
                if (resultCode == RESULT_OK) {

                    if (data != null) {
                        Bundle bundle = data.getBundleExtra("data");
                        clientId = bundle.getString("client_id");
                        clientName = bundle.getString("client_name");
                        clientAvatar = bundle.getString("avatar");

                        clientNameTv.setText(clientName);
                        clientNameTv.setTextColor(getResources().getColor(R.color.text_color));
                        clientDeleteIv.setVisibility(View.VISIBLE);
                        if (previewItem != null) {
                            previewItem.setVisible(true);
                        }
                        if (!TextUtils.isEmpty(clientAvatar)) {
                            // Avatar crops live at appDir/Image/crop/<avatar>.jpg. The bitmap is
                            // scaled to 32dp tall keeping its ratio: if dpToPx gives 96px, a
                            // 192px-tall bitmap gets scale 0.5.
                            String cropPath0 = TextAndExportUtils.appendBoth(new StringBuilder().append(appDir).append("/Image/crop/"), clientAvatar, ".jpg");

                            if (CommonUtils.fileExists(cropPath0)) {
                                Bitmap cropBitmap = BitmapFactory.decodeFile(cropPath0);
                                int bitmapHeight = cropBitmap.getHeight();

                                float scale = (float) AppUtils.dpToPx(this, 32.0F) / bitmapHeight;
                                Matrix matrix = new Matrix();
                                matrix.setScale(scale, scale);
                                Bitmap dstBmp = Bitmap.createBitmap(cropBitmap, 0, 0, cropBitmap.getWidth(), cropBitmap.getHeight(), matrix, true);
                                avatarIv.setImageBitmap(dstBmp);
                            }
                        }
                    }
                } else if (resultCode == 807) {
                    TextAndExportUtils.setResText(AddInvoiceActivity.this, R.string.add_client, clientNameTv);
                    clientNameTv.setTextColor(getResources().getColor(R.color.theme_blue));
                    avatarIv.setImageResource(R.mipmap.icon_log_in_add_client);
                    if (previewItem != null) {
                        previewItem.setVisible(false);
                    }
                    clientDeleteIv.setVisibility(View.GONE);

                    // The removed client's lines join the deletions queued earlier from the item
                    // screen, and saving deletes them all. clientId must still be set when result
                    // 807 arrives.
                    for (Bundle bundle : items) {
                        String item_client_id = bundle.getString("data_client_id");
                        if (clientId.equals(item_client_id)) {
                            removedItems.add(bundle);
                        }
                    }
                    // removeAll also names every line queued earlier, but those already left
                    // items, so only this client's lines actually go.
                    items.removeAll(removedItems);
                    itemAdapter.setItems(items, taxInclusive);
                    itemAdapter.notifyDataSetChanged();
                    refreshTotals();
                    // Cleared only after the loop, because the loop compares each line against it.
                    clientId = null;
                    if (items.size() <= 0) {
                        addPaymentRl.setVisibility(View.GONE);
                        amountDataLl.setVisibility(View.GONE);
                    }
                }

                break;

            // 808 returns from the date screen for either document kind, and the Bundle keys
            // differ by docType.
            case 808:

                if (resultCode != RESULT_OK) {
                    return;
                }

                Bundle dateBundle = data.getBundleExtra("data");
                if (docType == 0) {

                    issueDate = dateBundle.getLong("invoice_date", 0L);
                    dueDate = dateBundle.getLong("due_date", 0L);

                    int temp = dateBundle.getInt("invoice_num", 0);
                    // Only a positive number from the date screen replaces invoiceNum; 0 keeps the
                    // current one.
                    if (temp > 0) {
                        invoiceNum = temp;
                    }

                    if (!TextUtils.isEmpty(invoicePrefix)) {
                        TextAndExportUtils.setIntText(new StringBuilder().append(getResources().getString(R.string.invoice)).append(" #").append(invoicePrefix), invoiceNum, titleTv);
                    } else {
                        TextAndExportUtils.setIntText(new StringBuilder().append(getResources().getString(R.string.invoice)).append(" #"), invoiceNum, titleTv);
                    }
                    updateDueText(issueDate, dueDate);
                    // Marks the dates as edited so save can report the new due date to the caller.
                    dateChanged = true;
                } else {
                    // Estimates take number and date straight from the Bundle, with 0 if a key is
                    // absent.
                    invoiceNum = dateBundle.getInt("estimate_num");
                    issueDate = dateBundle.getLong("estimate_date");

                    if (!TextUtils.isEmpty(invoicePrefix)) {
                        TextAndExportUtils.setIntText(new StringBuilder().append(getResources().getString(R.string.estimate)).append(" #").append(invoicePrefix), invoiceNum, titleTv);
                    } else {
                        TextAndExportUtils.setIntText(new StringBuilder().append(getResources().getString(R.string.estimate)).append(" #"), invoiceNum, titleTv);
                    }
                    dueDateTv.setText(AppUtils.formatMediumDateAlt(issueDate));
                }

                break;
            default:
                break;
        }

    }

    /**
     * Routes taps on the title, client, line, photo, payment, discount and delete controls, whose
     * listeners are attached at the end of onCreate. The request code each branch chooses selects
     * the matching case in onActivityResult.
     */
    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            // The current dates and number go out in a Bundle; the answer returns as 808 for both
            // document kinds.
            case R.id.invoice_title_rl:
                if (docType == 0) {
                    Intent dateIntent = new Intent(AddInvoiceActivity.this, InvoiceDateSetupActivity.class);
                    Bundle bundle = new Bundle();
                    //issue
                    bundle.putLong("invoice_date", issueDate);
                    //Due
                    bundle.putLong("due_date", dueDate);
                    bundle.putInt("invoice_num", invoiceNum);
                    dateIntent.putExtra("data", bundle);
                    startActivityForResult(dateIntent, 808);
                } else {
                    Intent dateSetupIntent = new Intent(AddInvoiceActivity.this, EstimateDateSetupActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putInt("estimate_num", invoiceNum);
                    bundle.putLong("estimate_date", issueDate);
                    dateSetupIntent.putExtra("data", bundle);
                    startActivityForResult(dateSetupIntent, 808);
                }

                break;
            // Only a confirm dialog is shown here; AddInvoiceSaveListener handles the positive
            // button.
            case R.id.delete_bt:

                String dialogMsg1 = "";
                if (docType == 0) {
                    dialogMsg1 = getResources().getString(R.string.delete_invoice_msg);
                } else {
                    dialogMsg1 = getResources().getString(R.string.delete_estimate_msg);
                }

                androidx.appcompat.app.AlertDialog.Builder deleteBuilder = new androidx.appcompat.app.AlertDialog.Builder(this);
                deleteBuilder.setMessage(dialogMsg1);
                deleteBuilder.setNegativeButton(R.string.cancel, null);
                deleteBuilder.setPositiveButton(R.string.delete, new AddInvoiceSaveListener(this));
                deleteBuilder.create().show();
                break;

            // With no clients stored the form opens blank; with clients, an empty clientId opens
            // the list and a set one opens the form in edit mode for that client. All three return
            // as 806.
            case R.id.add_client:
                if (dbHelper.hasClients(MyApplication.userId, companyId)) {
                    if (TextUtils.isEmpty(clientId)) {
                        Intent intent = new Intent(AddInvoiceActivity.this, ClientListActivity.class);
                        startActivityForResult(intent, 806);
                    } else {
                        Intent intent = new Intent(AddInvoiceActivity.this, AddClientActivity.class);
                        intent.putExtra("isEdit", true);
                        intent.putExtra("client_id", clientId);
                        startActivityForResult(intent, 806);
                    }
                } else {
                    Intent addClientIntent = new Intent(this, AddClientActivity.class);
                    startActivityForResult(addClientIntent, 806);
                }
                break;

            // Same clearing as result 807: name and avatar reset, the preview item hides, and this
            // client's lines are removed and queued for deletion before clientId is cleared.
            case R.id.client_delete_iv:

                TextAndExportUtils.setResText(AddInvoiceActivity.this, R.string.add_client, clientNameTv);
                clientNameTv.setTextColor(getResources().getColor(R.color.theme_blue));
                avatarIv.setImageResource(R.mipmap.icon_log_in_add_client);
                if (previewItem != null) {
                    previewItem.setVisible(false);
                }
                clientDeleteIv.setVisibility(View.GONE);

                // Lines whose data_client_id equals clientId are removed from the document and
                // queued for deletion on save, beside the deletions queued earlier.
                for (Bundle bundle : items) {
                    String item_client_id = bundle.getString("data_client_id");
                    if (clientId.equals(item_client_id)) {
                        removedItems.add(bundle);
                    }
                }
                items.removeAll(removedItems);
                itemAdapter.setItems(items, taxInclusive);
                itemAdapter.notifyDataSetChanged();
                refreshTotals();
                clientId = null;
                if (items.size() <= 0) {
                    addPaymentRl.setVisibility(View.GONE);
                    amountDataLl.setVisibility(View.GONE);
                }
                break;
            // The item screen gets the client and the tax and discount settings. onActivityResult
            // has no case for 804, while onNewIntent handles line data arriving in a new intent.
            case R.id.add_items:

                Intent addItemIntent = new Intent(this, AddItemActivity.class);
                addItemIntent.putExtra("client_id", clientId);
                addItemIntent.putExtra("client_name", clientName);
                addItemIntent.putExtra("avatar", clientAvatar);
                addItemIntent.putExtra("allowTax", allowTax);
                addItemIntent.putExtra("allowDiscount", allowDiscount);
                addItemIntent.putExtra("tax_inclusive", taxInclusive);
                // taxInfo goes only when tax is on, and discountInfo only when allowDiscount is 0
                // or 2.
                if (allowTax == 1) {
                    addItemIntent.putExtra("taxInfo", taxInfo);
                }

                if (allowDiscount == 0 || allowDiscount == 2) {
                    addItemIntent.putExtra("discountInfo", discountInfo);
                }

                startActivityForResult(addItemIntent, 804);
                break;
            // The chooser dialog is handed to both listeners so each can dismiss it after starting
            // the camera or gallery flow.
            case R.id.add_photo:

                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(AddInvoiceActivity.this);
                View dialogView = LayoutInflater.from(AddInvoiceActivity.this).inflate(R.layout.dialog_chose_photo, null);
                builder.setView(dialogView);
                final Dialog photoDialog = builder.create();
                photoDialog.show();

                TextView takePhoto = dialogView.findViewById(R.id.take_photo);
                TextView gallery = dialogView.findViewById(R.id.gallery);

                takePhoto.setOnClickListener(new TakePhotoClickListener(this, photoDialog));

                gallery.setOnClickListener(new GalleryClickListener(this, photoDialog));
                break;
            // The payment screen gets the document id and total; its answer returns as 872.
            case R.id.add_payment_bt:
                Intent addPaymentIntent = new Intent(this, AddPaymentActivity.class);
                addPaymentIntent.putExtra("isEdit", true);
                addPaymentIntent.putExtra("invoice_id", invoiceId);
                addPaymentIntent.putExtra("total_amount", total);
                startActivityForResult(addPaymentIntent, 872);
                break;
            // The current discount settings go out; the answer returns as 862.
            case R.id.sub_discount_rl:
                Intent subDiscountIntent = new Intent(this, DiscountAndMarkupActivity.class);
                subDiscountIntent.putExtra("currency_style", discountCurrencyStyle);
                subDiscountIntent.putExtra("discount_style", discountStyle);
                subDiscountIntent.putExtra("discount_value", discountValue);
                startActivityForResult(subDiscountIntent, 862);
            default:
                break;
        }
    }

    /**
     * Reads the launch extras, builds views and adapters, then takes one of two paths. A new
     * document is set up on the main thread from settings and, when converting an estimate,
     * completed on the executor; a stored document is loaded entirely on the executor. Listeners
     * are attached last, once every view exists.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_invoice);

        currencySymbol = MyApplication.currencySymbol;
        Intent intent = getIntent();
        if (intent != null) {
            docType = intent.getIntExtra("data_type", 0);
        }

        if (intent.hasExtra("client_id")) {
            clientId = intent.getStringExtra("client_id");
        }

        if (intent.hasExtra("first_set")) {
            firstSet = intent.getBooleanExtra("first_set", false);
        }

        // data_id marks an edit; estimateID is read only when there is no data_id, and starts a
        // conversion.
        if (intent.hasExtra("data_id")) {
            invoiceId = intent.getStringExtra("data_id");
            isEditing = true;
        } else if (intent.hasExtra("estimateID")) {
            estimateId = intent.getStringExtra("estimateID");
        }

        if (intent.hasExtra("from_client")) {
            fromClient = intent.getBooleanExtra("from_client", false);
        }

        // When issueInvoice is present the client comes from clientID, replacing any client_id
        // read above.
        if (intent.hasExtra("issueInvoice")) {
            clientId = intent.getStringExtra("clientID");
            issueInvoice = true;
        }

        ActionBar ab = getSupportActionBar();
        if (docType == 0) {
            if (isEditing) {
                ab.setTitle(R.string.edit_invoice);
            } else {
                ab.setTitle(R.string.new_invoice);
                // companyId is taken from the application only for a new document; an edit reads
                // it from the stored row.
                companyId = MyApplication.companyId;
            }
        } else {
            if (isEditing) {
                ab.setTitle(R.string.edit_estimate);
            } else {
                ab.setTitle(R.string.new_estimate);
                companyId = MyApplication.companyId;
            }
        }

        prefs = getSharedPreferences("com.appxy.invoice", Context.MODE_PRIVATE);
        appDir = AppUtils.getStorageDirPath(this);
        photoPaths = new ArrayList<>();
        dbHelper = new InvoiceDao(this);
        items = new ArrayList<>();
        removedItems = new ArrayList<>();

        taxRates = new ArrayList<>();
        taxSummaries = new ArrayList<>();
        unusedList = new ArrayList<>();

        // Loader and sync tasks run here so database reads stay off the main thread; their results
        // come back through uiHandler.
        executor = Executors.newFixedThreadPool(2);
        //大标题、票号、起始日期
        invoiceTitleRl = (RelativeLayout) findViewById(R.id.invoice_title_rl);
        titleTv = (TextView) findViewById(R.id.title_tv);
        dueDateTv = (TextView) findViewById(R.id.due_date_tv);
        TextView payStatusTv = (TextView) findViewById(R.id.pay_status_tv);
        TextView sentStatusTv = (TextView) findViewById(R.id.sent_status_tv);
        //客户、头像
        clientNameTv = (TextView) findViewById(R.id.add_client);
        avatarIv = (CircleImageView) findViewById(R.id.avatar_iv);
        addItemsTv = findViewById(R.id.add_items);
        addPhotoTv = findViewById(R.id.add_photo);
        clientDeleteIv = findViewById(R.id.client_delete_iv);
        itemListView = findViewById(R.id.item_listView);
        photoListView = findViewById(R.id.photo_listView);
        taxListView = findViewById(R.id.tax_listView);

        LinearLayout sumTaxLl = findViewById(R.id.sum_tax_ll);
        amountDataLl = findViewById(R.id.amount_data_ll);
        subtotalTv = findViewById(R.id.subtotal_tv);
        subDiscountTv = findViewById(R.id.sub_discount_tv);
        subDiscountRl = findViewById(R.id.sub_discount_rl);
        subDiscountTitleTv = findViewById(R.id.sub_discount_title_tv);
        vatTitleTv = findViewById(R.id.vat_title);
        vatTv = findViewById(R.id.vat_tv);
        totalTv = findViewById(R.id.total_tv);
        addPaymentTv = findViewById(R.id.add_payment_bt);
        addPaymentRl = findViewById(R.id.add_payment_rl);
        paidAmountTv = findViewById(R.id.paid_amount_tv);
        balanceDueTv = findViewById(R.id.balance_due_tv);

        noteEt = findViewById(R.id.note_et);
        textCountTv = findViewById(R.id.text_count_tv);
        paidLl = findViewById(R.id.paid_ll);
        deleteBt = findViewById(R.id.delete_bt);

        // Estimates have no payments, so the paid block is hidden from the start.
        if (docType == 1) {
            paidLl.setVisibility(View.GONE);
        }

        itemAdapter = new AddedItemAdapter(this);
        itemListView.setAdapter(itemAdapter);
        itemListView.setDividerHeight(0);
        taxAdapter = new SumTaxAdapter(this);
        taxListView.setAdapter(taxAdapter);
        taxListView.setDividerHeight(0);

        photoAdapter = new ImageListAdapter(this);
        photoListView.setAdapter(photoAdapter);

        // A tapped line opens the item screen. New lines pass their whole Bundle, stored lines
        // pass only their id, and a type 2 line also passes its unit price. The answer returns as
        // 870.
        itemListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                Bundle bundle = items.get(i);
                boolean isNew = bundle.getBoolean("isNew");
                boolean isEdit = bundle.getBoolean("isEdit");

                Intent intent = new Intent(AddInvoiceActivity.this, ItemConfigureActivity.class);
                intent.putExtra("allowTax", allowTax);
                intent.putExtra("allowDiscount", allowDiscount);
                intent.putExtra("tax_inclusive", taxInclusive);
                intent.putExtra("discountInfo", discountInfo);

                if (isNew) {
                    intent.putExtra("data", items.get(i));
                } else {
                    String data_id = bundle.getString("data_id");
                    intent.putExtra("isNew", false);
                    intent.putExtra("item_id", data_id);

                    int type = bundle.getInt("data_type");
                    if (type == 2) {
                        double price = bundle.getDouble("item_unit_price");
                        intent.putExtra("unit_price", price);
                    }
                }
                startActivityForResult(intent, 870);
            }
        });
        //长按删除
        itemListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {

                AddInvoiceActivity activity = AddInvoiceActivity.this;
                Bundle bundle = activity.items.get(i);
                bundle.getString("data_id");
                double amount = bundle.getDouble("total_amount");
                double taxRate = bundle.getDouble("tax_rate");

                androidx.appcompat.app.AlertDialog.Builder dialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(activity);
                View dialogView1 = LayoutInflater.from(activity).inflate(R.layout.dialog_delete, null);
                dialogBuilder.setView(dialogView1);
                final Dialog dialog = dialogBuilder.create();
                dialog.show();

                TextView deleteTv = dialogView1.findViewById(R.id.delete_tv);
                deleteTv.setOnClickListener(new DeleteItemClickListener(activity, i, amount, taxRate, dialog));
                return true;
            }
        });
        //相片监听
        photoListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent previewIntent = new Intent(AddInvoiceActivity.this, ImagePreviewActivity.class);
                previewIntent.putStringArrayListExtra("photos", photoPaths);
                previewIntent.putExtra("index", i);
                startActivityForResult(previewIntent, 853);
            }
        });
        //相片监听器，长按删除
        photoListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {

                androidx.appcompat.app.AlertDialog.Builder dialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(AddInvoiceActivity.this);
                View dialogView1 = LayoutInflater.from(AddInvoiceActivity.this).inflate(R.layout.dialog_delete, null);
                dialogBuilder.setView(dialogView1);
                final Dialog dialog = dialogBuilder.create();
                dialog.show();

                TextView deleteTv = (TextView) dialogView1.findViewById(R.id.delete_tv);
                deleteTv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The file is deleted first, then the path leaves the list and
                        // showPhotoPaths rebuilds attachments.
                        String dePath = photoPaths.get(i);
                        if (dePath != null) {
                            File deFile = new File(dePath);
                            if (deFile.exists()) {
                                deFile.delete();
                            }
                        }
                        // The photo leaves the list too, as after the preview (853).
                        photoPaths.remove(i);
                        showPhotoPaths();
                        dialog.dismiss();
                    }
                });
                return true;
            }
        });
        // show the cursor once the note is touched
        noteEt.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public final boolean onTouch(View view, MotionEvent motionEvent) {
                noteEt.setCursorVisible(true);
                return false;
            }
        });
        //键盘敲击事件1000字符限制
        noteEt.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable editable) {

                // Over 1000 characters the text is cut to 1000 and the cursor moved to the end;
                // setText fires this watcher again with exactly 1000, which takes the first branch
                // and shows 1000/1000. Pasting up to 1005 characters keeps the first 1000.
                long charLen = editable.length();
                if (charLen <= 1000) {
                    String textCount = (charLen + "/1000");
                    textCountTv.setText(textCount);

                    if (charLen > 0) {
                        description = editable.toString().trim();
                    }
                } else {
                    String trimString = editable.toString().substring(0, 1000);
                    noteEt.setText(trimString);
                    noteEt.setSelection(1000);
                }
            }

            public void beforeTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }
        });
        // new invoice or estimate
        if (TextUtils.isEmpty(invoiceId)) {

            // A client passed in the launch intent is shown at once; its avatar is scaled to 32dp
            // tall as in result 806.
            if (!TextUtils.isEmpty(clientId)) {
                ClientInfo client = dbHelper.getClient(clientId);
                if (client != null) {
                    clientName = client.name;
                    clientAvatar = client.photoId;
                    clientNameTv.setText(clientName);
                    clientNameTv.setTextColor(getResources().getColor(R.color.text_color));
                    clientDeleteIv.setVisibility(View.VISIBLE);
                    if (previewItem != null) {
                        previewItem.setVisible(true);
                    }

                    if (!TextUtils.isEmpty(clientAvatar)) {
                        String cropPath0 = TextAndExportUtils.appendBoth(new StringBuilder().append(appDir).append("/Image/crop/"), clientAvatar, ".jpg");

                        if (CommonUtils.fileExists(cropPath0)) {
                            Bitmap bitmap = BitmapFactory.decodeFile(cropPath0);
                            int bitmapHeight = bitmap.getHeight();
                            float scale = (float) AppUtils.dpToPx(this, 32.0F) / bitmapHeight;
                            Matrix matrix = new Matrix();
                            matrix.setScale(scale, scale);
                            Bitmap dstBmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                            avatarIv.setImageBitmap(dstBmp);
                        }
                    }
                }
            }

            // Must run before the parsing below, because it fills discountInfo, taxInfo,
            // paymentInfo and designInfo from the settings row.
            loadNumbering(false);
            // discount info
            DiscountInfo discountBean = SyncHelper.discountFromJson(discountInfo);

            if (discountBean != null) {
                boolean discountEnable = discountBean.apply;
                int allowDiscountTemp = discountBean.applyStyle;
                int discountStyleTemp = discountBean.style;
                int discountCurrencyStyleTemp = discountBean.amountStyle;
                double discountValueTemp = discountBean.value;

                // Settings with discount switched off store -1, which hides the discount row;
                // otherwise style, currency style and value become the document's starting values.
                if (!discountEnable) {

                    allowDiscount = -1;
                } else {
                    allowDiscount = allowDiscountTemp;
                    discountStyle = discountStyleTemp;
                    discountCurrencyStyle = discountCurrencyStyleTemp;
                    discountValue = discountValueTemp;
                }
            }

            // tax info
            TaxInfo taxBean = SyncHelper.taxSettingsFromJson(taxInfo);
            if (taxBean != null) {
                boolean taxEnable = taxBean.apply;

                if (taxEnable) {
                    allowTax = 1;
                } else {
                    allowTax = 0;
                }

                // The inclusive flag is taken only when tax is on; with tax off taxInclusive keeps
                // its default 0.
                if (allowTax == 1) {
                    taxInclusive = taxBean.inclusive ? 1 : 0;
                }
            }

            // payment info
            PaymentInfo paymentBean = SyncHelper.billingFromJson(paymentInfo);
            // Due terms from the payment settings replace the 7-day default.
            if (paymentBean != null) {
                dueDays = paymentBean.dueTerms;
            }

            // The template's comments become the starting note.
            if (!TextUtils.isEmpty(designInfo)) {
                String desc = SyncHelper.designFromJson(designInfo).comments;
                noteEt.setText(desc);
                description = desc;
            }
            //票号
            if (docType == 0) {
                TextAndExportUtils.setIntText(new StringBuilder().append(getResources().getString(R.string.invoice)).append(" #").append(invoicePrefix), invoiceNum, titleTv);
            } else {
                TextAndExportUtils.setIntText(new StringBuilder().append(getResources().getString(R.string.estimate)).append(" #").append(invoicePrefix), invoiceNum, titleTv);
            }

            // todayMillis and issueDate get the same value here, so updateDueText later labels an
            // unchanged issue date as today.
            Calendar calendar = CommonUtils.createCalendar(11, 0, 12, 0);
            long currentMill = CommonUtils.setCalendarTime(calendar, 13, 0, 14, 0);
            todayMillis = currentMill;
            issueDate = currentMill;
            //开始时间时间和过期天数
            if (docType == 0) {
                // dueDate is issueDate plus dueDays on the same calendar. 7 days give the "due in"
                // text with 7, 1 day gives due tomorrow, and 0 or fewer give due today.
                calendar.add(Calendar.DAY_OF_MONTH, dueDays);
                dueDate = calendar.getTimeInMillis();

                if (dueDays > 1) {
                    String text = getResources().getString(R.string.today) + ", " + getResources().getString(R.string.due_in_days).replace("xxx", "" + dueDays);
                    dueDateTv.setText(text);
                } else if (dueDays == 1) {
                    String text = getResources().getString(R.string.today) + ", " + getResources().getString(R.string.due_tomorrow);
                    dueDateTv.setText(text);
                } else {
                    String text = getResources().getString(R.string.today) + ", " + getResources().getString(R.string.due_today);
                    dueDateTv.setText(text);
                }
            } else {
                dueDateTv.setText(AppUtils.formatMediumDateAlt(currentMill));
            }

            //由estimate创建invoice页面
            if (!TextUtils.isEmpty(estimateId)) {
                // Converting an estimate: its header and lines are read off the main thread. Type
                // 2 lines keep their id and link to the estimate, other lines get a fresh UUID and
                // isNew so saving inserts copies, and every copy has isChange true so all of them
                // are saved.
                executor.execute(new Runnable() {
                    @Override
                    public void run() {

                        // Local copy of estimateId, used for both the header and the line query.
                        String estimateId0 = estimateId;
                        Cursor estimateCursor = dbHelper.getInvoiceCursor(estimateId0);

                        if (estimateCursor.getCount() > 0) {
                            taxInclusive = app.invoice.AppUtils.getIntColumn(estimateCursor, "in_tax_inclusive");
                            clientId = estimateCursor.getString(estimateCursor.getColumnIndex("data_client_id"));
                            subtotal = estimateCursor.getDouble(estimateCursor.getColumnIndex("total_amount"));
                            designInfo = estimateCursor.getString(estimateCursor.getColumnIndex("data_design_info"));
                            description = estimateCursor.getString(estimateCursor.getColumnIndex("data_description"));
                            attachments = estimateCursor.getString(estimateCursor.getColumnIndex("in_attachments"));
                            companyInfo = estimateCursor.getString(estimateCursor.getColumnIndex("data_company_info"));
                            paymentInfo = estimateCursor.getString(estimateCursor.getColumnIndex("data_payment_info"));
                            customLabels = estimateCursor.getString(estimateCursor.getColumnIndex("data_custom_labels"));
                            discountCurrencyStyle = estimateCursor.getInt(estimateCursor.getColumnIndex("item_discount_currency_style"));
                            discountStyle = estimateCursor.getInt(estimateCursor.getColumnIndex("item_discount_style"));
                            discountValue = estimateCursor.getDouble(estimateCursor.getColumnIndex("item_discount_value"));

                            // An empty description falls back to the template comments.
                            if (TextUtils.isEmpty(description) && !TextUtils.isEmpty(designInfo)) {
                                description = SyncHelper.designFromJson(designInfo).comments;
                            }
                        }
                        estimateCursor.close();

                        ClientInfo client = dbHelper.getClient(clientId);
                        if (client != null) {
                            clientName = client.name;
                            clientAvatar = client.photoId;
                            if (!TextUtils.isEmpty(clientAvatar)) {
                                String cropPath0 = appDir + "/Image/crop/" + clientAvatar + ".jpg";
                                // BitmapFactory.decodeFile returns null when the file is missing
                                // or cannot be decoded, so getHeight then throws and the catch
                                // leaves avatarBitmap unset.
                                try {
                                    Bitmap bitmap = BitmapFactory.decodeFile(cropPath0);
                                    int bitmapHeight = bitmap.getHeight();
                                    float scale = (float) AppUtils.dpToPx(AddInvoiceActivity.this, 32.0F) / bitmapHeight;

                                    Matrix matrix = new Matrix();
                                    matrix.setScale(scale, scale);
                                    avatarBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        final ArrayList<Bundle> estimateItems = new ArrayList<>();
                        //estimate列表
                        Cursor cursor = dbHelper.getItemsOfEstimate(estimateId0);

                        while (cursor.moveToNext()) {
                            int type = cursor.getInt(cursor.getColumnIndex("data_type"));
                            String itemName = cursor.getString(cursor.getColumnIndex("item_name"));
                            double cost = cursor.getDouble(cursor.getColumnIndex("item_cost"));
                            String dataId = cursor.getString(cursor.getColumnIndex("data_id"));
                            String itemCode = cursor.getString(cursor.getColumnIndex("item_code"));
                            String itemClientId = cursor.getString(cursor.getColumnIndex("data_client_id"));
                            String itemDescription = cursor.getString(cursor.getColumnIndex("data_description"));
                            double unitPrice = cursor.getDouble(cursor.getColumnIndex("item_unit_price"));
                            String unitType = cursor.getString(cursor.getColumnIndex("item_unit_type"));
                            double quantity = cursor.getDouble(cursor.getColumnIndex("item_quantity"));
                            //currency_style 0表示百分比，1表示货币
                            int currencyStyle = cursor.getInt(cursor.getColumnIndex("item_discount_currency_style"));
                            int discountStyle = cursor.getInt(cursor.getColumnIndex("item_discount_style"));
                            double discountValue = cursor.getDouble(cursor.getColumnIndex("item_discount_value"));
                            int starred = cursor.getInt(cursor.getColumnIndex("data_starred"));
                            String taxId = cursor.getString(cursor.getColumnIndex("item_tax_id"));
                            double rate = cursor.getDouble(cursor.getColumnIndex("item_tax_rate"));
                            String taxName = cursor.getString(cursor.getColumnIndex("item_tax_name"));
                            String linkEstimate = cursor.getString(cursor.getColumnIndex("data_link_estimate"));
                            String fatherId = cursor.getString(cursor.getColumnIndex("data_father_id"));
                            String eCategoryId = cursor.getString(cursor.getColumnIndex("item_e_category_id"));
                            double eTax = cursor.getDouble(cursor.getColumnIndex("item_e_tax"));
                            double eAmount = cursor.getDouble(cursor.getColumnIndex("item_e_amount"));
                            String eAttachment = cursor.getString(cursor.getColumnIndex("item_e_attachment"));

                            long itemDate0 = cursor.getLong(cursor.getColumnIndex("data_date0"));
                            long itemDate1 = cursor.getLong(cursor.getColumnIndex("data_date1"));
                            int itemAllDay = cursor.getInt(cursor.getColumnIndex("item_time_isAllDay"));

                            String attribute0, attribute1, attribute2, attribute3, attribute4;
                            attribute0 = cursor.getString(cursor.getColumnIndex("data_attribute0"));
                            attribute1 = cursor.getString(cursor.getColumnIndex("data_attribute1"));
                            attribute2 = cursor.getString(cursor.getColumnIndex("data_attribute2"));
                            attribute3 = cursor.getString(cursor.getColumnIndex("data_attribute3"));
                            attribute4 = cursor.getString(cursor.getColumnIndex("data_attribute4"));

                            String category_name = "";
                            int icon_id = 0;
                            if (!TextUtils.isEmpty(eCategoryId)) {
                                Cursor categoryCursor = dbHelper.queryCategory(eCategoryId, MyApplication.userId);
                                if (categoryCursor.getCount() > 0) {
                                    icon_id = app.invoice.AppUtils.getIntColumn(categoryCursor, "c_icon");
                                    category_name = categoryCursor.getString(categoryCursor.getColumnIndex("c_name"));
                                }
                                categoryCursor.close();
                            }

                            Bundle bundle = new Bundle();

                            if (type == 2) {
                                bundle.putString("data_id", dataId);
                                bundle.putBoolean("isNew", false);
                                bundle.putBoolean("isEdit", true);
                                bundle.putString("link_estimate", estimateId0);
                            } else {
                                bundle.putString("data_id", UUID.randomUUID().toString());
                                bundle.putBoolean("isNew", true);
                                bundle.putBoolean("isEdit", false);
                            }

                            //Data info
                            bundle.putInt("data_type", type);
                            bundle.putString("data_client_id", itemClientId);
                            bundle.putLong("data_date0", itemDate0);
                            bundle.putLong("data_date1", itemDate1);
                            bundle.putString("data_description", itemDescription);
                            bundle.putInt("data_starred", starred);

                            //Item info
                            bundle.putDouble("item_cost", cost);
                            bundle.putString("item_code", itemCode);
                            bundle.putInt("item_discount_style", discountStyle);
                            bundle.putInt("item_discount_currency_style", currencyStyle);
                            bundle.putDouble("item_discount_value", discountValue);
                            bundle.putString("item_name", itemName);
                            bundle.putDouble("item_unit_price", unitPrice);
                            bundle.putString("item_unit_type", unitType);
                            bundle.putDouble("item_quantity", quantity);

                            //Tax info
                            bundle.putString("tax_id", taxId);
                            bundle.putString("tax_name", taxName);
                            bundle.putDouble("tax_rate", rate);
                            // Each line takes the estimate's inclusive flag read above, not a
                            // value of its own.
                            bundle.putInt("tax_inclusive", taxInclusive);

                            //expense info
                            bundle.putDouble("item_e_amount", eAmount);
                            bundle.putString("item_e_attachment", eAttachment);
                            bundle.putInt("category_icon", icon_id);
                            bundle.putString("category_id", eCategoryId);
                            bundle.putString("category_name", category_name);
                            bundle.putDouble("e_tax", eTax);

                            //estimate info
                            bundle.putString("link_estimate", linkEstimate);
                            bundle.putString("data_father_id", fatherId);
                            //dates 及all day事件
                            bundle.putInt("item_time_isAllDay", itemAllDay);

                            bundle.putString("data_attribute0", attribute0);
                            bundle.putString("data_attribute1", attribute1);
                            bundle.putString("data_attribute2", attribute2);
                            bundle.putString("data_attribute3", attribute3);
                            bundle.putString("data_attribute4", attribute4);

                            //is_change
                            bundle.putBoolean("isChange", true);

                            /*total_amount*/
                            double totalAmount;
                            // Plain double arithmetic without rounding: price 50 × quantity 3 =
                            // 150; a 10% discount gives 0.9 × 150 = 135, a 10 currency discount
                            // 140, a 10% markup 165 and a 10 markup 160.
                            double result = unitPrice * quantity;
                            if (discountStyle == 0) {
                                //折扣
                                if (currencyStyle == 0) {
                                    totalAmount = (1 - discountValue / 100) * result;
                                } else {
                                    totalAmount = result - discountValue;
                                }
                            } else {
                                //markup
                                if (currencyStyle == 0) {
                                    totalAmount = (discountValue / 100 + 1) * result;
                                } else {
                                    totalAmount = result + discountValue;
                                }
                            }
                            bundle.putDouble("total_amount", totalAmount);

                            estimateItems.add(bundle);
                        }
                        cursor.close();

                        // The post and the message go to the same main queue in that order, so
                        // items is replaced before handleMessage redraws.
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                items.clear();
                                items.addAll(estimateItems);
                            }
                        });
                        uiHandler.sendEmptyMessage(0);
                    }
                });
            }

            // Adds the line carried in the launch intent's "data" extra, after numbering and
            // defaults are in place.
            if (issueInvoice) {
                applyItemResult(intent);
            }

            //重点：显示subDiscountRl
            if (allowDiscount == -1 || allowDiscount == 0) {
                // For a new document the discount row is drawn here from the settings just parsed;
                // the edit path draws it in handleMessage.
                subDiscountRl.setVisibility(View.GONE);
            } else {
                subDiscountRl.setVisibility(View.VISIBLE);
                if (discountCurrencyStyle == 0) {
                    subDiscountTv.setText(discountValue + "%");
                } else {
                    TextAndExportUtils.setMoneyText(new StringBuilder().append(currencySymbol), discountValue, subDiscountTv);
                }
            }
        // edit an existing invoice or estimate
        } else {
            deleteBt.setVisibility(View.VISIBLE);
            // Loads a stored document: header fields, client and avatar, paid amount and every
            // line, then photo paths from attachments. The lines are posted to the main thread and
            // message 0 redraws.
            executor.execute(new Runnable() {
                @Override
                public final void run() {

                    ArrayList<Bundle> list = new ArrayList<>();
                    String invoiceId0 = invoiceId;
                    Cursor cursor = dbHelper.getInvoiceCursor(invoiceId0);

                    if (cursor.getCount() > 0) {
                        // docType is replaced by the stored kind, which also decides which line
                        // query runs below and which prefix loadNumbering picks.
                        docType = app.invoice.AppUtils.getIntColumn(cursor, "data_type");
                        invoiceNum = cursor.getInt(cursor.getColumnIndex("in_number"));
                        issueDate = cursor.getLong(cursor.getColumnIndex("data_date0"));
                        dueDate = cursor.getLong(cursor.getColumnIndex("data_date1"));

                        double totalAmount = cursor.getDouble(cursor.getColumnIndex("total_amount"));
                        double balanceAmount = cursor.getDouble(cursor.getColumnIndex("balance_amount"));
                        numberId = cursor.getString(cursor.getColumnIndex("in_number_id"));
                        createAt = cursor.getLong(cursor.getColumnIndex("data_createAt"));
                        attachments = cursor.getString(cursor.getColumnIndex("in_attachments"));
                        description = cursor.getString(cursor.getColumnIndex("data_description"));
                        taxInclusive = cursor.getInt(cursor.getColumnIndex("in_tax_inclusive"));
                        discountCurrencyStyle = cursor.getInt(cursor.getColumnIndex("item_discount_currency_style"));
                        discountStyle = cursor.getInt(cursor.getColumnIndex("item_discount_style"));
                        discountValue = cursor.getDouble(cursor.getColumnIndex("item_discount_value"));

                        clientId = cursor.getString(cursor.getColumnIndex("data_client_id"));
                        // Tax and discount switches come from the stored row, not from the current
                        // settings.
                        allowDiscount = cursor.getInt(cursor.getColumnIndex("in_allow_discount"));
                        allowTax = cursor.getInt(cursor.getColumnIndex("in_allow_tax"));
                        hasSent = cursor.getInt(cursor.getColumnIndex("in_hasSent"));
                        estimateState = cursor.getInt(cursor.getColumnIndex("in_estimate_state"));
                        estimateLink = cursor.getString(cursor.getColumnIndex("data_link_estimate"));

                        designInfo = cursor.getString(cursor.getColumnIndex("data_design_info"));
                        companyInfo = cursor.getString(cursor.getColumnIndex("data_company_info"));
                        paymentInfo = cursor.getString(cursor.getColumnIndex("data_payment_info"));
                        customLabels = cursor.getString(cursor.getColumnIndex("data_custom_labels"));
                        remindDate = cursor.getLong(cursor.getColumnIndex("remindDate"));
                        notifHistory = cursor.getString(cursor.getColumnIndex("notifi_history"));

                        companyId = cursor.getString(cursor.getColumnIndex("company_id"));

                        // The paid amount comes from the stored payments, and handleMessage
                        // derives balance from it.
                        paidAmount = dbHelper.getPaidAmount(invoiceId0);
                        ClientInfo client = dbHelper.getClient(clientId);
                        if (client != null) {
                            clientName = client.name;
                            clientAvatar = client.photoId;
                            if (!TextUtils.isEmpty(clientAvatar)) {
                                String cropPath0 = appDir + "/Image/crop/" + clientAvatar + ".jpg";
                                try {
                                    Bitmap bitmap = BitmapFactory.decodeFile(cropPath0);
                                    int bitmapHeight = bitmap.getHeight();

                                    float scale = (float) AppUtils.dpToPx(AddInvoiceActivity.this, 32.0F) / bitmapHeight;
                                    Matrix matrix = new Matrix();
                                    matrix.setScale(scale, scale);
                                    avatarBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        Cursor itemCursor;
                        if (docType == 0) {
                            itemCursor = dbHelper.getItemsOfInvoice(invoiceId0);
                        } else {
                            itemCursor = dbHelper.getItemsOfEstimate(invoiceId0);
                        }

                        while (itemCursor.moveToNext()) {
                            String item_id = itemCursor.getString(itemCursor.getColumnIndex("data_id"));
                            int data_type = itemCursor.getInt(itemCursor.getColumnIndex("data_type"));
                            String cId = itemCursor.getString(itemCursor.getColumnIndex("data_client_id"));
                            long item_date0 = itemCursor.getLong(itemCursor.getColumnIndex("data_date0"));
                            long item_date1 = itemCursor.getLong(itemCursor.getColumnIndex("data_date1"));
                            long createAt = itemCursor.getLong(itemCursor.getColumnIndex("data_createAt"));
                            String description = itemCursor.getString(itemCursor.getColumnIndex("data_description"));
                            int starred = itemCursor.getInt(itemCursor.getColumnIndex("data_starred"));

                            double item_cost = itemCursor.getDouble(itemCursor.getColumnIndex("item_cost"));
                            String item_code = itemCursor.getString(itemCursor.getColumnIndex("item_code"));
                            int discount_style = itemCursor.getInt(itemCursor.getColumnIndex("item_discount_style"));
                            int currency_style = itemCursor.getInt(itemCursor.getColumnIndex("item_discount_currency_style"));
                            double discount_value = itemCursor.getDouble(itemCursor.getColumnIndex("item_discount_value"));
                            String item_name = itemCursor.getString(itemCursor.getColumnIndex("item_name"));
                            double unit_price = itemCursor.getDouble(itemCursor.getColumnIndex("item_unit_price"));
                            String unit_type = itemCursor.getString(itemCursor.getColumnIndex("item_unit_type"));
                            double quantity = itemCursor.getDouble(itemCursor.getColumnIndex("item_quantity"));

                            String tax_id = itemCursor.getString(itemCursor.getColumnIndex("item_tax_id"));
                            String tax_name = itemCursor.getString(itemCursor.getColumnIndex("item_tax_name"));
                            double tax_rate = itemCursor.getDouble(itemCursor.getColumnIndex("item_tax_rate"));
                            int tax_inclusive = itemCursor.getInt(itemCursor.getColumnIndex("item_tax_inclusive"));

                            double eAmount = itemCursor.getDouble(itemCursor.getColumnIndex("item_e_amount"));
                            String eAttachment = itemCursor.getString(itemCursor.getColumnIndex("item_e_attachment"));
                            String eCategoryId = itemCursor.getString(itemCursor.getColumnIndex("item_e_category_id"));
                            double eTax = itemCursor.getDouble(itemCursor.getColumnIndex("item_e_tax"));
                            int allDay = itemCursor.getInt(itemCursor.getColumnIndex("item_time_isAllDay"));
                            String linkEstimate = itemCursor.getString(itemCursor.getColumnIndex("data_link_estimate"));
                            String fatherId = itemCursor.getString(itemCursor.getColumnIndex("data_father_id"));

                            String attribute0, attribute1, attribute2, attribute3, attribute4;
                            attribute0 = itemCursor.getString(itemCursor.getColumnIndex("data_attribute0"));
                            attribute1 = itemCursor.getString(itemCursor.getColumnIndex("data_attribute1"));
                            attribute2 = itemCursor.getString(itemCursor.getColumnIndex("data_attribute2"));
                            attribute3 = itemCursor.getString(itemCursor.getColumnIndex("data_attribute3"));
                            attribute4 = itemCursor.getString(itemCursor.getColumnIndex("data_attribute4"));

                            int icon_id = 0;
                            String category_name = "";
                            if (!TextUtils.isEmpty(eCategoryId)) {
                                Cursor categoryCursor = dbHelper.queryCategory(eCategoryId, MyApplication.userId);
                                if (categoryCursor.getCount() > 0) {
                                    icon_id = app.invoice.AppUtils.getIntColumn(categoryCursor, "c_icon");
                                    category_name = categoryCursor.getString(categoryCursor.getColumnIndex("c_name"));
                                }
                                categoryCursor.close();
                            }

                            Bundle bundle = new Bundle();
                            // Loaded lines are marked stored and unchanged, so saveInvoice skips
                            // them unless another screen replaces the Bundle with isChange set.
                            bundle.putBoolean("isEdit", true);
                            bundle.putBoolean("isNew", false);

                            //Data
                            bundle.putString("data_id", item_id);
                            bundle.putInt("data_type", data_type);
                            bundle.putString("data_client_id", cId);
                            bundle.putLong("data_date0", item_date0);
                            bundle.putLong("data_date1", item_date1);
                            bundle.putString("data_description", description);
                            bundle.putInt("data_starred", starred);

                            //Item
                            bundle.putDouble("item_cost", item_cost);
                            bundle.putString("item_code", item_code);
                            bundle.putInt("item_discount_style", discount_style);
                            bundle.putInt("item_discount_currency_style", currency_style);
                            bundle.putDouble("item_discount_value", discount_value);
                            bundle.putString("item_name", item_name);
                            bundle.putDouble("item_unit_price", unit_price);
                            bundle.putString("item_unit_type", unit_type);
                            bundle.putDouble("item_quantity", quantity);

                            bundle.putString("tax_id", tax_id);
                            bundle.putString("tax_name", tax_name);
                            bundle.putDouble("tax_rate", tax_rate);
                            bundle.putInt("tax_inclusive", tax_inclusive);
                            bundle.putLong("createAt", createAt);

                            bundle.putDouble("item_e_amount", eAmount);
                            bundle.putString("item_e_attachment", eAttachment);
                            bundle.putInt("category_icon", icon_id);
                            bundle.putString("category_id", eCategoryId);
                            bundle.putString("category_name", category_name);
                            bundle.putDouble("e_tax", eTax);

                            //estimate link
                            bundle.putString("link_estimate", linkEstimate);
                            bundle.putString("data_father_id", fatherId);
                            //dates
                            bundle.putInt("item_time_isAllDay", allDay);
                            //attributes
                            bundle.putString("data_attribute0", attribute0);
                            bundle.putString("data_attribute1", attribute1);
                            bundle.putString("data_attribute2", attribute2);
                            bundle.putString("data_attribute3", attribute3);
                            bundle.putString("data_attribute4", attribute4);

                            //is change
                            bundle.putBoolean("isChange", false);

                            /*total_amount*/
                            BigDecimal discountAmount;
                            // The adjustment is signed: negative for a discount, positive for a
                            // markup. Percent styles build it from quantity × unit price × value
                            // together with 100 and round it to two places; amount styles use the
                            // value itself.
                            if (discount_style == 0) {
                                //折扣
                                if (currency_style == 0) {

                                    BigDecimal ret0 = new BigDecimal(app.invoice.AppUtils.appendDouble(new StringBuilder(), -quantity, ""));
                                    ret0 = ret0.multiply(new BigDecimal(app.invoice.AppUtils.concatDouble(unit_price, "")));
                                    ret0 = ret0.multiply(new BigDecimal(app.invoice.AppUtils.concatDouble(discount_value, "")));
                                    ret0 = CommonUtils.divideWithScale(100, ret0, 5, BigDecimal.ROUND_HALF_UP);
                                    discountAmount = ret0.setScale(2, BigDecimal.ROUND_HALF_UP);

                                } else {
                                    discountAmount = new BigDecimal(app.invoice.AppUtils.appendDouble(new StringBuilder(), -discount_value, ""));
                                }
                            } else {
                                //markup
                                if (currency_style == 0) {

                                    BigDecimal ret0 = new BigDecimal(app.invoice.AppUtils.concatDouble(quantity, ""));
                                    ret0 = ret0.multiply(new BigDecimal(app.invoice.AppUtils.concatDouble(unit_price, "")));
                                    ret0 = ret0.multiply(new BigDecimal(app.invoice.AppUtils.concatDouble(discount_value, "")));
                                    ret0 = CommonUtils.divideWithScale(100, ret0, 5, BigDecimal.ROUND_HALF_UP);
                                    discountAmount = ret0.setScale(2, BigDecimal.ROUND_HALF_UP);
                                } else {
                                    discountAmount = new BigDecimal(app.invoice.AppUtils.concatDouble(discount_value, ""));
                                }
                            }
                            // Quantity, unit price and the signed adjustment go to
                            // multiplyAddAndRound at two places, half up.
                            double totalAmount1 = app.invoice.AppUtils.multiplyAddAndRound(new BigDecimal(app.invoice.AppUtils.concatDouble(quantity, "")), new BigDecimal(app.invoice.AppUtils.concatDouble(unit_price, "")), discountAmount, 2, BigDecimal.ROUND_HALF_UP);
                            bundle.putDouble("total_amount", totalAmount1);
                            list.add(bundle);
                        }
                        itemCursor.close();

                        // Ids in attachments become appDir/Image/crop/<id>.jpg, the reverse of
                        // what showPhotoPaths builds.
                        photoPaths.clear();
                        if (!TextUtils.isEmpty(attachments)) {
                            String[] paths0 = attachments.split("\\n");
                            for (int i = 0; i < paths0.length; i++) {
                                String fileName = TextAndExportUtils.appendBoth(new StringBuilder(), paths0[i], ".jpg");
                                String path1 = appDir + "/Image/crop/" + fileName;
                                photoPaths.add(path1);
                            }
                        }

                        final ArrayList<Bundle> loadedItems = list;
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                items.clear();
                                items.addAll(loadedItems);
                            }
                        });

                    }
                    // Closed whether or not a row was found.
                    cursor.close();

                    // Run with true so the stored number and numberId stay; only the settings
                    // strings and the prefix are refreshed.
                    loadNumbering(true);

                    // Sent even when no row was found; the redraw then shows only defaults.
                    uiHandler.sendEmptyMessage(0);
                }
            });
        }

        invoiceTitleRl.setOnClickListener(this);
        clientNameTv.setOnClickListener(this);
        addItemsTv.setOnClickListener(this);
        addPhotoTv.setOnClickListener(this);
        subDiscountRl.setOnClickListener(this);
        addPaymentTv.setOnClickListener(this);
        clientDeleteIv.setOnClickListener(this);
        deleteBt.setOnClickListener(this);
    }

    /**
     * Preview is offered only for a stored document or an estimate being converted; choosing a
     * client turns it on later.
     */
    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_new_invoice, menu);
        previewItem = menu.findItem(R.id.preview);

        if (TextUtils.isEmpty(invoiceId) && TextUtils.isEmpty(estimateId)) {
            previewItem.setVisible(false);
        } else {
            previewItem.setVisible(true);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * PendingPayments is static, so payments not yet saved are dropped when the screen goes.
     * shutdown lets tasks already queued, such as a running sync, finish but accepts no new ones.
     */
    @Override
    public final void onDestroy() {

        super.onDestroy();

        PendingPayments.payments.clear();
        executor.shutdown();
    }

    /**
     * Line results arrive here. A list of InvoiceItem objects is converted on the executor and
     * appended; any other intent is treated as a single line Bundle for applyItemResult.
     */
    @Override
    public final void onNewIntent(Intent intent) {

        super.onNewIntent(intent);
        if (intent.hasExtra("item_list")) {

            final ArrayList<InvoiceItem> itemList = intent.getParcelableArrayListExtra("item_list");
            executor.execute(new Runnable() {
                @Override
                public final void run() {

                    final ArrayList<Bundle> newItems = new ArrayList<>();
                    for (InvoiceItem itemBean : itemList) {
                        int type = itemBean.type;
                        long createAt = itemBean.createAt;

                        Bundle bundle = new Bundle();
                        String clientId = itemBean.clientId;
                        String clientName = itemBean.clientName;

                        long itemDate0 = itemBean.date0;
                        long itemDate1 = itemBean.date1;
                        int data_starred = itemBean.starred;

                        double item_cost = itemBean.cost;
                        String item_code = itemBean.code;
                        int discount_style = itemBean.discountStyle;
                        int currency_style = itemBean.discountCurrencyStyle;
                        double discount_value = itemBean.discountValue;
                        String item_name = itemBean.name;

                        double unit_price = itemBean.unitPrice;
                        String unit_type = itemBean.unitType;
                        double quantity = itemBean.quantity;

                        String tax_id = itemBean.taxId;
                        String tax_name = itemBean.taxName;
                        double tax_rate = itemBean.taxRate;
                        int tax_inclusive = itemBean.taxInclusive;

                        double eAmount = itemBean.expenseAmount;
                        String eAttachment = itemBean.attachment;
                        int eIconId = itemBean.categoryIcon;
                        String eCategoryId = itemBean.categoryId;
                        String eCategoryName = itemBean.categoryName;
                        double eTax = itemBean.expenseTax;
                        int allDay = itemBean.timeIsAllDay;

                        String linkEstimate = itemBean.linkEstimate;
                        String fatherId = itemBean.fatherId;

                        String data_description = itemBean.description;

                        /*total_amount*/

                        BigDecimal discountAmount;
                        if (discount_style == 0) {
                            //折扣
                            if (currency_style == 0) {

                                BigDecimal ret0 = new BigDecimal(app.invoice.AppUtils.appendDouble(new StringBuilder(), -quantity, ""));
                                ret0 = ret0.multiply(new BigDecimal(app.invoice.AppUtils.concatDouble(unit_price, "")));
                                ret0 = ret0.multiply(new BigDecimal(app.invoice.AppUtils.concatDouble(discount_value, "")));
                                ret0 = CommonUtils.divideWithScale(100, ret0, 5, BigDecimal.ROUND_HALF_UP);
                                discountAmount = ret0.setScale(2, BigDecimal.ROUND_HALF_UP);

                            } else {
                                discountAmount = new BigDecimal(app.invoice.AppUtils.appendDouble(new StringBuilder(), -discount_value, ""));
                            }
                        } else {
                            //markup
                            if (currency_style == 0) {

                                BigDecimal ret0 = new BigDecimal(app.invoice.AppUtils.concatDouble(quantity, ""));
                                ret0 = ret0.multiply(new BigDecimal(app.invoice.AppUtils.concatDouble(unit_price, "")));
                                ret0 = ret0.multiply(new BigDecimal(app.invoice.AppUtils.concatDouble(discount_value, "")));
                                ret0 = CommonUtils.divideWithScale(100, ret0, 5, BigDecimal.ROUND_HALF_UP);
                                discountAmount = ret0.setScale(2, BigDecimal.ROUND_HALF_UP);
                            } else {
                                discountAmount = new BigDecimal(app.invoice.AppUtils.concatDouble(discount_value, ""));
                            }
                        }

                        String itemId;
                        // An item without an id is flagged no_father; when saved as type 0 it is
                        // stored a second time as a standalone record.
                        if (TextUtils.isEmpty(itemBean.id)) {
                            bundle.putBoolean("no_father", true);
                        }

                        // An item carrying a client makes that client the document's client; with
                        // several such items the last one wins.
                        if (!TextUtils.isEmpty(clientId)) {
                            AddInvoiceActivity.this.clientId = clientId;
                            AddInvoiceActivity.this.clientName = clientName;
                            AddInvoiceActivity.this.clientAvatar = itemBean.clientAvatar;
                        }

                        // Type 2 items keep their id and creation time and count as stored; other
                        // types get a fresh UUID and are inserted on save.
                        if (type != 2) {
                            itemId = UUID.randomUUID().toString();
                            bundle.putBoolean("isNew", true);
                        } else {
                            itemId = itemBean.id;
                            bundle.putLong("createAt", createAt);
                            bundle.putBoolean("isNew", false);
                        }
                        bundle.putBoolean("isEdit", false);

                        bundle.putString("data_id", itemId);
                        bundle.putInt("data_type", type);
                        // Uses the activity's clientId, which the block above may have just
                        // replaced.
                        bundle.putString("data_client_id", AddInvoiceActivity.this.clientId);

                        bundle.putLong("data_date0", itemDate0);
                        bundle.putLong("data_date1", itemDate1);
                        bundle.putString("data_description", data_description);
                        bundle.putInt("data_starred", data_starred);

                        bundle.putDouble("item_cost", item_cost);
                        bundle.putString("item_code", item_code);
                        bundle.putInt("item_discount_style", discount_style);
                        bundle.putInt("item_discount_currency_style", currency_style);
                        bundle.putDouble("item_discount_value", discount_value);
                        bundle.putString("item_name", item_name);
                        bundle.putDouble("item_unit_price", unit_price);
                        bundle.putString("item_unit_type", unit_type);
                        bundle.putDouble("item_quantity", quantity);

                        bundle.putString("tax_id", tax_id);
                        bundle.putString("tax_name", tax_name);
                        bundle.putDouble("tax_rate", tax_rate);
                        bundle.putInt("tax_inclusive", tax_inclusive);

                        bundle.putDouble("item_e_amount", eAmount);
                        bundle.putString("item_e_attachment", eAttachment);
                        bundle.putInt("category_icon", eIconId);
                        bundle.putString("category_id", eCategoryId);
                        bundle.putString("category_name", eCategoryName);
                        bundle.putDouble("e_tax", eTax);

                        bundle.putInt("item_time_isAllDay", allDay);

                        bundle.putString("link_estimate", linkEstimate);
                        bundle.putString("data_father_id", fatherId);
                        //is changed
                        bundle.putBoolean("isChange", true);

                        //attribute
                        bundle.putString("data_attribute0", itemBean.attribute0);
                        bundle.putString("data_attribute1", itemBean.attribute1);
                        bundle.putString("data_attribute2", itemBean.attribute2);
                        bundle.putString("data_attribute3", itemBean.attribute3);
                        bundle.putString("data_attribute4", itemBean.attribute4);

                        double totalAmount1 = app.invoice.AppUtils.multiplyAddAndRound(new BigDecimal(app.invoice.AppUtils.concatDouble(quantity, "")), new BigDecimal(app.invoice.AppUtils.concatDouble(unit_price, "")), discountAmount, 2, BigDecimal.ROUND_HALF_UP);
                        bundle.putDouble("total_amount", totalAmount1);
                        newItems.add(bundle);
                    }

                    // Appended to the lines already present; the message queued after the post
                    // redraws totals from the full list.
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            items.addAll(newItems);
                        }
                    });
                    uiHandler.sendEmptyMessage(0);
                }
            });
        } else {
            applyItemResult(intent);
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem menuItem) {

        switch (menuItem.getItemId()) {

            case android.R.id.home:
                finish();
                break;
            // Preview gets the lines, a map of formatted header values and the client, plus the
            // document id and whether it is the estimate being converted.
            case R.id.preview:
                Intent intent = new Intent(AddInvoiceActivity.this, InvoicePreviewActivity.class);
                //总税计算
                double tax = 0;
                // The tax shown in preview is the sum of each rate's tax_amount, each rounded to
                // two places half up first.
                for (Map<String, Double> taxItem : taxSummaries) {

                    //小数四舍五入
                    double taxAmount = taxItem.get("tax_amount");
                    BigDecimal bigDecimal = new BigDecimal(app.invoice.AppUtils.concatDouble(taxAmount, ""));
                    double ret = bigDecimal.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                    tax += ret;
                }

                HashMap<String, String> invoiceData = new HashMap<>();
                invoiceData.put("date_type", "" + docType);
                TextAndExportUtils.putIntText(new StringBuilder(), invoiceNum, "", invoiceData, "invoiceNum");
                invoiceData.put("invoiceDate", AppUtils.formatMediumDateAlt(issueDate));
                invoiceData.put("dueDate", AppUtils.formatMediumDateAlt(dueDate));
                //term day
                int term = (int) Math.round((dueDate - issueDate) / (1000.0 * 60 * 60 * 24));

                // Whole days between the two dates, rounded so a daylight-saving hour does not drop
                // a day: 604,800,000 / 86,400,000 = 7, and a 6.96-day span gives 7.
                invoiceData.put("termDay", "" + term);
                invoiceData.put("in_attachments", attachments);
                invoiceData.put("balance", AppUtils.formatDecimal(balance));
                invoiceData.put("total", AppUtils.formatDecimal(total));
                invoiceData.put("subtotal", AppUtils.formatDecimal(subtotal));
                invoiceData.put("discount_amount", AppUtils.formatDecimal(discountAmount));
                invoiceData.put("tax", AppUtils.formatDecimal(tax));
                invoiceData.put("comment", description);
                //paid
                double paydAmount = total - balance;
                // Paid is derived as total minus the rounded balance, not read from paidAmount.
                invoiceData.put("paid", AppUtils.formatDecimal(paydAmount));

                intent.putExtra("items", items);
                intent.putExtra("invoice_data", invoiceData);
                intent.putExtra("client_id", clientId);

                if (!TextUtils.isEmpty(invoiceId)) {
                    intent.putExtra("data_id", invoiceId);
                    intent.putExtra("from_estimate", false);
                } else if (!TextUtils.isEmpty(estimateId)) {
                    intent.putExtra("data_id", estimateId);
                    intent.putExtra("from_estimate", true);
                }

                startActivity(intent);
                break;
            // Saving needs a client; without one only a toast appears and the screen stays open.
            case R.id.save:
                if (TextUtils.isEmpty(clientId)) {
                    Toast.makeText(this, R.string.ad_client, Toast.LENGTH_LONG).show();
                } else {
                    // First-time setup saves, records set_invoice and restarts the main screen in
                    // a new, cleared task.
                    if (firstSet) {
                        saveInvoice();
                        prefs.edit().putBoolean("set_invoice", true).commit();
                        Intent mainIntent = new Intent(this, MainActivity.class);
                        mainIntent.putExtra("first_set", true);
                        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(mainIntent);
                    } else {
                        saveInvoice();
                        app.outline.StringAndPrefsUtils.commitBoolean(prefs, "set_invoice", true);
                        // A converted estimate not opened from a client returns to the main screen
                        // over the stack; every other save hands RESULT_OK to the caller.
                        if (!TextUtils.isEmpty(estimateId) && !fromClient) {
                            Intent mainIntent = new Intent(this, MainActivity.class);
                            mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(mainIntent);
                        } else {
                            Intent resultIntent = new Intent();
                            // The new due date is reported only if the dates were edited and a
                            // reminder is still in the future.
                            if (dateChanged && remindDate > System.currentTimeMillis()) {
                                resultIntent.putExtra("changeInvoiceDate", true);
                                resultIntent.putExtra("dueDate", dueDate);
                            }
                            setResult(RESULT_OK, resultIntent);
                        }
                    }
                    finish();
                }
                break;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    //申请权限结果返回
    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // 900 is the camera request and 902 the storage request. When refused and the system would
        // show no rationale, the user is sent to app settings with 901 or 903 so onActivityResult
        // resumes there; otherwise a rationale dialog offers to ask again with the same code.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 900:
                if (AppUtils.checkPermissionGranted(this, "android.permission.CAMERA")) {
                    launchCamera();
                } else {
                    // shouldShowRationale being false after a refusal is the case where asking
                    // again would show nothing, so the settings screen is the only route left.
                    if (!PermissionUtils.shouldShowRationale(this, "android.permission.CAMERA")) {
                        showSettingsDialog(this, getResources().getString(R.string.set_permissions_camera), 901);
                    } else {
                        showPermissionRationale(this, getResources().getString(R.string.permissions_camera), 900);
                    }
                }
                break;
            case 902:
                if (AppUtils.checkPermissionGranted(this, "android.permission.READ_EXTERNAL_STORAGE")) {
                    if (AppUtils.isXiaomiDevice()) {
                        Intent inRead = new Intent(Intent.ACTION_PICK);
                        inRead.setType("image/*");
                        startActivityForResult(inRead, 851);
                    } else {
                        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        Intent chooserIntent = Intent.createChooser(intent, getResources().getString(R.string.chose_pic));
                        startActivityForResult(chooserIntent, 851);
                    }
                } else {
                    if (!PermissionUtils.shouldShowRationale(this, "android.permission.READ_EXTERNAL_STORAGE")) {
                        showSettingsDialog(this, getResources().getString(R.string.set_permissions_storage), 903);
                    } else {
                        showPermissionRationale(this, getResources().getString(R.string.permissions_storage), 902);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Writes the issue-date text and, for an open document, how many days remain until dueDate. A
     * dueDate of zero or less returns early and leaves the current text as it is.
     */
    public final void updateDueText(long date0, long dueDate) {

        if (dueDate <= 0) {
            return;
        }

        String text0;
        // The issue date is labelled today only when it equals todayMillis exactly.
        if (date0 == todayMillis) {
            text0 = getResources().getString(R.string.today);
        } else {
            text0 = AppUtils.formatMediumDateAlt(date0);
        }

        // Days are shown for a new document or a balance above zero; an edited document that is
        // fully paid shows the date alone.
        if (balance > 0 || !isEditing) {
            // The assignment inside this expression also moves todayMillis to the current day, and
            // later comparisons with date0 use it. Rounding keeps a daylight-saving hour from
            // dropping a day, e.g. 3 × 86,400,000 ms ahead gives 3 and 2 days back gives -2.
            int days = (int) Math.round((dueDate - (todayMillis = CommonUtils.setCalendarTime(CommonUtils.createCalendar(11, 0, 12, 0), 13, 0, 14, 0))) / (1000.0 * 60 * 60 * 24));
            String text;
            // days 5 gives due in 5, 1 gives due tomorrow, 0 due today, -1 overdue one day, and -3
            // overdue 3 days.
            if (days > 1) {
                text = getResources().getString(R.string.due_in_days).replace("xxx", "" + days);
            } else if (days > 0) {
                text = getResources().getString(R.string.due_tomorrow);
            } else if (days == 0) {
                text = getResources().getString(R.string.due_today);
            } else if (days == -1) {
                text = getResources().getString(R.string.overdue_1_days);
            } else {
                int dueDays = -days;
                text = getResources().getString(R.string.overdue_days).replace("xxx", "" + dueDays);
            }
            dueDateTv.setText(text0 + ", " + text);
        } else {
            dueDateTv.setText(text0);
        }
    }

    /**
     * Explains why a permission is needed. The retry button requests again only the permission
     * still missing for requestCode, so one granted in the meantime yields an empty array.
     */
    public final void showPermissionRationale(final Context context, String message, final int requestCode) {
        androidx.appcompat.app.AlertDialog.Builder dialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(context);
        dialogBuilder.setMessage(message);
        dialogBuilder.setNegativeButton(getResources().getString(R.string.not_now), new AddInvoiceCancelListener());
        String posButton = getResources().getString(R.string.try_again);
        DialogInterface.OnClickListener retryListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                ArrayList<String> permissions = new ArrayList<>();
                switch (requestCode) {
                    case 900:
                        if (!AppUtils.checkPermissionGranted(context, "android.permission.CAMERA")) {
                            permissions.add("android.permission.CAMERA");
                        }
                        break;
                    case 902:
                        if (!AppUtils.checkPermissionGranted(context, "android.permission.READ_EXTERNAL_STORAGE")) {
                            permissions.add("android.permission.READ_EXTERNAL_STORAGE");
                        }
                        break;
                }

                String[] newPermissionStr = permissions.toArray(new String[permissions.size()]);

                PermissionUtils.requestPermissions(AddInvoiceActivity.this, newPermissionStr, requestCode);
            }
        };

        dialogBuilder.setPositiveButton(posButton, retryListener);
        dialogBuilder.create().show();
    }

    /**
     * Opens this app's details page in system settings with requestCode, so the return lands in
     * onActivityResult as 901 or 903.
     */
    public final void showSettingsDialog(Context context, String message, final int requestCode) {
        androidx.appcompat.app.AlertDialog.Builder dialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(context);
        dialogBuilder.setMessage(message);
        dialogBuilder.setNegativeButton(getResources().getString(R.string.not_now), new AddInvoiceConfirmListener());
        String posButton = getResources().getString(R.string.go_set);
        DialogInterface.OnClickListener settingsListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Intent settingsIntent = app.outline.StringAndPrefsUtils.newIntent("android.settings.APPLICATION_DETAILS_SETTINGS");
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                settingsIntent.setData(uri);
                AddInvoiceActivity.this.startActivityForResult(settingsIntent, requestCode);
            }
        };

        dialogBuilder.setPositiveButton(posButton, settingsListener);
        dialogBuilder.create().show();
    }

    /**
     * Adds or replaces one line from an intent's "data" Bundle, then rebuilds the tax maps,
     * recomputes totals and redraws. A null intent or a missing Bundle returns with nothing
     * changed.
     */
    public final void applyItemResult(Intent intent) {

        if (intent == null) {
            return;
        }

        // Balance before the change, compared at the end to redraw the due label when it crosses
        // zero.
        double firstBalance = balance;
        Bundle b = intent.getBundleExtra("data");
        if (b == null) {
            return;
        }
        double tax_rate = b.getDouble("tax_rate");
        int tax_inclusive = b.getInt("tax_inclusive");
        String client_id = b.getString("data_client_id");
        String itemId = b.getString("data_id");
        double totalAmount = b.getDouble("total_amount");

        // The line's client is adopted only when the document has none and the client exists in
        // the database.
        if (TextUtils.isEmpty(clientId) && !TextUtils.isEmpty(client_id)) {

            ClientInfo client = dbHelper.getClient(client_id);
            if (client != null) {
                clientId = client_id;
                clientName = client.name;
                clientAvatar = client.photoId;
                clientNameTv.setText(clientName);
                clientNameTv.setTextColor(getResources().getColor(R.color.text_color));
                if (previewItem != null) {
                    previewItem.setVisible(true);
                }
            }
        }

        // An edited line replaces the Bundle with the same data_id and subtotal moves by the
        // difference: 300 with a line going from 100 to 120 gives 320.
        boolean isEdit = b.getBoolean("isEdit", false);
        if (isEdit && items.size() > 0) {

            taxRates.clear();
            taxSummaries.clear();
            for (Bundle item : items) {
                double taxRate, amount;
                String dataId = item.getString("data_id");
                amount = item.getDouble("total_amount");
                taxRate = item.getDouble("tax_rate");
                if (itemId.equals(dataId)) {
                    // ArrayList.set is not a structural change, so replacing an element during the
                    // for-each does not throw.
                    int index = items.indexOf(item);
                    items.set(index, b);
                    taxRate = tax_rate;
                    amount = totalAmount;
                    subtotal = subtotal - item.getDouble("total_amount") + totalAmount;
                }
                if (taxRate > 0) {

                    if (!taxRates.contains(taxRate)) {
                        taxRates.add(taxRate);
                        HashMap<String, Double> summary = new HashMap<>();
                        summary.put("rate", taxRate);
                        summary.put("summary", amount);
                        taxSummaries.add(summary);
                    } else {
                        for (Map<String, Double> summaryMap : taxSummaries) {
                            if (summaryMap.get("rate") == taxRate) {
                                double summary = summaryMap.get("summary");
                                summaryMap.put("summary", summary + amount);
                            }
                        }
                    }
                }
            }

        } else {

            // The new line is appended and added to subtotal. In the loop it matches its own
            // data_id, and subtracting then adding the same amount leaves subtotal unchanged, so
            // 300 plus a new 50 line stays 350.
            items.add(b);
            subtotal += totalAmount;
            taxRates.clear();
            taxSummaries.clear();
            for (Bundle item : items) {
                double taxRate, amount;
                String dataId = item.getString("data_id");
                amount = item.getDouble("total_amount");
                taxRate = item.getDouble("tax_rate");

                if (itemId.equals(dataId)) {
                    int index = items.indexOf(item);
                    items.set(index, b);
                    taxRate = tax_rate;
                    amount = totalAmount;
                    subtotal = subtotal - item.getDouble("total_amount") + totalAmount;
                }
                if (taxRate > 0) {

                    if (!taxRates.contains(taxRate)) {
                        taxRates.add(taxRate);
                        HashMap<String, Double> summary = new HashMap<>();
                        summary.put("rate", taxRate);
                        summary.put("summary", amount);
                        taxSummaries.add(summary);
                    } else {
                        for (Map<String, Double> summaryMap : taxSummaries) {
                            if (summaryMap.get("rate") == taxRate) {
                                double summary = summaryMap.get("summary");
                                summaryMap.put("summary", summary + amount);
                            }
                        }
                    }
                }
            }

        }
        // The document's inclusive flag follows the line just returned.
        taxInclusive = tax_inclusive;
        // Runs after the maps are rebuilt, so every tax_amount starts from nothing.
        recalculateTotals();
        BigDecimal roundFloat2 = new BigDecimal(app.invoice.AppUtils.appendDouble(new StringBuilder(), subtotal, ""));
        BigDecimal bigDecimal = roundFloat2.setScale(2, BigDecimal.ROUND_HALF_UP);
        subtotal = bigDecimal.doubleValue();
        String subtotal1 = bigDecimal.toEngineeringString();


        //画主界面
        itemAdapter.setItems(items, taxInclusive);
        itemAdapter.notifyDataSetChanged();

        if (docType == 0) {
            addPaymentRl.setVisibility(View.VISIBLE);
        }
        amountDataLl.setVisibility(View.VISIBLE);

        //subtotal text框 subtotal_tv
        CommonUtils.appendAndSetText(new StringBuilder(), currencySymbol, subtotal1, subtotalTv);

        //画vat title
        if (taxInclusive == 1) {
            TextAndExportUtils.setResText(AddInvoiceActivity.this, R.string.vat_incl, vatTitleTv);
        } else {
            TextAndExportUtils.setResText(AddInvoiceActivity.this, R.string.vat_excl, vatTitleTv);
        }

        //画vat 框
        if (taxTotal > 0) {
            app.invoice.AppUtils.appendFormattedDoubleToView(taxTotal, new StringBuilder().append(currencySymbol), vatTv);
        } else {
            vatTv.setText("");
        }

        taxAdapter.currencyCode = currencySymbol;
        taxAdapter.setItems(taxSummaries);
        taxAdapter.notifyDataSetChanged();

        //total 框
        app.invoice.AppUtils.appendFormattedDoubleToView(total, new StringBuilder().append(currencySymbol), totalTv);

        balance = total - paidAmount;
        BigDecimal bigDecimalTemp1 = new BigDecimal(app.invoice.AppUtils.appendDouble(new StringBuilder(), balance, ""));
        BigDecimal bigDecimalTemp = bigDecimalTemp1.setScale(2, BigDecimal.ROUND_HALF_UP);
        balance = bigDecimalTemp.doubleValue();
        String balanceDue = bigDecimalTemp.toEngineeringString();

        CommonUtils.appendAndSetText(new StringBuilder(), currencySymbol, balanceDue, balanceDueTv);

        // Same zero-crossing test as the result handlers.
        if ((firstBalance <= 0 && balance > 0) || (firstBalance > 0 && balance <= 0)) {
            updateDueText(issueDate, dueDate);
        }
    }

    /**
     * Loads the numbering, discount, tax and template settings; when editing, the stored number is kept.
     */
    public final void loadNumbering(boolean isEdit) {

        // Reads the user's settings row. numberInfo, discountInfo and taxInfo are always
        // refreshed; labels, design and payment terms only for a new document.
        Cursor settingsCursor = dbHelper.getSettingsCursor(MyApplication.userId);
        if (settingsCursor.getCount() > 0) {
            numberInfo = app.outline.StringAndPrefsUtils.firstRowString(settingsCursor, "data_number_info");
            discountInfo = settingsCursor.getString(settingsCursor.getColumnIndex("data_discount_info"));
            taxInfo = settingsCursor.getString(settingsCursor.getColumnIndex("data_tax_info"));
            if (!isEdit) {
                customLabels = settingsCursor.getString(settingsCursor.getColumnIndex("data_custom_labels"));
                designInfo = settingsCursor.getString(settingsCursor.getColumnIndex("data_design_info"));
                paymentInfo = settingsCursor.getString(settingsCursor.getColumnIndex("data_payment_info"));
            }
        }
        settingsCursor.close();
        // companyInfo is always reloaded for companyId, so it reflects the current company data
        // even on edit.
        companyInfo = dbHelper.getCompanyData(MyApplication.userId, companyId);

        NumberingInfo numberBean = SyncHelper.numberSettingsFromJson(numberInfo);
        if (numberBean != null) {

            int numberBase = numberBean.invoiceBegin;
            int estimateNumBase = numberBean.estimateBegin;
            String invoicePrefixTemp = numberBean.invoicePrefix;
            String estimatePrefixTemp = numberBean.estimatePrefix;
            String numberIdTemp = numberBean.invoiceNumberId;
            String estimateNumIdTemp = numberBean.estimateNumberId;

            int invoiceCount, estimateCount;
            // The next number is the start value plus the documents already counted: by numberId
            // when one is set, otherwise all documents of that kind. invoiceBegin 1000 with 5
            // counted gives 1005.
            if (TextUtils.isEmpty(numberIdTemp)) {
                invoiceCount = dbHelper.countDocuments(MyApplication.userId, 0);
            } else {
                invoiceCount = dbHelper.countByNumberId(numberIdTemp);
            }

            if (TextUtils.isEmpty(estimateNumIdTemp)) {
                estimateCount = dbHelper.countDocuments(MyApplication.userId, 1);
            } else {
                estimateCount = dbHelper.countByNumberId(estimateNumIdTemp);
            }

            // When editing only the prefix is taken; number and numberId stay as loaded.
            if (docType == 0) {
                if (!isEdit) {
                    invoiceNum = numberBase + invoiceCount;
                    numberId = numberIdTemp;
                }
                invoicePrefix = invoicePrefixTemp;
            } else {
                if (!isEdit) {
                    invoiceNum = estimateNumBase + estimateCount;
                    numberId = estimateNumIdTemp;
                }
                invoicePrefix = estimatePrefixTemp;
            }
        } else {
            // Without numbering settings a new document gets count + 1, so 4 stored estimates give
            // number 5.
            if (!isEdit) {
                int allTransactionCount = dbHelper.countDocuments(MyApplication.userId, docType);
                invoiceNum = allTransactionCount + 1;
            }
        }
    }

    public final void launchCamera() {

        Intent inCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        String photosPath = TextAndExportUtils.appendBoth(new StringBuilder(), appDir, "/Image/photos");
        File photoDir = new File(photosPath);
        if (!photoDir.exists()) {
            photoDir.mkdirs();
        }

        String photoName = System.currentTimeMillis() + ".jpg";
        File photoFile = new File(photosPath, photoName);

        if (Build.VERSION.SDK_INT >= 24) {
            photoUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", photoFile);
        } else {
            photoUri = Uri.fromFile(photoFile);
        }

        // cameraPath is set only when a URI exists; result 850 then crops from that file.
        if (photoUri != null) {
            cameraPath = photoFile.getPath();
            inCamera.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            // Write permission on the URI lets the camera app save into it.
            inCamera.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(inCamera, 850);
        }
    }

    /**
     * Turns photoUri into two JPEG files under appDir/Image/crop named by a new UUID: the rotated
     * full image <id>.jpg and a thumbnail <id>_s.jpg. The path goes into photoPaths and the id
     * into attachments, and a camera original is deleted afterwards.
     */
    public final void cropPhoto() {

        //照片文件夹
        File cropDir = new File(TextAndExportUtils.appendBoth(new StringBuilder(), appDir, "/Image/crop"));
        if (!cropDir.exists()) {
            cropDir.mkdirs();
        }

        //照片ID，裁剪
        String cropId = UUID.randomUUID().toString();
        String filename = CommonUtils.concat(cropId, ".jpg");
        File cropFile = new File(cropDir, filename);

        String thumbName = CommonUtils.concat(cropId, "_s.jpg");
        File thumbFile = new File(cropDir, thumbName);

        // cropPath names the new file even if decoding fails later and nothing is written.
        cropPath = cropFile.getPath();

        int degree = 0;
        FileOutputStream bos = null;

        if (!TextUtils.isEmpty(cameraPath)) {

            ExifInterface exifInterface;
            try {
                exifInterface = new ExifInterface(cameraPath);
                int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

                // ExifInterface orientations 3, 6 and 8 are its ORIENTATION_ROTATE_180, _90 and
                // _270 constants; any other value leaves the image unrotated.
                switch (orientation) {
                    case 3:
                        degree = 180;
                        break;
                    case 6:
                        degree = 90;
                        break;
                    case 8:
                        degree = 270;
                        break;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {

            // Gallery images take their rotation from the provider's orientation column when that
            // column exists.
            Cursor cursor = getContentResolver().query(photoUri, null, null, null, null);
            if (cursor != null) {

                cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndex("orientation");
                if (columnIndex >= 0) {
                    degree = cursor.getInt(columnIndex);
                }
                cursor.close();
            }
        }

        try {

            BitmapFactory.Options options = new BitmapFactory.Options();
            // inSampleSize 2 halves each side while decoding, so 4000×3000 becomes 2000×1500, a
            // quarter of the pixels.
            options.inSampleSize = 2;

            InputStream inputStream = getContentResolver().openInputStream(photoUri);
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, options);
            inputStream.close();
            // A stream that cannot be decoded returns before any file is written or path added.
            if (bitmap == null) return;

            Matrix matrix = new Matrix();
            matrix.setRotate(degree);

            // A rotation of 90 or 270 swaps width and height in dst.
            Bitmap dst = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
            bos = new FileOutputStream(cropFile);
            dst.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            bos.flush();
            bos.close();
            bos = null;

            matrix = new Matrix();
            // The thumbnail fits a 48dp square keeping the ratio: with 48dp as 144px, 2000×1500
            // gives scales 0.072 and 0.096, and the smaller yields 144×108.
            float scale1 = (float) AppUtils.dpToPx(this, 48.0F) / dst.getWidth();
            float scale2 = (float) AppUtils.dpToPx(this, 48.0F) / dst.getHeight();
            scale1 = Math.min(scale2, scale1);

            matrix.setScale(scale1, scale1);
            Bitmap dstBmp = Bitmap.createBitmap(dst, 0, 0, dst.getWidth(), dst.getHeight(), matrix, false);
            bos = new FileOutputStream(thumbFile);
            dstBmp.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            bos.flush();
            bos.close();
            bos = null;

            // Added only after both files are written, so a failed write leaves the list
            // unchanged.
            photoPaths.add(cropPath);

            photoAdapter.setImagePaths(photoPaths);
            photoAdapter.notifyDataSetChanged();

            // Same newline format that showPhotoPaths builds.
            if (TextUtils.isEmpty(attachments)) {
                attachments = cropId;
            } else {
                attachments = attachments + "\n" + cropId;
            }

            // Only a camera original is deleted; a picked gallery file stays where it was.
            if (photoSource == 1 && cameraPath != null) {
                File old = new File(cameraPath);
                if (old.exists()) {
                    old.delete();
                }
            }
            cameraPath = null;

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            // On an IOException an open stream is closed and the photo is not added.
            if (bos != null) {
                try {
                    bos.close();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    /**
     * Computes discountAmount, taxTotal, total and each map's tax_amount from subtotal, the
     * discount fields and items, giving every line its share of the document discount before tax.
     * Callers must set subtotal first and pass maps with no old tax_amount, because the taxes are
     * added into those values.
     */
    public final void recalculateTotals() {
        BigDecimal discountAmount2;
        double discountValue1;
        double percent;
        if (discountStyle == 0) {
            //为折扣

            if (discountCurrencyStyle == 0) {
                // A percent discount: the adjustment comes from −subtotal × value together with
                // 100, rounded to two places, and percent is −value, so 10% gives −10.
                BigDecimal ret = new BigDecimal(app.invoice.AppUtils.appendDouble(new StringBuilder(), -subtotal, ""));
                ret = ret.multiply(new BigDecimal(app.invoice.AppUtils.appendDouble(new StringBuilder(), discountValue, "")));
                ret = CommonUtils.divideWithScale(100, ret, 5, BigDecimal.ROUND_HALF_UP);
                discountAmount2 = ret.setScale(2, BigDecimal.ROUND_HALF_UP);

                percent = -discountValue;
            } else {
                BigDecimal ret = new BigDecimal(app.invoice.AppUtils.appendDouble(new StringBuilder(), -discountValue, ""));
                discountAmount2 = ret;
                // An amount discount becomes a percent of subtotal for the per-line shares: 15 off
                // a subtotal of 300 gives −15 × 100 / 300 = −5. With subtotal 0 or below percent
                // is 0, which avoids dividing by zero.
                if (subtotal > 0) {
                    discountValue1 = -discountValue;
                    percent = (discountValue1 * 100) / subtotal;
                } else {
                    percent = 0;
                }
            }
        } else {
            //markup

            if (discountCurrencyStyle == 0) {
                // Markup mirrors the discount branches with positive signs, so a 10% markup gives
                // percent 10.
                BigDecimal ret = new BigDecimal(app.invoice.AppUtils.appendDouble(new StringBuilder(), subtotal, ""));
                ret = ret.multiply(new BigDecimal(app.invoice.AppUtils.appendDouble(new StringBuilder(), discountValue, "")));
                ret = CommonUtils.divideWithScale(100, ret, 5, BigDecimal.ROUND_HALF_UP);
                discountAmount2 = ret.setScale(2, BigDecimal.ROUND_HALF_UP);

                percent = discountValue;
            } else {
                BigDecimal ret = new BigDecimal(app.invoice.AppUtils.appendDouble(new StringBuilder(), discountValue, ""));
                discountAmount2 = ret;
                if (subtotal > 0) {
                    discountValue1 = discountValue;
                    percent = (discountValue1 * 100) / subtotal;
                } else {
                    percent = 0;
                }
            }
        }

        BigDecimal ret = discountAmount2.setScale(2, BigDecimal.ROUND_HALF_UP);
        discountAmount = ret.doubleValue();

        // 计算总额
        BigDecimal totalAmountTemp = new BigDecimal(app.invoice.AppUtils.appendDouble(new StringBuilder(), subtotal, ""));
        // Subtotal plus the signed adjustment; tax is added to this when prices exclude tax.
        totalAmountTemp = totalAmountTemp.add(discountAmount2);

        BigDecimal taxTotal2;
        double tax;

        // Only taxTotal restarts here; the maps keep whatever tax_amount they already hold.
        taxTotal = 0;
        for (Bundle item : items) {

            double amount = item.getDouble("total_amount");
            double taxRate = item.getDouble("tax_rate");

            BigDecimal temp = new BigDecimal(app.invoice.AppUtils.concatDouble(amount, ""));
            // Each line's share comes from its amount × percent together with 100 at two places; a
            // 100 line at percent −10 gets −10.
            BigDecimal discountAmount = CommonUtils.divideWithScale(100, temp.multiply(new BigDecimal(app.invoice.AppUtils.concatDouble(percent, ""))), 2, BigDecimal.ROUND_HALF_UP);
            discountAmount.setScale(2, BigDecimal.ROUND_HALF_UP);

            BigDecimal temp0;
            // Inclusive prices already hold the tax, so the taxable net is (amount + share) × 100
            // / (100 + rate): a line of 90 after its share at 10% gives 81.81818 and tax 8.18.
            // Exclusive prices tax amount + share directly, so 90 at 10% gives 9.
            if (taxInclusive == 1) {
                temp0 = CommonUtils.multiplyBy(100, new BigDecimal(app.invoice.AppUtils.concatDouble(amount, "")).add(discountAmount));
                temp0 = temp0.divide(new BigDecimal(100.0 + taxRate), 5, BigDecimal.ROUND_HALF_UP);
            } else {
                temp0 = new BigDecimal(app.invoice.AppUtils.concatDouble(amount, "")).add(discountAmount);
            }
            BigDecimal temp1 = new BigDecimal(app.invoice.AppUtils.concatDouble(taxRate, ""));
            temp1 = temp1.multiply(temp0);
            tax = CommonUtils.divideToDouble(100, temp1, 2, BigDecimal.ROUND_HALF_UP);

            // The line's tax goes into the map of the same rate; lines at rate 0 produce no tax.
            for (Map<String, Double> summaryMap : taxSummaries) {
                if (summaryMap.get("rate") == taxRate) {
                    double finalAmount = 0;
                    if (summaryMap.containsKey("tax_amount")) {
                        finalAmount = summaryMap.get("tax_amount");
                    }
                    finalAmount += tax;
                    summaryMap.put("tax_amount", finalAmount);
                }
            }

            taxTotal += tax;
        }

        taxTotal2 = new BigDecimal(app.invoice.AppUtils.appendDouble(new StringBuilder(), taxTotal, "")).setScale(2, BigDecimal.ROUND_HALF_UP);
        taxTotal = taxTotal2.doubleValue();

        // Exclusive tax is added on top, e.g. 180 after discount plus 18 tax gives 198; an
        // inclusive total is subtotal plus adjustment alone, since the tax is already inside.
        if (taxInclusive == 0) {
            total = app.invoice.AppUtils.addAndRound(totalAmountTemp, new BigDecimal(app.invoice.AppUtils.appendDouble(new StringBuilder(), taxTotal, "")), 2, BigDecimal.ROUND_HALF_UP);
        } else {
            totalAmountTemp = totalAmountTemp.setScale(2, BigDecimal.ROUND_HALF_UP);
            total = totalAmountTemp.doubleValue();
        }
    }

    /**
     * Recomputes everything from items after a client's lines were dropped and redraws the
     * figures. It always shows the amount block, so callers hide it afterwards when no lines
     * remain.
     */
    public final void refreshTotals() {

        subtotal = 0.0;
        total = 0.0;
        taxRates.clear();
        taxSummaries.clear();

        for (Bundle item : items) {

            double taxRate = item.getDouble("tax_rate");
            double amount = item.getDouble("total_amount");
            item.getString("item_id");
            subtotal = subtotal + amount;
            if (taxRate > 0) {
                if (!taxRates.contains(taxRate)) {
                    taxRates.add(taxRate);
                    HashMap<String, Double> summary = new HashMap<>();
                    summary.put("rate", taxRate);
                    summary.put("summary", amount);
                    taxSummaries.add(summary);
                } else {
                    for (Map<String, Double> summaryMap : taxSummaries) {
                        if (summaryMap.get("rate") == taxRate) {
                            double summary = summaryMap.get("summary");
                            summaryMap.put("summary", summary + amount);
                        }
                    }
                }
            }
        }
        recalculateTotals();

        amountDataLl.setVisibility(View.VISIBLE);

        TextAndExportUtils.setMoneyText(
                new StringBuilder().append(currencySymbol), subtotal, subtotalTv);
        if (taxInclusive == 1) {
            TextAndExportUtils.setResText(AddInvoiceActivity.this, R.string.vat_incl, vatTitleTv);
        } else {
            TextAndExportUtils.setResText(AddInvoiceActivity.this, R.string.vat_excl, vatTitleTv);
        }

        if (taxTotal > 0) {
            TextAndExportUtils.setMoneyText(new StringBuilder().append(currencySymbol), taxTotal, vatTv);
        } else {
            vatTv.setText("");
        }

        taxAdapter.currencyCode = currencySymbol;
        taxAdapter.setItems(taxSummaries);
        taxAdapter.notifyDataSetChanged();

        TextAndExportUtils.setMoneyText(new StringBuilder().append(currencySymbol), total, totalTv);

        // Balance rounded to two places as in the other paths.
        balance = total - paidAmount;
        balance = new BigDecimal(app.invoice.AppUtils.appendDouble(new StringBuilder(), balance, "")).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();

        TextAndExportUtils.setMoneyText(new StringBuilder().append(currencySymbol), balance, balanceDueTv);
    }

    /**
     * Writes in order: removed lines, the id for a new document, changed lines, the document row
     * and its history, pending payments; then queues the cloud sync. The sync runs after this
     * returns, while the screen is already finishing.
     */
    public final void saveInvoice() {

        // Type 2 lines are detached from the document, other lines marked deleted, both stamped
        // with the current time.
        for (Bundle bundle : removedItems) {
            String itemId = bundle.getString("data_id");
            int type = bundle.getInt("data_type");
            long currentTimeMillis = System.currentTimeMillis();

            if (type == 2) {
                dbHelper.detachFromInvoice(itemId, currentTimeMillis);
            } else {
                dbHelper.markItemDeleted(itemId, currentTimeMillis);
            }
        }

        ArrayList<InvoiceRecord> list = new ArrayList<>();
        ArrayList<String> linkIds = new ArrayList<>();

        long currentMillis = System.currentTimeMillis();
        // A new document gets its id here, and isEditing is reset from whether an id already
        // existed.
        if (TextUtils.isEmpty(invoiceId)) {
            isEditing = false;
            invoiceId = UUID.randomUUID().toString();
        } else {
            isEditing = true;
        }

        ArrayList<InvoiceTable> invoiceItems = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {

            Bundle bundle = items.get(i);
            // Only Bundles with isChange true are written, so untouched loaded lines are skipped.
            if (!bundle.containsKey("isChange") || !bundle.getBoolean("isChange", false)) {
                continue;
            }
            boolean isEdit = bundle.getBoolean("isEdit", false);
            boolean isNew = bundle.getBoolean("isNew", false);

            //data
            String itemId = bundle.getString("data_id");
            int type = bundle.getInt("data_type");
            long itemDate0 = bundle.getLong("data_date0");
            long itemDate1 = bundle.getLong("data_date1");
            String description = bundle.getString("data_description");
            int starred = bundle.getInt("data_starred");

            //item
            double itemCost = bundle.getDouble("item_cost");
            String itemCode = bundle.getString("item_code");
            int discountStyle = bundle.getInt("item_discount_style");
            int discountCurrencyStyle = bundle.getInt("item_discount_currency_style");
            double discountValue = bundle.getDouble("item_discount_value");

            String itemName = bundle.getString("item_name");
            double unitPrice = bundle.getDouble("item_unit_price");
            String unitType = bundle.getString("item_unit_type");
            double quantity = bundle.getDouble("item_quantity");

            //Tax
            String taxId = bundle.getString("tax_id");
            String taxName = bundle.getString("tax_name");
            double taxRate = bundle.getDouble("tax_rate");
            int taxInclusive = bundle.getInt("tax_inclusive");
            // Falls back to data_createAt when createAt is absent.
            long createAt = bundle.getLong("createAt", bundle.getLong("data_createAt"));

            //expenses
            double eAmount = bundle.getDouble("item_e_amount");
            String eAttachment = bundle.getString("item_e_attachment");
            int categoryIcon = bundle.getInt("category_icon");
            String categoryId = bundle.getString("category_id");
            String categoryName = bundle.getString("category_name");
            double eTax = bundle.getDouble("e_tax");
            //dates
            int allDay = bundle.getInt("item_time_isAllDay");

            //estimate
            String linkEstimate = null, fatherId = null;
            if (bundle.containsKey("link_estimate")) {
                linkEstimate = bundle.getString("link_estimate");
            }
            if (bundle.containsKey("data_father_id")) {
                fatherId = bundle.getString("data_father_id");
            }

            //attribute
            String attribute0, attribute1, attribute2, attribute3;
            attribute0 = bundle.getString("data_attribute0");
            attribute1 = bundle.getString("data_attribute1");
            attribute2 = bundle.getString("data_attribute2");
            attribute3 = bundle.getString("data_attribute3");

            //本地item
            InvoiceItem itemBean = new InvoiceItem();
            itemBean.id = itemId;
            itemBean.type = type;
            itemBean.editAt = currentMillis;

            itemBean.description = description;
            itemBean.unitPrice = unitPrice;
            itemBean.unitType = unitType;
            itemBean.quantity = quantity;
            itemBean.discountStyle = discountStyle;
            itemBean.discountCurrencyStyle = discountCurrencyStyle;
            itemBean.discountValue = discountValue;
            itemBean.taxId = taxId;
            itemBean.taxName = taxName;
            itemBean.taxInclusive = taxInclusive;
            itemBean.taxRate = taxRate;
            itemBean.date0 = itemDate0;
            itemBean.date1 = itemDate1;
            itemBean.starred = starred;
            itemBean.clientId = this.clientId;
            itemBean.attachment = eAttachment;
            itemBean.attribute0 = attribute0;
            itemBean.attribute1 = attribute1;
            itemBean.attribute2 = attribute2;
            itemBean.attribute3 = attribute3;

            // attribute4 of every saved line is set to companyId, not to the Bundle's own
            // data_attribute4.
            itemBean.attribute4 = companyId;
            itemBean.expenseAmount = eAmount;
            // Links depend on the document kind: on an invoice fatherId is the invoice and
            // linkEstimate keeps the line's link unless an estimate is being converted; on an
            // estimate linkEstimate is the estimate and fatherId keeps the line's invoice. For
            // type 2 the other side's id joins linkIds so its totals are recomputed after saving.
            switch (type) {

                case 0:

                    if (docType == 0) {
                        itemBean.fatherId = invoiceId;
                        if (estimateId == null) {
                            itemBean.linkEstimate = linkEstimate;
                        }
                    } else if (docType == 1) {
                        itemBean.linkEstimate = invoiceId;
                        itemBean.fatherId = fatherId;
                    }
                    itemBean.name = itemName;
                    itemBean.cost = itemCost;
                    itemBean.code = itemCode;
                    break;
                case 1:

                    if (docType == 0) {
                        itemBean.fatherId = invoiceId;
                        if (estimateId == null) {
                            itemBean.linkEstimate = linkEstimate;
                        }
                    } else if (docType == 1) {
                        itemBean.linkEstimate = invoiceId;
                        itemBean.fatherId = fatherId;
                    }
                    itemBean.name = itemName;
                    itemBean.categoryIcon = categoryIcon;
                    itemBean.categoryId = categoryId;
                    itemBean.categoryName = categoryName;
                    itemBean.expenseTax = eTax;
                    break;
                case 2:
                    itemBean.timeIsAllDay = allDay;
                    if (docType == 0) {
                        itemBean.fatherId = invoiceId;
                        itemBean.linkEstimate = linkEstimate;
                        if (linkEstimate != null) {
                            linkIds.add(linkEstimate);
                        }
                    } else if (docType == 1) {
                        itemBean.linkEstimate = invoiceId;
                        itemBean.fatherId = fatherId;
                        if (fatherId != null) {
                            linkIds.add(fatherId);
                        }
                    }
                    break;
            }

            //数据库修改item
            if (isNew) {

                // Spaces creation times one millisecond apart in list order, so 3 lines saved at
                // 1000 get 997, 998 and 999.
                itemBean.createAt = currentMillis - (items.size() - i);

                // A new type 2 line already exists as a record, so it is updated rather than
                // inserted.
                if (type == 2) {
                    dbHelper.updateItem(itemBean);
                } else if (type == 0) {
                    // A no_father item is stored twice: first as a line of this document, queued
                    // for sync, then under a fresh id with no father or link as a standalone
                    // record, which the code below queues too.
                    if (bundle.containsKey("no_father") && bundle.getBoolean("no_father")) {
                        dbHelper.insertItem(itemBean, MyApplication.userId, 0);

                        String json = SyncHelper.itemToJson(itemBean);
                        InvoiceTable itemSync = new InvoiceTable();

                        itemSync.setDataID(itemBean.id);
                        itemSync.setUserID(MyApplication.userId);
                        itemSync.setSyncAt(AppUtils.formatIsoDateGmt(currentMillis));
                        itemSync.setDataType("2");
                        itemSync.setContentInfo(json);
                        invoiceItems.add(itemSync);
                        //new id
                        itemBean.id = UUID.randomUUID().toString();
                        itemBean.fatherId = null;
                        itemBean.linkEstimate = null;

                        dbHelper.insertItem(itemBean, MyApplication.userId, 0);
                    } else {
                        dbHelper.insertItem(itemBean, MyApplication.userId, 0);
                    }
                } else {
                    dbHelper.insertItem(itemBean, MyApplication.userId, 0);
                }

            } else {
                // Stored lines keep their creation time.
                itemBean.createAt = createAt;
                dbHelper.updateItem(itemBean);
            }

            // Every written line is queued for the cloud with type "2"; the sync time set here is
            // replaced by network time in the background.
            String json = SyncHelper.itemToJson(itemBean);
            InvoiceTable itemSync = new InvoiceTable();

            itemSync.setDataID(itemBean.id);
            itemSync.setUserID(MyApplication.userId);
            itemSync.setSyncAt(AppUtils.formatIsoDateGmt(currentMillis));
            itemSync.setDataType("2");
            itemSync.setContentInfo(json);
            invoiceItems.add(itemSync);
        }

        ArrayList<InvoiceTable> pendingUploads = invoiceItems;
        // note stays null for an empty field.
        String note = null, attachs = null;
        if (!TextUtils.isEmpty(noteEt.getText())) {
            note = noteEt.getText().toString();
        }

        // attachments for the row are rebuilt from photoPaths in the same format as
        // showPhotoPaths.
        for (String photoPath : photoPaths) {

            File attFile = new File(photoPath);
            String fileName = attFile.getName();
            String fileId = fileName.substring(0, fileName.lastIndexOf("."));

            if (TextUtils.isEmpty(attachs)) {
                attachs = fileId;
            } else {
                attachs = TextHelper.concatThree(attachs, "\n", fileId);
            }
        }

        InvoiceInfo invoiceBean = new InvoiceInfo();
        invoiceBean.type = docType;
        invoiceBean.balanceAmount = balance;
        invoiceBean.clientId = clientId;
        invoiceBean.date0 = issueDate;
        if (docType == 0) {
            invoiceBean.date1 = dueDate;
        }
        invoiceBean.number = invoiceNum;
        invoiceBean.numberId = numberId;
        invoiceBean.description = note;
        invoiceBean.editAt = currentMillis;
        invoiceBean.attachments = attachs;
        invoiceBean.taxInclusive = taxInclusive;
        invoiceBean.discountCurrencyStyle = discountCurrencyStyle;
        invoiceBean.discountStyle = discountStyle;
        invoiceBean.discountValue = discountValue;
        invoiceBean.totalAmount = total;
        invoiceBean.id = invoiceId;

        invoiceBean.allowTax = allowTax;
        invoiceBean.allowDiscount = allowDiscount;
        invoiceBean.companyId = companyId;
        // A new document takes the current design, labels, payment and company data; an edit keeps
        // what it loaded.
        if (!isEditing) {

            try {
                // The design JSON gains sign_date when add_sign is set, plus the company's
                // logo_id; any JSON error is printed and designInfo is kept as it was.
                if (!TextUtils.isEmpty(designInfo)) {

                    JSONObject jsonObject = new JSONObject(designInfo);
                    boolean addSign = jsonObject.optBoolean("add_sign");
                    if (addSign) {
                        jsonObject.put("sign_date", AppUtils.formatIsoDateGmt(currentMillis));
                    }

                    JSONObject company = new JSONObject(companyInfo);
                    String logoId = company.optString("logo_id");
                    jsonObject.put("logo_id", logoId);

                    designInfo = jsonObject.toString();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            invoiceBean.companyInfo = companyInfo;
            invoiceBean.customLabels = customLabels;
            invoiceBean.designInfo = designInfo;
            invoiceBean.paymentInfo = paymentInfo;

            invoiceBean.allowDiscount = allowDiscount;
            invoiceBean.allowTax = allowTax;

            invoiceBean.hasSent = 0;
            invoiceBean.createAt = currentMillis;

            // A new estimate starts at state 0; a new invoice made from an estimate links to it.
            if (docType == 1) {
                invoiceBean.estimateState = 0;
            } else {
                if (!TextUtils.isEmpty(estimateId)) {
                    invoiceBean.linkEstimate = estimateId;
                }
            }

            dbHelper.insertInvoice(MyApplication.userId, invoiceBean, 0, companyId);

            // Converting records two history entries: type 12 under the estimate pointing to the
            // invoice, and type 10 under the invoice pointing to the estimate. recordBean0 joins
            // the sync list; recordBean5 is stored locally.
            if (!TextUtils.isEmpty(estimateId)) {

                String recordId0 = UUID.randomUUID().toString();
                InvoiceRecord recordBean0 = new InvoiceRecord();
                recordBean0.createAt = currentMillis;
                recordBean0.type = 12;
                recordBean0.id = recordId0;
                recordBean0.fatherId = estimateId;
                recordBean0.linkId = invoiceId;

                recordBean0.syncAt = currentMillis;
                dbHelper.insertHistory(recordBean0, MyApplication.userId, 0);
                list.add(recordBean0);

                String recordId5 = UUID.randomUUID().toString();
                InvoiceRecord recordBean5 = new InvoiceRecord();
                recordBean5.createAt = currentMillis;
                recordBean5.type = 10;
                recordBean5.id = recordId5;
                recordBean5.fatherId = invoiceId;
                recordBean5.linkId = estimateId;
                recordBean5.syncAt = currentMillis;

                dbHelper.insertHistory(recordBean5, MyApplication.userId, 0);
            } else {
                String recordId0 = UUID.randomUUID().toString();
                InvoiceRecord recordBean0 = new InvoiceRecord();
                recordBean0.createAt = currentMillis;
                recordBean0.id = recordId0;
                recordBean0.fatherId = invoiceId;
                if (docType == 0) {
                    recordBean0.type = 0;
                } else {
                    recordBean0.type = 1;
                }
                recordBean0.syncAt = currentMillis;
                dbHelper.insertHistory(recordBean0, MyApplication.userId, 0);

                list.add(recordBean0);
            }
        } else {
            // An edit keeps the stored send state, reminder, estimate state, link and creation
            // time, and adds a type 2 history record.
            invoiceBean.companyInfo = companyInfo;
            invoiceBean.customLabels = customLabels;
            invoiceBean.designInfo = designInfo;
            invoiceBean.paymentInfo = paymentInfo;

            invoiceBean.allowDiscount = allowDiscount;
            invoiceBean.allowTax = allowTax;
            invoiceBean.remindDate = remindDate;
            invoiceBean.createAt = createAt;
            invoiceBean.hasSent = hasSent;  //has sent
            invoiceBean.estimateState = estimateState;
            invoiceBean.linkEstimate = estimateLink;
            dbHelper.updateInvoice(invoiceBean);

            String recordId = UUID.randomUUID().toString();
            InvoiceRecord updateRecord = new InvoiceRecord();
            updateRecord.createAt = currentMillis;
            updateRecord.type = 2;
            updateRecord.id = recordId;
            updateRecord.fatherId = invoiceId;
            updateRecord.syncAt = currentMillis;
            dbHelper.insertHistory(updateRecord, MyApplication.userId, 0);
            list.add(updateRecord);
        }

        // A copy, because onDestroy clears the static list while the background sync still reads
        // these maps.
        ArrayList<Map<String, Object>> paymentList = new ArrayList<>(PendingPayments.payments);
        for (Map<String, Object> paymentItem : paymentList) {

            double amount = CommonUtils.parseMapDouble(paymentItem, "amount", new StringBuilder(), "");
            long payDate = CommonUtils.parseMapLong(paymentItem, "pay_date", new StringBuilder(), "");
            String remark = CommonUtils.appendMapValue(paymentItem, "remark", new StringBuilder(), "");
            String paymentItemId = CommonUtils.appendMapValue(paymentItem, "id", new StringBuilder(), "");

            PaymentRecord paymentItemBean = new PaymentRecord();
            paymentItemBean.date = payDate;
            paymentItemBean.description = remark;
            paymentItemBean.fatherId = invoiceId;
            paymentItemBean.amount = amount;

            // Payment rows and their type 3 history records are stamped one millisecond after the
            // save time.
            paymentItemBean.editAt = currentMillis + 1L;
            paymentItemBean.createAt = currentMillis + 1L;
            paymentItemBean.deleteAt = 0L;
            dbHelper.insertPayment(MyApplication.userId, paymentItemId, paymentItemBean, 0);

            String recordId = UUID.randomUUID().toString();
            InvoiceRecord recordBean0 = new InvoiceRecord();
            recordBean0.createAt = currentMillis + 1L;
            recordBean0.type = 3;
            recordBean0.id = recordId;
            recordBean0.fatherId = invoiceId;

            recordBean0.payAmount = amount;
            recordBean0.syncAt = currentMillis + 1L;
            dbHelper.insertHistory(recordBean0, MyApplication.userId, 0);
            list.add(recordBean0);
        }

        ArrayList<String> finalIds = linkIds;
        ArrayList<InvoiceRecord> syncRecords = list;

        // Background sync, run on the executor after all local writes above.
        executor.execute(new Runnable() {
            @Override
            public void run() {

                // Linked documents are recomputed first so their stored totals include the lines
                // just saved.
                for (String linkId : finalIds) {
                    linkBalancedData(linkId);
                }

                // Every cloud row in this run is stamped with the same network time.
                long syncDate = AppUtils.getNetworkTime();

                try {
                    for (Bundle item : removedItems) {
                        String itemId = item.getString("data_id");
                        CloudSync.deleteItem(itemId, MyApplication.userId, syncDate);
                        dbHelper.updateItemSyncTime(itemId, syncDate);
                    }

                    // Queued line rows take the network time before upload.
                    for (InvoiceTable itemSync : pendingUploads) {
                        itemSync.setSyncAt(AppUtils.formatIsoDateGmt(syncDate));
                    }

                    // With loginState 0 nothing is batch-saved, yet the loop below still marks each
                    // item with syncDate.
                    if (MyApplication.loginState != 0) {
                        AmazonDynamoDBClient dynamoDBClient = MyApplication.clientManager.getDynamoDBClient();
                        DynamoDBMapper mapper = new DynamoDBMapper(dynamoDBClient);
                        mapper.batchSave(pendingUploads);
                    }

                    // Line rows are marked synced with the network time.
                    for (InvoiceTable itemSync : pendingUploads) {
                        String itemId = itemSync.getDataID();
                        dbHelper.updateItemSyncTime(itemId, syncDate);
                    }

                    // The document goes up as type "1" with its JSON.
                    InvoiceInfo invoice = invoiceBean;
                    String json = SyncHelper.invoiceToJson(invoice);
                    InvoiceTable invoiceSync = new InvoiceTable();

                    invoiceSync.setDataID(invoice.id);
                    invoiceSync.setUserID(MyApplication.userId);
                    invoiceSync.setSyncAt(AppUtils.formatIsoDateGmt(syncDate));
                    invoiceSync.setContentInfo(json);
                    invoiceSync.setDataType("1");

                    if (remindDate > 0) {
                        invoiceSync.setData_attribute0(AppUtils.formatIsoDateGmt(remindDate));
                    }

                    if (!TextUtils.isEmpty(notifHistory)) {
                        invoiceSync.setData_attribute1(notifHistory);
                    }
                    CloudSync.saveTable(invoiceSync);

                    dbHelper.markInvoiceSynced(invoice.id, syncDate);

                    // Payments are read back from the copied maps through their text forms and
                    // sent as type "6"; here their edit and create times are the network time.
                    for (Map<String, Object> item : paymentList) {

                        double amount = Double.parseDouble("" + item.get("amount"));
                        long payDate = Long.parseLong("" + item.get("pay_date"));
                        String remark = "" + item.get("remark");
                        String paymentId = "" + item.get("id");

                        PaymentRecord itemBean = new PaymentRecord();
                        itemBean.date = payDate;
                        itemBean.description = remark;
                        itemBean.fatherId = invoiceId;
                        itemBean.amount = amount;
                        itemBean.editAt = syncDate;
                        itemBean.createAt = syncDate;
                        itemBean.deleteAt = 0L;

                        String jsonItem = SyncHelper.paymentToJson(itemBean);
                        InvoiceTable itemSync = new InvoiceTable();
                        itemSync.setDataID(paymentId);
                        itemSync.setDataType("6");
                        itemSync.setContentInfo(jsonItem);
                        itemSync.setSyncAt(AppUtils.formatIsoDateGmt(syncDate));
                        itemSync.setUserID(MyApplication.userId);
                        CloudSync.saveTable(itemSync);

                        dbHelper.markPaymentSynced(paymentId, syncDate);
                    }

                    // History records go up as type "4" and are marked synced.
                    for (InvoiceRecord record : syncRecords) {

                        String recordId = record.id;
                        String json1 = SyncHelper.historyToJson(record);
                        InvoiceTable tableBean = new InvoiceTable();
                        tableBean.setUserID(MyApplication.userId);
                        tableBean.setDataType("4");

                        tableBean.setDataID(recordId);
                        tableBean.setSyncAt(AppUtils.formatIsoDateGmt(syncDate));
                        tableBean.setContentInfo(json1);
                        CloudSync.saveTable(tableBean);

                        dbHelper.markHistorySynced(recordId, syncDate);
                    }

                    // Photo uploads use the S3 TransferUtility with the mobile client's
                    // configuration and the client from CloudSync.
                    TransferUtility transferUtility = TransferUtility.builder()
                            .context(AddInvoiceActivity.this)
                            .awsConfiguration(AWSMobileClient.getInstance().getConfiguration())
                            .s3Client(CloudSync.getS3Client(AddInvoiceActivity.this))
                            .build();

                    // Created before any upload is queued.
                    TransferNetworkLossHandler.getInstance(AddInvoiceActivity.this);

                    // Each photo uploads its full file and its _s thumbnail under their file
                    // names; a file that does not exist is skipped.
                    for (String photoPath : photoPaths) {

                        File file1 = new File(photoPath);
                        String fileName = file1.getName();
                        String fileId = fileName.substring(0, fileName.lastIndexOf("."));
                        String smallName = fileId + "_s.jpg";
                        String bucketName = "invoicerpro-imagestorage";

                        File file2 = new File(file1.getParentFile(), smallName);
                        File file0 = new File(photoPath);
                        if (file0.exists()) {
                            TransferObserver uploadObserver = transferUtility.upload(bucketName, fileName, file0);
                            UploadListener uploadListener = new UploadListener();
                            uploadObserver.setTransferListener(uploadListener);
                        }

                        String smallPath = file2.getPath();
                        file0 = new File(smallPath);
                        if (file0.exists()) {
                            TransferObserver uploadObserver = transferUtility.upload(bucketName, smallName, file0);
                            UploadListener uploadListener = new UploadListener();
                            uploadObserver.setTransferListener(uploadListener);
                        }
                    }
                } catch (Exception e) {
                    // Any failure ends the rest of the run and is only printed; rows already sent
                    // and marked stay that way.
                    e.printStackTrace();
                }
            }
        });
    }

    // Recomputes total and balance of a linked invoice or estimate and stores them.
    private void linkBalancedData(String linkedId) {

        // Empty ids are ignored; an id without a stored row returns after closing the cursor.
        if (TextUtils.isEmpty(linkedId)) {
            return;
        }

        Cursor linkedCursor = dbHelper.getInvoiceCursor(linkedId);
        if (linkedCursor.getCount() <= 0) {
            linkedCursor.close();

            return;
        }

        // The linked document's own tax and discount settings are used, not this screen's.
        int type = app.invoice.AppUtils.getIntColumn(linkedCursor, "data_type");
        int linkedTaxInclusive = linkedCursor.getInt(linkedCursor.getColumnIndex("in_tax_inclusive"));
        int linkedCurrencyStyle = linkedCursor.getInt(linkedCursor.getColumnIndex("item_discount_currency_style"));
        int linkedDiscountStyle = linkedCursor.getInt(linkedCursor.getColumnIndex("item_discount_style"));
        double linkedDiscountValue = linkedCursor.getDouble(linkedCursor.getColumnIndex("item_discount_value"));

        Cursor itemCursor;
        if (type == 0) {
            itemCursor = dbHelper.getItemsOfInvoice(linkedId);
        } else {
            itemCursor = dbHelper.getItemsOfEstimate(linkedId);
        }

        // Lines are totalled as in the edit loader, and each line gets its own map, so no grouping
        // by rate is needed.
        double subtotal = 0.0;
        ArrayList<Map<String, Double>> summaries = new ArrayList<>();

        while (itemCursor.moveToNext()) {

            int discountStyle = itemCursor.getInt(itemCursor.getColumnIndex("item_discount_style"));
            int discountCurrency = itemCursor.getInt(itemCursor.getColumnIndex("item_discount_currency_style"));
            double discountValue = itemCursor.getDouble(itemCursor.getColumnIndex("item_discount_value"));

            double unitPrice = itemCursor.getDouble(itemCursor.getColumnIndex("item_unit_price"));
            double quantity = itemCursor.getDouble(itemCursor.getColumnIndex("item_quantity"));
            double taxRate = itemCursor.getDouble(itemCursor.getColumnIndex("item_tax_rate"));
            BigDecimal bigDecimal;
            if (discountStyle == 0) {
                if (discountCurrency == 0) {
                    BigDecimal itemAmount = new BigDecimal(app.invoice.AppUtils.appendDouble(new StringBuilder(), -quantity, ""));
                    itemAmount = itemAmount.multiply(new BigDecimal(app.invoice.AppUtils.concatDouble(unitPrice, "")));
                    itemAmount = itemAmount.multiply(new BigDecimal(app.invoice.AppUtils.concatDouble(discountValue, "")));
                    bigDecimal = CommonUtils.divideWithScale(100, itemAmount, 2, BigDecimal.ROUND_HALF_UP);
                } else {
                    bigDecimal = new BigDecimal(app.invoice.AppUtils.appendDouble(new StringBuilder(), -discountValue, ""));
                }
            } else {
                if (discountCurrency == 0) {
                    BigDecimal itemAmount = new BigDecimal(app.invoice.AppUtils.concatDouble(quantity, ""));
                    itemAmount = itemAmount.multiply(new BigDecimal(app.invoice.AppUtils.concatDouble(unitPrice, "")));
                    itemAmount = itemAmount.multiply(new BigDecimal(app.invoice.AppUtils.concatDouble(discountValue, "")));
                    bigDecimal = CommonUtils.divideWithScale(100, itemAmount, 2, BigDecimal.ROUND_HALF_UP);
                } else {
                    bigDecimal = new BigDecimal(app.invoice.AppUtils.concatDouble(discountValue, ""));
                }
            }
            // Line total from quantity, price and the signed adjustment at two places, half up.
            double total = app.invoice.AppUtils.multiplyAddAndRound(new BigDecimal(app.invoice.AppUtils.concatDouble(quantity, "")), new BigDecimal(app.invoice.AppUtils.concatDouble(unitPrice, "")), bigDecimal, 2, BigDecimal.ROUND_HALF_UP);
            subtotal += total;

            HashMap<String, Double> summary = new HashMap<>();
            summary.put("rate", taxRate);
            summary.put("summary", total);
            summaries.add(summary);

        }
        itemCursor.close();

        // percent starts as the raw value, which is what the percent markup case keeps.
        double percent = linkedDiscountValue;
        BigDecimal bigDecimal;
        if (linkedDiscountStyle == 0) {
            if (linkedCurrencyStyle == 0) {
                BigDecimal ret = new BigDecimal(app.invoice.AppUtils.appendDouble(new StringBuilder(), -subtotal, ""));
                ret = ret.multiply(new BigDecimal(app.invoice.AppUtils.concatDouble(linkedDiscountValue, "")));
                // Dividing by 100 with no scale is exact, since 100 has only the factors 2 and 5,
                // so divide cannot throw for a non-terminating result.
                bigDecimal = ret.divide(new BigDecimal(100));
                percent = -linkedDiscountValue;
            } else {
                double negativeValue = -linkedDiscountValue;
                bigDecimal = new BigDecimal(app.invoice.AppUtils.appendDouble(new StringBuilder(), negativeValue, ""));
                // An amount discount becomes a percent of subtotal, 0 when subtotal is 0 or below.
                if (subtotal > 0) {
                    percent = negativeValue * 100.0 / subtotal;
                } else {
                    percent = 0.0;
                }
            }
        } else {
            if (linkedCurrencyStyle == 0) {
                BigDecimal ret = new BigDecimal(app.invoice.AppUtils.concatDouble(subtotal, ""));
                ret = ret.multiply(new BigDecimal(app.invoice.AppUtils.concatDouble(linkedDiscountValue, "")));
                bigDecimal = ret.divide(new BigDecimal(100));
            } else {
                bigDecimal = new BigDecimal(app.invoice.AppUtils.concatDouble(linkedDiscountValue, ""));
                if (subtotal > 0) {
                    percent = linkedDiscountValue * 100.0 / subtotal;
                } else {
                    percent = 0.0;
                }
            }
        }

        BigDecimal decimal0 = new BigDecimal(app.invoice.AppUtils.concatDouble(subtotal, ""));
        decimal0 = decimal0.add(bigDecimal);

        double tax, taxTotal = 0;
        for (Map<String, Double> summary : summaries) {
            double taxRate = summary.get("rate");

            double amount = summary.get("summary");
            BigDecimal temp = new BigDecimal(app.invoice.AppUtils.concatDouble(amount, ""));
            temp = CommonUtils.divideWithScale(100, temp.multiply(new BigDecimal(app.invoice.AppUtils.concatDouble(percent, ""))), 2, BigDecimal.ROUND_HALF_UP);

            BigDecimal amountTotal;
            // Same inclusive and exclusive rules as recalculateTotals: 110 at 10% inclusive gives
            // a net of 100 and tax 10.
            if (linkedTaxInclusive == 1) {
                amountTotal = CommonUtils.multiplyBy(100, new BigDecimal(app.invoice.AppUtils.concatDouble(amount, "")).add(temp));
                amountTotal = amountTotal.divide(new BigDecimal("" + (taxRate + 100.0)), 5, BigDecimal.ROUND_HALF_UP);
            } else {
                amountTotal = new BigDecimal(app.invoice.AppUtils.concatDouble(amount, "")).add(temp);
            }
            BigDecimal temp1 = new BigDecimal(app.invoice.AppUtils.concatDouble(taxRate, ""));
            temp1 = temp1.multiply(amountTotal);
            tax = CommonUtils.divideToDouble(100, temp1, 2, BigDecimal.ROUND_HALF_UP);

            summary.put("tax_amount", tax);
            taxTotal += tax;
        }

        taxTotal = new BigDecimal(app.invoice.AppUtils.concatDouble(taxTotal, "")).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();

        double total;
        if (linkedTaxInclusive == 0) {
            total = app.invoice.AppUtils.addAndRound(decimal0, new BigDecimal(app.invoice.AppUtils.concatDouble(taxTotal, "")), 2, BigDecimal.ROUND_HALF_UP);
        } else {
            total = decimal0.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
        }

        // Balance is total minus the stored payments, not rounded here.
        double balance = total - dbHelper.getPaidAmount(linkedId);
        long modifyAt = System.currentTimeMillis();
        // Writes total, balance and modification time to the linked row.
        dbHelper.updateInvoiceTotal(linkedId, total, balance, modifyAt);
        // The cursor from the top is closed once its values were read.
        linkedCursor.close();
    }
}
