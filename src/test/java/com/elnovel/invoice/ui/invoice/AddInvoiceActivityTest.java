/*
 * Robolectric tests drive the phone's invoice editor, AddInvoiceActivity, through the child
 * screens it opens (client, dates, item picker, line configuration, unit, discount, VAT, payment,
 * photos, preview) and then check what was stored, using SQL through the shared InvoiceKit
 * helpers. Each test first calls signLater(false), then starts either from MainActivity or from an
 * editor built by draft. A child screen is reached by a click followed by next; the test fills it,
 * saves it from its menu, and hands it to the screen that opened it with giveBack before going on.
 * Results are checked as pipe-joined rows from row, as counts from count, as widths of loaded
 * bitmaps, or as text and images read back from the generated PDFs.
 */
package com.elnovel.invoice.ui.invoice;

import static com.elnovel.invoice.ui.client.LocalAccount.drain;
import static com.elnovel.invoice.ui.invoice.InvoiceKit.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.elnovel.invoice.MainActivity;
import com.elnovel.invoice.ui.client.AddClientActivity;
import com.elnovel.invoice.ui.item.DiscountAndMarkupActivity;
import com.elnovel.invoice.ui.item.ItemListConfigureActivity;
import com.elnovel.invoice.ui.item.NewItemActivity;

import app.invoice.listeners.ItemListFragment;
import model.PendingPayments;
import com.elnovel.invoicepro.a.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Creating an invoice on the phone, from the invoices tab's add button, and its preview. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class AddInvoiceActivityTest {

    @Test
    public void createInvoiceWithClientAndLines() throws Exception {
        signLater(false);
        // Empties the static PendingPayments list, which outlives a single test, so this invoice
        // starts with no queued payments.
        PendingPayments.payments.clear();
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // The invoices tab's add button starts the editor; its controller is kept because the
        // configured lines later reach the editor through addCtl.newIntent.
        click(main, R.id.floatBtn);
        ActivityController<AddInvoiceActivity> addCtl = next(main, AddInvoiceActivity.class);
        AddInvoiceActivity add = addCtl.get();
        // Saving before a client is chosen is refused with the ad_client toast, so a client must
        // be set before an invoice can be saved.
        shadowOf(add).clickMenuItem(R.id.save);
        assertEquals(add.getString(R.string.ad_client), ShadowToast.getTextOfLatestToast());

        // No client yet: the add-client screen.
        click(add, R.id.add_client);
        AddClientActivity client = next(add, AddClientActivity.class).get();
        type(client, R.id.name_tv, "Ada Client");
        shadowOf(client).clickMenuItem(R.id.save);
        giveBack(add, client);

        // Number 42, due in 14 days.
        click(add, R.id.invoice_title_rl);
        InvoiceDateSetupActivity dates = next(add, InvoiceDateSetupActivity.class).get();
        // num_et sets the invoice number and terms_et the number of days between the invoice's two
        // dates, as the in_number and date-difference check at the end shows.
        type(dates, R.id.num_et, "42");
        type(dates, R.id.terms_et, "14");
        shadowOf(dates).clickMenuItem(R.id.save);
        giveBack(add, dates);

        // A new item from the item picker, selected and configured.
        click(add, R.id.add_items);
        AddItemActivity pick = next(add, AddItemActivity.class).get();
        click(pick, R.id.floatBtn);
        NewItemActivity newItem = next(pick, NewItemActivity.class).get();
        type(newItem, R.id.name_et, "Garden design");
        type(newItem, R.id.price_et, "60");
        shadowOf(newItem).clickMenuItem(R.id.save);
        giveBack(pick, newItem);
        // The picker's first tab holds the item list; its executor, adapter and items are read
        // directly by the test.
        ItemListFragment list = (ItemListFragment) pick.tabFragments.get(0);
        // Every load the list queued (the first may already hold the new item) has run.
        drain(list.executor);
        await(() -> list.adapter.getCount() > 1);
        int row = 0;
        while (!"Garden design".equals(list.items.get(row).name)) row++;
        list.listView.performItemClick(null, row, row);
        click(pick, R.id.configure);
        ItemListConfigureActivity conf = next(pick, ItemListConfigureActivity.class).get();
        RecyclerView rows = conf.findViewById(R.id.recycleView);
        View line = rows.getChildAt(0);
        ((TextView) line.findViewById(R.id.quantity_et)).setText("2");
        line.findViewById(R.id.type_tv).performClick();
        UnitTypeActivity unit = next(conf, UnitTypeActivity.class).get();
        drain(unit.executor);
        assertFalse(unit.editButton.isShown() || unit.doneButton.isShown()); // no history yet: History and Edit hidden; Done shows only after Edit
        type(unit, R.id.title_et, "hours");
        shadowOf(unit).clickMenuItem(R.id.save);
        giveBack(conf, unit);
        rows.getChildAt(0).findViewById(R.id.price_off_rl).performClick();
        DiscountAndMarkupActivity off = next(conf, DiscountAndMarkupActivity.class).get();
        // amount_type_1 with 10 makes the line discount a percentage: the totals check shows 120
        // becoming 108, and the Item row keeps 10.0 as item_discount_value.
        click(off, R.id.amount_type_1);
        type(off, R.id.amount_et, "10");
        shadowOf(off).clickMenuItem(R.id.save);
        giveBack(conf, off);
        rows.getChildAt(0).findViewById(R.id.vat_tv).performClick();
        VATActivity vat = next(conf, VATActivity.class).get();
        click(vat, R.id.add_rate_tv);
        // The add-rate button opens an AlertDialog whose name and rate fields are filled directly;
        // its positive button adds a rate named VAT at 10, which the line then carries as
        // item_tax_name and item_tax_rate.
        AlertDialog rate = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) rate.findViewById(R.id.name_et)).setText("VAT");
        ((TextView) rate.findViewById(R.id.rate_et)).setText("10");
        rate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the dialog's button before the VAT screen's own save.
        idle();
        shadowOf(vat).clickMenuItem(R.id.save);
        giveBack(conf, vat);
        shadowOf(conf).clickMenuItem(R.id.save);
        // The configure screen's save starts an activity instead of returning a result, so the
        // started Intent is taken and delivered to the still-running editor with newIntent.
        Intent lines = shadowOf(conf).getNextStartedActivity();
        addCtl.newIntent(lines);
        // The editor is taken to have received the lines once its add-payment button is shown.
        await(() -> add.findViewById(R.id.add_payment_bt).isShown());

        // A subtotal discount of $8.80 and a first payment of $10.
        click(add, R.id.sub_discount_rl);
        DiscountAndMarkupActivity sub = next(add, DiscountAndMarkupActivity.class).get();
        // amount_type_2 with 8.80 takes a fixed 8.80 off the subtotal, so 108 becomes 99.20,
        // unlike the percentage type used on the line.
        click(sub, R.id.amount_type_2);
        type(sub, R.id.amount_et, "8.80");
        shadowOf(sub).clickMenuItem(R.id.save);
        giveBack(add, sub);
        click(add, R.id.add_payment_bt);
        AddPaymentActivity pay = next(add, AddPaymentActivity.class).get();
        // The payment form is typed into only after its top part is shown.
        await(() -> pay.paidTop.isShown());
        type(pay, R.id.editText, "10");
        // add_bt records the 10 and the home item leaves the payment screen, so the balance
        // becomes 109.12 - 10 = 99.12.
        click(pay, R.id.add_bt);
        shadowOf(pay).clickMenuItem(android.R.id.home);
        giveBack(add, pay);
        type(add, R.id.note_et, "Thanks");
        shadowOf(add).clickMenuItem(R.id.save);
        // With a client set, the save is accepted and the editor finishes.
        assertTrue(add.isFinishing());

        // 2 x $60 less 10% = 108, less 8.80 = 99.20, plus 10% VAT = 109.12; paid 10.
        assertEquals("109.12|99.12|Thanks|Ada Client", row("select total_amount, balance_amount, Invoice.data_description,"
                + " client_name from Invoice join Client on Client.data_id = Invoice.data_client_id"));
        // Each field comes from a value typed on a child screen: quantity, unit title, price,
        // percentage discount and the VAT rate's name and rate; the data_father_id filter keeps
        // rows that belong to a parent record.
        assertEquals("Garden design|2.0|hours|60.0|10.0|10.0|VAT", row("select item_name, item_quantity, item_unit_type,"
                + " item_unit_price, item_discount_value, item_tax_rate, item_tax_name from Item where data_father_id is not null"));
        // The dates are stored in milliseconds, so dividing their difference by 86400000, the
        // milliseconds in a day, turns a 14-day gap into 14.
        assertEquals("42|14", row("select in_number, (data_date1 - data_date0) / 86400000 from Invoice"));
        assertEquals("10.0", row("select pay_amount from Payment"));
        // One History row of type 0 carries no amount, and one of type 3 carries the 10 paid.
        assertEquals("0|0.0", row("select data_type, pay_amount from History where data_type = 0"));
        assertEquals("3|10.0", row("select data_type, pay_amount from History where data_type = 3"));
    }

    @Test
    public void linePickerShowsTheItemImageAndTheClientPhoto() throws Exception {
        signLater(false);
        // a client with a photo, an item with an image and a time entry of that client
        for (String name : new String[]{"photo1", "image1"}) {
            // Each picture is a 40x30 JPEG stored under Image/crop and named by the id the records
            // point to; a width of 40 later proves that this picture, not a default icon, was
            // shown.
            java.io.File file = new java.io.File(storage() + "/Image/crop/" + name + ".jpg");
            file.getParentFile().mkdirs();
            try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
                android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
        String user = com.elnovel.invoice.MyApplication.userId, company = com.elnovel.invoice.MyApplication.companyId;
        model.ClientInfo client = new model.ClientInfo();
        client.id = "c1";
        client.name = "Ada Client";
        client.photoId = "photo1";
        db().insertClient(client, user, 0, company);
        model.InvoiceItem item = new model.InvoiceItem();
        item.id = "i1";
        item.name = "Paint";
        item.attachment = "image1";
        item.attribute4 = company;
        db().insertItem(item, user, 0);
        model.InvoiceItem time = new model.InvoiceItem();
        time.id = "t1";
        // A type-2 item tied to client c1, with a one-hour span (3600000 ms), is the time entry
        // listed on the picker's third tab, index 2.
        time.type = 2;
        time.clientId = "c1";
        time.date0 = System.currentTimeMillis();
        time.date1 = time.date0 + 3600000;
        time.attribute4 = company;
        db().insertItem(time, user, 0);

        // the invoice for that client, its line picker: the item, then the time entry
        AddInvoiceActivity add = draft(new Intent().putExtra("data_type", 0));
        click(add, R.id.add_items);
        AddItemActivity pick = next(add, AddItemActivity.class).get();
        ItemListFragment items = (ItemListFragment) pick.tabFragments.get(0);
        await(() -> items.adapter.getCount() > 1);
        // Selects row 1 of the items tab.
        items.listView.performItemClick(null, 1, 1);
        pick.tabLayout.getTabAt(2).select();
        ItemListFragment times = (ItemListFragment) pick.tabFragments.get(2);
        drain(times.executor);
        // The adapter is null-checked because the time tab's fragment has it only after being
        // selected and loading.
        await(() -> times.adapter != null && times.adapter.getCount() > 1);
        // getView with no recycled view builds row 1 fresh, so its icon must be the client's
        // 40-wide photo.
        assertEquals(40, width(times.adapter.getView(1, null, times.listView).findViewById(R.id.category_iv)));
        times.listView.performItemClick(null, 1, 1);
        idle();
        // The picker's selected-lines list holds the item and then the time entry, each showing
        // its picture.
        assertEquals(40, width(pick.recyclerView.getChildAt(0).findViewById(R.id.iv)));
        assertEquals(40, width(pick.recyclerView.getChildAt(1).findViewById(R.id.iv)));
        click(pick, R.id.configure);
        ItemListConfigureActivity conf = next(pick, ItemListConfigureActivity.class).get();
        // The configure screen shows the same two pictures as line avatars.
        assertEquals(40, width(conf.recyclerView.getChildAt(0).findViewById(R.id.avatar_iv)));
        assertEquals(40, width(conf.recyclerView.getChildAt(1).findViewById(R.id.avatar_iv)));
    }

    @Test
    public void longPressOnASearchResultDeletesThatItem() throws Exception {
        signLater(false);
        for (String name : new String[]{"Apple", "Apricot", "Brush"}) {
            model.InvoiceItem item = new model.InvoiceItem();
            item.id = name;
            item.name = name;
            // Each item belongs to the current company through attribute4; its id equals its name.
            item.attribute4 = com.elnovel.invoice.MyApplication.companyId;
            db().insertItem(item, com.elnovel.invoice.MyApplication.userId, 0);
        }
        AddInvoiceActivity add = draft(new Intent().putExtra("data_type", 0));
        click(add, R.id.add_items);
        AddItemActivity pick = next(add, AddItemActivity.class).get();
        ItemListFragment list = (ItemListFragment) pick.tabFragments.get(0);
        // More than three entries are waited for, since the list shows letter headers as well as
        // the three items.
        await(() -> list.adapter.getCount() > 3);
        pick.searchView.setQuery("r", false); // Apricot, Brush
        drain(list.executor);
        // After the loads queued by the query have run, exactly the two matches are listed, with
        // no header entry.
        await(() -> list.adapter.getCount() == 2);
        // Child 1 is Brush, the second match, which the name check below confirms was removed.
        list.listView.getChildAt(1).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.delete_tv).performClick();
        confirm();
        // An item counts as deleted when data_deleteAt is nonzero; ifnull treats a null as not
        // deleted, and group_concat over the sorted names gives "Apple,Apricot".
        assertEquals("Apple,Apricot", row("select group_concat(item_name) from (select item_name from Item"
                + " where ifnull(data_deleteAt, 0) = 0 order by item_name)"));
        // The list shows all items again (header A, Apple, Apricot), and a tap picks the row shown.
        list.listView.performItemClick(list.listView.getChildAt(1), 1, 1);
        // Position 1 follows the header A, so the tap selects Apple.
        assertEquals("[Apple]", list.selectedIds.toString());
    }

    /** The width of the picture an avatar shows (the default icons are not 40 wide). */
    static int width(View avatar) {
        // Casts assume an ImageView holding a BitmapDrawable; any other drawable throws
        // ClassCastException and fails the test.
        return ((android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView) avatar).getDrawable()).getBitmap().getWidth();
    }

    @Test
    public void previewShowsTheUnsavedInvoice() throws Exception {
        signLater(false);
        com.elnovel.invoice.MyApplication.currencyName = "US Dollar"; // as a new process has it; the design screen needs one
        // The last template, chosen in Invoice design, heads the page "INVOICE #<number>".
        Activity settings = Robolectric.buildActivity(com.elnovel.invoice.ui.settings.SettingsActivity.class).setup().get();
        click(settings, R.id.item_invoice_design);
        com.elnovel.invoice.ui.settings.InvoiceStyleActivity design = next(settings, com.elnovel.invoice.ui.settings.InvoiceStyleActivity.class).get();
        await(() -> design.modelView.getDrawable() != null);
        click(design, R.id.iv_7);
        // The home item leaves the design screen with the template chosen.
        shadowOf(design).clickMenuItem(android.R.id.home);
        AddInvoiceActivity add = draft(new Intent().putExtra("data_type", 0));
        // The preview is opened from the editor's menu without saving first.
        shadowOf(add).clickMenuItem(R.id.preview);
        InvoicePreviewActivity preview = next(add, InvoicePreviewActivity.class).get();
        // pdfPath is read only once it has been set.
        await(() -> preview.pdfPath != null);
        String text = InvoicePdfJobsTest.text(new java.io.File(preview.pdfPath));
        // The draft's client, its line and its 120.00 total (2 x 60) appear under the chosen
        // template's heading.
        assertTrue(text, text.startsWith("INVOICE #1") && text.contains("Ada Client") && text.contains("Garden design") && text.contains("120.00"));
        // No Invoice row exists afterwards, so previewing does not save the invoice.
        assertEquals(0, count("select * from Invoice"));
    }

    @Test
    public void galleryPhotoIsKeptShownAndPrinted() throws Exception {
        signLater(false);
        AddInvoiceActivity add = draft(new Intent().putExtra("data_type", 0));
        // The permission is granted before the gallery choice, which then starts the pick activity
        // read on the next line.
        shadowOf(add.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        click(add, R.id.add_photo);
        ShadowDialog.getLatestDialog().findViewById(R.id.gallery).performClick();
        Intent pick = shadowOf(add).getNextStartedActivity();
        java.io.File shot = new java.io.File(add.getCacheDir(), "shot.jpg");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(shot)) {
            android.graphics.Bitmap.createBitmap(80, 60, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The 80x60 JPEG's file URI is returned as the picked photo.
        shadowOf(add).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(shot)));
        idle();
        assertEquals(1, add.photoListView.getAdapter().getCount());
        add.photoListView.performItemClick(null, 0, 0);
        ImagePreviewActivity preview = next(add, ImagePreviewActivity.class).get();
        // The image preview receives a list equal to the editor's photo paths.
        assertEquals(add.photoPaths, preview.photoPaths);
        assertEquals(1, preview.viewPager.getAdapter().getCount());
        // a second photo, then the first deleted by a long press: the list, the row and the PDF keep the second
        click(add, R.id.add_photo);
        ShadowDialog.getLatestDialog().findViewById(R.id.gallery).performClick();
        // Picking the same file again adds a second entry.
        shadowOf(add).receiveResult(shadowOf(add).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(shot)));
        idle();
        // Index 1 is the second photo, which should survive the deletion of position 0.
        String kept = add.photoPaths.get(1);
        // The listener is called directly with a null view for position 0.
        add.photoListView.getOnItemLongClickListener().onItemLongClick(add.photoListView, null, 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.delete_tv).performClick();
        assertEquals(1, add.photoListView.getAdapter().getCount());

        shadowOf(add).clickMenuItem(R.id.save);
        String photo = row("select in_attachments from Invoice where data_id = ?", add.invoiceId);
        // The attachment id stored on save names the kept path in crop storage, so the path the
        // editor held was already the photo's final place.
        assertEquals(storage() + "/Image/crop/" + photo + ".jpg", kept);
        assertTrue(new java.io.File(storage() + "/Image/crop/" + photo + ".jpg").length() > 0);
        InvoiceDetailActivity detail = InvoiceDetailActivityTest.open(add.invoiceId);
        // The detail screen's PDF holds exactly one image, the kept photo.
        assertEquals(1, InvoicePdfJobsTest.images(new java.io.File(detail.pdfPath)));
    }
}
