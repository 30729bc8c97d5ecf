/*
 * Checks that a local ("sign later") account keeps its data when it is given an e-mail, on phone
 * and tablet screens opened with the "bind_email" extra. Signing up keeps the local user id and
 * uploads the local invoice under it. Logging into an existing cloud account instead moves the
 * local account and its invoice over to the cloud user id, downloads that account's invoice, and
 * uploads the local invoice under the new id. Each test first takes the server from
 * CloudJobs.freshInstall and later reads the rows it holds.
 */
package com.elnovel.invoice.ui.login;

import static cloud.CloudJobs.row;
import static cloud.CloudJobs.text;
import static cloud.CloudJobs.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;

import com.elnovel.invoice.MainSetup;
import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.aws.DynamoDB.table.InvoiceTable;
import com.elnovel.invoice.ui_tab.settings.SettingLogInActivity;
import com.elnovel.invoice.ui_tab.settings.SettingsSignUpActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.util.AppUtils;
import cloud.CloudJobs;
import cloud.CloudSync;
import local.cloud.CloudStandInServer;

/** A local ("sign later") account gets an e-mail, by signing up or by logging into an existing account. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class BindEmailTest {

    /**
     * Reads the owner of one local invoice straight from the database; gives null when no Invoice
     * row has that data_id, so a missing download fails the equality checks rather than throwing.
     */
    private static String invoiceUser(MainSetup local, String id) {
        Cursor c = local.db.database.rawQuery("select data_user_id from Invoice where data_id = ?", new String[]{id});
        String user = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return user;
    }

    @Test
    public void signUpBindsTheLocalAccountAndUploadsItsData() throws Exception {
        // The phone sign-up screen.
        signUpBinds(SignUpActivity.class);
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
    public void signUpBindsTheLocalAccountOnTablet() throws Exception {
        // On a tablet, binding goes through the settings sign-up screen instead.
        signUpBinds(SettingsSignUpActivity.class);
    }

    /**
     * The server is taken before the local account is made, so the rows the sign-up writes to it
     * can be read back afterwards.
     */
    private static void signUpBinds(Class<? extends Activity> screen) throws Exception {
        CloudStandInServer server = CloudJobs.freshInstall();
        MainSetup local = new MainSetup("Local Co");
        // The invoice id is kept to find both its local row and its uploaded copy on the server.
        String invoice = local.addInvoice(0, 1, 30, null, local.companyId);

        CloudJobs.signUp(screen, new Intent().putExtra("bind_email", true), "dan@example.com", "pw");
        // After binding, the login state is 1, whereas a fresh sign-later account starts at 0.
        assertEquals(1, MyApplication.loginState);
        // The cloud account row, keyed by the e-mail, carries the existing local user id: binding
        // by sign-up keeps the id rather than making a new one.
        assertEquals(local.userId, text(row(server, "dan@example.com"), "data_user_id"));
        assertEquals("pw", text(row(server, "dan@example.com"), "data_user_password"));
        // The local invoice reached the server under that same id.
        assertEquals(local.userId, text(row(server, invoice), "data_user_id"));
        assertEquals("dan@example.com", local.db.getUserEmail(local.userId));
    }

    @Test
    public void logInBindsTheLocalAccountToTheCloudAccount() throws Exception {
        logInBinds(LogInActivity.class);
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
    public void logInBindsTheLocalAccountOnTablet() throws Exception {
        logInBinds(SettingLogInActivity.class);
    }

    /**
     * Logging in while binding adopts the cloud user "user-bob": the local invoice is reassigned
     * to it, and the invoice saved in the cloud is downloaded.
     */
    private static void logInBinds(Class<? extends Activity> screen) throws Exception {
        CloudStandInServer server = CloudJobs.freshInstall();
        LogInActivityTest.accountInTheCloud(RuntimeEnvironment.getApplication());
        InvoiceTable cloudInvoice = new InvoiceTable();
        cloudInvoice.setDataID("inv-cloud");
        cloudInvoice.setUserID("user-bob");
        cloudInvoice.setDataType("1");
        // A sync time of now, in the ISO GMT form the cloud rows use.
        cloudInvoice.setSyncAt(AppUtils.formatIsoDateGmt(System.currentTimeMillis()));
        cloudInvoice.setContentInfo("{\"data_type\":0,\"total_amount\":5}");
        CloudSync.saveTable(cloudInvoice);
        MainSetup local = new MainSetup("Local Co");
        String invoice = local.addInvoice(0, 1, 30, null, local.companyId);

        Activity activity = Robolectric.buildActivity(screen,
                new Intent().putExtra("bind_email", true)).setup().get();
        LogInActivityTest.logIn(activity, "bob@example.com", "secret");
        // The log-in work runs off the main thread; the screen finishes itself once binding is
        // done.
        waitFor(activity::isFinishing);
        assertEquals("user-bob", MyApplication.userId);
        assertEquals("bob@example.com", local.db.getUserEmail("user-bob"));
        // The invoice made before logging in is now owned by the cloud user.
        assertEquals("user-bob", invoiceUser(local, invoice));
        assertEquals("user-bob", invoiceUser(local, "inv-cloud"));
        assertNotNull(row(server, invoice));
        // The uploaded copy of the local invoice is stored under the cloud user id, not under the
        // old local one.
        assertEquals("user-bob", text(row(server, invoice), "data_user_id"));
    }
}
