/*
 * Lets the user create a new company record or edit an existing one, including its tax label and
 * number and a logo image. onCreate reads the isEdit and company_id extras, fills the form from
 * the stored record when editing, and wires up the tax, logo and delete actions. A new logo passes
 * through a chain of results: permission or settings return, then camera or gallery, then
 * cropImage, then the crop result, which masks the image with rounded corners and writes it as a
 * UUID-named PNG under storageDir/Image/photos. imageUri, cameraPhotoPath and cropOutputPath carry
 * state between these steps. Saving writes a CompanyInfo to InvoiceDao, queues CompanyInfoSaveTask
 * on a one-thread executor and returns company_id and logo to the caller.
 */
package com.elnovel.invoice.ui.settings;

import permission.PermissionUtils;
import android.Manifest;
import android.app.Activity;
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
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import app.invoice.InvoiceDao;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.ui.crop.CropImageActivity;
import com.elnovel.invoicepro.a.R;

import androidx.appcompat.app.ActionBar;
import base.BaseActivity;
import app.invoice.draw.CommonUtils;
import app.settings.listeners.CompanyCameraClickListener;
import app.settings.listeners.CompanyGalleryClickListener;
import app.settings.listeners.CompanyInfoSaveTask;
import model.CompanyInfo;
import app.util.AppUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * CompanyInfoActivity
 * 公司信息
 */
public class CompanyInfoActivity extends BaseActivity {
    /**
     * Passed as the last argument of both insertCompany and updateCompany when saving.
     */
    public static final int defaultValue = 0;

    /**
     * Request codes that route answers back through onActivityResult and
     * onRequestPermissionsResult; each must stay distinct so the switch statements pick the right
     * branch.
     */
    private static final int REQUEST_CAMERA = 850;
    private static final int REQUEST_GALLERY = 851;
    private static final int TAX_NUMBER_REQUEST = 866;
    /**
     * Permission codes come back through onRequestPermissionsResult, while the matching _SETTING
     * codes come back through onActivityResult after the app settings page closes.
     */
    private static final int REQUEST_PERMISSION_CAMERA = 900;
    private static final int REQUEST_CAMERA_SETTING = 901;
    private static final int REQUEST_PERMISSION_GALLERY = 902;
    private static final int REQUEST_GALLERY_SETTING = 903;
    private static final int REQUEST_CROP_IMAGE = 6709;
    private static final int REQUEST_LOCATION = 10002;

    /**
     * company information
     */
    public EditText companyEdit;
    // 税号
    public TextView taxTitleView;
    public TextView taxIdView;
    public RelativeLayout taxLayout;
    public EditText address0Edit;
    public EditText address1Edit;
    public EditText address2Edit;
    public EditText phoneEdit;
    public EditText faxEdit;
    public EditText emailEdit;
    public EditText websiteEdit;
    public ImageView logoView;
    public TextView deleteView;
    // 相机
    public Uri imageUri;
    // 默认的图片路径
    public String storageDir;
    /**
     * Filled from the stored record or from TaxNumberActivity; an empty taxName is replaced by the
     * tax_num string on save.
     */
    public String taxName;
    public String taxNumber;

    /**
     * Logo shown in logoView, decoded from the stored PNG in edit mode and replaced by the
     * rounded-corner bitmap after a crop.
     */
    public Bitmap logoBitmap;
    /**
     * File name without the .png extension, under storageDir/Image/photos; saved as the company's
     * logoId and returned to the caller as logo.
     */
    public String logoName;
    /**
     * Path of the pending camera photo; a gallery pick sets it to null, which makes cropImage read
     * rotation from the media store and keeps the picked original from being deleted.
     */
    public String cameraPhotoPath;
    /**
     * Output file given to the crop screen; deleted once the crop result has been re-encoded into
     * the logo PNG.
     */
    public String cropOutputPath;
    public String companyName;
    public String address0;
    public String address1;
    public String address2;
    public String phone;
    public String fax;
    public String email;
    public String website;
    /**
     * Taken from the Intent when editing; replaced by a random UUID when a new company is saved.
     */
    public String companyId;

    public SharedPreferences prefs;
    public ExecutorService executor;
    public InvoiceDao companyDb;

    /**
     * True only when the launching Intent carries isEdit set to true; decides the title, delete
     * visibility, form prefill and insert versus update on save.
     */
    public boolean isEdit = false;
    /**
     * Set only after a new logo PNG has been written successfully.
     */
    public boolean logoChanged = false;

    /**
     * Sets up the form in create or edit mode and attaches the click handlers; in edit mode the
     * record is read synchronously from InvoiceDao on this thread.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_company);
        Intent intent = getIntent();
        // Without an isEdit extra the screen stays in create mode and companyId stays null until
        // save.
        if (intent != null) {
            if (intent.hasExtra("isEdit")) {
                isEdit = intent.getBooleanExtra("isEdit", false);
                companyId = intent.getStringExtra("company_id");
            }
        }
        ActionBar actionBar = getSupportActionBar();
        if (!isEdit) {
            actionBar.setTitle(R.string.new_company);
        } else {
            actionBar.setTitle(R.string.edit_company);
        }

        companyDb = new InvoiceDao(this);
        prefs = getSharedPreferences("com.appxy.invoice", Context.MODE_PRIVATE);
        storageDir = AppUtils.getStorageDirPath(this);
        // A single worker thread, so queued save tasks run one at a time in submission order.
        executor = Executors.newFixedThreadPool(1);
        // commit writes the flag synchronously before the form is built.
        prefs.edit().putBoolean("set_companyInfo", true).commit();
        companyEdit = findViewById(R.id.company_et);
        taxTitleView = findViewById(R.id.tax_title_tv);
        taxIdView = findViewById(R.id.tax_id_tv);
        address0Edit = findViewById(R.id.address_0_et);
        address1Edit = findViewById(R.id.address_1_et);
        address2Edit = findViewById(R.id.address_2_et);
        phoneEdit = findViewById(R.id.phone_et);
        faxEdit = findViewById(R.id.fax_et);
        emailEdit = findViewById(R.id.email_et);
        websiteEdit = findViewById(R.id.website_et);

        taxLayout = findViewById(R.id.tax_rl);
        logoView = findViewById(R.id.logo_iv);
        deleteView = findViewById(R.id.delete_tv);
        // In create mode the delete view keeps the visibility given by the layout.
        if (isEdit) {
            // 只有一家公司的，不显示删除
            if (companyDb.countCompanies(
                    MyApplication.userId) <= 1) {
                deleteView.setVisibility(View.GONE);
            } else {
                deleteView.setVisibility(View.VISIBLE);
            }
        }
        // Opens TaxNumberActivity with the current label and number; its answer comes back under
        // TAX_NUMBER_REQUEST.
        taxLayout.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(CompanyInfoActivity.this, TaxNumberActivity.class);
                        intent.putExtra("tax_name", taxName);
                        intent.putExtra("tax_id", taxNumber);
                        startActivityForResult(intent, TAX_NUMBER_REQUEST);
                    }
                });

        // 设置logo
        logoView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CompanyInfoActivity companyInfoActivity = CompanyInfoActivity.this;
                        AlertDialog.Builder builder = new AlertDialog.Builder(companyInfoActivity);
                        View dialogView = LayoutInflater.from(companyInfoActivity).inflate(R.layout.dialog_chose_photo, null);
                        builder.setView(dialogView);
                        final Dialog photoDialog = builder.create();
                        photoDialog.show();
                        TextView takePhoto = dialogView.findViewById(R.id.take_photo);
                        TextView gallery = dialogView.findViewById(R.id.gallery);

                        // Camera and gallery choices are handled by listeners outside this class,
                        // each given this activity and the open dialog.
                        takePhoto.setOnClickListener(new CompanyCameraClickListener(companyInfoActivity, photoDialog));

                        gallery.setOnClickListener(new CompanyGalleryClickListener(companyInfoActivity, photoDialog));
                    }
                });
        // 删除公司
        deleteView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CompanyInfoActivity companyInfoActivity = CompanyInfoActivity.this;
                        AlertDialog.Builder builder = new AlertDialog.Builder(companyInfoActivity);
                        builder.setTitle(R.string.delete_company)
                                .setMessage(R.string.sure_to_delete_company)
                                .setNegativeButton(R.string.cancel, null)
                                .setPositiveButton(R.string.delete, new DeleteCompanyClickListener(companyInfoActivity))
                                .create().show();
                    }
                });
        if (isEdit) {
            // If no record matches, the form stays empty and logoView keeps its layout image.
            CompanyInfo onlyone = companyDb.getCompany(MyApplication.userId, companyId);
            if (onlyone != null) {
                companyName = onlyone.name;
                taxName = onlyone.taxName;
                taxNumber = onlyone.taxId;
                address0 = onlyone.address0;
                address1 = onlyone.address1;
                address2 = onlyone.address2;
                phone = onlyone.phone;
                fax = onlyone.fax;
                email = onlyone.email;
                website = onlyone.website;
                logoName = onlyone.logoId;

                companyEdit.setText(companyName);
                // An empty stored tax label leaves the layout's default title in place.
                if (!TextUtils.isEmpty(taxName)) {
                    taxTitleView.setText(taxName);
                }
                app.invoice.AppUtils.logAppend(new StringBuilder(), taxNumber, "     ", "tax id");
                taxIdView.setText(taxNumber);
                address0Edit.setText(address0);
                address1Edit.setText(address1);
                address2Edit.setText(address2);
                phoneEdit.setText(phone);
                faxEdit.setText(fax);
                emailEdit.setText(email);
                websiteEdit.setText(website);
                // The logo is read from storageDir/Image/photos/<logoName>.png; an empty logoName
                // or a missing file falls back to the default logo.
                if (!TextUtils.isEmpty(logoName)) {
                    String imageFileDirectory = app.outline.TextAndExportUtils.appendBoth(new StringBuilder(), storageDir,
                            "/Image/photos");
                    File currentPictureFile = new File(imageFileDirectory, CommonUtils.concat(logoName, ".png"));
                    Log.e("lgog>>>", currentPictureFile.getPath() + "  " + currentPictureFile.exists());
                    if (currentPictureFile.exists()) {
                        logoBitmap = BitmapFactory.decodeFile(currentPictureFile.getPath());
                    }
                }
                if (logoBitmap != null) {
                    logoView.setImageBitmap(logoBitmap);
                } else {
                    logoView.setImageResource(R.mipmap.company_default_logo);
                }
            }
        }
    }

    /**
     * Explains why a permission is needed; Try again requests it again under the same request
     * code, so onRequestPermissionsResult handles the new answer and may show this dialog again,
     * while Not now does nothing further.
     */
    public final void showPermissionRationale(
            final Context context,
            String message, final int requestCode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message)
                .setNegativeButton(getResources().getString(R.string.not_now),
                        new NotNowListener())
                .setPositiveButton(getResources().getString(R.string.try_again),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                List<String> permissions = new ArrayList<>();
                                switch (requestCode) {
                                    case REQUEST_PERMISSION_CAMERA:
                                        if (!AppUtils.checkPermissionGranted(context, Manifest.permission.CAMERA)) {
                                            permissions.add(Manifest.permission.CAMERA);
                                        }
                                        break;
                                    case REQUEST_PERMISSION_GALLERY:
                                        if (!AppUtils.checkPermissionGranted(context, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                                            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                                        }
                                        break;
                                }
                                // The list holds at most one permission and is empty if it was
                                // granted in the meantime.
                                String[] permissionsString = permissions.toArray(new String[permissions.size()]);
                                PermissionUtils.requestPermissions(CompanyInfoActivity.this, permissionsString, requestCode);
                            }
                        });
        Dialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Offers to open the app's system settings page.
     */
    public final void showSettingsDialog(final Context context, final String message, final int requestCode) {

        // Go to settings opens this app's details page and waits for it under the given code, for
        // example REQUEST_CAMERA_SETTING, which onActivityResult uses to continue the flow.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message)
                .setNegativeButton(getResources().getString(R.string.not_now), new SettingsDismissListener())
                .setPositiveButton(getResources().getString(R.string.go_set), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = app.outline.StringAndPrefsUtils.newIntent("android.settings.APPLICATION_DETAILS_SETTINGS");
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        startActivityForResult(intent, requestCode);
                    }
                });
        Dialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Asks a camera app to write a full-size photo to a timestamp-named JPEG in
     * storageDir/Image/photos; the answer arrives as REQUEST_CAMERA and then goes on to cropImage.
     */
    public final void launchCamera() {
        final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        String imageFileDirectory = app.outline.TextAndExportUtils.appendBoth(new StringBuilder(), storageDir, "/Image/photos");
        File ImageFileDirectory = new File(imageFileDirectory);
        if (!ImageFileDirectory.exists()) {
            ImageFileDirectory.mkdirs();
        }
        String filename = System.currentTimeMillis() + ".jpeg";
        File currentPictureFile = new File(imageFileDirectory, filename);
        // From Android N on, file URIs cannot be handed to other apps, so a FileProvider content
        // URI is used; its authority must match the provider declared as <package>.fileprovider.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            imageUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", currentPictureFile);
        } else {
            imageUri = Uri.fromFile(currentPictureFile);
        }
        if (imageUri != null) {
            // Stored only when a URI exists, so cropImage can read its EXIF orientation and the
            // crop result can delete the original.
            cameraPhotoPath = currentPictureFile.getPath();
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            // Lets the camera app write into the content URI it receives.
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(intent, REQUEST_CAMERA);
        }
    }

    /**
     * Starts CropImageActivity on imageUri with a square aspect and the rotation needed to show
     * the image upright, asking it to write a new timestamp-named PNG whose path is kept in
     * cropOutputPath.
     */
    public final void cropImage() {
        Uri imageUriS;
        File destination = new File(app.outline.TextAndExportUtils.appendBoth(new StringBuilder(), storageDir, "/Image/photos"));
        if (!destination.exists()) {
            destination.mkdirs();
        }
        String filename = System.currentTimeMillis() + ".png";
        File currentPictureFile = new File(destination, filename);
        cropOutputPath = currentPictureFile.getPath();
        imageUriS = imageUri;
        destination = currentPictureFile;

        // Rotation comes from the camera photo's EXIF data, or from the media store for picked images
        int rotation = 0;
        // A non-empty cameraPhotoPath means the source is the camera file; after a gallery pick it
        // is null and the media store is queried instead.
        if (!TextUtils.isEmpty(cameraPhotoPath)) {
            try {
                ExifInterface ei = new ExifInterface(cameraPhotoPath);
                // Only the three rotate tags change rotation, for example ORIENTATION_ROTATE_90
                // gives 90; normal, undefined and flipped orientations leave it at 0.
                int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                switch (orientation) {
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
            Cursor cursor = null;
            // A provider without an orientation column gives index -1, so rotation stays 0.
            cursor = getContentResolver().query(imageUri, null, null, null, null);
            if (cursor != null) {
                cursor.moveToFirst();
                final int orientationColumnIndex = cursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION);
                if (orientationColumnIndex >= 0) {
                    rotation = cursor.getInt(orientationColumnIndex);
                }
                cursor.close();
            }
        }
        // The output location is passed as a plain file URI because the crop screen is an activity
        // of this app.
        Uri uri = Uri.fromFile(destination);
        Intent intent = new Intent();
        intent.setData(imageUriS);           //uri variable contains uri of image
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        // A 1:1 aspect keeps the cropped logo square.
        intent.putExtra("aspect_x", 1);
        intent.putExtra("aspect_y", 1);
        intent.putExtra("rotation", rotation);
        intent.setClass(this, CropImageActivity.class);
        startActivityForResult(intent, REQUEST_CROP_IMAGE);
    }

    /**
     * Every step of the logo flow and the tax screen returns here and is dispatched by request
     * code.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Coming back from the storage settings page opens the image picker directly.
            case REQUEST_GALLERY_SETTING:
                if (AppUtils.isXiaomiDevice()) {
                    Intent intent = new Intent(Intent.ACTION_PICK);
                    intent.setType("image/*");
                    startActivityForResult(intent, REQUEST_GALLERY);
                } else {
                    startActivityForResult(Intent.createChooser(new
                            Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI), getResources().getString(R.string.chose_pic)), REQUEST_GALLERY);
                }
                break;
            case REQUEST_CAMERA_SETTING:
                // The camera starts only if the permission was actually granted on the settings
                // page; otherwise nothing happens.
                if (AppUtils.checkPermissionGranted(CompanyInfoActivity.this, Manifest.permission.CAMERA)) {
                    launchCamera();
                }
                break;
            case REQUEST_CAMERA:
                if (resultCode == RESULT_OK) {

                    cropImage();
                }
                break;
            case REQUEST_GALLERY:
                if (resultCode == RESULT_OK) {
                    // The gallery original is not a file of this app, so the camera path is
                    // cleared before cropping.
                    cameraPhotoPath = null;
                    ClipData clipData = data.getClipData();
                    // When the picker returns ClipData, only its first item is used.
                    if (clipData != null) {
                        imageUri = clipData.getItemAt(0).getUri();
                    } else {
                        imageUri = data.getData();
                    }
                    cropImage();
                }
                break;
            case REQUEST_CROP_IMAGE:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    Uri resultUri = data.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
                    try {
                        // The decoded crop is shrunk on each side by inSampleSize before drawing,
                        // which keeps the stored logo small.
                        BitmapFactory.Options options = new BitmapFactory.Options();
//inSampleSize表示缩略图大小为原始图片大小的几分之一，若该值为3，则取出的缩略图的宽和高都是原始图片的1/3，图片大小就为原始大小的1/9
                        options.inSampleSize = 6;
                        InputStream in = CompanyInfoActivity.this.getContentResolver().openInputStream(resultUri);
                        Bitmap bm;
                        try {
                            bm = BitmapFactory.decodeStream(in, null, options);
                        } finally {
                            in.close();
                        }
                        int bm_W = bm.getWidth();
                        int bm_h = bm.getHeight();
                        // Blank ARGB_8888 canvas the same size as the decoded image, so pixels
                        // outside the mask stay transparent.
                        logoBitmap = Bitmap.createBitmap(bm_W,
                                bm_h, Bitmap.Config.ARGB_8888);

                        // Draw the cropped image through a rounded-corner mask
                        Canvas canvas = new Canvas(logoBitmap);
                        canvas.drawARGB(0, 0, 0, 0);
                        final Paint paint = new Paint();
                        paint.setAntiAlias(true);
                        paint.setColor(Color.BLACK);
                        RectF rectF = new RectF(0, 0, bm_W, bm_h);    //这个尺寸跟原图一样大
                        // Corner radii are an eighth of each side with integer division: a 300x200
                        // image gets radii of 37 and 25.
                        canvas.drawRoundRect(rectF, bm_W / 8, bm_h / 8, paint);

                        // SRC_IN keeps the photo only where the black rounded rectangle was drawn,
                        // cutting off the corners.
                        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                        Rect swapRect = new Rect(0, 0, bm_W, bm_h);
                        canvas.drawBitmap(bm, swapRect, swapRect, paint);

                        // The logo gets a fresh UUID name; logoView, logoName and logoChanged are
                        // set only after the write succeeds, so a failure keeps the previous logo.
                        File destination = new File(storageDir + "/Image/photos");
                        String fileName = UUID.randomUUID().toString();
                        File file = new File(destination, fileName + ".png");
                        FileOutputStream out = new FileOutputStream(file);
                        // PNG is lossless and keeps the transparent corners; the quality value has
                        // no effect on it.
                        logoBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                        out.flush();
                        out.close();

                        logoView.setImageBitmap(logoBitmap);
                        logoName = fileName;
                        logoChanged = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The crop output and, for camera photos, the original capture are deleted,
                    // leaving only the UUID-named PNG.
                    if (cropOutputPath != null) {
                        File file = new File(cropOutputPath);
                        if (file.exists()) {
                            file.delete();
                        }
                    }
                    if (cameraPhotoPath != null) {
                        File file = new File(cameraPhotoPath);
                        if (file.exists()) {
                            file.delete();
                        }
                    }
                }
                break;
            case REQUEST_LOCATION:
                if (AppUtils.checkPermissionGranted(this, Manifest.permission.ACCESS_FINE_LOCATION)) {

                }
                break;
            // An empty returned label is replaced by the default tax_num string, while an empty
            // number leaves taxIdView's text unchanged.
            case TAX_NUMBER_REQUEST:
                if (resultCode == RESULT_OK) {
                    Bundle bundle = data.getBundleExtra("data");
                    taxName = bundle.getString("name");
                    taxNumber = bundle.getString("number");
                    if (!TextUtils.isEmpty(taxName)) {
                        taxTitleView.setText(taxName);
                    } else {
                        taxName = getResources().getString(R.string.tax_num);
                        taxTitleView.setText(taxName);
                    }
                    if (!TextUtils.isEmpty(taxNumber)) {
                        taxIdView.setText(taxNumber);
                    }
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Lets any queued save task finish, then releases the worker thread.
        executor.shutdown();
        super.onDestroy();
    }

    /**
     * Adds the save action that onOptionsItemSelected handles.
     */
    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_save_text, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Save copies each field's text, builds a CompanyInfo and either inserts it for the current
     * user or updates it by companyId, then queues CompanyInfoSaveTask and returns company_id and
     * logo to the caller.
     */
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.save:
                if (companyEdit.getText() != null) {
                    companyName = companyEdit.getText().toString();
                }
                if (address0Edit.getText() != null) {
                    address0 = address0Edit.getText().toString();
                }
                if (address1Edit.getText() != null) {
                    address1 = address1Edit.getText().toString();
                }
                if (address2Edit.getText() != null) {
                    address2 = address2Edit.getText().toString();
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
                // A blank tax label is saved as the default tax_num string.
                if (TextUtils.isEmpty(taxName)) {
                    taxName = getResources().getString(R.string.tax_num);
                }
                // New companies get a random UUID id, while edit mode keeps the id from the
                // Intent.
                if (!isEdit) {
                    companyId = UUID.randomUUID().toString();
                }
                CompanyInfo companyInfo = new CompanyInfo();
                if (!isEdit) {
                    companyId = UUID.randomUUID().toString();
                }
                companyInfo.companyId = companyId;
                companyInfo.taxId = taxNumber;
                companyInfo.taxName = taxName;
                companyInfo.name = companyName;
                companyInfo.logoId = logoName;
                companyInfo.address0 = address0;
                companyInfo.address1 = address1;
                companyInfo.address2 = address2;
                companyInfo.email = email;
                companyInfo.phone = phone;
                companyInfo.website = website;
                companyInfo.fax = fax;
                if (!isEdit) {
                    companyDb.insertCompany(com.elnovel.invoice.MyApplication.userId, companyInfo, defaultValue);
                } else {
                    companyDb.updateCompany(companyId, companyInfo, defaultValue);
                }
                // Queued only after the database write has returned, and run on the executor's
                // single thread.
                executor.execute(new CompanyInfoSaveTask(CompanyInfoActivity.this));

                // The caller gets the company id and the logo file name, which may be null when no
                // logo is set.
                Intent intent = new Intent();
                intent.putExtra("company_id", companyId);
                intent.putExtra("logo", logoName);
                setResult(RESULT_OK, intent);
                finish();
                setResult(RESULT_OK);
            // Any other item, such as the home button, goes back.
            default:
                onBackPressed();

        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Handles the answer to a camera or storage request: a grant starts the camera or the picker,
     * and a denial shows the rationale dialog while the system still allows asking, otherwise the
     * settings dialog.
     */
    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case REQUEST_PERMISSION_CAMERA:
                if (!AppUtils.checkPermissionGranted(
                        this, Manifest.permission.CAMERA)) {
                    // After a denial, shouldShowRationale returns false when the system will no
                    // longer show the prompt, so the user is sent to the app settings page
                    // instead.
                    if (!PermissionUtils.shouldShowRationale(this,
                            Manifest.permission.CAMERA)) {
                        showSettingsDialog(this, getResources().getString(R.string.set_permissions_camera), REQUEST_CAMERA_SETTING);
                    } else {
                        showPermissionRationale(this, getResources().getString(R.string.permissions_camera), REQUEST_PERMISSION_CAMERA);
                    }
                } else {
                    launchCamera();
                }
                break;
            case REQUEST_PERMISSION_GALLERY:
                if (!AppUtils.checkPermissionGranted(
                        this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    if (!PermissionUtils.shouldShowRationale(this,
                            Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        showSettingsDialog(this, getResources().getString(R.string.set_permissions_storage), REQUEST_GALLERY_SETTING);
                    } else {
                        showPermissionRationale(this, getResources().getString(R.string.permissions_storage), REQUEST_PERMISSION_GALLERY);
                    }
                } else {
                    if (AppUtils.isXiaomiDevice()) {
                        Intent intent = new Intent(Intent.ACTION_PICK);
                        intent.setType("image/*");
                        startActivityForResult(intent, REQUEST_GALLERY);
                    } else {
                        startActivityForResult(Intent.createChooser(new
                                Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI), getResources().getString(R.string.chose_pic)), REQUEST_GALLERY);
                    }
                }
                break;
        }
    }
}
