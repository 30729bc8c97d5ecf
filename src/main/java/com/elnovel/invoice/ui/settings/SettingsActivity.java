/*
 * Hosts the settings menu. Clicks are routed by view id to the individual settings screens, to an
 * account screen chosen by whether an email is stored, to a manual sync, and to a feedback email.
 * The manual sync runs on a single-thread executor: it pulls cloud data, uploads pending data,
 * saves the request time as the last sync time in preferences, and then posts to syncHandler,
 * which hides the progress bar and shows that time on the main thread. The last sync time is read
 * from preferences only when a user id is set and the login state is non-zero.
 */
package com.elnovel.invoice.ui.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import app.invoice.InvoiceDao;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.ui.login.SignUpActivity;
import com.elnovel.invoicepro.a.R;

import base.BaseActivity;
import androidx.appcompat.app.ActionBar;
import app.invoice.SyncHelper;
import app.outline.StringAndPrefsUtils;
import app.util.AppUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SettingsActivity extends BaseActivity implements View.OnClickListener {

    public ProgressBar syncProgress;
    public TextView lastSyncView;

    public ExecutorService executor;
    /**
     * Built with the looper of the thread that constructs the activity, which is the main thread,
     * so handleMessage can update views; it ignores the message content.
     */
    public Handler syncHandler = new Handler(Looper.myLooper()){
        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            syncProgress.setVisibility(View.GONE);
            // Zero means no sync is recorded; for example, a failed first sync leaves lastSyncTime
            // at 0 and the label hidden.
            if(lastSyncTime> 0){
                lastSyncView.setVisibility(View.VISIBLE);
                lastSyncView.setText(getResources().getString(R.string.last_sync)+" "+ AppUtils.formatDateTime(lastSyncTime));
            }else{
                lastSyncView.setVisibility(View.GONE);
            }
        }
    };
    public InvoiceDao dataHelper;
    public SharedPreferences prefs;
    /**
     * Written by the sync worker thread and read by the handler on the main thread once the
     * message arrives.
     */
    public long lastSyncTime;
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);



        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.settings);

        dataHelper = new InvoiceDao(this);
        prefs = getSharedPreferences("com.appxy.invoice", MODE_PRIVATE);
        // Without a user id or with login state 0, lastSyncTime stays 0 and the label starts
        // hidden.
        if(!TextUtils.isEmpty(MyApplication.userId) && MyApplication.loginState != 0){
            lastSyncTime = prefs.getLong("last_sync_time",0);
        }

        syncProgress = findViewById(R.id.sync_pro);
        lastSyncView = findViewById(R.id.time_tv);
        if(lastSyncTime> 0){
            lastSyncView.setVisibility(View.VISIBLE);
            lastSyncView.setText(getResources().getString(R.string.last_sync)+" "+ AppUtils.formatDateTime(lastSyncTime));
        }else{
            lastSyncView.setVisibility(View.GONE);
        }
        executor =Executors.newSingleThreadExecutor();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (executor != null) {
            executor.shutdown();
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {

        finish();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Request codes for the currency and account-binding screens; onActivityResult passes every
     * result straight to the base class.
     */
    private static final int CURRENCY = 881;
    private static final int ACCOUNT = 904;

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {

        int id = view.getId();
        switch (id) {
            case R.id.item_label:
                 startActivity(new Intent(this, CustomLabelsActivity.class));
                break;
            case R.id.item_invoice_design:
                startActivity(new Intent(this, InvoiceStyleActivity.class));
                break;
            case R.id.item_company:
                startActivity(new Intent(this, CompanyActivity.class));

                break;
            case R.id.item_security:
                startActivity(new Intent(this, SecurityActivity.class));

                break;
            case R.id.item_currency:
                startActivityForResult(new Intent(this, CurrencyActivity.class), CURRENCY);


                break;
            case R.id.item_payment_ins:
                startActivity(new Intent(this, PaymentInsSetUpActivity.class));
                break;


                // With no stored email for the user, sign-up opens in email-binding mode; with
                // one, the account screen opens.
                case R.id.item_account:
                    String email = null;

                    if (!TextUtils.isEmpty(MyApplication.userId)) {
                        email = dataHelper.getUserEmail(MyApplication.userId);
                    }

                    Log.e("email>>>>", "" + email + " " + MyApplication.userId);

                    if(TextUtils.isEmpty(email)){
                        Intent intent = new Intent(this,SignUpActivity.class);
                        intent.putExtra("bind_email", true);
                        startActivityForResult(intent,ACCOUNT);
                    }else{
                        startActivity(new Intent(this,AccountActivity.class));
                    }

                    break;

            case R.id.item_tax:
            {
                startActivity(new Intent(this,TaxActivity.class));
            }
                break;

            case R.id.item_discount_markup:

                startActivity(new Intent(this,SetDiscountMarkupActivity.class));
                break;

                case R.id.item_expense_category:{
                    startActivity(new Intent(this,ExpenseCategoryActivity.class));
                }
                break;

                case R.id.item_sync:
                {
                    // Sync needs a user id and a non-zero login state; otherwise the click does
                    // nothing and the progress bar stays hidden.
                    if(TextUtils.isEmpty(MyApplication.userId) || MyApplication.loginState == 0){
                        return;
                    }
                    syncProgress.setVisibility(View.VISIBLE);
                    // Runs a full sync off the main thread, then refreshes the last sync time
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            // The network time is read before syncing and serves as both the
                            // upload request time and the recorded last sync time.
                            long requestTime = AppUtils.getNetworkTime();
                            // Any exception skips the time update, but the handler message is
                            // still sent afterwards so the progress bar always gets hidden.
                            try {
                                SyncHelper.syncFromCloud(SettingsActivity.this, dataHelper, MyApplication.userId, 0L, false);
                                SyncHelper.uploadPendingData(SettingsActivity.this, dataHelper, MyApplication.userId, requestTime);
                                lastSyncTime = requestTime;
                                // commit writes synchronously, which here blocks only the worker
                                // thread.
                                prefs.edit().putLong("last_sync_time", requestTime).commit();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            syncHandler.sendEmptyMessage(0);
                        }
                    });
                }
                break;

                case R.id.item_about:
                 startActivity(new Intent(this,AboutActivity.class));
                break;
            case R.id.item_help:
                Intent email1= StringAndPrefsUtils.newIntent("android.intent.action.SEND");
                String body = "";
                String[] emails = {"feedback@support.example"};
                email1.setType("plain/text");
                // The body holds the user id, device model, Android release and app version name,
                // one per line.
                body = body+"userID :" + MyApplication.userId + "\n" + "Model : " + Build.MODEL + "\n" + "Release : " + "Android " + Build.VERSION.RELEASE + "\n" + "App : " + AppUtils.getAppVersionName(this) + "\n";
                List<Intent> intents = new ArrayList<>();

                // Lists every activity that handles the send intent, then keeps only those whose
                // lower-cased package or activity name contains one of a few mail-related
                // fragments.
                List<android.content.pm.ResolveInfo> list = getPackageManager().queryIntentActivities(email1,0);
                if (!list.isEmpty()){
                    for(android.content.pm.ResolveInfo info:list){
                        // Each candidate gets its own ACTION_SEND intent pinned to its package.
                        Intent sendIntent = app.invoice.AppUtils.createTypedIntent(Intent.ACTION_SEND,"plain/text");
                        if(info.activityInfo.packageName.toLowerCase().contains("mail")||
                                info.activityInfo.name.toLowerCase().contains("mail")||info.activityInfo.packageName.toLowerCase().contains("inbox")||
                                info.activityInfo.packageName.toLowerCase().contains("com.fsck.k9")
                                || info.activityInfo.name.toLowerCase().contains("blue")){

                            sendIntent.putExtra(Intent.EXTRA_EMAIL, emails);
                            sendIntent.putExtra(Intent.EXTRA_SUBJECT,"BeeInvoice Feedback - Android");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, body);
                            sendIntent.setPackage(info.activityInfo.packageName);
                            intents.add(sendIntent);
                        }
                    }

                    // The first kept intent becomes the chooser's main target and the rest are
                    // added as initial intents; with no match, or if starting the chooser throws,
                    // a no-mail-app toast is shown.
                    if(intents.size()>0){

                        Intent chooser = Intent.createChooser(intents.remove(0), "Send email");
                        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents.toArray(new Parcelable[0]));
                        try {
                            startActivityForResult(chooser,3);
                        }catch (Exception e){
                            e.printStackTrace();
                            Toast.makeText(this,getResources().getString(R.string.no_mail_app), Toast.LENGTH_SHORT).show();
                        }
                    }else {

                        Toast.makeText(this,getResources().getString(R.string.no_mail_app), Toast.LENGTH_SHORT).show();

                    }

                }else {
                    Toast.makeText(this,getResources().getString(R.string.no_mail_app), Toast.LENGTH_SHORT).show();
                }


                break;

            default:
                break;
        }
    }
}
