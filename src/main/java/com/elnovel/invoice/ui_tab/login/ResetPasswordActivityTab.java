/*
 * Lets a user ask for a password-reset email or, instead, write to support from a mail app. A
 * send-button tap checks connectivity, normalises the typed address and passes lookup and sending
 * to a single background thread. That thread finds the account, fills an HTML asset template with
 * the account's user ID and sends it. It then reports a result code through the handler, which
 * hides the progress bar and shows a toast. The solution link collects device details and opens a
 * chooser limited to mail-like apps. The executor created in onCreate is shut down in onDestroy.
 */
package com.elnovel.invoice.ui_tab.login;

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

import base.BaseActivity;
import cloud.CloudSync;
import app.mail.mandrill.MandrillMessageSender;
import app.mail.model.EmailMessage;
import app.mail.model.EmailMessage.EmailPart;
import app.outline.StringAndPrefsUtils;
import app.outline.TextAndExportUtils;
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


public class ResetPasswordActivityTab extends BaseActivity {
    public TextView solutionText;
    public EditText emailField;
    public TextView sendEmailButton;
    public ImageView deleteIcon;
    public ImageView closeButton;
    public ContentLoadingProgressBar loadingBar;
    /**
     * Single-thread executor, so a second tap's lookup queues behind the first instead of running
     * beside it; created in onCreate and shut down in onDestroy.
     */
    public ExecutorService executor;

    /**
     * Address last used by this screen: seeded from the "email" intent extra, then overwritten on
     * each button tap (trimmed and lowercased for the reset request, as typed for the support
     * mail).
     */
    public String email="";

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Must run before super.onCreate and setContentView, because window features can only be
        // requested before content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);
        Intent intent=getIntent();
        // The extra is optional; without it the field starts empty.
        if (intent.hasExtra("email")){
             email=intent.getStringExtra("email");
        }
        executor= Executors.newSingleThreadExecutor();
        closeButton=findViewById(R.id.close_iv);
        emailField=findViewById(R.id.email_et);
        sendEmailButton=findViewById(R.id.send_email_bt);
        deleteIcon=findViewById(R.id.delete_iv);
        solutionText=findViewById(R.id.solution_tv);
        loadingBar=findViewById(R.id.loading_bar);
        //Set underline to solution
        String string = getResources().getString(R.string.click_for_solution);
        SpannableString content = new SpannableString(string);
        // Underlines the whole string, from index 0 to its length, so the text reads as a link.
        content.setSpan(new UnderlineSpan(), 0, string.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        solutionText.setText(content);

        emailField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Ties the clear icon to the field's trimmed length, so the icon hides again once
                // the text is removed.
                if (s!=null && TextAndExportUtils.trimmedLength(s)>0){
                    deleteIcon.setVisibility(View.VISIBLE);
                }else {
                    deleteIcon.setVisibility(View.GONE);
                }
            }
        });
        // Setting the prefilled address after the watcher is attached lets the watcher show the
        // clear icon for it at once.
        if (!TextUtils.isEmpty(email)){
            emailField.setText(email);
        }

        sendEmailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Connectivity is checked first, so no background task starts while offline.
                if(!AppUtils.isNetworkAvailable(ResetPasswordActivityTab.this)){
                    showToast(ResetPasswordActivityTab.this,getResources().getString(R.string.no_internet));
                }else{
                    // A null text and a zero-length text both lead to the same prompt toast below.
                    if (emailField.getText()!=null){
                        if (emailField.getText().length()>0){
                            email=emailField.getText().toString().trim().toLowerCase();
                            // Copied to a final local so the background task keeps this value even
                            // if a later tap changes the field.
                            final String requestEmail = email;
                            loadingBar.setVisibility(View.VISIBLE);
                            // Runs on the executor thread; outcomes go back as handler codes 0 (no
                            // account), 1 (sent) or 2 (lookup or send failure), because views may
                            // only be touched on the handler's thread.
                            executor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    InvoiceTable invoice=null;
                                    try {
                                        invoice= CloudSync.findUserByEmail(requestEmail);
                                    }catch (Exception e){
                                        e.printStackTrace();
                                        handler.sendEmptyMessage(2);
                                        return;
                                    }
                                    if (invoice!=null){
                                        String userId = invoice.getUserID();

                                        String eMail = requestEmail;
                                        MandrillMessageSender mms = new MandrillMessageSender();
                                        EmailMessage message = new EmailMessage();

                                        String subject = getResources().getString(R.string.reset_psw_request);

                                        String strHtml;
                                        try {
                                            // Loads the HTML template asset as a UTF-8 string; a
                                            // read error is rethrown unchecked on the executor
                                            // thread rather than posted to the handler.
                                            InputStream is = getAssets().open("pw.html");
                                            int size = is.available();
                                            byte[] buffer = new byte[size];
                                            is.read(buffer);
                                            is.close();
                                            strHtml = new String(buffer, "utf-8");
                                        } catch (IOException e) {
                                            throw new RuntimeException(e);
                                        }
                                        List<EmailPart> parts = new ArrayList<EmailPart>();
                                        // A single recipient entry; its address is filled in
                                        // below.
                                        parts.add(new EmailPart());


                                        String en = ResetPasswordActivity.RESET_LINK;
                                        // The unmodified template is the body whenever the
                                        // reset-link marker is absent.
                                        message.html = strHtml;
                                        // Inserts the user ID right after the first occurrence of
                                        // the marker and keeps the marker itself; e.g. with marker
                                        // "L=" and ID "42", "a L= b" becomes "a L=42 b". Later
                                        // occurrences are left as they are.
                                        if (strHtml.contains(en)) {
                                            int startContent1 = strHtml.indexOf(en);
                                            int endContent1 = startContent1 + en.length();
                                            String textHtml1 = strHtml.substring(0, startContent1);
                                            String lastHtml = strHtml.substring(endContent1);
                                            message.html = textHtml1 + en + userId + lastHtml;
                                        }
                                        parts.get(0).email = eMail;
                                        message.to = parts;
                                        message.subject = subject;

                                        List<EmailPart> emailparts = new ArrayList<EmailPart>();
                                        try {
                                            // Sending happens on this background thread; success
                                            // posts code 1 and any exception posts code 2.
                                            mms.send(message);
                                            handler.sendEmptyMessage(1);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            handler.sendEmptyMessage(2);
                                        }
                                    }else {
                                        // No matching account posts code 0.
                                        handler.sendEmptyMessage(0);

                                    }

                                }
                            });

                        }else {
                            // An empty field gets a prompt toast and starts no task.
                            showToast(ResetPasswordActivityTab.this,getResources().getString(R.string.enter_account_email));
                        }
                    }else {
                        showToast(ResetPasswordActivityTab.this,getResources().getString(R.string.enter_account_email));

                    }
                }
            }
        });

        deleteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                emailField.setText(null);
            }
        });

        // Opens a prefilled support mail in a mail app; it needs a non-empty address in the field,
        // as the send button does.
        solutionText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (emailField.getText()!=null){
                    if (emailField.getText().length()>0){
                        // Unlike the reset path, the address goes into the support text as typed,
                        // without trimming or lowercasing.
                        email=emailField.getText().toString();
                        Intent mailIntent = StringAndPrefsUtils.newIntent(Intent.ACTION_SEND);

                        String[] receiver = new String[] {"support@helpdesk.example"};


                        // This intent is only used to query candidate apps and is never launched.
                        mailIntent.setType("plain/text");
                        mailIntent.putExtra(Intent.EXTRA_EMAIL, receiver);
                        // The body lists the account address, device model, OS release and app
                        // version.
                        String text = "";
                        text += "email account :" + email + "\n";
                        text += "Model : " + Build.MODEL + "\n";
                        text += "Release : Android " + Build.VERSION.RELEASE + "\n";
                        text += "App : " + AppUtils.getAppVersionName(ResetPasswordActivityTab.this) + "\n";
                        String strSubject = "BeeInvoice Reset Password - Android";
                        List<Intent> emailsList = new ArrayList<>();
                        final PackageManager pm = getPackageManager();
                        // Lists every activity that can take the generic send intent; the loop
                        // keeps only those whose package or activity name contains one of the
                        // given substrings, compared in lowercase so case does not matter.
                        final List<ResolveInfo> emailmatches = pm.queryIntentActivities(mailIntent, 0);

                        if (!(emailmatches.isEmpty())) {
                            for (ResolveInfo resolveInfo : emailmatches) {
                                // A fresh intent for each kept match, pinned with setPackage so
                                // each chooser entry opens that one app.
                                Intent emailintent1 = app.invoice.AppUtils.createTypedIntent(Intent.ACTION_SEND, "plain/text");
                                if (resolveInfo.activityInfo.packageName.toLowerCase().contains("mail")
                                        || resolveInfo.activityInfo.name.toLowerCase().contains("mail")
                                        || resolveInfo.activityInfo.packageName.toLowerCase().contains("inbox")
                                        || resolveInfo.activityInfo.packageName.toLowerCase().contains("com.fsck.k9")
                                        || resolveInfo.activityInfo.name.toLowerCase().contains("blue")){

                                    emailintent1.putExtra(Intent.EXTRA_EMAIL, receiver);
                                    emailintent1.putExtra(Intent.EXTRA_SUBJECT, strSubject);
                                    emailintent1.putExtra(Intent.EXTRA_TEXT, text);
                                    emailintent1.setPackage(resolveInfo.activityInfo.packageName);
                                    emailsList.add(emailintent1);
                                }
                            }

                            if (emailsList.size() > 0) {
                                // The first kept intent becomes the chooser's main target and the
                                // rest are passed as initial intents; e.g. with three kept apps,
                                // one is the target and two are extras, so all three appear.
                                Intent chooser = Intent.createChooser(emailsList.remove(0), "Send email");
                                chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, emailsList.toArray(new Parcelable[]{}));
                                try {
                                    // Request code 3; a launch failure is shown as the no-mail-app
                                    // toast.
                                    startActivityForResult(chooser, 3);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Toast.makeText(ResetPasswordActivityTab.this, getResources().getString(R.string.no_mail_app), Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                // This toast and the next one cover two cases: no app passed the
                                // name filter, or no activity resolved at all.
                                Toast.makeText(ResetPasswordActivityTab.this, getResources().getString(R.string.no_mail_app), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(ResetPasswordActivityTab.this, getResources().getString(R.string.no_mail_app), Toast.LENGTH_SHORT).show();
                        }
                    }else {
                        showToast(ResetPasswordActivityTab.this,getResources().getString(R.string.enter_account_email));
                    }
                }else {
                    showToast(ResetPasswordActivityTab.this,getResources().getString(R.string.enter_account_email));
                }
            }
        });
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdown rejects new tasks but lets a lookup or send that is already running finish.
        executor.shutdown();
    }

    /**
     * Bound to the looper of the thread that constructs the activity, so handleMessage can update
     * views; codes are 0 for no account, 1 for email sent and 2 for lookup or send failure.
     */
    public Handler handler=new Handler(Looper.myLooper()){
        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The progress bar is hidden for every code before the matching toast.
            loadingBar.setVisibility(View.INVISIBLE);
            switch (msg.what){
                case 0:
                    showToast(ResetPasswordActivityTab.this,getResources().getString(R.string.no_account));
                    break;
                case 1:
                    showToast(ResetPasswordActivityTab.this,getResources().getString(R.string.reset_sucs_notice));
                    break;
                case 2:
                    showToast(ResetPasswordActivityTab.this,getResources().getString(R.string.send_email_failed));
                    break;
            }
        }
    };

    /**
     * Long-duration toast helper shared by all click paths and the handler.
     */
    public static void showToast(ResetPasswordActivityTab resetPasswordActivityTab,String message){
        Toast.makeText(resetPasswordActivityTab,message,Toast.LENGTH_LONG).show();
    }
}
