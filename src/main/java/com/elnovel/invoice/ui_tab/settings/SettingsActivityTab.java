/*
 * Hosts one settings page at a time inside a frame. Each menu click removes every current fragment
 * and then adds the chosen one, except the feedback-email and sync items. Sync runs on a
 * single-thread executor: it pulls cloud data, uploads pending data, stores the sync time in
 * shared preferences, and posts to a main-thread handler that hides the progress bar and redraws
 * the "last sync" label. Activity results and permission results are passed on to the hosted
 * fragments. Fragments register themselves as password or design listeners when they attach.
 * Backspace presses step focus back through four-digit PIN fields, and the font scale is forced
 * back to the default.
 */
package com.elnovel.invoice.ui_tab.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import app.invoice.InvoiceDao;
import androidx.fragment.app.FragmentManager;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoicepro.a.R;

import base.BaseActivity;

import app.settings.AccountFragment;
import app.settings.CategoryFragment;
import app.settings.CompanyListFragment;
import app.settings.CurrencySettingsFragment;
import app.settings.CustomLabelsFragment;
import app.settings.DiscountMarkupFragment;
import app.settings.HelpFragment;
import app.settings.InvoiceDesignFragment;
import app.settings.PasswordConfirmFragment;
import app.settings.PasswordFragment;
import app.settings.PaymentInsFragment;
import app.settings.SecuritySettingsFragment;
import app.settings.TaxFragment;

import app.util.AppUtils;
import app.invoice.SyncHelper;


import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.callback.DesignMenuListener;
import app.callback.SelectionListener;
import app.callback.VisibilityListener;

/**
 * The VisibilityListener callbacks onPasswordConfirmed and onPasswordSaved do nothing themselves;
 * they pass a code on to progressListener when one is set.
 */
public class SettingsActivityTab extends BaseActivity implements View.OnClickListener, VisibilityListener {
    public TextView lastSyncView;
    public ProgressBar syncProgress;
    public InvoiceDao database;
    public SharedPreferences preferences;
    /**
     * Stays 0 unless onCreate finds a signed-in user, meaning userId is non-empty and loginState
     * is non-zero. The sync task writes it on the executor thread before it sends the handler
     * message, and handleMessage reads it afterwards.
     */
    public long lastSyncTime;
    /**
     * One worker thread, so repeated sync clicks queue up and run one after another instead of
     * overlapping. It is created at the end of onCreate.
     */
    public ExecutorService executor;
    /**
     * Set only in onAttachFragment, when a SecuritySettingsFragment attaches. Until then it is
     * null and the password callbacks are dropped.
     */
    public SelectionListener progressListener;
    /**
     * Set when an InvoiceDesignFragment attaches. It is not reset when that fragment is later
     * removed, so saveDesign keeps reaching the last design fragment that attached.
     */
    public DesignMenuListener refreshListener;
    /**
     * Built during field initialisation, so it binds to the looper of the thread that constructs
     * the activity. That lets the worker thread hand UI updates back to that thread.
     */
    public StatusHandler statusHandler = new StatusHandler(Looper.myLooper());

    /**
     * Ignores the message's contents; any message means "a sync attempt ended". It then re-derives
     * the label from lastSyncTime.
     */
    public class StatusHandler extends Handler {
        StatusHandler(Looper looper) {
            super(looper);
        }

        @Override
        public final void handleMessage(Message message) {
            super.handleMessage(message);
            // Hidden on success and on failure alike, because the sync task sends the message in
            // both cases.
            syncProgress.setVisibility(View.GONE);
            // After a failed sync, lastSyncTime keeps its earlier value. A user who had synced
            // before still sees the older time; one who never synced sees no label.
            if (lastSyncTime>0){
                lastSyncView.setVisibility(View.VISIBLE);
                String lastSyncString=getResources().getString(R.string.last_sync)+" "
                        +AppUtils.formatDateTime(lastSyncTime);
                lastSyncView.setText(lastSyncString);
            }else {
                lastSyncView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Removes every fragment the manager currently holds in a single transaction. Callers then
     * queue the add of the new page, and because transactions commit in order, only the new page
     * remains.
     */
    public final void clearFragmentStack() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        List<Fragment> fragments = fragmentManager.getFragments();
        // With no fragments the begun transaction is simply dropped and nothing is committed.
        if (fragments.size() > 0) {
            Iterator it = fragments.iterator();
            while (it.hasNext()) {
                Fragment fragment = (Fragment) it.next();
                transaction.remove(fragment);
            }
            transaction.commit();
        }
    }

    /**
     * Relays the fixed code 906 to the security settings fragment, if one has attached.
     */
    @Override
    public final void onPasswordConfirmed() {
        if (this.progressListener != null) {
            this.progressListener.onSelected(906);
        }
    }

    /**
     * If the font scale is anything other than 1.0, the resources are updated with a freshly
     * defaulted Configuration, so the system font-size setting is ignored here. For example, with
     * a scale of 1.3 the first call replaces it and returns 1.0 from then on; later calls see 1.0
     * and skip the update.
     */
    @Override
    public final Resources getResources() {
        Resources resources = super.getResources();
        Configuration configuration = resources.getConfiguration();
        if (configuration.fontScale != 1.0f) {
            Configuration newConfiguration = new Configuration();
            newConfiguration.setToDefaults();
            resources.updateConfiguration(newConfiguration, resources.getDisplayMetrics());
        }
        return resources;
    }

    @Override
    public final void onPasswordSaved() {
        if (this.progressListener != null) {
            this.progressListener.onSelected(905);
        }
    }

    /**
     * Request code 904 comes only from the account item, which starts SettingsSignUpActivity.
     * Every other code, including 3 from the email chooser, is forwarded to each hosted fragment.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != 904) {
            Iterator it = getSupportFragmentManager().getFragments().iterator();
            while (it.hasNext()) {
                ((Fragment) it.next()).onActivityResult(requestCode, resultCode, data);
            }
        } else if (resultCode == Activity.RESULT_OK) {
            // No clearFragmentStack call is needed here, because the account click already cleared
            // the frame before launching sign-up. A cancelled sign-up therefore leaves the frame
            // empty.
            Fragment fragment = new AccountFragment();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.setting_frame, fragment, null);
            transaction.show(fragment);
            transaction.commit();
        }
    }

    /**
     * Each page case clears the frame and then adds and shows a new fragment instance, so every
     * click builds a fresh page. Unknown ids fall to default and do nothing.
     */
    @Override
    public void onClick(View v) {
        Intent intent;
        FragmentTransaction transaction;
        switch (v.getId()) {
            case R.id.item_about:
                clearFragmentStack();
                Fragment fragment = new HelpFragment();
                transaction = getSupportFragmentManager().beginTransaction();
                transaction.add(R.id.setting_frame, fragment, null);
                transaction.show(fragment);
                transaction.commit();
                return;
            case R.id.item_account:
                clearFragmentStack();
                // The email is looked up only when a user id exists. An empty id or an empty
                // stored email both count as signed out.
                String username = "";
                if (!TextUtils.isEmpty(MyApplication.userId)) {
                    username = database.getUserEmail(MyApplication.userId);
                }
                if (TextUtils.isEmpty(username)) {
                    // The result arrives in onActivityResult under 904, where a RESULT_OK adds the
                    // account page.
                    startActivityForResult(new Intent(this, SettingsSignUpActivity.class), 904);
                    return;
                }
                Fragment accountFragment = new AccountFragment();
                transaction = getSupportFragmentManager().beginTransaction();
                transaction.add(R.id.setting_frame, accountFragment, null);
                transaction.show(accountFragment);
                transaction.commit();
                return;
            case R.id.item_company:
                clearFragmentStack();
                Fragment comFrg = new CompanyListFragment();
                transaction = getSupportFragmentManager().beginTransaction();
                transaction.add(R.id.setting_frame, comFrg, null);
                transaction.show(comFrg);
                transaction.commit();
                return;
            case R.id.item_currency:
                clearFragmentStack();
                Fragment tierFrg = new CurrencySettingsFragment();
                transaction = getSupportFragmentManager().beginTransaction();
                transaction.add(R.id.setting_frame, tierFrg, null);
                transaction.show(tierFrg);
                transaction.commit();
                return;
            case R.id.item_discount_markup:
                clearFragmentStack();
                Fragment custFrg = new DiscountMarkupFragment();
                transaction = getSupportFragmentManager().beginTransaction();
                transaction.add(R.id.setting_frame, custFrg, null);
                transaction.show(custFrg);
                transaction.commit();
                return;
            case R.id.item_expense_category:
                clearFragmentStack();
                Fragment cateFrg = new CategoryFragment();
                transaction = getSupportFragmentManager().beginTransaction();
                transaction.add(R.id.setting_frame, cateFrg, null);
                transaction.show(cateFrg);
                transaction.commit();
                return;
            case R.id.item_help:
                // Used only to ask the package manager which activities can handle a send. The
                // intents actually launched are built per app below.
                intent = new Intent("android.intent.action.SEND");
                String[] strArr = new String[]{"feedback@invoice-app.example"};
                intent.setType("plain/text");
                intent.putExtra("android.intent.extra.EMAIL", strArr);
                // The body carries the user id, device model, Android release and app version.
                String emailText = "" +
                        "userID :" + MyApplication.userId + "\n" +
                        "Model : " + android.os.Build.MODEL + "\n" +
                        "Release : Android " + android.os.Build.VERSION.RELEASE + "\n" +
                        "App : " + AppUtils.getAppVersionName(this) + "\n";
                String subject = "Invoice App Feedback - Android";

                List<Intent> targetedSendIntents = new ArrayList<>();
                PackageManager pm = getPackageManager();
                List<ResolveInfo> activities = pm.queryIntentActivities(intent, 0);
                // No resolver at all, no resolver passing the name filter, and a failed launch all
                // end in the same "no mail app" toast.
                if (!activities.isEmpty()) {
                    for (ResolveInfo info : activities) {
                        Intent targetedSendIntent = app.invoice.AppUtils.createTypedIntent("android.intent.action.SEND", "plain/text");
                        // Names are lowercased, so the substring match ignores case. A resolver is
                        // kept if its package or activity name contains one of the listed
                        // fragments. Each kept app gets its own intent, pinned to that package and
                        // carrying recipient, subject and body.
                        if (info.activityInfo.packageName.toLowerCase().contains("mail") ||
                                info.activityInfo.name.toLowerCase().contains("mail") ||
                                info.activityInfo.packageName.toLowerCase().contains("inbox") ||
                                info.activityInfo.packageName.toLowerCase().contains("com.fsck.k9") ||
                                info.activityInfo.name.toLowerCase().contains("blue")) {
                            targetedSendIntent.putExtra("android.intent.extra.EMAIL", strArr);
                            targetedSendIntent.putExtra("android.intent.extra.SUBJECT", subject);
                            targetedSendIntent.putExtra("android.intent.extra.TEXT", emailText);
                            targetedSendIntent.setPackage(info.activityInfo.packageName);
                            targetedSendIntents.add(targetedSendIntent);
                        }
                    }
                    if (targetedSendIntents.size() > 0) {
                        // The first matched intent becomes the chooser's main target, and the rest
                        // go in as initial intents so all of them are listed. For example, three
                        // matches give one main target plus two extras.
                        Intent chooserIntent = Intent.createChooser(targetedSendIntents.remove(0), "Send email");//弹出可进入的应用弹窗
                        chooserIntent.putExtra("android.intent.extra.INITIAL_INTENTS", targetedSendIntents.toArray(new Parcelable[0]));
                        try {
                            // Request code 3 gets no special handling; its result is forwarded to
                            // the fragments like any other non-904 result.
                            startActivityForResult(chooserIntent, 3);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(this, getResources().getString(R.string.no_mail_app), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(this, getResources().getString(R.string.no_mail_app), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(this, getResources().getString(R.string.no_mail_app), Toast.LENGTH_SHORT).show();
                }

                return;
            case R.id.item_invoice_design:
                clearFragmentStack();
                Fragment designFrg = new InvoiceDesignFragment();
                transaction = getSupportFragmentManager().beginTransaction();
                transaction.add(R.id.setting_frame, designFrg, null);
                transaction.show(designFrg);
                transaction.commit();
                return;
            case R.id.item_label:
                clearFragmentStack();
                Fragment labFrg = new CustomLabelsFragment();
                transaction = getSupportFragmentManager().beginTransaction();
                transaction.add(R.id.setting_frame, labFrg, null);
                transaction.show(labFrg);
                transaction.commit();
                return;
            case R.id.item_payment_ins:
                clearFragmentStack();
                Fragment payFrg = new PaymentInsFragment();
                transaction = getSupportFragmentManager().beginTransaction();
                transaction.add(R.id.setting_frame, payFrg, null);
                transaction.show(payFrg);
                transaction.commit();
                return;
            case R.id.item_security:
                clearFragmentStack();
                Fragment secFrg = new SecuritySettingsFragment();
                transaction = getSupportFragmentManager().beginTransaction();
                transaction.add(R.id.setting_frame, secFrg, null);
                transaction.show(secFrg);
                transaction.commit();
                return;
            case R.id.item_sync:
                // Signed-out users get no feedback: the click returns without showing progress.
                if (!TextUtils.isEmpty(MyApplication.userId) && MyApplication.loginState != 0) {
                    syncProgress.setVisibility(View.VISIBLE);
                    executor.execute(new Runnable() {
                        @Override
                        public final void run() {
                            // Fetched before any sync work, so the stored sync time is the moment
                            // the sync started. The same value is handed to the upload step.
                            long currentTime = AppUtils.getNetworkTime();
                            try {
                                // Pulls cloud data first, then uploads pending local changes.
                                SyncHelper.syncFromCloud(SettingsActivityTab.this, database, MyApplication.userId, 0, false);
                                SyncHelper.uploadPendingData(SettingsActivityTab.this, database, MyApplication.userId, currentTime);
                                // Reached only if both steps finish without throwing. Any
                                // exception skips the update and the preference write, so the
                                // previous time remains.
                                lastSyncTime=currentTime;
                                // commit() writes synchronously, which is done here on the worker
                                // thread rather than the UI thread.
                                preferences.edit().putLong("last_sync_time", currentTime).commit();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Sent after the try block, so the UI is told the attempt ended even
                            // when the sync threw.
                            statusHandler.sendEmptyMessage(0);
                        }
                    });
                    return;
                } else {
                    return;
                }
            case R.id.item_tax:
                clearFragmentStack();
                Fragment taxFrg = new TaxFragment();
                transaction = getSupportFragmentManager().beginTransaction();
                transaction.add(R.id.setting_frame, taxFrg, null);
                transaction.show(taxFrg);
                transaction.commit();
                return;
            default:
                return;
        }
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        // Calling getResources re-applies the default font scale before the superclass handles the
        // new configuration.
        if (newConfig.fontScale != 1.0f) {
            getResources();
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_tab);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.settings);
        // The DAO and preferences are created before the views, because the label's first state is
        // computed from the stored sync time.
        this.database = new InvoiceDao(this);
        preferences= getSharedPreferences("com.appxy.invoice", Context.MODE_PRIVATE);
        // A stored time is ignored for signed-out users, so they never see the label.
        if (!TextUtils.isEmpty(MyApplication.userId) && MyApplication.loginState != 0){
            lastSyncTime=preferences.getLong("last_sync_time",0);
        }
        syncProgress=findViewById(R.id.sync_pro);
        lastSyncView=findViewById(R.id.time_tv);
        // Same rule as in StatusHandler.handleMessage: a positive time shows "last sync" plus the
        // formatted date, and zero hides the label.
        if (lastSyncTime>0){
            lastSyncView.setVisibility(View.VISIBLE);
            String lastSyncString=getResources().getString(R.string.last_sync)+" "
                    +AppUtils.formatDateTime(lastSyncTime);
            lastSyncView.setText(lastSyncString);
        }else {
            lastSyncView.setVisibility(View.GONE);
        }
        executor= Executors.newSingleThreadExecutor();
    }

    /**
     * Checks every hosted fragment on each key press. The event is always passed on to the
     * superclass, so the key keeps its usual effect.
     */
    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        List<Fragment> fragments = this.getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragments) {
            if (fragment instanceof PasswordFragment) {
                PasswordFragment passwordFragment = (PasswordFragment) fragment;
                // Backspace clears the focused digit and steps back to the previous one
                if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN) {
                    // The first digit has no earlier field to move to, so it is only cleared.
                    if (passwordFragment.firstInput.isFocused()) {
                        passwordFragment.firstInput.setText("");
                    } else if (passwordFragment.secondInput.isFocused()) {
                        passwordFragment.secondInput.setText("");
                        // Besides clearing its own digit, each later field becomes unfocusable and
                        // the previous field is cleared too. For example, with digits 1, 2 and 3
                        // entered and focus on the third, one backspace leaves only 1, with focus
                        // on the second field.
                        passwordFragment.secondInput.setFocusable(false);
                        passwordFragment.firstInput.setFocusableInTouchMode(true);
                        passwordFragment.firstInput.setFocusable(true);
                        passwordFragment.firstInput.requestFocus();
                        if (passwordFragment.firstInput.getText() != null && passwordFragment.firstInput.getText().toString().length() > 0) {
                            passwordFragment.firstInput.setText("");
                        }
                        passwordFragment.firstInput.setSelection(0);
                    } else if (passwordFragment.thirdInput.isFocused()) {
                        passwordFragment.thirdInput.setText("");
                        passwordFragment.thirdInput.setFocusable(false);
                        passwordFragment.secondInput.setFocusableInTouchMode(true);
                        passwordFragment.secondInput.setFocusable(true);
                        passwordFragment.secondInput.requestFocus();
                        if (passwordFragment.secondInput.getText() != null && passwordFragment.secondInput.getText().toString().length() > 0) {
                            passwordFragment.secondInput.setText("");
                        }
                        passwordFragment.secondInput.setSelection(0);
                    } else if (passwordFragment.fourthInput.isFocused()) {
                        passwordFragment.fourthInput.setText("");
                        passwordFragment.fourthInput.setFocusable(false);
                        passwordFragment.thirdInput.setFocusableInTouchMode(true);
                        passwordFragment.thirdInput.setFocusable(true);
                        passwordFragment.thirdInput.requestFocus();
                        if (passwordFragment.thirdInput.getText() != null && passwordFragment.thirdInput.getText().toString().length() > 0) {
                            passwordFragment.thirdInput.setText("");
                        }
                        passwordFragment.thirdInput.setSelection(0);
                    }
                }
            } else if (fragment instanceof PasswordConfirmFragment) {
                PasswordConfirmFragment confirmFragment = (PasswordConfirmFragment) fragment;
                // Backspace clears the focused digit and steps back to the previous one
                if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN) {
                    // The same backward-stepping rule as the PIN entry above, applied to the
                    // confirmation fields.
                    if (confirmFragment.pswDigit1Edit.isFocused()) {
                        confirmFragment.pswDigit1Edit.setText("");
                    } else if (confirmFragment.pswDigit2Edit.isFocused()) {
                        confirmFragment.pswDigit2Edit.setText("");
                        confirmFragment.pswDigit2Edit.setFocusable(false);
                        confirmFragment.pswDigit1Edit.setFocusableInTouchMode(true);
                        confirmFragment.pswDigit1Edit.setFocusable(true);
                        confirmFragment.pswDigit1Edit.requestFocus();
                        if (confirmFragment.pswDigit1Edit.getText() != null && confirmFragment.pswDigit1Edit.getText().toString().length() > 0) {
                            confirmFragment.pswDigit1Edit.setText("");
                        }
                        confirmFragment.pswDigit1Edit.setSelection(0);
                    } else if (confirmFragment.pswDigit3Edit.isFocused()) {
                        confirmFragment.pswDigit3Edit.setText("");
                        confirmFragment.pswDigit3Edit.setFocusable(false);
                        confirmFragment.pswDigit2Edit.setFocusableInTouchMode(true);
                        confirmFragment.pswDigit2Edit.setFocusable(true);
                        confirmFragment.pswDigit2Edit.requestFocus();
                        if (confirmFragment.pswDigit2Edit.getText() != null && confirmFragment.pswDigit2Edit.getText().toString().length() > 0) {
                            confirmFragment.pswDigit2Edit.setText("");
                        }
                        confirmFragment.pswDigit2Edit.setSelection(0);
                    } else if (confirmFragment.pswDigit4Edit.isFocused()) {
                        confirmFragment.pswDigit4Edit.setText("");
                        confirmFragment.pswDigit4Edit.setFocusable(false);
                        confirmFragment.pswDigit3Edit.setFocusableInTouchMode(true);
                        confirmFragment.pswDigit3Edit.setFocusable(true);
                        confirmFragment.pswDigit3Edit.requestFocus();
                        if (confirmFragment.pswDigit3Edit.getText() != null && confirmFragment.pswDigit3Edit.getText().toString().length() > 0) {
                            confirmFragment.pswDigit3Edit.setText("");
                        }
                        confirmFragment.pswDigit3Edit.setSelection(0);
                    }
                }
            } else if (fragment instanceof InvoiceDesignFragment && this.refreshListener != null) {
                this.refreshListener.saveDesign();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Every menu item, including the toolbar home button, saves the design if a design listener
     * has attached and then closes the activity.
     */
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (this.refreshListener != null) {
            this.refreshListener.saveDesign();
        }
        finish();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Permission results are passed to every hosted fragment. A fragment that made no request
     * receives them as well.
     */
    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (Fragment fragment : this.getSupportFragmentManager().getFragments()) {
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * The casts assume these fragment classes implement the listener interfaces; if one did not,
     * attaching it would throw ClassCastException.
     */
    @Override
    public final void onAttachFragment(Fragment fragment) {
        if (fragment instanceof SecuritySettingsFragment) {
            this.progressListener = (SelectionListener) fragment;
        }
        if (fragment instanceof InvoiceDesignFragment) {
            this.refreshListener = (DesignMenuListener) fragment;
        }
    }

    /**
     * Adds nothing beyond the superclass teardown.
     */
    @Override
    public final void onDestroy() {
        super.onDestroy();
    }
}
