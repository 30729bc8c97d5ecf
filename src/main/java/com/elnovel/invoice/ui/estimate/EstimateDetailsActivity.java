/*
 * Shows one saved estimate and the actions that can be taken on it. A background load copies the
 * estimate row, its line items, client, labels and design from the local database into the
 * activity's public fields. Message 0 on uiHandler then fills the header views and draws the first
 * page of a freshly generated PDF into an image. The spinner, the buttons and a bottom menu change
 * the approval state, the sent flag or the signature, or hand the PDF to mail, share and print
 * apps. State changes, sent changes and shares write the database and a history row first, then
 * sync on the single-thread backgroundExecutor; results from child screens repeat the
 * load-then-message sequence, and hasChanges decides whether RESULT_OK goes back on exit.
 */
package com.elnovel.invoice.ui.estimate;

import android.app.Dialog;
import android.content.Context;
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
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import app.invoice.InvoiceDao;

import com.amazonaws.mobile.client.AWSMobileClient;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferNetworkLossHandler;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.aws.DynamoDB.table.InvoiceTable;
import com.elnovel.invoice.ui.invoice.AddInvoiceActivity;
import com.elnovel.invoice.ui.invoice.InvoiceDetailActivity;
import com.elnovel.invoice.ui.invoice.InvoiceDetailPreviewActivity;
import com.elnovel.invoice.ui.invoice.InvoiceHistoryActivity;
import com.elnovel.invoice.ui.settings.SignatureActivity;
import com.elnovel.invoicepro.a.R;
import com.github.barteksc.pdfviewer.PDFView;
import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;

import androidx.appcompat.app.ActionBar;

import base.BaseActivity;

import cloud.CloudSync;

import app.invoice.draw.CommonUtils;


import model.ClientInfo;
import model.CompanyInfo;
import model.CustomLabels;
import model.InvoiceOptions;
import model.InvoiceRecord;
import model.PaymentInfo;

import app.invoice.pdf.InvoicePdfBuilder;

import app.adapter.InvoicePrintAdapter;

import estimate.PhotoDownloadListener;
import estimate.MarkStatusTask;
import estimate.ShareHistoryTask;
import estimate.SignatureDownloadListener;
import estimate.StatusChangeTask;

import download.ImageDownloader;
import transfer.UploadListener;

import app.util.AppUtils;
import app.invoice.SyncHelper;

import java.io.File;
import java.io.IOException;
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
 * One onClick switch on view id serves both the screen's buttons and the items of the bottom menu.
 * The fields are public because the static loadEstimate, running on the background thread, assigns
 * them directly instead of returning a result.
 */
public class EstimateDetailsActivity extends BaseActivity implements View.OnClickListener {

    /**
     * markStatusText, like signatureImage and signTitleText, is looked up in the bottom menu's
     * layout, so it stays null until that menu has been opened; the mark-status and signature
     * items write to these views.
     */
    public TextView dateTextView,totalTextView,sentStatusView,markStatusText;
    public Spinner statusSpinner;
    public Button convertButton;
    public ActionBar toolbarHelper;
    public ImageView pdfImageView,signatureImage;
    /**
     * Rebuilt on every load as a raw map of string keys to string values (prefixes, number, date,
     * attachments, comment, totals, tax) and passed whole to the PDF builder.
     */
    public HashMap templateParams;
    /**
     * A new dialog is built on each tap of the more button; item handlers dismiss it only when it
     * is not null.
     */
    public Dialog moreDialog;
    public TextView signTitleText;
    /**
     * Opened in onCreate and used both from the main thread and from tasks on backgroundExecutor.
     */
    public InvoiceDao db;

    /**
     * Parsed from the estimate's design JSON on each load. renderPdf puts an empty InvoiceOptions
     * in its place when it is null, and the signature handlers edit signId and addSign on it
     * before re-rendering.
     */
    public InvoiceOptions design;
    public CustomLabels customLabels;
    public CompanyInfo companyInfo;
    public PaymentInfo paymentInfo;
    public ClientInfo client;
    /**
     * One map per line item, with string values under name, description, amount, discount,
     * unit_price, itemCode, qty, tax and tax_amount; readEstimate refills this same list object
     * rather than replacing it.
     */
    public ArrayList<Map<String, String>> itemList;
    /**
     * estimateId comes from the "dataID" extra and keys every database and sync call. signatureId
     * is the base name, without extension, of the signature image under Image/signature.
     */
    public String clientId,signatureId,estimateId=null,clientName;
    /**
     * sentFlag 0 shows as unsent and any other value as sent; the toggle and the email result
     * store 1 or 0. pdfViewWidth and pdfViewHeight bound the preview bitmap.
     */
    public int sentFlag,pdfViewWidth,pdfViewHeight;
    /**
     * A non-empty convertedInvoiceId means an invoice was made from this estimate. It switches the
     * convert button from creating an invoice to opening that invoice.
     */
    public String convertedInvoiceId =null,estimatePrefix,convertedInvoicePrefix;
    /**
     * The delete-signature option needs both signatureAdded and a loaded signatureBitmap.
     * hasChanges is set by any edit and decides whether the caller gets RESULT_OK.
     */
    public boolean signatureAdded=false,hasChanges;
    public long estimateDate;
    public int discountCurrencyStyle,discountStyle;
    /**
     * These hold the document-level discount as stored: discountStyle 0 makes it a deduction, and
     * discountCurrencyStyle 0 makes discountValue a percentage rather than an amount.
     */
    public double discountValue,totalAmount;
    /**
     * Path returned by the last build in renderPdf; it stays null until then. Mail, share, print
     * and preview use whatever file it names, and onDestroy deletes that file.
     */
    public String pdfPath=null;
    /**
     * estimateState is the spinner index: 0 pending, 1 approved, 2 declined. pageCount comes from
     * the last rendered PDF and sizes the print job.
     */
    public int estimateState,taxInclusive,pageCount=0,convertedInvoiceNumber,estimateNumber;
    /**
     * designInfo keeps the raw design JSON so the signature result can add keys to it. storageRoot
     * is the base under which Image/signature, Image/photos and Image/crop hold local image
     * copies.
     */
    public String designInfo,storageRoot;
    /**
     * Signature scaled to a height of 48dp and kept for the menu thumbnail.
     */
    public Bitmap signatureBitmap=null;
    /**
     * A single worker thread, so loads and sync tasks run strictly one after another in submission
     * order.
     */
    public ExecutorService backgroundExecutor;
    public InvoiceRecord syncRecord;

    /**
     * Built while the activity is constructed, so it runs on that thread's looper, the main one.
     * Message 0 is the only one acted on; it is sent after each load finishes and turns the loaded
     * fields into view text and then a PDF render.
     */
    public Handler uiHandler=new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what==0) {

                // With prefix "ES-" and number 12 the title is the estimate label followed by "
                // #ES-12"; an empty prefix gives " #12".
                String titlePrefix = getResources().getString(R.string.estimate) + " #";
                String title = TextUtils.isEmpty(estimatePrefix) ? titlePrefix + estimateNumber : titlePrefix + estimatePrefix + estimateNumber;
                toolbarHelper.setTitle(title);
                toolbarHelper.setSubtitle(clientName);

                dateTextView.setText(AppUtils.formatMediumDateAlt(estimateDate));
                // The currency symbol goes into the builder first, and the formatted total is
                // appended after it.
                app.invoice.AppUtils.appendFormattedDoubleToView(totalAmount, new StringBuilder().append(MyApplication.currencySymbol), totalTextView);
                // estimateState already holds this index, so the spinner callback this selection
                // fires sees no difference and writes nothing.
                statusSpinner.setSelection(estimateState);
                if(sentFlag==0){
                    sentStatusView.setText(getResources().getString(R.string.unsent));
                    sentStatusView.setBackgroundResource(R.drawable.status_unsent_bt);
                }else{
                    sentStatusView.setText(getResources().getString(R.string.sent));
                    sentStatusView.setBackgroundResource(R.drawable.status_sent_bt);
                }
                // With invoice prefix "INV-" and number 7 the button reads the converted label
                // plus " #INV-7" and shows a green-tinted done icon; otherwise it offers
                // conversion.
                if(!TextUtils.isEmpty(convertedInvoiceId)){
                    String convertedPrefix = "#";
                    convertedPrefix = TextUtils.isEmpty(convertedInvoicePrefix) ? convertedPrefix + convertedInvoiceNumber : convertedPrefix + convertedInvoicePrefix + convertedInvoiceNumber;
                    convertButton.setText(getResources().getString(R.string.converted_to_invoice) + " " + convertedPrefix);
                    // MULTIPLY tints the icon toward the green colour. setBounds is required
                    // because setCompoundDrawables, unlike the intrinsic-bounds variant, draws
                    // nothing without bounds.
                    Drawable drawable = getResources().getDrawable(R.mipmap.icon_done);
                    drawable.setColorFilter(getResources().getColor(R.color.text_green), PorterDuff.Mode.MULTIPLY);
                    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                    convertButton.setCompoundDrawables(drawable, null, null, null);
                }
                else{
                    convertButton.setText(getResources().getString(R.string.convert_to_invoice));
                    Drawable drawable = getResources().getDrawable(R.mipmap.icon_convert_to_invoice);
                    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                    convertButton.setCompoundDrawables(drawable, null, null, null);
                }
                // The signature bitmap is rebuilt from the local PNG when the file exists. If the
                // download started by the load has not finished, the previous bitmap is kept.
                if(signatureId!=null){
                    String path = app.outline.TextAndExportUtils.appendBoth(new StringBuilder().append(storageRoot).append("/Image/signature/"), signatureId, ".png");

                    boolean exist= CommonUtils.fileExists(path);
                    if(exist){
                        Bitmap bitmap= BitmapFactory.decodeFile(path);
                        if(bitmap!=null){
                            // One factor scales both axes, keeping the aspect ratio: at density 2
                            // the target is 96px, so a 300x150 image uses 0.64 and becomes 192x96.
                            int height= AppUtils.dpToPx(EstimateDetailsActivity.this,48f);
                            float sx=(float)height/(float)bitmap.getHeight();
                            Matrix matrix=new Matrix();
                            matrix.postScale(sx,sx);
                            signatureBitmap=Bitmap.createBitmap(bitmap,0,0,bitmap.getWidth(),bitmap.getHeight(),matrix,true);
                        }
                    }
                }
               // Runs on the main thread under the activity lock, after every field the PDF needs
               // has been assigned by the load.
               renderPdf();

            }
        }
    };

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_estimate);

        toolbarHelper = getSupportActionBar();
        Intent intent=getIntent();
        if(intent!=null){
            // Without this extra, estimateId stays null and the load at the end of onCreate is
            // skipped.
            estimateId=intent.getStringExtra("dataID");
        }
        db=new InvoiceDao(this);
        storageRoot=AppUtils.getStorageDirPath(this);
        itemList = new ArrayList<>();
        // A single worker keeps loads and sync writes in the order they are submitted.
        backgroundExecutor = Executors.newSingleThreadExecutor();
        // The preview box is the screen width less 32dp, and its height is 1.42 times that, close
        // to A4's height-to-width ratio of about 1.414. A 1080px screen at density 2.625 gives
        // about 996 by 1414.
        pdfViewWidth= AppUtils.getScreenWidth(EstimateDetailsActivity.this)- AppUtils.dpToPx(this,32f);
        pdfViewHeight= (int)((double)pdfViewWidth*1.42);

        dateTextView=findViewById(R.id.date_tv);
        totalTextView=findViewById(R.id.total_tv);
        sentStatusView=findViewById(R.id.sent_status);
        statusSpinner=findViewById(R.id.status_sp);

        PDFView pdfView=findViewById(R.id.pdfView);
        TextView emailBt=findViewById(R.id.email_bt);
        TextView shareBt=findViewById(R.id.share_bt);
        TextView moreBt=findViewById(R.id.more_bt);
        convertButton=findViewById(R.id.convert_bt);

        pdfImageView=findViewById(R.id.pdf_iv);
        // Entry order must match estimateState values 0, 1 and 2, because the selected position is
        // stored as the state.
        ArrayList<String> list=new ArrayList<>();
        list.add(getResources().getString(R.string.pending));
        list.add(getResources().getString(R.string.approve));
        list.add(getResources().getString(R.string.decline));
        ArrayAdapter adapter=new ArrayAdapter(EstimateDetailsActivity.this, R.layout.support_simple_spinner_dropdown_item,list);
        statusSpinner.setAdapter(adapter);

        statusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // The guard drops the callback fired when the adapter is set or when the load
                // calls setSelection with the stored state, so only a real user change is written.
                if (estimateState != position) {
                    estimateState = position;
                    hasChanges = true;
                    String id0 = estimateId;
                    long time = System.currentTimeMillis();
                    // The local state row and the history row are written first, with one
                    // timestamp; only then is the remote work queued.
                    db.updateEstimateState(id0, position, time);

                    String hisId = UUID.randomUUID().toString();
                    final InvoiceRecord record = new InvoiceRecord();
                    record.createAt = time;
                    // Position 0 (back to pending) is recorded as history type 14, position 1 as
                    // type 15 and position 2 as type 16.
                    if(position==2){
                        record.type = 16;
                    }
                    else if(position==1){
                        record.type = 15;
                    }
                    else {
                        record.type = 14;
                    }
                    record.id = hisId;
                    record.fatherId = id0;
                    record.syncAt=time;
                    Log.e("his", ">>>>>>>>5");
                    db.insertHistory(record, MyApplication.userId, 0);
                    // StatusChangeTask receives the estimate id, the new state, the record and its
                    // id, and runs after any earlier queued work.
                    backgroundExecutor.execute(new StatusChangeTask(EstimateDetailsActivity.this,id0,position,record, hisId));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // With no id nothing is loaded and uiHandler never fires, so pdfPath stays null and the
        // mail and share buttons return at once.
        if(!TextUtils.isEmpty(estimateId)){
            backgroundExecutor.execute(new Runnable() {
                @Override
                public void run() {

                    loadEstimate(EstimateDetailsActivity.this,estimateId);
                    uiHandler.sendEmptyMessage(0);
                }
            });
        }
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()){
            case R.id.more_bt:{
                // The menu is inflated afresh each time, so its view fields point at the newest
                // dialog.
                View dialogView = LayoutInflater.from(EstimateDetailsActivity.this).inflate(R.layout.invoice_bottom_menu, null);
                moreDialog = new Dialog(this, R.style.MyDialog);
                moreDialog.setContentView(dialogView);
                moreDialog.create();
                moreDialog.show();

                TextView addPaymentBt=(TextView)dialogView.findViewById(R.id.item_add_payment);
                // The add-payment item is hidden in this menu.
                addPaymentBt.setVisibility(View.GONE);
                markStatusText=(TextView)dialogView.findViewById(R.id.item_mark_status);
                signatureImage=(ImageView)dialogView.findViewById(R.id.sign_iv);
                signTitleText=(TextView)dialogView.findViewById(R.id.sign_title_tv);
                // Removal is offered only when a signature is both flagged in the design and
                // loaded as a bitmap; otherwise adding one is offered.
                if(signatureBitmap!=null && signatureAdded ){
                    signatureImage.setImageBitmap(signatureBitmap);
                    signTitleText.setText(R.string.delete_signature);
                }
                else{
                    signTitleText.setText(R.string.add_signature);
                }

                if(sentFlag==0){
                    markStatusText.setText(getResources().getString(R.string.mark_as_sent));
                }
                else{
                    markStatusText.setText(getResources().getString(R.string.mark_as_unsent));
                }

                // Zero padding, bottom gravity, full width and wrap-content height make the dialog
                // sit as a sheet along the bottom edge.
                Window window = this.moreDialog.getWindow();
                window.getDecorView().setPadding(0, 0, 0, 0);
                WindowManager.LayoutParams lp = window.getAttributes();
                lp.gravity = Gravity.BOTTOM;
                lp.width =WindowManager.LayoutParams.MATCH_PARENT;
                lp.height =WindowManager.LayoutParams.WRAP_CONTENT;
                window.setAttributes(lp);

            }break;
            case R.id.email_bt:{
                // pic ends as a content Uri from the FileProvider above API 23 and as a file Uri
                // below it. The authority packageName + ".fileprovider" must match the provider
                // declared for the app. If pdfPath is a directory, the last file listed wins.
                Uri pic=null;
                if(pdfPath==null) break;
                File file=new File(pdfPath);
                if (file.exists()) {
                    // From API 24, passing a file Uri to another app throws
                    // FileUriExposedException, so content Uris with a read grant are used there.
                    if(Build.VERSION.SDK_INT>23){
                        if(file.isDirectory()){
                            for(File fi:file.listFiles()){
                                pic = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", fi);
                            }
                        }
                        else{
                            pic = FileProvider.getUriForFile(EstimateDetailsActivity.this, EstimateDetailsActivity.this.getPackageName() + ".fileprovider",file);
                        }
                    }
                    else{
                        if(file.isDirectory()){
                            for(File fi:file.listFiles()){
                                pic = Uri.fromFile(fi);
                            }
                        }
                        else if(file.isFile()){
                            pic = Uri.fromFile(file);
                        }
                    }

                }

                if(pic==null) break;
                // The typed intent is used only to ask which activities accept a PDF send; a
                // separate intent is then built for each match.
                Intent testIntent = app.invoice.AppUtils.createTypedIntent(Intent.ACTION_SEND,"application/pdf");
                ArrayList<Intent> targetShareIntents=new ArrayList<Intent>();
                List<ResolveInfo> resInfos=getPackageManager().queryIntentActivities(testIntent, 0);
                if(!resInfos.isEmpty()) {
                    for(ResolveInfo resInfo: resInfos) {
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("application/pdf");
                        intent.putExtra(Intent.EXTRA_SUBJECT, "Invoice");

                        if(Build.VERSION.SDK_INT>23) {
                            intent.putExtra(Intent.EXTRA_STREAM, pic);
                            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        }
                        else{
                            intent.putExtra(Intent.EXTRA_STREAM, pic);
                        }

                        // An app counts as a mail client when its package or activity name
                        // contains "mail", its package contains "inbox" or "com.fsck.k9", or its
                        // activity name contains "blue"; all others are skipped.
                        boolean isMail = (resInfo.activityInfo.packageName.toLowerCase().contains("mail") ||
                                resInfo.activityInfo.name.toLowerCase().contains("mail"));
                        isMail |= (resInfo.activityInfo.packageName.toLowerCase().contains("inbox"));
                        isMail |= (resInfo.activityInfo.packageName.toLowerCase().contains("com.fsck.k9"));
                        isMail |= (resInfo.activityInfo.name.toLowerCase().contains("blue"));

                        if (!isMail) continue;
                        intent.setPackage(resInfo.activityInfo.packageName);
                        targetShareIntents.add(intent);
                    }
                    // The first matching intent becomes the chooser's main target and the rest go
                    // in EXTRA_INITIAL_INTENTS, so three matches give one main target plus two
                    // extra entries.
                    if(targetShareIntents.size()>0) {
                        Intent chooserIntent = Intent.createChooser(targetShareIntents.remove(0), getString(R.string.email));
                        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetShareIntents.toArray(new Parcelable[]{}));
                        try {
                            // Request code 200 comes back to onActivityResult, which marks the
                            // estimate sent and logs a history row whatever the result code.
                            startActivityForResult(chooserIntent, 200);
                        } catch (Exception ane) {
                            ane.printStackTrace();
                            Toast text=Toast.makeText(this,getResources().getString(R.string.no_mail_app),Toast.LENGTH_SHORT);
                            text.show();
                        }
                    }
                    else{
                        Toast text=Toast.makeText(this,getResources().getString(R.string.no_mail_app),Toast.LENGTH_SHORT);
                        text.show();
                    }
                }
            }break;
            case R.id.share_bt:{
                Uri pic=null;
                if(pdfPath==null) break;
                File file=new File(pdfPath);
                if (file.exists()) {
                    if(Build.VERSION.SDK_INT>23){
                        if(file.isDirectory()){
                            for(File fi:file.listFiles()){
                                pic = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", fi);
                            }
                        }
                        else{
                            pic = FileProvider.getUriForFile(EstimateDetailsActivity.this, EstimateDetailsActivity.this.getPackageName() + ".fileprovider",file);
                        }
                    }
                    else{
                        if(file.isDirectory()){
                            for(File fi:file.listFiles()){
                                pic = Uri.fromFile(fi);
                            }
                        }
                        else if(file.isFile()){
                            pic = Uri.fromFile(file);
                        }
                    }
                }

                // The share chooser uses request code 700, which has no case in onActivityResult.
                if(pic!=null){
                    if(Build.VERSION.SDK_INT>23){
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("application/pdf");
                        intent.putExtra(Intent.EXTRA_STREAM, pic);
                        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.share)), 700);
                    }
                    else{
                        Intent intent = new Intent();
                        intent .setAction(Intent.ACTION_SEND);
                        intent.setType("application/pdf");
                        intent.putExtra(Intent.EXTRA_STREAM, pic);
                        startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.share)), 700);

                    }
                }
                // The share history row (type 7) is written as soon as the chooser is launched,
                // not after an app is picked.
                if(pic==null) break;
                long time= System.currentTimeMillis();
                String hisId= UUID.randomUUID().toString();
                final InvoiceRecord record=new InvoiceRecord();
                record.createAt=time;
                record.type=7;
                record.id=hisId;
                record.fatherId=estimateId;
                record.syncAt=time;
                Log.e("his", ">>>>>>>>3");
                db.insertHistory(record,MyApplication.userId,0);
                backgroundExecutor.execute(new ShareHistoryTask(EstimateDetailsActivity.this,record, hisId));

            }break;
            case R.id.item_print:{
                // Paper is fixed to ISO A4. The adapter gets the current pdfPath and the pageCount
                // from the last render.
                PrintAttributes.Builder printAttributesBuilder = new PrintAttributes.Builder();
                printAttributesBuilder.setMediaSize(PrintAttributes.MediaSize.ISO_A4);
                PrintAttributes printAttributes = printAttributesBuilder.build();
                PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
                PrintDocumentAdapter printAdapter = new InvoicePrintAdapter(pdfPath, pageCount);
                printManager.print("Invoice print", printAdapter, printAttributes);
                if(moreDialog!=null)moreDialog.dismiss();
            }break;
            case R.id.convert_bt:{
                // An unconverted estimate opens the invoice editor seeded with this estimate
                // (request 800); a converted one opens the linked invoice (request 884).
                if(TextUtils.isEmpty(convertedInvoiceId)){
                    Intent intent=new Intent(EstimateDetailsActivity.this,AddInvoiceActivity.class);
                    intent.putExtra("estimateID",estimateId);
                    intent.putExtra("date_type",0);
                    startActivityForResult(intent,800);
                }
                else{
                    Intent intent=new Intent(EstimateDetailsActivity.this, InvoiceDetailActivity.class);
                    intent.putExtra("data_id",convertedInvoiceId);
                    startActivityForResult(intent,884);
                }
            }break;
            // The history screen is given this estimate's id together with data_type 1.
            case R.id.history:{
                Intent intent = new Intent(EstimateDetailsActivity.this, InvoiceHistoryActivity.class);
                intent.putExtra("data_id", estimateId);
                intent.putExtra("data_type", 1);
                startActivity(intent);
            }break;
            case R.id.preview_iv:{
                Intent intent=new Intent(EstimateDetailsActivity.this, InvoiceDetailPreviewActivity.class);
                intent.putExtra("pdfPath",pdfPath);
                startActivity(intent);
            }break;
            case R.id.item_mark_status:{

                // Toggles between 0 and 1, so any nonzero value becomes 0.
                if(sentFlag==0){
                    sentFlag=1;
                }else{
                    sentFlag=0;
                }
                if(sentFlag==0){
                    sentStatusView.setText(getResources().getString(R.string.unsent));
                    sentStatusView.setBackgroundResource(R.drawable.status_unsent_bt);
                    markStatusText.setText(getResources().getString(R.string.mark_as_sent));
                }
                else{
                    sentStatusView.setText(getResources().getString(R.string.sent));
                    sentStatusView.setBackgroundResource(R.drawable.status_sent_bt);
                    markStatusText.setText(getResources().getString(R.string.mark_as_unsent));
                }
                hasChanges=true;
                long time= System.currentTimeMillis();
                // The sent flag and the history row (type 8 when now sent, 9 when now unsent)
                // share one timestamp and are written before MarkStatusTask is queued.
                db.updateSent(estimateId,sentFlag,time);

                String hisId= UUID.randomUUID().toString();
                final InvoiceRecord record=new InvoiceRecord();
                record.createAt=time;
                if(sentFlag==1) {
                    record.type=8;
                }
                else {
                    record.type=9;
                }
                record.id=hisId;
                record.fatherId=estimateId;
                record.syncAt=time;

                db.insertHistory(record, MyApplication.userId,0);                    backgroundExecutor.execute(new MarkStatusTask(EstimateDetailsActivity.this, record, hisId));
                if(moreDialog!=null)moreDialog.dismiss();
            }break;
            case R.id.item_signature:{
                // Uses the same test as the menu label: removal when a signature is shown,
                // otherwise the signature screen opens with request code 876.
                if(signatureBitmap!=null && signatureAdded) {
                    final String data = signatureId;
                    // Local state is cleared and the design JSON rewritten before re-rendering, so
                    // the new PDF has no signature. signatureAdded is left as it was; the null
                    // bitmap alone makes the menu offer adding next time.
                    signatureImage.setImageDrawable(null);
                    signatureBitmap = null;
                    signatureId = null;
                    design.signId = null;
                    long time = System.currentTimeMillis();
                    // designJson is final so the background task pushes exactly the design just
                    // saved.
                    final String designJson=SyncHelper.designToJson(design);
                    db.updateInvoiceDesign(estimateId,designJson,time);
                    renderPdf();

                    backgroundExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            // Remote writes are stamped with network time, and the same stamp
                            // marks the local row synced.
                            long SyncTime=AppUtils.getNetworkTime();
                            try{
                                CloudSync.updateDesignInfo(estimateId,designJson,SyncTime);
                                db.markInvoiceSynced(estimateId,SyncTime);
                                // The image is removed from remote storage and from the local
                                // Image/signature folder only when the removed id differs from the
                                // account's default sign_id, so the default signature stays
                                // available.
                                String result = db.getDefaultDesign(MyApplication.userId);
                                if (!TextUtils.isEmpty(result) ) {
                                    JSONObject jsonObject = new JSONObject(result);
                                    String setSignatureId = jsonObject.optString("sign_id");
                                    if (data != null && !data.equals(setSignatureId)) {
                                        TransferUtility transferUtility = TransferUtility.builder().context(EstimateDetailsActivity.this).awsConfiguration(AWSMobileClient.getInstance().getConfiguration()).s3Client(CloudSync.getS3Client(EstimateDetailsActivity.this)).build();
                                        TransferNetworkLossHandler ntwLoss = TransferNetworkLossHandler.getInstance(EstimateDetailsActivity.this);
                                        try {
                                            // The remote object is addressed by the .jpg name. A
                                            // failed remote delete is only logged, and the local
                                            // PNG is still removed.
                                            CloudSync.getS3Client(EstimateDetailsActivity.this).deleteObject("invoicerpro-imagestorage", data + ".jpg");
                                        } catch (Exception ignored) {
                                            ignored.printStackTrace();
                                        }
                                        String signaturePath = storageRoot + "/Image/signature/" + data + ".png";
                                        File testFile = new File(signaturePath);
                                        if (testFile.exists()) {
                                            testFile.delete();
                                        }
                                    }
                                }
                            }
                            catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    });

                }
                else{
                    Intent intent=new Intent(EstimateDetailsActivity.this, SignatureActivity.class);
                    startActivityForResult(intent,876);
                }
                if(moreDialog!=null)moreDialog.dismiss();
            }break;
            case R.id.item_delete:{
                // The positive button hands off to EstimateSaveDialogListener with this activity;
                // cancel just closes the dialog.
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
                builder.setMessage(R.string.delete_estimate_msg);
                builder.setNegativeButton(R.string.cancel, null);
                builder.setPositiveButton(R.string.delete, new EstimateSaveDialogListener(EstimateDetailsActivity.this));
                builder.create().show();
            }break;
        }

    }
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        // Home and back both finish with RESULT_OK only when something changed, letting the caller
        // decide whether to refresh.
        if (i == android.R.id.home) {
            if(hasChanges){
                setResult(RESULT_OK);
            }
            finish();
        }
        else if (i == R.id.edit) {
            Intent intent = new Intent();
            intent.putExtra("data_type",1);
            intent.putExtra("data_id",estimateId);
            intent.setClass(this, AddInvoiceActivity.class);
            startActivityForResult(intent, 803);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes here and still calls through to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN){
            if(hasChanges){
               setResult(RESULT_OK);
            }
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_edit, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode){
            // The signature screen returns the image as the data Uri and its id in the "id" extra.
            case 876:{
                if (resultCode == RESULT_OK && data != null) {
                    Uri imageUri = data.getData();
                    try {
                        Bitmap bitmap;
                        // The stream is closed by try-with-resources before scaling. If it does
                        // not decode, bitmap is null, and the exception from getHeight lands in
                        // the outer catch, skipping the rest of this block.
                        try (InputStream in = getContentResolver().openInputStream(imageUri)) {
                            bitmap= BitmapFactory.decodeStream(in);
                        }
                        int height= AppUtils.dpToPx(this,48f);
                        float sx=(float)height/(float)bitmap.getHeight();
                        Matrix matrix=new Matrix();
                        matrix.postScale(sx,sx);
                        signatureBitmap=Bitmap.createBitmap(bitmap,0,0,bitmap.getWidth(),bitmap.getHeight(),matrix,true);
                        signatureId = data.getStringExtra("id");
                        signatureAdded=true;

                        // design is updated in memory so renderPdf shows the signature at once,
                        // before the database write.
                        design.signId=signatureId;
                        design.addSign=true;
                        renderPdf();

                        long time= System.currentTimeMillis();
                        // The account's default design gets this signature only when it has none
                        // yet. optString returns "null" for a JSON null, so that text also counts
                        // as empty.
                        String result=db.getDefaultDesign(MyApplication.userId);
                        JSONObject jsonObject=TextUtils.isEmpty(result)?new JSONObject():new JSONObject(result);
                        String oldSignatureId=jsonObject.optString("sign_id");
                        if(TextUtils.isEmpty(oldSignatureId) || "null".equals(oldSignatureId)){
                            jsonObject.put("sign_id",signatureId);
                            jsonObject.put("sign_date",AppUtils.formatIsoDateGmt(time));
                            db.saveDefaultDesign(MyApplication.userId,jsonObject.toString());
                        }
                        try {
                            JSONObject infoJson;
                            // designInfo gains sign_id, sign_date and add_sign and is saved as the
                            // estimate's design JSON. If designInfo does not parse, the save is
                            // skipped, although the render has already happened.
                            if(TextUtils.isEmpty(designInfo)){
                                infoJson = new JSONObject();
                            }
                            else{
                                infoJson=new JSONObject(designInfo);
                            }
                            infoJson.put("sign_id", signatureId);
                            infoJson.put("sign_date", AppUtils.formatIsoDateGmt(time));
                            infoJson.put("add_sign",true);
                            designInfo = infoJson.toString();
                            db.updateInvoiceDesign(estimateId,infoJson.toString(),time);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Pushes the updated design, then uploads the image file under its name
                        // with the extension changed to .jpg, e.g. sig_ab.png becomes sig_ab.jpg.
                        // The upload needs the Uri path to be a readable local file.
                        backgroundExecutor.execute(new Runnable() {
                            @Override
                            public void run() {
                                long SyncTime=AppUtils.getNetworkTime();
                                CloudSync.updateDesignInfo(estimateId,designInfo,SyncTime);
                                db.markInvoiceSynced(estimateId,SyncTime);
                                String signatureName=imageUri.getPath();
                                File testFile = new File(signatureName);
                                if (testFile.exists()) {
                                    signatureName = testFile.getName();
                                    TransferUtility transferUtility = TransferUtility.builder().context(EstimateDetailsActivity.this).awsConfiguration(AWSMobileClient.getInstance().getConfiguration()).s3Client(CloudSync.getS3Client(EstimateDetailsActivity.this)).build();
                                    TransferNetworkLossHandler ntwLoss = TransferNetworkLossHandler.getInstance(EstimateDetailsActivity.this);
                                    // The name must contain a dot: with none, lastIndexOf gives -1
                                    // and substring(0, -1) throws.
                                    signatureName = signatureName.substring(0, signatureName.lastIndexOf(".")) + ".jpg";
                                    File testFile2 = new File(imageUri.getPath());
                                    if (testFile2.exists()) {
                                        transferUtility.upload("invoicerpro-imagestorage", signatureName, testFile2).setTransferListener(new UploadListener());
                                    }
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // falls through: the estimate is reloaded after a signature result as well
            case 803:{
                // RESULT_OK reloads and redraws the screen; result 883 makes this screen finish
                // with RESULT_OK as well.
                if(resultCode==RESULT_OK){
                    hasChanges=true;
                    backgroundExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            loadEstimate(EstimateDetailsActivity.this,estimateId);
                            uiHandler.sendEmptyMessage(0);
                        }
                    });
                }
                else if(resultCode==883){
                    setResult(RESULT_OK);
                    finish();
                }
            }break;
            // Runs for any result code once the email chooser closes.
            case 200:{
                Log.e("send email", ">>>>>>>>>>>>>>>>>>>>>>>>>>");
                sentFlag=1;
                sentStatusView.setText(getResources().getString(R.string.sent));
                sentStatusView.setBackgroundResource(R.drawable.status_sent_bt);
                hasChanges=true;
                long time= System.currentTimeMillis();
                db.updateSent(estimateId,sentFlag,time);

                String hisId= UUID.randomUUID().toString();
                final InvoiceRecord record=new InvoiceRecord();
                record.createAt=time;
                record.type=5;
                record.id=hisId;
                record.fatherId=estimateId;
                record.syncAt=time;
                db.insertHistory(record, MyApplication.userId,0);
                // Pushes the sent flag, then stores the history record as a cloud table row of
                // data type "4" keyed by hisId. Each local row is marked synced with the network
                // time; an exception after the first call leaves the later rows unsynced.
                backgroundExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        long SyncTime=AppUtils.getNetworkTime();
                        try{
                            CloudSync.updateSentStatus(estimateId,sentFlag,SyncTime);
                            db.markInvoiceSynced(estimateId,SyncTime);
                            String parentSync=SyncHelper.historyToJson(record);
                            InvoiceTable estimateTable = new InvoiceTable();
                            estimateTable.setUserID(MyApplication.userId);
                            estimateTable.setDataType("4");
                            estimateTable.setDataID(hisId);
                            estimateTable.setSyncAt(AppUtils.formatIsoDateGmt(SyncTime));
                            estimateTable.setContentInfo(parentSync);
                            CloudSync.saveTable(estimateTable);
                            db.markHistorySynced(hisId,SyncTime);

                        }
                        catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                });
            }break;
            case 884:{
                // Only result 883 from the linked invoice screen triggers a reload.
                if(resultCode==883){

                    hasChanges=true;
                    backgroundExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            loadEstimate(EstimateDetailsActivity.this,estimateId);
                            uiHandler.sendEmptyMessage(0);
                        }
                    });
                }
            }break;
            case 800:{
                // After a successful conversion the reload finds the new invoice, and the convert
                // button switches to showing it.
                if(resultCode==RESULT_OK){
                    hasChanges=true;
                    backgroundExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            loadEstimate(EstimateDetailsActivity.this,estimateId);
                            uiHandler.sendEmptyMessage(0);
                        }
                    });
                }
            }break;
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // The generated PDF is temporary and is removed with the screen.
        if(!TextUtils.isEmpty(pdfPath)){
            File file=new File(pdfPath);
            if(file.exists()){
                file.delete();
            }
        }
    }

    public final synchronized void renderPdf(){
        // Every call shown runs on the main thread, so a render can block it while a database load
        // holds the lock.
        InvoicePdfBuilder builder=new InvoicePdfBuilder(EstimateDetailsActivity.this);
                // Missing models are replaced with defaults, so a render before a load, or without
                // one, still builds a document.
                if(design==null){
                    design=new InvoiceOptions();
                }
                // design.style 0 to 6 picks the builder method. Any other value leaves pdfPath as
                // it was, and the old file, if any, is drawn again.
                int type= design.style;
                if(customLabels==null){
                    customLabels =new CustomLabels(EstimateDetailsActivity.this);
                }
                if(companyInfo==null){
                    companyInfo=new CompanyInfo();
                }
                if(paymentInfo==null){
                    paymentInfo=new PaymentInfo();
                }

                String fileName;
                // The file name matches the window title, e.g. the estimate label plus " #ES-12".
                String number = getResources().getString(R.string.estimate)+" #";
                if(!TextUtils.isEmpty(estimatePrefix)){
                    fileName = number+estimatePrefix+estimateNumber;
                }
                else{
                    fileName = number+estimateNumber;
                }
                try {
                    switch (type){
                        case 0:{
                            pdfPath=builder.createPdf(fileName,design, customLabels,companyInfo,paymentInfo,client,itemList,templateParams);
                        }break;
                        case 1:{
                            pdfPath=builder.writeInvoicePdf(fileName,design, customLabels,companyInfo,paymentInfo,client,itemList,templateParams);
                        }break;
                        case 2:{
                            pdfPath=builder.createPdf2(fileName,design, customLabels,companyInfo,paymentInfo,client,itemList,templateParams);
                        }break;
                        case 3:{
                            pdfPath=builder.createInvoicePdf(fileName,design, customLabels,companyInfo,paymentInfo,client,itemList,templateParams);
                        }break;
                        case 4:{
                            pdfPath=builder.createInvoicePdf2(fileName,design, customLabels,companyInfo,paymentInfo,client,itemList,templateParams);
                        }break;
                        case 5:{
                            pdfPath=builder.createInvoicePdf3(fileName,design, customLabels,companyInfo,paymentInfo,client,itemList,templateParams);
                        }break;
                        case 6:{
                            pdfPath=builder.createInvoicePdf4(fileName,design, customLabels,companyInfo,paymentInfo,client,itemList,templateParams);
                        }break;
                    }
                    if(!TextUtils.isEmpty(pdfPath)){
                        File file=new File(pdfPath);
                        if(file.exists()){

                            ParcelFileDescriptor fileDescriptor = null;
                            PdfiumCore pdfiumCore = null;
                            PdfDocument pdfDocument = null;
                            try{
                                // Only page 0 is drawn; the whole document is opened so pageCount
                                // can be read for printing.
                                fileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                                pdfiumCore = new PdfiumCore(EstimateDetailsActivity.this);
                                pdfDocument = pdfiumCore.newDocument(fileDescriptor);
                                pageCount = pdfiumCore.getPageCount(pdfDocument);
                                pdfiumCore.openPage(pdfDocument, 0);
                                int width = pdfiumCore.getPageWidth(pdfDocument, 0);
                                int height = pdfiumCore.getPageHeight(pdfDocument, 0);

                                // The smaller of the two scales fits the page inside the box: a
                                // 595x842 page in a 996x1414 box gives 1.674 and 1.679, so 1.674
                                // is used and the bitmap is 996x1409.
                                float sx=pdfViewWidth*1.0f/width;
                                float sy=pdfViewHeight*1.0f/height;
                                float s=Math.min(sx,sy);

                                int ww = (int) (width * s);
                                int wh = (int) (height * s);

                                // ARGB_8888 uses 4 bytes a pixel, about 5.6 MB for 996x1409, and a
                                // new bitmap is allocated on every render.
                                Bitmap bmp = Bitmap.createBitmap(ww, wh, Bitmap.Config.ARGB_8888);
                                pdfiumCore.renderPageBitmap(pdfDocument, bmp, 0, 0, 0,ww, wh);
                                // The view is set directly; every call shown runs on the main
                                // thread.
                                pdfImageView.setImageBitmap(bmp);
                            }
                            catch (Exception e){
                                e.printStackTrace();
                            }
                            finally {
                                // closeDocument also closes the descriptor it was opened on.
                                if(pdfDocument!=null){
                                    pdfiumCore.closeDocument(pdfDocument);
                                }
                                else if(fileDescriptor!=null){
                                    try{
                                        fileDescriptor.close();
                                    }
                                    catch (IOException e){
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

    /**
     * This runs on backgroundExecutor and writes straight into the activity's fields. The UI reads
     * them only after the message 0 that follows each call. The single-thread executor keeps loads
     * in submission order. It holds the activity's lock, as renderPdf does, so the PDF is never
     * built from a half-loaded estimate.
     */
    public static void loadEstimate(EstimateDetailsActivity activity,String dataId) {
        synchronized (activity){
            readEstimate(activity,dataId);
        }
    }

    /**
     * Called only through loadEstimate, under the activity lock.
     */
    private static void readEstimate(EstimateDetailsActivity activity,String dataId) {
        Cursor cursor, itemCursor;

        // Missing images are requested through this downloader as the row is read.
        ImageDownloader downloader = new ImageDownloader(activity);
        // A fresh map is made on each load, and "date_type" is set to "1" even when no row is
        // found.
        activity.templateParams=new HashMap();
        activity.templateParams.put("date_type","1");

        // When the cursor has no rows, only the client lookup and the item part run, and the
        // header fields keep their earlier values.
        cursor =activity.db.getInvoiceCursor(dataId);
        if(cursor.getCount()>0)
        {
            activity.estimateNumber= app.invoice.AppUtils.getIntColumn(cursor, "in_number");
            activity.estimateDate = cursor.getLong(cursor.getColumnIndex("data_date0"));
            activity.totalAmount = cursor.getDouble(cursor.getColumnIndex("total_amount"));
            activity.sentFlag = cursor.getInt(cursor.getColumnIndex("in_hasSent"));
            activity.estimateState = cursor.getInt(cursor.getColumnIndex("in_estimate_state"));
            String attachments = cursor.getString(cursor.getColumnIndex("in_attachments"));
            String comment = cursor.getString(cursor.getColumnIndex("data_description"));
            activity.discountCurrencyStyle = cursor.getInt(cursor.getColumnIndex("item_discount_currency_style"));
            activity.discountStyle = cursor.getInt(cursor.getColumnIndex("item_discount_style"));
            activity.discountValue = cursor.getDouble(cursor.getColumnIndex("item_discount_value"));
            activity.taxInclusive = cursor.getInt(cursor.getColumnIndex("in_tax_inclusive"));

            // The converted invoice is found by a separate query. When none exists, the id is
            // reset to null so a conversion from an earlier load is not kept.
            Cursor invoiceCursor = activity.db.queryInvoiceOfEstimate(dataId);
            if(invoiceCursor.getCount()>0){
                activity.convertedInvoiceId= invoiceCursor.getString(invoiceCursor.getColumnIndex("data_id"));
                activity.convertedInvoiceNumber = invoiceCursor.getInt(invoiceCursor.getColumnIndex("in_number"));
            }else{
                activity.convertedInvoiceId= null;
            }
            invoiceCursor.close();

            activity.clientId = cursor.getString(cursor.getColumnIndex("data_client_id"));
            String companyInfo=cursor.getString(cursor.getColumnIndex("data_company_info"));
            String billingInfo=cursor.getString(cursor.getColumnIndex("data_payment_info"));
            String labelsInfo=cursor.getString(cursor.getColumnIndex("data_custom_labels"));
            // The raw JSON is kept next to the parsed design so later edits can add keys to it.
            activity.designInfo=cursor.getString(cursor.getColumnIndex("data_design_info"));
            Log.e(activity.designInfo+"  ","estimate design");
            activity.design = SyncHelper.designFromJson(activity.designInfo);

            activity.customLabels=SyncHelper.invoiceLabelsFromJson(activity,labelsInfo);
            activity.companyInfo=SyncHelper.companyFromJson(companyInfo);
            activity.paymentInfo=SyncHelper.billingFromJson(billingInfo);
            // Prefixes come from the account numbering JSON. A missing key gives "" through
            // optString, and a missing record leaves the prefixes from the previous load.
            String result=activity.db.getNumberingInfo(MyApplication.userId);
            if(!TextUtils.isEmpty(result)){
                try {
                    JSONObject jsonObject=new JSONObject(result);
                    activity.convertedInvoicePrefix=jsonObject.optString("in_prefix");
                    activity.estimatePrefix=jsonObject.optString("es_prefix");

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // These keys are read by the PDF builder; numbers and dates are stored as text.
            activity.templateParams.put("in_prefix",activity.convertedInvoicePrefix);
            activity.templateParams.put("es_prefix",activity.estimatePrefix);
            activity.templateParams.put("invoiceNum",activity.estimateNumber+"");
            String date = AppUtils.formatMediumDateAlt(activity.estimateDate);

            activity.templateParams.put("invoiceDate",date);
            activity.templateParams.put("in_attachments",attachments);
            activity.templateParams.put("comment",comment);
            activity.templateParams.put("tax_inclusive",activity.taxInclusive+"");
            activity.templateParams.put("total", AppUtils.formatDecimal(activity.totalAmount));

            // With no design, the signature id, signatureAdded and the logo keep their previous
            // values.
            if(activity.design!=null){
                activity.signatureId = activity.design.signId;
                if(!TextUtils.isEmpty(activity.signatureId)){
                    // The local file is signatureId + ".png". When it is absent, a download is
                    // started with the .jpg and .png names, and SignatureDownloadListener gets the
                    // activity and the target file.
                    String imagePath = activity.storageRoot + "/Image/signature";
                    File testFile = new File(imagePath, activity.signatureId + ".png");

                    if (!testFile.exists()) {
                        downloader.download(imagePath, activity.signatureId + ".jpg", activity.signatureId + ".png", new SignatureDownloadListener(activity,  testFile));
                    }
                }
                activity.signatureAdded=activity.design.addSign;

                // The logo follows the same pattern under Image/photos, with
                // PhotoDownloadListener.
                String photoName=activity.design.logoId;
                if(!TextUtils.isEmpty(photoName)){
                    String photoPath=app.outline.TextAndExportUtils.appendBoth(new StringBuilder(), activity.storageRoot,  "/Image/photos");
                    String courseFilePath=photoPath+"/"+ CommonUtils.concat(photoName, ".png");
                    File designFile=new File(courseFilePath);
                    if(!designFile.exists()){
                        downloader.download(photoPath,CommonUtils.concat(photoName, ".jpg"), CommonUtils.concat(photoName, ".png"), new PhotoDownloadListener(activity));
                    }
                }
            }

            // Falls back to the account's default sign_id when the design names none. optString
            // can give "" here, and an empty string passes the message handler's null check.
            if(activity.signatureId ==null){
                String result_sign=activity.db.getDefaultDesign(MyApplication.userId);
                if(!TextUtils.isEmpty(result_sign)){
                    try {
                        JSONObject object=new JSONObject(result_sign);
                        activity.signatureId = object.optString("sign_id");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Attachments are newline-separated ids. "a1\nb2" requests a1.jpg and a1_s.jpg, then
            // b2.jpg and b2_s.jpg, each into Image/crop, whenever the full-size file is missing.
            if (!TextUtils.isEmpty(attachments)) {
                String[] attaches = attachments.split("\\n");
                for(int i=0;i<attaches.length;i++){
                    String imageId =attaches[i];
                    String imagePath =imageId+".jpg";
                    imageId =imageId+"_s.jpg";
                    String imageDir=activity.storageRoot+"/Image/crop";
                    File saveDir=new File(imageDir,imagePath);
                    if(!saveDir.exists()){
                        downloader.download(imageDir, imagePath, imagePath, null);
                        downloader.download(imageDir, imageId, imageId, null);
                    }
                }
            }
        }
        cursor.close();
        // Runs whether or not the row was found; clientName is updated only when a client comes
        // back.
        activity.client = activity.db.getClient(activity.clientId);
        if (activity.client != null) {
            activity.clientName = activity.client.name;
        }
        // Items are read into a local list and copied into itemList only at the end, so itemList
        // changes in one step.
        ArrayList<Map<String, String>> list = new ArrayList<>();
        double subTotal=0;
        itemCursor = activity.db.getItemsOfEstimate(dataId);
        while(itemCursor.moveToNext()){
            String item_name = itemCursor.getString(itemCursor.getColumnIndex("item_name"));
            String item_code = itemCursor.getString(itemCursor.getColumnIndex("item_code"));
            double unit_price = itemCursor.getDouble(itemCursor.getColumnIndex("item_unit_price"));
            double quantity = itemCursor.getDouble(itemCursor.getColumnIndex("item_quantity"));
            int item_discount_currency_style= itemCursor.getInt(itemCursor.getColumnIndex("item_discount_currency_style"));
            int item_discount_style= itemCursor.getInt(itemCursor.getColumnIndex("item_discount_style"));
            double item_discount_value= itemCursor.getDouble(itemCursor.getColumnIndex("item_discount_value"));
            String description = itemCursor.getString(itemCursor.getColumnIndex("data_description"));
            String tax_id = itemCursor.getString(itemCursor.getColumnIndex("item_tax_id"));
            double item_tax_rate=itemCursor.getDouble(itemCursor.getColumnIndex("item_tax_rate"));
            long start_time=itemCursor.getLong(itemCursor.getColumnIndex("data_date0"));
            long end_time=itemCursor.getLong(itemCursor.getColumnIndex("data_date1"));
            int data_type=itemCursor.getInt(itemCursor.getColumnIndex("data_type"));
            int item_is_all_day=itemCursor.getInt(itemCursor.getColumnIndex("item_time_isAllDay"));
            String itemName;
            // Items of data_type 2 are named by their formatted date range instead of item_name.
            if(data_type==2)
            {
                itemName = AppUtils.formatDateRange(start_time, end_time,item_is_all_day);
            }else {
                itemName = item_name;
            }
            // item_discount_style 0 makes the item discount negative (a deduction), and any other
            // value makes it positive. item_discount_currency_style 0 takes the value as a
            // percentage of quantity times unit price, otherwise as an amount. With style 0,
            // currency style 1, value 5, quantity 3 and price 10, the discount is -5 and the
            // amount 25.00.
            BigDecimal itemDiscountAmount=BigDecimal.ZERO;
            if(item_discount_style==0){
                if(item_discount_currency_style==0) {
                    double discountRate=item_discount_value;//折扣比例
                    BigDecimal totalAmount=CommonUtils.multiplyBy(unit_price,new BigDecimal(-quantity));//itemAmount不计算折扣
                    itemDiscountAmount=CommonUtils.divideWithScale(100, CommonUtils.multiplyBy(discountRate, totalAmount), 5,BigDecimal.ROUND_HALF_UP).setScale(2,BigDecimal.ROUND_HALF_UP);
                }
                else{
                    // The fixed amount is used as stored, only negated.
                    itemDiscountAmount=new BigDecimal(-item_discount_value);
                }
            }
            else{
                if(item_discount_currency_style==0) {
                    double discountRate=item_discount_value;//折扣比例
                    BigDecimal totalAmount=CommonUtils.multiplyBy(unit_price,new BigDecimal(quantity));//itemAmount不计算折扣
                    itemDiscountAmount= CommonUtils.divideWithScale(100, CommonUtils.multiplyBy(discountRate, totalAmount), 5, BigDecimal.ROUND_HALF_UP).setScale(2,BigDecimal.ROUND_HALF_UP);
                }
                else{
                    itemDiscountAmount=new BigDecimal(item_discount_value);
                }
            }
            // The amount is quantity times price plus the signed discount, rounded half up to 2
            // places. new BigDecimal(double) keeps the exact binary value, so rounding happens
            // only here.
            double itemAmount=new BigDecimal(quantity).multiply(new BigDecimal(unit_price)).add(itemDiscountAmount).setScale(2,BigDecimal.ROUND_HALF_UP).doubleValue();
            double d_discount=itemDiscountAmount.setScale(2,BigDecimal.ROUND_HALF_UP).doubleValue();
            HashMap<String,String> map = app.outline.StringAndPrefsUtils.mapOf("name", itemName, "description", description);
            map.put("amount", AppUtils.formatDecimal(itemAmount));
            map.put("discount",AppUtils.formatDecimal(d_discount));
            map.put("unit_price",AppUtils.formatDecimal(unit_price));
            map.put("itemCode", item_code);
            // Quantity is stored as Java's double text, e.g. "3.0".
            map.put("qty",quantity+"");
            // Zero and negative rates are both stored as "0".
            if(item_tax_rate>0) {
                map.put("tax", item_tax_rate + "");
            }
            else{
                map.put("tax", "0");
            }
            list.add(map);
            // subTotal adds the already rounded item amounts as doubles and is rounded to 2 places
            // once more after the loop.
            subTotal+=itemAmount;
        }
        itemCursor.close();
        subTotal=new BigDecimal(subTotal).setScale(2,BigDecimal.ROUND_HALF_UP).doubleValue();
        // The document discount follows the same sign rule as items, and discountRate is its
        // percent equivalent, used later to spread the discount over items for tax. A fixed
        // deduction of 20 on a subtotal of 200 gives an amount of -20 and a rate of -10; a zero
        // subtotal gives rate 0 instead of dividing by zero.
        BigDecimal discountAmount_ = BigDecimal.ZERO;
        double discountRate;
        if(activity.discountStyle==0)
        {
            if(activity.discountCurrencyStyle==0)
            {
                discountAmount_=CommonUtils.divideWithScale(100,new BigDecimal(-subTotal).multiply(new BigDecimal(activity.discountValue)),5,BigDecimal.ROUND_HALF_UP).setScale(2,BigDecimal.ROUND_HALF_UP);
                discountRate = -activity.discountValue;
            }
            else{
                discountAmount_=new BigDecimal(-activity.discountValue);
                discountRate = subTotal==0 ? 0 : -activity.discountValue*100.0/subTotal;
            }
        }
        else {
            if(activity.discountCurrencyStyle==0)
            {
                discountAmount_=CommonUtils.divideWithScale(100,new BigDecimal(subTotal).multiply(new BigDecimal(activity.discountValue)),5,BigDecimal.ROUND_HALF_UP).setScale(2,BigDecimal.ROUND_HALF_UP);
                discountRate = activity.discountValue;
            }
            else{
                discountAmount_=new BigDecimal(activity.discountValue);
                discountRate = subTotal==0 ? 0 : activity.discountValue*100.0/subTotal;
            }
        }
        // discount_amount gets this rounded value, while subtotal stays the figure before the
        // document discount.
        double discountAmount=discountAmount_.setScale(2,BigDecimal.ROUND_HALF_UP).doubleValue();

        activity.templateParams.put("subtotal",AppUtils.formatDecimal(subTotal));
        activity.templateParams.put("discount_amount",AppUtils.formatDecimal(discountAmount));
        double sumItemTax=0;
        for (Map<String, String> item : list) {

            // Tax and amount are read back from the formatted strings stored in the map. A value
            // that Double.parseDouble cannot read counts as 0, so the text that AppUtils.formatDecimal
            // produces must stay plain-number parseable.
            String shape= item.get("tax");
            String amountShape= item.get("amount");

            double taxRate = 0;
            if(!TextUtils.isEmpty(shape)){
                try {
                    taxRate = Double.parseDouble(shape);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            double amount = 0;
            if(!TextUtils.isEmpty(amountShape)){
                try {
                    amount = Double.parseDouble(amountShape);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The item's share of the document discount is its amount scaled by discountRate
            // through divideAndRound with 100 and rounded to 2 places, so larger items carry a
            // larger share.
            BigDecimal itemDiscountTotal_A=app.invoice.AppUtils.divideAndRound(100,CommonUtils.multiplyBy(discountRate,new BigDecimal(amount)),5,BigDecimal.ROUND_HALF_UP).setScale(2, BigDecimal.ROUND_HALF_UP);
            BigDecimal taxAmountBase;
            // With tax-inclusive pricing, the net base is taken out of the discounted gross by
            // dividing by 100 + taxRate; otherwise the discounted amount itself is the base.
            if(activity.taxInclusive==1){
                taxAmountBase= app.invoice.AppUtils.multiplyByInt(100, new BigDecimal(amount).add(itemDiscountTotal_A)).divide(new BigDecimal(100.0+taxRate),5,BigDecimal.ROUND_HALF_UP);
            }
            else{
                taxAmountBase=new BigDecimal(amount).add(itemDiscountTotal_A);
            }
            // The rate is turned into text and back into a BigDecimal before it is multiplied by
            // the base. The tax is rounded to 2 places, written to the item as tax_amount and
            // added to the sum.
            double taxRate_ = CommonUtils.divideToDouble(100,new BigDecimal(app.invoice.AppUtils.concatDouble(taxRate,"")).multiply(taxAmountBase),2,BigDecimal.ROUND_HALF_UP);
            item.put("tax_amount", AppUtils.formatDecimal(taxRate_));

            sumItemTax +=taxRate_;
        }
        // Clearing and refilling keeps the same list object that renderPdf passes to the builder.
        activity.itemList.clear();
        activity.itemList.addAll(list);
        // The summed tax is rounded again to 2 places, removing double error, before it becomes
        // the "tax" entry.
        sumItemTax=new BigDecimal(sumItemTax).setScale(2,BigDecimal.ROUND_HALF_UP).doubleValue();
        activity.templateParams.put("tax",AppUtils.formatDecimal(sumItemTax));
    }
}
