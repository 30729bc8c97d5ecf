/*
 * Shows one stored invoice in a dialog-sized screen and handles every action on it. onCreate
 * queues loadInvoice on a single-thread executor. loadInvoice fills this activity's fields from
 * the local database and computes line, tax and balance totals; message 0 then lets the
 * main-thread handler refresh the views and call renderPdf. renderPdf builds the PDF on the same
 * executor and posts message 1, whose handler draws page one into pdfImage. Clicks and returning
 * child screens write to the local DAO, add history records, queue cloud sync on that executor and
 * reload or re-render where needed; dataChanged decides whether the caller gets RESULT_OK.
 */
package com.elnovel.invoice.ui_tab.invoice;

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

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.amazonaws.mobile.client.AWSMobileClient;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferNetworkLossHandler;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.aws.DynamoDB.table.InvoiceTable;
import com.elnovel.invoice.ui.invoice.ReminderActivity;
import com.elnovel.invoice.ui_tab.estimate.EstimateDetailsActivityTab;
import com.elnovel.invoice.ui_tab.settings.SignatureActivityTab;
import com.elnovel.invoicepro.a.R;
import com.google.android.material.appbar.AppBarLayout;
import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;

import app.adapter.InvoicePrintAdapter;
import cloud.CloudSync;
import app.invoice.AppUtils;
import app.invoice.SyncHelper;
import app.invoice.actions.DetailImageLoadListener;
import app.invoice.actions.DetailRefreshListener;
import app.invoice.actions.ReminderClickListener;
import app.invoice.actions.SaveInvoiceTask;
import app.invoice.actions.SyncDetailTask;
import app.invoice.actions.SyncInvoiceTask;
import app.invoice.draw.CommonUtils;
import app.invoice.pdf.InvoicePdfBuilder;
import app.list.PasswordLockActivity;

import download.ImageDownloader;
import transfer.UploadListener;

import model.ClientInfo;
import model.CompanyInfo;
import model.CustomLabels;
import model.InvoiceOptions;
import model.InvoiceRecord;
import model.PaymentInfo;
import model.PaymentRecord;

import java.io.File;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends PasswordLockActivity, from which the inherited dialogWidth and setDialogSize come. One
 * onClick handles both the screen's own buttons and the item_* rows of the bottom menu built in
 * the more_bt case.
 */
public class InvoiceDetailActivityTab extends PasswordLockActivity implements View.OnClickListener {
  /**
   * The view fields below are looked up once in onCreate and get this activity as click listener,
   * except the menu rows, which are looked up each time the bottom menu is built.
   */
  public RelativeLayout emailButton;
  public RelativeLayout reminderButton;
  public TextView paidButtonText;
  public RelativeLayout paidButton;
  public RelativeLayout shareButton;
  public RelativeLayout moreButton;
  public RelativeLayout invoicePageButton;

  public TextView paidStatusText;
  public TextView sentStatusText;
  /**
   * addPaymentText and markStatusText are set only when the more_bt menu is inflated;
   * item_mark_status writes to markStatusText, so that row is reached only through that menu.
   */
  public TextView addPaymentText;
  public TextView markStatusText;
  public Button linkEstimateButton;
  public TextView signatureTitleText;
  public ImageView signatureImage;
  /**
   * Signature scaled to 48dp height, set by message 0 or by result 876 and cleared on removal;
   * together with hasSignature it decides whether the menu offers adding or deleting.
   */
  public Bitmap signatureBitmap = null;
  /**
   * Invoice-level discount read in loadInvoice: style 0 makes the amount negative and any other
   * style keeps it positive; currency style 0 works from the subtotal times the value, any other
   * style uses the value itself as a sum.
   */
  public int discountStyle;
  public double discountValue;
  public int discountCurrencyStyle;
  public ImageView previewImage;
  public ImageView pdfImage;
  public LinearLayout remindDateLayout;
  public TextView remindDateTitle;
  public TextView remindDateText;
  public ImageView remindIcon;
  /**
   * Key of the shown invoice, from the "data_id" extra; every database call and sync task in this
   * class uses it.
   */
  public String invoiceId;
  public PaymentInfo paymentInfo;
  public ClientInfo client;
  public Toolbar toolbar;
  public InvoiceOptions invoiceDesign;
  public CompanyInfo companyInfo;
  public CustomLabels customLabels;
  public app.invoice.InvoiceDao database;
  public String storageDir;
  public long issueDate;
  public long dueDate;
  /**
   * Reminder time in milliseconds; 0 or less hides the reminder row. Replaced by loadInvoice when
   * the stored text parses and by result 890.
   */
  public long remindDate = 0L;
  /**
   * 0 shows unsent and any other value shows sent; item_mark_status toggles it and result 200 sets
   * it to 1.
   */
  public int sentStatus;
  /**
   * Totals rounded half-up to two places by loadInvoice; balanceDue is totalAmount minus
   * paidAmount and drives the paid, partial or unpaid status, the paid button and the add-payment
   * row.
   */
  public double totalAmount = 0.0;
  public double balanceDue = 0.0;
  public double paidAmount = 0.0;
  /**
   * Set by any change made from this screen; back and home then return RESULT_OK to the caller.
   */
  public boolean dataChanged = false;

  /**
   * True when the starting intent has a "from_client" extra; it is passed to the edit screen, and
   * on return from editing this screen closes instead of reloading.
   */
  public boolean fromClient = false;

  /**
   * Numbering prefix from the user's numbering JSON; while empty, titles show the bare number.
   */
  public String invoicePrefix = "";
  public String estimatePrefix;
  public int invoiceNumber;

  /**
   * Holds the client's name after loadInvoice and is shown as the toolbar subtitle.
   */
  public String estimateDate;
  public String clientId;
  /**
   * String values handed to the PDF builder: dates, number, prefix, term, comment, attachments and
   * the computed subtotal, discount, tax, total, paid and balance. loadInvoice replaces the map on
   * each load; paid_bt patches paid and balance in place before re-rendering.
   */
  public HashMap invoiceData;
  /**
   * 1 means line prices already contain tax, so tax is extracted from them and not added to the
   * total; 0 adds tax on top.
   */
  public int taxInclusive;
  /**
   * Linked estimate id; loadInvoice sets it to null when no undeleted row exists, which hides
   * linkEstimateButton.
   */
  public String estimateId;

  public String companyId;

  /**
   * One string map per invoice item with keys name, description, amount, discount, unit_price,
   * itemCode, qty, tax and tax_amount. The list object is created once in onCreate and refilled by
   * each load.
   */
  public ArrayList<Map<String, String>> lineItems;
  /**
   * Path of the latest PDF from renderPdf, null until a render succeeds; email, share, preview and
   * print read it and onDestroy deletes the file.
   */
  public String pdfPath;
  public String invoiceTitle;
  /**
   * Id of the signature image; its local copy is storageDir/Image/signature/<id>.png and its
   * remote copy <id>.jpg.
   */
  public String signatureId;

  /**
   * One worker thread, so loads, renders and sync tasks run in submission order; a render queued
   * after a load sees the loaded fields.
   */
  public ExecutorService executor;
  /**
   * Raw design JSON from the invoice row; result 876 rewrites it with sign_id, sign_date and
   * add_sign before pushing it to the cloud.
   */
  public String designInfo;

  public InvoiceRecord pendingRecord;
  /**
   * Bottom menu from more_bt; a new dialog is built on every tap, and menu actions dismiss the
   * latest one.
   */
  public Dialog moreMenuDialog;
  /**
   * Page count of the last rendered PDF, passed to the print adapter.
   */
  public int pageCount;
  public int estimateNumber;
  /**
   * Mirrors the design's addSign flag; a signature bitmap alone does not make the menu offer
   * deletion.
   */
  public boolean hasSignature = false;

  /**
   * Box that page one is fitted into: dialogWidth minus 32dp, with a height of 1.42 times that
   * width. With dialogWidth 1000px and 32dp equal to 64px, the box is 936 by 1329.
   */
  public int pdfMaxWidth;
  public int pdfMaxHeight;

  public TextView dueDateText;
  public TextView paidText;
  public TextView balanceDueText;
  public TextView historyText;

  // what 0: invoice data loaded, what 1: PDF file generated (path in obj)
  public Handler messageHandler = new Handler(Looper.myLooper()) {
    // Runs on the looper of the thread that built the activity, the main thread, so views can be
    // changed here; the executor posts 0 after each loadInvoice and 1 after each renderPdf.
    @Override
    public final void handleMessage(Message msg) {
      super.handleMessage(msg);
      // A load or render that ends after onDestroy finds the executor shut down: nothing to show.
      if (isDestroyed())
        return;
      switch (msg.what) {
        case 0:
          // Title is the invoice string plus "_#INV42" for prefix INV and number 42, or "_#42"
          // with no prefix; it goes to renderPdf and to the toolbar.
          if (TextUtils.isEmpty(InvoiceDetailActivityTab.this.invoicePrefix))
            invoiceTitle = getResources().getString(R.string.invoice) + "_#" + InvoiceDetailActivityTab.this.invoiceNumber;
          else
            invoiceTitle = getResources().getString(R.string.invoice) + "_#" + InvoiceDetailActivityTab.this.invoicePrefix + InvoiceDetailActivityTab.this.invoiceNumber;
          // renderPdf only queues work, so the view updates below finish first and message 1
          // arrives later.
          renderPdf(invoiceTitle);
          toolbar.setTitle(invoiceTitle);
          toolbar.setSubtitle(estimateDate);
          dueDateText.setText(app.util.AppUtils.formatMediumDateAlt(dueDate));
          AppUtils.appendFormattedDoubleToView(paidAmount, new StringBuilder().append(MyApplication.currencySymbol), paidText);
          AppUtils.appendFormattedDoubleToView(balanceDue, new StringBuilder().append(MyApplication.currencySymbol), balanceDueText);
          if (sentStatus == 0) {
            sentStatusText.setText(getResources().getString(R.string.unsent));
            sentStatusText.setBackgroundResource(R.drawable.status_unsent_bt);
          } else {
            sentStatusText.setText(getResources().getString(R.string.sent));
            sentStatusText.setBackgroundResource(R.drawable.status_sent_bt);
          }

          // Status comes from the balance against the total. With total 100: balance 0 gives paid
          // and a greyed, disabled paid button; balance 60 gives partial; balance 100 or more
          // gives unpaid.
          if (balanceDue <= 0) {
            paidStatusText.setText(getResources().getString(R.string.paid));
            paidStatusText.setBackgroundResource(R.drawable.status_paid_bt);
            paidStatusText.setTextColor(getResources().getColor(R.color.dark_green));

            Drawable paidDrawable = getResources().getDrawable(R.mipmap.invoice_detail_page_paid);
            paidDrawable.setColorFilter(getResources().getColor(R.color.text_light_gray), PorterDuff.Mode.SRC_IN);
            paidDrawable.setBounds(0, 0, paidDrawable.getIntrinsicWidth(), paidDrawable.getIntrinsicHeight());
            paidButtonText.setCompoundDrawables(null, paidDrawable, null, null);
            paidButtonText.setTextColor(getResources().getColor(R.color.text_light_gray));
            paidButtonText.setEnabled(false);
          } else if (balanceDue > 0 && balanceDue < totalAmount) {
            paidStatusText.setText(getResources().getString(R.string.partial));
            paidStatusText.setBackgroundResource(R.drawable.status_partial_bt);
            paidStatusText.setTextColor(getResources().getColor(R.color.text_orange));

            Drawable paidDrawable = getResources().getDrawable(R.mipmap.invoice_detail_page_paid);
            paidDrawable.setColorFilter(getResources().getColor(R.color.theme_blue), PorterDuff.Mode.SRC_IN);
            paidDrawable.setBounds(0, 0, paidDrawable.getIntrinsicWidth(), paidDrawable.getIntrinsicHeight());
            paidButtonText.setCompoundDrawables(null, paidDrawable, null, null);
            paidButtonText.setTextColor(getResources().getColor(R.color.theme_blue));
            paidButtonText.setEnabled(true);
          } else if (balanceDue >= totalAmount) {
            paidStatusText.setText(getResources().getString(R.string.unpaid));
            paidStatusText.setBackgroundResource(R.drawable.status_unpaid_bt);
            paidStatusText.setTextColor(getResources().getColor(R.color.dark_green));

            Drawable paidDrawable = getResources().getDrawable(R.mipmap.invoice_detail_page_paid);
            paidDrawable.setColorFilter(getResources().getColor(R.color.theme_blue), PorterDuff.Mode.SRC_IN);
            paidDrawable.setBounds(0, 0, paidDrawable.getIntrinsicWidth(), paidDrawable.getIntrinsicHeight());
            paidButtonText.setCompoundDrawables(null, paidDrawable, null, null);
            paidButtonText.setTextColor(getResources().getColor(R.color.theme_blue));
            paidButtonText.setEnabled(true);
          }

          // The link button shows only while loadInvoice found the linked estimate, labelled with
          // the estimate prefix and number.
          if (!TextUtils.isEmpty(InvoiceDetailActivityTab.this.estimateId)) {
            linkEstimateButton.setVisibility(View.VISIBLE);
            if (TextUtils.isEmpty(estimatePrefix))
              linkEstimateButton.setText(getResources().getString(R.string.convert_from_estimate) + " #" + estimateNumber);
            else
              linkEstimateButton.setText(getResources().getString(R.string.convert_from_estimate) + " #" + estimatePrefix + estimateNumber);
          } else {
            linkEstimateButton.setVisibility(View.GONE);
          }

          // A reminder already in the past keeps its row but is greyed with the empty icon; a
          // future one uses the blue icon and normal text colour.
          if (InvoiceDetailActivityTab.this.remindDate > 0L) {
            remindDateLayout.setVisibility(View.VISIBLE);
            remindDateTitle.setText(app.util.AppUtils.formatMediumDateAlt(InvoiceDetailActivityTab.this.remindDate));
            remindDateText.setText(app.util.AppUtils.formatWeekdayTime(InvoiceDetailActivityTab.this.remindDate));
            long today = System.currentTimeMillis();
            if (InvoiceDetailActivityTab.this.remindDate < today) {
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
          // Only an existing local png is decoded here; a missing one is requested for download in
          // loadInvoice. The scale is 48dp over the bitmap height: a 96px target and a 300 by 150
          // image give 0.64, so 192 by 96.
          if (InvoiceDetailActivityTab.this.signatureId != null) {
            String signaturePath = InvoiceDetailActivityTab.this.storageDir + "/Image/signature/" + InvoiceDetailActivityTab.this.signatureId + ".png";
            if (CommonUtils.fileExists(signaturePath)) {
              Bitmap bitmap = BitmapFactory.decodeFile(signaturePath);

              if (bitmap != null) {
                int height = app.util.AppUtils.dpToPx(InvoiceDetailActivityTab.this, 48.0f);
                float bitmapHeight = height / (float) bitmap.getHeight();
                Matrix matrix = new Matrix();
                matrix.postScale(bitmapHeight, bitmapHeight);
                signatureBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
              }
            }
          }
          break;
        case 1:
          // A null path means the builder threw or the design style matched no template; the
          // previous page image then stays.
          if (msg.obj == null) {
            return;
          }

          String path = msg.obj.toString();
          if (!TextUtils.isEmpty(path)) {

            InvoiceDetailActivityTab.this.pdfPath = path;
            File pdfFile = new File(InvoiceDetailActivityTab.this.pdfPath);
            if (pdfFile.exists()) {
              Bitmap pageBitmap;
              try {
                ParcelFileDescriptor fileDescriptor = ParcelFileDescriptor.open(pdfFile, 268435456);
                PdfiumCore pdfiumCore = new PdfiumCore(InvoiceDetailActivityTab.this);
                PdfDocument pdfDocument = pdfiumCore.newDocument(fileDescriptor);
                // pageCount is kept for the print adapter.
                pageCount = pdfiumCore.getPageCount(pdfDocument);

                pdfiumCore.openPage(pdfDocument, 0);
                int width = pdfiumCore.getPageWidth(pdfDocument, 0);
                int height = pdfiumCore.getPageHeight(pdfDocument, 0);

                // Scale fits page one inside the box and keeps its aspect ratio: a 595 by 842 page
                // in a 936 by 1329 box gives min(1.573, 1.578) = 1.573, so 936 by 1324.
                float pdfScale = Math.min(pdfMaxWidth * 1.0F / width, pdfMaxHeight * 1.0F / height);
                width = (int) (width * pdfScale);
                height = (int) (height * pdfScale);

                pageBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

                // Only page 0 is opened and drawn; any exception is logged and leaves pdfImage
                // unchanged.
                pdfiumCore.renderPageBitmap(pdfDocument, pageBitmap, 0, 0, 0, width, height);
                pdfiumCore.closeDocument(pdfDocument);

                pdfImage.setImageBitmap(pageBitmap);
              } catch (Exception e) {
                e.printStackTrace();
              }
            }
          }
          break;
      }
    }
  };

  /**
   * Builds the PDF from the current fields on the executor and posts message 1 with its path.
   * Missing labels, company and payment info get empty defaults on the caller's thread and a
   * missing design gets one on the worker, so these are non-null when the builder is called.
   * Because the worker is shared, a call made after queueing loadInvoice renders the reloaded
   * data.
   */
  public final void renderPdf(String invoiceTitle) {
    if (this.customLabels == null)
      this.customLabels = new CustomLabels(this);
    if (this.companyInfo == null)
      this.companyInfo = new CompanyInfo();
    if (this.paymentInfo == null)
      this.paymentInfo = new PaymentInfo();
    executor.execute(new Runnable() {
      @Override
      public final void run() {
        String pdfPath = null;
        if (InvoiceDetailActivityTab.this.invoiceDesign == null) {
          invoiceDesign = new InvoiceOptions();
        }
        // style selects one of seven builder methods, 0 to 6; any other value leaves pdfPath null.
        int templateId = invoiceDesign.style;
        InvoicePdfBuilder pdfBuilder = new InvoicePdfBuilder(InvoiceDetailActivityTab.this);

        try {
          switch (templateId) {
            case 0:
              pdfPath = pdfBuilder.createPdf(invoiceTitle, invoiceDesign, customLabels, companyInfo, paymentInfo, client, lineItems, invoiceData);
              break;
            case 1:
              pdfPath = pdfBuilder.writeInvoicePdf(invoiceTitle, invoiceDesign, customLabels, companyInfo, paymentInfo, client, lineItems, invoiceData);
              break;
            case 2:
              pdfPath = pdfBuilder.createPdf2(invoiceTitle, invoiceDesign, customLabels, companyInfo, paymentInfo, client, lineItems, invoiceData);
              break;
            case 3:
              pdfPath = pdfBuilder.createInvoicePdf(invoiceTitle, invoiceDesign, customLabels, companyInfo, paymentInfo, client, lineItems, invoiceData);
              break;
            case 4:
              pdfPath = pdfBuilder.createInvoicePdf2(invoiceTitle, invoiceDesign, customLabels, companyInfo, paymentInfo, client, lineItems, invoiceData);
              break;
            case 5:
              pdfPath = pdfBuilder.createInvoicePdf3(invoiceTitle, invoiceDesign, customLabels, companyInfo, paymentInfo, client, lineItems, invoiceData);
              break;
            case 6:
              pdfPath = pdfBuilder.createInvoicePdf4(invoiceTitle, invoiceDesign, customLabels, companyInfo, paymentInfo, client, lineItems, invoiceData);
              break;
          }

        } catch (Exception e) {
          e.printStackTrace();
        }

        // Posted even when building failed, so the handler sees the null path and returns.
        Message msg = new Message();
        msg.what = 1;
        msg.obj = pdfPath;
        messageHandler.sendMessage(msg);
      }
    });
  }

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_invoice_detail);
    setDialogSize();

    Intent packageIntent = getIntent();
    if (packageIntent != null) {
      this.invoiceId = packageIntent.getStringExtra("data_id");
      if (packageIntent.hasExtra("from_client")) {
        this.fromClient = true;
      }
    }

    // An intent without a "data_id" extra, or with an empty one, makes the activity call finish().
    if (TextUtils.isEmpty(this.invoiceId))
      finish();
    ((AppBarLayout)findViewById(R.id.appbar)).setVisibility(View.VISIBLE);
    this.toolbar = (Toolbar)findViewById(R.id.toolbar);
    setSupportActionBar(this.toolbar);
    this.storageDir = app.util.AppUtils.getStorageDirPath(this);
    this.database = new app.invoice.InvoiceDao(this);
    this.lineItems = new ArrayList<>();
    // A fixed pool of one thread gives the strict ordering that loads, renders and syncs rely on.
    this.executor = Executors.newFixedThreadPool(1);

    pdfMaxWidth = dialogWidth - app.util.AppUtils.dpToPx(this, 32F);
    pdfMaxHeight = (int) (pdfMaxWidth * 1.42);

    String[] dateArr = getResources().getStringArray(R.array.default_remind_date);
    Arrays.asList(dateArr);

    this.dueDateText = (TextView)findViewById(R.id.due_date_tv);
    this.paidText = (TextView)findViewById(R.id.paid_tv);
    this.balanceDueText = (TextView)findViewById(R.id.balance_due_tv);
    this.historyText = (TextView)findViewById(R.id.history_tv);
    this.emailButton = (RelativeLayout)findViewById(R.id.email_bt);
    this.paidButton = (RelativeLayout)findViewById(R.id.paid_bt);
    this.moreButton = (RelativeLayout)findViewById(R.id.more_bt);
    this.invoicePageButton = (RelativeLayout)findViewById(R.id.invoice_page);
    this.previewImage = (ImageView)findViewById(R.id.preview_iv);
    this.paidStatusText = (TextView)findViewById(R.id.paid_status_tv);
    this.sentStatusText = (TextView)findViewById(R.id.sent_status_tv);
    this.linkEstimateButton = (Button)findViewById(R.id.link_estimate);
    this.paidButtonText = (TextView)findViewById(R.id.paid_bt_tv);
    this.shareButton = (RelativeLayout)findViewById(R.id.share_bt);
    this.pdfImage = (ImageView)findViewById(R.id.pdf_iv);
    this.reminderButton = (RelativeLayout)findViewById(R.id.reminder_bt);
    this.remindIcon = (ImageView)findViewById(R.id.remind_iv);
    this.remindDateLayout = (LinearLayout)findViewById(R.id.remind_date_ll);
    this.remindDateTitle = (TextView)findViewById(R.id.remind_date_title);
    this.remindDateText = (TextView)findViewById(R.id.remind_date_tv);
    this.shareButton.setOnClickListener(this);
    this.emailButton.setOnClickListener(this);
    this.paidButton.setOnClickListener(this);
    this.moreButton.setOnClickListener(this);
    this.historyText.setOnClickListener(this);
    this.invoicePageButton.setOnClickListener(this);
    this.previewImage.setOnClickListener(this);
    this.linkEstimateButton.setOnClickListener(this);
    this.reminderButton.setOnClickListener(this);
    // First load: loadInvoice fills the fields on the worker, then message 0 updates the views and
    // starts the render.
    this.executor.execute(new Runnable() {
      @Override
      public final void run() {
        loadInvoice(InvoiceDetailActivityTab.this, InvoiceDetailActivityTab.this.invoiceId);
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
    this.executor.shutdown();
    if (!TextUtils.isEmpty(this.pdfPath)) {
      File pdfFile = new File(this.pdfPath);
      if (pdfFile.exists())
        pdfFile.delete();
    }
  }

  /**
   * Back is handled on its key-down event: the result is set before finish(), and the event is
   * still passed to the base class.
   */
  @Override
  public final boolean onKeyDown(int keyCode, KeyEvent event) {
    // RESULT_OK tells the caller the invoice changed.
    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
      if (this.dataChanged)
        setResult(RESULT_OK);
      finish();
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public void onClick(View v) {
    File pdfFile;
    Uri fileUri;
    Intent intent;
    switch (v.getId()) {
      case R.id.history_tv:
        intent = new Intent(this, InvoiceHistoryActivityTab.class);
        intent.putExtra("data_id", this.invoiceId);
        intent.putExtra("data_type", 0);
        startActivity(intent);
        break;
      case R.id.email_bt:
        // When the path is a directory, the URI of the last listed file is used. On API 24 and up
        // the URI comes from FileProvider.getUriForFile; below that it comes from Uri.fromFile.
        if (this.pdfPath == null) break;
        pdfFile = new File(this.pdfPath);
        fileUri = null;
        if (pdfFile.exists()) {
          if (Build.VERSION.SDK_INT >= 24) {
            if (pdfFile.isDirectory()) {
              File[] arrayOfFile = pdfFile.listFiles();
              for (File file : arrayOfFile) {
                fileUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
              }
            } else {
              fileUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", pdfFile);
            }
          } else if (pdfFile.isDirectory()) {
            File[] arrayOfFile = pdfFile.listFiles();
            for (File file : arrayOfFile) {
              fileUri = Uri.fromFile(file);
            }
          } else if (pdfFile.isFile()) {
            fileUri = Uri.fromFile(pdfFile);
          }
        }

        // With no file to resolve, nothing happens and no message is shown.
        if (fileUri == null)
          break;

        // This generic intent only lists the PDF send handlers; each handler whose names match the
        // tests below gets its own intent bound to its package.
        Intent emailAppIntent = AppUtils.createTypedIntent("android.intent.action.SEND", "application/pdf");

        List<ResolveInfo> list = getPackageManager().queryIntentActivities(emailAppIntent, 0);
        ArrayList<Intent> targetedShareIntents = new ArrayList<Intent>();
        if (!list.isEmpty()) {
          for (ResolveInfo info : list) {
            Intent targeted = new Intent("android.intent.action.SEND");
            targeted.setType("application/pdf");
            targeted.putExtra("android.intent.extra.SUBJECT", "Invoice");

            if (Build.VERSION.SDK_INT >= 24) {
              targeted.putExtra("android.intent.extra.STREAM", fileUri);
              targeted.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
              targeted.putExtra("android.intent.extra.STREAM", fileUri);
            }

            // Matching is a lowercase substring test: a package containing "mail", "inbox" or
            // "com.fsck.k9", or an activity name containing "mail" or "blue", qualifies.
            if (info.activityInfo.packageName.toLowerCase().contains("mail") ||
                    info.activityInfo.name.toLowerCase().contains("mail") ||
                    info.activityInfo.packageName.toLowerCase().contains("inbox") ||
                    info.activityInfo.packageName.toLowerCase().contains("com.fsck.k9") ||
                    info.activityInfo.name.toLowerCase().contains("blue")) {
              targeted.setPackage(info.activityInfo.packageName);
              targetedShareIntents.add(targeted);
            }
          }

          if (targetedShareIntents.size() > 0) {
            // With three matching apps, the first intent becomes the chooser's main target and the
            // other two go in EXTRA_INITIAL_INTENTS. Request code 200 makes onActivityResult mark
            // the invoice sent when the chooser returns.
            Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), this.getString(R.string.email));
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[] {}));

            try {
              startActivityForResult(chooserIntent, 200);
            } catch (Exception e) {
              e.printStackTrace();
              Toast.makeText(this, getResources().getString(R.string.no_mail_app), Toast.LENGTH_SHORT).show();
            }
          } else {
            Toast.makeText(this, getResources().getString(R.string.no_mail_app), Toast.LENGTH_SHORT).show();
          }
        }
        break;
      // The URI is resolved as in the email case, but any app that accepts a PDF is offered here.
      case R.id.share_bt:
        if (this.pdfPath == null) break;
        pdfFile = new File(this.pdfPath);
        fileUri = null;
        if (pdfFile.exists()) {
          if (Build.VERSION.SDK_INT >= 24) {
            if (pdfFile.isDirectory()) {
              File[] arrayOfFile = pdfFile.listFiles();
              for (File file : arrayOfFile) {
                fileUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
              }
            } else {
              fileUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", pdfFile);
            }
          } else if (pdfFile.isDirectory()) {
            File[] arrayOfFile = pdfFile.listFiles();
            for (File file : arrayOfFile) {
              fileUri = Uri.fromFile(file);
            }
          } else if (pdfFile.isFile()) {
            fileUri = Uri.fromFile(pdfFile);
          }
        }

        // The read grant flag is set only on API 24 and up, where the URI comes from the
        // FileProvider.
        if (fileUri != null)
          if (Build.VERSION.SDK_INT >= 24) {
            Intent shareIntent = new Intent("android.intent.action.SEND");
            shareIntent.setType("application/pdf");
            shareIntent.putExtra("android.intent.extra.STREAM", fileUri);
            shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivityForResult(Intent.createChooser(shareIntent, getResources().getString(R.string.share)), 700);
          } else {
            Intent shareIntent = new Intent();
            shareIntent.setAction("android.intent.action.SEND");
            shareIntent.setType("application/pdf");
            shareIntent.putExtra("android.intent.extra.STREAM", fileUri);
            startActivityForResult(Intent.createChooser(shareIntent, getResources().getString(R.string.share)), 700);
          }

        // A history record of type 7 is written and synced whenever pdfPath is non-null, even when
        // no file URI was found and no chooser opened; SyncInvoiceTask runs on the shared worker
        // after any pending render.
        long today = System.currentTimeMillis();
        String syncId = UUID.randomUUID().toString();

        InvoiceRecord record = new InvoiceRecord();
        record.createAt = today;
        record.type = 7;
        record.id = syncId;
        record.fatherId = this.invoiceId;
        record.syncAt = today;


        database.insertHistory(record, MyApplication.userId, 0);
        executor.execute(new SyncInvoiceTask(this, record, syncId));

        if (this.moreMenuDialog != null)
          moreMenuDialog.dismiss();
        break;
      case R.id.invoice_page:
        this.previewImage.setVisibility(View.VISIBLE);
        break;
      // invoice_page only reveals the preview image; tapping that image opens the full preview
      // with pdfPath as it stands, which is null before the first render finishes.
      case R.id.preview_iv:
        intent = new Intent(this, InvoiceDetailPreviewActivityTab.class);
        intent.putExtra("pdfPath", this.pdfPath);
        startActivity(intent);
        break;
      case R.id.paid_bt:
        // Books the whole remaining balance as one payment. With total 250 and 100 paid, a payment
        // of 150 is stored, a history record of type 3 carries 150, and the screen shows 250 paid
        // and 0 due without reloading.
        if (this.balanceDue > 0) {
          this.dataChanged = true;
          String invoiceId = this.invoiceId;
          long today1 = System.currentTimeMillis();
          // Database order: invoice marked paid, payment inserted, history inserted; the sync task
          // then receives that history record and its sync id.
          this.database.setInvoicePaid(invoiceId, today1);

          PaymentRecord pr = new PaymentRecord();
          pr.fatherId = invoiceId;
          pr.createAt = today1;
          pr.date = today1;
          pr.amount = this.balanceDue;
          pr.description = null;
          pr.editAt = today1;
          String paymentId = UUID.randomUUID().toString();
          this.database.insertPayment(MyApplication.userId, paymentId, pr, 0);

          syncId = UUID.randomUUID().toString();
          InvoiceRecord hr = new InvoiceRecord();
          hr.createAt = today1;
          hr.type = 3;
          hr.id = syncId;
          hr.fatherId = invoiceId;
          hr.payAmount = this.balanceDue;
          hr.syncAt = today1;
          database.insertHistory(hr, MyApplication.userId, 0);

          // balanceDue is zeroed only after the payment and the history record have taken its
          // value.
          this.balanceDue = 0;
          this.paidText.setText(MyApplication.currencySymbol + this.totalAmount);
          this.balanceDueText.setText(MyApplication.currencySymbol + this.balanceDue);
          this.paidStatusText.setText(getResources().getString(R.string.paid));
          this.paidStatusText.setBackgroundResource(R.drawable.status_paid_bt);
          this.paidStatusText.setTextColor(getResources().getColor(R.color.dark_green));


          executor.execute(
                  new SyncDetailTask(this, invoiceId, hr, syncId));

          // invoiceData is patched so the re-render below prints the new paid and balance values
          // without a full reload.
          this.invoiceData.put("balance", app.util.AppUtils.formatDecimal(this.balanceDue));
          this.invoiceData.put("paid", app.util.AppUtils.formatDecimal(this.totalAmount));

          Drawable paidDrawable = getResources().getDrawable(R.mipmap.invoice_detail_page_paid);
          paidDrawable.setColorFilter(getResources().getColor(R.color.text_light_gray), PorterDuff.Mode.SRC_IN);

          paidDrawable.setBounds(0, 0, paidDrawable.getIntrinsicWidth(), paidDrawable.getIntrinsicHeight());
          paidButtonText.setCompoundDrawables(null, paidDrawable, null, null);
          paidButtonText.setTextColor(getResources().getColor(R.color.text_light_gray));
          paidButtonText.setEnabled(false);

          renderPdf(this.invoiceTitle);
        }
        break;
      case R.id.more_bt:
        // Built fresh on each tap, so its rows reflect the current balance, sent status and
        // signature.
        View menuView = LayoutInflater.from(this).inflate(R.layout.invoice_bottom_menu, null);
        this.moreMenuDialog = new Dialog(this, R.style.MyDialog);
        this.moreMenuDialog.setContentView(menuView);
        this.moreMenuDialog.create();
        this.moreMenuDialog.show();
        this.addPaymentText = (TextView)menuView.findViewById(R.id.item_add_payment);
        this.markStatusText = (TextView)menuView.findViewById(R.id.item_mark_status);
        // Add payment is hidden once nothing is due; the mark row offers the opposite of the
        // current sentStatus.
        if (this.balanceDue <= 0) {
          addPaymentText.setVisibility(View.GONE);
        } else {
          addPaymentText.setVisibility(View.VISIBLE);
        }
        if (this.sentStatus == 0) {
          markStatusText.setText(getResources().getString(R.string.mark_as_sent));
        } else {
          markStatusText.setText(getResources().getString(R.string.mark_as_unsent));
        }
        this.signatureImage = (ImageView)menuView.findViewById(R.id.sign_iv);
        this.signatureTitleText = menuView.findViewById(R.id.sign_title_tv);
        // Delete is offered only when both the bitmap and the design's addSign flag are present.
        if (this.signatureBitmap != null && this.hasSignature) {
          signatureImage.setImageBitmap(signatureBitmap);
          signatureTitleText.setText(R.string.delete_signature);
        } else {
          signatureTitleText.setText(R.string.add_signature);
        }
        // Decor padding is removed and the window is docked to the bottom at full width with
        // wrapped height.
        Window dialogWindow = this.moreMenuDialog.getWindow();
        dialogWindow.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams wlp = dialogWindow.getAttributes();
        wlp.gravity = Gravity.BOTTOM;
        wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
        wlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialogWindow.setAttributes(wlp);
        break;
      case R.id.link_estimate:
        intent = new Intent(this, EstimateDetailsActivityTab.class);
        intent.putExtra("dataID", this.estimateId);
        // Result 885 reloads the invoice whatever the result code.
        startActivityForResult(intent, 885);
        break;
      case R.id.reminder_bt:
        intent = new Intent(this, ReminderActivity.class);
        intent.putExtra("remindDate", this.remindDate);
        intent.putExtra("dueDate", this.dueDate);
        intent.putExtra("invoiceID", this.invoiceId);
        intent.putExtra("clientID", this.clientId);
        intent.putExtra("companyID", this.companyId);
        // The reminder screen gets the current reminder and due dates plus the invoice, client and
        // company ids; result 890 carries the new "remindDate".
        startActivityForResult(intent, 890);
        break;
      case R.id.item_print:
        // Printed as A4 from the last rendered file and its page count; before a render finishes
        // pdfPath is null and pageCount is 0.
        PrintAttributes.Builder printBuilder = new PrintAttributes.Builder();
        printBuilder.setMediaSize(PrintAttributes.MediaSize.ISO_A4);
        PrintAttributes attributes = printBuilder.build();
        PrintManager printManager = (PrintManager)getSystemService(PRINT_SERVICE);
        printManager.print("Invoice print", new InvoicePrintAdapter(pdfPath, pageCount), attributes);
        if (this.moreMenuDialog != null) {
          moreMenuDialog.dismiss();
        }
        break;
      case R.id.item_add_payment:
        intent = new Intent(this, AddPaymentActivityTab.class);
        intent.putExtra("isEdit", false);
        intent.putExtra("invoice_id", this.invoiceId);
        intent.putExtra("total_amount", this.totalAmount);
        // Result 872 with RESULT_OK reloads totals and status.
        startActivityForResult(intent, 872);
        if (this.moreMenuDialog != null) {
          moreMenuDialog.dismiss();
        }
        break;
      case R.id.item_mark_status: {
        // Toggle: 0 becomes 1 and anything else becomes 0. The history record gets type 8 for a
        // change to sent and 9 for a change to unsent; views update before the database.
        this.dataChanged = true;
        if (this.sentStatus == 0)
          this.sentStatus = 1;
        else
          this.sentStatus = 0;

        if (this.sentStatus == 0) {
          this.sentStatusText.setText(getResources().getString(R.string.unsent));
          this.sentStatusText.setBackgroundResource(R.drawable.status_unsent_bt);
          markStatusText.setText(getResources().getString(R.string.mark_as_sent));
        } else {
          this.sentStatusText.setText(getResources().getString(R.string.sent));
          this.sentStatusText.setBackgroundResource(R.drawable.status_sent_bt);
          markStatusText.setText(getResources().getString(R.string.mark_as_unsent));
        }
        long today1 = System.currentTimeMillis();
        database.updateSent(this.invoiceId, this.sentStatus, today1);

        syncId = UUID.randomUUID().toString();
        InvoiceRecord hr = new InvoiceRecord();
        hr.createAt = today1;
        if (sentStatus == 1) {
          hr.type = 8;
        } else {
          hr.type = 9;
        }
        hr.id = syncId;
        hr.fatherId = this.invoiceId;
        hr.syncAt = today1;
        database.insertHistory(hr, MyApplication.userId, 0);
        // SaveInvoiceTask gets the history record and its sync id and runs on the shared worker.
        executor.execute(new SaveInvoiceTask(this, hr, syncId));
        if (this.moreMenuDialog != null)
          moreMenuDialog.dismiss();
        break;
      }
      case R.id.item_delete:
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setMessage(R.string.delete_invoice_msg);
        builder.setNegativeButton(R.string.cancel, null);
        // Nothing is deleted unless the positive button is pressed; the deletion work is in
        // DeleteInvoiceClickListener.
        builder.setPositiveButton(R.string.delete, new DeleteInvoiceClickListener(this));
        builder.create().show();
        break;

      case R.id.item_signature:
        // Removal: signId is captured before the fields are cleared so the worker can still find
        // the old image. The design is saved with no sign id and re-rendered at once.
        if (this.signatureBitmap != null && this.hasSignature) {
          String signId = this.signatureId;
          this.signatureImage.setImageDrawable(null);
          this.signatureBitmap = null;
          this.signatureId = null;
          this.invoiceDesign.signId = null;
          today = System.currentTimeMillis();
          String designJson = SyncHelper.designToJson(this.invoiceDesign);
          this.database.updateInvoiceDesign(this.invoiceId, designJson, today);
          renderPdf(this.invoiceTitle);

          // The worker pushes the design with network time and marks the invoice synced; an
          // exception at any step skips the rest of the steps.
          executor.execute(new Runnable() {
            @Override
            public void run() {
              long currentTime = app.util.AppUtils.getNetworkTime();
              try {
                CloudSync.updateDesignInfo(invoiceId, designJson, currentTime);
                database.markInvoiceSynced(invoiceId, currentTime);
                String signInfo = database.getDefaultDesign(MyApplication.userId);
                if (!TextUtils.isEmpty(signInfo)) {
                  JSONObject signObj = new JSONObject(signInfo);
                  String newSignId = signObj.optString("sign_id");
                  // The image is deleted only when it is not the user's default signature:
                  // removing a1 while the default is b2 deletes remote a1.jpg and local a1.png,
                  // while with default a1 both stay. With no default design stored, nothing is
                  // deleted.
                  if (signId != null && !signId.equals(newSignId)) {
                    TransferUtility transferUtility = TransferUtility.builder()
                            .context(InvoiceDetailActivityTab.this)
                            .awsConfiguration(AWSMobileClient.getInstance().getConfiguration())
                            .s3Client(CloudSync.getS3Client(InvoiceDetailActivityTab.this))
                            .build();
                    // Use TransferNetworkLossHandler to respond to network loss
                    TransferNetworkLossHandler.getInstance(InvoiceDetailActivityTab.this);

                    try {
                      CloudSync.getS3Client(InvoiceDetailActivityTab.this).deleteObject("invoicerpro-imagestorage", signId + ".jpg");
                    } catch (Exception e) {
                      e.printStackTrace();
                    }

                    String signPngPath = storageDir + "/Image/signature/" + signId + ".png";
                    File signPngFile = new File(signPngPath);
                    if (signPngFile.exists()) {
                      signPngFile.delete();
                    }
                  }
                }
              } catch (Exception e) {
                e.printStackTrace();
              }


            }
          });
        } else {
          // Adding: the signature screen returns the new image through result 876.
          startActivityForResult(new Intent(this, SignatureActivityTab.class), 876);
        }
        if (this.moreMenuDialog != null) {
          this.moreMenuDialog.dismiss();
        }
        break;
    }
  }

  @Override
  public final boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.edit:
        Intent intent = new Intent();
        intent.putExtra("data_type", 0);
        intent.putExtra("data_id", this.invoiceId);
        intent.putExtra("from_client", this.fromClient);
        intent.setClass(this, AddInvoiceActivityTab.class);
        startActivityForResult(intent, 801);
        break;
      case android.R.id.home:
        if (this.dataChanged)
          setResult(RESULT_OK);
        finish();
        break;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public final void onActivityResult(int requestCode, int resultCode, Intent resultData) {
    super.onActivityResult(requestCode, resultCode, resultData);
    switch (requestCode) {
      case 876:
        if (resultCode == RESULT_OK && resultData != null) {
          // The image at the returned URI replaces signatureBitmap at 48dp height before the id
          // check, so picking the current id only updates the bitmap and skips every write below.
          final Uri resultUri = resultData.getData();

          try {
            InputStream stream = getContentResolver().openInputStream(resultUri);
            Bitmap bitmap = BitmapFactory.decodeStream(stream);
            stream.close();

            int height2 = app.util.AppUtils.dpToPx(this, 48.0f);
            float bitmapHeight = height2 / (float)bitmap.getHeight();
            Matrix matrix = new Matrix();
            matrix.postScale(bitmapHeight, bitmapHeight);
            this.signatureBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap
                    .getWidth(), bitmap.getHeight(), matrix, true);
            String id = resultData.getStringExtra("id");
            if (id.equals(this.signatureId))
              return;
            this.signatureId = id;
            this.hasSignature = true;
            this.invoiceDesign.signId = id;
            this.invoiceDesign.addSign = true;
            renderPdf(this.invoiceTitle);
            long today = System.currentTimeMillis();
            // The user's default design takes this signature only when its sign_id is empty or the
            // text "null"; an existing default is left unchanged.
            String orgSignId = this.database.getDefaultDesign(MyApplication.userId);
            JSONObject signObj = TextUtils.isEmpty(orgSignId) ? new JSONObject() : new JSONObject(orgSignId);
            String signId = signObj.optString("sign_id");
            if (TextUtils.isEmpty(signId) || "null".equals(signId)) {
              signObj.put("sign_id", this.signatureId);
              signObj.put("sign_date", app.util.AppUtils.formatIsoDateGmt(today));
              this.database.saveDefaultDesign(MyApplication.userId, signObj.toString());
            }

            // This invoice's design JSON gets sign_id, sign_date as a GMT ISO date and add_sign,
            // is kept in designInfo and is saved locally with the current time.
            try {
              JSONObject json;
              if (TextUtils.isEmpty(designInfo)) {
                json = new JSONObject();
              } else {
                json = new JSONObject(designInfo);
              }
              json.put("sign_id", signatureId);
              json.put("sign_date", app.util.AppUtils.formatIsoDateGmt(today));
              json.put("add_sign", true);

              designInfo = json.toString();
              database.updateInvoiceDesign(invoiceId, json.toString(), today);
            } catch (JSONException e) {
              e.printStackTrace();
            }


            // The worker reads designInfo when it runs, pushes it with network time and marks the
            // invoice synced, then uploads the file at the URI path under its name with the
            // extension changed to .jpg, so .../s9.png becomes key s9.jpg.
            executor.execute(new Runnable() {
              @Override
              public void run() {
                long currentTime = app.util.AppUtils.getNetworkTime();
                CloudSync.updateDesignInfo(invoiceId, designInfo, currentTime);
                database.markInvoiceSynced(invoiceId, currentTime);

                String path1 = resultUri.getPath();
                File file = new File(path1);
                if (file.exists()) {
                  String path2 = file.getName();
                  TransferUtility transferUtility = TransferUtility.builder()
                          .context(InvoiceDetailActivityTab.this)
                          .awsConfiguration(AWSMobileClient.getInstance().getConfiguration())
                          .s3Client(CloudSync.getS3Client(InvoiceDetailActivityTab.this))
                          .build();
                  // Use TransferNetworkLossHandler to respond to network loss
                  TransferNetworkLossHandler.getInstance(InvoiceDetailActivityTab.this);
                  path2 = path2.substring(0, path2.lastIndexOf("."));
                  path2 = path2 + ".jpg";

                  file = new File(path1);
                  if (file.exists()) {
                    TransferObserver transferObserver = transferUtility.upload(
                            "invoicerpro-imagestorage",
                            path2,
                            file);
                    transferObserver.setTransferListener(new UploadListener());
                  }
                }
              }
            });
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
        break;
      // Added payment: reload only on RESULT_OK.
      case 872:
        if (resultCode == RESULT_OK) {
          dataChanged = true;
          executor.execute(new Runnable() {
            @Override
            public void run() {
              loadInvoice(InvoiceDetailActivityTab.this, invoiceId);
              messageHandler.sendEmptyMessage(0);
            }
          });
        }
        break;
      case 890:
        if (resultCode == RESULT_OK && resultData != null) {
          this.dataChanged = true;
          // The new reminder date is shown at once without a reload; 0 or a missing extra hides
          // the row.
          this.remindDate = resultData.getLongExtra("remindDate", 0);
          if (remindDate > 0) {
            remindDateLayout.setVisibility(View.VISIBLE);
            remindDateTitle.setText(app.util.AppUtils.formatMediumDateAlt(remindDate));
            remindDateText.setText(app.util.AppUtils.formatWeekdayTime(remindDate));

            long today = System.currentTimeMillis();
            if (remindDate < today) {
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
        }
        break;
      // Reloads on any result code, so leaving the estimate screen always refreshes the link and
      // totals.
      case 885:
        executor.execute(new Runnable() {
          @Override
          public void run() {
            loadInvoice(InvoiceDetailActivityTab.this, invoiceId);
            messageHandler.sendEmptyMessage(0);
          }
        });
        break;
      // 200 comes from the email chooser. The invoice is set to sent (1) and a history record is
      // synced with data type "4". The local markInvoiceSynced and markHistorySynced calls run only after the remote saves
      // before them return without throwing.
      case 200:
        // Views and database switch to sent on any result code, including a cancelled chooser.
        dataChanged = true;
        sentStatus = 1;
        sentStatusText.setText(getResources().getString(R.string.sent));
        sentStatusText.setBackgroundResource(R.drawable.status_sent_bt);
        long today = System.currentTimeMillis();
        database.updateSent(invoiceId, sentStatus, today);

        // The same sync id keys the local history row and the cloud table entry, and
        // markHistorySynced later finds the row by it.
        final String syncId = UUID.randomUUID().toString();
        final InvoiceRecord hr = new InvoiceRecord();
        hr.createAt = today;
        if (sentStatus == 1) {
          hr.type = 5;
        } else {
          hr.type = 5;
        }
        hr.id = syncId;
        hr.fatherId = invoiceId;
        hr.syncAt = today;
        database.insertHistory(hr, MyApplication.userId, 0);
        executor.execute(new Runnable() {
          @Override
          public void run() {
            long millis = app.util.AppUtils.getNetworkTime();
            try {
              CloudSync.updateSentStatus(invoiceId, sentStatus, millis);
              database.markInvoiceSynced(invoiceId, millis);
              String data = SyncHelper.historyToJson(hr);
              InvoiceTable invoiceTable = new InvoiceTable();
              invoiceTable.setUserID(MyApplication.userId);
              invoiceTable.setDataType("4");
              invoiceTable.setDataID(syncId);
              invoiceTable.setSyncAt(app.util.AppUtils.formatIsoDateGmt(millis));
              invoiceTable.setContentInfo(data);
              CloudSync.saveTable(invoiceTable);

              database.markHistorySynced(syncId, millis);
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
        });
        break;
      case 801:
        // Result code 883 is passed up to the caller and this screen closes. Otherwise a screen
        // opened from a client closes, and any other screen reloads whatever the result code.
        if (resultCode == 883) {
          setResult(resultCode);
          finish();
        } else {
          if (fromClient) {
            finish();
          } else {
            dataChanged = true;

            // When the edit changed the invoice date and a reminder exists, the user can reset the
            // reminder against the new due date; ReminderClickListener does this on confirm.
            if (resultData != null && resultData.hasExtra("changeInvoiceDate") && remindDate > 0) {
              long dateDue = resultData.getLongExtra("dueDate", 0);

              androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
              View view = LayoutInflater.from(this).inflate(R.layout.dialog_reset_remind, null);
              TextView dateDueTv = view.findViewById(R.id.dueDate_tv);
              TextView dateRemindTv = view.findViewById(R.id.remindDate_tv);
              dateDueTv.setText(app.util.AppUtils.formatMediumDate(dateDue));
              dateRemindTv.setText(app.util.AppUtils.formatDateTime(remindDate));

              builder.setView(view);

              builder.setNegativeButton(R.string.cancel, null);
              builder.setPositiveButton(R.string.reset, new ReminderClickListener(this, dateDue));
              builder.create().show();
            }

            executor.execute(new Runnable() {
              @Override
              public void run() {
                loadInvoice(InvoiceDetailActivityTab.this, invoiceId);
                messageHandler.sendEmptyMessage(0);
              }
            });
          }
        }
        break;
    }
  }

  /**
   * Runs on the worker and writes straight into ctx's fields; the caller posts message 0
   * afterwards to show them. It reads the numbering prefixes, the invoice row, the client, the
   * linked estimate and the items, then computes line amounts, discount, tax, total and balance,
   * and last marks the invoice's reminders read.
   */
  public static void loadInvoice(InvoiceDetailActivityTab ctx, String invoiceId) {

    ImageDownloader imageDownloader = new ImageDownloader(ctx);
    // invoiceData is replaced, not cleared, and starts with only date_type set to "0".
    ctx.invoiceData = new HashMap<>();
    ctx.invoiceData.put("date_type", "0");

    // Prefixes come from the user's numbering JSON; unreadable JSON keeps the previous prefixes.
    String prefixData = ctx.database.getNumberingInfo(MyApplication.userId);
    if (!TextUtils.isEmpty(prefixData)) {
      try {
        JSONObject json = new JSONObject(prefixData);
        ctx.invoicePrefix = json.optString("in_prefix");
        ctx.estimatePrefix = json.optString("es_prefix");
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    Cursor invoiceCursor = ctx.database.getInvoiceCursor(invoiceId);
    // With no invoice row, the fields taken from it keep their earlier values and invoiceData
    // holds only date_type; client, estimate and items are still read.
    if (invoiceCursor.getCount() > 0) {
      ctx.invoiceNumber = AppUtils.getIntColumn(invoiceCursor, "in_number");
      ctx.issueDate = invoiceCursor.getLong(invoiceCursor.getColumnIndex("data_date0"));

      ctx.dueDate = invoiceCursor.getLong(invoiceCursor.getColumnIndex("data_date1"));
      ctx.sentStatus = invoiceCursor.getInt(invoiceCursor.getColumnIndex("in_hasSent"));

      ctx.estimateId = invoiceCursor.getString(invoiceCursor.getColumnIndex("data_link_estimate"));
      ctx.taxInclusive = invoiceCursor.getInt(invoiceCursor.getColumnIndex("in_tax_inclusive"));
      String comment = invoiceCursor.getString(invoiceCursor.getColumnIndex("data_description"));

      ctx.clientId = invoiceCursor.getString(invoiceCursor.getColumnIndex("data_client_id"));

      ctx.companyId = invoiceCursor.getString(invoiceCursor.getColumnIndex("company_id"));

      String companyInfo = invoiceCursor.getString(invoiceCursor.getColumnIndex("data_company_info"));
      String paymentInfo = invoiceCursor.getString(invoiceCursor.getColumnIndex("data_payment_info"));
      String customLabel = invoiceCursor.getString(invoiceCursor.getColumnIndex("data_custom_labels"));
      ctx.designInfo = invoiceCursor.getString(invoiceCursor.getColumnIndex("data_design_info"));
      String attachment = invoiceCursor.getString(invoiceCursor.getColumnIndex("in_attachments"));

      ctx.discountCurrencyStyle = invoiceCursor.getInt(invoiceCursor.getColumnIndex("item_discount_currency_style"));
      ctx.discountStyle = invoiceCursor.getInt(invoiceCursor.getColumnIndex("item_discount_style"));
      ctx.discountValue = invoiceCursor.getDouble(invoiceCursor.getColumnIndex("item_discount_value"));

      String remindDateStr = invoiceCursor.getString(invoiceCursor.getColumnIndex("remindDate"));
      // A null or non-numeric value leaves remindDate unchanged, 0 on the first load.
      try {
        ctx.remindDate = Long.parseLong(remindDateStr);
      } catch (Exception e) {
        e.printStackTrace();
      }
      ctx.customLabels = SyncHelper.invoiceLabelsFromJson(ctx, customLabel);
      ctx.companyInfo = SyncHelper.companyFromJson(companyInfo);
      ctx.paymentInfo = SyncHelper.billingFromJson(paymentInfo);
      ctx.invoiceData.put("in_prefix", ctx.invoicePrefix);
      ctx.invoiceData.put("invoiceNum", ctx.invoiceNumber + "");
      ctx.invoiceData.put("invoiceDate", app.util.AppUtils.formatMediumDateAlt(ctx.issueDate));
      ctx.invoiceData.put("dueDate", app.util.AppUtils.formatMediumDateAlt(ctx.dueDate));
      // Payment term in whole days, rounded so a clock change drops no day. Dates 30 days apart
      // give 2,592,000,000 ms / 86,400,000 = 30; a gap of 29.96 days gives 30.
      int term = (int) Math.round((ctx.dueDate - ctx.issueDate) / 86400000.0);
      ctx.invoiceData.put("termDay", term + "");
      ctx.invoiceData.put("tax_inclusive", ctx.taxInclusive + "");

      ctx.invoiceData.put("in_attachments", attachment);
      ctx.invoiceData.put("comment", comment);

      ctx.paidAmount = ctx.database.getPaidAmount(invoiceId);
      // Paid total is rounded half-up to cents from its decimal text, so 33.335 gives 33.34.
      BigDecimal bignum = new BigDecimal(AppUtils.appendDouble(new StringBuilder(), ctx.paidAmount, ""));
      ctx.paidAmount = bignum.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();

      ctx.invoiceData.put("paid", app.util.AppUtils.formatDecimal(ctx.paidAmount));

      // A null design leaves signatureId, hasSignature and the logo checks as they were.
      ctx.invoiceDesign = SyncHelper.designFromJson(ctx.designInfo);

      if (ctx.invoiceDesign != null) {
        ctx.signatureId = ctx.invoiceDesign.signId;
        // Missing local images are requested: the signature with DetailImageLoadListener and the
        // logo with DetailRefreshListener; remote names end in .jpg and local ones in .png.
        if (!TextUtils.isEmpty(ctx.signatureId)) {
          String signPath = ctx.storageDir + "/Image/signature";
          File signFile = new File(signPath, ctx.signatureId + ".png");
          if (!signFile.exists()) {
            imageDownloader.download(signPath, ctx.signatureId + ".jpg", ctx.signatureId + ".png", new DetailImageLoadListener(ctx, signFile));
          }
        }
        ctx.hasSignature = ctx.invoiceDesign.addSign;

        String photoId = ctx.invoiceDesign.logoId;
        if (!TextUtils.isEmpty(photoId)) {
          String photoPath = ctx.storageDir + "/Image/photos";
          File photoFile = new File(photoPath, CommonUtils.concat(photoId , ".png"));
          if (!photoFile.exists()) {
            imageDownloader.download(photoPath, CommonUtils.concat(photoId , ".jpg"), CommonUtils.concat(photoId , ".png"), new DetailRefreshListener(ctx));
          }
        }
      }

      // Attachments are newline-separated ids; for each id whose <id>.jpg is absent from
      // Image/crop, both <id>.jpg and <id>_s.jpg are downloaded. "a\nb" with only a.jpg present
      // fetches b.jpg and b_s.jpg.
      if (!TextUtils.isEmpty(attachment)) {
        String[] srr = attachment.split("\\n");
        for (int i = 0; i < srr.length; i++) {
          String image1 = srr[i] + ".jpg";
          String image2 = srr[i] + "_s.jpg";
          String cropPath = ctx.storageDir + "/Image/crop";

          File photoFile = new File(cropPath, image1);
          if (!photoFile.exists()) {
            imageDownloader.download(cropPath, image1, image1, null);
            imageDownloader.download(cropPath, image2, image2, null);
          }
        }
      }
    }

    invoiceCursor.close();

    // The client is looked up by the row's client id, and its name becomes the toolbar subtitle.
    ctx.client = ctx.database.getClient(ctx.clientId);
    if (ctx.client != null)
      ctx.estimateDate = ctx.client.name;

    // Only an undeleted estimate counts; otherwise estimateId is set to null in memory for this
    // screen.
    if (!TextUtils.isEmpty(ctx.estimateId)) {
      Cursor estimateCursor = ctx.database.queryUndeletedInvoice(ctx.estimateId);
      if (estimateCursor.getCount() > 0) {
        ctx.estimateNumber = AppUtils.getIntColumn(estimateCursor, "in_number");
      } else {
        ctx.estimateId = null;
      }
      estimateCursor.close();
    }

    ArrayList<Map<String, String>> arrayList = new ArrayList<>();
    Cursor itemCursor = ctx.database.getItemsOfInvoice(invoiceId);
    double subTotal = 0;
    // For each item: read its columns, compute the signed discount and line amount, and store
    // display strings; subTotal sums the line amounts.
    while (itemCursor.moveToNext()) {
      String itemName = itemCursor.getString(itemCursor.getColumnIndex("item_name"));
      String itemCode = itemCursor.getString(itemCursor.getColumnIndex("item_code"));
      double unitPrice = itemCursor.getDouble(itemCursor.getColumnIndex("item_unit_price"));
      double qty = itemCursor.getDouble(itemCursor.getColumnIndex("item_quantity"));
      int discountCurrencyStyle = itemCursor.getInt(itemCursor.getColumnIndex("item_discount_currency_style"));
      int discountStyle = itemCursor.getInt(itemCursor.getColumnIndex("item_discount_style"));
      double discountValue = itemCursor.getDouble(itemCursor.getColumnIndex("item_discount_value"));
      String itemDesc = itemCursor.getString(itemCursor.getColumnIndex("data_description"));
      itemCursor.getString(itemCursor.getColumnIndex("item_tax_id"));
      double taxRate = itemCursor.getDouble(itemCursor.getColumnIndex("item_tax_rate"));
      long dateFrom = itemCursor.getLong(itemCursor.getColumnIndex("data_date0"));
      long dateTo = itemCursor.getLong(itemCursor.getColumnIndex("data_date1"));
      int itemType = itemCursor.getInt(itemCursor.getColumnIndex("data_type"));
      int isAllDay = itemCursor.getInt(itemCursor.getColumnIndex("item_time_isAllDay"));

      // time entries show their date range instead of a name
      if (itemType == 2) {
        itemName = app.util.AppUtils.formatDateRange(dateFrom, dateTo, isAllDay);
      }

      BigDecimal discount;
      // The discount sign follows discountStyle: 0 gives a negative value and other styles a
      // positive one. Currency style 0 passes quantity times price times value through
      // divideWithScale with 100; other styles use the value as a fixed sum, so style 0 with value
      // 5 gives -5 and style 1 gives 5.
      if (discountStyle == 0) {
        if (discountCurrencyStyle == 0) {
          BigDecimal multiply = (new BigDecimal(AppUtils.appendDouble(new StringBuilder(), -qty, "")))
                  .multiply((new BigDecimal(AppUtils.concatDouble(unitPrice, "")))).multiply((new BigDecimal(AppUtils.concatDouble(discountValue, ""))));

          discount = CommonUtils.divideWithScale(100, multiply, 5, 4).setScale(2, BigDecimal.ROUND_HALF_UP);
        } else {
          discount = (new BigDecimal(AppUtils.appendDouble(new StringBuilder(), -discountValue, "")));
        }
      } else if (discountCurrencyStyle == 0) {
        BigDecimal multiply = (new BigDecimal((AppUtils.concatDouble(qty, "")))).multiply((new BigDecimal((AppUtils.concatDouble(unitPrice, "")))))
                .multiply((new BigDecimal((AppUtils.concatDouble(discountValue, ""))))
                );
        discount = CommonUtils.divideWithScale(100, multiply, 5, 4).setScale(2, BigDecimal.ROUND_HALF_UP);
      } else {
        discount = (new BigDecimal((AppUtils.concatDouble(discountValue, ""))));
      }

      // amount combines quantity, unit price and the signed discount through multiplyAddAndRound
      // at 2 places.
      double amount = AppUtils.multiplyAddAndRound(new BigDecimal((AppUtils.concatDouble(qty, ""))),
              (new BigDecimal((AppUtils.concatDouble(unitPrice, "")))),
              discount, 2, 4);

      double discountRate = discount.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();

      Map<String, String> itemMap = new HashMap<>();
      itemMap.put("name", itemName);
      itemMap.put("description", itemDesc);
      itemMap.put("amount", app.util.AppUtils.formatDecimal(amount));
      itemMap.put("discount", app.util.AppUtils.formatDecimal(discountRate));
      itemMap.put("unit_price", app.util.AppUtils.formatDecimal(unitPrice));
      itemMap.put("itemCode", itemCode);
      itemMap.put("qty", app.util.AppUtils.formatDecimal(qty));
      // Non-positive rates are stored as "0"; a rate of 8 is stored as "8.0".
      if (taxRate > 0) {
        itemMap.put("tax", taxRate + "");
      } else {
        itemMap.put("tax", "0");
      }

      arrayList.add(itemMap);
      subTotal += amount;
    }
    itemCursor.close();

    // Subtotal is rounded half-up to 2 places before the invoice discount is applied.
    subTotal = (new BigDecimal((AppUtils.concatDouble(subTotal, "")))).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();

    BigDecimal disCountAmount;
    double taxRate1;
    // taxRate1 is the invoice discount as a signed percent of the subtotal, used to spread it over
    // lines. Currency style 0 keeps the value, so 10 with style 0 gives -10; other currency styles
    // convert it, so 20 off a 200 subtotal gives -20 * 100 / 200 = -10. A zero subtotal gives 0
    // instead of dividing.
    if (ctx.discountStyle == 0) {
      if (ctx.discountCurrencyStyle == 0) {
        disCountAmount = CommonUtils.divideWithScale(100,
                new BigDecimal(AppUtils.appendDouble(new StringBuilder(), -subTotal, ""))
                        .multiply(new BigDecimal(AppUtils.appendDouble(new StringBuilder(), ctx.discountValue, ""))), 5, 4).setScale(2, BigDecimal.ROUND_HALF_UP);
        taxRate1 = -ctx.discountValue;
      } else {
        disCountAmount = (new BigDecimal(AppUtils.appendDouble(new StringBuilder(), -ctx.discountValue, "")));
        taxRate1 = subTotal == 0 ? 0 : -ctx.discountValue * 100 / subTotal;
      }
    } else {
      if (ctx.discountCurrencyStyle == 0) {
        disCountAmount = CommonUtils.divideWithScale(100,
                (new BigDecimal((AppUtils.concatDouble(subTotal, "")))).multiply(new BigDecimal(AppUtils.appendDouble(new StringBuilder(), ctx.discountValue, ""))), 5, 4)
                .setScale(2, BigDecimal.ROUND_HALF_UP);
        taxRate1 = ctx.discountValue;
      } else {
        disCountAmount = (new BigDecimal(AppUtils.appendDouble(new StringBuilder(), ctx.discountValue, "")));
        taxRate1 = subTotal == 0 ? 0 : ctx.discountValue * 100 / subTotal;
      }
    }
    double disCountAmountDouble = disCountAmount.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();

    ctx.invoiceData.put("subtotal", app.util.AppUtils.formatDecimal(subTotal));
    ctx.invoiceData.put("discount_amount", app.util.AppUtils.formatDecimal(disCountAmountDouble));

    // Subtotal plus the signed invoice discount, e.g. 200 + (-20) = 180.
    BigDecimal beforeTaxSubTotal = new BigDecimal((AppUtils.concatDouble(subTotal, ""))).add((disCountAmount));
    double totalTax = 0.0;
    // Tax per line: each line's share of the invoice discount comes from its amount times taxRate1
    // through divideAndRound with 100, and tax is worked out on amount plus that share. Strings
    // that fail to parse count as 0.
    for (Iterator<Map<String, String>> iterator = arrayList.iterator(); iterator.hasNext(); ) {
      Map<String, String> itemInfo = iterator.next();
      String taxRateString = itemInfo.get("tax");
      String amountString = itemInfo.get("amount");
      double taxRateValue = 0;
      if (!TextUtils.isEmpty(taxRateString)) {
        try {
          taxRateValue = Double.parseDouble(taxRateString);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
      double lineAmount = 0;

      if (!TextUtils.isEmpty(amountString)) {
        try {
          lineAmount = Double.parseDouble(amountString);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
      BigDecimal discountAmount = AppUtils.divideAndRound(100,
              new BigDecimal((AppUtils.concatDouble(lineAmount, ""))).multiply(new BigDecimal((AppUtils.concatDouble(taxRate1, "")))), 5, 4).setScale(2, BigDecimal.ROUND_HALF_UP);
      BigDecimal taxableBase;
      // Inclusive prices have their base extracted by dividing by 100 plus the rate at 5 places
      // half-up, so a rate of 8 divides by 108; exclusive prices use amount plus share directly.
      if (ctx.taxInclusive == 1) {
        taxableBase = AppUtils.multiplyByInt(100, (new BigDecimal((AppUtils.concatDouble(lineAmount, ""))).add(((discountAmount)))))
                .divide(new BigDecimal((100 + taxRateValue) + ""), 5, BigDecimal.ROUND_HALF_UP);
      } else {
        taxableBase = (new BigDecimal((AppUtils.concatDouble(lineAmount, ""))).add(((discountAmount))));
      }
      double taxAmount = CommonUtils.divideToDouble(100, new BigDecimal((AppUtils.concatDouble(taxRateValue, "")))
              .multiply(taxableBase), 2, 4);

      // tax_amount is added to each line map, which the PDF builder receives through lineItems.
      itemInfo.put("tax_amount", app.util.AppUtils.formatDecimal(taxAmount));
      totalTax += taxAmount;
    }

    // The list is cleared and refilled rather than replaced, so the activity keeps the same list
    // object.
    ctx.lineItems.clear();
    ctx.lineItems.addAll(arrayList);

    totalTax = (new BigDecimal((AppUtils.concatDouble(totalTax, "")))).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();

    ctx.invoiceData.put("tax", app.util.AppUtils.formatDecimal(totalTax));

    // Exclusive: total is the before-tax subtotal plus total tax. Inclusive: tax is already
    // inside, so the total is the before-tax subtotal.
    if (ctx.taxInclusive == 0) {
      ctx.totalAmount = AppUtils.addAndRound(beforeTaxSubTotal, (new BigDecimal((AppUtils.concatDouble(totalTax, "")))), 2, 4);
    } else {
      ctx.totalAmount = beforeTaxSubTotal.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
    }
    ctx.totalAmount = new BigDecimal(AppUtils.appendDouble(new StringBuilder(), ctx.totalAmount, "")).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();

    ctx.totalAmount = new BigDecimal(AppUtils.appendDouble(new StringBuilder(), ctx.totalAmount, "")).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();

    // The balance goes negative when payments exceed the total, and the handler then shows the
    // invoice as paid.
    ctx.balanceDue = ctx.totalAmount - ctx.paidAmount;

    ctx.balanceDue = new BigDecimal(AppUtils.appendDouble(new StringBuilder(), ctx.balanceDue, "")).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
    ctx.invoiceData.put("balance", app.util.AppUtils.formatDecimal(ctx.balanceDue));
    ctx.invoiceData.put("total", app.util.AppUtils.formatDecimal(ctx.totalAmount));

    long currentTime = System.currentTimeMillis();
    // Loading the invoice marks its reminders read at the current time.
    ctx.database.markInvoiceRemindersRead(invoiceId, currentTime);
  }
}
