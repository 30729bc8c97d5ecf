/*
 * Exercises the items tab of MainActivity through Robolectric: the bottom navigation is switched
 * to items, a page is selected (items, expenses or time entries), and the floating add button
 * starts the form being tested. Forms are built from the intents the main screen started, and
 * their results are handed back through receiveResult so that the list pages reload. Every check
 * reads the Item, Category, Client or Invoice tables through rows, scoped to the user id that
 * signLater returns. Reads of a list page come only after its ItemListFragment executor has been
 * drained and waitFor has seen the expected row count, because the pages fill in the background.
 */
package com.elnovel.invoice.ui.item;

import static com.elnovel.invoice.ui.client.LocalAccount.drain;
import static com.elnovel.invoice.ui.item.LocalAccount.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.elnovel.invoice.MainActivity;
import com.elnovel.invoicepro.a.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.invoice.listeners.ItemListFragment;

/**
 * Each test signs in with signLater and builds a fresh MainActivity; some rows are inserted
 * through InvoiceDao before the main screen opens, so that the first list load already sees them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class ItemJobsTest {

    /** The items tab of the main screen, its add button and the item list. */
    static ItemFragment itemsTab(MainActivity main) {
        ((BottomNavigationView) main.findViewById(R.id.nav_view)).setSelectedItemId(R.id.nav_items);
        // Runs the pending fragment work from the navigation change, so that the items destination
        // exists before it is looked up.
        idle();
        Fragment host = main.getSupportFragmentManager().getPrimaryNavigationFragment();
        // The items tab is the first child fragment of the primary navigation fragment.
        return (ItemFragment) host.getChildFragmentManager().getFragments().get(0);
    }

    /** Shows the items tab's page (1 expenses, 2 time entries), taps add and returns what it starts. */
    static Intent addOn(MainActivity main, ItemFragment tab, int page) {
        // Page 0 lists items, page 1 expenses and page 2 time entries; the add button opens the
        // form that belongs to the selected page.
        tab.tabLayout.getTabAt(page).select();
        main.findViewById(R.id.floatBtn).performClick();
        // The same intent is later passed to receiveResult on the main screen, so that the result
        // is matched to this add request.
        return shadowOf(main).getNextStartedActivityForResult().intent;
    }

    @Test
    public void itemIsAddedWithImageSavedAsNewAndDeletedFromTheList() throws Exception {
        // The returned id is the data_user_id every query below filters on.
        String user = signLater();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ItemFragment tab = itemsTab(main);
        main.findViewById(R.id.floatBtn).performClick();
        Intent add = shadowOf(main).getNextStartedActivityForResult().intent;
        NewItemActivity form = Robolectric.buildActivity(NewItemActivity.class, add).setup().get();
        // Saving with no name is refused with a toast, and nothing is written.
        shadowOf(form).clickMenuItem(R.id.save);
        assertEquals(form.getString(R.string.enter_item_name), ShadowToast.getTextOfLatestToast());

        form.nameEditText.setText("Paint");
        form.itemCodeEditText.setText("P-1");
        form.descriptionEditText.setText("white");
        form.priceEditText.setText("12.5");
        form.costEditText.setText("7");
        form.starredSwitch.setChecked(true);
        form.findViewById(R.id.attach_rl).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.gallery).performClick();
        // Completes the gallery pick with the image that picked supplies; the form records the
        // stored file name in attachmentName.
        shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivityForResult().intent, Activity.RESULT_OK, picked(form));
        String image = form.attachmentName;
        // With an image attached, the same row now opens the attachment viewer for that file
        // instead of the dialog.
        form.findViewById(R.id.attach_rl).performClick();
        Intent view = shadowOf(form).getNextStartedActivity();
        assertEquals(AttachmentActivity.class.getName(), view.getComponent().getClassName());
        assertEquals(image, view.getStringExtra("attachment"));
        shadowOf(form).clickMenuItem(R.id.save);
        assertTrue(form.isFinishing());
        // printf fixes prices to two decimals (12.5 reads as 12.50), ifnull skips soft-deleted
        // rows, and order by _id keeps the original ahead of any copy; data_type is 0 for items, 1
        // for expenses and 2 for time entries.
        String sql = "select item_name, item_code, data_description, printf('%.2f/%.2f', item_unit_price, item_cost),"
                + " data_starred, item_e_attachment, data_type from Item where data_user_id = ? and ifnull(data_deleteAt, 0) = 0 order by _id";
        assertEquals(List.of("Paint|P-1|white|12.50/7.00|1|" + image + "|0"), rows(sql, user));
        // An item saved without a unit stores an empty string, not null.
        assertEquals(List.of(""), rows("select item_unit_type from Item where data_user_id = ?", user)); // no unit chosen

        // back on the list: open the item, change the price and keep both as "save as new"
        shadowOf(main).receiveResult(add, Activity.RESULT_OK, null);
        ListView list = ((ItemListFragment) tab.pages.get(0)).listView;
        drain(((ItemListFragment) tab.pages.get(0)).executor);
        // More than two rows means the list has been rebuilt with the saved item in it.
        waitFor(() -> list.getAdapter().getCount() > 2);
        int row = 1; // the starred section's header, then the item
        list.performItemClick(null, row, 0);
        NewItemActivity edit = Robolectric.buildActivity(NewItemActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        assertEquals("Paint", edit.nameEditText.getText().toString());
        // The currency sign is accepted in the price field and stripped on save, which gives
        // 15.00.
        edit.priceEditText.setText("$15");
        shadowOf(edit).clickMenuItem(R.id.save);
        // Save as new keeps the row being edited and inserts a second row with the new price, so
        // two rows follow.
        edit.saveDialog.findViewById(R.id.save_as_new).performClick();
        assertEquals(List.of("Paint|P-1|white|12.50/7.00|1|" + image + "|0", "Paint|P-1|white|15.00/7.00|1|" + image + "|0"),
                rows(sql, user));

        // long press, delete, confirm
        list.getOnItemLongClickListener().onItemLongClick(list, null, row, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.delete_tv).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Deletion completes in the background, so the check waits until only one live row
        // remains.
        waitFor(() -> rows(sql, user).size() == 1);
        // Field 3 of the joined row is the price/cost pair.
        assertEquals("15.00/7.00", rows(sql, user).get(0).split("\\|")[3]);
    }

    @Test
    public void expenseWithNewCategoryDateAndReceiptShowsInItsDetails() throws Exception {
        String user = signLater();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ItemFragment tab = itemsTab(main);
        // Page 1, so the add button opens the expense form.
        Intent add = addOn(main, tab, 1);
        NewExpenseActivity form = Robolectric.buildActivity(NewExpenseActivity.class, add).setup().get();
        shadowOf(form).clickMenuItem(R.id.save);
        // Expenses are refused until a vendor name is entered.
        assertEquals(form.getString(R.string.enter_vendor_name), ShadowToast.getTextOfLatestToast());
        form.nameEdit.setText("Office Depot");
        form.amountEdit.setText("40.5");
        form.taxEdit.setText("3.2");
        form.dateLayout.performClick();
        // Calendar months count from 0, so month 2 is March, as the date check after saving
        // confirms.
        pickDate(2026, 2, 14, -1, 0);

        // category: a new one from the category list, then picked
        form.categoryLayout.performClick();
        // The category row opens the category list for a result; the new category is created from
        // there.
        Intent pick = shadowOf(form).getNextStartedActivityForResult().intent;
        CategoryListActivity categories = Robolectric.buildActivity(CategoryListActivity.class, pick).setup().get();
        shadowOf(categories).clickMenuItem(R.id.add);
        Intent create = shadowOf(categories).getNextStartedActivityForResult().intent;
        com.elnovel.invoice.ui.settings.NewCategoryActivity newCategory =
                Robolectric.buildActivity(com.elnovel.invoice.ui.settings.NewCategoryActivity.class, create).setup().get();
        newCategory.nameEditText.setText("Travel");
        shadowOf(newCategory).clickMenuItem(R.id.save);
        // Telling the list that the new category was saved makes it queue another reload.
        shadowOf(categories).receiveResult(create, Activity.RESULT_OK, null);
        // Every reload the list queued (the first may already have read the new category) has run.
        drain(categories.executor);
        // Works on a copy so that a reload replacing the live list cannot disturb the stream; null
        // entries are skipped.
        waitFor(() -> new java.util.ArrayList<>(categories.categories).stream().anyMatch(c -> c != null && "Travel".equals(c.name)));
        int travel = 0;
        while (!"Travel".equals(categories.categories.get(travel).name)) travel++;
        categories.listView.performItemClick(null, travel, 0);
        // The list's result intent carries the chosen category back to the form.
        shadowOf(form).receiveResult(pick, Activity.RESULT_OK, shadowOf(categories).getResultIntent());
        assertEquals("Travel", form.categoryText.getText().toString());

        form.attachLayout.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.gallery).performClick();
        shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivityForResult().intent, Activity.RESULT_OK, picked(form));
        shadowOf(form).clickMenuItem(R.id.save);
        java.util.Calendar day = java.util.Calendar.getInstance();
        day.setTimeInMillis(form.date);
        // The stored date is the picked day, with the month still 0-based.
        assertEquals("2026-2-14", day.get(java.util.Calendar.YEAR) + "-" + day.get(java.util.Calendar.MONTH) + "-" + day.get(java.util.Calendar.DAY_OF_MONTH));
        // The join resolves item_e_category_id to the Travel row, and Item.data_type 1 marks an
        // expense.
        assertEquals(List.of("Office Depot|40.50/3.20|Travel|" + form.date + "|" + form.attachmentName + "|1"),
                rows("select item_name, printf('%.2f/%.2f', item_e_amount, item_e_tax), c_name, data_date0, item_e_attachment, Item.data_type"
                        + " from Item join Category on item_e_category_id = Category.data_id where Item.data_user_id = ?", user));

        // the expenses tab lists it; its details show it and open the receipt
        shadowOf(main).receiveResult(add, Activity.RESULT_OK, null);
        ListView list = ((ItemListFragment) tab.pages.get(1)).listView;
        drain(((ItemListFragment) tab.pages.get(1)).executor);
        waitFor(() -> list.getAdapter().getCount() > 2);
        // The row shows "No description" because none was entered, then the amount with its
        // currency and the date formatted by AppUtils.
        assertEquals("No description|$40.50|" + app.util.AppUtils.formatMediumDateAlt(form.date), rowText(list, 1));
        list.performItemClick(null, 1, 0);
        ExpenseDetailsActivity details = Robolectric.buildActivity(ExpenseDetailsActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        assertEquals("Office Depot", details.nameText.getText().toString());
        assertEquals("$40.50 Travel", details.amountText.getText() + " " + details.categoryText.getText());
        details.findViewById(R.id.attachment_rl).performClick();
        // An expense's receipt opens ImageActivity, while an item's attachment opens
        // AttachmentActivity.
        assertEquals(ImageActivity.class.getName(), shadowOf(details).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void expenseSavedWithTheDefaultCategoryShowsOtherExpense() throws Exception {
        signLater();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ItemFragment tab = itemsTab(main);
        Intent add = addOn(main, tab, 1);
        NewExpenseActivity form = Robolectric.buildActivity(NewExpenseActivity.class, add).setup().get();
        // A new expense starts out with "Other expense" as its category before anything is picked.
        assertEquals("Other expense", form.categoryText.getText().toString());
        form.nameEdit.setText("Stamps");
        form.amountEdit.setText("9");
        shadowOf(form).clickMenuItem(R.id.save);
        shadowOf(main).receiveResult(add, Activity.RESULT_OK, null);
        ListView list = ((ItemListFragment) tab.pages.get(1)).listView;
        drain(((ItemListFragment) tab.pages.get(1)).executor);
        waitFor(() -> list.getAdapter().getCount() > 1);
        list.performItemClick(null, 1, 0);
        ExpenseDetailsActivity details = Robolectric.buildActivity(ExpenseDetailsActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        assertEquals("Other expense", details.categoryText.getText().toString());
        com.elnovel.invoice.ui.report.ReportDataActivity byCategory = com.elnovel.invoice.ui.report.ReportKit.open(6);
        String table = com.elnovel.invoice.ui.report.ReportKit.texts(byCategory.dataHelper.getView());
        // The table in the byCategory report must name the default category and must not show
        // "null" for it.
        assertTrue(table, table.contains("Other expense") && !table.contains("null"));
    }

    @Test
    public void newExpenseShowsTheIconOfItsDefaultCategory() throws Exception {
        signLater();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        NewExpenseActivity form = Robolectric.buildActivity(NewExpenseActivity.class, addOn(main, itemsTab(main), 1)).setup().get();
        assertEquals("Other expense", form.categoryText.getText().toString());
        // The category image was inflated from that drawable resource.
        assertEquals(R.drawable.category_icon_17, shadowOf(form.categoryImage.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void editedItemSavedInPlaceKeepsItsCreationTime() throws Exception {
        String user = signLater();
        // The item is written straight through InvoiceDao with creation and edit times equal, so
        // the later check can tell whether an edit moved either of them.
        model.InvoiceItem item = new model.InvoiceItem();
        item.id = "i1";
        item.name = "Paint";
        item.unitPrice = 12.5;
        item.createAt = 1600000000000L;
        item.editAt = 1600000000000L;
        item.attribute4 = com.elnovel.invoice.MyApplication.companyId;
        new app.invoice.InvoiceDao(org.robolectric.RuntimeEnvironment.getApplication()).insertItem(item, user, 0);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ItemListFragment page = (ItemListFragment) itemsTab(main).pages.get(0);
        drain(page.executor);
        waitFor(() -> page.listView.getAdapter().getCount() > 1);
        page.listView.performItemClick(null, 1, 0); // the "P" header, then the item
        NewItemActivity edit = Robolectric.buildActivity(NewItemActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        edit.priceEditText.setText("$15");
        shadowOf(edit).clickMenuItem(R.id.save);
        // save_dir saves in place, unlike save_as_new.
        edit.saveDialog.findViewById(R.id.save_dir).performClick();
        String sql = "select printf('%.2f', item_unit_price), data_createAt, data_editAt > data_createAt from Item where data_user_id = ?";
        // In-place saving keeps data_createAt at 1600000000000 and moves data_editAt past it,
        // which the comparison reports as 1.
        assertEquals(List.of("15.00|1600000000000|1"), rows(sql, user));
    }

    @Test
    public void indexBarShowsTheItemsLettersBesideTheListAndATapScrollsToItsRow() throws Exception {
        String user = signLater();
        // a list longer than the screen: Hammer and Nails, each with twelve more of its letter
        for (int i = 0; i <= 12; i++) for (String name : new String[]{"Hammer", "Nails"}) {
            model.InvoiceItem item = new model.InvoiceItem();
            item.id = name + i;
            item.name = i == 0 ? name : name + " " + i;
            item.attribute4 = com.elnovel.invoice.MyApplication.companyId;
            new app.invoice.InvoiceDao(org.robolectric.RuntimeEnvironment.getApplication()).insertItem(item, user, 0);
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ItemListFragment page = (ItemListFragment) itemsTab(main).pages.get(0);
        drain(page.executor);
        // The 26 items plus an "H" and an "N" header make 28 rows, hence a count above 27.
        waitFor(() -> page.listView.getAdapter().getCount() > 27);
        com.elnovel.invoice.view.AZSearchView bar = page.searchView;
        // Only the initials actually present appear on the bar.
        assertArrayEquals(new String[]{"H", "N"}, bar.words);
        // two rows of letters, standing inside the list beside its rows
        assertEquals(2 * bar.itemHeight, bar.getHeight());
        assertTrue(bar.getTop() >= page.listView.getTop() && bar.getBottom() <= page.listView.getBottom());

        int nails = 0;
        while (!(page.items.get(nails).itemType == 0 && "N".equals(page.items.get(nails).name))) nails++;
        bar.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN,
                bar.getWidth() / 2f, bar.itemHeight * 1.5f, 0));
        idle();
        // The tap scrolls the list so that the N header is the first visible row.
        assertEquals(nails, page.listView.getFirstVisiblePosition());
    }

    @Test
    public void timeEntryIsBilledAsAnInvoiceLineOfItsHours() throws Exception {
        String user = signLater();
        model.ClientInfo client = new model.ClientInfo();
        client.id = "c1";
        client.name = "Ann";
        // The client is inserted directly with id "c1", so that the client list has a row to pick.
        new app.invoice.InvoiceDao(org.robolectric.RuntimeEnvironment.getApplication()).insertClient(client, user, 0, com.elnovel.invoice.MyApplication.companyId);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ItemFragment tab = itemsTab(main);
        // Page 2, so the add button opens the time-entry form.
        Intent add = addOn(main, tab, 2);
        NewTimeActivity form = Robolectric.buildActivity(NewTimeActivity.class, add).setup().get();
        assertEquals(android.view.View.GONE, form.deleteBt.getVisibility()); // Delete only once it exists
        shadowOf(form).clickMenuItem(R.id.save);
        // A time entry is refused until a client is chosen.
        assertEquals(form.getString(R.string.ad_client), ShadowToast.getTextOfLatestToast());

        form.clientLl.performClick();
        Intent choose = shadowOf(form).getNextStartedActivityForResult().intent;
        com.elnovel.invoice.ui.client.ClientListActivity clients =
                Robolectric.buildActivity(com.elnovel.invoice.ui.client.ClientListActivity.class, choose).setup().get();
        // Waits for the client list to load; the stream works on a copy, as with the categories.
        waitFor(() -> new java.util.ArrayList<>(clients.clientList).stream().anyMatch(c -> "c1".equals(c.id)));
        int row = 0;
        while (!"c1".equals(clients.clientList.get(row).id)) row++;
        clients.listView.performItemClick(null, row, 0);
        shadowOf(form).receiveResult(choose, Activity.RESULT_OK, shadowOf(clients).getResultIntent());
        form.startRl.performClick();
        pickDate(2026, 2, 10, 9, 0);
        form.endRl.performClick();
        pickDate(2026, 2, 10, 8, 0);
        shadowOf(form).clickMenuItem(R.id.save);
        // An end at 8:00 before a start at 9:00 on the same day is refused.
        assertEquals(form.getString(R.string.chose_right_time), ShadowToast.getTextOfLatestToast());
        form.endRl.performClick();
        pickDate(2026, 2, 10, 10, 30);
        // From 9:00 to 10:30 the field holds 1.5.
        assertEquals(1.5, form.durationDays, 0);
        form.descriptionEt.setText("design");
        shadowOf(form).clickMenuItem(R.id.save);
        // data_date1 − data_date0 = 5,400,000 ms, which is 90 minutes; the entry is not all-day
        // and its data_type is 2.
        assertEquals(List.of("Ann|5400000|0|design|2"), rows("select client_name, Item.data_date1 - Item.data_date0, item_time_isAllDay,"
                + " Item.data_description, Item.data_type from Item join Client on data_client_id = Client.data_id where Item.data_user_id = ?", user));
        // data_father_id is null only for entries that do not belong to an invoice; the quantity
        // is the hours (1.50) and the unit is the hour type.
        String hoursSql = "select printf('%.2f', item_quantity), item_unit_type from Item where data_user_id = ? and data_father_id is null";
        List<String> hours = List.of("1.50|" + form.getString(R.string.hour_type));
        assertEquals(hours, rows(hoursSql, user));

        // from the list to its details, "issue invoice" at 20 an hour, and the invoice saved
        shadowOf(main).receiveResult(add, Activity.RESULT_OK, null);
        ListView list = ((ItemListFragment) tab.pages.get(2)).listView;
        drain(((ItemListFragment) tab.pages.get(2)).executor);
        waitFor(() -> list.getAdapter().getCount() > 1);
        // When the first adapter row is a header (itemType 0), the entry sits at row 1; otherwise
        // at row 0.
        int entry = ((ItemListFragment) tab.pages.get(2)).items.get(0).itemType == 0 ? 1 : 0;
        // 90 minutes are shown as "1h 30m", next to the description and the client name.
        assertEquals("design|1h 30m|Ann", rowText(list, entry));
        list.performItemClick(null, entry, 0);
        TimeDetailsActivity details = Robolectric.buildActivity(TimeDetailsActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        // The details screen loads in the background, so its start time is empty until the load
        // finishes.
        waitFor(() -> details.startTv.getText().length() > 0);
        // the editor's "save" keeps its hours and unit
        shadowOf(details).clickMenuItem(R.id.edit);
        NewTimeActivity edit = Robolectric.buildActivity(NewTimeActivity.class,
                shadowOf(details).getNextStartedActivityForResult().intent).setup().get();
        shadowOf(edit).clickMenuItem(R.id.save);
        edit.saveDialog.findViewById(R.id.save_dir).performClick();
        // Saving the entry in place rewrites neither its quantity nor its unit.
        assertEquals(hours, rows(hoursSql, user));
        details.issueDataLayout.performClick();
        ItemConfigureActivity line = Robolectric.buildActivity(ItemConfigureActivity.class,
                shadowOf(details).getNextStartedActivityForResult().intent).setup().get();
        // The invoice line starts with the entry's 1.5 hours as its quantity.
        assertEquals("1.5", line.quantityEt.getText().toString());
        assertEquals(android.view.View.GONE, line.deleteBt.getVisibility()); // a new line from the entry: nothing to delete
        line.priceEt.setText("$20");
        // Saving the line opens a new invoice that contains it.
        shadowOf(line).clickMenuItem(R.id.save);
        com.elnovel.invoice.ui.invoice.AddInvoiceActivity invoice = Robolectric.buildActivity(
                com.elnovel.invoice.ui.invoice.AddInvoiceActivity.class, shadowOf(line).getNextStartedActivityForResult().intent).setup().get();
        idle();
        shadowOf(invoice).clickMenuItem(R.id.save);
        // the entry itself becomes the line (no copy): its hours times the price
        String sql = "select Invoice.data_client_id, printf('%.2f %.2f %.2f', Invoice.total_amount, item_quantity, item_unit_price),"
                + " Item.data_type, Item.data_description from Item left join Invoice on Item.data_father_id = Invoice.data_id where Item.data_user_id = ?";
        // Waits until the invoice has been saved and the entry has been joined to it through
        // data_father_id.
        waitFor(() -> rows(sql, user).get(0).startsWith("c1"));
        // The total is 1.5 × 20.00 = 30.00, and the one Item row still has type 2 and "design", so
        // no separate line row was created.
        assertEquals(List.of("c1|30.00 1.50 20.00|2|design"), rows(sql, user));

        // back on the time list the entry shows the billed mark
        shadowOf(main).receiveResult(details.getIntent(), Activity.RESULT_OK, null);
        drain(((ItemListFragment) tab.pages.get(2)).executor);
        // Builds the row view afresh on each call, so that every check sees the adapter's current
        // data.
        java.util.function.Supplier<android.widget.ImageView> mark = () -> list.getAdapter().getView(entry, null, list).findViewById(R.id.link_iv);
        waitFor(() -> mark.get().getVisibility() == android.view.View.VISIBLE);
        assertEquals(R.mipmap.item_billed, shadowOf(mark.get().getDrawable()).getCreatedFromResId());

        // "save as new" from the editor: an unbilled copy of the same hours
        shadowOf(details).clickMenuItem(R.id.edit);
        NewTimeActivity copy = Robolectric.buildActivity(NewTimeActivity.class,
                shadowOf(details).getNextStartedActivityForResult().intent).setup().get();
        shadowOf(copy).clickMenuItem(R.id.save);
        copy.saveDialog.findViewById(R.id.save_as_new).performClick();
        // The billed original now has a parent invoice, so the query still finds exactly one
        // unparented row: the new copy.
        assertEquals(hours, rows(hoursSql, user));
        // deleting the billed entry from the list recomputes its invoice
        list.getOnItemLongClickListener().onItemLongClick(list, null, entry, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.delete_tv).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // With its only line gone, the invoice total is recomputed to 0.00.
        assertEquals(List.of("0.00"), rows("select printf('%.2f', total_amount) from Invoice where data_user_id = ?", user));
    }
}
