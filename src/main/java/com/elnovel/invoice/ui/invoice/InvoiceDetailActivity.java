/*
 * Shows one invoice. A load on the single-thread executor reads the invoice from the local
 * database, works out line amounts, discount, tax, total and balance, and fills the activity's
 * public fields and a template map. It then sends message 0, and the main-thread handler updates
 * the status views and starts PDF generation on a new thread. That thread posts the PDF path back
 * as message 1, which is rendered as a first-page preview. Button taps and results from started
 * screens change sent status, payments, signature or reminder, usually store the change (often
 * with a history record) and run cloud sync on the executor. The changed flag decides whether
 * RESULT_OK is returned on leaving.
 */
package com.elnovel.invoice.ui.invoice;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.amazonaws.mobile.client.AWSMobileClient;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferNetworkLossHandler;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.aws.DynamoDB.table.InvoiceTable;
import com.elnovel.invoice.ui.estimate.EstimateDetailsActivity;
import com.elnovel.invoice.ui.settings.SignatureActivity;
import com.elnovel.invoicepro.a.R;
import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;

import androidx.appcompat.app.ActionBar;
import base.BaseActivity;
import cloud.CloudSync;
import app.invoice.draw.CommonUtils;
import app.invoice.SyncHelper;
import model.ClientInfo;
import model.CompanyInfo;
import model.CustomLabels;
import model.InvoiceRecord;
import model.InvoiceOptions;
import model.PaymentInfo;
import model.PaymentRecord;
import app.invoice.pdf.InvoicePdfBuilder;
import app.adapter.InvoicePrintAdapter;
import app.invoice.ui.InvoiceDetailSyncTask;
import tasks.PaidSyncTask;
import estimate.PhotoDownloadListener;
import app.invoice.ui.ResetReminderListener;
import estimate.ShareHistoryTask;
import estimate.SignatureDownloadListener;
import download.ImageDownloader;
import transfer.UploadListener;
import app.util.AppUtils;

import java.io.File;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class InvoiceDetailActivity extends BaseActivity implements View.OnClickListener {

    public ActionBar actionBarHelper;
    /**
     * Bottom menu dialog, built anew on each tap of the more button. It is null until that button
     * is first used, which is why every case that closes it checks for null first.
     */
    public Dialog moreMenuDialog;
    public RelativeLayout invoicePage, shareButton, emailButton, paidButton, moreButton;
    public TextView paidStatusText, sentStatusText, dueDateText, paidText, balanceDueText, paidButtonText,
            reminderDateTitle, reminderDateText, signatureTitle;
    public RelativeLayout reminderButton;
    public LinearLayout reminderDateLayout;
    public ImageView previewImage, signatureImage, reminderIcon;
    /**
     * These views live in the more menu's layout and are bound only when that menu is opened, so
     * they stay null before the first opening.
     */
    public TextView markStatusItem, addPaymentItem, historyText;
    public Button linkEstimateButton;

    /**
     * estimateLinkId is set to null by loadInvoice when the linked estimate can no longer be
     * found, which hides the link button.
     */
    public String invoiceId, companyId, estimateLinkId, estimatePrefix, clientId, clientName;
    public long invoiceDate, dueDate;
    /**
     * Reminder time in milliseconds. 0 means no reminder, and a time already in the past is shown
     * greyed out.
     */
    public long reminderDate = 0L;
    public int invoiceNumber, estimateNumber;
    /**
     * 0 means unsent and any other value means sent. The mark-status menu item switches it between
     * 0 and 1.
     */
    public int sentStatus;
    /**
     * Money values are kept rounded to two decimals. balanceDue is totalAmount minus paidAmount,
     * so a 100.00 total with 40.00 paid gives 60.00 due.
     */
    public double totalAmount = 0.0;
    public double balanceDue = 0.0;
    public double paidAmount = 0.0;
    public String designInfo;
    public int taxInclusive;
    public String signatureId;
    public boolean hasSignature = false;
    /**
     * Signature image scaled to 48 dp high. Together with hasSignature it decides whether the
     * signature menu item removes the signature or opens the screen to add one.
     */
    public Bitmap signatureBitmap = null;

    /**
     * Invoice-level discount settings. Style 0 makes the discount negative, and currency style 0
     * reads discountValue as a percent, otherwise as a fixed amount.
     */
    public int discountStyle, discountCurrencyStyle;
    public double discountValue;

    public app.invoice.InvoiceDao database;

    public String appFilesDir;
    /**
     * Path of the newest generated PDF, set by the handler. It stays null until the first one
     * arrives, so share, email and preview do nothing before then.
     */
    public String pdfPath;
    /**
     * fromClient makes a return from the edit screen simply close this screen. changed decides
     * whether leaving returns RESULT_OK to the caller.
     */
    public boolean fromClient = false;
    public boolean changed = false;

    public CustomLabels customLabels;

    public int contentWidth;
    public int pdfTargetHeight;

    public ImageView pdfImage;
    /**
     * Page count of the last rendered PDF, handed to the print adapter.
     */
    public int pageCount;

    public String documentTitle;

    public InvoiceOptions designOptions;
    public CompanyInfo companyInfo;
    public ClientInfo clientInfo;
    public PaymentInfo paymentInfo;
    public InvoiceRecord historyRecord;
    /**
     * One string map per item with the keys name, description, amount, discount, unit_price,
     * itemCode, qty, tax and tax_amount. Each load refills this same list object.
     */
    public ArrayList<Map<String, String>> lineItems;
    /**
     * Document-wide values for the PDF template. Each load builds a new map, and a full payment
     * patches balance and paid directly before the PDF is rebuilt.
     */
    public HashMap templateParams;
    public String invoicePrefix = "";

    /**
     * Created in onCreate as a one-thread pool, so loads and sync tasks run one at a time in the
     * order they were submitted.
     */
    public ExecutorService executor;
    /**
     * Built on the looper of the thread that constructs the activity, which is the main thread.
     * Message 0 refreshes the views after a load, and message 1 carries a PDF path or null.
     */
    public Handler messageHandler = new Handler(Looper.myLooper()) {
        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    // Invoice data has been loaded: refresh the screen
                    if (!TextUtils.isEmpty(invoicePrefix)) {
                        // With prefix INV and number 12 the title is the localized invoice word
                        // plus _#INV12. The same title is passed to the PDF builder and shown in
                        // the action bar.
                        documentTitle = getResources().getString(R.string.invoice) + "_#" + invoicePrefix + invoiceNumber;
                    } else {
                        documentTitle = getResources().getString(R.string.invoice) + "_#" + invoiceNumber;
                    }

                    // Generate and display PDF
                    generatePdf(documentTitle);

                    actionBarHelper.setTitle(documentTitle);
                    actionBarHelper.setSubtitle(clientName);

                    dueDateText.setText(AppUtils.formatMediumDateAlt(dueDate));

                    app.invoice.AppUtils.appendFormattedDoubleToView(paidAmount,
                            new StringBuilder().append(MyApplication.currencySymbol), paidText);
                    app.invoice.AppUtils.appendFormattedDoubleToView(balanceDue,
                            new StringBuilder().append(MyApplication.currencySymbol), balanceDueText);

                    // Any non-zero sentStatus shows as sent.
                    if (sentStatus == 0) {
                        sentStatusText.setText(getResources().getString(R.string.unsent));
                        sentStatusText.setBackgroundResource(R.drawable.status_unsent_bt);
                    } else {
                        sentStatusText.setText(getResources().getString(R.string.sent));
                        sentStatusText.setBackgroundResource(R.drawable.status_sent_bt);
                    }

                    // With a 100.00 total, a balance of 0 or less shows paid, 60.00 shows partial
                    // and 100.00 shows unpaid. Only the paid case greys out and disables the pay
                    // button.
                    if (balanceDue <= 0.00) {
                        paidStatusText.setText(getResources().getString(R.string.paid));
                        paidStatusText.setBackgroundResource(R.drawable.status_paid_bt);
                        paidStatusText.setTextColor(getResources().getColor(R.color.dark_green));
                        Drawable icon = getResources().getDrawable(R.mipmap.invoice_detail_page_paid);
                        icon.setColorFilter(getResources().getColor(R.color.text_light_gray),
                                PorterDuff.Mode.SRC_IN);
                        icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
                        paidButtonText.setCompoundDrawables(null, icon, null, null);
                        paidButtonText.setTextColor(getResources().getColor(R.color.text_light_gray));
                        paidButtonText.setEnabled(false);
                    } else if (balanceDue > 0 && (balanceDue < totalAmount)) {
                        paidStatusText.setText(getResources().getString(R.string.partial));
                        paidStatusText.setBackgroundResource(R.drawable.status_partial_bt);
                        paidStatusText.setTextColor(getResources().getColor(R.color.text_orange));
                        Drawable icon = getResources().getDrawable(R.mipmap.invoice_detail_page_paid);
                        icon.setColorFilter(getResources().getColor(R.color.theme_blue),
                                PorterDuff.Mode.SRC_IN);
                        icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
                        paidButtonText.setCompoundDrawables(null, icon, null, null);
                        paidButtonText.setTextColor(getResources().getColor(R.color.theme_blue));
                        paidButtonText.setEnabled(true);
                    } else if (balanceDue >= totalAmount) {
                        paidStatusText.setText(getResources().getString(R.string.unpaid));
                        paidStatusText.setBackgroundResource(R.drawable.status_unpaid_bt);
                        paidStatusText.setTextColor(getResources().getColor(R.color.dark_green));
                        Drawable icon = getResources().getDrawable(R.mipmap.invoice_detail_page_paid);
                        icon.setColorFilter(getResources().getColor(R.color.theme_blue),
                                PorterDuff.Mode.SRC_IN);
                        icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
                        paidButtonText.setCompoundDrawables(null, icon, null, null);
                        paidButtonText.setTextColor(getResources().getColor(R.color.theme_blue));
                        paidButtonText.setEnabled(true);
                    }

                    // The link button appears only when loadInvoice found the linked estimate. It
                    // shows that estimate's number with the estimate prefix when one is set.
                    if (!TextUtils.isEmpty(estimateLinkId)) {
                        linkEstimateButton.setVisibility(View.VISIBLE);
                        if (TextUtils.isEmpty(estimatePrefix)) {
                            linkEstimateButton.setText(getResources().getString(R.string.convert_from_estimate)
                                    + " #" + estimateNumber);
                        } else {
                            linkEstimateButton.setText(getResources().getString(R.string.convert_from_estimate)
                                    + " #" + estimatePrefix + estimateNumber);
                        }
                    } else {
                        linkEstimateButton.setVisibility(View.GONE);
                    }

                    // Reminder
                    if (reminderDate > 0L) {
                        reminderDateLayout.setVisibility(View.VISIBLE);
                        reminderDateTitle.setText(AppUtils.formatMediumDateAlt(reminderDate));
                        reminderDateText.setText(AppUtils.formatWeekdayTime(reminderDate));

                        // A reminder time already past gets the empty icon and grey text. A future
                        // one gets the blue icon and normal text colour.
                        long current = System.currentTimeMillis();
                        if (reminderDate < current) {
                            reminderIcon.setImageResource(R.mipmap.icon_reminder_none);
                            reminderDateTitle.setTextColor(getResources().getColor(R.color.text_light_gray));
                            reminderDateText.setTextColor(getResources().getColor(R.color.text_light_gray));
                        } else {
                            reminderIcon.setImageResource(R.mipmap.icon_reminder_blue);
                            reminderDateTitle.setTextColor(getResources().getColor(R.color.text_color));
                            reminderDateText.setTextColor(getResources().getColor(R.color.text_color));
                        }
                    } else {
                        reminderIcon.setImageResource(R.mipmap.icon_reminder_none);
                        reminderDateLayout.setVisibility(View.GONE);
                    }

                    // Signature
                    if (signatureId != null) {
                        // Only a local PNG is read here. When it is missing, loadInvoice has asked
                        // for a download and signatureBitmap keeps its earlier value.
                        String sigPath = app.outline.TextAndExportUtils.appendBoth(new StringBuilder()
                                .append(appFilesDir).append("/Image/signature/"), signatureId, ".png");
                        if (CommonUtils.fileExists(sigPath)) {
                            Bitmap sigPng = BitmapFactory.decodeFile(sigPath);
                            if (sigPng != null) {
                                // The factor brings the image to 48 dp high: at 144 px for 48 dp,
                                // a 600×288 PNG gives 0.5 and becomes 300×144.
                                float factor = (float) AppUtils.dpToPx(InvoiceDetailActivity.this, 48.0F)
                                        / sigPng.getHeight();
                                Matrix matrix = new Matrix();
                                matrix.postScale(factor, factor);
                                signatureBitmap = Bitmap.createBitmap(sigPng, 0, 0, sigPng.getWidth(),
                                        sigPng.getHeight(), matrix, true);
                            }
                        }
                    }
                    break;
                case 1:
                    // PDF generation result: render its first page
                    Object result = msg.obj;
                    // A null path means the builder threw or the design style had no matching
                    // builder, and the current preview is left as it was.
                    if (result == null) return;

                    String pdfPath = result.toString();
                    if (!TextUtils.isEmpty(pdfPath)) {
                        // The field is named through the outer class because the local pdfPath
                        // hides it. Share, email, print and preview read the field.
                        InvoiceDetailActivity.this.pdfPath = pdfPath;
                        File pdfFile = new File(InvoiceDetailActivity.this.pdfPath);
                        if (pdfFile.exists()) {
                            try {
                                ParcelFileDescriptor fileDescriptor = ParcelFileDescriptor.open(pdfFile,
                                        ParcelFileDescriptor.MODE_READ_ONLY);
                                PdfiumCore pdfiumCore = new PdfiumCore(InvoiceDetailActivity.this);
                                PdfDocument pdfDocument = pdfiumCore.newDocument(fileDescriptor);
                                // The page count is kept for printing, while only page 0 is drawn
                                // on screen.
                                pageCount = pdfiumCore.getPageCount(pdfDocument);
                                pdfiumCore.openPage(pdfDocument, 0);

                                int width = pdfiumCore.getPageWidth(pdfDocument, 0);
                                int height = pdfiumCore.getPageHeight(pdfDocument, 0);

                                // The smaller of the two ratios keeps the whole page inside
                                // contentWidth by pdfTargetHeight. For a 500×1000 page with a 1000
                                // px width and 1420 px target height the scales are 2.0 and 1.42,
                                // so the bitmap is 710×1420; the compound assignments truncate to
                                // int.
                                float scale = Math.min(contentWidth * 1.0f / width, pdfTargetHeight * 1.0f / height);
                                width *= scale;
                                height *= scale;

                                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                                pdfiumCore.renderPageBitmap(pdfDocument, bitmap, 0, 0, 0, width, height);
                                pdfiumCore.closeDocument(pdfDocument);
                                pdfImage.setImageBitmap(bitmap);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    break;
            }
        }
    };

    // Reads the invoice, its items and totals from the database into the activity's fields
    public static void loadInvoice(InvoiceDetailActivity activity, String invoiceId) {
        // Runs on the executor thread and writes straight into the activity's fields. Callers send
        // message 0 only after it returns, so the handler sees a finished set of values.
        ImageDownloader downloader = new ImageDownloader(activity);
        activity.templateParams = new HashMap<>();
        activity.templateParams.put("date_type", "0");
        // Numbering settings are JSON holding in_prefix and es_prefix. optString gives an empty
        // string for a missing key, and unparsable JSON leaves the earlier prefixes in place.
        String settings = activity.database.getNumberingInfo(MyApplication.userId);
        if (!TextUtils.isEmpty(settings)) {
            try {
                JSONObject object = new JSONObject(settings);
                activity.invoicePrefix = object.optString("in_prefix");
                activity.estimatePrefix = object.optString("es_prefix");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // With no matching row, the header fields keep whatever they held before. Client,
        // estimate, items and totals below are still recomputed.
        Cursor cursor = activity.database.getInvoiceCursor(invoiceId);
        if (cursor.getCount() > 0) {
            activity.invoiceNumber = app.invoice.AppUtils.getIntColumn(cursor, "in_number");
            activity.invoiceDate = cursor.getLong(cursor.getColumnIndex("data_date0"));
            activity.dueDate = cursor.getLong(cursor.getColumnIndex("data_date1"));
            activity.sentStatus = cursor.getInt(cursor.getColumnIndex("in_hasSent"));
            activity.estimateLinkId = cursor.getString(cursor.getColumnIndex("data_link_estimate"));
            activity.taxInclusive = cursor.getInt(cursor.getColumnIndex("in_tax_inclusive"));
            String description = cursor.getString(cursor.getColumnIndex("data_description"));
            activity.clientId = cursor.getString(cursor.getColumnIndex("data_client_id"));
            activity.companyId = cursor.getString(cursor.getColumnIndex("company_id"));
            cursor.getInt(cursor.getColumnIndex("upload"));
            cursor.getLong(cursor.getColumnIndex("data_editAt"));
            String companyInfoJson = cursor.getString(cursor.getColumnIndex("data_company_info"));
            String paymentInfoJson = cursor.getString(cursor.getColumnIndex("data_payment_info"));
            String customLabelsJson = cursor.getString(cursor.getColumnIndex("data_custom_labels"));
            activity.designInfo = cursor.getString(cursor.getColumnIndex("data_design_info"));
            String attachments = cursor.getString(cursor.getColumnIndex("in_attachments"));
            activity.discountCurrencyStyle = cursor.getInt(cursor.getColumnIndex("item_discount_currency_style"));
            activity.discountStyle = cursor.getInt(cursor.getColumnIndex("item_discount_style"));
            activity.discountValue = cursor.getDouble(cursor.getColumnIndex("item_discount_value"));
            String remindDate = cursor.getString(cursor.getColumnIndex("remindDate"));
            // A null or non-numeric remindDate throws here and leaves reminderDate at its earlier
            // value, which is 0 on the first load.
            try {
                activity.reminderDate = Long.parseLong(remindDate);
            } catch (Exception e) {
                e.printStackTrace();
            }
            activity.customLabels = SyncHelper.invoiceLabelsFromJson(activity, customLabelsJson);
            activity.companyInfo = SyncHelper.companyFromJson(companyInfoJson);
            activity.paymentInfo = SyncHelper.billingFromJson(paymentInfoJson);
            activity.templateParams.put("in_prefix", activity.invoicePrefix);
            app.outline.TextAndExportUtils.putIntText(new StringBuilder(), activity.invoiceNumber, "",
                    activity.templateParams, "invoiceNum");
            activity.templateParams.put("invoiceDate", AppUtils.formatMediumDateAlt(activity.invoiceDate));
            activity.templateParams.put("dueDate", AppUtils.formatMediumDateAlt(activity.dueDate));
            // Whole days between invoice and due date; 86400000 is the number of milliseconds in a
            // day. Rounding keeps a daylight-saving hour from dropping a day: a due date 30 days
            // and 5 hours later gives 30, and a due date before the invoice date gives a negative
            // count.
            int termDays = (int) Math.round((activity.dueDate - activity.invoiceDate) / 86400000.0);
            activity.templateParams.put("termDay", "" + termDays);
            app.outline.TextAndExportUtils.putIntText(new StringBuilder(), activity.taxInclusive, "",
                    activity.templateParams, "tax_inclusive");
            activity.templateParams.put("in_attachments", attachments);
            activity.templateParams.put("comment", description);
            activity.paidAmount = activity.database.getPaidAmount(invoiceId);
            // The paid sum is rounded to two decimals HALF_UP. The BigDecimal is built from a
            // string form of the double, so rounding works on decimal digits rather than the
            // double's binary expansion.
            activity.paidAmount = new BigDecimal(app.invoice.AppUtils.appendDouble(new StringBuilder(), activity.paidAmount, ""))
                    .setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
            activity.templateParams.put("paid", AppUtils.formatDecimal(activity.paidAmount));
            InvoiceOptions options = SyncHelper.designFromJson(activity.designInfo);
            activity.designOptions = options;
            // Without stored design options, no signature or logo is looked up and hasSignature
            // keeps its value.
            if (options != null) {
                activity.signatureId = options.signId;
                if (!TextUtils.isEmpty(activity.signatureId)) {
                    String signatureDir = app.outline.TextAndExportUtils.appendBoth(new StringBuilder(),
                            activity.appFilesDir, "/Image/signature");
                    File file = new File(signatureDir,
                            app.outline.TextAndExportUtils.appendBoth(new StringBuilder(), activity.signatureId, ".png"));
                    // A download is asked for only when the signature PNG is absent, using the
                    // .jpg and .png names in the signature folder. The listener is given the
                    // target file.
                    if (!file.exists()) {
                        downloader.download(signatureDir,
                                app.outline.TextAndExportUtils.appendBoth(new StringBuilder(), activity.signatureId, ".jpg"),
                                app.outline.TextAndExportUtils.appendBoth(new StringBuilder(), activity.signatureId, ".png"),
                                new SignatureDownloadListener(activity, file));
                    }
                }
                // Whether the signature is printed comes from the design's own flag, separately
                // from whether a signature id exists.
                activity.hasSignature = activity.designOptions.addSign;
                String photoId = activity.designOptions.logoId;
                if (!TextUtils.isEmpty(photoId)) {
                    String photoDir = app.outline.TextAndExportUtils.appendBoth(new StringBuilder(),
                            activity.appFilesDir, "/Image/photos");
                    // The photo is fetched only when the local .png is missing.
                    if (!new File(photoDir, CommonUtils.concat(photoId, ".png")).exists()) {
                        downloader.download(photoDir, CommonUtils.concat(photoId, ".jpg"),
                                CommonUtils.concat(photoId, ".png"), new PhotoDownloadListener(activity));
                    }
                }
            }
            // Attachment names are separated by newlines. Each needs a full image name.jpg and a
            // thumbnail name_s.jpg in the crop folder, and both are requested only when the full
            // image is missing, so a missing thumbnail alone is not fetched.
            if (!TextUtils.isEmpty(attachments)) {
                String[] names = attachments.split("\\n");
                for (String name : names) {
                    String imageName = app.outline.TextAndExportUtils.appendBoth(new StringBuilder(), name, ".jpg");
                    String thumbnailName = app.outline.TextAndExportUtils.appendBoth(new StringBuilder(), name, "_s.jpg");
                    String cropDir = app.outline.TextAndExportUtils.appendBoth(new StringBuilder(), activity.appFilesDir,
                            "/Image/crop");
                    if (!new File(cropDir, imageName).exists()) {
                        downloader.download(cropDir, imageName, imageName, null);
                        downloader.download(cropDir, thumbnailName, thumbnailName, null);
                    }
                }
            }
        }
        cursor.close();
        // clientName is only overwritten when the client is found, so a deleted client leaves the
        // earlier subtitle.
        ClientInfo client = activity.database.getClient(activity.clientId);
        activity.clientInfo = client;
        if (client != null) {
            activity.clientName = client.name;
        }
        if (!TextUtils.isEmpty(activity.estimateLinkId)) {
            // If the linked estimate is no longer among undeleted records, the link is dropped
            // here so the handler hides the button.
            Cursor estimateCursor = activity.database.queryUndeletedInvoice(activity.estimateLinkId);
            if (estimateCursor.getCount() > 0) {
                activity.estimateNumber = app.invoice.AppUtils.getIntColumn(estimateCursor, "in_number");
            } else {
                activity.estimateLinkId = null;
            }
            estimateCursor.close();
        }
        ArrayList<Map<String, String>> items = new ArrayList<>();
        Cursor itemCursor = activity.database.getItemsOfInvoice(invoiceId);
        // subtotal sums each item's two-decimal amount, so it is built from the same rounded
        // values shown per line.
        double subtotal = 0.0;
        while (itemCursor.moveToNext()) {
            String name = itemCursor.getString(itemCursor.getColumnIndex("item_name"));
            String itemCode = itemCursor.getString(itemCursor.getColumnIndex("item_code"));
            double unitPrice = itemCursor.getDouble(itemCursor.getColumnIndex("item_unit_price"));
            double quantity = itemCursor.getDouble(itemCursor.getColumnIndex("item_quantity"));
            int itemDiscountCurrencyStyle = itemCursor.getInt(itemCursor.getColumnIndex("item_discount_currency_style"));
            int itemDiscountStyle = itemCursor.getInt(itemCursor.getColumnIndex("item_discount_style"));
            double itemDiscountValue = itemCursor.getDouble(itemCursor.getColumnIndex("item_discount_value"));
            String itemDescription = itemCursor.getString(itemCursor.getColumnIndex("data_description"));
            itemCursor.getString(itemCursor.getColumnIndex("item_tax_id"));
            double taxRate = itemCursor.getDouble(itemCursor.getColumnIndex("item_tax_rate"));
            long startTime = itemCursor.getLong(itemCursor.getColumnIndex("data_date0"));
            long endTime = itemCursor.getLong(itemCursor.getColumnIndex("data_date1"));
            int dataType = itemCursor.getInt(itemCursor.getColumnIndex("data_type"));
            int allDay = itemCursor.getInt(itemCursor.getColumnIndex("item_time_isAllDay"));
            // Time entries are named after their time range
            String itemName = dataType == 2 ? AppUtils.formatDateRange(startTime, endTime, allDay) : name;
            // Discount per item: style 0 negates it, and currency style 0 treats the value as a
            // percent of quantity × unit price. For 2 × 50.00 at 10 percent, style 0 gives -10.00;
            // a fixed value of 5 gives -5 with style 0 and 5 otherwise.
            BigDecimal discount;
            if (itemDiscountStyle == 0) {
                if (itemDiscountCurrencyStyle == 0) {
                    discount = CommonUtils.divideWithScale(100,
                            new BigDecimal(app.invoice.AppUtils.appendDouble(new StringBuilder(), -quantity, ""))
                                    .multiply(new BigDecimal(app.invoice.AppUtils.concatDouble(unitPrice, "")))
                                    .multiply(new BigDecimal(app.invoice.AppUtils.concatDouble(itemDiscountValue, ""))),
                            5, 4).setScale(2, BigDecimal.ROUND_HALF_UP);
                } else {
                    discount = new BigDecimal(app.invoice.AppUtils.appendDouble(new StringBuilder(), -itemDiscountValue, ""));
                }
            } else if (itemDiscountCurrencyStyle == 0) {
                discount = CommonUtils.divideWithScale(100,
                        new BigDecimal(app.invoice.AppUtils.concatDouble(quantity, ""))
                                .multiply(new BigDecimal(app.invoice.AppUtils.concatDouble(unitPrice, "")))
                                .multiply(new BigDecimal(app.invoice.AppUtils.concatDouble(itemDiscountValue, ""))),
                        5, 4).setScale(2, BigDecimal.ROUND_HALF_UP);
            } else {
                discount = new BigDecimal(app.invoice.AppUtils.concatDouble(itemDiscountValue, ""));
            }
            // The line amount comes from quantity, unit price and the signed discount, at scale 2
            // with rounding mode 4 (HALF_UP); 2 × 50.00 with -10.00 gives 90.00.
            double amount = app.invoice.AppUtils.multiplyAddAndRound(new BigDecimal(app.invoice.AppUtils.concatDouble(quantity, "")),
                    new BigDecimal(app.invoice.AppUtils.concatDouble(unitPrice, "")), discount, 2, 4);
            // The stored discount is the rounded signed value, so a reduction shows as a negative
            // number on the line.
            double discountAmount = discount.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
            HashMap map = app.outline.StringAndPrefsUtils.mapOf("name", itemName, "description", itemDescription);
            map.put("amount", AppUtils.formatDecimal(amount));
            map.put("discount", AppUtils.formatDecimal(discountAmount));
            map.put("unit_price", AppUtils.formatDecimal(unitPrice));
            map.put("itemCode", itemCode);
            map.put("qty", AppUtils.formatDecimal(quantity));
            // A zero or negative rate is stored as "0", so the tax loop below always finds a
            // parseable value for rates it should not tax.
            if (taxRate > 0.0) {
                map.put("tax", "" + taxRate);
            } else {
                map.put("tax", "0");
            }
            items.add(map);
            subtotal += amount;
        }
        itemCursor.close();
        // Invoice discount: discount is the money amount and discountRate is the same thing as a
        // signed percent of the subtotal. With a 200.00 subtotal, style 0 at 10 percent gives
        // -20.00 and rate -10, and a fixed 30 gives -30 and rate -15.
        double subtotalValue = new BigDecimal(app.invoice.AppUtils.concatDouble(subtotal, "")).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
        BigDecimal discount;
        double discountRate;
        if (activity.discountStyle == 0) {
            if (activity.discountCurrencyStyle == 0) {
                discount = CommonUtils.divideWithScale(100,
                        new BigDecimal(app.invoice.AppUtils.appendDouble(new StringBuilder(), -subtotalValue, ""))
                                .multiply(new BigDecimal(app.invoice.AppUtils.appendDouble(new StringBuilder(),
                                        activity.discountValue, ""))),
                        5, 4).setScale(2, BigDecimal.ROUND_HALF_UP);
                discountRate = -activity.discountValue;
            } else {
                discount = new BigDecimal(app.invoice.AppUtils.appendDouble(new StringBuilder(), -activity.discountValue, ""));
                // A zero subtotal gives a rate of 0 instead of dividing by zero.
                discountRate = subtotalValue == 0.0 ? 0.0 : -activity.discountValue * 100.0 / subtotalValue;
            }
        } else if (activity.discountCurrencyStyle == 0) {
            discount = CommonUtils.divideWithScale(100,
                    new BigDecimal(app.invoice.AppUtils.concatDouble(subtotalValue, ""))
                            .multiply(new BigDecimal(app.invoice.AppUtils.appendDouble(new StringBuilder(),
                                    activity.discountValue, ""))),
                    5, 4).setScale(2, BigDecimal.ROUND_HALF_UP);
            discountRate = activity.discountValue;
        } else {
            discount = new BigDecimal(app.invoice.AppUtils.appendDouble(new StringBuilder(), activity.discountValue, ""));
            discountRate = subtotalValue == 0.0 ? 0.0 : activity.discountValue * 100.0 / subtotalValue;
        }
        double discountAmount = discount.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
        activity.templateParams.put("subtotal", AppUtils.formatDecimal(subtotalValue));
        activity.templateParams.put("discount_amount", AppUtils.formatDecimal(discountAmount));
        // Subtotal after the invoice-level discount; the tax-exclusive total adds tax to this, and
        // the inclusive total is this alone.
        BigDecimal afterDiscount = new BigDecimal(app.invoice.AppUtils.concatDouble(subtotalValue, "")).add(discount);
        double taxTotal = 0.0;
        // Tax per line: the invoice discount is spread by discountRate, so at rate -10 a 110.00
        // line carries -11.00. Its tax then comes from the discounted line amount.
        for (Map<String, String> map : items) {
            String taxText = map.get("tax");
            String amountText = map.get("amount");
            double taxRate;
            if (!TextUtils.isEmpty(taxText)) {
                try {
                    taxRate = Double.parseDouble(taxText);
                } catch (Exception e) {
                    e.printStackTrace();
                    taxRate = 0.0;
                }
            } else {
                taxRate = 0.0;
            }
            double amount;
            if (!TextUtils.isEmpty(amountText)) {
                try {
                    amount = Double.parseDouble(amountText);
                } catch (Exception e) {
                    e.printStackTrace();
                    amount = 0.0;
                }
            } else {
                amount = 0.0;
            }
            // Share of the invoice discount that falls on this item
            BigDecimal itemDiscount = CommonUtils.divideWithScale(100,
                    new BigDecimal(app.invoice.AppUtils.concatDouble(amount, ""))
                            .multiply(new BigDecimal(app.invoice.AppUtils.concatDouble(discountRate, ""))), 5, 4)
                    .setScale(2, BigDecimal.ROUND_HALF_UP);
            // Tax-inclusive amounts already contain the tax, so the taxable base is backed out as
            // 100 × amount / (100 + rate). A 110.00 line at 10 percent gives a base of 100.00 and
            // tax of 10.00. Exclusive lines use the amount itself as the base.
            BigDecimal taxable = activity.taxInclusive == 1
                    ? app.invoice.AppUtils.multiplyByInt(100, new BigDecimal(app.invoice.AppUtils.concatDouble(amount, "")).add(itemDiscount))
                            .divide(new BigDecimal("" + (100.0 + taxRate)), 5, BigDecimal.ROUND_HALF_UP)
                    : new BigDecimal(app.invoice.AppUtils.concatDouble(amount, "")).add(itemDiscount);
            double taxAmount = CommonUtils.divideToDouble(100,
                    new BigDecimal(app.invoice.AppUtils.concatDouble(taxRate, "")).multiply(taxable), 2, 4);
            map.put("tax_amount", AppUtils.formatDecimal(taxAmount));
            taxTotal += taxAmount;
        }
        // Refilled in place so lineItems keeps referring to the list created in onCreate.
        activity.lineItems.clear();
        activity.lineItems.addAll(items);
        double taxValue = new BigDecimal(app.invoice.AppUtils.concatDouble(taxTotal, "")).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
        activity.templateParams.put("tax", AppUtils.formatDecimal(taxValue));
        // Tax is added on top only for exclusive pricing. Inclusive totals equal the discounted
        // subtotal because the tax is already inside it.
        if (activity.taxInclusive == 0) {
            activity.totalAmount = app.invoice.AppUtils.addAndRound(afterDiscount,
                    new BigDecimal(app.invoice.AppUtils.concatDouble(taxValue, "")), 2, 4);
        } else {
            activity.totalAmount = afterDiscount.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
        }
        activity.totalAmount = new BigDecimal(app.invoice.AppUtils.appendDouble(new StringBuilder(), activity.totalAmount, ""))
                .setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
        activity.totalAmount = new BigDecimal(app.invoice.AppUtils.appendDouble(new StringBuilder(), activity.totalAmount, ""))
                .setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
        // The balance may go negative when more than the total has been paid; the handler shows
        // any balance of 0 or less as paid.
        activity.balanceDue = activity.totalAmount - activity.paidAmount;
        activity.balanceDue = new BigDecimal(app.invoice.AppUtils.appendDouble(new StringBuilder(), activity.balanceDue, ""))
                .setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
        activity.templateParams.put("balance", AppUtils.formatDecimal(activity.balanceDue));
        activity.templateParams.put("total", AppUtils.formatDecimal(activity.totalAmount));
        long currentTimeMillis = System.currentTimeMillis();
        // Opening the invoice marks its reminders as read with the current time.
        activity.database.markInvoiceRemindersRead(invoiceId, currentTimeMillis);
    }

    /**
     * Fills missing company, payment and label inputs with defaults on the calling thread, then
     * builds the PDF on a new thread per call, outside the executor. Two quick calls can therefore
     * overlap, and whichever result message arrives last sets pdfPath and the preview.
     */
    public final void generatePdf(String title) {
        if (customLabels == null) {
            customLabels = new CustomLabels(this);
        }
        if (companyInfo == null) {
            companyInfo = new CompanyInfo();
        }
        if (paymentInfo == null) {
            paymentInfo = new PaymentInfo();
        }
        new Thread(new Runnable() {
            @Override
            public final void run() {
                if (designOptions == null) {
                    designOptions = new InvoiceOptions();
                }
                // Design styles 0 to 6 each select a builder method. Any other style leaves path
                // null, and the handler then ignores the message.
                int template = designOptions.style;
                InvoicePdfBuilder pdfBuilder = new InvoicePdfBuilder(InvoiceDetailActivity.this);
                String path = null;
                try {
                    switch (template) {
                        case 0:
                            path = pdfBuilder.createPdf(title, designOptions, customLabels, companyInfo,
                                    paymentInfo, clientInfo, lineItems, templateParams);
                            break;
                        case 1:
                            path = pdfBuilder.writeInvoicePdf(title, designOptions, customLabels, companyInfo,
                                    paymentInfo, clientInfo, lineItems, templateParams);
                            break;
                        case 2:
                            path = pdfBuilder.createPdf2(title, designOptions, customLabels, companyInfo,
                                    paymentInfo, clientInfo, lineItems, templateParams);
                            break;
                        case 3:
                            path = pdfBuilder.createInvoicePdf(title, designOptions, customLabels, companyInfo,
                                    paymentInfo, clientInfo, lineItems, templateParams);
                            break;
                        case 4:
                            path = pdfBuilder.createInvoicePdf2(title, designOptions, customLabels, companyInfo,
                                    paymentInfo, clientInfo, lineItems, templateParams);
                            break;
                        case 5:
                            path = pdfBuilder.createInvoicePdf3(title, designOptions, customLabels, companyInfo,
                                    paymentInfo, clientInfo, lineItems, templateParams);
                            break;
                        case 6:
                            path = pdfBuilder.createInvoicePdf4(title, designOptions, customLabels, companyInfo,
                                    paymentInfo, clientInfo, lineItems, templateParams);
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The path goes back to the main thread because only that thread may touch the
                // preview view.
                Message message = new Message();
                message.what = 1;
                message.obj = path;
                messageHandler.sendMessage(message);
            }
        }).start();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Code 200 is the mail chooser started from the email button. Coming back from it counts
        // as sending, whatever the result code is.
        if (requestCode == 200) {
            // Returned from the mail app: mark the invoice as sent
            changed = true;
            sentStatus = 1;
            sentStatusText.setText(getResources().getString(R.string.sent));
            sentStatusText.setBackgroundResource(R.drawable.status_sent_bt);
            long currentTimeMillis = System.currentTimeMillis();
            // The local row is updated first, and then a history record is stored under a new
            // random id with the current time as creation and sync time.
            database.updateSent(invoiceId, sentStatus, currentTimeMillis);
            String recordId = UUID.randomUUID().toString();
            InvoiceRecord record = new InvoiceRecord();
            record.createAt = currentTimeMillis;
            if (sentStatus == 1) {
                record.type = 5;
            } else {
                record.type = 5;
            }
            record.id = recordId;
            record.fatherId = invoiceId;
            record.syncAt = currentTimeMillis;
            database.insertHistory(record, MyApplication.userId, 0);
            // The cloud copy is stamped with network time. The local row and history are marked
            // synced only after each cloud call returns, so an exception skips the remaining steps
            // and leaves those marks unset.
            executor.execute(new Runnable() {
                @Override
                public final void run() {
                    long syncTime = AppUtils.getNetworkTime();
                    try {
                        CloudSync.updateSentStatus(invoiceId, sentStatus, syncTime);
                        database.markInvoiceSynced(invoiceId, syncTime);
                        String content = SyncHelper.historyToJson(record);
                        InvoiceTable table = new InvoiceTable();
                        table.setUserID(MyApplication.userId);
                        table.setDataType("4");
                        table.setDataID(recordId);
                        table.setSyncAt(AppUtils.formatIsoDateGmt(syncTime));
                        table.setContentInfo(content);
                        CloudSync.saveTable(table);
                        database.markHistorySynced(recordId, syncTime);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else if (requestCode == 801) {
            // Code 801 is the edit screen. Result code 883 is passed on to this screen's caller
            // before closing.
            if (resultCode == 883) {
                setResult(resultCode);
                finish();
            } else if (fromClient) {
                finish();
            } else {
                changed = true;
                // When the edit reports a changed date and a reminder exists, a dialog shows the
                // new due date beside the reminder and offers to reset the reminder from that due
                // date.
                if (intent != null && intent.hasExtra("changeInvoiceDate") && reminderDate > 0L) {
                    long newDueDate = intent.getLongExtra("dueDate", 0L);
                    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
                    View view = LayoutInflater.from(this).inflate(R.layout.dialog_reset_remind, null);
                    TextView dueDateView = (TextView) view.findViewById(R.id.dueDate_tv);
                    TextView remindDateView = (TextView) view.findViewById(R.id.remindDate_tv);
                    dueDateView.setText(AppUtils.formatMediumDateAlt(newDueDate));
                    remindDateView.setText(AppUtils.formatDateTime(reminderDate));
                    builder.setView(view);
                    builder.setNegativeButton(R.string.cancel, null);
                    builder.setPositiveButton(R.string.reset, new ResetReminderListener(this, newDueDate));
                    builder.create().show();
                }
                // The reload runs on the executor, behind any sync already queued, and message 0
                // refreshes the views once it is done.
                executor.execute(new Runnable() {
                    @Override
                    public final void run() {
                        loadInvoice(InvoiceDetailActivity.this, invoiceId);
                        messageHandler.sendEmptyMessage(0);
                    }
                });
            }
        } else if (requestCode == 872) {
            // Code 872 is the add-payment screen. Totals are reloaded only when it reports
            // success.
            if (resultCode == RESULT_OK) {
                changed = true;
                executor.execute(new Runnable() {
                    @Override
                    public final void run() {
                        loadInvoice(InvoiceDetailActivity.this, invoiceId);
                        messageHandler.sendEmptyMessage(0);
                    }
                });
            }
        } else if (requestCode == 876) {
            // Code 876 is the signature screen, which returns the image URI as data and the
            // signature id as the "id" extra. Any exception in this block is caught and only
            // logged.
            if (resultCode == RESULT_OK && intent != null) {
                Uri data = intent.getData();
                try {
                    Uri signatureUri = data;
                    InputStream signatureStream = getContentResolver().openInputStream(signatureUri);
                    Bitmap bitmap = BitmapFactory.decodeStream(signatureStream);
                    signatureStream.close();
                    float factor = (float) AppUtils.dpToPx(this, 48.0F) / bitmap.getHeight();
                    Matrix matrix = new Matrix();
                    matrix.postScale(factor, factor);
                    signatureBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                            matrix, true);
                    String newSignatureId = intent.getStringExtra("id");
                    // Picking the signature already on the invoice stops here, after the bitmap
                    // has been replaced, so nothing is saved or rebuilt.
                    if (newSignatureId.equals(signatureId)) {
                        return;
                    }
                    signatureId = newSignatureId;
                    hasSignature = true;
                    InvoiceOptions options = this.designOptions;
                    options.signId = newSignatureId;
                    options.addSign = true;
                    // The PDF is rebuilt right away from the updated in-memory design options,
                    // before the database write below.
                    generatePdf(documentTitle);
                    long currentTimeMillis = System.currentTimeMillis();
                    String settings = database.getDefaultDesign(MyApplication.userId);
                    JSONObject object = TextUtils.isEmpty(settings) ? new JSONObject() : new JSONObject(settings);
                    String defaultSignId = object.optString("sign_id");
                    // The first signature becomes the default one
                    if (TextUtils.isEmpty(defaultSignId) || "null".equals(defaultSignId)) {
                        object.put("sign_id", signatureId);
                        object.put("sign_date", AppUtils.formatIsoDateGmt(currentTimeMillis));
                        database.saveDefaultDesign(MyApplication.userId, object.toString());
                    }
                    // The stored design JSON keeps its other keys; only the signature id, its date
                    // and the add flag are set, and designInfo is updated so the sync below sends
                    // the same text.
                    try {
                        JSONObject design;
                        if (TextUtils.isEmpty(designInfo)) {
                            design = new JSONObject();
                        } else {
                            design = new JSONObject(designInfo);
                        }
                        design.put("sign_id", signatureId);
                        design.put("sign_date", AppUtils.formatIsoDateGmt(currentTimeMillis));
                        design.put("add_sign", true);
                        designInfo = design.toString();
                        database.updateInvoiceDesign(invoiceId, design.toString(), currentTimeMillis);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Network time stamps the design update. The image is uploaded only when the
                    // URI's path names an existing local file.
                    executor.execute(new Runnable() {
                        @Override
                        public final void run() {
                            long syncTime = AppUtils.getNetworkTime();
                            CloudSync.updateDesignInfo(invoiceId, designInfo, syncTime);
                            database.markInvoiceSynced(invoiceId, syncTime);
                            String path = signatureUri.getPath();
                            File file = new File(path);
                            if (file.exists()) {
                                String name = file.getName();
                                TransferUtility transferUtility = TransferUtility.builder()
                                        .context(InvoiceDetailActivity.this)
                                        .awsConfiguration(AWSMobileClient.getInstance().getConfiguration())
                                        .s3Client(CloudSync.getS3Client(InvoiceDetailActivity.this)).build();
                                TransferNetworkLossHandler.getInstance(InvoiceDetailActivity.this);
                                // The object key is the file name with its extension replaced by
                                // .jpg, so sig.png is uploaded as sig.jpg.
                                String key = name.substring(0, name.lastIndexOf(".")) + ".jpg";
                                File uploadFile = new File(path);
                                if (uploadFile.exists()) {
                                    transferUtility.upload("invoicerpro-imagestorage", key, uploadFile)
                                            .setTransferListener(new UploadListener());
                                }
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (requestCode == 885) {
            // Code 885 is the linked estimate screen. The invoice is reloaded whatever it returns.
            executor.execute(new Runnable() {
                @Override
                public final void run() {
                    loadInvoice(InvoiceDetailActivity.this, invoiceId);
                    messageHandler.sendEmptyMessage(0);
                }
            });
        } else if (requestCode == 890 && resultCode == RESULT_OK && intent != null) {
            // Code 890 is the reminder screen. Its returned remindDate is applied to the views
            // directly without a reload, and 0 hides the reminder row.
            changed = true;
            reminderDate = intent.getLongExtra("remindDate", 0L);
            if (reminderDate > 0L) {
                reminderDateLayout.setVisibility(View.VISIBLE);
                reminderDateTitle.setText(AppUtils.formatMediumDateAlt(reminderDate));
                reminderDateText.setText(AppUtils.formatWeekdayTime(reminderDate));
                long current = System.currentTimeMillis();
                if (reminderDate < current) {
                    reminderIcon.setImageResource(R.mipmap.icon_reminder_none);
                    reminderDateTitle.setTextColor(getResources().getColor(R.color.text_light_gray));
                    reminderDateText.setTextColor(getResources().getColor(R.color.text_light_gray));
                } else {
                    reminderIcon.setImageResource(R.mipmap.icon_reminder_blue);
                    reminderDateTitle.setTextColor(getResources().getColor(R.color.text_color));
                    reminderDateText.setTextColor(getResources().getColor(R.color.text_color));
                }
            } else {
                reminderIcon.setImageResource(R.mipmap.icon_reminder_none);
                reminderDateLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // uri is shared by the share and email cases and stays null when no file is found.
        Uri uri = null;
        switch (v.getId()) {
            case R.id.email_bt: {
                // Nothing happens until the first PDF has been generated.
                if (pdfPath == null) {
                    break;
                }
                File file = new File(pdfPath);
                if (file.exists()) {
                    if (Build.VERSION.SDK_INT >= 24) {
                        // When the path is a directory, each child replaces uri in turn, so the
                        // last listed file is the one sent.
                        if (file.isDirectory()) {
                            File[] files = file.listFiles();
                            for (File child : files) {
                                uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", child);
                            }
                        } else {
                            uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
                        }
                    } else if (file.isDirectory()) {
                        File[] files = file.listFiles();
                        for (File child : files) {
                            uri = Uri.fromFile(child);
                        }
                    } else if (file.isFile()) {
                        uri = Uri.fromFile(file);
                    }
                }
                if (uri == null) {
                    break;
                }
                Intent intent = app.invoice.AppUtils.createTypedIntent("android.intent.action.SEND", "application/pdf");
                ArrayList<Intent> targetIntents = new ArrayList<>();
                // All apps that accept a PDF send are listed first. When there are none, the case
                // ends without any message.
                List<ResolveInfo> activities = getPackageManager().queryIntentActivities(intent, 0);
                if (!activities.isEmpty()) {
                    // Offer only apps that look like mail clients
                    for (ResolveInfo info : activities) {
                        Intent targetIntent = new Intent("android.intent.action.SEND");
                        targetIntent.setType("application/pdf");
                        targetIntent.putExtra("android.intent.extra.SUBJECT", "Invoice");
                        if (Build.VERSION.SDK_INT >= 24) {
                            targetIntent.putExtra("android.intent.extra.STREAM", uri);
                            targetIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        } else {
                            targetIntent.putExtra("android.intent.extra.STREAM", uri);
                        }
                        // An app is kept only if its package name contains mail or inbox or one
                        // specific package prefix, or its activity name contains mail or blue.
                        if (!info.activityInfo.packageName.toLowerCase().contains("mail")
                                && !info.activityInfo.name.toLowerCase().contains("mail")
                                && !info.activityInfo.packageName.toLowerCase().contains("inbox")
                                && !info.activityInfo.packageName.toLowerCase().contains("com.fsck.k9")
                                && !info.activityInfo.name.toLowerCase().contains("blue")) {
                            continue;
                        }
                        targetIntent.setPackage(info.activityInfo.packageName);
                        targetIntents.add(targetIntent);
                    }
                    if (targetIntents.size() > 0) {
                        // The first matching intent becomes the chooser's main target and the rest
                        // are added as initial intents. Starting it with code 200 marks the
                        // invoice sent on return.
                        Intent chooser = Intent.createChooser(targetIntents.remove(0), getString(R.string.email));
                        chooser.putExtra("android.intent.extra.INITIAL_INTENTS",
                                targetIntents.toArray(new Parcelable[0]));
                        try {
                            startActivityForResult(chooser, 200);
                            break;
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(this, getResources().getString(R.string.no_mail_app),
                                    Toast.LENGTH_SHORT).show();
                            break;
                        }
                    }
                    // Reached only when apps were found but none passed the name filter.
                    Toast.makeText(this, getResources().getString(R.string.no_mail_app), Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case R.id.history_tv: {
                Intent intent = new Intent(this, InvoiceHistoryActivity.class);
                intent.putExtra("data_id", invoiceId);
                intent.putExtra("data_type", 0);
                startActivity(intent);
                break;
            }
            case R.id.invoice_page:
                previewImage.setVisibility(View.VISIBLE);
                break;
            // Code 872 reloads totals when the payment screen reports success. The full total is
            // passed so the payment screen has the invoice total.
            case R.id.item_add_payment: {
                Intent intent = new Intent(this, AddPaymentActivity.class);
                intent.putExtra("isEdit", false);
                intent.putExtra("invoice_id", invoiceId);
                intent.putExtra("total_amount", totalAmount);
                startActivityForResult(intent, 872);
                Dialog dialog = moreMenuDialog;
                if (dialog != null) {
                    dialog.dismiss();
                }
                break;
            }
            case R.id.item_delete: {
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
                builder.setMessage(R.string.delete_invoice_msg);
                builder.setNegativeButton(R.string.cancel, null);
                // The delete confirmation's work is done by DeleteInvoiceDetailListener.
                builder.setPositiveButton(R.string.delete, new DeleteInvoiceDetailListener(this));
                builder.create().show();
                break;
            }
            case R.id.item_mark_status: {
                // Each tap flips the sent state, and the history type records the direction: 8 for
                // now sent, 9 for now unsent.
                changed = true;
                if (sentStatus == 0) {
                    sentStatus = 1;
                } else {
                    sentStatus = 0;
                }
                if (sentStatus == 0) {
                    sentStatusText.setText(getResources().getString(R.string.unsent));
                    sentStatusText.setBackgroundResource(R.drawable.status_unsent_bt);
                    markStatusItem.setText(getResources().getString(R.string.mark_as_sent));
                } else {
                    sentStatusText.setText(getResources().getString(R.string.sent));
                    sentStatusText.setBackgroundResource(R.drawable.status_sent_bt);
                    markStatusItem.setText(getResources().getString(R.string.mark_as_unsent));
                }
                long currentTimeMillis = System.currentTimeMillis();
                database.updateSent(invoiceId, sentStatus, currentTimeMillis);
                String recordId = UUID.randomUUID().toString();
                InvoiceRecord record = new InvoiceRecord();
                record.createAt = currentTimeMillis;
                if (sentStatus == 1) {
                    record.type = 8;
                } else {
                    record.type = 9;
                }
                record.id = recordId;
                record.fatherId = invoiceId;
                record.syncAt = currentTimeMillis;
                database.insertHistory(record, MyApplication.userId, 0);
                executor.execute(new InvoiceDetailSyncTask(this, record, recordId));
                Dialog dialog = moreMenuDialog;
                if (dialog != null) {
                    dialog.dismiss();
                }
                break;
            }
            case R.id.item_print: {
                PrintAttributes.Builder builder = new PrintAttributes.Builder();
                // The page size is fixed to ISO A4, and the adapter reads the PDF at pdfPath with
                // the page count from the last render.
                builder.setMediaSize(PrintAttributes.MediaSize.ISO_A4);
                PrintAttributes attributes = builder.build();
                ((PrintManager) getSystemService("print")).print("Invoice print",
                        new InvoicePrintAdapter(pdfPath, pageCount), attributes);
                Dialog dialog = moreMenuDialog;
                if (dialog != null) {
                    dialog.dismiss();
                }
                break;
            }
            case R.id.item_signature: {
                // With a signature shown and enabled, the tap removes it. Otherwise it opens the
                // signature screen with code 876.
                if (this.signatureBitmap != null && hasSignature) {
                    // Remove the signature from this invoice
                    String oldSignatureId = signatureId;
                    signatureImage.setImageDrawable(null);
                    this.signatureBitmap = null;
                    signatureId = null;
                    designOptions.signId = null;
                    long currentTimeMillis = System.currentTimeMillis();
                    // The cleared id is saved locally and the PDF rebuilt before the cloud work,
                    // so the screen does not wait on the network.
                    String designJson = SyncHelper.designToJson(designOptions);
                    database.updateInvoiceDesign(invoiceId, designJson, currentTimeMillis);
                    generatePdf(documentTitle);
                    executor.execute(new Runnable() {
                        @Override
                        public final void run() {
                            long syncTime = AppUtils.getNetworkTime();
                            try {
                                CloudSync.updateDesignInfo(invoiceId, designJson, syncTime);
                                database.markInvoiceSynced(invoiceId, syncTime);
                                // The image is deleted remotely and locally only when a default
                                // design is stored and the removed id differs from its sign_id, so
                                // the default signature's image is kept.
                                String settings = database.getDefaultDesign(MyApplication.userId);
                                if (!TextUtils.isEmpty(settings)) {
                                    String defaultSignId = new JSONObject(settings).optString("sign_id");
                                    // Delete the image unless it is the default signature
                                    if (oldSignatureId != null && !oldSignatureId.equals(defaultSignId)) {
                                        TransferUtility.builder().context(InvoiceDetailActivity.this)
                                                .awsConfiguration(AWSMobileClient.getInstance().getConfiguration())
                                                .s3Client(CloudSync.getS3Client(InvoiceDetailActivity.this)).build();
                                        TransferNetworkLossHandler.getInstance(InvoiceDetailActivity.this);
                                        try {
                                            // A failed remote delete is logged and the local PNG
                                            // is still removed.
                                            CloudSync.getS3Client(InvoiceDetailActivity.this)
                                                    .deleteObject("invoicerpro-imagestorage", oldSignatureId + ".jpg");
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        String localPath = appFilesDir + "/Image/signature/" + oldSignatureId + ".png";
                                        File file = new File(localPath);
                                        if (file.exists()) {
                                            file.delete();
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } else {
                    startActivityForResult(new Intent(this, SignatureActivity.class), 876);
                }
                Dialog dialog = moreMenuDialog;
                if (dialog != null) {
                    dialog.dismiss();
                }
                break;
            }
            case R.id.link_estimate: {
                Intent intent = new Intent(this, EstimateDetailsActivity.class);
                intent.putExtra("dataID", estimateLinkId);
                startActivityForResult(intent, 885);
                break;
            }
            // The menu is inflated anew on each tap and its items reflect the current state: add
            // payment is hidden once nothing is due, and the status and signature labels follow
            // sentStatus and the signature.
            case R.id.more_bt: {
                View view = LayoutInflater.from(this).inflate(R.layout.invoice_bottom_menu, null);
                moreMenuDialog = new Dialog(this, R.style.MyDialog);
                moreMenuDialog.setContentView(view);
                moreMenuDialog.create();
                moreMenuDialog.show();
                addPaymentItem = (TextView) view.findViewById(R.id.item_add_payment);
                markStatusItem = (TextView) view.findViewById(R.id.item_mark_status);
                if (balanceDue <= 0.0) {
                    addPaymentItem.setVisibility(View.GONE);
                } else {
                    addPaymentItem.setVisibility(View.VISIBLE);
                }
                if (sentStatus == 0) {
                    markStatusItem.setText(getResources().getString(R.string.mark_as_sent));
                } else {
                    markStatusItem.setText(getResources().getString(R.string.mark_as_unsent));
                }
                signatureImage = (ImageView) view.findViewById(R.id.sign_iv);
                signatureTitle = (TextView) view.findViewById(R.id.sign_title_tv);
                Bitmap bitmap = this.signatureBitmap;
                if (bitmap != null && hasSignature) {
                    signatureImage.setImageBitmap(bitmap);
                    signatureTitle.setText(R.string.delete_signature);
                } else {
                    signatureTitle.setText(R.string.add_signature);
                }
                // The decor padding is cleared and the window pinned to the bottom at full width,
                // so the dialog sits as a bottom sheet.
                Window window = moreMenuDialog.getWindow();
                window.getDecorView().setPadding(0, 0, 0, 0);
                WindowManager.LayoutParams p = window.getAttributes();
                p.gravity = Gravity.BOTTOM;
                p.width = WindowManager.LayoutParams.MATCH_PARENT;
                p.height = WindowManager.LayoutParams.WRAP_CONTENT;
                window.setAttributes(p);
                break;
            }
            case R.id.paid_bt:
                // Records one payment of the whole balance, then updates the views and template
                // directly instead of reloading.
                if (balanceDue > 0.0) {
                    // Record a payment of the whole balance
                    changed = true;
                    String id = invoiceId;
                    long currentTimeMillis = System.currentTimeMillis();
                    database.setInvoicePaid(id, currentTimeMillis);
                    PaymentRecord payment = new PaymentRecord();
                    payment.fatherId = id;
                    payment.createAt = currentTimeMillis;
                    payment.date = currentTimeMillis;
                    // The balance is copied into the payment and history record here, before it is
                    // set to zero below.
                    payment.amount = balanceDue;
                    payment.description = null;
                    payment.editAt = currentTimeMillis;
                    String paymentId = UUID.randomUUID().toString();
                    database.insertPayment(MyApplication.userId, paymentId, payment, 0);
                    String recordId = UUID.randomUUID().toString();
                    InvoiceRecord record = new InvoiceRecord();
                    record.createAt = currentTimeMillis;
                    record.type = 3;
                    record.id = recordId;
                    record.fatherId = id;
                    record.payAmount = balanceDue;
                    record.syncAt = currentTimeMillis;
                    database.insertHistory(record, MyApplication.userId, 0);
                    balanceDue = 0.0;
                    app.outline.TextAndExportUtils.setMoneyText(new StringBuilder().append(MyApplication.currencySymbol),
                            totalAmount, paidText);
                    balanceDueText.setText(MyApplication.currencySymbol + 0.0);
                    paidStatusText.setText(getResources().getString(R.string.paid));
                    paidStatusText.setBackgroundResource(R.drawable.status_paid_bt);
                    paidStatusText.setTextColor(getResources().getColor(R.color.dark_green));
                    executor.execute(new PaidSyncTask(this, id, record, recordId));
                    // Balance and paid are patched in the template before generatePdf, so the
                    // rebuilt PDF already shows the invoice as paid.
                    templateParams.put("balance", AppUtils.formatDecimal(balanceDue));
                    templateParams.put("paid", AppUtils.formatDecimal(totalAmount));
                    Drawable icon = getResources().getDrawable(R.mipmap.invoice_detail_page_paid);
                    icon.setColorFilter(getResources().getColor(R.color.text_light_gray), PorterDuff.Mode.SRC_IN);
                    icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
                    paidButtonText.setCompoundDrawables(null, icon, null, null);
                    paidButtonText.setTextColor(getResources().getColor(R.color.text_light_gray));
                    paidButtonText.setEnabled(false);
                    generatePdf(documentTitle);
                }
                break;
            case R.id.preview_iv: {
                // Before the first PDF exists, the tap does nothing.
                if (pdfPath == null) {
                    return;
                }
                Intent intent = new Intent(this, InvoiceDetailPreviewActivity.class);
                intent.putExtra("pdfPath", pdfPath);
                startActivity(intent);
                break;
            }
            case R.id.reminder_bt: {
                Intent intent = new Intent(this, ReminderActivity.class);
                intent.putExtra("remindDate", reminderDate);
                intent.putExtra("dueDate", dueDate);
                intent.putExtra("invoiceID", invoiceId);
                intent.putExtra("clientID", clientId);
                intent.putExtra("companyID", companyId);
                startActivityForResult(intent, 890);
                break;
            }
            case R.id.share_bt: {
                if (pdfPath == null) {
                    break;
                }
                File file = new File(pdfPath);
                if (file.exists()) {
                    if (Build.VERSION.SDK_INT >= 24) {
                        if (file.isDirectory()) {
                            File[] files = file.listFiles();
                            for (File child : files) {
                                uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", child);
                            }
                        } else {
                            uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
                        }
                    } else if (file.isDirectory()) {
                        File[] files = file.listFiles();
                        for (File child : files) {
                            uri = Uri.fromFile(child);
                        }
                    } else if (file.isFile()) {
                        uri = Uri.fromFile(file);
                    }
                }
                if (uri != null) {
                    if (Build.VERSION.SDK_INT >= 24) {
                        Intent shareIntent = new Intent("android.intent.action.SEND");
                        shareIntent.setType("application/pdf");
                        shareIntent.putExtra("android.intent.extra.STREAM", uri);
                        shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        // Code 700 has no branch in onActivityResult, so coming back from the
                        // share sheet changes nothing.
                        startActivityForResult(Intent.createChooser(shareIntent,
                                getResources().getString(R.string.share)), 700);
                    } else {
                        Intent shareIntent = new Intent();
                        shareIntent.setAction("android.intent.action.SEND");
                        shareIntent.setType("application/pdf");
                        shareIntent.putExtra("android.intent.extra.STREAM", uri);
                        startActivityForResult(Intent.createChooser(shareIntent,
                                getResources().getString(R.string.share)), 700);
                    }
                }
                // The share history record (type 7) is written only when there was a file to share.
                if (uri == null) {
                    break;
                }
                long currentTimeMillis = System.currentTimeMillis();
                String recordId = UUID.randomUUID().toString();
                InvoiceRecord record = new InvoiceRecord();
                record.createAt = currentTimeMillis;
                record.type = 7;
                record.id = recordId;
                record.fatherId = invoiceId;
                record.syncAt = currentTimeMillis;
                database.insertHistory(record, MyApplication.userId, 0);
                executor.execute(new ShareHistoryTask(this, record, recordId));
                Dialog dialog = moreMenuDialog;
                if (dialog != null) {
                    dialog.dismiss();
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invoice_detail);
        Intent intent = getIntent();
        if (intent != null) {
            invoiceId = intent.getStringExtra("data_id");
            if (intent.hasExtra("from_client")) {
                fromClient = true;
            }
        }
        app.invoice.AppUtils.logAppend(new StringBuilder(), invoiceId, "  ", "invoiceID details");
        // An invoice id is required. Without one the screen is asked to finish.
        if (TextUtils.isEmpty(invoiceId)) {
            finish();
        }
        actionBarHelper = getSupportActionBar();
        appFilesDir = AppUtils.getStorageDirPath(this);
        database = new app.invoice.InvoiceDao(this);
        lineItems = new ArrayList<>();
        executor = Executors.newFixedThreadPool(1);
        // The preview width is the screen width less 32 dp, and the target height is 1.42 times
        // that. On a 1080 px screen at 3 px per dp this gives 984 by 1397.
        contentWidth = AppUtils.getScreenWidth(this) - AppUtils.dpToPx(this, 32.0F);
        pdfTargetHeight = (int) (contentWidth * 1.42);
        dueDateText = (TextView) findViewById(R.id.due_date_tv);
        paidText = (TextView) findViewById(R.id.paid_tv);
        balanceDueText = (TextView) findViewById(R.id.balance_due_tv);
        historyText = (TextView) findViewById(R.id.history_tv);
        emailButton = (RelativeLayout) findViewById(R.id.email_bt);
        paidButton = (RelativeLayout) findViewById(R.id.paid_bt);
        moreButton = (RelativeLayout) findViewById(R.id.more_bt);
        invoicePage = (RelativeLayout) findViewById(R.id.invoice_page);
        previewImage = (ImageView) findViewById(R.id.preview_iv);
        paidStatusText = (TextView) findViewById(R.id.paid_status_tv);
        sentStatusText = (TextView) findViewById(R.id.sent_status_tv);
        pdfImage = (ImageView) findViewById(R.id.pdf_iv);
        linkEstimateButton = (Button) findViewById(R.id.link_estimate);
        paidButtonText = (TextView) findViewById(R.id.paid_bt_tv);
        shareButton = (RelativeLayout) findViewById(R.id.share_bt);
        reminderButton = (RelativeLayout) findViewById(R.id.reminder_bt);
        reminderIcon = (ImageView) findViewById(R.id.remind_iv);
        reminderDateLayout = (LinearLayout) findViewById(R.id.remind_date_ll);
        reminderDateTitle = (TextView) findViewById(R.id.remind_date_title);
        reminderDateText = (TextView) findViewById(R.id.remind_date_tv);
        shareButton.setOnClickListener(this);
        emailButton.setOnClickListener(this);
        paidButton.setOnClickListener(this);
        moreButton.setOnClickListener(this);
        historyText.setOnClickListener(this);
        invoicePage.setOnClickListener(this);
        previewImage.setOnClickListener(this);
        linkEstimateButton.setOnClickListener(this);
        reminderButton.setOnClickListener(this);
        // The first load runs on the executor, and message 0 then fills the views and starts the
        // first PDF.
        executor.execute(new Runnable() {
            @Override
            public final void run() {
                loadInvoice(InvoiceDetailActivity.this, invoiceId);
                messageHandler.sendEmptyMessage(0);
            }
        });
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_edit, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // shutdown stops new tasks but lets queued sync tasks finish. The temporary PDF is then
        // deleted.
        executor.shutdown();
        if (!TextUtils.isEmpty(pdfPath)) {
            File file = new File(pdfPath);
            if (file.exists()) {
                file.delete();
            }
        }
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back returns RESULT_OK only when something on the invoice changed here, so the caller
        // can skip refreshing otherwise.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (changed) {
                setResult(RESULT_OK);
            }
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != android.R.id.home) {
            // Editing starts the edit screen with code 801, passing fromClient so a later return
            // can close this screen directly.
            if (itemId == R.id.edit) {
                Intent intent = new Intent();
                intent.putExtra("data_type", 0);
                intent.putExtra("data_id", invoiceId);
                intent.putExtra("from_client", fromClient);
                intent.setClass(this, AddInvoiceActivity.class);
                startActivityForResult(intent, 801);
            }
        } else {
            if (changed) {
                setResult(RESULT_OK);
            }
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
