/*
 * Drives the tablet client screens under Robolectric against a local database from
 * LocalAccount.signLater, and checks both the views and the rows written. Each test builds
 * MainActivityTab or starts a tab activity, clicks through lists, dialogs and forms, then passes
 * each started activity's result back by hand with receiveResult, since nothing returns it on its
 * own. Lists load on each fragment's executor, so tests drain that executor and poll with await
 * before reading a list, and idle runs what is queued on the main thread. The static helpers
 * clientList, count and click wrap the steps the tests repeat: opening the clients tab, counting
 * matching rows, and clicking then idling.
 */
package com.elnovel.invoice.ui_tab.client;

import static com.elnovel.invoice.ui.client.LocalAccount.await;
import static com.elnovel.invoice.ui.client.LocalAccount.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import app.invoice.InvoiceDao;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.ui.client.ClientFragment;
import com.elnovel.invoice.ui.client.LocalAccount;
import com.elnovel.invoice.ui_tab.MainActivityTab;
import com.elnovel.invoice.ui_tab.invoice.AddInvoiceActivityTab;
import com.elnovel.invoicepro.a.R;

import app.drabeza.ClientDetailFragment;
import app.drabeza.DetailListFragment;
import model.InvoiceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The large landscape qualifiers make the app take its tablet layouts; the first test asserts
 * MyApplication.isTablet so that a run on the phone layout fails early.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
public class ClientTabJobsTest {

    /** The tablet's client list, opened from the menu, once it shows this many rows. */
    static ClientFragment clientList(MainActivityTab main, int rows) throws Exception {
        // Index 2 of menuTitles and of mainFragments is the clients entry here; the two must stay
        // in step or the cast below fails.
        MainActivityTab.selectMenuItem(main, main.menuTitles.get(2));
        idle();
        ClientFragment tab = (ClientFragment) main.mainFragments.get(2);
        // Draining first lets list loads already queued on the tab's executor finish; await then
        // polls until the row count matches, so a wrong rows value shows up as a wait that never
        // ends.
        LocalAccount.drain(tab.executor);
        await(() -> tab.listView.getCount() == rows);
        return tab;
    }

    /**
     * Counts the rows a raw query returns and closes the cursor before returning, so callers pass
     * a plain select; a count(*) query would always give one row.
     */
    static int count(InvoiceDao db, String sql) {
        Cursor c = db.database.rawQuery(sql, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    /**
     * The view is looked up inside the fragment's own view, so id must belong to that fragment;
     * idle then runs the click's posted work before the caller checks what it started.
     */
    static void click(androidx.fragment.app.Fragment f, int id) {
        f.getView().findViewById(id).performClick();
        idle();
    }

    /** Tablet: add a client, its page in the detail pane, delete it from the list. */
    @Test
    public void addOpenInThePaneAndDelete() throws Exception {
        InvoiceDao db = LocalAccount.signLater();
        assertTrue(MyApplication.isTablet);
        MainActivityTab main = Robolectric.buildActivity(MainActivityTab.class).setup().get();
        MainActivityTab.selectMenuItem(main, main.menuTitles.get(2));
        idle();
        ClientFragment tab = (ClientFragment) main.mainFragments.get(2);

        // The add button starts the form for a result; the test takes that intent and starts the
        // form itself through LocalAccount.start.
        tab.addButton.performClick();
        Intent add = shadowOf(main).getNextStartedActivityForResult().intent;
        AddClientActivityTab form = LocalAccount.start(add);
        // Saving with no name is refused with the add-a-client toast instead of writing a row.
        shadowOf(form).clickMenuItem(R.id.save);
        assertEquals(form.getString(R.string.add_a_client), ShadowToast.getTextOfLatestToast());
        // The contacts icon shows before a name is typed and opens the contacts pick.
        shadowOf(form.getApplication()).grantPermissions(android.Manifest.permission.READ_CONTACTS);
        assertTrue(form.contactIcon.getDrawable() != null);
        LocalAccount.click(form, R.id.contact_v);
        assertEquals(android.provider.ContactsContract.Contacts.CONTENT_URI, shadowOf(form).getNextStartedActivityForResult().intent.getData());
        form.nameInput.setText("Kim");
        form.emailInput.setText("kim@example.com");
        form.phoneInput.setText("777");
        form.streetInput.setText("9 Side Rd");
        form.cityInput.setText("Oslo");
        form.countryInput.setText("Norway");
        shadowOf(form).clickMenuItem(R.id.save);
        // The form stores city and country in client_address1 and client_address2; the street is
        // checked later through the pane's address text.
        Cursor c = db.database.rawQuery("select data_id from Client where client_name = 'Kim' and client_phone = '777' and client_email = 'kim@example.com'"
                + " and client_address1 = 'Oslo' and client_address2 = 'Norway'", null);
        assertTrue(c.moveToFirst());
        String kim = c.getString(0);
        c.close();
        // An invoice dated one day back (86400000 ms) whose balance equals its total of 30, so it
        // is expected in the client's overdue list later.
        InvoiceInfo in = new InvoiceInfo();
        in.id = "late";
        in.clientId = kim;
        in.totalAmount = 30;
        in.balanceAmount = 30;
        in.date1 = System.currentTimeMillis() - 86400000L;
        db.insertInvoice(MyApplication.userId, in, 0, MyApplication.companyId);
        // Handing the form's result to the main activity makes the tab reload; with one client the
        // list shows two rows and the client sits at position 1.
        shadowOf(main).receiveResult(add, Activity.RESULT_OK, shadowOf(form).getResultIntent());
        LocalAccount.drain(tab.executor);
        await(() -> tab.listView.getCount() == 2);

        tab.listView.performItemClick(null, 1, 1);
        idle();
        // The pane is found by its "detail" tag; its address joins street, city and country, each
        // ended by a newline.
        ClientDetailFragment page = (ClientDetailFragment) main.getSupportFragmentManager().findFragmentByTag("detail");
        await(() -> page.addressText.length() > 0);
        assertEquals("9 Side Rd\nOslo\nNorway\n", page.addressText.getText().toString());
        // The phone and message rows start dial and SMS intents built from the stored phone 777.
        click(page, R.id.phone_ll);
        assertEquals("tel:777", shadowOf(main).getNextStartedActivity().getDataString());
        click(page, R.id.message_ll);
        assertEquals("smsto:777", shadowOf(main).getNextStartedActivity().getDataString());
        click(page, R.id.add_invoice);
        Intent invoice = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(AddInvoiceActivityTab.class.getName(), invoice.getComponent().getClassName());
        // The add-invoice intent carries the client's id, which ties the new invoice to this
        // client.
        assertEquals(kim, invoice.getStringExtra("client_id"));

        click(page, R.id.overdue_rl);
        DetailListFragment overdue = (DetailListFragment) main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof DetailListFragment).findFirst().get();
        LocalAccount.drain(overdue.executor);
        // With one overdue invoice the list holds two entries, and the invoice is at index 1.
        await(() -> overdue.items != null && overdue.items.size() == 2);
        assertEquals("late", overdue.items.get(1).dataId);
        overdue.listView.getOnItemLongClickListener().onItemLongClick(overdue.listView, null, 1, 1);
        // Marking it paid sets balance_amount to 0, and the invoice drops out of the overdue list.
        ShadowDialog.getLatestDialog().findViewById(R.id.paid_tv).performClick();
        await(() -> overdue.items.isEmpty());
        assertEquals(1, count(db, "select * from Invoice where data_id = 'late' and balance_amount = 0"));

        // Deleting the client shown in the pane also clears the pane.
        tab.listView.getOnItemLongClickListener().onItemLongClick(tab.listView, null, 1, 1);
        ShadowDialog.getLatestDialog().findViewById(R.id.delete_tv).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Deletion is soft: the Client row stays, with data_deleteAt set above 0.
        assertEquals(1, count(db, "select * from Client where data_id = '" + kim + "' and data_deleteAt > 0"));
        assertNull(main.getSupportFragmentManager().findFragmentByTag("detail"));
    }

    /** Tablet: another client tapped before the first one's page has loaded; the late load of the left page is dropped. */
    @Test
    public void anotherClientTappedWhileThePageLoads() throws Exception {
        InvoiceDao db = LocalAccount.signLater();
        // Two clients give four rows; the test taps positions 1 and 3, and position 3 must open
        // zed, as the last assertion checks.
        com.elnovel.invoice.ui.client.ClientJobsTest.client(db, "amy");
        com.elnovel.invoice.ui.client.ClientJobsTest.client(db, "zed");
        MainActivityTab main = Robolectric.buildActivity(MainActivityTab.class).setup().get();
        ClientFragment tab = clientList(main, 4);
        tab.listView.performItemClick(null, 1, 1);
        // Runs the pending commit so the detail fragment exists when it is looked up by tag.
        main.getSupportFragmentManager().executePendingTransactions();
        ClientDetailFragment first = (ClientDetailFragment) main.getSupportFragmentManager().findFragmentByTag("detail");
        // Waits on an empty task put on the first page's executor; if that executor runs tasks in
        // order, the first page's queued load has run before the second tap.
        first.executor.submit(() -> { }).get();
        tab.listView.performItemClick(null, 3, 3);
        main.getSupportFragmentManager().executePendingTransactions();
        idle();
        ClientDetailFragment second = (ClientDetailFragment) main.getSupportFragmentManager().findFragmentByTag("detail");
        // The replacing page must end on zed; if the first page's late load wrote amy over it, the
        // equality check would fail.
        await(() -> second.nameText.length() > 0);
        assertEquals("zed", second.nameText.getText().toString());
    }

    /** Tablet: deleting from the client's overdue list an invoice made from an estimate records which estimate it came from. */
    @Test
    public void deletedInvoiceHistoryKeepsItsEstimate() throws Exception {
        InvoiceDao db = LocalAccount.signLater();
        com.elnovel.invoice.ui.client.ClientJobsTest.client(db, "zed");
        com.elnovel.invoice.ui.client.ClientJobsTest.invoice(db, "late", "zed", 30, System.currentTimeMillis() - 86400000L);
        // Marks the invoice as made from estimate 'est', so the delete has a link to record.
        db.database.execSQL("update Invoice set data_link_estimate = 'est' where data_id = 'late'");
        MainActivityTab main = Robolectric.buildActivity(MainActivityTab.class).setup().get();
        ClientFragment tab = clientList(main, 2);
        tab.listView.performItemClick(null, 1, 1);
        idle();
        ClientDetailFragment page = (ClientDetailFragment) main.getSupportFragmentManager().findFragmentByTag("detail");
        click(page, R.id.overdue_rl);
        DetailListFragment overdue = (DetailListFragment) main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof DetailListFragment).findFirst().get();
        LocalAccount.drain(overdue.executor);
        await(() -> overdue.items != null && overdue.items.size() == 2);
        // A long press on the invoice at position 1 opens the actions dialog; delete then needs
        // the alert's positive button.
        overdue.listView.getOnItemLongClickListener().onItemLongClick(overdue.listView, null, 1, 1);
        ShadowDialog.getLatestDialog().findViewById(R.id.delete_tv).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, count(db, "select * from History where data_type = 13 and data_father_id = 'late' and data_link_id = 'est'"));
    }

    /** Tablet: the avatar picked from the gallery and cropped is kept with the new client. */
    @Test
    public void newClientKeepsItsCroppedPhoto() throws Exception {
        InvoiceDao db = LocalAccount.signLater();
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.READ_MEDIA_IMAGES);
        AddClientActivityTab form = LocalAccount.start(new Intent(org.robolectric.RuntimeEnvironment.getApplication(), AddClientActivityTab.class));
        // The gallery hands back the media uri of a picture.
        android.net.Uri picked = form.getContentResolver().insert(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new android.content.ContentValues());
        try (java.io.OutputStream out = form.getContentResolver().openOutputStream(picked)) {
            android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        LocalAccount.cropFromGallery(form, picked);
        form.nameInput.setText("Odile Brandt");
        shadowOf(form).clickMenuItem(R.id.save);

        // croppedPhoto is given the query for the saved client's photo id, and the test asks only
        // for a non-empty result.
        assertTrue(LocalAccount.croppedPhoto(db, form, "select client_photo_id from Client where client_name = 'Odile Brandt'").length() > 0);
    }

    /** The stand-alone tablet client page (as search opens it): e-mail to a mail app, all invoices, delete one. */
    @Test
    public void clientPageActivityMailsAndListsInvoices() throws Exception {
        InvoiceDao db = LocalAccount.signLater();
        com.elnovel.invoice.ui.client.ClientJobsTest.client(db, "zed");
        com.elnovel.invoice.ui.client.ClientJobsTest.invoice(db, "a", "zed", 10, System.currentTimeMillis());
        com.elnovel.invoice.ui.client.ClientJobsTest.invoice(db, "b", "zed", 0, System.currentTimeMillis());
        // Street, city and country go in client_address0 to client_address2, which the page joins
        // with newlines.
        db.database.execSQL("update Client set client_address0 = '9 Side Rd', client_address1 = 'Leeds', client_address2 = 'UK' where data_id = 'zed'");
        Intent open = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), ClientDetailActivityTab.class)
                .putExtra("client_id", "zed").putExtra("client_name", "zed");
        ClientDetailActivityTab page = LocalAccount.start(open);
        android.widget.TextView address = page.findViewById(R.id.address_tv);
        await(() -> address.length() > 0);
        assertEquals("9 Side Rd\nLeeds\nUK\n", address.getText().toString());
        // Registering one app for ACTION_SEND with type plain/text lets the e-mail click resolve;
        // the started intent carries the send intent in EXTRA_INTENT, aimed at that package.
        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new ActivityInfo();
        mailApp.activityInfo.packageName = "com.example.mail";
        mailApp.activityInfo.name = "com.example.mail.Send";
        shadowOf(page.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("plain/text"), mailApp);
        LocalAccount.click(page, R.id.email_ll);
        Intent mail = shadowOf(page).getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.example.mail", mail.getPackage());
        assertEquals("zed@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        LocalAccount.click(page, R.id.all_invoice_rl);
        ClientInvoiceListTab all = LocalAccount.start(shadowOf(page).getNextStartedActivityForResult().intent);
        LocalAccount.drain(all.executor);
        // Two invoices give three entries, and the invoices sit at positions 1 and 2 in an order
        // the test does not fix.
        await(() -> all.invoiceItems != null && all.invoiceItems.size() == 3);
        // Finds the position of invoice "a": if position 1 holds "a", a is 1; otherwise "b" is
        // there and a is 2.
        int a = 1 + ("a".equals(all.invoiceItems.get(1).dataId) ? 0 : 1);
        all.listView.getOnItemLongClickListener().onItemLongClick(all.listView, null, a, a);
        ShadowDialog.getLatestDialog().findViewById(R.id.delete_tv).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the delete, "b" is the only invoice and moves to position 1, while "a" stays in
        // the table, soft-deleted.
        await(() -> all.invoiceItems.size() == 2);
        assertEquals("b", all.invoiceItems.get(1).dataId);
        assertEquals(1, count(db, "select * from Invoice where data_id = 'a' and data_deleteAt > 0"));
    }
}
