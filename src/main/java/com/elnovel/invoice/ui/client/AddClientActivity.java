/*
 * Screen for adding a new client or editing a stored one. In edit mode it loads the client on a
 * single background thread and passes the values to the views through uiHandler. The save menu
 * action writes the client locally and queues a SaveClientTask on the same thread. A new avatar
 * comes from a camera result (850) or a gallery result (851); cropPhoto then launches
 * CropImageActivity, and its result (6709) sets newAvatarName, which save uses. Permission results
 * for codes 2001, 2003 and 2005 either show a rationale that asks again or open the app's settings
 * page. On return from settings (2002, 2004, 2006), onActivityResult checks the permission again
 * and carries on with the action.
 */
package com.elnovel.invoice.ui.client;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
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
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import app.invoice.InvoiceDao;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.ui.crop.CropImageActivity;
import com.elnovel.invoice.view.CircleImageView;
import com.elnovel.invoicepro.a.R;

import androidx.appcompat.app.ActionBar;
import actions.GalleryClickListener;
import actions.SaveClientTask;
import actions.TakePhotoClickListener;
import base.BaseActivity;
import app.util.AppUtils;
import model.ClientInfo;
import permission.PermissionUtils;
import cloud.CloudSync;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AddClientActivity extends BaseActivity {

  public static final int DEFAULT_CODE = 0;

  public CircleImageView avatarImage=null;
  public ImageView contactImage = null;
  /**
   * Path of the camera shot, set by openCamera. cropPhoto reads its EXIF orientation, and the crop
   * result deletes the file and clears this field.
   */
  public String cameraPhotoPath = null;
  /**
   * Where the cropped image is written. cropPhoto chooses it before the crop screen starts, and a
   * successful crop copies it into newAvatarPath.
   */
  public String cropPhotoPath = null;
  /**
   * Source image for cropping: the URI of the camera output file from openCamera, or the URI
   * returned by the image picker.
   */
  public Uri photoUri = null;
  public EditText nameField = null;
  public EditText emailField = null;
  public EditText phoneField = null;
  public EditText streetField = null;
  public EditText cityField = null;
  public EditText countryField = null;
  public EditText noteField = null;
  public TextView deleteButton = null;
  public TextView textCountView = null;
  public Switch starredSwitch = null;
  public InvoiceDao clientRepository;
  public String clientId;
  /**
   * Read from the "isEdit" extra. It decides the title, whether the delete button shows, and
   * whether save inserts under a new UUID or updates clientId.
   */
  public Boolean editMode=false;
  public String appDirectory;
  public String clientName;
  public String clientEmail;
  public String clientPhone;
  public String clientStreet;
  public String clientCity;
  public String clientCountry;
  public String clientNote;
  /**
   * Photo id of the loaded client. The handler looks for appDirectory/Image/crop/<name>.jpg, and
   * save keeps this id when no new crop was made.
   */
  public String avatarName=null;
  /**
   * Set only after a successful crop. On save it takes priority over avatarName and is returned in
   * the "avatar" extra.
   */
  public String newAvatarName=null;
  public String newAvatarPath=null;
  /**
   * 1 when starred, 0 otherwise. It is kept in step with the switch and with the loaded record.
   */
  public int starred = 0;
  /**
   * -1 until an image result arrives, then 1 for the camera or 2 for the gallery. It picks the
   * rotation source in cropPhoto and decides whether the camera file is deleted after cropping.
   */
  public int photoSource =-1;
  public String photoName;
  /**
   * Company id written to the saved client: MyApplication.companyId for a new client, or the
   * loaded record's companyId when editing.
   */
  public String ownerId;
  /**
   * A pool with one thread, so the load, delete-sync and save tasks run one at a time in the order
   * they were submitted.
   */
  public ExecutorService backgroundExecutor;
  /**
   * Creation time of the loaded client, reused on update so that editing does not reset it.
   */
  public long createdTime;
  /**
   * Created while the activity is constructed on the main thread, so the no-argument Handler
   * delivers messages on the main looper, where views may be touched.
   */
  public ClientLoadHandler uiHandler = new ClientLoadHandler();

  /**
   * Handles only what == 0, which the load task sends after filling the client fields. It copies
   * those fields into the views; other message codes do nothing.
   */
  class ClientLoadHandler extends Handler {
    @SuppressLint("SetTextI18n")
    @SuppressWarnings("deprecation")
    public final void handleMessage(Message message) {
      super.handleMessage(message);
      int what = message.what;
      if (what == 0) {

        // Set whatever was loaded. The name watcher switches the icon back to the add icon if the
        // name ends up empty.
        contactImage.setImageResource(R.mipmap.delete);
        // Empty values are skipped, so a field keeps its current text. If the load found no
        // record, every field is null and only the icon, switch and avatar check run.
        if (!TextUtils.isEmpty(clientName)) {
          nameField.setText(clientName);
        }
        if (!TextUtils.isEmpty(clientEmail)) {
          emailField.setText(clientEmail);
        }
        if (!TextUtils.isEmpty(clientPhone)) {
          phoneField.setText(clientPhone);
        }
        if (!TextUtils.isEmpty(clientStreet)) {
          streetField.setText(clientStreet);
        }
        if (!TextUtils.isEmpty(clientCity)) {
          cityField.setText(clientCity);
        }
        if (!TextUtils.isEmpty(clientCountry)) {
          countryField.setText(clientCountry);
        }
        if (!TextUtils.isEmpty(clientNote)) {
          noteField.setText(clientNote);
        }

        // Checking the switch fires its listener, which writes the same 0 or 1 back into starred.
        starredSwitch.setChecked(starred == 1);

        // The stored avatar is shown only if the cropped file still exists on disk; otherwise the
        // default image stays.
        if (!TextUtils.isEmpty(avatarName)) {
          String path = appDirectory + "/Image/crop/";
          String imagePath = path + avatarName + ".jpg";
          File file = new File(imagePath);
          if (file.exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
            avatarImage.setImageBitmap(bitmap);
          }
        }


      }
    }
  }



  /**
   * Needs photoUri and photoSource set by the caller in onActivityResult. It stores a fresh random
   * name in the photoName field and the target in cropPhotoPath before launching, because the 6709
   * result reads both. It works out a rotation for the crop screen, which returns under code 6709.
   */
  public final void cropPhoto() {
    File saveDir = new File(appDirectory + "/Image/crop");
    if (!saveDir.exists()) {
      saveDir.mkdirs();
    }

    // This assigns the field; openCamera's photoName is a separate local. The 6709 result saves
    // this UUID as newAvatarName.
    photoName = UUID.randomUUID().toString();
    String fileName = photoName + ".jpg";

    File saveFile = new File(saveDir, fileName);
    cropPhotoPath = saveFile.getPath();

    // Rotation comes from EXIF for camera shots, from the media store for picked images
    int degree = 0;
    // Camera branch: EXIF rotate-90/180/270 map to 90, 180 and 270 degrees. Normal, flipped or
    // missing tags, and an IOException, all leave 0.
    if(photoSource == 1 && !TextUtils.isEmpty(cameraPhotoPath)) {
      try {
        ExifInterface exifInterface = new ExifInterface(cameraPhotoPath);
        int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
          ExifInterface.ORIENTATION_NORMAL);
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
      // Gallery branch, also taken for a camera source with no path. It reads ORIENTATION from the
      // first row; a null cursor or a missing column (index -1) leaves 0.
      Cursor cursor = getContentResolver().query(photoUri, null, null, null, null);
      if (cursor != null) {
        cursor.moveToFirst();

        int orientationColumnIndex = cursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION);
        if (orientationColumnIndex >= 0) {
          degree = cursor.getInt(orientationColumnIndex);

        }
        Log.e(" picaure degree",degree+" "+orientationColumnIndex);
        cursor.close();
      }
    }

    // Sends the source URI, a file URI for the output, a 1:1 aspect and the rotation. For example,
    // an EXIF ROTATE_90 shot is sent with rotation 90.
    Uri toPhotoUri = Uri.fromFile(saveFile);
    Intent intent = new Intent();
    intent.setData(photoUri);
    intent.putExtra(MediaStore.EXTRA_OUTPUT, toPhotoUri);
    intent.putExtra("aspect_x", 1);
    intent.putExtra("aspect_y", 1);
    intent.putExtra("rotation", degree);
    intent.setClass(this, CropImageActivity.class);
    startActivityForResult(intent, 6709);
  }

  /**
   * "Not now" does nothing. "Try again" asks again only for the permission that belongs to
   * requestCode and is still missing, using the same code, so the answer comes back to
   * onRequestPermissionsResult.
   */
  public final void showPermissionRationale(final Context context, String message,
                                         final int requestCode) {
    final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
    builder.setMessage(message);
    builder.setNegativeButton(getResources().getString(R.string.not_now),
      new PermissionCancelListener());

    builder.setPositiveButton(getResources().getString(R.string.try_again),
      new DialogInterface.OnClickListener() {
        public final void onClick(DialogInterface dialogInterface, int i) {

          List list = new ArrayList();
          switch (requestCode) {

            case 2003:
              if (!AppUtils.checkPermissionGranted(context, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                list.add(Manifest.permission.READ_EXTERNAL_STORAGE);
              }
              break;
            case 2001:
              if (!AppUtils.checkPermissionGranted(context, Manifest.permission.CAMERA)) {
                list.add(Manifest.permission.CAMERA);
              }
              break;
            case 2005:
              if (!AppUtils.checkPermissionGranted(context, Manifest.permission.READ_CONTACTS)) {
                list.add(Manifest.permission.READ_CONTACTS);
              }
              break;

          }
          // For example, code 2001 with the camera still denied gives {CAMERA}. If it was granted
          // in the meantime, or the code is not one of the three, the array is empty.
          String[] strings = (String[]) list.toArray(new String[list.size()]);
          PermissionUtils.requestPermissions(AddClientActivity.this, strings, requestCode);
        }
      });

    final androidx.appcompat.app.AlertDialog mAlertDialog = builder.create();
    mAlertDialog.show();
  }

  /**
   * Opens this package's app-details settings page. It is started for a result with requestCode
   * (2002, 2004 or 2006), so on return onActivityResult checks the permission again.
   */
  public final void showSettingsRedirect(final Context context, String command,
                                    final int requestCode) {
    final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
    builder.setMessage(command);
    builder.setNegativeButton(getResources().getString(R.string.not_now),
      new SettingsCancelListener());

    builder.setPositiveButton(getResources().getString(R.string.go_set),
      new DialogInterface.OnClickListener() {
        public final void onClick(DialogInterface dialogInterface, int i) {

          final Intent intent = app.outline.StringAndPrefsUtils.newIntent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
          final Uri uri = Uri.fromParts("package",
            getPackageName(), null);
          intent.setData(uri);
          startActivityForResult(intent, requestCode);
        }
      });

    final androidx.appcompat.app.AlertDialog mAlertDialog = builder.create();
    mAlertDialog.show();
  }

  public final void openCamera() {
    Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
    String photoDir;

    photoDir = appDirectory + "/Image/photos";

    File phPath = new File(photoDir);
    if (!phPath.exists()) {
      phPath.mkdirs();
    }
    String photoName = System.currentTimeMillis() + ".jpg";
    File photoFile = new File(photoDir, photoName);
    if (Build.VERSION.SDK_INT >= 24) {
      photoUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", photoFile);
    } else {
      photoUri = Uri.fromFile(photoFile);
    }

    if (photoUri != null) {
      cameraPhotoPath = photoFile.getPath();
      intent.putExtra("output", photoUri);
      intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
      this.startActivityForResult(intent, 850);
    }

  }


  /**
   * Routes results by request code: image sources (850, 851) go to cropPhoto, the crop result
   * (6709) updates the avatar, the contact pick (903) fills name and phone, and returns from
   * settings (2002, 2004, 2006) check the permission again.
   */
  public final void onActivityResult(int requestCode, int resultCode,
                                   Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    switch (requestCode) {

      case 850:
        if (resultCode == RESULT_OK) {
          photoSource =1;
          cropPhoto();

        }
        break;
      case 851: {
        if (resultCode == RESULT_OK) {
          // Some pickers return the selection as ClipData; only its first item is used. Otherwise
          // the plain data URI is used.
          ClipData clipData = data.getClipData();
          if (clipData != null) {
            ClipData.Item item = clipData.getItemAt(0);
            photoUri = item.getUri();
          } else {
            photoUri = data.getData();
          }
          photoSource =2;
          cropPhoto();
        }
        break;
      }
      case 6709:
        if (resultCode == RESULT_OK&& data != null) {
          // Reads back the output URI that was sent with the crop request. The image is decoded
          // subsampled (inSampleSize 6) just for the preview; the full file stays at
          // cropPhotoPath.
          Uri uri = data.getParcelableExtra(MediaStore.EXTRA_OUTPUT);

          Log.e("crop result",""+cropPhotoPath);
          try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize=6;
            Bitmap bitmap;
            try (InputStream inputStream = getContentResolver().openInputStream(uri)) {
              bitmap = BitmapFactory.decodeStream(inputStream,null,options);
            }
            avatarImage.setImageBitmap(bitmap);
            newAvatarPath=cropPhotoPath;
            newAvatarName = photoName;
          } catch (Exception e) {
            // A failed decode leaves the previous preview and newAvatarName unchanged, so save
            // keeps the old photo.
            e.printStackTrace();
          }

        }

          // The camera's original shot is no longer needed once cropped
          if(photoSource ==1&&cameraPhotoPath!=null){
            File file = new File(cameraPhotoPath);
            if(file.exists()){
              file.delete();
            }
          }
          // Cleared on every crop outcome, including a cancel.
          cameraPhotoPath =null;
        break;
      // A null intent, as from a cancelled pick, returns without changes. The name comes from the
      // picked contact's row; the phone numbers come from a second query on the phone table,
      // filtered by that contact's _ID.
      case 903: {
        String contactName = "";
        String phoneNumber = "";
        if (data == null) {
          return;
        }
        Uri contactData = data.getData();
        ContentResolver contentResolver = getContentResolver();
        Cursor cursor = managedQuery(contactData, null, null,
          null, null);
        contactName = app.outline.StringAndPrefsUtils.firstRowString(cursor, "display_name");

        String id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));


        Cursor c = contentResolver.query(
          ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{id}, null);
        // Each row overwrites the last, so a contact with several numbers fills in the last one
        // returned.
        while (c.moveToNext()) {
          phoneNumber = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
        }
        c.close();


        // Filling a name also sets the clear icon, matching what the name watcher does.
        if(!TextUtils.isEmpty(contactName)){
          nameField.setText(contactName);
          contactImage.setImageResource(R.mipmap.delete);
        }


        if(!TextUtils.isEmpty(phoneNumber)){
          phoneField.setText(phoneNumber);
        }
        break;
      }
      // Back from settings for the camera: the camera opens only if permission is now granted;
      // otherwise nothing happens.
      case 2002:
        if (AppUtils.checkPermissionGranted(this, Manifest.permission.CAMERA)) {
          openCamera();
        }
        break;
      case 2004:
        if (AppUtils.checkPermissionGranted(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
          if(AppUtils.isXiaomiDevice()){
            Intent intent=new Intent(Intent.ACTION_PICK);
            intent.setType("image/*");
            startActivityForResult(intent, 851);
          }else {

            startActivityForResult(
              Intent.createChooser(new Intent(
                Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI
              ), getResources().getString(R.string.chose_pic)),
              851
            );
          }
        }
        break;
      // Back from settings for contacts: the contact picker opens only if reading contacts is now
      // allowed.
      case 2006:
        if (AppUtils.checkPermissionGranted(this, Manifest.permission.READ_CONTACTS)) {
          startActivityForResult(new Intent(Intent.ACTION_PICK,
            ContactsContract.Contacts.CONTENT_URI), 903);
        }
        break;
    }
  }


  /**
   * Order matters. appDirectory and the executor must exist before any load, delete or photo work,
   * and the views are bound before the load task can post to the handler.
   */
  public final void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    setContentView(R.layout.activity_add_client);
    appDirectory = AppUtils.getStorageDirPath(this);
    Intent intent = getIntent();
    if (intent != null) {
      // With no extras this is add mode and clientId stays null, so no load runs.
      editMode = intent.getBooleanExtra("isEdit", false);
      clientId = intent.getStringExtra("client_id");

    }
    Log.e("edit client", clientId+" ");
    backgroundExecutor = Executors.newFixedThreadPool(1);

    ActionBar actionBar = getSupportActionBar();
    if (!editMode) {
      actionBar.setTitle(getResources().getString(R.string.add_client));
      // A new client belongs to the current company. When editing, ownerId is filled from the
      // loaded record instead.
      ownerId = MyApplication.companyId;
    }else {
      actionBar.setTitle(getResources().getString(R.string.edit_client));
    }

    clientRepository = new InvoiceDao(this);
    contactImage = (ImageView) findViewById(R.id.contact_v);
    deleteButton = (TextView) findViewById(R.id.delete_bt);
    nameField = (EditText) findViewById(R.id.name_tv);
    emailField = (EditText) findViewById(R.id.email_et);
    phoneField = (EditText) findViewById(R.id.phone_et);
    noteField = (EditText) findViewById(R.id.note_et);
    streetField = (EditText) findViewById(R.id.street_et);
    cityField = (EditText) findViewById(R.id.city_et);
    countryField = (EditText) findViewById(R.id.country_et);
    starredSwitch = (Switch) findViewById(R.id.starred_sw);
    avatarImage = (CircleImageView) findViewById(R.id.avatar_iv);
    textCountView = (TextView) findViewById(R.id.text_count_tv);
    if (editMode) {
      deleteButton.setVisibility(View.VISIBLE);
    }

    // Keeps the note at most 1000 characters and shows the count
    noteField.addTextChangedListener(new TextWatcher() {
      public final void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
      }

      public final void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
      }

      // At 1000 characters or fewer the counter shows, for example, "250/1000". A longer text,
      // such as a 1200-character paste, is cut to the first 1000 with the cursor at the end; that
      // setText runs the watcher again, which then shows "1000/1000".
      public final void afterTextChanged(Editable editable) {
        long size = editable.length();
        if (size <= 1000) {
          textCountView.setText((size + "/1000"));
        } else {
          noteField.setText(editable.toString().substring(0, 1000));
          noteField.setSelection(1000);
        }

      }
    });
    // After confirmation the client is marked deleted locally with device time. The background
    // task then gets network time, deletes the item remotely for MyApplication.userId, and marks
    // it synced with that time. If the remote step throws, the local mark stays but is not marked
    // synced. The screen returns 807 and finishes without waiting.
    deleteButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(AddClientActivity.this);
        builder.setMessage(R.string.delete_client_msg);
        builder.setNegativeButton(R.string.cancel, (DialogInterface.OnClickListener) null);
        builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {

          public final void onClick(DialogInterface dialogInterface, int i) {

            long currentTime = System.currentTimeMillis();
            clientRepository.markClientDeleted(clientId, currentTime);

            backgroundExecutor.execute(new Runnable() {
              @Override
              public void run() {
                long networkTime = AppUtils.getNetworkTime();
                try {
                  CloudSync.deleteItem(clientId, MyApplication.userId, networkTime);
                  clientRepository.markClientSynced(clientId, networkTime);
                }catch (Exception e){
                  e.printStackTrace();
                }
              }
            });


            setResult(807);
            finish();
          }
        });

        builder.create().show();

      }
    });


    // Shows the camera/gallery choice. Each listener receives the activity and the dialog.
    avatarImage.setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        AddClientActivity
          addClientActivity = AddClientActivity.this;

        Objects.requireNonNull(addClientActivity);
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(addClientActivity);
        View photoView =

          (LayoutInflater.from(addClientActivity)).inflate(R.layout.dialog_chose_photo, (ViewGroup) null);
        builder.setView(photoView);
        Dialog dialog ;
        dialog=builder.create();
        dialog.show();
        View takePhoto = (TextView) photoView.findViewById(R.id.take_photo);
        View pickPhoto = (TextView) photoView.findViewById(R.id.gallery);

        takePhoto.setOnClickListener(new TakePhotoClickListener(addClientActivity, dialog));
        pickPhoto.setOnClickListener(new GalleryClickListener(addClientActivity, dialog));

      }
    });

    starredSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

      public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        starred = isChecked ? 1 : 0;
      }
    });

    nameField.addTextChangedListener(new TextWatcher() {
      public final void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
      }

      public final void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
      }

      public final void afterTextChanged(Editable editable) {
        // A non-empty name shows the clear icon; an empty one shows the add-contact icon.
        if (editable != null & 1 <= editable.length()) {
          contactImage.setImageResource(R.mipmap.delete);
        } else {
          contactImage.setImageResource(R.mipmap.client_add);
        }
      }
    });

    if (!TextUtils.isEmpty(clientId)) {
      backgroundExecutor.execute(new Runnable() {

        public final void run() {
          // The fields map as address0 to street, address1 to city and address2 to country.
          ClientInfo v = clientRepository.getClient(clientId);
          if (v != null) {
            clientName = v.name;
            clientEmail = v.email;
            clientPhone = v.phone;
            clientStreet = v.address0;
            clientCity = v.address1;
            clientCountry = v.address2;
            clientNote = v.description;
            starred = v.starred;
            avatarName = v.photoId;
            createdTime=v.createAt;
            ownerId=v.companyId;

          }
          // Sent even when no client was found, so the handler runs exactly once per load.
          uiHandler.sendEmptyMessage(0);
        }
      });
    }

    // Clears the name if set, otherwise picks a contact
    contactImage.setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {

        // A name with non-space text is cleared. Otherwise READ_CONTACTS is checked: if it is
        // missing, a rationale is shown or the permission is requested under 2005; if it is
        // granted, the contact picker opens under 903.
        if (nameField.getText() != null && app.invoice.AppUtils.getTrimmedLength(nameField) > 0) {
          nameField.setText("");
        } else if (!AppUtils.checkPermissionGranted(AddClientActivity.this,
          Manifest.permission.READ_CONTACTS)) {

          boolean justDenied =
            PermissionUtils.shouldShowRationale(AddClientActivity.this, Manifest.permission.READ_CONTACTS);

          if (justDenied) {
            showPermissionRationale(AddClientActivity.this,
              getString(R.string.permissions_contact),
              2005);
          } else {
            PermissionUtils.requestPermissions(AddClientActivity.this, new String[]{
              Manifest.permission.READ_CONTACTS
            }, 2005);
          }
        } else {

          final Intent contactData =
            new Intent("android.intent.action.PICK",
              ContactsContract.Contacts.CONTENT_URI
            );

          startActivityForResult(contactData, 903);
        }


      }

    });
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Queued load, delete and save work still runs; no new work is accepted.
    backgroundExecutor.shutdown();
  }

  @SuppressWarnings("deprecation")
  public final boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.menu_save_text, menu);
    return super.onCreateOptionsMenu(menu);
  }

  /**
   * Save requires a non-blank name; otherwise a toast is shown and the screen stays open. The
   * other fields are saved as typed, without trimming. Add mode creates a new UUID and inserts
   * with createAt = editAt = now. Edit mode keeps the original createdTime and updates with the
   * current time. In both cases a SaveClientTask is then queued on the executor.
   */
  public final boolean onOptionsItemSelected(MenuItem menuItem) {
    switch (menuItem.getItemId()) {
      case 16908332: {

        onBackPressed();
        break;
      }
      case R.id.save: {


        if (nameField.getText() != null &&
          nameField.getText().length() > 0) {
          // The name is trimmed; an empty field leaves no name.
          clientName = app.invoice.AppUtils.getTrimmedText(nameField);
        } else {
          clientName = null;
        }
        // For example, a name of only spaces trims to "" and produces the toast.
        if (TextUtils.isEmpty(clientName) || clientName.length() <= 0) {
          Toast.makeText(AddClientActivity.this, getResources().
            getString(R.string.add_a_client), Toast.LENGTH_LONG).show();

        } else {
          if (emailField.getText() != null) {
            clientEmail = emailField.getText().toString();
          }
          if (phoneField.getText() != null) {
            clientPhone = phoneField.getText().toString();
          }
          if (streetField.getText() != null) {
            clientStreet = streetField.getText().toString();
          }
          if (cityField.getText() != null) {
            clientCity = cityField.getText().toString();
          }
          if (countryField.getText() != null) {
            clientCountry = countryField.getText().toString();
          }
          if (noteField.getText() != null) {
            clientNote = noteField.getText().toString();
          }
          long currentTime = System.currentTimeMillis();
          if (!editMode) {
            clientId = UUID.randomUUID().toString();

          }

          ClientInfo clientInfo = new ClientInfo();
          clientInfo.id = clientId;
          clientInfo.name = clientName;
          clientInfo.email = clientEmail;
          clientInfo.phone = clientPhone;
          clientInfo.address0 = clientStreet;
          clientInfo.address1 = clientCity;
          clientInfo.address2 = clientCountry;
          clientInfo.description = clientNote;
          clientInfo.starred = starred;
          if(!TextUtils.isEmpty(newAvatarName)){
            clientInfo.photoId=newAvatarName;
          }else {
            clientInfo.photoId=avatarName;
          }

          clientInfo.companyId=ownerId;

          Log.e("client photo",newAvatarName+"  --  "+avatarName);
          if (!editMode) {
            clientInfo.createAt = currentTime;
            clientInfo.editAt=currentTime;
            clientRepository.insertClient(clientInfo, MyApplication.userId,0,ownerId);
          } else {
            clientInfo.createAt =createdTime;
            clientRepository.updateClient(clientInfo, currentTime,0);
          }

          // The single-thread executor runs this after any load or delete task still queued.
          backgroundExecutor.execute(new SaveClientTask(this, clientInfo));

          Intent resultIntent = new Intent();
          Bundle results = new Bundle();
          results.putString("client_id", clientId);
          results.putString("client_name", clientName);
          // This is null when no new crop happened in this session, even if the client already has
          // a photo.
          results.putString("avatar", newAvatarName);
          resultIntent.putExtra("data", results);
          setResult(RESULT_OK, resultIntent);
          finish();
        }


      }
      break;
    }
    return super.onOptionsItemSelected(menuItem);
  }


  /**
   * When a permission is still denied and shouldShowRationale is false, the settings page is
   * offered with the matching return code (2002, 2006 or 2004). When it is true, the rationale
   * asks again with the same code. A grant continues straight to the camera, the contact picker or
   * the image picker.
   */
  public final void onRequestPermissionsResult(int requestCode, String[] permissions,
                                               int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    switch (requestCode) {

      case 2001:
        if (!AppUtils.checkPermissionGranted(this, Manifest.permission.CAMERA)) {

          boolean justDenied =
            PermissionUtils.shouldShowRationale(this, Manifest.permission.CAMERA);
          if (!justDenied) {
            showSettingsRedirect(AddClientActivity.this,
              getResources().getString(R.string.set_permissions_camera),
              2002);
          } else {
            showPermissionRationale(AddClientActivity.this,
              getResources().getString(R.string.permissions_camera),
              2001);
          }
        } else {
          openCamera();
        }
        break;
      case 2005:
        if (!AppUtils.checkPermissionGranted(this, Manifest.permission.READ_CONTACTS)) {

          boolean justDenied =
            PermissionUtils.shouldShowRationale(this, Manifest.permission.READ_CONTACTS);
          if (!justDenied) {
            showSettingsRedirect(AddClientActivity.this,
              getResources().getString(R.string.set_permissions_contact),
              2006);
          } else {
            showPermissionRationale(AddClientActivity.this,
              getResources().getString(R.string.permissions_contact),
              2005);
          }
        } else {

          final Intent contactData =
            new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI
            );

          startActivityForResult(contactData, 903);
        }
        break;


      case 2003:
        if (!AppUtils.checkPermissionGranted(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {

          boolean justDenied =
            PermissionUtils.shouldShowRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE);
          if (!justDenied) {
            showSettingsRedirect(AddClientActivity.this,
              getResources().getString(R.string.set_permissions_storage),
              2004);
          } else {
            showPermissionRationale(AddClientActivity.this,
              getResources().getString(R.string.permissions_storage),
              2003);
          }
        } else {

          if(AppUtils.isXiaomiDevice()){
            Intent intent=new Intent(Intent.ACTION_PICK);
            intent.setType("image/*");
            startActivityForResult(intent, 851);
          }else {

            startActivityForResult(
              Intent.createChooser(new Intent(
                Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI
              ), getResources().getString(R.string.chose_pic)),
              851
            );
          }
        }
        break;
    }
  }

}
