/*
 * Robolectric tests for the tablet main screen's background sync, each starting from
 * CloudJobs.freshInstall and a fresh sign-up. One test seeds cloud client rows on both sides of a
 * stored last_sync_time, plus a pending local client that has a photo file. It then waits for the
 * pull, the push and the advanced sync time. The other test changes the account's password
 * directly in the cloud, then checks that opening MainActivityTab signs out, clears the stored
 * user and settings rows, and moves to ActivityEmpty.
 */
package com.elnovel.invoice.ui_tab;

import static cloud.CloudJobs.row;
import static cloud.CloudJobs.text;
import static cloud.CloudJobs.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import app.invoice.InvoiceDao;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.aws.DynamoDB.table.InvoiceTable;
import com.elnovel.invoice.ui.login.ActivityEmpty;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

import app.util.AppUtils;
import cloud.CloudJobs;
import cloud.CloudSync;
import local.cloud.CloudStandInServer;
import model.ClientInfo;

/** The tablet's background sync loop (SyncLoopTask) started by the main screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
public class MainActivityTabSyncTest {

    private static final long HOUR = 60 * 60 * 1000L;

    /**
     * Writes a client row with data type "3" straight into the cloud table. Its syncAt and the
     * content's data_createAt are both set to the given time as an ISO GMT string, and the id is
     * reused as client_name.
     */
    private static void cloudClient(String id, String userId, long syncAt) {
        InvoiceTable row = new InvoiceTable();
        row.setDataID(id);
        row.setUserID(userId);
        row.setDataType("3");
        row.setSyncAt(AppUtils.formatIsoDateGmt(syncAt));
        row.setContentInfo("{\"client_name\":\"" + id + "\",\"data_createAt\":\"" + AppUtils.formatIsoDateGmt(syncAt) + "\"}");
        CloudSync.saveTable(row);
    }

    /**
     * Counts the Client rows with the given data_id and upload flag; the flag is bound as a
     * string.
     */
    private static int clients(InvoiceDao db, String id, int upload) {
        Cursor c = db.database.rawQuery("select * from Client where data_id = ? and upload = ?", new String[]{id, "" + upload});
        int n = c.getCount();
        c.close();
        return n;
    }

    /** Rows changed in the cloud since the last sync come down; local rows with upload=0 and their photos go up. */
    @Test
    public void backgroundSyncPullsSinceTheLastSyncAndPushesPendingRows() throws Exception {
        CloudStandInServer server = CloudJobs.freshInstall();
        Context app = RuntimeEnvironment.getApplication();
        CloudJobs.signUp(new Intent(), "eve@example.com", "pw");
        String userId = MyApplication.userId;
        // With the last sync 10 hours ago, client-old is stamped 16 hours ago and client-new 9
        // hours ago, so only client-new falls after the last sync.
        long lastSync = System.currentTimeMillis() - 10 * HOUR;
        app.getSharedPreferences(CloudJobs.PREFS, 0).edit().putLong("last_sync_time", lastSync).commit();
        cloudClient("client-old", userId, lastSync - 6 * HOUR);
        cloudClient("client-new", userId, lastSync + HOUR);
        InvoiceDao db = new InvoiceDao(app);
        ClientInfo local = new ClientInfo();
        local.id = "client-local";
        local.name = "Local client";
        local.photoId = "photo1";
        db.insertClient(local, userId, 0, MyApplication.companyId);
        // The photo file is named from photoId plus .jpg, under the Image/crop folder of the app
        // storage. The test expects it uploaded to the bucket under the key photo1.jpg, with the
        // same four bytes.
        File photo = new File(AppUtils.getStorageDirPath(app), "Image/crop/photo1.jpg");
        photo.getParentFile().mkdirs();
        byte[] image = {9, 8, 7, 6};
        Files.write(photo.toPath(), image);

        MainActivityTab activity = Robolectric.buildActivity(MainActivityTab.class).setup().get();
        // Waits for both halves of the push: the local row flipped to upload=1, and the photo
        // object present on the server.
        waitFor(() -> clients(db, "client-local", 1) == 1 && server.object(CloudSync.BUCKET, "photo1.jpg") != null);
        assertEquals(1, clients(db, "client-new", 1));
        // client-old predates last_sync_time, so it must not be downloaded.
        assertEquals(0, clients(db, "client-old", 1));
        assertEquals("3", text(row(server, "client-local"), "data_type"));
        assertArrayEquals(image, server.object(CloudSync.BUCKET, "photo1.jpg"));
        // Checked on its own, since the stored time may be written after the rows.
        waitFor(() -> app.getSharedPreferences(CloudJobs.PREFS, 0).getLong("last_sync_time", 0) > lastSync);
        activity.executor.shutdownNow(); // ends the pass's 20 s pause now, not during a later test
    }

    /** Tablet: the password was changed on another device, so the loop signs the user out and wipes the device. */
    @Test
    public void passwordChangedElsewhereSignsOut() throws Exception {
        CloudStandInServer server = CloudJobs.freshInstall();
        Context app = RuntimeEnvironment.getApplication();
        CloudJobs.signUp(new Intent(), "fay@example.com", "pw");
        String userId = MyApplication.userId;
        // Edits the account row in the cloud so that its password no longer matches the one this
        // device signed up with.
        InvoiceTable account = CloudSync.findUserByEmail("fay@example.com");
        account.setPassword("changed");
        CloudSync.saveTable(account);

        MainActivityTab activity = Robolectric.buildActivity(MainActivityTab.class).setup().get();
        Intent next = CloudJobs.started(activity, ActivityEmpty.class);
        // The next screen is expected to receive login_type 1.
        assertEquals(1, next.getIntExtra("login_type", -1));
        assertNull(MyApplication.userId);
        assertNull(app.getSharedPreferences(CloudJobs.PREFS, 0).getString("userID", null));
        Cursor settings = new InvoiceDao(app).getSettingsCursor(userId);
        // No Settings rows remain for the signed-out user.
        assertEquals(0, settings.getCount());
        settings.close();
        // The account row, keyed by the email, still holds the changed password, so signing out
        // did not write the old one back.
        assertEquals("changed", text(row(server, "fay@example.com"), "data_user_password"));
    }
}
