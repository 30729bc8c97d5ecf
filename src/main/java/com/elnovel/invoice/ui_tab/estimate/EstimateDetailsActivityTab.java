/*
 * Shows one estimate, lets the user change it, and sends it as a PDF. onCreate reads the "dataID"
 * extra and queues loadEstimate on a single-thread executor. The load fills the activity's public
 * fields from the local database, then posts message 0 to messageHandler, which updates the views
 * on the main thread and calls renderPdf to draw page one of the built PDF into an ImageView.
 * Status, sent flag, signature and conversion changes are written to the database with a history
 * record first; network sync then runs on the same executor, so it queues behind any pending load.
 * The dirty flag decides whether back or home returns RESULT_OK.
 */
package com.elnovel.invoice.ui_tab.estimate;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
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
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import app.invoice.InvoiceDao;

import com.amazonaws.mobile.client.AWSMobileClient;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferNetworkLossHandler;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.aws.DynamoDB.table.InvoiceTable;
import com.elnovel.invoice.ui_tab.invoice.AddInvoiceActivityTab;
import com.elnovel.invoice.ui_tab.invoice.InvoiceDetailActivityTab;
import com.elnovel.invoice.ui_tab.invoice.InvoiceDetailPreviewActivityTab;
import com.elnovel.invoice.ui_tab.invoice.InvoiceHistoryActivityTab;
import com.elnovel.invoice.ui_tab.settings.SignatureActivityTab;
import com.elnovel.invoicepro.a.R;
import com.github.barteksc.pdfviewer.PDFView;
import com.google.android.material.appbar.AppBarLayout;
import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;

import app.adapter.InvoicePrintAdapter;
import app.list.PasswordLockActivity;
import cloud.CloudSync;
import app.invoice.draw.CommonUtils;
import app.invoice.SyncHelper;
import app.invoice.pdf.InvoicePdfBuilder;
import app.outline.StringAndPrefsUtils;
import download.ImageDownloader;
import transfer.UploadListener;
import app.util.AppUtils;

import estimate.MarkStatusTask;
import estimate.PhotoDownloadListener;
import estimate.ShareHistoryTask;
import estimate.SignatureDownloadListener;
import estimate.StatusChangeTask;

import model.ClientInfo;
import model.CompanyInfo;
import model.CustomLabels;
import model.InvoiceOptions;
import model.InvoiceRecord;
import model.PaymentInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for one estimate, protected by the PasswordLockActivity base. onClick dispatches on view
 * id and covers the buttons on the main layout and the rows of the bottom menu dialog built in the
 * more_bt case. Fields are public and are written by readEstimate on the executor thread, then
 * read on the main thread by the handler and renderPdf.
 */
public class EstimateDetailsActivityTab extends PasswordLockActivity implements View.OnClickListener {
    public Toolbar toolbar;
    /**
     * markStatusView and signatureTitleView are found inside the bottom menu dialog, so they stay
     * null until the more button has opened it once.
     */
    public TextView dateView, totalView, sentStatusView, markStatusView, signatureTitleView;
    public Spinner statusSpinner;
    /**
     * signatureView also belongs to the bottom menu dialog. pdfView is the ImageView that receives
     * the first-page bitmap rendered by renderPdf.
     */
    public ImageView signatureView, pdfView;

    /**
     * Model objects parsed by readEstimate from the estimate row's JSON columns and from the
     * client table. renderPdf replaces any that are still null with default instances before it
     * builds the PDF.
     */
    public ClientInfo client;
    public InvoiceOptions estimateInfo;
    public CustomLabels customLabels;
    public CompanyInfo companyInfo;
    public PaymentInfo paymentInfo;
    public InvoiceRecord history;
    /**
     * String keys mapped to string values and handed to InvoicePdfBuilder. readEstimate builds a
     * fresh map on each load, so keys from an earlier load never carry over.
     */
    public HashMap templateData;

    /**
     * Id of the estimate row, taken from the "dataID" intent extra. When it is missing or empty
     * nothing is loaded, pdfPath stays null, and share and email return at once.
     */
    public String dataId = null;
    public String clientId;
    public String clientName;
    public String estimatePrefix;
    public String invoicePrefix;
    /**
     * Storage root that the Image/signature, Image/photos and Image/crop folders are resolved
     * against, both for downloads and for the signature file read in the handler.
     */
    public String appDirectory;
    /**
     * Raw design JSON from the estimate row. The signature result path adds sign_id, sign_date and
     * add_sign to it and sends the new text to the cloud.
     */
    public String designInfo;
    /**
     * Path of the last PDF that renderPdf built. Share, email, preview and print all use it, and
     * onDestroy deletes the file.
     */
    public String pdfPath = null;
    /**
     * Page count of the last rendered PDF, passed to InvoicePrintAdapter when printing.
     */
    public int pageCount = 0;
    public Button convertButton;
    public Dialog moreDialog;

    public InvoiceDao database;
    public ArrayList<Map<String, String>> itemList;

    public long estimateDate;
    public double totalAmount;
    /**
     * estimateState is the spinner position: 0, 1 or 2, in the order the status list is built in
     * onCreate. sent is 0 or 1. taxInclusive is 1 when the item prices include tax.
     */
    public int estimateNumber;
    public int invoiceNumber;
    public int sent;
    public int taxInclusive;
    public int estimateState;
    /**
     * Size of the box the PDF preview must fit. onCreate sets it from the dialog width less 32dp,
     * with the height 1.42 times the width, so a width of 700px gives a height of 994px.
     */
    public int pdfMaxWidth;
    public int pdfMaxHeight;
    /**
     * Document-level discount settings. They follow the same rules as the per-item discount in
     * readEstimate: style 0 reduces the total, and currency style 0 means the value is a percent.
     */
    public int discountStyle;
    public int discountCurrencyStyle;
    public double discountValue;
    /**
     * Mirrors the design's addSign. Together with a non-null signatureBitmap it decides whether
     * the menu offers to delete or add a signature.
     */
    public boolean signed = false;
    /**
     * One worker thread, so loads, status syncs and signature syncs run one at a time in the order
     * they were queued.
     */
    public ExecutorService executor;

    public String signatureId;
    /**
     * Non-empty when some invoice was made from this estimate. The convert button then opens that
     * invoice instead of starting a conversion.
     */
    public String convertedInvoiceId = null;
    /**
     * Signature image scaled to 48dp high, shown in the bottom menu.
     */
    public Bitmap signatureBitmap = null;
    /**
     * Set by any change to the estimate. Back and home then return RESULT_OK so the caller can
     * refresh.
     */
    public boolean dirty = false;

    /**
     * Built with the looper of the thread that constructs the activity, which is the main thread,
     * so both messages may touch views. Message 0 refreshes the whole screen after a load, and
     * message 1 shows the conversion toast.
     */
    public Handler messageHandler = new Handler(Looper.myLooper()) {
        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    // Title text is the localized estimate word, " #", the optional prefix and the
                    // number. For example "Estimate", prefix "ES" and number 12 give "Estimate
                    // #ES12", and with no prefix "Estimate #12".
                    String esPrefix = getResources().getString(R.string.estimate) + " #";
                    if (!TextUtils.isEmpty(estimatePrefix)) {
                        esPrefix = esPrefix + estimatePrefix + estimateNumber;
                    } else {
                        esPrefix = esPrefix + estimateNumber;
                    }

                    toolbar.setTitle(esPrefix);
                    toolbar.setSubtitle(clientName);
                    dateView.setText(AppUtils.formatMediumDateAlt(estimateDate));
                    StringBuilder totalBuilder = new StringBuilder();
                    totalBuilder.append(MyApplication.currencySymbol);
                    app.invoice.AppUtils.appendFormattedDoubleToView(totalAmount, totalBuilder, totalView);

                    // Setting the selection calls the spinner listener, but that listener writes
                    // only when the position differs from estimateState, and here they are equal,
                    // so no history entry is made.
                    statusSpinner.setSelection(estimateState);
                    if (sent == 0) {
                        sentStatusView.setText(getResources().getString(R.string.unsent));
                        sentStatusView.setBackgroundResource(R.drawable.status_unsent_bt);
                    } else {
                        sentStatusView.setText(getResources().getString(R.string.sent));
                        sentStatusView.setBackgroundResource(R.drawable.status_sent_bt);
                    }

                    // Once converted, the button shows the invoice number built like the title,
                    // for example "#INV7", with a green-tinted done icon; otherwise it offers
                    // conversion.
                    if (!TextUtils.isEmpty(convertedInvoiceId)) {
                        String inPrefix = "#";
                        if (!TextUtils.isEmpty(invoicePrefix)) {
                            inPrefix = inPrefix + invoicePrefix + invoiceNumber;
                        } else {
                            inPrefix = inPrefix + invoiceNumber;
                        }
                        convertButton.setText(getResources().getString(R.string.converted_to_invoice) + " " + inPrefix);
                        Drawable drawable = getResources().getDrawable(R.mipmap.icon_done);
                        drawable.setColorFilter(getResources().getColor(R.color.text_green), PorterDuff.Mode.MULTIPLY);
                        // setCompoundDrawables draws nothing unless the drawable has bounds, so
                        // each icon is sized to its intrinsic width and height first.
                        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                        convertButton.setCompoundDrawables(drawable, null, null, null);
                    } else {
                        convertButton.setText(getResources().getString(R.string.convert_to_invoice));
                        Drawable drawable = getResources().getDrawable(R.mipmap.icon_convert_to_invoice);
                        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                        convertButton.setCompoundDrawables(drawable, null, null, null);
                    }
                    // Reloads the signature bitmap from the local PNG when one exists. The scale
                    // makes the height 48dp: a 240px-tall image on a screen where 48dp is 144px
                    // gets scale 0.6 on both axes, which keeps the aspect ratio.
                    if (signatureId != null) {
                        String savePath = appDirectory + "/Image/signature/" + signatureId + ".png";
                        if (CommonUtils.fileExists(savePath)) {
                            Bitmap bitmap = BitmapFactory.decodeFile(savePath);
                            if (bitmap != null) {
                                float scale = AppUtils.dpToPx(EstimateDetailsActivityTab.this, 48) / (float) bitmap.getHeight();
                                Matrix zoomScale = new Matrix();
                                zoomScale.postScale(scale, scale);
                                signatureBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), zoomScale, true);
                            }
                        }
                    }

                    // Runs on the main thread. Because renderPdf is synchronized on the activity,
                    // it waits if another load is still filling the fields.
                    renderPdf();
                    break;
                // Sent only by the conversion result path, right after message 0, so invoicePrefix
                // and invoiceNumber already come from the fresh load.
                case 1:
                    String inPrefix = "#";
                    if (!TextUtils.isEmpty(invoicePrefix)) {
                        inPrefix = inPrefix + invoicePrefix + invoiceNumber;
                    } else {
                        inPrefix = inPrefix + invoiceNumber;
                    }
                    String msg1 = getResources().getString(R.string.converted_to_invoice) + " " + inPrefix;
                    Toast.makeText(EstimateDetailsActivityTab.this, msg1, Toast.LENGTH_LONG).show();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_estimate);
        // Must run before pdfMaxWidth is computed, because that value is taken from the inherited
        // dialogWidth.
        setDialogSize();

        AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.appbar);
        appBarLayout.setVisibility(View.VISIBLE);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Intent intent = getIntent();
        if (intent != null) {
            dataId = intent.getStringExtra("dataID");
        }

        database = new InvoiceDao(this);
        appDirectory = AppUtils.getStorageDirPath(this);
        itemList = new ArrayList<>();
        // A single thread keeps database reads for the PDF and the cloud sync tasks in strict
        // order.
        executor = Executors.newSingleThreadExecutor();
        pdfMaxWidth = dialogWidth - AppUtils.dpToPx(this, 32);
        pdfMaxHeight = (int) (1.42 * pdfMaxWidth);

        dateView = (TextView) findViewById(R.id.date_tv);
        totalView = (TextView) findViewById(R.id.total_tv);
        sentStatusView = (TextView) findViewById(R.id.sent_status);
        statusSpinner = (Spinner) findViewById(R.id.status_sp);
        PDFView pdfViewer = (PDFView) findViewById(R.id.pdfView);
        TextView emailButton = (TextView) findViewById(R.id.email_bt);
        TextView shareButton = (TextView) findViewById(R.id.share_bt);
        TextView moreButton = (TextView) findViewById(R.id.more_bt);
        convertButton = (Button) findViewById(R.id.convert_bt);
        pdfView = (ImageView) findViewById(R.id.pdf_iv);
        // The order of this list fixes what estimateState means, and the stored state, the spinner
        // position and the history type all depend on it.
        String[] estimateStatusArr = new String[]{getResources().getString(R.string.pending),
                getResources().getString(R.string.approve),
                getResources().getString(R.string.decline)};
        List<String> estimateStatusList = new ArrayList<>();
        estimateStatusList.add(estimateStatusArr[0]);
        estimateStatusList.add(estimateStatusArr[1]);
        estimateStatusList.add(estimateStatusArr[2]);
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, R.layout.support_simple_spinner_dropdown_item, estimateStatusList);
        statusSpinner.setAdapter(arrayAdapter);
        statusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Skips the callback the spinner fires when its adapter is set and when the
                // handler sets the selection, because in both cases the position already equals
                // estimateState.
                if (estimateState != position) {
                    estimateState = position;
                    dirty = true;
                    String uid = dataId;
                    long timestamp = System.currentTimeMillis();
                    // The local row and a history record share one timestamp, used for both
                    // createAt and syncAt, and are written on the main thread before the cloud
                    // task is queued.
                    database.updateEstimateState(uid, position, timestamp);
                    String historyId = UUID.randomUUID().toString();
                    InvoiceRecord history = new InvoiceRecord();
                    history.createAt = timestamp;
                    // Positions follow the spinner list: 0 pending, 1 approve and 2 decline, and each
                    // gets its own history type.
                    if (position == 2) {
                        history.type = 16;
                    } else if (position == 1) {
                        history.type = 15;
                    } else {
                        history.type = 14;
                    }
                    history.id = historyId;
                    history.fatherId = uid;
                    history.syncAt = timestamp;
                    Log.e("his", ">>>>>>>>5");
                    database.insertHistory(history, MyApplication.userId, 0);
                    // The cloud side of the change runs on the executor, after any load that is
                    // still pending.
                    executor.execute(new StatusChangeTask(EstimateDetailsActivityTab.this, uid, position, history, historyId));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // The first load runs off the main thread; message 0 then fills the views and renders the
        // PDF on the main thread.
        if (!TextUtils.isEmpty(dataId)) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    loadEstimate(EstimateDetailsActivityTab.this, dataId);
                    messageHandler.sendEmptyMessage(0);
                }
            });
        }
    }

    /**
     * Fills the activity's estimate, client, item and template fields from the local database, and
     * starts downloads for any signature, photo and attachment images that are missing. It runs on
     * the executor thread and must not touch views. It needs database and appDirectory to be set
     * already. It holds the activity's lock, as renderPdf does, so the PDF is never built from a
     * half-loaded estimate.
     */
    public static void loadEstimate(EstimateDetailsActivityTab activity, String dataID) {
        synchronized (activity) {
            readEstimate(activity, dataID);
        }
    }

    /**
     * Does the work of loadEstimate. It reads the estimate row, the invoice made from it, the
     * design, labels, company and payment JSON and the numbering prefixes, and fills templateData.
     * It queues image downloads, reads the client, then computes each item's amount, the subtotal,
     * the document discount spread over the items, and each item's tax. All results go into the
     * activity's fields.
     */
    private static void readEstimate(EstimateDetailsActivityTab activity, String dataID) {
        ImageDownloader downloader = new ImageDownloader(activity);
        // A fresh map each time. "date_type" is always "1"; the other keys are added as the row is
        // read.
        activity.templateData = new HashMap();
        activity.templateData.put("date_type", "1");
        Cursor dataCursor = activity.database.getInvoiceCursor(dataID);
        // When no row matches, the estimate fields keep their earlier values and templateData ends
        // up with only date_type, subtotal, discount_amount and tax. The client and item steps
        // still run.
        if (dataCursor.getCount() > 0) {
            activity.estimateNumber = app.invoice.AppUtils.getIntColumn(dataCursor, "in_number");
            activity.estimateDate = dataCursor.getLong(dataCursor.getColumnIndex("data_date0"));
            activity.totalAmount = dataCursor.getDouble(dataCursor.getColumnIndex("total_amount"));
            activity.sent = dataCursor.getInt(dataCursor.getColumnIndex("in_hasSent"));
            activity.estimateState = dataCursor.getInt(dataCursor.getColumnIndex("in_estimate_state"));
            String attachments = dataCursor.getString(dataCursor.getColumnIndex("in_attachments"));
            String description = dataCursor.getString(dataCursor.getColumnIndex("data_description"));
            activity.discountCurrencyStyle = dataCursor.getInt(dataCursor.getColumnIndex("item_discount_currency_style"));
            activity.discountStyle = dataCursor.getInt(dataCursor.getColumnIndex("item_discount_style"));
            activity.discountValue = dataCursor.getDouble(dataCursor.getColumnIndex("item_discount_value"));
            activity.taxInclusive = dataCursor.getInt(dataCursor.getColumnIndex("in_tax_inclusive"));
            // Any invoice linked to this estimate supplies convertedInvoiceId and invoiceNumber.
            // With none, the id is reset to null so the button offers conversion again.
            Cursor invoiceCursor = activity.database.queryInvoiceOfEstimate(dataID);
            if (invoiceCursor.getCount() > 0) {
                activity.convertedInvoiceId = StringAndPrefsUtils.firstRowString(invoiceCursor, "data_id");
                activity.invoiceNumber = invoiceCursor.getInt(invoiceCursor.getColumnIndex("in_number"));
            } else {
                activity.convertedInvoiceId = null;
            }
            invoiceCursor.close();

            activity.clientId = dataCursor.getString(dataCursor.getColumnIndex("data_client_id"));
            String companyInfoStr = dataCursor.getString(dataCursor.getColumnIndex("data_company_info"));
            String billingInfoStr = dataCursor.getString(dataCursor.getColumnIndex("data_payment_info"));
            String labelsInfoStr = dataCursor.getString(dataCursor.getColumnIndex("data_custom_labels"));
            activity.designInfo = dataCursor.getString(dataCursor.getColumnIndex("data_design_info"));
            activity.estimateInfo = SyncHelper.designFromJson(activity.designInfo);
            activity.customLabels = SyncHelper.invoiceLabelsFromJson(activity, labelsInfoStr);
            activity.companyInfo = SyncHelper.companyFromJson(companyInfoStr);
            activity.paymentInfo = SyncHelper.billingFromJson(billingInfoStr);

            // optString gives an empty string for a missing key. If the JSON does not parse, the
            // prefixes keep their earlier values, which are null on the first load, and
            // templateData stores those.
            String jsonData = activity.database.getNumberingInfo(MyApplication.userId);
            if (!TextUtils.isEmpty(jsonData)) {
                try {
                    JSONObject numberJson = new JSONObject(jsonData);
                    activity.invoicePrefix = numberJson.optString("in_prefix");
                    activity.estimatePrefix = numberJson.optString("es_prefix");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            activity.templateData.put("in_prefix", activity.invoicePrefix);
            activity.templateData.put("es_prefix", activity.estimatePrefix);
            // The PDF's number field carries the estimate number.
            activity.templateData.put("invoiceNum", activity.estimateNumber + "");
            activity.templateData.put("invoiceDate", AppUtils.formatMediumDateAlt(activity.estimateDate));
            activity.templateData.put("in_attachments", attachments);
            activity.templateData.put("comment", description);
            activity.templateData.put("tax_inclusive", activity.taxInclusive + "");
            activity.templateData.put("total", AppUtils.formatDecimal(activity.totalAmount));

            if (activity.estimateInfo != null) {
                activity.signatureId = activity.estimateInfo.signId;
                // The signature is fetched only when its local PNG is missing. The downloader is
                // handed the .jpg and .png names and a listener that gets the target file.
                if (!TextUtils.isEmpty(activity.signatureId)) {
                    String dirPath = activity.appDirectory + "/Image/signature";
                    File pngFile = new File(dirPath, activity.signatureId + ".png");
                    if (!pngFile.exists()) {
                        downloader.download(dirPath, activity.signatureId + ".jpg",
                                activity.signatureId + ".png", new SignatureDownloadListener(activity, pngFile));
                    }
                }
                activity.signed = activity.estimateInfo.addSign;

                String photoIds = activity.estimateInfo.logoId;
                if (!TextUtils.isEmpty(photoIds)) {
                    String dirPath = activity.appDirectory + "/Image/photos";
                    File originFile = new File(dirPath, photoIds + ".png");
                    // The logo is fetched when its PNG is missing in Image/photos;
                    // PhotoDownloadListener gets the activity.
                    if (!originFile.exists()) {
                        downloader.download(dirPath, photoIds + ".jpg", photoIds + ".png", new PhotoDownloadListener(activity));
                    }
                }
            }

            // Falls back to the default design's sign_id only when the estimate has no design or
            // its signId is null. An empty signId does not fall back, and optString can store an
            // empty string here.
            if (activity.signatureId == null) {
                String signature = activity.database.getDefaultDesign(MyApplication.userId);
                if (!TextUtils.isEmpty(signature)) {
                    try {
                        JSONObject jsonObject = new JSONObject(signature);
                        activity.signatureId = jsonObject.optString("sign_id");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            if (!TextUtils.isEmpty(attachments)) {
                // Attachment ids are newline-separated. For each id whose full image is missing in
                // Image/crop, both the full "<id>.jpg" and the "<id>_s.jpg" version are requested,
                // with no listener.
                String[] ids = attachments.split("\\n");
                for (int i = 0; i < ids.length; i++) {
                    String photoID = ids[i] + ".jpg";
                    String photoID_s = ids[i] + "_s.jpg";
                    String path = activity.appDirectory + "/Image/crop";
                    File originFile = new File(path, photoID);
                    if (!originFile.exists()) {
                        downloader.download(path, photoID, photoID, null);
                        downloader.download(path, photoID_s, photoID_s, null);
                    }
                }
            }
        }
        dataCursor.close();

        // Uses clientId from this load, or the earlier value if the row was not found. clientName
        // changes only when a client is found.
        ClientInfo client = activity.database.getClient(activity.clientId);
        activity.client = client;
        if (client != null) {
            activity.clientName = client.name;
        }

        ArrayList<Map<String, String>> list = new ArrayList<>();
        double subtotal = 0;
        Cursor itemsCursor = activity.database.getItemsOfEstimate(dataID);
        while (itemsCursor.moveToNext()) {
            String name = itemsCursor.getString(itemsCursor.getColumnIndex("item_name"));
            String code = itemsCursor.getString(itemsCursor.getColumnIndex("item_code"));
            double price = itemsCursor.getDouble(itemsCursor.getColumnIndex("item_unit_price"));
            double quantity = itemsCursor.getDouble(itemsCursor.getColumnIndex("item_quantity"));
            int currencyStyle = itemsCursor.getInt(itemsCursor.getColumnIndex("item_discount_currency_style"));
            int style = itemsCursor.getInt(itemsCursor.getColumnIndex("item_discount_style"));
            double value = itemsCursor.getDouble(itemsCursor.getColumnIndex("item_discount_value"));
            String description = itemsCursor.getString(itemsCursor.getColumnIndex("data_description"));
            itemsCursor.getString(itemsCursor.getColumnIndex("item_tax_id"));
            double tax = itemsCursor.getDouble(itemsCursor.getColumnIndex("item_tax_rate"));
            long start_date = itemsCursor.getLong(itemsCursor.getColumnIndex("data_date0"));
            long end_date = itemsCursor.getLong(itemsCursor.getColumnIndex("data_date1"));
            int data_type = itemsCursor.getInt(itemsCursor.getColumnIndex("data_type"));
            int time_isAllDay = itemsCursor.getInt(itemsCursor.getColumnIndex("item_time_isAllDay"));
            // For rows of type 2 the name is replaced by the formatted date range built from the
            // two dates and the all-day flag.
            if (data_type == 2) {
                name = AppUtils.formatDateRange(start_date, end_date, time_isAllDay);
            }

            // Style 0 makes the discount negative, so it lowers the line; any other style makes it
            // positive. Currency style 0 means value is a percent of price times quantity,
            // otherwise it is a fixed amount. For example price 20, quantity 3, value 10, style 0,
            // currency style 0 give 10 × (20 × -3) / 100 = -6.00.
            BigDecimal disc;
            if (style == 0) {
                if (currencyStyle == 0) {
                    disc = new BigDecimal(value).multiply(new BigDecimal(price).multiply(new BigDecimal(-quantity))).divide(new BigDecimal(100), 5, RoundingMode.HALF_UP).setScale(2, RoundingMode.HALF_UP);
                } else {
                    disc = new BigDecimal(-value);
                }
            } else {
                if (currencyStyle == 0) {
                    disc = new BigDecimal(value).multiply(new BigDecimal(price).multiply(new BigDecimal(quantity))).divide(new BigDecimal(100), 5, RoundingMode.HALF_UP).setScale(2, RoundingMode.HALF_UP);
                } else {
                    disc = new BigDecimal(value);
                }
            }

            // The line amount is quantity times price plus the signed discount, at two decimals.
            // In the example, 60 + (-6.00) = 54.00; with style 1, currency style 1 and value 5 it
            // is 65.00.
            BigDecimal totalPrice = new BigDecimal(quantity).multiply(new BigDecimal(price)).add(disc).setScale(2, RoundingMode.HALF_UP);
            double amount = totalPrice.doubleValue();
            double discount = disc.setScale(2, RoundingMode.HALF_UP).doubleValue();
            Map<String, String> map = StringAndPrefsUtils.mapOf("name", name, "description", description);
            map.put("amount", AppUtils.formatDecimal(amount));
            map.put("discount", AppUtils.formatDecimal(discount));
            map.put("unit_price", AppUtils.formatDecimal(price));
            map.put("itemCode", code);
            // Quantity is stored as the double's text, so 3 becomes "3.0".
            map.put("qty", quantity + "");
            // A zero or negative rate is stored as "0", so the tax pass below always finds a
            // number.
            if (tax > 0) {
                map.put("tax", tax + "");
            } else {
                map.put("tax", "0");
            }

            list.add(map);

            // The subtotal adds the amounts already rounded to two places, not the raw products.
            subtotal += amount;
        }
        itemsCursor.close();
        // The document discount uses the same sign and unit rules as the items, and percent
        // records it as a signed percent of the subtotal. A subtotal of 200 with a fixed discount
        // of 30 in style 0 gives -30 and percent -15; a 10 percent discount in style 0 gives
        // -20.00 and percent -10. A zero subtotal gives percent 0, which avoids dividing by zero.
        double price = new BigDecimal(subtotal).setScale(2, RoundingMode.HALF_UP).doubleValue();
        double percent;
        BigDecimal disc;
        if (activity.discountStyle == 0) {
            if (activity.discountCurrencyStyle == 0) {
                disc = new BigDecimal(-price).multiply(new BigDecimal(activity.discountValue)).divide(new BigDecimal(100), 5, RoundingMode.HALF_UP).setScale(2, RoundingMode.HALF_UP);
                percent = -activity.discountValue;
            } else {
                disc = new BigDecimal(-activity.discountValue);
                percent = price == 0 ? 0 : -activity.discountValue * 100.0 / price;
            }
        } else {
            if (activity.discountCurrencyStyle == 0) {
                disc = new BigDecimal(price).multiply(new BigDecimal(activity.discountValue)).divide(new BigDecimal(100), 5, RoundingMode.HALF_UP).setScale(2, RoundingMode.HALF_UP);
                percent = activity.discountValue;
            } else {
                disc = new BigDecimal(activity.discountValue);
                percent = price == 0 ? 0 : activity.discountValue * 100.0 / price;
            }
        }
        double discount = disc.setScale(2, RoundingMode.HALF_UP).doubleValue();
        activity.templateData.put("subtotal", AppUtils.formatDecimal(price));
        activity.templateData.put("discount_amount", AppUtils.formatDecimal(discount));


        // Calculate tax amount of each item
        double totalTax = 0;
        // Runs after the whole list is built, because percent needs the final subtotal. Each item
        // gets the share of the document discount that matches its amount, and tax is computed on
        // the amount after that share.
        for (Map<String, String> item : list) {
            String itemtax = item.get("tax");
            String amountStr = item.get("amount");
            double tax = 0, itemAmount = 0;
            if (!TextUtils.isEmpty(itemtax)) {
                try {
                    tax = Double.parseDouble(itemtax);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (!TextUtils.isEmpty(amountStr)) {
                try {
                    itemAmount = Double.parseDouble(amountStr);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Scales the signed document percent by this item's amount, so the line carries its
            // part of the document discount, rounded to two places.
            BigDecimal sumPercent = app.invoice.AppUtils.divideAndRound(100, new BigDecimal(percent).multiply(new BigDecimal(itemAmount)), 5, BigDecimal.ROUND_HALF_UP).setScale(2, RoundingMode.HALF_UP);
            BigDecimal amountValue;
            // For inclusive tax amount
            if (activity.taxInclusive == 1) {
                // The divisor is 100 plus the item's rate, 110 for a 10 percent rate, which takes
                // the tax portion back out of a price that already includes it.
                amountValue = app.invoice.AppUtils.multiplyByInt(100, new BigDecimal(itemAmount).add(sumPercent)).divide(new BigDecimal(100 + tax), 5, RoundingMode.HALF_UP);
            } else {
                amountValue = new BigDecimal(itemAmount).add(sumPercent);
            }

            // The item's tax comes from its rate and the net amount, rounded to two places; an
            // unparsable or missing rate counts as 0.
            double taxValue = CommonUtils.divideToDouble(100, new BigDecimal(app.invoice.AppUtils.concatDouble(tax, "")).multiply(amountValue), 2, BigDecimal.ROUND_HALF_UP);
            item.put("tax_amount", AppUtils.formatDecimal(taxValue));

            totalTax += taxValue;
        }

        // Refills the same list object instead of assigning a new one, so the activity keeps one
        // itemList, and it changes only while the activity's lock is held.
        activity.itemList.clear();
        activity.itemList.addAll(list);

        // templateData's tax is the sum of the rounded per-item taxes, rounded again to two
        // places.
        double tax = new BigDecimal(totalTax).setScale(2, RoundingMode.HALF_UP).doubleValue();
        activity.templateData.put("tax", AppUtils.formatDecimal(tax));
    }

    /**
     * Runs on the main thread and holds the activity's lock, the same lock loadEstimate takes, so
     * it never reads half-loaded fields. Missing models become defaults here and stay assigned to
     * the fields. The design's style picks the builder; a style outside 0 to 6 builds nothing and
     * leaves pdfPath as it was. The file is opened with PdfiumCore, which sets pageCount, and page
     * one is drawn into pdfView at the largest size that fits the preview box.
     */
    public final synchronized void renderPdf() {
        InvoicePdfBuilder pdfBuilder = new InvoicePdfBuilder(this);
        if (estimateInfo == null) {
            estimateInfo = new InvoiceOptions();
        }
        int template = estimateInfo.style;
        String name;

        if (customLabels == null) {
            customLabels = new CustomLabels(this);
        }
        if (companyInfo == null) {
            companyInfo = new CompanyInfo();
        }
        if (paymentInfo == null) {
            paymentInfo = new PaymentInfo();
        }

        // The same title format as the toolbar title, used as the document name passed to the
        // builder.
        if (!TextUtils.isEmpty(estimatePrefix)) {
            name = getResources().getString(R.string.estimate) + " #" + estimatePrefix + estimateNumber;
        } else {
            name = getResources().getString(R.string.estimate) + " #" + estimateNumber;
        }


        try {
            switch (template) {
                case 0:
                    pdfPath = pdfBuilder.createPdf(name, estimateInfo, customLabels, companyInfo, paymentInfo, client, itemList, templateData);
                    break;
                case 1:
                    pdfPath = pdfBuilder.writeInvoicePdf(name, estimateInfo, customLabels, companyInfo, paymentInfo, client, itemList, templateData);
                    break;
                case 2:
                    pdfPath = pdfBuilder.createPdf2(name, estimateInfo, customLabels, companyInfo, paymentInfo, client, itemList, templateData);
                    break;
                case 3:
                    pdfPath = pdfBuilder.createInvoicePdf(name, estimateInfo, customLabels, companyInfo, paymentInfo, client, itemList, templateData);
                    break;
                case 4:
                    pdfPath = pdfBuilder.createInvoicePdf2(name, estimateInfo, customLabels, companyInfo, paymentInfo, client, itemList, templateData);
                    break;
                case 5:
                    pdfPath = pdfBuilder.createInvoicePdf3(name, estimateInfo, customLabels, companyInfo, paymentInfo, client, itemList, templateData);
                    break;
                case 6:
                    pdfPath = pdfBuilder.createInvoicePdf4(name, estimateInfo, customLabels, companyInfo, paymentInfo, client, itemList, templateData);
                    break;
                default:
                    break;
            }

            // A null or empty path, or a file that is gone, leaves the preview image as it was.
            if (!TextUtils.isEmpty(pdfPath)) {
                File file = new File(pdfPath);
                if (file.exists()) {
                    ParcelFileDescriptor fileDescriptor = null;
                    PdfiumCore pdfiumCore = null;
                    PdfDocument pdfDocument = null;
                    try {
                        fileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                        pdfiumCore = new PdfiumCore(this);
                        pdfDocument = pdfiumCore.newDocument(fileDescriptor);
                        pageCount = pdfiumCore.getPageCount(pdfDocument);
                        pdfiumCore.openPage(pdfDocument, 0);
                        int width = pdfiumCore.getPageWidth(pdfDocument, 0);
                        int height = pdfiumCore.getPageHeight(pdfDocument, 0);
                        // The smaller of the two ratios keeps the page's shape. A 595×842 page in
                        // a 700×994 box gives min(1.176, 1.180) = 1.176, so the bitmap is 700×990.
                        float zoom = Math.min(pdfMaxWidth * 1.0f / width, pdfMaxHeight * 1.0f / height);
                        int renderWidth = (int) (width * zoom);
                        int renderHeight = (int) (height * zoom);
                        final Bitmap bmp = Bitmap.createBitmap(renderWidth, renderHeight, Bitmap.Config.ARGB_8888);
                        pdfiumCore.renderPageBitmap(pdfDocument, bmp, 0, 0, 0, renderWidth, renderHeight);
                        pdfView.setImageBitmap(bmp);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // closeDocument also closes the descriptor it was opened on.
                        if (pdfDocument != null) {
                            pdfiumCore.closeDocument(pdfDocument);
                        } else if (fileDescriptor != null) {
                            try {
                                fileDescriptor.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (dirty) {
                        setResult(RESULT_OK);
                    }

                    finish();
                }
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_edit, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // Edit opens AddInvoiceActivityTab with data_type 1 for this estimate under request code
        // 0x323. onActivityResult then reloads, or closes the screen when the result is 883.
        switch (item.getItemId()) {
            case android.R.id.home:
                if (dirty) {
                    setResult(RESULT_OK);
                }

                finish();
                break;
            case R.id.edit:
                Intent intent = new Intent();
                intent.putExtra("data_type", 1);
                intent.putExtra("data_id", dataId);
                intent.setClass(this, AddInvoiceActivityTab.class);
                startActivityForResult(intent, 0x323);
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        if (!TextUtils.isEmpty(pdfPath)) {
            File file = new File(pdfPath);
            if (file.exists()) {
                file.delete();
            }
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e("delete inc link res", requestCode + " " + resultCode);
        switch (requestCode) {
            case 0x374:
                // From the invoice detail screen, only the result 883 causes a reload and marks
                // the estimate changed.
                if (resultCode == 883) {
                    dirty = true;
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            loadEstimate(EstimateDetailsActivityTab.this, dataId);
                            messageHandler.sendEmptyMessage(0);
                        }
                    });
                }
                break;
            case 0x376:
                if (resultCode == RESULT_OK) {
                    dirty = true;
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            loadEstimate(EstimateDetailsActivityTab.this, dataId);
                            messageHandler.sendEmptyMessage(0);
                            // Message 1 is sent after message 0 so the toast uses the invoice
                            // number from the fresh load.
                            messageHandler.sendEmptyMessage(1);
                        }
                    });
                }
                break;
            case 0x323:
                if (resultCode == RESULT_OK) {
                    dirty = true;
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            loadEstimate(EstimateDetailsActivityTab.this, dataId);
                            messageHandler.sendEmptyMessage(0);
                        }
                    });
                } else if (resultCode == 883) {
                    setResult(RESULT_OK);
                    finish();
                }
                break;
            case 0x36C:
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        // The returned URI holds the signature image and the "id" extra holds its
                        // id. The image is scaled to 48dp high as in the handler, written into
                        // estimateInfo, and the PDF is redrawn at once before the database writes.
                        Uri imageUri = data.getData();
                        try {
                            Bitmap bitmap;
                            try (InputStream inputStream = getContentResolver().openInputStream(imageUri)) {
                                bitmap = BitmapFactory.decodeStream(inputStream);
                            }
                            float scale = AppUtils.dpToPx(this, 48) / (float) bitmap.getHeight();
                            Matrix zoomScale = new Matrix();
                            zoomScale.postScale(scale, scale);
                            signatureBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), zoomScale, true);
                            signatureId = data.getStringExtra("id");
                            signed = true;
                            estimateInfo.signId = signatureId;
                            estimateInfo.addSign = true;
                            renderPdf();

                            final long time = System.currentTimeMillis();
                            // The default design takes this signature only when its sign_id is
                            // empty or the text "null", which org.json's optString returns for a
                            // JSON null. An existing default is left alone.
                            final String signature = database.getDefaultDesign(MyApplication.userId);
                            JSONObject jsonObject = TextUtils.isEmpty(signature) ? new JSONObject() : new JSONObject(signature);
                            String sign_id = jsonObject.optString("sign_id");
                            if (TextUtils.isEmpty(sign_id) || "null".equals(sign_id)) {
                                jsonObject.put("sign_id", signatureId);
                                jsonObject.put("sign_date", AppUtils.formatIsoDateGmt(time));
                                database.saveDefaultDesign(MyApplication.userId, jsonObject.toString());
                            }

                            // The estimate's own design JSON gets the new sign_id, a GMT ISO
                            // sign_date and add_sign true. The field and the local row are updated
                            // with the same time as the default design.
                            try {
                                JSONObject designJson;
                                if (TextUtils.isEmpty(designInfo)) {
                                    designJson = new JSONObject();
                                } else {
                                    designJson = new JSONObject(designInfo);
                                }
                                designJson.put("sign_id", signatureId);
                                designJson.put("sign_date", AppUtils.formatIsoDateGmt(time));
                                designJson.put("add_sign", true);
                                designInfo = designJson.toString();
                                database.updateInvoiceDesign(dataId, designJson.toString(), time);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // Queued before the reload below, so on the single thread the design
                            // sync and upload finish before the estimate is read again. The sync
                            // time comes from AppUtils.getNetworkTime rather than the device
                            // clock.
                            executor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    long syncTime = AppUtils.getNetworkTime();

                                    CloudSync.updateDesignInfo(dataId, designInfo, syncTime);
                                    database.markInvoiceSynced(dataId, syncTime);

                                    // Only a URI whose path names an existing local file is
                                    // uploaded. The S3 key keeps the base name with a .jpg
                                    // extension, so "abc.png" is stored as "abc.jpg".
                                    String path = imageUri.getPath();
                                    File file = new File(path);
                                    if (file.exists()) {
                                        String name = file.getName();
                                        TransferUtility transferUtility = TransferUtility.builder()
                                                .context(EstimateDetailsActivityTab.this)
                                                .awsConfiguration(AWSMobileClient.getInstance().getConfiguration())
                                                .s3Client(CloudSync.getS3Client(EstimateDetailsActivityTab.this))
                                                .build();
                                        TransferNetworkLossHandler.getInstance(EstimateDetailsActivityTab.this);
                                        name = name.substring(0, name.lastIndexOf(".")) + ".jpg";
                                        File upFile = new File(path);
                                        if (upFile.exists()) {
                                            transferUtility.upload("invoicerpro-imagestorage", name, upFile).setTransferListener(new UploadListener());
                                        }
                                    }
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                // A returned signature also reloads the estimate
                if (resultCode == RESULT_OK) {
                    dirty = true;
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            loadEstimate(EstimateDetailsActivityTab.this, dataId);
                            messageHandler.sendEmptyMessage(0);
                        }
                    });
                } else if (resultCode == 883) {
                    setResult(RESULT_OK);
                    finish();
                }
                break;
            // Runs for every result from the email chooser, whatever its code, and marks the
            // estimate sent. The sent flag, the history entry of type 5 and the views change
            // locally first; the cloud update follows on the executor.
            case 200:
                Log.e("send email", ">>>>>>>>>>>>>>>>>>>>>>>>>>");
                sent = 1;
                sentStatusView.setText(getResources().getString(R.string.sent));
                sentStatusView.setBackgroundResource(R.drawable.status_sent_bt);
                dirty = true;

                long timestamp = System.currentTimeMillis();
                database.updateSent(dataId, sent, timestamp);
                String historyId = UUID.randomUUID().toString();
                InvoiceRecord history = new InvoiceRecord();
                history.createAt = timestamp;
                history.type = 5;
                history.id = historyId;
                history.fatherId = dataId;
                history.syncAt = timestamp;
                Log.e("his", ">>>>>>>>1");
                database.insertHistory(history, MyApplication.userId, 0);
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // If any cloud step throws, the ones after it are skipped, so
                        // markHistorySynced never runs for this entry.
                        long syncTimestamp = AppUtils.getNetworkTime();
                        try {
                            CloudSync.updateSentStatus(dataId, sent, syncTimestamp);
                            database.markInvoiceSynced(dataId, syncTimestamp);

                            String changes = SyncHelper.historyToJson(history);
                            InvoiceTable table = new InvoiceTable();
                            table.setUserID(MyApplication.userId);
                            // The history entry is saved as a table row of data type "4", keyed by
                            // the history id, with the JSON from SyncHelper.historyToJson.
                            table.setDataType("4");
                            table.setDataID(historyId);
                            table.setSyncAt(AppUtils.formatIsoDateGmt(syncTimestamp));
                            table.setContentInfo(changes);
                            CloudSync.saveTable(table);

                            database.markHistorySynced(historyId, syncTimestamp);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                break;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.convert_bt:
                // Without a converted invoice, conversion starts with estimateID and date_type 0
                // under 0x376; otherwise the existing invoice opens under 0x374. Both results
                // reload this screen.
                if (TextUtils.isEmpty(convertedInvoiceId)) {
                    Intent intent = new Intent(this, AddInvoiceActivityTab.class);
                    intent.putExtra("estimateID", dataId);
                    intent.putExtra("date_type", 0);
                    startActivityForResult(intent, 0x376);
                } else {
                    Intent intent = new Intent(this, InvoiceDetailActivityTab.class);
                    intent.putExtra("data_id", convertedInvoiceId);
                    startActivityForResult(intent, 0x374);
                }
                break;
            case R.id.share_bt:
                if (pdfPath == null) break;
                File targetFile = new File(pdfPath);
                Uri uri = null;
                if (targetFile.exists()) {
                    if (Build.VERSION.SDK_INT >= 24) {
                        if (targetFile.isDirectory()) {
                            File[] listFile = targetFile.listFiles();
                            for (File file : listFile) {
                                uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
                            }
                        } else {
                            uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", targetFile);
                        }
                    } else {
                        if (targetFile.isDirectory()) {
                            File[] listFile = targetFile.listFiles();
                            for (File file : listFile) {
                                uri = Uri.fromFile(file);
                            }
                        } else if (targetFile.isFile()) {
                            uri = Uri.fromFile(targetFile);
                        }
                    }
                }
                if (uri != null) {
                    if (Build.VERSION.SDK_INT >= 24) {
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("application/pdf");
                        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                        // The read grant lets the chosen app open the content URI.
                        shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivityForResult(Intent.createChooser(shareIntent, getResources().getString(R.string.share)), 700);
                    } else {
                        Intent shareIntent = new Intent();
                        shareIntent.setAction(Intent.ACTION_SEND);
                        shareIntent.setType("application/pdf");
                        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                        startActivityForResult(Intent.createChooser(shareIntent, getResources().getString(R.string.share)), 700);
                    }
                }
                // A history entry is written only when a URI was found and the chooser was
                // started.
                if (uri == null) {
                    break;
                }
                // The share history entry is written locally first. ShareHistoryTask then syncs it on the
                // executor.
                long timestamp = System.currentTimeMillis();
                String historyId = UUID.randomUUID().toString();
                InvoiceRecord history = new InvoiceRecord();
                history.createAt = timestamp;
                history.type = 7;
                history.id = historyId;
                history.fatherId = dataId;
                history.syncAt = timestamp;
                Log.e("his", ">>>>>>>>3");
                database.insertHistory(history, MyApplication.userId, 0);
                executor.execute(new ShareHistoryTask(this, history, historyId));
                break;
            case R.id.more_bt:
                LayoutInflater inflater = LayoutInflater.from(this);
                View menuView = inflater.inflate(R.layout.invoice_bottom_menu, null);
                // A new bottom sheet dialog is built each time, and the menu view fields are found
                // again in it, so they always point at the current dialog.
                moreDialog = new Dialog(this, R.style.MyDialog);
                moreDialog.setContentView(menuView);
                moreDialog.create();
                moreDialog.show();

                TextView customLabelItem = (TextView) menuView.findViewById(R.id.item_add_payment);
                // The add-payment row is hidden on this screen.
                customLabelItem.setVisibility(View.GONE);
                markStatusView = (TextView) menuView.findViewById(R.id.item_mark_status);
                signatureView = (ImageView) menuView.findViewById(R.id.sign_iv);
                signatureTitleView = (TextView) menuView.findViewById(R.id.sign_title_tv);

                // The signature row offers deletion only when a scaled bitmap exists and the
                // design is signed; otherwise it offers adding one.
                if (signatureBitmap != null && signed) {
                    signatureView.setImageBitmap(signatureBitmap);
                    signatureTitleView.setText(R.string.delete_signature);
                } else {
                    signatureTitleView.setText(R.string.add_signature);
                }

                if (sent == 0) {
                    markStatusView.setText(getResources().getString(R.string.mark_as_sent));
                } else {
                    markStatusView.setText(getResources().getString(R.string.mark_as_unsent));
                }

                // Pins the dialog to the bottom, full width, with no window padding around the
                // menu.
                Window window = moreDialog.getWindow();
                View decorView = window.getDecorView();
                decorView.setPadding(0, 0, 0, 0);
                WindowManager.LayoutParams lp = window.getAttributes();
                lp.gravity = Gravity.BOTTOM;
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                window.setAttributes(lp);
                break;
            // Flips sent between 0 and 1 and updates both the status label and the menu row. The
            // history type is 8 when the estimate becomes sent and 9 when it becomes unsent.
            // MarkStatusTask does the cloud side on the executor.
            case R.id.item_mark_status:
                if (sent == 0) {
                    sent = 1;
                } else {
                    sent = 0;
                }

                if (sent == 0) {
                    sentStatusView.setText(getResources().getString(R.string.unsent));
                    sentStatusView.setBackgroundResource(R.drawable.status_unsent_bt);
                    markStatusView.setText(getResources().getString(R.string.mark_as_sent));
                } else {
                    sentStatusView.setText(getResources().getString(R.string.sent));
                    sentStatusView.setBackgroundResource(R.drawable.status_sent_bt);
                    markStatusView.setText(getResources().getString(R.string.mark_as_unsent));
                }
                dirty = true;

                timestamp = System.currentTimeMillis();
                database.updateSent(dataId, sent, timestamp);
                historyId = UUID.randomUUID().toString();
                history = new InvoiceRecord();
                history.createAt = timestamp;
                if (sent == 1) {
                    history.type = 8;
                } else {
                    history.type = 9;
                }

                history.id = historyId;
                history.fatherId = dataId;
                history.syncAt = timestamp;
                Log.e("his", ">>>>>>>>2");
                database.insertHistory(history, MyApplication.userId, 0);
                executor.execute(new MarkStatusTask(this, history, historyId));

                if (moreDialog != null) {
                    moreDialog.dismiss();
                }
                break;
            case R.id.item_signature:
                // Removing clears the bitmap and signatureId and nulls estimateInfo.signId. The
                // design is saved locally and the PDF redrawn before any network work.
                if (signatureBitmap != null && signed) {
                    final String oldSignId = signatureId;
                    signatureView.setImageDrawable(null);
                    signatureBitmap = null;
                    signatureId = null;
                    estimateInfo.signId = null;

                    timestamp = System.currentTimeMillis();
                    String designInfo = SyncHelper.designToJson(estimateInfo);
                    database.updateInvoiceDesign(dataId, designInfo, timestamp);

                    renderPdf();

                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            long syncTime = AppUtils.getNetworkTime();
                            try {
                                // After the design syncs, the remote "<id>.jpg" and the local PNG
                                // are deleted only when the default design exists and names a
                                // different sign_id. A signature that is still the default is
                                // kept.
                                CloudSync.updateDesignInfo(dataId, designInfo, syncTime);
                                database.markInvoiceSynced(dataId, syncTime);

                                String signature = database.getDefaultDesign(MyApplication.userId);
                                if (!TextUtils.isEmpty(signature)) {
                                    JSONObject jsonObject = new JSONObject(signature);
                                    String newSignId = jsonObject.optString("sign_id");
                                    if (oldSignId != null && !oldSignId.equals(newSignId)) {
                                        TransferUtility transferUtility = TransferUtility.builder()
                                                .context(EstimateDetailsActivityTab.this)
                                                .awsConfiguration(AWSMobileClient.getInstance().getConfiguration())
                                                .s3Client(CloudSync.getS3Client(EstimateDetailsActivityTab.this))
                                                .build();
                                        TransferNetworkLossHandler.getInstance(EstimateDetailsActivityTab.this);
                                        try {
                                            CloudSync.getS3Client(EstimateDetailsActivityTab.this).deleteObject("invoicerpro-imagestorage", oldSignId + ".jpg");
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                        String path = appDirectory + "/Image/signature/" + oldSignId + ".png";
                                        File file = new File(path);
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
                    // With no signature, the signature screen opens under 0x36C; its result goes
                    // through the signature branch of onActivityResult.
                    Intent intent = new Intent(this, SignatureActivityTab.class);
                    startActivityForResult(intent, 0x36C);
                }

                if (moreDialog != null) {
                    moreDialog.dismiss();
                }
                break;
            case R.id.item_delete:
                AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                dialog.setMessage(R.string.delete_estimate_msg);
                dialog.setNegativeButton(R.string.cancel, null);
                // Cancel just closes the dialog; the delete button is handled by
                // EstimateSaveClickListener.
                dialog.setPositiveButton(R.string.delete, new EstimateSaveClickListener(this));
                AlertDialog alert = dialog.create();
                alert.show();

                break;
            case R.id.preview_iv:
                // Passes the current pdfPath, which is null if nothing has rendered yet.
                Intent intent = new Intent(this, InvoiceDetailPreviewActivityTab.class);
                intent.putExtra("pdfPath", pdfPath);
                startActivity(intent);
                break;
            case R.id.item_print:
                // Prints on A4 through InvoicePrintAdapter, with the path and page count from the
                // last render.
                PrintAttributes.Builder builder = new PrintAttributes.Builder();
                builder.setMediaSize(PrintAttributes.MediaSize.ISO_A4);
                PrintAttributes attributes = builder.build();
                PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
                printManager.print("Invoice print",
                        new InvoicePrintAdapter(pdfPath, pageCount),
                        attributes);

                if (moreDialog != null) {
                    moreDialog.dismiss();
                }
                break;
            case R.id.email_bt:
                if (pdfPath == null) break;
                File outputFile1 = new File(pdfPath);
                Uri outputUri1 = null;
                if (outputFile1.exists()) {
                    if (Build.VERSION.SDK_INT >= 24) {
                        if (outputFile1.isDirectory()) {
                            File[] listFile = outputFile1.listFiles();
                            for (File file : listFile) {
                                outputUri1 = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
                            }
                        } else {
                            outputUri1 = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", outputFile1);
                        }

                    } else {
                        if (outputFile1.isDirectory()) {
                            File[] listFile = outputFile1.listFiles();
                            for (File file : listFile) {
                                outputUri1 = Uri.fromFile(file);
                            }
                        } else if (outputFile1.isFile()) {
                            outputUri1 = Uri.fromFile(outputFile1);
                        }
                    }
                }

                // Returns from onClick without a chooser when no PDF URI could be made.
                if (outputUri1 == null) {
                    return;
                }
                // All activities that accept an ACTION_SEND of a PDF are found, and for each one a
                // targeted intent is built that carries the subject "Invoice" and the PDF.
                final Intent emailIntent = app.invoice.AppUtils.createTypedIntent(Intent.ACTION_SEND, "application/pdf");
                final List<Intent> intentList = new ArrayList<>();
                PackageManager packageManager = getPackageManager();
                final List<ResolveInfo> resInfo = packageManager.queryIntentActivities(emailIntent, 0);
                // If no app accepts the send at all, nothing is shown; the no-mail toast appears
                // only when apps exist but none match.
                if (!resInfo.isEmpty()) {
                    for (final ResolveInfo info : resInfo) {
                        Intent sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setType("application/pdf");
                        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Invoice");
                        if (Build.VERSION.SDK_INT >= 24) {
                            sendIntent.putExtra(Intent.EXTRA_STREAM, outputUri1);
                            sendIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        } else {
                            sendIntent.putExtra(Intent.EXTRA_STREAM, outputUri1);
                        }
                        // Keeps only apps whose package or class name looks mail-related. The
                        // lowercased package must contain "mail", "inbox" or "com.fsck.k9", or the
                        // lowercased class name "mail" or "blue".
                        if (info.activityInfo.packageName.toLowerCase().contains("mail")
                                || info.activityInfo.name.toLowerCase().contains("mail")
                                || info.activityInfo.packageName.toLowerCase().contains("inbox")
                                || info.activityInfo.packageName.toLowerCase().contains("com.fsck.k9")
                                || info.activityInfo.name.toLowerCase().contains("blue")
                        ) {
                            sendIntent.setPackage(info.activityInfo.packageName);
                            intentList.add(sendIntent);
                        }
                    }

                    if (intentList.size() > 0) {
                        // The first match becomes the chooser's main target and the rest are added
                        // as initial intents. Request code 200 makes onActivityResult mark the
                        // estimate sent when the chooser returns.
                        Intent chooser = Intent.createChooser(intentList.remove(0), getString(R.string.email));
                        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new Parcelable[]{}));
                        try {
                            startActivityForResult(chooser, 200);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(this, getResources().getString(R.string.no_mail_app), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(this, getResources().getString(R.string.no_mail_app), Toast.LENGTH_SHORT).show();
                    }
                }

                break;
            case R.id.history:
                // Reuses the intent variable declared in the preview case, since every case shares
                // the switch's scope; the history screen gets this estimate's id and data_type 1.
                intent = new Intent(this, InvoiceHistoryActivityTab.class);
                intent.putExtra("data_id", dataId);
                intent.putExtra("data_type", 1);
                startActivity(intent);
                break;
            default:
                break;
        }
    }
}
