/*
 * Lets the user create or edit an invoice item and attach one photo to it. In onCreate an "isEdit"
 * extra with an "item_id" loads the row from InvoiceDao into the fields and the form. Save either
 * inserts a new InvoiceItem and runs ItemUploadTask on a single-thread executor, or, when editing,
 * shows saveDialog, whose two buttons are handled by listener classes. A photo comes from the
 * camera or the gallery after runtime permission checks, and the result returns through
 * onActivityResult to cropAndSaveImage. Before that call, photoUri, tempImagePath and pickSource
 * must be set; it writes a rotated image and a thumbnail under appDirectory/Image/crop and records
 * the image's base name in attachmentName.
 */
package com.elnovel.invoice.ui_tab.item;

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
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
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
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import app.invoice.InvoiceDao;

import app.expense.ItemCameraPermissionListener;
import app.expense.ItemGalleryPickListener;
import app.expense.ItemSaveClickListener;
import app.expense.ItemUpdateClickListener;
import app.expense.ItemUploadTask;
import app.list.PasswordLockActivity;
import app.invoice.draw.CommonUtils;
import app.util.AppUtils;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.ui_tab.invoice.UnitTypeActivityTab;
import com.elnovel.invoice.view.AmountEditText;
import com.elnovel.invoicepro.a.R;

import model.InvoiceItem;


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

public class NewItemActivityTab extends PasswordLockActivity {

	public static final int defaultValue = 0;
	public EditText nameEdit;
	public EditText descriptionEdit;
	public TextView unitTypeView;
	public TextView deleteButton;
	public TextView textCountView;
	public ImageView attachImage;
	public ImageView cancelImage;
	public AmountEditText priceEdit;
	public AmountEditText costEdit;
	public Switch starredSwitch;
	public EditText itemCodeEdit;
	public RelativeLayout unitTypeLayout;
	public RelativeLayout attachLayout;
	/**
	 * These fields mirror the item row: onCreate loads them in edit mode and the save menu action
	 * refreshes them from the widgets.
	 */
	public String itemName;
	public double unitPrice = 0.0;
	public String unitType;
	public double cost = 0.0;
	/**
	 * Holds 1 when starred and 0 otherwise, kept in step with starredSwitch by its change
	 * listener.
	 */
	public int starred = 0;
	public String itemDescription;
	public String itemId;
	public String imagePath;
	public String thumbPath;
	public long createdAt;
	public String attribute0;
	public String attribute1;
	public String attribute2;
	public String attribute3;
	public String attribute4;
	/**
	 * Holds the random base name of the cropped image, without ".jpg". The image is
	 * appDirectory/Image/crop/<name>.jpg and its thumbnail is <name>_s.jpg. Null or empty means
	 * there is no attachment.
	 */
	public String attachmentName;
	public String itemCode;
	/**
	 * Read from the "isEdit" extra. It picks the toolbar title and decides whether save shows
	 * saveDialog or inserts a new row.
	 */
	public Boolean isEdit = false;
	public InvoiceDao dbHelper;
	public String appDirectory;
	/**
	 * Has a single thread, so ItemUploadTask runs are queued in order; it is shut down in
	 * onDestroy.
	 */
	public ExecutorService executor;
	/**
	 * These codes are shared by activity results and permission requests and are routed in
	 * onActivityResult and onRequestPermissionsResult.
	 */
	private static final int REQUEST_IMAGE_CAPTURE = 850;
	private static final int REQUEST_PICK_PHOTO = 851;
	private static final int REQUEST_CAMERA_PERMISSIONS_CODES = 900;
	private static final int REQUEST_PICK_PHOTO_NEW = 901;
	private static final int REQUEST_STORAGE_PERMISSIONS_CODES = 902;
	private static final int REQUEST_STORAGE_PERMISSIONS_SETTING = 903;
	private static final int CHOOSE_UNIT_TYPE = 861;
	private static final int CHOOSE_ATTACHMENT = 879;
	/**
	 * Set to 1 for a camera capture and 2 for a gallery pick. Only 1 makes cropAndSaveImage delete
	 * the temporary photo file.
	 */
	public int pickSource = -1;
	/**Temp photo file path*/
	public String tempImagePath;
	/**temp photo file uri*/
	public Uri photoUri;
	/**
	 * Built once in onCreate and shown by the save action only in edit mode.
	 */
	public AlertDialog saveDialog;

	/**
	 * A new UUID names both output files, so each call creates a fresh pair. imagePath and
	 * thumbPath are assigned before anything is decoded.
	 */
	public final void cropAndSaveImage(){

		int rotation = 0;
		FileOutputStream outputStream = null;
		FileOutputStream outputThumb = null;
		String mDirPath = appDirectory + "/Image/crop";
		File fileDir = new File(mDirPath);
		if(!fileDir.exists()) {
			fileDir.mkdirs();
		}
		String mFileName = UUID.randomUUID().toString();
		String mImageName = CommonUtils.concat(mFileName, ".jpg");
		String mThumbImageName = CommonUtils.concat(mFileName, "_s.jpg");
		File imageFile = new File(fileDir, mImageName);
		File thumbFile = new File(fileDir, mThumbImageName);
		imagePath = imageFile.getPath();
		thumbPath = thumbFile.getPath();

		// A camera capture has a local file, so rotation comes from its EXIF tag. A gallery pick
		// has only a content URI, so rotation comes from the MediaStore orientation column,
		// staying 0 when that column is absent (index -1).
		if(!TextUtils.isEmpty(tempImagePath)){
				try {
					ExifInterface exifInterface = new ExifInterface(tempImagePath);
					int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
					switch (orientation){
						case ExifInterface.ORIENTATION_ROTATE_90:
							rotation = 90;
							break;
						case ExifInterface.ORIENTATION_ROTATE_180:
							rotation = 180;
							break;
						case ExifInterface.ORIENTATION_ROTATE_270:
							rotation = 270;
							break;
						default:
							rotation = 0;
							break;
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
		}else{
			Cursor cursor = this.getContentResolver().query(photoUri,null,null,null,null);
			if(cursor != null){
				cursor.moveToFirst();
				int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION);
				if (idx >= 0) {
					rotation = cursor.getInt(idx);
				}
				cursor.close();
			}
		}

		try{
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Decodes at half width and height: a 4000x3000 photo is decoded as 2000x1500.
			options.inSampleSize = 2;
			InputStream photoStream = this.getContentResolver().openInputStream(photoUri);
			Bitmap bitmap = BitmapFactory.decodeStream(photoStream, null, options);
			photoStream.close();
			// An undecodable stream ends here, so the on-screen attachment and attachmentName stay
			// as they were.
			if (bitmap == null) return;
			Matrix matrix = new Matrix();
			matrix.setRotate(rotation);
			// Applies the rotation: with 90, a 2000x1500 bitmap becomes 1500x2000.
			Bitmap rotateBmp = Bitmap.createBitmap(bitmap,0,0,bitmap.getWidth(),bitmap.getHeight(),matrix,false);

			outputStream = new FileOutputStream(imageFile);
			rotateBmp.compress(Bitmap.CompressFormat.JPEG,100,outputStream);
			outputStream.flush();
			outputStream.close();

			Matrix thumbMatrix = new Matrix();
			// Scales so the larger side fits 48 dp. If 48 dp is 144 px and the image is 1500x2000,
			// scaleX is 0.096 and scaleY 0.072; the smaller one gives a 108x144 thumbnail.
			float scaleX = (float) AppUtils.dpToPx(this, 48.f)/rotateBmp.getWidth();
			float scaleY = (float) AppUtils.dpToPx(this, 48.f)/rotateBmp.getHeight();
			float scale = Math.min(scaleX, scaleY);
			thumbMatrix.setScale(scale, scale);
			Bitmap thumbBmp = Bitmap.createBitmap(rotateBmp,0,0,rotateBmp.getWidth(),rotateBmp.getHeight(),thumbMatrix,false);
			outputThumb = new FileOutputStream(thumbFile);
			thumbBmp.compress(Bitmap.CompressFormat.JPEG,100,outputThumb);
			outputThumb.flush();
			outputThumb.close();

			try{
				attachImage.setImageBitmap(rotateBmp);
				cancelImage.setVisibility(View.VISIBLE);
				File file = new File(imagePath);
				String imgName = file.getName();
				// Stores the name without its extension, i.e. the UUID. onCreate and the attach
				// click handler rebuild the path from this value.
				attachmentName = imgName.substring(0, imgName.lastIndexOf("."));
			}catch (Exception e){
				e.printStackTrace();
			}

			// Only the camera's temporary file is deleted; the original of a gallery pick is left
			// alone.
			if (pickSource == 1) {
				if (tempImagePath != null) {
					File file = new File(tempImagePath);
					if (file.exists()) {
						file.delete();
					}
				}
			}
			// Cleared so that a later gallery pick takes its rotation from MediaStore, not from
			// this stale path.
			tempImagePath = null;
		}catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			// On a write failure, closes whichever output stream is still open.
			if(outputStream != null){
				try {
					outputStream.close();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
			if(outputThumb != null){
				try {
					outputThumb.close();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		}
	}

	/**
	 * Explains why a permission is needed. "Try again" re-requests only whichever permission of
	 * that request code is still not granted, and the answer comes back to
	 * onRequestPermissionsResult with the same code.
	 */
	public final void showPermissionRationale(final Context context, String message, final int requestCode) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(message);
		builder.setNegativeButton(getResources().getString(R.string.not_now), new NotNowListener());

		builder.setPositiveButton(getResources().getString(R.string.try_again), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				ArrayList<String> permissions = new ArrayList<>();
				switch (requestCode) {
					case REQUEST_CAMERA_PERMISSIONS_CODES:
						if (!AppUtils.checkPermissionGranted(context, Manifest.permission.CAMERA)) {
							permissions.add(Manifest.permission.CAMERA);
						}
						break;
					case REQUEST_STORAGE_PERMISSIONS_CODES:
						if (!AppUtils.checkPermissionGranted(context, Manifest.permission.READ_EXTERNAL_STORAGE)) {
							permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
						}
						break;
				}
				String[] permissionsArray = permissions.toArray(new String[permissions.size()]);
				PermissionUtils.requestPermissions(NewItemActivityTab.this, permissionsArray,requestCode);
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Used when the system will no longer show the permission prompt. It opens this app's details
	 * screen in system settings, and returning from there reaches onActivityResult with
	 * requestCode.
	 */
	public final void showSettingsDialog(Context context, String message, final int requestCode) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(message);
		builder.setNegativeButton(getResources().getString(R.string.not_now), new NotNowSettingsListener());

		builder.setPositiveButton(getResources().getString(R.string.go_set), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				Intent intent = app.outline.StringAndPrefsUtils.newIntent("android.settings.APPLICATION_DETAILS_SETTINGS");
				Uri uri = Uri.fromParts("package", getPackageName(), null);
				intent.setData(uri);
				startActivityForResult(intent,requestCode);
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * 打开相机
	 */
	public final void openCamera(){
		// The capture target is a file named by the current milliseconds in Image/photos.
		// tempImagePath keeps its path for reading EXIF and for deleting it afterwards.
		Intent intent = new Intent();
		intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
		String imgDir = appDirectory + "/Image/photos";
		File mDir = new File(imgDir);
		if (!mDir.exists()) {
			mDir.mkdirs();
		}
		String fileName = System.currentTimeMillis() + ".jpg";
		File file = new File(imgDir,fileName);

		if(android.os.Build.VERSION.SDK_INT>=Build.VERSION_CODES.N){
			//如果在Android7.0以上,使用FileProvider获取Uri
			photoUri = FileProvider.getUriForFile(NewItemActivityTab.this, NewItemActivityTab.this.getPackageName() + ".fileprovider", file);
		}else{
			//否则使用Uri.fromFile(file)方法获取Uri
			photoUri = Uri.fromFile(file);
		}

		if(photoUri != null){
			tempImagePath = file.getPath();
			intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
			// Lets the camera app write the full-size photo into photoUri.
			intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			startActivityForResult(intent,REQUEST_IMAGE_CAPTURE);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode){
			// The camera has already written to photoUri, which openCamera set.
			case REQUEST_IMAGE_CAPTURE:
				if(resultCode == RESULT_OK){
					pickSource = 1;
					cropAndSaveImage();
				}
				break;
			case REQUEST_PICK_PHOTO:
				if(resultCode == RESULT_OK){
					// A multi-select result arrives as ClipData; only its first image is used.
					ClipData clipData = data.getClipData();
					if(clipData != null){
						photoUri = clipData.getItemAt(0).getUri();
					}else{
						photoUri = data.getData();
					}
					pickSource = 2;
					// There is no local file, so cropAndSaveImage reads the rotation from the
					// content URI.
					tempImagePath = null;
					cropAndSaveImage();
				}
				break;
			// Returns from the settings screen, which reports no useful resultCode, so the camera
			// permission is checked again before opening the camera.
			case REQUEST_PICK_PHOTO_NEW:
				if (AppUtils.checkPermissionGranted(NewItemActivityTab.this, Manifest.permission.CAMERA)) {
					openCamera();
				}
				break;
			case REQUEST_STORAGE_PERMISSIONS_SETTING:
				// Xiaomi devices get a plain ACTION_PICK with an image type; others get a chooser
				// over the MediaStore images collection.
				if(AppUtils.isXiaomiDevice()){
					Intent intent = new Intent(Intent.ACTION_PICK);
					intent.setType("image/*");
					startActivityForResult(intent, REQUEST_PICK_PHOTO);
				}else{
					startActivityForResult(Intent.createChooser(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
							, getResources().getString(R.string.chose_pic)), REQUEST_PICK_PHOTO);
				}
				break;
			case CHOOSE_UNIT_TYPE:
				if (resultCode == RESULT_OK && data != null) {
					unitType = data.getStringExtra("unit_type");
					unitTypeView.setText(unitType);
				}
				break;
			case CHOOSE_ATTACHMENT:
				// An OK result from the attachment viewer clears the attachment the same way the
				// cancel icon does.
				if(resultCode == RESULT_OK){
					attachImage.setImageResource(R.mipmap.icon_log_in_photo);
					attachmentName = null;
					cancelImage.setVisibility(View.GONE);
				}
				break;
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_add_item);
		setDialogSize();

		dbHelper = new InvoiceDao(this);
		appDirectory = AppUtils.getStorageDirPath(NewItemActivityTab.this);
		// One thread keeps upload tasks from running at the same time.
		executor = Executors.newFixedThreadPool(1);
		//is edit or add = true False
		Intent intent = getIntent();
		// item_id is read only when the "isEdit" extra is present.
		if (intent != null) {
			if (intent.hasExtra("isEdit")) {
				isEdit = intent.getBooleanExtra("isEdit", false);
				itemId = intent.getStringExtra("item_id");
			}
		}

		Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
		if (isEdit) {
			mToolbar.setTitle(getResources().getString(R.string.edit_item));
		} else {
			mToolbar.setTitle(getResources().getString(R.string.new_item));
			// Only new items take the current company id; edits keep the stored attribute4.
			attribute4 = MyApplication.companyId;
		}
		setSupportActionBar(mToolbar);

		unitTypeLayout = (RelativeLayout) findViewById(R.id.type_rl);
		nameEdit = (EditText) findViewById(R.id.name_et);
		descriptionEdit = (EditText) findViewById(R.id.description_et);
		priceEdit = (AmountEditText) findViewById(R.id.price_et);
		unitTypeView = (TextView) findViewById(R.id.type_et);
		costEdit = (AmountEditText) findViewById(R.id.cost_et);
		starredSwitch = (Switch) findViewById(R.id.starred_sw);
		deleteButton = (TextView) findViewById(R.id.delete_bt);
		textCountView = (TextView) findViewById(R.id.text_count_tv);
		itemCodeEdit = (EditText) findViewById(R.id.item_code_et);
		attachImage = (ImageView) findViewById(R.id.attach_iv);
		cancelImage = (ImageView) findViewById(R.id.cancel_iv);
		TextView attachTv = (TextView) findViewById(R.id.attach_tv);
		attachLayout = (RelativeLayout) findViewById(R.id.attach_rl);

		descriptionEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable editable) {
				// Caps the text at 1000 characters. Pasting 1200 characters cuts it to the first
				// 1000; setText calls this watcher again, and the counter then shows "1000/1000".
				long length = editable.length();
				if(length <= 1000){
					textCountView.setText(length + "/1000");
				}else{
					String description = editable.toString().substring(0, 1000);
					descriptionEdit.setText(description);
					descriptionEdit.setSelection(1000);
				}
			}
		});

		starredSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				// Also fires when starredSwitch.setChecked runs during the edit load below.
				starred = isChecked ? 1 : 0;
			}
		});

		// Loads the stored item when an id was passed. If no row matches, the fields keep their
		// defaults and the form still shows the delete button.
		if (!TextUtils.isEmpty(itemId)) {
			Cursor cursor = dbHelper.queryItem(itemId);
			if(cursor.getCount() > 0) {
				this.itemName = app.outline.StringAndPrefsUtils.firstRowString(cursor, "item_name");
				this.unitPrice = cursor.getDouble(cursor.getColumnIndex("item_unit_price"));
				this.unitType = cursor.getString(cursor.getColumnIndex("item_unit_type"));
				this.cost = cursor.getDouble(cursor.getColumnIndex("item_cost"));
				this.starred = cursor.getInt(cursor.getColumnIndex("data_starred"));
				this.itemDescription = cursor.getString(cursor.getColumnIndex("data_description"));
				this.itemCode = cursor.getString(cursor.getColumnIndex("item_code"));
				this.createdAt = cursor.getLong(cursor.getColumnIndex("data_createAt"));
				this.attribute0 = cursor.getString(cursor.getColumnIndex("data_attribute0"));
				this.attribute1 = cursor.getString(cursor.getColumnIndex("data_attribute1"));
				this.attribute2 = cursor.getString(cursor.getColumnIndex("data_attribute2"));
				this.attribute3 = cursor.getString(cursor.getColumnIndex("data_attribute3"));
				this.attribute4 = cursor.getString(cursor.getColumnIndex("data_attribute4"));
				this.attachmentName = cursor.getString(cursor.getColumnIndex("item_e_attachment"));
			}
			cursor.close();

			nameEdit.setText(itemName);
			itemCodeEdit.setText(itemCode);

			// The currency symbol is prepended here; on save the digit regex skips it again.
			priceEdit.setText(MyApplication.currencySymbol + AppUtils.formatDecimal(unitPrice));
			unitTypeView.setText(unitType);

			costEdit.setText(MyApplication.currencySymbol + AppUtils.formatDecimal(cost));
			if (!TextUtils.isEmpty(itemDescription)) {
				descriptionEdit.setText(itemDescription);
				textCountView.setText(itemDescription.length() + "/1000");
			}
			starredSwitch.setChecked(starred == 1);
			deleteButton.setVisibility(View.VISIBLE);

			// The attachment is shown only if its cropped file still exists on disk.
			if(!TextUtils.isEmpty(attachmentName)){
				String filePath = appDirectory + "/Image/crop/" + attachmentName + ".jpg";
				boolean fileExists = CommonUtils.fileExists(filePath);
				if(fileExists){
					Bitmap mBitmap = BitmapFactory.decodeFile(filePath);
					attachImage.setImageBitmap(mBitmap);
					cancelImage.setVisibility(View.VISIBLE);
				}
			}

		} else {
			deleteButton.setVisibility(View.GONE);
		}

		unitTypeLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passes the current unit type to the picker; the chosen value returns under
				// CHOOSE_UNIT_TYPE.
				Intent intent = new Intent(NewItemActivityTab.this, UnitTypeActivityTab.class);
				intent.putExtra("unit_type", unitType);
				startActivityForResult(intent, CHOOSE_UNIT_TYPE);

			}
		});

		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder mBuilder = new AlertDialog.Builder(NewItemActivityTab.this);
				mBuilder.setMessage(R.string.delete_item_msg);
				mBuilder.setNegativeButton(R.string.cancel, null);
				mBuilder.setPositiveButton(R.string.delete, new DeleteItemListener(NewItemActivityTab.this));
				AlertDialog dialog = mBuilder.create();
				dialog.show();
			}
		});

		// With an existing attachment file, opens the viewer. Otherwise it shows a camera/gallery
		// chooser whose buttons go to listener classes given this activity and the dialog.
		attachLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!TextUtils.isEmpty(attachmentName)) {
					String filePath = appDirectory + "/Image/crop/" + attachmentName + ".jpg";
					boolean fileExists = CommonUtils.fileExists(filePath);
					if(fileExists){
						Intent intent = new Intent(NewItemActivityTab.this, AttachmentActivityTab.class);
						intent.putExtra("attachment", attachmentName);
						startActivityForResult(intent, CHOOSE_ATTACHMENT);
						return;
					}
				}

				//select source
				AlertDialog.Builder mBuilder = new AlertDialog.Builder(NewItemActivityTab.this);
				View alertView = LayoutInflater.from(NewItemActivityTab.this).inflate(R.layout.dialog_chose_photo, null);
				mBuilder.setView(alertView);
				final Dialog alertDialog = mBuilder.create();
				alertDialog.show();

				final TextView take_photo = (TextView) alertView.findViewById(R.id.take_photo);
				final TextView photo_album = (TextView) alertView.findViewById(R.id.gallery);

				take_photo.setOnClickListener(new ItemCameraPermissionListener(NewItemActivityTab.this, alertDialog));
				photo_album.setOnClickListener(new ItemGalleryPickListener(NewItemActivityTab.this, alertDialog));
			}
		});

		cancelImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				attachmentName = null;
				attachImage.setImageResource(R.mipmap.icon_log_in_photo);
				cancelImage.setVisibility(View.GONE);
			}
		});

		// The save dialog's "save as new" and "update" options are handled by
		// ItemSaveClickListener and ItemUpdateClickListener, both given this activity.
		AlertDialog.Builder mBuilder = new AlertDialog.Builder(this);
		LayoutInflater inflater = LayoutInflater.from(this);
		View alertView = inflater.inflate(R.layout.dialog_save, null);
		TextView save_as_new = (TextView) alertView.findViewById(R.id.save_as_new);
		TextView save_dir = (TextView) alertView.findViewById(R.id.save_dir);
		mBuilder.setView(alertView);
		saveDialog = mBuilder.create();

		save_as_new.setOnClickListener(new ItemSaveClickListener(NewItemActivityTab.this));
		save_dir.setOnClickListener(new ItemUpdateClickListener(NewItemActivityTab.this));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_save, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			onBackPressed();
		} else if (id == R.id.save) {

			// itemCode changes only when the field is non-empty, so an emptied field keeps the
			// previous code.
			if (itemCodeEdit.getText() != null && itemCodeEdit.getText().length() > 0) {
				itemCode = app.invoice.AppUtils.getTrimmedText(itemCodeEdit);
			}

			if (nameEdit.getText() != null) itemName = app.invoice.AppUtils.getTrimmedText(nameEdit);
			// A blank name stops the save with a toast and leaves the screen open.
			if (TextUtils.isEmpty(itemName) || itemName.length() <= 0) {
				Toast.makeText(NewItemActivityTab.this, getResources().getString(R.string.enter_item_name), Toast.LENGTH_LONG).show();
				return super.onOptionsItemSelected(item);
			}
			if (descriptionEdit.getText() != null)
				itemDescription = descriptionEdit.getText().toString();

			// Finds the first run of digits, dots and commas; its last dot or comma is the decimal
			// point and the others are dropped. "$12.50" gives "12.50", which parses to 12.5. With
			// no match, the previous value (0.0 or the loaded value) is kept.
			Pattern pattern = Pattern.compile("[0-9][0-9.,]*");

			if (priceEdit.getText() != null) {
				try {
					Matcher matcher = pattern.matcher(priceEdit.getText().toString());
					if (matcher.find()) {
						unitPrice = Double.parseDouble(AppUtils.toDecimalPoint(matcher.group()));
					}
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
			if (unitTypeView.getText() != null) unitType = unitTypeView.getText().toString();
			if (costEdit.getText() != null) {
				try {
					Matcher matcher = pattern.matcher(costEdit.getText().toString());
					if (matcher.find()) {
						cost = Double.parseDouble(AppUtils.toDecimalPoint(matcher.group()));
					}
				} catch (NumberFormatException e) {
					e.printStackTrace();
					// A cost that fails to parse is stored as 0, while a price that fails keeps
					// its previous value.
					cost = 0f;

				}
			}

			// In edit mode nothing is written here; the choice made in saveDialog does the write.
			if (isEdit) {	//Edit
				if(saveDialog != null && !saveDialog.isShowing()){
					saveDialog.show();
				}
			} else {		//Add
				InvoiceItem item1 = new InvoiceItem();
				// A new item gets a random id, and createAt and editAt share the same timestamp.
				itemId = UUID.randomUUID().toString();
				item1.id = itemId;
				item1.name = itemName;
				item1.description = itemDescription;
				item1.unitPrice = unitPrice;
				item1.unitType = unitType;
				item1.cost = cost;
				item1.code = itemCode;
				item1.starred = starred;
				long currentMillis = System.currentTimeMillis();
				item1.createAt = currentMillis;
				item1.editAt = currentMillis;
				item1.attachment = attachmentName;
				item1.attribute4 = attribute4;

				// Inserts the item, records its unit type, queues the upload and closes with
				// RESULT_OK. The upload runs on the executor after finish() returns.
				dbHelper.insertItem(item1, MyApplication.userId, 0);

				dbHelper.saveUnitType(unitType, MyApplication.userId, currentMillis);

				ItemUploadTask task = new ItemUploadTask(NewItemActivityTab.this, item1);
				executor.execute(task);

				setResult(RESULT_OK);
				finish();
			}
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// A granted permission goes straight on to the picker or the camera. When denied,
		// shouldShowRationale decides the next step: false leads to the settings dialog, true to
		// the rationale dialog.
		switch (requestCode) {
			case REQUEST_STORAGE_PERMISSIONS_CODES:
				if (!AppUtils.checkPermissionGranted(NewItemActivityTab.this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
					if (!PermissionUtils.shouldShowRationale(NewItemActivityTab.this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
						showSettingsDialog(NewItemActivityTab.this,getResources().getString(R.string.set_permissions_storage), REQUEST_STORAGE_PERMISSIONS_SETTING);
					} else {
						showPermissionRationale(NewItemActivityTab.this,getResources().getString(R.string.permissions_storage), REQUEST_STORAGE_PERMISSIONS_CODES);
					}
				} else {

					if(AppUtils.isXiaomiDevice()){
						Intent intent = new Intent(Intent.ACTION_PICK);
						intent.setType("image/*");
						startActivityForResult(intent, REQUEST_PICK_PHOTO);
					}else{
						startActivityForResult(Intent.createChooser(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
								, getResources().getString(R.string.chose_pic)), REQUEST_PICK_PHOTO);
					}
				}
				break;
			case REQUEST_CAMERA_PERMISSIONS_CODES:
				if(!AppUtils.checkPermissionGranted(NewItemActivityTab.this, Manifest.permission.CAMERA)){
					if (!PermissionUtils.shouldShowRationale(NewItemActivityTab.this,Manifest.permission.CAMERA)) {
						// The settings dialog for the camera returns under REQUEST_PICK_PHOTO_NEW,
						// so onActivityResult checks the permission again and opens the camera.
						showSettingsDialog(NewItemActivityTab.this,getResources().getString(R.string.set_permissions_camera), REQUEST_PICK_PHOTO_NEW);
					}else {
						showPermissionRationale(NewItemActivityTab.this,getResources().getString(R.string.permissions_camera), REQUEST_CAMERA_PERMISSIONS_CODES);
					}
				}else{
					openCamera();
				}
				break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Rejects any new upload tasks while a task already queued can still run.
		executor.shutdown();
	}
}
