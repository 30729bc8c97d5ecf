/*
 * Drives sign-up on the phone and tablet screens through shared helpers that take the screen
 * classes as parameters. Invalid e-mails and passwords must be refused without writing to the
 * server. A valid sign-up must write one account row, set the local user and company, leave one
 * settings row and start Welcome. A repeated e-mail must be refused. A second pair of tests signs
 * up, wipes the device, logs in again, and checks that the same company id comes back. The tablet
 * variants change only the resource qualifiers.
 */
package com.elnovel.invoice.ui.login;

import static cloud.CloudJobs.click;
import static cloud.CloudJobs.row;
import static cloud.CloudJobs.text;
import static cloud.CloudJobs.type;
import static cloud.CloudJobs.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import app.invoice.InvoiceDao;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.ui_tab.login.SignUpActivityTab;
import com.elnovel.invoice.ui_tab.login.WelcomeActivityTab;
import com.elnovel.invoicepro.a.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import cloud.CloudJobs;
import local.cloud.CloudStandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class SignUpActivityTest {

    /**
     * Fills both fields on every call before clicking, so each call fully replaces the previous
     * input on the same activity.
     */
    private void signUp(Activity activity, String email, String password) {
        type(activity, R.id.email_et, email);
        type(activity, R.id.password_et, password);
        click(activity, R.id.sign_up_bt);
    }

    /** The input checks, then the account row in the cloud, the local user, Welcome; the same e-mail again is refused. */
    @Test
    public void signUpCreatesTheCloudAccount() throws Exception {
        signUpCreatesTheCloudAccount(SignUpActivity.class, WelcomeActivity.class);
    }

    /**
     * The xlarge landscape qualifiers make the tablet screens load their tablet resources.
     */
    @Test
    @Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
    public void signUpCreatesTheCloudAccountOnTablet() throws Exception {
        signUpCreatesTheCloudAccount(SignUpActivityTab.class, WelcomeActivityTab.class);
        // the tablet's new account starts with a design that shows item codes and unit prices
        JSONObject design = new JSONObject(new InvoiceDao(RuntimeEnvironment.getApplication()).getDefaultDesign(MyApplication.userId));
        assertTrue(design.toString(), design.getBoolean("item_code") && design.getBoolean("price"));
    }

    /** The company of an account signed up here comes back when it logs in on a wiped device. */
    @Test
    public void signedUpCompanyComesBackOnAWipedDevice() throws Exception {
        signedUpCompanyComesBack(SignUpActivity.class, LogInActivity.class, com.elnovel.invoice.MainActivity.class);
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
    public void signedUpCompanyComesBackOnAWipedTablet() throws Exception {
        signedUpCompanyComesBack(SignUpActivityTab.class, com.elnovel.invoice.ui_tab.login.LogInActivityTab.class,
                com.elnovel.invoice.ui_tab.MainActivityTab.class);
    }

    /**
     * The company id is read from the prefs before wipeDevice, so the value from the sign-up can
     * be compared with what the login restores afterwards.
     */
    private void signedUpCompanyComesBack(Class<? extends Activity> signUp, Class<? extends Activity> logIn, Class<?> main) throws Exception {
        CloudJobs.freshInstall();
        CloudJobs.signUp(signUp, new Intent(), "cat@example.com", "secret");
        Context app = RuntimeEnvironment.getApplication();
        String company = app.getSharedPreferences(CloudJobs.PREFS, 0).getString("company_chose_id", null);
        CloudJobs.wipeDevice();

        Activity activity = Robolectric.buildActivity(logIn).setup().get();
        LogInActivityTest.logIn(activity, "cat@example.com", "secret");
        CloudJobs.started(activity, main);
        // After login, the company must be both the current company and the first company stored
        // locally for the user.
        assertEquals(company, MyApplication.companyId);
        assertEquals(company, new InvoiceDao(app).getCompanies(MyApplication.userId).get(0).companyId);
    }

    private void signUpCreatesTheCloudAccount(Class<? extends Activity> screen, Class<?> welcome) throws Exception {
        CloudStandInServer server = CloudJobs.freshInstall();
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        // Checked before any input, so the spinner must start hidden.
        assertFalse(activity.findViewById(R.id.progress).isShown()); // the spinner turns only while the cloud is asked
        signUp(activity, "", "pw");
        assertEquals(activity.getString(R.string.enter_email), ShadowToast.getTextOfLatestToast());
        signUp(activity, "ann@", "pw");
        assertEquals(activity.getString(R.string.email_format_not_match), ShadowToast.getTextOfLatestToast());
        signUp(activity, "ann@example.com", "");
        assertEquals(activity.getString(R.string.enter_password), ShadowToast.getTextOfLatestToast());
        // None of the three refused inputs may reach the server's table.
        assertEquals(0, server.items(cloud.CloudSync.TABLE).size());

        signUp(activity, " Ann@Example.com ", "secret");
        // The screen finishes only after the sign-up succeeds, so this waits for that point before
        // reading the next started activity.
        waitFor(activity::isFinishing);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(welcome.getName(), next.getComponent().getClassName());

        JSONObject account = row(server, "ann@example.com");
        assertNotNull(account);
        assertEquals("0", text(account, "data_type"));
        assertEquals("secret", text(account, "data_user_password"));
        assertEquals(MyApplication.userId, text(account, "data_user_id"));
        // syncAt must parse as a GMT date to a positive millisecond value; the message shows the
        // raw text if it does not.
        assertTrue(text(account, "data_syncAt"), app.util.AppUtils.parseGmtDateToMillis(text(account, "data_syncAt")) > 0);
        Context app = RuntimeEnvironment.getApplication();
        assertEquals(MyApplication.userId, app.getSharedPreferences(CloudJobs.PREFS, 0).getString("userID", null));
        // The chosen-company pref and MyApplication.companyId must agree after sign-up.
        assertEquals(app.getSharedPreferences(CloudJobs.PREFS, 0).getString("company_chose_id", null), MyApplication.companyId);
        Cursor settings = new InvoiceDao(app).getSettingsCursor(MyApplication.userId);
        // Exactly one settings row is expected for the new user.
        assertEquals(1, settings.getCount());
        settings.close();

        // A new screen against the same server tries the same address with another password; it
        // must be refused and the table must still hold one row.
        Activity again = Robolectric.buildActivity(screen).setup().get();
        signUp(again, "ann@example.com", "other");
        waitFor(() -> again.getString(R.string.email_has_bind).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, server.items(cloud.CloudSync.TABLE).size());
    }
}
