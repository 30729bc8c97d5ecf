/*
 * Backs the screen that creates or edits one invoice (documentType 0) or estimate (1), keeping its
 * lines as Bundles in items and deriving subtotal, document discount, per-rate tax, total and
 * balance from them. Existing documents, and estimates being turned into invoices, are read from
 * InvoiceDao on the two-thread executor; those tasks fill fields directly and then post to
 * uiHandler, which repaints the views on the main thread. Sub-screens opened with
 * startActivityForResult report back through onActivityResult by request code, and each branch
 * adjusts items, taxSummaries, dates or payments before redrawing the amounts. Saving writes
 * removed and changed lines, the document, history records and pending payments locally, then one
 * executor task recomputes linked documents' totals and pushes all records to DynamoDB tables and
 * photos to S3 storage.
 */
package com.elnovel.invoice.ui_tab.invoice;

import android.Manifest;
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

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import app.invoice.InvoiceDao;

import com.amazonaws.mobile.client.AWSMobileClient;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapper;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferNetworkLossHandler;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.aws.DynamoDB.table.InvoiceTable;
import com.elnovel.invoice.ui_tab.MainActivityTab;
import com.elnovel.invoice.ui_tab.client.AddClientActivityTab;
import com.elnovel.invoice.ui_tab.client.ClientListActivityTab;
import com.elnovel.invoice.ui_tab.estimate.EstimateDateSetupActivityTab;
import com.elnovel.invoice.ui_tab.item.DiscountAndMarkupActivityTab;
import com.elnovel.invoice.ui_tab.item.ItemConfigureActivityTab;
import com.elnovel.invoice.view.CircleImageView;
import com.elnovel.invoice.view.MyListView;
import com.elnovel.invoicepro.a.R;

import app.adapter.AddedItemAdapter;
import app.adapter.ImageListAdapter;
import app.adapter.SumTaxAdapter;
import app.list.PasswordLockActivity;
import cloud.CloudSync;
import app.invoice.draw.CommonUtils;
import app.invoice.AppUtils;
import app.invoice.SyncHelper;
import app.invoice.actions.CameraClickListener;
import app.invoice.actions.GalleryClickListener;
import app.invoice.actions.RemoveItemClickListener;
import model.ClientInfo;
import model.DiscountInfo;
import model.InvoiceRecord;
import model.InvoiceInfo;
import model.InvoiceItem;
import model.NumberingInfo;
import model.PaymentInfo;
import model.PaymentRecord;
import model.PendingPayments;
import model.TaxInfo;
import permission.PermissionUtils;
import app.settings.listeners.TextHelper;
import transfer.UploadListener;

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

/**
 * Implements View.OnClickListener itself so onCreate can register a single listener on the title
 * row, client name, add-items, add-photo, discount row, payment button, client-delete icon and
 * delete button; onClick then dispatches on the view id.
 */
public class AddInvoiceActivityTab extends PasswordLockActivity implements View.OnClickListener {
    public static final int DEFAULT_CODE;

    public LinearLayout paidLayout;
    /**
     * Document-level discount or markup in money as computed by recalculateTotals, rounded to 2
     * places; it is negative for a discount and positive for a markup, and is passed to the
     * preview as discount_amount.
     */
    public double discountAmount;
    public TextView addPaymentButton;
    public RelativeLayout addPaymentLayout;
    public RelativeLayout subDiscountLayout;
    public TextView clientNameView;
    /**
     * Value entered for the document discount or markup: a percent when discountCurrency is 0,
     * otherwise a money amount. It is stored unsigned; recalculateTotals applies the sign from
     * discountStyle.
     */
    public double discountValue;
    public TextView addItemsView;
    public TextView addPhotoView;
    /**
     * Estimate link read from the stored row when editing; saveInvoice writes it back unchanged on
     * update.
     */
    public String linkEstimate;
    public ImageView clientDeleteIcon;
    public MyListView itemListView;
    /**
     * Newline-separated photo names without extension. saveCroppedImage appends each new UUID,
     * showPhotoPaths rebuilds it from photoPaths, and the edit loader splits it to rebuild
     * photoPaths under Image/crop.
     */
    public String attachments;
    public MyListView photoListView;
    public String description;
    public MyListView taxListView;
    public LinearLayout amountDataLayout;
    public TextView subtotalView;
    public TextView vatTitleView;
    /**
     * Creation time of an edited document, read from data_createAt so that an update keeps the
     * original value instead of the save time.
     */
    public long createdAt;
    public TextView vatView;
    public TextView totalView;
    public TextView paidAmountView;
    public TextView balanceDueView;
    public EditText noteEditText;
    public TextView textCountView;
    public TextView deleteButton;
    public ImageListAdapter photoAdapter;
    public AddedItemAdapter itemAdapter;
    /**
     * Local midnight of the current day. onCreate sets it for new documents and updateDueText
     * recomputes it; the issue date is compared with it to print the word for today instead of a
     * date.
     */
    public long todayMillis;
    public SumTaxAdapter taxAdapter;
    public InvoiceDao dataAccess;
    /**
     * File the camera writes to. It is null for gallery picks, and saveCroppedImage uses that to
     * choose between EXIF orientation and the MediaStore orientation column.
     */
    public String photoPath;
    /**
     * Path of the last rotated full-size copy written under Image/crop by saveCroppedImage.
     */
    public String cropPath;
    /**
     * Preview action found in onCreateOptionsMenu. It stays null until the menu is built, so every
     * place that sets or clears the client checks it before changing its visibility.
     */
    public MenuItem previewMenuItem;
    /**
     * Source of the next image to copy: a FileProvider or file URI made by launchCamera, or the
     * content URI returned by the gallery picker.
     */
    public Uri photoUri;
    public InvoiceRecord invoiceHistory;
    /**
     * Full paths of the attached photos in display order; feeds photoAdapter, the attachment names
     * stored with the document, and the uploads after saving.
     */
    public ArrayList<String> photoPaths;
    /**
     * Two-thread pool used for database loading and for post-save synchronisation; onDestroy shuts
     * it down.
     */
    public ExecutorService executor;
    public SharedPreferences preferences2;
    public ArrayList<String> attachmentNames;
    /**
     * Number shown after the prefix in the title. For a new document loadInvoiceNumber derives it
     * from the numbering settings; the date setup screen (result 808) may replace it.
     */
    public int invoiceNumber;
    /**
     * Read from notifi_history when editing; when non-empty it is copied to data attribute 1 of
     * the document's cloud record.
     */
    public String notificationHistory;
    /**
     * Company the document belongs to: the current company for a new document, the stored
     * company_id when editing.
     */
    public String companyId;
    /**
     * Numbering sequence id saved with the document; loadInvoiceNumber counts documents carrying
     * it to pick the next number.
     */
    public String numberId;
    public String currencyCode;
    /**
     * Issue date in millis; new documents start at local midnight today.
     */
    public long issueDate;
    /**
     * Due time in millis. Only invoices store it, and updateDueText does nothing when it is not
     * positive.
     */
    public long dueDate;
    public String clientId;
    public String clientName;
    public String clientAvatar;
    public Bitmap avatarBitmap;
    /**
     * Lines of the document, one Bundle each keyed by data_id. total_amount is the line amount
     * after its own discount or markup, tax_rate its rate, and the isChange and isNew flags decide
     * whether saveInvoice writes the line and whether it inserts or updates it.
     */
    public ArrayList<Bundle> items;
    /**
     * Lines removed during this session. saveInvoice marks them deleted locally (type 2 lines are
     * detached instead) and its background task deletes them from the cloud.
     */
    public ArrayList<Bundle> deletedItems;
    /**
     * One map per distinct positive tax rate with keys rate, summary (sum of line totals at that
     * rate) and, once recalculateTotals has run, tax_amount. taxRates holds the same rates and is
     * used for the contains checks while building it.
     */
    public ArrayList<Map<String, Double>> taxSummaries;
    /**
     * App storage root; photos live under Image/photos (camera originals) and Image/crop (rotated
     * copies, thumbnails and client avatars).
     */
    public String storageDir;
    public ArrayList<Double> taxRates;
    public RelativeLayout titleLayout;
    public TextView titleView;
    public TextView dueDateView;
    public CircleImageView avatarView;
    public TextView discountView;
    public TextView discountTitleView;
    /**
     * Set to 1 after a camera result and 2 after a gallery pick; when it is 1, saveCroppedImage
     * deletes the camera original after copying it.
     */
    public int photoSource = -1;
    /**
     * 0 for an invoice and 1 for an estimate, as the title strings chosen from it show. Estimates
     * hide the paid block and payment row and do not store a due date.
     */
    public int documentType = 0;
    /**
     * When the launch intent carries first_set, saving restarts MainActivityTab in a cleared task;
     * first_set_in instead returns RESULT_OK to the caller.
     */
    public Boolean firstSet = Boolean.FALSE;
    public Boolean firstSetIn = Boolean.FALSE;
    /**
     * Prefix placed between "#" and the number in the title; loadInvoiceNumber sets it from the
     * invoice or estimate numbering settings.
     */
    public String numberPrefix = "";
    public double subtotal = 0.0;
    public double total = 0.0;
    public double paidAmount = 0.0;
    public double balanceDue = 0.0;
    /**
     * Sent flag kept from the loaded row so that an update does not reset it; new documents are
     * saved with 0.
     */
    public int hasSent = 0;
    /**
     * Estimate state kept from the loaded row on update; new estimates are saved with state 0.
     */
    public int estimateState = 0;
    /**
     * 1 when line prices already include tax. recalculateTotals then backs the tax out of each
     * line and leaves it out of the total, instead of adding it.
     */
    public int taxInclusive = 0;
    /**
     * 0 subtracts the document adjustment as a discount; any other value adds it as a markup.
     */
    public int discountStyle = 0;
    /**
     * 0 means discountValue is a percent of the subtotal; any other value means a fixed amount.
     * The default is 1, a fixed amount.
     */
    public int discountCurrency = 1;
    public String invoiceId = null;
    public String estimateId = null;
    /**
     * From the discount settings: -1 when discounts are switched off, otherwise the settings'
     * applyStyle. Values -1 and 0 hide the document discount row, while 0 and 2 send discountInfo
     * to the add-item screen.
     */
    public int allowDiscount = 2;
    /**
     * 1 when the tax settings apply (the default), 0 otherwise; only at 1 is taxInfo passed to the
     * add-item screen.
     */
    public int allowTax = 1;
    /**
     * Sum of the per-line tax computed by recalculateTotals, rounded to 2 places; the tax view is
     * blanked when it is not positive.
     */
    public double taxAmount = 0.0;
    /**
     * JSON settings strings read from the settings row; SyncHelper parses them. companyInfo,
     * customLabels, designInfo and paymentInfo are stored with a new document as its snapshot.
     */
    public String numberInfo = null;
    public String discountInfo = null;
    public String taxInfo = null;
    public String companyInfo = null;
    public String customLabels = null;
    public String designInfo = null;
    public String paymentInfo = null;
    /**
     * Payment term in days from the billing settings; a new invoice's due date is today plus this
     * many days. Defaults to 7 when no billing settings exist.
     */
    public int termDays = 7;
    /**
     * True once a data_id was passed at launch; saveInvoice sets it again from whether invoiceId
     * was empty before saving.
     */
    public boolean isEdit = false;
    /**
     * Set when the launch intent has issueInvoice; onCreate then feeds the launch intent through
     * addItemFromResult as if a line had been returned.
     */
    public boolean issueInvoice = false;
    /**
     * Reminder time read when editing. An update keeps it, the cloud record gets it as data
     * attribute 0 when positive, and saving reports a due-date change only while it lies in the
     * future.
     */
    public long remindDate = 0L;
    /**
     * Set when the date setup screen returns for an invoice; the normal save result then includes
     * the new due date if a reminder is still ahead.
     */
    public boolean dueDateChanged = false;
    /**
     * Main-thread handler that repaints the screen after a background loader has filled the
     * fields. The loaders post an empty message 0 and the message content is not read.
     */
    public Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The note is only written when the loader found one, so a note already typed or taken
            // from the design settings is not blanked.
            if (!TextUtils.isEmpty(description)) {
                noteEditText.setText(description);
            }
            if (!TextUtils.isEmpty(clientName)) {
                clientNameView.setText(clientName);
                clientNameView.setTextColor(getResources().getColor(R.color.text_color));
                clientDeleteIcon.setVisibility(View.VISIBLE);
            }
            if (avatarBitmap != null) {
                avatarView.setImageBitmap(avatarBitmap);
            }
            // Amounts are rebuilt only when lines exist; with no lines the totals views keep their
            // previous state.
            if (items.size() > 0) {
                itemAdapter.setItems(items, taxInclusive);
                itemAdapter.notifyDataSetChanged();
                // Only invoices take payments, so an estimate keeps the payment row hidden.
                if (documentType == 0) {
                    addPaymentLayout.setVisibility(View.VISIBLE);
                } else {
                    addPaymentLayout.setVisibility(View.GONE);
                }
                amountDataLayout.setVisibility(View.VISIBLE);
                // Subtotal and the per-rate maps are rebuilt from scratch because the loaders only
                // fill items; starting from old values would count lines twice and
                // recalculateTotals would add to stale tax_amount entries.
                subtotal = 0;
                taxRates.clear();
                taxSummaries.clear();
                double taxRate;
                double intemSubTotalAmount;
                for (Bundle bundle : items) {
                    taxRate = bundle.getDouble("tax_rate");
                    intemSubTotalAmount = bundle.getDouble("total_amount");
                    subtotal += intemSubTotalAmount;
                    if (taxRate > 0) {
                        if (!taxRates.contains(taxRate)) {
                            taxRates.add(taxRate);
                            Map<String, Double> tax = new HashMap<>();
                            tax.put("rate", taxRate);
                            tax.put("summary", intemSubTotalAmount);
                            taxSummaries.add(tax);
                        } else {
                            // A rate already present is merged by adding this line's total to the
                            // map whose rate matches exactly.
                            for (Map<String, Double> tax : taxSummaries) {
                                double taxRateTemp = tax.get("rate");
                                if (taxRateTemp == taxRate) {
                                    double origSummary = tax.get("summary");
                                    double summary = origSummary + intemSubTotalAmount;
                                    tax.put("summary", summary);
                                }
                            }
                        }
                    }
                }
                // The double sum is rounded half-up to 2 places through its decimal text, so small
                // binary errors such as 0.1 + 0.2 become 0.30 before display.
                BigDecimal bigSubtotal = new BigDecimal(AppUtils.appendDouble(new StringBuilder(), subtotal, ""))
                        .setScale(2, BigDecimal.ROUND_HALF_UP);
                subtotal = bigSubtotal.doubleValue();
                // Must run after taxSummaries is rebuilt, because recalculateTotals adds each
                // line's tax into the tax_amount of the map with the same rate.
                recalculateTotals();
                AppUtils.appendFormattedDoubleToView(subtotal, new StringBuilder().append(currencyCode), subtotalView);
                // The tax caption says whether tax is included in or excluded from the prices,
                // following taxInclusive.
                if (taxInclusive == 1) {
                    TextHelper.setTextFromResource(AddInvoiceActivityTab.this,
                            R.string.vat_incl, vatTitleView);
                } else {
                    TextHelper.setTextFromResource(AddInvoiceActivityTab.this,
                            R.string.vat_excl, vatTitleView);
                }
                if (taxAmount > 0) {
                    AppUtils.appendFormattedDoubleToView(taxAmount, new StringBuilder().append(currencyCode), vatView);
                } else {
                    vatView.setText("");
                }
                // The tax adapter formats each per-rate row with the same currency symbol as the
                // totals.
                taxAdapter.currencyCode = currencyCode;
                taxAdapter.setItems(taxSummaries);
                taxAdapter.notifyDataSetChanged();
                AppUtils.appendFormattedDoubleToView(total, new StringBuilder().append(currencyCode), totalView);
                // Balance is the total less the paid amount the loader read with getPaidAmount,
                // rounded to cents like the subtotal. Example: total 189.00 with 50 paid gives
                // 139.00.
                balanceDue = total - paidAmount;
                BigDecimal bigBalanceDue = new BigDecimal(AppUtils.appendDouble(new StringBuilder(), balanceDue, ""))
                        .setScale(2, BigDecimal.ROUND_HALF_UP);
                balanceDue = bigBalanceDue.doubleValue();
                AppUtils.appendFormattedDoubleToView(balanceDue, new StringBuilder().append(currencyCode), balanceDueView);
                AppUtils.appendFormattedDoubleToView(paidAmount, new StringBuilder().append(currencyCode), paidAmountView);
                // A settled or overpaid document relabels the payment button so it opens the
                // payment history instead.
                if (balanceDue <= 0) {
                    TextHelper.setTextFromResource(AddInvoiceActivityTab.this,
                            R.string.payment_history, addPaymentButton);
                } else {
                    TextHelper.setTextFromResource(AddInvoiceActivityTab.this,
                            R.string.add_payment, addPaymentButton);
                }
            }
            // The document discount row is shown only when discounts are allowed, titled discount
            // or markup by discountStyle.
            if (allowDiscount == -1 || allowDiscount == 0) {
                subDiscountLayout.setVisibility(View.GONE);
            } else {
                subDiscountLayout.setVisibility(View.VISIBLE);
                if (discountStyle == 0) {
                    TextHelper.setTextFromResource(AddInvoiceActivityTab.this,
                            R.string.sub_discount, discountTitleView);
                } else {
                    TextHelper.setTextFromResource(AddInvoiceActivityTab.this,
                            R.string.sub_markup, discountTitleView);
                }
                // A percent shows as the raw value followed by "%", a fixed amount as money with
                // the currency symbol.
                if (discountCurrency == 0) {
                    discountView.setText(discountValue + "%");
                } else {
                    app.outline.TextAndExportUtils.setMoneyText(new StringBuilder().append(currencyCode), discountValue,
                            discountView);
                }
            }
            // Invoices show the relative due text; estimates have no due date and show only the
            // issue date.
            if (documentType == 0) {
                if (!TextUtils.isEmpty(numberPrefix)) {
                    app.outline.TextAndExportUtils.setIntText(new StringBuilder()
                            .append(getResources().getString(R.string.invoice)).append(" #").append(numberPrefix),
                            invoiceNumber, titleView);
                } else {
                    app.outline.TextAndExportUtils.setIntText(new StringBuilder()
                            .append(getResources().getString(R.string.invoice)).append(" #"),
                            invoiceNumber, titleView);
                }
                updateDueText(issueDate, dueDate);
            } else {
                if (!TextUtils.isEmpty(numberPrefix)) {
                    app.outline.TextAndExportUtils.setIntText(new StringBuilder()
                            .append(getResources().getString(R.string.estimate)).append(" #").append(numberPrefix),
                            invoiceNumber, titleView);
                } else {
                    app.outline.TextAndExportUtils.setIntText(new StringBuilder()
                            .append(getResources().getString(R.string.estimate)).append(" #"),
                            invoiceNumber, titleView);
                }
                dueDateView.setText(app.util.AppUtils.formatMediumDateAlt(issueDate));
            }
            // Photos are always re-bound, since the edit loader rebuilds photoPaths from the
            // stored attachment names.
            photoAdapter.setImagePaths(photoPaths);
            photoAdapter.notifyDataSetChanged();
        }
    };

    static {
        DEFAULT_CODE = 0;
    }

    /**
     * Copies the image at photoUri into Image/crop under a fresh UUID name, rotated upright, plus
     * a small thumbnail with an _s suffix. On success the path joins photoPaths and the UUID joins
     * attachments, and a camera original is deleted when photoSource is 1. Needs photoUri set, and
     * photoPath set for camera shots or null for gallery picks.
     */
    public final void saveCroppedImage() {
        File cropFolder = new File(app.outline.TextAndExportUtils.appendBoth(new StringBuilder(), storageDir, "/Image/crop"));
        if (!cropFolder.exists()) {
            cropFolder.mkdirs();
        }
        // The same UUID names both files and becomes the attachment name, so the thumbnail is
        // found later by adding _s to the file stem, as the upload loop in saveInvoice does.
        String uuid = UUID.randomUUID().toString();
        File cropFile = new File(cropFolder, CommonUtils.concat(uuid, ".jpg"));
        File thumFile = new File(cropFolder, CommonUtils.concat(uuid, "_s.jpg"));
        cropPath = cropFile.getPath();
        // rotation taken from the camera file's EXIF data, or from the gallery entry
        int orientation = 0;
        // A camera shot has a real file path whose EXIF data can be read; a gallery pick only has
        // a content URI, so the MediaStore orientation column is queried instead.
        if (!TextUtils.isEmpty(photoPath)) {
            try {
                ExifInterface exifInterface = new ExifInterface(photoPath);
                int orientationExif = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL);
                // Only the three plain rotations are mapped to degrees; any other EXIF value
                // leaves the angle at 0.
                switch (orientationExif) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        orientation = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        orientation = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        orientation = 270;
                        break;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            Cursor cursor = getContentResolver().query(photoUri, null, null, null, null);
            if (cursor != null) {
                cursor.moveToFirst();
                int orientationCol = cursor.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION);
                // getColumnIndex gives -1 when the provider lacks the orientation column, in which
                // case the angle stays 0.
                if (orientationCol >= 0)
                    orientation = cursor.getInt(orientationCol);
                cursor.close();
            }
        }
        FileOutputStream fos = null;
        FileOutputStream thumFos = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // inSampleSize 2 decodes at half width and half height, a quarter of the pixels, which
            // keeps large photos from using too much memory.
            options.inSampleSize = 2;
            InputStream photoStream = getContentResolver().openInputStream(photoUri);
            Bitmap decoded = BitmapFactory.decodeStream(photoStream, null, options);
            photoStream.close();
            // An image that cannot be decoded returns here, before photoPaths or attachments are
            // changed.
            if (decoded == null) return;
            Matrix matrix = new Matrix();
            matrix.setRotate(orientation);
            // The matrix rotates by the angle found above, producing an upright bitmap; an angle
            // of 0 gives no rotation.
            Bitmap bitmap = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), matrix, false);
            fos = new FileOutputStream(cropFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();

            // thumbnail
            int thumHeight = app.util.AppUtils.dpToPx(this, 48.0F);
            // The thumbnail box is square, 48dp on each side converted to pixels for this screen.
            int thumWidth = thumHeight;
            Matrix matrix2 = new Matrix();
            float thumScaleWidth = (float) thumWidth / bitmap.getWidth();
            float thumScaleHeight = (float) thumHeight / bitmap.getHeight();
            // Using the smaller scale fits the whole image inside the box while keeping its aspect
            // ratio. Example: a 1000x500 bitmap with a 144px box gives scales 0.144 and 0.288, so
            // 0.144 is used and the thumbnail is 144x72.
            float scale = Math.min(thumScaleHeight, thumScaleWidth);
            matrix2.setScale(scale, scale);
            Bitmap thumBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix2, false);
            thumFos = new FileOutputStream(thumFile);
            thumBitmap.compress(Bitmap.CompressFormat.JPEG, 100, thumFos);
            thumFos.flush();
            thumFos.close();
            // photoPaths and attachments change only after both files are written, so an exception
            // earlier leaves them as they were.
            photoPaths.add(cropPath);
            photoAdapter.setImagePaths(photoPaths);
            photoAdapter.notifyDataSetChanged();
            // Names are joined with newlines, the same format the edit loader splits and
            // saveInvoice rebuilds.
            if (TextUtils.isEmpty(attachments)) {
                attachments = uuid;
            } else {
                attachments = attachments + "\n" + uuid;
            }
            // Only camera originals are deleted; an image picked from the gallery stays where it
            // is.
            if (photoSource == 1 && photoPath != null) {
                File delFile = new File(photoPath);
                if (delFile.exists()) {
                    delFile.delete();
                }
            }
            // Clearing photoPath makes the next gallery pick read its orientation from MediaStore
            // rather than from the old camera file.
            photoPath = null;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            // When a write fails, whichever stream was opened is closed here.
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
            if (thumFos != null) {
                try {
                    thumFos.close();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    /**
     * Merges a line returned by the item screens, the Bundle under the data extra, into items. It
     * adopts the line's client when the document has none, rebuilds the per-rate maps,
     * recalculates totals and repaints the amount views. A line whose data_id matches an existing
     * one replaces it; otherwise it is appended. A null intent or a missing data bundle changes
     * nothing.
     */
    public final void addItemFromResult(Intent data) {
        if (data != null) {
            // Kept to detect whether the balance crosses zero, which changes the due text.
            double balanceOld = balanceDue;
            Bundle bundle = data.getBundleExtra("data");
            if (bundle == null) {
                return;
            }
            double taxRate = bundle.getDouble("tax_rate");
            int taxInclusiveIn = bundle.getInt("tax_inclusive");
            String clientIdReturn = bundle.getString("data_client_id");
            String itemIdReturn = bundle.getString("data_id");
            double totalAmountItem = bundle.getDouble("total_amount");
            // A returned line can bring a client only when the document has none yet; an existing
            // client is never replaced here.
            if (TextUtils.isEmpty(clientId) && !TextUtils.isEmpty(clientIdReturn)) {
                ClientInfo clientInfo = dataAccess.getClient(clientIdReturn);
                if (clientInfo != null) {
                    clientId = clientIdReturn;
                    clientName = clientInfo.name;
                    clientAvatar = clientInfo.photoId;
                    clientNameView.setText(clientName);
                    clientNameView.setTextColor(getResources().getColor(R.color.text_color));
                    if (previewMenuItem != null) {
                        previewMenuItem.setVisible(true);
                    }
                }
            }
            // For an edited line the Bundle with the same data_id is swapped in and the subtotal
            // moves by the difference. Example: subtotal 300 holding line X at 100, X returned at
            // 150, gives 300 - 100 + 150 = 350.
            if (bundle.getBoolean("isEdit", false) && items.size() > 0) {
                taxRates.clear();
                taxSummaries.clear();
                for (Bundle itemBundle : items) {
                    String itemId = itemBundle.getString("data_id");
                    double totalItem = itemBundle.getDouble("total_amount");
                    double taxRateReal = itemBundle.getDouble("tax_rate");
                    // The returned bundle must carry data_id, since equals is called on it.
                    if (itemIdReturn.equals(itemId)) {
                        // Replacing an element with set during the for-each keeps the list size,
                        // so the iteration continues normally.
                        items.set(items.indexOf(itemBundle), bundle);
                        subtotal = subtotal - totalItem + totalAmountItem;
                        totalItem = totalAmountItem;
                        taxRateReal = taxRate;
                    }
                    // The per-rate maps are rebuilt for all lines while looping, using the new
                    // rate and total for the replaced line.
                    if (taxRateReal > 0) {
                        if (!taxRates.contains(taxRateReal)) {
                            taxRates.add(taxRateReal);
                            Map<String, Double> tax = new HashMap<>();
                            tax.put("rate", taxRateReal);
                            tax.put("summary", totalItem);
                            taxSummaries.add(tax);
                        } else {
                            for (Map<String, Double> tax : taxSummaries) {
                                double taxRateTemp = tax.get("rate");
                                if (taxRateTemp == taxRateReal) {
                                    double origSummary = tax.get("summary");
                                    double summary = origSummary + totalItem;
                                    tax.put("summary", summary);
                                }
                            }
                        }
                    }
                }
            } else {
                // Appended before the loop so the loop sees it; when the loop reaches it the ids
                // match and the subtotal change is zero, because old and new totals come from the
                // same Bundle.
                items.add(bundle);
                subtotal += totalAmountItem;
                taxRates.clear();
                taxSummaries.clear();
                for (Bundle itemBundle : items) {
                    String itemId = itemBundle.getString("data_id");
                    double totalItem = itemBundle.getDouble("total_amount");
                    double taxRateReal = itemBundle.getDouble("tax_rate");
                    if (itemIdReturn.equals(itemId)) {
                        items.set(items.indexOf(itemBundle), bundle);
                        subtotal = subtotal - totalItem + totalAmountItem;
                        totalItem = totalAmountItem;
                        taxRateReal = taxRate;
                    }
                    if (taxRateReal > 0) {
                        if (!taxRates.contains(taxRateReal)) {
                            taxRates.add(taxRateReal);
                            Map<String, Double> tax = new HashMap<>();
                            tax.put("rate", taxRateReal);
                            tax.put("summary", totalItem);
                            taxSummaries.add(tax);
                        } else {
                            for (Map<String, Double> tax : taxSummaries) {
                                double taxRateTemp = tax.get("rate");
                                if (taxRateTemp == taxRateReal) {
                                    double origSummary = tax.get("summary");
                                    double summary = origSummary + totalItem;
                                    tax.put("summary", summary);
                                }
                            }
                        }
                    }
                }
            }
            // The document takes the tax-inclusive flag of the returned line before totals are
            // recalculated.
            taxInclusive = taxInclusiveIn;
            recalculateTotals();
            // Rounding happens after recalculateTotals, so a fixed discount's percentage share is
            // derived from the unrounded subtotal.
            BigDecimal bigSubTotal2 = new BigDecimal(AppUtils.appendDouble(new StringBuilder(), subtotal, ""))
                    .setScale(2, BigDecimal.ROUND_HALF_UP);
            subtotal = bigSubTotal2.doubleValue();
            // The scale-2 BigDecimal prints with two decimals, so 350 shows as 350.00.
            String subTotal = bigSubTotal2.toEngineeringString();
            itemAdapter.setItems(items, taxInclusive);
            itemAdapter.notifyDataSetChanged();
            // Only invoices show the payment row; for estimates it is left as it was.
            if (documentType == 0) {
                addPaymentLayout.setVisibility(View.VISIBLE);
            }
            amountDataLayout.setVisibility(View.VISIBLE);
            CommonUtils.appendAndSetText(new StringBuilder(), currencyCode, subTotal, subtotalView);
            if (taxInclusive == 1) {
                TextHelper.setTextFromResource(AddInvoiceActivityTab.this,
                        R.string.vat_incl, vatTitleView);
            } else {
                TextHelper.setTextFromResource(AddInvoiceActivityTab.this,
                        R.string.vat_excl, vatTitleView);
            }
            if (taxAmount > 0) {
                AppUtils.appendFormattedDoubleToView(taxAmount, new StringBuilder().append(currencyCode), vatView);
            } else {
                vatView.setText("");
            }
            taxAdapter.currencyCode = currencyCode;
            taxAdapter.setItems(taxSummaries);
            taxAdapter.notifyDataSetChanged();
            // The total, balance and tax views all come from the values recalculateTotals just
            // set.
            AppUtils.appendFormattedDoubleToView(total, new StringBuilder().append(currencyCode), totalView);
            balanceDue = total - paidAmount;
            BigDecimal bigBalanceDue = new BigDecimal(AppUtils.appendDouble(new StringBuilder(), balanceDue, ""))
                    .setScale(2, BigDecimal.ROUND_HALF_UP);
            balanceDue = bigBalanceDue.doubleValue();
            String balanceString = bigBalanceDue.toEngineeringString();
            CommonUtils.appendAndSetText(new StringBuilder(), currencyCode, balanceString, balanceDueView);
            // The due text depends on the balance, since an edited document with nothing left to
            // pay shows only the date, so it is refreshed only when the balance crosses zero in
            // either direction.
            if ((balanceOld <= 0 && balanceDue > 0) || (balanceOld > 0 && balanceDue <= 0)) {
                updateDueText(issueDate, dueDate);
            }
        }
    }

    /**
     * Reads the user's settings row for numbering, discount and tax JSON and, when isEdit is
     * false, the company, labels, design and payment JSON; then picks the number and prefix. For a
     * new document the number is the sequence start plus the count of documents already using that
     * sequence id, or of all invoices or estimates when no id is set. When editing only the prefix
     * is refreshed. Example: invoiceBegin 1000 and 12 counted invoices give 1012.
     */
    public final void loadInvoiceNumber(boolean isEdit) {
        Cursor cursor = dataAccess.getSettingsCursor(MyApplication.userId);
        if (cursor.getCount() > 0) {
            numberInfo = app.outline.StringAndPrefsUtils.firstRowString(cursor, "data_number_info");
            discountInfo = cursor.getString(cursor.getColumnIndex("data_discount_info"));
            taxInfo = cursor.getString(cursor.getColumnIndex("data_tax_info"));
            if (!isEdit) {
                companyInfo = cursor.getString(cursor.getColumnIndex("data_company_info"));
                customLabels = cursor.getString(cursor.getColumnIndex("data_custom_labels"));
                designInfo = cursor.getString(cursor.getColumnIndex("data_design_info"));
                paymentInfo = cursor.getString(cursor.getColumnIndex("data_payment_info"));
            }
        }
        // The cursor is closed even when it has no rows; the JSON fields then keep their previous
        // values.
        cursor.close();
        // Company data comes from the company record for companyId, replacing any value read from
        // the settings row above.
        companyInfo = dataAccess.getCompanyData(MyApplication.userId, companyId);
        NumberingInfo info = SyncHelper.numberSettingsFromJson(numberInfo);
        if (info != null) {
            int initNum = info.invoiceBegin;
            int initEstimateNum = info.estimateBegin;
            String prefixNumber = info.invoicePrefix;
            String prefixEstimate = info.estimatePrefix;
            String specId = info.invoiceNumberId;
            String specEstimateId = info.estimateNumberId;
            // Counts are taken for both kinds so either branch below can use its own; an empty
            // sequence id counts by document type instead.
            int myId = TextUtils.isEmpty(specId) ? dataAccess.countDocuments(MyApplication.userId, 0) : dataAccess.countByNumberId(specId);
            int myEstimateId = TextUtils.isEmpty(specEstimateId) ? dataAccess.countDocuments(MyApplication.userId, 1)
                    : dataAccess.countByNumberId(specEstimateId);
            // Invoices and estimates keep separate starting numbers, prefixes and sequence ids.
            if (documentType == 0) {
                if (!isEdit) {
                    invoiceNumber = initNum + myId;
                    numberId = specId;
                }
                numberPrefix = prefixNumber;
            } else {
                if (!isEdit) {
                    invoiceNumber = initEstimateNum + myEstimateId;
                    numberId = specEstimateId;
                }
                numberPrefix = prefixEstimate;
            }
        } else if (!isEdit) {
            invoiceNumber = dataAccess.countDocuments(MyApplication.userId, documentType) + 1;
        }
    }

    /**
     * Derives discountAmount, taxAmount and total from subtotal, the document discount fields and
     * each line's total_amount and tax_rate. The document adjustment becomes a signed percentage
     * applied to every line, tax is computed on each adjusted line and added into its rate's map.
     * Callers must set subtotal and rebuild taxSummaries or zero its tax_amount values first,
     * because amounts are added to whatever is there. It neither rounds subtotal nor touches
     * views.
     */
    public final void recalculateTotals() {
        BigDecimal bigDiscountConstantValue;
        double discountValueTemp;
        if (discountStyle == 0) {
            // discount
            if (discountCurrency == 0) {
                // Percent discount: -subtotal × value / 100 at 5 places, then 2. Example: subtotal
                // 200 at 10% gives -20.00, and the per-line percentage is -10.
                bigDiscountConstantValue = CommonUtils.divideWithScale(100,
                        new BigDecimal(AppUtils.appendDouble(new StringBuilder(), -subtotal, ""))
                        .multiply(new BigDecimal(AppUtils.appendDouble(new StringBuilder(), discountValue, ""))),
                        5, BigDecimal.ROUND_HALF_UP).setScale(2, BigDecimal.ROUND_HALF_UP);
                discountValueTemp = -discountValue;
            } else {
                // Fixed discount: the amount itself, negated. Its per-line share is its percentage
                // of the subtotal, so 30 off 200 gives -15 percent; a subtotal of zero or less
                // gives 0 so no division by zero happens.
                bigDiscountConstantValue = new BigDecimal(AppUtils.appendDouble(new StringBuilder(), -discountValue, ""));
                if (subtotal > 0) {
                    discountValueTemp = -discountValue * 100 / subtotal;
                } else {
                    discountValueTemp = 0;
                }
            }
        } else {
            // markup
            if (discountCurrency == 0) {
                // Percent markup: subtotal × value / 100 rounded to cents, so 200 at 10% gives
                // +20.00 and a per-line percentage of +10.
                bigDiscountConstantValue = CommonUtils.divideWithScale(100,
                        new BigDecimal(AppUtils.appendDouble(new StringBuilder(), subtotal, ""))
                        .multiply(new BigDecimal(AppUtils.appendDouble(new StringBuilder(), discountValue, ""))),
                        5, BigDecimal.ROUND_HALF_UP).setScale(2, BigDecimal.ROUND_HALF_UP);
                discountValueTemp = discountValue;
            } else {
                // Fixed markup: the amount as given, with its per-line share as a percentage of a
                // positive subtotal, so 30 on 200 gives +15 percent.
                bigDiscountConstantValue = new BigDecimal(AppUtils.appendDouble(new StringBuilder(), discountValue, ""));
                if (subtotal > 0) {
                    discountValueTemp = discountValue * 100 / subtotal;
                } else {
                    discountValueTemp = 0;
                }
            }
        }
        // Rounded copy kept for the preview; the unrounded BigDecimal still feeds the total below.
        discountAmount = bigDiscountConstantValue.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();

        // Total before tax: subtotal plus the signed adjustment, so 200 with a 10% discount gives
        // 180.
        BigDecimal bigTotal = new BigDecimal(AppUtils.appendDouble(new StringBuilder(), subtotal, ""))
                .add(bigDiscountConstantValue);
        // Reset before summing so repeated calls do not accumulate the field, unlike the per-rate
        // tax_amount values.
        taxAmount = 0;
        // the document discount is spread over the items as a percentage before tax is computed
        for (Bundle itemBundle : items) {
            double totalItem = itemBundle.getDouble("total_amount");
            double itemTaxRate = itemBundle.getDouble("tax_rate");
            // This line's share of the document adjustment: total × signed percent / 100, rounded
            // to cents. Example: a 200 line at -10% gives -20.00.
            BigDecimal bigTaxAmountItem = CommonUtils.divideWithScale(100,
                    new BigDecimal(AppUtils.concatDouble(totalItem, ""))
                    .multiply(new BigDecimal(AppUtils.concatDouble(discountValueTemp, ""))),
                    5, BigDecimal.ROUND_HALF_UP).setScale(2, BigDecimal.ROUND_HALF_UP);
            BigDecimal bigTaxAmountItem_TAX;
            // Inclusive prices already hold the tax, so the net amount is the adjusted line × 100
            // / (100 + rate). Example: 180 at 5% gives 171.42857 at scale 5.
            if (taxInclusive == 1) {
                bigTaxAmountItem_TAX = AppUtils.multiplyByInt(100,
                        new BigDecimal(AppUtils.concatDouble(totalItem, "")).add(bigTaxAmountItem))
                        .divide(new BigDecimal(100.0 + itemTaxRate), 5, BigDecimal.ROUND_HALF_UP);
            } else {
                // Exclusive prices: the adjusted line is itself the taxable net, so 200 - 20 gives
                // 180.
                bigTaxAmountItem_TAX = new BigDecimal(AppUtils.concatDouble(totalItem, "")).add(bigTaxAmountItem);
            }
            // Tax is rate × net / 100 to 2 places: 5% of 180 is 9.00 in the exclusive case, and 5%
            // of 171.42857 is 8.57 in the inclusive case.
            double taxAA = CommonUtils.divideToDouble(100,
                    new BigDecimal(AppUtils.concatDouble(itemTaxRate, "")).multiply(bigTaxAmountItem_TAX), 2,
                    BigDecimal.ROUND_HALF_UP);
            // Zero-rate lines have no map and add 0 to taxAmount; positive-rate lines add their
            // tax into the map with exactly the same rate.
            for (Map<String, Double> taxTempSummary : taxSummaries) {
                double taxRateTemp = taxTempSummary.get("rate");
                if (taxRateTemp == itemTaxRate) {
                    double originTaxAmount = taxTempSummary.containsKey("tax_amount")
                            ? taxTempSummary.get("tax_amount") : 0;
                    taxTempSummary.put("tax_amount", originTaxAmount + taxAA);
                }
            }
            taxAmount += taxAA;
        }
        // The summed tax is rounded again, since adding many 2-place doubles can leave binary
        // remainders.
        taxAmount = new BigDecimal(AppUtils.appendDouble(new StringBuilder(), taxAmount, ""))
                .setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
        // Exclusive: total = subtotal + adjustment + tax, so 180 + 9.00 = 189.00. Inclusive: the
        // tax is already inside the prices, so the total stays 180.00.
        if (taxInclusive == 0) {
            total = AppUtils.addAndRound(bigTotal,
                    new BigDecimal(AppUtils.appendDouble(new StringBuilder(), taxAmount, "")), 2,
                    BigDecimal.ROUND_HALF_UP);
        } else {
            total = bigTotal.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
        }
    }

    /**
     * Recomputes subtotal and the per-rate maps from all current lines, runs recalculateTotals and
     * repaints subtotal, tax, per-rate rows, total and balance. It is used after the client is
     * cleared and that client's lines are removed in bulk. The paid amount view and the payment
     * button text are not touched.
     */
    public final void refreshTotals() {
        // Both totals start from zero and the maps are cleared, so the result depends only on the
        // lines now in items.
        subtotal = 0;
        total = 0;
        taxRates.clear();
        taxSummaries.clear();
        for (Bundle itemBundle : items) {
            double taxRateReal = itemBundle.getDouble("tax_rate");
            double totalItem = itemBundle.getDouble("total_amount");
            itemBundle.getString("item_id");
            subtotal += totalItem;
            if (taxRateReal > 0) {
                if (!taxRates.contains(taxRateReal)) {
                    taxRates.add(taxRateReal);
                    Map<String, Double> tax = new HashMap<>();
                    tax.put("rate", taxRateReal);
                    tax.put("summary", totalItem);
                    taxSummaries.add(tax);
                } else {
                    for (Map<String, Double> tax : taxSummaries) {
                        double taxRateTemp = tax.get("rate");
                        if (taxRateTemp == taxRateReal) {
                            double origSummary = tax.get("summary");
                            double summary = origSummary + totalItem;
                            tax.put("summary", summary);
                        }
                    }
                }
            }
        }
        recalculateTotals();
        amountDataLayout.setVisibility(View.VISIBLE);
        app.outline.TextAndExportUtils.setMoneyText(new StringBuilder().append(currencyCode), subtotal, subtotalView);
        if (taxInclusive == 1) {
            TextHelper.setTextFromResource(AddInvoiceActivityTab.this,
                    R.string.vat_incl, vatTitleView);
        } else {
            TextHelper.setTextFromResource(AddInvoiceActivityTab.this,
                    R.string.vat_excl, vatTitleView);
        }
        if (taxAmount > 0) {
            app.outline.TextAndExportUtils.setMoneyText(new StringBuilder().append(currencyCode), taxAmount, vatView);
        } else {
            vatView.setText("");
        }
        taxAdapter.currencyCode = currencyCode;
        taxAdapter.setItems(taxSummaries);
        taxAdapter.notifyDataSetChanged();
        app.outline.TextAndExportUtils.setMoneyText(new StringBuilder().append(currencyCode), total, totalView);
        balanceDue = total - paidAmount;
        balanceDue = new BigDecimal(AppUtils.appendDouble(new StringBuilder(), balanceDue, ""))
                .setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
        app.outline.TextAndExportUtils.setMoneyText(new StringBuilder().append(currencyCode), balanceDue, balanceDueView);
    }

    /**
     * Persists the document. Local writes happen on the caller's thread: removed lines, changed
     * lines, the document row, history records and pending payments all go through InvoiceDao.
     * Then one executor task recomputes totals of linked documents and pushes removed ids, lines,
     * the document, payments and history to the cloud and uploads the photos. A missing invoiceId
     * is generated here, so callers read invoiceId only after this returns.
     */
    public final void saveInvoice() {
        // Removed type 2 lines are detached from the document with a timestamp; all other removed
        // lines are marked deleted.
        for (Bundle itemBundle : deletedItems) {
            String itemId_delete = itemBundle.getString("data_id");
            int item_type = itemBundle.getInt("data_type");
            long currentTimeMillis = System.currentTimeMillis();
            if (item_type == 2) {
                dataAccess.detachFromInvoice(itemId_delete, currentTimeMillis);
                continue;
            }
            dataAccess.markItemDeleted(itemId_delete, currentTimeMillis);
        }
        final ArrayList<InvoiceRecord> invoiceRecords = new ArrayList<>();
        final ArrayList<String> linkIds = new ArrayList<>();
        long timeMillis = System.currentTimeMillis();
        // A document is new exactly when it has no id yet; the fresh UUID is used for its lines,
        // history and payments below.
        if (TextUtils.isEmpty(invoiceId)) {
            isEdit = false;
            invoiceId = UUID.randomUUID().toString();
        } else {
            isEdit = true;
        }
        final ArrayList<InvoiceTable> invoiceTables = new ArrayList<>();
        // Only lines flagged isChange are written; loaded lines that were never changed are
        // skipped.
        for (int index = 0; index < items.size(); index++) {
            Bundle itemBundle = items.get(index);
            if (itemBundle.containsKey("isChange") && itemBundle.getBoolean("isChange", false)) {
                itemBundle.getBoolean("isEdit", false);
                boolean isCreate = itemBundle.getBoolean("isNew", false);
                String itemId = itemBundle.getString("data_id");
                int item_type = itemBundle.getInt("data_type");
                long dataDate0 = itemBundle.getLong("data_date0");
                long dataDate1 = itemBundle.getLong("data_date1");
                String item_description = itemBundle.getString("data_description");
                int data_starred = itemBundle.getInt("data_starred");
                double itemCost = itemBundle.getDouble("item_cost");
                String item_code = itemBundle.getString("item_code");
                int item_discount_style = itemBundle.getInt("item_discount_style");
                int item_discount_currency_style = itemBundle.getInt("item_discount_currency_style");
                double item_discount_value = itemBundle.getDouble("item_discount_value");
                String item_name = itemBundle.getString("item_name");
                double item_unit_price = itemBundle.getDouble("item_unit_price");
                String item_unit_type = itemBundle.getString("item_unit_type");
                double item_quantity = itemBundle.getDouble("item_quantity");
                String tax_id = itemBundle.getString("tax_id");
                String tax_name = itemBundle.getString("tax_name");
                double tax_rate = itemBundle.getDouble("tax_rate");
                int tax_inclusive = itemBundle.getInt("tax_inclusive");
                // createAt falls back to data_createAt when the Bundle has no createAt key.
                long createAt = itemBundle.getLong("createAt", itemBundle.getLong("data_createAt"));
                double item_e_amount = itemBundle.getDouble("item_e_amount");
                String item_e_attachment = itemBundle.getString("item_e_attachment");
                int category_icon = itemBundle.getInt("category_icon");
                String category_id = itemBundle.getString("category_id");
                String category_name = itemBundle.getString("category_name");
                double e_tax = itemBundle.getDouble("e_tax");
                int item_time_isAllDay = itemBundle.getInt("item_time_isAllDay");
                String link_estimate = itemBundle.containsKey("link_estimate")
                        ? itemBundle.getString("link_estimate") : null;
                String data_father_id = itemBundle.containsKey("data_father_id")
                        ? itemBundle.getString("data_father_id") : null;
                String attribute0 = itemBundle.getString("data_attribute0");
                String attribute1 = itemBundle.getString("data_attribute1");
                String attribute2 = itemBundle.getString("data_attribute2");
                String attribute3 = itemBundle.getString("data_attribute3");

                InvoiceItem itemInfo = new InvoiceItem();
                itemInfo.id = itemId;
                itemInfo.type = item_type;
                itemInfo.editAt = timeMillis;
                itemInfo.description = item_description;
                itemInfo.unitPrice = item_unit_price;
                itemInfo.unitType = item_unit_type;
                itemInfo.quantity = item_quantity;
                itemInfo.discountStyle = item_discount_style;
                itemInfo.discountCurrencyStyle = item_discount_currency_style;
                itemInfo.discountValue = item_discount_value;
                itemInfo.taxId = tax_id;
                itemInfo.taxName = tax_name;
                itemInfo.taxInclusive = tax_inclusive;
                itemInfo.taxRate = tax_rate;
                itemInfo.date0 = dataDate0;
                itemInfo.date1 = dataDate1;
                itemInfo.starred = data_starred;
                itemInfo.clientId = clientId;
                itemInfo.attribute0 = attribute0;
                itemInfo.attribute1 = attribute1;
                itemInfo.attribute2 = attribute2;
                itemInfo.attribute3 = attribute3;
                itemInfo.attribute4 = companyId;
                itemInfo.expenseAmount = item_e_amount;
                itemInfo.attachment = item_e_attachment;

                // Parent links depend on the document type. On an invoice the line's fatherId is
                // the invoice, and types 0 and 1 keep their link_estimate only when no estimate is
                // being converted. On an estimate the line's linkEstimate is the estimate and
                // fatherId keeps any stored invoice link.
                switch (item_type) {
                    case 0:
                        if (documentType == 0) {
                            itemInfo.fatherId = invoiceId;
                            if (estimateId == null) {
                                itemInfo.linkEstimate = link_estimate;
                            }
                        } else if (documentType == 1) {
                            itemInfo.linkEstimate = invoiceId;
                            itemInfo.fatherId = data_father_id;
                        }
                        itemInfo.name = item_name;
                        itemInfo.cost = itemCost;
                        itemInfo.code = item_code;
                        break;
                    case 1:
                        if (documentType == 0) {
                            itemInfo.fatherId = invoiceId;
                            if (estimateId == null) {
                                itemInfo.linkEstimate = link_estimate;
                            }
                        } else if (documentType == 1) {
                            itemInfo.linkEstimate = invoiceId;
                            itemInfo.fatherId = data_father_id;
                        }
                        itemInfo.name = item_name;
                        itemInfo.categoryIcon = category_icon;
                        itemInfo.categoryId = category_id;
                        itemInfo.categoryName = category_name;
                        itemInfo.expenseTax = e_tax;
                        break;
                    // Type 2 lines also record the other linked document in linkIds, so the
                    // background task recomputes that document's totals.
                    case 2:
                        itemInfo.timeIsAllDay = item_time_isAllDay;
                        if (documentType == 0) {
                            itemInfo.fatherId = invoiceId;
                            itemInfo.linkEstimate = link_estimate;
                            if (link_estimate != null) {
                                linkIds.add(link_estimate);
                            }
                        } else if (documentType == 1) {
                            itemInfo.linkEstimate = invoiceId;
                            itemInfo.fatherId = data_father_id;
                            if (data_father_id != null) {
                                linkIds.add(data_father_id);
                            }
                        }
                        break;
                }

                // New lines get createAt values spaced one millisecond apart, ending just before
                // timeMillis, in list order so sorting by createAt keeps the on-screen order.
                // Example: 3 lines get timeMillis-3, -2 and -1.
                if (isCreate) {
                    itemInfo.createAt = timeMillis - (items.size() - index);
                    // Type 2 lines already exist in storage, so even a new one is updated rather
                    // than inserted.
                    if (item_type == 2) {
                        dataAccess.updateItem(itemInfo);
                    } else if (item_type == 0) {
                        // A type 0 line that arrived without an id (no_father) is stored twice:
                        // once attached to this document and queued for sync, and once as a free
                        // copy with a new id and no parent or estimate link. The free copy is not
                        // queued here.
                        if (itemBundle.containsKey("no_father") && itemBundle.getBoolean("no_father")) {
                            dataAccess.insertItem(itemInfo, MyApplication.userId, 0);
                            String syncJson = SyncHelper.itemToJson(itemInfo);
                            InvoiceTable table = new InvoiceTable();
                            table.setDataID(itemInfo.id);
                            table.setUserID(MyApplication.userId);
                            table.setSyncAt(app.util.AppUtils.formatIsoDateGmt(timeMillis));
                            table.setDataType("2");
                            table.setContentInfo(syncJson);
                            invoiceTables.add(table);

                            itemInfo.id = UUID.randomUUID().toString();
                            itemInfo.fatherId = null;
                            itemInfo.linkEstimate = null;
                            dataAccess.insertItem(itemInfo, MyApplication.userId, 0);
                        } else {
                            dataAccess.insertItem(itemInfo, MyApplication.userId, 0);
                        }
                    } else {
                        dataAccess.insertItem(itemInfo, MyApplication.userId, 0);
                    }
                } else {
                    // Existing lines keep their stored creation time on update.
                    itemInfo.createAt = createAt;
                    dataAccess.updateItem(itemInfo);
                }
                // Every written line is queued as a cloud record of data type 2; its syncAt is
                // replaced by network time in the background task.
                String syncJson = SyncHelper.itemToJson(itemInfo);
                InvoiceTable table = new InvoiceTable();
                table.setDataID(itemInfo.id);
                table.setUserID(MyApplication.userId);
                table.setSyncAt(app.util.AppUtils.formatIsoDateGmt(timeMillis));
                table.setDataType("2");
                table.setContentInfo(syncJson);
                invoiceTables.add(table);
            }
        }

        // Attachment names are the file stems of photoPaths joined with newlines, so
        // "/x/Image/crop/ab12.jpg" contributes "ab12".
        String photoName = null;
        // An empty note is stored as null rather than an empty string.
        String note = !TextUtils.isEmpty(noteEditText.getText()) ? noteEditText.getText().toString() : null;
        for (String path : photoPaths) {
            File file = new File(path);
            String fileName = file.getName();
            String name = fileName.substring(0, fileName.lastIndexOf("."));
            if (TextUtils.isEmpty(photoName)) {
                photoName = name;
                continue;
            }
            photoName = TextHelper.concatThree(photoName, "\n", name);
        }
        final InvoiceInfo invoiceInfo = new InvoiceInfo();
        invoiceInfo.type = documentType;
        invoiceInfo.balanceAmount = balanceDue;
        invoiceInfo.clientId = clientId;
        invoiceInfo.date0 = issueDate;
        // Only invoices carry a due date; estimates leave date1 unset.
        if (documentType == 0) {
            invoiceInfo.date1 = dueDate;
        }
        invoiceInfo.number = invoiceNumber;
        invoiceInfo.numberId = numberId;
        invoiceInfo.description = note;
        invoiceInfo.editAt = timeMillis;
        invoiceInfo.attachments = photoName;
        invoiceInfo.taxInclusive = taxInclusive;
        invoiceInfo.discountCurrencyStyle = discountCurrency;
        invoiceInfo.discountStyle = discountStyle;
        invoiceInfo.discountValue = discountValue;
        invoiceInfo.totalAmount = total;
        invoiceInfo.id = invoiceId;
        invoiceInfo.allowTax = allowTax;
        invoiceInfo.allowDiscount = allowDiscount;
        invoiceInfo.companyId = companyId;
        // A new document takes a snapshot of company, labels, design and payment settings; editing
        // keeps the snapshot loaded with the document.
        if (!isEdit) {
            try {
                // When the design asks for a signature the sign date is stamped, and the logo id
                // is copied from the company JSON. On a JSON error the exception is printed and
                // designInfo stays as it was, since it is assigned only at the end.
                if (!TextUtils.isEmpty(designInfo)) {
                    JSONObject jsonObject = new JSONObject(designInfo);
                    if (jsonObject.optBoolean("add_sign")) {
                        jsonObject.put("sign_date", app.util.AppUtils.formatIsoDateGmt(timeMillis));
                    }
                    jsonObject.put("logo_id", new JSONObject(companyInfo).optString("logo_id"));
                    designInfo = jsonObject.toString();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            invoiceInfo.companyInfo = companyInfo;
            invoiceInfo.customLabels = customLabels;
            invoiceInfo.designInfo = designInfo;
            invoiceInfo.paymentInfo = paymentInfo;
            invoiceInfo.allowDiscount = allowDiscount;
            invoiceInfo.allowTax = allowTax;
            invoiceInfo.hasSent = 0;
            invoiceInfo.createAt = timeMillis;
            // New estimates start at state 0; an invoice created from an estimate records that
            // estimate's id.
            if (documentType == 1) {
                invoiceInfo.estimateState = 0;
            } else if (!TextUtils.isEmpty(estimateId)) {
                invoiceInfo.linkEstimate = estimateId;
            }
            dataAccess.insertInvoice(MyApplication.userId, invoiceInfo, 0, companyId);
            // Converting an estimate writes two history records pointing at each other: type 12
            // under the estimate linking to the new invoice, and type 10 under the invoice linking
            // to the estimate.
            if (!TextUtils.isEmpty(estimateId)) {
                String estimateToInvoiceId = UUID.randomUUID().toString();
                InvoiceRecord estimateToInvoice = new InvoiceRecord();
                estimateToInvoice.createAt = timeMillis;
                estimateToInvoice.type = 12;
                estimateToInvoice.id = estimateToInvoiceId;
                estimateToInvoice.fatherId = estimateId;
                estimateToInvoice.linkId = invoiceId;
                estimateToInvoice.syncAt = timeMillis;
                dataAccess.insertHistory(estimateToInvoice, MyApplication.userId, 0);
                invoiceRecords.add(estimateToInvoice);

                String invoiceToEstimateId = UUID.randomUUID().toString();
                InvoiceRecord invoiceToEstimate = new InvoiceRecord();
                invoiceToEstimate.createAt = timeMillis;
                invoiceToEstimate.type = 10;
                invoiceToEstimate.id = invoiceToEstimateId;
                invoiceToEstimate.fatherId = invoiceId;
                invoiceToEstimate.linkId = estimateId;
                invoiceToEstimate.syncAt = timeMillis;
                dataAccess.insertHistory(invoiceToEstimate, MyApplication.userId, 0);
            } else {
                // Otherwise a single creation record is written: type 0 for an invoice and 1 for
                // an estimate.
                String insertRecordId = UUID.randomUUID().toString();
                InvoiceRecord insertRecord = new InvoiceRecord();
                insertRecord.createAt = timeMillis;
                insertRecord.id = insertRecordId;
                insertRecord.fatherId = invoiceId;
                if (documentType == 0) {
                    insertRecord.type = 0;
                } else {
                    insertRecord.type = 1;
                }
                insertRecord.syncAt = timeMillis;
                dataAccess.insertHistory(insertRecord, MyApplication.userId, 0);
                invoiceRecords.add(insertRecord);
            }
        } else {
            // An update keeps creation time, sent flag, estimate state, estimate link and reminder
            // from the loaded row and logs a type 2 history record for the edit.
            invoiceInfo.companyInfo = companyInfo;
            invoiceInfo.customLabels = customLabels;
            invoiceInfo.designInfo = designInfo;
            invoiceInfo.paymentInfo = paymentInfo;
            invoiceInfo.allowDiscount = allowDiscount;
            invoiceInfo.allowTax = allowTax;
            invoiceInfo.remindDate = remindDate;
            invoiceInfo.createAt = createdAt;
            invoiceInfo.hasSent = hasSent;
            invoiceInfo.estimateState = estimateState;
            invoiceInfo.linkEstimate = linkEstimate;
            dataAccess.updateInvoice(invoiceInfo);

            String insertRecordId = UUID.randomUUID().toString();
            InvoiceRecord insertRecord = new InvoiceRecord();
            insertRecord.createAt = timeMillis;
            insertRecord.type = 2;
            insertRecord.id = insertRecordId;
            insertRecord.fatherId = invoiceId;
            insertRecord.syncAt = timeMillis;
            dataAccess.insertHistory(insertRecord, MyApplication.userId, 0);
            invoiceRecords.add(insertRecord);
        }
        // payments is a copy of the shared static PendingPayments.payments list, which onDestroy
        // clears while the background task below may still iterate it.
        final ArrayList<Map<String, Object>> payments = new ArrayList<>(PendingPayments.payments);
        // Each pending payment is stored against invoiceId with a type 3 history record carrying
        // its amount. All share the time timeMillis + 1, so they sort after the document's own
        // records.
        for (Map<String, Object> map : payments) {
            double amount = CommonUtils.parseMapDouble(map, "amount", new StringBuilder(), "");
            long payDate = CommonUtils.parseMapLong(map, "pay_date", new StringBuilder(), "");
            String remark = CommonUtils.appendMapValue(map, "remark", new StringBuilder(), "");
            String paymentId = CommonUtils.appendMapValue(map, "id", new StringBuilder(), "");
            PaymentRecord payment = new PaymentRecord();
            payment.date = payDate;
            payment.description = remark;
            payment.fatherId = invoiceId;
            payment.amount = amount;
            long payTime = 1L + timeMillis;
            payment.createAt = payTime;
            payment.editAt = payTime;
            payment.deleteAt = 0L;
            dataAccess.insertPayment(MyApplication.userId, paymentId, payment, 0);

            String paymentRecordId = UUID.randomUUID().toString();
            InvoiceRecord paymentRecord = new InvoiceRecord();
            paymentRecord.createAt = payTime;
            paymentRecord.type = 3;
            paymentRecord.id = paymentRecordId;
            paymentRecord.fatherId = invoiceId;
            paymentRecord.payAmount = amount;
            paymentRecord.syncAt = payTime;
            dataAccess.insertHistory(paymentRecord, MyApplication.userId, 0);
            invoiceRecords.add(paymentRecord);
        }
        // Linked-total and network work runs on the executor so the caller can finish at once; the
        // task reads the lists and invoiceInfo built above, which the caller no longer changes.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // recompute the totals of linked documents
                for (String id : linkIds) {
                    // Empty ids are skipped, since lines can carry a null link.
                    if (TextUtils.isEmpty(id)) {
                        continue;
                    }
                    // The linked document's total is rebuilt from its stored items using the same
                    // discount and tax rules as recalculateTotals. Its balance is that total minus
                    // what dataAccess.getPaidAmount returns for it.
                    Cursor cursor = dataAccess.getInvoiceCursor(id);
                    // A linked document that is no longer stored is skipped; its cursor is still
                    // closed below.
                    if (cursor.getCount() > 0) {
                        int documentType = AppUtils.getIntColumn(cursor, "data_type");
                        int taxInclusive = cursor.getInt(cursor.getColumnIndex("in_tax_inclusive"));
                        int discountCurrency = cursor.getInt(cursor.getColumnIndex("item_discount_currency_style"));
                        int discountStyle = cursor.getInt(cursor.getColumnIndex("item_discount_style"));
                        double discountValue = cursor.getDouble(cursor.getColumnIndex("item_discount_value"));
                        Cursor itemCursor;
                        // Invoice and estimate lines are read by different queries, chosen from
                        // the linked document's own type.
                        if (documentType == 0) {
                            itemCursor = dataAccess.getItemsOfInvoice(id);
                        } else {
                            itemCursor = dataAccess.getItemsOfEstimate(id);
                        }
                        ArrayList<Map<String, Double>> taxSummary = new ArrayList<>();
                        double subTotal = 0;
                        // Line totals are rebuilt from quantity, unit price and each line's own
                        // adjustment. Every line, including zero-rate ones, gets its own map here,
                        // unlike the merged per-rate maps on screen.
                        while (itemCursor.moveToNext()) {
                            int discountStyleItem = itemCursor.getInt(itemCursor.getColumnIndex("item_discount_style"));
                            int discountCurrencyItem = itemCursor.getInt(itemCursor.getColumnIndex("item_discount_currency_style"));
                            double discountValueItem = itemCursor.getDouble(itemCursor.getColumnIndex("item_discount_value"));
                            double unitPrice = itemCursor.getDouble(itemCursor.getColumnIndex("item_unit_price"));
                            double quantity = itemCursor.getDouble(itemCursor.getColumnIndex("item_quantity"));
                            double taxRate = itemCursor.getDouble(itemCursor.getColumnIndex("item_tax_rate"));
                            BigDecimal bigDiscount;
                            if (discountStyleItem == 0) {
                                // discount
                                if (discountCurrencyItem == 0) {
                                    // Line percent discount: -(quantity × price × value) / 100 to
                                    // 2 places. Example: 3 × 20 at 10% gives -6.00, so the line
                                    // total is 54.00.
                                    bigDiscount = CommonUtils.divideWithScale(100,
                                            new BigDecimal(AppUtils.appendDouble(new StringBuilder(), -quantity, ""))
                                            .multiply(new BigDecimal(AppUtils.concatDouble(unitPrice, "")))
                                            .multiply(new BigDecimal(AppUtils.concatDouble(discountValueItem, ""))),
                                            2, BigDecimal.ROUND_HALF_UP);
                                } else {
                                    // A fixed line discount is the value negated; a fixed line
                                    // markup below keeps its sign.
                                    bigDiscount = new BigDecimal(AppUtils.appendDouble(new StringBuilder(), -discountValueItem, ""));
                                }
                            } else {
                                // markup
                                if (discountCurrencyItem == 0) {
                                    bigDiscount = CommonUtils.divideWithScale(100,
                                            new BigDecimal(AppUtils.concatDouble(quantity, ""))
                                            .multiply(new BigDecimal(AppUtils.concatDouble(unitPrice, "")))
                                            .multiply(new BigDecimal(AppUtils.concatDouble(discountValueItem, ""))),
                                            2, BigDecimal.ROUND_HALF_UP);
                                } else {
                                    bigDiscount = new BigDecimal(AppUtils.concatDouble(discountValueItem, ""));
                                }
                            }
                            // The line total combines quantity × unit price with the signed
                            // adjustment, rounded half-up to cents.
                            double totalItem = AppUtils.multiplyAddAndRound(new BigDecimal(AppUtils.concatDouble(quantity, "")),
                                    new BigDecimal(AppUtils.concatDouble(unitPrice, "")), bigDiscount, 2,
                                    BigDecimal.ROUND_HALF_UP);
                            subTotal += totalItem;
                            Map<String, Double> map = new HashMap<>();
                            map.put("rate", taxRate);
                            map.put("summary", totalItem);
                            taxSummary.add(map);
                        }
                        itemCursor.close();
                        double discountValueTemp;
                        BigDecimal discountConstantOrSubTotal;
                        if (discountStyle == 0) {
                            // discount
                            if (discountCurrency == 0) {
                                // Division by 100 always terminates, so this plain divide needs no
                                // scale; the result matches the percent discount of
                                // recalculateTotals before rounding.
                                discountConstantOrSubTotal = new BigDecimal(AppUtils.appendDouble(new StringBuilder(), -subTotal, ""))
                                        .multiply(new BigDecimal(AppUtils.concatDouble(discountValue, "")))
                                        .divide(new BigDecimal(100));
                                discountValueTemp = -discountValue;
                            } else {
                                discountConstantOrSubTotal = new BigDecimal(AppUtils.appendDouble(new StringBuilder(), -discountValue, ""));
                                // A fixed document discount is spread as a percentage of the
                                // subtotal, with 0 when the subtotal is not positive.
                                if (subTotal > 0) {
                                    discountValueTemp = -discountValue * 100 / subTotal;
                                } else {
                                    discountValueTemp = 0;
                                }
                            }
                        } else {
                            // markup
                            if (discountCurrency == 0) {
                                discountConstantOrSubTotal = new BigDecimal(AppUtils.concatDouble(subTotal, ""))
                                        .multiply(new BigDecimal(AppUtils.concatDouble(discountValue, "")))
                                        .divide(new BigDecimal(100));
                                discountValueTemp = discountValue;
                            } else {
                                discountConstantOrSubTotal = new BigDecimal(AppUtils.concatDouble(discountValue, ""));
                                if (subTotal > 0) {
                                    discountValueTemp = discountValue * 100 / subTotal;
                                } else {
                                    discountValueTemp = 0;
                                }
                            }
                        }

                        // Pre-tax total of the linked document: its subtotal plus the signed
                        // adjustment.
                        BigDecimal bigTotal = new BigDecimal(AppUtils.concatDouble(subTotal, ""))
                                .add(discountConstantOrSubTotal);

                        double taxTotal = 0;
                        for (Map<String, Double> map : taxSummary) {
                            double itemTaxRate = map.get("rate");
                            double taxAmountItem = map.get("summary");
                            // Each line's tax follows the same steps as recalculateTotals: spread
                            // the adjustment, back the tax out for inclusive prices, then take
                            // rate × net / 100.
                            BigDecimal bigTaxAmountItem = CommonUtils.divideWithScale(100,
                                    new BigDecimal(AppUtils.concatDouble(taxAmountItem, ""))
                                    .multiply(new BigDecimal(AppUtils.concatDouble(discountValueTemp, ""))),
                                    2, BigDecimal.ROUND_HALF_UP);
                            BigDecimal bigTaxAmountItem_TAX;
                            if (taxInclusive == 1) {
                                bigTaxAmountItem_TAX = AppUtils.multiplyByInt(100,
                                        new BigDecimal(AppUtils.concatDouble(taxAmountItem, "")).add(bigTaxAmountItem))
                                        .divide(new BigDecimal("" + (itemTaxRate + 100.0)), 5, BigDecimal.ROUND_HALF_UP);
                            } else {
                                bigTaxAmountItem_TAX = new BigDecimal(AppUtils.concatDouble(taxAmountItem, ""))
                                        .add(bigTaxAmountItem);
                            }
                            double taxRealAmount = CommonUtils.divideToDouble(100,
                                    new BigDecimal(AppUtils.concatDouble(itemTaxRate, "")).multiply(bigTaxAmountItem_TAX),
                                    2, BigDecimal.ROUND_HALF_UP);
                            map.put("tax_amount", taxRealAmount);
                            taxTotal += taxRealAmount;
                        }
                        // The summed tax is rounded to cents before it is added to an exclusive
                        // total.
                        double roundedTax = new BigDecimal(AppUtils.concatDouble(taxTotal, ""))
                                .setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                        double linkTotal;
                        if (taxInclusive == 0) {
                            linkTotal = AppUtils.addAndRound(bigTotal,
                                    new BigDecimal(AppUtils.concatDouble(roundedTax, "")), 2, BigDecimal.ROUND_HALF_UP);
                        } else {
                            linkTotal = bigTotal.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                        }
                        // Balance is the new total less the payments stored for that document;
                        // total, balance and edit time are written in one update.
                        double balanceAmount = linkTotal - dataAccess.getPaidAmount(id);
                        long millis = System.currentTimeMillis();
                        dataAccess.updateInvoiceTotal(id, linkTotal, balanceAmount, millis);
                    }
                    cursor.close();
                }
                // Network time stamps every cloud record and local sync marker, so all records of
                // one save share one sync time.
                long local = app.util.AppUtils.getNetworkTime();
                try {
                    // Removed lines are deleted in the cloud first and their local sync time
                    // updated.
                    for (Bundle item : deletedItems) {
                        String dataID = item.getString("data_id");
                        CloudSync.deleteItem(dataID, MyApplication.userId, local);
                        dataAccess.updateItemSyncTime(dataID, local);
                    }
                    // Queued line records are stamped with the network time before the batch save.
                    for (InvoiceTable table : invoiceTables) {
                        table.setSyncAt(app.util.AppUtils.formatIsoDateGmt(local));
                    }
                    // Lines are batch-saved with DynamoDBMapper only while logged in (loginState
                    // not 0), but their local sync time is set in either case.
                    if (MyApplication.loginState != 0) {
                        AmazonDynamoDBClient client = MyApplication.clientManager.getDynamoDBClient();
                        new DynamoDBMapper(client).batchSave(invoiceTables);
                    }
                    for (InvoiceTable table : invoiceTables) {
                        String dataId = table.getDataID();
                        dataAccess.updateItemSyncTime(dataId, local);
                    }
                    // The document itself is saved as a data type 1 record built from invoiceInfo.
                    String syncJson = SyncHelper.invoiceToJson(invoiceInfo);
                    InvoiceTable table = new InvoiceTable();
                    table.setDataID(invoiceInfo.id);
                    table.setUserID(MyApplication.userId);
                    table.setSyncAt(app.util.AppUtils.formatIsoDateGmt(local));
                    table.setContentInfo(syncJson);
                    table.setDataType("1");
                    // A reminder time and notification history ride along in the record's first
                    // two attributes when present.
                    if (remindDate > 0) {
                        table.setData_attribute0(app.util.AppUtils.formatIsoDateGmt(remindDate));
                    }
                    if (!TextUtils.isEmpty(notificationHistory)) {
                        table.setData_attribute1(notificationHistory);
                    }
                    CloudSync.saveTable(table);
                    dataAccess.markInvoiceSynced(invoiceInfo.id, local);

                    // Payments are re-read from the copied list and saved as data type 6 records
                    // keyed by their own id; here their createAt and editAt are the network time.
                    for (Map<String, Object> map : payments) {
                        double amount = Double.parseDouble("" + map.get("amount"));
                        long date = Long.parseLong("" + map.get("pay_date"));
                        String remark = "" + map.get("remark");
                        String id = "" + map.get("id");
                        PaymentRecord payment = new PaymentRecord();
                        payment.date = date;
                        payment.description = remark;
                        payment.fatherId = invoiceId;
                        payment.amount = amount;
                        payment.createAt = local;
                        payment.editAt = local;
                        payment.deleteAt = 0L;
                        String syncJson2 = SyncHelper.paymentToJson(payment);
                        InvoiceTable table2 = new InvoiceTable();
                        table2.setDataID(id);
                        table2.setDataType("6");
                        table2.setContentInfo(syncJson2);
                        table2.setSyncAt(app.util.AppUtils.formatIsoDateGmt(local));
                        table2.setUserID(MyApplication.userId);
                        CloudSync.saveTable(table2);
                        dataAccess.markPaymentSynced(id, local);
                    }
                    // History records are saved as data type 4 records keyed by their id, then
                    // marked synced locally.
                    for (InvoiceRecord history : invoiceRecords) {
                        String historyId = history.id;
                        String syncJson3 = SyncHelper.historyToJson(history);
                        InvoiceTable table3 = new InvoiceTable();
                        table3.setUserID(MyApplication.userId);
                        table3.setDataType("4");
                        table3.setDataID(historyId);
                        table3.setSyncAt(app.util.AppUtils.formatIsoDateGmt(local));
                        table3.setContentInfo(syncJson3);
                        CloudSync.saveTable(table3);
                        dataAccess.markHistorySynced(historyId, local);
                    }
                    // The transfer client is built from the AWS mobile client configuration and
                    // the S3 client from CloudSync.
                    TransferUtility build = TransferUtility.builder().context(AddInvoiceActivityTab.this)
                            .awsConfiguration(AWSMobileClient.getInstance().getConfiguration())
                            .s3Client(CloudSync.getS3Client(AddInvoiceActivityTab.this))
                            .build();
                    // The network-loss handler is set up before any upload so transfers can pause
                    // and resume when connectivity drops.
                    TransferNetworkLossHandler.getInstance(AddInvoiceActivityTab.this);
                    // Each photo uploads under its file name and its thumbnail under stem +
                    // _s.jpg, each only if the file exists on disk.
                    for (String path : photoPaths) {
                        File file = new File(path);
                        String name = file.getName();
                        String suffix = name.substring(0, name.lastIndexOf(".")) + "_s.jpg";
                        File tFile = new File(file.getParentFile(), suffix);
                        File oFile = new File(path);
                        if (oFile.exists()) {
                            build.upload("invoicerpro-imagestorage", name, oFile)
                                    .setTransferListener(new UploadListener());
                        }
                        String tFilePath = tFile.getPath();
                        File tFile2 = new File(tFilePath);
                        if (tFile2.exists()) {
                            build.upload("invoicerpro-imagestorage", suffix, tFile2)
                                    .setTransferListener(new UploadListener());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Writes the issue date, or the word for today, into dueDateView, followed by a relative due
     * phrase. A non-positive dueMillis leaves the view unchanged, and an edited document with no
     * balance left shows the date alone.
     */
    public final void updateDueText(long issueMillis, long dueMillis) {
        if (dueMillis <= 0) {
            return;
        }
        String dueDateString;
        // Exact equality with todayMillis: only an issue date set to today's local midnight prints
        // as today.
        if (issueMillis == todayMillis) {
            dueDateString = getResources().getString(R.string.today);
        } else {
            dueDateString = app.util.AppUtils.formatMediumDateAlt(issueMillis);
        }
        if (!(balanceDue > 0) && isEdit) {
            dueDateView.setText(dueDateString);
        } else {
            todayMillis = CommonUtils.setCalendarTime(
                    CommonUtils.createCalendar(Calendar.HOUR_OF_DAY, 0, Calendar.MINUTE, 0),
                    Calendar.SECOND, 0, Calendar.MILLISECOND, 0);
            // Whole days between local midnight today and the due time, rounded so a day
            // shortened by a clock change does not remove one day from the count. A due time at
            // midnight 3 days ahead gives 3, shown as "due in 3 days".
            int days = (int) Math.round((dueMillis - todayMillis) / 86400000.0);
            String dueString;
            // Example: 5 days prints the due-in-days string with xxx replaced by 5; 1 is tomorrow,
            // 0 today, -1 the one-day overdue string, and -4 the overdue string with 4.
            if (days > 1) {
                dueString = getResources().getString(R.string.due_in_days).replace("xxx", "" + days);
            } else if (days > 0) {
                dueString = getResources().getString(R.string.due_tomorrow);
            } else if (days == 0) {
                dueString = getResources().getString(R.string.due_today);
            } else if (days == -1) {
                dueString = getResources().getString(R.string.overdue_1_days);
            } else {
                dueString = getResources().getString(R.string.overdue_days).replace("xxx", "" + -days);
            }
            dueDateView.setText(dueDateString + ", " + dueString);
        }
    }

    /**
     * Explains a refused permission and, on try again, requests it again under the same request
     * code: 900 asks for the camera and 902 for reading external storage, each only when still
     * missing. The answer returns to onRequestPermissionsResult, which may show this dialog again.
     */
    public final void showPermissionRationale(final Context context, String msg, final int requestCode) {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
        builder.setMessage(msg);
        builder.setNegativeButton(getResources().getString(R.string.not_now), new IgnoreClickListener());
        builder.setPositiveButton(getResources().getString(R.string.try_again), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ArrayList<String> permissionsList = new ArrayList<>();
                if (requestCode != 900) {
                    if (requestCode == 902
                            && !app.util.AppUtils.checkPermissionGranted(context, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        permissionsList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                    }
                } else if (!app.util.AppUtils.checkPermissionGranted(context, Manifest.permission.CAMERA)) {
                    permissionsList.add(Manifest.permission.CAMERA);
                }
                String[] permissions = permissionsList.toArray(new String[permissionsList.size()]);
                PermissionUtils.requestPermissions(AddInvoiceActivityTab.this, permissions, requestCode);
            }
        });
        builder.create().show();
    }

    /**
     * For permissions refused without a rationale: the positive button opens this app's details
     * page in system settings, and returning from it arrives in onActivityResult under
     * requestCode. 901 starts the camera if permission is now granted, and 903 opens the picker.
     */
    public final void showPermissionSettings(Context context, String msg, final int requestCode) {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
        builder.setMessage(msg);
        builder.setNegativeButton(getResources().getString(R.string.not_now), new NoOpClickListener());
        builder.setPositiveButton(getResources().getString(R.string.go_set), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = app.outline.StringAndPrefsUtils.newIntent("android.settings.APPLICATION_DETAILS_SETTINGS");
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                intent.setData(uri);
                startActivityForResult(intent, requestCode);
            }
        });
        builder.create().show();
    }

    /**
     * Starts the camera with a new timestamp-named file under Image/photos as output. From API 24
     * a FileProvider content URI is used, because file URIs cannot be shared with other apps
     * there. photoPath and photoUri are set before launch so the 850 result can read EXIF and copy
     * the file.
     */
    public final void launchCamera() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        String dirPath = app.outline.TextAndExportUtils.appendBoth(new StringBuilder(), storageDir, "/Image/photos");
        File fileDir = new File(dirPath);
        if (!fileDir.exists()) {
            fileDir.mkdirs();
        }
        String fileName = System.currentTimeMillis() + ".jpg";
        File file = new File(dirPath, fileName);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            photoUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
        } else {
            photoUri = Uri.fromFile(file);
        }
        if (photoUri != null) {
            photoPath = file.getPath();
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            // The camera app needs write access to the output URI to store the photo there.
            cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(cameraIntent, 850);
        }
    }

    /** Shows photoPaths and rebuilds attachments from it (file names without their extension). */
    private void showPhotoPaths() {
        photoAdapter.setImagePaths(photoPaths);
        photoAdapter.notifyDataSetChanged();
        String photoNames = null;
        for (String path : photoPaths) {
            File file = new File(path);
            String fileName = file.getName();
            String name = fileName.substring(0, fileName.lastIndexOf("."));
            // Each stem is appended after a newline, so paths a.jpg and b.jpg give "a\nb"; an
            // empty list leaves attachments null.
            if (!TextUtils.isEmpty(photoNames)) {
                name = TextHelper.concatThree(photoNames, "\n", name);
            }
            photoNames = name;
        }
        attachments = photoNames;
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Bundle bundle;
        switch (requestCode) {
            // A chosen or created client returns its id, name and avatar id; the client name,
            // delete icon and preview action are updated together.
            case 806:
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        bundle = data.getBundleExtra("data");
                        clientId = bundle.getString("client_id");
                        clientName = bundle.getString("client_name");
                        clientAvatar = bundle.getString("avatar");
                        clientNameView.setText(clientName);
                        clientNameView.setTextColor(getResources().getColor(R.color.text_color));
                        clientDeleteIcon.setVisibility(View.VISIBLE);
                        if (previewMenuItem != null) {
                            previewMenuItem.setVisible(true);
                        }
                        // The avatar file is the client's photo id under Image/crop, scaled to
                        // 32dp high keeping aspect ratio. Example: a 300px-high image with 32dp at
                        // 96px gives scale 0.32.
                        if (!TextUtils.isEmpty(clientAvatar)) {
                            String avatarPath = app.outline.TextAndExportUtils.appendBoth(new StringBuilder()
                                    .append(storageDir).append("/Image/crop/"), clientAvatar, ".jpg");
                            if (CommonUtils.fileExists(avatarPath)) {
                                Bitmap bitmap = BitmapFactory.decodeFile(avatarPath);
                                int bitmapHeight = bitmap.getHeight();
                                float scale = (float) app.util.AppUtils.dpToPx(this, 32.0F) / bitmapHeight;
                                Matrix matrix = new Matrix();
                                matrix.setScale(scale, scale);
                                Bitmap scaled = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                                        matrix, true);
                                avatarView.setImageBitmap(scaled);
                            }
                        }
                    }
                } else if (resultCode == 807) {
                    // the chosen client was removed
                    TextHelper.setTextFromResource(this, R.string.add_client, clientNameView);
                    clientNameView.setTextColor(getResources().getColor(R.color.theme_blue));
                    avatarView.setImageResource(R.mipmap.icon_log_in_add_client);
                    if (previewMenuItem != null) {
                        previewMenuItem.setVisible(false);
                    }
                    clientDeleteIcon.setVisibility(View.GONE);
                    // This client's lines are removed from the list and added to deletedItems,
                    // so they are deleted on save.
                    ArrayList<Bundle> clientItems = new ArrayList<>();
                    String clientIdTemp;
                    for (Bundle item2 : items) {
                        clientIdTemp = item2.getString("data_client_id");
                        // clientId must still hold the removed client here; it is cleared only
                        // after the loop and refreshTotals.
                        if (clientId.equals(clientIdTemp)) {
                            clientItems.add(item2);
                        }
                    }
                    items.removeAll(clientItems);
                    deletedItems.addAll(clientItems);
                    itemAdapter.setItems(items, taxInclusive);
                    itemAdapter.notifyDataSetChanged();
                    refreshTotals();
                    clientId = null;
                    // With no lines left the payment row and totals block are hidden.
                    if (items.size() <= 0) {
                        addPaymentLayout.setVisibility(View.GONE);
                        amountDataLayout.setVisibility(View.GONE);
                    }
                }
                break;
            // Invoice dates result: invoice_num 0 keeps the current number, and dueDateChanged
            // lets the normal save result report the new due date.
            case 808:
                if (resultCode == RESULT_OK) {
                    bundle = data.getBundleExtra("data");
                    if (documentType == 0) {
                        issueDate = bundle.getLong("invoice_date", 0);
                        dueDate = bundle.getLong("due_date", 0);
                        int invoiceNum = bundle.getInt("invoice_num", 0);
                        if (invoiceNum > 0) {
                            invoiceNumber = invoiceNum;
                        }
                        if (!TextUtils.isEmpty(numberPrefix)) {
                            app.outline.TextAndExportUtils.setIntText(new StringBuilder()
                                    .append(getResources().getString(R.string.invoice)).append(" #").append(numberPrefix),
                                    invoiceNumber, titleView);
                        } else {
                            app.outline.TextAndExportUtils.setIntText(new StringBuilder()
                                    .append(getResources().getString(R.string.invoice)).append(" #"),
                                    invoiceNumber, titleView);
                        }
                        updateDueText(issueDate, dueDate);
                        dueDateChanged = true;
                    } else {
                        // Estimates return their own number and date keys and show only the issue
                        // date.
                        invoiceNumber = bundle.getInt("estimate_num");
                        issueDate = bundle.getLong("estimate_date");
                        if (!TextUtils.isEmpty(numberPrefix)) {
                            app.outline.TextAndExportUtils.setIntText(new StringBuilder()
                                    .append(getResources().getString(R.string.estimate)).append(" #").append(numberPrefix),
                                    invoiceNumber, titleView);
                        } else {
                            app.outline.TextAndExportUtils.setIntText(new StringBuilder()
                                    .append(getResources().getString(R.string.estimate)).append(" #"),
                                    invoiceNumber, titleView);
                        }
                        dueDateView.setText(app.util.AppUtils.formatMediumDateAlt(issueDate));
                    }
                }
                break;
            // The preview screen returns the full surviving list of paths, which replaces
            // photoPaths; showPhotoPaths then rebuilds attachments from it.
            case 853:
                if (resultCode == RESULT_OK && data != null) {
                    ArrayList<String> paths = data.getStringArrayListExtra("paths");
                    photoPaths.clear();
                    photoPaths.addAll(paths);
                    showPhotoPaths();
                }
                break;
            // A new document discount changes no line totals, so the per-rate summaries stay
            // valid; only their tax_amount values are zeroed so recalculateTotals does not add to
            // old amounts.
            case 862:
                if (resultCode == RESULT_OK && data != null) {
                    bundle = data.getBundleExtra("data");
                    discountStyle = bundle.getInt("discount_style", 0);
                    discountCurrency = bundle.getInt("currency_style", 1);
                    discountValue = bundle.getDouble("discount_value", 0);
                    if (discountCurrency == 0) {
                        discountView.setText(discountValue + "%");
                    } else {
                        app.outline.TextAndExportUtils.setMoneyText(new StringBuilder().append(currencyCode), discountValue,
                                discountView);
                    }
                    // The caption follows the returned style: discount from the subtotal for 0,
                    // markup to the subtotal otherwise.
                    if (discountStyle == 0) {
                        TextHelper.setTextFromResource(this, R.string.discount_from_subtotal, discountTitleView);
                    } else {
                        TextHelper.setTextFromResource(this, R.string.markup_to_subtotal, discountTitleView);
                    }
                    for (Map<String, Double> taxTempSummary : taxSummaries) {
                        if (taxTempSummary.containsKey("tax_amount")) {
                            taxTempSummary.put("tax_amount", 0.0);
                        }
                    }
                    recalculateTotals();
                    BigDecimal bigSubTotal2 = new BigDecimal(AppUtils.appendDouble(new StringBuilder(), subtotal, ""))
                            .setScale(2, BigDecimal.ROUND_HALF_UP);
                    subtotal = bigSubTotal2.doubleValue();
                    String subTotal = bigSubTotal2.toEngineeringString();
                    itemAdapter.setItems(items, taxInclusive);
                    itemAdapter.notifyDataSetChanged();
                    if (documentType == 0) {
                        addPaymentLayout.setVisibility(View.VISIBLE);
                    }
                    amountDataLayout.setVisibility(View.VISIBLE);
                    CommonUtils.appendAndSetText(new StringBuilder(), currencyCode, subTotal, subtotalView);
                    if (taxInclusive == 1) {
                        TextHelper.setTextFromResource(this, R.string.vat_incl, vatTitleView);
                    } else {
                        TextHelper.setTextFromResource(this, R.string.vat_excl, vatTitleView);
                    }
                    if (taxAmount > 0) {
                        AppUtils.appendFormattedDoubleToView(taxAmount, new StringBuilder().append(currencyCode), vatView);
                    } else {
                        vatView.setText("");
                    }
                    taxAdapter.currencyCode = currencyCode;
                    taxAdapter.setItems(taxSummaries);
                    taxAdapter.notifyDataSetChanged();
                    AppUtils.appendFormattedDoubleToView(total, new StringBuilder().append(currencyCode), totalView);
                    // Kept to detect a zero crossing of the balance, which needs a fresh due text.
                    double balanceBefore = balanceDue;
                    balanceDue = total - paidAmount;
                    BigDecimal bigBalanceDue = new BigDecimal(AppUtils.appendDouble(new StringBuilder(), balanceDue, ""))
                            .setScale(2, BigDecimal.ROUND_HALF_UP);
                    balanceDue = bigBalanceDue.doubleValue();
                    String balanceString = bigBalanceDue.toEngineeringString();
                    CommonUtils.appendAndSetText(new StringBuilder(), currencyCode, balanceString, balanceDueView);
                    if ((balanceBefore <= 0 && balanceDue > 0) || (balanceBefore > 0 && balanceDue <= 0)) {
                        updateDueText(issueDate, dueDate);
                    }
                }
                break;
            // Only a result carrying delete_item changes anything: the matching line is removed,
            // its total comes off the subtotal and its rate map, and totals are recalculated.
            // Results without it fall to the break.
            case 870:
                if (resultCode == RESULT_OK && data != null && data.hasExtra("delete_item")) {
                    double balanceOld = balanceDue;
                    String item_id_delete = data.getStringExtra("delete_item");
                    String itemIdTemp;
                    for (Bundle itemBundle : items) {
                        itemIdTemp = itemBundle.getString("data_id");
                        // Lines without an id or with another id are skipped.
                        if (TextUtils.isEmpty(itemIdTemp) || !itemIdTemp.equals(item_id_delete)) {
                            continue;
                        }
                        double removeTaxRate = itemBundle.getDouble("tax_rate");
                        itemBundle.getInt("tax_inclusive");
                        double totalItemRemove = itemBundle.getDouble("total_amount");
                        subtotal -= totalItemRemove;
                        double taxRateTemp;
                        // An iterator lets a map be removed while looping. A rate whose summary
                        // falls to 0 or below loses its map and its taxRates entry, and every
                        // tax_amount is zeroed so recalculateTotals starts from 0. Example: rate 5
                        // at summary 150 minus a 50 line leaves 100.
                        for (Iterator<Map<String, Double>> iterator = taxSummaries.iterator(); iterator.hasNext(); ) {
                            Map<String, Double> tax = iterator.next();
                            taxRateTemp = tax.get("rate");
                            if (taxRateTemp == removeTaxRate) {
                                double origSummary = tax.get("summary");
                                double summary = origSummary - totalItemRemove;
                                if (summary <= 0) {
                                    iterator.remove();
                                    taxRates.remove(Double.valueOf(taxRateTemp));
                                } else {
                                    tax.put("summary", summary);
                                }
                            }
                            if (tax.containsKey("tax_amount")) {
                                tax.put("tax_amount", 0.0);
                            }
                        }
                        // Removing from items inside the for-each works only because break follows
                        // before the next iteration.
                        deletedItems.add(itemBundle);
                        items.remove(itemBundle);
                        recalculateTotals();
                        if (taxAmount > 0) {
                            AppUtils.appendFormattedDoubleToView(taxAmount, new StringBuilder().append(currencyCode), vatView);
                        } else {
                            vatView.setText("");
                        }
                        break;
                    }
                    // With no lines left the totals block hides and balanceDue becomes 0, so a
                    // balance that was positive triggers a due-text update below.
                    if (items.size() <= 0) {
                        addPaymentLayout.setVisibility(View.GONE);
                        amountDataLayout.setVisibility(View.GONE);
                        balanceDue = 0;
                    } else {
                        AppUtils.appendFormattedDoubleToView(subtotal, new StringBuilder().append(currencyCode), subtotalView);
                        if (taxInclusive == 1) {
                            TextHelper.setTextFromResource(this, R.string.vat_incl, vatTitleView);
                        } else {
                            TextHelper.setTextFromResource(this, R.string.vat_excl, vatTitleView);
                        }
                        AppUtils.appendFormattedDoubleToView(total, new StringBuilder().append(currencyCode), totalView);
                        balanceDue = total - paidAmount;
                        BigDecimal bigBalanceDue = new BigDecimal(AppUtils.appendDouble(new StringBuilder(), balanceDue, ""))
                                .setScale(2, BigDecimal.ROUND_HALF_UP);
                        balanceDue = bigBalanceDue.doubleValue();
                        String balanceString = bigBalanceDue.toEngineeringString();
                        CommonUtils.appendAndSetText(new StringBuilder(), currencyCode, balanceString, balanceDueView);
                    }
                    if ((balanceOld <= 0 && balanceDue > 0) || (balanceOld > 0 && balanceDue <= 0)) {
                        updateDueText(issueDate, dueDate);
                    }
                    // The adapters are refreshed after the removal whether or not a line matched.
                    itemAdapter.setItems(items, taxInclusive);
                    itemAdapter.notifyDataSetChanged();
                    taxAdapter.currencyCode = currencyCode;
                    taxAdapter.setItems(taxSummaries);
                    taxAdapter.notifyDataSetChanged();
                    return;
                }
                break;
            // The payments screen returns the total paid; the balance, button label and, on a zero
            // crossing, the due text follow it.
            case 872:
                if (resultCode == RESULT_OK && data != null) {
                    paidAmount = data.getDoubleExtra("payment_amount", 0);
                    app.outline.TextAndExportUtils.setMoneyText(new StringBuilder().append(currencyCode), paidAmount,
                            paidAmountView);
                    double balanceDueOringal = balanceDue;
                    balanceDue = total - paidAmount;
                    BigDecimal bigBalanceDue = new BigDecimal(AppUtils.appendDouble(new StringBuilder(), balanceDue, ""))
                            .setScale(2, BigDecimal.ROUND_HALF_UP);
                    balanceDue = bigBalanceDue.doubleValue();
                    String balanceDueString = bigBalanceDue.toEngineeringString();
                    CommonUtils.appendAndSetText(new StringBuilder(), currencyCode, balanceDueString, balanceDueView);
                    if (balanceDue <= 0) {
                        TextHelper.setTextFromResource(this, R.string.payment_history, addPaymentButton);
                    } else {
                        TextHelper.setTextFromResource(this, R.string.add_payment, addPaymentButton);
                    }
                    if ((balanceDueOringal <= 0 && balanceDue > 0) || (balanceDueOringal > 0 && balanceDue <= 0)) {
                        updateDueText(issueDate, dueDate);
                    }
                }
                break;
            // Only the reminder time is taken from this result; it is saved with the document and
            // checked on save.
            case 890:
                if (resultCode == RESULT_OK && data != null) {
                    remindDate = data.getLongExtra("remindDate", 0);
                }
                break;
            // Back from system settings: the camera starts only if permission has now been
            // granted.
            case 901:
                if (app.util.AppUtils.checkPermissionGranted(this, Manifest.permission.CAMERA)) {
                    launchCamera();
                }
                break;
            // Back from system settings for storage: one device check picks a plain image
            // ACTION_PICK, others get a chooser over MediaStore images; the pick returns as 851.
            case 903:
                if (app.util.AppUtils.isXiaomiDevice()) {
                    Intent intent = new Intent(Intent.ACTION_PICK);
                    intent.setType("image/*");
                    startActivityForResult(intent, 851);
                } else {
                    startActivityForResult(Intent.createChooser(new Intent(Intent.ACTION_PICK,
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
                            getResources().getString(R.string.chose_pic)), 851);
                }
                break;
            // A camera shot was written to photoPath, so the copy reads its EXIF orientation and
            // deletes the original afterwards.
            case 850:
                if (resultCode == RESULT_OK) {
                    photoSource = 1;
                    saveCroppedImage();
                }
                break;
            // Multi-select pickers return ClipData, and only its first image is used; single
            // pickers return the URI in data.
            case 851:
                if (resultCode == RESULT_OK) {
                    ClipData clipData = data.getClipData();
                    if (clipData != null) {
                        photoUri = clipData.getItemAt(0).getUri();
                    } else {
                        photoUri = data.getData();
                    }
                    photoSource = 2;
                    // Clearing photoPath makes saveCroppedImage read the orientation from
                    // MediaStore instead of EXIF.
                    photoPath = null;
                    saveCroppedImage();
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.add_client:
                // The first branch depends on dataAccess.hasClients for this user and company. Otherwise,
                // a missing client opens the client list and a chosen one opens for editing. All
                // three return through 806.
                if (!dataAccess.hasClients(MyApplication.userId, companyId)) {
                    startActivityForResult(new Intent(this, AddClientActivityTab.class), 806);
                    break;
                }
                if (TextUtils.isEmpty(clientId)) {
                    startActivityForResult(new Intent(this, ClientListActivityTab.class), 806);
                    break;
                }
                intent = new Intent(this, AddClientActivityTab.class);
                intent.putExtra("isEdit", true);
                intent.putExtra("client_id", clientId);
                startActivityForResult(intent, 806);
                break;
            // The item picker gets the client and tax and discount settings; taxInfo is sent only
            // when tax applies and discountInfo only for allowDiscount 0 or 2.
            case R.id.add_items:
                intent = new Intent(this, AddItemActivityTab.class);
                intent.putExtra("client_id", clientId);
                intent.putExtra("client_name", clientName);
                intent.putExtra("avatar", clientAvatar);
                intent.putExtra("allowTax", allowTax);
                intent.putExtra("allowDiscount", allowDiscount);
                intent.putExtra("tax_inclusive", taxInclusive);
                if (allowTax == 1) {
                    intent.putExtra("taxInfo", taxInfo);
                }
                if (allowDiscount == 0 || allowDiscount == 2) {
                    intent.putExtra("discountInfo", discountInfo);
                }
                startActivityForResult(intent, 804);
                break;
            // The payment screen gets the document id and current total and returns the amount
            // paid through 872.
            case R.id.add_payment_bt:
                intent = new Intent(this, AddPaymentActivityTab.class);
                intent.putExtra("isEdit", true);
                intent.putExtra("invoice_id", invoiceId);
                intent.putExtra("total_amount", total);
                startActivityForResult(intent, 872);
                break;
            // The chooser dialog's two actions are handled by CameraClickListener and
            // GalleryClickListener, which receive this activity and the dialog.
            case R.id.add_photo:
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
                View selectView = LayoutInflater.from(this).inflate(R.layout.dialog_chose_photo, null);
                builder.setView(selectView);
                Dialog alertDialog = builder.create();
                alertDialog.show();
                TextView cameraView = (TextView) selectView.findViewById(R.id.take_photo);
                TextView galleryView = (TextView) selectView.findViewById(R.id.gallery);
                cameraView.setOnClickListener(new CameraClickListener(this, alertDialog));
                galleryView.setOnClickListener(new GalleryClickListener(this, alertDialog));
                break;
            // Clearing the client resets the client row and drops that client's lines into
            // deletedItems, the same as a 807 result for 806.
            case R.id.client_delete_iv:
                TextHelper.setTextFromResource(this, R.string.add_client, clientNameView);
                clientNameView.setTextColor(getResources().getColor(R.color.theme_blue));
                avatarView.setImageResource(R.mipmap.icon_log_in_add_client);
                if (previewMenuItem != null) {
                    previewMenuItem.setVisible(false);
                }
                clientDeleteIcon.setVisibility(View.GONE);
                ArrayList<Bundle> clientItems = new ArrayList<>();
                String clientIdTemp;
                for (Bundle item2 : items) {
                    clientIdTemp = item2.getString("data_client_id");
                    // clientId is compared before it is cleared at the end of this branch.
                    if (clientId.equals(clientIdTemp)) {
                        clientItems.add(item2);
                    }
                }
                items.removeAll(clientItems);
                deletedItems.addAll(clientItems);
                itemAdapter.setItems(items, taxInclusive);
                itemAdapter.notifyDataSetChanged();
                refreshTotals();
                clientId = null;
                if (items.size() <= 0) {
                    addPaymentLayout.setVisibility(View.GONE);
                    amountDataLayout.setVisibility(View.GONE);
                }
                break;
            // Deletion asks for confirmation first; the positive button runs
            // SaveInvoiceClickListener with this activity.
            case R.id.delete_bt:
                String messageT;
                if (documentType == 0) {
                    messageT = getResources().getString(R.string.delete_invoice_msg);
                } else {
                    messageT = getResources().getString(R.string.delete_estimate_msg);
                }
                androidx.appcompat.app.AlertDialog.Builder builderDelete = new androidx.appcompat.app.AlertDialog.Builder(this);
                builderDelete.setMessage(messageT);
                builderDelete.setNegativeButton(R.string.cancel, null);
                builderDelete.setPositiveButton(R.string.delete, new SaveInvoiceClickListener(this));
                builderDelete.create().show();
                break;
            // Invoices open the invoice date setup with issue date, due date and number; estimates
            // open the estimate setup with number and date. Both return through 808.
            case R.id.invoice_title_rl:
                if (documentType == 0) {
                    intent = new Intent(this, InvoiceDateSetupActivityTab.class);
                    Bundle dataIn = new Bundle();
                    dataIn.putLong("invoice_date", issueDate);
                    dataIn.putLong("due_date", dueDate);
                    dataIn.putInt("invoice_num", invoiceNumber);
                    intent.putExtra("data", dataIn);
                } else {
                    intent = new Intent(this, EstimateDateSetupActivityTab.class);
                    Bundle dataIn = new Bundle();
                    dataIn.putInt("estimate_num", invoiceNumber);
                    dataIn.putLong("estimate_date", issueDate);
                    intent.putExtra("data", dataIn);
                }
                startActivityForResult(intent, 808);
                break;
            // The discount screen gets the current style, amount style and value and returns the
            // new ones through 862.
            case R.id.sub_discount_rl:
                intent = new Intent(this, DiscountAndMarkupActivityTab.class);
                intent.putExtra("currency_style", discountCurrency);
                intent.putExtra("discount_style", discountStyle);
                intent.putExtra("discount_value", discountValue);
                startActivityForResult(intent, 862);
                break;
            default:
                break;
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_invoice_l);
        setDialogSize();
        currencyCode = MyApplication.currencySymbol;
        final Intent intent = getIntent();
        if (intent != null) {
            documentType = intent.getIntExtra("data_type", 0);
        }
        if (intent.hasExtra("client_id")) {
            clientId = intent.getStringExtra("client_id");
        }
        if (intent.hasExtra("first_set")) {
            firstSet = intent.getBooleanExtra("first_set", false);
        }
        if (intent.hasExtra("first_set_in")) {
            firstSetIn = intent.getBooleanExtra("first_set_in", false);
        }
        // A data_id means edit mode; estimateID is read only when no data_id is given.
        if (intent.hasExtra("data_id")) {
            invoiceId = intent.getStringExtra("data_id");
            isEdit = true;
        } else if (intent.hasExtra("estimateID")) {
            estimateId = intent.getStringExtra("estimateID");
        }
        if (intent.hasExtra("from_client")) {
            intent.getBooleanExtra("from_client", false);
        }
        // issueInvoice takes the client from the clientID extra, replacing any client_id read
        // above.
        if (intent.hasExtra("issueInvoice")) {
            clientId = intent.getStringExtra("clientID");
            issueInvoice = true;
        }
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The toolbar title follows type and mode; only new documents take the current company,
        // since edited ones load theirs from storage.
        if (documentType == 0) {
            if (isEdit) {
                getSupportActionBar().setTitle(R.string.edit_invoice);
            } else {
                getSupportActionBar().setTitle(R.string.new_invoice);
                companyId = MyApplication.companyId;
            }
        } else if (isEdit) {
            getSupportActionBar().setTitle(R.string.edit_estimate);
        } else {
            getSupportActionBar().setTitle(R.string.new_estimate);
            companyId = MyApplication.companyId;
        }
        // Shared preferences file where saving records set_invoice.
        preferences2 = getSharedPreferences("com.appxy.invoice", MODE_PRIVATE);
        storageDir = app.util.AppUtils.getStorageDirPath(this);
        photoPaths = new ArrayList<>();
        dataAccess = new InvoiceDao(this);
        items = new ArrayList<>();
        deletedItems = new ArrayList<>();
        taxRates = new ArrayList<>();
        taxSummaries = new ArrayList<>();
        attachmentNames = new ArrayList<>();
        // Two threads let the loader and a later save sync run side by side.
        executor = Executors.newFixedThreadPool(2);
        titleLayout = (RelativeLayout) findViewById(R.id.invoice_title_rl);
        titleView = (TextView) findViewById(R.id.title_tv);
        dueDateView = (TextView) findViewById(R.id.due_date_tv);
        TextView payStatusView = (TextView) findViewById(R.id.pay_status_tv);
        TextView sentStatusView = (TextView) findViewById(R.id.sent_status_tv);
        clientNameView = (TextView) findViewById(R.id.add_client);
        avatarView = (CircleImageView) findViewById(R.id.avatar_iv);
        addItemsView = (TextView) findViewById(R.id.add_items);
        addPhotoView = (TextView) findViewById(R.id.add_photo);
        clientDeleteIcon = (ImageView) findViewById(R.id.client_delete_iv);
        itemListView = (MyListView) findViewById(R.id.item_listView);
        photoListView = (MyListView) findViewById(R.id.photo_listView);
        taxListView = (MyListView) findViewById(R.id.tax_listView);
        LinearLayout sumTaxLayout = (LinearLayout) findViewById(R.id.sum_tax_ll);
        amountDataLayout = (LinearLayout) findViewById(R.id.amount_data_ll);
        subtotalView = (TextView) findViewById(R.id.subtotal_tv);
        discountView = (TextView) findViewById(R.id.sub_discount_tv);
        subDiscountLayout = (RelativeLayout) findViewById(R.id.sub_discount_rl);
        discountTitleView = (TextView) findViewById(R.id.sub_discount_title_tv);
        vatTitleView = (TextView) findViewById(R.id.vat_title);
        vatView = (TextView) findViewById(R.id.vat_tv);
        totalView = (TextView) findViewById(R.id.total_tv);
        addPaymentButton = (TextView) findViewById(R.id.add_payment_bt);
        addPaymentLayout = (RelativeLayout) findViewById(R.id.add_payment_rl);
        paidAmountView = (TextView) findViewById(R.id.paid_amount_tv);
        balanceDueView = (TextView) findViewById(R.id.balance_due_tv);
        noteEditText = (EditText) findViewById(R.id.note_et);
        textCountView = (TextView) findViewById(R.id.text_count_tv);
        paidLayout = (LinearLayout) findViewById(R.id.paid_ll);
        deleteButton = (TextView) findViewById(R.id.delete_bt);
        // Estimates take no payments, so the paid block is hidden.
        if (documentType == 1) {
            paidLayout.setVisibility(View.GONE);
        }
        itemAdapter = new AddedItemAdapter(this);
        itemListView.setAdapter(itemAdapter);
        itemListView.setDividerHeight(0);
        taxAdapter = new SumTaxAdapter(this);
        taxListView.setAdapter(taxAdapter);
        taxListView.setDividerHeight(0);
        photoAdapter = new ImageListAdapter(this);
        photoListView.setAdapter(photoAdapter);
        // New lines are passed whole so unsaved data can be edited; stored lines are passed by id,
        // with the unit price as well for type 2. The item screen returns through 870.
        itemListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Bundle bundle = items.get(position);
                boolean isNew = bundle.getBoolean("isNew");
                bundle.getBoolean("isEdit");
                Intent intent = new Intent(AddInvoiceActivityTab.this, ItemConfigureActivityTab.class);
                intent.putExtra("allowTax", allowTax);
                intent.putExtra("allowDiscount", allowDiscount);
                intent.putExtra("tax_inclusive", taxInclusive);
                intent.putExtra("discountInfo", discountInfo);
                if (isNew) {
                    intent.putExtra("data", items.get(position));
                } else {
                    String itemId = bundle.getString("data_id");
                    intent.putExtra("isNew", isNew);
                    intent.putExtra("item_id", itemId);
                    if (bundle.getInt("data_type") == 2) {
                        intent.putExtra("unit_price", bundle.getDouble("item_unit_price"));
                    }
                }
                startActivityForResult(intent, 870);
            }
        });
        // Long-pressing a line opens a delete dialog; RemoveItemClickListener gets the position,
        // line total and tax rate.
        itemListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                                           int position, long id) {
                Bundle item = items.get(position);
                item.getString("data_id");
                double total = item.getDouble("total_amount");
                double tax = item.getDouble("tax_rate");
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(AddInvoiceActivityTab.this);
                View contentView = LayoutInflater.from(AddInvoiceActivityTab.this)
                        .inflate(R.layout.dialog_delete, null);
                builder.setView(contentView);
                Dialog dialog = builder.create();
                dialog.show();
                TextView removeView = (TextView) contentView.findViewById(R.id.delete_tv);
                removeView.setOnClickListener(new RemoveItemClickListener(AddInvoiceActivityTab.this, position, total,
                        tax, dialog));
                return true;
            }
        });
        // The preview screen gets all photo paths and the tapped index, and returns the surviving
        // list through 853.
        photoListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(AddInvoiceActivityTab.this, ImagePreviewActivityTab.class);
                intent.putStringArrayListExtra("photos", photoPaths);
                intent.putExtra("index", position);
                startActivityForResult(intent, 853);
            }
        });
        // Long-pressing a photo deletes its file and removes it from the list, keeping attachments
        // in step.
        photoListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                                           final int position, long id) {
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(AddInvoiceActivityTab.this);
                View contentView = LayoutInflater.from(AddInvoiceActivityTab.this)
                        .inflate(R.layout.dialog_delete, null);
                builder.setView(contentView);
                final Dialog dialog = builder.create();
                dialog.show();
                TextView removeView = (TextView) contentView.findViewById(R.id.delete_tv);
                removeView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String imagePath = photoPaths.get(position);
                        if (imagePath != null) {
                            File file = new File(imagePath);
                            if (file.exists()) {
                                file.delete();
                            }
                        }
                        // The photo leaves the list too, as after the preview (853).
                        photoPaths.remove(position);
                        showPhotoPaths();
                        dialog.dismiss();
                    }
                });
                return true;
            }
        });
        // Touching the note shows the cursor again; returning false lets the normal touch handling
        // continue.
        noteEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                noteEditText.setCursorVisible(true);
                return false;
            }
        });
        noteEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Caps the note at 1000 characters by truncating and placing the cursor at the end;
            // the setText call re-enters this watcher with a length of 1000. description is
            // updated, trimmed, only for non-empty text, so clearing the note keeps its last
            // value.
            @Override
            public void afterTextChanged(Editable s) {
                long number = s.length();
                if (number <= 1000) {
                    textCountView.setText(number + "/1000");
                    if (number > 0) {
                        description = s.toString().trim();
                    }
                } else {
                    noteEditText.setText(s.toString().substring(0, 1000));
                    noteEditText.setSelection(1000);
                }
            }
        });
        // New document: no data_id was given, so everything comes from settings, the launch extras
        // and, for a conversion, the estimate.
        if (TextUtils.isEmpty(invoiceId)) {
            // A client passed at launch is shown at once together with its avatar.
            if (!TextUtils.isEmpty(clientId)) {
                ClientInfo clientInfo = dataAccess.getClient(clientId);
                if (clientInfo != null) {
                    clientName = clientInfo.name;
                    clientAvatar = clientInfo.photoId;
                    clientNameView.setText(clientName);
                    clientNameView.setTextColor(getResources().getColor(R.color.text_color));
                    clientDeleteIcon.setVisibility(View.VISIBLE);
                    if (previewMenuItem != null) {
                        previewMenuItem.setVisible(true);
                    }
                    if (!TextUtils.isEmpty(clientAvatar)) {
                        String avatarPath = app.outline.TextAndExportUtils.appendBoth(new StringBuilder().append(storageDir)
                                .append("/Image/crop/"), clientAvatar, ".jpg");
                        if (CommonUtils.fileExists(avatarPath)) {
                            Bitmap bitmap = BitmapFactory.decodeFile(avatarPath);
                            int bitmapHeight = bitmap.getHeight();
                            float scale = (float) app.util.AppUtils.dpToPx(this, 32.0F) / bitmapHeight;
                            Matrix matrix = new Matrix();
                            matrix.setScale(scale, scale);
                            Bitmap scaled = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                                    matrix, true);
                            avatarView.setImageBitmap(scaled);
                        }
                    }
                }
            }
            // Must run before the parsing below, which reads discountInfo, taxInfo, paymentInfo
            // and designInfo filled here.
            loadInvoiceNumber(false);

            DiscountInfo discount = SyncHelper.discountFromJson(discountInfo);
            if (discount != null) {
                boolean enableDiscount = discount.apply;
                int enableDiscountNet = discount.applyStyle;
                int enableDiscountStyle = discount.style;
                int currencyStyleDiscount = discount.amountStyle;
                double valueDiscount = discount.value;
                // Disabled discounts set allowDiscount to -1 and keep the default style and value;
                // enabled ones copy the style, amount style and value.
                if (!enableDiscount) {
                    allowDiscount = -1;
                } else {
                    allowDiscount = enableDiscountNet;
                    discountStyle = enableDiscountStyle;
                    discountCurrency = currencyStyleDiscount;
                    discountValue = valueDiscount;
                }
            }

            TaxInfo taxInfo1 = SyncHelper.taxSettingsFromJson(taxInfo);
            // allowTax is assigned inside the condition, 1 when tax applies and otherwise 0, and
            // only then is the inclusive flag read. Without tax settings allowTax keeps its
            // default of 1.
            if (taxInfo1 != null && (allowTax = taxInfo1.apply ? 1 : 0) == 1) {
                taxInclusive = taxInfo1.inclusive ? 1 : 0;
            }
            PaymentInfo paymentInfo1 = SyncHelper.billingFromJson(paymentInfo);
            if (paymentInfo1 != null) {
                termDays = paymentInfo1.dueTerms;
            }
            // The design's default comment pre-fills the note for a new document.
            if (!TextUtils.isEmpty(designInfo)) {
                String note = SyncHelper.designFromJson(designInfo).comments;
                noteEditText.setText(note);
                description = note;
            }
            if (documentType == 0) {
                app.outline.TextAndExportUtils.setIntText(new StringBuilder()
                        .append(getResources().getString(R.string.invoice)).append(" #").append(numberPrefix),
                        invoiceNumber, titleView);
            } else {
                app.outline.TextAndExportUtils.setIntText(new StringBuilder()
                        .append(getResources().getString(R.string.estimate)).append(" #").append(numberPrefix),
                        invoiceNumber, titleView);
            }
            // Both the issue date and the start of the due-date count are local midnight today.
            Calendar calendar = CommonUtils.createCalendar(Calendar.HOUR_OF_DAY, 0, Calendar.MINUTE, 0);
            long todayMillis = CommonUtils.setCalendarTime(calendar, Calendar.SECOND, 0, Calendar.MILLISECOND, 0);
            this.todayMillis = todayMillis;
            issueDate = todayMillis;
            // Due date is today plus termDays, and the text uses the same phrases as updateDueText
            // for 0, 1 and more days. Example: termDays 14 shows today followed by due in 14 days.
            if (documentType == 0) {
                calendar.add(Calendar.DAY_OF_MONTH, termDays);
                dueDate = calendar.getTimeInMillis();
                if (termDays > 1) {
                    dueDateView.setText(getResources().getString(R.string.today) + ", "
                            + getResources().getString(R.string.due_in_days).replace("xxx", "" + termDays));
                } else if (termDays == 1) {
                    dueDateView.setText(getResources().getString(R.string.today) + ", "
                            + getResources().getString(R.string.due_tomorrow));
                } else {
                    dueDateView.setText(getResources().getString(R.string.today) + ", "
                            + getResources().getString(R.string.due_today));
                }
            } else {
                dueDateView.setText(app.util.AppUtils.formatMediumDateAlt(todayMillis));
            }
            if (!TextUtils.isEmpty(estimateId)) {
                // converting an estimate: copy its data and items
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // The estimate's fields, client and lines are read on the executor and
                        // written straight into fields; uiHandler then shows them.
                        final String estimateIdCopy = estimateId;
                        Cursor cursor = dataAccess.getInvoiceCursor(estimateIdCopy);
                        if (cursor.getCount() > 0) {
                            taxInclusive = AppUtils.getIntColumn(cursor, "in_tax_inclusive");
                            clientId = cursor.getString(cursor.getColumnIndex("data_client_id"));
                            // This stored total is replaced when the handler sums the copied
                            // lines.
                            subtotal = cursor.getDouble(cursor.getColumnIndex("total_amount"));
                            designInfo = cursor.getString(cursor.getColumnIndex("data_design_info"));
                            description = cursor.getString(cursor.getColumnIndex("data_description"));
                            attachments = cursor.getString(cursor.getColumnIndex("in_attachments"));
                            companyInfo = cursor.getString(cursor.getColumnIndex("data_company_info"));
                            paymentInfo = cursor.getString(cursor.getColumnIndex("data_payment_info"));
                            customLabels = cursor.getString(cursor.getColumnIndex("data_custom_labels"));
                            discountCurrency = cursor.getInt(cursor.getColumnIndex("item_discount_currency_style"));
                            discountStyle = cursor.getInt(cursor.getColumnIndex("item_discount_style"));
                            discountValue = cursor.getDouble(cursor.getColumnIndex("item_discount_value"));
                            // An estimate without its own note falls back to the design's default
                            // comment.
                            if (TextUtils.isEmpty(description) && !TextUtils.isEmpty(designInfo)) {
                                description = SyncHelper.designFromJson(designInfo).comments;
                            }
                        }
                        cursor.close();
                        ClientInfo clientInfo = dataAccess.getClient(clientId);
                        if (clientInfo != null) {
                            clientName = clientInfo.name;
                            clientAvatar = clientInfo.photoId;
                            // A missing or unreadable avatar file is caught and printed, leaving
                            // avatarBitmap unset.
                            if (!TextUtils.isEmpty(clientAvatar)) {
                                String avatarPath = storageDir + "/Image/crop/" + clientAvatar + ".jpg";
                                try {
                                    Bitmap bitmap = BitmapFactory.decodeFile(avatarPath);
                                    int bitmapHeight = bitmap.getHeight();
                                    float scale = (float) app.util.AppUtils.dpToPx(AddInvoiceActivityTab.this, 32.0F) / bitmapHeight;
                                    Matrix matrix = new Matrix();
                                    matrix.setScale(scale, scale);
                                    avatarBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                                            bitmap.getHeight(), matrix, true);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        // The copied lines replace any already present.
                        items.clear();
                        Cursor itemCursor = dataAccess.getItemsOfEstimate(estimateIdCopy);
                        while (itemCursor.moveToNext()) {
                            int itemType = itemCursor.getInt(itemCursor.getColumnIndex("data_type"));
                            String itemName = itemCursor.getString(itemCursor.getColumnIndex("item_name"));
                            double itemCost = itemCursor.getDouble(itemCursor.getColumnIndex("item_cost"));
                            String itemId = itemCursor.getString(itemCursor.getColumnIndex("data_id"));
                            String itemCode = itemCursor.getString(itemCursor.getColumnIndex("item_code"));
                            String clientId = itemCursor.getString(itemCursor.getColumnIndex("data_client_id"));
                            String description = itemCursor.getString(itemCursor.getColumnIndex("data_description"));
                            double unitPrice = itemCursor.getDouble(itemCursor.getColumnIndex("item_unit_price"));
                            String unitType = itemCursor.getString(itemCursor.getColumnIndex("item_unit_type"));
                            double quantity = itemCursor.getDouble(itemCursor.getColumnIndex("item_quantity"));
                            int discountCurrency = itemCursor.getInt(itemCursor.getColumnIndex("item_discount_currency_style"));
                            int discountStyle = itemCursor.getInt(itemCursor.getColumnIndex("item_discount_style"));
                            double discountValue = itemCursor.getDouble(itemCursor.getColumnIndex("item_discount_value"));
                            int starred = itemCursor.getInt(itemCursor.getColumnIndex("data_starred"));
                            String taxId = itemCursor.getString(itemCursor.getColumnIndex("item_tax_id"));
                            double tax = itemCursor.getDouble(itemCursor.getColumnIndex("item_tax_rate"));
                            String taxName = itemCursor.getString(itemCursor.getColumnIndex("item_tax_name"));
                            String link_estimate = itemCursor.getString(itemCursor.getColumnIndex("data_link_estimate"));
                            String father_id = itemCursor.getString(itemCursor.getColumnIndex("data_father_id"));
                            String item_e_category_id = itemCursor.getString(itemCursor.getColumnIndex("item_e_category_id"));
                            double e_tax = itemCursor.getDouble(itemCursor.getColumnIndex("item_e_tax"));
                            double e_amount = itemCursor.getDouble(itemCursor.getColumnIndex("item_e_amount"));
                            String e_attachment = itemCursor.getString(itemCursor.getColumnIndex("item_e_attachment"));
                            long data_date0 = itemCursor.getLong(itemCursor.getColumnIndex("data_date0"));
                            long data_date1 = itemCursor.getLong(itemCursor.getColumnIndex("data_date1"));
                            int item_time_isAllDay = itemCursor.getInt(itemCursor.getColumnIndex("item_time_isAllDay"));
                            String data_attribute0 = itemCursor.getString(itemCursor.getColumnIndex("data_attribute0"));
                            String data_attribute1 = itemCursor.getString(itemCursor.getColumnIndex("data_attribute1"));
                            String data_attribute2 = itemCursor.getString(itemCursor.getColumnIndex("data_attribute2"));
                            String data_attribute3 = itemCursor.getString(itemCursor.getColumnIndex("data_attribute3"));
                            String data_attribute4 = itemCursor.getString(itemCursor.getColumnIndex("data_attribute4"));
                            int category_icon = 0;
                            String category_name = "";
                            if (!TextUtils.isEmpty(item_e_category_id)) {
                                Cursor categoryCursor = dataAccess.queryCategory(item_e_category_id, MyApplication.userId);
                                if (categoryCursor.getCount() > 0) {
                                    category_icon = AppUtils.getIntColumn(categoryCursor, "c_icon");
                                    category_name = categoryCursor.getString(categoryCursor.getColumnIndex("c_name"));
                                }
                                categoryCursor.close();
                            }
                            Bundle bundle = new Bundle();
                            // Type 2 lines keep their id and are treated as existing; other types
                            // get a fresh id and are inserted as new lines of the invoice. The
                            // link_estimate put here is then replaced by the stored value further
                            // down.
                            if (itemType == 2) {
                                bundle.putString("data_id", itemId);
                                bundle.putBoolean("isNew", false);
                                bundle.putBoolean("isEdit", true);
                                bundle.putString("link_estimate", estimateIdCopy);
                            } else {
                                bundle.putString("data_id", UUID.randomUUID().toString());
                                bundle.putBoolean("isNew", true);
                                bundle.putBoolean("isEdit", false);
                            }
                            bundle.putInt("data_type", itemType);
                            bundle.putString("data_client_id", clientId);
                            bundle.putLong("data_date0", data_date0);
                            bundle.putLong("data_date1", data_date1);
                            bundle.putString("data_description", description);
                            bundle.putInt("data_starred", starred);
                            bundle.putDouble("item_cost", itemCost);
                            bundle.putString("item_code", itemCode);
                            bundle.putInt("item_discount_style", discountStyle);
                            bundle.putInt("item_discount_currency_style", discountCurrency);
                            bundle.putDouble("item_discount_value", discountValue);
                            bundle.putString("item_name", itemName);
                            bundle.putDouble("item_unit_price", unitPrice);
                            bundle.putString("item_unit_type", unitType);
                            bundle.putDouble("item_quantity", quantity);
                            bundle.putString("tax_id", taxId);
                            bundle.putString("tax_name", taxName);
                            bundle.putDouble("tax_rate", tax);
                            bundle.putInt("tax_inclusive", taxInclusive);
                            bundle.putDouble("item_e_amount", e_amount);
                            bundle.putString("item_e_attachment", e_attachment);
                            bundle.putInt("category_icon", category_icon);
                            bundle.putString("category_id", item_e_category_id);
                            bundle.putString("category_name", category_name);
                            bundle.putDouble("e_tax", e_tax);
                            bundle.putString("link_estimate", link_estimate);
                            bundle.putString("data_father_id", father_id);
                            bundle.putInt("item_time_isAllDay", item_time_isAllDay);
                            bundle.putString("data_attribute0", data_attribute0);
                            bundle.putString("data_attribute1", data_attribute1);
                            bundle.putString("data_attribute2", data_attribute2);
                            bundle.putString("data_attribute3", data_attribute3);
                            bundle.putString("data_attribute4", data_attribute4);
                            // Every copied line is marked changed so saveInvoice writes it under
                            // the new invoice.
                            bundle.putBoolean("isChange", true);

                            // Plain double arithmetic, unlike the BigDecimal steps used elsewhere.
                            // Example: 4 × 25 with 10% off gives 90, with 5 off gives 95, and with
                            // a 10% markup gives 110.
                            double itemTotalAmount = unitPrice * quantity;
                            double itemTotal;
                            if (discountStyle == 0) {
                                // discount
                                if (discountCurrency == 0) {
                                    itemTotal = (1 - discountValue / 100) * itemTotalAmount;
                                } else {
                                    itemTotal = itemTotalAmount - discountValue;
                                }
                            } else {
                                // markup
                                if (discountCurrency == 0) {
                                    itemTotal = (discountValue / 100 + 1) * itemTotalAmount;
                                } else {
                                    itemTotal = itemTotalAmount + discountValue;
                                }
                            }
                            bundle.putDouble("total_amount", itemTotal);
                            items.add(bundle);
                        }
                        itemCursor.close();
                        // The handler rebuilds subtotal and tax maps from these lines and repaints
                        // the screen.
                        uiHandler.sendEmptyMessage(0);
                    }
                });
            }

            // An issueInvoice launch carries a line in its data extra, which is merged like a
            // returned line.
            if (issueInvoice) {
                addItemFromResult(intent);
            }

            // The discount row appears only when discounts are allowed, showing a percent or a
            // money amount.
            if (allowDiscount == -1 || allowDiscount == 0) {
                subDiscountLayout.setVisibility(View.GONE);
            } else {
                subDiscountLayout.setVisibility(View.VISIBLE);
                if (discountCurrency == 0) {
                    discountView.setText(discountValue + "%");
                } else {
                    app.outline.TextAndExportUtils.setMoneyText(new StringBuilder().append(currencyCode), discountValue,
                            discountView);
                }
            }
        } else {
            // Edit mode: the delete button is shown and the whole document is loaded on the
            // executor.
            deleteButton.setVisibility(View.VISIBLE);
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    final String uuid = invoiceId;
                    Cursor cursor = dataAccess.getInvoiceCursor(uuid);
                    // All document fields are read only when the row exists; otherwise the
                    // defaults stay and the handler still runs.
                    if (cursor.getCount() > 0) {
                        documentType = AppUtils.getIntColumn(cursor, "data_type");
                        invoiceNumber = cursor.getInt(cursor.getColumnIndex("in_number"));
                        issueDate = cursor.getLong(cursor.getColumnIndex("data_date0"));
                        dueDate = cursor.getLong(cursor.getColumnIndex("data_date1"));
                        cursor.getDouble(cursor.getColumnIndex("total_amount"));
                        cursor.getDouble(cursor.getColumnIndex("balance_amount"));
                        numberId = cursor.getString(cursor.getColumnIndex("in_number_id"));
                        createdAt = cursor.getLong(cursor.getColumnIndex("data_createAt"));
                        attachments = cursor.getString(cursor.getColumnIndex("in_attachments"));
                        description = cursor.getString(cursor.getColumnIndex("data_description"));
                        taxInclusive = cursor.getInt(cursor.getColumnIndex("in_tax_inclusive"));
                        discountCurrency = cursor.getInt(cursor.getColumnIndex("item_discount_currency_style"));
                        discountStyle = cursor.getInt(cursor.getColumnIndex("item_discount_style"));
                        discountValue = cursor.getDouble(cursor.getColumnIndex("item_discount_value"));
                        clientId = cursor.getString(cursor.getColumnIndex("data_client_id"));
                        allowDiscount = cursor.getInt(cursor.getColumnIndex("in_allow_discount"));
                        allowTax = cursor.getInt(cursor.getColumnIndex("in_allow_tax"));
                        hasSent = cursor.getInt(cursor.getColumnIndex("in_hasSent"));
                        estimateState = cursor.getInt(cursor.getColumnIndex("in_estimate_state"));
                        linkEstimate = cursor.getString(cursor.getColumnIndex("data_link_estimate"));
                        designInfo = cursor.getString(cursor.getColumnIndex("data_design_info"));
                        companyInfo = cursor.getString(cursor.getColumnIndex("data_company_info"));
                        paymentInfo = cursor.getString(cursor.getColumnIndex("data_payment_info"));
                        customLabels = cursor.getString(cursor.getColumnIndex("data_custom_labels"));
                        remindDate = cursor.getLong(cursor.getColumnIndex("remindDate"));
                        notificationHistory = cursor.getString(cursor.getColumnIndex("notifi_history"));
                        companyId = cursor.getString(cursor.getColumnIndex("company_id"));
                        // Paid amount is the sum stored for this document, used by the handler for
                        // the balance.
                        paidAmount = dataAccess.getPaidAmount(uuid);
                        ClientInfo clientInfo = dataAccess.getClient(clientId);
                        if (clientInfo != null) {
                            clientName = clientInfo.name;
                            clientAvatar = clientInfo.photoId;
                            if (!TextUtils.isEmpty(clientAvatar)) {
                                String avatarPath = storageDir + "/Image/crop/" + clientAvatar + ".jpg";
                                try {
                                    Bitmap bitmap = BitmapFactory.decodeFile(avatarPath);
                                    int bitmapHeight = bitmap.getHeight();
                                    float scale = (float) app.util.AppUtils.dpToPx(AddInvoiceActivityTab.this, 32.0F) / bitmapHeight;
                                    Matrix matrix = new Matrix();
                                    matrix.setScale(scale, scale);
                                    avatarBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                                            bitmap.getHeight(), matrix, true);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        Cursor itemCursor;
                        ArrayList<Bundle> itemsTemp = new ArrayList<>();
                        // The loaded document's own type picks the line query, since documentType
                        // was just read from the row.
                        if (documentType == 0) {
                            itemCursor = dataAccess.getItemsOfInvoice(uuid);
                        } else {
                            itemCursor = dataAccess.getItemsOfEstimate(uuid);
                        }
                        while (itemCursor.moveToNext()) {
                            String itemId = itemCursor.getString(itemCursor.getColumnIndex("data_id"));
                            int itemType = itemCursor.getInt(itemCursor.getColumnIndex("data_type"));
                            String clientId = itemCursor.getString(itemCursor.getColumnIndex("data_client_id"));
                            long data_date0 = itemCursor.getLong(itemCursor.getColumnIndex("data_date0"));
                            long data_date1 = itemCursor.getLong(itemCursor.getColumnIndex("data_date1"));
                            long data_createAt = itemCursor.getLong(itemCursor.getColumnIndex("data_createAt"));
                            String description = itemCursor.getString(itemCursor.getColumnIndex("data_description"));
                            int starred = itemCursor.getInt(itemCursor.getColumnIndex("data_starred"));
                            double itemCost = itemCursor.getDouble(itemCursor.getColumnIndex("item_cost"));
                            String itemCode = itemCursor.getString(itemCursor.getColumnIndex("item_code"));
                            int discountStyle = itemCursor.getInt(itemCursor.getColumnIndex("item_discount_style"));
                            int discountCurrency = itemCursor.getInt(itemCursor.getColumnIndex("item_discount_currency_style"));
                            double discountValue = itemCursor.getDouble(itemCursor.getColumnIndex("item_discount_value"));
                            String itemName = itemCursor.getString(itemCursor.getColumnIndex("item_name"));
                            double unitPrice = itemCursor.getDouble(itemCursor.getColumnIndex("item_unit_price"));
                            String unitType = itemCursor.getString(itemCursor.getColumnIndex("item_unit_type"));
                            double quantity = itemCursor.getDouble(itemCursor.getColumnIndex("item_quantity"));
                            String taxId = itemCursor.getString(itemCursor.getColumnIndex("item_tax_id"));
                            String taxName = itemCursor.getString(itemCursor.getColumnIndex("item_tax_name"));
                            double tax = itemCursor.getDouble(itemCursor.getColumnIndex("item_tax_rate"));
                            int taxInclusive = itemCursor.getInt(itemCursor.getColumnIndex("item_tax_inclusive"));
                            double item_e_amount = itemCursor.getDouble(itemCursor.getColumnIndex("item_e_amount"));
                            String item_e_attachment = itemCursor.getString(itemCursor.getColumnIndex("item_e_attachment"));
                            String item_e_category_id = itemCursor.getString(itemCursor.getColumnIndex("item_e_category_id"));
                            double item_e_tax = itemCursor.getDouble(itemCursor.getColumnIndex("item_e_tax"));
                            int item_time_isAllDay = itemCursor.getInt(itemCursor.getColumnIndex("item_time_isAllDay"));
                            String link_estimate = itemCursor.getString(itemCursor.getColumnIndex("data_link_estimate"));
                            String father_id = itemCursor.getString(itemCursor.getColumnIndex("data_father_id"));
                            String data_attribute0 = itemCursor.getString(itemCursor.getColumnIndex("data_attribute0"));
                            String data_attribute1 = itemCursor.getString(itemCursor.getColumnIndex("data_attribute1"));
                            String data_attribute2 = itemCursor.getString(itemCursor.getColumnIndex("data_attribute2"));
                            String data_attribute3 = itemCursor.getString(itemCursor.getColumnIndex("data_attribute3"));
                            String data_attribute4 = itemCursor.getString(itemCursor.getColumnIndex("data_attribute4"));
                            int category_icon = 0;
                            String category_name = "";
                            if (!TextUtils.isEmpty(item_e_category_id)) {
                                Cursor categoryCursor = dataAccess.queryCategory(item_e_category_id, MyApplication.userId);
                                if (categoryCursor.getCount() > 0) {
                                    category_icon = AppUtils.getIntColumn(categoryCursor, "c_icon");
                                    category_name = categoryCursor.getString(categoryCursor.getColumnIndex("c_name"));
                                }
                                categoryCursor.close();
                            }

                            Bundle bundle = new Bundle();
                            bundle.putBoolean("isEdit", true);
                            bundle.putBoolean("isNew", false);
                            bundle.putString("data_id", itemId);
                            bundle.putInt("data_type", itemType);
                            bundle.putString("data_client_id", clientId);
                            bundle.putLong("data_date0", data_date0);
                            bundle.putLong("data_date1", data_date1);
                            bundle.putString("data_description", description);
                            bundle.putInt("data_starred", starred);
                            bundle.putDouble("item_cost", itemCost);
                            bundle.putString("item_code", itemCode);
                            bundle.putInt("item_discount_style", discountStyle);
                            bundle.putInt("item_discount_currency_style", discountCurrency);
                            bundle.putDouble("item_discount_value", discountValue);
                            bundle.putString("item_name", itemName);
                            bundle.putDouble("item_unit_price", unitPrice);
                            bundle.putString("item_unit_type", unitType);
                            bundle.putDouble("item_quantity", quantity);
                            bundle.putString("tax_id", taxId);
                            bundle.putString("tax_name", taxName);
                            bundle.putDouble("tax_rate", tax);
                            bundle.putInt("tax_inclusive", taxInclusive);
                            // The stored creation time goes under createAt so an update keeps it.
                            bundle.putLong("createAt", data_createAt);
                            bundle.putDouble("item_e_amount", item_e_amount);
                            bundle.putString("item_e_attachment", item_e_attachment);
                            bundle.putInt("category_icon", category_icon);
                            bundle.putString("category_id", item_e_category_id);
                            bundle.putString("category_name", category_name);
                            bundle.putDouble("e_tax", item_e_tax);
                            bundle.putString("link_estimate", link_estimate);
                            bundle.putString("data_father_id", father_id);
                            bundle.putInt("item_time_isAllDay", item_time_isAllDay);
                            bundle.putString("data_attribute0", data_attribute0);
                            bundle.putString("data_attribute1", data_attribute1);
                            bundle.putString("data_attribute2", data_attribute2);
                            bundle.putString("data_attribute3", data_attribute3);
                            bundle.putString("data_attribute4", data_attribute4);
                            // Loaded lines are not written by saveInvoice unless isChange becomes
                            // true.
                            bundle.putBoolean("isChange", false);

                            BigDecimal bigDiscount;
                            if (discountStyle == 0) {
                                // discount
                                if (discountCurrency == 0) {
                                    // Line totals are recomputed from the stored fields. Example:
                                    // 2 × 50 with a 10% line discount gives an adjustment of
                                    // -10.00 and a total of 90.00.
                                    bigDiscount = CommonUtils.divideWithScale(100,
                                            new BigDecimal(AppUtils.appendDouble(new StringBuilder(), -quantity, ""))
                                            .multiply(new BigDecimal(AppUtils.concatDouble(unitPrice, "")))
                                            .multiply(new BigDecimal(AppUtils.concatDouble(discountValue, ""))),
                                            5, BigDecimal.ROUND_HALF_UP).setScale(2, BigDecimal.ROUND_HALF_UP);
                                } else {
                                    bigDiscount = new BigDecimal(AppUtils.appendDouble(new StringBuilder(), -discountValue, ""));
                                }
                            } else {
                                // markup
                                if (discountCurrency == 0) {
                                    bigDiscount = CommonUtils.divideWithScale(100,
                                            new BigDecimal(AppUtils.concatDouble(quantity, ""))
                                            .multiply(new BigDecimal(AppUtils.concatDouble(unitPrice, "")))
                                            .multiply(new BigDecimal(AppUtils.concatDouble(discountValue, ""))),
                                            5, BigDecimal.ROUND_HALF_UP).setScale(2, BigDecimal.ROUND_HALF_UP);
                                } else {
                                    bigDiscount = new BigDecimal(AppUtils.concatDouble(discountValue, ""));
                                }
                            }
                            double totalItem = AppUtils.multiplyAddAndRound(new BigDecimal(AppUtils.concatDouble(quantity, "")),
                                    new BigDecimal(AppUtils.concatDouble(unitPrice, "")), bigDiscount, 2,
                                    BigDecimal.ROUND_HALF_UP);
                            bundle.putDouble("total_amount", totalItem);
                            itemsTemp.add(bundle);
                        }
                        itemCursor.close();
                        // photoPaths is rebuilt from the stored names, each mapped to
                        // Image/crop/name.jpg.
                        photoPaths.clear();
                        if (!TextUtils.isEmpty(attachments)) {
                            String[] names = attachments.split("\\n");
                            for (int i = 0; i < names.length; i++) {
                                String nameTemp = app.outline.TextAndExportUtils.appendBoth(new StringBuilder(), names[i], ".jpg");
                                String path = storageDir + "/Image/crop/" + nameTemp;
                                photoPaths.add(path);
                            }
                        }
                        // items is replaced only after every line is read, in one step.
                        items.clear();
                        items.addAll(itemsTemp);
                    }
                    cursor.close();
                    // Called with true so the stored number and sequence id are kept and only the
                    // prefix is refreshed.
                    loadInvoiceNumber(true);
                    uiHandler.sendEmptyMessage(0);
                }
            });
        }
        // Listeners are registered after both setup paths, so clicks can arrive before a
        // background load has finished.
        titleLayout.setOnClickListener(this);
        clientNameView.setOnClickListener(this);
        addItemsView.setOnClickListener(this);
        addPhotoView.setOnClickListener(this);
        subDiscountLayout.setOnClickListener(this);
        addPaymentButton.setOnClickListener(this);
        clientDeleteIcon.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_new_invoice, menu);
        // Preview stays hidden until there is a stored document or a source estimate; picking a
        // client later shows it.
        previewMenuItem = menu.findItem(R.id.preview);
        if (TextUtils.isEmpty(invoiceId) && TextUtils.isEmpty(estimateId)) {
            previewMenuItem.setVisible(false);
        } else {
            previewMenuItem.setVisible(true);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // The shared pending payments are cleared so the next screen starts empty; the save task
        // works on its own copy. shutdown lets queued tasks finish but accepts no new ones.
        PendingPayments.payments.clear();
        executor.shutdown();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent.hasExtra("item_list")) {
            final ArrayList<InvoiceItem> itemList = intent.getParcelableArrayListExtra("item_list");
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    for (InvoiceItem item : itemList) {
                        int itemType = item.type;
                        long createAt = item.createAt;
                        Bundle bundle = new Bundle();
                        String clientId = item.clientId;
                        String clientName = item.clientName;
                        long data_date0 = item.date0;
                        long data_date1 = item.date1;
                        int starred = item.starred;
                        double itemCost = item.cost;
                        String itemCode = item.code;
                        int discountStyle = item.discountStyle;
                        int discountCurrency = item.discountCurrencyStyle;
                        double discountValue = item.discountValue;
                        String itemName = item.name;
                        double unitPrice = item.unitPrice;
                        String unitType = item.unitType;
                        double quantity = item.quantity;
                        String taxId = item.taxId;
                        String taxName = item.taxName;
                        double tax = item.taxRate;
                        int taxInclusive = item.taxInclusive;
                        double item_e_amount = item.expenseAmount;
                        String item_e_attachment = item.attachment;
                        int category_icon = item.categoryIcon;
                        String category_id = item.categoryId;
                        String category_name = item.categoryName;
                        double e_tax = item.expenseTax;
                        int item_time_isAllDay = item.timeIsAllDay;
                        String linkExtimate = item.linkEstimate;
                        String fatherId = item.fatherId;
                        String description = item.description;
                        // A line without an id is flagged no_father, which makes saveInvoice also
                        // store a free copy.
                        if (TextUtils.isEmpty(item.id)) {
                            bundle.putBoolean("no_father", true);
                        }
                        // A line carrying a client sets the document's client; each Bundle is
                        // stamped with the document's client id as it stands.
                        if (!TextUtils.isEmpty(clientId)) {
                            AddInvoiceActivityTab.this.clientId = clientId;
                            AddInvoiceActivityTab.this.clientName = clientName;
                            AddInvoiceActivityTab.this.clientAvatar = item.clientAvatar;
                        }
                        String id;
                        // Type 2 lines keep their id and creation time and count as existing;
                        // other types get a fresh id and are inserted on save.
                        if (itemType != 2) {
                            id = UUID.randomUUID().toString();
                            bundle.putBoolean("isNew", true);
                        } else {
                            id = item.id;
                            bundle.putLong("createAt", createAt);
                            bundle.putBoolean("isNew", false);
                        }
                        bundle.putBoolean("isEdit", false);
                        bundle.putString("data_id", id);
                        bundle.putInt("data_type", itemType);
                        bundle.putString("data_client_id", AddInvoiceActivityTab.this.clientId);
                        bundle.putLong("data_date0", data_date0);
                        bundle.putLong("data_date1", data_date1);
                        bundle.putString("data_description", description);
                        bundle.putInt("data_starred", starred);
                        bundle.putDouble("item_cost", itemCost);
                        bundle.putString("item_code", itemCode);
                        bundle.putInt("item_discount_style", discountStyle);
                        bundle.putInt("item_discount_currency_style", discountCurrency);
                        bundle.putDouble("item_discount_value", discountValue);
                        bundle.putString("item_name", itemName);
                        bundle.putDouble("item_unit_price", unitPrice);
                        bundle.putString("item_unit_type", unitType);
                        bundle.putDouble("item_quantity", quantity);
                        bundle.putString("tax_id", taxId);
                        bundle.putString("tax_name", taxName);
                        bundle.putDouble("tax_rate", tax);
                        bundle.putInt("tax_inclusive", taxInclusive);
                        bundle.putDouble("item_e_amount", item_e_amount);
                        bundle.putString("item_e_attachment", item_e_attachment);
                        bundle.putInt("category_icon", category_icon);
                        bundle.putString("category_id", category_id);
                        bundle.putString("category_name", category_name);
                        bundle.putDouble("e_tax", e_tax);
                        bundle.putInt("item_time_isAllDay", item_time_isAllDay);
                        bundle.putString("link_estimate", linkExtimate);
                        bundle.putString("data_father_id", fatherId);
                        bundle.putBoolean("isChange", true);
                        bundle.putString("data_attribute0", item.attribute0);
                        bundle.putString("data_attribute1", item.attribute1);
                        bundle.putString("data_attribute2", item.attribute2);
                        bundle.putString("data_attribute3", item.attribute3);
                        bundle.putString("data_attribute4", item.attribute4);

                        // Same line total rule as the edit loader: quantity × price plus the
                        // signed line adjustment, to cents.
                        BigDecimal bigDiscount;
                        if (discountStyle == 0) {
                            // discount
                            if (discountCurrency == 0) {
                                bigDiscount = CommonUtils.divideWithScale(100,
                                        new BigDecimal(AppUtils.appendDouble(new StringBuilder(), -quantity, ""))
                                        .multiply(new BigDecimal(AppUtils.concatDouble(unitPrice, "")))
                                        .multiply(new BigDecimal(AppUtils.concatDouble(discountValue, ""))),
                                        5, BigDecimal.ROUND_HALF_UP).setScale(2, BigDecimal.ROUND_HALF_UP);
                            } else {
                                bigDiscount = new BigDecimal(AppUtils.appendDouble(new StringBuilder(), -discountValue, ""));
                            }
                        } else {
                            // markup
                            if (discountCurrency == 0) {
                                bigDiscount = CommonUtils.divideWithScale(100,
                                        new BigDecimal(AppUtils.concatDouble(quantity, ""))
                                        .multiply(new BigDecimal(AppUtils.concatDouble(unitPrice, "")))
                                        .multiply(new BigDecimal(AppUtils.concatDouble(discountValue, ""))),
                                        5, BigDecimal.ROUND_HALF_UP).setScale(2, BigDecimal.ROUND_HALF_UP);
                            } else {
                                bigDiscount = new BigDecimal(AppUtils.concatDouble(discountValue, ""));
                            }
                        }
                        double totalItem = AppUtils.multiplyAddAndRound(new BigDecimal(AppUtils.concatDouble(quantity, "")),
                                new BigDecimal(AppUtils.concatDouble(unitPrice, "")), bigDiscount, 2,
                                BigDecimal.ROUND_HALF_UP);
                        bundle.putDouble("total_amount", totalItem);
                        items.add(bundle);
                    }
                    uiHandler.sendEmptyMessage(0);
                }
            });
        } else {
            addItemFromResult(intent);
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        if (i == android.R.id.home) {
            finish();
        } else if (i == R.id.preview) {
            Intent previewIntent = new Intent(this, InvoicePreviewActivityTab.class);
            double tax = 0;
            // Preview tax is the sum of the per-rate tax_amount values, each rounded to cents;
            // every map must hold tax_amount, which recalculateTotals sets for each rate that has
            // lines.
            for (Map<String, Double> tax1 : taxSummaries) {
                double v = tax1.get("tax_amount");
                tax += new BigDecimal(AppUtils.concatDouble(v, "")).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
            }
            HashMap<String, String> invoiceData = new HashMap<>();
            invoiceData.put("date_type", "" + documentType);
            // The preview receives dates and amounts as formatted strings, plus the lines and
            // client id as separate extras.
            app.outline.TextAndExportUtils.putIntText(new StringBuilder(), invoiceNumber, "", invoiceData, "invoiceNum");
            invoiceData.put("invoiceDate", app.util.AppUtils.formatMediumDateAlt(issueDate));
            invoiceData.put("dueDate", app.util.AppUtils.formatMediumDateAlt(dueDate));
            // Whole days between the issue and due dates, rounded so a clock change drops no day.
            invoiceData.put("termDay", "" + (int) Math.round((dueDate - issueDate) / 86400000.0));
            invoiceData.put("in_attachments", attachments);
            invoiceData.put("balance", app.util.AppUtils.formatDecimal(balanceDue));
            invoiceData.put("total", app.util.AppUtils.formatDecimal(total));
            invoiceData.put("subtotal", app.util.AppUtils.formatDecimal(subtotal));
            invoiceData.put("discount_amount", app.util.AppUtils.formatDecimal(discountAmount));
            invoiceData.put("tax", app.util.AppUtils.formatDecimal(tax));
            invoiceData.put("comment", description);
            // Paid is total less balance, so total 189.00 with balance 139.00 shows 50.00.
            invoiceData.put("paid", app.util.AppUtils.formatDecimal(total - balanceDue));
            previewIntent.putExtra("items", items);
            previewIntent.putExtra("invoice_data", invoiceData);
            previewIntent.putExtra("client_id", clientId);
            // A stored document previews under its own id; a conversion previews under the
            // estimate id with from_estimate true.
            if (!TextUtils.isEmpty(invoiceId)) {
                previewIntent.putExtra("data_id", invoiceId);
                previewIntent.putExtra("from_estimate", false);
            } else if (!TextUtils.isEmpty(estimateId)) {
                previewIntent.putExtra("data_id", estimateId);
                previewIntent.putExtra("from_estimate", true);
            }
            startActivity(previewIntent);
        } else if (i == R.id.save) {
            // Saving needs a client; without one only a toast is shown and the screen stays open.
            if (TextUtils.isEmpty(clientId)) {
                Toast.makeText(this, R.string.ad_client, Toast.LENGTH_LONG).show();
            } else {
                // Three exits after saving: first_set restarts the main screen in a new cleared
                // task, first_set_in returns OK, and otherwise OK is returned with invoice_id plus
                // the due date when it was changed and a reminder is still ahead. Each marks
                // set_invoice in preferences.
                if (firstSet) {
                    saveInvoice();
                    preferences2.edit().putBoolean("set_invoice", true).commit();
                    Intent mainIntent = new Intent(this, MainActivityTab.class);
                    mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(mainIntent);
                } else if (firstSetIn) {
                    saveInvoice();
                    preferences2.edit().putBoolean("set_invoice", true).commit();
                    setResult(RESULT_OK);
                    finish();
                } else {
                    saveInvoice();
                    preferences2.edit().putBoolean("set_invoice", true).commit();
                    Intent intent = new Intent();
                    intent.putExtra("invoice_id", invoiceId);
                    // The due date is reported only when it was edited here and the reminder lies
                    // in the future.
                    if (dueDateChanged && remindDate > System.currentTimeMillis()) {
                        intent.putExtra("changeInvoiceDate", true);
                        intent.putExtra("dueDate", dueDate);
                    }
                    setResult(RESULT_OK, intent);
                }
                finish();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 900:
                if (!app.util.AppUtils.checkPermissionGranted(this, Manifest.permission.CAMERA)) {
                    if (!PermissionUtils.shouldShowRationale(this, Manifest.permission.CAMERA)) {
                        showPermissionSettings(this, getResources().getString(R.string.set_permissions_camera), 901);
                    } else {
                        showPermissionRationale(this, getResources().getString(R.string.permissions_camera), 900);
                    }
                } else {
                    launchCamera();
                }
                break;
            case 902:
                if (!app.util.AppUtils.checkPermissionGranted(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    if (!PermissionUtils.shouldShowRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        showPermissionSettings(this, getResources().getString(R.string.set_permissions_storage), 903);
                    } else {
                        showPermissionRationale(this, getResources().getString(R.string.permissions_storage), 902);
                    }
                } else if (app.util.AppUtils.isXiaomiDevice()) {
                    Intent intent = new Intent(Intent.ACTION_PICK);
                    intent.setType("image/*");
                    startActivityForResult(intent, 851);
                } else {
                    Intent galleryIntent = new Intent(Intent.ACTION_PICK,
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(Intent.createChooser(galleryIntent,
                            getResources().getString(R.string.chose_pic)), 851);
                }
                break;
        }
    }
}
