/*
 * Shows one saved estimate as a paged PDF preview together with its number, client, date, total,
 * sent flag and approval state, and lets the user edit, share, email, print, sign, convert, delete
 * or browse its history. Loading runs on a single-thread executor: loadEstimate reads the estimate
 * row, linked invoice, numbering prefixes, design, client and items from the local dao into the
 * fragment's public fields and works out line amounts, the whole-estimate discount and tax.
 * Message 0 on UiHandler then copies those fields into the views and calls renderPdf on the
 * handler's thread. Each user change is written to the local database first, logged as an
 * InvoiceRecord history row, and the cloud side is then queued on the same executor. Results from
 * the editor, converter, signature screen and mail chooser come back through onActivityResult by
 * request code, and most of them queue another load-and-redraw cycle.
 */
package estimate;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.amazonaws.mobile.client.AWSMobileClient;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferNetworkLossHandler;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.aws.DynamoDB.table.InvoiceTable;
import com.elnovel.invoice.ui.settings.SignatureActivity;
import com.elnovel.invoice.ui_tab.invoice.AddInvoiceActivityTab;
import com.elnovel.invoice.ui_tab.invoice.InvoiceHistoryActivityTab;
import com.elnovel.invoice.view.MyRecyclerView;
import com.elnovel.invoicepro.a.R;
import com.itextpdf.text.pdf.PdfReader;

import app.adapter.InvoicePrintAdapter;
import app.adapter.PdfPageAdapter;
import app.callback.RefreshListener;
import cloud.CloudSync;
import download.ImageDownloader;
import transfer.UploadListener;
import app.invoice.SyncHelper;
import app.invoice.actions.InvoiceDetailFragment;
import app.invoice.draw.CommonUtils;
import app.invoice.pdf.InvoicePdfBuilder;
import app.list.NoClickFragment;
import model.ClientInfo;
import model.CompanyInfo;
import model.CustomLabels;
import model.InvoiceOptions;
import model.InvoiceRecord;
import model.PaymentInfo;
import app.util.AppUtils;

import java.io.File;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;
import android.app.Activity;

/**
 * Fields are public and touched from two threads: loadEstimate writes them on the executor, while
 * UiHandler, renderPdf and the click handlers read them on the handler's thread after message 0
 * has been posted, so new loaded state must be set before that message is sent.
 */
public final class EstimateDetailFragment extends NoClickFragment implements View.OnClickListener {
    /**
     * Taken from the "data_id" argument in onAttach; when it is empty, onCreateView queues no
     * load, so the views keep their layout text and no PDF is built.
     */
    public String estimateId;

    /**
     * Read from "total_amount" as stored on the row; it is shown in the header and written
     * formatted into invoiceFields as "total", and it is not recomputed from the items.
     */
    public double totalAmount;
    public int estimateNumber;
    /**
     * 1 when the estimate counts as sent and 0 otherwise; the mark-status item toggles it and a
     * return from the mail chooser sets it to 1.
     */
    public int hasSent;
    /**
     * Read from "in_estimate_state"; the values 0, 1 and 2 match the spinner positions for
     * pending, approve and decline built in onCreateView, so message 0 can pass it straight to
     * setSelection.
     */
    public int estimateState;
    public long estimateDate;
    public String clientName;

    /**
     * Holds the preview pages of the file at pdfPath; renderPdf and onConfigurationChanged reload
     * it with the current spanCount.
     */
    public PdfPageAdapter adapter;
    public androidx.fragment.app.FragmentActivity activity;
    public Context context;

    /**
     * Built in onCreate from the context set in onAttach; every local read and write in this class
     * goes through it.
     */
    public app.invoice.InvoiceDao database;
    /**
     * The hosting activity, cast in onAttach, so the host must implement RefreshListener;
     * refreshMainFragments is called after local changes.
     */
    public RefreshListener callbacks;

    public TextView titleView;
    public TextView clientView;
    public TextView editButton, emailButton, shareButton, moreButton;
    public Button convertButton;
    public RelativeLayout menuLayout;
    public TextView dateView;
    public TextView totalView;
    public TextView statusView;
    public Spinner statusSpinner;
    public TextView markStatusText;
    public ImageView signatureView;
    public TextView signTitleView;
    public TextView printButton;
    public RelativeLayout signatureContainer;
    public TextView deleteButton;
    public TextView historyButton;

    /**
     * Header values handed to the PDF builder; loadEstimate replaces the whole map on each load
     * and fills the prefixes, number, date, attachments, comment, tax_inclusive, total, subtotal,
     * discount_amount and tax keys.
     */
    public HashMap invoiceFields;

    public CompanyInfo companyInfo;
    public PaymentInfo paymentInfo;
    public ClientInfo client;
    /**
     * Design options parsed from the row's design JSON; style selects the PDF template in
     * renderPdf, and signId, addSign and logoId drive the signature and logo handling.
     */
    public InvoiceOptions estimate;
    public CustomLabels customLabels;
    /**
     * Raw design JSON kept alongside the parsed options so the signature flow can add its keys to
     * it without losing keys it does not know about.
     */
    public String designInfo;
    /**
     * One map of display strings per line item: name, description, amount, discount, unit_price,
     * itemCode, qty and tax from the item loop, plus tax_amount from the tax loop.
     */
    public ArrayList<Map<String, String>> items;
    public InvoiceRecord historyRecord;

    public String esPrefix;
    /**
     * Null until renderPdf produces a file; share, email and print all read it, and onDestroy
     * deletes the file it names.
     */
    public String pdfPath = null;
    /**
     * Page count read with PdfReader in renderPdf and handed to the print adapter; it stays at the
     * last successful reading.
     */
    public int pageCount = 0;
    /**
     * Holds AppUtils.getScreenWidth rather than a column count, and is what adapter.loadPage
     * receives; it is recomputed on configuration changes.
     */
    public int spanCount;
    /**
     * Signature image scaled to a height of 48 dp, set by message 0 from the file on disk or by
     * the signature screen's result; null when there is none.
     */
    public Bitmap signatureBitmap = null;

    /**
     * Base directory under which the Image/signature, Image/photos and Image/crop folders are
     * looked up.
     */
    public String appFilesDir;
    /**
     * From the design's signId, or from the default design's "sign_id" when the design gives null;
     * it names the signature .png on disk and the remote .jpg.
     */
    public String signId;
    public int itemDiscountCurrencyStyle;
    public int itemDiscountStyle;
    public double itemDiscountValue;
    public int taxInclusive;
    /**
     * From "data_client_id"; used right after the estimate row to fetch the client.
     */
    public String clientId;

    public String inPrefix;
    public ExecutorService executor;
    /**
     * Non-null when the linked-invoice query returns a row; it decides both the convert button's
     * label and whether tapping it creates or opens an invoice.
     */
    public String linkedInvoiceId = null;
    public int linkedInvoiceNumber;
    /**
     * Mirrors estimate.addSign; together with a non-null signatureBitmap it makes the signature
     * menu item delete instead of add.
     */
    public boolean signatureAdded = false;
    /**
     * Created in a field initializer, so it binds to the looper of the thread that constructs the
     * fragment; executor tasks post to it to get back onto that thread before touching views.
     */
    public UiHandler uiHandler = new UiHandler();
    /**
     * Set by every local change; once true, each later message 0 redraw also calls
     * refreshMainFragments.
     */
    public boolean dataChanged = false;

    /**
     * Message 0 fills the header views, loads the signature bitmap and renders the PDF; message 1
     * shows the converted-to-invoice toast. Both read fields that loadEstimate has just written,
     * so they are only sent after a load finishes on the executor.
     */
    public final class UiHandler extends Handler {
        UiHandler() {
            super(Looper.myLooper());
        }

        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0: {
                    StringBuilder sb = new StringBuilder();
                    // The title follows the same shape as renderPdf's estimateNum: the estimate
                    // string, " #", the estimate prefix when it is not empty, then the number, so
                    // prefix "ES-" with number 12 ends in "#ES-12".
                    String estStr = CommonUtils.appendResourceString(context, R.string.estimate, sb, " #");
                    if (!TextUtils.isEmpty(esPrefix)) {
                        estStr = app.outline.StringAndPrefsUtils.builderOf(estStr).append(esPrefix).toString();
                    }
                    String title = app.outline.StringAndPrefsUtils.builderOf(estStr).append(estimateNumber).toString();
                    titleView.setText(title);
                    clientView.setText(clientName);
                    dateView.setText(AppUtils.formatMediumDateAlt(estimateDate));
                    app.invoice.AppUtils.appendFormattedDoubleToView(totalAmount,
                            new StringBuilder().append(MyApplication.currencySymbol), totalView);
                    // setSelection can fire the spinner listener, but because the position already
                    // equals estimateState the listener writes nothing.
                    statusSpinner.setSelection(estimateState);

                    if (hasSent == 0) {
                        CommonUtils.setTextFromResource(context, R.string.unsent, statusView);
                        statusView.setBackgroundResource(R.drawable.status_unsent_bt);
                    } else {
                        CommonUtils.setTextFromResource(context, R.string.sent, statusView);
                        statusView.setBackgroundResource(R.drawable.status_sent_bt);
                    }


                    CharSequence text;

                    app.invoice.AppUtils.logAppend(new StringBuilder(), linkedInvoiceId, " ", "link inoice id");
                    // With no linked invoice the button offers conversion with the convert icon;
                    // otherwise it shows the converted text followed by "#", the invoice prefix if
                    // any and the invoice number, for example "#INV7" for prefix "INV" and number
                    // 7.
                    if (TextUtils.isEmpty(linkedInvoiceId)) {
                        text = context.getResources().getString(R.string.convert_to_invoice);
                        convertButton.setText(text);
                        Drawable drawable = context.getResources().getDrawable(R.mipmap.icon_convert_to_invoice);
                        // setCompoundDrawables draws with the drawable's own bounds, so the bounds
                        // are set to its intrinsic size first or the icon would not appear.
                        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                        convertButton.setCompoundDrawables(drawable, null, null, null);
                    } else {
                        String inStr;
                        if (!TextUtils.isEmpty(inPrefix)) {
                            inStr = app.outline.StringAndPrefsUtils.builderOf("#").append(inPrefix).append(linkedInvoiceNumber)
                                    .toString();
                        } else {
                            inStr = app.outline.StringAndPrefsUtils.builderOf("#").append(linkedInvoiceNumber).toString();
                        }

                        text = context.getResources().getString(R.string.converted_to_invoice) + " " + inStr;
                        convertButton.setText(text);
                        Drawable drawable = context.getResources().getDrawable(R.mipmap.icon_done);
                        // The done icon is tinted with the text_green colour in MULTIPLY mode
                        // before its bounds are set.
                        drawable.setColorFilter(context.getResources().getColor(R.color.text_green), PorterDuff.Mode.MULTIPLY);
                        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                        convertButton.setCompoundDrawables(drawable, null, null, null);
                    }

                    // The signature is read only from appFilesDir + "/Image/signature/" + signId +
                    // ".png"; if loadEstimate's download has not yet written that file,
                    // signatureBitmap keeps its previous value.
                    if (signId != null) {
                        String fullSignPath = app.outline.TextAndExportUtils.appendBoth(
                                new StringBuilder().append(appFilesDir).append("/Image/signature/"), signId, ".png");
                        if (CommonUtils.fileExists(fullSignPath)) {
                            Bitmap tmp = BitmapFactory.decodeFile(fullSignPath);
                            if (tmp != null) {
                                int height = AppUtils.dpToPx(context, 48f);
                                // The scale keeps the aspect ratio: if the 48 dp target comes to
                                // 96 px, a 300 × 150 image gets scale 0.64 and becomes 192 × 96.
                                float scale = height / (float) tmp.getHeight();
                                Matrix matrix = new Matrix();
                                matrix.postScale(scale, scale);
                                signatureBitmap = Bitmap.createBitmap(tmp, 0, 0, tmp.getWidth(), tmp.getHeight(), matrix, true);
                            }

                        }
                    }

                    // Rendering runs here, after every header field is set, because the PDF reads
                    // the same fields that loadEstimate filled.
                    renderPdf();

                    if (dataChanged) {
                        callbacks.refreshMainFragments();
                    }
                }
                break;

                // Sent after message 0 once a conversion result has reloaded the data, so
                // linkedInvoiceNumber and inPrefix already describe the new invoice.
                case 1: {
                    String invoiceStr;
                    if (!TextUtils.isEmpty(inPrefix)) {
                        invoiceStr = app.outline.StringAndPrefsUtils.builderOf("#").append(inPrefix).append(linkedInvoiceNumber)
                                .toString();
                    } else {
                        invoiceStr = app.outline.StringAndPrefsUtils.builderOf("#").append(linkedInvoiceNumber).toString();
                    }


                    Toast.makeText(context, context.getResources().getString(R.string.converted_to_invoice) + " " + invoiceStr,
                            Toast.LENGTH_LONG).show();
                }
                break;

                default:
                    break;
            }
        }
    }

    /**
     * Runs after onAttach, which has already set context and activity, so the dao, storage path
     * and screen width can be read here; the single-thread executor runs loads and cloud pushes
     * one at a time in the order they are queued.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        database = new app.invoice.InvoiceDao(context);
        appFilesDir = AppUtils.getStorageDirPath(context);
        items = new ArrayList<>();
        executor = Executors.newSingleThreadExecutor();
        spanCount = AppUtils.getScreenWidth(activity);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without a parent, and the fragment returns the view for the
        // framework to attach.
        View view = inflater.inflate(R.layout.fragment_edit_estimate, null);

        RelativeLayout appbar = view.findViewById(R.id.appbar);
        appbar.setVisibility(View.VISIBLE);
        titleView = view.findViewById(R.id.title_tv);
        clientView = view.findViewById(R.id.client_tv);
        editButton = view.findViewById(R.id.edit_tv);
        emailButton = view.findViewById(R.id.email_bt);
        shareButton = view.findViewById(R.id.share_bt);
        moreButton = view.findViewById(R.id.more_bt);
        menuLayout = view.findViewById(R.id.bottom_menu);
        TextView payTv = view.findViewById(R.id.item_add_payment);
        // The add-payment item from the layout is hidden on this screen.
        payTv.setVisibility(View.GONE);
        markStatusText = view.findViewById(R.id.item_mark_status);
        signatureView = view.findViewById(R.id.sign_iv);
        signTitleView = view.findViewById(R.id.sign_title_tv);
        printButton = view.findViewById(R.id.item_print);
        signatureContainer = view.findViewById(R.id.item_signature);
        deleteButton = view.findViewById(R.id.item_delete);
        historyButton = view.findViewById(R.id.history);
        dateView = view.findViewById(R.id.date_tv);
        totalView = view.findViewById(R.id.total_tv);
        statusView = view.findViewById(R.id.sent_status);
        statusSpinner = view.findViewById(R.id.status_sp);
        emailButton = view.findViewById(R.id.email_bt);
        shareButton = view.findViewById(R.id.share_bt);
        moreButton = view.findViewById(R.id.more_bt);
        convertButton = view.findViewById(R.id.convert_bt);

        // List order fixes the positions: 0 pending, 1 approve, 2 decline, matching the stored
        // estimateState values and the history types picked in the listener.
        ArrayList<String> spinnerItems = new ArrayList<>();
        spinnerItems.add(context.getResources().getString(R.string.pending));
        spinnerItems.add(context.getResources().getString(R.string.approve));
        spinnerItems.add(context.getResources().getString(R.string.decline));
        ArrayAdapter spinnerAdapter = new ArrayAdapter(context, R.layout.support_simple_spinner_dropdown_item, spinnerItems);
        statusSpinner.setAdapter(spinnerAdapter);
        statusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner reports a selection on first layout and after message 0's
                // setSelection as well; this comparison makes only a real change by the user write
                // anything.
                if (estimateState != position) {
                    estimateState = position;
                    dataChanged = true;

                    String dataId = estimateId;
                    long time = System.currentTimeMillis();
                    // The local row and history record are written before the cloud task is
                    // queued, so StatusChangeTask receives the record that already exists locally.
                    database.updateEstimateState(dataId, position, time);

                    String newId = UUID.randomUUID().toString();
                    InvoiceRecord record = new InvoiceRecord();
                    record.createAt = time;
                    // Approve and decline get history types 15 and 16, back to pending 14.
                    if (position == 2) {
                        record.type = 16;
                    } else if (position == 1) {
                        record.type = 15;
                    } else {
                        record.type = 14;
                    }
                    record.id = newId;
                    record.fatherId = dataId;
                    record.syncAt = time;

                    Log.e("his", ">>>>>>>>5");

                    database.insertHistory(record, MyApplication.userId, 0);

                    // Because the executor is single-threaded, this task runs after any load
                    // already queued and before any queued later.
                    executor.execute(new StatusChangeTask(EstimateDetailFragment.this,
                            dataId, position, record, newId));

                    if (callbacks != null) {
                        callbacks.refreshMainFragments();
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Pages are stacked vertically, and ItemSpacingDecoration adds a 12 dp gap below each
        // page.
        RecyclerView recyclerView = (MyRecyclerView) view.findViewById(R.id.recycleView);
        adapter = new PdfPageAdapter(context);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        ItemSpacingDecoration itemDecoration = new ItemSpacingDecoration(AppUtils.dpToPx(context, 12f));
        recyclerView.addItemDecoration(itemDecoration);

        // The load runs off the handler's thread; the message posted afterwards brings the redraw
        // back onto it.
        if (!TextUtils.isEmpty(estimateId)) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    loadEstimate(EstimateDetailFragment.this, estimateId);
                    uiHandler.sendEmptyMessage(0);
                }
            });
        }

        // Every clickable view here shares onClick, which dispatches on the view id.
        editButton.setOnClickListener(this);
        menuLayout.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        emailButton.setOnClickListener(this);
        moreButton.setOnClickListener(this);
        convertButton.setOnClickListener(this);
        markStatusText.setOnClickListener(this);
        printButton.setOnClickListener(this);
        signatureContainer.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        historyButton.setOnClickListener(this);

        return view;
    }

    /**
     * Builds the PDF for the current fields on the calling thread and loads its pages into the
     * adapter. Missing option objects are replaced with defaults and stored on the fragment first,
     * so the builder always receives non-null options, labels, company and payment info; client
     * and items are passed as they are.
     */
    public final void renderPdf() {
        InvoicePdfBuilder pdfBuilder = new InvoicePdfBuilder(context);

        int templateId = 0;

        if (estimate == null) {
            estimate = new InvoiceOptions();
        }

        // Styles 0 to 6 each select a builder method; any other value leaves pdfPath as it was,
        // either the previous file or null, so the preview does not change.
        templateId = estimate.style;

        if (customLabels == null) {
            customLabels = new CustomLabels(context);
        }

        if (companyInfo == null) {
            companyInfo = new CompanyInfo();
        }

        if (paymentInfo == null) {
            paymentInfo = new PaymentInfo();
        }

        String estimateNum;

        // With prefix "ES-" and number 12 this gives the estimate string followed by " #ES-12";
        // without a prefix it is " #12".
        if (!TextUtils.isEmpty(esPrefix)) {
            estimateNum = context.getResources().getString(R.string.estimate) + " #"
                    + esPrefix + estimateNumber;
        } else {
            estimateNum = context.getResources().getString(R.string.estimate) + " #" + estimateNumber;
        }

        try {
            switch (templateId) {
                case 0:
                    pdfPath = pdfBuilder.createPdf(estimateNum, estimate, customLabels, companyInfo, paymentInfo, client,
                            items, invoiceFields);
                    break;

                case 1:
                    pdfPath = pdfBuilder.writeInvoicePdf(estimateNum, estimate, customLabels, companyInfo,
                            paymentInfo, client, items, invoiceFields);
                    break;

                case 2:
                    pdfPath = pdfBuilder.createPdf2(estimateNum, estimate, customLabels, companyInfo,
                            paymentInfo, client, items, invoiceFields);
                    break;

                case 3:
                    pdfPath = pdfBuilder.createInvoicePdf(estimateNum, estimate, customLabels, companyInfo,
                            paymentInfo, client, items, invoiceFields);
                    break;

                case 4:
                    pdfPath = pdfBuilder.createInvoicePdf2(estimateNum, estimate, customLabels, companyInfo,
                            paymentInfo, client, items, invoiceFields);
                    break;

                case 5:
                    pdfPath = pdfBuilder.createInvoicePdf3(estimateNum, estimate, customLabels, companyInfo,
                            paymentInfo, client, items, invoiceFields);
                    break;

                case 6:
                    pdfPath = pdfBuilder.createInvoicePdf4(estimateNum, estimate, customLabels, companyInfo,
                            paymentInfo, client, items, invoiceFields);
                    break;


                default:
                    break;

            }

            // Only an existing file is opened: PdfReader supplies the page count for printing, and
            // the adapter is reloaded at the current width.
            if (!TextUtils.isEmpty(pdfPath)) {
                File file = new File(pdfPath);

                if (file.exists()) {
                    PdfReader reader = new PdfReader(pdfPath);
                    pageCount = reader.getNumberOfPages();

                    adapter.loadPage(spanCount, pdfPath);
                    adapter.notifyDataSetChanged();
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Static and run on the executor; views are not touched, so the caller posts message 0
     * afterwards. When the estimate row is missing, only the client and item parts run, and the
     * client lookup uses whatever clientId the fragment already held.
     */
    public static void loadEstimate(EstimateDetailFragment fragment, String dataId) {
        ImageDownloader imageDownloader = new ImageDownloader(fragment.context);
        // A fresh map on each load means keys from an earlier load never carry over, and a render
        // still reading the old map is not affected.
        fragment.invoiceFields = new HashMap();
        // This "date_type" entry is always "1" for estimates loaded here.
        fragment.invoiceFields.put("date_type", "1");

        Cursor estCursor = fragment.database.getInvoiceCursor(dataId);
        if (estCursor.getCount() > 0) {
            fragment.estimateNumber = app.invoice.AppUtils.getIntColumn(estCursor, "in_number");
            int dateIndex = estCursor.getColumnIndex("data_date0");
            fragment.estimateDate = estCursor.getLong(dateIndex);
            int amountIndex = estCursor.getColumnIndex("total_amount");
            fragment.totalAmount = estCursor.getDouble(amountIndex);
            int hasSentIndex = estCursor.getColumnIndex("in_hasSent");
            fragment.hasSent = estCursor.getInt(hasSentIndex);
            int estimateStateIndex = estCursor.getColumnIndex("in_estimate_state");
            fragment.estimateState = estCursor.getInt(estimateStateIndex);
            int attachIndex = estCursor.getColumnIndex("in_attachments");
            String attachments = estCursor.getString(attachIndex);

            int noteIndex = estCursor.getColumnIndex("data_description");
            String comment = estCursor.getString(noteIndex);

            int itemDiscountCurrencyStyleIndex = estCursor.getColumnIndex("item_discount_currency_style");
            fragment.itemDiscountCurrencyStyle = estCursor.getInt(itemDiscountCurrencyStyleIndex);
            int itemDiscountStyleIndex = estCursor.getColumnIndex("item_discount_style");
            fragment.itemDiscountStyle = estCursor.getInt(itemDiscountStyleIndex);

            int itemDiscountValueIndex = estCursor.getColumnIndex("item_discount_value");
            fragment.itemDiscountValue = estCursor.getDouble(itemDiscountValueIndex);

            int taxInclusiveIndex = estCursor.getColumnIndex("in_tax_inclusive");
            fragment.taxInclusive = estCursor.getInt(taxInclusiveIndex);


            // The first row of the linked-invoice query gives the invoice id and number; with no
            // row the id is reset to null, so the button offers conversion again.
            Cursor linkCursor = fragment.database.queryInvoiceOfEstimate(dataId);
            Log.e("get link invoice", linkCursor.getCount() + " ");

            if (linkCursor.getCount() > 0) {
                fragment.linkedInvoiceId = app.outline.StringAndPrefsUtils.firstRowString(linkCursor, "data_id");
                int numIndex = linkCursor.getColumnIndex("in_number");
                fragment.linkedInvoiceNumber = linkCursor.getInt(numIndex);
            } else {
                fragment.linkedInvoiceId = null;
            }

            linkCursor.close();
            int clientIndex = estCursor.getColumnIndex("data_client_id");
            fragment.clientId = estCursor.getString(clientIndex);


            int compIndex = estCursor.getColumnIndex("data_company_info");
            String compInfoStr = estCursor.getString(compIndex);

            int paymentIndex = estCursor.getColumnIndex("data_payment_info");
            String paymentStr = estCursor.getString(paymentIndex);

            int customLabelIndex = estCursor.getColumnIndex("data_custom_labels");
            String customLabelStr = estCursor.getString(customLabelIndex);

            int designIndex = estCursor.getColumnIndex("data_design_info");
            String designInfo = estCursor.getString(designIndex);

            fragment.designInfo = designInfo;
            // The design, labels, company and payment JSON strings are parsed by SyncHelper; a
            // null design result skips the signature and logo block below.
            fragment.estimate = SyncHelper.designFromJson(designInfo);
            fragment.customLabels = SyncHelper.invoiceLabelsFromJson(fragment.context, customLabelStr);
            fragment.companyInfo = SyncHelper.companyFromJson(compInfoStr);
            fragment.paymentInfo = SyncHelper.billingFromJson(paymentStr);

            // optString returns "" for a missing key; when the numbering JSON is empty or fails to
            // parse, both prefixes keep the values from the previous load, or null on the first.
            String numberingJson = fragment.database.getNumberingInfo(MyApplication.userId);

            if (!TextUtils.isEmpty(numberingJson)) {
                try {
                    JSONObject jsonObject = new JSONObject(numberingJson);
                    fragment.inPrefix = jsonObject.optString("in_prefix");
                    fragment.esPrefix = jsonObject.optString("es_prefix");
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            fragment.invoiceFields.put("in_prefix", fragment.inPrefix);
            fragment.invoiceFields.put("es_prefix", fragment.esPrefix);
            // The estimate number and tax_inclusive flag are written as text under "invoiceNum"
            // and "tax_inclusive" for the PDF builder.
            app.outline.TextAndExportUtils.putIntText(new StringBuilder(), fragment.estimateNumber, "",
                    fragment.invoiceFields, "invoiceNum");
            fragment.invoiceFields.put("invoiceDate", AppUtils.formatMediumDateAlt(fragment.estimateDate));
            fragment.invoiceFields.put("in_attachments", attachments);
            fragment.invoiceFields.put("comment", comment);
            app.outline.TextAndExportUtils.putIntText(new StringBuilder(), fragment.taxInclusive, "",
                    fragment.invoiceFields, "tax_inclusive");
            fragment.invoiceFields.put("total", AppUtils.formatDecimal(fragment.totalAmount));


            if (fragment.estimate != null) {
                fragment.signId = fragment.estimate.signId;

                if (!TextUtils.isEmpty(fragment.signId)) {
                    String imageDir = app.outline.TextAndExportUtils.appendBoth(new StringBuilder(), fragment.appFilesDir,
                            "/Image/signature");
                    File file = new File(imageDir,
                            app.outline.TextAndExportUtils.appendBoth(new StringBuilder(), fragment.signId, ".png"));

                    // A download is started only when the local .png is missing; it is given the
                    // signId-based .jpg and .png names and a SignatureDownloadListener bound to
                    // the target file, and runs alongside this load.
                    if (!file.exists()) {
                        imageDownloader.download(imageDir,
                                app.outline.TextAndExportUtils.appendBoth(new StringBuilder(), fragment.signId, ".jpg"),
                                app.outline.TextAndExportUtils.appendBoth(new StringBuilder(), fragment.signId, ".png"),
                                new SignatureDownloadListener(fragment, file));
                    }
                }

                // signatureAdded is refreshed only when a design was parsed; otherwise it keeps
                // its earlier value.
                fragment.signatureAdded = fragment.estimate.addSign;


                // The logo is looked for as logoId + ".jpg" under Image/photos and downloaded with
                // PhotoDownloadListener when absent.
                String photoId = fragment.estimate.logoId;
                if (!TextUtils.isEmpty(photoId)) {
                    String photoDir = app.outline.TextAndExportUtils.appendBoth(new StringBuilder(), fragment.appFilesDir,
                            "/Image/photos");
                    File photoFile = new File(photoDir, CommonUtils.concat(photoId, ".jpg"));
                    if (!photoFile.exists()) {
                        imageDownloader.download(photoDir,
                                CommonUtils.concat(photoId, ".jpg"), CommonUtils.concat(photoId, ".png"),
                                new PhotoDownloadListener(fragment));
                    }
                }

            }

            // When the design gives no signId, the account's default design supplies "sign_id";
            // optString yields "" for a missing key, and a JSON error leaves signId null.
            if (fragment.signId == null) {
                String signStr = fragment.database.getDefaultDesign(MyApplication.userId);
                if (!TextUtils.isEmpty(signStr)) {
                    try {
                        JSONObject signObj = new JSONObject(signStr);
                        fragment.signId = signObj.optString("sign_id");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Attachment ids are separated by newlines; for each id whose full crop image is
            // missing, both the full image and its "_s" thumbnail are requested without a
            // listener, so "a\nb" with neither present asks for a.jpg, a_s.jpg, b.jpg and b_s.jpg.
            if (!TextUtils.isEmpty(attachments)) {
                String ids[] = attachments.split("\\n");
                for (int i = 0; i < ids.length; i++) {
                    String imageId = ids[i];
                    String fullImage = app.outline.TextAndExportUtils.appendBoth(new StringBuilder(), imageId, ".jpg");
                    String smallImage = app.outline.TextAndExportUtils.appendBoth(new StringBuilder(), imageId, "_s.jpg");

                    String imageDir = app.outline.TextAndExportUtils.appendBoth(new StringBuilder(), fragment.appFilesDir,
                            "/Image/crop");
                    File cropFile = new File(imageDir, fullImage);

                    if (!cropFile.exists()) {
                        imageDownloader.download(imageDir, fullImage, fullImage, null);
                        imageDownloader.download(imageDir, smallImage, smallImage, null);
                    }
                }

            }

        }

        estCursor.close();

        // If no client is found, clientName keeps its value from the previous load.
        fragment.client = fragment.database.getClient(fragment.clientId);

        if (fragment.client != null) {
            fragment.clientName = fragment.client.name;
        }

        // Each item row becomes one display map; subTotal sums the line amounts after each has
        // been rounded to two places.
        ArrayList<Map<String, String>> rows = new ArrayList<>();
        Cursor cursor = fragment.database.getItemsOfEstimate(dataId);
        double subTotal = 0;

        while (cursor.moveToNext()) {
            int nameIndex = cursor.getColumnIndex("item_name");
            String name = cursor.getString(nameIndex);

            int codeIndex = cursor.getColumnIndex("item_code");
            String itemCode = cursor.getString(codeIndex);

            int priceIndex = cursor.getColumnIndex("item_unit_price");
            double price = cursor.getDouble(priceIndex);
            int qtyIndex = cursor.getColumnIndex("item_quantity");
            double qty = cursor.getDouble(qtyIndex);


            int currencyStyleIndex = cursor.getColumnIndex("item_discount_currency_style");
            int currencyStyle = cursor.getInt(currencyStyleIndex);

            int itemDiscountStyleIndex = cursor.getColumnIndex("item_discount_style");
            int itemDiscountStyle = cursor.getInt(itemDiscountStyleIndex);

            int itemDiscountValueIndex = cursor.getColumnIndex("item_discount_value");
            double itemDiscountValue = cursor.getDouble(itemDiscountValueIndex);

            int descIndex = cursor.getColumnIndex("data_description");
            String description = cursor.getString(descIndex);

            int taxIdIndex = cursor.getColumnIndex("item_tax_id");
            cursor.getString(taxIdIndex);

            int taxRateIndex = cursor.getColumnIndex("item_tax_rate");
            double taxRate = cursor.getDouble(taxRateIndex);

            int startDateColumn = cursor.getColumnIndex("data_date0");
            long startDate = cursor.getLong(startDateColumn);

            int endDateColumn = cursor.getColumnIndex("data_date1");
            long endDate = cursor.getLong(endDateColumn);
            int itemTypeIndex = cursor.getColumnIndex("data_type");
            int itemType = cursor.getInt(itemTypeIndex);

            int isAllDayIndex = cursor.getColumnIndex("item_time_isAllDay");
            int isAllDay = cursor.getInt(isAllDayIndex);

            // service items show their time range instead of a name
            if (itemType == 2) {
                name = AppUtils.formatDateRange(startDate, endDate, isAllDay);
            }

            // item_discount_style 0 makes the line discount negative and any other value positive.
            // With item_discount_currency_style 0 the value is combined with price × quantity and
            // 100 through the CommonUtils helpers at scale 5, then rounded to two places; other
            // values use the discount value itself as the amount.
            BigDecimal discount;
            if (itemDiscountStyle == 0) {
                if (currencyStyle == 0) {
                    BigDecimal amount = CommonUtils.multiplyBy(itemDiscountValue,
                            CommonUtils.multiplyBy(price, new BigDecimal(-qty)));

                    discount = CommonUtils.divideWithScale(100, amount, 5, BigDecimal.ROUND_HALF_UP)
                            .setScale(2, BigDecimal.ROUND_HALF_UP);
                } else {
                    discount = new BigDecimal(-itemDiscountValue);
                }
            } else {
                if (currencyStyle == 0) {
                    BigDecimal amount = CommonUtils.multiplyBy(itemDiscountValue,
                            CommonUtils.multiplyBy(price, new BigDecimal(qty)));

                    discount = CommonUtils.divideWithScale(100, amount, 5, BigDecimal.ROUND_HALF_UP)
                            .setScale(2, BigDecimal.ROUND_HALF_UP);
                } else {
                    discount = new BigDecimal(itemDiscountValue);
                }
            }

            // The discount is already signed, so one addition covers both directions: quantity 3
            // at price 20 with a discount of -6.00 gives 54.00, and with +6.00 it gives 66.00.
            double subtotal = new BigDecimal(qty)
                    .multiply(new BigDecimal(price))
                    .add(discount).setScale(2,
                            BigDecimal.ROUND_HALF_UP).doubleValue();

            double itemDiscount = discount.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();

            Map<String, String> map = app.outline.StringAndPrefsUtils.mapOf("name", name, "description", description);
            map.put("amount", AppUtils.formatDecimal(subtotal));
            map.put("discount", AppUtils.formatDecimal(itemDiscount));
            map.put("unit_price", AppUtils.formatDecimal(price));
            map.put("itemCode", itemCode);
            // The quantity is kept in raw double form, so a quantity of 3 is stored as "3.0".
            map.put("qty", "" + qty);
            // Zero or negative rates are stored as "0", which the tax loop parses back as a zero
            // rate.
            if (taxRate > 0f) {
                map.put("tax", "" + taxRate);
            } else {
                map.put("tax", "0");
            }


            rows.add(map);
            subTotal = subTotal + subtotal;
        }

        cursor.close();
        // The sum of rounded line amounts is rounded again to two places, which trims any floating
        // error left from the double additions.
        subTotal = new BigDecimal(subTotal)
                .setScale(2, BigDecimal.ROUND_HALF_UP)
                .doubleValue();


        // The whole-estimate discount follows the same sign and style rules using the
        // estimate-level fields, and is also expressed as a signed percent of subTotal in
        // itemDiscountPercent so the tax loop can spread it across the lines.
        BigDecimal itemDiscount;
        double itemDiscountPercent;
        if (fragment.itemDiscountStyle == 0) {
            if (fragment.itemDiscountCurrencyStyle == 0) {
                BigDecimal discountAmount = new BigDecimal(-subTotal)
                        .multiply(new BigDecimal(fragment.itemDiscountValue));

                itemDiscount = CommonUtils.divideWithScale(100, discountAmount, 5, BigDecimal.ROUND_HALF_UP)
                        .setScale(2, BigDecimal.ROUND_HALF_UP);
                itemDiscountPercent = -fragment.itemDiscountValue;
            } else {
                itemDiscount = new BigDecimal(-fragment.itemDiscountValue);
                // A fixed discount becomes a percent of the subtotal: 5 off a subTotal of 50 gives
                // -10; a zero subTotal yields 0 instead of the infinite or NaN result of dividing
                // by zero.
                itemDiscountPercent = subTotal == 0 ? 0 : -fragment.itemDiscountValue * 100 / subTotal;
            }
        } else {
            if (fragment.itemDiscountCurrencyStyle == 0) {
                BigDecimal discountAmount = new BigDecimal(subTotal)
                        .multiply(new BigDecimal(fragment.itemDiscountValue));

                itemDiscount = CommonUtils.divideWithScale(100, discountAmount, 5, BigDecimal.ROUND_HALF_UP)
                        .setScale(2, BigDecimal.ROUND_HALF_UP);
                itemDiscountPercent = fragment.itemDiscountValue;
            } else {
                itemDiscount = new BigDecimal(fragment.itemDiscountValue);
                // Same as the fixed-amount case above without the minus sign: an amount of 5 on a
                // subTotal of 50 gives 10.
                itemDiscountPercent = subTotal == 0 ? 0 : fragment.itemDiscountValue * 100 / subTotal;
            }
        }

        double discountAmount = itemDiscount.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();

        fragment.invoiceFields.put("subtotal", AppUtils.formatDecimal(subTotal));
        // discount_amount is the estimate-level discount only; line discounts are carried in each
        // row's "discount".
        fragment.invoiceFields.put("discount_amount", AppUtils.formatDecimal(discountAmount));

        double tax = 0;

        // Rates and amounts are parsed back from the row strings; an empty or unparsable string
        // leaves 0, so that line then contributes no tax.
        for (Map<String, String> item : rows) {
            String taxRateStr = item.get("tax");
            String subTotalStr = item.get("amount");
            double taxRate = 0;
            double itemSubtotal = 0;

            if (!TextUtils.isEmpty(taxRateStr)) {
                try {
                    taxRate = Double.parseDouble(taxRateStr);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (!TextUtils.isEmpty(subTotalStr)) {
                try {
                    itemSubtotal = Double.parseDouble(subTotalStr);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


            // The line's share of the whole-estimate discount is taken from itemDiscountPercent
            // and the line amount through the helpers at scale 5, then rounded to two places, so a
            // fixed discount is spread over the lines in proportion to their amounts.
            BigDecimal itemDiscountAmount = app.invoice.AppUtils.divideAndRound(100,
                    CommonUtils.multiplyBy(itemDiscountPercent,
                            new BigDecimal(itemSubtotal)), 5, BigDecimal.ROUND_HALF_UP)
                    .setScale(2, BigDecimal.ROUND_HALF_UP);

            BigDecimal taxSubtotal;
            // With taxInclusive 1 the taxable base is backed out of the discounted line total by
            // scaling with 100 and dividing by 100 + rate at five places; for rate 10 a scaled
            // value of 11000 divided by 110 gives 100.00000.
            if (fragment.taxInclusive == 1) {
                BigDecimal itemTotal = new BigDecimal(itemSubtotal).add(itemDiscountAmount);

                taxSubtotal = app.invoice.AppUtils.multiplyByInt(100, itemTotal)
                        .divide(new BigDecimal(100 + taxRate), 5, BigDecimal.ROUND_HALF_UP);
            } else {
                // Otherwise the taxable base is the line amount plus its signed share of the
                // whole-estimate discount.
                taxSubtotal = new BigDecimal(itemSubtotal).add(itemDiscountAmount);
            }

            // The rate is turned into a BigDecimal from a string rather than directly from the
            // double, so a rate such as 7.5 or 0.1 enters as the written decimal instead of its
            // binary expansion.
            BigDecimal taxAmount = new BigDecimal(app.invoice.AppUtils.concatDouble(taxRate, ""))
                    .multiply(taxSubtotal);
            // The line tax comes from rate × base and 100 through divideToDouble at two places,
            // and is stored on the row as "tax_amount" for the PDF.
            double itemTax = CommonUtils.divideToDouble(100, taxAmount, 2, BigDecimal.ROUND_HALF_UP);
            item.put("tax_amount", AppUtils.formatDecimal(itemTax));

            tax += itemTax;
        }

        // The list is replaced rather than refilled in place, so a PDF build still reading the
        // previous list is left undisturbed.
        fragment.items = rows;

        // The sum of the line taxes is rounded to two places and becomes the "tax" field.
        double taxAmount = new BigDecimal(tax)
                .setScale(2, BigDecimal.ROUND_HALF_UP)
                .doubleValue();
        fragment.invoiceFields.put("tax", AppUtils.formatDecimal(taxAmount));

    }

    /**
     * Reverses showBottomMenu: the convert button returns and the menu plays move_down before
     * being set GONE; most menu actions call it once they have started their work.
     */
    public final void hideBottomMenu() {
        convertButton.setVisibility(View.VISIBLE);
        Animation bottomDown = AnimationUtils.loadAnimation(context, R.anim.move_down);
        menuLayout.startAnimation(bottomDown);
        menuLayout.setVisibility(View.GONE);
    }

    /**
     * Request codes come from this class's own starts: 200 the mail chooser, 876 the signature
     * screen, 803 the editor, 886 conversion to an invoice; any other code is handled only when
     * its result code is 883.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Uri imageUri;
        Log.e("estinate detail res", requestCode + "  " + resultCode);
        switch (requestCode) {
            // The estimate is marked sent as soon as the mail chooser returns, whatever the result
            // code, and the change is logged as history type 5.
            case 200:
                Log.e("send email", ">>>>>>>>>>>>>>>>>>>>>>>>>>");
                hasSent = 1;
                CommonUtils.setTextFromResource(context, R.string.sent, statusView);
                statusView.setBackgroundResource(R.drawable.status_sent_bt);
                dataChanged = true;

                long time = System.currentTimeMillis();
                database.updateSent(estimateId, hasSent, time);

                String newId = UUID.randomUUID().toString();
                InvoiceRecord record = new InvoiceRecord();
                record.createAt = time;
                record.type = 5;
                record.id = newId;
                record.fatherId = estimateId;
                record.syncAt = time;

                Log.e("his", ">>>>>>>>1");

                database.insertHistory(record, MyApplication.userId, 0);

                // Network time stamps the cloud writes; if any step throws, the later ones are
                // skipped, so the local synced markers are set only after the cloud calls before
                // them have returned.
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        long lastAccess = AppUtils.getNetworkTime();

                        try {
                            CloudSync.updateSentStatus(estimateId, hasSent, lastAccess);
                            database.markInvoiceSynced(estimateId, lastAccess);

                            String contentInfo = SyncHelper.historyToJson(record);

                            InvoiceTable historyTable = new InvoiceTable();
                            historyTable.setUserID(MyApplication.userId);
                            historyTable.setDataType("4");
                            historyTable.setDataID(newId);
                            historyTable.setSyncAt(AppUtils.formatIsoDateGmt(lastAccess));
                            historyTable.setContentInfo(contentInfo);
                            CloudSync.saveTable(historyTable);

                            database.markHistorySynced(newId, lastAccess);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });


                // The main lists are refreshed right away, before the background sync has run.
                callbacks.refreshMainFragments();
                break;

            case 876:
                getActivity();
                // The signature screen returns the image URI as data and
                // its id in the "id" extra.
                if (resultCode == Activity.RESULT_OK && data != null) {
                    // An image that cannot be decoded gives a null bitmap, and the getHeight call
                    // then throws into the outer catch, so no signature state changes.
                    imageUri = data.getData();
                    try {
                        Bitmap bitmap;
                        try (InputStream imageStream = context.getContentResolver().openInputStream(imageUri)) {
                            bitmap = BitmapFactory.decodeStream(imageStream);
                        }
                        int height = AppUtils.dpToPx(context, 48f);
                        float scale = height / (float) bitmap.getHeight();
                        Matrix matrix = new Matrix();
                        matrix.postScale(scale, scale);
                        signatureBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

                        // The estimate's options are updated before renderPdf so the new PDF
                        // includes the signature.
                        signId = data.getStringExtra("id");
                        signatureAdded = true;
                        estimate.signId = signId;
                        estimate.addSign = true;
                        renderPdf();

                        long currentTimeStamp = System.currentTimeMillis();

                        // The new signature becomes the account default only when the stored
                        // default has no "sign_id" or holds the text "null", which optString
                        // returns for a JSON null; an existing default is left alone.
                        String signStr = database.getDefaultDesign(MyApplication.userId);
                        if (!TextUtils.isEmpty(signStr)) {
                            JSONObject jsonObj = new JSONObject(signStr);
                            String serverSignId = jsonObj.optString("sign_id");
                            if (TextUtils.isEmpty(serverSignId) || "null".equals(serverSignId)) {
                                jsonObj.put("sign_id", signId);
                                String signDate = AppUtils.formatIsoDateGmt(currentTimeStamp);
                                jsonObj.put("sign_date", signDate);

                                database.saveDefaultDesign(MyApplication.userId, jsonObj.toString());
                            }
                        }

                        try {
                            JSONObject designObj;
                            // Keys are added to the stored design JSON rather than rebuilding it
                            // from estimate, so any keys the parser does not map are kept; an
                            // empty designInfo starts from an empty object.
                            if (TextUtils.isEmpty(designInfo)) {
                                designObj = new JSONObject();
                            } else {
                                designObj = new JSONObject(designInfo);
                            }

                            designObj.put("sign_id", signId);
                            String signDate = AppUtils.formatIsoDateGmt(currentTimeStamp);
                            designObj.put("sign_date", signDate);
                            designObj.put("add_sign", true);

                            designInfo = designObj.toString();

                            database.updateInvoiceDesign(estimateId, designObj.toString(), currentTimeStamp);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // In the background the design is pushed and marked synced, then the image
                        // file is uploaded under the same base name with a .jpg extension, so
                        // "abc.png" is stored as "abc.jpg" in the image storage bucket named in
                        // the call.
                        executor.execute(new Runnable() {
                            @Override
                            public void run() {
                                long lastAccess = AppUtils.getNetworkTime();
                                CloudSync.updateDesignInfo(estimateId, designInfo, lastAccess);

                                database.markInvoiceSynced(estimateId, lastAccess);

                                // The URI's path is used as a local file path; when nothing exists
                                // there, the task stops after the design sync and nothing is
                                // uploaded.
                                String filePath = imageUri.getPath();

                                File file = new File(filePath);

                                if (!file.exists()) {
                                    return;
                                }
                                String fileName = file.getName();
                                TransferUtility transferUtility = TransferUtility.builder().context(context)
                                        .awsConfiguration(AWSMobileClient.getInstance().getConfiguration())
                                        .s3Client(CloudSync.getS3Client(context)).build();
                                TransferNetworkLossHandler.getInstance(context);
                                int index = fileName.lastIndexOf(".");
                                String nameWithoutExtension = fileName.substring(0, index);
                                fileName = nameWithoutExtension + ".jpg";
                                File localFile = new File(filePath);
                                if (localFile.exists()) {
                                    transferUtility.upload("invoicerpro-imagestorage", fileName, localFile)
                                            .setTransferListener(new UploadListener());
                                }


                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // no break: a signature result also goes through the edit result handling

            case 803:
                getActivity();
                // A successful edit, or a signature result arriving here, sets dataChanged and
                // queues a reload followed by message 0, so the redraw also refreshes the main
                // lists.
                if (resultCode == Activity.RESULT_OK) {
                    dataChanged = true;
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            loadEstimate(EstimateDetailFragment.this, estimateId);
                            uiHandler.sendEmptyMessage(0);
                        }
                    });
                } else if (resultCode == 883) {
                    callbacks.refreshMainFragments();

                    androidx.fragment.app.FragmentManager fragmentManager = getFragmentManager();
                    Objects.requireNonNull(fragmentManager);
                    fragmentManager.beginTransaction().remove(this).commit();

                }
                break;

            case 886:
                getActivity();
                // After a conversion the reload fills linkedInvoiceId and linkedInvoiceNumber,
                // then message 0 relabels the button and message 1 shows the toast, in that order
                // on the handler's queue.
                if (resultCode == Activity.RESULT_OK) {
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            loadEstimate(EstimateDetailFragment.this, estimateId);
                            uiHandler.sendEmptyMessage(0);
                            uiHandler.sendEmptyMessage(1);

                        }
                    });
                }
                break;

            default:
                // Covers codes such as 700 from the share chooser: only result code 883 queues a
                // reload and redraw.
                if (resultCode == 883) {
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            loadEstimate(EstimateDetailFragment.this, estimateId);
                            uiHandler.sendEmptyMessage(0);
                        }
                    });
                }
                break;
        }
    }

    /**
     * Opens the bottom menu and hides the convert button in its place; the signature and
     * mark-status labels are chosen from the current state each time, so they always match what
     * the item will do when tapped.
     */
    private void showBottomMenu() {
        convertButton.setVisibility(View.GONE);
        menuLayout.setVisibility(View.VISIBLE);
        Animation bottomUp = AnimationUtils.loadAnimation(context, R.anim.move_up);
        menuLayout.startAnimation(bottomUp);

        if (signatureBitmap != null && signatureAdded) {
            signatureView.setImageBitmap(signatureBitmap);
            signTitleView.setText(R.string.delete_signature);
        } else {
            signTitleView.setText(R.string.add_signature);
        }

        if (hasSent == 0) {
            CommonUtils.setTextFromResource(context, R.string.mark_as_sent, markStatusText);
        } else {
            CommonUtils.setTextFromResource(context, R.string.mark_as_unsent, markStatusText);
        }


    }

    /**
     * Each action uses the fields of the last load and render; share, email and print act on the
     * file at pdfPath as it is now.
     */
    @Override
    public void onClick(View v) {
        Uri pdfUri;
        File file;
        switch (v.getId()) {
            case R.id.edit_tv:
                // The editor is opened with data_type 1 and the estimate id, and its result
                // returns as request 803.
                Intent editIntent = new Intent();
                editIntent.putExtra("data_type", 1);
                editIntent.putExtra("data_id", estimateId);
                editIntent.setClass(context, AddInvoiceActivityTab.class);
                startActivityForResult(editIntent, 803);
                break;
            case R.id.share_bt:
                // Nothing happens until renderPdf has produced a path.
                if (TextUtils.isEmpty(pdfPath)) {
                    break;
                }
                file = new File(pdfPath);
                pdfUri = null;
                if (file.exists()) {
                    if (Build.VERSION.SDK_INT >= 24) {
                        if (file.isDirectory()) {
                            // If the path is a directory, each listed file overwrites pdfUri, so
                            // the last one listed is the file shared.
                            for (File sFile : file.listFiles()) {
                                pdfUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", sFile);
                            }
                        } else {
                            pdfUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
                        }
                    } else if (file.isDirectory()) {
                        for (File sFile : file.listFiles()) {
                            pdfUri = Uri.fromFile(sFile);
                        }
                    } else if (file.isFile()) {
                        pdfUri = Uri.fromFile(file);
                    }
                }

                if (pdfUri != null) {
                    if (Build.VERSION.SDK_INT >= 24) { // android 7.0 以上的寫法
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("application/pdf");
                        intent.putExtra(Intent.EXTRA_STREAM, pdfUri);//添加文件
                        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); //添加读权限标志
                        startActivityForResult(Intent.createChooser(intent, context.getResources().getString(R.string.share)), 700);
                    } else { //一般的写法
                        Intent shareIntent = new Intent();
                        shareIntent.setAction(Intent.ACTION_SEND);
                        shareIntent.setType("application/pdf");
                        shareIntent.putExtra(Intent.EXTRA_STREAM, pdfUri);
                        startActivityForResult(Intent.createChooser(shareIntent, context.getResources().getString(R.string.share)), 700);
                    }
                }
                if (pdfUri == null) {
                    break;
                }

                // The share history entry, type 7, is written only when there was a file to share.
                long time = System.currentTimeMillis();

                String newId = UUID.randomUUID().toString();
                InvoiceRecord record = new InvoiceRecord();
                record.createAt = time;
                record.type = 7;
                record.id = newId;
                record.fatherId = estimateId;
                record.syncAt = time;

                Log.e("his", ">>>>>>>>3");

                database.insertHistory(record, MyApplication.userId, 0);

                // The local history row already exists; ShareHistoryTask gets the record and its
                // id on the executor.
                executor.execute(new ShareHistoryTask(this, record, newId));


                break;

            case R.id.email_bt:
                // The file URI is built in the same way as for sharing.
                if (TextUtils.isEmpty(pdfPath)) {
                    break;
                }
                file = new File(pdfPath);
                pdfUri = null;
                if (file.exists()) {

                    if (Build.VERSION.SDK_INT >= 24) {

                        if (file.isDirectory()) {
                            for (File sFile : file.listFiles()) {
                                pdfUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", sFile);
                            }
                        } else {
                            pdfUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
                        }

                    } else {
                        if (file.isDirectory()) {
                            for (File sFile : file.listFiles()) {
                                pdfUri = Uri.fromFile(sFile);
                            }
                        } else if (file.isFile()) {
                            pdfUri = Uri.fromFile(file);
                        }
                    }
                }

                if (pdfUri == null) {
                    break;
                }

                // Apps that accept a PDF send intent are kept only when their package or activity
                // name contains "mail", "inbox", "com.fsck.k9" or "blue"; each kept app gets its
                // own intent with the PDF, the "Invoice" subject and the package set.
                List<Intent> additionalIntents = new ArrayList<>();
                Intent sendIntent = app.invoice.AppUtils.createTypedIntent(Intent.ACTION_SEND, "application/pdf");

                List<ResolveInfo> resolveInfoList = context.getPackageManager().queryIntentActivities(sendIntent, 0);

                if (!resolveInfoList.isEmpty()) {
                    for (ResolveInfo resolveInfo : resolveInfoList) {

                        sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setType("application/pdf");
                        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Invoice");

                        if (Build.VERSION.SDK_INT >= 24) {
                            sendIntent.putExtra(Intent.EXTRA_STREAM, pdfUri);
                            sendIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        } else {
                            sendIntent.putExtra(Intent.EXTRA_STREAM, pdfUri);
                        }


                        if (resolveInfo.activityInfo.packageName.toLowerCase().contains("mail")
                                || resolveInfo.activityInfo.name.toLowerCase().contains("mail")
                                || resolveInfo.activityInfo.packageName.toLowerCase().contains("inbox")
                                || resolveInfo.activityInfo.packageName.toLowerCase().contains("com.fsck.k9")
                                || resolveInfo.activityInfo.name.toLowerCase().contains("blue")) {
                            sendIntent.setPackage(resolveInfo.activityInfo.packageName);
                            additionalIntents.add(sendIntent);
                        }

                    }



                    // The first matching intent becomes the chooser's target and the rest go in
                    // EXTRA_INITIAL_INTENTS, so the chooser lists only the filtered apps; with no
                    // match a toast is shown instead, and when no app accepts a PDF at all nothing
                    // happens.
                    if (additionalIntents.size() > 0) {
                        Intent lastIntent = additionalIntents.remove(0);

                        String chooserTitle = getString(R.string.email);
                        Intent chooser = Intent.createChooser(lastIntent, chooserTitle);

                        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, additionalIntents.toArray(new Parcelable[]{}));


                        try {
                            // The chooser's return comes back as request 200, which marks the
                            // estimate sent.
                            startActivityForResult(chooser, 200);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(context, context.getResources().getString(R.string.no_mail_app), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(context, context.getResources().getString(R.string.no_mail_app), Toast.LENGTH_SHORT).show();
                    }

                }

                break;

            case R.id.more_bt:
                // The more button toggles the bottom menu by its current visibility.
                if (menuLayout.getVisibility() == View.GONE) {
                    showBottomMenu();
                } else {
                    hideBottomMenu();
                }
                break;

            // Tapping the menu's own layout closes it.
            case R.id.bottom_menu:
                hideBottomMenu();
                break;

            case R.id.convert_bt:
                // With no linked invoice the invoice editor is opened from this estimate,
                // returning as request 886; otherwise the linked invoice's detail fragment is
                // added to detail_frame under the "detail" tag.
                if (TextUtils.isEmpty(linkedInvoiceId)) {
                    Intent intent = new Intent(context, AddInvoiceActivityTab.class);
                    intent.putExtra("estimateID", estimateId);
                    intent.putExtra("date_type", 0);
                    startActivityForResult(intent, 886);
                } else {

                    Fragment detailFragment = new InvoiceDetailFragment();

                    Bundle args = new Bundle();
                    args.putString("data_id", linkedInvoiceId);
                    args.putBoolean("show_back", true);
                    detailFragment.setArguments(args);

                    androidx.fragment.app.FragmentManager fragmentManager = getFragmentManager();
                    Objects.requireNonNull(fragmentManager);

                    androidx.fragment.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.add(R.id.detail_frame, detailFragment, "detail");
                    fragmentTransaction.show(detailFragment);
                    fragmentTransaction.commit();
                }

                break;

            case R.id.item_mark_status:
                // The flag is toggled first so the labels, local row and history type below all
                // use the new value.
                if (hasSent == 0) {
                    hasSent = 1;
                } else {
                    hasSent = 0;
                }

                if (hasSent == 0) {
                    CommonUtils.setTextFromResource(context, R.string.unsent, statusView);
                    statusView.setBackgroundResource(R.drawable.status_unsent_bt);
                    CommonUtils.setTextFromResource(context, R.string.mark_as_sent, markStatusText);

                } else {
                    CommonUtils.setTextFromResource(context, R.string.sent, statusView);
                    statusView.setBackgroundResource(R.drawable.status_sent_bt);
                    CommonUtils.setTextFromResource(context, R.string.mark_as_unsent, markStatusText);
                }


                dataChanged = true;

                long currentTimeStamp = System.currentTimeMillis();
                database.updateSent(estimateId, hasSent, currentTimeStamp);

                String historyId = UUID.randomUUID().toString();
                InvoiceRecord invoiceRecord = new InvoiceRecord();

                invoiceRecord.createAt = currentTimeStamp;

                // History type 8 records marking as sent and 9 marking as unsent.
                if (hasSent == 1) {
                    invoiceRecord.type = 8;
                } else {
                    invoiceRecord.type = 9;
                }

                invoiceRecord.id = historyId;
                invoiceRecord.fatherId = estimateId;
                invoiceRecord.syncAt = currentTimeStamp;

                Log.e("his", ">>>>>>>>2");

                database.insertHistory(invoiceRecord, MyApplication.userId, 0);

                // MarkStatusTask receives the record already saved locally and its id.
                executor.execute(new MarkStatusTask(
                        this, invoiceRecord, historyId));

                hideBottomMenu();
                callbacks.refreshMainFragments();

                break;


            case R.id.item_print:
                // The print job uses A4 media and the current file and pageCount, so it prints
                // whatever renderPdf last produced.
                PrintAttributes.Builder builder = new PrintAttributes.Builder();
                builder.setMediaSize(PrintAttributes.MediaSize.ISO_A4);

                PrintAttributes attributes = builder.build();
                PrintManager manager = (PrintManager) context.getSystemService(Context.PRINT_SERVICE);
                InvoicePrintAdapter printAdapter = new InvoicePrintAdapter(pdfPath, pageCount);

                manager.print("Invoice print",
                        printAdapter,
                        attributes);

                hideBottomMenu();
                break;


            case R.id.item_signature:
                // With a signature shown, this removes it from the estimate locally, saves the
                // design and re-renders; otherwise the signature screen is opened and its result
                // returns as request 876.
                if (signatureBitmap != null && signatureAdded) {
                    final String previousSignId = signId;
                    signatureView.setImageDrawable(null);
                    signatureBitmap = null;
                    signId = null;
                    estimate.signId = null;

                    long time2 = System.currentTimeMillis();

                    // The design JSON is rebuilt from estimate after signId is cleared, so the
                    // saved design no longer names a signature.
                    final String designJson = SyncHelper.designToJson(estimate);
                    database.updateInvoiceDesign(estimateId, designJson, time2);
                    renderPdf();

                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            long lastAccess = AppUtils.getNetworkTime();

                            try {
                                CloudSync.updateDesignInfo(estimateId, designJson, lastAccess);
                                database.markInvoiceSynced(estimateId, lastAccess);

                                String signStr = database.getDefaultDesign(MyApplication.userId);

                                if (!TextUtils.isEmpty(signStr)) {
                                    JSONObject jsonObj = new JSONObject(signStr);
                                    String signatureId = jsonObj.optString("sign_id");

                                    // The removed signature's remote .jpg and local .png are
                                    // deleted only when it is not the account's default signature,
                                    // so a default signature shared with other documents is kept.
                                    if (previousSignId != null && !previousSignId.equals(signatureId)) {
                                        TransferUtility.builder().context(context)
                                                .awsConfiguration(AWSMobileClient.getInstance().getConfiguration())
                                                .s3Client(CloudSync.getS3Client(context)).build();
                                        TransferNetworkLossHandler.getInstance(context);

                                        try {
                                            CloudSync.getS3Client(context).deleteObject("invoicerpro-imagestorage", previousSignId + ".jpg");
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                        String oldSignPath = appFilesDir + "/Image/signature/" + previousSignId + ".png";
                                        File oldSignFile = new File(oldSignPath);
                                        if (oldSignFile.exists()) {
                                            oldSignFile.delete();
                                        }

                                    }

                                }


                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

                } else {
                    Intent signIntent = new Intent(context, SignatureActivity.class);
                    startActivityForResult(signIntent, 876);
                }

                hideBottomMenu();
                break;

            case R.id.item_delete:
                androidx.appcompat.app.AlertDialog.Builder deleteBuilder = new androidx.appcompat.app.AlertDialog.Builder(context);
                deleteBuilder.setMessage(R.string.delete_estimate_msg);
                deleteBuilder.setNegativeButton(R.string.cancel, null);
                // Deletion runs only from the dialog's positive button, through
                // DeleteEstimateListener.
                deleteBuilder.setPositiveButton(R.string.delete, new DeleteEstimateListener(this));
                deleteBuilder.create().show();
                break;

            case R.id.history:
                // The history screen is opened with this estimate's id and data_type 1, and its
                // result is not awaited.
                Intent historyIntent = new Intent(context, InvoiceHistoryActivityTab.class);
                historyIntent.putExtra("data_id", estimateId);
                historyIntent.putExtra("data_type", 1);
                startActivity(historyIntent);
                break;

            default:
                break;
        }

    }

    /**
     * Runs before onCreate, so context, activity, callbacks and estimateId are all set before any
     * loading starts; a host that does not implement RefreshListener makes the cast throw here.
     */
    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        activity = getActivity();
        callbacks = (RefreshListener) context;

        Bundle args = getArguments();
        if (args != null) {
            estimateId = args.getString("data_id");
        }

    }

    /**
     * After rotation or another configuration change, the width is recomputed and the existing
     * file's pages are reloaded without building a new PDF.
     */
    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        spanCount = AppUtils.getScreenWidth(activity);
        adapter.loadPage(spanCount, pdfPath);
        adapter.notifyDataSetChanged();
    }

    /**
     * shutdown lets tasks already queued finish but refuses new ones; the generated PDF file is
     * deleted as the fragment goes away.
     */
    @Override
    public final void onDestroy() {
        super.onDestroy();
        executor.shutdown();
        if (!TextUtils.isEmpty(pdfPath)) {
            File file = new File(pdfPath);
            if (file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * Adds a fixed bottom gap below preview pages; the size in pixels is given by the caller, 12
     * dp from onCreateView.
     */
    public final class ItemSpacingDecoration extends RecyclerView.ItemDecoration {
        public int spacing;

        public ItemSpacingDecoration(int m) {
            spacing = m;
        }

        @Override
        public final void getItemOffsets(Rect rect, View view, RecyclerView recyclerView, RecyclerView.State s) {
            // Only the bottom offset is set, so pages get no extra space above or at their sides.
            if (recyclerView.getChildPosition(view) < s.getItemCount()) {
                rect.bottom = spacing;
            }
        }
    }

}
