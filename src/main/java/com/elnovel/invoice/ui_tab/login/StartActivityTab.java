/*
 * Shows the first-launch intro screen: a ViewPager of four start images with a matching row of
 * page dots, and links to sign up or to skip signing in. Skipping builds a local account at once.
 * It writes a random user ID and company ID, plus default invoice, tax, discount and billing
 * settings, through InvoiceDao and MyApplication's static fields, then moves on to
 * WelcomeActivityTab. A login_type extra of 0 or 1 makes onCreate open a notice dialog whose
 * feedback button builds an email chooser. Resources are forced back to the default font scale, so
 * layouts ignore the system text-size setting.
 */
package com.elnovel.invoice.ui_tab.login;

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
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import app.invoice.InvoiceDao;
import androidx.viewpager.widget.ViewPager;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoicepro.a.R;

import app.adapter.StartPageAdapter;


import model.CompanyInfo;

import model.InvoiceOptions;

import app.util.AppUtils;

import app.invoice.SyncHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class StartActivityTab extends Activity {
    public static final int defaultTab = 0;

    public ViewPager pager;
    public ArrayList<Integer> pageImages;
    /**
     * Stays -1 when the launching intent has no login_type extra. At the end of onCreate, 0 shows
     * the delete-account notice, 1 shows the password-change notice, and any other value shows
     * nothing.
     */
    public int loginType = -1;
    public TextView signUpText;
    public TextView signLaterText;
    /**
     * Both are set in onCreate and used only when the skip link is tapped, to persist the new
     * account.
     */
    public SharedPreferences prefs;
    public InvoiceDao database;
    /**
     * There is one dot per start page, indexed like pageImages; onPageSelected makes the current
     * page's dot solid and the rest transparent.
     */
    public ImageView point1;
    public ImageView point2;
    public ImageView point3;
    public ImageView point4;

    /**
     * Every resource lookup passes through here. When fontScale is anything but 1, the shared
     * Resources are updated in place with a default Configuration, whose fontScale is 1, so
     * sp-sized text renders at the standard size. Example: with a system fontScale of 1.3, the
     * first call resets it, and later calls read 1 and skip the update. The whole configuration is
     * replaced by defaults, not just fontScale.
     */
    @Override
    public final Resources getResources() {
        Resources res = super.getResources();

        if (res.getConfiguration().fontScale != 1) {
            Configuration configuration = new Configuration();
            configuration.setToDefaults();//设置默认
            res.updateConfiguration(configuration, res.getDisplayMetrics());
        }
        return res;
    }

    /**
     * Calling getResources first re-applies the font-scale reset, so a text-size change made while
     * this screen is open does not take effect here.
     */
    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        if (newConfig.fontScale != 1)
            getResources();
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // This must run before setContentView, because a window feature cannot be requested after
        // content has been added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(getResources().getColor(R.color.theme_blue));

        setContentView(R.layout.activity_start);
        Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra("login_type"))
                loginType = intent.getIntExtra("login_type", -1);
        }
        database = new InvoiceDao(StartActivityTab.this);
        prefs = getSharedPreferences("com.appxy.invoice", MODE_PRIVATE);
        pager = (ViewPager) this.findViewById(R.id.viewPager);
        signLaterText = (TextView) this.findViewById(R.id.sign_later);
        signUpText = (TextView) this.findViewById(R.id.sign_up);
        point1 = (ImageView) this.findViewById(R.id.point_1);
        point2 = (ImageView) this.findViewById(R.id.point_2);
        point3 = (ImageView) this.findViewById(R.id.point_3);
        point4 = (ImageView) this.findViewById(R.id.point_4);

        // The order of this list sets the page order. Indexes 0 to 3 must match the cases in
        // onPageSelected, so a fifth page would also need a fifth dot and case.
        pageImages = new ArrayList<>();
        pageImages.add(R.mipmap.start_invoice);
        pageImages.add(R.mipmap.start_estimate);
        pageImages.add(R.mipmap.start_reports);
        pageImages.add(R.mipmap.start_more);
        StartPageAdapter adapter = new StartPageAdapter(StartActivityTab.this, pageImages);
        pager.setAdapter(adapter);
        // Sign-up opens on top of this screen without finishing it, so pressing back returns here.
        signUpText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(StartActivityTab.this, SignUpActivityTab.class);
                startActivity(intent);
            }
        });

        // Creates a guest account entirely on the device. Every record written below is keyed by
        // one fresh random userID, and MyApplication.loginState is set to 0.
        signLaterText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The defaults use two decimal places, hide shipping and payment, show every other
                // column, the signature and the paid stamp, and set no header or footer note.
                InvoiceOptions options = new InvoiceOptions();// 创建一个默认设置
                options.style = 0;
                options.decimalPlaces = 2;
                options.showShipping = false;
                options.showQuantity = true;
                options.showItemDescription = true;
                options.showTax = true;
                options.showDiscount = true;
                options.showPrice = true;
                options.addSign = true;
                options.showPaidStamp = true;
                options.showPayment = false;
                options.headerNote = null;
                options.footerNote = null;
                String invoice_json = SyncHelper.designToJson(options);
                String tax_json = null;

                // JSONObject.put with a null value removes the key rather than storing null, so
                // this JSON holds only "apply" and "inclusive". On JSONException, tax_json stays
                // null and is still passed to insertSettings.
                try {
                    JSONObject object = new JSONObject();
                    object.put("apply", true);
                    object.put("label", null);
                    object.put("default", null);
                    object.put("inclusive", false);
                    object.put("start", null);
                    tax_json = object.toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The discount and billing defaults are built by SyncHelper from literal values
                // and stored unchanged in the settings row.
                String discount_json = SyncHelper.discountToJson(true, 2, 0, 0, 0.0);
                String billing_json = SyncHelper.billingFieldsToJson(null, null, null, false, 0, null, false, null, false);

                // userID and companyId are separate random UUIDs. userID keys the company row, the
                // settings, the sync time and the categories.
                String userID = UUID.randomUUID().toString();
                // The timestamp is taken before any insert and is later stored as the settings
                // sync time.
                long l = System.currentTimeMillis();

                // Only companyId is set on the company record; every other field keeps its
                // default.
                CompanyInfo info = new CompanyInfo();
                String companyId = UUID.randomUUID().toString();
                info.companyId = companyId;
                database.insertCompany(userID, info, 0);
                app.outline.StringAndPrefsUtils.commitString(prefs, "company_chose_id", companyId);

                // The same companyId is embedded in the company JSON with every other field empty,
                // which ties the settings row to the company row inserted above.
                String company_json = SyncHelper.companyFieldsToJson(companyId, null, null, null, null, null, null, null, null, null, null, null, false);

                database.insertSettings(userID, null, null, company_json, invoice_json, tax_json, discount_json, billing_json, 0);


                // WelcomeActivityTab reads MyApplication.companyId when it opens the company
                // editor, so this must be set before that screen starts.
                MyApplication.companyId = companyId;
                MyApplication.userId = userID;
                MyApplication.loginState = 0;
                app.outline.StringAndPrefsUtils.commitString(prefs, "userID", userID);
                database.setSettingsSyncTime(userID, l);
                database.insertDefaultCategories(StartActivityTab.this, userID);

                Intent intent = new Intent(StartActivityTab.this, WelcomeActivityTab.class);
                startActivity(intent);
                // Finishing removes the intro from the back stack, so pressing back on the welcome
                // screen cannot return here.
                StartActivityTab.this.finish();
            }
        });
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Positions outside 0 to 3 fall to default and leave the dots unchanged.
                switch (position) {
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
                    default:
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        if (loginType == 0) {
            showAlert(getResources().getString(R.string.delete_account_title), getResources().getString(R.string.delete_account_msg));
        } else if (loginType == 1) {
            showAlert(getResources().getString(R.string.change_psw_title), getResources().getString(R.string.change_psw_msg));
        }
    }

    /**
     * The dialog can be closed only by a button. OK has no listener and simply dismisses it.
     * Feedback opens an email composer addressed to support, with device details in the body.
     */
    public final void showAlert(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(StartActivityTab.this);

        builder.setTitle(title);
        builder.setMessage(message);

        builder.setCancelable(false);
        builder.setPositiveButton(R.string.ok, null);

        builder.setNegativeButton(R.string.feedback, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // This intent is used only to query which apps accept a send; the intents actually
                // launched are built per app below.
                final Intent i = app.outline.StringAndPrefsUtils.newIntent(android.content.Intent.ACTION_SEND);

                final String subject = "BeeInvoice Feedback - Android";

                // The body comes out as four lines, for example "userID :<id>", "Model : <model>",
                // "Release : Android <release>" and "App : <version>".
                String device = "";
                device += "userID :" + MyApplication.userId + "\n";
                device += "Model : " + Build.MODEL + "\n";
                device += "Release : Android " + Build.VERSION.RELEASE + "\n";
                device += "App : " + AppUtils.getAppVersionName(StartActivityTab.this) + "\n";

                String[] to = {"feedback@app-support.example"};

                i.setType("plain/text");
                i.putExtra(Intent.EXTRA_EMAIL, to);
                final String text2 = device;
                ArrayList<Intent> intelList = new ArrayList<Intent>();
                List<ResolveInfo> resInfo = StartActivityTab.this.getPackageManager().queryIntentActivities(i, 0);
                // When the query finds no activity, the no-mail toast is shown.
                if (!resInfo.isEmpty()) {
                    for (ResolveInfo info : resInfo) {
                        Intent targetedShareIntent = app.invoice.AppUtils.createTypedIntent(android.content.Intent.ACTION_SEND, "plain/text");
                        // An app is kept if its package or activity name contains "mail", its
                        // package contains "inbox" or "com.fsck.k9", or its activity name contains
                        // "blue", compared in lower case. Each kept app gets its own intent pinned
                        // with setPackage, so the chooser lists only those apps.
                        if (info.activityInfo.packageName.toLowerCase().contains("mail")
                                || info.activityInfo.name.toLowerCase().contains("mail")
                                || info.activityInfo.packageName.toLowerCase().contains("inbox")
                                || info.activityInfo.packageName.toLowerCase().contains("com.fsck.k9")
                                || info.activityInfo.name.toLowerCase().contains("blue")) {
                            targetedShareIntent.putExtra(Intent.EXTRA_EMAIL, to);
                            targetedShareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                            targetedShareIntent.putExtra(Intent.EXTRA_TEXT, text2);
                            targetedShareIntent.setPackage(info.activityInfo.packageName);
                            intelList.add(targetedShareIntent);
                        }
                    }

                    if (intelList.size() > 0) {
                        // The chooser needs one main target. The first filtered intent is removed
                        // to serve as that target, and the rest are passed as initial intents, so
                        // each app appears once. Example: with three matches, one is the target
                        // and two are extras.
                        Intent chooserIntent = Intent.createChooser(intelList.remove(0), "Send email");
                        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intelList.toArray(new Parcelable[]{}));

                        try {
                            // If the chooser fails to launch, the error is caught and the same
                            // no-mail toast is shown.
                            StartActivityTab.this.startActivityForResult(chooserIntent, 302);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(StartActivityTab.this, StartActivityTab.this.getResources().getString(R.string.no_mail_app), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(StartActivityTab.this, StartActivityTab.this.getResources().getString(R.string.no_mail_app), Toast.LENGTH_SHORT).show();
                    }

                } else {
                    Toast.makeText(StartActivityTab.this, StartActivityTab.this.getResources().getString(R.string.no_mail_app), Toast.LENGTH_SHORT).show();
                }
            }
        });
        AlertDialog alert = builder.create();

        alert.show();
    }
}
