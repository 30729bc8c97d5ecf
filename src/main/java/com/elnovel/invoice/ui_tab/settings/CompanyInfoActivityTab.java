/*
 * Lets the user create a company record or edit a stored one, including a rounded logo image, and
 * saves it through InvoiceDao. onCreate reads isEdit and company_id from the launching intent,
 * wires the tax row, logo and delete controls, and fills the form from the stored CompanyInfo when
 * editing. Logo changes run as a chain of activity results: a camera capture (850) or gallery pick
 * (851) sets photoUri, startCrop launches the cropper (6709), and the crop result is masked to
 * rounded corners, written as a UUID-named PNG and kept in logoFileName. Permission requests (900
 * camera, 902 storage) fall back to retry or app-settings dialogs, and the settings returns (901,
 * 903) resume the same action. Saving copies the fields into a CompanyInfo, inserts or updates it,
 * queues CompanyInfoSaveTask on the single-thread executor and returns company_id to the caller.
 */
package com.elnovel.invoice.ui_tab.settings;

import permission.PermissionUtils;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import app.invoice.InvoiceDao;

import app.list.PasswordLockActivity;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.ui.crop.CropImageActivity;
import com.elnovel.invoicepro.a.R;

import app.settings.CameraPermissionListener;
import app.settings.CompanyInfoSaveTask;
import app.settings.GalleryPickListener;

import model.CompanyInfo;


import app.invoice.draw.CommonUtils;

import app.util.AppUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Screen for creating or editing a company's details and logo. */
public class CompanyInfoActivityTab extends PasswordLockActivity {

    /**
     * Form fields bound in onCreate; their text is copied into the string fields below only when
     * Save is chosen.
     */
    public EditText companyEdit;
    public EditText address0Edit;
    public EditText address1Edit;
    public EditText address2Edit;
    public EditText phoneEdit;
    public EditText faxEdit;
    public EditText emailEdit;
    public EditText websiteEdit;
    public RelativeLayout taxLayout;
    public TextView taxTitleView;
    public TextView taxIdView;
    public ImageView logoView;
    public TextView deleteView;
    public Toolbar toolbar;

    /**
     * Created in onCreate and used to load, count, insert and update companies for
     * MyApplication.userId.
     */
    public InvoiceDao database;
    /**
     * Read from the "isEdit" intent extra; it decides the toolbar title, whether the stored
     * company is loaded, and update versus insert on save.
     */
    public boolean isEdit = false;
    /**
     * Set to true once a new cropped logo has been written to disk.
     */
    public boolean logoChanged = false;
    /**
     * Id of the company being edited, from the "company_id" extra; for a new company it is
     * generated on save and returned to the caller.
     */
    public String companyId;
    /**
     * Logo file name without the .png extension; it starts as the stored logo, is replaced by each
     * successful crop, and is saved into CompanyInfo.logo.
     */
    public String logoFileName;

    public SharedPreferences prefs;

    /**
     * Tax label and number, taken from the stored company or from the tax screen result (866); an
     * empty label becomes the R.string.tax_num text.
     */
    public String taxName;
    public String taxNumber;

    public static final int DEFAULT_INDEX;
    public Uri photoUri;                 // source image for capture / crop
    public String photoPath;             // temporary file written by the camera
    public String cropOutputPath;        // file the cropper writes to
    public String savedLogoName;         // logo name loaded from the stored company
    public String storageDirPath;        // base directory for stored images

    public String companyName;
    public String addressLine1;
    public String addressLine2;
    public String addressLine3;
    public String phone;
    public String fax;
    public String email;
    public String website;

    /**
     * Single-thread pool that runs CompanyInfoSaveTask after a save; shut down in onDestroy.
     */
    public ExecutorService executor;
    /**
     * Rounded logo produced by the crop step, or the bitmap decoded from the stored logo file;
     * null when no logo file was found.
     */
    public Bitmap logoBitmap;

    static {
        DEFAULT_INDEX = 0;
    }

    /**
     * Launches CropImageActivity (6709) on photoUri with a 1:1 aspect, a fresh timestamped PNG as
     * the output file, and a rotation so the image appears upright. The rotation source depends on
     * photoPath: a non-empty path means a camera file whose EXIF tag is read, while the gallery
     * path clears photoPath beforehand so the media store's orientation column is used. Either way
     * rotation stays 0 when the value cannot be read.
     */
    public final void startCrop() {
        File photoDir = new File(app.outline.TextAndExportUtils.appendBoth(new StringBuilder(), storageDirPath, "/Image/photos"));
        if (!photoDir.exists()) {
            photoDir.mkdirs();
        }
        String fileName = System.currentTimeMillis() + ".png";
        File outputFile = new File(photoDir, fileName);
        // Kept so the temporary crop output can be deleted once the crop result has been handled.
        cropOutputPath = outputFile.getPath();
        boolean empty = TextUtils.isEmpty(photoPath);
        int rotation = 0;
        if (!empty) {
            // camera photo: read the rotation from its EXIF data
            try {
                // EXIF orientation 3, 6 and 8 map to 180, 90 and 270 degrees; 1 (the default when
                // the tag is missing) or any other value keeps 0.
                int orientation = new ExifInterface(photoPath).getAttributeInt("Orientation", 1);
                if (orientation != 3) {
                    if (orientation != 6) {
                        if (orientation == 8) {
                            rotation = 270;
                        }
                    } else {
                        rotation = 90;
                    }
                } else {
                    rotation = 180;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            // gallery image: read the rotation from the media store
            Cursor cursor = getContentResolver().query(photoUri, null, null, null, null);
            if (cursor != null) {
                cursor.moveToFirst();
                // getColumnIndex returns -1 when the provider has no orientation column, which
                // leaves rotation at 0.
                int columnIndex = cursor.getColumnIndex("orientation");
                if (columnIndex >= 0) {
                    rotation = cursor.getInt(columnIndex);
                }
                cursor.close();
            }
        }
        Uri outputUri = Uri.fromFile(outputFile);
        Intent intent = new Intent();
        intent.setData(photoUri);
        // The crop result is read back from this same "output" extra in onActivityResult.
        intent.putExtra("output", outputUri);
        intent.putExtra("aspect_x", 1);
        intent.putExtra("aspect_y", 1);
        intent.putExtra("rotation", rotation);
        intent.setClass(this, CropImageActivity.class);
        startActivityForResult(intent, 6709);
    }

    /**
     * Explains why a permission is needed and, on try again, requests it once more under the same
     * request code so onRequestPermissionsResult handles the answer. For 900 only CAMERA is added
     * and for 902 only READ_EXTERNAL_STORAGE, each only if still not granted; not now just closes
     * the dialog.
     */
    public final void showPermissionRetryDialog(Context context, String message, int requestCode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setNegativeButton(getResources().getString(R.string.not_now), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {}
        });
        builder.setPositiveButton(getResources().getString(R.string.try_again),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                ArrayList<String> list = new ArrayList<>();
                int code = requestCode;
                if (code != 900) {
                    if (code == 902 && !AppUtils.checkPermissionGranted(context, "android.permission.READ_EXTERNAL_STORAGE")) {
                        list.add("android.permission.READ_EXTERNAL_STORAGE");
                    }
                } else if (!AppUtils.checkPermissionGranted(context, "android.permission.CAMERA")) {
                    list.add("android.permission.CAMERA");
                }
                String[] permissions = list.toArray(new String[list.size()]);
                PermissionUtils.requestPermissions(CompanyInfoActivityTab.this, permissions, requestCode);
            }
        });
        builder.create().show();
    }

    /**
     * Shown when the system will no longer display the permission prompt: the positive button
     * opens this app's details page in system settings. That page is started for result under
     * requestCode (901 for camera, 903 for storage), so coming back lands in onActivityResult,
     * which resumes the camera or gallery step.
     */
    public final void showPermissionSettingsDialog(Context context, String message, int requestCode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setNegativeButton(getResources().getString(R.string.not_now), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {}
        });
        builder.setPositiveButton(getResources().getString(R.string.go_set),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                Intent intent = app.outline.StringAndPrefsUtils.newIntent("android.settings.APPLICATION_DETAILS_SETTINGS");
                intent.setData(Uri.fromParts("package", CompanyInfoActivityTab.this.getPackageName(), null));
                CompanyInfoActivityTab.this.startActivityForResult(intent, requestCode);
            }
        });
        builder.create().show();
    }

    /**
     * Starts the camera app with a timestamped JPEG file as its output (850) and records both
     * photoUri and photoPath, which startCrop later uses as the crop source and the EXIF source.
     */
    public final void takePhoto() {
        Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
        String dirPath = app.outline.TextAndExportUtils.appendBoth(new StringBuilder(), storageDirPath, "/Image/photos");
        File photoDir = new File(dirPath);
        if (!photoDir.exists()) {
            photoDir.mkdirs();
        }
        String fileName = System.currentTimeMillis() + ".jpeg";
        File photoFile = new File(dirPath, fileName);
        if (Build.VERSION.SDK_INT >= 24) {
            photoUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", photoFile);
        } else {
            photoUri = Uri.fromFile(photoFile);
        }
        if (photoUri != null) {
            photoPath = photoFile.getPath();
            intent.putExtra("output", photoUri);
            // FLAG_GRANT_WRITE_URI_PERMISSION lets the camera app write to the content URI.
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(intent, 850);
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != 850) {
            if (requestCode != 851) {
                if (requestCode != 866) {
                    if (requestCode != 901) {
                        if (requestCode != 903) {
                            if (requestCode != 6709) {
                                if (requestCode == 10002) {
                                    AppUtils.checkPermissionGranted(this, "android.permission.ACCESS_FINE_LOCATION").booleanValue();
                                }
                            } else if (resultCode == RESULT_OK && data != null) {
                                Uri croppedUri = (Uri) data.getParcelableExtra("output");
                                try {
                                    BitmapFactory.Options options = new BitmapFactory.Options();
                                    // Decodes a subsampled copy to cut memory use, so the stored
                                    // logo is smaller than the cropped image.
                                    options.inSampleSize = 6;
                                    InputStream input = getContentResolver().openInputStream(croppedUri);
                                    Bitmap bitmap = BitmapFactory.decodeStream(input, null, options);
                                    input.close();
                                    int width = bitmap.getWidth();
                                    int height = bitmap.getHeight();
                                    // draw the cropped image with rounded corners
                                    logoBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                                    Canvas canvas = new Canvas(logoBitmap);
                                    // Starts fully transparent so everything outside the rounded
                                    // rectangle stays see-through in the saved PNG.
                                    canvas.drawARGB(0, 0, 0, 0);
                                    Paint paint = new Paint();
                                    paint.setAntiAlias(true);
                                    // Opaque black mask; only its alpha matters, because SRC_IN
                                    // below keeps source pixels only where the mask was drawn.
                                    paint.setColor(-16777216);
                                    // Corner radii are an eighth of each side using integer
                                    // division, e.g. a 600 x 400 bitmap gives radii 75 and 50.
                                    canvas.drawRoundRect(new RectF(0.0F, 0.0F, width, height), width / 8, height / 8,
                                            paint);
                                    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                                    Rect rect = new Rect(0, 0, width, height);
                                    canvas.drawBitmap(bitmap, rect, rect, paint);
                                    File photoDir = new File(storageDirPath + "/Image/photos");
                                    // A random UUID name keeps each saved logo apart from the
                                    // timestamped temporary files deleted below; logoFileName
                                    // holds it without .png, matching how onCreate rebuilds the
                                    // path.
                                    String name = UUID.randomUUID().toString();
                                    File logoFile = new File(photoDir, name + ".png");
                                    FileOutputStream stream = new FileOutputStream(logoFile);
                                    logoBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                                    stream.flush();
                                    stream.close();
                                    logoView.setImageBitmap(logoBitmap);
                                    logoFileName = name;
                                    logoChanged = true;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // remove the temporary crop and camera files
                                if (cropOutputPath != null) {
                                    File file = new File(cropOutputPath);
                                    if (file.exists()) {
                                        file.delete();
                                    }
                                }
                                if (photoPath != null) {
                                    File file = new File(photoPath);
                                    if (file.exists()) {
                                        file.delete();
                                    }
                                }
                            }
                        } else if (AppUtils.isXiaomiDevice()) {
                            Intent pickIntent = new Intent("android.intent.action.PICK");
                            pickIntent.setType("image/*");
                            startActivityForResult(pickIntent, 851);
                        } else {
                            startActivityForResult(Intent.createChooser(new Intent("android.intent.action.PICK",
                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
                                    getResources().getString(R.string.chose_pic)), 851);
                        }
                    } else if (AppUtils.checkPermissionGranted(this, "android.permission.CAMERA")) {
                        takePhoto();
                    }
                } else if (resultCode == RESULT_OK) {
                    // The tax screen returns its values in a "data" bundle under the "name" and
                    // "number" keys.
                    BaseBundle bundleExtra = data.getBundleExtra("data");
                    taxName = bundleExtra.getString("name");
                    taxNumber = bundleExtra.getString("number");
                    if (!TextUtils.isEmpty(taxName)) {
                        taxTitleView.setText(taxName);
                    } else {
                        // An empty tax name is replaced by the default label and stored in taxName
                        // too, so a later save sends the same text that is shown.
                        String defaultName = taxName = getResources().getString(R.string.tax_num);
                        taxTitleView.setText(defaultName);
                    }
                    if (!TextUtils.isEmpty(taxNumber)) {
                        taxIdView.setText(taxNumber);
                    }
                }
            } else if (resultCode == RESULT_OK) {
                // Some pickers return the choice in ClipData rather than in getData; only the
                // first item is used.
                ClipData clipData = data.getClipData();
                if (clipData != null) {
                    photoUri = clipData.getItemAt(0).getUri();
                } else {
                    photoUri = data.getData();
                }
                // Cleared so startCrop reads the orientation from the media store rather than
                // EXIF, and so the crop cleanup does not delete an older camera file.
                photoPath = null;
                startCrop();
            }
        } else if (resultCode == RESULT_OK) {
            // The camera wrote into the file behind photoUri and photoPath set by takePhoto, so
            // the crop can start directly.
            startCrop();
        }
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_add_company);
        setDialogSize();
        Intent intent = getIntent();
        if (intent != null && intent.hasExtra("isEdit")) {
            isEdit = intent.getBooleanExtra("isEdit", false);
            companyId = intent.getStringExtra("company_id");
        }
        database = new InvoiceDao(this);
        prefs = getSharedPreferences("com.appxy.invoice", Context.MODE_PRIVATE);
        storageDirPath = AppUtils.getStorageDirPath(this);
        // One thread, so save tasks run one at a time in the order they were submitted.
        executor = Executors.newFixedThreadPool(1);
        // Written synchronously with commit every time this screen opens.
        prefs.edit().putBoolean("set_companyInfo", true).commit();
        setSupportActionBar(toolbar = (Toolbar) findViewById(R.id.toolbar));
        if (!isEdit) {
            getSupportActionBar().setTitle(R.string.new_company);
        } else {
            getSupportActionBar().setTitle(R.string.edit_company);
        }
        companyEdit = (EditText) findViewById(R.id.company_et);
        taxTitleView = (TextView) findViewById(R.id.tax_title_tv);
        taxIdView = (TextView) findViewById(R.id.tax_id_tv);
        address0Edit = (EditText) findViewById(R.id.address_0_et);
        address1Edit = (EditText) findViewById(R.id.address_1_et);
        address2Edit = (EditText) findViewById(R.id.address_2_et);
        phoneEdit = (EditText) findViewById(R.id.phone_et);
        faxEdit = (EditText) findViewById(R.id.fax_et);
        emailEdit = (EditText) findViewById(R.id.email_et);
        websiteEdit = (EditText) findViewById(R.id.website_et);
        taxLayout = (RelativeLayout) findViewById(R.id.tax_rl);
        logoView = (ImageView) findViewById(R.id.logo_iv);
        deleteView = (TextView) findViewById(R.id.delete_tv);
        // the last remaining company cannot be deleted
        if (database.countCompanies(MyApplication.userId) <= 1) {
            deleteView.setVisibility(View.GONE);
        } else {
            deleteView.setVisibility(View.VISIBLE);
        }
        // Opens the tax screen with the current tax name and number; its result comes back under
        // 866.
        taxLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent taxIntent = new Intent(CompanyInfoActivityTab.this, TaxNumberActivityTab.class);
                taxIntent.putExtra("tax_name", CompanyInfoActivityTab.this.taxName);
                taxIntent.putExtra("tax_id", CompanyInfoActivityTab.this.taxNumber);
                CompanyInfoActivityTab.this.startActivityForResult(taxIntent, 866);
            }
        });
        // Shows a camera-or-gallery dialog; each option's listener receives this activity and the
        // dialog.
        logoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CompanyInfoActivityTab activity = CompanyInfoActivityTab.this;
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                View dialogView = LayoutInflater.from(activity)
                        .inflate(R.layout.dialog_chose_photo, null);
                builder.setView(dialogView);
                Dialog dialog = builder.create();
                dialog.show();
                View takePhotoView = (TextView) dialogView.findViewById(R.id.take_photo);
                View galleryView = (TextView) dialogView.findViewById(R.id.gallery);
                takePhotoView.setOnClickListener(new CameraPermissionListener(activity, dialog));
                galleryView.setOnClickListener(new GalleryPickListener(activity, dialog));
            }
        });
        deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CompanyInfoActivityTab activity = CompanyInfoActivityTab.this;
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.delete_company);
                builder.setMessage(R.string.sure_to_delete_company);
                builder.setNegativeButton(R.string.cancel, null);
                // The positive action is handled by CompanySwitchListener; the delete control is
                // only visible when more than one company exists.
                builder.setPositiveButton(R.string.delete, new CompanySwitchListener(activity));
                builder.create().show();
            }
        });
        if (isEdit) {
            // Looks up by user and company id; when no record is found the form stays empty while
            // the title still reads as editing.
            CompanyInfo info = database.getCompany(MyApplication.userId, companyId);
            if (info != null) {
                String name = companyName = info.name;
                taxName = info.taxName;
                taxNumber = info.taxId;
                addressLine1 = info.address0;
                addressLine2 = info.address1;
                addressLine3 = info.address2;
                phone = info.phone;
                fax = info.fax;
                email = info.email;
                website = info.website;
                // savedLogoName keeps the stored name even after a new crop replaces logoFileName.
                logoFileName = savedLogoName = info.logo;
                if (!TextUtils.isEmpty(name)) {
                    companyEdit.setText(companyName);
                }
                if (!TextUtils.isEmpty(taxName)) {
                    taxTitleView.setText(taxName);
                }
                // The tax number is set even when empty, unlike the company name and tax label.
                taxIdView.setText(taxNumber);
                address0Edit.setText(addressLine1);
                address1Edit.setText(addressLine2);
                address2Edit.setText(addressLine3);
                phoneEdit.setText(phone);
                faxEdit.setText(fax);
                emailEdit.setText(email);
                websiteEdit.setText(website);
                String logoName = logoFileName;
                boolean empty = TextUtils.isEmpty(logoName);
                Bitmap bitmap = null;
                if (!empty) {
                    String dirPath = app.outline.TextAndExportUtils.appendBoth(new StringBuilder(), storageDirPath, "/Image/photos");
                    // Looks for the PNG the crop step wrote under this name; an empty name or a
                    // missing file falls back to the default logo.
                    File file = new File(dirPath, CommonUtils.concat(logoName, ".png"));
                    if (file.exists()) {
                        bitmap = BitmapFactory.decodeFile(file.getPath());
                    }
                }
                logoBitmap = bitmap;
                if (bitmap != null) {
                    logoView.setImageBitmap(bitmap);
                } else {
                    logoView.setImageResource(R.mipmap.company_default_logo);
                }
            }
        }
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_save_text, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != android.R.id.home) {
            if (itemId == R.id.save) {
                if (companyEdit.getText() != null) {
                    companyName = companyEdit.getText().toString();
                }
                if (address0Edit.getText() != null) {
                    addressLine1 = address0Edit.getText().toString();
                }
                if (address1Edit.getText() != null) {
                    addressLine2 = address1Edit.getText().toString();
                }
                if (address2Edit.getText() != null) {
                    addressLine3 = address2Edit.getText().toString();
                }
                if (phoneEdit.getText() != null) {
                    phone = phoneEdit.getText().toString();
                }
                if (faxEdit.getText() != null) {
                    fax = faxEdit.getText().toString();
                }
                if (emailEdit.getText() != null) {
                    email = emailEdit.getText().toString();
                }
                if (websiteEdit.getText() != null) {
                    website = websiteEdit.getText().toString();
                }
                // A blank tax label is saved as the default R.string.tax_num text.
                if (TextUtils.isEmpty(taxName)) {
                    taxName = getResources().getString(R.string.tax_num);
                }
                CompanyInfo info = new CompanyInfo();
                // New companies get a fresh UUID here, so the id returned to the caller is the one
                // just inserted.
                if (!isEdit) {
                    companyId = UUID.randomUUID().toString();
                }
                String id = info.companyId = companyId;
                info.taxId = taxNumber;
                info.taxName = taxName;
                info.name = companyName;
                info.logo = logoFileName;
                info.address0 = addressLine1;
                info.address1 = addressLine2;
                info.address2 = addressLine3;
                info.email = email;
                info.phone = phone;
                info.website = website;
                info.fax = fax;
                // An edit updates by company id; a new company is inserted under the current user.
                if (isEdit) {
                    database.updateCompany(id, info, 0);
                } else {
                    database.insertCompany(MyApplication.userId, info, 0);
                }
                // Queued on the single thread; shutdown in onDestroy still lets an already queued
                // task run.
                executor.execute(new CompanyInfoSaveTask(this));
                Intent intent = new Intent();
                intent.putExtra("company_id", companyId);
                setResult(RESULT_OK, intent);
                finish();
                Intent result = new Intent();
                result.putExtra("company_id", companyId);
                setResult(RESULT_OK, result);
                finish();
            }
        } else {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != 900) {
            if (requestCode == 902) {
                if (!AppUtils.checkPermissionGranted(this, "android.permission.READ_EXTERNAL_STORAGE")) {
                    if (!PermissionUtils.shouldShowRationale(this, "android.permission.READ_EXTERNAL_STORAGE")) {
                        showPermissionSettingsDialog(this, getResources().getString(R.string.set_permissions_storage),
                                903);
                    } else {
                        showPermissionRetryDialog(this, getResources().getString(R.string.permissions_storage), 902);
                    }
                } else if (AppUtils.isXiaomiDevice()) {
                    Intent intent = new Intent("android.intent.action.PICK");
                    intent.setType("image/*");
                    startActivityForResult(intent, 851);
                } else {
                    startActivityForResult(Intent.createChooser(new Intent("android.intent.action.PICK",
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
                            getResources().getString(R.string.chose_pic)), 851);
                }
            }
        } else if (!AppUtils.checkPermissionGranted(this, "android.permission.CAMERA")) {
            if (!PermissionUtils.shouldShowRationale(this, "android.permission.CAMERA")) {
                showPermissionSettingsDialog(this, getResources().getString(R.string.set_permissions_camera), 901);
            } else {
                showPermissionRetryDialog(this, getResources().getString(R.string.permissions_camera), 900);
            }
        } else {
            takePhoto();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the executor from accepting new tasks without cancelling a save task already
        // queued.
        executor.shutdown();
    }
}
