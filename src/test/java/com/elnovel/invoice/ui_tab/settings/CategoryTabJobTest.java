/*
 * Robolectric tablet tests of the settings screen's expense category pane and its PayPal setup
 * form. The save helper opens the category form through a given action and builds
 * NewCategoryActivityTab from the recorded intent. Given a name, it types it, saves, hands the
 * result back to the settings activity and waits until the pane's reloaded list shows that name.
 * The main test drives an empty save, add, duplicate add, rename and delete through this helper,
 * checking the Category table with rows after each step.
 */
package com.elnovel.invoice.ui_tab.settings;

import static com.elnovel.invoice.ui.client.LocalAccount.drain;
import static com.elnovel.invoice.ui.item.LocalAccount.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.elnovel.invoicepro.a.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.settings.CategoryFragment;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
public class CategoryTabJobTest {

    /** Opens the category form from the settings pane (add, or a row), types the name and saves; the pane gets the result. */
    static NewCategoryActivityTab save(SettingsActivityTab settings, CategoryFragment pane, Runnable open, String name) throws Exception {
        open.run();
        // Robolectric only records the form's start for result, so the test builds the form from
        // that intent itself.
        Intent intent = shadowOf(settings).getNextStartedActivityForResult().intent;
        NewCategoryActivityTab form = Robolectric.buildActivity(NewCategoryActivityTab.class, intent).setup().get();
        // A null name returns the form unsaved, for the caller to drive itself, as with the empty
        // save and the delete.
        if (name != null) {
            form.nameEditText.setText(name);
            shadowOf(form).clickMenuItem(R.id.save);
            // Passes the form's result code back to the settings activity, as Android would when
            // the form returns.
            shadowOf(settings).receiveResult(intent, shadowOf(form).getResultCode(), null);
            // Every reload the pane queued (it may have started before the save) has run.
            drain(pane.executor);
            // Searches a copy of the pane's filtered list; for a duplicate save the wait ends at
            // once, because the first save already listed the name.
            waitFor(() -> new java.util.ArrayList<>(pane.filteredCategories).stream().anyMatch(c -> name.equals(c.name)));
        }
        return form;
    }

    @Test
    public void categoryIsAddedRenamedAndDeletedInTheSettingsPane() throws Exception {
        // signLater returns the user id that the SQL checks filter on.
        String user = signLater();
        SettingsActivityTab settings = Robolectric.buildActivity(SettingsActivityTab.class).setup().get();
        settings.findViewById(R.id.item_expense_category).performClick();
        idle();
        CategoryFragment pane = (CategoryFragment) settings.getSupportFragmentManager().findFragmentById(R.id.setting_frame);
        Toolbar bar = pane.getView().findViewById(R.id.toolbar);
        Runnable add = () -> bar.getMenu().performIdentifierAction(R.id.add, 0);
        // Counts only live rows: ifnull maps a null data_deleteAt to 0, so any row with a deletion
        // time is left out.
        String sql = "select c_name from Category where data_user_id = ? and ifnull(data_deleteAt, 0) = 0 and c_name in ('Meals', 'Food')";

        NewCategoryActivityTab empty = save(settings, pane, add, null);
        // Saving with no name only shows the enter-name toast.
        shadowOf(empty).clickMenuItem(R.id.save);
        assertEquals(empty.getString(R.string.enter_category_name), ShadowToast.getTextOfLatestToast());
        save(settings, pane, add, "Meals");
        // A second "Meals" is refused with the category-exists toast, which leaves a single row.
        save(settings, pane, add, "Meals");
        assertEquals(settings.getString(R.string.category_exist), ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("Meals"), rows(sql, user));

        // Meals' index in the filtered list serves as its list position.
        int meals = pane.filteredCategories.indexOf(pane.filteredCategories.stream().filter(c -> "Meals".equals(c.name)).findFirst().get());
        // Saving that row as "Food" renames it, so the query then finds Food and no Meals.
        save(settings, pane, () -> pane.listView.performItemClick(null, meals, 0), "Food");
        assertEquals(List.of("Food"), rows(sql, user));

        // The same position now holds Food; the form opens unsaved, and the delete is confirmed
        // with the dialog's positive button.
        NewCategoryActivityTab edit = save(settings, pane, () -> pane.listView.performItemClick(null, meals, 0), null);
        edit.deleteButton.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(edit.isFinishing());
        // The deleted category no longer counts as a live row.
        assertEquals(List.of(), rows(sql, user));
    }

    /** Payment instructions' Set up PayPal is titled as its phone twin (the bar read the app's name). */
    @Test
    public void paypalSetupIsTitledAsOnThePhone() throws Exception {
        signLater();
        SettingsActivityTab settings = Robolectric.buildActivity(SettingsActivityTab.class).setup().get();
        settings.findViewById(R.id.item_payment_ins).performClick();
        idle();
        settings.findViewById(R.id.paypal_setup).performClick();
        Intent intent = shadowOf(settings).getNextStartedActivityForResult().intent;
        PaypalSetupActivityTab paypal = Robolectric.buildActivity(PaypalSetupActivityTab.class, intent).setup().get();
        // The bar must show the setup_paypal string as its title.
        assertEquals(paypal.getString(R.string.setup_paypal), ((Toolbar) paypal.findViewById(R.id.toolbar)).getTitle().toString());
    }
}
