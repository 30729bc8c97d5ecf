/*
 * Runs a screen that creates a new client record or edits an existing one, and lets the user
 * delete it, pick an avatar through camera or gallery followed by cropping, or fill the name and
 * phone from a contact. When editing, the stored client is loaded on the single worker thread into
 * shared fields, and a handler message then copies them into the views on the main thread. Saving
 * reads the views back, writes through InvoiceDao and queues an image upload on the same worker.
 * Request codes drive the flow: 2001/2003/2005 are permission requests, 2002/2004/2006 are returns
 * from app settings, 850 is the camera, 851 the gallery, 6709 the crop and 903 the contact pick.
 * In the avatar flow, launchCamera or the gallery result sets photoUri, and cropImage starts the
 * crop with a fresh photoId. A crop result that decodes becomes newAvatarId.
 */
package com.elnovel.invoice.ui_tab.client;

import permission.PermissionUtils;
import android.Manifest;
import android.app.Activity;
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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import app.invoice.InvoiceDao;

import app.drabeza.CameraPermissionListener;
import app.drabeza.GalleryPickListener;
import app.drabeza.UploadImageRunnable;
import app.list.PasswordLockActivity;
import app.util.AppUtils;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.ui.crop.CropImageActivity;
import com.elnovel.invoice.view.CircleImageView;
import com.elnovel.invoicepro.a.R;

import model.ClientInfo;

import cloud.CloudSync;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AddClientActivityTab extends PasswordLockActivity {

    /**
     * Clicking it opens the camera/gallery choice dialog, and a successful crop result is drawn
     * into it.
     */
    public CircleImageView avatarView;

    public EditText nameInput, phoneInput, noteInput, emailInput;

    public EditText streetInput, cityInput, countryInput;

    public Switch starredSwitch;

    public TextView textCountView;

    /**
     * Shows a clear icon while the name has text and an add-contact icon otherwise; a click clears
     * the name or starts the contact pick to match.
     */
    public ImageView contactIcon;

    public TextView deleteButton;

    /**
     * Created in initView; it is used on the main thread for save and delete and on the worker
     * thread for loading.
     */
    public InvoiceDao clientDb;

    /**
     * savedAvatarId is the photo id of the stored client, and newAvatarId is set only after a crop
     * result decodes; save prefers newAvatarId when it is non-empty.
     */
    public String savedAvatarId = null;
    public String newAvatarId = null;
    public String croppedAvatarPath = null;

    /**
     * Message code the handler treats as "fill the views from the loaded fields"; the loader sends
     * it as sendEmptyMessage(0).
     */
    public static final int DEFAULT_VALUE = 0;

    /**
     * Kept at 1 or 0 by the starred switch listener and written to ClientInfo.starred on save.
     */
    public int starred = 0;

    /**
     * clientId comes from the "client_id" extra; when not editing, save replaces it with a random
     * UUID.
     */
    public String clientId, name;

    /**
     * Filled from the stored record on load and overwritten from the inputs on save.
     */
    public String email, phone, street, city, country, note;

    /**
     * Source image for the crop: the camera output URI (a FileProvider content URI on N and later,
     * a file URI before) or the gallery result.
     */
    public Uri photoUri;

    /**
     * File path of the camera shot. cropImage reads EXIF rotation from it when set and otherwise
     * queries the content URI; it is cleared after each crop result.
     */
    public String photoPath;

    /**
     * Generated fresh by each cropImage call and copied into newAvatarId/croppedAvatarPath only
     * when the crop result decodes.
     */
    public String photoId, cropPath;

    /**
     * -1 before any pick, 1 after a camera shot, 2 after a gallery pick; with value 1 the
     * temporary camera file is deleted once the crop returns.
     */
    public int photoSource = -1;

    /**
     * Built on the main thread together with the activity, so the no-argument Handler binds to the
     * main looper and handleMessage may touch views.
     */
    public ClientFieldsHandler fieldsHandler = new ClientFieldsHandler();

    /**
     * Set from the "isEdit" extra; it selects the title, shows the delete button, and chooses
     * between keeping the id with updateClient or making a new id with insertClient.
     */
    public Boolean isEdit = Boolean.FALSE;

    /**
     * Original creation time of an edited client, kept so the update does not reset createAt.
     */
    public long createdTime;

    /**
     * One thread, so loading, cloud delete and image upload tasks run one at a time in submission
     * order.
     */
    public ExecutorService executor;

    /**
     * Base directory under which Image/photos holds camera shots and Image/crop holds cropped
     * avatars.
     */
    public String appDataDir;

    /**
     * New clients take MyApplication.avatarUrl; edited clients take the stored photoId once
     * loading finishes.
     */
    public String avatarUrl;

    /**
     * Builds the whole screen in initView right after the layout is inflated.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_client);

        initView();
    }

    /**
     * shutdown rejects new tasks but lets already-queued ones finish, so a delete sync or upload
     * queued just before finish() still runs.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        executor.shutdown();
    }

    /**
     * Order matters: the intent extras are read before the title and delete button use isEdit, the
     * executor exists before any task is queued, and all views are bound before the load task can
     * post its message.
     */
    private void initView() {
        this.setDialogSize();

        appDataDir = AppUtils.getStorageDirPath(this);

        Intent value = getIntent();
        if (value != null) {
            // Without extras isEdit stays false and clientId stays null, so no record is loaded.
            isEdit = value.getBooleanExtra("isEdit", false);
            clientId = value.getStringExtra("client_id");
        }

        executor = Executors.newFixedThreadPool(1);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (!isEdit) {
            getSupportActionBar().setTitle(getResources().getString(R.string.add_client));
            avatarUrl = MyApplication.avatarUrl;
        } else {
            getSupportActionBar().setTitle(getResources().getString(R.string.edit_client));
        }

        clientDb = new InvoiceDao(this);

        contactIcon = findViewById(R.id.contact_v);
        deleteButton = findViewById(R.id.delete_bt);
        nameInput = findViewById(R.id.name_tv);
        emailInput = findViewById(R.id.email_et);
        phoneInput = findViewById(R.id.phone_et);
        noteInput = findViewById(R.id.note_et);
        streetInput = findViewById(R.id.street_et);
        cityInput = findViewById(R.id.city_et);
        countryInput = findViewById(R.id.country_et);
        starredSwitch = findViewById(R.id.starred_sw);
        avatarView = findViewById(R.id.avatar_iv);
        textCountView = findViewById(R.id.text_count_tv);
        if (isEdit) {
            deleteButton.setVisibility(View.VISIBLE);
        }

        // Keeps the note at most 1000 characters and shows the running count.
        noteInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Pasting to 1005 characters takes the else branch: setText cuts it to 1000, which
                // runs this watcher again with 1000 and shows "1000/1000"; setSelection(1000) puts
                // the cursor at the end.
                long count = s.length();
                if (count <= 1000) {
                    textCountView.setText(count + "/1000");
                } else {
                    noteInput.setText(s.toString().substring(0, 1000));
                    noteInput.setSelection(1000);
                }
            }
        });

        // Asks for confirmation before deleting; cancel only closes the dialog.
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(AddClientActivityTab.this);
                builder.setMessage(R.string.delete_client_msg);
                builder.setNegativeButton(R.string.cancel, null);
                builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The local record is updated first, stamped with the device time. The
                        // cloud delete runs afterwards on the worker, using the time from
                        // AppUtils.getNetworkTime(). markClientSynced runs only if CloudSync.deleteItem did not
                        // throw. On failure the stack trace is printed and nothing else happens.
                        long delete_time = System.currentTimeMillis();
                        clientDb.markClientDeleted(clientId, delete_time);
                        executor.execute(new Runnable() {
                            @Override
                            public void run() {
                                long networkDate = AppUtils.getNetworkTime();
                                try {
                                    CloudSync.deleteItem(clientId, MyApplication.userId, networkDate);
                                    clientDb.markClientSynced(clientId, networkDate);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        // Result code 807 tells the caller the client was deleted; the screen
                        // closes without waiting for the cloud task.
                        setResult(807);
                        finish();
                    }
                });
                builder.create().show();
            }
        });

        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chosePhoto();
            }
        });

        starredSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    starred = 1;
                } else {
                    starred = 0;
                }
            }
        });

        // Swaps the contact icon as the name text changes.
        nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {


            }

            @Override
            public void afterTextChanged(Editable s) {
                // Both flags are 1 only when the text is non-null and non-empty, so the AND
                // selects the clear icon just in that case.
                int lens = s != null ? 1 : 0;
                int len = s.length() > 0 ? 1 : 0;
                if ((lens & len) != 0) {
                    contactIcon.setImageResource(R.mipmap.delete);
                } else {
                    contactIcon.setImageResource(R.mipmap.client_add);
                }
            }
        });

        // Loads only when an id was passed. The fields are written on the worker and read later by
        // the handler on the main thread. Street, city and country map to address0, address1 and
        // address2.
        if (!TextUtils.isEmpty(clientId)) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    ClientInfo clientInfo = clientDb.getClient(clientId);
                    if (clientInfo != null) {
                        name = clientInfo.name;
                        email = clientInfo.email;
                        phone = clientInfo.phone;
                        street = clientInfo.address0;
                        city = clientInfo.address1;
                        country = clientInfo.address2;
                        note = clientInfo.description;
                        starred = clientInfo.starred;
                        savedAvatarId = clientInfo.photoId;
                        createdTime = clientInfo.createAt;
                        avatarUrl = clientInfo.photoId;
                    }

                    // Posted even when no client was found, so the icon still switches and the
                    // views keep their hints.
                    fieldsHandler.sendEmptyMessage(0);
                }
            });
        }


        contactIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A name with non-whitespace text is cleared. Otherwise the contact pick starts at
                // once if READ_CONTACTS is held, or is requested with code 2005 through a
                // rationale dialog or a direct request.
                if (nameInput.getText() != null && app.invoice.AppUtils.getTrimmedLength(nameInput) > 0) {
                    nameInput.setText("");
                } else {
                    if (!AppUtils.checkPermissionGranted(AddClientActivityTab.this, Manifest.permission.READ_CONTACTS)) {
                        if (PermissionUtils.shouldShowRationale(AddClientActivityTab.this, Manifest.permission.READ_CONTACTS)) {
                            showPermissionRationale(AddClientActivityTab.this, getString(R.string.permissions_contact),
                                    2005);
                        } else {
                            PermissionUtils.requestPermissions(AddClientActivityTab.this, new String[]{Manifest.permission.READ_CONTACTS},
                                    2005);
                        }
                    } else {
                        // The picked contact comes back to onActivityResult under 903.
                        startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI),
                                903);
                    }
                }
            }
        });

    }

    /**
     * Adds the save action to the toolbar.
     */
    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_save_text, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Handles the home arrow and save; both fall through to the superclass result at the end.
     */
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.save:
                // An empty field leaves name null; save then continues only if the trimmed name is
                // non-empty, and otherwise shows a toast and stays open.
                if (nameInput.getText() != null && nameInput.getText().length() > 0) {
                    name = app.invoice.AppUtils.getTrimmedText(nameInput);
                } else {
                    name = null;
                }

                if (!TextUtils.isEmpty(name) && name.length() > 0) {
                    // Unlike the name, these values are stored untrimmed, and empty strings are
                    // kept.
                    if (emailInput.getText() != null) {
                        email = emailInput.getText().toString();
                    }
                    if (phoneInput.getText() != null) {
                        phone = phoneInput.getText().toString();
                    }
                    if (streetInput.getText() != null) {
                        street = streetInput.getText().toString();
                    }
                    if (cityInput.getText() != null) {
                        city = cityInput.getText().toString();
                    }
                    if (countryInput.getText() != null) {
                        country = countryInput.getText().toString();
                    }
                    if (noteInput.getText() != null) {
                        note = noteInput.getText().toString();
                    }

                    // One timestamp serves as both createAt and editAt for a new client, and as
                    // the edit time passed to updateClient.
                    long now = System.currentTimeMillis();
                    if (isEdit) {
                        // do nothing
                    } else {
                        clientId = UUID.randomUUID().toString();
                    }
                    ClientInfo clientInfo = new ClientInfo();
                    clientInfo.id = clientId;
                    clientInfo.name = name;
                    clientInfo.email = email;
                    clientInfo.phone = phone;
                    clientInfo.address0 = street;
                    clientInfo.address1 = city;
                    clientInfo.address2 = country;
                    clientInfo.description = note;
                    clientInfo.starred = starred;
                    // A new crop replaces the avatar; without one the stored photo id is kept,
                    // null for a new client.
                    if (!TextUtils.isEmpty(newAvatarId)) {
                        clientInfo.photoId = newAvatarId;
                    } else {
                        clientInfo.photoId = savedAvatarId;
                    }

                    if (!isEdit) {
                        clientInfo.createAt = now;
                        clientInfo.editAt = now;

                        clientDb.insertClient(clientInfo, MyApplication.userId, 0, MyApplication.companyId);
                    } else {
                        // Restores the original creation time loaded earlier so the edit does not
                        // change it.
                        clientInfo.createAt = createdTime;
                        clientDb.updateClient(clientInfo, now, 0);
                    }
                    // Queued after the local write on the single worker, so it starts only after
                    // any earlier queued task.
                    executor.execute(new UploadImageRunnable(this, clientInfo));

                    // The caller receives a "data" bundle; "avatar" is null unless a new crop was
                    // made in this session.
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putString("client_id", clientId);
                    bundle.putString("client_name", name);
                    bundle.putString("avatar", newAvatarId);
                    intent.putExtra("data", bundle);

                    setResult(Activity.RESULT_OK, intent);
                    finish();
                } else {
                    Toast.makeText(AddClientActivityTab.this, getResources().getString(R.string.add_a_client), Toast.LENGTH_LONG).show();
                }
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows a two-choice dialog. The camera and gallery listeners each receive this activity and
     * the dialog.
     */
    private void chosePhoto() {
        // custom dialog
        final Dialog dialog;
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        LayoutInflater inflater = LayoutInflater.from(this);
        final View layout = inflater.inflate(R.layout.dialog_chose_photo, null);
        builder.setView(layout);
        dialog = builder.create();
        dialog.show();

        TextView takePhoto = layout.findViewById(R.id.take_photo);
        TextView chosePhoto = layout.findViewById(R.id.gallery);
        takePhoto.setOnClickListener(new CameraPermissionListener(this, dialog));
        chosePhoto.setOnClickListener(new GalleryPickListener(this, dialog));
    }

    /**
     * The positive button builds a request array with only the permission for requestCode (2001
     * camera, 2003 storage, 2005 contacts), and only if it is still missing. Any other code, or a
     * permission granted in the meantime, leads to a request with an empty array.
     */
    public final void showPermissionRationale(Context pContext, String message, int requestCode) {
        final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(pContext);
        builder.setMessage(message);
        builder.setNegativeButton(getResources().getString(R.string.not_now), new DismissOnClickListener());
        builder.setPositiveButton(getResources().getString(R.string.try_again), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ArrayList<String> permissions = new ArrayList<>();
                switch (requestCode) {
                    case 2001:
                        if (!AppUtils.checkPermissionGranted(pContext, Manifest.permission.CAMERA)) {
                            permissions.add(Manifest.permission.CAMERA);
                        }
                        break;
                    case 2003:
                        if (!AppUtils.checkPermissionGranted(pContext, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                        }
                        break;
                    case 2005:
                        if (!AppUtils.checkPermissionGranted(pContext, Manifest.permission.READ_CONTACTS)) {
                            permissions.add(Manifest.permission.READ_CONTACTS);
                        }
                        break;
                    default:
                        break;
                }

                String request[] = new String[permissions.size()];
                for (int i = 0; i < permissions.size(); i++) {
                    request[i] = permissions.get(i);
                }

                PermissionUtils.requestPermissions(AddClientActivityTab.this, request, requestCode);
            }
        });
        // AlertDialog closes itself after either button, so "not now" needs no code of its own.
        final androidx.appcompat.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Sends the user to this app's system settings page. requestCode (2002, 2004 or 2006) comes
     * back to onActivityResult, which checks the permission again and continues the action if it
     * is now granted.
     */
    public final void showSettingsDialog(Context pContext, String message, int requestCode) {
        final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(pContext);
        builder.setMessage(message);
        builder.setNegativeButton(getResources().getString(R.string.not_now), new DismissSettingsOnClickListener());
        builder.setPositiveButton(getResources().getString(R.string.go_set), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = app.outline.StringAndPrefsUtils.newIntent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // Builds the "package:<this app>" URI that the app-details settings screen
                // expects.
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                intent.setData(uri);
                startActivityForResult(intent, requestCode);
            }
        });
        final androidx.appcompat.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Makes a file named after the current millis under Image/photos and asks the camera app to
     * write the photo there, with the result under 850.
     */
    public final void launchCamera() {
        Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        String dir = appDataDir + "/Image/photos";
        File dirFile = new File(dir);
        if (!dirFile.exists()) {
            dirFile.mkdirs();
        }
        String photoName = System.currentTimeMillis() + ".jpg";
        final File photo = new File(dir, photoName);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            photoUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", photo);
        } else {
            photoUri = Uri.fromFile(photo);
        }
        if (photoUri != null) {
            photoPath = photo.getPath();
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            // Lets the camera app write to the content URI that this app grants.
            cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(cameraIntent, 850);
        }
    }

    /**
     * Dispatches results from settings returns, camera, gallery, crop and contact pick by request
     * code.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Returns from settings: each case checks again and runs the action the permission was
            // needed for.
            case 2002: {
                if (AppUtils.checkPermissionGranted(this, Manifest.permission.CAMERA)) {
                    launchCamera();
                }
                break;
            }
            case 2004:
                if (AppUtils.checkPermissionGranted(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    // Xiaomi devices get a plain image pick intent, and others get a chooser over
                    // MediaStore images; both return under 851.
                    if (AppUtils.isXiaomiDevice()) {
                        Intent intent = new Intent(Intent.ACTION_PICK);
                        intent.setType("image/*");
                        startActivityForResult(intent, 851);
                    } else {
                        Intent pickIntent = new Intent(Intent.ACTION_PICK,
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        startActivityForResult(Intent.createChooser(pickIntent,
                                getResources().getString(R.string.chose_pic)), 851);
                    }
                }
                break;
            case 2006: {
                if (AppUtils.checkPermissionGranted(this, Manifest.permission.READ_CONTACTS)) {
                    startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI),
                            903);
                }
                break;
            }
            case 850:
                if (resultCode == RESULT_OK) {
                    // photoPath was set by launchCamera, so cropImage reads rotation from the
                    // file's EXIF data.
                    photoSource = 1;
                    cropImage();
                }
                break;
            case 851:
                if (resultCode == RESULT_OK) {
                    // When the picker returns ClipData, its first item is used; otherwise the
                    // single data URI is used.
                    ClipData clipData = data.getClipData();
                    if (clipData != null) {
                        photoUri = clipData.getItemAt(0).getUri();
                    } else {
                        photoUri = data.getData();
                    }
                    photoSource = 2;
                    cropImage();
                }
                break;
            case 6709:
                if (resultCode == RESULT_OK && null != data) {
                    // The crop activity returns the output file URI in EXTRA_OUTPUT, the same
                    // cropPath file that cropImage chose.
                    Uri uri = data.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
                    try {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // BitmapFactory rounds 6 down to the power of two 4, so a 1200×1200 crop
                        // is decoded as 300×300 for the preview.
                        options.inSampleSize = 6;
                        InputStream inputStream = getContentResolver().openInputStream(uri);
                        Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, options);
                        avatarView.setImageBitmap(bitmap);

                        // change chose avatar
                        croppedAvatarPath = cropPath;
                        newAvatarId = photoId;
                        inputStream.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // After any crop result, OK or not, the temporary camera shot is deleted; gallery
                // originals are never touched.
                if ((photoSource == 1) && (photoPath != null)) {
                    File file = new File(photoPath);
                    if (file.exists()) {
                        file.delete();
                    }
                }

                photoPath = null;
                break;
            case 903:
                // A cancelled contact pick returns no data, so nothing changes.
                if (data == null) {
                    return;
                }

                String name = "", phoneNum = "";
                Uri uri = data.getData();

                ContentResolver contentResolver = getContentResolver();
                // managedQuery returns a cursor whose lifecycle the activity manages, so it is not
                // closed here.
                Cursor cursor = managedQuery(uri, null, null, null, null);

                name = app.outline.StringAndPrefsUtils.firstRowString(cursor, ContactsContract.Contacts.DISPLAY_NAME);

                // Reads _ID from whatever row firstRowString left the cursor on.
                String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));

                // Queries the phone rows of that contact. The loop keeps overwriting phoneNum, so
                // with numbers A then B the field receives B.
                Cursor phones = contentResolver.query(
                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        null,
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactId,
                        null, null);

                while (phones.moveToNext()) {
                    phoneNum = phones.getString(phones.getColumnIndex(
                            ContactsContract.CommonDataKinds.Phone.NUMBER));
                }
                phones.close();

                // Empty values leave the existing input untouched; a filled name also switches the
                // icon to clear.
                if (!TextUtils.isEmpty(name)) {
                    nameInput.setText(name);
                    contactIcon.setImageResource(R.mipmap.delete);
                }

                if (!TextUtils.isEmpty(phoneNum)) {
                    phoneInput.setText(phoneNum);
                }

                break;
        }
    }

    /**
     * crop image
     */
    public final void cropImage() {
        // Each call makes a new UUID, and the crop goes to Image/crop/<uuid>.jpg. This is the path
        // the handler later rebuilds from a stored photo id, so the id alone locates the avatar
        // file. The rotation comes from EXIF for a camera file or from the provider's
        // "orientation" column for a gallery URI. Flipped or undefined EXIF values and a missing
        // column all leave 0. The crop is requested at 1:1 and returns under 6709.
        String fileDir = appDataDir + "/Image/crop";
        File file = new File(fileDir);
        if (!file.exists()) {
            file.mkdirs();
        }

        photoId = UUID.randomUUID().toString();
        String cropPhotoName = photoId + ".jpg";
        File cropPhoto = new File(file, cropPhotoName);
        cropPath = cropPhoto.getPath();

        int angle = 0;
        if (!TextUtils.isEmpty(photoPath)) {
            ExifInterface exifInterface = null;
            try {
                exifInterface = new ExifInterface(photoPath);
                int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL);

                switch (orientation) {
                    case ExifInterface.ORIENTATION_NORMAL:
                        angle = 0;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        angle = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        angle = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        angle = 270;
                        break;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

        } else {
            Cursor cursor = this.getContentResolver().query(photoUri, null, null, null, null);
            if (cursor != null) {
                cursor.moveToFirst();
                int orientationColumnIndex = cursor.getColumnIndex("orientation");
                if (orientationColumnIndex >= 0) {
                    angle = cursor.getInt(orientationColumnIndex);
                }
                cursor.close();
            }
        }

        Uri cuttedImage = Uri.fromFile(cropPhoto);
        Intent intent = new Intent();
        intent.setData(photoUri);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, cuttedImage);
        intent.putExtra("aspect_x", 1);
        intent.putExtra("aspect_y", 1);
        intent.putExtra("rotation", angle);
        intent.setClass(this, CropImageActivity.class);
        startActivityForResult(intent, 6709);
    }

    /**
     * Runs on the main thread and handles only code 0, copying the loaded fields into the views.
     */
    private class ClientFieldsHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case DEFAULT_VALUE:
                    // Set unconditionally, even when the loaded name is empty.
                    contactIcon.setImageResource(R.mipmap.delete);
                    if (!TextUtils.isEmpty(name)) {
                        nameInput.setText(name);
                    }

                    if (!TextUtils.isEmpty(email)) {
                        emailInput.setText(email);
                    }

                    if (!TextUtils.isEmpty(phone)) {
                        phoneInput.setText(phone);
                    }

                    if (!TextUtils.isEmpty(street)) {
                        streetInput.setText(street);
                    }

                    if (!TextUtils.isEmpty(city)) {
                        cityInput.setText(city);
                    }

                    if (!TextUtils.isEmpty(country)) {
                        countryInput.setText(country);
                    }

                    if (!TextUtils.isEmpty(note)) {
                        noteInput.setText(note);
                    }

                    // If the state changes, setChecked fires the switch listener, which writes the
                    // same 1/0 back into starred.
                    starredSwitch.setChecked((starred == 1));

                    // The avatar is drawn only if its cropped file still exists locally; otherwise
                    // the view keeps its default image.
                    if (!TextUtils.isEmpty(savedAvatarId)) {
                        File file = new File(appDataDir + "/Image/crop/" + savedAvatarId + ".jpg");
                        if (file.exists()) {
                            Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
                            avatarView.setImageBitmap(bitmap);
                        }
                    }

                    break;
                default:
                    break;
            }

        }
    }

    /**
     * For each request: if granted, the action runs right away. If denied and a rationale may be
     * shown, the rationale dialog repeats the same code. If denied with no rationale allowed, the
     * settings dialog uses the code plus one, and onActivityResult resumes from there. For
     * example, a camera denial with "don't ask again" goes 2001 → settings → 2002 → launchCamera
     * once granted.
     */
    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 2001:
                if (!AppUtils.checkPermissionGranted(this, Manifest.permission.CAMERA)) {
                    if (!PermissionUtils.shouldShowRationale(this, Manifest.permission.CAMERA)) {
                        showSettingsDialog(this, getResources().getString(R.string.set_permissions_camera),
                                2002);
                    } else {
                        showPermissionRationale(this, getResources().getString(R.string.permissions_camera),
                                2001);
                    }
                } else {
                    launchCamera();
                }
                break;
            case 2003:
                if (!AppUtils.checkPermissionGranted(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    if (!PermissionUtils.shouldShowRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        showSettingsDialog(this, getResources().getString(R.string.set_permissions_storage),
                                2004);
                    } else {
                        showPermissionRationale(this, getResources().getString(R.string.permissions_storage),
                                2003);
                    }
                } else {
                    if (AppUtils.isXiaomiDevice()) {
                        Intent intent = new Intent(Intent.ACTION_PICK);
                        intent.setType("image/*");
                        startActivityForResult(intent, 851);
                    } else {
                        Intent pickIntent = new Intent(Intent.ACTION_PICK,
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        startActivityForResult(Intent.createChooser(pickIntent,
                                getResources().getString(R.string.chose_pic)), 851);
                    }
                }
                break;
            case 2005:
                if (!AppUtils.checkPermissionGranted(AddClientActivityTab.this, Manifest.permission.READ_CONTACTS)) {
                    if (!PermissionUtils.shouldShowRationale(AddClientActivityTab.this, Manifest.permission.READ_CONTACTS)) {
                        showSettingsDialog(AddClientActivityTab.this, getResources().getString(R.string.set_permissions_contact),
                                2006);
                    } else {
                        showPermissionRationale(AddClientActivityTab.this, getResources().getString(R.string.permissions_contact),
                                2005);
                    }
                } else {
                    startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI),
                            903);
                }
                break;
        }
    }
}
