/*
 * Lets the user choose one of seven invoice templates and one of eight theme colors, and choose
 * which header, table and footer fields appear, with a live bitmap preview of the chosen template.
 * onCreate reads company, design, numbering, label and payment data on a single-thread executor,
 * then sends a message to previewHandler, which builds the seven template views on the main
 * thread, renders each into a bitmap and shows the selected one. Bottom menu clicks swap one
 * options panel, inflated on first use, into menuContainer. Switch, color and activity-result
 * callbacks update a field and the shared designSettings object, then refreshPreviews renders all
 * seven bitmaps again. Logo images go from the camera or gallery through startCrop and a crop
 * screen. Leaving through the back key or the home button runs saveSettings, which stores the
 * design locally and then, on the executor, syncs company data, the design and any changed images
 * to the cloud.
 */
package com.elnovel.invoice.ui.settings;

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
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.amazonaws.mobile.client.AWSMobileClient;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferNetworkLossHandler;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.ui.crop.CropImageActivity;
import com.elnovel.invoice.view.BottomBarMenu;
import com.elnovel.invoicepro.a.R;

import base.BaseActivity;
import cloud.CloudSync;
import app.invoice.draw.CommonUtils;
import app.invoice.SyncHelper;
import download.ImageDownloader;
import transfer.UploadListener;
import app.settings.listeners.InvoiceCameraClickListener;
import app.settings.listeners.InvoiceGalleryClickListener;
import app.settings.listeners.LogoLoadCallback;
import app.settings.listeners.ScaledBitmapLoadCallback;
import app.settings.listeners.SignatureToggleListener;
import model.CompanyInfo;
import model.CustomLabels;
import model.InvoiceOptions;
import model.NumberingInfo;
import model.PendingPayments;
import permission.PermissionUtils;
import app.invoice.preview.InvoiceTemplate3View;
import app.invoice.preview.InvoicePreview;
import app.invoice.preview.InvoicePreviewPage;
import app.invoice.preview.InvoicePreviewView;
import app.invoice.preview.InvoiceTemplate6View;
import app.invoice.preview.InvoiceTemplate7View;
import app.invoice.preview.InvoiceView;
import app.invoice.preview.PaypalInvoiceView;
import app.util.AppUtils;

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

public class InvoiceStyleActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener{
    /**
     * The seven template views are created only in previewHandler, so they stay null until the
     * background load in onCreate has finished; refreshPreviews uses them directly and must not
     * run before that.
     */
    public InvoicePreviewView templateFour;
    public InvoicePreviewPage templateTwo;
    public InvoiceView templateFive;
    public InvoiceTemplate3View templateThree;
    public InvoiceTemplate7View templateSeven;
    public InvoiceTemplate6View templateSix;
    public PaypalInvoiceView templateOne;
    /**
     * Holds one options panel at a time; each menu branch in onClick removes all views before it
     * adds its own panel.
     */
    public LinearLayout menuContainer;
    public BottomBarMenu styleMenu;
    public BottomBarMenu logoMenu;
    public BottomBarMenu headerMenu;
    public BottomBarMenu tableMenu;
    public BottomBarMenu footerMenu;
    /**
     * Index into menuItems of the highlighted bottom item, in the order they are added in
     * onCreate: 0 style, 1 logo, 2 header, 3 table, 4 footer.
     */
    public int menuIndex = 0;
    /**
     * The option panels are inflated on first use and then reused, so their switches keep their
     * state and listeners between menu changes.
     */
    public View styleView;
    public ImageView themeThumb1;
    public ImageView themeThumb2;
    public ImageView themeThumb3;
    public ImageView themeThumb4;
    public ImageView themeThumb5;
    public RelativeLayout numberingRow;
    public ImageView themeThumb6;
    public ImageView themeThumb7;
    public Switch companySwitch;
    public Switch taxIdSwitch;
    public Switch termsSwitch;
    public RelativeLayout colorChoice1;
    public RelativeLayout colorChoice2;
    public RelativeLayout colorChoice3;
    public RelativeLayout colorChoice4;
    public RelativeLayout colorChoice5;
    public RelativeLayout colorChoice6;
    public RelativeLayout colorChoice7;
    public Switch dueDateSwitch;
    public RelativeLayout colorChoice8;
    public View headerView;
    public ScrollView scrollView;
    public View logoView;
    public View tableView;
    public Switch itemCodeSwitch;
    public Switch taxSwitch;
    public Switch quantitySwitch;
    public Switch unitPriceSwitch;
    /**
     * Filled with the seven templates in the order one to seven, so a templateIndex value is also
     * an index into this list. It stays empty until previewHandler runs, and saveSettings treats
     * an empty list as nothing loaded yet.
     */
    public ArrayList<InvoicePreview> pageSections;
    public RelativeLayout termsRow;
    public RelativeLayout commentRow;
    public RelativeLayout signatureRow;
    public Switch hideLogoSwitch;
    public Switch showSignatureSwitch;
    public TextView commentView;
    public TextView conditionsView;
    public ImageView signatureView;
    public ImageView addLogoView;
    public View footerView;
    /**
     * The five bottom bar items; selectMenuItem walks this list and highlights the one whose
     * position equals menuIndex.
     */
    public ArrayList<BottomBarMenu> menuItems;
    /**
     * The swatch that currently has the highlight background, kept so highlightColorChoice can
     * clear it before marking another. It starts as colorChoice3 because themeIndex starts at 2.
     */
    public RelativeLayout selectedColorChoice;
    /**
     * The thumbnail that currently has the blue border; it starts as themeThumb1 because
     * templateIndex starts at 0.
     */
    public ImageView selectedThumb;
    /**
     * Color index 0 to 7, mapped to color_1 through color_8; stays 2 when no stored design is
     * found.
     */
    public int themeIndex = 2;
    /**
     * One rendered preview per template. All seven are assigned together in previewHandler and
     * again on every refreshPreviews call, and they are recycled in onDestroy.
     */
    public Bitmap pageBitmap1;
    public Bitmap pageBitmap2;
    public Bitmap pageBitmap3;
    public Bitmap pageBitmap4;
    public Bitmap pageBitmap5;
    public Bitmap pageBitmap6;
    public Bitmap pageBitmap7;
    /**
     * Template index 0 to 6, mapped to thumbnails iv_1 through iv_7 and to pageBitmap1 through
     * pageBitmap7; a value outside that range leaves the displayed bitmap and the thumbnail border
     * unchanged.
     */
    public int templateIndex = 0;
    public static final int defaultIndex = 0;
    public ImageView modelView;
    /**
     * Base storage directory; logos are kept under /Image/photos and signatures under
     * /Image/signature inside it.
     */
    public String appDataDir;

    /**
     * Set only when a cropped logo has been written to disk in this session; saveSettings then
     * updates the company logo and uploads the file.
     */
    public boolean logoChanged = false;
    /**
     * Set when a signature was picked or cleared; saveSettings uses it to decide whether to upload
     * the signature file.
     */
    public boolean signatureChanged = false;
    /**
     * Id used as the logo file name, as in logoId + ".png". It comes from getCompany in onCreate
     * and is replaced by a new random UUID after each successful crop.
     */
    public String logoId = null;
    /**
     * Logo id of the company returned by getMainCompany; saveSettings stores it instead of logoId
     * when logoIsCompanyLogo is false.
     */
    public String companyLogoId;
    public Bitmap logoBitmap;
    /**
     * Starts true, and previews receive the negation through setShowHeader, so with no stored
     * design the first refresh passes false there.
     */
    public boolean hideLogo = true;
    public boolean showCompany = false;
    public boolean showTaxId = false;
    public boolean showTerms = false;
    public boolean showDueDate = false;
    public boolean showItemCode = false;
    public boolean showTax = false;
    public boolean showQuantity = false;
    public boolean showUnitPrice = false;
    /**
     * An empty or null value makes the previews show the thanks_business string instead;
     * conditions works the same way with pdf_example_conditions.
     */
    public String comments = "";
    public String conditions = "";
    public boolean showConditions = false;
    /**
     * Name of the signature file under /Image/signature without its extension; null means no
     * signature.
     */
    public String signatureId = null;
    public Bitmap signatureBitmap = null;
    public boolean showSignature = false;
    public CompanyInfo companyInfo;
    /**
     * True when the company from getCompany has the same id as the main company, including the
     * case where both ids are null.
     */
    public boolean logoIsCompanyLogo = false;


    public String invoicePrefix;
    /**
     * The number shown to the user, computed in onCreate as the begin value plus a count;
     * NumberingActivity receives it and may return a new one.
     */
    public int invoiceNum;
    public int invoiceNumBegin = 1;
    public String estimatePrefix;
    public int estimateNum;
    public int estimateNumBegin = 1;
    public String invoiceNumId;
    public String estimateNumId;

    /**
     * Never null once the load has run, because a fresh CustomLabels is created when none is
     * stored.
     */
    public CustomLabels invoiceLabel;
    public boolean showPaypal = false;

    /**
     * Uri returned by the signature screen; saveSettings uploads the file at its path when it
     * exists.
     */
    public Uri signatureUri;

    /**
     * Path of the file the crop screen writes to; it is deleted after the crop result has been
     * decoded and saved under a UUID name.
     */
    public String cropImagePath;
    /**
     * Null when the photo came from the gallery. startCrop reads EXIF orientation only when this
     * is set, and it is deleted after the crop result is handled.
     */
    public String cameraImagePath;
    /**
     * Source image for the crop: the camera output uri or the uri returned by the gallery picker.
     */
    public Uri photoUri;

    public app.invoice.InvoiceDao invoiceDb;
    /**
     * A single thread, so the load submitted in onCreate and any sync submitted by saveSettings
     * run one after another in submission order, never at the same time.
     */
    public ExecutorService executor;

    /**
     * Codes 900 to 903 belong to the permission and app-settings flow, 850 and 851 to camera and
     * gallery, and 6709 to the crop screen; every code handled in onActivityResult and
     * onRequestPermissionsResult must be distinct.
     */
    public static final int REQUEST_CAMERA_STORAGE = 900;
    public static final int REQUEST_CAMERA_SETTINGS = 901;
    public static final int REQUEST_GALERY_STORAGE = 902;
    public static final int REQUEST_CROP_F = 903;

    public static final int REQUEST_TAKE_PHOTO = 850;
    public static final int REQUEST_GALERY = 851;

    public static final int REQUEST_CROP = 6709;
    /**
     * One object shared by reference with all seven previews through setDesign; callbacks edit its
     * fields in place. After the load it is never null, since a new InvoiceOptions is used when no
     * design is stored.
     */
    public InvoiceOptions designSettings;
    // Builds the template previews on the main thread once the settings are loaded
    public Handler previewHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public final void handleMessage(Message message) {
            // The message content is ignored; onCreate sends a single empty message once all
            // fields are loaded.
            super.handleMessage(message);
            // The views are built here, not in onCreate, because they must be created on the main
            // thread after the executor has filled the fields they receive.
            templateOne = new PaypalInvoiceView(InvoiceStyleActivity.this);
            templateTwo = new InvoicePreviewPage(InvoiceStyleActivity.this);
            templateThree = new InvoiceTemplate3View(InvoiceStyleActivity.this);
            templateFour = new InvoicePreviewView(InvoiceStyleActivity.this);
            templateFive = new InvoiceView(InvoiceStyleActivity.this);
            templateSix = new InvoiceTemplate6View(InvoiceStyleActivity.this);
            templateSeven = new InvoiceTemplate7View(InvoiceStyleActivity.this);

            // Each view gets the same designSettings reference, so later in-place edits are
            // visible to all of them at the next render.
            templateOne.setDesign(designSettings);
            templateTwo.setDesign(designSettings);
            templateThree.setDesign(designSettings);
            templateFour.setDesign(designSettings);
            templateFive.setDesign(designSettings);
            templateSix.setDesign(designSettings);
            templateSeven.setDesign(designSettings);


            templateOne.setCurrency(MyApplication.currencyName);
            templateTwo.setCurrency(MyApplication.currencyName);
            templateThree.setCurrency(MyApplication.currencyName);
            templateFour.setCurrency(MyApplication.currencyName);
            templateFive.setCurrency(MyApplication.currencyName);
            templateSix.setCurrency(MyApplication.currencyName);
            templateSeven.setCurrency(MyApplication.currencyName);

            // logoBitmap is still null here when there is no logo id, when the file could not be
            // decoded, or when it was not on disk and a download was started instead.
            templateOne.setLogoBt(logoBitmap);
            templateTwo.setLogoBt(logoBitmap);
            templateThree.setLogoBt(logoBitmap);
            templateFour.setLogoBt(logoBitmap);
            templateFive.setLogoBt(logoBitmap);
            templateSix.setLogoBt(logoBitmap);
            templateSeven.setLogoBt(logoBitmap);

            // The show flags are not passed on this first render; they are applied by the setters
            // in refreshPreviews.
            templateOne.setLabel(invoiceLabel);
            templateTwo.setLabel(invoiceLabel);
            templateThree.setLabel(invoiceLabel);
            templateFour.setLabel(invoiceLabel);
            templateFive.setLabel(invoiceLabel);
            templateSix.setLabel(invoiceLabel);
            templateSeven.setLabel(invoiceLabel);

            templateOne.setShowPaypal(showPaypal);
            templateTwo.setShowPaypal(showPaypal);
            templateThree.setShowPaypal(showPaypal);
            templateFour.setShowPaypal(showPaypal);
            templateFive.setShowPaypal(showPaypal);
            templateSix.setShowPaypal(showPaypal);
            templateSeven.setShowPaypal(showPaypal);

            templateOne.setSigBt(signatureBitmap);
            templateTwo.setSigBt(signatureBitmap);
            templateThree.setSigBt(signatureBitmap);
            templateFour.setSigBt(signatureBitmap);
            templateFive.setSigBt(signatureBitmap);
            templateSix.setSigBt(signatureBitmap);
            templateSeven.setSigBt(signatureBitmap);

            templateOne.setCompanyInfo(companyInfo);
            templateTwo.setCompanyInfo(companyInfo);
            templateThree.setCompanyInfo(companyInfo);
            templateFour.setCompanyInfo(companyInfo);
            templateFive.setCompanyInfo(companyInfo);
            templateSix.setCompanyInfo(companyInfo);
            templateSeven.setCompanyInfo(companyInfo);

            // Same fallback rule as refreshPreviews: an empty or null comment shows the
            // thanks_business string.
            if(TextUtils.isEmpty(comments)){
                String default_comment = getResources().getString(R.string.thanks_business);
                templateOne.setComments(default_comment);
                templateTwo.setComments(default_comment);
                templateThree.setComments(default_comment);
                templateFour.setComments(default_comment);
                templateFive.setComments(default_comment);
                templateSix.setComments(default_comment);
                templateSeven.setComments(default_comment);
            }else{
                templateOne.setComments(comments);
                templateTwo.setComments(comments);
                templateThree.setComments(comments);
                templateFour.setComments(comments);
                templateFive.setComments(comments);
                templateSix.setComments(comments);
                templateSeven.setComments(comments);
            }

            if(TextUtils.isEmpty(conditions)){
                String default_conditions = getResources().getString(R.string.pdf_example_conditions);
                templateOne.setConditions(default_conditions);
                templateTwo.setConditions(default_conditions);
                templateThree.setConditions(default_conditions);
                templateFour.setConditions(default_conditions);
                templateFive.setConditions(default_conditions);
                templateSix.setConditions(default_conditions);
                templateSeven.setConditions(default_conditions);
            }else{
                templateOne.setConditions(conditions);
                templateTwo.setConditions(conditions);
                templateThree.setConditions(conditions);
                templateFour.setConditions(conditions);
                templateFive.setConditions(conditions);
                templateSix.setConditions(conditions);
                templateSeven.setConditions(conditions);
            }

            // The insertion order is what makes a pageSections index equal to templateIndex.
            pageSections.add(templateOne);
            pageSections.add(templateTwo);
            pageSections.add(templateThree);
            pageSections.add(templateFour);
            pageSections.add(templateFive);
            pageSections.add(templateSix);
            pageSections.add(templateSeven);

            // Preview width is the screen width minus the space_48 dimension, cut to whole pixels.
            // For example, if space_48 is 144 px on a 1080 px wide screen, the width is 936.
            int templateWidth = (int) (AppUtils.getScreenWidth(InvoiceStyleActivity.this)
                    - getResources().getDimension(R.dimen.space_48));
            int templateHeight = (int) getResources().getDimension(R.dimen.pdf_view_height);
            // EXACTLY specs force every template to the same size whatever it would ask for; the
            // views are never attached to a window, so measure and layout must run by hand before
            // draw.
            int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(templateWidth,View.MeasureSpec.EXACTLY);
            int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(templateHeight,View.MeasureSpec.EXACTLY);


            // The color is applied before measuring so the render uses the loaded themeIndex.
            templateOne.setThemeColor(themeIndex);
            templateOne.measure(widthMeasureSpec,heightMeasureSpec);
            templateOne.layout(0,0,templateOne.getMeasuredWidth(),templateOne.getMeasuredHeight());
            // ARGB_8888 takes four bytes per pixel. For example, a 936 by 1300 preview takes about
            // 4.9 MB, and seven of them are kept at once.
            pageBitmap1 = Bitmap.createBitmap(templateWidth,templateHeight, Bitmap.Config.ARGB_8888);
            Canvas templateCanvas1 = new Canvas(pageBitmap1);
            // A new bitmap starts fully transparent, so it is filled with white first to give
            // every template an opaque page background.
            templateCanvas1.drawColor(Color.WHITE);
            templateOne.draw(templateCanvas1);

            templateTwo.setThemeColor(themeIndex);
            templateTwo.measure(widthMeasureSpec,heightMeasureSpec);
            templateTwo.layout(0,0,templateTwo.getMeasuredWidth(),templateTwo.getMeasuredHeight());
            pageBitmap2 = Bitmap.createBitmap(templateWidth,templateHeight, Bitmap.Config.ARGB_8888);
            Canvas templateCanvas2 = new Canvas(pageBitmap2);
            templateCanvas2.drawColor(Color.WHITE);
            templateTwo.draw(templateCanvas2);

            templateThree.setThemeColor(themeIndex);
            templateThree.measure(widthMeasureSpec,heightMeasureSpec);
            templateThree.layout(0,0,templateThree.getMeasuredWidth(),templateThree.getMeasuredHeight());
            pageBitmap3 = Bitmap.createBitmap(templateWidth,templateHeight, Bitmap.Config.ARGB_8888);
            Canvas templateCanvas3 = new Canvas(pageBitmap3);
            templateCanvas3.drawColor(Color.WHITE);
            templateThree.draw(templateCanvas3);

            templateFour.setThemeColor(themeIndex);
            templateFour.measure(widthMeasureSpec,heightMeasureSpec);
            templateFour.layout(0,0,templateFour.getMeasuredWidth(),templateFour.getMeasuredHeight());
            pageBitmap4 = Bitmap.createBitmap(templateWidth,templateHeight, Bitmap.Config.ARGB_8888);
            Canvas templateCanvas4 = new Canvas(pageBitmap4);
            templateCanvas4.drawColor(Color.WHITE);
            templateFour.draw(templateCanvas4);

            templateFive.setThemeColor(themeIndex);
            templateFive.measure(widthMeasureSpec,heightMeasureSpec);
            templateFive.layout(0,0,templateFive.getMeasuredWidth(),templateFive.getMeasuredHeight());
            pageBitmap5 = Bitmap.createBitmap(templateWidth,templateHeight,Bitmap.Config.ARGB_8888);
            Canvas templateCanvas5 = new Canvas(pageBitmap5);
            templateCanvas5.drawColor(Color.WHITE);
            templateFive.draw(templateCanvas5);

            templateSix.setThemeColor(themeIndex);
            templateSix.measure(widthMeasureSpec,heightMeasureSpec);
            templateSix.layout(0,0,templateSix.getMeasuredWidth(),templateSix.getMeasuredHeight());
            pageBitmap6 = Bitmap.createBitmap(templateWidth,templateHeight,Bitmap.Config.ARGB_8888);
            Canvas templateCanvas6 = new Canvas(pageBitmap6);
            templateCanvas6.drawColor(Color.WHITE);
            templateSix.draw(templateCanvas6);

            templateSeven.setThemeColor(themeIndex);
            templateSeven.measure(widthMeasureSpec,heightMeasureSpec);
            templateSeven.layout(0,0,templateSeven.getMeasuredWidth(),templateSeven.getMeasuredHeight());
            pageBitmap7 = Bitmap.createBitmap(templateWidth,templateHeight,Bitmap.Config.ARGB_8888);
            Canvas templateCanvas7 = new Canvas(pageBitmap7);
            templateCanvas7.drawColor(Color.WHITE);
            templateSeven.draw(templateCanvas7);

            // Only the chosen template is shown; the other six bitmaps are kept so a thumbnail tap
            // can switch at once without rendering.
            switch (templateIndex) {
                case 0:
                    modelView.setImageBitmap(pageBitmap1);
                    break;
                case 1:
                    modelView.setImageBitmap(pageBitmap2);
                    break;
                case 2:
                    modelView.setImageBitmap(pageBitmap3);
                    break;
                case 3:
                    modelView.setImageBitmap(pageBitmap4);
                    break;
                case 4:
                    modelView.setImageBitmap(pageBitmap5);
                    break;
                case 5:
                    modelView.setImageBitmap(pageBitmap6);
                    break;
                case 6:
                    modelView.setImageBitmap(pageBitmap7);
                    break;
            }
            // The style panel reads themeIndex and templateIndex, so it can only be built after
            // the load.
            showStyleOptions();
            selectMenuItem(menuIndex);
            // The menu items get their click listener only here, after pageSections is filled, so
            // the header, table and footer branches of onClick, which read
            // pageSections.get(templateIndex), cannot run before the templates exist.
            for(int i = 0; i < menuItems.size(); i++){
                menuItems.get(i).setOnClickListener(InvoiceStyleActivity.this);
            }
        }
    };


    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invoice_design);
        getSupportActionBar().setTitle(R.string.invoice_design);
        // Records that this screen has been opened, under the set_pdf_style key; commit writes
        // synchronously on the main thread.
        getSharedPreferences("com.appxy.invoice", Context.MODE_PRIVATE).edit().putBoolean("set_pdf_style", true).commit();
        appDataDir = AppUtils.getStorageDirPath(this);
        invoiceDb = new app.invoice.InvoiceDao(this);
        executor = Executors.newFixedThreadPool(1);
        modelView = findViewById(R.id.model_view);
        menuContainer = findViewById(R.id.menu_content);
        styleMenu = (BottomBarMenu) findViewById(R.id.menu_style);
        logoMenu = (BottomBarMenu) findViewById(R.id.menu_logo);
        headerMenu = (BottomBarMenu) findViewById(R.id.menu_header);
        tableMenu = (BottomBarMenu) findViewById(R.id.menu_table);
        footerMenu = (BottomBarMenu) findViewById(R.id.menu_footer);
        scrollView = (ScrollView) findViewById(R.id.scrollView);
        // Both lists are created before the executor task starts, so the handler and onClick never
        // see them null.
        pageSections = new ArrayList<>();
        menuItems = new ArrayList<>();
        menuItems.add(styleMenu);
        menuItems.add(logoMenu);
        menuItems.add(headerMenu);
        menuItems.add(tableMenu);
        menuItems.add(footerMenu);


        // All database reads and file decoding run off the main thread. The results are written
        // into fields, and sending the message to previewHandler hands them to the main thread.
        executor.execute(new Runnable() {
            @Override
            public final void run() {
                ImageDownloader imageDownloader = new ImageDownloader(InvoiceStyleActivity.this);
                // The main company supplies oldCompanyId and companyLogoId; its value in the field
                // is the one later passed to the previews.
                companyInfo = invoiceDb.getMainCompany(MyApplication.userId);
                // The value returned by getMainCompany is dereferenced without a check, so it must not be null.
                String oldCompanyId = companyInfo.companyId;
                companyLogoId = companyInfo.logoId;

                // Read before getCompany, and parsed below only after the logo ids are known.
                String designString = invoiceDb.getDefaultDesign(MyApplication.userId);
                // This local shadows the companyInfo field. The field keeps the result from getMainCompany, and
                // that is the value handed to the previews.
                CompanyInfo companyInfo = invoiceDb.getCompany(MyApplication.userId, MyApplication.companyId);
                if(companyInfo != null){
                    logoId = companyInfo.logoId;
                    String newCompanyId = companyInfo.companyId;
                    // Two null ids count as a match. If getCompany returns null, logoId stays null and
                    // logoIsCompanyLogo stays false.
                    if((oldCompanyId == null && newCompanyId == null) || (oldCompanyId != null && oldCompanyId.equals(newCompanyId))){
                        logoIsCompanyLogo = true;
                    }else{
                        logoIsCompanyLogo = false;
                    }
                }
                // When designFromJson returns null, the fields above keep their defaults:
                // themeIndex 2, templateIndex 0, hideLogo true, every show flag false and empty
                // comments and conditions.
                designSettings = SyncHelper.designFromJson(designString);
                if(designSettings != null){
                    themeIndex = designSettings.color;
                    templateIndex = designSettings.style;
                    hideLogo = designSettings.hideLogo;
                    showCompany = designSettings.showCompany;
                    showTaxId = designSettings.showTaxId;
                    showTerms = designSettings.showPayment;
                    showDueDate = designSettings.showDueDate;
                    showItemCode = designSettings.showItemCode;
                    showTax = designSettings.showTax;
                    showQuantity = designSettings.showQuantity;
                    showUnitPrice = designSettings.showPrice;
                    comments = designSettings.comments;
                    conditions = designSettings.terms;
                    showConditions = designSettings.termsOn;
                    signatureId = designSettings.signId;
                    showSignature = designSettings.addSign;


                    // The logo and signature are loaded only inside this branch, so with no stored
                    // design neither is loaded, even when logoId is set.
                    if(!TextUtils.isEmpty(logoId)){
                        // For example, a logoId of abc gives appDataDir + "/Image/photos/abc.png".
                        String logoPath = appDataDir + "/Image/photos/" + logoId + ".png";
                        if(CommonUtils.fileExists(logoPath)){

                            // decodeFile returns null for a file it cannot decode, which leaves
                            // logoBitmap null and the previews without a logo.
                            logoBitmap = BitmapFactory.decodeFile(logoPath);
                        }else {
                            // The download is given the logoId + ".jpg" name and the logoId +
                            // ".png" name, and the callback gets the expected .png path;
                            // saveSettings uploads under the same .jpg key.
                            imageDownloader.download(appDataDir + "/Image/photos",
                                    logoId + ".jpg", logoId + ".png", new LogoLoadCallback(InvoiceStyleActivity.this, logoPath));
                        }
                    }

                    if (!TextUtils.isEmpty(signatureId)) {
                        String signatureImagePath = appDataDir + "/Image/signature/" + signatureId + ".png";
                        File file = new File(signatureImagePath);
                        if(file.exists()){
                            // A missing or unreadable signature file leaves signatureBitmap null,
                            // so the previews draw no signature.
                            Bitmap srcBitmap = BitmapFactory.decodeFile(signatureImagePath);
                            if(srcBitmap != null){
                                // Scales the signature to a height of 48 dp with the same factor
                                // on both axes, so its shape is kept. For example, at 2 px per dp
                                // the target is 96 px, and a 300 by 150 source gets a factor of
                                // 0.64 and becomes 192 by 96.
                                float heightScale = (float) AppUtils.dpToPx(InvoiceStyleActivity.this, 48.0F) / srcBitmap.getHeight();
                                Matrix matrix = new Matrix();
                                matrix.postScale(heightScale, heightScale);
                                signatureBitmap = Bitmap.createBitmap(srcBitmap, 0, 0, srcBitmap.getWidth(),
                                        srcBitmap.getHeight(), matrix, true);
                            }
                        }else{
                            // The scaled signature from the download is handled by
                            // ScaledBitmapLoadCallback, which is given the expected file.
                            imageDownloader.download(appDataDir + "/Image/signature", signatureId + ".jpg", signatureId + ".png", new ScaledBitmapLoadCallback(InvoiceStyleActivity.this, file));
                        }
                    }


                }else{
                    // An empty InvoiceOptions keeps designSettings non-null for the in-place edits
                    // made by later callbacks.
                    designSettings = new InvoiceOptions();
                }

                // Without numbering settings, the ids stay null and both begin values stay 1, and
                // countByNumberId is then called with null.
                NumberingInfo nSettings = SyncHelper.numberSettingsFromJson(invoiceDb.getNumberingInfo(MyApplication.userId));
                if (nSettings != null) {
                    invoiceNumId = nSettings.invoiceNumberId;
                    invoicePrefix = nSettings.invoicePrefix;
                    invoiceNumBegin = nSettings.invoiceBegin;

                    estimateNumId = nSettings.estimateNumberId;
                    estimatePrefix = nSettings.estimatePrefix;
                    estimateNumBegin = nSettings.estimateBegin;
                }
                // The count comes from the database for the stored invoice number id.
                int invoiceCheckNumber = invoiceDb.countByNumberId(invoiceNumId);
                // The displayed number is the begin value plus the value returned by countByNumberId. For
                // example, a begin of 100 and a countByNumberId result of 5 give 105.
                invoiceNum = invoiceNumBegin + invoiceCheckNumber;

                int estimateCheckNumber = invoiceDb.countByNumberId(estimateNumId);
                // Estimates use the same rule with their own begin value and id.
                estimateNum = estimateNumBegin + estimateCheckNumber;


                // Stored custom labels are used when present, otherwise a default CustomLabels
                // built from this context.
                invoiceLabel = invoiceDb.getCustomLabels(InvoiceStyleActivity.this, MyApplication.userId);
                if(invoiceLabel == null){
                    invoiceLabel = new CustomLabels(InvoiceStyleActivity.this);
                }

                // The object returned by getPaymentInfo is dereferenced directly, so it must be non-null.
                if (invoiceDb.getPaymentInfo(MyApplication.userId).paypalAccept) {
                    showPaypal = true;
                } else {
                    showPaypal = false;
                }

                // Must stay the last step, since handleMessage reads every field set above.
                previewHandler.sendEmptyMessage(0);
            }
        });
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            saveSettings();
            setResult(RESULT_OK);
            finish();
            Log.e("key back>>>", ">>>>>>>>>>>>>>>>>>>>>>");
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Puts the style panel into menuContainer and marks the current template and color. On the
     * first call it also inflates the panel and sets the initial selected references, which
     * highlightColorChoice needs before it can clear a background.
     */
    public final void showStyleOptions() {
        menuContainer.removeAllViews();
        if(styleView == null) {
            styleView = LayoutInflater.from(this).inflate(R.layout.layout_pdf_theme, null);
            LinearLayout modelContentStyle = styleView.findViewById(R.id.model_s_content);
            themeThumb1 = styleView.findViewById(R.id.iv_1);
            themeThumb2 = styleView.findViewById(R.id.iv_2);
            themeThumb3 = styleView.findViewById(R.id.iv_3);
            themeThumb4 = styleView.findViewById(R.id.iv_4);
            themeThumb5 = styleView.findViewById(R.id.iv_5);
            themeThumb6 = styleView.findViewById(R.id.iv_6);
            themeThumb7 = styleView.findViewById(R.id.iv_7);
            colorChoice1 = styleView.findViewById(R.id.color_1);
            colorChoice2 = styleView.findViewById(R.id.color_2);
            colorChoice3 = styleView.findViewById(R.id.color_3);
            colorChoice4 = styleView.findViewById(R.id.color_4);
            colorChoice5 = styleView.findViewById(R.id.color_5);
            colorChoice6 = styleView.findViewById(R.id.color_6);
            colorChoice7 = styleView.findViewById(R.id.color_7);
            colorChoice8 = styleView.findViewById(R.id.color_8);
            // These defaults are cleared by the first switch below. For example, with
            // templateIndex 4, themeThumb1 loses its background and themeThumb5 gets the blue
            // stroke.
            selectedThumb = themeThumb1;
            selectedColorChoice = colorChoice3;
        }

        // Runs after inflation because it dereferences selectedColorChoice and the swatch fields.
        highlightColorChoice(themeIndex);

        switch(templateIndex){
            case 0:
                selectedThumb.setBackground(null);
                themeThumb1.setBackground(getResources().getDrawable(R.drawable.blue_stroke_bg));
                selectedThumb = themeThumb1;
                break;
            case 1:
                selectedThumb.setBackground(null);
                themeThumb2.setBackground(getResources().getDrawable(R.drawable.blue_stroke_bg));
                selectedThumb = themeThumb2;
                break;
            case 2:
                selectedThumb.setBackground(null);
                themeThumb3.setBackground(getResources().getDrawable(R.drawable.blue_stroke_bg));
                selectedThumb = themeThumb3;
                break;
            case 3:
                selectedThumb.setBackground(null);
                themeThumb4.setBackground(getResources().getDrawable(R.drawable.blue_stroke_bg));
                selectedThumb = themeThumb4;
                break;
            case 4:
                selectedThumb.setBackground(null);
                themeThumb5.setBackground(getResources().getDrawable(R.drawable.blue_stroke_bg));
                selectedThumb = themeThumb5;
                break;
            case 5:
                selectedThumb.setBackground(null);
                themeThumb6.setBackground(getResources().getDrawable(R.drawable.blue_stroke_bg));
                selectedThumb = themeThumb6;
                break;
            case 6:
                selectedThumb.setBackground(null);
                themeThumb7.setBackground(getResources().getDrawable(R.drawable.blue_stroke_bg));
                selectedThumb = themeThumb7;
                break;
        }
        // The reused styleView was detached by removeAllViews above, so it can be added again; a
        // view may have only one parent.
        menuContainer.addView(styleView);
        // Setting the listeners again on each call replaces the earlier ones with the same
        // listener, so repeat calls change nothing.
        themeThumb1.setOnClickListener(this);
        themeThumb2.setOnClickListener(this);
        themeThumb3.setOnClickListener(this);
        themeThumb4.setOnClickListener(this);
        themeThumb5.setOnClickListener(this);
        themeThumb6.setOnClickListener(this);
        themeThumb7.setOnClickListener(this);
        colorChoice1.setOnClickListener(this);
        colorChoice2.setOnClickListener(this);
        colorChoice3.setOnClickListener(this);
        colorChoice4.setOnClickListener(this);
        colorChoice5.setOnClickListener(this);
        colorChoice6.setOnClickListener(this);
        colorChoice7.setOnClickListener(this);
        colorChoice8.setOnClickListener(this);
    }

    /**
     * Marks exactly one item when selectIndex is 0 to 4; any other value leaves every item
     * unmarked.
     */
    public final void selectMenuItem(int selectIndex){
        for(int i = 0; i < menuItems.size(); i++){
            if(i == selectIndex){
                menuItems.get(i).setSelection(true);
            }else{
                menuItems.get(i).setSelection(false);
            }
        }
    }
    /**
     * Starts the camera app with a new file in /Image/photos as its output, and remembers both the
     * uri and the path so the crop step can read the photo back.
     */
    public final void launchCamera() {
        // create Intent to take a picture and return control to the calling application
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // The directory is created first because the camera app can only write into an existing
        // directory.
        String filePath = appDataDir + "/Image/photos";
        File file = new File(filePath);
        if (!file.exists()) {
            file.mkdirs();
        }
        // The name is the current time in milliseconds, so each photo gets a new file.
        String currentCameraPath = System.currentTimeMillis() + ".jpeg";
        File cameraFile = new File(filePath, currentCameraPath);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            photoUri = FileProvider.getUriForFile(InvoiceStyleActivity.this, InvoiceStyleActivity.this.getPackageName() + ".fileprovider", cameraFile);
        } else {
            photoUri = Uri.fromFile(cameraFile);
        }

        if (photoUri != null) {
            // Kept so startCrop can read EXIF orientation from the file and onActivityResult can
            // delete it after cropping.
            cameraImagePath = cameraFile.getPath();

            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            // Lets the camera app write into the content uri it receives.
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            // Start the image capture intent to take photo
            startActivityForResult(intent, REQUEST_TAKE_PHOTO);
        }

    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_TAKE_PHOTO:
                // The camera writes into photoUri, so the returned intent is not read.
                if (resultCode == RESULT_OK) {
                    startCrop();
                }
                break;
            case REQUEST_GALERY:
                if (resultCode == RESULT_OK) {
                    // Some pickers return the choice in ClipData instead of the data uri; only the
                    // first item is used.
                    ClipData clip = data.getClipData();
                    if (clip != null) {
                        ClipData.Item item = clip.getItemAt(0);
                        photoUri = item.getUri();
                    } else {
                        photoUri = data.getData();
                    }

                    // Clearing the camera path makes startCrop read orientation from the media
                    // store, and keeps an earlier camera file from being deleted as if it were
                    // this image.
                    cameraImagePath = null;
                    startCrop();
                }
                break;
            // Return from the app settings screen after the camera permission was denied; the
            // result code is ignored, and the permission is checked again instead.
            case REQUEST_CAMERA_SETTINGS:
                if (AppUtils.checkPermissionGranted(this, Manifest.permission.CAMERA)) {
                    launchCamera();
                }
                break;
            // Return from the app settings screen after the storage permission was denied; the
            // picker is opened without checking the permission again.
            case REQUEST_CROP_F:
                // Same two picker paths as the storage branch of onRequestPermissionsResult; keep
                // them the same.
                if(AppUtils.isXiaomiDevice()){
                    Intent intent = new Intent(Intent.ACTION_PICK);
                    intent.setType("image/*");
                    startActivityForResult(intent, REQUEST_GALERY);
                }else{
                    Intent wrapperIntent = Intent.createChooser(new Intent(Intent.ACTION_PICK,
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI), getResources().getString(R.string.chose_pic));
                    startActivityForResult(wrapperIntent, REQUEST_GALERY);
                }
                break;

            case REQUEST_CROP:
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        // The crop screen returns the output uri in the EXTRA_OUTPUT extra, which
                        // is the file startCrop asked it to write.
                        Uri resultUri = data.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
                        try {
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            // A sample size above 1 makes the decoder return a smaller image,
                            // about one sixth of each side here, and the decoder may round it down
                            // to a power of two, so a 1200 px side comes out between 200 and 300
                            // px.
                            options.inSampleSize = 6;
                            InputStream cropStream = getContentResolver().openInputStream(resultUri);
                            Bitmap srcBitmap = BitmapFactory.decodeStream(cropStream, null, options);
                            cropStream.close();
                            int w = srcBitmap.getWidth();
                            int h = srcBitmap.getHeight();
                            // Builds a rounded logo: the canvas is cleared to transparent, an
                            // opaque black rounded rectangle is drawn as a mask, and the source is
                            // then drawn with SRC_IN, so pixels appear only inside the mask and
                            // the corners stay transparent.
                            logoBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                            Canvas canvas = new Canvas(logoBitmap);
                            canvas.drawARGB(0, 0, 0, 0);
                            final int color = 0xff000000;
                            final Paint paint = new Paint();
                            paint.setAntiAlias(true);
                            paint.setColor(color);
                            // Corner radii are one eighth of each side, using integer division.
                            // For example, a 300 by 200 image gets radii of 37 and 25.
                            canvas.drawRoundRect(new RectF(0, 0, w, h), w/8, h/8, paint);
                            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                            Rect rect = new Rect(0, 0, w, h);
                            canvas.drawBitmap(srcBitmap, rect, rect, paint);
                            // The logo is stored as a PNG to keep the transparent corners; the
                            // quality value has no effect on a lossless format.
                            File appDir = new File(appDataDir + "/Image/photos");
                            UUID uuid = UUID.randomUUID();
                            String strUuid = uuid.toString();
                            File imageFile = new File(appDir, strUuid + ".png");
                            FileOutputStream out = new FileOutputStream(imageFile);
                            logoBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                            out.flush();
                            out.close();
                            addLogoView.setImageBitmap(logoBitmap);
                            // The new UUID becomes the logo id both in the field and in the shared
                            // design, so the next render and saveSettings use the new file.
                            logoId = strUuid;
                            designSettings.logoId = logoId;
                            logoChanged = true;

                            // Only redraws when the logo is visible, since a hidden logo does not
                            // change the previews.
                            if (!hideLogo) {
                                refreshPreviews();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // These deletions sit outside the try block, so the temporary crop and
                        // camera files are removed even when decoding failed; the UUID copy is the
                        // only file kept.
                        if (cropImagePath != null) {
                            File cropImageFile = new File(cropImagePath);
                            if (cropImageFile.exists()) {
                                cropImageFile.delete();
                            }
                        }

                        if (cameraImagePath != null) {
                            File cameraImageFile = new File(cameraImagePath);
                            if (cameraImageFile.exists()) {
                                cameraImageFile.delete();
                            }
                        }
                    }
                }
                break;
            case REQUEST_DEFAULT_COMMENT:
                if (resultCode == RESULT_OK) {
                    if(data != null){
                        // The returned comment replaces the field, the footer text and the shared
                        // design, and every preview is redrawn.
                        comments = data.getStringExtra("comment");
                        commentView.setText(comments);
                        designSettings.comments = comments;
                        refreshPreviews();
                    }
                }
                break;
            case REQUEST_CONDITION:
                if (resultCode == RESULT_OK) {
                    if(data != null){
                        conditions = data.getStringExtra("conditions");
                        // A result without the show_conditions extra counts as true.
                        showConditions = data.getBooleanExtra("show_conditions", true);
                        conditionsView.setText(conditions);
                        designSettings.termsOn = showConditions;
                        designSettings.terms = conditions;
                        refreshPreviews();
                    }
                }
                break;
            case REQUEST_ADD_SIGNATURE:
                if (resultCode == RESULT_OK) {
                    if(data != null){
                        // A non-null uri means a signature was chosen; a null uri with an OK
                        // result clears the signature.
                        signatureUri = data.getData();
                        if(signatureUri != null){
                            try {
                                InputStream signatureStream = getContentResolver().openInputStream(signatureUri);
                                Bitmap srcBitmap = BitmapFactory.decodeStream(signatureStream);
                                signatureStream.close();
                                // Same 48 dp scaling as in onCreate, so a signature loaded at
                                // start and one picked here come out the same size.
                                float heightScale = (float) AppUtils.dpToPx(this, 48.0F) / srcBitmap.getHeight();
                                Matrix matrix = new Matrix();
                                matrix.postScale(heightScale, heightScale);
                                signatureBitmap = Bitmap.createBitmap(srcBitmap, 0, 0, srcBitmap.getWidth(),
                                        srcBitmap.getHeight(), matrix, true);
                                // The id comes from the id extra; this block does not derive it
                                // from the uri.
                                signatureId = data.getStringExtra("id");
                                signatureView.setImageBitmap(signatureBitmap);
                                designSettings.signId = signatureId;
                                signatureChanged = true;
                                // Only redraws when signatures are shown; the bitmap is still
                                // stored for later renders.
                                if (showSignature) {
                                    refreshPreviews();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }else{
                            signatureId = null;
                            signatureBitmap = null;
                            signatureView.setImageBitmap(signatureBitmap);
                            designSettings.signId = signatureId;
                            signatureChanged = true;
                            refreshPreviews();
                        }
                    }
                }else if(resultCode == 888){
                    signatureId = null;
                    signatureBitmap = null;
                    signatureView.setImageBitmap(signatureBitmap);
                    designSettings.signId = signatureId;
                    signatureChanged = true;
                    refreshPreviews();
                }
                break;
            case REQUEST_NUMBERING:
                if (resultCode == RESULT_OK) {
                    if(data != null){
                        // The bundle keys match those sent from the numbering row, plus the two
                        // number id keys. saveSettings does not write these fields; they are kept
                        // for the next launch of NumberingActivity.
                        Bundle numbersData = data.getBundleExtra("data");
                        invoiceNumId = numbersData.getString("invoice_num_id");
                        invoiceNum = numbersData.getInt("invoice_num");
                        invoicePrefix = numbersData.getString("invoice_prefix");
                        invoiceNumBegin = numbersData.getInt("invoice_num_begin");

                        estimateNumId = numbersData.getString("estimate_num_id");
                        estimateNum = numbersData.getInt("estimate_num");
                        estimatePrefix = numbersData.getString("estimate_prefix");
                        estimateNumBegin = numbersData.getInt("estimate_num_begin");
                    }
                }
                break;
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.menu_style:
                showStyleOptions();
                // The style and logo panels scroll the page back to the top.
                scrollView.scrollTo(0, 0);
                menuIndex = 0;
                break;
            case R.id.menu_logo:
                menuContainer.removeAllViews();
                // The switch is set before its listener is attached, so this setChecked does not
                // trigger onCheckedChanged or a render.
                if(logoView == null){
                    logoView = LayoutInflater.from(this).inflate(R.layout.layout_pdf_theme_logo, null);
                    addLogoView = logoView.findViewById(R.id.add_logo_iv);
                    hideLogoSwitch = logoView.findViewById(R.id.hide_logo_sw);
                    if(logoBitmap != null){
                        addLogoView.setImageBitmap(logoBitmap);
                    }
                    hideLogoSwitch.setChecked(hideLogo);
                    addLogoView.setOnClickListener(this);
                    hideLogoSwitch.setOnCheckedChangeListener(this);

                }
                menuContainer.addView(logoView);
                scrollView.scrollTo(0, 0);
                menuIndex = 1;
                break;
            case R.id.menu_header:
                menuContainer.removeAllViews();
                if(headerView == null){
                    headerView = LayoutInflater.from(this).inflate(R.layout.layout_pdf_theme_header, null);
                    numberingRow = headerView.findViewById(R.id.numbering_ll);
                    companySwitch = headerView.findViewById(R.id.company_sw);
                    taxIdSwitch = headerView.findViewById(R.id.tax_id_sw);
                    termsSwitch = headerView.findViewById(R.id.terms_sw);
                    dueDateSwitch = headerView.findViewById(R.id.due_date_sw);
                    // The header switches are set before their listeners are attached, for the
                    // same reason as in the logo panel.
                    companySwitch.setChecked(showCompany);
                    taxIdSwitch.setChecked(showTaxId);
                    termsSwitch.setChecked(showTerms);
                    dueDateSwitch.setChecked(showDueDate);
                    numberingRow.setOnClickListener(this);
                    companySwitch.setOnCheckedChangeListener(this);
                    taxIdSwitch.setOnCheckedChangeListener(this);
                    termsSwitch.setOnCheckedChangeListener(this);
                    dueDateSwitch.setOnCheckedChangeListener(this);
                }

                menuContainer.addView(headerView);
                menuIndex = 2;
                // Scrolls to the selected template's offsetX field, cut to an int; templateIndex
                // must be 0 to 6 for this get.
                scrollView.scrollTo(0, (int) pageSections.get(templateIndex).offsetX);
                break;
            case R.id.menu_table:
                menuContainer.removeAllViews();
                if(tableView == null){
                    tableView = LayoutInflater.from(this).inflate(R.layout.layout_pdf_theme_table, null);
                    itemCodeSwitch = tableView.findViewById(R.id.item_code_sw);
                    taxSwitch = tableView.findViewById(R.id.tax_sw);
                    quantitySwitch = tableView.findViewById(R.id.quantity_sw);
                    unitPriceSwitch = tableView.findViewById(R.id.unit_price_sw);
                    itemCodeSwitch.setChecked(showItemCode);
                    taxSwitch.setChecked(showTax);
                    quantitySwitch.setChecked(showQuantity);
                    unitPriceSwitch.setChecked(showUnitPrice);
                    itemCodeSwitch.setOnCheckedChangeListener(this);
                    taxSwitch.setOnCheckedChangeListener(this);
                    quantitySwitch.setOnCheckedChangeListener(this);
                    unitPriceSwitch.setOnCheckedChangeListener(this);
                }
                menuContainer.addView(tableView);
                // The table panel scrolls to the selected template's offsetY field.
                scrollView.scrollTo(0, (int) pageSections.get(templateIndex).offsetY);
                menuIndex = 3;
                break;
            case R.id.menu_footer:
                menuContainer.removeAllViews();
                if(footerView == null){
                    footerView = LayoutInflater.from(this).inflate(R.layout.layout_pdf_theme_footer, null);
                    commentRow = footerView.findViewById(R.id.default_comment_rl);
                    termsRow = footerView.findViewById(R.id.terms_conditions_rl);
                    signatureRow = footerView.findViewById(R.id.add_signature);
                    showSignatureSwitch = footerView.findViewById(R.id.show_sig_sw);
                    commentView = footerView.findViewById(R.id.comment_tv);
                    conditionsView = footerView.findViewById(R.id.conditions_tv);
                    signatureView = footerView.findViewById(R.id.signature_iv);
                    // The footer shows the current comment, conditions and signature; saveSettings
                    // later reads the comment and conditions back from these text views.
                    showSignatureSwitch.setChecked(showSignature);
                    commentView.setText(comments);
                    conditionsView.setText(conditions);
                    if(signatureBitmap != null){
                        signatureView.setImageBitmap(signatureBitmap);
                    }
                    commentRow.setOnClickListener(this);
                    termsRow.setOnClickListener(this);
                    signatureRow.setOnClickListener(this);
                    // The signature switch has its own listener class instead of onCheckedChanged.
                    showSignatureSwitch.setOnCheckedChangeListener(new SignatureToggleListener(this));
                }
                menuContainer.addView(footerView);
                // The footer panel scrolls to the selected template's scale field.
                scrollView.scrollTo(0, (int) pageSections.get(templateIndex).scale);
                menuIndex = 4;
                break;
            case R.id.iv_1:
                // A template tap only swaps in the bitmap already rendered for it; no render is
                // needed because refreshPreviews always draws all seven.
                templateIndex = 0;
                selectedThumb.setBackground(null);
                themeThumb1.setBackground(getResources().getDrawable(R.drawable.blue_stroke_bg));
                selectedThumb = themeThumb1;
                if(pageBitmap1 != null){
                    modelView.setImageBitmap(pageBitmap1);
                }
                // Updates the shared design so the preview screen reached from the menu uses the
                // new style; saveSettings reads templateIndex.
                designSettings.style = templateIndex;
                break;
            case R.id.iv_2:
                templateIndex = 1;
                selectedThumb.setBackground(null);
                themeThumb2.setBackground(getResources().getDrawable(R.drawable.blue_stroke_bg));
                selectedThumb = themeThumb2;
                if(pageBitmap2 != null){
                    modelView.setImageBitmap(pageBitmap2);
                }
                designSettings.style = templateIndex;
                break;
            case R.id.iv_3:
                templateIndex = 2;
                selectedThumb.setBackground(null);
                themeThumb3.setBackground(getResources().getDrawable(R.drawable.blue_stroke_bg));
                selectedThumb = themeThumb3;
                if(pageBitmap3 != null){
                    modelView.setImageBitmap(pageBitmap3);
                }
                designSettings.style = templateIndex;
                break;
            case R.id.iv_4:
                templateIndex = 3;
                selectedThumb.setBackground(null);
                themeThumb4.setBackground(getResources().getDrawable(R.drawable.blue_stroke_bg));
                selectedThumb = themeThumb4;
                if(pageBitmap4 != null){
                    modelView.setImageBitmap(pageBitmap4);
                }
                designSettings.style = templateIndex;
                break;
            case R.id.iv_5:
                templateIndex = 4;
                selectedThumb.setBackground(null);
                themeThumb5.setBackground(getResources().getDrawable(R.drawable.blue_stroke_bg));
                selectedThumb = themeThumb5;
                if(pageBitmap5 != null){
                    modelView.setImageBitmap(pageBitmap5);
                }
                designSettings.style = templateIndex;
                break;
            case R.id.iv_6:
                templateIndex = 5;
                selectedThumb.setBackground(null);
                themeThumb6.setBackground(getResources().getDrawable(R.drawable.blue_stroke_bg));
                selectedThumb = themeThumb6;
                if(pageBitmap6 != null){
                    modelView.setImageBitmap(pageBitmap6);
                }
                designSettings.style = templateIndex;
                break;
            case R.id.iv_7:
                templateIndex = 6;
                selectedThumb.setBackground(null);
                themeThumb7.setBackground(getResources().getDrawable(R.drawable.blue_stroke_bg));
                selectedThumb = themeThumb7;
                if(pageBitmap7 != null){
                    modelView.setImageBitmap(pageBitmap7);
                }
                designSettings.style = templateIndex;
                break;
            case R.id.add_logo_iv:
                // A small dialog offers camera or gallery; both listeners receive the dialog along
                // with this activity.
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
                View dlgview = LayoutInflater.from(this).inflate(R.layout.dialog_chose_photo,null);
                builder.setView(dlgview);
                final Dialog dialog = builder.create();
                dialog.show();
                TextView takePhone = (TextView) dlgview.findViewById(R.id.take_photo);
                TextView chosePicture = (TextView) dlgview.findViewById(R.id.gallery);
                takePhone.setOnClickListener(new InvoiceCameraClickListener(this, dialog));
                chosePicture.setOnClickListener(new InvoiceGalleryClickListener(this, dialog));
                break;
            case R.id.numbering_ll:
                // Only the numbers, prefixes and begin values are sent; the number ids come back
                // in the result.
                Intent intent = new Intent(this, NumberingActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("invoice_num", invoiceNum);
                bundle.putString("invoice_prefix", invoicePrefix);
                bundle.putInt("invoice_num_begin", invoiceNumBegin);

                bundle.putInt("estimate_num", estimateNum);
                bundle.putString("estimate_prefix", estimatePrefix);
                bundle.putInt("estimate_num_begin", estimateNumBegin);
                intent.putExtra("data", bundle);
                startActivityForResult(intent, REQUEST_NUMBERING);
                break;
            case R.id.default_comment_rl:
                Intent commentIntent = new Intent(this, DefaultCommentActivity.class);
                commentIntent.putExtra("comment", comments);
                startActivityForResult(commentIntent, REQUEST_DEFAULT_COMMENT);
                break;
            case R.id.add_signature:
                Intent signatureIntent = new Intent(this, SignatureActivity.class);
                signatureIntent.putExtra("sign_id", signatureId);
                startActivityForResult(signatureIntent, REQUEST_ADD_SIGNATURE);
                break;

            case R.id.terms_conditions_rl:
                Intent termsIntent = new Intent(this, TermsAndConditionsActivity.class);
                termsIntent.putExtra("conditions", conditions);
                termsIntent.putExtra("show_conditions", showConditions);
                startActivityForResult(termsIntent, REQUEST_CONDITION);
                break;
            case R.id.color_1:
                // Swatch color_n sets index n - 1, marks the swatch, renders all seven previews
                // again and then stores the index in the shared design.
                themeIndex = 0;
                highlightColorChoice(themeIndex);
                refreshPreviews();
                designSettings.color = themeIndex;
                break;
            case R.id.color_2:
                themeIndex = 1;
                highlightColorChoice(themeIndex);
                refreshPreviews();
                designSettings.color = themeIndex;
                break;
            case R.id.color_3:
                themeIndex = 2;
                highlightColorChoice(themeIndex);
                refreshPreviews();
                designSettings.color = themeIndex;
                break;
            case R.id.color_4:
                themeIndex = 3;
                highlightColorChoice(themeIndex);
                refreshPreviews();
                designSettings.color = themeIndex;
                break;
            case R.id.color_5:
                themeIndex = 4;
                highlightColorChoice(themeIndex);
                refreshPreviews();
                designSettings.color = themeIndex;
                break;
            case R.id.color_6:
                themeIndex = 5;
                highlightColorChoice(themeIndex);
                refreshPreviews();
                designSettings.color = themeIndex;
                break;
            case R.id.color_7:
                themeIndex = 6;
                highlightColorChoice(themeIndex);
                refreshPreviews();
                designSettings.color = themeIndex;
                break;
            case R.id.color_8:
                themeIndex = 7;
                highlightColorChoice(themeIndex);
                refreshPreviews();
                designSettings.color = themeIndex;
                break;

        }
        // Runs after every click, including taps inside a panel, so the highlight always follows
        // menuIndex.
        selectMenuItem(menuIndex);
    }

    /**
     * Moves the highlight background from selectedColorChoice to the swatch for colorIndex; an
     * index outside 0 to 7 changes nothing. The style panel must have been inflated first.
     */
    public final void highlightColorChoice(int colorIndex){
        switch(colorIndex){
            case 0:
                selectedColorChoice.setBackground(null);
                colorChoice1.setBackground(getResources().getDrawable(R.drawable.category_chosed));
                selectedColorChoice = colorChoice1;
                break;
            case 1:
                selectedColorChoice.setBackground(null);
                colorChoice2.setBackground(getResources().getDrawable(R.drawable.category_chosed));
                selectedColorChoice = colorChoice2;
                break;
            case 2:
                selectedColorChoice.setBackground(null);
                colorChoice3.setBackground(getResources().getDrawable(R.drawable.category_chosed));
                selectedColorChoice = colorChoice3;
                break;
            case 3:
                selectedColorChoice.setBackground(null);
                colorChoice4.setBackground(getResources().getDrawable(R.drawable.category_chosed));
                selectedColorChoice = colorChoice4;
                break;
            case 4:
                selectedColorChoice.setBackground(null);
                colorChoice5.setBackground(getResources().getDrawable(R.drawable.category_chosed));
                selectedColorChoice = colorChoice5;
                break;
            case 5:
                selectedColorChoice.setBackground(null);
                colorChoice6.setBackground(getResources().getDrawable(R.drawable.category_chosed));
                selectedColorChoice = colorChoice6;
                break;
            case 6:
                selectedColorChoice.setBackground(null);
                colorChoice7.setBackground(getResources().getDrawable(R.drawable.category_chosed));
                selectedColorChoice = colorChoice7;
                break;
            case 7:
                selectedColorChoice.setBackground(null);
                colorChoice8.setBackground(getResources().getDrawable(R.drawable.category_chosed));
                selectedColorChoice = colorChoice8;
                break;
        }
    }

    /**
     * Applies every current setting to all seven templates and renders each into a new bitmap,
     * then shows the one for templateIndex. Every toggle, color change or returned edit pays for
     * seven full renders.
     */
    public final void refreshPreviews() {
        // Same size as the first render in previewHandler, so a new bitmap lines up with the one
        // it replaces.
        int templateWidth = (int) (AppUtils.getScreenWidth(this) - getResources().getDimension(R.dimen.space_48));
        int templateHeight = (int) getResources().getDimension(R.dimen.pdf_view_height);
        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(templateWidth,View.MeasureSpec.EXACTLY);
        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(templateHeight,View.MeasureSpec.EXACTLY);

        String commentText;
        // An empty or null comment falls back to the thanks_business string, the same rule as the
        // first render.
        if(TextUtils.isEmpty(comments)){
            commentText = getResources().getString(R.string.thanks_business);
        }else{
            commentText = comments;
        }

        String conditionsText;
        if(TextUtils.isEmpty(conditions)){
            conditionsText = getResources().getString(R.string.pdf_example_conditions);
        }else{
            conditionsText = conditions;
        }


        templateOne.setDesign(designSettings);
        templateOne.setLabel(invoiceLabel);
        templateOne.setThemeColor(themeIndex);
        templateOne.setLogoBt(logoBitmap);
        // The flag-to-setter pairing is set by these lines, for example showCompany to
        // setShowFooter and showItemCode to setShowTax; all seven blocks must keep the same
        // pairing.
        templateOne.setShowHeader(!hideLogo);
        templateOne.setShowFooter(showCompany);
        templateOne.setShowTitle(showTaxId);
        templateOne.setShowLogo(showTerms);
        templateOne.setShowTotal(showDueDate);

        templateOne.setShowTax(showItemCode);
        templateOne.setShowDiscount(showTax);
        templateOne.setShowQty(showQuantity);
        templateOne.setShowAmount(showUnitPrice);
        templateOne.setShowSignature(showSignature);
        templateOne.setComments(commentText);
        templateOne.setConditions(conditionsText);
        templateOne.setSigBt(signatureBitmap);
        // Measure and layout must run before draw because the views are not attached to a window;
        // without layout their size would be zero.
        templateOne.measure(widthMeasureSpec,heightMeasureSpec);
        templateOne.layout(0,0,templateOne.getMeasuredWidth(),templateOne.getMeasuredHeight());
        pageBitmap1 = Bitmap.createBitmap(templateWidth,templateHeight, Bitmap.Config.ARGB_8888);
        Canvas templateCanvas1 = new Canvas(pageBitmap1);
        templateCanvas1.drawColor(Color.WHITE);
        templateOne.draw(templateCanvas1);

        templateTwo.setDesign(designSettings);
        templateTwo.setLabel(invoiceLabel);
        templateTwo.setThemeColor(themeIndex);
        templateTwo.setLogoBt(logoBitmap);
        templateTwo.setShowHeader(!hideLogo);
        templateTwo.setShowFooter(showCompany);
        templateTwo.setShowTitle(showTaxId);
        templateTwo.setShowLogo(showTerms);
        templateTwo.setShowTotal(showDueDate);

        templateTwo.setShowTax(showItemCode);
        templateTwo.setShowDiscount(showTax);
        templateTwo.setShowQty(showQuantity);
        templateTwo.setShowAmount(showUnitPrice);
        templateTwo.setShowSignature(showSignature);
        templateTwo.setComments(commentText);
        templateTwo.setConditions(conditionsText);
        templateTwo.setSigBt(signatureBitmap);
        templateTwo.measure(widthMeasureSpec,heightMeasureSpec);
        templateTwo.layout(0,0,templateTwo.getMeasuredWidth(),templateTwo.getMeasuredHeight());
        pageBitmap2 = Bitmap.createBitmap(templateWidth,templateHeight, Bitmap.Config.ARGB_8888);
        Canvas templateCanvas2 = new Canvas(pageBitmap2);
        templateCanvas2.drawColor(Color.WHITE);
        templateTwo.draw(templateCanvas2);

        templateThree.setDesign(designSettings);
        templateThree.setLabel(invoiceLabel);
        templateThree.setThemeColor(themeIndex);
        templateThree.setLogoBt(logoBitmap);
        templateThree.setShowHeader(!hideLogo);
        templateThree.setShowFooter(showCompany);
        templateThree.setShowTitle(showTaxId);
        templateThree.setShowLogo(showTerms);
        templateThree.setShowTotal(showDueDate);

        templateThree.setShowTax(showItemCode);
        templateThree.setShowDiscount(showTax);
        templateThree.setShowQty(showQuantity);
        templateThree.setShowAmount(showUnitPrice);
        templateThree.setShowSignature(showSignature);
        templateThree.setComments(commentText);
        templateThree.setConditions(conditionsText);
        templateThree.setSigBt(signatureBitmap);
        templateThree.measure(widthMeasureSpec,heightMeasureSpec);
        templateThree.layout(0,0,templateThree.getMeasuredWidth(),templateThree.getMeasuredHeight());
        pageBitmap3 = Bitmap.createBitmap(templateWidth,templateHeight, Bitmap.Config.ARGB_8888);
        Canvas templateCanvas3 = new Canvas(pageBitmap3);
        templateCanvas3.drawColor(Color.WHITE);
        templateThree.draw(templateCanvas3);

        templateFour.setDesign(designSettings);
        templateFour.setLabel(invoiceLabel);
        templateFour.setThemeColor(themeIndex);
        templateFour.setLogoBt(logoBitmap);
        templateFour.setShowHeader(!hideLogo);
        templateFour.setShowFooter(showCompany);
        templateFour.setShowTitle(showTaxId);
        templateFour.setShowLogo(showTerms);
        templateFour.setShowTotal(showDueDate);

        templateFour.setShowTax(showItemCode);
        templateFour.setShowDiscount(showTax);
        templateFour.setShowQty(showQuantity);
        templateFour.setShowAmount(showUnitPrice);
        templateFour.setShowSignature(showSignature);
        templateFour.setComments(commentText);
        templateFour.setConditions(conditionsText);
        templateFour.setSigBt(signatureBitmap);
        templateFour.measure(widthMeasureSpec,heightMeasureSpec);
        templateFour.layout(0,0,templateFour.getMeasuredWidth(),templateFour.getMeasuredHeight());
        pageBitmap4 = Bitmap.createBitmap(templateWidth,templateHeight, Bitmap.Config.ARGB_8888);
        Canvas templateCanvas4 = new Canvas(pageBitmap4);
        templateCanvas4.drawColor(Color.WHITE);
        templateFour.draw(templateCanvas4);

        templateFive.setDesign(designSettings);
        templateFive.setLabel(invoiceLabel);
        templateFive.setThemeColor(themeIndex);
        templateFive.setLogoBt(logoBitmap);
        templateFive.setShowHeader(!hideLogo);
        templateFive.setShowFooter(showCompany);
        templateFive.setShowTitle(showTaxId);
        templateFive.setShowLogo(showTerms);
        templateFive.setShowTotal(showDueDate);
        templateFive.setShowTax(showItemCode);
        templateFive.setShowDiscount(showTax);
        templateFive.setShowQty(showQuantity);
        templateFive.setShowAmount(showUnitPrice);
        templateFive.setShowSignature(showSignature);
        templateFive.setComments(commentText);
        templateFive.setConditions(conditionsText);
        templateFive.setSigBt(signatureBitmap);
        templateFive.measure(widthMeasureSpec,heightMeasureSpec);
        templateFive.layout(0,0,templateFive.getMeasuredWidth(),templateFive.getMeasuredHeight());
        pageBitmap5 = Bitmap.createBitmap(templateWidth,templateHeight, Bitmap.Config.ARGB_8888);
        Canvas templateCanvas5 = new Canvas(pageBitmap5);
        templateCanvas5.drawColor(Color.WHITE);
        templateFive.draw(templateCanvas5);

        templateSix.setDesign(designSettings);
        templateSix.setLabel(invoiceLabel);
        templateSix.setThemeColor(themeIndex);
        templateSix.setLogoBt(logoBitmap);
        templateSix.setShowHeader(!hideLogo);
        templateSix.setShowFooter(showCompany);
        templateSix.setShowTitle(showTaxId);
        templateSix.setShowLogo(showTerms);
        templateSix.setShowTotal(showDueDate);
        templateSix.setShowTax(showItemCode);
        templateSix.setShowDiscount(showTax);
        templateSix.setShowQty(showQuantity);
        templateSix.setShowAmount(showUnitPrice);
        templateSix.setShowSignature(showSignature);
        templateSix.setComments(commentText);
        templateSix.setConditions(conditionsText);
        templateSix.setSigBt(signatureBitmap);
        templateSix.measure(widthMeasureSpec,heightMeasureSpec);
        templateSix.layout(0,0,templateSix.getMeasuredWidth(),templateSix.getMeasuredHeight());
        pageBitmap6 = Bitmap.createBitmap(templateWidth,templateHeight, Bitmap.Config.ARGB_8888);
        Canvas templateCanvas6 = new Canvas(pageBitmap6);
        templateCanvas6.drawColor(Color.WHITE);
        templateSix.draw(templateCanvas6);

        templateSeven.setDesign(designSettings);
        templateSeven.setLabel(invoiceLabel);
        templateSeven.setThemeColor(themeIndex);
        templateSeven.setLogoBt(logoBitmap);
        templateSeven.setShowHeader(!hideLogo);
        templateSeven.setShowFooter(showCompany);
        templateSeven.setShowTitle(showTaxId);
        templateSeven.setShowLogo(showTerms);
        templateSeven.setShowTotal(showDueDate);
        templateSeven.setShowTax(showItemCode);
        templateSeven.setShowDiscount(showTax);
        templateSeven.setShowQty(showQuantity);
        templateSeven.setShowAmount(showUnitPrice);
        templateSeven.setShowSignature(showSignature);
        templateSeven.setComments(commentText);
        templateSeven.setConditions(conditionsText);
        templateSeven.setSigBt(signatureBitmap);
        templateSeven.measure(widthMeasureSpec,heightMeasureSpec);
        templateSeven.layout(0,0,templateSeven.getMeasuredWidth(),templateSeven.getMeasuredHeight());
        pageBitmap7 = Bitmap.createBitmap(templateWidth,templateHeight, Bitmap.Config.ARGB_8888);
        Canvas templateCanvas7 = new Canvas(pageBitmap7);
        templateCanvas7.drawColor(Color.WHITE);
        templateSeven.draw(templateCanvas7);

        // Shows the new bitmap for the current template; the other six are kept for thumbnail
        // taps.
        switch(templateIndex){
            case 0:
                modelView.setImageBitmap(pageBitmap1);
                break;
            case 1:
                modelView.setImageBitmap(pageBitmap2);
                break;
            case 2:
                modelView.setImageBitmap(pageBitmap3);
                break;
            case 3:
                modelView.setImageBitmap(pageBitmap4);
                break;
            case 4:
                modelView.setImageBitmap(pageBitmap5);
                break;
            case 5:
                modelView.setImageBitmap(pageBitmap6);
                break;
            case 6:
                modelView.setImageBitmap(pageBitmap7);
                break;
        }
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch(buttonView.getId()){
            case R.id.hide_logo_sw:
                hideLogo = isChecked;
                designSettings.hideLogo = hideLogo;
                break;
            case R.id.company_sw:
                showCompany = isChecked;
                designSettings.showCompany = showCompany;
                break;
            case R.id.tax_id_sw:
                showTaxId = isChecked;
                designSettings.showTaxId = showTaxId;
                break;
            case R.id.terms_sw:
                showTerms = isChecked;
                // The terms switch is stored as showPayment in the design.
                designSettings.showPayment = showTerms;
                break;
            case R.id.due_date_sw:
                showDueDate = isChecked;
                designSettings.showDueDate = showDueDate;
                break;
            case R.id.item_code_sw:
                showItemCode = isChecked;
                designSettings.showItemCode = showItemCode;
                break;
            case R.id.tax_sw:
                showTax = isChecked;
                designSettings.showTax = showTax;
                break;
            case R.id.quantity_sw:
                showQuantity = isChecked;
                designSettings.showQuantity = showQuantity;
                break;
            case R.id.unit_price_sw:
                showUnitPrice = isChecked;
                designSettings.showPrice = showUnitPrice;
                break;
        }
        refreshPreviews();
    }

    /**
     * Request codes for the footer and numbering screens; 873 to 876 do not overlap the other
     * codes handled in onActivityResult.
     */
    public static final int REQUEST_DEFAULT_COMMENT = 874;
    public static final int REQUEST_CONDITION = 875;
    public static final int REQUEST_ADD_SIGNATURE = 876;
    private static final int REQUEST_NUMBERING = 873;

    /**
     * Builds a new InvoiceOptions from the fields instead of saving designSettings, so only the
     * values copied here are persisted. It is called from the back key and the home button.
     */
    public final void saveSettings() {
        // Nothing can have been edited before the previews are rendered, and the fields may still
        // be loading on the executor.
        if (pageSections.isEmpty()) {
            return;
        }
        InvoiceOptions designInfo = new InvoiceOptions();
        // When the chosen company matches the main company, the current logoId is saved, including
        // a newly cropped one; otherwise the main company's logo id is saved.
        if(logoIsCompanyLogo){
            designInfo.logoId = logoId;
        }else{
            designInfo.logoId = companyLogoId;
        }
        designInfo.hideLogo = hideLogo;
        designInfo.showCompany = showCompany;
        designInfo.showTaxId = showTaxId;
        designInfo.showPayment = showTerms;
        designInfo.showDueDate = showDueDate;
        designInfo.showItemCode = showItemCode;
        designInfo.showTax = showTax;
        designInfo.showQuantity = showQuantity;
        designInfo.showPrice = showUnitPrice;
        // The text views are only set once the footer panel has been opened; until then the field
        // value is kept.
        if (commentView != null && commentView.getText() != null) {
            comments = commentView.getText().toString();
        }
        designInfo.comments = comments;
        if (conditionsView != null && conditionsView.getText() != null) {
            conditions = conditionsView.getText().toString();
        }
        designInfo.terms = conditions;
        designInfo.termsOn = showConditions;
        designInfo.signId = signatureId;
        designInfo.addSign = showSignature;
        designInfo.color = themeIndex;
        designInfo.style = templateIndex;
        // The design is written to the local database on the calling thread, before the cloud sync
        // is queued.
        String design = SyncHelper.designToJson(designInfo);
        invoiceDb.saveDefaultDesign(MyApplication.userId, design);
        // updateCompanyLogo runs only after a logo was produced in this session.
        if(logoChanged) {
            // Only the current company's row gets the new logo id.
            invoiceDb.updateCompanyLogo(MyApplication.companyId, logoId);
        }
        // Queued on the same single thread as the load, so it never overlaps it. One lastRevision
        // value from getNetworkTime is shared by every write in this task.
        executor.execute(new Runnable() {
            @Override
            public final void run() {
                long lastRevision = AppUtils.getNetworkTime();
                if (logoChanged) {
                    Log.e("change company logo", ">>>>>>>>>>>>>>>>>>>");
                    // optString returns an empty string when company_id is missing; the logo_id is
                    // written only when the id equals MyApplication.companyId.
                    String companyString = invoiceDb.getCompanyData(MyApplication.userId);
                    try {
                        JSONObject jsonObject = new JSONObject(companyString);
                        String newCompanyId = jsonObject.optString("company_id");
                        String currentCompanyId = MyApplication.companyId;
                        if ((currentCompanyId == null && newCompanyId == null) || currentCompanyId.equals(newCompanyId)) {
                            jsonObject.put("logo_id", logoId);
                            invoiceDb.saveCompanyData(MyApplication.userId, jsonObject.toString(), lastRevision);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    app.invoice.AppUtils.logAppend(new StringBuilder(), MyApplication.companyId, "  ", "company id");
                    // Read after saveCompanyData above, so it carries the new logo_id when that
                    // write happened.
                    String newCompanyString = invoiceDb.getCompanyData(MyApplication.userId, MyApplication.companyId);
                    String companies = invoiceDb.getCompanyList(MyApplication.userId);
                    if (companies != null) {
                        // The company list is one string of JSON objects joined by "<---->"; the
                        // first entry whose company_id matches is replaced in the string with the
                        // updated company, and entries that fail to parse are skipped.
                        String[] companiesArr = companies.split("<---->");
                        for (String oldCompanyString : companiesArr) {
                            try {
                                JSONObject oldCompanyObj = new JSONObject(oldCompanyString);
                                String companyId = oldCompanyObj.optString("company_id");
                                if (companyId.equals(MyApplication.companyId)) {
                                    companies = companies.replace(oldCompanyString, newCompanyString);
                                    break;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    invoiceDb.saveCompanyList(MyApplication.userId, companies, lastRevision);
                    try {
                        // A failure here is only printed, so the design upload below still runs.
                        CloudSync.updateCompany(MyApplication.userId, companyString, null, companies, lastRevision);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The local PNG is uploaded under logoId + ".jpg", the same key name onCreate
                    // uses when it downloads a missing logo.
                    if (!TextUtils.isEmpty(logoId)) {
                        File appDir = new File(appDataDir + "/Image/photos");
                        File logoFile = new File(appDir, logoId + ".png");
                        if (logoFile.exists()) {
                            app.invoice.AppUtils.logAppend(new StringBuilder(), logoId, " ", "ipload logo");
                            TransferUtility transferUtility = TransferUtility.builder()
                                    .context(InvoiceStyleActivity.this)
                                    .awsConfiguration(AWSMobileClient.getInstance().getConfiguration())
                                    .s3Client(CloudSync.getS3Client(InvoiceStyleActivity.this))
                                    .build();
                            // The SDK expects the network loss handler to exist before a transfer
                            // starts, so it is set up here.
                            TransferNetworkLossHandler.getInstance(InvoiceStyleActivity.this);
                            String filePath = logoFile.getPath();
                            String keyString = logoId + ".jpg";
                            File uploadFile = new File(filePath);
                            if (uploadFile.exists()) {
                                // The upload runs in the background and reports through
                                // UploadListener; this task does not wait for it.
                                transferUtility.upload("invoicerpro-imagestorage", keyString, uploadFile)
                                        .setTransferListener(new UploadListener());
                            }
                        }
                    }
                }

                try {
                    // The design is uploaded on every save, changed or not.
                    CloudSync.uploadDesign(MyApplication.userId, design, lastRevision);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (signatureChanged) {
                    // Only a signature picked in this session sets signatureUri; a cleared
                    // signature sets the flag but uploads nothing.
                    if (signatureUri != null) {
                        String signPath = signatureUri.getPath();
                        File signFile = new File(signPath);
                        if (signFile.exists()) {
                            // The key starts from the file name at the uri path and has its
                            // extension turned into .jpg below.
                            String keyString = signFile.getName();
                            TransferUtility transferUtility = TransferUtility.builder()
                                    .context(InvoiceStyleActivity.this)
                                    .awsConfiguration(AWSMobileClient.getInstance().getConfiguration())
                                    .s3Client(CloudSync.getS3Client(InvoiceStyleActivity.this))
                                    .build();
                            TransferNetworkLossHandler.getInstance(InvoiceStyleActivity.this);
                            // Replaces the extension with .jpg; for example, "abc.png" becomes
                            // "abc.jpg". A name without a dot gets ".jpg" appended.
                            int dotIndex = keyString.lastIndexOf(".");
                            keyString = (dotIndex < 0 ? keyString : keyString.substring(0, dotIndex)) + ".jpg";
                            File uploadFile = new File(signPath);
                            if (uploadFile.exists()) {
                                transferUtility.upload("invoicerpro-imagestorage", keyString, uploadFile)
                                        .setTransferListener(new UploadListener());
                            }
                        }
                    }
                }
            }
        });
    }



    /**
     * Prepares a new output file and the rotation of the source image, then starts the crop screen
     * for a square crop; the result arrives in onActivityResult under REQUEST_CROP.
     */
    public final void startCrop() {
        File appDir = new File(appDataDir + "/Image/photos");
        if (!appDir.exists()) {
            appDir.mkdirs();
        }
        // The output file is named after the current time in milliseconds, and its path is kept so
        // it can be deleted once the result has been copied.
        String fileName = System.currentTimeMillis() + ".png";
        File cropFile = new File(appDir, fileName);
        Uri uri;
        int rotate = 0;
        cropImagePath = cropFile.getPath();
        // Camera photos carry their rotation in EXIF tags; gallery images are asked for the media
        // store orientation column instead.
        if(!TextUtils.isEmpty(cameraImagePath)) {
            try {
                ExifInterface exif = new ExifInterface(cameraImagePath);
                // get the current orientation
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL);

                // rotate the user photo
                switch (orientation) {

                    // Only the three rotation tags give a non-zero angle; any other value, flips
                    // included, leaves rotate at 0.
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        rotate = 90;
                        break;

                    case ExifInterface.ORIENTATION_ROTATE_180:
                        rotate = 180;
                        break;

                    case ExifInterface.ORIENTATION_ROTATE_270:
                        rotate = 270;
                        break;
                    default:
                        break;
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
        }else{
            Cursor cursor = getContentResolver().query(photoUri, null, null, null, null);
            if (cursor != null) {
                // moveToFirst() returns false when no rows/columns are found.
                cursor.moveToFirst();
                int column = cursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION);
                // A provider without an orientation column leaves rotate at 0.
                if(column >= 0) {
                    rotate = cursor.getInt(column);
                }
                cursor.close();
            }
        }
        // The crop screen writes to a plain file uri for the new file, while the source uri goes
        // in the intent data.
        uri = Uri.fromFile(cropFile);
        Intent intent = new Intent();
        intent.setData(photoUri);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        // Aspect 1 by 1 asks for a square crop; the rotation lets the crop screen show the photo
        // upright.
        intent.putExtra("aspect_x", 1);
        intent.putExtra("aspect_y", 1);
        intent.putExtra("rotation", rotate);
        intent.setClass(InvoiceStyleActivity.this, CropImageActivity.class);
        startActivityForResult(intent, REQUEST_CROP);
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        // The menu adds a preview action next to the home button.
        getMenuInflater().inflate(R.menu.menu_preview, menu);
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The home button saves and closes the same way as the back key.
            case android.R.id.home:
                saveSettings();
                setResult(RESULT_OK);
                finish();
                break;
            case R.id.preview:
                // The live designSettings object is stored in a static field, not a copy, so the
                // preview screen sees every edit made so far.
                PendingPayments.previewDesign = designSettings;
                Intent previewIntent = new Intent(this, PreviewDesignActivity.class);
                startActivity(previewIntent);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onDestroy() {
        // shutdown does not cancel queued tasks, so a sync queued by saveSettings just before
        // finish still runs; it only stops new tasks.
        super.onDestroy();
        executor.shutdown();
        // Before the first render these fields are null.
        if (pageBitmap1 != null) {
            // All seven bitmaps are always assigned together, so a non-null first one means all
            // seven exist and can be recycled.
            pageBitmap1.recycle();
            pageBitmap2.recycle();
            pageBitmap3.recycle();
            pageBitmap4.recycle();
            pageBitmap5.recycle();
            pageBitmap6.recycle();
            pageBitmap7.recycle();
        }
    }

    /**
     * Shows a dialog that sends the user to this app's system settings page; when they come back,
     * onActivityResult gets requestCode and checks or opens what the denied permission blocked.
     */
    public final void showSettingsDialog(final Context context, String permit, final int requestCode) {
        androidx.appcompat.app.AlertDialog.Builder setDialog = new androidx.appcompat.app.AlertDialog.Builder(context);
        setDialog.setMessage(permit);

        // The negative button does nothing more than close the dialog.
        setDialog.setNegativeButton(getResources().getString(R.string.not_now), new NotNowSettingsListener());
        setDialog.setPositiveButton(getResources().getString(R.string.go_set), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                intent.setData(uri);
                // Starting the settings screen for a result is what brings control back to
                // onActivityResult with this code.
                startActivityForResult(intent, requestCode);
            }
        });
        setDialog.create().show();
    }

    /**
     * Shows a dialog that asks again for whichever permission, camera or storage, is still missing
     * for requestCode; the answer goes back to onRequestPermissionsResult with the same code.
     */
    public final void showPermissionRetryDialog(final Context context, String permit, final int requestCode) {
        androidx.appcompat.app.AlertDialog.Builder setDialog = new androidx.appcompat.app.AlertDialog.Builder(context);
        setDialog.setMessage(permit);

        setDialog.setNegativeButton(getResources().getString(R.string.not_now), new NotNowListener());
        setDialog.setPositiveButton(getResources().getString(R.string.try_again), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                ArrayList<String> permissionList = new ArrayList<>();
                String[] permissionArr;
                // Only permissions not yet granted are requested; if the list ends up empty, an
                // empty array is passed.
                if (requestCode == REQUEST_CAMERA_STORAGE) {
                    if (!AppUtils.checkPermissionGranted(context, Manifest.permission.CAMERA)) {
                        permissionList.add(Manifest.permission.CAMERA);
                    }
                } else if (requestCode == REQUEST_GALERY_STORAGE) {
                    if (!AppUtils.checkPermissionGranted(context, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        permissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                    }
                }
                permissionArr = permissionList.toArray(new String[permissionList.size()]);
                PermissionUtils.requestPermissions(InvoiceStyleActivity.this, permissionArr, requestCode);
            }
        });
        setDialog.create().show();
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CAMERA_STORAGE) {
            if (!AppUtils.checkPermissionGranted(this, Manifest.permission.CAMERA)) {
                if (!PermissionUtils.shouldShowRationale(this, Manifest.permission.CAMERA)) {
                    // Coming back from settings lands on REQUEST_CAMERA_SETTINGS, which opens the
                    // camera if the permission was granted there.
                    showSettingsDialog(this, getResources().getString(R.string.set_permissions_camera), REQUEST_CAMERA_SETTINGS);
                } else {
                    showPermissionRetryDialog(this, getResources().getString(R.string.permissions_camera), REQUEST_CAMERA_STORAGE);
                }
            } else {
                launchCamera();
            }
        } else if (requestCode == REQUEST_GALERY_STORAGE) {
            if (!AppUtils.checkPermissionGranted(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                if (!PermissionUtils.shouldShowRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    // Coming back from settings lands on REQUEST_CROP_F, which opens the picker.
                    showSettingsDialog(this, getResources().getString(R.string.set_permissions_storage), REQUEST_CROP_F);
                } else {
                    showPermissionRetryDialog(this, getResources().getString(R.string.permissions_storage), REQUEST_GALERY_STORAGE);
                }
            } else {
                // Same picker choice as the REQUEST_CROP_F branch of onActivityResult; both paths
                // end in REQUEST_GALERY.
                if(AppUtils.isXiaomiDevice()){
                    Intent intent = new Intent(Intent.ACTION_PICK);
                    intent.setType("image/*");
                    startActivityForResult(intent, REQUEST_GALERY);
                }else{
                    Intent wrapperIntent = Intent.createChooser(new Intent(Intent.ACTION_PICK,
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI), this.getResources().getString(R.string.chose_pic));
                    startActivityForResult(wrapperIntent, REQUEST_GALERY);
                }

            }
        }
    }

}
