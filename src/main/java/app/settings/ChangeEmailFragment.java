/*
 * Lets a signed-in user move their account to a new email address. The save menu item checks the
 * password and email fields on the UI thread, shows a progress dialog and hands the cloud work to
 * a single-thread executor. The worker compares the entered password with the current account's
 * cloud record and refuses an address that already has a record. It then saves the record under
 * the new email and deletes the row under the old one. Each outcome is sent to ResultHandler as a
 * code (-1, 0, 1 or 2), and code 2 wipes local session state and restarts the app at
 * ActivityEmpty.
 */
package app.settings;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;
import app.invoice.InvoiceDao;
import androidx.fragment.app.FragmentManager;

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapper;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.aws.DynamoDB.table.InvoiceTable;
import com.elnovel.invoice.ui.login.ActivityEmpty;
import com.elnovel.invoicepro.a.R;
import com.google.android.material.appbar.AppBarLayout;

import cloud.CloudSync;
import app.list.NoClickFragment;
import app.outline.StringAndPrefsUtils;
import app.util.AppUtils;

import java.util.concurrent.ExecutorService;

public final class ChangeEmailFragment extends NoClickFragment {
    public ProgressDialog progressDialog;
    public EditText passwordField;
    public EditText emailField;
    public ImageView showPasswordIcon;
    public Context context;

    /**
     * Tracks whether the password field currently shows plain text; the eye icon flips this flag
     * and its own image together.
     */
    public Boolean passwordVisible = false;
    public InvoiceDao dataHelper;
    public SharedPreferences prefs;

    /**
     * Despite the name, holds the trimmed password text as typed; it is set on the UI thread
     * before the executor task starts, and that task compares it with the cloud record's stored
     * password.
     */
    public String encryptedPassword = null;
    /**
     * Holds the trimmed new email; the worker uses it as the lookup key for the duplicate check
     * and then as both the data ID and the email of the saved record.
     */
    public String encryptedEmail = null;

    /**
     * A single worker thread, so repeated saves run one after another rather than at the same
     * time; it is shut down in onDestroy.
     */
    public ExecutorService executor;
    /**
     * Bound to the looper of the thread that constructs the fragment, normally the main thread, so
     * handleMessage can dismiss the dialog and show toasts.
     */
    public ResultHandler resultHandler = new ResultHandler(Looper.myLooper());

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        // Kept for onCreate, which runs after onAttach and needs it to build the DAO and read the
        // preferences.
        this.context = context;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dataHelper = new InvoiceDao(context);
        prefs = AppUtils.getAppPreferences(context);
        executor = java.util.concurrent.Executors.newSingleThreadExecutor();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops new tasks from being accepted; an email change already running is left to finish.
        executor.shutdown();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.activity_change_email, container, false);

        final AppBarLayout appBarLayout = view.findViewById(R.id.appbar);
        appBarLayout.setVisibility(View.VISIBLE);

        final Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.inflateMenu(R.menu.menu_save);

        // Finds the toolbar's title TextView by matching its text against the change_email string,
        // then stretches it across the toolbar and centers its text.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            final View child = toolbar.getChildAt(i);
            if (child instanceof TextView) {
                final TextView textView = (TextView) child;
                if (context.getResources().getString(R.string.change_email).equals(textView
                        .getText())) {
                    textView.setGravity(Gravity.CENTER);
                    final Toolbar.LayoutParams lp = new Toolbar.LayoutParams(
                            Toolbar.LayoutParams.MATCH_PARENT);
                    lp.gravity = Gravity.CENTER;

                    textView.setLayoutParams(lp);
                }
            }
        }

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The back arrow closes this screen by removing the fragment in a fresh
                // transaction.
                final FragmentManager fragmentManager =
                        getFragmentManager();

                final FragmentTransaction fragmentTransaction =
                        StringAndPrefsUtils.beginTransaction(fragmentManager,
                                fragmentManager);
                fragmentTransaction.remove(ChangeEmailFragment.this);
                fragmentTransaction.commit();
            }
        });
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(final MenuItem item) {
                final int id = item.getItemId();
                // Checks run in order: password, email, email format. The first failure shows its
                // toast and returns true, so nothing is sent to the cloud.
                if (id == R.id.save) {
                    if (passwordField.getText() == null ||
                            TextUtils.isEmpty(passwordField.getText().toString().trim())) {
                        Toast.makeText(context, R.string.enter_psw, Toast.LENGTH_LONG).show();
                        return true;
                    } else {
                        encryptedPassword = app.invoice.AppUtils.getTrimmedText(passwordField);
                    }

                    if (emailField.getText() == null ||
                            TextUtils.isEmpty(emailField.getText().toString().trim())) {
                        Toast.makeText(context, R.string.enter_email, Toast.LENGTH_LONG).show();
                        return true;
                    } else {
                        encryptedEmail = app.invoice.AppUtils.getTrimmedText(emailField);
                    }

                    if (!AppUtils.isValidEmail(encryptedEmail)) {
                        Toast.makeText(context, R.string.email_format_not_match, Toast
                                .LENGTH_LONG).show();
                        return true;
                    }

                    // loading
                    progressDialog = ProgressDialog.show(context, null,
                            getResources().getString(R.string.syncing), false);

                    // The dialog shown above cannot be cancelled and only ResultHandler dismisses
                    // it; each path in this task sends exactly one message.
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Looks up the signed-in account by its present email; a null
                                // result, or any exception below, is reported as code 1.
                                final InvoiceTable table = CloudSync.findUserByEmail(MyApplication.userEmail);
                                if (table != null) {
                                    final String enPassword = table.getPassword();
                                    // A plain string comparison between the entered text and the
                                    // stored password; any difference yields code 0 and nothing is
                                    // changed.
                                    if (!encryptedPassword.equals(enPassword)) {
                                        // password not match
                                        resultHandler.sendEmptyMessage(0);
                                    } else {
                                        // check duplicate email cloud
                                        final InvoiceTable table2 =
                                                CloudSync.findUserByEmail(encryptedEmail);
                                        // Any existing record under the new address yields code
                                        // -1. This includes entering the current email again,
                                        // because that lookup finds the user's own record.
                                        if (table2 != null) {
                                            // email had bound other account
                                            resultHandler.sendEmptyMessage(-1);
                                            return;
                                        } else {

                                            // The same network time stamps the cloud record and
                                            // the local settings-synced mark, so the two agree.
                                            final long now = AppUtils.getNetworkTime();
                                            // The record is saved under the new email before the
                                            // old row is deleted, so a failure between the two
                                            // steps leaves the old record in place.
                                            table.setDataID(encryptedEmail);
                                            table.setEmail(encryptedEmail);
                                            table.setSyncAt(AppUtils.formatIsoDateGmt(now));
                                            CloudSync.saveTable(table);

                                            // delete old cloud data
                                            final InvoiceTable deleteTable = new InvoiceTable();
                                            // Only the old email as data ID and the current user
                                            // ID are set on this record before it is passed to the
                                            // mapper's delete.
                                            deleteTable.setDataID(MyApplication.userEmail);
                                            deleteTable.setUserID(MyApplication.userId);

                                            final AmazonDynamoDBClient dbClient =
                                                    MyApplication.clientManager.getDynamoDBClient();
                                            final DynamoDBMapper dbMapper =
                                                    new DynamoDBMapper(dbClient);

                                            dbMapper.delete(deleteTable);

                                            // The local copies are updated only after both cloud
                                            // writes succeed; an exception earlier skips them and
                                            // reports code 1.
                                            dataHelper.saveUserEmail(encryptedEmail, MyApplication.userId);
                                            dataHelper.markSettingsSynced(MyApplication.userId, now);

                                            // update success, logout
                                            resultHandler.sendEmptyMessage(2);
                                        }
                                    }
                                } else {
                                    resultHandler.sendEmptyMessage(1);
                                }
                            } catch (Exception e) {
                                // Failures in the lookup, the save or the delete all arrive here,
                                // so a change that was partly applied is still reported as code 1.
                                e.printStackTrace();
                                // failed
                                resultHandler.sendEmptyMessage(1);
                            }
                        }
                    });
                }
                // Every menu item is reported as handled, not only save.
                return true;
            }
        });
        // initial data
        passwordField = view.findViewById(R.id.psw_et);
        emailField = view.findViewById(R.id.email_et);
        showPasswordIcon = view.findViewById(R.id.show_iv);

        // The field starts masked with the closed-eye icon, matching passwordVisible being false.
        passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
        passwordVisible = false;
        showPasswordIcon.setImageResource(R.mipmap.log_in_password_colse);
        showPasswordIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (passwordVisible) {
                    passwordField.setTransformationMethod(PasswordTransformationMethod
                            .getInstance());
                    passwordVisible = false;
                    showPasswordIcon.setImageResource(R.mipmap.log_in_password_colse);
                } else {
                    passwordField.setTransformationMethod(HideReturnsTransformationMethod
                            .getInstance());
                    passwordVisible = true;
                    showPasswordIcon.setImageResource(R.mipmap.log_in_password_open);
                }
                // Puts the cursor back at the end of the text after the display mode changes.
                passwordField.setSelection(passwordField.getText().length());
            }
        });

        return view;
    }

    /**
     * Turns the worker's code into UI on the fragment's looper: -1 means the address is in use, 0
     * a wrong password, 1 a lookup or write failure, and 2 success followed by logout.
     */
    private class ResultHandler extends Handler {

        public ResultHandler(final Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);

            // The dialog is dismissed first for every code; an error while dismissing is only
            // logged, so the outcome is still shown.
            try {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (msg.what == -1) {
                // email bound
                Toast.makeText(context, R.string.email_bound, Toast.LENGTH_LONG).show();

            } else if (msg.what == 0) {
                // password not match
                Toast.makeText(context, R.string.password_not_match, Toast.LENGTH_LONG).show();

            } else if (msg.what == 1) {
                // failed
                Toast.makeText(context,
                        R.string.failed_to_change_email
                        , Toast.LENGTH_LONG).show();

            } else if (msg.what == 2) {
                // update success, logout
                prefs.edit().clear().commit();
                // Written after the clear, so this one flag survives the wipe with the value
                // false.
                StringAndPrefsUtils.commitBoolean(prefs, "show_policy", false);

                // Resets the in-memory session: no user email or ID, login and setup states of 0,
                // and the default currency symbol.
                MyApplication.userEmail = null;
                MyApplication.userId = null;
                MyApplication.loginState = 0;
                MyApplication.setupState = 0;
                MyApplication.currencySymbol = "$";

                dataHelper.logOut();

                final Intent intent = new Intent();
                // NEW_TASK together with CLEAR_TASK discards the existing back stack, so the user
                // cannot navigate back into the signed-out session.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.setClass(context, ActivityEmpty.class);
                context.startActivity(intent);
            }
        }
    }
}
