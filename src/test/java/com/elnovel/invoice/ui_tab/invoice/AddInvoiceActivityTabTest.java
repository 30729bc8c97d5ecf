/*
 * Drives the tablet add-invoice activity end to end under Robolectric, through the client, item,
 * line-configure, unit, discount, tax and payment screens, and checks the rows it saves.
 * InvoiceKit's static helpers carry the flow as used here: click presses a view, next gives a
 * controller for the activity the last click started, type fills a field, giveBack returns a
 * child's result to its parent, and row or count read the database. Lines reach the open editor
 * through newIntent: either the intent the configure screen starts, or an intent carrying
 * item_list. Other tests cover an account-wide item discount, dropping a photo, and editing a
 * saved invoice.
 */
package com.elnovel.invoice.ui_tab.invoice;

import static com.elnovel.invoice.ui.client.LocalAccount.drain;
import static com.elnovel.invoice.ui.invoice.InvoiceKit.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elnovel.invoice.ui_tab.MainActivityTab;
import com.elnovel.invoice.ui_tab.client.AddClientActivityTab;
import com.elnovel.invoice.ui_tab.item.ItemListConfigureActivityTab;
import com.elnovel.invoice.ui_tab.item.NewItemActivityTab;
import com.elnovel.invoicepro.a.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import app.invoice.listeners.ItemListFragment;

/** The tablet's add-invoice screen, from the invoices pane to the saved rows. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
public class AddInvoiceActivityTabTest {

    /**
     * The full path from the invoices pane's add button to the saved invoice, line and payment
     * rows.
     */
    @Test
    public void createInvoiceWithClientLineAndPayment() throws Exception {
        signLater(true);
        Activity main = Robolectric.buildActivity(MainActivityTab.class).setup().get();
        idle();
        click(main, R.id.floatBtn);
        ActivityController<AddInvoiceActivityTab> addCtl = next(main, AddInvoiceActivityTab.class);
        AddInvoiceActivityTab add = addCtl.get();
        assertEquals(add.getString(R.string.new_invoice), ((androidx.appcompat.widget.Toolbar) add.findViewById(R.id.toolbar)).getTitle().toString());
        // Saving with no client is refused with a toast.
        shadowOf(add).clickMenuItem(R.id.save);
        assertEquals(add.getString(R.string.ad_client), ShadowToast.getTextOfLatestToast());

        click(add, R.id.add_client);
        AddClientActivityTab client = next(add, AddClientActivityTab.class).get();
        type(client, R.id.name_tv, "Bo Client");
        shadowOf(client).clickMenuItem(R.id.save);
        // Returns the new client to the editor as its chosen client.
        giveBack(add, client);

        click(add, R.id.add_items);
        AddItemActivityTab pick = next(add, AddItemActivityTab.class).get();
        click(pick, R.id.floatBtn);
        NewItemActivityTab newItem = next(pick, NewItemActivityTab.class).get();
        type(newItem, R.id.name_et, "Hedge trim");
        type(newItem, R.id.price_et, "45");
        shadowOf(newItem).clickMenuItem(R.id.save);
        giveBack(pick, newItem);
        ItemListFragment list = (ItemListFragment) pick.fragments.get(0);
        // Every load the list queued (the first may already hold the new item) has run.
        drain(list.executor);
        await(() -> list.adapter.getCount() > 1);
        int row = 0;
        while (!"Hedge trim".equals(list.items.get(row).name)) row++;
        list.listView.performItemClick(null, row, row);
        // Configure opens the picked lines; row 0 is the only line, and its quantity is set to 3.
        click(pick, R.id.configure);
        ItemListConfigureActivityTab conf = next(pick, ItemListConfigureActivityTab.class).get();
        RecyclerView rows = conf.findViewById(R.id.recycleView);
        ((TextView) rows.getChildAt(0).findViewById(R.id.quantity_et)).setText("3");
        // The line's unit, discount and tax pickers.
        rows.getChildAt(0).findViewById(R.id.type_tv).performClick();
        UnitTypeActivityTab unit = next(conf, UnitTypeActivityTab.class).get();
        assertEquals(unit.getString(R.string.unit_type), ((androidx.appcompat.widget.Toolbar) unit.findViewById(R.id.toolbar)).getTitle().toString());
        type(unit, R.id.title_et, "days");
        shadowOf(unit).clickMenuItem(R.id.save);
        giveBack(conf, unit);
        rows.getChildAt(0).findViewById(R.id.price_off_rl).performClick();
        com.elnovel.invoice.ui_tab.item.DiscountAndMarkupActivityTab off = next(conf, com.elnovel.invoice.ui_tab.item.DiscountAndMarkupActivityTab.class).get();
        // amount_type_2 with amount 5 gives the money discount later read back as
        // item_discount_currency_style 1 and value 5.0.
        click(off, R.id.amount_type_2);
        type(off, R.id.amount_et, "5");
        shadowOf(off).clickMenuItem(R.id.save);
        giveBack(conf, off);
        rows.getChildAt(0).findViewById(R.id.vat_tv).performClick();
        VATActivityTab vat = next(conf, VATActivityTab.class).get();
        click(vat, R.id.add_rate_tv);
        // The add-rate dialog defines GST at 20%, and the line then carries that rate.
        androidx.appcompat.app.AlertDialog rate = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((TextView) rate.findViewById(R.id.name_et)).setText("GST");
        ((TextView) rate.findViewById(R.id.rate_et)).setText("20");
        rate.getButton(androidx.appcompat.app.AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        shadowOf(vat).clickMenuItem(R.id.save);
        giveBack(conf, vat);
        shadowOf(conf).clickMenuItem(R.id.save);
        // The configure screen hands its lines back by starting an intent; delivering it to the
        // editor's controller as a new intent adds them, after which the payment button shows.
        addCtl.newIntent(shadowOf(conf).getNextStartedActivity());
        await(() -> add.findViewById(R.id.add_payment_bt).isShown());

        click(add, R.id.add_payment_bt);
        AddPaymentActivityTab pay = next(add, AddPaymentActivityTab.class).get();
        await(() -> pay.paidTop.isShown());
        type(pay, R.id.editText, "35");
        // Adds a payment of 35; home then leaves the screen, and giveBack passes its result to the
        // editor.
        click(pay, R.id.add_bt);
        shadowOf(pay).clickMenuItem(android.R.id.home);
        giveBack(add, pay);
        shadowOf(add).clickMenuItem(R.id.save);
        // Saving finishes the editor; the row read next joins the invoice to its client, and its
        // balance of 121 is the 156 total less the 35 paid.
        assertTrue(add.isFinishing());

        // 3 x $45 less $5 off the line = 130, plus 20% GST = 156; paid 35.
        assertEquals("156.0|121.0|Bo Client", row("select total_amount, balance_amount, client_name"
                + " from Invoice join Client on Client.data_id = Invoice.data_client_id"));
        // The not-null data_father_id filter leaves out rows with no parent, so only the invoice's
        // line is read.
        assertEquals("Hedge trim|3.0|days|45.0|1|5.0|20.0|GST", row("select item_name, item_quantity, item_unit_type, item_unit_price,"
                + " item_discount_currency_style, item_discount_value, item_tax_rate, item_tax_name from Item where data_father_id is not null"));
        assertEquals("35.0", row("select pay_amount from History where data_type = 3"));
    }

    @Test
    public void accountsItemDiscountInMoneyComesOnThePickedLine() throws Exception {
        signLater(true);
        // The account gives each item $5 off; a catalog item of $45.
        String user = com.elnovel.invoice.MyApplication.userId;
        db().saveDiscountInfo(user, app.invoice.SyncHelper.discountToJson(true, 0, 0, 1, 5), 0);
        model.InvoiceItem hedge = new model.InvoiceItem();
        hedge.id = "hedge";
        hedge.name = "Hedge trim";
        hedge.unitPrice = 45;
        hedge.attribute4 = com.elnovel.invoice.MyApplication.companyId;
        db().insertItem(hedge, user, 0);
        Activity main = Robolectric.buildActivity(MainActivityTab.class).setup().get();
        idle();
        click(main, R.id.floatBtn);
        ActivityController<AddInvoiceActivityTab> addCtl = next(main, AddInvoiceActivityTab.class);
        AddInvoiceActivityTab add = addCtl.get();
        click(add, R.id.add_items);
        AddItemActivityTab pick = next(add, AddItemActivityTab.class).get();
        ItemListFragment list = (ItemListFragment) pick.fragments.get(0);
        await(() -> list.adapter.getCount() > 1);
        int row = 0;
        while (!"hedge".equals(list.items.get(row).id)) row++;
        list.listView.performItemClick(null, row, row);
        click(pick, R.id.configure);
        ItemListConfigureActivityTab conf = next(pick, ItemListConfigureActivityTab.class).get();
        RecyclerView rows = conf.findViewById(R.id.recycleView);
        // The configure row already shows the account's $5 discount before any change.
        assertEquals("$5.0", ((TextView) rows.getChildAt(0).findViewById(R.id.price_off_tv)).getText().toString());
        shadowOf(conf).clickMenuItem(R.id.save);
        addCtl.newIntent(shadowOf(conf).getNextStartedActivity());
        await(() -> add.items.size() > 0);
        // The line total is the $45 price less the account's $5, which is 40.0.
        assertEquals(40.0, add.items.get(0).getDouble("total_amount"), 0);
    }

    @Test
    public void longPressedPhotoLeavesTheListAndTheSavedInvoice() throws Exception {
        signLater(true);
        Activity main = Robolectric.buildActivity(MainActivityTab.class).setup().get();
        idle();
        click(main, R.id.floatBtn);
        AddInvoiceActivityTab add = next(main, AddInvoiceActivityTab.class).get();
        click(add, R.id.add_client);
        AddClientActivityTab client = next(add, AddClientActivityTab.class).get();
        type(client, R.id.name_tv, "Bo Client");
        shadowOf(client).clickMenuItem(R.id.save);
        giveBack(add, client);
        shadowOf(add.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        java.io.File shot = new java.io.File(add.getCacheDir(), "shot.jpg");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(shot)) {
            android.graphics.Bitmap.createBitmap(80, 60, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Each pass adds the same file through the gallery choice and hands the result straight
        // back as a file uri, giving two photos.
        for (int i = 0; i < 2; i++) {
            click(add, R.id.add_photo);
            org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.gallery).performClick();
            shadowOf(add).receiveResult(shadowOf(add).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(shot)));
            idle();
        }
        // After position 0 is deleted, the second photo's path is the one that remains.
        String kept = add.photoPaths.get(1);
        add.photoListView.getOnItemLongClickListener().onItemLongClick(add.photoListView, null, 0, 0);
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.delete_tv).performClick();
        assertEquals(1, add.photoListView.getAdapter().getCount());
        shadowOf(add).clickMenuItem(R.id.save);
        // The saved invoice's in_attachments names the kept crop: its path is storage() +
        // "/Image/crop/" + that value + ".jpg".
        assertEquals(kept, storage() + "/Image/crop/" + row("select in_attachments from Invoice") + ".jpg");
    }

    @Test
    public void lineRemovedBeforeTheClientIsDeletedOnSave() throws Exception {
        signLater(true);
        Intent start = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), AddInvoiceActivityTab.class).putExtra("data_type", 0);
        // The controller is kept so the lines can be delivered to this editor later through
        // newIntent.
        ActivityController<AddInvoiceActivityTab> newCtl = Robolectric.buildActivity(AddInvoiceActivityTab.class, start).setup();
        AddInvoiceActivityTab add = newCtl.get();
        click(add, R.id.add_client);
        AddClientActivityTab client = next(add, AddClientActivityTab.class).get();
        type(client, R.id.name_tv, "Bo Client");
        shadowOf(client).clickMenuItem(R.id.save);
        giveBack(add, client);
        // Two lines of 1 x 40 with fresh random ids, passed in under item_list.
        java.util.ArrayList<model.InvoiceItem> lines = new java.util.ArrayList<>();
        for (String name : new String[] {"Hedge trim", "Lawn mowing"}) {
            model.InvoiceItem line = new model.InvoiceItem();
            line.id = java.util.UUID.randomUUID().toString();
            line.name = name;
            line.quantity = 1;
            line.unitPrice = 40;
            lines.add(line);
        }
        newCtl.newIntent(new Intent(add, AddInvoiceActivityTab.class).putParcelableArrayListExtra("item_list", lines));
        await(() -> add.items.size() == 2);
        shadowOf(add).clickMenuItem(R.id.save);

        // Editing: the first line is deleted, then the client is removed and picked again.
        Intent open = new Intent(add, AddInvoiceActivityTab.class).putExtra("data_type", 0).putExtra("data_id", add.invoiceId);
        // Reopening with the saved invoice's id loads its two lines.
        AddInvoiceActivityTab edit = Robolectric.buildActivity(AddInvoiceActivityTab.class, open).setup().get();
        await(() -> edit.items.size() == 2);
        edit.itemListView.performItemClick(null, 0, 0);
        com.elnovel.invoice.ui_tab.item.ItemConfigureActivityTab conf = next(edit, com.elnovel.invoice.ui_tab.item.ItemConfigureActivityTab.class).get();
        click(conf, R.id.delete_bt);
        confirm();
        giveBack(edit, conf);
        click(edit, R.id.client_delete_iv);
        click(edit, R.id.add_client);
        com.elnovel.invoice.ui_tab.client.ClientListActivityTab clients = next(edit, com.elnovel.invoice.ui_tab.client.ClientListActivityTab.class).get();
        await(() -> clients.clients != null && clients.clients.size() > 1);
        // The first entry whose itemType is not 0 is taken as the client row to pick.
        int row = 0;
        while (clients.clients.get(row).itemType == 0) row++;
        clients.listView.performItemClick(null, row, row);
        giveBack(edit, clients);
        shadowOf(edit).clickMenuItem(R.id.save);

        // count binds the invoice id as its one argument; Item rows with data_deleteAt null or 0
        // are the ones not deleted.
        assertEquals(0, count("select data_id from Item where data_father_id = ? and (data_deleteAt is null or data_deleteAt = 0)", add.invoiceId));
    }
}
