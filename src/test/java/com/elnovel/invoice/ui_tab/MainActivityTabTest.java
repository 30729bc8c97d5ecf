/*
 * Robolectric tests for the tablet main screen, MainActivityTab, built over data prepared by
 * MainSetup. start sets the tablet flag, creates the screen and settles until the company list and
 * the current name are loaded, so each test begins from a populated drawer. The tests drive
 * several parts of the screen: the drawer list, the client list and detail panes, the company
 * popup, and drag-and-drop reordering of drawer entries with its saved menu order. Another test
 * follows a local-only user across the sync loop. rowY and touch send synthetic touches to the
 * drawer's list at the centre of a given row.
 */
package com.elnovel.invoice.ui_tab;

import static com.elnovel.invoice.MainSetup.settle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.view.GravityCompat;
import androidx.fragment.app.Fragment;

import com.elnovel.invoice.MainSetup;
import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.run.Screens;
import com.elnovel.invoice.ui.client.ClientFragment;
import com.elnovel.invoicepro.a.R;

import app.drabeza.ClientDetailFragment;
import cloud.CloudJobs;


import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The tablet main screen: drawer entries, list and detail panes, company popup, drawer order. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
public class MainActivityTabTest {

    /**
     * Both conditions are needed, because the companies may load before the name text is filled
     * in.
     */
    private static MainActivityTab start() {
        MyApplication.isTablet = true;
        MainActivityTab a = Robolectric.buildActivity(MainActivityTab.class).setup().get();
        settle(() -> a.companies.size() > 0 && a.companyNameText.getText().length() > 0);
        return a;
    }

    /**
     * Joins every visible text with "|", so a single contains check searches the whole screen at
     * once.
     */
    private static String shown(MainActivityTab a) {
        return String.join("|", Screens.visibleTexts(a));
    }

    @Test
    public void drawerEntryShowsItsListAndARowOpensTheDetailPane_popupSwitchesCompany() {
        MainSetup s = new MainSetup("Alpha Ltd");
        String beta = s.addCompany("Beta GmbH");
        s.addClient("Alice", s.companyId);
        s.addClient("Bob", beta);
        MainActivityTab a = start();
        assertEquals("Alpha Ltd", a.companyNameText.getText().toString());

        // Drawer entry 2 is the client list. It must show ClientFragment at mainFragments index 2
        // while the fragment at index 0 is hidden. The detail pane shows the no-selection text
        // until a row is tapped.
        shadowOf(a.subMenuList).performItemClick(2);
        settle(() -> shown(a).contains("Alice"));
        Fragment clients = a.mainFragments.get(2);
        assertTrue(clients instanceof ClientFragment && !clients.isHidden());
        assertTrue(a.mainFragments.get(0).isHidden());
        assertEquals(a.getString(R.string.no_client_select), a.noSelectText.getText().toString());
        shadowOf(((ClientFragment) clients).listView).performItemClick(1);
        settle(() -> a.getSupportFragmentManager().findFragmentById(R.id.detail_frame) != null);
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.detail_frame) instanceof ClientDetailFragment);

        // The logo opens the company popup; a tap on Beta makes it current and reloads the lists.
        a.drawerLayout.openDrawer(GravityCompat.START, false);
        // The drawer opens without animation (false); this settle only lets pending UI work run
        // before the logo is tapped.
        settle(() -> true);
        a.companyLogo.performClick();
        assertTrue(a.mPopWindow.isShowing());
        // Item 1 is Beta, the second company added.
        shadowOf(a.companyListView).performItemClick(1);
        settle(() -> shown(a).contains("Bob"));
        assertFalse(a.mPopWindow.isShowing());
        // Switching stores Beta in company_chose_id and in MyApplication.companyId, reloads the
        // client list and clears the detail pane.
        assertEquals(beta, s.prefs.getString("company_chose_id", null));
        assertEquals(beta, MyApplication.companyId);
        assertTrue(shown(a).contains("Bob"));
        assertFalse(shown(a).contains("Alice"));
        assertNull(a.getSupportFragmentManager().findFragmentById(R.id.detail_frame));
    }

    @Test
    public void dragAnEntryBelowTheLineHidesItAndTheOrderIsKept() throws Exception {
        MainSetup s = new MainSetup("Alpha Ltd");
        MainActivityTab a = start();
        a.drawerLayout.openDrawer(GravityCompat.START, false);
        // Rows up to index 8 are used below, so at least nine must be laid out before rowY can
        // find them.
        settle(() -> a.listView.getChildCount() >= 9);
        // A long press starts reordering; "Reports" (row 6) is dragged under the separator (row 8).
        a.listView.getOnItemLongClickListener().onItemLongClick(a.listView, null, 6, 0);
        // The long press switches the label to the done text, which marks edit mode.
        assertEquals(a.getString(R.string.done), a.editLabel.getText().toString());
        // The x of 10 matches the x that touch uses, so the drag moves only vertically.
        assertTrue(a.listView.startDrag(6, 10, rowY(a, 6)));
        touch(a, MotionEvent.ACTION_MOVE, rowY(a, 7));
        touch(a, MotionEvent.ACTION_MOVE, rowY(a, 8));
        touch(a, MotionEvent.ACTION_UP, rowY(a, 8));
        // Tapping the label again ends editing, after which the new order is applied and saved.
        a.editLabel.performClick();

        assertEquals(7, a.subMenuList.getAdapter().getCount());
        for (model.DrawerItem shownItem : a.visibleMenuItems) assertNotEquals("Reports", shownItem.title);
        // data_menu_sort is stored in the Settings row as a JSON object holding shown and hidden
        // arrays of titles.
        Cursor c = s.db.database.rawQuery("select data_menu_sort from Settings where data_user_id = ?", new String[]{s.userId});
        c.moveToFirst();
        JSONObject sort = new JSONObject(c.getString(0));
        c.close();
        assertEquals("Reports", sort.getJSONArray("hidden").getString(0));
        assertEquals(7, sort.getJSONArray("shown").length());

        // A second start reads the saved order back: seven entries, with Settings last at index 6.
        MainActivityTab again = start();
        assertEquals(7, again.subMenuList.getAdapter().getCount());
        assertEquals("Settings", again.visibleMenuItems.get(6).title);
    }

    /** The 20 s sync loop skips a local-only user: the cloud has no account for it, yet it stays signed in. */
    @Test
    public void syncLoopLeavesALocalUserSignedIn() throws Exception {
        CloudJobs.freshInstall();
        MainSetup local = new MainSetup("Alpha Ltd");
        MyApplication.isTablet = true;
        ActivityController<MainActivityTab> tab = Robolectric.buildActivity(MainActivityTab.class).setup();
        // One second of real time, during which settle keeps running, so the sync loop's work can
        // happen before the checks.
        long end = System.nanoTime() + 1_000_000_000L;
        settle(() -> System.nanoTime() > end);
        assertEquals(local.userId, MyApplication.userId);
        // The user's single company is still present, so the device was not wiped.
        assertEquals(1, local.db.getCompanies(local.userId).size());
        // Takes the screen through pause, stop and destroy before the test ends.
        tab.pause().stop().destroy();
    }

    /**
     * getChildAt counts only laid-out children, so the position is shifted by the first visible
     * position. The result is the row's vertical centre; for example, a top of 200 and a height of
     * 80 give 240.
     */
    private static int rowY(MainActivityTab a, int position) {
        View row = a.listView.getChildAt(position - a.listView.getFirstVisiblePosition());
        return row.getTop() + row.getHeight() / 2;
    }

    private static void touch(MainActivityTab a, int action, int y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, x is 10 and the meta state is 0. The event is
        // recycled once the list has handled it.
        MotionEvent e = MotionEvent.obtain(now, now, action, 10, y, 0);
        a.listView.onTouchEvent(e);
        e.recycle();
    }
}
