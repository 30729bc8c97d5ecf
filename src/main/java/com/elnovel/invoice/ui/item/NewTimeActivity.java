/*
 * Screen for creating or editing a time entry: a client, a start and end (moments, or whole days
 * in all-day mode), a duration, a description of up to 1000 characters and an optional photo
 * attachment. onCreate fills the fields from intent extras or a stored item row, then wires the
 * listeners, builds the wheel option lists and creates the duration dialog. startDate, endDate,
 * isAllDay and the duration fields are shared state that the date pickers, the all-day switch and
 * the duration dialog all rewrite, and that save reads to build the item. A photo goes through a
 * permission check, the camera or gallery, onActivityResult and saveProcessedPhoto, which writes
 * it under the crop folder. The static recalculateTotals recomputes and stores a document's total
 * and balance from its item rows.
 */
package com.elnovel.invoice.ui.item;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import app.invoice.InvoiceDao;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.ui.client.AddClientActivity;
import com.elnovel.invoice.ui.client.ClientListActivity;
import com.elnovel.invoice.view.CircleImageView;
import com.elnovel.invoicepro.a.R;
import com.contrarywind.view.WheelView;

import androidx.appcompat.app.ActionBar;
import base.BaseActivity;
import app.invoice.draw.CommonUtils;
import app.invoice.listeners.InvoiceUploadTask;
import app.invoice.listeners.TimeCameraClickListener;
import app.invoice.listeners.TimeOfDaySetListener;
import app.invoice.listeners.TimePickImageClickListener;
import model.ClientInfo;
import model.InvoiceItem;
import permission.PermissionUtils;
import app.util.AppUtils;
import app.wheel.WheelSelectListener;
import app.wheel.ArrayWheelAdapter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * onCreate must run before anything else here: it creates database, executor, baseDir, the views
 * and the wheel adapters that every other method reads.
 */
public class NewTimeActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Doubles as the zero for unset-time checks, the first ClipData index and the last argument
     * passed to insertItem.
     */
    public static final int NO_FLAG = 0;
    public LinearLayout clientLl, hourPart;
    public RelativeLayout startRl, endRl, durationRl, attachRl, dayPart;
    public CircleImageView avatarIv;
    public TextView clientTv, startTv, endTv, durationTv, deleteBt, textCountTv;
    public EditText descriptionEt;
    public ImageView attachIv, cancelIv;
    /**
     * Columns of the stored row kept for edit mode. attribute4 is also set to the current company
     * id for new items, and it is passed to hasClients and copied onto a newly saved item.
     */
    public String attribute0, fatherId, itemId, photoFilePath, thumbFilePath, attribute1, clientId, linkEstimate, attribute2, clientName, description, attribute3, avatar, attachmentName, attribute4;
    public String baseDir, capturePath;
    /**
     * Epoch milliseconds. 0 means unset, which onClick and the save check both rely on. In all-day
     * mode both values sit at local midnight.
     */
    public long createdAt, startDate = 0, endDate = 0;
    public Boolean isEdit = false;
    /**
     * isAllDay is 0 or 1 and picks timed or day handling everywhere. durationHours and
     * durationMinutes drive the timed wheels, and durationDayCount drives the day wheel.
     */
    public int isAllDay = 0, durationHours = 0, durationMinutes = 0, durationDayCount = 0;
    public Uri photoUri;
    public WheelView hourWheel, minuteWheel, dayWheel;
    /**
     * Becomes the item quantity on save: hours plus a minute fraction in timed mode, or whole days
     * in all-day mode.
     */
    public double durationDays = 0;
    public AlertDialog durationDialog;
    public Switch allDaySw;
    /**
     * Option strings the wheels show. Each selection listener parses the chosen string back into
     * its duration field.
     */
    public ArrayList<String> hourOptions, minuteOptions, dayOptions;
    public ArrayWheelAdapter hourAdapter, minuteAdapter, dayAdapter;
    public InvoiceDao database;
    public ExecutorService executor;
    public AlertDialog saveDialog;
    /**
     * Request codes for startActivityForResult, each routed by onActivityResult.
     */
    private final static int GET_CLIENT = 806, DETAIL_ITEM = 879, CAMERA = 850, GALLERY_KITKAT = 851;
    /**
     * PER_REQ_* codes come back through onRequestPermissionsResult. GRANT_ACCESS_* codes come back
     * through onActivityResult after the system settings screen.
     */
    private final static int PER_REQ_CAMERA = 900, GRANT_ACCESS_CAMERA_REQ = 901, PER_REQ_WRITE_AND_READ = 902, GRANT_ACCESS_SYSTEM_STORAGE_REQ = 903;
    /**
     * Set to 1 after a camera result and to 2 after a gallery pick. saveProcessedPhoto deletes the
     * source file only when it is 1.
     */
    public int pickSource = -1;

    // Recomputes the total and balance of the given document from its lines, discount and taxes
    public static void recalculateTotals(NewTimeActivity activity, String invoiceId) {
        // A null or empty id does nothing, and so does an id with no matching row. Otherwise the
        // computed total, balance and current time are passed to updateInvoiceTotal.
        Objects.requireNonNull(activity);
        if (!TextUtils.isEmpty(invoiceId)) {
            // The document row gives the tax-inclusive flag and the document-wide discount. A
            // data_type of 0 reads item rows through getItemsOfInvoice; any other value reads them
            // through getItemsOfEstimate.
            Cursor invoice = activity.database.getInvoiceCursor(invoiceId);
            ArrayList<HashMap<String, Double>> taxData = new ArrayList<>();
            if (invoice.getCount() > 0) {
                int dataType = app.invoice.AppUtils.getIntColumn(invoice, "data_type");
                // in_tax_inclusive 1 means the line prices already contain tax. This changes both
                // the tax base and the total further down.
                int inTaxInclusive = invoice.getInt(invoice.getColumnIndex("in_tax_inclusive"));
                int isCur = invoice.getInt(invoice.getColumnIndex("item_discount_currency_style"));
                int istype2 = invoice.getInt(invoice.getColumnIndex("item_discount_style"));
                double istype2value = invoice.getDouble(invoice.getColumnIndex("item_discount_value"));
                Cursor itemsCursor;
                if (dataType == 0) itemsCursor = activity.database.getItemsOfInvoice(invoiceId);
                else itemsCursor = activity.database.getItemsOfEstimate(invoiceId);
                double subtotal = 0;
                // Each row yields a line base: quantity times unit price plus a signed discount,
                // rounded to 2 places by multiplyAddAndRound. The base and the row's tax rate go
                // into taxData for the tax pass.
                while (itemsCursor.moveToNext()) {
                    int itemDiscountStyle = itemsCursor.getInt(itemsCursor.getColumnIndex("item_discount_style"));
                    int itemDiscountCurrencyStyle = itemsCursor.getInt(itemsCursor.getColumnIndex("item_discount_currency_style"));
                    double itemDiscountValue = itemsCursor.getDouble(itemsCursor.getColumnIndex("item_discount_value"));
                    double unitPrice = itemsCursor.getDouble(itemsCursor.getColumnIndex("item_unit_price"));
                    double quantity = itemsCursor.getDouble(itemsCursor.getColumnIndex("item_quantity"));
                    double taxRate = itemsCursor.getDouble(itemsCursor.getColumnIndex("item_tax_rate"));
                    BigDecimal discountAmount;
                    // Discount style 0 makes the amount negative; any other style keeps it
                    // positive. Currency style 0 passes quantity times price times the value to
                    // divideWithScale with 100 at scale 5, then rounds to 2 places. Any other
                    // currency style uses the value itself as the amount.
                    if (itemDiscountStyle == 0) {
                        if (itemDiscountCurrencyStyle == 0) {
                            // Doubles enter BigDecimal through strings from concatDouble and
                            // appendDouble. new BigDecimal(double) would carry the full binary
                            // expansion of a value such as 0.1.
                            discountAmount = CommonUtils.divideWithScale(
                                    100,
                                    new BigDecimal(app.invoice.AppUtils.appendDouble(new StringBuilder(), -quantity, ""))
                                            .multiply(new BigDecimal(app.invoice.AppUtils.concatDouble(unitPrice, "")))
                                            .multiply(new BigDecimal(app.invoice.AppUtils.concatDouble(itemDiscountValue, ""))),
                                    5, BigDecimal.ROUND_HALF_UP
                            ).setScale(2, BigDecimal.ROUND_HALF_UP);
                        } else discountAmount = new BigDecimal(app.invoice.AppUtils.appendDouble(new StringBuilder(), -itemDiscountValue, ""));
                    } else {
                        if (itemDiscountCurrencyStyle == 0) discountAmount = CommonUtils.divideWithScale(
                                        100,
                                        new BigDecimal(app.invoice.AppUtils.concatDouble(quantity, ""))
                                                .multiply(new BigDecimal(app.invoice.AppUtils.concatDouble(unitPrice, "")))
                                                .multiply(new BigDecimal(app.invoice.AppUtils.concatDouble(itemDiscountValue, ""))),
                                        5, BigDecimal.ROUND_HALF_UP
                                ).setScale(2, BigDecimal.ROUND_HALF_UP);
                        else discountAmount = new BigDecimal(app.invoice.AppUtils.concatDouble(itemDiscountValue, ""));
                    }
                    double lineBase = app.invoice.AppUtils.multiplyAddAndRound(
                            new BigDecimal(app.invoice.AppUtils.concatDouble(quantity, "")),
                            new BigDecimal(app.invoice.AppUtils.concatDouble(unitPrice, "")),
                            discountAmount,
                            2, BigDecimal.ROUND_HALF_UP
                    );
                    subtotal += lineBase;
                    HashMap<String, Double> tmp = new HashMap<>();
                    tmp.put("rate", taxRate);
                    tmp.put("summary", lineBase);
                    taxData.add(tmp);
                }
                // All row data now lives in taxData, so the item cursor can close before the tax
                // pass.
                itemsCursor.close();
                BigDecimal disCountBigDecimal;
                double disCountRate;
                // The document discount follows the same sign and currency rules as the line
                // discount, applied to the subtotal. disCountRate restates it as a signed
                // percentage of the subtotal so it can be spread over the lines. For example, a
                // flat 10 off a subtotal of 200 gives -10*100/200 = -5.
                if (istype2 == 0) {
                    if (isCur == 0) {
                        disCountBigDecimal = CommonUtils.divideWithScale(
                                100,
                                new BigDecimal(app.invoice.AppUtils.appendDouble(new StringBuilder(), -subtotal, ""))
                                        .multiply(new BigDecimal(app.invoice.AppUtils.concatDouble(istype2value, ""))),
                                5, BigDecimal.ROUND_HALF_UP
                        ).setScale(2, BigDecimal.ROUND_HALF_UP);
                        disCountRate = -istype2value;
                    } else {
                        disCountBigDecimal = new BigDecimal(app.invoice.AppUtils.appendDouble(new StringBuilder(), -istype2value, ""));
                        disCountRate = -istype2value * 100 / subtotal;
                    }
                } else {
                    if (isCur == 0) {
                        disCountBigDecimal = CommonUtils.divideWithScale(
                                100,
                                new BigDecimal(app.invoice.AppUtils.concatDouble(subtotal, ""))
                                        .multiply(new BigDecimal(app.invoice.AppUtils.concatDouble(istype2value, ""))),
                                5, BigDecimal.ROUND_HALF_UP
                        ).setScale(2, BigDecimal.ROUND_HALF_UP);
                        disCountRate = istype2value;
                    } else {
                        disCountBigDecimal = new BigDecimal(app.invoice.AppUtils.concatDouble(istype2value, ""));
                        disCountRate = istype2value * 100 / subtotal;
                    }
                }
                // taxBase is the subtotal plus the signed document discount. When prices include
                // tax, it is also the final total.
                BigDecimal taxBase = new BigDecimal(app.invoice.AppUtils.concatDouble(subtotal, "")).add(disCountBigDecimal);
                double taxAccumulation = 0;
                // Each line first takes its share of the document discount: its base times
                // disCountRate, handed to divideAndRound with 100 and rounded to 2 places. Its tax
                // is then the rate times the discounted line amount, handed to divideToDouble with
                // 100 at 2 places.
                for (HashMap<String, Double> h : taxData) {
                    double rate = h.get("rate");
                    double summary = h.get("summary");
                    BigDecimal thisDiscount = app.invoice.AppUtils
                            .divideAndRound(
                                    100,
                                    new BigDecimal(app.invoice.AppUtils.concatDouble(summary, ""))
                                            .multiply(new BigDecimal(app.invoice.AppUtils.concatDouble(disCountRate, ""))),
                                    5, BigDecimal.ROUND_HALF_UP
                            ).setScale(2, BigDecimal.ROUND_HALF_UP);
                    BigDecimal taxationBase;
                    // With tax-inclusive prices, the discounted line amount already contains the
                    // tax, so the base is divided by 100 plus the rate. For rate 10 the divisor is
                    // built from the string "110.0" and kept at scale 5.
                    if (inTaxInclusive == 1) {
                        taxationBase = app.invoice.AppUtils
                                .multiplyByInt(100, new BigDecimal(app.invoice.AppUtils.concatDouble(summary, ""))
                                        .add(thisDiscount))
                                .divide(new BigDecimal(100 + rate + ""), 5, BigDecimal.ROUND_HALF_UP);
                    } else taxationBase = new BigDecimal(app.invoice.AppUtils.concatDouble(summary, ""))
                            .add(thisDiscount);
                    double taxAmount = CommonUtils.divideToDouble(
                            100,
                            new BigDecimal(app.invoice.AppUtils.concatDouble(rate, ""))
                                    .multiply(taxationBase),
                            2, BigDecimal.ROUND_HALF_UP
                    );
                    h.put("tax_amount", taxAmount);
                    taxAccumulation += taxAmount;
                }
                // The summed taxes are rounded to 2 places again after the double additions.
                double taxSummary = new BigDecimal(app.invoice.AppUtils.concatDouble(taxAccumulation, ""))
                        .setScale(2, BigDecimal.ROUND_HALF_UP)
                        .doubleValue();
                double invoiceTotal;
                // Tax-exclusive totals add the taxes to taxBase. Tax-inclusive totals are taxBase
                // alone, because the taxes are already inside the prices.
                if (inTaxInclusive == 0) {
                    invoiceTotal = app.invoice.AppUtils.addAndRound(
                            taxBase,
                            new BigDecimal(app.invoice.AppUtils.concatDouble(taxSummary, "")),
                            2, BigDecimal.ROUND_HALF_UP
                    );
                } else
                    invoiceTotal = taxBase.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                // The balance is the new total less the amount getPaidAmount gives for this document.
                double balanceDue = invoiceTotal - activity.database.getPaidAmount(invoiceId);
                long updatedAt = System.currentTimeMillis();
                activity.database.updateInvoiceTotal(invoiceId, invoiceTotal, balanceDue, updatedAt);
            }
            // Closed whether or not a row matched.
            invoice.close();
        }
    }

    /**
     * Decodes the image at photoUri, turns it upright, writes it and a small thumbnail as JPEGs
     * under baseDir/Image/crop with a fresh UUID name, and shows it as the attachment. photoUri
     * must be set first, and for camera shots capturePath too, as onActivityResult and
     * launchCamera do.
     */
    public final void saveProcessedPhoto() {
        // mkdirs also creates any missing parent folders.
        File photoDir = new File(baseDir + "/Image/crop");
        if (!photoDir.exists()) {
            photoDir.mkdirs();
        }
        // The UUID becomes attachmentName, from which other code rebuilds
        // baseDir/Image/crop/<name>.jpg. The thumbnail shares the name with an _s suffix.
        String fileName = UUID.randomUUID().toString();
        File photoFile = new File(photoDir, CommonUtils.concat(fileName, ".jpg"));
        File thumbFile = new File(photoDir, CommonUtils.concat(fileName, "_s.jpg"));
        photoFilePath = photoFile.getPath();
        thumbFilePath = thumbFile.getPath();
        int degree = 0;
        // Camera shots have a local path, so the EXIF orientation tag is read from the file.
        // Gallery picks only have a URI, so they use the MediaStore ORIENTATION column. Any EXIF
        // value other than the three rotations leaves 0.
        if (!TextUtils.isEmpty(capturePath)) {
            try {
                ExifInterface exifInterface = new ExifInterface(capturePath);
                int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                    degree = 90;
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                    degree = 180;
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                    degree = 270;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            Cursor cor = getContentResolver().query(photoUri, null, null, null, null);
            if (cor != null) {
                cor.moveToFirst();
                int orientationColumnIndex = cor.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION);
                // A negative index means the provider has no such column, and degree stays 0.
                if (orientationColumnIndex >= 0) {
                    degree = cor.getInt(orientationColumnIndex);
                }
                cor.close();
            }
        }
        FileOutputStream photoFileOs = null;
        FileOutputStream thumbFileOs = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A sample size of 2 makes the decoder return half the width and half the height, a
            // quarter of the pixels, which keeps memory down for camera-sized images.
            options.inSampleSize = 2;
            InputStream photoIs = getContentResolver().openInputStream(photoUri);
            Bitmap bitmap = BitmapFactory.decodeStream(
                    photoIs,
                    null,
                    options
            );
            photoIs.close();
            // An undecodable stream ends here. No file is written and the attachment view is left
            // as it was.
            if (bitmap == null) return;
            Matrix matrix = new Matrix();
            matrix.setRotate(degree);
            // For 90 or 270 degrees the result has width and height swapped. For 0 degrees the
            // same pixels are copied.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
            photoFileOs = new FileOutputStream(photoFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, photoFileOs);
            photoFileOs.flush();
            photoFileOs.close();
            matrix = new Matrix();
            float btnDp = 48.0F;
            // The thumbnail scale is the smaller of 48dp over the width and 48dp over the height,
            // so the longer side fits. For a 1000x500 bitmap with 48dp converting to 144 px, 0.144
            // and 0.288 give 0.144 and a 144x72 thumbnail.
            float widthGap = AppUtils.dpToPx(this, btnDp) / (float) bitmap.getWidth();
            float heightGap = AppUtils.dpToPx(this, btnDp) / (float) bitmap.getHeight();
            float gap = Math.min(heightGap, widthGap);
            matrix.setScale(gap, gap);
            Bitmap thumb = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
            thumbFileOs = new FileOutputStream(thumbFile);
            thumb.compress(Bitmap.CompressFormat.JPEG, 100, thumbFileOs);
            thumbFileOs.flush();
            thumbFileOs.close();
            try {
                attachIv.setImageBitmap(bitmap);
                cancelIv.setVisibility(View.VISIBLE);
                // The attachment name is the file name without its .jpg extension, which is the
                // UUID.
                String fileTmp = new File(photoFilePath).getName();
                attachmentName = fileTmp.substring(0, fileTmp.lastIndexOf("."));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Only the camera's own capture file is deleted; a gallery source is left alone.
            // capturePath is cleared so that a later gallery pick reads its orientation from
            // MediaStore.
            if (pickSource == 1 && capturePath != null) {
                File file = new File(capturePath);
                if (file.exists()) {
                    file.delete();
                }
            }
            capturePath = null;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            // A failed write skips the close calls above, so the open streams are closed here.
            if (photoFileOs != null) {
                try {
                    photoFileOs.close();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
            if (thumbFileOs != null) {
                try {
                    thumbFileOs.close();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    /**
     * Explains why a permission is needed. "Try again" re-requests only what is still missing for
     * the code: the camera for PER_REQ_CAMERA, read storage for PER_REQ_WRITE_AND_READ, and an
     * empty array for any other code. The answer arrives in onRequestPermissionsResult.
     */
    public final void showPermissionRationale(Context context, String msg, final int requestCode) {
        AlertDialog.Builder bui = new AlertDialog.Builder(context);
        bui.setMessage(msg);
        bui.setNegativeButton(getResources().getString(R.string.not_now), new NoOpClickListener());
        bui.setPositiveButton(getResources().getString(R.string.try_again), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ArrayList<String> permissions = new ArrayList<>();
                switch (requestCode) {
                    case PER_REQ_CAMERA:
                        if (!AppUtils.checkPermissionGranted(context, "android.permission.CAMERA")) {
                            permissions.add("android.permission.CAMERA");
                        }

                        break;
                    case PER_REQ_WRITE_AND_READ:
                        if (!AppUtils.checkPermissionGranted(context, "android.permission.READ_EXTERNAL_STORAGE")) {
                            permissions.add("android.permission.READ_EXTERNAL_STORAGE");
                        }
                        break;
                }
                String[] requestArray = permissions.toArray(new String[permissions.size()]);
                PermissionUtils.requestPermissions(NewTimeActivity.this, requestArray, requestCode);
            }
        });
        bui.create().show();
    }

    /**
     * Opens a date picker at pickTime. which 0 edits the start; any other value edits the end.
     */
    public final void showDatePicker(long pickTime, final int which) {
        //Create a date time dialog box
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(pickTime);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog datePickerDialog = new DatePickerDialog(
                this,
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month,
                                          int dayOfMonth) {
                        calendar.set(Calendar.YEAR, year);
                        calendar.set(Calendar.MONTH, month);
                        calendar.set(Calendar.DATE, dayOfMonth);
                        // Timed mode goes on to a 24-hour time picker. TimeOfDaySetListener
                        // receives the same calendar, which already holds the chosen date, along
                        // with which.
                        if (isAllDay == 0) {
                            int hour = calendar.get(Calendar.HOUR_OF_DAY);
                            int minute = calendar.get(Calendar.MINUTE);
                            TimePickerDialog timePickerDialog = new TimePickerDialog(
                                    NewTimeActivity.this,
                                    new TimeOfDaySetListener(NewTimeActivity.this, calendar, which),
                                    hour,
                                    minute,
                                    true
                            );
                            timePickerDialog.show();
                        } else {
                            // All-day mode stores local midnight of the chosen date and shows only
                            // the date.
                            calendar.set(Calendar.HOUR_OF_DAY, 0);
                            calendar.set(Calendar.MINUTE, 0);
                            calendar.set(Calendar.SECOND, 0);
                            calendar.set(Calendar.MILLISECOND, 0);
                            if (which == 0) {
                                startDate = calendar.getTimeInMillis();
                                startTv.setText(AppUtils.formatMediumDateAlt(startDate));
                                // The day count includes both ends, so start and end on the same
                                // day give 1. Dividing by one day and rounding absorbs 23- or
                                // 25-hour days at clock changes: midnight on the 3rd to midnight
                                // on the 5th gives 2 + 1 = 3. If the end is before the start, the
                                // duration fields keep their old values.
                                if (startDate > 0 && endDate >= startDate) {
                                    Calendar te = Calendar.getInstance();
                                    te.setTimeInMillis(endDate);
                                    te.set(Calendar.HOUR_OF_DAY, 0);
                                    te.set(Calendar.MINUTE, 0);
                                    long endTime = CommonUtils.setCalendarTime(te, Calendar.SECOND, 0, Calendar.MILLISECOND, 0);
                                    int duration = (int) (Math.round((endTime - startDate) / (1000.0 * 60 * 60 * 24)) + 1);
                                    // Singular label for exactly one day.
                                    if (duration > 1) {
                                        durationTv.setText(duration + getResources().getString(R.string.days));
                                    } else {
                                        durationTv.setText(duration + getResources().getString(R.string.day));
                                    }
                                    durationDayCount = duration;
                                    durationDays = duration;
                                }
                            } else {
                                endDate = calendar.getTimeInMillis();
                                endTv.setText(AppUtils.formatMediumDateAlt(endDate));
                                if (startDate > 0 && endDate >= startDate) {
                                    Calendar ts = Calendar.getInstance();
                                    ts.setTimeInMillis(startDate);
                                    ts.set(Calendar.HOUR_OF_DAY, 0);
                                    ts.set(Calendar.MINUTE, 0);
                                    ts.set(Calendar.SECOND, 0);
                                    ts.set(Calendar.MILLISECOND, 0);
                                    Calendar te = Calendar.getInstance();
                                    te.setTimeInMillis(endDate);
                                    te.set(Calendar.HOUR_OF_DAY, 0);
                                    te.set(Calendar.MINUTE, 0);
                                    te.set(Calendar.SECOND, 0);
                                    te.set(Calendar.MILLISECOND, 0);
                                    // On the end side the count starts at 1 and steps the start
                                    // forward a day at a time until it reaches the end: the 3rd to
                                    // the 5th steps twice and gives 3. This path always uses the
                                    // plural label.
                                    int duration = 1;
                                    while (ts.getTimeInMillis() < te.getTimeInMillis()) {
                                        ts.add(Calendar.DAY_OF_MONTH, 1);
                                        duration += 1;
                                    }
                                    if (duration >= 0) {
                                        durationTv.setText(duration + getResources().getString(R.string.days));
                                    }
                                    durationDayCount = duration;
                                    durationDays = duration;
                                }
                            }
                        }
                    }
                },
                year,
                month,
                day
        );
        datePickerDialog.show();

    }

    /**
     * Sends the user to this app's system details page to grant a permission by hand. Returning
     * from that page arrives in onActivityResult under requestCodes.
     */
    public final void showSettingsDialog(Context context, String msg, final int requestCodes) {
        AlertDialog.Builder bui = new AlertDialog.Builder(context);
        bui.setMessage(msg);
        bui.setNegativeButton(getResources().getString(R.string.not_now), new NoOpDialogListener());
        bui.setPositiveButton(getResources().getString(R.string.go_set), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intents = app.outline.StringAndPrefsUtils.newIntent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                intents.setData(uri);
                startActivityForResult(intents, requestCodes);
            }
        });
        bui.create().show();
    }

    /**
     * Builds the duration dialog without showing it: hour and minute wheels for timed entries and
     * a day wheel for all-day ones. hourAdapter, minuteAdapter and dayAdapter must already exist;
     * onCreate creates them just before calling this.
     */
    public final void createDurationDialog() {
        AlertDialog.Builder durationBui = new AlertDialog.Builder(this);
        View durationDialogView = LayoutInflater.from(this).inflate(R.layout.dialog_time_dur_wheel, null);
        hourPart = durationDialogView.findViewById(R.id.hour_part);
        dayPart = durationDialogView.findViewById(R.id.day_part);
        hourWheel = durationDialogView.findViewById(R.id.hour_wheel);
        minuteWheel = durationDialogView.findViewById(R.id.min_wheel);
        hourWheel.setCyclic(false);
        minuteWheel.setCyclic(false);
        hourWheel.setAdapter(hourAdapter);
        minuteWheel.setAdapter(minuteAdapter);
        dayWheel = durationDialogView.findViewById(R.id.wheel);
        dayWheel.setCyclic(false);
        dayWheel.setAdapter(dayAdapter);
        // onClick sets this visibility again each time the dialog opens, because isAllDay can
        // change after the dialog is built.
        if (isAllDay == 0) {
            dayPart.setVisibility(View.GONE);
            hourPart.setVisibility(View.VISIBLE);
        } else {
            hourPart.setVisibility(View.GONE);
            dayPart.setVisibility(View.VISIBLE);
        }
        // Scrolling only updates the duration fields. The dates move only when Save is pressed.
        dayWheel.setOnItemSelectedListener(new WheelSelectListener() {
            @Override
            public void onItemSelected(int index) {
                durationDayCount = Integer.parseInt(dayOptions.get(index));
            }
        });
        hourWheel.setOnItemSelectedListener(new WheelSelectListener() {
            @Override
            public void onItemSelected(int index) {
                durationHours = Integer.parseInt(hourOptions.get(index));
            }
        });
        minuteWheel.setOnItemSelectedListener(new WheelSelectListener() {
            @Override
            public void onItemSelected(int index) {
                durationMinutes = Integer.parseInt(minuteOptions.get(index));
            }
        });
        durationBui.setView(durationDialogView);
        durationBui.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Save keeps startDate and moves endDate by the chosen duration. For example,
                // 09:00 plus 2 hours 30 minutes gives 11:30, and durationDays becomes 2 plus what
                // divideWithScale returns for 30 and 60.
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(startDate);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                if (isAllDay == 0) {
                    calendar.add(Calendar.HOUR_OF_DAY, durationHours);
                    calendar.add(Calendar.MINUTE, durationMinutes);
                    endDate = calendar.getTimeInMillis();
                    endTv.setText(AppUtils.formatMonthDayTime(endDate));
                    BigDecimal dm = CommonUtils.divideWithScale(60, new BigDecimal(durationMinutes), 2, BigDecimal.ROUND_HALF_UP);
                    durationDays = durationHours + dm.doubleValue();
                    if (durationMinutes > 0) {
                        durationTv.setText(durationHours + getResources().getString(R.string.type_hour) + " " + durationMinutes + getResources().getString(R.string.type_minute));
                    } else {
                        durationTv.setText(durationHours + getResources().getString(R.string.type_hour));
                    }
                } else {
                    calendar.set(Calendar.HOUR, 0);
                    calendar.set(Calendar.MINUTE, 0);
                    // In day mode the count includes the start day, so 1 day puts the end on the
                    // start date and 3 days puts it two dates later.
                    calendar.add(Calendar.DATE, durationDayCount - 1);
                    endDate = calendar.getTimeInMillis();
                    endTv.setText(AppUtils.formatMediumDateAlt(endDate));
                    durationDays = durationDayCount;
                    durationTv.setText(durationDayCount + " " + getResources().getString(R.string.days));
                }
            }
        });
        // Cancel has no listener and only closes the dialog.
        durationBui.setNegativeButton(R.string.cancel, null);
        durationDialog = durationBui.create();
    }

    public final void launchCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File photoDir = new File(baseDir + "/Image/photos");
        if (!photoDir.exists()) {
            photoDir.mkdirs();
        }
        String fileName = System.currentTimeMillis() + ".jpg";
        File photoFile = new File(baseDir + "/Image/photos", fileName);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            photoUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", photoFile);
        } else {
            photoUri = Uri.fromFile(photoFile);
        }
        if (photoUri != null) {
            // capturePath lets saveProcessedPhoto read the EXIF orientation and delete this file
            // afterwards. The write flag lets the camera app write through the content URI.
            capturePath = photoFile.getPath();
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(intent, CAMERA);
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // A camera result carries no data; the photo is at the photoUri set in launchCamera.
            case CAMERA:
                if (resultCode == RESULT_OK) {
                    pickSource = 1;
                    saveProcessedPhoto();
                }
                break;
            case GALLERY_KITKAT:
                if (resultCode == RESULT_OK) {
                    // Multi-select pickers return their items in ClipData, and only the first is
                    // used. Otherwise the single URI is in getData.
                    ClipData clipData = data.getClipData();
                    if (clipData != null) {
                        photoUri = clipData.getItemAt(NO_FLAG).getUri();
                    } else {
                        photoUri = data.getData();
                    }
                    pickSource = 2;
                    // With capturePath null, saveProcessedPhoto takes the orientation from
                    // MediaStore and deletes nothing.
                    capturePath = null;
                    saveProcessedPhoto();
                }
                break;
            case DETAIL_ITEM:
                if (resultCode == RESULT_OK) {
                    // AttachmentActivity returning OK clears the attachment the same way the
                    // cancel icon does. The image files stay on disk.
                    attachmentName = null;
                    attachIv.setImageResource(R.mipmap.icon_log_in_photo);
                    cancelIv.setVisibility(View.GONE);
                }
                break;
            // Back from the settings page, resultCode is not used. The gallery picker opens the
            // same way onRequestPermissionsResult opens it.
            case GRANT_ACCESS_SYSTEM_STORAGE_REQ:
                if (AppUtils.isXiaomiDevice()) {
                    Intent intents = new Intent(Intent.ACTION_PICK);
                    intents.setType("image/*");
                    startActivityForResult(intents, GALLERY_KITKAT);
                } else {
                    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.chose_pic)), GALLERY_KITKAT);
                }
                break;
            case GRANT_ACCESS_CAMERA_REQ:
                if (AppUtils.checkPermissionGranted(this, "android.permission.CAMERA")) {
                    launchCamera();
                }
                break;
            case GET_CLIENT:
                if (resultCode == RESULT_OK && data != null) {
                    // The picked client comes back in a bundle under "data". Its avatar is a file
                    // name under baseDir/Image/crop.
                    Bundle bundle = data.getBundleExtra("data");
                    clientId = bundle.getString("client_id");
                    clientName = bundle.getString("client_name");
                    avatar = bundle.getString("avatar");
                    if (!TextUtils.isEmpty(clientId)) {
                        clientTv.setText(clientName);
                    }
                    if (!TextUtils.isEmpty(avatar)) {
                        String avatarPath = baseDir + "/Image/crop/" + avatar + ".jpg";
                        if (CommonUtils.fileExists(avatarPath)) {
                            Bitmap photo = BitmapFactory.decodeFile(avatarPath);
                            // The avatar is scaled so its height becomes 42dp, with the width in
                            // proportion. A 420-pixel-high photo with 42dp converting to 126 px is
                            // scaled by 0.3. The filter flag smooths the scaled image.
                            int w = photo.getHeight();
                            float ratio = AppUtils.dpToPx(this, 42.0F) / (float) w;
                            Matrix matrixs = new Matrix();
                            matrixs.setScale(ratio, ratio);
                            photo = Bitmap.createBitmap(photo, 0, 0, photo.getWidth(), photo.getHeight(), matrixs, true);
                            avatarIv.setImageBitmap(photo);
                        }
                    }
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.client_ll:
                Intent intent;
                // Which screen opens depends on hasClients for the account and attribute4. Both screens
                // report back through GET_CLIENT.
                if (database.hasClients(MyApplication.userId, attribute4)) {
                    intent = new Intent(this, ClientListActivity.class);
                } else {
                    intent = new Intent(this, AddClientActivity.class);
                }
                startActivityForResult(intent, GET_CLIENT);
                break;
            case R.id.attach_rl:
                // An attachment counts only if its name is set and its JPEG still exists. Each
                // chooser listener gets the dialog as well as the activity.
                if (TextUtils.isEmpty(attachmentName) || !CommonUtils.fileExists(baseDir + "/Image/crop/" + attachmentName + ".jpg")) {
                    //The attachment does not exist, take photos or choose photo links
                    AlertDialog.Builder chose = new AlertDialog.Builder(this);
                    View choseView = LayoutInflater.from(this).inflate(R.layout.dialog_chose_photo, null);
                    chose.setView(choseView);
                    Dialog choseDialog = chose.create();
                    choseDialog.show();
                    TextView takePhotoTv = choseView.findViewById(R.id.take_photo);
                    TextView galleryTv = choseView.findViewById(R.id.gallery);
                    takePhotoTv.setOnClickListener(new TimeCameraClickListener(this, choseDialog));
                    galleryTv.setOnClickListener(new TimePickImageClickListener(this, choseDialog));
                } else {
                    //The attachment exists, then jump to the check attachment page
                    Intent toDetailItem = new Intent(this, AttachmentActivity.class);
                    toDetailItem.putExtra("attachment", attachmentName);
                    startActivityForResult(toDetailItem, DETAIL_ITEM);
                }
                break;
            case R.id.cancel_iv:
                attachmentName = null;
                attachIv.setImageResource(R.mipmap.icon_log_in_photo);
                cancelIv.setVisibility(View.GONE);
                break;
            case R.id.start_rl:
                // An unset time (0) opens the picker at the current moment.
                long showStartTime = startDate > NO_FLAG ? startDate : System.currentTimeMillis();
                showDatePicker(showStartTime, 0);
                break;
            case R.id.end_rl:
                long showEndTime = endDate > NO_FLAG ? endDate : System.currentTimeMillis();
                showDatePicker(showEndTime, 1);
                break;
            case R.id.delete_bt:
                final AlertDialog.Builder deleteBui = new AlertDialog.Builder(this);
                deleteBui.setMessage(R.string.delete_item_msg);
                deleteBui.setNegativeButton(R.string.cancel, null);
                // TimeDeleteConfirmListener is given the activity and runs only on the positive
                // button.
                deleteBui.setPositiveButton(R.string.delete, new TimeDeleteConfirmListener(this));
                AlertDialog deleteDialog = deleteBui.create();
                deleteDialog.show();
                break;
            case R.id.duration_rl:
                // onCreate already builds the dialog, so this only matters if it was never
                // created.
                if (durationDialog == null) {
                    createDurationDialog();
                }
                // The wheels are positioned after show by looking up the current value's string. 2
                // hours selects "2" at index 2, while 3 days selects "3" at index 2, because the
                // day options start at 1.
                if (!durationDialog.isShowing()) {
                    durationDialog.show();
                    if (isAllDay == 0) {
                        hourWheel.setCurrentItem(hourOptions.indexOf(durationHours + ""));
                        minuteWheel.setCurrentItem(minuteOptions.indexOf(durationMinutes + ""));
                        dayPart.setVisibility(View.GONE);
                        hourPart.setVisibility(View.VISIBLE);
                    } else {
                        dayWheel.setCurrentItem(dayOptions.indexOf(durationDayCount + ""));
                        dayPart.setVisibility(View.VISIBLE);
                        hourPart.setVisibility(View.GONE);
                    }
                }
                break;
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_time_entry);
        ActionBar actionBar = getSupportActionBar();
        Intent intent = getIntent();
        if (intent != null) {
            // Coming from an invoice preselects that invoice's client.
            if (intent.hasExtra("fromInvoice")) {
                clientId = intent.getStringExtra("client_id");
                clientName = intent.getStringExtra("client_name");
                avatar = intent.getStringExtra("avatar");
            }
            if (intent.hasExtra("isEdit")) {
                isEdit = intent.getBooleanExtra("isEdit", false);
                itemId = intent.getStringExtra("item_id");
                actionBar.setTitle(R.string.edit_time_entry);
            }
        }
        // New entries belong to the current company through attribute4; edited entries take it
        // from the stored row.
        if (!isEdit) {
            actionBar.setTitle(R.string.new_time_entry);
            attribute4 = MyApplication.companyId;
        }
        database = new InvoiceDao(this);
        // A single worker thread keeps uploads off the UI thread and runs them one at a time in
        // the order they were submitted.
        executor = Executors.newSingleThreadExecutor();
        baseDir = AppUtils.getStorageDirPath(this);
        avatarIv = findViewById(R.id.avatar_iv);
        clientTv = findViewById(R.id.client_tv);
        clientLl = findViewById(R.id.client_ll);
        descriptionEt = findViewById(R.id.description_et);
        textCountTv = findViewById(R.id.text_count_tv);
        allDaySw = findViewById(R.id.all_day_sw);
        endTv = findViewById(R.id.end_tv);
        durationTv = findViewById(R.id.duration_tv);
        startRl = findViewById(R.id.start_rl);
        endRl = findViewById(R.id.end_rl);
        startTv = findViewById(R.id.start_tv);
        deleteBt = findViewById(R.id.delete_bt);
        durationRl = findViewById(R.id.duration_rl);
        attachIv = findViewById(R.id.attach_iv);
        cancelIv = findViewById(R.id.cancel_iv);
        TextView attachTv = findViewById(R.id.attach_tv);
        attachRl = findViewById(R.id.attach_rl);
        descriptionEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Text over 1000 characters is cut back. setText fires this watcher again, which
                // then sees 1000 characters and updates the counter. The caret moves to the end.
                long length = s.length();
                if (length <= 1000) {
                    textCountTv.setText(length + "/" + 1000);
                } else {
                    descriptionEt.setText(s.toString().substring(0, 1000));
                    descriptionEt.setSelection(1000);
                }
            }
        });
        if (isEdit && !TextUtils.isEmpty(itemId)) {
            Cursor itemCursor = database.queryItem(itemId);
            if (itemCursor.getCount() > 0) {
                clientId = app.outline.StringAndPrefsUtils.firstRowString(itemCursor, "data_client_id");
                isAllDay = itemCursor.getInt(itemCursor.getColumnIndex("item_time_isAllDay"));
                startDate = itemCursor.getLong(itemCursor.getColumnIndex("data_date0"));
                endDate = itemCursor.getLong(itemCursor.getColumnIndex("data_date1"));
                description = itemCursor.getString(itemCursor.getColumnIndex("data_description"));
                fatherId = itemCursor.getString(itemCursor.getColumnIndex("data_father_id"));
                linkEstimate = itemCursor.getString(itemCursor.getColumnIndex("data_link_estimate"));
                createdAt = itemCursor.getLong(itemCursor.getColumnIndex("data_createAt"));
                attribute0 = itemCursor.getString(itemCursor.getColumnIndex("data_attribute0"));
                attribute1 = itemCursor.getString(itemCursor.getColumnIndex("data_attribute1"));
                attribute2 = itemCursor.getString(itemCursor.getColumnIndex("data_attribute2"));
                attribute3 = itemCursor.getString(itemCursor.getColumnIndex("data_attribute3"));
                attribute4 = itemCursor.getString(itemCursor.getColumnIndex("data_attribute4"));
                attachmentName = itemCursor.getString(itemCursor.getColumnIndex("item_e_attachment"));
                // The client name and avatar come from the client row, not from the item.
                ClientInfo clientInfo = database.getClient(clientId);
                if (clientInfo != null) {
                    clientName = clientInfo.name;
                    avatar = clientInfo.photoId;
                }
            }
            itemCursor.close();
            // Delete is offered only for an existing item.
            deleteBt.setVisibility(View.VISIBLE);
            // setChecked runs before the switch listener is attached further down, so it does not
            // rewrite the loaded times.
            allDaySw.setChecked(isAllDay == 1);
            Calendar ts = Calendar.getInstance();
            ts.setTimeInMillis(startDate);
            ts.set(Calendar.SECOND, 0);
            ts.set(Calendar.MILLISECOND, 0);
            int startYear = ts.get(Calendar.YEAR);
            Calendar te = Calendar.getInstance();
            te.setTimeInMillis(endDate);
            te.set(Calendar.SECOND, 0);
            te.set(Calendar.MILLISECOND, 0);
            int endYear = te.get(Calendar.YEAR);
            if (isAllDay == 0) {
                // If both ends fall in the same year, month-day-time is shown; otherwise the full
                // date and time are shown.
                if (startYear == endYear) {
                    startTv.setText(AppUtils.formatMonthDayTime(startDate));
                    endTv.setText(AppUtils.formatMonthDayTime(endDate));
                } else {
                    startTv.setText(AppUtils.formatDateTime(startDate));
                    endTv.setText(AppUtils.formatDateTime(endDate));
                }
                long duration = te.getTimeInMillis() - ts.getTimeInMillis();
                // Integer division drops partial hours, and 3600L keeps the product in long. For
                // 9:00 to 11:45, 9,900,000 ms gives 2 hours, leaving 2,700,000 ms, which is 45
                // minutes.
                durationHours = (int) (duration / (3600 * 1000));
                long surplusMillSeconds = duration - durationHours * 3600L * 1000;
                durationMinutes = (int) surplusMillSeconds / (60 * 1000);
                BigDecimal dm = CommonUtils.divideWithScale(60, new BigDecimal(durationMinutes), 2, BigDecimal.ROUND_HALF_UP);
                durationDays = durationHours + dm.doubleValue();
                if (durationMinutes > 0) {
                    durationTv.setText(durationHours + getResources().getString(R.string.type_hour) + " " + durationMinutes + getResources().getString(R.string.type_minute));
                } else {
                    durationTv.setText(durationHours + getResources().getString(R.string.type_hour));
                }
            } else {
                startTv.setText(AppUtils.formatMediumDateAlt(startDate));
                endTv.setText(AppUtils.formatMediumDateAlt(endDate));
                // Counts days from midnight to midnight, including both ends and rounded, as
                // showDatePicker does.
                ts.set(Calendar.HOUR_OF_DAY, 0);
                ts.set(Calendar.MINUTE, 0);
                long endTime = CommonUtils.setCalendarTime(te, Calendar.HOUR_OF_DAY, 0, Calendar.MINUTE, 0);
                durationDayCount = (int) (Math.round((endTime - ts.getTimeInMillis()) / (1000.0 * 60 * 60 * 24)) + 1);
                durationTv.setText(durationDayCount + " " + getResources().getString(R.string.days));
                durationDays = durationDayCount;
            }
            // A stored attachment is shown only if its file still exists.
            if (!TextUtils.isEmpty(attachmentName)) {
                String attachmentPath = baseDir + "/Image/crop/" + attachmentName + ".jpg";
                if (CommonUtils.fileExists(attachmentPath)) {
                    Bitmap bitmap = BitmapFactory.decodeFile(attachmentPath);
                    attachIv.setImageBitmap(bitmap);
                    cancelIv.setVisibility(View.VISIBLE);
                }
            }
        } else {
            // New entries start and end at the current minute, with seconds dropped and a duration
            // of 0.
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            long timeNow = calendar.getTimeInMillis();
            startDate = timeNow;
            endDate = timeNow;
            startTv.setText(AppUtils.formatMonthDayTime(timeNow));
            endTv.setText(AppUtils.formatMonthDayTime(endDate));
            durationDays = 0;
            durationTv.setText("0");
        }
        if (!TextUtils.isEmpty(clientName)) {
            clientTv.setText(clientName);
        }
        if (!TextUtils.isEmpty(description)) {
            descriptionEt.setText(description);
        }
        if (!TextUtils.isEmpty(avatar)) {
            if (!TextUtils.isEmpty(avatar)) {
                // The avatar is scaled to a 42dp height, as in the GET_CLIENT result.
                String avatarPath = baseDir + "/Image/crop/" + avatar + ".jpg";
                if (CommonUtils.fileExists(avatarPath)) {
                    Bitmap photo = BitmapFactory.decodeFile(avatarPath);
                    int w = photo.getHeight();
                    float ratio = AppUtils.dpToPx(this, 42.0F) / (float) w;
                    Matrix matrixs = new Matrix();
                    matrixs.setScale(ratio, ratio);
                    photo = Bitmap.createBitmap(photo, 0, 0, photo.getWidth(), photo.getHeight(), matrixs, true);
                    avatarIv.setImageBitmap(photo);
                }
            }
        }
        // Switching to all-day moves both ends to midnight and counts the days inclusively.
        // Switching back puts both ends at the current clock hour and minute on their own dates,
        // so a Monday-to-Wednesday range becomes exactly 48 hours.
        allDaySw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isAllDay = isChecked ? 1 : 0;
                Calendar ts = Calendar.getInstance();
                ts.setTimeInMillis(startDate);
                ts.set(Calendar.SECOND, 0);
                ts.set(Calendar.MILLISECOND, 0);
                Calendar te = Calendar.getInstance();
                te.setTimeInMillis(endDate);
                te.set(Calendar.SECOND, 0);
                te.set(Calendar.MILLISECOND, 0);
                if (isAllDay == 1) {
                    ts.set(Calendar.HOUR_OF_DAY, 0);
                    ts.set(Calendar.MINUTE, 0);
                    startDate = ts.getTimeInMillis();
                    te.set(Calendar.HOUR_OF_DAY, 0);
                    te.set(Calendar.MINUTE, 0);
                    endDate = te.getTimeInMillis();
                    startTv.setText(AppUtils.formatMediumDateAlt(startDate));
                    endTv.setText(AppUtils.formatMediumDateAlt(endDate));
                    long duration = te.getTimeInMillis() - ts.getTimeInMillis();
                    durationDayCount = (int) (Math.round(duration / (24 * 3600 * 1000.0)) + 1);
                    durationTv.setText(durationDayCount + " " + getResources().getString(R.string.days));
                    durationDays = durationDayCount;
                } else {
                    Calendar timeCalendar = Calendar.getInstance();
                    int hour = timeCalendar.get(Calendar.HOUR_OF_DAY);
                    int minute = timeCalendar.get(Calendar.MINUTE);
                    ts.set(Calendar.MINUTE, minute);
                    ts.set(Calendar.HOUR_OF_DAY, hour);
                    startDate = ts.getTimeInMillis();
                    int startYear = ts.get(Calendar.YEAR);
                    te.set(Calendar.MINUTE, minute);
                    te.set(Calendar.HOUR_OF_DAY, hour);
                    endDate = te.getTimeInMillis();
                    int endYear = te.get(Calendar.YEAR);
                    if (startYear == endYear) {
                        startTv.setText(AppUtils.formatMonthDayTime(startDate));
                        endTv.setText(AppUtils.formatMonthDayTime(endDate));
                    } else {
                        startTv.setText(AppUtils.formatDateTime(startDate));
                        endTv.setText(AppUtils.formatDateTime(endDate));
                    }
                    long duration = te.getTimeInMillis() - ts.getTimeInMillis();
                    durationHours = (int) (duration / (3600 * 1000));
                    long surplusMillSeconds = duration - durationHours * 3600L * 1000;
                    durationMinutes = (int) surplusMillSeconds / (60 * 1000);
                    BigDecimal dm = CommonUtils.divideWithScale(60, new BigDecimal(durationMinutes), 2, BigDecimal.ROUND_HALF_UP);
                    durationDays = durationHours + dm.doubleValue();
                    if (durationMinutes > 0) {
                        durationTv.setText(durationHours + getResources().getString(R.string.type_hour) + " " + durationMinutes + getResources().getString(R.string.type_minute));
                    } else {
                        durationTv.setText(durationHours + getResources().getString(R.string.type_hour));
                    }
                }
            }
        });
        // Shown only when saving an edit. Its two entries are handled by TimeSaveNewListener and
        // TimeSaveListener, each given the activity.
        AlertDialog.Builder bui = new AlertDialog.Builder(this);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_save, null);
        TextView tvSaveAsNew = dialogView.findViewById(R.id.save_as_new);
        TextView tvSaveDir = dialogView.findViewById(R.id.save_dir);
        bui.setView(dialogView);
        saveDialog = bui.create();
        tvSaveAsNew.setOnClickListener(new TimeSaveNewListener(this));
        tvSaveDir.setOnClickListener(new TimeSaveListener(this));
        clientLl.setOnClickListener(this);
        startRl.setOnClickListener(this);
        endRl.setOnClickListener(this);
        deleteBt.setOnClickListener(this);
        durationRl.setOnClickListener(this);
        attachRl.setOnClickListener(this);
        cancelIv.setOnClickListener(this);
        hourOptions = new ArrayList<>();
        minuteOptions = new ArrayList<>();
        dayOptions = new ArrayList<>();
        // The hour wheel runs from 0 to 5000 (5001 entries), minutes from 0 to 59, and days from 1
        // to 1000. A duration outside these ranges has no wheel entry.
        for (int i = 0; i <= 5000; i++) {
            hourOptions.add(i + "");
        }
        for (int i = 0; i < 60; i++) {
            minuteOptions.add(i + "");
        }
        for (int i = 1; i <= 1000; i++) {
            dayOptions.add(i + "");
        }
        hourAdapter = new ArrayWheelAdapter(hourOptions, 6);
        minuteAdapter = new ArrayWheelAdapter(minuteOptions, 6);
        dayAdapter = new ArrayWheelAdapter(dayOptions, 6);
        // Called after the adapters exist because it sets them on its wheels.
        createDurationDialog();
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_save, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.save:
                // Save needs a client, a start above 0 and an end not before the start. Each
                // failure shows a toast and leaves the screen open.
                if (TextUtils.isEmpty(clientId)) {
                    Toast.makeText(this, getResources().getString(R.string.ad_client), Toast.LENGTH_LONG).show();
                    return true;
                }
                if (startDate <= NO_FLAG || endDate < startDate) {
                    Toast.makeText(this, getResources().getString(R.string.chose_right_time), Toast.LENGTH_LONG).show();
                    return true;
                }
                if (descriptionEt.getText() != null) {
                    description = descriptionEt.getText().toString();
                }
                // Edits go through the save dialog; only new entries are written here.
                if (isEdit) {
                    if (saveDialog != null && !saveDialog.isShowing()) {
                        saveDialog.show();
                    }
                } else {
                    long millis = System.currentTimeMillis();
                    InvoiceItem item1 = new InvoiceItem();
                    item1.clientId = clientId;
                    item1.date0 = startDate;
                    item1.date1 = endDate;
                    item1.description = description;
                    item1.timeIsAllDay = isAllDay;
                    // type 2 with quantity durationDays, and a day or hour unit to match isAllDay.
                    item1.type = 2;
                    item1.quantity = durationDays;
                    if (item1.timeIsAllDay == 1) {
                        item1.unitType = getResources().getString(R.string.day_type);
                    } else {
                        item1.unitType = getResources().getString(R.string.hour_type);
                    }
                    // The new id is also kept in itemId.
                    item1.id = itemId = UUID.randomUUID().toString();
                    item1.createAt = millis;
                    item1.editAt = millis;
                    item1.attachment = attachmentName;
                    item1.attribute4 = attribute4;
                    // The item is stored locally for MyApplication.userId first, then
                    // InvoiceUploadTask runs on the executor. finish does not wait for the upload.
                    database.insertItem(item1, MyApplication.userId, NO_FLAG);
                    executor.execute(new InvoiceUploadTask(this, item1));
                    saveDialog.dismiss();
                    setResult(RESULT_OK);
                    finish();
                }
                break;
            case android.R.id.home:
                onBackPressed();
                break;
        }
        // Save also reaches the super call after its break.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A denial with shouldShowRationale false, as after the user chose not to be asked again,
        // leads to the settings page. A denial with a rationale explains and offers a retry. A
        // grant goes straight to the camera or to the gallery picker.
        switch (requestCode) {
            case PER_REQ_CAMERA:
                if (!AppUtils.checkPermissionGranted(this, "android.permission.CAMERA")) {
                    if (!PermissionUtils.shouldShowRationale(this, "android.permission.CAMERA")) {
                        String msg = getResources().getString(R.string.set_permissions_camera);
                        showSettingsDialog(this, msg, GRANT_ACCESS_CAMERA_REQ);
                    } else {
                        String msg = getResources().getString(R.string.permissions_camera);
                        showPermissionRationale(this, msg, PER_REQ_CAMERA);
                    }
                } else {
                    launchCamera();
                }
                break;
            case PER_REQ_WRITE_AND_READ:
                if (!AppUtils.checkPermissionGranted(this, "android.permission.READ_EXTERNAL_STORAGE")) {
                    if (!PermissionUtils.shouldShowRationale(this, "android.permission.READ_EXTERNAL_STORAGE")) {
                        String msg = getResources().getString(R.string.set_permissions_storage);
                        showSettingsDialog(this, msg, GRANT_ACCESS_SYSTEM_STORAGE_REQ);
                        break;
                    } else {
                        String msg = getResources().getString(R.string.permissions_storage);
                        showPermissionRationale(this, msg, PER_REQ_WRITE_AND_READ);
                    }
                } else {
                    if (AppUtils.isXiaomiDevice()) {
                        Intent intent = new Intent(Intent.ACTION_PICK);
                        intent.setType("image/*");
                        startActivityForResult(intent, GALLERY_KITKAT);
                    } else {
                        Intent intentImage = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        startActivityForResult(Intent.createChooser(intentImage, getResources().getString(R.string.chose_pic)), GALLERY_KITKAT);
                    }
                }
                break;
        }
    }

}
