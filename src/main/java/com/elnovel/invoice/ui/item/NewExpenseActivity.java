/*
 * Screen for entering a new expense or editing a stored one, chosen by the "isEdit" and "item_id"
 * extras. onCreate fills public fields from defaults or from the stored row, and the click
 * listeners, permission callbacks and onActivityResult then update those fields, with request
 * codes tying each launched screen to its branch. Photos from launchCamera or the gallery picker
 * go through saveCroppedPhoto, which writes a rotated copy and a thumbnail and sets
 * attachmentName. Saving inserts a row and queues its upload on the single-thread executor, or
 * opens the save dialog in edit mode; deleting marks the row and syncs it on the same executor.
 */
package com.elnovel.invoice.ui.item;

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
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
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
import androidx.core.content.FileProvider;
import app.invoice.InvoiceDao;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.view.AmountEditText;
import com.elnovel.invoicepro.a.R;

import androidx.appcompat.app.ActionBar;
import base.BaseActivity;
import app.invoice.draw.CommonUtils;
import download.ImageDownloader;
import app.invoice.listeners.ExpenseCameraClickListener;
import app.invoice.listeners.ExpenseImageLoader;
import app.invoice.listeners.ExpensePickImageClickListener;
import app.invoice.listeners.ExpenseUploadTask;
import model.InvoiceItem;
import permission.PermissionUtils;
import cloud.CloudSync;
import app.util.AppUtils;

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

public class NewExpenseActivity extends BaseActivity {

   /**
    * Set only when the intent carries an "isEdit" extra; it picks the create or edit branch in
    * onCreate and in the save menu action.
    */
   public boolean isEdit = false;
   /**
    * Seed the DatePickerDialog; the month is 0-based as in Calendar.MONTH, so March is 2.
    */
   public int pickedYear, pickedMonth, pickedDay;
   /**
    * date holds the chosen day in epoch millis; createdAt is read from the stored row in edit mode
    * only.
    */
   public long createdAt, date;
   public double amount, tax;
   /**
    * Defaults for create mode until the category picker returns; categoryIcon is an index into the
    * category_icon typed array.
    */
   public String categoryId = "17";
   public int categoryIcon = 17;
   /**
    * Base name, without ".jpg", of the cropped image under appDir/Image/crop; null or empty means
    * no attachment.
    */
   public String attachmentName = null;
   /**
    * 1 when starred and 0 otherwise, mirrored from the switch and stored as is.
    */
   public int starred = 0;
   // 1 = photo taken with the camera, 2 = photo picked from the gallery
   public int photoSource = -1;
   public EditText nameEdit;
   public AmountEditText amountEdit, taxEdit;
   public EditText descriptionEdit;
   public RelativeLayout attachLayout;
   public RelativeLayout categoryLayout;
   public RelativeLayout dateLayout;
   public ImageView categoryImage, attachImage, cancelImage;
   public TextView categoryText, dateText, textCountView;
   public Switch starredSwitch;
   public TextView deleteButton;
   public String itemId;
   public String itemName;
   public String categoryName;
   public String description;
   /**
    * Full paths of the cropped image and its "_s" thumbnail, set by each saveCroppedPhoto call.
    */
   public String cropPath;
   public String cropThumbPath;
   /**
    * photoUri is set by launchCamera or by the gallery result; photoPath is the camera file path
    * and is null for gallery picks, which tells saveCroppedPhoto where to read the orientation.
    */
   public Uri photoUri;
   public String photoPath;
   /**
    * Loaded from the stored row in edit mode; in create mode attribute4 is set to the current
    * company and copied into the new item.
    */
   public String attribute0, attribute1, attribute2, attribute3, attribute4;
   public InvoiceDao itemDao;
   public TypedArray categoryIcons;
   /**
    * A single thread, so cloud deletes and uploads run off the main thread one at a time in the
    * order queued.
    */
   public ExecutorService executor;
   /**
    * Built at the end of onCreate for both modes but shown only by the save action in edit mode.
    */
   public AlertDialog saveDialog;
   /**
    * Base storage path; images live under its Image/photos and Image/crop folders.
    */
   public String appDir;

   public static final int ZERO = 0;


   /**
    * The order of steps matters: the extras must be read before any isEdit branch, and views must
    * be bound before the mode-specific code fills them.
    */
   @Override
   public final void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_add_expense);
      Intent intent = getIntent();
      // Without the "isEdit" extra the screen stays in create mode and itemId stays null.
      if (intent != null && intent.hasExtra("isEdit")) {
         isEdit = intent.getBooleanExtra("isEdit", false);
         itemId = intent.getStringExtra("item_id");
      }

      appDir = AppUtils.getStorageDirPath(this);
      itemDao = new InvoiceDao(this);
      categoryIcons = getResources().obtainTypedArray(R.array.category_icon);
      executor = Executors.newSingleThreadExecutor();

      nameEdit = findViewById(R.id.name_et);
      amountEdit = findViewById(R.id.amount_et);
      taxEdit = findViewById(R.id.tax_et);
      descriptionEdit = findViewById(R.id.description_et);
      TextView attachTextView = findViewById(R.id.attach_tv);
      categoryText = findViewById(R.id.category_tv);
      dateText = findViewById(R.id.date_tv);
      starredSwitch = findViewById(R.id.starred_sw);
      dateLayout = findViewById(R.id.date_rl);
      attachImage = findViewById(R.id.attach_iv);
      deleteButton = findViewById(R.id.delete_bt);
      categoryLayout = findViewById(R.id.category_rl);
      attachLayout = findViewById(R.id.attach_rl);
      categoryImage = findViewById(R.id.cate_iv);
      textCountView = findViewById(R.id.text_count_tv);
      cancelImage = findViewById(R.id.cancel_iv);

      // Caps the description at 1000 characters. Pasting 1005 characters makes setText truncate to
      // 1000, which fires this watcher again with length 1000, so the counter then reads
      // "1000/1000".
      descriptionEdit.addTextChangedListener(new TextWatcher() {

         @Override
         public void afterTextChanged(Editable s) {
            long editLen = s.length();
            if (editLen <= 1000) {
               textCountView.setText(editLen + "/" + 1000);
            } else {
               descriptionEdit.setText(s.toString().substring(0, 1000));
               // Puts the cursor at the end of the truncated text.
               descriptionEdit.setSelection(1000);
            }
         }

         @Override
         public void beforeTextChanged(CharSequence s, int start, int count, int after) {

         }

         @Override
         public void onTextChanged(CharSequence s, int start, int before, int count) {

         }
      });
      ActionBar actionBar = getSupportActionBar();
      // Create mode hides delete because no row exists yet, and seeds the picker fields from
      // today.
      if (!isEdit) {
         actionBar.setTitle(getResources().getString(R.string.new_expense));
         deleteButton.setVisibility(View.GONE);
         Calendar calendar = Calendar.getInstance();
         pickedYear = calendar.get(Calendar.YEAR);
         pickedMonth = calendar.get(Calendar.MONTH);
         pickedDay = calendar.get(Calendar.DAY_OF_MONTH);
         date = calendar.getTimeInMillis();
         String formatDate = AppUtils.formatMediumDateAlt(date);
         dateText.setText(formatDate);
      } else {
         actionBar.setTitle(getResources().getString(R.string.edit_expense));
         deleteButton.setVisibility(View.VISIBLE);
      }

      dateLayout.setOnClickListener(new View.OnClickListener() {
         public void onClick(View view) {
            DatePickerDialog datePickerDialog = new DatePickerDialog(NewExpenseActivity.this, new DatePickerDialog.OnDateSetListener() {
               @Override
               public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                  // The picked fields are kept so that reopening the picker starts on the last
                  // chosen day.
                  Calendar calendar = CommonUtils.createCalendar(Calendar.YEAR, year, Calendar.MONTH, month);
                  calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                  pickedYear = year;
                  pickedMonth = month;
                  pickedDay = dayOfMonth;
                  date = calendar.getTimeInMillis();
                  dateText.setText(AppUtils.formatMediumDateAlt(date));
               }
            }, pickedYear, pickedMonth, pickedDay);
            datePickerDialog.show();
         }
      });


      attachLayout.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            // With a named attachment whose cropped file exists, the attachment viewer opens under
            // 879, and a RESULT_OK from it clears the attachment; otherwise a dialog offers the
            // camera or the gallery.
            if (!TextUtils.isEmpty(attachmentName) &&
                    CommonUtils.fileExists(appDir + "/Image/" + "crop/" + attachmentName + ".jpg")) {
               Intent intent = new Intent(NewExpenseActivity.this, AttachmentActivity.class);
               intent.putExtra("attachment", attachmentName);
               startActivityForResult(intent, 879);
            } else {
               NewExpenseActivity activity = NewExpenseActivity.this;

               AlertDialog.Builder builder = new AlertDialog.Builder(activity);

               View dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_chose_photo, null);
               builder.setView(dialogView);
               Dialog dialog = builder.create();
               dialog.show();

               TextView takePhoto = dialogView.findViewById(R.id.take_photo);
               TextView gallery = dialogView.findViewById(R.id.gallery);

               takePhoto.setOnClickListener(new ExpenseCameraClickListener(activity, dialog));

               gallery.setOnClickListener(new ExpensePickImageClickListener(activity, dialog));

            }
         }
      });


      categoryLayout.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            Intent intent = new Intent(NewExpenseActivity.this, CategoryListActivity.class);
            // Sends the current category name only when one is set; the picker's answer arrives
            // under request 877.
            if (!TextUtils.isEmpty(categoryName)) {
               intent.putExtra("category_name", categoryName);
            }
            startActivityForResult(intent, 877);
         }
      });

      starredSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         @Override
         public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            starred = isChecked ? 1 : 0;
         }
      });

      deleteButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            AlertDialog.Builder builder = new AlertDialog.Builder(NewExpenseActivity.this);
            builder.setMessage(R.string.delete_item_msg);
            builder.setNegativeButton(R.string.cancel, null);
            // The row is marked deleted locally at once; the cloud delete and the sync time run
            // later on the executor. A failure there is only printed, so the local sync time is
            // not updated.
            builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                  long updateTime = System.currentTimeMillis();
                  itemDao.markItemDeleted(itemId, updateTime);
                  executor.execute(new Runnable() {
                     @Override
                     public void run() {
                        // The cloud delete and the local sync record use the same time value.
                        long time = AppUtils.getNetworkTime();
                        try {
                           CloudSync.deleteItem(itemId, MyApplication.userId, time);
                           itemDao.updateItemSyncTime(itemId, time);
                        } catch (Exception e) {
                           e.printStackTrace();
                        }

                     }
                  });

                  // The activity finishes without waiting for the queued cloud delete.
                  setResult(RESULT_OK);
                  finish();
               }
            });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();

         }
      });


      cancelImage.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            // Only the name and preview are reset; the cropped files stay on disk.
            attachmentName = null;
            attachImage.setImageResource(R.mipmap.icon_log_in_photo);
            cancelImage.setVisibility(View.GONE);

         }
      });

      // Create mode: date is taken again from the current time, replacing the value computed
      // above. attribute4 carries the current company into the saved item, as the lists filter on it.
      if (!isEdit) {
         categoryName = getResources().getString(R.string.other_expense);
         categoryText.setText(categoryName);
         date = System.currentTimeMillis();
         dateText.setText(AppUtils.formatMediumDateAlt(date));
         attribute4 = MyApplication.companyId;

      } else {

         // If no row matches, every field keeps its default, and the picker fields stay 0.
         Cursor cursor = itemDao.queryItem(itemId);
         if (cursor.getCount() > 0) {
            itemName = app.outline.StringAndPrefsUtils.firstRowString(cursor, "item_name");
            attachmentName = cursor.getString(cursor.getColumnIndex("item_e_attachment"));
            categoryId = cursor.getString(cursor.getColumnIndex("item_e_category_id"));
            amount = cursor.getDouble(cursor.getColumnIndex("item_e_amount"));
            tax = cursor.getDouble(cursor.getColumnIndex("item_e_tax"));
            date = cursor.getLong(cursor.getColumnIndex("data_date0"));
            description = cursor.getString(cursor.getColumnIndex("data_description"));
            starred = cursor.getInt(cursor.getColumnIndex("data_starred"));
            createdAt = cursor.getLong(cursor.getColumnIndex("data_createAt"));
            attribute0 = cursor.getString(cursor.getColumnIndex("data_attribute0"));
            attribute1 = cursor.getString(cursor.getColumnIndex("data_attribute1"));
            attribute2 = cursor.getString(cursor.getColumnIndex("data_attribute2"));
            attribute3 = cursor.getString(cursor.getColumnIndex("data_attribute3"));
            attribute4 = cursor.getString(cursor.getColumnIndex("data_attribute4"));

            // Derives the picker fields from the stored date; a mid-March date gives pickedMonth
            // 2.
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(date);
            pickedYear = calendar.get(Calendar.YEAR);
            pickedMonth = calendar.get(Calendar.MONTH);
            pickedDay = calendar.get(Calendar.DAY_OF_MONTH);
         }
         cursor.close();

         // Looks up the category by id and user; if nothing is found, categoryName stays null and
         // the category row below is left as laid out.
         if (!TextUtils.isEmpty(categoryId)) {
            Cursor categoryCursor = itemDao.queryCategory(categoryId, MyApplication.userId);
            if (categoryCursor.getCount() > 0) {
               categoryName = app.outline.StringAndPrefsUtils.firstRowString(categoryCursor, "c_name");
               categoryIcon = categoryCursor.getInt(categoryCursor.getColumnIndex("c_icon"));
            }
            categoryCursor.close();
         }

         // A missing local copy of the cropped image is fetched into the crop folder, and the
         // target file is handed to ExpenseImageLoader.
         if (!TextUtils.isEmpty(attachmentName)) {
            String cropPath = appDir + "/Image/" + "crop";
            File cropThumb = new File(cropPath, attachmentName + ".jpg");
            if (!cropThumb.exists()) {
               ImageDownloader imageDownloader = new ImageDownloader(this);
               imageDownloader.download(cropPath, attachmentName + ".jpg",
                       attachmentName + ".jpg", new ExpenseImageLoader(NewExpenseActivity.this, cropThumb));
            }
         }


         nameEdit.setText(itemName);
         // The amount goes through formatDecimal, while the tax is appended as a raw double, so
         // with "$" a tax of 2.5 shows "$2.5". Saving strips the symbol again with its digit
         // pattern.
         amountEdit.setText(MyApplication.currencySymbol + AppUtils.formatDecimal(amount));
         taxEdit.setText(MyApplication.currencySymbol + tax);
         dateText.setText(AppUtils.formatMediumDateAlt(date));
         descriptionEdit.setText(description);
         starredSwitch.setChecked(starred == 1);

         if (!TextUtils.isEmpty(categoryName)) {
            categoryText.setText(categoryName);
            // The second argument of getResourceId, 17, is what TypedArray returns when the index
            // has no resource.
            categoryImage.setImageResource(categoryIcons.getResourceId(categoryIcon, 17));
         }

         // The preview is set here only if the file exists at this point.
         if (!TextUtils.isEmpty(attachmentName)) {
            String path = appDir + "/Image/" + "crop/" + attachmentName + ".jpg";
            if (CommonUtils.fileExists(path)) {
               Bitmap bitmap = BitmapFactory.decodeFile(path);
               attachImage.setImageBitmap(bitmap);
               cancelImage.setVisibility(View.VISIBLE);
            }
         }

      }

      // save_as_new gets ExpenseSaveListener and save_dir gets ExpenseUpdateListener; both receive
      // this activity.
      AlertDialog.Builder builder = new AlertDialog.Builder(NewExpenseActivity.this);
      View dialogView = LayoutInflater.from(NewExpenseActivity.this).inflate(R.layout.dialog_save, null);
      TextView saveAsNew = dialogView.findViewById(R.id.save_as_new);
      TextView update = dialogView.findViewById(R.id.save_dir);
      builder.setView(dialogView);
      saveDialog = builder.create();
      saveAsNew.setOnClickListener(new ExpenseSaveListener(NewExpenseActivity.this));
      update.setOnClickListener(new ExpenseUpdateListener(NewExpenseActivity.this));

   }

   /**
    * "Not now" just closes the dialog. "Try again" asks again, with the same request code, for the
    * permission of 900 (camera) or 902 (storage), but only if it is still missing. If it is no
    * longer missing, or the code is another one, the array is empty.
    */
   public final void showPermissionRationale(final Context context, String message, final int requestCode) {

      AlertDialog.Builder builder = new AlertDialog.Builder(context);
      builder.setMessage(message);
      builder.setNegativeButton(getResources().getString(R.string.not_now), new DismissListener());
      builder.setPositiveButton(getResources().getString(R.string.try_again), new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialogInterface, int i) {

            List<String> rations = new ArrayList<>();
            switch (requestCode) {
               case 900:
                  if (!AppUtils.checkPermissionGranted(context, Manifest.permission.CAMERA)) {
                     rations.add(Manifest.permission.CAMERA);
                  }
                  break;
               case 902:
                  if (!AppUtils.checkPermissionGranted(context, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                     rations.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                  }
                  break;
            }

            String[] array = rations.toArray(new String[rations.size()]);
            PermissionUtils.requestPermissions(NewExpenseActivity.this, array, requestCode);

         }
      });


      AlertDialog alertDialog = builder.create();
      alertDialog.show();
   }

   /**
    * Opens this app's details page in system settings with requestCode2 (901 or 903). Coming back
    * lands in onActivityResult, which checks the camera again for 901, while 903 opens the picker
    * without a check.
    */
   public final void showSettingsDialog(Context context, String message, final int requestCode2) {

      AlertDialog.Builder builder = new AlertDialog.Builder(context);
      builder.setMessage(message);
      builder.setNegativeButton(getResources().getString(R.string.not_now), new CancelListener());
      builder.setPositiveButton(getResources().getString(R.string.go_set), new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialogInterface, int i) {
            //Intent to open the settings for permission
            Intent intent = app.outline.StringAndPrefsUtils.newIntent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", getPackageName(), null);
            intent.setData(uri);
            startActivityForResult(intent, requestCode2);


         }
      });
      AlertDialog alertDialog = builder.create();
      alertDialog.show();
   }

   /**
    * Rechecks the permission itself instead of reading grantResults. If it is still denied, the
    * settings dialog is shown (901 or 903) when shouldShowRationale is false, and the rationale
    * with the same code otherwise. If it is granted, the camera or the picker starts.
    */
   @Override
   public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);


      switch (requestCode) {
         case 900:
            if (!AppUtils.checkPermissionGranted(this, Manifest.permission.CAMERA)) {
               if (!PermissionUtils.shouldShowRationale(this, Manifest.permission.CAMERA)) {
                  showSettingsDialog(this, getResources().getString(R.string.set_permissions_camera), 901);
               } else {
                  showPermissionRationale(this, getResources().getString(R.string.permissions_camera),
                          900);
               }
            } else {
               launchCamera();
            }
            break;
         case 902:
            if (!AppUtils.checkPermissionGranted(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
               if (!PermissionUtils.shouldShowRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                  showSettingsDialog(this, getResources().getString(R.string.set_permissions_storage),
                          903);
               } else {
                  showPermissionRationale(this, getResources().getString(R.string.permissions_storage),
                          902);
               }
            } else {
               if (AppUtils.isXiaomiDevice()) {
                  Intent intent = new Intent(Intent.ACTION_PICK);
                  intent.setType("image/*");
                  startActivityForResult(intent, 851);
               } else {
                  Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                  startActivityForResult(
                          Intent.createChooser(intent, getResources().getString(R.string.chose_pic)), 851);
               }
            }
            break;
      }
   }

   public final void launchCamera() {
      Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

      String photosPath = appDir + "/Image/" + "photos";
      File dir = new File(photosPath);
      if (!dir.exists()) dir.mkdirs();
      String photoName = System.currentTimeMillis() + ".jpg";
      File file = new File(photosPath, photoName);
      if (android.os.Build.VERSION.SDK_INT >= 24) {
         photoUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
      } else {
         photoUri = Uri.fromFile(file);
      }
      if (photoUri != null) {
         photoPath = file.getPath();
         intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
         intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
         startActivityForResult(intent, 850);
      }
   }


   /**
    * Each request code maps to one screen launched here: 901 and 903 come back from settings, 877
    * from the category picker, 879 from the attachment viewer, 851 from the gallery and 850 from
    * the camera.
    */
   @Override
   public final void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      switch (requestCode) {
         case 903:
            if (AppUtils.isXiaomiDevice()) {
               Intent intent = new Intent(Intent.ACTION_PICK);
               intent.setType("image/*");
               startActivityForResult(intent, 851);
            } else {
               Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
               startActivityForResult(
                       Intent.createChooser(intent, getResources().getString(R.string.chose_pic)), 851);
            }
            break;
         case 901:
            if (AppUtils.checkPermissionGranted(this, Manifest.permission.CAMERA)) {
               launchCamera();
            }
            break;
         case 877:
            if (resultCode == RESULT_OK) {
               if (data != null) {
                  Bundle bundle = data.getBundleExtra("data");
                  // If the bundle lacks "category_name", the name falls back to itemName.
                  categoryName = bundle.getString("category_name", itemName);
                  categoryId = bundle.getString("category_id");
                  categoryIcon = bundle.getInt("category_icon");
                  categoryText.setText(categoryName);
                  categoryImage.setImageResource(categoryIcons.getResourceId(categoryIcon, 17));
               }
            }
            break;
         case 879:
            if (resultCode == RESULT_OK) {
               attachmentName = null;
               attachImage.setImageResource(R.mipmap.icon_log_in_photo);
               cancelImage.setVisibility(View.GONE);
            }
            break;
         case 851:
            if (resultCode == RESULT_OK) {
               // Takes the first ClipData entry when there is one, else getData. photoPath is set
               // to null, so saveCroppedPhoto reads the orientation from the content resolver
               // rather than EXIF.
               ClipData clipData = data.getClipData();
               if (clipData != null) {
                  photoUri = clipData.getItemAt(0).getUri();
               } else {
                  photoUri = data.getData();
               }
               photoSource = 2;
               photoPath = null;
               saveCroppedPhoto();
            }
            break;
         case 850:
            if (resultCode == RESULT_OK) {
               // Relies on the photoUri and photoPath that launchCamera set.
               photoSource = 1;
               saveCroppedPhoto();
            }
            break;
      }
   }

   /**
    * Both files share one random UUID: "<uuid>.jpg" for the image and "<uuid>_s.jpg" for the
    * thumbnail. attachmentName becomes "<uuid>", so appending ".jpg" in onCreate and in the attach
    * handler finds the full image.
    */
   public final void saveCroppedPhoto() {
      File crop_dir = new File(appDir + "/Image/crop");
      if (!crop_dir.exists()) crop_dir.mkdirs();
      String uuid = UUID.randomUUID().toString();
      String name = CommonUtils.concat(uuid, ".jpg");
      String nameThumb = CommonUtils.concat(uuid, "_s.jpg");
      File image = new File(crop_dir, name);
      File thumb = new File(crop_dir, nameThumb);
      cropPath = image.getPath();
      cropThumbPath = thumb.getPath();
      FileOutputStream imageSteam = null;
      FileOutputStream thumbSteam = null;
      int degree = 0;
      // For a camera file, EXIF tags rotated 90, 180 or 270 map to those degrees and every other
      // tag gives 0. For a gallery URI, the "orientation" column is used when the query has one.
      if (!TextUtils.isEmpty(photoPath)) {
         ExifInterface exif;
         try {
            exif = new ExifInterface(photoPath);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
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
         Cursor cursor = getContentResolver().query(photoUri, null, null, null, null);
         if (cursor != null) {
            cursor.moveToFirst();
            int index = cursor.getColumnIndex("orientation");
            if (index >= 0) degree = cursor.getInt(index);
            Log.e(" picaure degree", degree + " " + index);
            cursor.close();
         }
      }
      try {
         BitmapFactory.Options options = new BitmapFactory.Options();
         // Decodes at half width and height, so a 4000x3000 photo becomes 2000x1500, a quarter of
         // the pixels.
         options.inSampleSize = 2;
         InputStream photoStream = getContentResolver().openInputStream(photoUri);
         Bitmap bitmap = BitmapFactory.decodeStream(photoStream, null, options);
         if (photoStream != null) photoStream.close();
         // An undecodable image returns early, leaving attachmentName, photoPath and the camera
         // file unchanged.
         if (bitmap == null) return;
         Matrix matrix = new Matrix();
         // rotate the bitmap to match the recorded orientation
         matrix.setRotate(degree);
         // A 90 or 270 degree rotation swaps width and height, so the thumbnail below scales the
         // rotated size.
         bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
         imageSteam = new FileOutputStream(image);
         bitmap.compress(Bitmap.CompressFormat.JPEG, 100, imageSteam);
         imageSteam.flush();
         imageSteam.close();
         matrix = new Matrix();
         // Fits the thumbnail inside a 48dp square and keeps the aspect ratio. If dpToPx gives
         // 144, a 2000x1500 bitmap gets scales 0.072 and 0.096; the smaller, 0.072, yields
         // 144x108.
         float widthScale = (float) (AppUtils.dpToPx(this, 48.0F)) / (float) bitmap.getWidth();
         float heightScale = (float) (AppUtils.dpToPx(this, 48.0F)) / (float) bitmap.getHeight();
         float scale = Math.min(heightScale, widthScale);
         matrix.setScale(scale, scale);
         Bitmap thumbBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
         thumbSteam = new FileOutputStream(thumb);
         thumbBitmap.compress(Bitmap.CompressFormat.JPEG, 100, thumbSteam);
         thumbSteam.flush();
         thumbSteam.close();

         try {
            attachImage.setImageBitmap(bitmap);
            cancelImage.setVisibility(View.VISIBLE);

            // Strips the extension, so "<uuid>.jpg" becomes "<uuid>".
            File iconFile = new File(cropPath);
            String imageName = iconFile.getName();
            attachmentName = imageName.substring(0, imageName.lastIndexOf("."));
         } catch (Exception e) {
            e.printStackTrace();
         }
      } catch (FileNotFoundException e) {
         e.printStackTrace();
         return;
      } catch (IOException e) {
         if (imageSteam != null) {
            try {
               imageSteam.close();
            } catch (Exception e2) {
               e2.printStackTrace();
            }
         }
         if (thumbSteam != null) {
            try {
               thumbSteam.close();
            } catch (Exception e2) {
               e2.printStackTrace();
            }
         }
         return;
      }

      // After a successful save the camera original is deleted because the cropped copy replaces
      // it; gallery sources are never deleted.
      if (photoSource == 1) {
         if (photoPath != null) {
            File file = new File(photoPath);
            if (file.exists()) file.delete();
         }
      }
      photoPath = null;
   }


   /**
    * shutdown refuses new tasks but lets already queued deletes and uploads run to completion.
    */
   @Override
   public final void onDestroy() {
      executor.shutdown();
      super.onDestroy();
   }

   @Override
   public final boolean onCreateOptionsMenu(Menu menu) {
      getMenuInflater().inflate(R.menu.menu_save, menu);
      return super.onCreateOptionsMenu(menu);
   }

   @Override
   public final boolean onOptionsItemSelected(MenuItem item) {
      switch (item.getItemId()) {
         case android.R.id.home:
            onBackPressed();
            break;
         // The parsed amount and tax are stored in the fields before the name is checked, so they
         // change even when validation fails.
         case R.id.save:
            Editable nameEditable = nameEdit.getText();
            if (nameEditable != null) {
               itemName = nameEdit.getText().toString();
            } else {
               itemName = null;
            }

            String amounts = null;
            // Takes the first run of digits, dots and commas, whose last dot or comma is the
            // decimal point. "$12.50" gives "12.50", which parses to 12.5. "1,5" gives 1.5. No
            // match gives 0.
            Pattern pattern = Pattern.compile("[0-9][0-9.,]*");
            Editable editable = amountEdit.getText();
            if (editable != null) {
               Matcher matcher = pattern.matcher(editable.toString());
               // The loop stops at the first match, so in "$1,200.50 total 3" only "1,200.50" is
               // used.
               while (matcher.find()) {
                  amounts = matcher.group();
                  break;
               }
            }
            if (!TextUtils.isEmpty(amounts)) {
               amounts = AppUtils.toDecimalPoint(amounts);
               amount = Double.parseDouble(amounts);
            } else {
               amount = 0;
            }


            // The tax uses the same pattern and rules; no match gives 0.
            String taxs = null;
            Editable taxEditable = taxEdit.getText();
            if (taxEditable != null) {
               Matcher matcher = pattern.matcher(taxEditable.toString());
               while (matcher.find()) {
                  taxs = matcher.group();
                  break;
               }
            }
            if (!TextUtils.isEmpty(taxs)) {
               taxs = AppUtils.toDecimalPoint(taxs);
               tax = Double.parseDouble(taxs);
            } else {
               tax = 0;
            }


            // If getText returns null, the description loaded from the row is kept.
            if (descriptionEdit.getText() != null) {
               description = descriptionEdit.getText().toString();
            }

            // A name is required; a toast is shown and nothing is written.
            if (TextUtils.isEmpty(itemName)) {
               Toast.makeText(this, getResources().getString(R.string.enter_vendor_name), Toast.LENGTH_LONG).show();
               return super.onOptionsItemSelected(item);
            }
            // Create mode: a new UUID becomes itemId, and createAt and editAt share one timestamp
            // t. The row is inserted locally first, its upload is then queued on the executor, and
            // the activity finishes without waiting.
            if (!isEdit) {
               long t = System.currentTimeMillis();
               InvoiceItem item2 = new InvoiceItem();
               item2.name = itemName;
               item2.date0 = date;
               item2.attachment = attachmentName;
               item2.categoryName = categoryName;
               item2.categoryId = categoryId;
               item2.categoryIcon = categoryIcon;
               item2.expenseAmount = amount;
               item2.expenseTax = tax;
               item2.description = description;
               item2.starred = starred;
               item2.createAt = t;
               item2.type = 1;

               itemId = UUID.randomUUID().toString();
               item2.id = itemId;
               item2.editAt = t;
               item2.attribute4 = attribute4;
               itemDao.insertItem(item2, MyApplication.userId, 0);

               executor.execute(new ExpenseUploadTask(this, item2));

               setResult(RESULT_OK);
               finish();
            } else {
               // In edit mode the activity stays open; the save dialog's listeners do the write.
               if (null != saveDialog && !saveDialog.isShowing()) saveDialog.show();
            }
            break;
      }

      return super.onOptionsItemSelected(item);
   }


}
