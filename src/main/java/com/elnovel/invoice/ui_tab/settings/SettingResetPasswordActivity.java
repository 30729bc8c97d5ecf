/*
 * A dialog-style screen for requesting a password-reset email for the account tied to an email
 * address. When the send button is tapped, a background task looks the address up, fills an HTML
 * template from the app assets with the user's ID, and sends the message. The task reports back
 * through the handler with a code: 0 means no account, 1 means sent, 2 means failure. The handler
 * then hides the loading bar and shows a toast. A second link builds a support email with device
 * details and offers it through a chooser of mail-like apps.
 */
package com.elnovel.invoice.ui_tab.settings;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.widget.ContentLoadingProgressBar;

import app.list.PasswordLockActivity;
import cloud.CloudSync;
import app.mail.model.EmailMessage;
import app.mail.mandrill.MandrillMessageSender;
import app.util.AppUtils;

import com.elnovel.invoice.aws.DynamoDB.table.InvoiceTable;
import com.elnovel.invoice.ui.login.ResetPasswordActivity;
import com.elnovel.invoicepro.a.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Its fields are shared between the click listeners, which run on the UI thread, and the send task
 * on the executor thread.
 */
public class SettingResetPasswordActivity extends PasswordLockActivity {
    public TextView sendButton, solutionText;
    public ImageView closeIcon, clearIcon;
    public EditText emailInput;
    /**
     * Starts from the "email" extra when present, and is overwritten with the current input
     * whenever send or the solution link is tapped.
     */
    public String email = "";
    public ContentLoadingProgressBar loadingBar;
    /**
     * A single worker thread, so reset requests run one at a time in the order they were tapped.
     */
    public ExecutorService executor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content view is set, so this comes ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password_dialog);
        setDialogSize();
        Intent intent = getIntent();
        // If the extra exists but holds null, email becomes null; the isEmpty check below then
        // skips prefilling the field.
        if (intent.hasExtra("email")) {
            email = intent.getStringExtra("email");
        }
        // Created before any listener can submit work, and shut down in onDestroy.
        executor = Executors.newSingleThreadExecutor();
        closeIcon = findViewById(R.id.close_iv);
        emailInput = findViewById(R.id.email_et);
        sendButton = findViewById(R.id.send_email_bt);
        clearIcon = findViewById(R.id.delete_iv);
        solutionText = findViewById(R.id.solution_tv);
        loadingBar = findViewById(R.id.loading_bar);
        String t = getResources().getString(R.string.click_for_solution);
        SpannableString content = new SpannableString(t);
        // Underlines the whole solution string so it reads as a link.
        content.setSpan(new UnderlineSpan(), 0, t.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        solutionText.setText(content);
        emailInput.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                // The clear icon appears only when the helper reports a non-zero trimmed length.
                // The send check below tests the raw length instead.
                if (s!=null&&app.outline.TextAndExportUtils.trimmedLength(s)>0) {
                    clearIcon.setVisibility(View.VISIBLE);
                } else {
                    clearIcon.setVisibility(View.GONE);
                }
            }

            public void beforeTextChanged(CharSequence s, int start,int count, int after) {}

            public void onTextChanged(CharSequence s, int start,int before, int count) {}
        });
        if (!TextUtils.isEmpty(email)) {
            emailInput.setText(email);
        }
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Connectivity is checked first; without a network only a toast appears, and
                // neither the loading bar nor the executor is touched.
                if (!AppUtils.isNetworkAvailable(SettingResetPasswordActivity.this)) {
                    showToast(SettingResetPasswordActivity.this, getResources().getString(R.string.no_internet));
                } else if (emailInput.getText() != null && emailInput.getText().length() > 0) {
                    email = emailInput.getText().toString();
                    // Snapshot of the input, so later edits to the field cannot change a request
                    // already queued.
                    final String requestEmail = email;
                    // Stays visible until the handler receives a result message.
                    loadingBar.setVisibility(View.VISIBLE);
                    executor.execute(
                            new Runnable() {
                                @Override
                                public final void run() {
                                    InvoiceTable invoiceTable;
                                    try {
                                        // A lookup error reports the send failure, not a
                                        // missing account.
                                        invoiceTable = CloudSync.findUserByEmail(requestEmail);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        handler.sendEmptyMessage(2);
                                        return;
                                    }
                                    // A null lookup result means no matching account, which leads
                                    // to code 0 instead of a send attempt.
                                    if (invoiceTable != null) {
                                        String userId = invoiceTable.getUserID();
                                        String email1 = requestEmail;
                                        MandrillMessageSender mandrillMessageSender = new MandrillMessageSender();
                                        EmailMessage mandrillMessage = new EmailMessage();
                                        String r = SettingResetPasswordActivity.this.getResources().getString(R.string.reset_psw_request);
                                        String template = null;
                                        try {
                                            // Reads the whole asset into a buffer sized by
                                            // available(), then decodes it as UTF-8.
                                            InputStream is = SettingResetPasswordActivity.this.getAssets().open("pw.html");
                                            int size = is.available();
                                            byte[] buffer = new byte[size];
                                            is.read(buffer);
                                            is.close();
                                            template = new String(buffer, "utf-8");
                                        } catch (IOException e) {
                                            throw new RuntimeException(e);
                                        }
                                        // The message has exactly one recipient part, addressed to
                                        // the requested email.
                                        List<EmailMessage.EmailPart> parts = new ArrayList<>();
                                        parts.add(new EmailMessage.EmailPart());
                                        // Split the template around the recovery link placeholder
                                        String link = ResetPasswordActivity.RESET_LINK;
                                        mandrillMessage.html = template;
                                        // Only the first occurrence of the placeholder gets the
                                        // user ID appended right after it. For example, with the
                                        // placeholder at index 5 and length 10, before is chars
                                        // 0–4, after starts at 15, and the result is before,
                                        // placeholder, userId, after. If the placeholder is
                                        // absent, the template is sent unchanged.
                                        if (template.contains(link)) {
                                            int len = link.length();
                                            int pos = template.indexOf(link);
                                            String before = template.substring(0, pos);
                                            String after = template.substring(pos + len);
                                            mandrillMessage.html = before + link + userId + after;
                                        }
                                        parts.get(0).email = email1;
                                        mandrillMessage.to = parts;
                                        mandrillMessage.subject = r;
                                        List<String> emails = new ArrayList<>();
                                        try {
                                            // Code 1 is posted only if send returns without
                                            // throwing; any exception from it posts code 2.
                                            mandrillMessageSender.send(mandrillMessage);
                                            handler.sendEmptyMessage(1);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            handler.sendEmptyMessage(2);
                                        }
                                    } else {
                                        handler.sendEmptyMessage(0);
                                    }
                                }
                            });
                } else {
                    showToast(SettingResetPasswordActivity.this, getResources().getString(R.string.enter_account_email));
                }
            }
        });
        clearIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing fires afterTextChanged with empty text, which hides the clear icon
                // again.
                emailInput.setText(null);
            }
        });
        solutionText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Like send, this needs a non-empty address; otherwise the same enter-email toast
                // is shown.
                if (emailInput.getText() != null && emailInput.getText().length() > 0) {
                    email = emailInput.getText().toString();
                    Intent emailIntent = app.outline.StringAndPrefsUtils.newIntent(Intent.ACTION_SEND);
                    final String[] recipients = {"support@helpdesk.example"};
                    emailIntent.setType("plain/text");
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, recipients);
                    // The body holds the entered address, device model, Android release and app
                    // version, one per line.
                    String multiBodyText = "";
                    multiBodyText += "email account :" + email + "\n";
                    multiBodyText += "Model : " + Build.MODEL + "\n";
                    multiBodyText += "Release : Android " + Build.VERSION.RELEASE + "\n";
                    multiBodyText += "App : " + AppUtils.getAppVersionName(SettingResetPasswordActivity.this) + "\n";
                    ArrayList<Intent> emailIntents = new ArrayList<>();
                    PackageManager pm = SettingResetPasswordActivity.this.getPackageManager();
                    // Finds every activity that handles the generic send intent, then filters that
                    // list below.
                    List<ResolveInfo> resInfo = pm.queryIntentActivities(emailIntent, 0);
                    // When no activity handles the send intent, or none passes the mail filter, the
                    // no-mail toast is shown.
                    if (!resInfo.isEmpty()) {
                        for (ResolveInfo info : resInfo) {
                            Intent multiEmailIntent = app.invoice.AppUtils.createTypedIntent(Intent.ACTION_SEND, "plain/text");
                            // Only offer apps that look like mail clients
                            if (info.activityInfo.packageName.toLowerCase().contains("mail") ||
                                    info.activityInfo.name.toLowerCase().contains("mail") || info.activityInfo.packageName.toLowerCase().contains("inbox")
                                    || info.activityInfo.packageName.toLowerCase().contains("com.fsck.k9") ||
                                    info.activityInfo.name.toLowerCase().contains("blue")) {
                                multiEmailIntent.putExtra(Intent.EXTRA_EMAIL, recipients);
                                multiEmailIntent.putExtra(Intent.EXTRA_SUBJECT, "BeeInvoice Reset Password - Android");
                                multiEmailIntent.putExtra(Intent.EXTRA_TEXT, multiBodyText);
                                // Pins each copy to one package, so the chooser lists only the
                                // filtered apps.
                                multiEmailIntent.setPackage(info.activityInfo.packageName);
                                emailIntents.add(multiEmailIntent);
                            }
                        }
                        if (emailIntents.size() > 0) {
                            // The first filtered intent becomes the chooser's main target and the
                            // rest are passed as initial intents. For example, with three matches,
                            // one is the target and two are extras.
                            Intent chooser = Intent.createChooser(emailIntents.remove(0), "Send email");
                            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, emailIntents.toArray(new Parcelable[]{}));
                            try {
                                // If launching the chooser throws, the same no-mail toast is shown
                                // as when nothing matched.
                                startActivityForResult(chooser, 3);
                            } catch (Exception e) {
                                e.printStackTrace();
                                Toast.makeText(SettingResetPasswordActivity.this, getResources().getString(R.string.no_mail_app), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(SettingResetPasswordActivity.this, getResources().getString(R.string.no_mail_app), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(SettingResetPasswordActivity.this, getResources().getString(R.string.no_mail_app), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    showToast(SettingResetPasswordActivity.this, getResources().getString(R.string.enter_account_email));
                }
            }
        });
        closeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * Shows a long toast. The no-mail toasts use Toast directly with the short length.
     */
    public static void showToast(SettingResetPasswordActivity activity, String message) {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onDestroy() {
        // Stops the executor from taking new tasks; a task already running still finishes and may
        // post to the handler.
        executor.shutdown();
        super.onDestroy();
    }

    /**
     * Bound to the looper of the thread that constructs the activity, so result messages from the
     * worker are handled there.
     */
    public Handler handler = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The loading bar is hidden before the switch, so it hides even for a code the switch
            // does not list.
            loadingBar.setVisibility(View.INVISIBLE);
            // The codes match those posted by the send task: 0 no account, 1 sent, 2 lookup or
            // send failed.
            switch (msg.what) {
                case 0:
                    showToast(SettingResetPasswordActivity.this, getResources().getString(R.string.no_account));
                    break;
                case 1:
                    showToast(SettingResetPasswordActivity.this, getResources().getString(R.string.reset_sucs_notice));
                    break;
                case 2:
                    showToast(SettingResetPasswordActivity.this, getResources().getString(R.string.send_email_failed));
                    break;
            }
        }
    };
}
