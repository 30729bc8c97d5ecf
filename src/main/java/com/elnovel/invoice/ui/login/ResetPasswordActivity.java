/*
 * Lets a user request a password-reset email for an account, or write to support when that fails.
 * Tapping send checks the typed address on the UI thread. A single-thread executor then looks up
 * the account, reads the pw.html asset, inserts the account's user id right after the recovery
 * link, and sends the mail. The worker reports the outcome to messageHandler as code 0, 1 or 2,
 * and the handler hides the progress bar and shows a toast on the UI thread. The help link instead
 * builds a device-info mail body and opens a chooser limited to mail-like apps.
 */
package com.elnovel.invoice.ui.login;

import android.content.Intent;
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

import androidx.annotation.NonNull;
import androidx.core.widget.ContentLoadingProgressBar;

import app.mail.mandrill.MandrillMessageSender;
import app.util.AppUtils;
import com.elnovel.invoice.aws.DynamoDB.table.InvoiceTable;
import com.elnovel.invoicepro.a.R;

import base.BaseActivity;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;


import cloud.CloudSync;
import app.mail.model.EmailMessage;
import app.outline.StringAndPrefsUtils;
import app.outline.TextAndExportUtils;

public class ResetPasswordActivity extends BaseActivity {
    /** The recovery link in assets/pw.html; the mail's link is it followed by the account's user id. */
    public static final String RESET_LINK = "https://recover.example/";
    public ImageView closeIcon;
    public EditText emailEdit;
    public TextView sendEmailButton;
    public ImageView deleteIcon;
    public TextView solutionText;
    public ContentLoadingProgressBar loadingBar;
    /**
     * Single worker thread, so send requests made in quick succession run one after another rather
     * than in parallel.
     */
    public ExecutorService executor;
    /**
     * Starts empty and is filled from the "email" extra in onCreate. It is then overwritten by the
     * normalized address on each send and by the raw field text when the help link is tapped.
     */
    public String emailAddress="";
    // 0: no account, 1: email sent, 2: sending failed
    public Handler messageHandler=new Handler(Looper.myLooper()){
        // The handler is bound to the looper of the thread that builds the activity, which is the
        // main thread, so the worker's sendEmptyMessage calls arrive here where views may be
        // touched.
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            // Every outcome ends the request, so the spinner shown at send time is hidden before
            // any toast; a code other than 0 to 2 only hides it.
            loadingBar.setVisibility(View.INVISIBLE);
            switch (msg.what){
                case 0:
                    showToast(ResetPasswordActivity.this,getResources().getString(R.string.no_account));
                    break;
                case 1:
                    showToast(ResetPasswordActivity.this,getResources().getString(R.string.reset_sucs_notice));
                    break;
                case 2:
                    showToast(ResetPasswordActivity.this,getResources().getString(R.string.send_email_failed));
                    break;
            }
        }
    };
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // The title feature has to be requested before content is added, so this call comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);

        Intent intent = getIntent();
        // Without an "email" extra, emailAddress stays empty and the field is left blank below.
        if (intent.hasExtra("email")) {
            emailAddress = intent.getStringExtra("email");
        }
        executor = Executors.newSingleThreadExecutor();

        closeIcon = findViewById(R.id.close_iv);
        emailEdit = findViewById(R.id.email_et);
        sendEmailButton = findViewById(R.id.send_email_bt);
        deleteIcon = findViewById(R.id.delete_iv);
        solutionText = findViewById(R.id.solution_tv);
        loadingBar = findViewById(R.id.loading_bar);

        String solutionStr = getResources().getString(R.string.click_for_solution);
        SpannableString solutionSpan = new SpannableString(solutionStr);
        // The underline span runs from index 0 to the full length, so the whole help text is
        // underlined.
        solutionSpan.setSpan(new UnderlineSpan(), 0, solutionStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        solutionText.setText(solutionSpan);

        emailEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The delete icon shows only while the field holds non-whitespace text; for
                // example, a field holding only spaces hides it.
                if (s != null && TextAndExportUtils.trimmedLength(s) > 0) {
                    deleteIcon.setVisibility(View.VISIBLE);
                } else {
                    deleteIcon.setVisibility(View.GONE);
                }
            }
        });

        // This runs after the watcher is attached, so a pre-filled address also makes the delete
        // icon visible.
        if (!TextUtils.isEmpty(emailAddress)) {
            emailEdit.setText(emailAddress);
        }

        sendEmailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The checks run in the order network, non-empty, format; the first failure shows
                // its toast and nothing is sent.
                if (!AppUtils.isNetworkAvailable(ResetPasswordActivity.this)) {
                    showToast(ResetPasswordActivity.this,getResources().getString(R.string.no_internet));
                    return;
                }
                if (emailEdit.getText()==null||emailEdit.getText().length()<=0){
                    showToast(ResetPasswordActivity.this,getResources().getString(R.string.enter_account_email));
                    return;
                }
                if (!AppUtils.isValidEmail(emailEdit.getText().toString().trim().toLowerCase())) {
                    showToast(ResetPasswordActivity.this,getResources().getString(R.string.email_format_not_match));

                    return;
                }
                // The address is trimmed and lower-cased before lookup, so a value typed with
                // spaces around it and capitals is looked up in its trimmed, lower-case form.
                emailAddress = emailEdit.getText().toString().trim().toLowerCase();
                loadingBar.setVisibility(View.VISIBLE);
                // Copied to a final local so the background task uses the address as it was at tap
                // time, even if emailAddress changes later.
                final String email = emailAddress;
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        InvoiceTable invoiceTable = null;
                        try {
                            // Any exception from the lookup reports code 2 (sending failed); a
                            // null result means no account and reports code 0 further down.
                            invoiceTable = CloudSync.findUserByEmail(email);
                        } catch (Exception e) {
                            e.printStackTrace();
                            messageHandler.sendEmptyMessage(2);
                            return;
                        }
                        if (invoiceTable != null) {
                            String userId = invoiceTable.getUserID();

                            MandrillMessageSender sender =new MandrillMessageSender();
                            EmailMessage message = new EmailMessage();
                            String subject = getResources().getString(R.string.reset_psw_request);

                            String result;
                            InputStream fis = null;
                            int length ;
                            byte[] buffer;
                            try {
                                // Reads the pw.html asset into one buffer sized by available() and
                                // decodes it as UTF-8 to get the mail template.
                                fis = getAssets().open("pw.html");
                                length = fis.available();
                                buffer = new byte[length];
                                fis.read(buffer);
                                fis.close();
                                result = new String(buffer, "utf-8");
                            } catch (IOException e) {
                                throw new RuntimeException(e);
                            }
                            EmailMessage.EmailPart emailPart = new EmailMessage.EmailPart();
                            List<EmailMessage.EmailPart> emailPartList= new ArrayList<>();
                            emailPartList.add(emailPart);
                            String emailTemp= result;
                            String URL_TAG = RESET_LINK;
                            String substring1=null;
                            String substring2=null;
                            // split the template around the recovery link
                            if (emailTemp.contains(URL_TAG)){
                                // Only the first occurrence of the link is used; substring2 starts
                                // just past it, so the user id lands directly after the link.
                                int startIndex = emailTemp.indexOf(URL_TAG);
                                substring1 = emailTemp.substring(0, startIndex);
                                substring2 = emailTemp.substring(startIndex + URL_TAG.length());
                            }
                            new ArrayList<>();
                            // The one recipient is the looked-up, normalized address.
                            emailPart.email = email;
                            message.to = emailPartList;
                            message.subject = subject;
                            // For a template P + RESET_LINK + S and user id 42, html is P +
                            // RESET_LINK + "42" + S. If the template has no link, substring1 stays
                            // null and the template goes out unchanged.
                            message.html = substring1 == null ? emailTemp : substring1 + URL_TAG + userId + substring2;
                            try {
                                // Code 1 is posted only when send returns without throwing; any
                                // exception becomes code 2.
                                sender.send(message);
                                messageHandler.sendEmptyMessage(1);
                            } catch (Exception e) {
                                e.printStackTrace();
                                messageHandler.sendEmptyMessage(2);
                            }

                        } else {
                            messageHandler.sendEmptyMessage(0);
                        }

                    }
                });


            }
        });

        deleteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Clearing the field runs the text watcher, which then hides the delete icon.
                emailEdit.setText(null);
            }
        });

        solutionText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike send, this path makes no network or format check; only an empty field is
                // refused.
                if (emailEdit.getText()==null||emailEdit.getText().length()<=0){

                    showToast(ResetPasswordActivity.this,getResources().getString(R.string.enter_account_email));
                    return;
                }
                // Taken as typed, without trimming or lower-casing, and placed in the mail body.
                emailAddress=emailEdit.getText().toString();

                final Intent emailIntent = StringAndPrefsUtils.newIntent("android.intent.action.SEND");
                String[] TO = {"support@helpdesk.example"};
                emailIntent.setType("plain/text");
                emailIntent.putExtra("android.intent.extra.EMAIL", TO);

                // The body has four lines: account email, device model, Android release and app
                // version name, each ending in a newline.
                StringBuilder context = new StringBuilder();
                context.append("");
                //1.mail
                context.append("email account :");
                context.append(emailAddress);
                context.append("\n");
                //2.phone model
                context.append("Model : ");
                context.append(Build.MODEL);
                context.append("\n");
                //3.android version
                context.append("Release : Android ");
                context.append(Build.VERSION.RELEASE);
                context.append("\n");
                //4.app version
                context.append("App : ");
                context.append(AppUtils.getAppVersionName(ResetPasswordActivity.this));
                context.append("\n");

                List<Intent> emailIntentList = new ArrayList<Intent>();
                // Asks which activities handle the generic SEND intent, then builds one
                // package-bound intent per handler whose package or activity name contains one of
                // the listed keywords.
                List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(emailIntent, 0);
                if (!resInfo.isEmpty()) {
                    for (ResolveInfo info : resInfo) {
                        Intent ei = app.invoice.AppUtils.createTypedIntent("android.intent.action.SEND",
                                "plain/text");
                        if (info.activityInfo.packageName.toLowerCase().contains("mail") ||
                                info.activityInfo.name.toLowerCase().contains("mail") ||
                                info.activityInfo.packageName.toLowerCase().contains("inbox") ||
                                info.activityInfo.packageName.toLowerCase().contains("com.fsck.k9") ||
                                info.activityInfo.name.toLowerCase().contains("blue")) {
                            ei.putExtra(android.content.Intent.EXTRA_EMAIL, TO);
                            ei.putExtra(Intent.EXTRA_SUBJECT, "Ledgerly Reset Password - Android");
                            ei.putExtra(Intent.EXTRA_TEXT, context.toString());
                            ei.setPackage(info.activityInfo.packageName);
                            emailIntentList.add(ei);
                        }
                    }
                    // The first match becomes the chooser's main intent and the rest are offered
                    // as extra initial intents; for example, three matches give one target plus
                    // two extras.
                    if (emailIntentList.size()>0) {
                        Intent chooserIntent = Intent.createChooser(emailIntentList.remove(0), "Send email");
                        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, emailIntentList.toArray(new Parcelable[]{}));
                        try {
                            // If starting the chooser throws, the same no_mail_app toast is shown
                            // as when nothing matched.
                            startActivityForResult(chooserIntent,3);
                        } catch (Exception e) {
                            e.printStackTrace();

                            Toast.makeText(ResetPasswordActivity.this, getResources().getString(R.string.no_mail_app), Toast.LENGTH_SHORT).show();
                        }
                    }else {
                        // Handlers were found but none matched the mail keywords.
                        Toast.makeText(ResetPasswordActivity.this, getResources().getString(R.string.no_mail_app), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // No activity handles the SEND intent at all.
                    Toast.makeText(ResetPasswordActivity.this, getResources().getString(R.string.no_mail_app), Toast.LENGTH_SHORT).show();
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
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (executor != null) {
            // shutdown lets an already queued send finish but accepts no new tasks.
            executor.shutdown();
        }
    }

    /**
     * Long toast used for the status and validation messages on this screen; the mail-app failures
     * use short toasts directly.
     */
    public static void showToast(ResetPasswordActivity activity,String msg){
        Toast.makeText(activity,msg, Toast.LENGTH_LONG).show();
    }
}
