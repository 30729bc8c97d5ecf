/*
 * Tests the expense category list and its form, from adding, renaming and deleting on a local
 * account to carrying deletions and restores through cloud sync. The save helper opens
 * NewCategoryActivity from the intent the list launched, types a name and saves. It then hands the
 * form's result code back to the list and waits until the reloaded list shows the name. The cloud
 * tests sign up through the real screens against CloudStandInServer, wipe the device and log back
 * in. They then compare the restored list with the server's rows for each user.
 */
package com.elnovel.invoice.ui.settings;

import static com.elnovel.invoice.ui.client.LocalAccount.drain;
import static com.elnovel.invoice.ui.item.LocalAccount.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.elnovel.invoice.MainActivity;
import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.ui.login.LogInActivity;
import com.elnovel.invoice.ui.login.SignUpActivity;
import com.elnovel.invoice.ui.login.WelcomeActivity;
import com.elnovel.invoicepro.a.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cloud.CloudJobs;
import cloud.CloudSync;
import local.cloud.CloudStandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class ExpenseCategoryJobTest {

    /** Opens the category form from the list (add, or a row), types the name and saves; the list gets the result. */
    static NewCategoryActivity save(ExpenseCategoryActivity list, Runnable open, String name) throws Exception {
        open.run();
        // getNextStartedActivityForResult takes the pending start off the queue, so each call to
        // save needs a fresh open action.
        Intent intent = shadowOf(list).getNextStartedActivityForResult().intent;
        NewCategoryActivity form = Robolectric.buildActivity(NewCategoryActivity.class, intent).setup().get();
        // A null name only opens the form, leaving the caller to press save or delete on it.
        if (name != null) {
            form.nameEditText.setText(name);
            shadowOf(form).clickMenuItem(R.id.save);
            // The result data is passed as null, so only the form's result code reaches the list.
            shadowOf(list).receiveResult(intent, shadowOf(form).getResultCode(), null);
            // Every reload the list queued (it may have started before the save) has run.
            drain(list.executor);
            // The check streams over a copy, because reloads may still be changing
            // filteredCategories while it runs.
            waitFor(() -> new java.util.ArrayList<>(list.filteredCategories).stream().anyMatch(c -> name.equals(c.name)));
        }
        return form;
    }

    @Test
    public void categoryIsAddedRenamedAndDeleted() throws Exception {
        String user = signLater();
        ExpenseCategoryActivity list = categoryList();
        Runnable add = () -> shadowOf(list).clickMenuItem(R.id.add);
        // Only live rows count. A deleted category has a non-zero data_deleteAt, so it drops out
        // of this query.
        String sql = "select c_name from Category where data_user_id = ? and ifnull(data_deleteAt, 0) = 0 and c_name in ('Fuel', 'Gas')";

        NewCategoryActivity empty = save(list, add, null);
        // Saving with an empty name shows a toast and leaves the form open.
        shadowOf(empty).clickMenuItem(R.id.save);
        assertEquals(empty.getString(R.string.enter_category_name), ShadowToast.getTextOfLatestToast());
        assertFalse(empty.isFinishing());
        save(list, add, "Fuel");
        // A second "Fuel" is refused with a toast, and the table still holds a single row.
        save(list, add, "Fuel");
        assertEquals(list.getString(R.string.category_exist), ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("Fuel"), rows(sql, user));

        int fuel = list.filteredCategories.indexOf(list.filteredCategories.stream().filter(c -> "Fuel".equals(c.name)).findFirst().get());
        // Saving the same row under a new name replaces Fuel with Gas instead of adding a row.
        save(list, () -> list.listView.performItemClick(null, fuel, 0), "Gas");
        assertEquals(List.of("Gas"), rows(sql, user));

        NewCategoryActivity edit = save(list, () -> list.listView.performItemClick(null, fuel, 0), null);
        edit.deleteButton.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The delete runs after the confirm click, so idling lets it finish before the form's
        // state and the table are checked.
        idle();
        assertTrue(edit.isFinishing());
        assertEquals(List.of(), rows(sql, user));
    }

    /** A category deleted offline stays deleted once "Sync now" has sent it up and the account is restored on another install. */
    @Test
    public void categoryDeletedOfflineStaysDeletedOnARestoredInstall() throws Exception {
        CloudJobs.freshInstall();
        enter(SignUpActivity.class, "eve@example.com");
        ExpenseCategoryActivity list = categoryList();
        drain(save(list, () -> shadowOf(list).clickMenuItem(R.id.add), "Fuel").executor);
        int fuel = list.filteredCategories.indexOf(list.filteredCategories.stream().filter(c -> "Fuel".equals(c.name)).findFirst().get());
        // With the endpoint set to port 9 on loopback, the delete cannot reach the cloud and stays
        // pending on the device.
        System.setProperty(com.elnovel.invoice.aws.ClientManager.ENDPOINT_SETTING, "http://127.0.0.1:9"); // offline
        NewCategoryActivity edit = save(list, () -> list.listView.performItemClick(null, fuel, 0), null);
        edit.deleteButton.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        drain(edit.executor);
        CloudStandInServer.start(); // online again
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        CloudJobs.click(settings, R.id.item_sync);
        drain(settings.executor);

        // Wiping the device and logging in again rebuilds the local data from the cloud, so a Fuel
        // row here would mean the delete was lost.
        CloudJobs.wipeDevice();
        enter(LogInActivity.class, "eve@example.com");
        ExpenseCategoryActivity restored = categoryList();
        drain(restored.executor);
        assertFalse(restored.filteredCategories.stream().anyMatch(c -> "Fuel".equals(c.name)));
    }

    /** Settings -> Expense categories. */
    private static ExpenseCategoryActivity categoryList() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.item_expense_category).performClick();
        return Robolectric.buildActivity(ExpenseCategoryActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
    }

    /** The names of a user's category rows in the cloud, sorted. */
    private static List<String> cloudCategories(CloudStandInServer server, String user) throws Exception {
        List<String> names = new ArrayList<>();
        for (org.json.JSONObject row : server.items(CloudSync.TABLE)) {
            // Category rows carry data_type "7", and their content_info holds the row as JSON,
            // including c_name.
            if ("7".equals(CloudJobs.text(row, "data_type")) && user.equals(CloudJobs.text(row, "data_user_id"))) {
                names.add(new org.json.JSONObject(CloudJobs.text(row, "content_info")).getString("c_name"));
            }
        }
        // A null comparator sorts in natural order, so the server and device lists compare equal
        // whatever order their rows came in.
        names.sort(null);
        return names;
    }

    /** Signs up (or logs in) and goes on to the main screen, whose start-up sync runs. */
    private static void enter(Class<? extends Activity> screen, String email) {
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        CloudJobs.type(activity, R.id.email_et, email);
        CloudJobs.type(activity, R.id.password_et, "pw");
        // The sign-up and log-in screens use different button ids.
        CloudJobs.click(activity, screen == SignUpActivity.class ? R.id.sign_up_bt : R.id.log_in_bt);
        // After sign-up, the welcome screen comes first, and "set up later" leads on to the main
        // screen.
        if (screen == SignUpActivity.class) {
            Activity welcome = Robolectric.buildActivity(WelcomeActivity.class, CloudJobs.started(activity, WelcomeActivity.class)).setup().get();
            CloudJobs.click(welcome, R.id.set_up_later);
            activity = welcome;
        }
        Robolectric.buildActivity(MainActivity.class, CloudJobs.started(activity, MainActivity.class)).setup();
        // The main screen's start-up sync counts as done once last_sync_time is non-zero in the
        // prefs.
        CloudJobs.waitFor(() -> RuntimeEnvironment.getApplication().getSharedPreferences(CloudJobs.PREFS, 0).getLong("last_sync_time", 0) != 0);
    }

    /** A and B sign up on two installs; A, restored on a third, has its categories once, each in its own cloud rows. */
    @Test
    public void restoredAccountHasItsCategoriesOnce() throws Exception {
        CloudStandInServer server = CloudJobs.freshInstall();
        enter(SignUpActivity.class, "amy@example.com");
        String amy = MyApplication.userId;
        ExpenseCategoryActivity list = categoryList();
        drain(save(list, () -> shadowOf(list).clickMenuItem(R.id.add), "Parking").executor);
        List<String> amys = cloudCategories(server, amy);
        // 14 is one more than the 13 rows that Ben's fresh account gets below, the extra one being
        // Parking.
        assertEquals(14, amys.size());

        CloudJobs.wipeDevice();
        enter(SignUpActivity.class, "ben@example.com");
        String ben = MyApplication.userId;
        CloudJobs.wipeDevice();
        enter(LogInActivity.class, "amy@example.com");

        ExpenseCategoryActivity restored = categoryList();
        drain(restored.executor);
        List<String> names = new ArrayList<>();
        for (model.Category c : restored.filteredCategories) names.add(c.name);
        names.sort(null);
        // The restored list must equal Amy's cloud rows exactly, with no duplicates from the
        // restore and none of Ben's rows.
        assertEquals(amys, names);
        // The server must still hold the same rows afterwards, so the restore has not uploaded
        // copies.
        assertEquals(amys, cloudCategories(server, amy));
        assertEquals(13, cloudCategories(server, ben).size());
    }
}
