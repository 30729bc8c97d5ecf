/*
 * Drives the client screens end to end under Robolectric on a fixed phone-sized screen. Each test
 * signs in locally through LocalAccount.signLater, seeds clients and invoices straight into the
 * InvoiceDao, then launches MainActivity or one screen and clicks through it. Started activities
 * are not run for the test, so each step reads the next started intent from the shadow, launches
 * it with LocalAccount.start and hands its result back with receiveResult. Lists load on the
 * screens' executors, so list checks first drain that executor or poll with await. Results are
 * checked in the rendered rows and in the database by raw SQL counts, with a contacts
 * ContentProvider and hand-built touch events supplying the phone's contacts and the crop
 * gestures.
 */
package com.elnovel.invoice.ui.client;

import static com.elnovel.invoice.ui.client.LocalAccount.await;
import static com.elnovel.invoice.ui.client.LocalAccount.idle;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import java.io.File;
import java.io.FileOutputStream;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import app.invoice.InvoiceDao;

import com.elnovel.invoice.MainActivity;
import com.elnovel.invoice.MyApplication;
import com.elnovel.invoicepro.a.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.ArrayList;
import java.util.List;

import app.model.InvoiceListItem;
import com.elnovel.invoice.ui.invoice.AddInvoiceActivity;
import java.util.stream.Collectors;
import model.ClientInfo;
import model.InvoiceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The qualifiers fix a 360 by 640 dp hdpi screen for every test in the class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class ClientJobsTest {

    /**
     * Depth-first search through the manager's fragments and each one's child manager, returning
     * the first instance of cls met, or null when none is attached; callers idle the looper first
     * so pending fragment transactions have run.
     */
    static <T extends Fragment> T find(FragmentManager fm, Class<T> cls) {
        for (Fragment f : fm.getFragments()) {
            if (cls.isInstance(f)) return cls.cast(f);
            T inner = find(f.getChildFragmentManager(), cls);
            if (inner != null) return inner;
        }
        return null;
    }

    /**
     * Inserts a client whose id and name are both name, so SQL can match data_id = name; the phone
     * 555 and the email built from the name are what the call, SMS and edit-form assertions
     * expect.
     */
    public static void client(InvoiceDao db, String name) {
        ClientInfo c = new ClientInfo();
        c.id = name;
        c.name = name;
        c.phone = "555";
        c.email = name + "@example.com";
        db.insertClient(c, MyApplication.userId, 0, MyApplication.companyId);
    }

    /**
     * Inserts an invoice with a fixed total of 100 and the given balance; date1 holds the due time
     * and date0 one second before it. The client page test relies on a balance of 0 for paid and
     * on a past due time with a balance for overdue.
     */
    public static void invoice(InvoiceDao db, String id, String clientId, double balance, long due) {
        InvoiceInfo in = new InvoiceInfo();
        in.id = id;
        in.clientId = clientId;
        in.totalAmount = 100;
        in.balanceAmount = balance;
        in.date0 = due - 1000;
        in.date1 = due;
        db.insertInvoice(MyApplication.userId, in, 0, MyApplication.companyId);
    }

    /**
     * Renders each adapter position afresh and reads it as text: a row with title_tv gives that
     * title (the starred heading and letter headers), any other gives name and balance joined by a
     * space, e.g. "zed $40.00".
     */
    static List<String> rows(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            View v = list.getAdapter().getView(i, null, list);
            TextView title = v.findViewById(R.id.title_tv);
            TextView name = v.findViewById(R.id.name_tv);
            TextView balance = v.findViewById(R.id.balance_tv);
            out.add(title != null ? title.getText().toString() : name.getText() + " " + balance.getText());
        }
        return out;
    }

    /**
     * Number of rows the raw query returns; the cursor is closed before returning.
     */
    static int count(InvoiceDao db, String sql) {
        Cursor c = db.database.rawQuery(sql, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    /**
     * Selects the clients item of the bottom navigation and idles so the fragment transaction runs
     * before the search.
     */
    static ClientFragment clientsTab(MainActivity main) {
        ((BottomNavigationView) main.findViewById(R.id.nav_view)).setSelectedItemId(R.id.nav_clients);
        idle();
        return find(main.getSupportFragmentManager(), ClientFragment.class);
    }

    /** Add (empty name refused) and edit, the grouped A-Z list with balances, delete. */
    @Test
    public void addEditDeleteAndTheGroupedList() throws Exception {
        // Three clients filed under A, Z and the # group for a leading digit, and one invoice for
        // zed owing 40, due in a day (86400000 ms).
        InvoiceDao db = LocalAccount.signLater();
        client(db, "zed");
        client(db, "amy");
        client(db, "3M");
        invoice(db, "inv1", "zed", 40, System.currentTimeMillis() + 86400000L);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ClientFragment tab = clientsTab(main);

        // The add button starts the form for a result; the test launches the form from that intent
        // itself.
        tab.addButton.performClick();
        Intent add = shadowOf(main).getNextStartedActivityForResult().intent;
        AddClientActivity form = LocalAccount.start(add);
        // Saving with no name is refused with the add_a_client toast.
        shadowOf(form).clickMenuItem(R.id.save);
        assertEquals(form.getString(R.string.add_a_client), ShadowToast.getTextOfLatestToast());
        // The name is padded with spaces; the row check below finds client_name 'Bob', so the form
        // trims it.
        form.nameField.setText(" Bob ");
        form.emailField.setText("bob@example.com");
        form.phoneField.setText("123");
        form.streetField.setText("1 Main St");
        form.cityField.setText("Springfield");
        form.countryField.setText("US");
        form.noteField.setText("VIP");
        form.starredSwitch.setChecked(true);
        shadowOf(form).clickMenuItem(R.id.save);
        // Every field lands in its own column, the starred switch as data_starred 1, under the
        // current company.
        assertEquals(1, count(db, "select * from Client where client_name = 'Bob' and client_email = 'bob@example.com'"
                + " and client_address0 = '1 Main St' and client_address1 = 'Springfield' and client_address2 = 'US'"
                + " and client_phone = '123' and data_description = 'VIP' and data_starred = 1 and company_id = '" + MyApplication.companyId + "'"));
        // Hands the form's result back to the tab; drain and await let the tab's reload finish
        // before its rows are read.
        shadowOf(main).receiveResult(add, Activity.RESULT_OK, shadowOf(form).getResultIntent());
        LocalAccount.drain(tab.executor);
        await(() -> tab.listView.getCount() == 8);
        String starred = main.getString(R.string.starred);
        // Eight rows: the starred heading over Bob, then headers A, Z and # each over its client;
        // zed shows its unpaid 40 and the others $0.00.
        assertEquals(List.of(starred, "Bob $0.00", "A", "amy $0.00", "Z", "zed $40.00", "#", "3M $0.00"), rows(tab.listView));

        // Edit through the long-press menu.
        tab.listView.getOnItemLongClickListener().onItemLongClick(tab.listView, null, 5, 5);
        // Position 5 is zed (0 starred, 1 Bob, 2 A, 3 amy, 4 Z); the long press opens a dialog
        // whose edit row starts the form for a result.
        ShadowDialog.getLatestDialog().findViewById(R.id.edit_tv).performClick();
        Intent edit = shadowOf(main).getNextStartedActivityForResult().intent;
        AddClientActivity editForm = LocalAccount.start(edit);
        // The edit form is filled from the stored client.
        assertEquals("zed@example.com", editForm.emailField.getText().toString());
        editForm.phoneField.setText("999");
        shadowOf(editForm).clickMenuItem(R.id.save);
        // The new phone is stored on zed's row.
        assertEquals(1, count(db, "select * from Client where data_id = 'zed' and client_phone = '999'"));

        // Delete with the confirmation: amy and her now empty A group leave the list.
        tab.listView.getOnItemLongClickListener().onItemLongClick(tab.listView, null, 3, 3);
        // Position 3 is amy; delete asks for confirmation, and the dialog's positive button
        // carries it out.
        ShadowDialog.getLatestDialog().findViewById(R.id.delete_tv).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Deleting stamps data_deleteAt on the row instead of removing it, and the list drops amy
        // together with the A header left empty.
        assertEquals(1, count(db, "select * from Client where data_id = 'amy' and data_deleteAt > 0"));
        assertEquals(List.of(starred, "Bob $0.00", "Z", "zed $40.00", "#", "3M $0.00"), rows(tab.listView));
    }

    /**
     * Builds a minimal ResolveInfo naming a package and an activity in it, enough for the package
     * manager shadow to report an app that answers an intent.
     */
    static ResolveInfo app(String pkg) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = pkg + ".Send";
        return info;
    }

    /**
     * dataId of each row whose itemType is not 0, in list order; rows of type 0 are skipped.
     */
    static List<String> invoiceIds(ClientInvoiceList list) {
        return list.rows.stream().filter(r -> r.itemType != 0).map(r -> r.dataId).collect(Collectors.toList());
    }

    /** The client page's call, SMS, e-mail (no mail app), new invoice, and its invoice lists with mark paid and delete. */
    @Test
    public void clientPageSendsItsIntentsAndListsInvoices() throws Exception {
        // One client with three invoices: one due in a day owing 40, one a day overdue owing 60,
        // and one paid with balance 0.
        InvoiceDao db = LocalAccount.signLater();
        client(db, "zed");
        long now = System.currentTimeMillis();
        invoice(db, "due", "zed", 40, now + 86400000L);
        invoice(db, "late", "zed", 60, now - 86400000L);
        invoice(db, "paid", "zed", 0, now);
        // The address lines are set directly in the table; the page shows them with a newline
        // after each, as the assertion below expects.
        db.database.execSQL("update Client set client_address0 = '9 Side Rd', client_address1 = 'Leeds', client_address2 = 'UK' where data_id = 'zed'");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ClientFragment tab = clientsTab(main);
        LocalAccount.drain(tab.executor);
        await(() -> tab.listView.getCount() == 2);
        // Header Z and zed with balance 40 + 60 + 0 = $100.00; position 1 opens the client page
        // for a result.
        assertEquals(List.of("Z", "zed $100.00"), rows(tab.listView));
        tab.listView.performItemClick(null, 1, 1);
        ClientDetailActivity page = LocalAccount.start(shadowOf(main).getNextStartedActivityForResult().intent);
        // The address fills in after start, so wait for it before reading.
        await(() -> page.addressText.length() > 0);
        assertEquals("9 Side Rd\nLeeds\nUK\n", page.addressText.getText().toString());

        // Call and SMS both use the client's phone 555, as tel: and smsto: data.
        LocalAccount.click(page, R.id.phone_ll);
        Intent call = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:555", call.getDataString());
        LocalAccount.click(page, R.id.message_ll);
        assertEquals("smsto:555", shadowOf(page).getNextStartedActivity().getDataString());
        // Same action and type as the page's send intent; with only the first app registered the
        // page still shows the no_mail_app toast, and once a second package is registered it
        // starts an intent for a result whose EXTRA_INTENT is aimed at that package and carries
        // the client's address.
        Intent send = new Intent(Intent.ACTION_SEND).setType("plain/text");
        shadowOf(page.getPackageManager()).addResolveInfoForIntent(send, app("com.example.notes"));
        LocalAccount.click(page, R.id.email_ll);
        assertEquals(page.getString(R.string.no_mail_app), ShadowToast.getTextOfLatestToast());
        shadowOf(page.getPackageManager()).addResolveInfoForIntent(send, app("com.example.mail"));
        LocalAccount.click(page, R.id.email_ll);
        Intent mail = shadowOf(page).getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.example.mail", mail.getPackage());
        assertEquals("zed@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The floating button opens AddInvoiceActivity with the client's id in client_id.
        LocalAccount.click(page, R.id.floatBtn);
        Intent newInvoice = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(AddInvoiceActivity.class.getName(), newInvoice.getComponent().getClassName());
        assertEquals("zed", newInvoice.getStringExtra("client_id"));

        // Each summary row opens ClientInvoiceList with its own filter: overdue holds only late,
        // all holds the three, outstanding the two with a balance left.
        LocalAccount.click(page, R.id.overdue_rl);
        ClientInvoiceList overdue = LocalAccount.start(shadowOf(page).getNextStartedActivityForResult().intent);
        LocalAccount.drain(overdue.executor);
        await(() -> overdue.rows.size() > 0);
        assertEquals(List.of("late"), invoiceIds(overdue));
        LocalAccount.click(page, R.id.all_invoice_rl);
        ClientInvoiceList all = LocalAccount.start(shadowOf(page).getNextStartedActivityForResult().intent);
        LocalAccount.drain(all.executor);
        await(() -> all.rows.size() > 0);
        assertEquals(3, invoiceIds(all).size());
        LocalAccount.click(page, R.id.outstanding_rl);
        ClientInvoiceList outstanding = LocalAccount.start(shadowOf(page).getNextStartedActivityForResult().intent);
        LocalAccount.drain(outstanding.executor);
        await(() -> outstanding.rows.size() > 0);
        assertEquals(2, invoiceIds(outstanding).size());

        // Mark "late" paid, then delete "due": the outstanding list empties.
        int late = outstanding.rows.indexOf(outstanding.rows.stream().filter(r -> "late".equals(r.dataId)).findFirst().get());
        // Long-presses late's position, found by dataId because rows of type 0 also take
        // positions, then picks the paid row.
        outstanding.listView.getOnItemLongClickListener().onItemLongClick(outstanding.listView, null, late, late);
        ShadowDialog.getLatestDialog().findViewById(R.id.paid_tv).performClick();
        LocalAccount.drain(outstanding.executor);
        await(() -> invoiceIds(outstanding).size() == 1);
        // Marking paid records a payment of the whole balance of 60 and sets the invoice's balance
        // to 0, so late leaves the outstanding list.
        assertEquals(1, count(db, "select * from Payment where data_father_id = 'late' and pay_amount = 60"));
        assertEquals(1, count(db, "select * from Invoice where data_id = 'late' and balance_amount = 0"));
        // The position is looked up again because the list has reloaded without late.
        int due = outstanding.rows.indexOf(outstanding.rows.stream().filter(r -> "due".equals(r.dataId)).findFirst().get());
        outstanding.listView.getOnItemLongClickListener().onItemLongClick(outstanding.listView, null, due, due);
        ShadowDialog.getLatestDialog().findViewById(R.id.delete_tv).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After confirmation the invoice is kept with data_deleteAt set, and the outstanding list
        // is left empty.
        await(() -> invoiceIds(outstanding).isEmpty());
        assertEquals(1, count(db, "select * from Invoice where data_id = 'due' and data_deleteAt > 0"));
    }

    /** The phone's contacts: one person with one number. */
    public static class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Answers by URI: phone lookups get one NUMBER column with a row only when the first
         * selection argument is the contact id 7; every other query gets the single contact with
         * _ID 7 and its display name.
         */
        @Override public Cursor query(Uri uri, String[] p, String sel, String[] args, String order) {
            if (uri.toString().startsWith(ContactsContract.CommonDataKinds.Phone.CONTENT_URI.toString())) {
                MatrixCursor c = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER});
                if ("7".equals(args[0])) c.addRow(new Object[]{"+1 555 0100"});
                return c;
            }
            MatrixCursor c = new MatrixCursor(new String[]{ContactsContract.Contacts._ID, "display_name"});
            c.addRow(new Object[]{"7", "Carol Contact"});
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** Name and phone imported from a contact, the avatar picked from the gallery and cropped. */
    @Test
    public void importFromContactsWithACroppedAvatar() throws Exception {
        InvoiceDao db = LocalAccount.signLater();
        // Registers Contacts under the contacts authority and grants the permissions, so the form
        // reads contacts and the gallery without a prompt.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_CONTACTS, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_IMAGES);
        AddClientActivity form = LocalAccount.start(new Intent(org.robolectric.RuntimeEnvironment.getApplication(), AddClientActivity.class));

        assertEquals(true, form.contactImage.getDrawable() != null); // the contacts icon shows before a name is typed
        // The picker's result is a contact URI ending in 7, which the form resolves through
        // Contacts to the name and then to the phone number.
        LocalAccount.click(form, R.id.contact_v);
        Intent pickContact = shadowOf(form).getNextStartedActivityForResult().intent;
        shadowOf(form).receiveResult(pickContact, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
        assertEquals("Carol Contact", form.nameField.getText().toString());
        assertEquals("+1 555 0100", form.phoneField.getText().toString());

        // A 40 by 30 PNG in the cache directory is the picked picture; it is cropped with no
        // gestures before saving.
        File png = new File(form.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        LocalAccount.cropFromGallery(form, Uri.fromFile(png));
        shadowOf(form).clickMenuItem(R.id.save);

        // The saved client's client_photo_id names the cropped JPEG; a non-empty file shows the
        // crop was written.
        File avatar = LocalAccount.croppedPhoto(db, form, "select client_photo_id from Client where client_name = 'Carol Contact' and client_phone = '+1 555 0100'");
        assertEquals(true, avatar.length() > 0);
    }

    /** A frame pinched to a half-pixel size and dragged into the picture's corner is cut inside the picture. */
    @Test
    public void frameDraggedIntoThePicturesCornerIsCropped() throws Exception {
        InvoiceDao db = LocalAccount.signLater();
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_IMAGES);
        AddClientActivity form = LocalAccount.start(new Intent(org.robolectric.RuntimeEnvironment.getApplication(), AddClientActivity.class));
        form.nameField.setText("Wide Photo");
        File png = new File(form.getCacheDir(), "wide.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // The 540 by 101 picture is as wide as the crop view.
            Bitmap.createBitmap(540, 101, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The picture fills the 540 px wide frame view at scale 1; two fingers spread from 344 to 404 px
        // start the pinch, closing them to 302 px makes the 101 px frame 75.5 px, one finger drags it to the corner.
        LocalAccount.cropFromGallery(form, Uri.fromFile(png), frame -> {
            // touch takes y before the x list: every finger is at y 400, finger 0 stays at x 20
            // while finger 1 goes to 364, 424 and 322, so the spread runs 344, 404, 302 and the
            // frame becomes 101 x 302 / 404 = 75.5 px.
            touch(frame, MotionEvent.ACTION_DOWN, 400, 20);
            touch(frame, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 400, 20, 364);
            touch(frame, MotionEvent.ACTION_MOVE, 400, 20, 424);
            touch(frame, MotionEvent.ACTION_MOVE, 400, 20, 322);
            touch(frame, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 400, 20, 322);
            // With one finger left, moving it to (2000, 2000), beyond the view, drags the frame
            // into the far corner.
            touch(frame, MotionEvent.ACTION_MOVE, 2000, 2000);
            touch(frame, MotionEvent.ACTION_UP, 2000, 2000);
        });
        shadowOf(form).clickMenuItem(R.id.save);

        File avatar = LocalAccount.croppedPhoto(db, form, "select client_photo_id from Client where client_name = 'Wide Photo'");
        // The cut stays inside the picture and keeps the frame's whole pixels, 75 of the 75.5.
        assertEquals(75, BitmapFactory.decodeFile(avatar.getPath()).getWidth());
    }

    /** Sends a touch of one finger per x, all at height y. */
    static void touch(View v, int action, float y, float... xs) {
        // Pointer ids run 0 to n-1 in the order of xs, each a finger; with xs.length pointers, a
        // pointer-down or pointer-up action must carry an index below that count in its
        // pointer-index bits.
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            ids[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = xs[i];
            at[i].y = y;
        }
        long now = android.os.SystemClock.uptimeMillis();
        // Down and event time are both now; meta and button state 0, precision 1 on both axes,
        // device id and edge flags 0, from the touchscreen source.
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, xs.length, ids, at, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
    }

    /** The client picker a new invoice opens is titled as the list it shows (the bar read the app's name). */
    @Test
    public void clientPickerIsTitledClients() throws Exception {
        // data_type 0 opens the editor for an invoice; its add_client row starts the client
        // picker, whose toolbar title is checked.
        InvoiceDao db = LocalAccount.signLater();
        client(db, "amy");
        AddInvoiceActivity add = LocalAccount.start(new Intent(org.robolectric.RuntimeEnvironment.getApplication(), AddInvoiceActivity.class).putExtra("data_type", 0));
        LocalAccount.click(add, R.id.add_client);
        ClientListActivity picker = LocalAccount.start(shadowOf(add).getNextStartedActivityForResult().intent);
        assertEquals(picker.getString(R.string.clients), ((androidx.appcompat.widget.Toolbar) picker.findViewById(R.id.toolbar)).getTitle().toString());
    }
}
