/*
 * Robolectric tests of the phone MainActivity. Each test first writes a local account with
 * MainSetup, then starts the screen through MainSetup.startMain. It uses settle to idle the main
 * looper until the app's background loads show, and reads the screen through Screens.visibleTexts.
 * They cover the bottom tabs and the menu items that follow them, switching, adding and editing
 * companies in the drawer, and the notification permission request. The chosen company lives in
 * three places that each test checks together: the "company_chose_id" pref,
 * MyApplication.companyId and the drawer adapter's selectedId.
 */
package com.elnovel.invoice;

import static com.elnovel.invoice.MainSetup.settle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;

import com.elnovel.invoice.run.Screens;
import com.elnovel.invoice.ui.SearchActivity;
import com.elnovel.invoice.ui.client.ClientFragment;
import com.elnovel.invoice.ui.invoice.NotificationActivity;
import com.elnovel.invoice.ui.report.ReportFragment;
import com.elnovel.invoice.ui.settings.CompanyInfoActivity;
import com.elnovel.invoicepro.a.R;

import java.util.List;

import androidx.core.view.GravityCompat;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The phone main screen: bottom tabs, menu items and the company drawer. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class MainActivityTest {

    /**
     * Passing null gives a plain launch; startMain forces phone mode and returns only once the
     * drawer's company list has loaded.
     */
    static MainActivity start(Intent intent) {
        return MainSetup.startMain(intent);
    }

    /**
     * The primary navigation fragment of the nav host's child manager is the fragment the
     * NavController currently shows, so instanceof checks on it tell which tab is open.
     */
    private static Fragment shown(MainActivity a) {
        NavHostFragment host = (NavHostFragment) a.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment_activity_main);
        return host.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    @Test
    public void bottomTabsOpenTheirListsAndMenuItemsFollowTheTab() {
        MainSetup s = new MainSetup("Alpha Ltd");
        s.addClient("Alice", s.companyId);
        MainActivity a = start(null);
        // The invoices tab is the start destination, and the notification item is visible there
        // but not on the clients tab, as asserted further on.
        assertEquals(R.id.nav_invoices, a.navController.getCurrentDestination().getId());
        assertTrue(a.notifiItem.isVisible());

        // Selecting the item runs the same navigation as a tap, and settle waits until the client
        // list's background load has rendered Alice.
        a.bottomNav.setSelectedItemId(R.id.nav_clients);
        settle(() -> Screens.visibleTexts(a).contains("Alice"));
        assertTrue(shown(a) instanceof ClientFragment);
        assertTrue(Screens.visibleTexts(a).contains("Alice"));
        assertFalse(a.notifiItem.isVisible());
        shadowOf(a).clickMenuItem(R.id.search);
        Intent search = shadowOf(a).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        // The search intent carries the current tab: type 2 while the clients tab is shown.
        assertEquals(2, search.getIntExtra("type", -1));

        a.bottomNav.setSelectedItemId(R.id.nav_reports);
        // With a done check of true, settle idles the main looper for just one 20 ms pass, enough
        // for the tab switch to run.
        settle(() -> true);
        assertTrue(shown(a) instanceof ReportFragment);
        assertFalse(a.searchItem.isVisible());

        a.bottomNav.setSelectedItemId(R.id.nav_invoices);
        settle(() -> true);
        // The notification item uses an action view, so the click goes through that view rather
        // than clickMenuItem.
        a.notifiItem.getActionView().performClick();
        assertEquals(NotificationActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void drawerSwitchesCompanyAndTheListsShowOnlyItsData() {
        MainSetup s = new MainSetup("Alpha Ltd");
        String beta = s.addCompany("Beta GmbH");
        // The two totals tell the companies apart on screen: Alice's 100 belongs to Alpha and
        // Bob's 250 to Beta, shown as "$100.00" and "$250.00".
        s.addInvoice(0, 11, 100, s.addClient("Alice", s.companyId), s.companyId);
        s.addInvoice(0, 22, 250, s.addClient("Bob", beta), beta);
        MainActivity a = start(null);
        // Opening without animation lets the drawer's rows lay out at once; settle then waits for
        // the company list to show Beta.
        a.drawerLayout.openDrawer(GravityCompat.START, false);
        settle(() -> Screens.visibleTexts(a).contains("Beta GmbH"));
        List<String> texts = Screens.visibleTexts(a);
        assertTrue(texts.contains("Alpha Ltd"));
        assertTrue(texts.contains("Beta GmbH"));
        // The company MainSetup saved as chosen is preselected, and only its invoice is listed.
        assertEquals(s.companyId, a.companyAdapter.selectedId);
        assertTrue(texts.contains("$100.00"));
        assertFalse(texts.contains("$250.00"));

        // Row 1 is Beta. One click must update the pref, the app-wide id and the adapter's
        // selection, and reload the invoice list.
        shadowOf(a.companyList).performItemClick(1);
        settle(() -> Screens.visibleTexts(a).contains("$250.00"));
        assertEquals(beta, s.prefs.getString("company_chose_id", null));
        assertEquals(beta, MyApplication.companyId);
        assertEquals(beta, a.companyAdapter.selectedId);
        texts = Screens.visibleTexts(a);
        assertTrue(texts.contains("$250.00"));
        assertFalse(texts.contains("$100.00"));

        // The clients tab also shows only the newly chosen company's clients.
        a.bottomNav.setSelectedItemId(R.id.nav_clients);
        settle(() -> Screens.visibleTexts(a).contains("Bob"));
        assertTrue(Screens.visibleTexts(a).contains("Bob"));
        assertFalse(Screens.visibleTexts(a).contains("Alice"));
    }

    @Test
    public void drawerAddsACompanyThatBecomesTheChosenOneAndEditsIt() {
        MainSetup s = new MainSetup("Alpha Ltd");
        MainActivity a = start(null);
        a.drawerLayout.openDrawer(androidx.core.view.GravityCompat.START, false);
        settle(() -> true);
        // The add button starts CompanyInfoActivity for a result. Robolectric does not run that
        // screen, so the test builds it from the captured intent.
        a.addCompanyButton.performClick();
        ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
        // Adding uses request code 907 and editing uses 908, which is how MainActivity's result
        // handling tells the two apart.
        assertEquals(907, asked.requestCode);
        CompanyInfoActivity add = Robolectric.buildActivity(CompanyInfoActivity.class, asked.intent).setup().get();
        ((TextView) add.findViewById(R.id.company_et)).setText("Gamma Inc");
        shadowOf(add).clickMenuItem(R.id.save);
        // Hands the built screen's result code and intent back to MainActivity as if that screen
        // had finished, which drives its result handling.
        shadowOf(a).receiveResult(asked.intent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        settle(() -> a.companyAdapter.getCount() == 2);
        String gamma = s.prefs.getString("company_chose_id", null);
        assertNotEquals(s.companyId, gamma);
        // The new company comes second in the user's company list, after Alpha.
        assertEquals("Gamma Inc", s.db.getCompanies(s.userId).get(1).name);
        assertEquals(gamma, a.companyAdapter.selectedId);
        assertEquals(gamma, MyApplication.companyId);

        a.drawerLayout.openDrawer(GravityCompat.START, false);
        // Waits until both rows exist as child views before reaching into row 0.
        settle(() -> a.companyList.getChildCount() == 2);
        // Row 0 is Alpha, and its edit icon sends Alpha's id in "company_id".
        a.companyList.getChildAt(0).findViewById(R.id.edit_iv).performClick();
        asked = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(908, asked.requestCode);
        assertEquals(s.companyId, asked.intent.getStringExtra("company_id"));
        CompanyInfoActivity edit = Robolectric.buildActivity(CompanyInfoActivity.class, asked.intent).setup().get();
        assertEquals("Alpha Ltd", ((TextView) edit.findViewById(R.id.company_et)).getText().toString());
        ((TextView) edit.findViewById(R.id.company_et)).setText("Alpha Two");
        shadowOf(edit).clickMenuItem(R.id.save);
        shadowOf(a).receiveResult(asked.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        settle(() -> Screens.visibleTexts(a).contains("Alpha Two"));
        assertTrue(Screens.visibleTexts(a).contains("Alpha Two"));
        // Editing another company renames it in the drawer but leaves Gamma as the chosen company.
        assertEquals(gamma, s.prefs.getString("company_chose_id", null));
    }

    /** On Android 13+ the main screen asks for POST_NOTIFICATIONS; a refusal offers the settings. */
    @Test
    public void notificationPermissionIsAskedAndARefusalOffersTheSettings() {
        new MainSetup("Alpha Ltd");
        MainActivity a = start(null);
        // The request is made while the screen starts, with no user action.
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        assertEquals(30010, asked.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, asked.requestedPermissions);
        // Calls the result callback directly with a denial, as if the user had refused the system
        // prompt.
        a.onRequestPermissionsResult(30010, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        assertEquals(a.getString(R.string.set_permissions_notofi), ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());

        // Once the permission is granted, a second start of the screen makes no request at all.
        shadowOf((Application) a.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity again = start(null);
        assertNull(shadowOf(again).getLastRequestedPermission());
    }
}
