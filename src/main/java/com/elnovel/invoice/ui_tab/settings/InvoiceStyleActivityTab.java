/*
 * Lets the user choose an invoice PDF style and color and toggle the logo, header, table and
 * footer fields, with a live rendered preview. onCreate loads company, design, numbering, label
 * and payment data on a one-thread executor, then messages a main-thread handler that builds seven
 * template views, renders each to a bitmap and wires up the bottom tabs. Tabs swap cached panels
 * into menuContent, and switches, color taps, style taps and child-screen results update the
 * fields and the shared design object before refreshPreviews re-renders. Home and back both call
 * saveSettings, which stores the design locally and queues the cloud and S3 uploads on the same
 * executor.
 */
package com.elnovel.invoice.ui_tab.settings;

import permission.PermissionUtils;
import android.Manifest;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.amazonaws.mobile.client.AWSMobileClient;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferNetworkLossHandler;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.ui.crop.CropImageActivity;
import com.elnovel.invoice.view.BottomBarMenu;
import com.elnovel.invoicepro.a.R;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Rectangle;

import app.settings.ImageFileCallback;
import app.settings.BitmapScaleCallback;
import app.settings.SignatureCheckListener;
import app.settings.InvoiceStyleCameraPermissionClickListener;
import app.settings.InvoiceStylePickImageClickListener;

import app.invoice.preview.InvoicePreview;
import app.invoice.preview.PaypalInvoiceView;
import app.invoice.preview.InvoicePreviewPage;
import app.invoice.preview.InvoiceTemplate3View;
import app.invoice.preview.InvoicePreviewView;
import app.invoice.preview.InvoiceView;
import app.invoice.preview.InvoiceTemplate6View;
import app.invoice.preview.InvoiceTemplate7View;

import app.invoice.SyncHelper;

import app.list.PasswordLockActivity;

import app.util.AppUtils;

import app.invoice.draw.CommonUtils;


import cloud.CloudSync;

import download.ImageDownloader;
import transfer.UploadListener;

import model.CompanyInfo;
import model.CustomLabels;
import model.InvoiceOptions;
import model.NumberingInfo;
import model.PendingPayments;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the editable design in two places: separate fields that drive the preview setters, and
 * design, which the load fills and the preview screen reads. Most edits write to both.
 * saveSettings builds a fresh InvoiceOptions from the fields and not from design, so a value that
 * only reaches design is not saved.
 */
public class InvoiceStyleActivityTab extends PasswordLockActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * The five bottom tabs in on-screen order. A tab's index in this list is the value stored in
     * selectedMenu and passed to updateMenuSelection, so style is 0 and footer is 4.
     */
    public ArrayList<BottomBarMenu> menus;
    public BottomBarMenu styleMenu, logoMenu, headerMenu, tableMenu, footerMenu;
    public ImageView modelView, addLogoImage, signatureImage, selectedStyleView;
    public ImageView styleIcon1, styleIcon2, styleIcon3, styleIcon4, styleIcon5, styleIcon6, styleIcon7;
    public RelativeLayout selectedColorView, colorRow1, colorRow2, colorRow3, colorRow4, colorRow5, colorRow6, colorRow7, colorRow8;
    public RelativeLayout defaultCommentRow, termsRow, addSignatureRow, headerRow;
    public Switch hideLogoSwitch, showCompanySwitch, taxIdSwitch, termsSwitch, dueDateSwitch;
    public Switch itemCodeSwitch, taxSwitch, quantitySwitch, unitPriceSwitch, showSignatureSwitch;
    public TextView commentText, conditionsText;
    public LinearLayout menuContent;
    public ScrollView scrollView;
    /**
     * selectedMenu is the tab index from 0 to 4. selectedStyle runs from 0 to 6; it picks the
     * highlighted style icon, which of styleBitmap1 to styleBitmap7 modelView shows, and which
     * entry of templates supplies the scroll offsets.
     */
    public int selectedMenu = 0, selectedStyle = 0;
    /**
     * Theme color index from 0 to 7, which highlightColor matches to colorRow1 through colorRow8.
     * The default of 2 matches colorRow3, the row showStyleMenu records as selected when its panel
     * is first inflated.
     */
    public int themeColor = 2;
    /**
     * Numbering state for invoices and estimates. The background load fills it and the numbering
     * screen's result replaces it. When no numbering is stored, both begin values stay 1.
     */
    public int invoiceNumBegin = 1, invoiceNum, estimateNumBegin = 1, estimateNum;
    /**
     * companyLogoId comes from the main company record. logoId comes from the current company or
     * from a newly cropped image. saveSettings stores logoId when sameCompanyLogo is true and
     * companyLogoId otherwise.
     */
    public String storageDir, companyLogoId, logoId = null, invoiceNumId, invoicePrefix, estimateNumId, estimatePrefix;
    public String comments = "", conditions = "", signatureId = null;
    public InvoiceOptions design;
    public CustomLabels label;
    public CompanyInfo companyInfo;
    /**
     * logoBitmap and signatureBitmap are passed to every template. styleBitmap1 to styleBitmap7
     * hold the latest rendering of each template in style order. Every refresh replaces them, and
     * onDestroy recycles the ones still held.
     */
    public Bitmap logoBitmap, signatureBitmap = null, styleBitmap1, styleBitmap2, styleBitmap3,
            styleBitmap4, styleBitmap5, styleBitmap6, styleBitmap7;
    /**
     * Input for cropping: the uri openCamera handed to the camera app, or the uri returned by the
     * gallery pick.
     */
    public Uri imageUri;
    /**
     * Uri from the signature screen's result. When signatureChanged is set, saveSettings uses its
     * path to find the signature file to upload.
     */
    public Uri signatureUri;
    /**
     * Path of the file openCamera asked the camera to write. While it is non-empty, startCrop
     * reads the rotation from its EXIF data. The gallery branch clears it, and the crop result
     * deletes the file.
     */
    public String cameraImagePath;
    /**
     * Output file that startCrop chooses for the cropped image. It is deleted once the crop result
     * has been read into the logo.
     */
    public String cropPath;
    /**
     * Visibility flags that are mirrored into design on every edit. logoChanged and
     * signatureChanged make saveSettings push the logo or signature. sameCompanyLogo is set only
     * when the current company record is found.
     */
    public boolean hideLogo = true, showCompany = false, showTaxId = false, showTerms = false,
            showDueDate = false, showItemCode = false, showTax = false, showQuantity = false,
            showUnitPrice = false, showConditions = false, showSignature = false, showPaypal = false,
            signatureChanged = false, logoChanged = false, sameCompanyLogo = false;
    public static final int ZERO = 0;
    /**
     * handleMessage fills this in style order with template1 first, so index selectedStyle gives
     * the matching view. It stays empty until the previews are built, and saveSettings treats that
     * as its ready check.
     */
    public ArrayList<InvoicePreview> templates;
    public app.invoice.InvoiceDao settingsStore;
    public InvoiceTemplate7View template7;
    public InvoiceTemplate6View template6;
    public InvoiceView template5;
    public InvoicePreviewView template4;
    public InvoiceTemplate3View template3;
    public InvoicePreviewPage template2;
    public PaypalInvoiceView template1;
    /**
     * A single worker thread, so the load started in onCreate and any later save task run one
     * after another in the order they were submitted.
     */
    public ExecutorService executor;
    /**
     * Pixel width of every preview bitmap, computed once in onCreate.
     */
    public int contentWidth;
    /**
     * Menu panels are inflated on first use and then reused, so their switches and listeners are
     * created only once.
     */
    public View styleView, headerView, logoView, tableView, footerView;

    /**
     * Runs on the main looper, so all view work here happens on the UI thread after the background
     * load sends its message. It must not run earlier, because it reads design, label,
     * companyInfo, logoBitmap, signatureBitmap and the other fields that load assigns.
     */
    public Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Creates all seven templates and pushes the same loaded data into each one, in the
            // order the setters appear below.
            template1 = new PaypalInvoiceView(InvoiceStyleActivityTab.this);
            Rectangle pageSize = PageSize.A4;
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams((int) pageSize.getWidth(),
                    (int) pageSize.getHeight());
            template2 = new InvoicePreviewPage(InvoiceStyleActivityTab.this);
            template3 = new InvoiceTemplate3View(InvoiceStyleActivityTab.this);
            template4 = new InvoicePreviewView(InvoiceStyleActivityTab.this);
            template5 = new InvoiceView(InvoiceStyleActivityTab.this);
            template6 = new InvoiceTemplate6View(InvoiceStyleActivityTab.this);
            template7 = new InvoiceTemplate7View(InvoiceStyleActivityTab.this);
            template1.setDesign(design);
            template2.setDesign(design);
            template3.setDesign(design);
            template4.setDesign(design);
            template5.setDesign(design);
            template6.setDesign(design);
            template7.setDesign(design);
            // The currency name from MyApplication, companyInfo and showPaypal are set only here.
            // refreshPreviews never sets them again, so the templates keep these values for the
            // life of the screen.
            template1.setCurrency(MyApplication.currencyName);
            template2.setCurrency(MyApplication.currencyName);
            template3.setCurrency(MyApplication.currencyName);
            template4.setCurrency(MyApplication.currencyName);
            template5.setCurrency(MyApplication.currencyName);
            template6.setCurrency(MyApplication.currencyName);
            template7.setCurrency(MyApplication.currencyName);
            template1.setLogoBt(logoBitmap);
            template2.setLogoBt(logoBitmap);
            template3.setLogoBt(logoBitmap);
            template4.setLogoBt(logoBitmap);
            template5.setLogoBt(logoBitmap);
            template6.setLogoBt(logoBitmap);
            template7.setLogoBt(logoBitmap);
            template1.setLabel(label);
            template2.setLabel(label);
            template3.setLabel(label);
            template4.setLabel(label);
            template5.setLabel(label);
            template6.setLabel(label);
            template7.setLabel(label);
            template1.setShowPaypal(showPaypal);
            template2.setShowPaypal(showPaypal);
            template3.setShowPaypal(showPaypal);
            template4.setShowPaypal(showPaypal);
            template5.setShowPaypal(showPaypal);
            template6.setShowPaypal(showPaypal);
            template7.setShowPaypal(showPaypal);
            template1.setSigBt(signatureBitmap);
            template2.setSigBt(signatureBitmap);
            template3.setSigBt(signatureBitmap);
            template4.setSigBt(signatureBitmap);
            template5.setSigBt(signatureBitmap);
            template6.setSigBt(signatureBitmap);
            template7.setSigBt(signatureBitmap);
            template1.setCompanyInfo(companyInfo);
            template2.setCompanyInfo(companyInfo);
            template3.setCompanyInfo(companyInfo);
            template4.setCompanyInfo(companyInfo);
            template5.setCompanyInfo(companyInfo);
            template6.setCompanyInfo(companyInfo);
            template7.setCompanyInfo(companyInfo);
            // An empty or null comments value shows the thanks_business text on the previews only.
            // The field itself stays empty, so saveSettings stores empty unless the footer text
            // view holds something else.
            if (TextUtils.isEmpty(comments)) {
                String defaultComment = getResources().getString(R.string.thanks_business);
                template1.setComments(defaultComment);
                template2.setComments(defaultComment);
                template3.setComments(defaultComment);
                template4.setComments(defaultComment);
                template5.setComments(defaultComment);
                template6.setComments(defaultComment);
                template7.setComments(defaultComment);
            } else {
                template1.setComments(comments);
                template2.setComments(comments);
                template3.setComments(comments);
                template4.setComments(comments);
                template5.setComments(comments);
                template6.setComments(comments);
                template7.setComments(comments);
            }
            // Conditions follow the same rule as comments, with pdf_example_conditions shown on
            // the previews while the field keeps its own value.
            if (TextUtils.isEmpty(conditions)) {
                String defaultConditions = getResources().getString(R.string.pdf_example_conditions);
                template1.setConditions(defaultConditions);
                template2.setConditions(defaultConditions);
                template3.setConditions(defaultConditions);
                template4.setConditions(defaultConditions);
                template5.setConditions(defaultConditions);
                template6.setConditions(defaultConditions);
                template7.setConditions(defaultConditions);
            } else {
                template1.setConditions(conditions);
                template2.setConditions(conditions);
                template3.setConditions(conditions);
                template4.setConditions(conditions);
                template5.setConditions(conditions);
                template6.setConditions(conditions);
                template7.setConditions(conditions);
            }
            // The order of these adds defines the index mapping that onClick uses through
            // templates.get(selectedStyle).
            templates.add(template1);
            templates.add(template2);
            templates.add(template3);
            templates.add(template4);
            templates.add(template5);
            templates.add(template6);
            templates.add(template7);
            // Each preview is measured and laid out at exactly contentWidth by the pdf_view_height
            // dimension. The views are never attached to a window, so these explicit measure and
            // layout calls are what give them a size before draw.
            int bitWidth = contentWidth;
            int bitHeight = (int) getResources().getDimension(R.dimen.pdf_view_height);
            int widthMeasure = View.MeasureSpec.makeMeasureSpec(bitWidth, View.MeasureSpec.EXACTLY);
            int heightMeasure = View.MeasureSpec.makeMeasureSpec(bitHeight, View.MeasureSpec.EXACTLY);

            // Each template repeats the same steps: set the theme color, measure, lay out,
            // allocate a new white ARGB_8888 bitmap and draw into it. At four bytes per pixel, an
            // 808 by 1000 bitmap takes about 3.2 MB, and seven are allocated here.
            template1.setThemeColor(themeColor);
            template1.measure(widthMeasure, heightMeasure);
            template1.layout(0, 0, template1.getMeasuredWidth(), template1.getMeasuredHeight());
            styleBitmap1 = Bitmap.createBitmap(bitWidth, bitHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas1 = new Canvas(styleBitmap1);
            canvas1.drawColor(Color.WHITE);
            template1.draw(canvas1);

            template2.setThemeColor(themeColor);
            template2.measure(widthMeasure, heightMeasure);
            template2.layout(0, 0, template2.getMeasuredWidth(), template2.getMeasuredHeight());
            styleBitmap2 = Bitmap.createBitmap(bitWidth, bitHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas2 = new Canvas(styleBitmap2);
            canvas2.drawColor(Color.WHITE);
            template2.draw(canvas2);

            template3.setThemeColor(themeColor);
            template3.measure(widthMeasure, heightMeasure);
            template3.layout(0, 0, template3.getMeasuredWidth(), template3.getMeasuredHeight());
            styleBitmap3 = Bitmap.createBitmap(bitWidth, bitHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas3 = new Canvas(styleBitmap3);
            canvas3.drawColor(Color.WHITE);
            template3.draw(canvas3);

            template4.setThemeColor(themeColor);
            template4.measure(widthMeasure, heightMeasure);
            template4.layout(0, 0, template4.getMeasuredWidth(), template4.getMeasuredHeight());
            styleBitmap4 = Bitmap.createBitmap(bitWidth, bitHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas4 = new Canvas(styleBitmap4);
            canvas4.drawColor(Color.WHITE);
            template4.draw(canvas4);

            template5.setThemeColor(themeColor);
            template5.measure(widthMeasure, heightMeasure);
            template5.layout(0, 0, template5.getMeasuredWidth(), template5.getMeasuredHeight());
            styleBitmap5 = Bitmap.createBitmap(bitWidth, bitHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas5 = new Canvas(styleBitmap5);
            canvas5.drawColor(Color.WHITE);
            template5.draw(canvas5);

            template6.setThemeColor(themeColor);
            template6.measure(widthMeasure, heightMeasure);
            template6.layout(0, 0, template6.getMeasuredWidth(), template6.getMeasuredHeight());
            styleBitmap6 = Bitmap.createBitmap(bitWidth, bitHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas6 = new Canvas(styleBitmap6);
            canvas6.drawColor(Color.WHITE);
            template6.draw(canvas6);

            template7.setThemeColor(themeColor);
            template7.measure(widthMeasure, heightMeasure);
            template7.layout(0, 0, template7.getMeasuredWidth(), template7.getMeasuredHeight());
            styleBitmap7 = Bitmap.createBitmap(bitWidth, bitHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas7 = new Canvas(styleBitmap7);
            canvas7.drawColor(Color.WHITE);
            template7.draw(canvas7);

            // Shows the bitmap for the loaded style. A stored style outside 0 to 6 leaves
            // modelView empty.
            switch (selectedStyle) {
                case 0:
                    modelView.setImageBitmap(styleBitmap1);
                    break;
                case 1:
                    modelView.setImageBitmap(styleBitmap2);
                    break;
                case 2:
                    modelView.setImageBitmap(styleBitmap3);
                    break;
                case 3:
                    modelView.setImageBitmap(styleBitmap4);
                    break;
                case 4:
                    modelView.setImageBitmap(styleBitmap5);
                    break;
                case 5:
                    modelView.setImageBitmap(styleBitmap6);
                    break;
                case 6:
                    modelView.setImageBitmap(styleBitmap7);
                    break;
            }
            // Shows the style panel and highlights the tab in selectedMenu, which is still 0 on
            // first load.
            showStyleMenu();
            updateMenuSelection(selectedMenu);
            // Tab listeners are attached only here, after templates is filled. This keeps header,
            // table and footer taps, which read templates.get(selectedStyle), from running before
            // the previews exist.
            for (int i = 0; i < menus.size(); i++) {
                menus.get(i).setOnClickListener(InvoiceStyleActivityTab.this);
            }
        }
    };

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_invoice_design);
        setDialogSize();

        // Sets set_pdf_style to true in the app's private preferences on every create. commit
        // writes synchronously on the main thread.
        getSharedPreferences("com.appxy.invoice", MODE_PRIVATE).edit().putBoolean("set_pdf_style", true).commit();
        storageDir = AppUtils.getStorageDirPath(this);
        settingsStore = new app.invoice.InvoiceDao(this);
        // One thread keeps the load and any later saves in order. onDestroy shuts it down.
        executor = Executors.newFixedThreadPool(1);

        // Preview width is dialogWidth minus 96 dp. For example, if dialogWidth is 1000 and dpToPx
        // returns 192 for 96 dp, every preview bitmap is 808 pixels wide.
        contentWidth = dialogWidth - AppUtils.dpToPx(this, 96);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        findViewById(R.id.appbar).setVisibility(View.VISIBLE);
        modelView = (ImageView) findViewById(R.id.model_view);

        menuContent = (LinearLayout) findViewById(R.id.menu_content);
        styleMenu = (BottomBarMenu) findViewById(R.id.menu_style);
        logoMenu = (BottomBarMenu) findViewById(R.id.menu_logo);
        headerMenu = (BottomBarMenu) findViewById(R.id.menu_header);
        tableMenu = (BottomBarMenu) findViewById(R.id.menu_table);
        footerMenu = (BottomBarMenu) findViewById(R.id.menu_footer);
        scrollView = (ScrollView) findViewById(R.id.scrollView);

        // templates starts empty and only handleMessage fills it. The order of menus must match
        // the tab indices that onClick and updateMenuSelection use.
        templates = new ArrayList<InvoicePreview>();
        menus = new ArrayList<BottomBarMenu>();
        menus.add(styleMenu);
        menus.add(logoMenu);
        menus.add(headerMenu);
        menus.add(tableMenu);
        menus.add(footerMenu);
        // Database reads and file decoding all run on the executor. The last step sends message 0,
        // so the handler builds the previews on the main thread from the fields assigned here.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                ImageDownloader imageDownloader = new ImageDownloader(InvoiceStyleActivityTab.this);
                // getMainCompany must return a record, because companyId and logoId are read from
                // it directly.
                companyInfo = settingsStore.getMainCompany(MyApplication.userId);
                String companyId = companyInfo.companyId;
                companyLogoId = companyInfo.logoId;
                String designInfo = settingsStore.getDefaultDesign(MyApplication.userId);
                // The current company may be missing. Then logoId stays null and sameCompanyLogo
                // stays false, so saveSettings falls back to companyLogoId.
                CompanyInfo currentCompany = settingsStore.getCompany(MyApplication.userId, MyApplication.companyId);
                if (currentCompany != null) {
                    logoId = currentCompany.logoId;
                    String companyId2 = currentCompany.companyId;
                    // The two ids count as the same when both are null or when they are equal.
                    // Main id A with current id A sets sameCompanyLogo to true; A with B sets it
                    // to false.
                    if ((companyId == null && companyId2 == null) || (companyId != null && companyId.equals(companyId2))) {
                        sameCompanyLogo = true;
                    } else {
                        sameCompanyLogo = false;
                    }
                }

                // A null design leaves every flag at its declared field default and uses a new
                // InvoiceOptions instead. In that case no logo or signature is loaded here.
                design = SyncHelper.designFromJson(designInfo);
                if (design != null) {
                    themeColor = design.color;
                    selectedStyle = design.style;
                    hideLogo = design.hideLogo;
                    showCompany = design.showCompany;
                    showTaxId = design.showTaxId;
                    showTerms = design.showPayment;
                    showDueDate = design.showDueDate;
                    showItemCode = design.showItemCode;
                    showTax = design.showTax;
                    showQuantity = design.showQuantity;
                    showUnitPrice = design.showPrice;
                    comments = design.comments;
                    conditions = design.terms;
                    showConditions = design.termsOn;
                    signatureId = design.signId;
                    showSignature = design.addSign;
                    // The logo is read from the photos folder as logoId plus .png. If that file is
                    // missing, the remote file named logoId plus .jpg is downloaded and stored
                    // under the .png name, with ImageFileCallback given the local path. logoBitmap
                    // is not set on that branch.
                    if (!TextUtils.isEmpty(logoId)) {
                        String path = storageDir + "/Image/photos/" + logoId + ".png";
                        if (CommonUtils.fileExists(path)) {
                            logoBitmap = BitmapFactory.decodeFile(path);
                        } else {
                            String rootPath = storageDir + "/Image/photos";
                            String fileName = logoId + ".jpg";
                            imageDownloader.download(rootPath, fileName, logoId + ".png",
                                    new ImageFileCallback(InvoiceStyleActivityTab.this, path));
                        }
                    }
                    // The signature follows the same pattern under Image/signature: decode the
                    // local .png if it exists, otherwise download the .jpg and hand the target
                    // file to BitmapScaleCallback.
                    if (!TextUtils.isEmpty(signatureId)) {
                        String path = storageDir + "/Image/signature/" + signatureId + ".png";
                        File signatureFile = new File(path);
                        if (signatureFile.exists()) {
                            Bitmap bitmap = BitmapFactory.decodeFile(path);
                            if (bitmap != null) {
                                // Scales the signature to 48 dp high and scales the width by the
                                // same factor. If 48 dp is 96 px, a 600 by 300 image gets a scale
                                // of 0.32 and becomes 192 by 96.
                                int height = AppUtils.dpToPx(InvoiceStyleActivityTab.this, 48);
                                float scale = (float) height / bitmap.getHeight();
                                Matrix matrix = new Matrix();
                                matrix.postScale(scale, scale);
                                signatureBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                                        bitmap.getHeight(), matrix, true);
                            }
                        } else {
                            String rootPath = storageDir + "/Image/signature";
                            String fileName = signatureId + ".jpg";
                            imageDownloader.download(rootPath, fileName, signatureId + ".png",
                                    new BitmapScaleCallback(InvoiceStyleActivityTab.this, signatureFile));
                        }
                    }
                } else {
                    // With no stored design, the editor starts from a new InvoiceOptions while the
                    // fields keep their declared defaults, such as hideLogo true and themeColor 2.
                    design = new InvoiceOptions();
                }

                // numbering
                NumberingInfo numberInfo = SyncHelper.numberSettingsFromJson(settingsStore.getNumberingInfo(MyApplication.userId));
                // If no numbering is stored, the ids stay null and the begin values stay 1, so countByNumberId
                // is then called with null ids.
                if (numberInfo != null) {
                    invoiceNumId = numberInfo.invoiceNumberId;
                    invoicePrefix = numberInfo.invoicePrefix;
                    invoiceNumBegin = numberInfo.invoiceBegin;
                    estimateNumId = numberInfo.estimateNumberId;
                    estimatePrefix = numberInfo.estimatePrefix;
                    estimateNumBegin = numberInfo.estimateBegin;
                }
                int invoiceTotalNum = settingsStore.countByNumberId(invoiceNumId);
                // The next number is the begin value plus the value countByNumberId returns for the id. For
                // example, begin 1000 and 25 give 1025. Estimates follow the same rule.
                invoiceNum = invoiceNumBegin + invoiceTotalNum;
                int estimateTotalNum = settingsStore.countByNumberId(estimateNumId);
                estimateNum = estimateNumBegin + estimateTotalNum;
                // Stored custom labels are used when present. Otherwise a CustomLabels is built
                // from this activity.
                label = settingsStore.getCustomLabels(InvoiceStyleActivityTab.this, MyApplication.userId);
                if (label == null) {
                    label = new CustomLabels(InvoiceStyleActivityTab.this);
                }
                // The object returned by getPaymentInfo must not be null, since paypalEnabled is read from it
                // directly.
                if (settingsStore.getPaymentInfo(MyApplication.userId).paypalAccept) {
                    showPaypal = true;
                } else {
                    showPaypal = false;
                }
                // Sent last, after every field the handler reads has been assigned.
                handler.sendEmptyMessage(0);
            }
        });
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_preview, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Home saves before finishing with RESULT_OK. The save must come first because it reads
        // the panels' text views, and finish ends the activity.
        if (id == android.R.id.home) {
            saveSettings();
            setResult(RESULT_OK);
            finish();
        } else if (id == R.id.preview) {
            // The preview screen receives the live design object through the static
            // PendingPayments.previewDesign, not a copy, so it sees every edit that has reached
            // design so far.
            PendingPayments.previewDesign = design;
            Intent startPreviewActivity = new Intent(this, PreviewDesignActivityTab.class);
            startActivity(startPreviewActivity);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back on key down takes the same save-and-finish path as home. super.onKeyDown still
        // receives the event afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            saveSettings();
            setResult(RESULT_OK);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();

        // previews may not have been rendered yet
        if (styleBitmap1 != null) styleBitmap1.recycle();
        if (styleBitmap2 != null) styleBitmap2.recycle();
        if (styleBitmap3 != null) styleBitmap3.recycle();
        if (styleBitmap4 != null) styleBitmap4.recycle();
        if (styleBitmap5 != null) styleBitmap5.recycle();
        if (styleBitmap6 != null) styleBitmap6.recycle();
        if (styleBitmap7 != null) styleBitmap7.recycle();
        // shutdown refuses new tasks but lets tasks already queued finish, including the upload
        // task that saveSettings queued just before finish.
        executor.shutdown();
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Each case writes both the activity field and the matching design field, then all seven
        // previews are re-rendered. The signature switch has its own SignatureCheckListener and
        // never reaches this method.
        switch (buttonView.getId()) {
            case R.id.hide_logo_sw:
                hideLogo = isChecked;
                design.hideLogo = isChecked;
                break;
            case R.id.company_sw:
                showCompany = isChecked;
                design.showCompany = isChecked;
                break;
            case R.id.tax_id_sw:
                showTaxId = isChecked;
                design.showTaxId = isChecked;
                break;
            case R.id.terms_sw:
                showTerms = isChecked;
                design.showPayment = isChecked;
                break;
            case R.id.due_date_sw:
                showDueDate = isChecked;
                design.showDueDate = isChecked;
                break;
            case R.id.item_code_sw:
                showItemCode = isChecked;
                design.showItemCode = isChecked;
                break;
            case R.id.tax_sw:
                showTax = isChecked;
                design.showTax = isChecked;
                break;
            case R.id.unit_price_sw:
                showUnitPrice = isChecked;
                design.showPrice = isChecked;
                break;
            case R.id.quantity_sw:
                showQuantity = isChecked;
                design.showQuantity = isChecked;
                break;
        }
        // Runs after any switch routed here, including one that matches none of the cases.
        refreshPreviews();
    }

    /**
     * Selects exactly the tab at index selected. A value outside 0 to 4 clears every tab.
     */
    public final void updateMenuSelection(int selected) {
        for (int i = 0; i < menus.size(); i++) {
            if (i == selected) {
                menus.get(i).setSelection(true);
            } else {
                menus.get(i).setSelection(false);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Tab cases swap their panel into menuContent and set selectedMenu; the other cases handle
        // controls inside the panels. updateMenuSelection after the switch runs for every case, so
        // taps on panel controls keep the current tab highlighted.
        switch (v.getId()) {
            case R.id.menu_style:
                showStyleMenu();
                scrollView.scrollTo(0, 0);
                selectedMenu = 0;
                break;
            case R.id.menu_logo:
                menuContent.removeAllViews();
                // The logo panel is inflated once. The switch is set from hideLogo before its
                // listener is attached, so this first setChecked does not trigger onCheckedChanged
                // and a refresh.
                if (logoView == null) {
                    logoView = LayoutInflater.from(this).inflate(R.layout.layout_pdf_theme_logo, null);
                    addLogoImage = (ImageView) logoView.findViewById(R.id.add_logo_iv);
                    hideLogoSwitch = (Switch) logoView.findViewById(R.id.hide_logo_sw);

                    if (logoBitmap != null) {
                        addLogoImage.setImageBitmap(logoBitmap);
                    }
                    hideLogoSwitch.setChecked(hideLogo);

                    addLogoImage.setOnClickListener(this);
                    hideLogoSwitch.setOnCheckedChangeListener(this);
                }
                menuContent.addView(logoView);
                scrollView.scrollTo(0, 0);
                selectedMenu = 1;
                break;
            case R.id.menu_header:
                menuContent.removeAllViews();
                // The header panel follows the same pattern. The numbering row opens the numbering
                // screen, and the four switches are seeded before their listeners are attached.
                if (headerView == null) {
                    headerView = LayoutInflater.from(this).inflate(R.layout.layout_pdf_theme_header, null);
                    headerRow = (RelativeLayout) headerView.findViewById(R.id.numbering_ll);
                    showCompanySwitch = (Switch) headerView.findViewById(R.id.company_sw);
                    taxIdSwitch = (Switch) headerView.findViewById(R.id.tax_id_sw);
                    termsSwitch = (Switch) headerView.findViewById(R.id.terms_sw);
                    dueDateSwitch = (Switch) headerView.findViewById(R.id.due_date_sw);

                    showCompanySwitch.setChecked(showCompany);
                    taxIdSwitch.setChecked(showTaxId);
                    termsSwitch.setChecked(showTerms);
                    dueDateSwitch.setChecked(showDueDate);

                    headerRow.setOnClickListener(this);
                    showCompanySwitch.setOnCheckedChangeListener(this);
                    taxIdSwitch.setOnCheckedChangeListener(this);
                    termsSwitch.setOnCheckedChangeListener(this);
                    dueDateSwitch.setOnCheckedChangeListener(this);
                }

                menuContent.addView(headerView);
                selectedMenu = 2;
                // Scrolls vertically by the selected template's offsetX, used here as a pixel
                // offset. The table tab uses offsetY and the footer tab uses scale in the same
                // role.
                scrollView.scrollTo(0, (int) templates.get(selectedStyle).offsetX);
                break;
            case R.id.menu_table:
                menuContent.removeAllViews();
                // The table panel seeds its four switches from the fields before attaching this
                // activity as their listener.
                if (tableView == null) {
                    tableView = LayoutInflater.from(this).inflate(R.layout.layout_pdf_theme_table, null);
                    itemCodeSwitch = (Switch) tableView.findViewById(R.id.item_code_sw);
                    taxSwitch = (Switch) tableView.findViewById(R.id.tax_sw);
                    quantitySwitch = (Switch) tableView.findViewById(R.id.quantity_sw);
                    unitPriceSwitch = (Switch) tableView.findViewById(R.id.unit_price_sw);

                    itemCodeSwitch.setChecked(showItemCode);
                    taxSwitch.setChecked(showTax);
                    quantitySwitch.setChecked(showQuantity);
                    unitPriceSwitch.setChecked(showUnitPrice);

                    itemCodeSwitch.setOnCheckedChangeListener(this);
                    taxSwitch.setOnCheckedChangeListener(this);
                    quantitySwitch.setOnCheckedChangeListener(this);
                    unitPriceSwitch.setOnCheckedChangeListener(this);
                }
                menuContent.addView(tableView);
                scrollView.scrollTo(0, (int) templates.get(selectedStyle).offsetY);
                selectedMenu = 3;
                break;
            case R.id.menu_footer:
                menuContent.removeAllViews();
                // The footer panel copies comments and conditions as they are, so an empty value
                // shows as empty here even though the previews show the default text.
                if (footerView == null) {
                    footerView = LayoutInflater.from(this).inflate(R.layout.layout_pdf_theme_footer, null);
                    defaultCommentRow = (RelativeLayout) footerView.findViewById(R.id.default_comment_rl);
                    termsRow = (RelativeLayout) footerView.findViewById(R.id.terms_conditions_rl);
                    addSignatureRow = (RelativeLayout) footerView.findViewById(R.id.add_signature);
                    showSignatureSwitch = (Switch) footerView.findViewById(R.id.show_sig_sw);
                    commentText = (TextView) footerView.findViewById(R.id.comment_tv);
                    conditionsText = (TextView) footerView.findViewById(R.id.conditions_tv);
                    signatureImage = (ImageView) footerView.findViewById(R.id.signature_iv);

                    showSignatureSwitch.setChecked(showSignature);
                    commentText.setText(comments);
                    conditionsText.setText(conditions);
                    if (signatureBitmap != null) {
                        signatureImage.setImageBitmap(signatureBitmap);
                    }
                    defaultCommentRow.setOnClickListener(this);
                    termsRow.setOnClickListener(this);
                    addSignatureRow.setOnClickListener(this);
                    // The signature switch gets its own listener object, so onCheckedChanged never
                    // handles it.
                    showSignatureSwitch.setOnCheckedChangeListener(new SignatureCheckListener(this));
                }

                menuContent.addView(footerView);
                scrollView.scrollTo(0, (int) templates.get(selectedStyle).scale);
                selectedMenu = 4;
                break;
            case R.id.color_1:
                // Color rows map to indices 0 to 7. refreshPreviews hands the new index to each
                // template through setThemeColor, and design.color is updated afterwards for the
                // preview screen.
                themeColor = 0;
                highlightColor(0);
                refreshPreviews();
                design.color = themeColor;
                break;
            case R.id.color_2:
                themeColor = 1;
                highlightColor(1);
                refreshPreviews();
                design.color = themeColor;
                break;
            case R.id.color_3:
                themeColor = 2;
                highlightColor(2);
                refreshPreviews();
                design.color = themeColor;
                break;
            case R.id.color_4:
                themeColor = 3;
                highlightColor(3);
                refreshPreviews();
                design.color = themeColor;
                break;
            case R.id.color_5:
                themeColor = 4;
                highlightColor(4);
                refreshPreviews();
                design.color = themeColor;
                break;
            case R.id.color_6:
                themeColor = 5;
                highlightColor(5);
                refreshPreviews();
                design.color = themeColor;
                break;
            case R.id.color_7:
                themeColor = 6;
                highlightColor(6);
                refreshPreviews();
                design.color = themeColor;
                break;
            case R.id.color_8:
                themeColor = 7;
                highlightColor(7);
                refreshPreviews();
                design.color = themeColor;
                break;
            case R.id.iv_1:
                // Style taps only swap the shown bitmap, because all seven styles are already
                // rendered with the current settings; no refresh is needed. The previous icon's
                // border is cleared through selectedStyleView, which showStyleMenu sets before any
                // icon can be tapped.
                selectedStyle = 0;
                selectedStyleView.setBackground(null);
                styleIcon1.setBackground(getResources().getDrawable(R.drawable.blue_stroke_bg));
                selectedStyleView = styleIcon1;
                if (styleBitmap1 != null) {
                    modelView.setImageBitmap(styleBitmap1);
                }
                design.style = selectedStyle;
                break;
            case R.id.iv_2:
                selectedStyle = 1;
                selectedStyleView.setBackground(null);
                styleIcon2.setBackground(getResources().getDrawable(R.drawable.blue_stroke_bg));
                selectedStyleView = styleIcon2;
                if (styleBitmap2 != null) {
                    modelView.setImageBitmap(styleBitmap2);
                }
                design.style = selectedStyle;
                break;
            case R.id.iv_3:
                selectedStyle = 2;
                selectedStyleView.setBackground(null);
                styleIcon3.setBackground(getResources().getDrawable(R.drawable.blue_stroke_bg));
                selectedStyleView = styleIcon3;
                if (styleBitmap3 != null) {
                    modelView.setImageBitmap(styleBitmap3);
                }
                design.style = selectedStyle;
                break;
            case R.id.iv_4:
                selectedStyle = 3;
                selectedStyleView.setBackground(null);
                styleIcon4.setBackground(getResources().getDrawable(R.drawable.blue_stroke_bg));
                selectedStyleView = styleIcon4;
                if (styleBitmap4 != null) {
                    modelView.setImageBitmap(styleBitmap4);
                }
                design.style = selectedStyle;
                break;
            case R.id.iv_5:
                selectedStyle = 4;
                selectedStyleView.setBackground(null);
                styleIcon5.setBackground(getResources().getDrawable(R.drawable.blue_stroke_bg));
                selectedStyleView = styleIcon5;
                if (styleBitmap5 != null) {
                    modelView.setImageBitmap(styleBitmap5);
                }
                design.style = selectedStyle;
                break;
            case R.id.iv_6:
                selectedStyle = 5;
                selectedStyleView.setBackground(null);
                styleIcon6.setBackground(getResources().getDrawable(R.drawable.blue_stroke_bg));
                selectedStyleView = styleIcon6;
                if (styleBitmap6 != null) {
                    modelView.setImageBitmap(styleBitmap6);
                }
                design.style = selectedStyle;
                break;
            case R.id.iv_7:
                selectedStyle = 6;
                selectedStyleView.setBackground(null);
                styleIcon7.setBackground(getResources().getDrawable(R.drawable.blue_stroke_bg));
                selectedStyleView = styleIcon7;
                if (styleBitmap7 != null) {
                    modelView.setImageBitmap(styleBitmap7);
                }
                design.style = selectedStyle;
                break;
            case R.id.add_logo_iv:
                // Shows a dialog offering camera or gallery. Each option's listener receives the
                // dialog.
                final AlertDialog.Builder builder = new AlertDialog.Builder(InvoiceStyleActivityTab.this);
                LayoutInflater inflater_title = LayoutInflater.from(InvoiceStyleActivityTab.this);
                View view_title = inflater_title.inflate(R.layout.dialog_chose_photo, null);
                builder.setView(view_title);
                final Dialog dialog = builder.create();
                dialog.show();

                TextView take_photoText = view_title.findViewById(R.id.take_photo);
                TextView galleryText = view_title.findViewById(R.id.gallery);
                take_photoText.setOnClickListener(new InvoiceStyleCameraPermissionClickListener(InvoiceStyleActivityTab.this, dialog));
                galleryText.setOnClickListener(new InvoiceStylePickImageClickListener(InvoiceStyleActivityTab.this, dialog));
                break;
            case R.id.numbering_ll:
                // Sends the current numbering under fixed keys. The 873 result reads the same keys
                // back, plus invoice_num_id and estimate_num_id.
                Intent startNumberingActivity = new Intent(InvoiceStyleActivityTab.this, NumberingActivityTab.class);
                Bundle bundle = new Bundle();
                bundle.putInt("invoice_num", invoiceNum);
                bundle.putString("invoice_prefix", invoicePrefix);
                bundle.putInt("invoice_num_begin", invoiceNumBegin);
                bundle.putInt("estimate_num", estimateNum);
                bundle.putString("estimate_prefix", estimatePrefix);
                bundle.putInt("estimate_num_begin", estimateNumBegin);
                startNumberingActivity.putExtra("data", bundle);
                startActivityForResult(startNumberingActivity, 873);
                break;
            case R.id.default_comment_rl:
                // Passes the raw comments value, which may be empty. The 874 result replaces it.
                Intent startCommentActivity = new Intent(InvoiceStyleActivityTab.this, DefaultCommentActivityTab.class);
                startCommentActivity.putExtra("comment", comments);
                startActivityForResult(startCommentActivity, 874);
                break;
            case R.id.terms_conditions_rl:
                // Passes the conditions and their on flag. The 875 result replaces both.
                Intent startTCActivity = new Intent(InvoiceStyleActivityTab.this, TermsAndConditionsActivityTab.class);
                startTCActivity.putExtra("conditions", conditions);
                startTCActivity.putExtra("show_conditions", showConditions);
                startActivityForResult(startTCActivity, 875);
                break;
            case R.id.add_signature:
                // Passes the current signature id, which is null when none is set.
                Intent startSignActivity = new Intent(InvoiceStyleActivityTab.this, SignatureActivityTab.class);
                startSignActivity.putExtra("sign_id", signatureId);
                startActivityForResult(startSignActivity, 876);
                break;
        }
        // Runs after every case, including color and style taps, and re-marks the tab in
        // selectedMenu.
        updateMenuSelection(selectedMenu);
    }


    /**
     * Replaces the panel with the style and color picker, inflating it only once. On first
     * inflation styleIcon1 and colorRow3 are recorded as selected, so highlightColor and the
     * switch below always have a previous view whose background they can clear.
     */
    public final void showStyleMenu() {
        menuContent.removeAllViews();
        if (styleView == null) {
            styleView = LayoutInflater.from(this).inflate(R.layout.layout_pdf_theme, null);
            LinearLayout modelContent = (LinearLayout) styleView.findViewById(R.id.model_s_content);
            styleIcon1 = (ImageView) styleView.findViewById(R.id.iv_1);
            styleIcon2 = (ImageView) styleView.findViewById(R.id.iv_2);
            styleIcon3 = (ImageView) styleView.findViewById(R.id.iv_3);
            styleIcon4 = (ImageView) styleView.findViewById(R.id.iv_4);
            styleIcon5 = (ImageView) styleView.findViewById(R.id.iv_5);
            styleIcon6 = (ImageView) styleView.findViewById(R.id.iv_6);
            styleIcon7 = (ImageView) styleView.findViewById(R.id.iv_7);

            colorRow1 = (RelativeLayout) styleView.findViewById(R.id.color_1);
            colorRow2 = (RelativeLayout) styleView.findViewById(R.id.color_2);
            colorRow3 = (RelativeLayout) styleView.findViewById(R.id.color_3);
            colorRow4 = (RelativeLayout) styleView.findViewById(R.id.color_4);
            colorRow5 = (RelativeLayout) styleView.findViewById(R.id.color_5);
            colorRow6 = (RelativeLayout) styleView.findViewById(R.id.color_6);
            colorRow7 = (RelativeLayout) styleView.findViewById(R.id.color_7);
            colorRow8 = (RelativeLayout) styleView.findViewById(R.id.color_8);

            selectedStyleView = styleIcon1;
            selectedColorView = colorRow3;
        }

        // Moves both highlights to the current values. With a loaded style of 4, styleIcon1 loses
        // its border and styleIcon5 gets it.
        highlightColor(themeColor);
        switch (selectedStyle) {
            case 0:
                selectedStyleView.setBackground(null);
                styleIcon1.setBackground(getResources().getDrawable(R.drawable.blue_stroke_bg));
                selectedStyleView = styleIcon1;
                break;
            case 1:
                selectedStyleView.setBackground(null);
                styleIcon2.setBackground(getResources().getDrawable(R.drawable.blue_stroke_bg));
                selectedStyleView = styleIcon2;
                break;
            case 2:
                selectedStyleView.setBackground(null);
                styleIcon3.setBackground(getResources().getDrawable(R.drawable.blue_stroke_bg));
                selectedStyleView = styleIcon3;
                break;
            case 3:
                selectedStyleView.setBackground(null);
                styleIcon4.setBackground(getResources().getDrawable(R.drawable.blue_stroke_bg));
                selectedStyleView = styleIcon4;
                break;
            case 4:
                selectedStyleView.setBackground(null);
                styleIcon5.setBackground(getResources().getDrawable(R.drawable.blue_stroke_bg));
                selectedStyleView = styleIcon5;
                break;
            case 5:
                selectedStyleView.setBackground(null);
                styleIcon6.setBackground(getResources().getDrawable(R.drawable.blue_stroke_bg));
                selectedStyleView = styleIcon6;
                break;
            case 6:
                selectedStyleView.setBackground(null);
                styleIcon7.setBackground(getResources().getDrawable(R.drawable.blue_stroke_bg));
                selectedStyleView = styleIcon7;
                break;
        }
        menuContent.addView(styleView);
        // Listeners are set on every call. Setting the same listener again replaces it, so
        // repeated visits do not stack handlers.
        styleIcon1.setOnClickListener(this);
        styleIcon2.setOnClickListener(this);
        styleIcon3.setOnClickListener(this);
        styleIcon4.setOnClickListener(this);
        styleIcon5.setOnClickListener(this);
        styleIcon6.setOnClickListener(this);
        styleIcon7.setOnClickListener(this);

        colorRow1.setOnClickListener(this);
        colorRow2.setOnClickListener(this);
        colorRow3.setOnClickListener(this);
        colorRow4.setOnClickListener(this);
        colorRow5.setOnClickListener(this);
        colorRow6.setOnClickListener(this);
        colorRow7.setOnClickListener(this);
        colorRow8.setOnClickListener(this);
    }

    /**
     * Request codes: 850 camera capture, 851 gallery pick, 6709 crop, 873 numbering, 874 default
     * comment, 875 terms, 876 signature. 901 and 903 are the returns from the app settings screen
     * opened during the camera and storage permission flows.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // The camera wrote to imageUri, which openCamera set together with cameraImagePath, so
            // startCrop can use both.
            case 850://take picture
                if (resultCode == RESULT_OK) {
                    startCrop();
                }
                break;
            case 851:
                if (resultCode == RESULT_OK) {
                    // A result with ClipData uses its first item; otherwise the single uri from
                    // getData is used. cameraImagePath is cleared so that startCrop reads the
                    // rotation from the content resolver instead of EXIF.
                    ClipData clipData = data.getClipData();
                    if (clipData != null) {
                        imageUri = clipData.getItemAt(0).getUri();
                    } else {
                        imageUri = data.getData();
                    }
                    cameraImagePath = null;
                    startCrop();
                }
                break;
            case 901:
                // On return from app settings, the camera opens only if the permission was granted
                // there. Otherwise nothing happens.
                if (AppUtils.checkPermissionGranted(this, Manifest.permission.CAMERA)) {
                    openCamera();
                }
                break;
            case 903:
                // Opens the same picker as the granted branch of the 902 permission result. When
                // the device check in AppUtils is true, it uses a typed ACTION_PICK without a
                // chooser; otherwise it picks from external images through a chooser.
                if (AppUtils.isXiaomiDevice()) {
                    Intent intent = new Intent(Intent.ACTION_PICK);
                    intent.setType("image/*");
                    startActivityForResult(intent, 851);
                } else {
                    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    String title = getResources().getString(R.string.chose_pic);
                    Intent chooser = Intent.createChooser(intent, title);
                    startActivityForResult(chooser, 851);
                }
                break;
            case 6709:
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        // The crop screen returns the output uri it was given under EXTRA_OUTPUT.
                        Uri logoUri = data.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
                        try {
                            BitmapFactory.Options o = new BitmapFactory.Options();
                            // inSampleSize 6 asks the decoder for a subsampled image, which cuts
                            // memory for large crops. Everything below works on that smaller size.
                            // If decoding yields null, getWidth throws and the catch below takes
                            // over.
                            o.inSampleSize = 6;
                            InputStream inputStream = getContentResolver().openInputStream
                                    (logoUri);
                            Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, o);
                            inputStream.close();
                            int width = bitmap.getWidth();
                            int height = bitmap.getHeight();
                            // Rounds the logo's corners. A black rounded rectangle is drawn on a
                            // transparent bitmap, then the image is drawn with SRC_IN, so only
                            // pixels inside that shape remain. The radii are one eighth of each
                            // side using integer division, so a 200 by 160 image gets radii 25 and
                            // 20.
                            logoBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                            Canvas canvas = new Canvas(logoBitmap);
                            canvas.drawARGB(0, 0, 0, 0);
                            Paint paint = new Paint();
                            paint.setAntiAlias(true);           //抗锯齿（为了看到边缘时的平滑效果）
                            paint.setColor(Color.BLACK);
                            //圆角图片
                            RectF rectF = new RectF(0, 0, width, height);
                            canvas.drawRoundRect(rectF, width / 8, height / 8, paint);
                            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                            Rect rect = new Rect(0, 0, width, height);
                            canvas.drawBitmap(bitmap, rect, rect, paint);

                            // startCrop created this folder. Naming the file with a random UUID
                            // gives the new logoId its own file, and saveSettings later uploads
                            // this .png.
                            String rootPath = storageDir + "/Image/photos";
                            File file = new File(rootPath);
                            String fileName = UUID.randomUUID().toString();
                            File bitmapFile = new File(file, fileName + ".png");
                            FileOutputStream fos = new FileOutputStream(bitmapFile);
                            logoBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);//将Bitmap压缩成PNG编码，质量为100%存储
                            fos.flush();
                            fos.close();
                            addLogoImage.setImageBitmap(logoBitmap);
                            // logoChanged tells saveSettings to update the company records and
                            // upload the file.
                            logoId = fileName;
                            design.logoId = fileName;
                            logoChanged = true;
                            // Re-renders only when the logo is shown, since a hidden logo does not
                            // change the previews.
                            if (!hideLogo) {
                                refreshPreviews();
                            }
                        } catch (Exception e) {
                            // Failures are only printed. The temporary files below are deleted
                            // whether or not the logo was saved.
                            e.printStackTrace();
                        }
                        //删除多余照片
                        if (cropPath != null) {
                            File cropFile = new File(cropPath);
                            if (cropFile.exists()) {
                                cropFile.delete();
                            }
                        }
                        // The camera's original photo is removed too. For gallery picks
                        // cameraImagePath is null and this step is skipped.
                        if (cameraImagePath != null) {
                            File cropFile = new File(cameraImagePath);
                            if (cropFile.exists()) {
                                cropFile.delete();
                            }
                        }
                    }
                }
                break;
            case 873:
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        // Overwrites every numbering field from the returned bundle. Nothing in
                        // this class writes these values to storage.
                        Bundle returnData = data.getBundleExtra("data");
                        invoiceNumId = returnData.getString("invoice_num_id");
                        invoiceNum = returnData.getInt("invoice_num");
                        invoicePrefix = returnData.getString("invoice_prefix");
                        invoiceNumBegin = returnData.getInt("invoice_num_begin");
                        estimateNumId = returnData.getString("estimate_num_id");
                        estimateNum = returnData.getInt("estimate_num");
                        estimatePrefix = returnData.getString("estimate_prefix");
                        estimateNumBegin = returnData.getInt("estimate_num_begin");
                    }
                }
                break;
            case 874:
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        // commentText exists here because the row that starts this request lives
                        // in the footer panel, which creates it.
                        comments = data.getStringExtra("comment");
                        commentText.setText(comments);
                        design.comments = comments;
                        refreshPreviews();
                    }
                }
                break;
            case 875:
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        conditions = data.getStringExtra("conditions");
                        // show_conditions defaults to true when the extra is missing.
                        showConditions = data.getBooleanExtra("show_conditions", true);
                        conditionsText.setText(conditions);
                        design.termsOn = showConditions;
                        design.terms = conditions;
                        refreshPreviews();
                    }
                }
                break;
            case 876:
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        // A data uri carries a new signature image; a result without one removes
                        // the signature. Result code 888 below also removes it.
                        signatureUri = data.getData();
                        if (signatureUri != null) {
                            try {
                                InputStream inputStream = getContentResolver().openInputStream(signatureUri);
                                Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                                inputStream.close();
                                // Uses the same 48 dp height scaling as the signature load in
                                // onCreate.
                                int height = AppUtils.dpToPx(InvoiceStyleActivityTab.this, 48);
                                float scale = (float) height / bitmap.getHeight();
                                Matrix matrix = new Matrix();
                                matrix.postScale(scale, scale);
                                signatureBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                                signatureId = data.getStringExtra("id");
                                signatureImage.setImageBitmap(signatureBitmap);
                                design.signId = signatureId;
                                signatureChanged = true;
                                // A new signature re-renders only when signatures are shown, but
                                // removal always re-renders.
                                if (showSignature) {
                                    refreshPreviews();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            signatureId = null;
                            signatureBitmap = null;
                            signatureImage.setImageBitmap(null);
                            design.signId = signatureId;
                            signatureChanged = true;
                            refreshPreviews();
                        }

                    }
                } else {
                    // 888 is a result code from the signature screen that is handled like a result
                    // without a uri.
                    if (resultCode == 888) {
                        signatureId = null;
                        signatureBitmap = null;
                        signatureImage.setImageBitmap(null);
                        design.signId = signatureId;
                        signatureChanged = true;
                        refreshPreviews();
                    }
                }
                break;
        }
    }

    /**
     * Creates the photos folder, picks a millisecond-named .png as the crop output and keeps its
     * path in cropPath for later deletion. It then works out the rotation and starts
     * CropImageActivity with request code 6709.
     */
    public final void startCrop() {
        File path = new File(storageDir + "/Image/photos");
        if (!path.exists()) {
            path.mkdirs();
        }
        String name = System.currentTimeMillis() + ".png";
        File file = new File(path, name);
        cropPath = file.getPath();
        Uri cropUri = Uri.fromFile(file);

        Uri inUri = imageUri;
        int rotation = 0;
        // Camera photos carry their orientation in EXIF. The 90, 180 and 270 tags map to those
        // degrees, and any other tag, including the flipped ones, leaves 0. Gallery images take
        // the ORIENTATION column from the content resolver when it exists, and a null cursor
        // leaves 0.
        if (!TextUtils.isEmpty(cameraImagePath)) {
            try {
                ExifInterface exif = new ExifInterface(cameraImagePath);
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                switch (orientation) {
                    case ExifInterface.ORIENTATION_NORMAL:
                        rotation = 0;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        rotation = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        rotation = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        rotation = 270;
                        break;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            Cursor cursor = getContentResolver().query(inUri, null, null, null, null);
            if (cursor != null) {
                cursor.moveToFirst();
                int orientationColumnIndex = cursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION);
                if (orientationColumnIndex >= 0) {
                    rotation = cursor.getInt(orientationColumnIndex);
                }
                cursor.close();
            }
        }

        Intent intent = new Intent();
        intent.setData(inUri);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, cropUri);
        // aspect_x and aspect_y of 1 ask for a square crop, and rotation passes on the degrees
        // found above.
        intent.putExtra("aspect_x", 1);
        intent.putExtra("aspect_y", 1);
        intent.putExtra("rotation", rotation);
        intent.setClass(InvoiceStyleActivityTab.this, CropImageActivity.class);
        startActivityForResult(intent, 6709);
    }

    /**
     * Moves the category_chosed background from selectedColorView to the row for index. An index
     * outside 0 to 7 changes nothing. selectedColorView must already be set, which showStyleMenu
     * ensures.
     */
    public final void highlightColor(int index) {
        switch (index) {
            case 0:
                selectedColorView.setBackground(null);
                colorRow1.setBackground(getResources().getDrawable(R.drawable.category_chosed));
                selectedColorView = colorRow1;
                break;
            case 1:
                selectedColorView.setBackground(null);
                colorRow2.setBackground(getResources().getDrawable(R.drawable.category_chosed));
                selectedColorView = colorRow2;
                break;
            case 2:
                selectedColorView.setBackground(null);
                colorRow3.setBackground(getResources().getDrawable(R.drawable.category_chosed));
                selectedColorView = colorRow3;
                break;
            case 3:
                selectedColorView.setBackground(null);
                colorRow4.setBackground(getResources().getDrawable(R.drawable.category_chosed));
                selectedColorView = colorRow4;
                break;
            case 4:
                selectedColorView.setBackground(null);
                colorRow5.setBackground(getResources().getDrawable(R.drawable.category_chosed));
                selectedColorView = colorRow5;
                break;
            case 5:
                selectedColorView.setBackground(null);
                colorRow6.setBackground(getResources().getDrawable(R.drawable.category_chosed));
                selectedColorView = colorRow6;
                break;
            case 6:
                selectedColorView.setBackground(null);
                colorRow7.setBackground(getResources().getDrawable(R.drawable.category_chosed));
                selectedColorView = colorRow7;
                break;
            case 7:
                selectedColorView.setBackground(null);
                colorRow8.setBackground(getResources().getDrawable(R.drawable.category_chosed));
                selectedColorView = colorRow8;
                break;
        }
    }

    /**
     * Re-renders all seven templates with the current settings and shows the selected one. It
     * needs the templates built in handleMessage, and it is only reached from controls that exist
     * after that point. Each call allocates seven new bitmaps and replaces the references to the
     * previous ones.
     */
    public final void refreshPreviews() {
        int bitWidth = contentWidth;
        int bitHeight = (int) getResources().getDimension(R.dimen.pdf_view_height);
        int widthMeasure = View.MeasureSpec.makeMeasureSpec(bitWidth, View.MeasureSpec.EXACTLY);
        int heightMeasure = View.MeasureSpec.makeMeasureSpec(bitHeight, View.MeasureSpec.EXACTLY);
        String defaultComment;
        // Empty comments and conditions fall back to the same resource strings that handleMessage
        // uses, and the fields stay unchanged.
        if (TextUtils.isEmpty(comments)) {
            defaultComment = getResources().getString(R.string.thanks_business);
        } else {
            defaultComment = comments;
        }
        String defaultConditions;
        if (TextUtils.isEmpty(conditions)) {
            defaultConditions = getResources().getString(R.string.pdf_example_conditions);
        } else {
            defaultConditions = conditions;
        }
        template1.setDesign(design);
        template1.setLabel(label);
        template1.setThemeColor(themeColor);
        template1.setLogoBt(logoBitmap);
        // Flags go to template setters as follows: !hideLogo to setShowHeader, showCompany to
        // setShowFooter, showTaxId to setShowTitle, showTerms to setShowLogo, showDueDate to
        // setShowTotal, showItemCode to setShowTax, showTax to setShowDiscount, showQuantity to
        // setShowQty and showUnitPrice to setShowAmount. All seven blocks repeat this mapping, so
        // a change must be made in each.
        template1.setShowHeader(!hideLogo);
        template1.setShowFooter(showCompany);
        template1.setShowTitle(showTaxId);
        template1.setShowLogo(showTerms);
        template1.setShowTotal(showDueDate);
        template1.setShowTax(showItemCode);
        template1.setShowDiscount(showTax);
        template1.setShowQty(showQuantity);
        template1.setShowAmount(showUnitPrice);
        template1.setShowSignature(showSignature);
        template1.setComments(defaultComment);
        template1.setConditions(defaultConditions);
        template1.setSigBt(signatureBitmap);

        template1.measure(widthMeasure, heightMeasure);
        template1.layout(0, 0, template1.getMeasuredWidth(), template1.getMeasuredHeight());
        styleBitmap1 = Bitmap.createBitmap(bitWidth, bitHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas1 = new Canvas(styleBitmap1);
        canvas1.drawColor(Color.WHITE);
        template1.draw(canvas1);

        template2.setDesign(design);
        template2.setLabel(label);
        template2.setThemeColor(themeColor);
        template2.setLogoBt(logoBitmap);
        template2.setShowHeader(!hideLogo);
        template2.setShowFooter(showCompany);
        template2.setShowTitle(showTaxId);
        template2.setShowLogo(showTerms);
        template2.setShowTotal(showDueDate);
        template2.setShowTax(showItemCode);
        template2.setShowDiscount(showTax);
        template2.setShowQty(showQuantity);
        template2.setShowAmount(showUnitPrice);
        template2.setShowSignature(showSignature);
        template2.setComments(defaultComment);
        template2.setConditions(defaultConditions);
        template2.setSigBt(signatureBitmap);

        template2.measure(widthMeasure, heightMeasure);
        template2.layout(0, 0, template2.getMeasuredWidth(), template2.getMeasuredHeight());
        styleBitmap2 = Bitmap.createBitmap(bitWidth, bitHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas2 = new Canvas(styleBitmap2);
        canvas2.drawColor(Color.WHITE);
        template2.draw(canvas2);

        template3.setDesign(design);
        template3.setLabel(label);
        template3.setThemeColor(themeColor);
        template3.setLogoBt(logoBitmap);
        template3.setShowHeader(!hideLogo);
        template3.setShowFooter(showCompany);
        template3.setShowTitle(showTaxId);
        template3.setShowLogo(showTerms);
        template3.setShowTotal(showDueDate);
        template3.setShowTax(showItemCode);
        template3.setShowDiscount(showTax);
        template3.setShowQty(showQuantity);
        template3.setShowAmount(showUnitPrice);
        template3.setShowSignature(showSignature);
        template3.setComments(defaultComment);
        template3.setConditions(defaultConditions);
        template3.setSigBt(signatureBitmap);

        template3.measure(widthMeasure, heightMeasure);
        template3.layout(0, 0, template3.getMeasuredWidth(), template3.getMeasuredHeight());
        styleBitmap3 = Bitmap.createBitmap(bitWidth, bitHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas3 = new Canvas(styleBitmap3);
        canvas3.drawColor(Color.WHITE);
        template3.draw(canvas3);

        template4.setDesign(design);
        template4.setLabel(label);
        template4.setThemeColor(themeColor);
        template4.setLogoBt(logoBitmap);
        template4.setShowHeader(!hideLogo);
        template4.setShowFooter(showCompany);
        template4.setShowTitle(showTaxId);
        template4.setShowLogo(showTerms);
        template4.setShowTotal(showDueDate);
        template4.setShowTax(showItemCode);
        template4.setShowDiscount(showTax);
        template4.setShowQty(showQuantity);
        template4.setShowAmount(showUnitPrice);
        template4.setShowSignature(showSignature);
        template4.setComments(defaultComment);
        template4.setConditions(defaultConditions);
        template4.setSigBt(signatureBitmap);

        template4.measure(widthMeasure, heightMeasure);
        template4.layout(0, 0, template4.getMeasuredWidth(), template4.getMeasuredHeight());
        styleBitmap4 = Bitmap.createBitmap(bitWidth, bitHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas4 = new Canvas(styleBitmap4);
        canvas4.drawColor(Color.WHITE);
        template4.draw(canvas4);

        template5.setDesign(design);
        template5.setLabel(label);
        template5.setThemeColor(themeColor);
        template5.setLogoBt(logoBitmap);
        template5.setShowHeader(!hideLogo);
        template5.setShowFooter(showCompany);
        template5.setShowTitle(showTaxId);
        template5.setShowLogo(showTerms);
        template5.setShowTotal(showDueDate);
        template5.setShowTax(showItemCode);
        template5.setShowDiscount(showTax);
        template5.setShowQty(showQuantity);
        template5.setShowAmount(showUnitPrice);
        template5.setShowSignature(showSignature);
        template5.setComments(defaultComment);
        template5.setConditions(defaultConditions);
        template5.setSigBt(signatureBitmap);

        template5.measure(widthMeasure, heightMeasure);
        template5.layout(0, 0, template5.getMeasuredWidth(), template5.getMeasuredHeight());
        styleBitmap5 = Bitmap.createBitmap(bitWidth, bitHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas5 = new Canvas(styleBitmap5);
        canvas5.drawColor(Color.WHITE);
        template5.draw(canvas5);

        template6.setDesign(design);
        template6.setLabel(label);
        template6.setThemeColor(themeColor);
        template6.setLogoBt(logoBitmap);
        template6.setShowHeader(!hideLogo);
        template6.setShowFooter(showCompany);
        template6.setShowTitle(showTaxId);
        template6.setShowLogo(showTerms);
        template6.setShowTotal(showDueDate);
        template6.setShowTax(showItemCode);
        template6.setShowDiscount(showTax);
        template6.setShowQty(showQuantity);
        template6.setShowAmount(showUnitPrice);
        template6.setShowSignature(showSignature);
        template6.setComments(defaultComment);
        template6.setConditions(defaultConditions);
        template6.setSigBt(signatureBitmap);

        template6.measure(widthMeasure, heightMeasure);
        template6.layout(0, 0, template6.getMeasuredWidth(), template6.getMeasuredHeight());
        styleBitmap6 = Bitmap.createBitmap(bitWidth, bitHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas6 = new Canvas(styleBitmap6);
        canvas6.drawColor(Color.WHITE);
        template6.draw(canvas6);

        template7.setDesign(design);
        template7.setLabel(label);
        template7.setThemeColor(themeColor);
        template7.setLogoBt(logoBitmap);
        template7.setShowHeader(!hideLogo);
        template7.setShowFooter(showCompany);
        template7.setShowTitle(showTaxId);
        template7.setShowLogo(showTerms);
        template7.setShowTotal(showDueDate);
        template7.setShowTax(showItemCode);
        template7.setShowDiscount(showTax);
        template7.setShowQty(showQuantity);
        template7.setShowAmount(showUnitPrice);
        template7.setShowSignature(showSignature);
        template7.setComments(defaultComment);
        template7.setConditions(defaultConditions);
        template7.setSigBt(signatureBitmap);

        template7.measure(widthMeasure, heightMeasure);
        template7.layout(0, 0, template7.getMeasuredWidth(), template7.getMeasuredHeight());
        styleBitmap7 = Bitmap.createBitmap(bitWidth, bitHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas7 = new Canvas(styleBitmap7);
        canvas7.drawColor(Color.WHITE);
        template7.draw(canvas7);

        // Only the selected style's bitmap is shown. The others are displayed later by a style tap
        // without another render.
        switch (selectedStyle) {
            case 0:
                modelView.setImageBitmap(styleBitmap1);
                break;
            case 1:
                modelView.setImageBitmap(styleBitmap2);
                break;
            case 2:
                modelView.setImageBitmap(styleBitmap3);
                break;
            case 3:
                modelView.setImageBitmap(styleBitmap4);
                break;
            case 4:
                modelView.setImageBitmap(styleBitmap5);
                break;
            case 5:
                modelView.setImageBitmap(styleBitmap6);
                break;
            case 6:
                modelView.setImageBitmap(styleBitmap7);
                break;
        }
    }

    /**
     * Writes the design to local storage on the calling thread, then queues the network work on
     * the executor. Only the fields are read, so a value that exists only in design is not saved.
     */
    public final void saveSettings() {
        // Nothing can have been edited before the previews are built, and the fields may still
        // be loading on the executor.
        if (templates.isEmpty()) {
            return;
        }
        InvoiceOptions invoiceOptions = new InvoiceOptions();
        // The stored logo is logoId when the main and current company are the same, and
        // companyLogoId otherwise.
        if (sameCompanyLogo) {
            invoiceOptions.logoId = logoId;
        } else {
            invoiceOptions.logoId = companyLogoId;
        }
        invoiceOptions.hideLogo = hideLogo;
        invoiceOptions.showCompany = showCompany;
        invoiceOptions.showTaxId = showTaxId;
        invoiceOptions.showPayment = showTerms;
        invoiceOptions.showDueDate = showDueDate;
        invoiceOptions.showItemCode = showItemCode;
        invoiceOptions.showTax = showTax;
        invoiceOptions.showQuantity = showQuantity;
        invoiceOptions.showPrice = showUnitPrice;
        // Once the footer panel exists, its text views supply comments and conditions. Otherwise
        // the loaded or returned field values are used.
        if (commentText != null && commentText.getText() != null) {
            comments = commentText.getText().toString();
        }
        invoiceOptions.comments = comments;
        if (conditionsText != null && conditionsText.getText() != null) {
            conditions = conditionsText.getText().toString();
        }
        invoiceOptions.terms = conditions;
        invoiceOptions.termsOn = showConditions;
        invoiceOptions.signId = signatureId;
        invoiceOptions.addSign = showSignature;
        invoiceOptions.color = themeColor;
        invoiceOptions.style = selectedStyle;
        // designInfo is final so the background task uploads exactly the JSON that was saved
        // locally.
        final String designInfo = SyncHelper.designToJson(invoiceOptions);
        settingsStore.saveDefaultDesign(MyApplication.userId, designInfo);
        //select logo
        if (logoChanged) {
            // The current company's logo is updated on this thread before the background task
            // reads company data.
            settingsStore.updateCompanyLogo(MyApplication.companyId, logoId);
        }
        // This task may run after the activity has finished, because home and back call finish
        // right after saveSettings. It uses the activity only as a Context.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // One value from AppUtils.getNetworkTime stamps every local save and cloud call in
                // this task.
                long updateTime = AppUtils.getNetworkTime();
                if (logoChanged) {
                    // The main company JSON gets the new logo_id only when its company_id equals
                    // the current company. settingsInfo then holds the updated text, or the stored
                    // text otherwise, and either form goes to CloudSync.updateCompany.
                    String settingsInfo = settingsStore.getCompanyData(MyApplication.userId);
                    try {
                        JSONObject object = new JSONObject(settingsInfo);
                        String companyId = object.optString("company_id");
                        if ((MyApplication.companyId == null && companyId == null) || (MyApplication.companyId.equals(companyId))) {
                            object.put("logo_id", logoId);
                            settingsStore.saveCompanyData(MyApplication.userId, object.toString(), updateTime);
                            settingsInfo = object.toString();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // info is the current company's stored data, which replaces that company's
                    // entry in the list below.
                    String info = settingsStore.getCompanyData(MyApplication.userId, MyApplication.companyId);
                    String allStoreInfo = settingsStore.getCompanyList(MyApplication.userId);
                    if (allStoreInfo != null) {
                        // Stores are one string joined by "<---->". The first entry whose
                        // company_id matches the current company is replaced by info, and entries
                        // that do not parse are skipped. If allStoreInfo is null, saveCompanyList still
                        // receives null.
                        String[] allStores = allStoreInfo.split("<---->");
                        for (int i = 0; i < allStores.length; i++) {
                            String entry = allStores[i];
                            try {
                                JSONObject object = new JSONObject(entry);
                                String companyId = object.optString("company_id");
                                if (companyId.equals(MyApplication.companyId)) {
                                    allStoreInfo = allStoreInfo.replace(entry, info);
                                    break;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    settingsStore.saveCompanyList(MyApplication.userId, allStoreInfo, updateTime);
                    try {
                        // A failed company sync is only printed. The logo upload and the design
                        // upload below still run.
                        CloudSync.updateCompany(MyApplication.userId, settingsInfo, null, allStoreInfo, updateTime);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Uploads the local .png for logoId under the key logoId plus .jpg, the same
                    // name onCreate downloads when the local file is missing.
                    if (!TextUtils.isEmpty(logoId)) {
                        File photoPath = new File(storageDir + "/Image/photos");
                        File file = new File(photoPath, logoId + ".png");
                        if (file.exists()) {
                            TransferUtility transferUtility = TransferUtility.builder().
                                    context(InvoiceStyleActivityTab.this).
                                    awsConfiguration
                                            (AWSMobileClient.getInstance().getConfiguration()).
                                    s3Client(CloudSync.getS3Client(InvoiceStyleActivityTab.this)).
                                    build();
                            // Sets up the SDK's network-loss handler for this context before the
                            // transfer starts.
                            TransferNetworkLossHandler.getInstance(InvoiceStyleActivityTab.this);
                            String path = file.getPath();
                            String fileName = logoId + ".jpg";
                            File photoFile = new File(path);
                            if (photoFile.exists()) {
                                transferUtility.upload("invoicerpro-imagestorage", fileName, photoFile).setTransferListener(new UploadListener());
                            }
                        }
                    }
                }
                try {
                    // The design is uploaded on every save, whether or not anything changed. A
                    // failure is only printed.
                    CloudSync.uploadDesign(MyApplication.userId, designInfo, updateTime);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (signatureChanged) {
                    if (signatureUri != null) {
                        // Treats the uri's path as a local file path. When no file exists there,
                        // nothing is uploaded.
                        String imagePath = signatureUri.getPath();
                        File signatureFile = new File(imagePath);
                        if (signatureFile.exists()) {
                            String fileName = signatureFile.getName();
                            TransferUtility transferUtility = TransferUtility.builder().
                                    context(InvoiceStyleActivityTab.this).
                                    awsConfiguration
                                            (AWSMobileClient.getInstance().getConfiguration()).
                                    s3Client(CloudSync.getS3Client(InvoiceStyleActivityTab.this)).
                                    build();
                            TransferNetworkLossHandler.getInstance(InvoiceStyleActivityTab.this);
                            // The remote key is the file's base name with .jpg, so "sig.png"
                            // becomes "sig.jpg". A name without a dot gets ".jpg" appended.
                            int dotIndex = fileName.lastIndexOf(".");
                            String remoteFileName = (dotIndex < 0 ? fileName : fileName.substring(0, dotIndex)) + ".jpg";
                            File newFile = new File(imagePath);
                            if (newFile.exists()) {
                                transferUtility.upload("invoicerpro-imagestorage", remoteFileName,
                                        newFile).setTransferListener(new UploadListener());
                            }
                        }
                    }
                }
            }
        });
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 900 is the camera request and 902 the storage request. If the permission is denied and
        // shouldShowRationale returns false, the settings dialog sends the user to app settings
        // and returns with 901 or 903. If it returns true, the rationale dialog asks again with
        // the same code.
        switch (requestCode) {
            case 900:
                if (!AppUtils.checkPermissionGranted(this, Manifest.permission.CAMERA)) {
                    if (!PermissionUtils.shouldShowRationale(this, Manifest.permission.CAMERA)) {
                        showSettingsDialog(this, getResources().getString(R.string.set_permissions_camera), 901);
                    } else {
                        showPermissionRationale(this, getResources().getString(R.string.permissions_camera), 900);
                    }

                } else {
                    openCamera();
                }
                break;
            case 902://select image
                if (!AppUtils.checkPermissionGranted(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    if (!PermissionUtils.shouldShowRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        showSettingsDialog(this, getResources().getString(R.string.set_permissions_storage), 903);
                    } else {
                        showPermissionRationale(this, getResources().getString(R.string.permissions_storage), 902);
                    }
                } else {
                    // Makes the same picker choice as the 903 return in onActivityResult.
                    if (AppUtils.isXiaomiDevice()) {
                        Intent intent = new Intent(Intent.ACTION_PICK);
                        intent.setType("image/*");
                        startActivityForResult(intent, 851);
                    } else {
                        Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        String title = getResources().getString(R.string.chose_pic);
                        Intent chooser = Intent.createChooser(intent, title);
                        startActivityForResult(chooser, 851);
                    }
                }
                break;
        }
    }

    /**
     * Prepares a millisecond-named .jpeg in the photos folder, hands its uri to the camera app and
     * records the path for EXIF reading and later deletion.
     */
    public final void openCamera() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        String filepath = storageDir + "/Image/photos";
        File path = new File(filepath);
        if (!path.exists()) {
            path.mkdirs();
        }
        String name = System.currentTimeMillis() + ".jpeg";
        File file = new File(filepath, name);
        // From Android N a content uri from the package's .fileprovider authority is used, because
        // sharing a file uri with another app throws there. Older versions use a plain file uri.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            imageUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
        } else {
            imageUri = Uri.fromFile(file);
        }
        // The camera is not started without an output uri.
        if (imageUri == null) {
            return;
        }
        cameraImagePath = file.getPath();
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        // Allows the camera app to write to the given uri.
        takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(takePictureIntent, 850);
    }

    /**
     * Offers to ask again. Retry requests only the permissions still missing for the given code,
     * so the array is empty if the permission was granted in the meantime, and the same code is
     * passed to PermissionUtils.requestPermissions.
     */
    public final void showPermissionRationale(Context context, String message, final int requestCode) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        // Not now uses an empty listener, so the dialog simply closes.
        builder.setNegativeButton(getResources().getString(R.string.not_now), new NotNowClickListener());
        builder.setPositiveButton(getResources().getString(R.string.try_again), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String[] permissions;
                ArrayList<String> unReadPermissions = new ArrayList<>();
                switch (requestCode) {
                    case 900:
                        if (!AppUtils.checkPermissionGranted(context, Manifest.permission.CAMERA)) {
                            unReadPermissions.add(Manifest.permission.CAMERA);
                        }
                        break;
                    case 902:
                        if (!AppUtils.checkPermissionGranted(context, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                            unReadPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                        }
                        break;
                }
                permissions = unReadPermissions.toArray(new String[unReadPermissions.size()]);
                PermissionUtils.requestPermissions(InvoiceStyleActivityTab.this, permissions, requestCode);
            }
        });
        builder.create().show();
    }

    /**
     * Go set opens this app's details page in system settings. requestCode, 901 or 903, routes the
     * return through onActivityResult.
     */
    public final void showSettingsDialog(Context context, String message, final int requestCode) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setNegativeButton(getResources().getString(R.string.not_now), new DeclineSettingsClickListener());
        builder.setPositiveButton(getResources().getString(R.string.go_set), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                intent.setData(uri);
                startActivityForResult(intent, requestCode);
            }
        });
        builder.create().show();
    }
}
