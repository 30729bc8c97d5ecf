/*
 * Shows one client's details in a dialog-sized window: contact actions, address, notes, avatar,
 * and the outstanding, overdue and total invoice sums with their counts. onCreate reads the client
 * id from the intent and queues loadClientData on a single-thread executor. That method fills the
 * client and balance fields from InvoiceDao and may start an avatar download; afterwards the
 * handler copies those fields into the views on the main thread. Taps open mail, SMS, the dialer,
 * per-category invoice lists, invoice creation or client editing, each started for a result. A
 * successful result reruns the same load-then-handler sequence and sets dataChanged, so leaving
 * the screen then returns RESULT_OK to the caller.
 */
package com.elnovel.invoice.ui_tab.client;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.Toolbar;

import app.invoice.InvoiceDao;

import app.drabeza.ClientDetailPhotoCallback;
import app.invoice.draw.CommonUtils;
import download.ImageDownloader;
import app.invoice.AppUtils;
import app.outline.StringAndPrefsUtils;
import app.outline.TextAndExportUtils;
import app.settings.listeners.TextHelper;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.ui.login.SecurityRestartActivity;
import com.elnovel.invoice.ui_tab.invoice.AddInvoiceActivityTab;
import com.elnovel.invoice.view.CircleImageView;
import com.elnovel.invoicepro.a.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import model.ClientInfo;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import android.content.Context;

/**
 * Loaded data lives in public fields because a background task writes them and the main-thread
 * handler later reads them; the handler message is what orders the two.
 */
public class ClientDetailActivityTab extends Activity implements View.OnClickListener {

    public FloatingActionButton floatButton;
    /**
     * clientName first comes from the intent and is then replaced by the stored name when the
     * handler runs; email, phone and imageName are only set by the handler.
     */
    public String clientId, clientName, phone, imageName, appDir;
    public String email;
    /**
     * Only the value 1 shows the star icon; any other value hides it.
     */
    public int starred = 0;
    /**
     * Set and rounded to two decimals by loadClientData; they start at zero and keep their last
     * values between reloads.
     */
    public double outstandingBalance = 0, overdueBalance = 0, allBalance = 0;
    public int outstandingCount, overdueCount = 0, allInvoiceCount = 0;

    /**
     * Set by any child screen that reports RESULT_OK; back and home then pass RESULT_OK to this
     * screen's caller.
     */
    public boolean dataChanged = false;

    public CircleImageView avatar;
    public ImageView starredIcon;
    public TextView nameText, addressText, notesText,outstandingBalanceText,outstandingCountText ,
            overdueBalanceText,overdueCountText, allBalanceText,allInvoiceCountText, emailText, messageText, phoneText;

    public RelativeLayout outstandingLayout,overdueLayout, allInvoiceLayout;

    public LinearLayout emailLayout, messageLayout, phoneLayout;
    public ImageView emailIcon, messageIcon, phoneIcon;

    public InvoiceDao dbHelper;
    public ClientInfo client;

    /**
     * A single thread runs the loads one after another, so a reload queued from onActivityResult
     * never writes the fields while another load is still writing them.
     */
    public ExecutorService executor;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_client_detail);
        // The window width comes from the shorter screen side: on a 1080 by 1920 screen, 1080 *
        // 0.9 = 972, and 972 / 1.4 gives a width of 694 pixels.
        int popMargin = (int) (Math.min(app.util.AppUtils.getScreenHeight(this), app.util.AppUtils.getScreenWidth(this)) * 0.9);
        WindowManager.LayoutParams attributes = getWindow().getAttributes();
        // -1 is MATCH_PARENT, so the window takes the full height while its width is limited.
        attributes.height = -1;
        attributes.width = (int) (popMargin / 1.4);
        getWindow().setAttributes(attributes);
        Intent intent = getIntent();
        if (intent != null) {
            clientId = intent.getStringExtra("client_id");
            clientName = intent.getStringExtra("client_name");
        }
        // A missing or empty client_id gives nothing to load, so the screen closes.
        if (TextUtils.isEmpty(clientId)) {
            finish();
        }
        dbHelper = new InvoiceDao(this);

        appDir = app.util.AppUtils.getStorageDirPath(this);

        executor = Executors.newSingleThreadExecutor();
        initViews();
        // Shows the name passed in the intent right away, before the slower database load
        // finishes.
        nameText.setText(clientName);
        // The database and cursor work runs off the main thread; the empty message then hands
        // display work back to the handler.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                loadClientData(ClientDetailActivityTab.this,clientId);
                handler.sendEmptyMessage(0);
            }
        });

        // Listeners are attached only after initViews has bound the fields; onClick tells the
        // sources apart by view id.
        emailLayout.setOnClickListener(this);
        messageLayout.setOnClickListener(this);
        phoneLayout.setOnClickListener(this);
        outstandingLayout.setOnClickListener(this);
        overdueLayout.setOnClickListener(this);
        allInvoiceLayout.setOnClickListener(this);
        floatButton.setOnClickListener(this);
    }

    /**
     * Must run before the handler or the listeners touch any view field, since each of them is
     * null until it is found here.
     */
    private void initViews() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setActionBar(toolbar);
        // The client's name (name_tv in the toolbar) stands in place of the window title.
        getActionBar().setDisplayShowTitleEnabled(false);
        avatar = findViewById(R.id.avatar_iv);
        starredIcon = findViewById(R.id.starred_iv);
        nameText = findViewById(R.id.name_tv);
        emailLayout = findViewById(R.id.email_ll);
        messageLayout = findViewById(R.id.message_ll);
        phoneLayout = findViewById(R.id.phone_ll);
        addressText = findViewById(R.id.address_tv);
        notesText = findViewById(R.id.notes_tv);
        outstandingBalanceText = findViewById(R.id.outstanding_balance_tv);
        outstandingCountText = findViewById(R.id.outstanding_count_tv);
        overdueBalanceText = findViewById(R.id.overdue_balance_tv);
        overdueCountText = findViewById(R.id.overdue_count_tv);
        allInvoiceCountText = findViewById(R.id.all_invoice_count_tv);
        allBalanceText=findViewById(R.id.all_balance_tv);
        outstandingLayout=findViewById(R.id.outstanding_rl);
        overdueLayout = findViewById(R.id.overdue_rl);
        allInvoiceLayout = findViewById(R.id.all_invoice_rl);

        emailIcon = findViewById(R.id.email_iv);
        messageIcon = findViewById(R.id.msg_iv);
        phoneIcon = findViewById(R.id.phone_iv);
        emailText = findViewById(R.id.email_tv);
        messageText = findViewById(R.id.msg_tv);
        phoneText = findViewById(R.id.phone_tv);
        floatButton = findViewById(R.id.floatBtn);
    }

    /**
     * The handler is created while the activity is being constructed on the main thread, so its
     * no-argument constructor binds it to the main looper. Its handleMessage ignores the message
     * content and just redraws from the current fields.
     */
    public Handler handler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            // client is null until the first load has assigned it, so a message arriving earlier
            // changes nothing.
            if (client != null) {
                clientName = client.name;
                email = client.email;
                phone = client.phone;
                imageName = client.photoId;
                starred = client.starred;

                // With no email, the row is greyed and made unclickable, so onClick never builds a
                // send intent with an empty recipient.
                if (TextUtils.isEmpty(email)) {
                    emailIcon.setColorFilter(getResources().getColor(R.color.title_gray));
                    emailText.setTextColor(getResources().getColor(R.color.title_gray));
                    emailLayout.setClickable(false);
                } else {
                    emailIcon.setColorFilter(null);
                    emailText.setTextColor(getResources().getColor(R.color.theme_blue));
                    emailLayout.setClickable(true);
                }
                // The phone number drives both the message row and the call row, so both are
                // enabled or disabled together.
                if (TextUtils.isEmpty(phone)) {
                    messageIcon.setColorFilter(getResources().getColor(R.color.title_gray));
                    messageText.setTextColor(getResources().getColor(R.color.title_gray));
                    messageLayout.setClickable(false);
                    phoneIcon.setColorFilter(getResources().getColor(R.color.title_gray));
                    phoneText.setTextColor(getResources().getColor(R.color.title_gray));
                    phoneLayout.setClickable(false);
                } else {
                    messageIcon.setColorFilter(null);
                    messageText.setTextColor(getResources().getColor(R.color.theme_blue));
                    messageLayout.setClickable(true);
                    phoneIcon.setColorFilter(null);
                    phoneText.setTextColor(getResources().getColor(R.color.theme_blue));
                    phoneLayout.setClickable(true);
                }

                String clientAddress = "";
                String address1 = client.address0;
                String address2 = client.address1;
                String address3 = client.address2;
                nameText.setText(clientName);
                // The avatar is read from appDir/Image/crop/<photoId>.jpg and decoded only when
                // that file already exists; if the download started by loadClientData has not
                // finished yet, the avatar is left unchanged here.
                if (!TextUtils.isEmpty(imageName)) {
                    String avatarPath = TextAndExportUtils.appendBoth(new StringBuilder().append(appDir).append("/Image/crop/"),
                            imageName, ".jpg");
                    if (CommonUtils.fileExists(avatarPath)) {
                        Bitmap bitmap = BitmapFactory.decodeFile(avatarPath);
                        avatar.setImageBitmap(bitmap);
                    }
                }
                if (starred == 1) {
                    starredIcon.setVisibility(View.VISIBLE);
                } else {
                    starredIcon.setVisibility(View.GONE);
                }

                // Each non-empty address line is passed with a newline separator to concatThree,
                // so blank lines are skipped; a client with only address0 and address2 gets two
                // lines.
                if (!TextUtils.isEmpty(address1)) {
                    clientAddress = TextHelper.concatThree(clientAddress, address1, "\n");
                }
                if (!TextUtils.isEmpty(address2)) {
                    clientAddress = TextHelper.concatThree(clientAddress, address2, "\n");
                }
                if (!TextUtils.isEmpty(address3)) {
                    clientAddress = TextHelper.concatThree(clientAddress, address3, "\n");
                }
                addressText.setText(clientAddress);

                // Balances always show with the currency symbol, even at zero, while a count of
                // zero leaves its text empty instead of showing 0.
                AppUtils.appendFormattedDoubleToView(outstandingBalance, new StringBuilder().append(MyApplication.currencySymbol), outstandingBalanceText);
                if(outstandingCount>0){
                    AppUtils.appendIntToView(new StringBuilder(),outstandingCount,"",outstandingCountText);
                }else{
                    outstandingCountText.setText("");
                }
                if(allInvoiceCount>0){
                    AppUtils.appendIntToView(new StringBuilder(),allInvoiceCount,"",allInvoiceCountText);
                }else{
                    allInvoiceCountText.setText("");
                }
                AppUtils.appendFormattedDoubleToView(overdueBalance, new StringBuilder().append(MyApplication.currencySymbol), overdueBalanceText);
                if(overdueCount>0){
                    AppUtils.appendIntToView(new StringBuilder(),overdueCount,"",overdueCountText);
                }else{
                    overdueCountText.setText("");
                }
                // The total sum is shown like the other balances; its count was set above and is
                // blank at zero.
                AppUtils.appendFormattedDoubleToView(allBalance, new StringBuilder().append(MyApplication.currencySymbol), allBalanceText);

                String notes = client.description;
                notesText.setText(notes);
            }
        }
    };

    /**
     * Static and given the activity explicitly; it runs on the executor thread and only fills
     * fields, leaving all view updates to the handler.
     */
    public static void loadClientData(ClientDetailActivityTab activity, String clientId) {
        // Builds local midnight of today: hour and minute are set here, and seconds and
        // milliseconds are zeroed through setCalendarTime. The long it returns is the cutoff
        // passed to queryClientOverdue.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        long todayDate = CommonUtils.setCalendarTime(calendar, Calendar.SECOND, 0, Calendar.MILLISECOND, 0);


        // Replaces the client object on every load, so the handler redraws from fresh data after
        // an edit.
        activity.client = activity.dbHelper.getClient(clientId);

        // Writes the client's email and a fixed note through logAppend.
        AppUtils.logAppend(new StringBuilder(),activity.client.email," ","get client data");

        String imageName = activity.client.photoId;
        // When the cropped avatar file is not on disk, ImageDownloader fetches <photoId>.jpg into
        // the crop directory. ClientDetailPhotoCallback receives the activity and the target file
        // for when the download ends.
        if (!TextUtils.isEmpty(imageName)) {
            String avatarDirPath = TextAndExportUtils.appendBoth(new StringBuilder(), activity.appDir, "/Image/crop");
            File avatarFile = new File(avatarDirPath, CommonUtils.concat(imageName, ".jpg"));
            // fetch the avatar when it is not stored locally yet
            if (!avatarFile.exists()) {
                ImageDownloader fileFetcher = new ImageDownloader(activity);
                fileFetcher.download(avatarDirPath, CommonUtils.concat(imageName, ".jpg"), CommonUtils.concat
                                (imageName, ".jpg")
                        , new ClientDetailPhotoCallback(activity, avatarFile));
            }
        }

        // Each query's first row holds the sum in column 0 and the invoice count in column 1. Only
        // the first row is read, and the fields are written only when a row exists.
        Cursor cursor = activity.dbHelper.queryClientOutstanding(clientId);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            activity.outstandingBalance = cursor.getDouble(0);
            activity.outstandingCount=cursor.getInt(1);
            // Rounds half up to cents through BigDecimal; a sum of 7.125, which is exact in
            // binary, becomes 7.13.
            activity.outstandingBalance = new BigDecimal(activity.outstandingBalance).setScale(2,
                    BigDecimal.ROUND_HALF_UP).doubleValue();
        }
        cursor.close();

        cursor=activity.dbHelper.queryClientOverdue(clientId,todayDate);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            activity.overdueBalance = cursor.getDouble(0);
            activity.overdueCount=cursor.getInt(1);
            activity.overdueBalance = new BigDecimal(activity.overdueBalance).setScale(
                    2, BigDecimal.ROUND_HALF_UP).doubleValue();
        }
        cursor.close();

        // Unlike the two sums above, the total is rounded after the cursor block, so it is rounded
        // even when the query returns no row.
        cursor=activity.dbHelper.queryClientTotal(clientId);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            activity.allBalance = cursor.getDouble(0);
            activity.allInvoiceCount=cursor.getInt(1);
        }
        cursor.close();
        activity.allBalance = new BigDecimal(activity.allBalance).setScale(
                2, BigDecimal.ROUND_HALF_UP).doubleValue();

    }

    /**
     * Routes results by the request codes this screen started with: 809 is the client edit from
     * the menu, 800 is the new invoice from the floating button, and 801 is any of the three
     * invoice lists.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful edit reloads the client, because the name, contact rows and address may
        // have changed.
        if (requestCode == 809) {
            if (resultCode == Activity.RESULT_OK) {
                dataChanged = true;

                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        loadClientData(ClientDetailActivityTab.this,clientId);
                        handler.sendEmptyMessage(0);
                    }
                });
            } else if (resultCode == 807) {
                setResult(Activity.RESULT_OK);
                finish();
            }
        } else if (requestCode == 800) {
            if (resultCode == Activity.RESULT_OK) {

                app.util.AppUtils.showSignUpDialogIfDue(this);

                dataChanged = true;
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        loadClientData(ClientDetailActivityTab.this,clientId);
                        handler.sendEmptyMessage(0);
                    }
                });
            }
        } else if (requestCode == 801) {
            if (resultCode == Activity.RESULT_OK) {
                dataChanged = true;
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        loadClientData(ClientDetailActivityTab.this,clientId);
                        handler.sendEmptyMessage(0);
                    }
                });
            }
        }
    }
    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back reports RESULT_OK only when a child screen changed data, so the caller can skip
        // refreshing otherwise.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (dataChanged) {
                setResult(Activity.RESULT_OK);
            }
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Every click source is one of the views registered in onCreate; the email, message and phone
     * rows only get here while the handler keeps them clickable.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.email_ll:
                // Sends to the client's single address with the type plain/text; this probe intent
                // is only used to list the apps that can handle it.
                Intent emailIntent = StringAndPrefsUtils.newIntent(Intent.ACTION_SEND);
                String[] recipients = {email};
                emailIntent.setType("plain/text");
                emailIntent.putExtra(Intent.EXTRA_EMAIL, recipients);
                List<Intent> resInfoList = new ArrayList<>();
                List<ResolveInfo> infoList = getPackageManager().queryIntentActivities(emailIntent, 0);
                if (!infoList.isEmpty()) {
                    Intent temp;
                    // offer only apps that look like mail clients
                    for (Iterator<ResolveInfo> iterator = infoList.iterator(); iterator.hasNext(); ) {
                        ResolveInfo resolveInfo = iterator.next();
                        temp = AppUtils.createTypedIntent(Intent.ACTION_SEND, "plain/text");
                        if ((resolveInfo.activityInfo.packageName.toLowerCase().contains("mail")) ||
                                (resolveInfo.activityInfo.name.toLowerCase().contains("mail")) || (resolveInfo.activityInfo.packageName.toLowerCase().contains("inbox"))
                                || (resolveInfo.activityInfo.packageName.toLowerCase().contains("com.fsck.k9")) || (resolveInfo.activityInfo.name.toLowerCase().contains("blue"))) {
                            temp.putExtra(Intent.EXTRA_EMAIL, recipients);
                            temp.setPackage(resolveInfo.activityInfo.packageName);
                            resInfoList.add(temp);
                        }
                    }
                    // The first kept intent becomes the chooser base and the rest are added as
                    // initial intents. With two matches, A and B, A is the base and B is listed
                    // beside it.
                    if (resInfoList.size() > 0) {
                        Intent first = resInfoList.remove(0);
                        Intent openInChooser = Intent.createChooser(first, "Send email");
                        Parcelable[] extraIntents = resInfoList.toArray(new Parcelable[0]);
                        openInChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);
                        try {
                            // Request code 3 is not among the codes onActivityResult acts on, so
                            // whatever the mail app returns is ignored.
                            startActivityForResult(openInChooser, 3);
                        } catch (Exception e) {
                            e.printStackTrace();
                            // The same toast covers three cases: no app resolves the intent, none
                            // passes the name filter, or starting the chooser throws.
                            Toast.makeText(ClientDetailActivityTab.this, getResources().getString(R.string.no_mail_app), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(ClientDetailActivityTab.this, getResources().getString(R.string.no_mail_app), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(ClientDetailActivityTab.this, getResources().getString(R.string.no_mail_app), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.message_ll:
                // A smsto: URI with ACTION_VIEW opens a messaging app addressed to the phone
                // number.
                Uri smsUri = Uri.parse(StringAndPrefsUtils.builderOf("smsto:").append(phone).toString());
                Intent smsIntent = new Intent(Intent.ACTION_VIEW, smsUri);
                startActivity(smsIntent);
                break;
            case R.id.phone_ll:
                Uri phoneUri = Uri.parse(StringAndPrefsUtils.builderOf("tel:").append(phone).toString());
                // ACTION_DIAL with a tel: URI opens the dialer with the number filled in, without
                // placing the call.
                Intent callIntent = new Intent(Intent.ACTION_DIAL, phoneUri);
                startActivity(callIntent);
                break;
            case R.id.outstanding_rl:
                // The type extra selects the list: 0 for outstanding, 1 for overdue, 2 for all.
                // All three share request code 801, so they are handled the same way on return.
                Intent outstandingIintent = new Intent(ClientDetailActivityTab.this, ClientInvoiceListTab.class);
                outstandingIintent.putExtra("type", 0);
                outstandingIintent.putExtra("client_id", clientId);
                outstandingIintent.putExtra("client_name", clientName);
                startActivityForResult(outstandingIintent, 801);
                break;
            case R.id.overdue_rl:
                Intent overdueIintent = new Intent(ClientDetailActivityTab.this, ClientInvoiceListTab.class);
                overdueIintent.putExtra("type", 1);
                overdueIintent.putExtra("client_id", clientId);
                overdueIintent.putExtra("client_name", clientName);
                startActivityForResult(overdueIintent, 801);
                break;

            case R.id.all_invoice_rl:
                Intent allIintent = new Intent(ClientDetailActivityTab.this, ClientInvoiceListTab.class);
                allIintent.putExtra("type", 2);
                allIintent.putExtra("client_id", clientId);
                allIintent.putExtra("client_name", clientName);
                startActivityForResult(allIintent, 801);
                break;

            case R.id.floatBtn:
                // data_type 0 is passed with the client id; the result comes back under request
                // code 800.
                Intent toAddInvoice = new Intent(ClientDetailActivityTab.this, AddInvoiceActivityTab.class);
                toAddInvoice.putExtra("client_id", clientId);
                toAddInvoice.putExtra("data_type", 0);
                startActivityForResult(toAddInvoice, 800);
                break;
        }
    }


    /**
     * Inflates the edit menu and keeps the edit item always visible as an action.
     */
    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_edit, menu);
        MenuItem item = menu.findItem(R.id.edit);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.edit:
                // Opens the client form in edit mode for this id; its result is handled under
                // request code 809.
                Intent intent = new Intent(ClientDetailActivityTab.this, AddClientActivityTab.class);
                intent.putExtra("isEdit", true);
                intent.putExtra("client_id", clientId);
                startActivityForResult(intent, 809);
                break;
            // The toolbar's home item follows the same rule as back: RESULT_OK only when
            // dataChanged was set.
            case android.R.id.home:
                if (dataChanged) {
                    setResult(Activity.RESULT_OK);
                }
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public final void onRestart() {
        super.onRestart();
        // When the application flag is set and a non-empty password is stored, the flag is cleared
        // first and the password screen is started in a new task, so it is shown once per flag
        // setting.
        if (MyApplication.needsPasswordCheck) {
            SharedPreferences preferences = getSharedPreferences("com.appxy.invoice", Context.MODE_PRIVATE);
            String password = preferences.getString("password", null);
            if (!TextUtils.isEmpty(password)) {
                MyApplication.needsPasswordCheck = false;
                Intent intent = new Intent();
                intent.setClass(ClientDetailActivityTab.this, SecurityRestartActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }
    }

}
