/*
 * Drives a fresh install with no account from the launcher through the start screen, "sign later",
 * the welcome steps and the main screen, once for phone and once for tablet screen classes. After
 * "sign later" it checks the stored state directly: the preferences, the Settings, Company and
 * Category rows. A second launch with the user id cleared shows that the launcher routes from
 * stored state. The notice tests restart the launcher as a forced log-out would and check the
 * message shown and the feedback mail it offers.
 */
package com.elnovel.invoice.ui.login;

import static com.elnovel.invoice.ui.login.LoginKit.click;
import static com.elnovel.invoice.ui.login.LoginKit.launch;
import static com.elnovel.invoice.ui.login.LoginKit.launcher;
import static com.elnovel.invoice.ui.login.LoginKit.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import app.invoice.InvoiceDao;
import androidx.viewpager.widget.ViewPager;
import com.elnovel.invoice.MainActivity;
import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.ui.invoice.AddInvoiceActivity;
import com.elnovel.invoice.ui.settings.CompanyInfoActivity;
import com.elnovel.invoice.ui.settings.InvoiceStyleActivity;
import com.elnovel.invoice.ui.settings.PaymentInsSetUpActivity;
import com.elnovel.invoice.ui_tab.MainActivityTab;
import com.elnovel.invoice.ui_tab.invoice.AddInvoiceActivityTab;
import com.elnovel.invoice.ui_tab.login.StartActivityTab;
import com.elnovel.invoice.ui_tab.login.WelcomeActivityTab;
import com.elnovel.invoice.ui_tab.settings.CompanyInfoActivityTab;
import com.elnovel.invoice.ui_tab.settings.InvoiceStyleActivityTab;
import com.elnovel.invoice.ui_tab.settings.PaymentInsSetUpActivityTab;
import com.elnovel.invoicepro.a.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** A fresh install used without an account, from the launcher to the main screen and back. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class LauncherTest {

    /**
     * Phone screen classes for each step of the flow.
     */
    @Test
    public void signLaterOnPhone() throws Exception {
        signLater(false, StartActivity.class, WelcomeActivity.class, CompanyInfoActivity.class,
                InvoiceStyleActivity.class, PaymentInsSetUpActivity.class, AddInvoiceActivity.class, MainActivity.class);
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
    public void signLaterOnTablet() throws Exception {
        // The same flow with the tablet screen classes.
        signLater(true, StartActivityTab.class, WelcomeActivityTab.class, CompanyInfoActivityTab.class,
                InvoiceStyleActivityTab.class, PaymentInsSetUpActivityTab.class, AddInvoiceActivityTab.class,
                MainActivityTab.class);
    }

    /**
     * Each class argument is the screen expected at one step, so the one body covers both layouts.
     */
    private void signLater(boolean tablet, Class<?> startCls, Class<?> welcomeCls, Class<?> companyCls,
                           Class<?> styleCls, Class<?> paymentCls, Class<?> addCls, Class<?> mainCls) throws Exception {
        // The launcher finishes itself and routes; the returned intent names the screen it chose.
        Intent next = launch();
        // The launcher sets the tablet flag from the screen configuration the test runs under.
        assertEquals(tablet, MyApplication.isTablet);
        assertEquals(startCls.getName(), next.getComponent().getClassName());

        // The intro pager: four pages, the dot of the shown page is solid.
        Activity start = start(next);
        ViewPager pager = start.findViewById(R.id.viewPager);
        // The intro pager has four pages; moving to index 2 shows the third page, so the third dot
        // should switch to the solid drawable.
        assertEquals(4, pager.getAdapter().getCount());
        pager.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        ImageView dot3 = start.findViewById(R.id.point_3);
        assertEquals(R.drawable.white_point, shadowOf(dot3.getDrawable()).getCreatedFromResId());

        // "Sign later" makes the local account at once and opens the welcome screen.
        next = click(start, R.id.sign_later);
        assertEquals(welcomeCls.getName(), next.getComponent().getClassName());
        // The new user and chosen company ids are read from the app preferences to look up their
        // rows.
        SharedPreferences prefs = start.getSharedPreferences("com.appxy.invoice", Context.MODE_PRIVATE);
        String userId = prefs.getString("userID", null);
        String companyId = prefs.getString("company_chose_id", null);
        assertNotNull(userId);
        InvoiceDao db = new InvoiceDao(start);
        try (Cursor c = db.database.rawQuery("select login_state, data_company_info, data_design_info from Settings"
                + " where data_user_id = ?", new String[]{userId})) {
            assertTrue(c.moveToFirst());
            // Login state 0 marks the account as local, with no e-mail bound.
            assertEquals(0, c.getInt(0));
            // The Settings row's company info holds the id of the company that was chosen.
            assertTrue(c.getString(1).contains(companyId));
            // the design a new account starts with shows unit prices
            assertTrue(c.getString(2), new org.json.JSONObject(c.getString(2)).getBoolean("price"));
        }
        try (Cursor c = db.database.rawQuery("select data_user_id from Company where company_id = ?", new String[]{companyId})) {
            assertTrue(c.moveToFirst());
            // The company is owned by the new local user.
            assertEquals(userId, c.getString(0));
        }
        try (Cursor c = db.database.rawQuery("select * from Category where data_user_id = ?", new String[]{userId})) {
            // One category for each entry of the category string array, plus one more.
            assertEquals(start.getResources().getStringArray(R.array.category_array).length + 1, c.getCount()); // and Other expense
        }

        // Welcome: each step opens its screen; a step that came back gets its done mark.
        Activity welcome = start(next);
        Intent company = click(welcome, R.id.set_company);
        assertEquals(companyCls.getName(), company.getComponent().getClassName());
        // The company step opens the company screen on the chosen company.
        assertEquals(companyId, company.getStringExtra("company_id"));
        start(company);
        // Feeding back RESULT_OK for the company step is what adds the mark, the right-hand
        // compound drawable at index 2.
        shadowOf(welcome).receiveResult(company, Activity.RESULT_OK, null);
        assertNotNull(((TextView) welcome.findViewById(R.id.set_company)).getCompoundDrawables()[2]);
        Intent style = click(welcome, R.id.custom_invoice);
        assertEquals(styleCls.getName(), style.getComponent().getClassName());
        start(style);
        Intent payment = click(welcome, R.id.set_payment);
        assertEquals(paymentCls.getName(), payment.getComponent().getClassName());
        start(payment);
        Intent add = click(welcome, R.id.add_invoice);
        assertEquals(addCls.getName(), add.getComponent().getClassName());
        // The add-invoice step flags its screen as part of the first setup.
        assertTrue(add.getBooleanExtra("first_set", false));
        start(add);

        // "Set up later" leaves the welcome screen for the main one.
        next = click(welcome, R.id.set_up_later);
        assertTrue(welcome.isFinishing());
        assertEquals(mainCls.getName(), next.getComponent().getClassName());
        // The main screen stays open once started, so it does not route elsewhere.
        assertFalse(start(next).isFinishing());

        // The next start (a new process: the launcher reads the stored state) goes straight to the main screen.
        MyApplication.userId = null;
        // With the user id cleared, the launcher goes straight to the main screen from what it
        // stored.
        assertEquals(mainCls.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void noticeAfterAccountDeletedOrPasswordChangedOnPhone() throws Exception {
        // Login type 0 brings the deleted-account message and type 1 the changed-password message.
        notice(0, R.string.delete_account_msg);
        notice(1, R.string.change_psw_msg);
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
    public void noticeAfterPasswordChangedOnTablet() throws Exception {
        // On a tablet the notice shows on the tablet start screen.
        assertEquals(StartActivityTab.class.getName(), notice(1, R.string.change_psw_msg));
    }

    /** The launcher as a forced log-out restarts it; the start screen tells why and offers a feedback mail. */
    private String notice(int loginType, int message) throws Exception {
        // A mail app is registered for plain-text sends so that the feedback button has a target.
        Application app = RuntimeEnvironment.getApplication();
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "com.example.mail";
        mail.activityInfo.name = "com.example.mail.Compose";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("plain/text"), mail);
        // The login type passed to the launcher is carried on to the start screen it opens.
        Intent next = launch(launcher().putExtra("login_type", loginType));
        assertEquals(loginType, next.getIntExtra("login_type", -1));
        Activity start = start(next);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's message is the one picked by the login type.
        assertEquals(app.getString(message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The negative button of the notice sends the feedback mail.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = shadowOf(start).getNextStartedActivity();
        // The started screen is a chooser; the mail intent itself sits in its EXTRA_INTENT.
        Intent feedback = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.example.mail", feedback.getPackage());
        // The mail body begins with the user id, which is null once logged out.
        assertTrue(feedback.getStringExtra(Intent.EXTRA_TEXT).startsWith("userID :null"));
        return start.getClass().getName();
    }
}
