/*
 * Creates, edits and deletes one expense item, with an optional receipt photo. onCreate reads
 * isEdit and item_id from the launching intent, then fills the form with defaults or from the
 * stored row, and wires up the date, category, attachment, starred and delete controls. The save
 * menu action parses the form back into the public fields. It then either inserts a new item or,
 * in edit mode, shows a save dialog whose options are handled by AddExpenseListener and
 * UpdateExpenseListener. Receipt images come from the camera or a picker, pass through the
 * permission and settings dialogs, and reach cropAndSaveImage by way of onActivityResult. Cloud
 * work runs on one background executor, so deletes and syncs run in the order they are queued.
 */
package com.elnovel.invoice.ui_tab.item;

import permission.PermissionUtils;
import app.expense.CameraPermissionClickListener;
import app.expense.ExpenseSyncTask;
import app.expense.PickImageClickListener;
import app.expense.ReceiptImageCallback;
import app.list.PasswordLockActivity;
import app.invoice.draw.CommonUtils;
import app.util.AppUtils;
import download.ImageDownloader;
import model.InvoiceItem;
import cloud.CloudSync;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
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
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.view.AmountEditText;
import com.elnovel.invoicepro.a.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NewExpenseActivityTab extends PasswordLockActivity {
    public static final int INITIAL_VALUE = 0;
    /**
     * Each request code pairs a permission request or a started activity with its branch in
     * onRequestPermissionsResult or onActivityResult, so every value here must stay distinct.
     */
    private final static int CAMERA_PERMISSION_REQUEST = 900;
    private final static int CAMERA_REQUEST_CODE = 850;
    private final static int PICK_PHOTO_PERMISSION_REQUEST = 902;
    private final static int PHOTO_PICKER_REQUEST_CODE = 851;
    private final static int CATEGORY_REQUEST_CODE = 877;
    private final static int ATTACHMENT_REQUEST_CODE = 879;
    /**
     * Used as the request code when the app settings screen opens after the camera permission was
     * denied with no rationale to show; on return the camera starts if the permission is now
     * granted.
     */
    private final static int MIUI_PHOTO_REQUEST_CODE = 901;
    /**
     * The same settings round trip for the storage permission; on return an image picker opens.
     */
    private final static int SETTINGS_PERMISSION_REQUEST = 903;
    public TextView textCountTextView, categoryTextView, dateTextView, deleteButton;
    public Switch starredSwitch;
    public RelativeLayout dateLayout, attachLayout, categoryLayout;
    public EditText nameEditText, descriptionEditText;
    public AmountEditText amountEditText, taxEditText;
    public ImageView attachImageView, categoryImageView, cancelImageView;
    /**
     * Icon resources indexed by the category icon number, read with getResourceId and 17 as the
     * value returned when an entry has no resource.
     */
    public TypedArray categoryIcons;

    /**
     * 1 when the starred switch is on and 0 when it is off, stored in the data_starred column.
     */
    public int starred = 0;

    /**
     * categoryId starts as "17" for a new expense. attachmentName is a base name without ".jpg",
     * which every method here resolves as storageDir/Image/crop/<name>.jpg. photoPath holds the
     * camera file only while a capture is being processed.
     */
    public String itemId, vendorName, categoryName, categoryId = "17", attachmentName, description,
            imagePath, thumbnailPath, photoPath;

    public boolean isEdit = false;

    public double amount, tax;
    public long date, createdAt;
    public String attribute0, attribute1, attribute2, attribute3, attribute4;
    public int year, month, day;
    /**
     * Index into categoryIcons for the current category; it starts at 17, matching the default
     * categoryId.
     */
    public int categoryIcon = 17;
    /**
     * Where the image being processed came from: -1 for none yet, 1 for the camera, 2 for the
     * picker. Only 1 makes cropAndSaveImage delete the source file.
     */
    public int photoSource = -1;
    /**
     * Source image for cropAndSaveImage, set by launchCamera or from the picker result.
     */
    public Uri imageUri;
    /**
     * A single background thread, so the delete and sync tasks run one at a time in the order they
     * were queued; it is shut down in onDestroy.
     */
    public ExecutorService executor;
    /**
     * Built once in onCreate and shown only when saving in edit mode.
     */
    public AlertDialog saveDialog;
    public String storageDir;
    public app.invoice.InvoiceDao dataManager;

    /**
     * Order matters here: setContentView must run before the findViewById calls, and isEdit and
     * itemId must be read from the intent before the new-or-edit branches below.
     */
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_expense);
        setDialogSize();
        Intent intent = getIntent();
        // Without the isEdit extra the screen opens in new mode and itemId stays null.
        if (intent != null) {
            if (intent.hasExtra("isEdit")) {
                isEdit = intent.getBooleanExtra("isEdit", false);
                itemId = intent.getStringExtra("item_id");
            }
        }
        // Base folder under which the photos and crop subfolders are built for every image path in
        // this class.
        storageDir = AppUtils.getStorageDirPath(this);
        dataManager = new app.invoice.InvoiceDao(this);
        categoryIcons = getResources().obtainTypedArray(R.array.category_icon);
        executor = Executors.newSingleThreadExecutor();

        nameEditText = (EditText) findViewById(R.id.name_et);
        amountEditText = (AmountEditText) findViewById(R.id.amount_et);
        taxEditText = (AmountEditText) findViewById(R.id.tax_et);
        descriptionEditText = (EditText) findViewById(R.id.description_et);
        TextView attachTextView = (TextView) findViewById(R.id.attach_tv);
        categoryTextView = (TextView) findViewById(R.id.category_tv);
        dateTextView = (TextView) findViewById(R.id.date_tv);
        starredSwitch = (Switch) findViewById(R.id.starred_sw);

        dateLayout = (RelativeLayout) findViewById(R.id.date_rl);
        attachImageView = (ImageView) findViewById(R.id.attach_iv);
        deleteButton = (TextView) findViewById(R.id.delete_bt);
        categoryLayout = (RelativeLayout) findViewById(R.id.category_rl);
        attachLayout = (RelativeLayout) findViewById(R.id.attach_rl);
        categoryImageView = (ImageView) findViewById(R.id.cate_iv);
        textCountTextView = (TextView) findViewById(R.id.text_count_tv);
        cancelImageView = (ImageView) findViewById(R.id.cancel_iv);

        descriptionEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                long count = editable.length();
                if (count <= 1000L) {
                    textCountTextView.setText(count + "/" + "1000");
                } else {
                    // Truncating calls setText, which fires afterTextChanged again with exactly
                    // 1000 characters, so the counter then reads 1000/1000. Pasting 1005
                    // characters keeps the first 1000 and puts the cursor at the end.
                    descriptionEditText.setText(editable.toString().substring(0, 1000));
                    descriptionEditText.setSelection(1000);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int StartingFrom, int before, int count) {
            }
        });
        // setSupportActionBar must run before getSupportActionBar().setTitle below.
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // new or edit
        if (!isEdit) {
            getSupportActionBar().setTitle(getResources().getString(R.string.new_expense));
            deleteButton.setVisibility(View.GONE);
            // Today's date seeds both the date field and the year, month and day that the date
            // picker opens on.
            Calendar calendar = Calendar.getInstance();
            year = calendar.get(Calendar.YEAR);
            month = calendar.get(Calendar.MONTH);
            day = calendar.get(Calendar.DAY_OF_MONTH);

            date = calendar.getTimeInMillis();
            String dateString = AppUtils.formatMediumDateAlt(date);
            dateTextView.setText(dateString);

        } else {
            getSupportActionBar().setTitle(getResources().getString(R.string.edit_expense));
            deleteButton.setVisibility(View.VISIBLE);

        }

        dateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker starts from the year, month and day fields, which hold today or the
                // stored date in edit mode; month is zero-based, as Calendar uses it.
                new DatePickerDialog(NewExpenseActivityTab.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        Calendar calendar = CommonUtils.createCalendar(Calendar.YEAR, year, Calendar.MONTH, month);
                        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                        // The chosen day is kept only as epoch milliseconds in date, which is what
                        // the save path stores as date0.
                        date = calendar.getTimeInMillis();
                        dateTextView.setText(AppUtils.formatMediumDateAlt(date));
                    }
                }, year, month, day).show();
            }
        });

        attachLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An attachment whose file exists on disk opens the attachment viewer. With no
                // name, or a name whose file is missing, the camera-or-gallery chooser opens
                // instead.
                if (!TextUtils.isEmpty(attachmentName) && CommonUtils.fileExists(storageDir + "/Image/crop/"
                        + attachmentName + ".jpg")) {
                    Intent intent = new Intent(NewExpenseActivityTab.this, AttachmentActivityTab.class);
                    intent.putExtra("attachment", attachmentName);
                    startActivityForResult(intent, ATTACHMENT_REQUEST_CODE);
                } else {
                    showChosenDialog();
                }
            }
        });

        categoryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(NewExpenseActivityTab.this, CategoryListActivityTab.class);
                // Passes the current category along to the list; the choice comes back under
                // CATEGORY_REQUEST_CODE.
                if (!TextUtils.isEmpty(categoryName)) {
                    intent.putExtra("category_name", categoryName);
                }
                startActivityForResult(intent, CATEGORY_REQUEST_CODE);
            }
        });

        starredSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                starred = b ? 1 : 0;
            }
        });
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder =
                        new AlertDialog.Builder(NewExpenseActivityTab.this);
                builder.setMessage(R.string.delete_item_msg);
                builder.setNegativeButton(R.string.cancel, null);
                builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The local row is marked deleted at once using the device clock; the
                        // cloud delete then runs in the background.
                        long updateAt = System.currentTimeMillis();
                        dataManager.markItemDeleted(itemId, updateAt);
                        executor.execute(new Runnable() {
                            @Override
                            public void run() {
                                // The background task uses network time for the cloud delete and
                                // records the same value as the sync time. If the cloud call
                                // throws, the sync time stays unchanged and the error is only
                                // printed.
                                long deleteAt = AppUtils.getNetworkTime();
                                try {
                                    CloudSync.deleteItem(itemId, MyApplication.userId, deleteAt);
                                    dataManager.updateItemSyncTime(itemId, deleteAt);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        // Returns result code 888, which differs from the RESULT_OK used after a
                        // new save; the queued delete keeps running after finish, because
                        // onDestroy only shuts the executor down.
                        setResult(888);
                        finish();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
        cancelImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the reference is dropped; the cropped files stay on disk.
                attachmentName = null;
                attachImageView.setImageResource(R.mipmap.icon_log_in_photo);
                cancelImageView.setVisibility(View.GONE);
            }
        });

        if (!isEdit) {
           // A new expense defaults to the other-expense name with categoryId "17", and takes its
           // attribute4 from MyApplication.companyId.
           categoryName = getResources().getString(R.string.other_expense); // default
           categoryTextView.setText(categoryName);
           date = System.currentTimeMillis();
           attribute4 = MyApplication.companyId;
           String dateString = AppUtils.formatMediumDateAlt(date);
           dateTextView.setText(dateString);
        } else {
            // Fields are filled only when the row exists. With no row they keep their defaults,
            // and year, month and day stay 0 for the date picker.
            Cursor cursor = dataManager.queryItem(itemId);
            if (cursor.getCount() > 0) {
                vendorName = app.outline.StringAndPrefsUtils.firstRowString(cursor,
                        "item_name");
                attachmentName = cursor.getString(cursor.getColumnIndex(
                        "item_e_attachment"));
                categoryId = cursor.getString(cursor.getColumnIndex(
                        "item_e_category_id"));
                amount = cursor.getDouble(cursor.getColumnIndex(
                        "item_e_amount"));
                tax = cursor.getDouble(cursor.getColumnIndex(
                        "item_e_tax"));
                date = cursor.getLong(cursor.getColumnIndex(
                        "data_date0"));
                description = cursor.getString(cursor.getColumnIndex(
                        "data_description"));
                starred = cursor.getInt(cursor.getColumnIndex(
                        "data_starred"));
                createdAt = cursor.getLong(cursor.getColumnIndex(
                        "data_createAt"));
                attribute0 = cursor.getString(cursor.getColumnIndex(
                        "data_attribute0"));
                attribute1 = cursor.getString(cursor.getColumnIndex(
                        "data_attribute1"));
                attribute2 = cursor.getString(cursor.getColumnIndex(
                        "data_attribute2"));
                attribute3 = cursor.getString(cursor.getColumnIndex(
                        "data_attribute3"));
                attribute4 = cursor.getString(cursor.getColumnIndex(
                        "data_attribute4"));

                // Splits the stored date into the year, month and day the picker starts on.
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(date);
                year = calendar.get(Calendar.YEAR);
                month = calendar.get(Calendar.MONTH);
                day = calendar.get(Calendar.DAY_OF_MONTH);
            }
            cursor.close();

            // The category's name and icon come from the category table, looked up by categoryId
            // and the current user.
            if (!TextUtils.isEmpty(categoryId)) {
                Cursor mCursor = dataManager.queryCategory(categoryId, MyApplication.userId);
                if (mCursor.getCount() > 0) {
                     categoryName = app.outline.StringAndPrefsUtils.firstRowString(mCursor,
                            "c_name");
                    categoryIcon = mCursor.getInt(mCursor.getColumnIndex(
                            "c_icon"));
                }
                mCursor.close();
            }

            if (!TextUtils.isEmpty(attachmentName)) {
                String filePath = storageDir + "/Image/crop";
                File file = new File(filePath, attachmentName + ".jpg");
                // A missing local copy is downloaded into the crop folder under the same file
                // name, and ReceiptImageCallback is given the target file. The preview below shows
                // only a file that is already on disk when this code runs.
                if (!file.exists()) {
                    ImageDownloader imageDownloader = new ImageDownloader(NewExpenseActivityTab.this);
                    imageDownloader.download(filePath, attachmentName + ".jpg", attachmentName + ".jpg", new ReceiptImageCallback (NewExpenseActivityTab.this, file));
                }
            }

            // show as default
            nameEditText.setText(vendorName);
            // The amount is shown with the currency symbol in front; the save action strips it
            // again with its digit pattern.
            amountEditText.setText(MyApplication.currencySymbol + AppUtils.formatDecimal(amount));
            taxEditText.setText(MyApplication.currencySymbol  + tax);
            dateTextView.setText(AppUtils.formatMediumDateAlt(date));
            descriptionEditText.setText(description);
            starredSwitch.setChecked(starred == 1);
            if (!TextUtils.isEmpty(categoryName)) {
                categoryTextView.setText(categoryName);
                // getResourceId returns 17 when the icon entry has no resource.
                categoryImageView.setImageResource(categoryIcons.getResourceId(categoryIcon, 17));
            }
            if (!TextUtils.isEmpty(attachmentName)) {
                String filePath = storageDir + "/Image/crop/" + attachmentName + ".jpg";
                if (CommonUtils.fileExists(filePath)) {
                    Bitmap bitmap = BitmapFactory.decodeFile(filePath);
                    attachImageView.setImageBitmap(bitmap);
                    cancelImageView.setVisibility(View.VISIBLE);
                }
            }
        }
        // Save dialog
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(NewExpenseActivityTab.this);
        // The dialog is built once here and reused on every save in edit mode. Its two options get
        // AddExpenseListener and UpdateExpenseListener, each constructed with this activity.
        final View alertDialogView = LayoutInflater.from(NewExpenseActivityTab.this).inflate(R.layout.dialog_save, null);

        final TextView saveNewTextView = (TextView) alertDialogView.findViewById(R.id.save_as_new);
        final TextView saveDirTextView = (TextView) alertDialogView.findViewById(R.id.save_dir);

        mBuilder.setView(alertDialogView);

        saveDialog = mBuilder.create();

        saveNewTextView.setOnClickListener(new AddExpenseListener(this));
        saveDirTextView.setOnClickListener(new UpdateExpenseListener(this));
    }

    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_save, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * android.R.id.home behaves like back. The save item reads the form into the fields, then
     * inserts, shows the save dialog, or refuses with a toast.
     */
    public final boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;

            case R.id.save:

                if (nameEditText.getText() != null) {
                    vendorName = nameEditText.getText().toString();
                } else {
                    vendorName = null;
                }

                // Only the first run of digits, dots and commas is used, and its last dot or comma
                // is taken as the decimal point: "$12.50" gives "12.50". A minus sign is never
                // captured, so amount and tax are never negative. No match gives 0.0.
                Pattern doublePattern = Pattern.compile("[0-9][0-9.,]*");
                String amountString = null;
                if (amountEditText.getText() != null) {
                    Matcher doubleMatcher = doublePattern.matcher(amountEditText.getText().toString());
                    if (doubleMatcher.find()) {
                        amountString = doubleMatcher.group();
                    }
                }
                // drop grouping separators and use "." as the decimal point
                if (!TextUtils.isEmpty(amountString)) {
                    amountString = AppUtils.toDecimalPoint(amountString);
                    amount = Double.parseDouble(amountString);
                } else {
                    amount = 0.0;
                }

                String taxString = null;
                if (taxEditText.getText() != null) {
                    Matcher doubleMatcher2 = doublePattern.matcher(taxEditText.getText().toString());
                    if (doubleMatcher2.find()) {
                        taxString = doubleMatcher2.group();
                    }
                }
                // Tax goes through the same first-match pattern and conversion; an empty field, or
                // one with no digits, saves 0.0.
                if (!TextUtils.isEmpty(taxString)) {
                    taxString = AppUtils.toDecimalPoint(taxString);
                    tax = Double.parseDouble(taxString);
                } else {
                    tax = 0.0;
                }

                // A null text keeps the description loaded in edit mode.
                if (descriptionEditText.getText() != null) {
                    description = descriptionEditText.getText().toString();
                }

                // The vendor name is the only required field; an empty one shows a toast and keeps
                // the screen open.
                if (TextUtils.isEmpty(vendorName)) {
                    Toast.makeText(NewExpenseActivityTab.this,
                            getResources().getString(R.string.enter_vendor_name), Toast.LENGTH_LONG).show();

                } else if (isEdit) {
                    // Edit mode writes nothing here; it shows the save dialog, whose two options
                    // are handled by the listeners set in onCreate.
                    if (saveDialog != null && !saveDialog.isShowing()) {
                        saveDialog.show();
                    }
                } else {
                    // A new expense uses one timestamp for both createAt and editAt, and gets a
                    // random UUID as its id, which is also stored in itemId.
                    long createTime = System.currentTimeMillis();
                    InvoiceItem expenseItem = new InvoiceItem();
                    expenseItem.name = vendorName;
                    expenseItem.date0 = date;
                    expenseItem.attachment = attachmentName;
                    expenseItem.categoryName = categoryName;
                    expenseItem.categoryId = categoryId;
                    expenseItem.categoryIcon = categoryIcon;
                    expenseItem.expenseAmount = amount;
                    expenseItem.expenseTax = tax;
                    expenseItem.description = description;
                    expenseItem.starred = starred;
                    expenseItem.createAt = createTime;
                    expenseItem.type = 1;
                    itemId = UUID.randomUUID().toString();
                    expenseItem.id = itemId;
                    expenseItem.editAt = createTime;
                    expenseItem.attribute4 = attribute4;
                    // The row is written locally first; ExpenseSyncTask is then queued on the
                    // executor, and the screen closes without waiting for it.
                    dataManager.insertItem(expenseItem, MyApplication.userId, 0);
                    executor.execute(new ExpenseSyncTask(this, expenseItem));
                    setResult(RESULT_OK);
                    finish();
                }
                break;
        }
        // The super call runs for every item, including home and save.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Photos go to storageDir/Image/photos as <current millis>.jpg, and the folder is created on
     * first use.
     */
    public final void launchCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        String photoPath = storageDir + "/Image/photos";
        File file = new File(photoPath);
        if (!file.exists()) {
            file.mkdirs();
        }
        long time = System.currentTimeMillis();
        String fileName = time + ".jpg";
        File photoFile = new File(photoPath, fileName);
        if (Build.VERSION.SDK_INT >= 24) {
            imageUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", photoFile);

        } else {
            imageUri = Uri.fromFile(photoFile);
        }
        if (imageUri != null) {
            // photoPath is recorded so that cropAndSaveImage can read the EXIF orientation from
            // the file and delete it afterwards; the write grant lets the camera app write to the
            // URI.
            this.photoPath = photoFile.getPath();
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(intent, CAMERA_REQUEST_CODE);
        }
    }

    /**
     * Requires imageUri to point at the source image, with photoPath set for a camera capture or
     * null for a picker image. Writes a full image and a thumbnail that share one UUID base name
     * into the crop folder, then makes that name the attachment.
     */
    public final void cropAndSaveImage() {
        String cropPath = storageDir + "/Image/crop";
        File cropFile = new File(cropPath);
        if (!cropFile.exists()) {
            cropFile.mkdirs();
        }
        UUID uuid = UUID.randomUUID();
        String mCroppedFileName = uuid.toString() + ".jpg";
        // For example, a UUID abc gives abc.jpg and abc_s.jpg, and attachmentName later becomes
        // abc.
        String mCroppedThumbnailName = uuid + "_s.jpg";

        File file = new File(cropFile, mCroppedFileName);
        File mThumbnailFile = new File(cropFile, mCroppedThumbnailName);
        imagePath = file.getPath();
        thumbnailPath = mThumbnailFile.getPath();

        // The rotation to apply comes from EXIF for camera files and from the MediaStore
        // orientation column for picker images. Any other EXIF value, or a read error, leaves 0.
        int degree = 0;
        if (!TextUtils.isEmpty(photoPath)) {
            try {
                ExifInterface exif = new ExifInterface(photoPath);
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        degree = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        degree = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        degree = 270;
                        break;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            // If the provider returns no cursor or has no orientation column, degree stays 0.
            Cursor cursor = getContentResolver().query(imageUri, null, null, null, null);

            if (cursor != null) {
                cursor.moveToFirst();
                int orientationIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION);
                if (orientationIndex >= 0) {
                    degree = cursor.getInt(orientationIndex);
                }
                cursor.close();
            }
        }

        FileOutputStream out = null;
        FileOutputStream thumbOut = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Decodes at half width and half height, a quarter of the pixels: a 4000x3000 photo
            // becomes 2000x1500.
            options.inSampleSize = 2;
            InputStream imageStream = getContentResolver().openInputStream(imageUri);
            Bitmap bitmap = BitmapFactory.decodeStream(imageStream,
                    null, options);
            imageStream.close();
            // A stream that cannot be decoded ends here; nothing is written to the crop files and
            // the attachment stays as it was.
            if (bitmap == null) return;

            Matrix matrix = new Matrix();
            matrix.setRotate(degree);
            // Rotating by degree turns the bitmap upright; at 90 or 270 degrees, width and height
            // swap.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                    bitmap.getHeight(), matrix, false);
            out = new FileOutputStream(file);

            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();

            int w = AppUtils.dpToPx(NewExpenseActivityTab.this, 48.0F);
            int h = AppUtils.dpToPx(NewExpenseActivityTab.this, 48.0F);
            float sw = (float) w / bitmap.getWidth();
            float sh = (float) h / bitmap.getHeight();
            // Create the matrix to scale the image next
            matrix = new Matrix();
            // The thumbnail fits inside a 48dp square and keeps its aspect ratio. At 3x density
            // the box is 144 px, so a 2000x1500 image gives sw 0.072 and sh 0.096, scale 0.072,
            // and a 144x108 thumbnail.
            float scale = Math.min(sh, sw);
            matrix.setScale(scale, scale);
            Bitmap thumbBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                    bitmap.getHeight(), matrix, false);
            thumbOut = new FileOutputStream(mThumbnailFile);
            thumbBitmap.compress(Bitmap.CompressFormat.JPEG, 100, thumbOut);
            thumbOut.flush();
            thumbOut.close();

            try {
                attachImageView.setImageBitmap(bitmap);
                cancelImageView.setVisibility(View.VISIBLE);
                // The attachment name is the UUID without ".jpg", matching the
                // storageDir/Image/crop/<name>.jpg pattern used when the form loads and when the
                // attachment is opened.
                attachmentName = new File(imagePath).getName();
                attachmentName = attachmentName.substring(0, attachmentName.lastIndexOf("."));
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Delete original image
            if (photoSource == 1 && photoPath != null) {
                File originFile = new File(photoPath);
                if (originFile.exists()) {
                    originFile.delete();
                }
            }
            photoPath = null;

        } catch (FileNotFoundException e) {
            e.printStackTrace();

        } catch (IOException e) {
            // streams are closed below

        } finally {
            // Closes any stream still open when an exception left the try block early.
            if (out != null) {
                try {
                    out.close();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (thumbOut != null) {
                try {
                    thumbOut.close();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }

    // Handles camera, gallery, category, attachment and settings results
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case CAMERA_REQUEST_CODE:
                // Only a confirmed capture is processed; photoSource 1 lets cropAndSaveImage
                // delete the original photo file.
                if (resultCode == RESULT_OK) {
                    photoSource = 1;
                    cropAndSaveImage();
                }
                break;

            case CATEGORY_REQUEST_CODE:
                if (resultCode == RESULT_OK && data != null) {
                    Bundle args = data.getBundleExtra("data");
                    // The result must carry a "data" bundle; when category_name is absent,
                    // vendorName is used as the category name.
                    categoryName =  args.getString("category_name", vendorName);
                    categoryId = args.getString("category_id");
                    categoryIcon =  args.getInt("category_icon");
                    categoryTextView.setText(categoryName);
                    categoryImageView.setImageResource(categoryIcons.getResourceId(categoryIcon, 17));
                }
                break;

            case ATTACHMENT_REQUEST_CODE:
                if (resultCode == RESULT_OK) {
                    // The attachment viewer returning RESULT_OK clears the attachment in the same
                    // way the cancel icon does.
                    attachmentName = null;
                    attachImageView.setImageResource(R.mipmap.icon_log_in_photo);
                    cancelImageView.setVisibility(View.GONE);
                }
                break;

            case MIUI_PHOTO_REQUEST_CODE:
                // Reached on return from the app settings screen, whose result code is not used;
                // the camera starts only if the permission was granted there.
                if (AppUtils.checkPermissionGranted(this, Manifest.permission.CAMERA)) {
                    launchCamera();
                }
                break;
            case PHOTO_PICKER_REQUEST_CODE:
                if (resultCode == RESULT_OK) {
                    // A multi-select result arrives as ClipData, and only its first image is used;
                    // otherwise the single URI comes from getData.
                    ClipData clipData = data.getClipData();
                    if (clipData != null) {
                        imageUri = clipData.getItemAt(0).getUri();
                    } else {
                        imageUri = data.getData();
                    }
                    photoSource = 2;
                    // A null photoPath makes cropAndSaveImage read the orientation from MediaStore
                    // and keeps it from deleting any file.
                    photoPath = null;
                    // Common crop method
                    cropAndSaveImage();
                }
                break;

            case SETTINGS_PERMISSION_REQUEST:
                // On return from the settings screen after the storage prompt, an image picker
                // opens: a plain ACTION_PICK on devices that AppUtils.isXiaomiDevice reports,
                // otherwise a chooser over MediaStore images.
                if (AppUtils.isXiaomiDevice()) {
                    Intent intent = new Intent(Intent.ACTION_PICK);
                    intent.setType("image/*");
                    startActivityForResult(intent, PHOTO_PICKER_REQUEST_CODE);
                } else if (AppUtils.isXiaomiDevice()) {
                    Intent intent = new Intent(Intent.ACTION_PICK);
                    intent.setType("image/*");
                    startActivityForResult(intent, PHOTO_PICKER_REQUEST_CODE);
                } else {
                    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.chose_pic)), PHOTO_PICKER_REQUEST_CODE);
                }
                break;

        }
    }

    /**
     * Both cases check the permission again instead of reading grantResults. Denied with no
     * rationale to show leads to the settings dialog, whose request code brings the flow back into
     * onActivityResult. Denied with a rationale shows the retry dialog, which requests again with
     * the same code and so returns here.
     */
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case CAMERA_PERMISSION_REQUEST:
                if (!AppUtils.checkPermissionGranted(NewExpenseActivityTab.this, Manifest.permission.CAMERA)) {
                    if (!PermissionUtils.shouldShowRationale(NewExpenseActivityTab.this, Manifest.permission.CAMERA)) {
                        // User has denied with "don't ask again"
                        showSettingsDialog(NewExpenseActivityTab.this, getResources().getString(R.string.set_permissions_camera), MIUI_PHOTO_REQUEST_CODE);

                    } else {
                        // Explain and ask again
                        showPermissionRationale(NewExpenseActivityTab.this, getResources().getString(R.string.permissions_camera), CAMERA_PERMISSION_REQUEST);
                    }
                } else {
                    launchCamera();
                }
                break;
            case PICK_PHOTO_PERMISSION_REQUEST:
                if (!AppUtils.checkPermissionGranted(NewExpenseActivityTab.this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    if (!PermissionUtils.shouldShowRationale(NewExpenseActivityTab.this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        // User has denied with "don't ask again"
                        showSettingsDialog(NewExpenseActivityTab.this, getResources().getString(R.string.set_permissions_storage), SETTINGS_PERMISSION_REQUEST);
                    } else {
                        // Explain and ask again
                        showPermissionRationale(NewExpenseActivityTab.this, getResources().getString(R.string.permissions_storage), PICK_PHOTO_PERMISSION_REQUEST);
                    }
                } else {
                    // With storage access granted, a chooser over MediaStore images opens.
                    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.chose_pic)), PHOTO_PICKER_REQUEST_CODE);
                }
                break;

            default:
                break;
        }
    }

    /**
     * The retry button requests only the permission still missing for requestCode; if it was
     * granted in the meantime, an empty array is passed. Not now does nothing, through
     * RationaleCancelListener.
     */
    public final void showPermissionRationale(final Context context, String message, final int requestCode) {
        AlertDialog.Builder aDialog =
                new AlertDialog.Builder(context);
        aDialog.setMessage(message);
        aDialog.setNegativeButton(getResources().getString(R.string.not_now),
                new RationaleCancelListener());
        aDialog.setPositiveButton(getResources().getString(R.string.try_again),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        List<String> permissions = new ArrayList<>();
                        switch (requestCode) {
                            case CAMERA_PERMISSION_REQUEST:
                                if (!AppUtils.checkPermissionGranted(context, Manifest.permission.CAMERA)) {
                                    permissions.add(Manifest.permission.CAMERA);
                                }
                                break;
                            case PICK_PHOTO_PERMISSION_REQUEST:
                                if (!AppUtils.checkPermissionGranted(context,
                                        Manifest.permission.READ_EXTERNAL_STORAGE)) {
                                    permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                                }
                                break;
                            default:
                                break;
                        }
                        String[] requestPermissions = new String[permissions.size()];
                        permissions.toArray(requestPermissions);
                        PermissionUtils.requestPermissions(NewExpenseActivityTab.this,
                                requestPermissions, requestCode);
                    }
                });
        AlertDialog dialog = aDialog.create();
        dialog.show();
    }

    /**
     * Go to settings opens this app's details page with startActivityForResult, so returning from
     * it runs the onActivityResult case for requestCode.
     */
    public final void showSettingsDialog(final Context context, String msg, final int requestCode) {
        AlertDialog.Builder aDialog =
                new AlertDialog.Builder(context);
        aDialog.setMessage(msg);
        aDialog.setNegativeButton(getResources().getString(R.string.not_now),
                new SettingsCancelListener());
        aDialog.setPositiveButton(getResources().getString(R.string.go_set),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = app.outline.StringAndPrefsUtils.newIntent(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        startActivityForResult(intent, requestCode);
                    }
                });
        AlertDialog dialog = aDialog.create();
        dialog.show();
    }

    /**
     * Each click builds a new chooser dialog; the camera and gallery listeners each receive the
     * dialog along with this activity.
     */
    private void showChosenDialog() {
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(NewExpenseActivityTab.this);
        final View alertDialogView = LayoutInflater.from(NewExpenseActivityTab.this).inflate(R.layout.dialog_chose_photo, null);
        mBuilder.setView(alertDialogView);
        final Dialog dialog = mBuilder.create();
        dialog.show();
        final TextView takePhotoTextView = (TextView) alertDialogView.findViewById(R.id.take_photo);
        final TextView galleryTextView = (TextView) alertDialogView.findViewById(R.id.gallery);
        takePhotoTextView.setOnClickListener(new CameraPermissionClickListener(this, dialog));
        galleryTextView.setOnClickListener(new PickImageClickListener(this, dialog));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdown stops new tasks but lets queued delete and sync tasks finish, so closing right
        // after execute does not drop them.
        executor.shutdown();
    }
}
