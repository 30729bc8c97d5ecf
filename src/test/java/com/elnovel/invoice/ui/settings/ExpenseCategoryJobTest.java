package com.elnovel.invoice.ui.settings;

import static com.elnovel.invoice.ui.client.LocalAccount.drain;
import static com.elnovel.invoice.ui.item.LocalAccount.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.elnovel.invoicepro.a.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class ExpenseCategoryJobTest {

    /** Opens the category form from the list (add, or a row), types the name and saves; the list gets the result. */
    static NewCategoryActivity save(ExpenseCategoryActivity list, Runnable open, String name) throws Exception {
        open.run();
        Intent intent = shadowOf(list).getNextStartedActivityForResult().intent;
        NewCategoryActivity form = Robolectric.buildActivity(NewCategoryActivity.class, intent).setup().get();
        if (name != null) {
            form.nameEditText.setText(name);
            shadowOf(form).clickMenuItem(R.id.save);
            shadowOf(list).receiveResult(intent, shadowOf(form).getResultCode(), null);
            // Every reload the list queued (it may have started before the save) has run.
            drain(list.executor);
            waitFor(() -> new java.util.ArrayList<>(list.filteredCategories).stream().anyMatch(c -> name.equals(c.name)));
        }
        return form;
    }

    @Test
    public void categoryIsAddedRenamedAndDeleted() throws Exception {
        String user = signLater();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.item_expense_category).performClick();
        ExpenseCategoryActivity list = Robolectric.buildActivity(ExpenseCategoryActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        Runnable add = () -> shadowOf(list).clickMenuItem(R.id.add);
        String sql = "select c_name from Category where data_user_id = ? and ifnull(data_deleteAt, 0) = 0 and c_name in ('Fuel', 'Gas')";

        NewCategoryActivity empty = save(list, add, null);
        shadowOf(empty).clickMenuItem(R.id.save);
        assertEquals(empty.getString(R.string.enter_category_name), ShadowToast.getTextOfLatestToast());
        assertFalse(empty.isFinishing());
        save(list, add, "Fuel");
        save(list, add, "Fuel");
        assertEquals(list.getString(R.string.category_exist), ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("Fuel"), rows(sql, user));

        int fuel = list.filteredCategories.indexOf(list.filteredCategories.stream().filter(c -> "Fuel".equals(c.name)).findFirst().get());
        save(list, () -> list.listView.performItemClick(null, fuel, 0), "Gas");
        assertEquals(List.of("Gas"), rows(sql, user));

        NewCategoryActivity edit = save(list, () -> list.listView.performItemClick(null, fuel, 0), null);
        edit.deleteButton.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(edit.isFinishing());
        assertEquals(List.of(), rows(sql, user));
    }
}
