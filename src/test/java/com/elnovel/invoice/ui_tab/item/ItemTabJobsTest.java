/*
 * Robolectric tests drive the tablet's item, expense and time-entry lists from the main screen
 * drawer, along with their add and edit forms and detail panes, and then read the Item table back
 * with SQL. list() switches the drawer to a mode and returns the list fragment, which all three
 * modes share. row() finds a record's position once the asynchronous loader has delivered it. Both
 * drain the fragment's executor first so queued loads have run. Each form is built from the intent
 * the main screen, pane or list started. Its result goes back with receiveResult before the list
 * is read again. In the stored rows data_type follows the list mode: 0 for items, 1 for expenses,
 * 2 for time entries.
 */
package com.elnovel.invoice.ui_tab.item;

import static com.elnovel.invoice.ui.client.LocalAccount.drain;
import static com.elnovel.invoice.ui.item.LocalAccount.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.elnovel.invoice.ui_tab.MainActivityTab;
import com.elnovel.invoicepro.a.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.expense.ItemListFragment;

/**
 * The landscape xlarge qualifiers select the tablet layout, where tapping a row opens a "detail"
 * pane in the main screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
public class ItemTabJobsTest {

    /** The tablet's list of items (0), expenses (1) or time entries (2) from the drawer. */
    static ItemListFragment list(MainActivityTab main, int mode) throws Exception {
        // Drawer titles 3, 4 and 5 pick items, expenses or time for mode 0, 1 or 2; every mode
        // lands in mainFragments slot 3.
        MainActivityTab.selectMenuItem(main, main.menuTitles.get(3 + mode));
        idle();
        // Draining runs the loads that the switch queued before the fragment is returned.
        drain(((ItemListFragment) main.mainFragments.get(3)).executor);
        return (ItemListFragment) main.mainFragments.get(3);
    }

    /** The list's row of the given record, once the list has loaded it. */
    static int row(ItemListFragment list, String name) throws Exception {
        drain(list.executor);
        // items is copied before streaming so the check iterates a snapshot; the loop below ends
        // only because this wait found the name.
        waitFor(() -> new java.util.ArrayList<>(list.items).stream().anyMatch(i -> name.equals(i.name)));
        for (int i = 0; ; i++) if (name.equals(list.items.get(i).name)) return i;
    }

    @Test
    public void itemIsAddedShownInThePaneSavedAsNewAndDeleted() throws Exception {
        String user = signLater();
        MainActivityTab main = Robolectric.buildActivity(MainActivityTab.class).setup().get();
        ItemListFragment items = list(main, 0);
        items.addButton.performClick();
        Intent add = shadowOf(main).getNextStartedActivityForResult().intent;
        NewItemActivityTab form = Robolectric.buildActivity(NewItemActivityTab.class, add).setup().get();
        shadowOf(form).clickMenuItem(R.id.save);
        // Saving an empty form is refused with the enter_item_name toast, and nothing is stored.
        assertEquals(form.getString(R.string.enter_item_name), ShadowToast.getTextOfLatestToast());
        form.nameEdit.setText("Brush");
        form.itemCodeEdit.setText("B-2");
        form.priceEdit.setText("4");
        form.costEdit.setText("1.5");
        form.attachLayout.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.gallery).performClick();
        // Choosing gallery in the attach dialog starts a pick; feeding picked(form) back sets
        // attachmentName, which must reach item_e_attachment.
        shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivityForResult().intent, Activity.RESULT_OK, picked(form));
        String image = form.attachmentName;
        shadowOf(form).clickMenuItem(R.id.save);
        // Only this user's live rows, in insert order, are read, with price and cost printed to
        // two places: 4 and 1.5 become 4.00/1.50.
        String sql = "select item_name, item_code, printf('%.2f/%.2f', item_unit_price, item_cost), item_e_attachment, data_type from Item"
                + " where data_user_id = ? and ifnull(data_deleteAt, 0) = 0 order by _id";
        assertEquals(List.of("Brush|B-2|4.00/1.50|" + image + "|0"), rows(sql, user));

        shadowOf(main).receiveResult(add, Activity.RESULT_OK, null);
        int brush = row(items, "Brush");
        items.listView.performItemClick(null, brush, 0);
        idle();
        app.expense.ItemDetailFragment pane = (app.expense.ItemDetailFragment) main.getSupportFragmentManager().findFragmentByTag("detail");
        assertEquals("Brush", ((TextView) pane.getView().findViewById(R.id.name_et)).getText().toString());
        pane.getView().findViewById(R.id.edit_tv).performClick();
        NewItemActivityTab edit = Robolectric.buildActivity(NewItemActivityTab.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        // A leading dollar sign is accepted: "$6" is stored as 6.00.
        edit.priceEdit.setText("$6");
        shadowOf(edit).clickMenuItem(R.id.save);
        // Save as new keeps the original 4.00 row and adds a 6.00 copy with the same code, cost
        // and attachment.
        edit.saveDialog.findViewById(R.id.save_as_new).performClick();
        assertEquals(List.of("Brush|B-2|4.00/1.50|" + image + "|0", "Brush|B-2|6.00/1.50|" + image + "|0"), rows(sql, user));

        // Long-pressing the row found earlier opens an options dialog, and delete then needs the
        // alert's positive button; the 4.00 original is removed and the 6.00 copy stays.
        items.listView.getOnItemLongClickListener().onItemLongClick(items.listView, null, brush, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.delete_tv).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Deletion completes asynchronously, so the count of one row is awaited first.
        waitFor(() -> rows(sql, user).size() == 1);
        assertEquals(List.of("Brush|B-2|6.00/1.50|" + image + "|0"), rows(sql, user));
    }

    @Test
    public void expenseWithNewCategoryShowsInThePaneAndFromSearch() throws Exception {
        String user = signLater();
        MainActivityTab main = Robolectric.buildActivity(MainActivityTab.class).setup().get();
        ItemListFragment expenses = list(main, 1);
        expenses.addButton.performClick();
        Intent add = shadowOf(main).getNextStartedActivityForResult().intent;
        NewExpenseActivityTab form = Robolectric.buildActivity(NewExpenseActivityTab.class, add).setup().get();
        shadowOf(form).clickMenuItem(R.id.save);
        // A form without a vendor name is refused with the enter_vendor_name toast.
        assertEquals(form.getString(R.string.enter_vendor_name), ShadowToast.getTextOfLatestToast());
        form.nameEditText.setText("Shell");
        form.amountEditText.setText("60");
        form.taxEditText.setText("$12");
        form.dateLayout.performClick();
        // Of the picked date, only its day of month, 2, is checked below.
        pickDate(2026, 4, 2, -1, 0);

        form.categoryLayout.performClick();
        Intent pick = shadowOf(form).getNextStartedActivityForResult().intent;
        CategoryListActivityTab categories = Robolectric.buildActivity(CategoryListActivityTab.class, pick).setup().get();
        // The picker's add item opens NewCategoryActivityTab; once Fuel is saved there, its result
        // goes back to the picker.
        shadowOf(categories).clickMenuItem(R.id.add);
        Intent create = shadowOf(categories).getNextStartedActivityForResult().intent;
        com.elnovel.invoice.ui_tab.settings.NewCategoryActivityTab newCategory = Robolectric.buildActivity(
                com.elnovel.invoice.ui_tab.settings.NewCategoryActivityTab.class, create).setup().get();
        newCategory.nameEditText.setText("Fuel");
        shadowOf(newCategory).clickMenuItem(R.id.save);
        shadowOf(categories).receiveResult(create, Activity.RESULT_OK, null);
        // Every reload the list queued (the first may already have read the new category) has run.
        drain(categories.executor);
        waitFor(() -> new java.util.ArrayList<>(categories.categories).stream().anyMatch(c -> "Fuel".equals(c.name)));
        int fuel = 0;
        while (!"Fuel".equals(categories.categories.get(fuel).name)) fuel++;
        // Clicking Fuel's position makes it the picker's result, which the form then receives as
        // the answer to its category request.
        categories.listView.performItemClick(null, fuel, 0);
        shadowOf(form).receiveResult(pick, Activity.RESULT_OK, shadowOf(categories).getResultIntent());
        shadowOf(form).clickMenuItem(R.id.save);
        // Expected: vendor Shell, amount and tax 60.00/12.00, category Fuel joined by id,
        // data_date0 equal to form.date, type 1.
        assertEquals(List.of("Shell|60.00/12.00|Fuel|" + form.date + "|1"),
                rows("select item_name, printf('%.2f/%.2f', item_e_amount, item_e_tax), c_name, data_date0, Item.data_type"
                        + " from Item join Category on item_e_category_id = Category.data_id where Item.data_user_id = ?", user));
        java.util.Calendar day = java.util.Calendar.getInstance();
        day.setTimeInMillis(form.date);
        assertEquals(2, day.get(java.util.Calendar.DAY_OF_MONTH));

        shadowOf(main).receiveResult(add, Activity.RESULT_OK, null);
        // With no description the row reads No description, then the amount and the date in the
        // medium format.
        assertEquals("No description|$60.00|" + app.util.AppUtils.formatMediumDateAlt(form.date), rowText(expenses.listView, row(expenses, "Shell")));
        expenses.listView.performItemClick(null, row(expenses, "Shell"), 0);
        idle();
        app.expense.ExpenseDetailFragment pane = (app.expense.ExpenseDetailFragment) main.getSupportFragmentManager().findFragmentByTag("detail");
        assertEquals("Shell $60.00 Fuel", pane.nameView.getText() + " " + pane.amountView.getText() + " " + pane.categoryView.getText());
        // search opens the expense on its own screen with its id
        ExpenseDetailsActivityTab found = Robolectric.buildActivity(ExpenseDetailsActivityTab.class,
                new Intent().putExtra("data_id", expenses.items.get(row(expenses, "Shell")).id)).setup().get();
        // Only data_id is passed, so the screen loads the expense itself; the tax must read $12.00
        // and the category Fuel.
        assertEquals("$12.00 Fuel", found.taxTv.getText() + " " + found.categoryTv.getText());
    }

    @Test
    public void allDayTimeEntryIsBilledByTheDayFromThePaneAndOpensFromSearch() throws Exception {
        String user = signLater();
        model.ClientInfo client = new model.ClientInfo();
        client.id = "c2";
        client.name = "Bo";
        // Client c2, named Bo, is inserted through InvoiceDao so the client picker has a row to
        // return.
        new app.invoice.InvoiceDao(org.robolectric.RuntimeEnvironment.getApplication()).insertClient(client, user, 0, com.elnovel.invoice.MyApplication.companyId);
        MainActivityTab main = Robolectric.buildActivity(MainActivityTab.class).setup().get();
        ItemListFragment times = list(main, 2);
        times.addButton.performClick();
        Intent add = shadowOf(main).getNextStartedActivityForResult().intent;
        NewTimeActivityTab form = Robolectric.buildActivity(NewTimeActivityTab.class, add).setup().get();
        shadowOf(form).clickMenuItem(R.id.save);
        // Saving without a client is refused with the ad_client toast.
        assertEquals(form.getString(R.string.ad_client), ShadowToast.getTextOfLatestToast());
        form.clientLl.performClick();
        Intent choose = shadowOf(form).getNextStartedActivityForResult().intent;
        com.elnovel.invoice.ui_tab.client.ClientListActivityTab clients = Robolectric.buildActivity(
                com.elnovel.invoice.ui_tab.client.ClientListActivityTab.class, choose).setup().get();
        // After the picker's list holds c2, its row is clicked and the picker's result intent
        // becomes the form's client.
        waitFor(() -> new java.util.ArrayList<>(clients.clients).stream().anyMatch(c -> "c2".equals(c.id)));
        int bo = 0;
        while (!"c2".equals(clients.clients.get(bo).id)) bo++;
        clients.listView.performItemClick(null, bo, 0);
        shadowOf(form).receiveResult(choose, Activity.RESULT_OK, shadowOf(clients).getResultIntent());
        form.allDaySw.setChecked(true);
        form.startRl.performClick();
        pickDate(2026, 2, 12, -1, 0);
        form.endRl.performClick();
        pickDate(2026, 2, 10, -1, 0);
        shadowOf(form).clickMenuItem(R.id.save);
        // An end day (10) before the start day (12) is refused with chose_right_time.
        assertEquals(form.getString(R.string.chose_right_time), ShadowToast.getTextOfLatestToast());
        form.startRl.performClick();
        // Moving the start to the 8th makes the all-day span the 8th to the 10th inclusive, three
        // days: "3 Days" in the list and quantity 3.0 on the line.
        pickDate(2026, 2, 8, -1, 0);
        shadowOf(form).clickMenuItem(R.id.save);
        assertEquals(List.of("Bo|1|2"), rows("select client_name, item_time_isAllDay, Item.data_type"
                + " from Item join Client on data_client_id = Client.data_id where Item.data_user_id = ?", user));

        // the pane of the entry: "issue invoice" bills its 3 days at 100 a day
        shadowOf(main).receiveResult(add, Activity.RESULT_OK, null);
        drain(times.executor);
        waitFor(() -> times.items.size() > 1);
        // If position 0 holds an itemType 0 entry, the time entry sits at 1; otherwise it sits at
        // 0.
        int entry = times.items.get(0).itemType == 0 ? 1 : 0;
        assertEquals("No description|3 Days|Bo", rowText(times.listView, entry));
        times.listView.performItemClick(null, entry, 0);
        idle();
        app.expense.TimeDetailsFragment pane = (app.expense.TimeDetailsFragment) main.getSupportFragmentManager().findFragmentByTag("detail");
        waitFor(() -> pane.startView.getText().length() > 0);
        // Issue invoice opens ItemConfigureActivityTab; its save starts AddInvoiceActivityTab,
        // whose save stores the invoice.
        pane.getView().findViewById(R.id.issue_data_rl).performClick();
        ItemConfigureActivityTab line = Robolectric.buildActivity(ItemConfigureActivityTab.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        assertEquals("3.0", line.quantityEdit.getText().toString());
        assertEquals(android.view.View.GONE, line.deleteLayout.getVisibility()); // a new line from the entry: nothing to delete
        // A rate of 100 over 3 days gives the 300.00 total asserted below.
        line.priceEdit.setText("100");
        shadowOf(line).clickMenuItem(R.id.save);
        com.elnovel.invoice.ui_tab.invoice.AddInvoiceActivityTab invoice = Robolectric.buildActivity(
                com.elnovel.invoice.ui_tab.invoice.AddInvoiceActivityTab.class, shadowOf(line).getNextStartedActivityForResult().intent).setup().get();
        idle();
        shadowOf(invoice).clickMenuItem(R.id.save);
        String sql = "select Invoice.data_client_id, printf('%.2f %.2f %.2f', Invoice.total_amount, item_quantity, item_unit_price), Item.data_type"
                + " from Item left join Invoice on Item.data_father_id = Invoice.data_id where Item.data_user_id = ?";
        // The left join shows client c2 only once the item points at the saved invoice, so that is
        // awaited first.
        waitFor(() -> rows(sql, user).get(0).startsWith("c2"));
        assertEquals(List.of("c2|300.00 3.00 100.00|2"), rows(sql, user));

        // search opens the entry on its own screen, which shows it as issued
        TimeDetailsActivityTab found = Robolectric.buildActivity(TimeDetailsActivityTab.class,
                new Intent().putExtra("data_id", times.items.get(entry).id)).setup().get();
        idle();
        app.expense.TimeDetailsFragment shown = (app.expense.TimeDetailsFragment) found.getSupportFragmentManager().findFragmentByTag("detail");
        // noInvoice turning false shows that the screen found the entry's invoice.
        waitFor(() -> !shown.noInvoice);
        assertEquals("Bo", shown.clientView.getText().toString());

        // editing the billed entry and saving it over itself keeps its days, rate and invoice
        shown.editView.performClick();
        NewTimeActivityTab edit = Robolectric.buildActivity(NewTimeActivityTab.class,
                shadowOf(found).getNextStartedActivityForResult().intent).setup().get();
        idle();
        shadowOf(edit).clickMenuItem(R.id.save);
        // save_dir saves over the entry, and the joined row must still read c2 with 300.00, 3.00
        // and 100.00.
        edit.saveDialog.findViewById(R.id.save_dir).performClick();
        idle();
        assertEquals(List.of("c2|300.00 3.00 100.00|2"), rows(sql, user));

        // the Time list again: deleting the billed entry recomputes its invoice
        ItemListFragment again = list(main, 2);
        // The reopened list is awaited until the row at entry is marked billed.
        waitFor(() -> again.items.size() > entry && again.items.get(entry).billed);
        again.listView.getOnItemLongClickListener().onItemLongClick(again.listView, null, entry, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.delete_tv).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Once the billed entry is deleted, its invoice's total is recomputed to 0.00.
        assertEquals(List.of("0.00"), rows("select printf('%.2f', total_amount) from Invoice where data_user_id = ?", user));
    }

    /** Prices typed with a decimal comma, or with a grouping comma, keep their cents. */
    @Test
    public void decimalCommaAmountsAreSavedWithTheirCents() throws Exception {
        String user = signLater();
        NewItemActivityTab item = Robolectric.buildActivity(NewItemActivityTab.class, new Intent()).setup().get();
        item.nameEdit.setText("Nail");
        // "12,50" uses a decimal comma and must be stored as 12.50; "1,234.50" below uses a
        // grouping comma and must be stored as 1234.50.
        item.priceEdit.setText("12,50");
        shadowOf(item).clickMenuItem(R.id.save);
        NewExpenseActivityTab expense = Robolectric.buildActivity(NewExpenseActivityTab.class, new Intent()).setup().get();
        expense.nameEditText.setText("Shell");
        expense.amountEditText.setText("1,234.50");
        shadowOf(expense).clickMenuItem(R.id.save);
        // Type 1 rows keep their amount in item_e_amount and others in item_unit_price, so one
        // query reads both, in insert order.
        assertEquals(List.of("Nail|12.50", "Shell|1234.50"), rows("select item_name, printf('%.2f', case data_type when 1 then item_e_amount"
                + " else item_unit_price end) from Item where data_user_id = ? order by _id", user));
    }

    /** An item whose name is only blanks does not stop the tablet's item list from loading the others. */
    @Test
    public void itemListLoadsPastABlankName() throws Exception {
        String user = signLater();
        for (String name : new String[]{"  ", "Brush"}) {
            model.InvoiceItem item = new model.InvoiceItem();
            // The blank-named record gets the id "blank" because its trimmed name is empty; Brush
            // uses its own name as its id.
            item.id = name.trim().isEmpty() ? "blank" : name;
            item.name = name;
            item.attribute4 = com.elnovel.invoice.MyApplication.companyId;
            new app.invoice.InvoiceDao(org.robolectric.RuntimeEnvironment.getApplication()).insertItem(item, user, 0);
        }
        MainActivityTab main = Robolectric.buildActivity(MainActivityTab.class).setup().get();
        ItemListFragment items = list(main, 0);
        // Finding Brush shows loading went past the blank record; the list must then hold exactly
        // B and Brush.
        row(items, "Brush");
        assertEquals(List.of("B", "Brush"), items.items.stream().map(i -> i.name).collect(java.util.stream.Collectors.toList()));
    }

    /** The expense and time panes opened from their lists show no back arrow (it acts only with show_back). */
    @Test
    public void panesOpenedFromTheListHaveNoBackArrow() throws Exception {
        String user = signLater();
        model.InvoiceItem time = new model.InvoiceItem();
        time.id = "t3";
        time.name = "Trim";
        // Type 2 makes the record a time entry; date1 is one hour (3600000 ms) after date0.
        time.type = 2;
        time.date0 = System.currentTimeMillis();
        time.date1 = time.date0 + 3600000;
        time.attribute4 = com.elnovel.invoice.MyApplication.companyId;
        new app.invoice.InvoiceDao(org.robolectric.RuntimeEnvironment.getApplication()).insertItem(time, user, 0);
        MainActivityTab main = Robolectric.buildActivity(MainActivityTab.class).setup().get();
        ItemListFragment expenses = list(main, 1);
        expenses.addButton.performClick();
        Intent add = shadowOf(main).getNextStartedActivityForResult().intent;
        NewExpenseActivityTab form = Robolectric.buildActivity(NewExpenseActivityTab.class, add).setup().get();
        form.nameEditText.setText("Cafe");
        form.amountEditText.setText("9");
        shadowOf(form).clickMenuItem(R.id.save);
        shadowOf(main).receiveResult(add, Activity.RESULT_OK, null);
        expenses.listView.performItemClick(null, row(expenses, "Cafe"), 0);
        idle();
        app.expense.ExpenseDetailFragment expense = (app.expense.ExpenseDetailFragment) main.getSupportFragmentManager().findFragmentByTag("detail");
        assertEquals("Cafe", expense.nameView.getText().toString());
        // The expense pane opened from its list keeps back_iv GONE.
        assertEquals(android.view.View.GONE, expense.getView().findViewById(R.id.back_iv).getVisibility());

        ItemListFragment times = list(main, 2);
        times.listView.performItemClick(null, row(times, "Trim"), 0);
        idle();
        app.expense.TimeDetailsFragment pane = (app.expense.TimeDetailsFragment) main.getSupportFragmentManager().findFragmentByTag("detail");
        // The time pane opened from its list hides back_iv too.
        assertEquals(android.view.View.GONE, pane.getView().findViewById(R.id.back_iv).getVisibility());
    }
}
