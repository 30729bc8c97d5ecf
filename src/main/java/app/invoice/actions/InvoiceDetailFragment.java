/*
 * Shows one invoice as rendered PDF pages and drives its actions: editing, adding or recording a
 * full payment, marking it sent, adding or removing a signature, printing, emailing, sharing,
 * setting reminders and asking to delete. loadInvoice runs on a two-thread executor. It reads the
 * invoice, its client, any linked estimate and its line items from the local database, and
 * computes discounts, tax, total and balance into fragment fields and the pdfFields map. It then
 * posts message 0 to uiHandler, which fills the views and calls generatePdf; the background build
 * posts message 1 with the file path, and the list adapter then loads the pages. Each action
 * writes locally first, then pushes to cloud storage on the executor; results from screens started
 * here come back in onActivityResult, keyed by request code.
 */
package app.invoice.actions;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.amazonaws.mobile.client.AWSMobileClient;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferNetworkLossHandler;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.aws.DynamoDB.table.InvoiceTable;
import com.elnovel.invoice.ui_tab.invoice.AddInvoiceActivityTab;
import com.elnovel.invoice.ui_tab.invoice.AddPaymentActivityTab;
import com.elnovel.invoice.ui_tab.invoice.InvoiceHistoryActivityTab;
import com.elnovel.invoice.ui_tab.invoice.ReminderActivityTab;
import com.elnovel.invoice.ui_tab.settings.SignatureActivityTab;
import com.elnovel.invoice.view.MyRecyclerView;
import com.elnovel.invoicepro.a.R;
import com.itextpdf.text.pdf.PdfReader;

import app.adapter.InvoicePrintAdapter;
import app.adapter.PdfPageAdapter;
import app.callback.ListRefresher;
import app.callback.RefreshListener;
import cloud.CloudSync;
import app.invoice.SyncHelper;
import app.invoice.draw.CommonUtils;
import model.ClientInfo;
import model.CompanyInfo;
import model.CustomLabels;
import model.InvoiceOptions;
import model.InvoiceRecord;
import model.PaymentInfo;
import model.PaymentRecord;
import app.invoice.pdf.InvoicePdfBuilder;
import app.list.NoClickFragment;
import download.ImageDownloader;
import transfer.UploadListener;
import app.util.AppUtils;
import estimate.EstimateDetailFragment;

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

/**
 * The host activity must implement RefreshListener and ListRefresher, and the invoice id comes in
 * the data_id argument. Most state lives in public fields that are written both on the main thread
 * and by executor tasks, so the order of loads, builds and handler messages decides what the views
 * and the PDF show.
 */
public final class InvoiceDetailFragment extends NoClickFragment implements View.OnClickListener {

    /**
     * Set in onAttach, which runs before onCreate in the fragment lifecycle, so onCreate and every
     * later callback can use it.
     */
    public Context context;
    public PdfPageAdapter itemAdapter;
    /**
     * designInfo holds the invoice's design settings as a JSON string; loadInvoice reads it from
     * the database, and the signature result rewrites its sign_id, sign_date and add_sign keys.
     */
    public String invoiceId, invoiceTitle, clientId, companyId, designInfo;
    /**
     * pdfPath is the file from the last finished PDF build; it stays null until message 1 brings a
     * non-null path. Email, share and print read it, and onDestroy deletes that file.
     */
    public String clientName, pdfPath;
    public FragmentActivity activity;
    /**
     * Two-thread pool created in onCreate and shared by loading, PDF builds and cloud sync, so a
     * reload and a build can run at the same time.
     */
    public ExecutorService executor;
    /**
     * sentFlag is 0 for unsent and 1 for sent in every branch that reads it; estimateNumber means
     * something only while estimateId is non-empty.
     */
    public int invoiceNumber, sentFlag, estimateNumber;
    /**
     * layoutMode is the screen width value from AppUtils.getScreenWidth that the page adapter lays
     * out with; pageCount is the page count of the last parsed PDF, handed to the print adapter.
     */
    public int layoutMode, pageCount;
    /**
     * Epoch milliseconds from the invoice row; their difference becomes the payment term in days.
     */
    public long issueDate, dueDate;
    public CustomLabels customLabels;
    public CompanyInfo companyInfo;
    public PaymentInfo paymentInfo;
    public ClientInfo clientData;
    public InvoiceOptions invoiceInfo;
    /**
     * String keys to string values passed to every PDF layout. loadInvoice creates a new map each
     * time; the full-payment action overwrites only balance and paid before rebuilding.
     */
    public HashMap pdfFields;
    /**
     * One map per line item, with name, description, amount, discount, unit_price, itemCode, qty,
     * tax and tax_amount as formatted strings. It starts empty in onCreate, so a build that runs
     * before the first load gets an empty list, not null.
     */
    public ArrayList<Map<String, String>> lineItems;
    public String storagePath;
    public app.invoice.InvoiceDao dbHelper;
    /**
     * Money values rounded to two decimals by loadInvoice; balanceDue is totalAmount minus
     * paidAmount and decides the paid, partial or unpaid status.
     */
    public double totalAmount = 0, balanceDue = 0, paidAmount = 0;
    /**
     * showBack comes from the show_back argument. changed records that this screen altered the
     * invoice; after the next load the host lists refresh, and going back refreshes the report
     * detail.
     */
    public boolean showBack = false, changed = false;
    public TextView titleText, clientText, dueDateText, paidText,
                     balanceDueText, historyText, sentStatusText,
                    paidStatusText, paidButtonText, markStatusText, addPaymentText,
            printText, deleteText, signatureTitleText, remindDateTitle, remindDateText;
    public ImageView backIcon, signatureImage, remindIcon;
    /**
     * invoicePrefix starts empty, so a title can be built before the numbering settings are read;
     * signatureId is the id of the invoice's signature image, or null when it has none.
     */
    public String invoicePrefix = "", estimateId, estimatePrefix, signatureId;
    public MyRecyclerView itemRecycler;
    public TextView editText;
    public Button linkEstimateButton;
    public RelativeLayout paidButton, moreButton;
    public Bitmap signatureBitmap;
    /**
     * signed mirrors the design's addSign flag. Together with a loaded signatureBitmap it decides
     * whether the signature menu item removes a signature or opens the screen to add one.
     */
    public boolean signed = false;
    public RelativeLayout signatureItem, reminderButton;
    public LinearLayout remindDateLayout;
    public RelativeLayout bottomMenu, emailButton;
    public RelativeLayout shareButton;
    public RefreshListener invoiceListener;
    public ListRefresher backListener;
    /**
     * taxInclusive 1 means line amounts already contain tax. For the invoice-wide discount,
     * discountStyle 0 subtracts the discount and any other value adds it. discountCurrencyStyle 0
     * reads discountValue as a percentage, and any other value reads it as a fixed amount.
     */
    public int taxInclusive, discountStyle, discountCurrencyStyle;
    public double discountValue;
    public InvoiceRecord activityLog;
    public androidx.localbroadcastmanager.content.LocalBroadcastManager broadcastManager;
    /**
     * Reminder time in epoch milliseconds; 0 means no reminder, and the reminder row is then
     * hidden.
     */
    public long remindDate = 0;

    /**
     * Binds the views, routes every clickable view to onClick and sets up the page list, then
     * starts the first load. The load runs off the main thread and hands back to uiHandler with
     * message 0, so no invoice data is shown when this returns.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_invoice_detail, container, false);

        RelativeLayout appBar = view.findViewById(R.id.appbar);
        backIcon = (ImageView) view.findViewById(R.id.back_iv);
        // The back icon is made visible only when the show_back argument was true; otherwise its
        // layout visibility is left as it is.
        if (showBack) {
            backIcon.setVisibility(View.VISIBLE);
        }
        titleText = (TextView) view.findViewById(R.id.title_tv);
        clientText = (TextView) view.findViewById(R.id.client_tv);
        editText = (TextView) view.findViewById(R.id.edit_tv);

        LinearLayout topLayout = view.findViewById(R.id.top);
        bottomMenu = view.findViewById(R.id.bottom_menu);
        addPaymentText = view.findViewById(R.id.item_add_payment);
        markStatusText = view.findViewById(R.id.item_mark_status);
        signatureImage = view.findViewById(R.id.sign_iv);
        signatureTitleText = view.findViewById(R.id.sign_title_tv);

        dueDateText = (TextView) view.findViewById(R.id.due_date_tv);
        paidText = (TextView) view.findViewById(R.id.paid_tv);
        balanceDueText = (TextView) view.findViewById(R.id.balance_due_tv);
        historyText = (TextView) view.findViewById(R.id.history_tv);

        emailButton = (RelativeLayout) view.findViewById(R.id.email_bt);
        paidButton = (RelativeLayout) view.findViewById(R.id.paid_bt);
        moreButton = (RelativeLayout) view.findViewById(R.id.more_bt);
        paidStatusText = view.findViewById(R.id.paid_status_tv);
        sentStatusText = view.findViewById(R.id.sent_status_tv);
        linkEstimateButton = view.findViewById(R.id.link_estimate);
        paidButtonText = view.findViewById(R.id.paid_bt_tv);
        shareButton = view.findViewById(R.id.share_bt);
        reminderButton = view.findViewById(R.id.reminder_bt);
        remindIcon = view.findViewById(R.id.remind_iv);

        remindDateLayout = view.findViewById(R.id.remind_date_ll);
        remindDateTitle = view.findViewById(R.id.remind_date_title);
        remindDateText = view.findViewById(R.id.remind_date_tv);

        addPaymentText = view.findViewById(R.id.item_add_payment);
        markStatusText = view.findViewById(R.id.item_mark_status);
        printText = view.findViewById(R.id.item_print);
        deleteText = view.findViewById(R.id.item_delete);
        signatureItem = view.findViewById(R.id.item_signature);

        // Each PDF page is a row of a vertical list fed by PdfPageAdapter; rows appear only after
        // a build finishes and message 1 loads the file.
        itemRecycler = (MyRecyclerView) view.findViewById(R.id.recycleView);
        itemAdapter = new PdfPageAdapter(context);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        itemRecycler.setLayoutManager(layoutManager);
        itemRecycler.setAdapter(itemAdapter);

        // Puts 12dp of space under each page row.
        SpacingItemDecoration decoration = new SpacingItemDecoration(AppUtils.dpToPx(context, 12));
        itemRecycler.addItemDecoration(decoration);

        // The fragment is the single click listener for all these views; onClick tells them apart
        // by view id.
        editText.setOnClickListener(this);
        backIcon.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        emailButton.setOnClickListener(this);
        paidButton.setOnClickListener(this);
        moreButton.setOnClickListener(this);
        historyText.setOnClickListener(this);
        linkEstimateButton.setOnClickListener(this);
        bottomMenu.setOnClickListener(this);
        addPaymentText.setOnClickListener(this);
        markStatusText.setOnClickListener(this);
        printText.setOnClickListener(this);
        deleteText.setOnClickListener(this);
        signatureItem.setOnClickListener(this);
        reminderButton.setOnClickListener(this);

        // loadInvoice writes many fields at once, so the views are filled only after message 0
        // reaches uiHandler on the handler's thread.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                loadInvoice(InvoiceDetailFragment.this, invoiceId);
                uiHandler.sendEmptyMessage(0);
            }
        });
        return view;
    }

    /**
     * Dispatches on the request codes onClick uses: 200 from the email chooser, 801 from the edit
     * screen, 872 from add payment, 876 from the signature screen and 890 from the reminder
     * screen. The share chooser's 700 has no branch here.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // The email branch runs whatever the result code is. It marks the invoice sent on screen
        // and in the database, stores a type 5 history entry and pushes both to the cloud.
        if (requestCode == 200) {
            changed = true;
            sentFlag = 1;

            sentStatusText.setText(context.getResources().getString(R.string.sent));
            sentStatusText.setBackgroundResource(R.drawable.status_sent_bt);
            long now = System.currentTimeMillis();
            // The local write uses the device clock. The cloud writes below use network time, then
            // mark the rows synced with that same time.
            dbHelper.updateSent(invoiceId, sentFlag, now);
            final String logId = UUID.randomUUID().toString();
            final InvoiceRecord log = new InvoiceRecord();
            log.createAt = now;
            if (sentFlag == 1) {
                log.type = 5;
            } else {
                log.type = 5;
            }
            log.id = logId;
            log.fatherId = invoiceId;
            log.syncAt = now;
            dbHelper.insertHistory(log, MyApplication.userId, 0);

            // All cloud steps share one try block, so if the status update throws, the invoice and
            // the history entry both stay marked unsynced locally.
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    long syncDate = AppUtils.getNetworkTime();
                    try {
                        CloudSync.updateSentStatus(invoiceId, sentFlag, syncDate);
                        dbHelper.markInvoiceSynced(invoiceId, syncDate);

                        // The history entry is serialized and saved as a cloud table row of data
                        // type 4, keyed by its id, with the sync time as an ISO GMT string.
                        String data = SyncHelper.historyToJson(log);
                        InvoiceTable activityTable = new InvoiceTable();
                        activityTable.setUserID(MyApplication.userId);
                        activityTable.setDataType("4");
                        activityTable.setDataID(logId);
                        activityTable.setSyncAt(AppUtils.formatIsoDateGmt(syncDate));
                        activityTable.setContentInfo(data);
                        CloudSync.saveTable(activityTable);

                        dbHelper.markHistorySynced(logId, syncDate);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            // The host lists refresh at once, without waiting for the background sync.
            invoiceListener.refreshMainFragments();
        } else if (requestCode == 801) {
            // Result code 883 from the edit screen refreshes the host lists and removes this
            // fragment; nothing is reloaded.
            if (resultCode == 883) {
                invoiceListener.refreshMainFragments();
                androidx.fragment.app.FragmentManager fragmentManager = getFragmentManager();
                androidx.fragment.app.FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.remove(InvoiceDetailFragment.this);
                transaction.commit();
            } else {
                changed = true;
                // When the edit changed the invoice date and a reminder is set, a dialog offers to
                // reset the reminder against the new due date, sent back as dueDate (0 if absent).
                // ReminderOpenClickListener receives that due date.
                if (intent != null && intent.hasExtra("changeInvoiceDate")) {
                    if (remindDate > 0) {
                        long due = intent.getLongExtra("dueDate", 0);

                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        LayoutInflater inflater = LayoutInflater.from(context);
                        View dialogView = inflater.inflate(R.layout.dialog_reset_remind, null);

                        TextView dueDate = dialogView.findViewById(R.id.dueDate_tv);
                        TextView remindDate0 = dialogView.findViewById(R.id.remindDate_tv);

                        dueDate.setText(AppUtils.formatMediumDate(due));
                        remindDate0.setText(AppUtils.formatDateTime(remindDate));

                        builder.setView(dialogView);
                        builder.setNegativeButton(R.string.cancel, null);
                        builder.setPositiveButton(R.string.reset, new ReminderOpenClickListener(this, due));
                        builder.create().show();
                    }
                }
                // Every other result from the edit screen, including a cancel, reloads the invoice
                // and so rebuilds the PDF.
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        loadInvoice(InvoiceDetailFragment.this, invoiceId);
                        uiHandler.sendEmptyMessage(0);
                    }
                });
            }
        } else if (requestCode == 872) {
            // Only a confirmed payment triggers a reload, which recomputes paidAmount and
            // balanceDue from the database.
            if (resultCode == Activity.RESULT_OK) {
                changed = true;
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        loadInvoice(InvoiceDetailFragment.this, invoiceId);
                        uiHandler.sendEmptyMessage(0);
                    }
                });
            }
        } else if (requestCode == 876) {
            // The picked image is decoded and scaled to 48dp high, keeping its aspect ratio. If
            // 48dp is 144 px and the image is 480 high by 1000 wide, the ratio is 0.3 and the
            // preview is 144 by 300.
            if (resultCode == Activity.RESULT_OK && intent != null) {
                Uri uri = intent.getData();
                try {
                    Uri finalUri = uri;
                    InputStream imageStream = context.getContentResolver().openInputStream(uri);
                    Bitmap bitmap = BitmapFactory.decodeStream(imageStream);
                    imageStream.close();
                    int iHeight = bitmap.getHeight();
                    float ratio = (float) AppUtils.dpToPx(context, 48) / iHeight;
                    Matrix matrix = new Matrix();
                    matrix.postScale(ratio, ratio);
                    signatureBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

                    // Picking the signature the invoice already has stops here, after the preview
                    // bitmap has been replaced.
                    String signId = intent.getStringExtra("id");
                    if (signId.equals(signatureId)) {
                        return;
                    }
                    // The in-memory design is updated before generatePdf, so the build queued next
                    // uses the new signature.
                    this.signatureId = signId;
                    signed = true;
                    invoiceInfo.signId = signId;
                    invoiceInfo.addSign = true;

                    generatePdf(invoiceTitle);

                    long now = System.currentTimeMillis();
                    // The user's default design adopts this signature only when it has none yet,
                    // meaning an empty sign_id or the literal text null.
                    String settings = dbHelper.getDefaultDesign(MyApplication.userId);

                    if (!TextUtils.isEmpty(settings)) {
                        JSONObject jsonObject = new JSONObject(settings);
                        final String fileId = jsonObject.optString("sign_id");
                        if (TextUtils.isEmpty(fileId) || "null".equals(fileId)) {
                            jsonObject.put("sign_id", signatureId);
                            jsonObject.put("sign_date", AppUtils.formatIsoDateGmt(now));
                            dbHelper.saveDefaultDesign(MyApplication.userId, jsonObject.toString());
                        }
                    }

                    // The invoice's own design JSON gets sign_id, sign_date and add_sign, starting
                    // from an empty object when none is stored. designInfo is updated here, before
                    // the background task below reads it.
                    try {
                        JSONObject designJson;
                        if (TextUtils.isEmpty(designInfo)) {
                            designJson = new JSONObject();
                        } else {
                            designJson = new JSONObject(designInfo);
                        }
                        designJson.put("sign_id", signatureId);
                        designJson.put("sign_date", AppUtils.formatIsoDateGmt(now));
                        designJson.put("add_sign", true);

                        designInfo = designJson.toString();
                        dbHelper.updateInvoiceDesign(invoiceId, designJson.toString(), now);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Pushes the design to the cloud with network time, then uploads the image
                    // behind the returned Uri if that Uri's path names an existing file.
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            long sync = AppUtils.getNetworkTime();
                            CloudSync.updateDesignInfo(invoiceId, designInfo, sync);
                            dbHelper.markInvoiceSynced(invoiceId, sync);

                            //upload signature to cloud
                            String path = finalUri.getPath();
                            File file = new File(path);
                            if (file.exists()) {
                                String filename = file.getName();
                                TransferUtility transferUtility = TransferUtility.builder()
                                        .context(context)
                                        .awsConfiguration(AWSMobileClient.getInstance().getConfiguration())
                                        .s3Client(CloudSync.getS3Client(context))
                                        .build();
                                TransferNetworkLossHandler.getInstance(context);

                                // The upload key is the file's base name with a .jpg extension, so
                                // abc.png is uploaded as abc.jpg.
                                String suffix = filename.substring(0, filename.lastIndexOf("."));
                                String cloudName = suffix + ".jpg";

                                File logoFile = new File(path);
                                if (logoFile.exists()) {
                                    // Progress and completion go only to UploadListener; nothing
                                    // here waits for the upload.
                                    TransferObserver uploadObserver = transferUtility.upload("invoicerpro-imagestorage", cloudName, logoFile);
                                    uploadObserver.setTransferListener(new UploadListener());
                                }
                            }
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (requestCode == 890) {
            // A returned reminder time above 0 shows the reminder row, grey if the time has passed
            // and in normal colours otherwise; 0 hides the row.
            if (resultCode == Activity.RESULT_OK && intent != null) {
                remindDate = intent.getLongExtra("remindDate", 0);
                if (remindDate > 0) {
                    remindDateLayout.setVisibility(View.VISIBLE);
                    remindDateTitle.setText(AppUtils.formatMediumDateAlt(remindDate));
                    remindDateText.setText(AppUtils.formatWeekdayTime(remindDate));

                    long now = System.currentTimeMillis();
                    if (remindDate < now) {
                        remindIcon.setImageResource(R.mipmap.icon_reminder_none);
                        remindDateTitle.setTextColor(getResources().getColor(R.color.text_light_gray));
                        remindDateText.setTextColor(getResources().getColor(R.color.text_light_gray));
                    } else {
                        remindIcon.setImageResource(R.mipmap.icon_reminder_blue);
                        remindDateTitle.setTextColor(getResources().getColor(R.color.text_color));
                        remindDateText.setTextColor(getResources().getColor(R.color.text_color));
                    }

                } else {
                    remindIcon.setImageResource(R.mipmap.icon_reminder_none);
                    remindDateLayout.setVisibility(View.GONE);
                }
                // The host lists refresh, but this invoice is not reloaded.
                invoiceListener.refreshMainFragments();
            }
        }
    }

    /**
     * Bound to the looper of the thread that constructs the fragment. Message 0 means loadInvoice
     * has finished and fills the views from the fields. Message 1 carries the path from a PDF
     * build, or null when the build threw or the style matched no layout.
     */
    public Handler uiHandler = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    // The title is the invoice string, then _#, the optional prefix and the
                    // number: prefix INV and number 12 give <invoice>_#INV12, and no prefix gives
                    // <invoice>_#12. The same title names the PDF file.
                    if (!TextUtils.isEmpty(invoicePrefix)) {
                        invoiceTitle = getResources().getString(R.string.invoice) + "_#" + invoicePrefix + invoiceNumber;
                    } else {
                        invoiceTitle = getResources().getString(R.string.invoice) + "_#" + invoiceNumber;
                    }
                    // Every load rebuilds the PDF from the fresh fields; the result comes back
                    // later as message 1.
                    generatePdf(invoiceTitle);
                    titleText.setText(invoiceTitle);
                    clientText.setText(clientName);
                    dueDateText.setText(AppUtils.formatMediumDateAlt(dueDate));
                    // Paid and due amounts carry the app-wide currency symbol in front of the
                    // formatted number.
                    paidText.setText(MyApplication.currencySymbol + AppUtils.formatDecimal(paidAmount));
                    balanceDueText.setText(MyApplication.currencySymbol + AppUtils.formatDecimal(balanceDue));

                    if (sentFlag == 0) {
                        sentStatusText.setText(context.getResources().getString(R.string.unsent));
                        sentStatusText.setBackgroundResource(R.drawable.status_unsent_bt);
                    } else {
                        sentStatusText.setText(context.getResources().getString(R.string.sent));
                        sentStatusText.setBackgroundResource(R.drawable.status_sent_bt);
                    }

                    // With a total of 100: a balance of 0 or less shows paid and disables the paid
                    // button; a balance of 60 shows partial; a balance of 100 or more shows
                    // unpaid. The paid button is enabled in both of the last two cases.
                    if (balanceDue <= 0) {
                        paidStatusText.setText(context.getResources().getString(R.string.paid));
                        paidStatusText.setBackgroundResource(R.drawable.status_paid_bt);
                        paidStatusText.setTextColor(context.getResources().getColor(R.color.dark_green));

                        Drawable drawable = context.getResources().getDrawable(R.mipmap.invoice_detail_page_paid);
                        drawable.setColorFilter(context.getResources().getColor(R.color.text_light_gray), PorterDuff.Mode.SRC_IN);
                        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                        paidButtonText.setCompoundDrawables(null, drawable, null, null);

                        paidButtonText.setTextColor(context.getResources().getColor(R.color.text_light_gray));
                        paidButtonText.setEnabled(false);
                    } else if (balanceDue > 0 && balanceDue < totalAmount) {
                        paidStatusText.setText(getResources().getString(R.string.partial));
                        paidStatusText.setBackgroundResource(R.drawable.status_partial_bt);
                        paidStatusText.setTextColor(context.getResources().getColor(R.color.text_orange));

                        Drawable drawable = context.getResources().getDrawable(R.mipmap.invoice_detail_page_paid);
                        drawable.setColorFilter(context.getResources().getColor(R.color.theme_blue), PorterDuff.Mode.SRC_IN);
                        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                        paidButtonText.setCompoundDrawables(null, drawable, null, null);

                        paidButtonText.setTextColor(context.getResources().getColor(R.color.theme_blue));
                        paidButtonText.setEnabled(true);
                    } else if (balanceDue >= totalAmount) {
                        paidStatusText.setText(context.getResources().getString(R.string.unpaid));
                        paidStatusText.setBackgroundResource(R.drawable.status_unpaid_bt);
                        paidStatusText.setTextColor(context.getResources().getColor(R.color.dark_green));

                        Drawable drawable = context.getResources().getDrawable(R.mipmap.invoice_detail_page_paid);
                        drawable.setColorFilter(context.getResources().getColor(R.color.theme_blue), PorterDuff.Mode.SRC_IN);
                        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                        paidButtonText.setCompoundDrawables(null, drawable, null, null);

                        paidButtonText.setTextColor(context.getResources().getColor(R.color.theme_blue));
                        paidButtonText.setEnabled(true);
                    }

                    // The estimate link shows only when estimateId is set; loadInvoice clears it
                    // when the linked estimate no longer exists undeleted.
                    if (!TextUtils.isEmpty(estimateId)) {
                        linkEstimateButton.setVisibility(View.VISIBLE);
                        if (TextUtils.isEmpty(estimatePrefix)) {
                            linkEstimateButton.setText(context.getResources().getString(R.string.convert_from_estimate) + " #" + estimateNumber);
                        } else {
                            linkEstimateButton.setText(context.getResources().getString(R.string.convert_from_estimate) + " #" + estimatePrefix + estimateNumber);
                        }
                    } else {
                        linkEstimateButton.setVisibility(View.GONE);
                    }

                    // The same reminder display as the 890 result, here using the value loaded
                    // from the database.
                    if (remindDate > 0) {
                        remindDateLayout.setVisibility(View.VISIBLE);
                        remindDateTitle.setText(AppUtils.formatMediumDateAlt(remindDate));
                        remindDateText.setText(AppUtils.formatWeekdayTime(remindDate));

                        long now = System.currentTimeMillis();
                        if (remindDate < now) {
                            remindIcon.setImageResource(R.mipmap.icon_reminder_none);
                            remindDateTitle.setTextColor(getResources().getColor(R.color.text_light_gray));
                            remindDateText.setTextColor(getResources().getColor(R.color.text_light_gray));
                        } else {
                            remindIcon.setImageResource(R.mipmap.icon_reminder_blue);
                            remindDateTitle.setTextColor(getResources().getColor(R.color.text_color));
                            remindDateText.setTextColor(getResources().getColor(R.color.text_color));
                        }
                    } else {
                        remindIcon.setImageResource(R.mipmap.icon_reminder_none);
                        remindDateLayout.setVisibility(View.GONE);
                    }

                    // The signature preview is read from the local png and scaled to 48dp high. If
                    // the file has not been downloaded yet, signatureBitmap keeps its earlier
                    // value.
                    if (signatureId != null) {
                        String path = storagePath + "/Image/signature/" + signatureId + ".png";
                        if (CommonUtils.fileExists(path)) {
                            Bitmap scaledBitmap = BitmapFactory.decodeFile(path);
                            if (scaledBitmap != null) {
                                int iHeight = scaledBitmap.getHeight();
                                float ratio = (float) AppUtils.dpToPx(context, 48) / iHeight;
                                Matrix matrix = new Matrix();
                                matrix.postScale(ratio, ratio);
                                Bitmap compressed = Bitmap.createBitmap(scaledBitmap, 0, 0,
                                        scaledBitmap.getWidth(), scaledBitmap.getHeight(), matrix, true);
                                signatureBitmap = compressed;
                            }
                        }
                    }

                    // After a reload, the host lists refresh only if this screen has changed
                    // something.
                    if (changed) {
                        invoiceListener.refreshMainFragments();
                    }
                    break;
                // Result of a PDF build. A null path ends here, and the previous pdfPath stays in
                // place.
                case 1:
                    Object result = msg.obj;
                    if (result == null) {
                        return;
                    }
                    String pdfName = msg.obj.toString();
                    if (!TextUtils.isEmpty(pdfName)) {
                        pdfPath = pdfName;
                        File file = new File(pdfPath);
                        if (file.exists()) {
                            try {
                                // The page count is read for the print adapter before the pages go
                                // to the list; a file that cannot be parsed skips both steps.
                                PdfReader reader = new PdfReader(file.getPath());
                                pageCount = reader.getNumberOfPages();
                                itemAdapter.loadPage(layoutMode, pdfPath);
                                itemAdapter.notifyDataSetChanged();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Static, so it can run on the executor against the given fragment. It reads the database and
     * sets fields but touches no views. If the invoice row is missing, the header fields keep
     * their earlier values, while client, estimate, items and totals are still recomputed.
     */
    public static void loadInvoice(InvoiceDetailFragment fragment, String invoiceID) {
        ImageDownloader downloader = new ImageDownloader(fragment.context);
        // A fresh map each load, so keys from an earlier load do not carry over. A build that
        // still holds the old map keeps reading the old one.
        fragment.pdfFields = new HashMap();

        fragment.pdfFields.put("date_type", "0");
        // Both prefixes come from the user's numbering settings JSON. optString gives an empty
        // string for a missing key, and a parse failure keeps the earlier prefixes.
        String settings = fragment.dbHelper.getNumberingInfo(MyApplication.userId);
        if (!TextUtils.isEmpty(settings)) {
            try {
                JSONObject jsonObject = new JSONObject(settings);
                fragment.invoicePrefix = jsonObject.optString("in_prefix");
                fragment.estimatePrefix = jsonObject.optString("es_prefix");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Cursor invoiceCursor = fragment.dbHelper.getInvoiceCursor(invoiceID);
        if (invoiceCursor.getCount() > 0) {
            fragment.invoiceNumber = invoiceCursor.getInt(invoiceCursor.getColumnIndex("in_number"));
            fragment.issueDate = invoiceCursor.getLong(invoiceCursor.getColumnIndex("data_date0"));
            fragment.dueDate = invoiceCursor.getLong(invoiceCursor.getColumnIndex("data_date1"));
            fragment.sentFlag = invoiceCursor.getInt(invoiceCursor.getColumnIndex("in_hasSent"));
            fragment.estimateId = invoiceCursor.getString(invoiceCursor.getColumnIndex("data_link_estimate"));
            fragment.taxInclusive = invoiceCursor.getInt(invoiceCursor.getColumnIndex("in_tax_inclusive"));
            String description = invoiceCursor.getString(invoiceCursor.getColumnIndex("data_description"));
            fragment.clientId = invoiceCursor.getString(invoiceCursor.getColumnIndex("data_client_id"));
            fragment.companyId = invoiceCursor.getString(invoiceCursor.getColumnIndex("company_id"));
            String companyJson = invoiceCursor.getString(invoiceCursor.getColumnIndex("data_company_info"));
            String billingJson = invoiceCursor.getString(invoiceCursor.getColumnIndex("data_payment_info"));
            String labelsJson = invoiceCursor.getString(invoiceCursor.getColumnIndex("data_custom_labels"));
            fragment.designInfo = invoiceCursor.getString(invoiceCursor.getColumnIndex("data_design_info"));
            String attachments = invoiceCursor.getString(invoiceCursor.getColumnIndex("in_attachments"));
            fragment.discountCurrencyStyle = invoiceCursor.getInt(invoiceCursor.getColumnIndex("item_discount_currency_style"));
            fragment.discountStyle = invoiceCursor.getInt(invoiceCursor.getColumnIndex("item_discount_style"));
            fragment.discountValue = invoiceCursor.getDouble(invoiceCursor.getColumnIndex("item_discount_value"));
            // The reminder time is stored as text. A null or non-numeric value makes
            // Long.parseLong throw, which is caught, and remindDate keeps its earlier value.
            String remindDate = invoiceCursor.getString(invoiceCursor.getColumnIndex("remindDate"));
            try {
                fragment.remindDate = Long.parseLong(remindDate);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Labels, company and payment details are parsed from their JSON columns; generatePdf
            // substitutes empty objects for any that come back null.
            fragment.customLabels = SyncHelper.invoiceLabelsFromJson(fragment.context, labelsJson);
            fragment.companyInfo = SyncHelper.companyFromJson(companyJson);
            fragment.paymentInfo = SyncHelper.billingFromJson(billingJson);

            fragment.pdfFields.put("in_prefix", fragment.invoicePrefix);
            fragment.pdfFields.put("invoiceNum", fragment.invoiceNumber + "");
            fragment.pdfFields.put("invoiceDate", AppUtils.formatMediumDateAlt(fragment.issueDate));
            fragment.pdfFields.put("dueDate", AppUtils.formatMediumDateAlt(fragment.dueDate));

            // The payment term is in whole days, rounded so a clock change drops no day. A due
            // date 2,588,400,000 ms (29.96 days) after the issue date gives 30.
            int term = (int) Math.round((fragment.dueDate - fragment.issueDate) / 86400000.0);
            fragment.pdfFields.put("termDay", term + "");

            fragment.pdfFields.put("tax_inclusive", fragment.taxInclusive + "");
            fragment.pdfFields.put("in_attachments", attachments);
            fragment.pdfFields.put("comment", description);

            // The database helper supplies the paid amount, which is rounded half-up to two
            // places, so 40.005 becomes 40.01.
            fragment.paidAmount = fragment.dbHelper.getPaidAmount(invoiceID);
            fragment.paidAmount = BigDecimal.valueOf(fragment.paidAmount).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
            fragment.pdfFields.put("paid", AppUtils.formatDecimal(fragment.paidAmount));

            // The design JSON decides the PDF style, logo and signature. A null result skips the
            // signature and logo handling, and generatePdf later falls back to default
            // InvoiceOptions.
            fragment.invoiceInfo = SyncHelper.designFromJson(fragment.designInfo);
            if (fragment.invoiceInfo != null) {
                fragment.signatureId = fragment.invoiceInfo.signId;
                // A signature whose png is not on the device is downloaded from its id.jpg key and
                // saved under the png name, with LogoScaleTask given the target file.
                if (!TextUtils.isEmpty(fragment.signatureId)) {
                    String signFolder = fragment.storagePath + "/Image/signature";
                    File signFile = new File(signFolder, fragment.signatureId + ".png");
                    if (!signFile.exists()) {
                        downloader.download(signFolder, fragment.signatureId + ".jpg", fragment.signatureId + ".png",
                                new LogoScaleTask(fragment, signFile));
                    }
                }

                // signed follows the design even when no signature id is set.
                fragment.signed = fragment.invoiceInfo.addSign;

                // A missing logo png is fetched the same way into the photos folder, with
                // InvoiceSyncTask as the callback.
                String logo = fragment.invoiceInfo.logoId;
                if (!TextUtils.isEmpty(logo)) {
                    String logoFolder = fragment.storagePath + "/Image/photos";
                    File logoFile = new File(logoFolder, logo + ".png");
                    if (!logoFile.exists()) {
                        downloader.download(logoFolder, logo + ".jpg", logo + ".png",
                                new InvoiceSyncTask(fragment));
                    }
                }
            }

            // Attachments are newline-separated ids. For each id whose full-size jpg is missing,
            // both the full image and its _s thumbnail are downloaded into the crop folder, with
            // no callback.
            if (!TextUtils.isEmpty(attachments)) {
                String[] array = attachments.split("\\n");
                for (int i = 0; i < array.length; i++) {
                    String filename = array[i] + ".jpg";
                    String thumbName = array[i] + "_s" + ".jpg";
                    String attachmentDir = fragment.storagePath + "/Image/crop";
                    File file = new File(attachmentDir, filename);
                    if (!file.exists()) {
                        downloader.download(attachmentDir, filename, filename, null);
                        downloader.download(attachmentDir, thumbName, thumbName, null);
                    }
                }
            }
        }
        invoiceCursor.close();

        // The client is looked up by the id read above; a null result leaves clientName as it was.
        ClientInfo clientInfo = fragment.dbHelper.getClient(fragment.clientId);
        fragment.clientData = clientInfo;
        if (clientInfo != null) {
            fragment.clientName = clientInfo.name;
        }

        // An estimate link that cannot be found undeleted clears estimateId, which hides the link
        // button.
        if (!TextUtils.isEmpty(fragment.estimateId)) {
            Cursor estimateCursor = fragment.dbHelper.queryUndeletedInvoice(fragment.estimateId);
            if (estimateCursor.getCount() > 0) {
                fragment.estimateNumber = app.invoice.AppUtils.getIntColumn(estimateCursor, "in_number");
            } else {
                fragment.estimateId = null;
            }
            estimateCursor.close();
        }

        // Builds one map per line item and adds each rounded line amount into the subtotal.
        ArrayList<Map<String, String>> productsArray = new ArrayList<>();
        Cursor productsCursor = fragment.dbHelper.getItemsOfInvoice(invoiceID);
        double lineSubtotal = 0;
        while (productsCursor.moveToNext()) {
            String itemName = productsCursor.getString(productsCursor.getColumnIndex("item_name"));
            String itemCode = productsCursor.getString(productsCursor.getColumnIndex("item_code"));
            double unitPrice = productsCursor.getDouble(productsCursor.getColumnIndex("item_unit_price"));
            double quantity = productsCursor.getDouble(productsCursor.getColumnIndex("item_quantity"));
            int currencyStyle = productsCursor.getInt(productsCursor.getColumnIndex("item_discount_currency_style"));
            int amountStyle = productsCursor.getInt(productsCursor.getColumnIndex("item_discount_style"));
            double discountValue = productsCursor.getDouble(productsCursor.getColumnIndex("item_discount_value"));
            String description = productsCursor.getString(productsCursor.getColumnIndex("data_description"));
            String taxId = productsCursor.getString(productsCursor.getColumnIndex("item_tax_id"));
            double taxRate = productsCursor.getDouble(productsCursor.getColumnIndex("item_tax_rate"));

            long start = productsCursor.getLong(productsCursor.getColumnIndex("data_date0"));
            long end = productsCursor.getLong(productsCursor.getColumnIndex("data_date1"));
            int type = productsCursor.getInt(productsCursor.getColumnIndex("data_type"));
            int isAllDay = productsCursor.getInt(productsCursor.getColumnIndex("item_time_isAllDay"));

            // Items of data type 2 show a formatted range of their start and end times in place of
            // a name.
            if (type == 2) {
                itemName = AppUtils.formatDateRange(start, end, isAllDay);
            }

            // percentage discounts are divided by 100, fixed discounts are taken as they are
            BigDecimal bDiscount;
            // Line discount sign: amountStyle 0 subtracts, and any other value adds. Quantity 3 at
            // 10.00 with 15 percent gives -4.50 and an amount of 25.50 under style 0, or +4.50 and
            // 34.50 otherwise. A fixed 5 under style 0 gives -5 and 25.00.
            if (amountStyle == 0) {
                if (currencyStyle == 0) {
                    // Each double goes through its string form into BigDecimal, so the decimal
                    // digits as printed are multiplied, not the binary value.
                    BigDecimal bDiscountNeg = new BigDecimal(-quantity + "");
                    bDiscountNeg = bDiscountNeg.multiply(new BigDecimal(unitPrice + ""));
                    bDiscountNeg = bDiscountNeg.multiply(new BigDecimal(discountValue + ""));
                    bDiscount = bDiscountNeg.divide(new BigDecimal(100), 5, BigDecimal.ROUND_HALF_UP)
                            .setScale(2, BigDecimal.ROUND_HALF_UP);
                } else {
                    bDiscount = new BigDecimal(-discountValue + "");
                }
            } else {
                if (currencyStyle == 0) {
                    BigDecimal bDiscountPlus = new BigDecimal(quantity + "");
                    bDiscountPlus = bDiscountPlus.multiply(new BigDecimal(unitPrice + ""));
                    bDiscountPlus = bDiscountPlus.multiply(new BigDecimal(discountValue + ""));
                    bDiscount = bDiscountPlus.divide(new BigDecimal(100), 5, BigDecimal.ROUND_HALF_UP)
                            .setScale(2, BigDecimal.ROUND_HALF_UP);
                } else {
                    bDiscount = new BigDecimal(discountValue + "");
                }
            }

            // The line amount is quantity times unit price plus the signed discount, rounded
            // half-up to two places.
            BigDecimal bAmount = new BigDecimal(quantity + "").multiply(new BigDecimal(unitPrice + ""));
            double amount = bAmount.add(bDiscount).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
            // The stored discount keeps its sign, so a subtracted discount shows as a negative
            // number.
            double discount = bDiscount.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();

            Map<String, String> map = new HashMap<>();
            map.put("name", itemName);
            map.put("description", description);
            map.put("amount", AppUtils.formatDecimal(amount));
            map.put("discount", AppUtils.formatDecimal(discount));
            map.put("unit_price", AppUtils.formatDecimal(unitPrice));
            map.put("itemCode", itemCode);
            map.put("qty", AppUtils.formatDecimal(quantity));

            // The tax rate is stored as an unformatted string, for example 8.0; zero and negative
            // rates are stored as 0.
            if (taxRate > 0) {
                //tax rate
                map.put("tax", taxRate + "");
            } else {
                map.put("tax", "0");
            }

            // Only the two-decimal amount is added to the subtotal, so the subtotal matches the
            // sum of the shown line amounts.
            productsArray.add(map);
            lineSubtotal += amount;
        }
        productsCursor.close();

        // The invoice-wide discount applies to the rounded subtotal, with the same sign rule as
        // line discounts. overallDiscountPercent gives it as a signed percentage so it can be
        // spread over the items. Ten percent of 100 gives -10.00 and -10; a fixed 10 on a subtotal
        // of 200 gives -10 and -5.
        lineSubtotal = BigDecimal.valueOf(lineSubtotal).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
        double subtotal = lineSubtotal;
        BigDecimal overallDiscount;
        double overallDiscountPercent;
        if (fragment.discountStyle == 0) {
            if (fragment.discountCurrencyStyle == 0) {
                BigDecimal total = new BigDecimal(-subtotal + "");
                total = total.multiply(new BigDecimal(fragment.discountValue + ""));
                overallDiscount = total.divide(new BigDecimal(100), 5, BigDecimal.ROUND_HALF_UP)
                        .setScale(2, BigDecimal.ROUND_HALF_UP);
                overallDiscountPercent = -fragment.discountValue;
            } else {
                overallDiscount = new BigDecimal(-fragment.discountValue + "");
                // A fixed discount on a zero subtotal gives a percentage of 0, which avoids
                // dividing by zero.
                overallDiscountPercent = subtotal == 0 ? 0 : (-fragment.discountValue * 100.0) / subtotal;
            }
        } else {
            if (fragment.discountCurrencyStyle == 0) {
                BigDecimal total = new BigDecimal(subtotal + "");
                total = total.multiply(new BigDecimal(fragment.discountValue + ""));
                overallDiscount = total.divide(new BigDecimal(100), 5, BigDecimal.ROUND_HALF_UP)
                        .setScale(2, BigDecimal.ROUND_HALF_UP);
                overallDiscountPercent = fragment.discountValue;
            } else {
                overallDiscount = new BigDecimal(fragment.discountValue + "");
                overallDiscountPercent = subtotal == 0 ? 0 : (fragment.discountValue * 100.0) / subtotal;
            }
        }
        // Stored as discount_amount with its sign, for example -10.00.
        double discount = overallDiscount.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
        fragment.pdfFields.put("subtotal", AppUtils.formatDecimal(subtotal));
        fragment.pdfFields.put("discount_amount", AppUtils.formatDecimal(discount));

        // totalBeforeTax is the subtotal plus the signed overall discount.
        BigDecimal totalBeforeTax = new BigDecimal(subtotal + "").add(overallDiscount);
        double totalTax = 0;
        // Each line is taxed on its amount after its share of the overall discount. A rate or
        // amount that will not parse counts as 0.
        for (Map<String, String> map : productsArray) {
            String taxRate = map.get("tax");
            String amount = map.get("amount");

            double taxRateValue = 0, amountValue = 0;
            if (!TextUtils.isEmpty(taxRate)) {
                try {
                    taxRateValue = Double.parseDouble(taxRate);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (!TextUtils.isEmpty(amount)) {
                try {
                    amountValue = Double.parseDouble(amount);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // share of the overall discount that falls on this item
            BigDecimal bItemDiscount = new BigDecimal(amountValue + "");
            // A 25.50 line with a -10 percent share gets -2.55.
            bItemDiscount = bItemDiscount.multiply(new BigDecimal(overallDiscountPercent + ""));
            bItemDiscount = bItemDiscount.divide(new BigDecimal(100), 5, BigDecimal.ROUND_HALF_UP)
                    .setScale(2, BigDecimal.ROUND_HALF_UP);

            BigDecimal amountPlus;
            // Inclusive: with that 25.50 line, a -2.55 share and 8 percent tax, 22.95 × 100 / 108
            // gives a net base of 21.25. Exclusive: the base is simply 22.95.
            if (fragment.taxInclusive == 1) {
                // take the tax back out of a tax-inclusive amount
                BigDecimal temp = new BigDecimal(amountValue + "").add(bItemDiscount);
                temp = temp.multiply(new BigDecimal(100));
                temp = temp.divide(new BigDecimal((100.0 + taxRateValue) + ""), 5, BigDecimal.ROUND_HALF_UP);
                amountPlus = temp;
            } else {
                BigDecimal temp = new BigDecimal(amountValue + "");
                amountPlus = temp.add(bItemDiscount);
            }

            // Tax is rate times base over 100, rounded half-up to two places: 8 percent on 21.25
            // gives 1.70, and on 22.95 gives 1.84.
            double itemTax = new BigDecimal(taxRateValue + "").multiply(amountPlus)
                    .divide(new BigDecimal(100), 2, BigDecimal.ROUND_HALF_UP).doubleValue();

            // Each line's tax is added unrounded into the total, and stored formatted in that
            // line's map.
            totalTax += itemTax;
            map.put("tax_amount", AppUtils.formatDecimal(itemTax));
        }

        // The list is replaced rather than refilled in place, so a PDF build still reading the
        // previous list is left undisturbed.
        fragment.lineItems = productsArray;
        // The summed taxes are rounded again, because adding doubles can leave stray trailing
        // digits.
        totalTax = BigDecimal.valueOf(totalTax).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
        fragment.pdfFields.put("tax", AppUtils.formatDecimal(totalTax));

        // Tax is added only when taxInclusive is 0. A subtotal of 100, a discount of -10 and tax
        // of 7.20 give 97.20 when exclusive and 90.00 otherwise.
        if (fragment.taxInclusive == 0) {
            BigDecimal totalAmount = totalBeforeTax.add(new BigDecimal(totalTax + ""));
            fragment.totalAmount = totalAmount.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
        } else {
            fragment.totalAmount = totalBeforeTax.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
        }

        fragment.totalAmount = BigDecimal.valueOf(fragment.totalAmount).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
        // Balance due is total minus paid, rounded; it becomes negative when more has been paid
        // than the total.
        fragment.balanceDue = fragment.totalAmount - fragment.paidAmount;
        fragment.balanceDue = BigDecimal.valueOf(fragment.balanceDue).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();

        fragment.pdfFields.put("balance", AppUtils.formatDecimal(fragment.balanceDue));
        fragment.pdfFields.put("total", AppUtils.formatDecimal(fragment.totalAmount));

        long now = System.currentTimeMillis();
        // Opening the invoice marks its reminders read with the current time.
        fragment.dbHelper.markInvoiceRemindersRead(invoiceID, now);
    }

    /**
     * Supplies empty label, company and payment objects on the calling thread if any are missing.
     * It then builds the PDF on the executor with the layout chosen by invoiceInfo.style and posts
     * the path as message 1. A style outside 0 to 6, or a build that throws, posts null. The build
     * reads the shared fields when it runs, not when it is queued.
     */
    public final void generatePdf(final String filename) {
        if (customLabels == null) {
            customLabels = new CustomLabels(context);
        }
        if (companyInfo == null) {
            companyInfo = new CompanyInfo();
        }
        if (paymentInfo == null) {
            paymentInfo = new PaymentInfo();
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // invoiceInfo gets its default inside the task, so a build queued before the first
                // load finishes still has a style to switch on.
                if (invoiceInfo == null) {
                    invoiceInfo = new InvoiceOptions();
                }
                String pdfPath = null;
                InvoicePdfBuilder builder = new InvoicePdfBuilder(context);
                try {
                    // Styles 0 to 6 each map to one builder method; all receive the same
                    // arguments.
                    switch (invoiceInfo.style) {
                        case 0:
                            pdfPath = builder.createPdf(filename, invoiceInfo, customLabels, companyInfo, paymentInfo, clientData,
                                    lineItems, pdfFields);
                            break;
                        case 1:
                            pdfPath = builder.writeInvoicePdf(filename, invoiceInfo, customLabels, companyInfo, paymentInfo, clientData,
                                    lineItems, pdfFields);
                            break;
                        case 2:
                            pdfPath = builder.createPdf2(filename, invoiceInfo, customLabels, companyInfo, paymentInfo, clientData,
                                    lineItems, pdfFields);
                            break;
                        case 3:
                            pdfPath = builder.createInvoicePdf(filename, invoiceInfo, customLabels, companyInfo, paymentInfo, clientData,
                                    lineItems, pdfFields);
                            break;
                        case 4:
                            pdfPath = builder.createInvoicePdf2(filename, invoiceInfo, customLabels, companyInfo, paymentInfo, clientData,
                                    lineItems, pdfFields);
                            break;
                        case 5:
                            pdfPath = builder.createInvoicePdf3(filename, invoiceInfo, customLabels, companyInfo, paymentInfo, clientData,
                                    lineItems, pdfFields);
                            break;
                        case 6:
                            pdfPath = builder.createInvoicePdf4(filename, invoiceInfo, customLabels, companyInfo, paymentInfo, clientData,
                                    lineItems, pdfFields);
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Message message = new Message();
                message.what = 1;
                message.obj = pdfPath;
                uiHandler.sendMessage(message);
            }
        });
    }

    /**
     * Adds a fixed gap below list rows.
     */
    public final class SpacingItemDecoration extends RecyclerView.ItemDecoration {

        public int spacing;

        public SpacingItemDecoration(int spacing) {
            this.spacing = spacing;
        }

        @Override
        public final void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // A child whose position is below the adapter's item count gets the gap.
            // getChildPosition returns -1 for a child with no position, and that also passes.
            int childAdapterPosition = parent.getChildPosition(view);
            if (childAdapterPosition < state.getItemCount()) {
                outRect.bottom = spacing;
            }
        }
    }

    /**
     * Dispatches on view id. Actions that change the invoice write locally first, update the
     * views, then hand cloud sync to the executor and refresh the host lists.
     */
    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            // Back removes this fragment. The report detail is refreshed only if something changed
            // and the host gave a back listener.
            case R.id.back_iv:
                androidx.fragment.app.FragmentManager fragmentManager = getFragmentManager();
                androidx.fragment.app.FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.remove(InvoiceDetailFragment.this);
                transaction.commit();
                if (changed) {
                    if (backListener != null) {
                        backListener.refreshReportDetail();
                    }
                }
                break;
            // The payment is entered in a separate screen that is given the current total; its
            // result returns under 872.
            case R.id.item_add_payment:
                intent = new Intent(context, AddPaymentActivityTab.class);
                intent.putExtra("isEdit", false);
                intent.putExtra("invoice_id", invoiceId);
                intent.putExtra("total_amount", totalAmount);
                startActivityForResult(intent, 872);
                hideBottomMenu();
                break;
            // Toggles the sent status, 0 to 1 and 1 to 0. Then the status badge and the menu label
            // switch to match.
            case R.id.item_mark_status:
                changed = true;
                if (sentFlag == 0) {
                    sentFlag = 1;
                } else {
                    sentFlag = 0;
                }

                if (sentFlag == 0) {
                    sentStatusText.setText(context.getResources().getString(R.string.unsent));
                    sentStatusText.setBackgroundResource(R.drawable.status_unsent_bt);
                    markStatusText.setText(context.getResources().getString(R.string.mark_as_sent));
                } else {
                    sentStatusText.setText(context.getResources().getString(R.string.sent));
                    sentStatusText.setBackgroundResource(R.drawable.status_sent_bt);
                    markStatusText.setText(context.getResources().getString(R.string.mark_as_unsent));
                }

                long now = System.currentTimeMillis();
                dbHelper.updateSent(invoiceId, sentFlag, now);
                final String logId = UUID.randomUUID().toString();
                final InvoiceRecord log = new InvoiceRecord();
                log.createAt = now;

                // History type 8 records marking as sent, and type 9 marking as unsent.
                if (sentFlag == 1) {
                    log.type = 8;
                } else {
                    log.type = 9;
                }
                log.id = logId;
                log.fatherId = invoiceId;
                log.syncAt = now;
                dbHelper.insertHistory(log, MyApplication.userId, 0);
                // The entry is in the local database before InvoiceRetryTask gets it on the
                // executor.
                executor.execute(new InvoiceRetryTask(this, log, logId));

                hideBottomMenu();
                invoiceListener.refreshMainFragments();
                break;
            // Printing uses A4 and the path and page count of the last finished build; both are
            // unset until a message 1 with a path has arrived.
            case R.id.item_print:
                PrintAttributes.Builder builder = new PrintAttributes.Builder();
                builder.setMediaSize(PrintAttributes.MediaSize.ISO_A4);
                PrintAttributes printAttributes = builder.build();

                PrintManager printManager = (PrintManager) context.getSystemService(Context.PRINT_SERVICE);
                // The print job is named Invoice print; InvoicePrintAdapter reads from pdfPath.
                printManager.print("Invoice print", new InvoicePrintAdapter(pdfPath, pageCount), printAttributes);
                hideBottomMenu();
                break;
            // Deleting goes through a confirmation dialog; the work itself is in
            // DeleteInvoiceClickListener.
            case R.id.item_delete:
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                alertDialog.setMessage(R.string.delete_invoice_msg);
                alertDialog.setNegativeButton(R.string.cancel, null);
                alertDialog.setPositiveButton(R.string.delete, new DeleteInvoiceClickListener(this));
                alertDialog.create().show();
                break;
            case R.id.item_signature:
                // With a signature loaded and signed, the item removes it: the preview, the id and
                // the design's signId are cleared, the design is saved and the PDF is rebuilt.
                // Otherwise the signature screen opens under 876.
                if (signatureBitmap != null && signed) {
                    final String oldSignId = signatureId;
                    signatureImage.setImageDrawable(null);
                    signatureBitmap = null;
                    signatureId = null;
                    invoiceInfo.signId = null;

                    long date = System.currentTimeMillis();
                    final String invoiceJson = SyncHelper.designToJson(invoiceInfo);
                    dbHelper.updateInvoiceDesign(invoiceId, invoiceJson, date);

                    // The PDF is rebuilt from the cleared design before any cloud work starts.
                    generatePdf(invoiceTitle);

                    // The cloud design update and the file removal share one try block; if the
                    // update throws, the old signature is not deleted.
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            long syncDate = AppUtils.getNetworkTime();
                            try {
                                CloudSync.updateDesignInfo(invoiceId, invoiceJson, syncDate);
                                dbHelper.markInvoiceSynced(invoiceId, syncDate);

                                String settings = dbHelper.getDefaultDesign(MyApplication.userId);
                                if (!TextUtils.isEmpty(settings)) {
                                    JSONObject jsonObject = new JSONObject(settings);
                                    String fileId = jsonObject.optString("sign_id");
                                    // The old signature's cloud object and local png are deleted
                                    // only when it is not the default design's signature, so a
                                    // default signature survives being removed from one invoice.
                                    if (oldSignId != null && !oldSignId.equals(fileId)) {
                                        //delete the old signature from the cloud and the device
                                        TransferUtility transferUtility = TransferUtility.builder()
                                                .context(context)
                                                .awsConfiguration(AWSMobileClient.getInstance().getConfiguration())
                                                .s3Client(CloudSync.getS3Client(context))
                                                .build();
                                        TransferNetworkLossHandler.getInstance(context);

                                        // Signatures are stored in the cloud as id.jpg, the same
                                        // key loadInvoice downloads.
                                        String filename = oldSignId + ".jpg";
                                        try {
                                            CloudSync.getS3Client(context).deleteObject("invoicerpro-imagestorage", filename);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        String signPath = storagePath + "/Image/signature/" + oldSignId + ".png";
                                        File signFile = new File(signPath);
                                        if (signFile.exists()) {
                                            signFile.delete();
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } else {
                    Intent signIntent = new Intent(context, SignatureActivityTab.class);
                    startActivityForResult(signIntent, 876);
                }
                hideBottomMenu();
                break;
            // Editing opens the invoice form for this id under 801; its result either closes or
            // reloads this screen.
            case R.id.edit_tv:
                intent = new Intent(context, AddInvoiceActivityTab.class);
                intent.putExtra("data_type", 0);
                intent.putExtra("data_id", invoiceId);
                startActivityForResult(intent, 801);
                break;
            // The linked estimate's detail is added into detail_frame with the tag detail; this
            // fragment stays in place underneath.
            case R.id.link_estimate:
                EstimateDetailFragment detailFragment = new EstimateDetailFragment();
                Bundle bundle = new Bundle();
                bundle.putString("data_id", estimateId);
                detailFragment.setArguments(bundle);
                androidx.fragment.app.FragmentManager fragmentManager0 = getFragmentManager();
                androidx.fragment.app.FragmentTransaction transaction0 = fragmentManager0.beginTransaction();
                transaction0.add(R.id.detail_frame, detailFragment, "detail");
                transaction0.show(detailFragment);
                transaction0.commit();
                break;
            // Opening the menu hides the estimate link, hides Add payment when nothing is due, and
            // sets the sent and signature labels from the current state. Tapping again while it is
            // open closes it.
            case R.id.more_bt:
                if (bottomMenu.getVisibility() == View.GONE) {
                    linkEstimateButton.setVisibility(View.GONE);
                    bottomMenu.setVisibility(View.VISIBLE);
                    Animation animation = AnimationUtils.loadAnimation(context, R.anim.move_up);
                    bottomMenu.startAnimation(animation);

                    if (balanceDue <= 0) {
                        addPaymentText.setVisibility(View.GONE);
                    } else {
                        addPaymentText.setVisibility(View.VISIBLE);
                    }

                    if (sentFlag == 0) {
                        markStatusText.setText(context.getResources().getString(R.string.mark_as_sent));
                    } else {
                        markStatusText.setText(context.getResources().getString(R.string.mark_as_unsent));
                    }

                    if (signatureBitmap != null && signed) {
                        signatureImage.setImageBitmap(signatureBitmap);
                        signatureTitleText.setText(R.string.delete_signature);
                    } else {
                        signatureTitleText.setText(R.string.add_signature);
                    }
                } else {
                    hideBottomMenu();
                }
                break;
            case R.id.email_bt:
                // Nothing is sent until a finished PDF build has set pdfPath.
                if (TextUtils.isEmpty(pdfPath)) {
                    break;
                }
                File file = new File(pdfPath);
                Uri uri = null;
                if (file.exists()) {
                    // From Android N on, the file is shared through the app's FileProvider
                    // authority, the package name plus .fileprovider; earlier versions use a file
                    // Uri. If the path is a directory, the last listed file wins.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        if (file.isDirectory()) {
                            File[] filelist = file.listFiles();
                            for (File f : filelist) {
                                uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", f);
                            }
                        } else {
                            uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
                        }

                    } else {
                        if (file.isDirectory()) {
                            File[] fileList = file.listFiles();
                            for (File f : fileList) {
                                uri = Uri.fromFile(f);
                            }
                        } else {
                            if (file.isFile()) {
                                uri = Uri.fromFile(file);
                            }
                        }
                    }
                }
                if (uri == null) {
                    break;
                }

                // Only activities that accept a PDF send are checked. Those whose package or
                // activity name contains one of the listed mail-related substrings are kept, each
                // with its own intent bound to its package.
                final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                emailIntent.setType("application/pdf");
                List<Intent> availableIntents = new ArrayList<Intent>();
                PackageManager pm = context.getPackageManager();
                List<ResolveInfo> resInfo = pm.queryIntentActivities(emailIntent, 0);
                // If no activity accepts a PDF send at all, nothing happens and no toast is shown.
                if (!resInfo.isEmpty()) {
                    //iterate all apps and keep the email apps
                    for (ResolveInfo resolveInfo : resInfo) {
                        String packageName = resolveInfo.activityInfo.packageName;
                        Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                        sendIntent.setType("application/pdf");
                        sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Invoice");
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
                            sendIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        } else {
                            sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
                        }
                        //email app packages
                        if (resolveInfo.activityInfo.packageName.toLowerCase().contains("mail") ||
                                resolveInfo.activityInfo.name.toLowerCase().contains("mail") ||
                                resolveInfo.activityInfo.packageName.toLowerCase().contains("inbox") ||
                                resolveInfo.activityInfo.packageName.toLowerCase().contains("com.fsck.k9") ||
                                resolveInfo.activityInfo.name.toLowerCase().contains("blue")) {
                            sendIntent.setPackage(packageName);
                            availableIntents.add(sendIntent);
                        }
                    }
                    // The first matching app becomes the chooser's target and the rest become
                    // initial intents. Launching under 200 makes onActivityResult mark the invoice
                    // sent.
                    if (availableIntents.size() > 0) {
                        final Intent chooserIntent = Intent.createChooser(availableIntents.remove(0), getString(R.string.email));
                        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, availableIntents.toArray(new Parcelable[]{}));
                        try {
                            startActivityForResult(chooserIntent, 200);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(context, context.getResources().getString(R.string.no_mail_app), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(context, context.getResources().getString(R.string.no_mail_app), Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            // Records the rest of the balance as paid. With a total of 100 and 40 paid, a payment
            // of 60 and a type 3 history entry for 60 are stored, then the screen shows 100 paid
            // and 0 due.
            case R.id.paid_bt:
                if (balanceDue > 0) {
                    changed = true;
                    final String paidInvoiceId = invoiceId;
                    long nowPayment = System.currentTimeMillis();
                    dbHelper.setInvoicePaid(paidInvoiceId, nowPayment);

                    final PaymentRecord paymentRecord = new PaymentRecord();
                    paymentRecord.fatherId = paidInvoiceId;
                    paymentRecord.createAt = nowPayment;
                    paymentRecord.date = nowPayment;
                    // balanceDue must be read here and for the history entry before it is set to 0
                    // below.
                    paymentRecord.amount = balanceDue;
                    paymentRecord.description = null;
                    paymentRecord.editAt = nowPayment;

                    String paymentId = UUID.randomUUID().toString();
                    dbHelper.insertPayment(MyApplication.userId, paymentId, paymentRecord, 0);

                    final String statusLogId = UUID.randomUUID().toString();
                    final InvoiceRecord statusLog = new InvoiceRecord();
                    statusLog.createAt = nowPayment;
                    statusLog.type = 3;
                    statusLog.id = statusLogId;
                    statusLog.fatherId = paidInvoiceId;
                    statusLog.payAmount = balanceDue;
                    statusLog.syncAt = nowPayment;
                    dbHelper.insertHistory(statusLog, MyApplication.userId, 0);

                    // Fields and views are updated in place, without a reload.
                    balanceDue = 0;
                    paidText.setText(MyApplication.currencySymbol + AppUtils.formatDecimal(totalAmount));
                    balanceDueText.setText(MyApplication.currencySymbol + AppUtils.formatDecimal(balanceDue));

                    paidStatusText.setText(context.getResources().getString(R.string.paid));
                    paidStatusText.setBackgroundResource(R.drawable.status_paid_bt);
                    paidStatusText.setTextColor(context.getResources().getColor(R.color.dark_green));

                    // SyncJobTask gets the invoice id, the history entry and its id on the
                    // executor.
                    executor.execute(new SyncJobTask(this, paidInvoiceId, statusLog, statusLogId));

                    // The PDF fields are patched directly so the rebuild below shows the full
                    // payment without waiting for a reload.
                    pdfFields.put("balance", AppUtils.formatDecimal(balanceDue));
                    pdfFields.put("paid", AppUtils.formatDecimal(totalAmount));

                    Drawable drawable = context.getResources().getDrawable(R.mipmap.invoice_detail_page_paid);
                    drawable.setColorFilter(context.getResources().getColor(R.color.text_light_gray), PorterDuff.Mode.SRC_IN);
                    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                    paidButtonText.setCompoundDrawables(null, drawable, null, null);
                    paidButtonText.setTextColor(context.getResources().getColor(R.color.text_light_gray));
                    paidButtonText.setEnabled(false);

                    generatePdf(invoiceTitle);
                    invoiceListener.refreshMainFragments();
                }
                break;
            case R.id.history_tv:
                intent = new Intent(context, InvoiceHistoryActivityTab.class);
                intent.putExtra("data_id", invoiceId);
                intent.putExtra("data_type", 0);
                startActivity(intent);
                break;
            // Tapping the menu's own background closes it.
            case R.id.bottom_menu:
                hideBottomMenu();
                break;
            // Resolves a Uri the same way as email, then opens a generic share chooser under 700,
            // which onActivityResult ignores.
            case R.id.share_bt:
                if (TextUtils.isEmpty(pdfPath)) {
                    break;
                }
                File pdfFile = new File(pdfPath);
                Uri uri1 = null;
                if (pdfFile.exists()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        if (pdfFile.isDirectory()) {
                            File[] filelist = pdfFile.listFiles();
                            for (File f : filelist) {
                                uri1 = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", f);
                            }
                        } else {
                            uri1 = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", pdfFile);
                        }

                    } else {
                        if (pdfFile.isDirectory()) {
                            File[] fileList = pdfFile.listFiles();
                            for (File f : fileList) {
                                uri1 = Uri.fromFile(f);
                            }
                        } else {
                            if (pdfFile.isFile()) {
                                uri1 = Uri.fromFile(pdfFile);
                            }
                        }
                    }
                }
                if (uri1 != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        intent = new Intent(android.content.Intent.ACTION_SEND);
                        intent.setType("application/pdf");
                        intent.putExtra(Intent.EXTRA_STREAM, uri1);
                        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivityForResult(Intent.createChooser(intent, context.getResources().getString(R.string.share)), 700);
                    } else {
                        intent = new Intent();
                        intent.setAction(Intent.ACTION_SEND);
                        intent.setType("application/pdf");
                        intent.putExtra(Intent.EXTRA_STREAM, uri1);
                        startActivityForResult(Intent.createChooser(intent, context.getResources().getString(R.string.share)), 700);
                    }
                }
                // A type 7 history entry is written only when there was a file to share.
                if (uri1 == null) {
                    break;
                }
                // The type 7 entry is written when the chooser opens, not when anything is
                // actually sent.
                long now1 = System.currentTimeMillis();
                final String logId1 = UUID.randomUUID().toString();
                final InvoiceRecord log1 = new InvoiceRecord();
                log1.createAt = now1;
                log1.type = 7;
                log1.id = logId1;
                log1.fatherId = invoiceId;
                log1.syncAt = now1;
                dbHelper.insertHistory(log1, MyApplication.userId, 0);
                executor.execute(new InvoiceUploadTask(this, log1, logId1));

                hideBottomMenu();
                break;
            // The reminder screen gets the current reminder, due date and ids; its result returns
            // under 890.
            case R.id.reminder_bt:
                intent = new Intent(context, ReminderActivityTab.class);
                intent.putExtra("remindDate", remindDate);
                intent.putExtra("dueDate", dueDate);
                intent.putExtra("invoiceID", invoiceId);
                intent.putExtra("clientID", clientId);
                intent.putExtra("companyID", companyId);
                startActivityForResult(intent, 890);
                break;
            default:
                break;
        }
    }

    /**
     * Restores the estimate link hidden while the menu was open, if the invoice has one, then
     * hides the menu with a downward animation.
     */
    public final void hideBottomMenu() {
        if (!TextUtils.isEmpty(estimateId)) {
            linkEstimateButton.setVisibility(View.VISIBLE);
        }
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.move_down);
        bottomMenu.startAnimation(animation);
        bottomMenu.setVisibility(View.GONE);
    }

    /**
     * Recomputes the width value and reloads the current PDF pages so they fit the new screen
     * size.
     */
    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        layoutMode = AppUtils.getScreenWidth(activity);
        itemAdapter.loadPage(layoutMode, pdfPath);
        itemAdapter.notifyDataSetChanged();
    }

    /**
     * Reads data_id and show_back from the arguments. With no id, the fragment asks to be removed,
     * but the setup below still runs.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            invoiceId = bundle.getString("data_id");

            if (bundle.containsKey("show_back")) {
                showBack = bundle.getBoolean("show_back");
            }
        }
        if (TextUtils.isEmpty(invoiceId)) {
            androidx.fragment.app.FragmentManager fragmentManager = getFragmentManager();
            androidx.fragment.app.FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.remove(InvoiceDetailFragment.this);
            transaction.commit();
        }

        // Storage path, database helper, empty item list, executor and width value are all ready
        // before onCreateView starts the first load.
        storagePath = AppUtils.getStorageDirPath(context);
        dbHelper = new app.invoice.InvoiceDao(context);

        lineItems = new ArrayList<>();
        // Two threads let a PDF build or cloud sync run while another task is still busy.
        executor = Executors.newFixedThreadPool(2);
        layoutMode = AppUtils.getScreenWidth(activity);

        broadcastManager = androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context);
        final IntentFilter filter = new IntentFilter();
        filter.addAction("sync_data");
        filter.addAction("company_change");
        filter.addAction("new_notification");

        // Registered here and unregistered in onDestroy.
        broadcastManager.registerReceiver(updateReceiver, filter);
    }

    /**
     * Only new_notification for this invoice has any effect: the reminder icon and texts are
     * recoloured by whether remindDate has passed. sync_data and company_change are received but
     * change nothing.
     */
    public BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("new_notification".equals(action)) {
                final String incomingId = intent.getStringExtra("invoiceID");
                if (invoiceId != null && invoiceId.equals(incomingId)) {
                    long now = System.currentTimeMillis();
                    if (remindDate < now) {
                        remindIcon.setImageResource(R.mipmap.icon_reminder_none);
                        remindDateTitle.setTextColor(getResources().getColor(R.color.text_light_gray));
                        remindDateText.setTextColor(getResources().getColor(R.color.text_light_gray));
                    } else {
                        remindIcon.setImageResource(R.mipmap.icon_reminder_blue);
                        remindDateTitle.setTextColor(getResources().getColor(R.color.text_color));
                        remindDateText.setTextColor(getResources().getColor(R.color.text_color));
                    }
                }
            }
        }
    };

    /**
     * The host must implement both RefreshListener and ListRefresher; otherwise these casts throw
     * ClassCastException.
     */
    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        this.activity = getActivity();
        invoiceListener = ((RefreshListener) context);
        backListener = ((ListRefresher) context);
    }

    /**
     * Deletes the last built PDF, stops listening for broadcasts and shuts down the executor.
     * Tasks already queued still run, and new ones are rejected.
     */
    @Override
    public final void onDestroy() {
        super.onDestroy();
        if (!TextUtils.isEmpty(pdfPath)) {
            File file = new File(pdfPath);
            if (file.exists()) {
                file.delete();
            }
        }
        broadcastManager.unregisterReceiver(updateReceiver);
        executor.shutdown();
    }
}
