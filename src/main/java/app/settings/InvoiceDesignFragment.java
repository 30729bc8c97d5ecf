/*
 * Runs the invoice design settings screen, where the user picks one of seven page templates, a
 * theme color, a logo, header and table toggles, footer texts and a signature, and sees the result
 * as a rendered preview bitmap. onCreateView starts a load of the saved design, numbering, labels
 * and payment settings on a one-thread executor, then sends a message to a main-thread handler
 * that builds seven offscreen template views, draws each into a bitmap and shows the one for
 * styleIndex. The bottom bar swaps one lazily inflated options panel into menuContent. Most option
 * changes write both a fragment field and the shared design object, then call refreshPreviews to
 * redraw all seven bitmaps. Logos come from the camera or gallery through permission checks, a
 * square crop and a rounded-corner mask; saveDesign turns the fields into JSON, stores it and
 * queues a cloud sync.
 */
package app.settings;

import permission.PermissionUtils;
import android.Manifest;
import android.app.Activity;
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
import android.view.Gravity;
import android.view.LayoutInflater;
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

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.ui.crop.CropImageActivity;
import com.elnovel.invoice.ui_tab.settings.DefaultCommentActivityTab;
import com.elnovel.invoice.ui_tab.settings.NumberingActivityTab;
import com.elnovel.invoice.ui_tab.settings.PreviewDesignActivityTab;
import com.elnovel.invoice.ui_tab.settings.SignatureActivityTab;
import com.elnovel.invoice.ui_tab.settings.TermsAndConditionsActivityTab;
import com.elnovel.invoice.view.BottomBarMenu;
import com.elnovel.invoicepro.a.R;
import com.google.android.material.appbar.AppBarLayout;

import app.invoice.SyncHelper;
import app.invoice.draw.CommonUtils;
import app.invoice.preview.InvoiceTemplate3View;
import app.invoice.preview.InvoicePreview;
import app.invoice.preview.InvoicePreviewPage;
import app.invoice.preview.InvoicePreviewView;
import app.invoice.preview.InvoiceTemplate6View;
import app.invoice.preview.InvoiceTemplate7View;
import app.invoice.preview.InvoiceView;
import app.invoice.preview.PaypalInvoiceView;
import app.callback.DesignMenuListener;
import app.list.NoClickFragment;
import app.util.AppUtils;
import download.ImageDownloader;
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

/**
 * The fragment is its own click and switch listener, so thumbnails, swatches, footer rows, the
 * logo image and most switches all arrive in onClick or onCheckedChanged and are told apart by
 * view id.
 */
public final class InvoiceDesignFragment extends NoClickFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, DesignMenuListener {
    public RelativeLayout
            addSignatureLayout;

    /**
     * These five bars are also collected in bottomMenus in the order style, logo, header, table,
     * footer, so list index 0 to 4 is the value kept in selectedMenu.
     */
    public BottomBarMenu
            logoMenu,
            styleMenu,
            headerMenu,
            footerMenu,
            tableMenu;

    /**
     * The seven preview views are created in PreviewRenderHandler and are never added to the
     * layout; they are only measured, laid out and drawn into previewBitmap1 to previewBitmap7.
     * They stay null until the background load has finished, and their numbering matches
     * styleIndex plus one.
     */
    public PaypalInvoiceView preview1;

    public InvoicePreviewPage preview2;

    public InvoiceTemplate3View preview3;

    public InvoicePreviewView preview4;

    public InvoiceView preview5;

    public InvoiceTemplate6View preview6;

    public InvoiceTemplate7View preview7;

    /**
     * Each options panel is inflated on its first visit and then reused, so the switch states and
     * texts it holds survive switching between bottom menus.
     */
    public View styleView, logoView, headerView, tableView, footerView;

    /**
     * Set in onAttach, which runs before onCreate, and later read from the background loading
     * thread as well as the main thread.
     */
    public Context context;

    /**
     * Created in onCreate; used both from the background load and from saveDesign on the calling
     * thread.
     */
    public app.invoice.InvoiceDao dataHelper;

    public ArrayList<BottomBarMenu> bottomMenus;

    public RelativeLayout
            headerNumberingLayout,
            defaultCommentLayout,
            termsConditionsLayout;

    /**
     * modelView shows the bitmap of the selected template. selectedStyleThumb points to the
     * thumbnail that currently carries the highlight background, so the next selection can clear
     * it first.
     */
    public ImageView
            logoImage,
            styleThumb1,
            signatureImage,
            modelView,
            styleThumb3,
            styleThumb4,
            styleThumb5,
            styleThumb6,
            styleThumb7,
            selectedStyleThumb,
            styleThumb2;

    public LinearLayout menuContent;

    /**
     * colorSwatch1 to colorSwatch8 stand for themeColorIndex 0 to 7; selectedColorSwatch plays the
     * same role as selectedStyleThumb for the color row.
     */
    public RelativeLayout
            selectedColorSwatch,
            colorSwatch1,
            colorSwatch2,
            colorSwatch3,
            colorSwatch4,
            colorSwatch5,
            colorSwatch6,
            colorSwatch7,
            colorSwatch8;

    /**
     * Rendered template images, replaced by new bitmaps on every refresh and recycled in
     * onDestroy. logoBitmap is either the saved PNG decoded from disk or the freshly masked crop
     * result.
     */
    public Bitmap
            previewBitmap1,
            previewBitmap2,
            previewBitmap3,
            previewBitmap4,
            previewBitmap5,
            previewBitmap6,
            previewBitmap7,

            logoBitmap;

    /**
     * Bound to the main looper, so handleMessage runs on the UI thread even though
     * sendEmptyMessage is called from the executor thread.
     */
    public PreviewRenderHandler previewHandler = new PreviewRenderHandler(Looper.getMainLooper());

    /**
     * Width in pixels used for every preview render, fixed once in onCreate.
     */
    public int previewWidth;

    public ScrollView scrollView;

    /**
     * Root under which logos live in Image/photos and signatures in Image/signature, each named by
     * id plus ".png".
     */
    public String imageRootDir;

    public FragmentActivity activity;

    /**
     * Output file of the crop step, created in startCrop and deleted once the crop result has been
     * handled.
     */
    public String tempImagePath;

    public Switch
            companyInfoSwitch,
            itemCodeSwitch,
            unitPriceSwitch,
            taxIdSwitch,
            taxSwitch,
            hideLogoSwitch,
            termsSwitch,
            quantitySwitch,
            dueDateSwitch,
            showSignatureSwitch;

    /**
     * A fixed pool of one thread, so the initial load and each cloud sync queued by saveDesign run
     * strictly one after another.
     */
    public ExecutorService backgroundExecutor;

    /**
     * Index of the open panel: 0 style, 1 logo, 2 header, 3 table, 4 footer.
     */
    public int selectedMenu = 0;

    /**
     * Source image handed to the crop activity: a FileProvider or file URI from openCamera, or the
     * URI the gallery returned.
     */
    public Uri photoUri;

    public Uri signatureUri;

    /**
     * Single InvoiceOptions instance passed by reference to all seven previews and to the preview
     * screen. It is null until the background load sets it, either from stored JSON or as a fresh
     * object.
     */
    public InvoiceOptions design;

    public Bitmap signatureBitmap = null;

    /**
     * Filled by PreviewRenderHandler in styleIndex order; the header, table and footer panels read
     * scroll offsets from the entry for the current style.
     */
    public ArrayList<InvoicePreview> pageLayouts;

    public TextView
            commentText,
            conditionsText;

    /**
     * Default 2 matches colorSwatch3, the swatch highlighted when the style panel is first
     * inflated.
     */
    public int themeColorIndex = 2;

    /**
     * Template index 0 to 6; selects both the preview bitmap shown and the thumbnail highlighted.
     */
    public int styleIndex = 0;

    public String logoId = null;

    /**
     * These flags mirror design fields and are copied from it during the load; showTerms pairs
     * with design.showPayment and showUnitPrice with design.showPrice, the rest share their names.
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
     * Empty texts are kept empty here but replaced by placeholder strings when drawing previews.
     */
    public String defaultComment = "";

    public String termsConditions = "";

    public boolean showConditions = false;

    public String signatureId = null;

    /**
     * Loaded from design.addSign; the footer switch for it is wired to SignatureToggleListener
     * rather than to onCheckedChanged.
     */
    public boolean showSignature = false;

    /**
     * Set during the load from the paypalAccept flag of the stored payment info and passed to each
     * preview once.
     */
    public boolean showPaypal = false;

    /**
     * Path of the camera output file; null for gallery picks. startCrop reads EXIF rotation from
     * it and the crop result handler deletes it.
     */
    public String photoPath;

    /**
     * Set whenever a signature is picked or cleared; nothing in this class reads it back.
     */
    public boolean signatureChanged = false;

    /**
     * Set after a new logo is saved, so saveDesign also writes the new logo id to the current
     * company.
     */
    public boolean logoChanged = false;

    /**
     * Numbering values passed to and returned from the numbering screen; the begin values default
     * to 1 until stored settings are loaded.
     */
    public String estimatePrefix;

    public int estimateNumberBegin = 1;

    public String invoicePrefix;

    public int invoiceNumberBegin = 1;

    public String estimateNumberId;

    // True when the saved logo belongs to the current company, so its id is stored with the design
    public boolean useCustomLogo = false;

    /**
     * Custom field labels for the previews, falling back to a default CustomLabels when none are
     * stored.
     */
    public CustomLabels label;

    /**
     * Next invoice number, computed during the load as the begin value plus the count of records
     * under invoiceNumberId.
     */
    public int invoiceNumber;

    public String invoiceNumberId;

    public int estimateNumber;

    public CompanyInfo companyInfo;

    /**
     * Logo id of the main company, written by saveDesign instead of logoId when useCustomLogo is
     * false.
     */
    public String defaultLogoId;

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            case 873:
                getActivity();
                if (resultCode == Activity.RESULT_OK && intent != null) {
                    // The numbering screen returns its values in a nested bundle that also carries
                    // the two number ids. This branch updates fields only; it neither redraws
                    // previews nor touches design.
                    Bundle data = intent.getBundleExtra("data");
                    invoiceNumberId = data.getString("invoice_num_id");
                    invoiceNumber = data.getInt("invoice_num");
                    invoicePrefix = data.getString("invoice_prefix");
                    invoiceNumberBegin = data.getInt("invoice_num_begin");
                    estimateNumberId = data.getString("estimate_num_id");
                    estimateNumber = data.getInt("estimate_num");
                    estimatePrefix = data.getString("estimate_prefix");
                    estimateNumberBegin = data.getInt("estimate_num_begin");
                }
                break;
            case 875:
                getActivity();
                if (resultCode == Activity.RESULT_OK && intent != null) {
                    this.termsConditions = intent.getStringExtra("conditions");
                    // A missing show_conditions extra counts as true, so the terms stay on by
                    // default.
                    this.showConditions = intent.getBooleanExtra("show_conditions", true);
                    conditionsText.setText(termsConditions);
                    design.termsOn = this.showConditions;
                    design.terms = this.termsConditions;
                    refreshPreviews();
                }
                break;
            case 876:
                getActivity();
                if (resultCode == Activity.RESULT_OK && intent != null) {
                    this.signatureUri = intent.getData();
                    if (signatureUri != null) {
                        Bitmap bitmap;
                        try {
                            // Scales the picked signature to a 48 dp height while keeping its
                            // aspect ratio. Example: where 48 dp is 96 px, a 480 x 240 image gets
                            // scale 0.4 and becomes 192 x 96.
                            InputStream signatureStream = context.getContentResolver().openInputStream(signatureUri);
                            bitmap = BitmapFactory.decodeStream(signatureStream);
                            signatureStream.close();
                            float scaleHeight = (float) AppUtils.dpToPx(context, 48.0F) / (float) bitmap.getHeight();
                            Matrix matrix = new Matrix();
                            matrix.postScale(scaleHeight, scaleHeight);
                            signatureBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

                            // The id sent back under "id" becomes the signature id stored with the
                            // design.
                            this.signatureId = intent.getStringExtra("id");
                            signatureImage.setImageBitmap(signatureBitmap);
                            design.signId = this.signatureId;
                            signatureChanged = true;
                            // With the signature hidden the redraw is skipped; the new bitmap is
                            // used on the next refresh.
                            if(showSignature){
                                refreshPreviews();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }else {
                        // A RESULT_OK without a data URI clears the signature and redraws.
                        signatureBitmap = null;
                        signatureId = null;
                        signatureImage.setImageBitmap(null);
                        design.signId = this.signatureId;
                        signatureChanged = true;
                        refreshPreviews();
                    }

                } else if (resultCode == 888) {
                    // A result code of 888 from the signature screen clears the signature the same
                    // way, whatever intent came back.
                    signatureBitmap = null;
                    this.signatureId = null;
                    signatureImage.setImageBitmap(null);
                    design.signId = this.signatureId;
                    signatureChanged = true;
                    refreshPreviews();
                }
                break;

            case 874:
                getActivity();
                if (resultCode == Activity.RESULT_OK && intent != null) {
                    this.defaultComment = intent.getStringExtra("comment");
                    commentText.setText(this.defaultComment);
                    design.comments = this.defaultComment;
                    refreshPreviews();
                }
                break;

            case 850:
                getActivity();
                // openCamera set photoUri and photoPath before launching the camera, so startCrop
                // works from those values.
                if (resultCode == Activity.RESULT_OK) {
                    startCrop();
                }
                break;
            case 851:
                getActivity();
                if (resultCode == Activity.RESULT_OK) {
                    // When the picker returns several items only the first is used; otherwise the
                    // single data URI is taken.
                    ClipData mClipData = intent.getClipData();
                    if (mClipData != null) {
                        this.photoUri = mClipData.getItemAt(0).getUri();
                    } else {
                        this.photoUri = intent.getData();
                    }

                    // Clearing photoPath makes startCrop read rotation from MediaStore instead of
                    // EXIF, and keeps the gallery original from being deleted after the crop.
                    this.photoPath = null;
                    startCrop();
                }
                break;
            case 903:
                // Reached after the storage settings dialog. The picker opens whatever the
                // permission state: a plain ACTION_PICK with an image type when
                // AppUtils.isXiaomiDevice() is true, otherwise a chooser over MediaStore external
                // images; both report back under 851.
                if (AppUtils.isXiaomiDevice()) {
                    Intent i = new Intent(Intent.ACTION_PICK);
                    i.setType("image/*");
                    startActivityForResult(i, 851);
                } else {
                    Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    String pickTitle = getResources().getString(R.string.chose_pic);
                    Intent chooserIntent = Intent.createChooser(pickIntent, pickTitle);
                    startActivityForResult(chooserIntent, 851);
                }
                break;
            case 901:
                // Reached after the camera settings dialog; the camera only opens if the
                // permission is granted now.
                if (AppUtils.checkPermissionGranted(context, Manifest.permission.CAMERA)) {
                    openCamera();
                }
                break;
            case 6709:
                Uri outputUri;
                getActivity();
                if (resultCode == Activity.RESULT_OK && intent != null) {
                    // The crop activity returns the written file's URI in EXTRA_OUTPUT.
                    outputUri = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
                    try {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // Subsamples the crop while decoding so a large image is not loaded at
                        // full size.
                        options.inSampleSize = 6;
                        InputStream cropStream = context.getContentResolver().openInputStream(outputUri);
                        Bitmap roundedBitmap = BitmapFactory.decodeStream(cropStream, null, options);
                        cropStream.close();
                        final int w = roundedBitmap.getWidth();
                        final int h = roundedBitmap.getHeight();
                        // Rounds the logo corners: a black rounded rectangle is drawn into a
                        // transparent bitmap, and SRC_IN then keeps crop pixels only where that
                        // rectangle is opaque, so the corners stay transparent. Radii use integer
                        // division; for a 400 x 300 image they are 50 and 37.
                        this.logoBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(logoBitmap);
                        canvas.drawARGB(0, 0, 0, 0);
                        final Paint paint = new Paint();
                        paint.setAntiAlias(true);
                        paint.setColor(0xff000000);
                        final RectF rectF = new RectF(0f, 0f, w, h);
                        canvas.drawRoundRect(rectF, w / 8, h / 8, paint);
                        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                        final Rect rect = new Rect(0, 0, w, h);
                        canvas.drawBitmap(roundedBitmap, rect, rect, paint);

                        // Image/photos was created by startCrop. A random UUID names the PNG, so
                        // each new logo gets a new id that becomes logoId and design.logoId.
                        File imageFolderPath = new File(imageRootDir + "/Image/photos");
                        String photoID = UUID.randomUUID().toString();

                        File logoFile = new File(imageFolderPath, photoID + ".png");
                        FileOutputStream out = new FileOutputStream(logoFile);
                        logoBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                        out.flush();
                        out.close();

                        this.logoImage.setImageBitmap(logoBitmap);
                        logoId = photoID;
                        design.logoId = photoID;
                        logoChanged = true;
                        // While the logo is hidden the redraw is skipped; the new bitmap appears
                        // on the next refresh.
                        if (!hideLogo) {
                            refreshPreviews();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // This cleanup sits outside the try, so the temporary crop file and camera
                    // photo are removed even when decoding or saving failed.
                    if (tempImagePath != null) {
                        File file = new File(tempImagePath);
                        if (file.exists()) {//Delete the temporary image File
                            file.delete();
                        }
                    }

                    if (photoPath != null) {
                        File file = new File(photoPath);
                        if (file.exists()) {//Delete the temporary image File
                            file.delete();
                        }
                    }
                }
                break;
        }
    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public final void onCheckedChanged(CompoundButton switchButton, boolean isChecked) {
        switch (switchButton.getId()) {
            case R.id.hide_logo_sw:
                hideLogo = isChecked;
                design.hideLogo = hideLogo;
                break;
            case R.id.tax_id_sw:
                showTaxId = isChecked;
                design.showTaxId = showTaxId;
                break;
            case R.id.tax_sw:
                showTax = isChecked;
                design.showTax = showTax;
                break;
            case R.id.item_code_sw:
                showItemCode = isChecked;
                design.showItemCode = showItemCode;
                break;
            case R.id.quantity_sw:
                showQuantity = isChecked;
                design.showQuantity = showQuantity;
                break;
            case R.id.company_sw:
                showCompany = isChecked;
                design.showCompany = showCompany;
                break;
            case R.id.due_date_sw:
                showDueDate = isChecked;
                design.showDueDate = showDueDate;
                break;
            case R.id.terms_sw:
                showTerms = isChecked;
                design.showPayment = showTerms;
                break;
            case R.id.unit_price_sw:
                showUnitPrice = isChecked;
                design.showPrice = showUnitPrice;
                break;
        }
        refreshPreviews();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.add_logo_iv:
                // Logo source dialog; both option listeners receive the fragment and the dialog so
                // they can continue the camera or gallery path.
                final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
                LayoutInflater inflater = LayoutInflater.from(context);
                View chosePhotoView = inflater.inflate(R.layout.dialog_chose_photo, null);
                builder.setView(chosePhotoView);
                final Dialog alert = builder.create();
                alert.show();

                TextView takePhoto = chosePhotoView.findViewById(R.id.take_photo);
                TextView gallery = chosePhotoView.findViewById(R.id.gallery);
                takePhoto.setOnClickListener(new CameraPermissionClickListener(this, alert));
                gallery.setOnClickListener(new PickImageClickListener(this, alert));
                break;
            case R.id.add_signature:
                Intent sIntent = new Intent(context, SignatureActivityTab.class);
                // The current signature id goes along under sign_id; the result comes back as 876.
                sIntent.putExtra("sign_id", signatureId);
                startActivityForResult(sIntent, 876);
                break;
            case R.id.default_comment_rl:
                Intent intent = new Intent(context, DefaultCommentActivityTab.class);
                intent.putExtra("comment", this.defaultComment);
                startActivityForResult(intent, 874);
                break;
            case R.id.numbering_ll:
                Intent numberIntent = new Intent(context, NumberingActivityTab.class);
                // The numbering screen gets numbers, prefixes and begin values but not the ids,
                // which it returns in the result bundle.
                Bundle bundle = new Bundle();
                bundle.putInt("invoice_num", invoiceNumber);
                bundle.putString("invoice_prefix", invoicePrefix);
                bundle.putInt("invoice_num_begin", invoiceNumberBegin);
                bundle.putInt("estimate_num", estimateNumber);
                bundle.putString("estimate_prefix", estimatePrefix);
                bundle.putInt("estimate_num_begin", estimateNumberBegin);
                numberIntent.putExtra("data", bundle);
                startActivityForResult(numberIntent, 873);
                break;
            case R.id.terms_conditions_rl:
                Intent cIntent = new Intent(context, TermsAndConditionsActivityTab.class);
                cIntent.putExtra("conditions", this.termsConditions);
                cIntent.putExtra("show_conditions", this.showConditions);
                startActivityForResult(cIntent, 875);
                break;
            case R.id.iv_1:
                // Thumbnails iv_1 to iv_7 set styleIndex 0 to 6. No redraw happens: the cached
                // bitmap is swapped in, and while it is still null the model view keeps its
                // current image.
                this.styleIndex = 0;
                this.selectedStyleThumb.setBackground(null);
                this.styleThumb1.setBackground(getResources().getDrawable(R.drawable.blue_stroke_bg));
                this.selectedStyleThumb = this.styleThumb1;
                if (previewBitmap1 != null) {
                    this.modelView.setImageBitmap(previewBitmap1);
                }
                design.style = this.styleIndex;
                break;
            case R.id.iv_2:
                this.styleIndex = 1;
                this.selectedStyleThumb.setBackground(null);
                this.styleThumb2.setBackground(getResources().getDrawable(R.drawable.blue_stroke_bg));
                this.selectedStyleThumb = this.styleThumb2;
                if (previewBitmap2 != null) {
                    this.modelView.setImageBitmap(previewBitmap2);
                }
                design.style = this.styleIndex;
                break;
            case R.id.iv_3:
                this.styleIndex = 2;
                this.selectedStyleThumb.setBackground(null);
                this.styleThumb3.setBackground(getResources().getDrawable(R.drawable.blue_stroke_bg));
                this.selectedStyleThumb = this.styleThumb3;
                if (previewBitmap3 != null) {
                    this.modelView.setImageBitmap(previewBitmap3);
                }
                design.style = this.styleIndex;
                break;
            case R.id.iv_4:
                this.styleIndex = 3;
                this.selectedStyleThumb.setBackground(null);
                this.styleThumb4.setBackground(getResources().getDrawable(R.drawable.blue_stroke_bg));
                this.selectedStyleThumb = this.styleThumb4;
                if (previewBitmap4 != null) {
                    this.modelView.setImageBitmap(previewBitmap4);
                }
                design.style = this.styleIndex;
                break;
            case R.id.iv_5:
                this.styleIndex = 4;
                this.selectedStyleThumb.setBackground(null);
                this.styleThumb5.setBackground(getResources().getDrawable(R.drawable.blue_stroke_bg));
                this.selectedStyleThumb = this.styleThumb5;
                if (previewBitmap5 != null) {
                    this.modelView.setImageBitmap(previewBitmap5);
                }
                design.style = this.styleIndex;
                break;
            case R.id.iv_6:
                this.styleIndex = 5;
                this.selectedStyleThumb.setBackground(null);
                this.styleThumb6.setBackground(getResources().getDrawable(R.drawable.blue_stroke_bg));
                this.selectedStyleThumb = this.styleThumb6;
                if (previewBitmap6 != null) {
                    this.modelView.setImageBitmap(previewBitmap6);
                }
                design.style = this.styleIndex;
                break;
            case R.id.iv_7:
                this.styleIndex = 6;
                this.selectedStyleThumb.setBackground(null);
                this.styleThumb7.setBackground(getResources().getDrawable(R.drawable.blue_stroke_bg));
                this.selectedStyleThumb = this.styleThumb7;
                if (previewBitmap7 != null) {
                    this.modelView.setImageBitmap(previewBitmap7);
                }
                design.style = this.styleIndex;
                break;
            case R.id.color_1:
                // Swatches color_1 to color_8 set themeColorIndex 0 to 7. The redraw passes the
                // color through setThemeColor, and design.color is updated only after it.
                this.themeColorIndex = 0;
                this.selectColorSwatch(0);
                this.refreshPreviews();
                design.color = this.themeColorIndex;
                break;
            case R.id.color_2:
                this.themeColorIndex = 1;
                this.selectColorSwatch(1);
                this.refreshPreviews();
                design.color = this.themeColorIndex;
                break;
            case R.id.color_3:
                this.themeColorIndex = 2;
                this.selectColorSwatch(2);
                this.refreshPreviews();
                design.color = this.themeColorIndex;
                break;
            case R.id.color_4:
                this.themeColorIndex = 3;
                this.selectColorSwatch(3);
                this.refreshPreviews();
                design.color = this.themeColorIndex;
                break;
            case R.id.color_5:
                this.themeColorIndex = 4;
                this.selectColorSwatch(4);
                this.refreshPreviews();
                design.color = this.themeColorIndex;
                break;
            case R.id.color_6:
                this.themeColorIndex = 5;
                this.selectColorSwatch(5);
                this.refreshPreviews();
                design.color = this.themeColorIndex;
                break;
            case R.id.color_7:
                this.themeColorIndex = 6;
                this.selectColorSwatch(6);
                this.refreshPreviews();
                design.color = this.themeColorIndex;
                break;
            case R.id.color_8:
                this.themeColorIndex = 7;
                this.selectColorSwatch(7);
                this.refreshPreviews();
                design.color = this.themeColorIndex;
                break;

            case R.id.menu_footer:
                // The footer panel is built once. Its switch state and texts are set before the
                // listeners are attached, so restoring them fires no callback and no redraw.
                menuContent.removeAllViews();
                if (footerView == null) {
                    footerView = LayoutInflater.from(context).inflate(R.layout.layout_pdf_theme_footer, null);
                    defaultCommentLayout = footerView.findViewById(R.id.default_comment_rl);
                    termsConditionsLayout = footerView.findViewById(R.id.terms_conditions_rl);
                    addSignatureLayout = footerView.findViewById(R.id.add_signature);
                    showSignatureSwitch = footerView.findViewById(R.id.show_sig_sw);
                    commentText = footerView.findViewById(R.id.comment_tv);
                    conditionsText = footerView.findViewById(R.id.conditions_tv);
                    signatureImage = footerView.findViewById(R.id.signature_iv);

                    showSignatureSwitch.setChecked(showSignature);

                    commentText.setText(this.defaultComment);
                    conditionsText.setText(this.termsConditions);

                    if (signatureBitmap != null) {
                        signatureImage.setImageBitmap(signatureBitmap);
                    }

                    defaultCommentLayout.setOnClickListener(this);
                    termsConditionsLayout.setOnClickListener(this);
                    addSignatureLayout.setOnClickListener(this);
                    // The signature switch gets its own listener instead of onCheckedChanged.
                    showSignatureSwitch.setOnCheckedChangeListener(new SignatureToggleListener(this));
                }

                menuContent.addView(footerView);
                // Scrolls the preview to a position read from the current template's layout
                // object; header and table use that object's offsetX and offsetY. pageLayouts is
                // filled before the bottom bar gets its click listeners, so the lookup has entries
                // by the time a menu can be tapped.
                scrollView.scrollTo(0, (int) pageLayouts.get(styleIndex).scale);
                selectedMenu = 4;
                break;
            case R.id.menu_header:
                menuContent.removeAllViews();
                if (headerView == null) {
                    headerView = LayoutInflater.from(context).inflate(R.layout.layout_pdf_theme_header, null);
                    headerNumberingLayout = headerView.findViewById(R.id.numbering_ll);
                    companyInfoSwitch = headerView.findViewById(R.id.company_sw);
                    taxIdSwitch = headerView.findViewById(R.id.tax_id_sw);
                    termsSwitch = headerView.findViewById(R.id.terms_sw);
                    dueDateSwitch = headerView.findViewById(R.id.due_date_sw);

                    // States are restored before listeners are attached so the restore does not
                    // call onCheckedChanged.
                    companyInfoSwitch.setChecked(showCompany);
                    taxIdSwitch.setChecked(showTaxId);
                    termsSwitch.setChecked(showTerms);
                    dueDateSwitch.setChecked(showDueDate);

                    headerNumberingLayout.setOnClickListener(this);
                    companyInfoSwitch.setOnCheckedChangeListener(this);
                    taxIdSwitch.setOnCheckedChangeListener(this);
                    termsSwitch.setOnCheckedChangeListener(this);
                    dueDateSwitch.setOnCheckedChangeListener(this);
                }

                menuContent.addView(headerView);
                selectedMenu = 2;
                scrollView.scrollTo(0, (int) pageLayouts.get(styleIndex).offsetX);
                break;
            case R.id.menu_logo:
                menuContent.removeAllViews();
                if (logoView == null) {
                    logoView = LayoutInflater.from(context).inflate(R.layout.layout_pdf_theme_logo, null);

                    logoImage = logoView.findViewById(R.id.add_logo_iv);
                    //Switch to show/hide logo
                    hideLogoSwitch = logoView.findViewById(R.id.hide_logo_sw);

                    if (logoBitmap != null) {
                        logoImage.setImageBitmap(logoBitmap);
                    }

                    // The switch is checked when the logo is hidden.
                    hideLogoSwitch.setChecked(hideLogo);

                    logoImage.setOnClickListener(this);
                    hideLogoSwitch.setOnCheckedChangeListener(this);
                }

                menuContent.addView(logoView);
                selectedMenu = 1;
                // The logo and style panels scroll the preview back to the top.
                scrollView.scrollTo(0, 0);

                break;
            case R.id.menu_style:
                showStyleMenu();
                selectedMenu = 0;
                scrollView.scrollTo(0, 0);

                break;

            case R.id.menu_table:
                menuContent.removeAllViews();
                if (tableView == null) {
                    tableView = LayoutInflater.from(context).inflate(R.layout.layout_pdf_theme_table, null);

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

                menuContent.addView(tableView);
                selectedMenu = 3;
                scrollView.scrollTo(0, (int) pageLayouts.get(styleIndex).offsetY);

                break;
        }
        selectBottomMenu(selectedMenu);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // commit writes the set_pdf_style flag synchronously before the screen continues.
        AppUtils.getAppPreferences(context).edit().putBoolean("set_pdf_style", true).commit();
        activity = getActivity();
        imageRootDir = AppUtils.getStorageDirPath(context);
        dataHelper = new app.invoice.InvoiceDao(context);
        backgroundExecutor = Executors.newFixedThreadPool(1);
        pageLayouts = new ArrayList<>();

        int screenWidth = AppUtils.getScreenWidth(activity);
        // Example: on a 1080 px screen, 1080 / 7 * 4 = 616; with 122 dp = 244 px this leaves 372,
        // which stays under the 320 dp cap of 640 px.
        int menuContentWidth = screenWidth / 7 * 4;

        previewWidth = menuContentWidth - AppUtils.dpToPx(context, 122.0F);
        previewWidth = Math.min(previewWidth, AppUtils.dpToPx(context, 320.0F));

    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_invoice_design, container, false);

        AppBarLayout mAppBarLayout = (AppBarLayout) view.findViewById(R.id.appbar);
        mAppBarLayout.setVisibility(View.VISIBLE);
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(null);
        toolbar.inflateMenu(R.menu.menu_preview);

        // Finds the toolbar's title TextView by comparing its text with the invoice_design string
        // and stretches it to full width with centered gravity.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            if (child instanceof TextView) {
                TextView text = (TextView) child;

                String title = context.getResources().getString(R.string.invoice_design);

                if (title.equals(text.getText())) {
                    text.setGravity(Gravity.CENTER);
                    Toolbar.LayoutParams params = new Toolbar.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT);
                    params.gravity = Gravity.CENTER;
                    text.setLayoutParams(params);
                }
            }
        }

        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int menuId = item.getItemId();

                if (menuId == R.id.preview) {
                    // The design is handed to PreviewDesignActivityTab through the static
                    // PendingPayments.previewDesign field by reference, not as an intent extra.
                    PendingPayments.previewDesign = design;
                    Intent invoiceIntent = new Intent(context, PreviewDesignActivityTab.class);
                    startActivity(invoiceIntent);
                }
                return false;
            }
        });

        modelView = view.findViewById(R.id.model_view);

        menuContent = view.findViewById(R.id.menu_content);

        styleMenu = view.findViewById(R.id.menu_style);
        logoMenu = view.findViewById(R.id.menu_logo);
        headerMenu = view.findViewById(R.id.menu_header);
        tableMenu = view.findViewById(R.id.menu_table);
        footerMenu = view.findViewById(R.id.menu_footer);
        scrollView = view.findViewById(R.id.scrollView);

        // Insertion order fixes the index that selectBottomMenu and selectedMenu use.
        bottomMenus = new ArrayList<>();
        bottomMenus.add(styleMenu);
        bottomMenus.add(logoMenu);
        bottomMenus.add(headerMenu);
        bottomMenus.add(tableMenu);
        bottomMenus.add(footerMenu);

        // Every field the handler reads is filled in this task before the message is sent at its
        // end.
        this.backgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                ImageDownloader imageDownloader = new ImageDownloader(context);
                companyInfo = dataHelper.getMainCompany(MyApplication.userId);

                String logoKey = companyInfo.logoId;
                defaultLogoId = companyInfo.logoId;

                String invoiceDesignJson = dataHelper.getDefaultDesign(MyApplication.userId);
                CompanyInfo companyInfo1 = dataHelper.getCompany(MyApplication.userId, MyApplication.companyId);
                if (companyInfo1 != null) {
                    logoId = companyInfo1.logoId;
                    String customLogo = companyInfo1.logoId;
                    // useCustomLogo is true when the main company and the current company have the
                    // same logo id or both have none: "a" and "a" give true, null and null give
                    // true, "a" and "b" give false.
                    if ((logoKey == null && customLogo == null) || (logoKey != null && logoKey.equals(customLogo))) {
                        useCustomLogo = true;
                    } else {
                        useCustomLogo = false;
                    }
                }
                // When the stored JSON yields no design, a fresh InvoiceOptions is used and
                // neither logo nor signature is loaded.
                design = SyncHelper.designFromJson(invoiceDesignJson);
                if (design != null) {
                    themeColorIndex = design.color;
                    styleIndex = design.style;
                    hideLogo = design.hideLogo;
                    showCompany = design.showCompany;
                    showTaxId = design.showTaxId;
                    showTerms = design.showPayment;
                    showDueDate = design.showDueDate;
                    showItemCode = design.showItemCode;
                    showTax = design.showTax;
                    showQuantity = design.showQuantity;
                    showUnitPrice = design.showPrice;
                    defaultComment = design.comments;
                    termsConditions = design.terms;
                    showConditions = design.termsOn;
                    signatureId = design.signId;
                    showSignature = design.addSign;
                    // The logo is decoded from Image/photos when its PNG exists; otherwise a
                    // download is started with the ".jpg" and ".png" names and PathBitmapLoader
                    // gets the expected file path.
                    if (!TextUtils.isEmpty(logoId)) {
                        final String filePath = imageRootDir + "/Image/photos/" + logoId + ".png";
                        if (CommonUtils.fileExists(filePath)) {
                            logoBitmap = BitmapFactory.decodeFile(filePath);
                        } else {
                            final String photoDir = imageRootDir + "/Image/photos";
                            imageDownloader.download(photoDir, logoId + ".jpg",
                                    logoId + ".png",
                                    new PathBitmapLoader(InvoiceDesignFragment.this, filePath));
                        }
                    }
                    if (!TextUtils.isEmpty(signatureId)) {
                        // Same pattern for the signature, scaled to a 48 dp height as in the
                        // signature result; a missing file goes to a download with
                        // FileBitmapScaler holding the expected file.
                        final String sigPath = imageRootDir + "/Image/signature/" + signatureId + ".png";
                        final File sigFile = new File(sigPath);
                        if (sigFile.exists()) {
                            Bitmap signBitmap = BitmapFactory.decodeFile(sigPath);
                            if (signBitmap != null) {
                                int height = AppUtils.dpToPx(context, 48.0F);
                                float scaleHeight = (float) height / (float) signBitmap.getHeight();
                                Matrix matrix = new Matrix();
                                matrix.postScale(scaleHeight, scaleHeight);
                                signatureBitmap = Bitmap.createBitmap(signBitmap, 0, 0, signBitmap.getWidth(), signBitmap.getHeight(), matrix, true);
                            }
                        } else {
                            final String signPath = imageRootDir + "/Image/signature";
                            imageDownloader.download(signPath, signatureId + ".jpg",
                                    signatureId + ".png",
                                    new FileBitmapScaler(InvoiceDesignFragment.this, sigFile));
                        }
                    }
                } else {
                    design = new InvoiceOptions();
                }
                String invoice_number_Json = dataHelper.getNumberingInfo(MyApplication.userId);
                NumberingInfo numberingSettings = SyncHelper.numberSettingsFromJson(invoice_number_Json);
                if (numberingSettings != null) {
                    invoiceNumberId = numberingSettings.invoiceNumberId;
                    invoicePrefix = numberingSettings.invoicePrefix;
                    invoiceNumberBegin = numberingSettings.invoiceBegin;
                    estimateNumberId = numberingSettings.estimateNumberId;
                    estimatePrefix = numberingSettings.estimatePrefix;
                    estimateNumberBegin = numberingSettings.estimateBegin;
                }

                // Next numbers are the begin value plus the stored count for each id: begin 100
                // with 5 invoices gives 105.
                int invoice_num = dataHelper.countByNumberId(invoiceNumberId);
                invoiceNumber = invoiceNumberBegin + invoice_num;
                int estimate_num = dataHelper.countByNumberId(estimateNumberId);
                estimateNumber = estimateNumberBegin + estimate_num;

                label = dataHelper.getCustomLabels(context, MyApplication.userId);
                if (label == null) {
                    label = new CustomLabels(context);
                }
                if (dataHelper.getPaymentInfo(MyApplication.userId).paypalAccept) {
                    showPaypal = true;
                } else {
                    showPaypal = false;
                }
                // The handler does not look at the message code; any message triggers the first
                // render.
                previewHandler.sendEmptyMessage(0);
            }
        });
        return view;
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        Log.e("style onDestroy", ">>>>>>>>>>>>>>");
        if (previewBitmap1 != null) previewBitmap1.recycle();
        if (previewBitmap2 != null) previewBitmap2.recycle();
        if (previewBitmap3 != null) previewBitmap3.recycle();
        if (previewBitmap4 != null) previewBitmap4.recycle();
        if (previewBitmap5 != null) previewBitmap5.recycle();
        if (previewBitmap6 != null) previewBitmap6.recycle();
        if (previewBitmap7 != null) previewBitmap7.recycle();
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 900:
                if (!AppUtils.checkPermissionGranted(context, Manifest.permission.CAMERA)) {
                    if (!PermissionUtils.shouldShowRationale(activity, Manifest.permission.CAMERA)) {
                        showSettingsDialog(context, getResources().getString(R.string.set_permissions_camera), 901);
                    } else {
                        showPermissionRationale(context, getResources().getString(R.string.permissions_camera), 900);
                    }
                } else {
                    openCamera();
                }
                break;
            case 902:
                if (!AppUtils.checkPermissionGranted(context, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    if (!PermissionUtils.shouldShowRationale(activity, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        showSettingsDialog(context, getResources().getString(R.string.set_permissions_storage), 903);
                    } else {
                        showPermissionRationale(context, getResources().getString(R.string.permissions_storage), 902);
                    }
                } else {
                    if (AppUtils.isXiaomiDevice()) {
                        Intent pickIntent = new Intent(Intent.ACTION_PICK);
                        pickIntent.setType("image/*");
                        startActivityForResult(pickIntent, 851);
                    } else {
                        Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        String pickTitle = getResources().getString(R.string.chose_pic);
                        Intent chooserIntent = Intent.createChooser(pickIntent, pickTitle);
                        startActivityForResult(chooserIntent, 851);
                    }
                }
                break;
        }
    }

    @Override
    public final void saveDesign() {
        Log.e("save design", ">>>>>>>>>>>>>>>>>>>");
        InvoiceOptions options = new InvoiceOptions();
        // Only when useCustomLogo is true is the edited logo id saved; otherwise the main
        // company's logo id is written.
        if (this.useCustomLogo)
            options.logoId = this.logoId;
        else
            options.logoId = this.defaultLogoId;
        options.hideLogo = this.hideLogo;
        options.showCompany = this.showCompany;
        options.showTaxId = this.showTaxId;
        options.showPayment = this.showTerms;
        options.showDueDate = this.showDueDate;
        options.showItemCode = this.showItemCode;
        options.showTax = this.showTax;
        options.showQuantity = this.showQuantity;
        options.showPrice = this.showUnitPrice;
        // Once the footer panel exists, its text views are the source for comment and terms, and
        // the fields are updated from them.
        if (commentText != null && commentText.getText() != null)
            defaultComment = commentText.getText().toString();
        options.comments = this.defaultComment;
        if (conditionsText != null && conditionsText.getText() != null)
            termsConditions = conditionsText.getText().toString();
        options.terms = this.termsConditions;
        options.termsOn = this.showConditions;
        options.signId = this.signatureId;
        options.addSign = this.showSignature;

        options.color = this.themeColorIndex;
        options.style = this.styleIndex;

        String jsonDesign = SyncHelper.designToJson(options);
        dataHelper.saveDefaultDesign(MyApplication.userId, jsonDesign);
        // A new logo is also written to the current company's record.
        if (this.logoChanged)
            dataHelper.updateCompanyLogo(MyApplication.companyId, this.logoId);

        // Queued on the same one-thread executor, so the sync starts only after any earlier queued
        // task has finished.
        backgroundExecutor.execute(new CloudSyncTask(this, jsonDesign));
    }

    /**
     * Prepares a temporary output file and the image rotation, then starts CropImageActivity.
     * photoUri must already be set; photoPath decides whether rotation comes from EXIF or from
     * MediaStore.
     */
    public final void startCrop() {
        File imageFolderPath = new File(imageRootDir + "/Image/photos");
        if (!imageFolderPath.exists()) {
            imageFolderPath.mkdirs();
        }
        // Named by the current time in milliseconds; the path is kept so the crop result handler
        // can delete it.
        String fileName = System.currentTimeMillis() + ".png";
        File image = new File(imageFolderPath, fileName);
        tempImagePath = image.getPath();
        int rotation = 0;

        if (!TextUtils.isEmpty(photoPath)) {
            ExifInterface exifInterface = null;
            try {
                exifInterface = new ExifInterface(photoPath);
                // Only the three plain rotations map to degrees; normal, mirrored and unknown
                // orientations leave rotation at 0.
                int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                switch (orientation) {
                    case ExifInterface.ORIENTATION_NORMAL:
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        rotation = 270;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        rotation = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        rotation = 180;
                        break;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            // Gallery picks read the ORIENTATION column of the content URI; when that column is
            // absent, rotation stays 0.
            Cursor cursor = context.getContentResolver().query(photoUri, null, null, null, null);
            if (cursor != null) {
                cursor.moveToFirst();
                int indexOrientation = cursor.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION);
                rotation = indexOrientation >= 0 ? cursor.getInt(indexOrientation) : 0;
                cursor.close();
            }

        }
        Uri mDestinationUri = Uri.fromFile(image);
        Intent mIntent = new Intent();
        mIntent.setData(photoUri);
        mIntent.putExtra(MediaStore.EXTRA_OUTPUT, mDestinationUri);
        // A 1:1 aspect asks the crop activity for a square logo.
        mIntent.putExtra("aspect_x", 1);
        mIntent.putExtra("aspect_y", 1);
        mIntent.putExtra("rotation", rotation);
        mIntent.setClass(activity, CropImageActivity.class);
        // Launched through the hosting activity with request code 6709, which the crop branch of
        // onActivityResult handles.
        activity.startActivityForResult(mIntent, 6709);
    }

    /**
     * Moves the swatch highlight from selectedColorSwatch to the swatch for index 0 to 7; another
     * index changes nothing. selectedColorSwatch must be non-null, which showStyleMenu ensures.
     */
    public final void selectColorSwatch(int index) {
        switch (index) {
            case 0:
                selectedColorSwatch.setBackground(null);
                colorSwatch1.setBackground(getResources().getDrawable(R.drawable.category_chosed));
                selectedColorSwatch = colorSwatch1;
                break;
            case 1:
                selectedColorSwatch.setBackground(null);
                colorSwatch2.setBackground(getResources().getDrawable(R.drawable.category_chosed));
                selectedColorSwatch = colorSwatch2;
                break;
            case 2:
                selectedColorSwatch.setBackground(null);
                colorSwatch3.setBackground(getResources().getDrawable(R.drawable.category_chosed));
                selectedColorSwatch = colorSwatch3;
                break;
            case 3:
                selectedColorSwatch.setBackground(null);
                colorSwatch4.setBackground(getResources().getDrawable(R.drawable.category_chosed));
                selectedColorSwatch = colorSwatch4;
                break;
            case 4:
                selectedColorSwatch.setBackground(null);
                colorSwatch5.setBackground(getResources().getDrawable(R.drawable.category_chosed));
                selectedColorSwatch = colorSwatch5;
                break;
            case 5:
                selectedColorSwatch.setBackground(null);
                colorSwatch6.setBackground(getResources().getDrawable(R.drawable.category_chosed));
                selectedColorSwatch = colorSwatch6;
                break;
            case 6:
                selectedColorSwatch.setBackground(null);
                colorSwatch7.setBackground(getResources().getDrawable(R.drawable.category_chosed));
                selectedColorSwatch = colorSwatch7;
                break;
            case 7:
                selectedColorSwatch.setBackground(null);
                colorSwatch8.setBackground(getResources().getDrawable(R.drawable.category_chosed));
                selectedColorSwatch = colorSwatch8;
                break;
        }
    }

    /**
     * Redraws all seven previews from the current fields and design and shows the one for
     * styleIndex. It needs preview1 to preview7, so it only works after PreviewRenderHandler has
     * run.
     */
    public final void refreshPreviews() {
        final int w = previewWidth;
        int h = (int) getResources().getDimension(R.dimen.pdf_view_height);
        final int widthSpec = View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY);
        final int heightSpec = View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY);
        String comments;
        // Empty texts show placeholder strings in the preview only; the fields and design keep the
        // empty values.
        if (TextUtils.isEmpty(defaultComment)) {
            comments = getResources().getString(R.string.thanks_business);
        } else {
            comments = defaultComment;
        }
        String conditions;
        if (TextUtils.isEmpty(termsConditions)) {
            conditions = getResources().getString(R.string.pdf_example_conditions);
        } else {
            conditions = termsConditions;
        }

        // Each template gets the same setter sequence; an option added here must be added to all
        // seven blocks and, where it applies, to PreviewRenderHandler.
        preview1.setDesign(design);
        preview1.setLabel(label);
        preview1.setThemeColor(themeColorIndex);

        preview1.setLogoBt(logoBitmap);

        // hideLogo is passed negated; the other flags are passed unchanged in a fixed order that
        // every block repeats.
        preview1.setShowHeader(!hideLogo);
        preview1.setShowFooter(showCompany);

        preview1.setShowTitle(showTaxId);

        preview1.setShowLogo(showTerms);
        preview1.setShowTotal(showDueDate);
        preview1.setShowTax(showItemCode);
        preview1.setShowDiscount(showTax);
        preview1.setShowQty(showQuantity);
        preview1.setShowAmount(showUnitPrice);
        preview1.setShowSignature(showSignature);
        preview1.setComments(comments);
        preview1.setConditions(conditions);
        preview1.setSigBt(signatureBitmap);
        preview1.measure(widthSpec, heightSpec);
        preview1.layout(0, 0, preview1.getMeasuredWidth(), preview1.getMeasuredHeight());
        // Each refresh allocates a new ARGB_8888 bitmap of w x h, 4 bytes a pixel: at 372 x 500 px
        // that is 744,000 bytes per template.
        previewBitmap1 = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas1 = new Canvas(previewBitmap1);
        canvas1.drawColor(Color.WHITE);
        preview1.draw(canvas1);

        preview2.setDesign(design);
        preview2.setLabel(label);
        preview2.setThemeColor(themeColorIndex);

        preview2.setLogoBt(logoBitmap);

        preview2.setShowHeader(!hideLogo);
        preview2.setShowFooter(showCompany);
        preview2.setShowTitle(showTaxId);
        preview2.setShowLogo(showTerms);
        preview2.setShowTotal(showDueDate);
        preview2.setShowTax(showItemCode);
        preview2.setShowDiscount(showTax);
        preview2.setShowQty(showQuantity);
        preview2.setShowAmount(showUnitPrice);
        preview2.setShowSignature(showSignature);
        preview2.setComments(comments);
        preview2.setConditions(conditions);
        preview2.setSigBt(signatureBitmap);
        preview2.measure(widthSpec, heightSpec);
        preview2.layout(0, 0, preview2.getMeasuredWidth(), preview2.getMeasuredHeight());
        previewBitmap2 = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas2 = new Canvas(previewBitmap2);
        canvas2.drawColor(Color.WHITE);
        preview2.draw(canvas2);

        preview3.setDesign(design);
        preview3.setLabel(label);
        preview3.setThemeColor(themeColorIndex);

        preview3.setLogoBt(logoBitmap);

        preview3.setShowHeader(!hideLogo);
        preview3.setShowFooter(showCompany);
        preview3.setShowTitle(showTaxId);
        preview3.setShowLogo(showTerms);
        preview3.setShowTotal(showDueDate);
        preview3.setShowTax(showItemCode);
        preview3.setShowDiscount(showTax);
        preview3.setShowQty(showQuantity);
        preview3.setShowAmount(showUnitPrice);
        preview3.setShowSignature(showSignature);
        preview3.setComments(comments);
        preview3.setConditions(conditions);
        preview3.setSigBt(signatureBitmap);
        preview3.measure(widthSpec, heightSpec);
        preview3.layout(0, 0, preview3.getMeasuredWidth(), preview3.getMeasuredHeight());
        previewBitmap3 = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas3 = new Canvas(previewBitmap3);
        canvas3.drawColor(Color.WHITE);
        preview3.draw(canvas3);

        preview4.setDesign(design);
        preview4.setLabel(label);
        preview4.setThemeColor(themeColorIndex);

        preview4.setLogoBt(logoBitmap);

        preview4.setShowHeader(!hideLogo);
        preview4.setShowFooter(showCompany);
        preview4.setShowTitle(showTaxId);
        preview4.setShowLogo(showTerms);
        preview4.setShowTotal(showDueDate);
        preview4.setShowTax(showItemCode);
        preview4.setShowDiscount(showTax);
        preview4.setShowQty(showQuantity);
        preview4.setShowAmount(showUnitPrice);
        preview4.setShowSignature(showSignature);
        preview4.setComments(comments);
        preview4.setConditions(conditions);
        preview4.setSigBt(signatureBitmap);
        preview4.measure(widthSpec, heightSpec);
        preview4.layout(0, 0, preview4.getMeasuredWidth(), preview4.getMeasuredHeight());
        previewBitmap4 = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas4 = new Canvas(previewBitmap4);
        canvas4.drawColor(Color.WHITE);
        preview4.draw(canvas4);

        preview5.setDesign(design);
        preview5.setLabel(label);
        preview5.setThemeColor(themeColorIndex);

        preview5.setLogoBt(logoBitmap);

        preview5.setShowHeader(!hideLogo);
        preview5.setShowFooter(showCompany);
        preview5.setShowTitle(showTaxId);
        preview5.setShowLogo(showTerms);
        preview5.setShowTotal(showDueDate);
        preview5.setShowTax(showItemCode);
        preview5.setShowDiscount(showTax);
        preview5.setShowQty(showQuantity);
        preview5.setShowAmount(showUnitPrice);
        preview5.setShowSignature(showSignature);
        preview5.setComments(comments);
        preview5.setConditions(conditions);
        preview5.setSigBt(signatureBitmap);
        preview5.measure(widthSpec, heightSpec);
        preview5.layout(0, 0, preview5.getMeasuredWidth(), preview5.getMeasuredHeight());
        previewBitmap5 = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas5 = new Canvas(previewBitmap5);
        canvas5.drawColor(Color.WHITE);
        preview5.draw(canvas5);

        preview6.setDesign(design);
        preview6.setLabel(label);
        preview6.setThemeColor(themeColorIndex);

        preview6.setLogoBt(logoBitmap);

        preview6.setShowHeader(!hideLogo);
        preview6.setShowFooter(showCompany);
        preview6.setShowTitle(showTaxId);
        preview6.setShowLogo(showTerms);
        preview6.setShowTotal(showDueDate);
        preview6.setShowTax(showItemCode);
        preview6.setShowDiscount(showTax);
        preview6.setShowQty(showQuantity);
        preview6.setShowAmount(showUnitPrice);
        preview6.setShowSignature(showSignature);
        preview6.setComments(comments);
        preview6.setConditions(conditions);
        preview6.setSigBt(signatureBitmap);
        preview6.measure(widthSpec, heightSpec);
        preview6.layout(0, 0, preview6.getMeasuredWidth(), preview6.getMeasuredHeight());
        previewBitmap6 = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas6 = new Canvas(previewBitmap6);
        canvas6.drawColor(Color.WHITE);
        preview6.draw(canvas6);

        preview7.setDesign(design);
        preview7.setLabel(label);
        preview7.setThemeColor(themeColorIndex);

        preview7.setLogoBt(logoBitmap);

        preview7.setShowHeader(!hideLogo);
        preview7.setShowFooter(showCompany);
        preview7.setShowTitle(showTaxId);
        preview7.setShowLogo(showTerms);
        preview7.setShowTotal(showDueDate);
        preview7.setShowTax(showItemCode);
        preview7.setShowDiscount(showTax);
        preview7.setShowQty(showQuantity);
        preview7.setShowAmount(showUnitPrice);
        preview7.setShowSignature(showSignature);
        preview7.setComments(comments);
        preview7.setConditions(conditions);
        preview7.setSigBt(signatureBitmap);
        preview7.measure(widthSpec, heightSpec);
        preview7.layout(0, 0, preview7.getMeasuredWidth(), preview7.getMeasuredHeight());
        previewBitmap7 = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas7 = new Canvas(previewBitmap7);
        canvas7.drawColor(Color.WHITE);
        preview7.draw(canvas7);

        // A styleIndex outside 0 to 6 leaves the model view unchanged.
        switch (styleIndex) {
            case 0:
                this.modelView.setImageBitmap(this.previewBitmap1);
                break;
            case 1:
                this.modelView.setImageBitmap(this.previewBitmap2);
                break;
            case 2:
                this.modelView.setImageBitmap(this.previewBitmap3);
                break;
            case 3:
                this.modelView.setImageBitmap(this.previewBitmap4);
                break;
            case 4:
                this.modelView.setImageBitmap(this.previewBitmap5);
                break;
            case 5:
                this.modelView.setImageBitmap(this.previewBitmap6);
                break;
            case 6:
                this.modelView.setImageBitmap(this.previewBitmap7);
                break;
        }
    }

    /**
     * Marks the bar entry at position as selected and clears every other; a position outside 0 to
     * 4 leaves none selected.
     */
    public final void selectBottomMenu(int position) {
        for (int i = 0; i < bottomMenus.size(); i++) {
            if (i == position) {
                bottomMenus.get(i).setSelection(true);
            } else {
                bottomMenus.get(i).setSelection(false);
            }
        }
    }

    /**
     * Shows the explanation dialog. "Try again" asks again only for the permission of requestCode
     * 900 or 902 that is still missing, so the request array can be empty; "Not now" does nothing.
     */
    public final void showPermissionRationale(final Context context, String message, final int requestCode) {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setNegativeButton(getResources().getString(R.string.not_now), new PermissionRationaleListener());
        builder.setPositiveButton(getResources().getString(R.string.try_again), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ArrayList<String> list = new ArrayList<>();
                switch (requestCode) {
                    case 900:
                        if (!AppUtils.checkPermissionGranted(context, Manifest.permission.CAMERA)) {
                            list.add(Manifest.permission.CAMERA);
                        }
                        break;
                    case 902:
                        if (!AppUtils.checkPermissionGranted(context, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                            list.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                        }
                        break;

                }

                String[] permissions = list.toArray(new String[list.size()]);
                PermissionUtils.requestPermissions(activity, permissions, requestCode);
            }
        });
        androidx.appcompat.app.AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    // Renders the preview pages on the main thread once the design data has been loaded
    final class PreviewRenderHandler extends Handler {
        /**
         * Takes the looper it runs on; the fragment passes the main looper.
         */
        PreviewRenderHandler(Looper looper) {
            super(looper);
        }

        /**
         * Creates the seven template views in styleIndex order, gives them all loaded data,
         * renders each into its bitmap, shows the selected one, then opens the style panel.
         */
        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            preview1 = new PaypalInvoiceView(context);
            preview2 = new InvoicePreviewPage(context);
            preview3 = new InvoiceTemplate3View(context);
            preview4 = new InvoicePreviewView(context);
            preview5 = new InvoiceView(context);
            preview6 = new InvoiceTemplate6View(context);
            preview7 = new InvoiceTemplate7View(context);

            preview1.setDesign(design);
            preview2.setDesign(design);
            preview3.setDesign(design);
            preview4.setDesign(design);
            preview5.setDesign(design);
            preview6.setDesign(design);
            preview7.setDesign(design);

            // Currency, the showPaypal flag and company info are set only here, not in
            // refreshPreviews, so later refreshes keep these first values.
            preview1.setCurrency(MyApplication.currencyName);
            preview2.setCurrency(MyApplication.currencyName);
            preview3.setCurrency(MyApplication.currencyName);
            preview4.setCurrency(MyApplication.currencyName);
            preview5.setCurrency(MyApplication.currencyName);
            preview6.setCurrency(MyApplication.currencyName);
            preview7.setCurrency(MyApplication.currencyName);

            preview1.setLogoBt(logoBitmap);
            preview2.setLogoBt(logoBitmap);
            preview3.setLogoBt(logoBitmap);
            preview4.setLogoBt(logoBitmap);
            preview5.setLogoBt(logoBitmap);
            preview6.setLogoBt(logoBitmap);
            preview7.setLogoBt(logoBitmap);

            preview1.setLabel(label);
            preview2.setLabel(label);
            preview3.setLabel(label);
            preview4.setLabel(label);
            preview5.setLabel(label);
            preview6.setLabel(label);
            preview7.setLabel(label);

            preview1.setShowPaypal(showPaypal);
            preview2.setShowPaypal(showPaypal);
            preview3.setShowPaypal(showPaypal);
            preview4.setShowPaypal(showPaypal);
            preview5.setShowPaypal(showPaypal);
            preview6.setShowPaypal(showPaypal);
            preview7.setShowPaypal(showPaypal);

            preview1.setSigBt(signatureBitmap);
            preview2.setSigBt(signatureBitmap);
            preview3.setSigBt(signatureBitmap);
            preview4.setSigBt(signatureBitmap);
            preview5.setSigBt(signatureBitmap);
            preview6.setSigBt(signatureBitmap);
            preview7.setSigBt(signatureBitmap);

            preview1.setCompanyInfo(companyInfo);
            preview2.setCompanyInfo(companyInfo);
            preview3.setCompanyInfo(companyInfo);
            preview4.setCompanyInfo(companyInfo);
            preview5.setCompanyInfo(companyInfo);
            preview6.setCompanyInfo(companyInfo);
            preview7.setCompanyInfo(companyInfo);

            String defComment;
            if (TextUtils.isEmpty(defaultComment)) {
                defComment = getResources().getString(R.string.thanks_business);
                preview1.setComments(defComment);
                preview2.setComments(defComment);
                preview3.setComments(defComment);
                preview4.setComments(defComment);
                preview5.setComments(defComment);
                preview6.setComments(defComment);
                preview7.setComments(defComment);
            } else {
                preview1.setComments(defaultComment);
                preview2.setComments(defaultComment);
                preview3.setComments(defaultComment);
                preview4.setComments(defaultComment);
                preview5.setComments(defaultComment);
                preview6.setComments(defaultComment);
                preview7.setComments(defaultComment);
            }
            String defCondition;
            if (TextUtils.isEmpty(termsConditions)) {
                defCondition = getResources().getString(R.string.pdf_example_conditions);
                preview1.setConditions(defCondition);
                preview2.setConditions(defCondition);
                preview3.setConditions(defCondition);
                preview4.setConditions(defCondition);
                preview5.setConditions(defCondition);
                preview6.setConditions(defCondition);
                preview7.setConditions(defCondition);
            } else {
                preview1.setConditions(termsConditions);
                preview2.setConditions(termsConditions);
                preview3.setConditions(termsConditions);
                preview4.setConditions(termsConditions);
                preview5.setConditions(termsConditions);
                preview6.setConditions(termsConditions);
                preview7.setConditions(termsConditions);
            }

            // The order added must match styleIndex, because the menu scroll offsets are read with
            // pageLayouts.get(styleIndex).
            pageLayouts.add(preview1);
            pageLayouts.add(preview2);
            pageLayouts.add(preview3);
            pageLayouts.add(preview4);
            pageLayouts.add(preview5);
            pageLayouts.add(preview6);
            pageLayouts.add(preview7);

            final int w = previewWidth;
            int h = (int) getResources().getDimension(R.dimen.pdf_view_height);

            final int widthSpec = View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY);
            final int heightSpec = View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY);

            // Each view is measured with EXACTLY specs, laid out at the origin and drawn onto a
            // white bitmap, which renders it without adding it to any window.
            preview1.setThemeColor(themeColorIndex);
            preview1.measure(widthSpec, heightSpec);
            preview1.layout(0, 0, preview1.getMeasuredWidth(), preview1.getMeasuredHeight());
            previewBitmap1 = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas1 = new Canvas(previewBitmap1);
            canvas1.drawColor(Color.WHITE);
            preview1.draw(canvas1);

            preview2.setThemeColor(themeColorIndex);
            preview2.measure(widthSpec, heightSpec);
            preview2.layout(0, 0, preview2.getMeasuredWidth(), preview2.getMeasuredHeight());
            previewBitmap2 = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas2 = new Canvas(previewBitmap2);
            canvas2.drawColor(Color.WHITE);
            preview2.draw(canvas2);

            preview3.setThemeColor(themeColorIndex);
            preview3.measure(widthSpec, heightSpec);
            preview3.layout(0, 0, preview3.getMeasuredWidth(), preview3.getMeasuredHeight());
            previewBitmap3 = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas3 = new Canvas(previewBitmap3);
            canvas3.drawColor(Color.WHITE);
            preview3.draw(canvas3);

            preview4.setThemeColor(themeColorIndex);
            preview4.measure(widthSpec, heightSpec);
            preview4.layout(0, 0, preview4.getMeasuredWidth(), preview4.getMeasuredHeight());
            previewBitmap4 = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas4 = new Canvas(previewBitmap4);
            canvas4.drawColor(Color.WHITE);
            preview4.draw(canvas4);

            preview5.setThemeColor(themeColorIndex);
            preview5.measure(widthSpec, heightSpec);
            preview5.layout(0, 0, preview5.getMeasuredWidth(), preview5.getMeasuredHeight());
            previewBitmap5 = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas5 = new Canvas(previewBitmap5);
            canvas5.drawColor(Color.WHITE);
            preview5.draw(canvas5);

            preview6.setThemeColor(themeColorIndex);
            preview6.measure(widthSpec, heightSpec);
            preview6.layout(0, 0, preview6.getMeasuredWidth(), preview6.getMeasuredHeight());
            previewBitmap6 = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas6 = new Canvas(previewBitmap6);
            canvas6.drawColor(Color.WHITE);
            preview6.draw(canvas6);

            preview7.setThemeColor(themeColorIndex);
            preview7.measure(widthSpec, heightSpec);
            preview7.layout(0, 0, preview7.getMeasuredWidth(), preview7.getMeasuredHeight());
            previewBitmap7 = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas7 = new Canvas(previewBitmap7);
            canvas7.drawColor(Color.WHITE);
            preview7.draw(canvas7);

            switch (styleIndex) {
                case 0:
                    modelView.setImageBitmap(previewBitmap1);
                    break;
                case 1:
                    modelView.setImageBitmap(previewBitmap2);
                    break;
                case 2:
                    modelView.setImageBitmap(previewBitmap3);
                    break;
                case 3:
                    modelView.setImageBitmap(previewBitmap4);
                    break;
                case 4:
                    modelView.setImageBitmap(previewBitmap5);
                    break;
                case 5:
                    modelView.setImageBitmap(previewBitmap6);
                    break;
                case 6:
                    modelView.setImageBitmap(previewBitmap7);
                    break;
            }

            // The bottom bar gets its click listeners last, so no panel opens before the previews
            // and pageLayouts exist.
            showStyleMenu();
            selectBottomMenu(selectedMenu);
            for (int i = 0; i < bottomMenus.size(); i++) {
                bottomMenus.get(i).setOnClickListener(InvoiceDesignFragment.this);
            }
        }
    }

    /**
     * Shows the dialog that sends the user to this app's system settings page. The page is opened
     * for a result under requestCode 901 or 903, and onActivityResult checks the permission again
     * on return.
     */
    public final void showSettingsDialog(final Context context, String message, final int requestCode) {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setNegativeButton(getResources().getString(R.string.not_now), new PermissionDeniedListener());
        builder.setPositiveButton(getResources().getString(R.string.go_set), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent settingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                settingsIntent.setData(Uri.fromParts("package", context.getPackageName(), null));
                startActivityForResult(settingsIntent, requestCode);
            }
        });
        androidx.appcompat.app.AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Puts the style panel into menuContent, inflating it on first use, then highlights the
     * current swatch and thumbnail and attaches their click listeners.
     */
    public final void showStyleMenu() {
        menuContent.removeAllViews();
        if (styleView == null) {
            styleView = LayoutInflater.from(context).inflate(R.layout.layout_pdf_theme, null);
            LinearLayout style = styleView.findViewById(R.id.model_s_content);
            styleThumb1 = styleView.findViewById(R.id.iv_1);
            styleThumb2 = styleView.findViewById(R.id.iv_2);
            styleThumb3 = styleView.findViewById(R.id.iv_3);
            styleThumb4 = styleView.findViewById(R.id.iv_4);
            styleThumb5 = styleView.findViewById(R.id.iv_5);
            styleThumb6 = styleView.findViewById(R.id.iv_6);
            styleThumb7 = styleView.findViewById(R.id.iv_7);

            colorSwatch1 = styleView.findViewById(R.id.color_1);
            colorSwatch2 = styleView.findViewById(R.id.color_2);
            colorSwatch3 = styleView.findViewById(R.id.color_3);
            colorSwatch4 = styleView.findViewById(R.id.color_4);
            colorSwatch5 = styleView.findViewById(R.id.color_5);
            colorSwatch6 = styleView.findViewById(R.id.color_6);
            colorSwatch7 = styleView.findViewById(R.id.color_7);
            colorSwatch8 = styleView.findViewById(R.id.color_8);

            // Starting highlights give selectColorSwatch and the style switch below a non-null
            // view to clear; swatch 3 matches the default themeColorIndex of 2.
            selectedStyleThumb = styleThumb1;
            selectedColorSwatch = colorSwatch3;
        }
        /**Show the current selected color swatch*/
        selectColorSwatch(themeColorIndex);

        switch (styleIndex) {
            case 0:
                selectedStyleThumb.setBackground(null);
                styleThumb1.setBackground(getResources().getDrawable(R.drawable.blue_stroke_bg));
                selectedStyleThumb = styleThumb1;
                break;
            case 1:
                selectedStyleThumb.setBackground(null);
                styleThumb2.setBackground(getResources().getDrawable(R.drawable.blue_stroke_bg));
                selectedStyleThumb = styleThumb2;
                break;
            case 2:
                selectedStyleThumb.setBackground(null);
                styleThumb3.setBackground(getResources().getDrawable(R.drawable.blue_stroke_bg));
                selectedStyleThumb = styleThumb3;
                break;
            case 3:
                selectedStyleThumb.setBackground(null);
                styleThumb4.setBackground(getResources().getDrawable(R.drawable.blue_stroke_bg));
                selectedStyleThumb = styleThumb4;
                break;
            case 4:
                selectedStyleThumb.setBackground(null);
                styleThumb5.setBackground(getResources().getDrawable(R.drawable.blue_stroke_bg));
                selectedStyleThumb = styleThumb5;
                break;
            case 5:
                selectedStyleThumb.setBackground(null);
                styleThumb6.setBackground(getResources().getDrawable(R.drawable.blue_stroke_bg));
                selectedStyleThumb = styleThumb6;
                break;
            case 6:
                selectedStyleThumb.setBackground(null);
                styleThumb7.setBackground(getResources().getDrawable(R.drawable.blue_stroke_bg));
                selectedStyleThumb = styleThumb7;
                break;
        }

        menuContent.addView(styleView);
        // Listeners are attached on every call; setting the same listener again replaces it.
        styleThumb1.setOnClickListener(this);
        styleThumb2.setOnClickListener(this);
        styleThumb3.setOnClickListener(this);
        styleThumb4.setOnClickListener(this);
        styleThumb5.setOnClickListener(this);
        styleThumb6.setOnClickListener(this);
        styleThumb7.setOnClickListener(this);

        colorSwatch1.setOnClickListener(this);
        colorSwatch2.setOnClickListener(this);
        colorSwatch3.setOnClickListener(this);
        colorSwatch4.setOnClickListener(this);
        colorSwatch5.setOnClickListener(this);
        colorSwatch6.setOnClickListener(this);
        colorSwatch7.setOnClickListener(this);
        colorSwatch8.setOnClickListener(this);
    }

    /**
     * Starts the camera writing into a new file under Image/photos; on success the result comes
     * back as 850 and goes to startCrop.
     */
    public final void openCamera() {
        String fileName;
        File imageFile;
        Intent capture = new Intent("android.media.action.IMAGE_CAPTURE");

        String imagePath = imageRootDir + "/Image/photos";

        File imageFolderPath = new File(imagePath);
        if (!imageFolderPath.exists()) {
            imageFolderPath.mkdirs();
        }
        // Files are named by the current time in milliseconds with a ".jpeg" suffix.
        fileName = System.currentTimeMillis() + ".jpeg";
        imageFile = new File(imagePath, fileName);

        // From API 24 on, passing a file URI to another app throws, so a FileProvider URI with
        // authority "<package>.fileprovider" is used; that authority must match a provider
        // declared for the app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            photoUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", imageFile);
        } else {
            photoUri = Uri.fromFile(imageFile);
        }
        if (photoUri != null) {
            photoPath = imageFile.getPath();
            capture.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            // The camera app needs write access to the output URI.
            capture.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(capture, 850);
        }
    }

}
