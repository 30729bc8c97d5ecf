/*
 * Shows the first-run start screen: a four-page image pager with dot indicators, a sign-up button
 * and a sign-later button. Sign-up hands off to SignUpActivity. Sign-later builds a local account
 * on the device with no sign-in: default company, settings and categories in InvoiceDao, ids in
 * shared preferences and MyApplication. It then opens WelcomeActivity. A login_type extra of 0 or
 * 1 makes onCreate end with a notice dialog whose feedback button builds a mail intent limited to
 * mail-like apps. getResources is overridden so the system font scale is reset before resources
 * are used.
 */
package com.elnovel.invoice.ui.login;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import app.invoice.InvoiceDao;
import androidx.viewpager.widget.ViewPager;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoicepro.a.R;

import app.adapter.StartPageAdapter;
import app.invoice.SyncHelper;
import app.outline.StringAndPrefsUtils;
import app.util.AppUtils;

import model.CompanyInfo;
import model.InvoiceOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class StartActivity extends Activity{

    public ViewPager pager;

    public TextView signLaterButton;
    public TextView signUpButton;
    /**
     * Page indicator dots, one per pager page. onPageSelected draws the selected one with
     * white_point and the rest with white_trans_point.
     */
    public ImageView point1;
    public ImageView point2;
    public ImageView point3;
    public ImageView point4;

    public InvoiceDao db;
    public static final int defaultValue = 0;

    public SharedPreferences prefs;
    /**
     * Set from the login_type extra in onCreate. It stays -1 when the extra is absent, and then no
     * notice dialog is shown.
     */
    public int loginType = -1;//0 delete_account，1 change_psw

    /**
     * Pager images in display order; its four entries line up with the four indicator dots and the
     * four cases in onPageSelected.
     */
    public ArrayList<Integer> imageIds;

    /**
     * Shows a non-cancelable-looking notice with the given title and message plus a feedback
     * action; title, message and cancelable are set before builder.create() builds the dialog.
     */
    public final void showMessageDialog(String title, String message){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.ok, null);
        builder.setNegativeButton(R.string.feedback, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Probe intent, used only to ask the package manager which activities handle a
                // plain-text send; the per-app intents built below carry the real extras.
                Intent intent = new Intent(Intent.ACTION_SEND);
                String[] strto = {"feedback@support.example"};
                intent.setType("plain/text");
                intent.putExtra(Intent.EXTRA_EMAIL, strto);
                StartActivity activity = StartActivity.this;
                int defaultValue = StartActivity.defaultValue;
                Objects.requireNonNull(activity);
                // Mail body with one detail per line: current user id, device model, Android
                // release and app version name.
                String stringBuffer = "" + "userID :" + MyApplication.userId + '\n' +
                        "Model : " + Build.MODEL + '\n' +
                        "Release : Android " + Build.VERSION.RELEASE + '\n' +
                        "App : " + AppUtils.getAppVersionName(activity) + '\n';
                ArrayList<Intent> emailIntents = new ArrayList<>();
                // Only apps that answer a plain-text ACTION_SEND are considered; when none answer,
                // the no-mail toast is shown.
                List<ResolveInfo> resInfos = StartActivity.this.getPackageManager().queryIntentActivities(intent, 0);
                if (!resInfos.isEmpty()) {
                    for (ResolveInfo info : resInfos) {
                        Intent emailIntent = app.invoice.AppUtils.createTypedIntent(Intent.ACTION_SEND, "plain/text");
                        //gmail,yahoo mail
                        if (info.activityInfo.packageName.toLowerCase().contains("mail") ||
                                info.activityInfo.name.toLowerCase().contains("mail") ||
                                info.activityInfo.packageName.toLowerCase().contains("inbox") ||
                                info.activityInfo.packageName.toLowerCase().contains("com.fsck.k9") ||
                                info.activityInfo.name.toLowerCase().contains("blue")) {
                            emailIntent.putExtra(Intent.EXTRA_EMAIL, strto);
                            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "BeeInvoice Feedback - Android");
                            emailIntent.putExtra(Intent.EXTRA_TEXT, stringBuffer);
                            emailIntent.setPackage(info.activityInfo.packageName);
                            emailIntents.add(emailIntent);
                        }
                    }
                    if (emailIntents.size() > 0) {
                        // The first matching app becomes the chooser's main intent and the rest go
                        // in as extra choices; with matches A and B, A is passed to createChooser
                        // and B ends up in EXTRA_INITIAL_INTENTS.
                        Intent chooser = Intent.createChooser(emailIntents.remove(0), "Send email");
                        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, emailIntents.toArray(new Parcelable[0]));
                        try {
                            // If the chooser cannot be started, the same no-mail toast is shown as
                            // when no app matches.
                            StartActivity.this.startActivityForResult(chooser, 302);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast toast= Toast.makeText(StartActivity.this,getResources().getString(R.string.no_mail_app),Toast.LENGTH_SHORT);
                            toast.show();
                        }
                    }else {
                        Toast toast= Toast.makeText(StartActivity.this,getResources().getString(R.string.no_mail_app),Toast.LENGTH_SHORT);
                        toast.show();
                    }
                } else {
                    Toast toast= Toast.makeText(StartActivity.this,getResources().getString(R.string.no_mail_app),Toast.LENGTH_SHORT);
                    toast.show();
                }
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();

    }

    @Override
    public final Resources getResources() {
        Resources resource = super.getResources();
        if (resource.getConfiguration().fontScale != 1) {//系统显示大小 自动调节
            Configuration configuration = new Configuration();
            configuration.setToDefaults();
            DisplayMetrics dm = resource.getDisplayMetrics();
            resource.updateConfiguration(configuration, dm);
        }
        return resource;
    }

    @Override
    public final void onConfigurationChanged(@NonNull Configuration newConfig) {
        // Re-applies the font scale reset through getResources before the framework handles the
        // new configuration.
        if (newConfig.fontScale != 1) {//系统显示大小 自动调节
            getResources();
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        //去掉标题
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        window.setStatusBarColor(getResources().getColor(R.color.theme_blue));
        setContentView(R.layout.activity_start);
        Intent intent = getIntent();
        if(intent != null){
            if(intent.hasExtra("login_type")){
                loginType = intent.getIntExtra("login_type",-1);
            }
        }

        // Database and preferences file used by the sign-later handler below.
        db = new InvoiceDao(this);
        prefs = getSharedPreferences("com.appxy.invoice", MODE_PRIVATE);

        pager = findViewById(R.id.viewPager);

        signLaterButton = findViewById(R.id.sign_later);
        signUpButton = findViewById(R.id.sign_up);

        point1 = findViewById(R.id.point_1);
        point2 = findViewById(R.id.point_2);
        point3 = findViewById(R.id.point_3);
        point4 = findViewById(R.id.point_4);
        imageIds = new ArrayList<>();
        imageIds.add(R.mipmap.start_invoice);
        imageIds.add(R.mipmap.start_estimate);
        imageIds.add(R.mipmap.start_reports);
        imageIds.add(R.mipmap.start_more);

        // The adapter builds one page per entry in imageIds, so the pager has the four pages the
        // dots expect.
        StartPageAdapter adapter = new StartPageAdapter(this,imageIds);
        pager.setAdapter(adapter);

        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // finish removes the start screen, so Back from sign-up does not return here.
                Intent intent = new Intent(StartActivity.this, SignUpActivity.class);
                startActivity(intent);
                finish();
            }
        });

        signLaterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Default invoice design for the new local account: colour 0, style 2, every
                // display option on except the paid stamp and signature, and no header or footer
                // note.
                InvoiceOptions options = new InvoiceOptions();
                options.color = 0;
                options.style = 2;
                options.showPaidStamp = false;
                options.showLogo = true;
                options.showClientInfo = true;
                options.showItemCode = true;
                options.showQuantity = true;
                options.showCompanyInfo = true;
                options.showPrice = true;
                options.showAmount = true;
                options.addSign = false;
                options.headerNote = null;
                options.footerNote = null;
                String designjson = SyncHelper.designToJson(options);
                String maskjson = null;
                // Android's org.json drops a key when its value is null, so on success maskjson
                // becomes {"apply":true,"inclusive":false}; if a put throws, maskjson stays null
                // and is stored as null.
                JSONObject maskobject = new JSONObject();
                try {
                    maskobject.put("apply",true);
                    maskobject.put("label",maskjson);
                    maskobject.put("default",maskjson);
                    maskobject.put("inclusive", false);
                    maskobject.put("start",maskjson);
                    maskjson = maskobject.toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                String discountjson = SyncHelper.discountToJson(true, 2,
                        0, 0, 0.0);
                String billingString = SyncHelper.billingFieldsToJson(null, null,
                        null, false, 0, null, false, null, false);
                // The new account gets a random user id and a company with its own random id. The
                // company is inserted under that user before any settings exist.
                String userId = UUID.randomUUID().toString();
                long time = System.currentTimeMillis();
                CompanyInfo info = new CompanyInfo();
                info.companyId = UUID.randomUUID().toString();
                db.insertCompany(userId, info, 0);

                // The same company id is saved as the chosen company and written into the company
                // JSON, so the preference and the settings row refer to one company.
                StringAndPrefsUtils.commitString(prefs, "company_chose_id", info.companyId);
                String companyjson = SyncHelper.companyFieldsToJson(
                        info.companyId, null,
                        null, null,
                        null, null, null, null,
                        null, null, null, null,
                        false);


                // One settings row bundles the company, design, mask, discount and billing JSON
                // built above for this user.
                db.insertSettings(userId, null,
                        null, companyjson, designjson,
                        maskjson, discountjson, billingString, 0);
                // Process-wide state read by later screens; WelcomeActivity passes companyId when
                // it opens company editing. loginState is set to 0 here.
                MyApplication.companyId = info.companyId;
                MyApplication.userId = userId;
                MyApplication.loginState = 0;
                StringAndPrefsUtils.commitString(prefs, "userID", userId);
                db.setSettingsSyncTime(userId, time);
                // Default categories are added last, once the user's company and settings rows
                // exist.
                StartActivity.this.db.insertDefaultCategories(StartActivity.this, userId);
                // finish keeps the start screen off the back stack once the local account exists.
                Intent intent = new Intent(StartActivity.this, WelcomeActivity.class);
                startActivity(intent);
                finish();
            }
        });

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Highlights the dot that matches the selected page; position 2, for instance,
                // fills point3 and dims the other three. A position outside 0 to 3 leaves the dots
                // as they were.
                switch (position){
                    case 0:
                        point1.setImageResource(R.drawable.white_point);
                        point2.setImageResource(R.drawable.white_trans_point);
                        point3.setImageResource(R.drawable.white_trans_point);
                        point4.setImageResource(R.drawable.white_trans_point);
                        break;
                    case 1:
                        point1.setImageResource(R.drawable.white_trans_point);
                        point2.setImageResource(R.drawable.white_point);
                        point3.setImageResource(R.drawable.white_trans_point);
                        point4.setImageResource(R.drawable.white_trans_point);
                        break;
                    case 2:
                        point1.setImageResource(R.drawable.white_trans_point);
                        point2.setImageResource(R.drawable.white_trans_point);
                        point3.setImageResource(R.drawable.white_point);
                        point4.setImageResource(R.drawable.white_trans_point);
                        break;
                    case 3:
                        point1.setImageResource(R.drawable.white_trans_point);
                        point2.setImageResource(R.drawable.white_trans_point);
                        point3.setImageResource(R.drawable.white_trans_point);
                        point4.setImageResource(R.drawable.white_point);
                        break;
                }
            }
        });

        // The notice is shown last, after the pager and buttons are set up; a loginType other than
        // 0 or 1 shows nothing.
        if(loginType == 0){
            showMessageDialog(getResources().getString(R.string.delete_account_title),getResources().getString(R.string.delete_account_msg));
        }else if(loginType == 1){
            showMessageDialog(getResources().getString(R.string.change_psw_title),getResources().getString(R.string.change_psw_msg));
        }
    }
}
