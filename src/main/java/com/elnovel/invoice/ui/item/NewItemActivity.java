/*
 * Form screen for creating a new catalogue item or editing an existing one, including an optional
 * photo attachment. onCreate reads the "isEdit" and "item_id" extras, loads the row through
 * InvoiceDao when an id is present, and wires the listeners. Picking an attachment starts the
 * camera or gallery. The result comes back through onActivityResult to cropAndSaveImage, which
 * writes a full image and a thumbnail and sets attachmentName. The save menu reads every field. A
 * new item is inserted and queued for upload on a single-thread executor, while edit mode only
 * shows saveDialog, whose listeners are handed this activity. Permission requests use codes
 * 900/902, and the app-settings round trips use 901/903.
 */
package com.elnovel.invoice.ui.item;

import android.Manifest;
import android.app.Dialog;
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;


import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import app.invoice.InvoiceDao;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.ui.invoice.UnitTypeActivity;
import com.elnovel.invoice.view.AmountEditText;
import com.elnovel.invoicepro.a.R;


import androidx.appcompat.app.ActionBar;
import base.BaseActivity;
import app.invoice.draw.CommonUtils;
import app.util.AppUtils;
import app.invoice.listeners.ItemCameraClickListener;
import app.invoice.listeners.ItemPickImageClickListener;
import app.invoice.listeners.ItemSaveClickListener;
import app.invoice.listeners.ItemUpdateClickListener;
import app.invoice.listeners.ItemUploadTask;
import app.outline.StringAndPrefsUtils;
import app.outline.TextAndExportUtils;
import model.InvoiceItem;
import permission.PermissionUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Most state is in public fields because this instance is passed to the save, update, camera,
 * gallery, upload and delete-confirm listeners.
 */
public class NewItemActivity extends BaseActivity {

    public EditText nameEditText;
    public EditText descriptionEditText;
    public AmountEditText priceEditText;
    public TextView typeTextView;
    public TextView textCountView;
    public RelativeLayout typeLayout;
    public AmountEditText costEditText;
    public Switch starredSwitch;
    public TextView deleteButton;
    public EditText itemCodeEditText;
    /**
     * Set only from the "isEdit" extra. It picks the title and whether saving inserts directly or
     * shows saveDialog.
     */
    public Boolean isEdit = false;
    /**
     * A non-empty id makes onCreate load the row and show the delete button. A new item gets a
     * random UUID here on save.
     */
    public String itemId;
    public InvoiceDao dbHelper;
    /**
     * 1 or 0, kept in step with the switch by its listener and written to the item on save.
     */
    public int starred = 0;
    public long createdAt;
    /**
     * Keeps its previous value when the price text holds no digits: 0 for a new item, the loaded
     * price when editing.
     */
    public double unitPrice = 0;
    public double itemCost = 0;

    public String itemName;
    public String itemDescription;
    public String unitType;
    public String itemCode;
    /**
     * Base name of the attachment without ".jpg", which is the UUID chosen in cropAndSaveImage.
     * Null means no attachment. The thumbnail shares the name with "_s.jpg".
     */
    public String attachmentName;
    /**
     * Full paths of the last cropped image and its thumbnail, set by cropAndSaveImage before
     * decoding starts.
     */
    public String cropImagePath, cropThumbPath; //attach
    public ImageView attachImageView; //attach
    public ImageView cancelImageView; //attach
    /**
     * -1 before any pick, 1 after a camera result, 2 after a gallery result. Only 1 lets
     * cropAndSaveImage delete the source photo.
     */
    public int imageSource = -1;
    /**
     * Path of the camera output file set by launchCamera. Null for gallery picks, which sends
     * cropAndSaveImage to the media store for orientation instead of EXIF.
     */
    public String imagePath;
    /**
     * Image source read by cropAndSaveImage: the FileProvider or file URI from launchCamera, or
     * the URI returned by the gallery.
     */
    public Uri imageUri;
    public String appDataDir;
    public RelativeLayout attachLayout;  //attach
    /**
     * Attribute columns are loaded in edit mode. For a new item attribute4 is set to the current
     * company id and copied into the inserted item.
     */
    public String attribute0;
    public String attribute1;
    public String attribute2;
    public String attribute3;
    public String attribute4;

    public static final int DEFAULT_INDEX = 0;

    /**
     * Built once in onCreate, so the save menu only needs to show it in edit mode.
     */
    public AlertDialog saveDialog;
    /**
     * One worker thread, so item uploads run one at a time in submission order.
     */
    public ExecutorService executor;

    /**
     * Order matters: the extras are read before the title is set and before the row is loaded,
     * since both depend on isEdit and itemId.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_item);
        dbHelper = new InvoiceDao(this);
        executor = Executors.newFixedThreadPool(1);
        Intent intent = getIntent();
        // Without the "isEdit" extra, "item_id" is ignored too and the screen opens as a new item.
        if (intent != null && intent.hasExtra("isEdit")) {
            isEdit = intent.getBooleanExtra("isEdit", false);
            itemId = intent.getStringExtra("item_id");
        }
        ActionBar actionBar = getSupportActionBar();
        if (isEdit) {
            actionBar.setTitle(getResources().getString(R.string.edit_item));
        } else {
            actionBar.setTitle(getResources().getString(R.string.new_item));
            // Only new items get the company id here. Edited items keep the attribute4 stored in
            // their row.
            attribute4 = MyApplication.companyId;
        }
        appDataDir = AppUtils.getStorageDirPath(NewItemActivity.this);

        typeLayout = findViewById(R.id.type_rl);
        nameEditText = findViewById(R.id.name_et);
        descriptionEditText = findViewById(R.id.description_et);
        priceEditText = findViewById(R.id.price_et);
        typeTextView = findViewById(R.id.type_et);
        costEditText = findViewById(R.id.cost_et);
        starredSwitch = findViewById(R.id.starred_sw);
        deleteButton = findViewById(R.id.delete_bt);
        textCountView = findViewById(R.id.text_count_tv);
        itemCodeEditText = findViewById(R.id.item_code_et);
        attachImageView = findViewById(R.id.attach_iv);
        cancelImageView = findViewById(R.id.cancel_iv);
        TextView attachTextView = findViewById(R.id.attach_tv);
        attachLayout = findViewById(R.id.attach_rl);

        descriptionEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Caps the description at 1000 characters. Pasting 1200 characters truncates to
                // the first 1000 and moves the cursor to the end. setText triggers this watcher
                // again with length 1000, and that second pass updates the counter to "1000/1000".
                long count = s.length();
                if (count <= 1000) {
                    textCountView.setText(count + "/1000");
                } else {
                    descriptionEditText.setText(s.toString().substring(0, 1000));
                    descriptionEditText.setSelection(1000);
                }
            }
        });

        starredSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                starred = isChecked ? 1 : 0;
            }
        });
        // Runs only in edit mode with an id. If the query finds no row, the form is still filled
        // from the defaults and delete stays visible.
        if (!TextUtils.isEmpty(itemId)) {
            Cursor cursor = dbHelper.queryItem(itemId);
            if (cursor.getCount() > 0) {
                itemName = StringAndPrefsUtils.firstRowString(cursor, "item_name");
                unitPrice = cursor.getDouble(cursor.getColumnIndex("item_unit_price"));
                unitType = cursor.getString(cursor.getColumnIndex("item_unit_type"));
                itemCost = cursor.getDouble(cursor.getColumnIndex("item_cost"));
                starred = cursor.getInt(cursor.getColumnIndex("data_starred"));
                itemDescription = cursor.getString(cursor.getColumnIndex("data_description"));
                itemCode = cursor.getString(cursor.getColumnIndex("item_code"));
                cursor.getString(cursor.getColumnIndex("data_father_id"));
                cursor.getString(cursor.getColumnIndex("data_link_estimate"));
                createdAt = cursor.getLong(cursor.getColumnIndex("data_createAt"));
                attribute0 = cursor.getString(cursor.getColumnIndex("data_attribute0"));
                attribute1 = cursor.getString(cursor.getColumnIndex("data_attribute1"));
                attribute2 = cursor.getString(cursor.getColumnIndex("data_attribute2"));
                attribute3 = cursor.getString(cursor.getColumnIndex("data_attribute3"));
                attribute4 = cursor.getString(cursor.getColumnIndex("data_attribute4"));
                attachmentName = cursor.getString(cursor.getColumnIndex("item_e_attachment"));
            }
            // The cursor is closed before the values are pushed into the views, which use only the
            // copied fields.
            cursor.close();
            nameEditText.setText(itemName);
            itemCodeEditText.setText(itemCode);
            // Amounts are shown with the currency symbol in front. The regex in the save handler
            // strips that prefix again.
            priceEditText.setText(MyApplication.currencySymbol + AppUtils.formatDecimal(unitPrice));
            typeTextView.setText(unitType);
            costEditText.setText(MyApplication.currencySymbol + AppUtils.formatDecimal(itemCost));
            if (!TextUtils.isEmpty(itemDescription)) {
                descriptionEditText.setText(itemDescription);
                // Set explicitly as well, so the counter is right even if the watcher's update is
                // superseded.
                textCountView.setText(itemDescription.length() + "/1000");
            }
            starredSwitch.setChecked(starred == 1);
            deleteButton.setVisibility(View.VISIBLE);
            // A stored name whose cropped file no longer exists leaves the placeholder image and a
            // hidden cancel icon, but attachmentName is kept and saved back.
            if (!TextUtils.isEmpty(attachmentName)) {
                String croppedPath = TextAndExportUtils.appendBoth(new StringBuilder().append(appDataDir).append("/Image/crop/"),
                        attachmentName, ".jpg");
                if (CommonUtils.fileExists(croppedPath)) {
                    Bitmap imgBitmap = BitmapFactory.decodeFile(croppedPath);
                    attachImageView.setImageBitmap(imgBitmap);
                    cancelImageView.setVisibility(View.VISIBLE);
                }
            }
        } else {
            deleteButton.setVisibility(View.GONE);
        }

        typeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent unitTypeIntent = new Intent(NewItemActivity.this, UnitTypeActivity.class);
                unitTypeIntent.putExtra("unit_type", unitType);
                // Request 861 returns the chosen unit type, which onActivityResult writes to
                // unitType and the label.
                startActivityForResult(unitTypeIntent, 861);
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(NewItemActivity.this);
                builder.setMessage(R.string.delete_item_msg);
                builder.setNegativeButton(R.string.cancel, null);
                // Deletion happens only through the positive button of this confirmation. Cancel
                // has no listener and just closes the dialog.
                builder.setPositiveButton(R.string.delete, new ItemDeleteConfirmListener(NewItemActivity.this));
                builder.create().show();
            }
        });

        attachLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An existing attachment whose file is on disk opens the viewer, and a RESULT_OK
                // from request 879 clears it. Otherwise the camera/gallery chooser is offered.
                if (!TextUtils.isEmpty(attachmentName)
                        && CommonUtils.fileExists(TextAndExportUtils.appendBoth(new StringBuilder().append(appDataDir).append("/Image/crop/"),
                        attachmentName, ".jpg"))) {
                    Intent intent = new Intent(NewItemActivity.this, AttachmentActivity.class);
                    intent.putExtra("attachment", attachmentName);
                    startActivityForResult(intent, 879);
                    return;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(NewItemActivity.this);
                LayoutInflater inflater = LayoutInflater.from(NewItemActivity.this);
                View dialogView = inflater.inflate(R.layout.dialog_chose_photo, null);
                builder.setView(dialogView);
                Dialog dialog = builder.create();
                // The dialog is created and shown first so it can be passed to both option
                // listeners.
                dialog.show();

                TextView takePhotoTextView = dialogView.findViewById(R.id.take_photo);
                TextView galleryTextView = dialogView.findViewById(R.id.gallery);

                takePhotoTextView.setOnClickListener(new ItemCameraClickListener(NewItemActivity.this, dialog));
                galleryTextView.setOnClickListener(new ItemPickImageClickListener(NewItemActivity.this, dialog));
            }
        });
        cancelImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the attachment only in memory and in the preview. The cropped files are
                // not deleted, and the stored item changes only when saved.
                attachmentName = null;
                attachImageView.setImageResource(R.mipmap.icon_log_in_photo);
                cancelImageView.setVisibility(View.GONE);
            }
        });

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogView = inflater.inflate(R.layout.dialog_save, null);

        TextView saveAsNewTextView = dialogView.findViewById(R.id.save_as_new);
        TextView saveTextView = dialogView.findViewById(R.id.save_dir);

        dialogBuilder.setView(dialogView);
        saveDialog = dialogBuilder.create();

        // Both save-dialog options receive this activity. The new-item path in the save menu does
        // not go through them.
        saveAsNewTextView.setOnClickListener(new ItemSaveClickListener(this));
        saveTextView.setOnClickListener(new ItemUpdateClickListener(this));
    }

    @Override
    protected void onDestroy() {
        // Queued uploads still run to completion; only the idle thread is released.
        if (executor != null) {
            executor.shutdown();
        }
        super.onDestroy();
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_save, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // The save branch copies the views into the fields, then inserts a new item or shows
        // saveDialog in edit mode.
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.save:
                // The code is replaced only when the field is non-empty. Clearing the field in
                // edit mode keeps the loaded code.
                if (itemCodeEditText.getText() != null && itemCodeEditText.getText().length() > 0) {
                    itemCode = app.invoice.AppUtils.getTrimmedText(itemCodeEditText);
                }
                if (nameEditText.getText() != null) {
                    itemName = app.invoice.AppUtils.getTrimmedText(nameEditText);
                }
                // The name is required. break skips the save, shows the toast and leaves the
                // screen open.
                if (TextUtils.isEmpty(itemName) || itemName.length() <= 0) {
                    Toast.makeText(NewItemActivity.this, getResources().getString(R.string.enter_item_name), Toast.LENGTH_LONG).show();
                    break;
                }

                if (descriptionEditText.getText() != null) {
                    itemDescription = descriptionEditText.getText().toString();
                }
                // Takes the first run of digits, dots and commas, skipping any currency prefix; its
                // last dot or comma is the decimal point. For example, "$1234.50" gives "1234.50",
                // which parses to 1234.5. With no match, the previous value is kept: 0 for a new item,
                // the loaded value in edit mode.
                Pattern pattern = Pattern.compile("[0-9][0-9.,]*");
                Matcher matcher;
                if (priceEditText.getText() != null) {
                    try {
                        matcher = pattern.matcher(priceEditText.getText().toString());
                        if (matcher.find()) {
                            unitPrice = Double.parseDouble(AppUtils.toDecimalPoint(matcher.group()));
                        }
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
                if (typeTextView.getText() != null) {
                    unitType = typeTextView.getText().toString();
                }
                // Parsed the same way as the price, except that a parse failure resets the cost to
                // 0 while the price keeps its previous value.
                if (costEditText.getText() != null) {
                    try {
                        matcher = pattern.matcher(costEditText.getText().toString());
                        if (matcher.find()) {
                            itemCost = Double.parseDouble(AppUtils.toDecimalPoint(matcher.group()));
                        }
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        itemCost = 0.0;
                    }
                }

                // Edit mode writes nothing here. The dialog's listeners do the saving.
                if (isEdit) {
                    if (saveDialog != null && !saveDialog.isShowing()) {
                        saveDialog.show();
                    }
                } else {

                    InvoiceItem item1 = new InvoiceItem();
                    // itemId is assigned too, so the activity field matches the inserted row's id.
                    item1.id = itemId = UUID.randomUUID().toString();
                    item1.name = itemName;
                    item1.description = itemDescription;
                    item1.unitPrice = unitPrice;
                    item1.unitType = unitType;
                    item1.cost = itemCost;
                    item1.code = itemCode;
                    item1.starred = starred;
                    item1.attachment = attachmentName;
                    // One timestamp serves as creation time, edit time and the unit type's save
                    // time.
                    long createTime = System.currentTimeMillis();
                    item1.createAt = createTime;
                    item1.editAt = createTime;
                    item1.attribute4 = attribute4;

                    dbHelper.insertItem(item1, MyApplication.userId, 0);
                    dbHelper.saveUnitType(unitType, MyApplication.userId, createTime);
                    // Upload is queued after the local insert. finish() does not cancel it,
                    // because onDestroy's shutdown lets queued tasks run.
                    executor.execute(new ItemUploadTask(NewItemActivity.this, item1));
                    setResult(RESULT_OK);
                    finish();
                }
                break;

        }
        // Returns the superclass result for every item, including the ones handled above.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Only RESULT_OK outcomes are acted on in the first switch. The second switch handles the
     * settings round trips whatever the result.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (resultCode) {
            case RESULT_OK:
                switch (requestCode) {
                    case 861:
                        if (null != data) {
                            // An absent "unit_type" extra sets unitType and the label to null.
                            unitType = data.getStringExtra("unit_type");
                            typeTextView.setText(unitType);
                        }
                        break;

                    case 850:
                        // The camera writes to the file chosen in launchCamera, so imageUri and
                        // imagePath are already set and data is not read.
                        imageSource = 1;
                        cropAndSaveImage();
                        break;

                    case 851:
                        // With multiple selection only the first picked image is used. Otherwise
                        // the single URI comes from getData().
                        ClipData clipData = data.getClipData();
                        if (clipData != null) {
                            imageUri = clipData.getItemAt(0).getUri();
                        } else {
                            imageUri = data.getData();
                        }
                        imageSource = 2;
                        // Clearing imagePath makes cropAndSaveImage read orientation from the
                        // media store and skip deleting a source file.
                        imagePath = null;
                        cropAndSaveImage();
                        break;
                    case 879:
                        // A RESULT_OK from the attachment viewer means the attachment was removed,
                        // so the same reset as the cancel icon is applied.
                        attachmentName = null;
                        attachImageView.setImageResource(R.mipmap.icon_log_in_photo);
                        cancelImageView.setVisibility(View.GONE);
                        break;
                }
                break;
        }

        // Returning from the app settings screen, whatever the result code
        switch (requestCode) {
            case 901:
                if (AppUtils.checkPermissionGranted(NewItemActivity.this, Manifest.permission.CAMERA)) {
                    // The camera starts only if the permission was granted while in settings.
                    // Otherwise nothing happens.
                    launchCamera();
                }
                break;
            case 903:
                // Opens the gallery after returning from settings without re-checking the storage
                // permission.
                if (AppUtils.isXiaomiDevice()) {
                    Intent intent = new Intent(Intent.ACTION_PICK);
                    intent.setType("image/*");
                    startActivityForResult(intent, 851);
                } else {
                    startActivityForResult(
                            Intent.createChooser(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
                                    getResources().getString(R.string.chose_pic)), 851);
                }
                break;
        }

    }

    /**
     * Decodes imageUri at half size, rotates it upright, and writes <uuid>.jpg plus a thumbnail
     * <uuid>_s.jpg into appDataDir/Image/crop. It then shows the result and sets attachmentName to
     * the uuid. It needs imageUri set, and imagePath set for camera shots.
     */
    public final void cropAndSaveImage() {
        File filedir = new File(TextAndExportUtils.appendBoth(new StringBuilder(), appDataDir, "/Image/crop"));
        if (!filedir.exists()) {
            filedir.mkdirs();
        }

        // One UUID names both files, so the thumbnail's name can be derived from attachmentName.
        String id_ = UUID.randomUUID().toString();
        String cName = CommonUtils.concat(id_, ".jpg");
        File cropFile = new File(filedir, cName);

        cName = CommonUtils.concat(id_, "_s.jpg");
        File thumbFile = new File(filedir, cName);

        FileOutputStream croppedStream = null;
        FileOutputStream thumbStream = null;

        // The paths are stored before decoding, so they are set even when decoding fails and no
        // attachment results.
        cropImagePath = cropFile.getPath();
        cropThumbPath = thumbFile.getPath();

        int rotationAngle = 0;

        // Camera photos carry their rotation in EXIF. Gallery picks take it from the media store's
        // ORIENTATION column, and a missing column leaves 0.
        if (!TextUtils.isEmpty(imagePath)) {
            ExifInterface exif;
            try {
                exif = new ExifInterface(imagePath);
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL);

                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        rotationAngle = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        rotationAngle = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        rotationAngle = 270;
                        break;
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {

            Cursor cursor_ = getContentResolver().query(imageUri, null, null, null, null);

            if (cursor_ != null) {
                cursor_.moveToFirst();
                int orientation = cursor_.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION);
                if (orientation >= 0) {
                    rotationAngle = cursor_.getInt(orientation);
                }
                cursor_.close();
            }
        }

        try {

            BitmapFactory.Options options = new BitmapFactory.Options();
            // Halves width and height to limit memory. A 4000x3000 source decodes to about
            // 2000x1500.
            options.inSampleSize = 2;
            InputStream imageStream = getContentResolver().openInputStream(imageUri);
            Bitmap sourceBitmap;
            try {
                sourceBitmap = BitmapFactory.decodeStream(imageStream, null, options);
            } finally {
                imageStream.close();
            }
            // An undecodable source returns early and leaves any previous attachmentName and
            // preview unchanged.
            if (sourceBitmap == null) {
                return;
            }

            Matrix matrix = new Matrix();

            matrix.setRotate(rotationAngle);

            // Creates a rotated copy. For 90 or 270 degrees the width and height swap, e.g.
            // 2000x1500 becomes 1500x2000.
            sourceBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0,
                    sourceBitmap.getWidth(), sourceBitmap.getHeight(), matrix, false);

            croppedStream = new FileOutputStream(cropFile);
            sourceBitmap.compress(Bitmap.CompressFormat.JPEG, 100, croppedStream);
            croppedStream.flush();
            croppedStream.close();

            matrix = new Matrix();
            int width = AppUtils.dpToPx(this, 48f);
            int height = AppUtils.dpToPx(this, 48f);

            // Uses the smaller factor so the thumbnail fits inside a 48dp square while keeping its
            // aspect ratio. At 144 px, a 2000x1500 bitmap gives sw 0.072 and sh 0.096, so s is
            // 0.072 and the thumbnail is 144x108.
            float sw = (float) width / sourceBitmap.getWidth();
            float sh = (float) height / sourceBitmap.getHeight();
            float s = Math.min(sh, sw);
            matrix.setScale(s, s);

            Bitmap thumbBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0,
                    sourceBitmap.getWidth(), sourceBitmap.getHeight(), matrix, false);

            thumbStream = new FileOutputStream(thumbFile);
            thumbBitmap.compress(Bitmap.CompressFormat.JPEG, 100, thumbStream);
            thumbStream.flush();
            thumbStream.close();

            try {
                // The preview shows the full rotated bitmap, not the thumbnail.
                attachImageView.setImageBitmap(sourceBitmap);
                cancelImageView.setVisibility(View.VISIBLE);

                Log.e("attach save file", cropFile.getPath() + "  ");
                File file0 = new File(cropImagePath);
                String fileName = file0.getName();
                // Strips ".jpg" so attachmentName is just the UUID, matching the "<name>.jpg"
                // lookups in onCreate and the attach click handler.
                attachmentName = fileName.substring(0, fileName.lastIndexOf("."));
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The camera's original photo is no longer needed once cropped
            if (imageSource == 1 && imagePath != null) {
                File photoFile = new File(imagePath);
                if (photoFile.exists()) {
                    photoFile.delete();
                }
            }
            // Cleared so a later gallery pick is not mistaken for a camera shot.
            imagePath = null;

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e1) {
            // An I/O failure while writing closes whichever output stream was opened.
            if (croppedStream != null) {
                try {
                    croppedStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (thumbStream != null) {
                try {
                    thumbStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Handles camera (900) and storage (902) requests. A grant continues to the camera or gallery.
     * A refusal offers either the app settings (codes 901/903, handled in onActivityResult) or a
     * retry that re-requests with the same code.
     */
    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 900:
                if (AppUtils.checkPermissionGranted(NewItemActivity.this, Manifest.permission.CAMERA)) {
                    launchCamera();
                } else {
                    // shouldShowRationale returning false leads to the settings screen instead of
                    // another in-app request.
                    if (!PermissionUtils.shouldShowRationale(this, Manifest.permission.CAMERA)) {
                        String message = getResources().getString(R.string.set_permissions_camera);
                        showSettingsDialog(NewItemActivity.this, message, 901);
                    } else {
                        String message = getResources().getString(R.string.permissions_camera);
                        showPermissionRetryDialog(NewItemActivity.this, message, 900);
                    }
                }
                break;

            case 902:
                if (AppUtils.checkPermissionGranted(NewItemActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    // Devices where isXiaomiDevice is true get a plain ACTION_PICK for any image
                    // type. Others get a chooser over the media store's external images.
                    if (AppUtils.isXiaomiDevice()) {
                        Intent intent = new Intent(Intent.ACTION_PICK);
                        intent.setType("image/*");
                        startActivityForResult(intent, 851);
                    } else {
                        startActivityForResult(
                                Intent.createChooser(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
                                        getResources().getString(R.string.chose_pic)), 851);
                    }
                } else {
                    if (!PermissionUtils.shouldShowRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        String message = getResources().getString(R.string.set_permissions_storage);
                        showSettingsDialog(NewItemActivity.this, message, 903);
                    } else {
                        String message = getResources().getString(R.string.permissions_storage);
                        showPermissionRetryDialog(NewItemActivity.this, message, 902);
                    }
                }
                break;
        }
    }

    /**
     * The retry button re-requests only permissions still missing. If the permission was granted
     * meanwhile, an empty array is passed with the same request code.
     */
    public final void showPermissionRetryDialog(Context context, String message, final int requestCode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setNegativeButton(getResources().getString(R.string.not_now), new NoOpClickListener());
        builder.setPositiveButton(getResources().getString(R.string.try_again), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                ArrayList<String> operatePermissions = new ArrayList<String>();
                switch (requestCode) {
                    case 900:
                        if (!AppUtils.checkPermissionGranted(context, Manifest.permission.CAMERA)) {
                            operatePermissions.add(Manifest.permission.CAMERA);
                        }
                        break;
                    case 902:
                        if (!AppUtils.checkPermissionGranted(context, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                            operatePermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                        }
                        break;
                }
                final String[] permissions = new String[operatePermissions.size()];
                operatePermissions.toArray(permissions);
                // The result returns to onRequestPermissionsResult under the same code, so a
                // further refusal shows this dialog or the settings one again.
                PermissionUtils.requestPermissions(NewItemActivity.this, permissions, requestCode);
            }
        });
        builder.create().show();
    }

    /**
     * Opens this app's details page in system settings. requestCode (901 or 903) is delivered to
     * onActivityResult on return, whatever the result code.
     */
    public final void showSettingsDialog(Context context, String message, final int requestCode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setNegativeButton(getResources().getString(R.string.not_now), new NoOpCancelListener());
        builder.setPositiveButton(getResources().getString(R.string.go_set), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = StringAndPrefsUtils.newIntent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.fromParts("package", getPackageName(), null));
                startActivityForResult(intent, requestCode);
            }
        });
        builder.create().show();
    }

    /**
     * Creates a timestamp-named file under appDataDir/Image/photos and asks a camera app to write
     * the photo there. The result arrives as request 850.
     */
    public final void launchCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        String filePath = TextAndExportUtils.appendBoth(new StringBuilder(), appDataDir, "/Image/photos");
        File dir = new File(filePath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        String photoName = System.currentTimeMillis() + ".jpg";
        File file = new File(filePath, photoName);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            imageUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
        } else {
            imageUri = Uri.fromFile(file);
        }
        if (imageUri != null) {
            // Recorded so cropAndSaveImage reads EXIF from this file and deletes it after
            // cropping.
            imagePath = file.getPath();
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            // The camera app needs write access to the provider URI to store the photo.
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(intent, 850);
        }
    }
}
