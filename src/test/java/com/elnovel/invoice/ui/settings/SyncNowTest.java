/*
 * Robolectric tests for the settings screen's "Sync now" item on phone and tablet layouts, each
 * run against the server object returned by CloudJobs.freshInstall. The shared upload scenario
 * signs up, stores an invoice locally with upload=0, taps item_sync, and then checks three things:
 * the cloud row, the local upload flag and the last-sync label. It returns the user id, so the
 * phone test can log the same account into a wiped device and wait for the start-up sync to bring
 * the invoice back. The local-user scenario signs in later instead, and checks that a tap sends
 * nothing and leaves the label hidden.
 */
package com.elnovel.invoice.ui.settings;

import static com.elnovel.invoice.ui.client.LocalAccount.drain;
import static cloud.CloudJobs.click;
import static cloud.CloudJobs.row;
import static cloud.CloudJobs.text;
import static cloud.CloudJobs.type;
import static cloud.CloudJobs.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import app.invoice.InvoiceDao;

import com.elnovel.invoice.MainActivity;
import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.ui.login.LogInActivity;
import com.elnovel.invoice.ui_tab.settings.SettingsActivityTab;
import com.elnovel.invoicepro.a.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import cloud.CloudJobs;
import local.cloud.CloudStandInServer;
import model.InvoiceInfo;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class SyncNowTest {

    /**
     * Counts the Invoice rows for one data_id whose upload flag equals the given value. The flag
     * is bound as a string because rawQuery takes only string arguments, so upload 1 becomes "1".
     * The cursor is closed before the count is returned.
     */
    private static int invoices(Context app, String id, int upload) {
        Cursor c = new InvoiceDao(app).database.rawQuery("select * from Invoice where data_id = ? and upload = ?", new String[]{id, "" + upload});
        int n = c.getCount();
        c.close();
        return n;
    }

    /**
     * An invoice saved while offline (upload=0) goes up with "Sync now", which then shows the
     * last sync time; a second install logging into the account gets it back with the start-up sync.
     */
    @Test
    public void syncNowUploadsAnOfflineInvoiceThatASecondInstallDownloads() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Runs the full phone upload first; the id it returns is the one the second login must
        // resolve to.
        String userId = syncNowUploadsAnOfflineInvoice(SettingsActivity.class);

        CloudJobs.wipeDevice();
        LogInActivity login = Robolectric.buildActivity(LogInActivity.class).setup().get();
        type(login, R.id.email_et, "cat@example.com");
        type(login, R.id.password_et, "secret");
        click(login, R.id.log_in_bt);
        // started gives the Intent that LogInActivity launched for MainActivity; building
        // MainActivity from that same Intent starts it as the login flow would.
        Intent main = CloudJobs.started(login, MainActivity.class);
        assertEquals(userId, MyApplication.userId);
        Robolectric.buildActivity(MainActivity.class, main).setup();
        // Passes once the invoice is back in the local table with upload=1, that is, stored as
        // already present in the cloud.
        waitFor(() -> invoices(app, "inv-offline", 1) == 1);
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
    public void syncNowUploadsAnOfflineInvoiceOnTablet() throws Exception {
        syncNowUploadsAnOfflineInvoice(SettingsActivityTab.class);
    }

    /** "Sync now" for a "sign up later" user: the tap sends nothing to the cloud and shows no last sync. */
    @Test
    public void syncNowDoesNothingForALocalUser() throws Exception {
        syncNowDoesNothingForALocalUser(SettingsActivity.class);
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
    public void syncNowDoesNothingForALocalUserOnTablet() throws Exception {
        syncNowDoesNothingForALocalUser(SettingsActivityTab.class);
    }

    private static void syncNowDoesNothingForALocalUser(Class<? extends Activity> screen) throws Exception {
        CloudStandInServer server = CloudJobs.freshInstall();
        SettingsFixture.signLater();
        Activity settings = Robolectric.buildActivity(screen).setup().get();
        click(settings, R.id.item_sync);
        // The field is read by reflection, so each screen class passed in needs a public field
        // named executor holding an ExecutorService. Draining it lets queued sync work finish
        // before the assertions; otherwise the empty-server check could pass only because the work
        // had not run yet.
        drain((java.util.concurrent.ExecutorService) screen.getField("executor").get(settings));
        assertEquals(0, server.items(cloud.CloudSync.TABLE).size());
        assertEquals(View.GONE, settings.findViewById(R.id.time_tv).getVisibility());
    }

    private static String syncNowUploadsAnOfflineInvoice(Class<? extends Activity> screen) throws Exception {
        CloudStandInServer server = CloudJobs.freshInstall();
        Context app = RuntimeEnvironment.getApplication();
        CloudJobs.signUp(new Intent(), "cat@example.com", "secret");
        String userId = MyApplication.userId;
        InvoiceInfo invoice = new InvoiceInfo();
        invoice.id = "inv-offline";
        invoice.number = 7;
        invoice.totalAmount = invoice.balanceAmount = 42.5;
        invoice.date0 = invoice.date1 = invoice.createAt = invoice.editAt = System.currentTimeMillis();
        // The 0 passed after the invoice is the upload flag, which marks it as not yet sent.
        new InvoiceDao(app).insertInvoice(userId, invoice, 0, MyApplication.companyId);

        Activity settings = Robolectric.buildActivity(screen).setup().get();
        TextView lastSync = settings.findViewById(R.id.time_tv);
        // The label must start hidden, so that its becoming visible below proves the tap synced.
        assertEquals(View.GONE, lastSync.getVisibility());
        click(settings, R.id.item_sync);
        waitFor(() -> lastSync.getVisibility() == View.VISIBLE);
        // Only the prefix is compared, because the label goes on with the sync time, which differs
        // on each run.
        assertTrue(lastSync.getText().toString().startsWith(settings.getString(R.string.last_sync)));
        JSONObject uploaded = row(server, "inv-offline");
        assertNotNull(uploaded);
        assertEquals("1", text(uploaded, "data_type"));
        assertEquals(userId, text(uploaded, "data_user_id"));
        // content_info holds the invoice as a JSON string, so it is parsed again; a delta of 0
        // demands exactly 42.5.
        assertEquals(42.5, new JSONObject(text(uploaded, "content_info")).getDouble("total_amount"), 0);
        // After the upload, the same local row is expected to carry upload=1.
        assertEquals(1, invoices(app, "inv-offline", 1));
        return userId;
    }
}
