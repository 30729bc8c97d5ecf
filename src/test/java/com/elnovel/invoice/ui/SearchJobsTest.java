/*
 * Runs one search scenario on both the phone SearchActivity and the tablet SearchActivityTab,
 * passing in the detail screens each one should open. The data is Alice's invoice #7, Bob's
 * invoice #8 and Alfred's estimate #3 in Alpha, Alma's invoice #9 in Beta, and three Alpha records
 * of types 0, 1 and 2 all matching "Alp". The scenario types into the SearchView, switches
 * ViewPager pages, waits with settle and checks the visible texts and the intents that taps start.
 */
package com.elnovel.invoice.ui;

import static com.elnovel.invoice.MainSetup.settle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.viewpager.widget.ViewPager;

import com.elnovel.invoice.MainSetup;
import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.run.Screens;
import com.elnovel.invoice.ui.client.ClientDetailActivity;
import com.elnovel.invoice.ui.invoice.InvoiceDetailActivity;
import com.elnovel.invoice.ui_tab.SearchActivityTab;
import com.elnovel.invoice.ui_tab.client.ClientDetailActivityTab;
import com.elnovel.invoice.ui_tab.invoice.InvoiceDetailActivityTab;
import com.elnovel.invoicepro.a.R;

import java.util.List;
import java.util.UUID;

import app.list.DataListFragment;
import model.InvoiceItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Search: six tabs, filtering as one types, only the chosen company, a tap opens the detail. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class SearchJobsTest {

    @Test
    public void searchFiltersAsOneTypesAndATapOpensTheDetail() {
        search(SearchActivity.class, InvoiceDetailActivity.class, ClientDetailActivity.class);
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
    public void tabletSearchFiltersAsOneTypesAndATapOpensTheDetail() {
        // Set before building, because search() uses it to expect the "Tab" suffix on the started
        // screens.
        MyApplication.isTablet = true;
        search(SearchActivityTab.class, InvoiceDetailActivityTab.class, ClientDetailActivityTab.class);
    }

    private static void search(Class<? extends Activity> screen, Class<?> invoiceDetail, Class<?> clientDetail) {
        MainSetup s = new MainSetup("Alpha Ltd");
        String alice = s.addClient("Alice", s.companyId);
        String inv7 = s.addInvoice(0, 7, 100, alice, s.companyId);
        s.addInvoice(0, 8, 50, s.addClient("Bob", s.companyId), s.companyId);
        // Alfred has only an estimate, so "Al" lists him on the clients page but not among the
        // invoices.
        s.addInvoice(1, 3, 70, s.addClient("Alfred", s.companyId), s.companyId);
        String other = s.addCompany("Beta GmbH");
        // Alma matches "Al" but belongs to Beta, so she must never appear while Alpha is chosen.
        s.addInvoice(0, 9, 90, s.addClient("Alma", other), other);
        InvoiceItem tent = new InvoiceItem();
        tent.id = UUID.randomUUID().toString();
        tent.name = "Alpine tent";
        tent.attribute4 = s.companyId;
        s.db.insertItem(tent, s.userId, 0);
        InvoiceItem fuel = new InvoiceItem();
        fuel.id = UUID.randomUUID().toString();
        // Types 1 and 2 put these records on the Expenses and Time pages, 4 and 5. The type-2
        // record has only a description, so a match there comes from the description.
        fuel.type = 1;
        fuel.name = "Alpine fuel";
        fuel.attribute4 = s.companyId;
        s.db.insertItem(fuel, s.userId, 0);
        InvoiceItem walk = new InvoiceItem();
        walk.id = UUID.randomUUID().toString();
        walk.type = 2;
        walk.description = "Alpine walk";
        walk.attribute4 = s.companyId;
        s.db.insertItem(walk, s.userId, 0);

        // The "type" extra is 0, so the first checks read the invoice results on page 0.
        Activity a = Robolectric.buildActivity(screen, new Intent().putExtra("type", 0)).setup().get();
        ViewPager pager = a.findViewById(R.id.viewPager);
        SearchView box = a.findViewById(R.id.search_view);
        // Passing false updates the query without submitting it, as typing does, so the filter
        // runs on the text alone.
        box.setQuery("Al", false);
        settle(() -> shown(a).contains("#7: Alice"));
        assertTrue(shown(a).contains("#7: Alice"));
        // Bob does not match "Al", Alfred has no invoice and Alma is in the other company.
        assertFalse(shown(a).contains("Bob") || shown(a).contains("Alfred") || shown(a).contains("Alma"));

        // Page 2 is the clients page, which lists Alfred as well as Alice.
        pager.setCurrentItem(2, false);
        settle(() -> shown(a).contains("Alfred"));
        assertTrue(shown(a).contains("Alice") && shown(a).contains("Alfred"));
        assertFalse(shown(a).contains("Bob") || shown(a).contains("Alma"));
        box.setQuery("Ali", false);
        // Alice is already shown, so the wait is for Alfred to disappear after the narrower query.
        settle(() -> !shown(a).contains("Alfred"));
        assertTrue(shown(a).contains("Alice"));
        assertFalse(shown(a).contains("Alfred"));
        DataListFragment clients = (DataListFragment) ((List<?>) pagesOf(a)).get(2);
        // Position 1 skips the list's first row and hits Alice, whose id must arrive as
        // "client_id".
        shadowOf(clients.listView).performItemClick(1);
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(clientDetail.getName(), open.getComponent().getClassName());
        assertEquals(alice, open.getStringExtra("client_id"));

        pager.setCurrentItem(3, false);
        box.setQuery("Alp", false);
        settle(() -> shown(a).contains("Alpine tent"));
        assertTrue(shown(a).contains("Alpine tent"));
        // Items, Expenses and Time: each under its own header, a tap opens the record's screen.
        int[] heads = {R.string.items, R.string.expenses, R.string.time_tracking};
        String[] screens = {"NewItemActivity", "ExpenseDetailsActivity", "TimeDetailsActivity"};
        String[] ids = {tent.id, fuel.id, walk.id};
        for (int t = 3; t <= 5; t++) {
            pager.setCurrentItem(t, false);
            DataListFragment found = (DataListFragment) ((List<?>) pagesOf(a)).get(t);
            settle(() -> found.listView.getCount() == 3); // the header, the record and the list's footer
            // Builds the first row from the adapter to read its header title, whether or not that
            // row is on screen.
            TextView head = found.listView.getAdapter().getView(0, null, found.listView).findViewById(R.id.title_tv);
            assertEquals(a.getString(heads[t - 3]), head.getText().toString());
            shadowOf(found.listView).performItemClick(1);
            open = shadowOf(a).getNextStartedActivity();
            // The regex strips everything up to the last dot to leave the simple class name. The
            // tablet screens carry a "Tab" suffix.
            assertEquals(screens[t - 3] + (MyApplication.isTablet ? "Tab" : ""), open.getComponent().getShortClassName().replaceAll(".*\\.", ""));
            // The Items page sends "item_id", while Expenses and Time send "data_id".
            assertEquals(ids[t - 3], open.getStringExtra(t == 3 ? "item_id" : "data_id"));
        }

        pager.setCurrentItem(0, false);
        box.setQuery("Al", false);
        DataListFragment invoices = (DataListFragment) ((List<?>) pagesOf(a)).get(0);
        // With "Al", page 0 holds only invoice #7, so three rows are the header, #7 and the
        // footer.
        settle(() -> invoices.listView.getCount() == 3);
        shadowOf(invoices.listView).performItemClick(1);
        open = shadowOf(a).getNextStartedActivity();
        assertEquals(invoiceDetail.getName(), open.getComponent().getClassName());
        assertEquals(inv7, open.getStringExtra("data_id"));
    }

    /**
     * Joining with "|" lets a single contains call find a word inside any visible text, such as
     * "Alice" inside "#7: Alice".
     */
    private static String shown(Activity a) {
        return String.join("|", Screens.visibleTexts(a));
    }

    /**
     * Both search screens keep their pages in a field named pages; any other activity would fail
     * the cast.
     */
    private static Object pagesOf(Activity a) {
        return a instanceof SearchActivity ? ((SearchActivity) a).pages : ((SearchActivityTab) a).pages;
    }
}
