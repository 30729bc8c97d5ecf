/*
 * Drives the tablet settings under Robolectric. Each test marks the app as a tablet, sets up a
 * local account with signLater, and builds SettingsActivityTab, whose list rows swap a panel
 * fragment into setting_frame. Panels save when the user leaves them, so most tests switch to the
 * About panel, or open the preview, before reading the database or stored settings. show()
 * switches panels, top() reaches the panel now in the frame after an inner step replaced it, and
 * toolbarMenu() fires items on a panel's own toolbar. Screens that still open as activities are
 * driven with the shared fixture's open, type, menu and back helpers.
 */
package com.elnovel.invoice.ui.settings;

import static com.elnovel.invoice.ui.client.LocalAccount.drain;
import static com.elnovel.invoice.ui.settings.SettingsFixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.ui_tab.settings.PreviewDesignActivityTab;
import com.elnovel.invoice.ui_tab.settings.SettingsActivityTab;
import com.elnovel.invoicepro.a.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The tablet settings jobs: SettingsActivityTab shows each setting as a panel beside its list. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
public class SettingsTabJobsTest {
    private SettingsActivityTab settings;

    @Before
    public void start() {
        // Set first, before anything is built; the launcher check in the passcode test expects the
        // tablet login screen.
        MyApplication.isTablet = true;
        signLater();
        settings = Robolectric.buildActivity(SettingsActivityTab.class).setup().get();
    }

    /** Taps a row of the settings list and returns the panel it shows. */
    @SuppressWarnings("unchecked")
    private <T extends Fragment> T show(int row) {
        settings.findViewById(row).performClick();
        // idle() lets the fragment transaction commit, so findFragmentById sees the new panel.
        idle();
        // The cast is unchecked: the caller's declared type must match the panel that row shows,
        // or the assignment throws ClassCastException.
        return (T) settings.getSupportFragmentManager().findFragmentById(R.id.setting_frame);
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * Menu items live on the panel's own toolbar, not the activity's options menu, so they are
     * fired through that toolbar. idle() then runs what they post.
     */
    private static void toolbarMenu(Fragment panel, int item) {
        ((androidx.appcompat.widget.Toolbar) panel.getView().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(item, 0);
        idle();
    }

    /** The design panel's preview PDF. */
    private String previewPdf() throws Exception {
        // Showing the design panel also leaves whichever panel was open, which makes that panel
        // save.
        app.settings.InvoiceDesignFragment design = show(R.id.item_invoice_design);
        waitFor(() -> design.modelView.getDrawable() != null);
        toolbarMenu(design, R.id.preview);
        // The preview opens as a separate activity started by the settings activity.
        PreviewDesignActivityTab preview = next(settings);
        waitFor(() -> preview.invoicePdfPath != null);
        return pdfText(preview.invoicePdfPath);
    }

    @Test
    public void labelsAreSavedWhenThePanelCloses() throws Exception {
        // The labels are typed into the panel inside the settings activity, with no save button.
        // The preview call swaps panels, and that stores them before the database is read.
        show(R.id.item_label);
        type(settings, R.id.bill_to_et, "Payer");
        type(settings, R.id.balance_due_et, "Still owed");
        String pdf = previewPdf();
        assertEquals("Payer", db().getCustomLabels(settings, MyApplication.userId).billTo);
        assertTrue(pdf, pdf.contains("Payer") && pdf.contains("Still owed"));

        // After reset and confirm, switching to About saves the cleared labels, which removes the
        // setting.
        show(R.id.item_label);
        settings.findViewById(R.id.reset_bt).performClick();
        confirm();
        show(R.id.item_about);
        assertNull(setting("data_custom_labels"));
    }

    /** A custom balance-due label shows again when the labels panel opens again, and stays stored. */
    @Test
    public void balanceDueLabelIsShownAgainAndKept() throws Exception {
        show(R.id.item_label);
        type(settings, R.id.balance_due_et, "Still owed");
        // Switching away saves the label, and switching back reloads the input from storage.
        show(R.id.item_about);
        show(R.id.item_label);
        assertEquals("Still owed", ((android.widget.EditText) settings.findViewById(R.id.balance_due_et)).getText().toString());
        show(R.id.item_about);
        assertEquals("Still owed", db().getCustomLabels(settings, MyApplication.userId).balanceDue);
    }

    @Test
    public void designIsSavedOnLeavingAndPrinted() throws Exception {
        app.settings.InvoiceDesignFragment design = show(R.id.item_invoice_design);
        waitFor(() -> design.modelView.getDrawable() != null);
        // The third template view and second colour view are stored as style 2 and color 1.
        settings.findViewById(R.id.iv_3).performClick();
        settings.findViewById(R.id.color_2).performClick();
        settings.findViewById(R.id.menu_header).performClick();
        check(settings, R.id.terms_sw);
        // Numbering, comment and terms still open as activities over the settings activity, and
        // back() returns to it after each save.
        Activity numbering = open(settings, R.id.numbering_ll);
        type(numbering, R.id.invoice_prefix_et, "T-");
        menu(numbering, R.id.save);
        back(settings, numbering);
        settings.findViewById(R.id.menu_footer).performClick();
        Activity comment = open(settings, R.id.default_comment_rl);
        type(comment, R.id.comment_et, "Thanks a lot");
        menu(comment, R.id.save);
        back(settings, comment);
        Activity terms = open(settings, R.id.terms_conditions_rl);
        type(terms, R.id.et, "No refunds");
        check(terms, R.id.show_sw);
        menu(terms, R.id.save);
        back(settings, terms);
        toolbarMenu(design, R.id.preview);
        PreviewDesignActivityTab preview = next(settings);
        waitFor(() -> preview.invoicePdfPath != null);
        String pdf = pdfText(preview.invoicePdfPath);
        assertTrue(pdf, pdf.contains("NET 25") && pdf.contains("No refunds") && pdf.contains("Thanks a lot"));

        // Home on the settings activity leaves the design panel, which stores data_design_info.
        menu(settings, android.R.id.home);
        JSONObject stored = new JSONObject(setting("data_design_info"));
        assertEquals(2, stored.getInt("style"));
        assertEquals(1, stored.getInt("color"));
        assertTrue(stored.getBoolean("payment") && stored.getBoolean("terms_on"));
        assertEquals("Thanks a lot", stored.getString("comments"));
        assertEquals("T-", app.invoice.SyncHelper.numberSettingsFromJson(setting("data_number_info")).invoicePrefix);
    }

    /** A new user's numbering shows 1; after a prefix saved alone a new estimate is still #1. */
    @Test
    public void numberingShowsTheNextNumbersAndAPrefixAloneKeepsThem() throws Exception {
        app.settings.InvoiceDesignFragment design = show(R.id.item_invoice_design);
        waitFor(() -> design.modelView.getDrawable() != null);
        settings.findViewById(R.id.menu_header).performClick();
        Activity numbering = open(settings, R.id.numbering_ll);
        assertEquals("1", ((android.widget.TextView) numbering.findViewById(R.id.invoice_num_tv)).getText().toString());
        assertEquals("1", ((android.widget.TextView) numbering.findViewById(R.id.estimate_num_tv)).getText().toString());
        type(numbering, R.id.invoice_prefix_et, "TP-");
        menu(numbering, R.id.save);
        // data_type 1 opens an estimate. The invoice prefix does not reach it, so its title is
        // "Estimate #1".
        com.elnovel.invoice.ui_tab.invoice.AddInvoiceActivityTab estimate = Robolectric.buildActivity(
                com.elnovel.invoice.ui_tab.invoice.AddInvoiceActivityTab.class, new Intent().putExtra("data_type", 1)).setup().get();
        waitFor(() -> estimate.titleView.length() > 0);
        assertEquals("Estimate #1", estimate.titleView.getText().toString());
    }

    /**
     * The same four-box entry as on the phone, but the boxes are looked up in the panel's view
     * because the passcode screen here is a fragment.
     */
    private static void typeCode(Fragment panel, String digits) {
        int[] boxes = {R.id.et_1, R.id.et_2, R.id.et_3, R.id.et_4};
        for (int i = 0; i < 4; i++) {
            ((android.widget.EditText) panel.getView().findViewById(boxes[i])).setText(digits.substring(i, i + 1));
        }
        idle();
    }

    /**
     * Reads the panel now in the frame. It is used after a button inside a panel has replaced that
     * panel with another.
     */
    private Fragment top() {
        return settings.getSupportFragmentManager().findFragmentById(R.id.setting_frame);
    }

    /** A logo picked in the design panel of a local user's one company reaches the bucket and the stored design. */
    @Test
    public void designLogoIsUploaded() throws Exception {
        // Runs the logo steps against a started server with no bound account. The stored design
        // must then name the same logo that was uploaded.
        String logo = designLogoIsUploaded(local.cloud.CloudStandInServer.start());
        assertEquals(logo, new JSONObject(setting("data_design_info")).getString("logo_id"));
    }

    /** For an account restored by log in, the logo reaches the bucket and the account's design row. */
    @Test
    public void designLogoOfALoggedInAccountIsUploaded() throws Exception {
        // Signs up, wipes the device and logs back in, so the settings run against an account
        // restored from the cloud.
        local.cloud.CloudStandInServer server = cloud.CloudJobs.freshInstall();
        cloud.CloudJobs.signUp(com.elnovel.invoice.ui_tab.login.SignUpActivityTab.class, new Intent(), "pine@example.com", "secret");
        cloud.CloudJobs.wipeDevice();
        Activity login = Robolectric.buildActivity(com.elnovel.invoice.ui_tab.login.LogInActivityTab.class).setup().get();
        type(login, R.id.email_et, "pine@example.com");
        type(login, R.id.password_et, "secret");
        cloud.CloudJobs.click(login, R.id.log_in_bt);
        cloud.CloudJobs.started(login, com.elnovel.invoice.ui_tab.MainActivityTab.class);
        settings = Robolectric.buildActivity(SettingsActivityTab.class).setup().get();
        String logo = designLogoIsUploaded(server);
        // Besides the bucket object, the design JSON in the account's cloud row must come to hold
        // the logo id. The row is polled because that write lands later.
        waitFor(() -> String.valueOf(cloud.CloudJobs.text(cloud.CloudJobs.row(server, "pine@example.com"), "data_design_info")).contains(logo));
        assertEquals(logo, new JSONObject(cloud.CloudJobs.text(cloud.CloudJobs.row(server, "pine@example.com"), "data_design_info")).getString("logo_id"));
    }

    /**
     * Adds a logo from the gallery in the design panel, leaves the panel, and waits until the
     * bucket holds the logo id plus ".jpg". Returns that id for the callers' own checks.
     */
    private String designLogoIsUploaded(local.cloud.CloudStandInServer server) throws Exception {
        app.settings.InvoiceDesignFragment design = show(R.id.item_invoice_design);
        waitFor(() -> design.modelView.getDrawable() != null);
        settings.findViewById(R.id.menu_logo).performClick();
        while (shadowOf(settings).getNextStartedActivity() != null) ; // the welcome screen "sign up later" opened
        // Read-storage permission is granted first, so the gallery pick goes through.
        shadowOf(settings.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        settings.findViewById(R.id.add_logo_iv).performClick();
        idle();
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.gallery).performClick();
        pickAndCrop(settings);
        // Leaving through home saves the design, after which the bucket object is polled for.
        menu(settings, android.R.id.home);
        waitFor(() -> server.object(cloud.CloudSync.BUCKET, design.logoId + ".jpg") != null);
        assertNotNull(server.object(cloud.CloudSync.BUCKET, design.logoId + ".jpg"));
        return design.logoId;
    }

    @Test
    public void companyEditedOnTheTabletKeepsItsAddressLinesAndASecondOneCanBeDeleted() throws Exception {
        app.settings.CompanyListFragment companies = show(R.id.item_company);
        waitFor(() -> companies.adapter.getCount() == 1);
        companies.listView.performItemClick(null, 0, 0);
        Activity info = next(settings);
        // The delete row is hidden for the account's only company.
        assertEquals(android.view.View.GONE, info.findViewById(R.id.delete_tv).getVisibility());
        type(info, R.id.company_et, "Blue Pine Ltd");
        type(info, R.id.address_0_et, "12 Harbour Road");
        // The third address line is filled to check that it survives the tablet editor's save and
        // is printed.
        type(info, R.id.address_2_et, "Portsmouth");
        Activity tax = open(info, R.id.tax_rl);
        // An empty tax name is refused with the same toast as on the phone.
        type(tax, R.id.name_tv, "");
        menu(tax, R.id.save);
        assertEquals(text(R.string.enter_tax_id_name), ShadowToast.getTextOfLatestToast());
        type(tax, R.id.name_tv, "VAT");
        type(tax, R.id.number_tv, "GB123");
        menu(tax, R.id.save);
        back(info, tax);
        menu(info, R.id.save);
        // Returning to the settings activity before polling lets the company save land in the
        // stored setting.
        back(settings, info);
        waitFor(() -> String.valueOf(setting("data_company_info")).contains("Blue Pine"));
        model.CompanyInfo row = db().getCompany(MyApplication.userId, MyApplication.companyId);
        assertEquals("Blue Pine Ltd", row.name);
        assertEquals("12 Harbour Road", row.address0);
        assertEquals("Portsmouth", row.address2);
        assertEquals("GB123", row.taxId);
        String pdf = previewPdf();
        assertTrue(pdf, pdf.contains("Blue Pine Ltd") && pdf.contains("12 Harbour Road") && pdf.contains("Portsmouth"));

        app.settings.CompanyListFragment list = show(R.id.item_company);
        // The company panel's add item sits on the panel's own toolbar.
        toolbarMenu(list, R.id.add);
        Activity second = next(settings);
        type(second, R.id.company_et, "Second Co");
        menu(second, R.id.save);
        back(settings, second);
        assertEquals(2, db().countCompanies(MyApplication.userId));
        // Every load the list queued (the first may already hold the new company) has run.
        drain(list.executor);
        waitFor(() -> list.adapter.getCount() == 2);
        // Position 1 is the new company; deleting it after confirmation leaves one in the
        // database.
        list.listView.performItemClick(null, 1, 1);
        Activity edit = next(settings);
        edit.findViewById(R.id.delete_tv).performClick();
        confirm();
        assertEquals(1, db().countCompanies(MyApplication.userId));
    }

    @Test
    public void passcodeIsConfirmedAskedAtTheNextStartAndTurnedOff() throws Exception {
        app.settings.SecuritySettingsFragment security = show(R.id.item_security);
        // The set-passcode screen replaces the security panel in the frame, so it is reached with
        // top(). The security fragment object is kept to check its layouts afterwards.
        security.getView().findViewById(R.id.true_on_bt).performClick();
        idle();
        Fragment set = top();
        typeCode(set, "1234");
        typeCode(set, "4321");
        assertEquals(text(R.string.psw_not_match), ShadowToast.getTextOfLatestToast());
        typeCode(set, "1234");
        assertEquals("1234", prefs().getString("password", null));
        assertEquals(android.view.View.VISIBLE, security.hasPasswordLayout.getVisibility());

        // The phone launcher class is built here too; with a passcode stored, it must start the
        // tablet passcode login.
        Activity launcher = Robolectric.buildActivity(com.elnovel.invoice.ui.login.ActivityEmpty.class).setup().get();
        assertEquals(com.elnovel.invoice.ui_tab.login.SecurityLoginActivityTab.class.getName(),
                shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());

        security.getView().findViewById(R.id.turn_off_bt).performClick();
        idle();
        // The turn-off screen is again the panel in the frame, and the current code removes the
        // stored password.
        typeCode(top(), "1234");
        assertNull(prefs().getString("password", null));
        assertEquals(android.view.View.VISIBLE, security.noPasswordLayout.getVisibility());
    }

    @Test
    public void currencyIsStoredAndUsedAtTheNextStart() throws Exception {
        app.settings.CurrencySettingsFragment currency = show(R.id.item_currency);
        String[] names = settings.getResources().getStringArray(R.array.currency_name);
        android.widget.ListView list = currency.getView().findViewById(R.id.listView);
        // Picking a row stores the currency at once; there is no separate save.
        list.performItemClick(null, java.util.Arrays.asList(names).indexOf("British Pound"), 0);
        assertEquals("British Pound", setting("data_currency"));
        MyApplication.currencySymbol = "$";
        // Rebuilding the launcher must restore the pound sign from the stored currency,
        // overwriting the "$" set above.
        Robolectric.buildActivity(com.elnovel.invoice.ui.login.ActivityEmpty.class).setup();
        assertEquals("\u00a3", MyApplication.currencySymbol);
    }

    @Test
    public void paymentPanelStoresPaypalBankAndTermsWhenLeft() throws Exception {
        Fragment payment = show(R.id.item_payment_ins);
        // The payment row must show the payment panel fragment.
        assertTrue(payment instanceof app.settings.PaymentInsFragment);
        Activity paypal = open(settings, R.id.paypal_setup);
        menu(paypal, R.id.save);
        assertEquals(text(R.string.enter_account), ShadowToast.getTextOfLatestToast());
        type(paypal, R.id.account_et, "pay@bluepine.example");
        menu(paypal, R.id.save);
        back(settings, paypal);
        Activity bank = open(settings, R.id.bank_setup);
        type(bank, R.id.payee_et, "Blue Pine");
        type(bank, R.id.bank_et, "North Bank");
        type(bank, R.id.number_et, "55501234");
        menu(bank, R.id.save);
        back(settings, bank);
        Activity terms = open(settings, R.id.default_payment_rl);
        ((android.widget.ListView) terms.findViewById(R.id.listView)).performItemClick(null, 2, 2);
        menu(terms, R.id.save);
        back(settings, terms);
        // Leaving the panel stores PayPal, bank and terms together.
        show(R.id.item_about);

        model.PaymentInfo stored = db().getPaymentInfo(MyApplication.userId);
        assertEquals("pay@bluepine.example", stored.paypalAccount);
        assertEquals("North Bank", stored.bankName);
        assertEquals("55501234", stored.bankNumber);
        assertEquals(10, stored.dueTerms);
        String pdf = previewPdf();
        assertTrue(pdf, pdf.contains("North Bank") && pdf.contains("55501234"));
    }

    private static com.elnovel.invoice.ui_tab.invoice.AddInvoiceActivityTab newInvoice() {
        return Robolectric.buildActivity(com.elnovel.invoice.ui_tab.invoice.AddInvoiceActivityTab.class,
                new Intent().putExtra("data_type", 0)).setup().get();
    }

    @Test
    public void taxPanelStoresLabelInclusiveAndDefaultRateWhenLeft() throws Exception {
        app.settings.TaxFragment tax = show(R.id.item_tax);
        waitFor(() -> tax.startYearText.getText().length() > 0);
        tax.taxLabelEdit.setText("GST");
        tax.inclusiveSwitch.setChecked(true);
        // The same scheme as the phone test, without the malformed-number try, which has its own
        // test. A null in errors marks the accepted try.
        String[][] tries = {{"", "5"}, {"GST 10", ""}, {"GST 10", "10"}};
        String[] errors = {text(R.string.enter_tax_name), text(R.string.enter_tax_rate), null};
        for (int i = 0; i < tries.length; i++) {
            tax.rateList.performItemClick(null, tax.rates.size(), 0);
            // Set-as-default is ticked only for the accepted try and cleared on the refused ones.
            android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            ((android.widget.EditText) dialog.findViewById(R.id.name_et)).setText(tries[i][0]);
            ((android.widget.EditText) dialog.findViewById(R.id.rate_et)).setText(tries[i][1]);
            ((android.widget.CheckBox) dialog.findViewById(R.id.set_default_cb)).setChecked(errors[i] == null);
            confirm();
            if (errors[i] != null) {
                assertEquals(errors[i], ShadowToast.getTextOfLatestToast());
            }
        }
        // Switching to About stores the label, the inclusive switch and the new default rate.
        show(R.id.item_about);

        java.util.ArrayList<model.TaxRecord> rates = db().getTaxRates(MyApplication.userId);
        model.TaxRecord gst = rates.get(rates.size() - 1);
        assertEquals("GST 10", gst.name);
        assertEquals(10.0, gst.rate, 0);
        model.TaxInfo info = app.invoice.SyncHelper.taxSettingsFromJson(db().getTaxSettings(MyApplication.userId));
        assertEquals("GST", info.label);
        assertTrue(info.apply && info.inclusive);
        assertEquals(gst.id, info.defaultRate);
        assertEquals(1, newInvoice().taxInclusive);
    }

    /** A mistyped rate is refused with its message and no rate is stored. */
    @Test
    public void aMistypedRateIsNotStored() throws Exception {
        app.settings.TaxFragment tax = show(R.id.item_tax);
        waitFor(() -> tax.startYearText.getText().length() > 0);
        // The rate count is taken before the attempt and compared after leaving the panel: "10..5"
        // is refused and nothing is added.
        int stored = db().getTaxRates(MyApplication.userId).size();
        tax.rateList.performItemClick(null, tax.rates.size(), 0);
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((android.widget.EditText) dialog.findViewById(R.id.name_et)).setText("GST 10");
        ((android.widget.EditText) dialog.findViewById(R.id.rate_et)).setText("10..5");
        confirm();
        assertEquals(text(R.string.rate_number_format_error), ShadowToast.getTextOfLatestToast());
        show(R.id.item_about);
        assertEquals(stored, db().getTaxRates(MyApplication.userId).size());
    }

    @Test
    public void discountPanelStoresItsChoicesWhenLeft() throws Exception {
        show(R.id.item_discount_markup);
        settings.findViewById(R.id.item_both).performClick();
        settings.findViewById(R.id.discount_bt).performClick();
        settings.findViewById(R.id.percent_bt).performClick();
        // "12,5%" is stored as 12.5: the comma is read as the decimal separator and the percent
        // sign is dropped.
        type(settings, R.id.tax_value_et, "12,5%");
        show(R.id.item_about);

        model.DiscountInfo stored = app.invoice.SyncHelper.discountFromJson(db().getDiscountInfo(MyApplication.userId));
        // Both, discount and percent are stored as applyStyle 2, style 0 and amountStyle 0.
        assertEquals(2, stored.applyStyle);
        assertEquals(0, stored.style);
        assertEquals(0, stored.amountStyle);
        assertEquals(12.5, stored.value, 0);
        com.elnovel.invoice.ui_tab.invoice.AddInvoiceActivityTab invoice = newInvoice();
        assertEquals(2, invoice.allowDiscount);
        assertEquals(12.5, invoice.discountValue, 0);
    }

    @Test
    public void aboutPanelAndFeedbackMail() throws Exception {
        // On the tablet, the about row shows the help fragment, which holds the version text.
        app.settings.HelpFragment help = show(R.id.item_about);
        String version = settings.getPackageManager().getPackageInfo(settings.getPackageName(), 0).versionName;
        assertEquals(text(R.string.version) + " " + version, help.versionView.getText().toString());
        help.getView().findViewById(R.id.policy_tv).performClick();
        Intent web = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertTrue(web.getDataString().startsWith("https://") && web.getDataString().contains("privacy"));

        android.content.pm.ResolveInfo mail = new android.content.pm.ResolveInfo();
        mail.activityInfo = new android.content.pm.ActivityInfo();
        mail.activityInfo.packageName = "org.example.mail";
        mail.activityInfo.name = "org.example.mail.Compose";
        // One mail app is registered for plain/text sends, so the help row starts a chooser
        // wrapping a send intent aimed at it.
        shadowOf(settings.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("plain/text"), mail);
        settings.findViewById(R.id.item_help).performClick();
        Intent send = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("org.example.mail", send.getPackage());
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(MyApplication.userId));
    }

    /** A local account bound to an e-mail from the account row (sign-up), showing the account panel. */
    private app.settings.AccountFragment boundAccount(String email) throws Exception {
        // Callers set up the server first. This only rebuilds the settings for a new local account
        // and binds it.
        signLater();
        settings = Robolectric.buildActivity(SettingsActivityTab.class).setup().get();
        settings.findViewById(R.id.item_account).performClick();
        Activity bind = next(settings);
        // On the tablet, the account row of an unbound account opens a settings sign-up activity.
        assertTrue(bind instanceof com.elnovel.invoice.ui_tab.settings.SettingsSignUpActivity);
        type(bind, R.id.email_et, email);
        type(bind, R.id.password_et, "secret1");
        bind.findViewById(R.id.sign_up_bt).performClick();
        // Sign-up finishes its activity when done, and the test waits for that before going back.
        waitFor(bind::isFinishing);
        back(settings, bind);
        assertEquals(email, db().getUserEmail(MyApplication.userId));
        // After binding, the frame holds the account panel, which shows the new e-mail.
        app.settings.AccountFragment account = (app.settings.AccountFragment) top();
        assertEquals(email, account.emailView.getText().toString());
        return account;
    }

    @Test
    public void accountPanelBindsChangesEmailAndDeletes() throws Exception {
        local.cloud.CloudStandInServer server = cloud.CloudJobs.freshInstall();
        app.settings.AccountFragment account = boundAccount("tab@example.com");
        // Change-email replaces the account panel, so its fields are reached through top().
        account.changeEmailLayout.performClick();
        idle();
        Fragment change = top();
        ((android.widget.EditText) change.getView().findViewById(R.id.psw_et)).setText("wrong");
        ((android.widget.EditText) change.getView().findViewById(R.id.email_et)).setText("tab2@example.com");
        toolbarMenu(change, R.id.save);
        waitFor(() -> text(R.string.password_not_match).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(text(R.string.password_not_match), ShadowToast.getTextOfLatestToast());
        ((android.widget.EditText) change.getView().findViewById(R.id.psw_et)).setText("secret1");
        toolbarMenu(change, R.id.save);
        // Success logs out: the user id and e-mail are cleared, and the cloud row moves to the new
        // address.
        waitFor(() -> MyApplication.userId == null);
        assertNull(MyApplication.userId);
        assertNull(MyApplication.userEmail);
        assertNotNull(cloud.CloudJobs.row(server, "tab2@example.com"));
        assertNull(cloud.CloudJobs.row(server, "tab@example.com"));

        // A second bound account tests deletion: the delete option, then the confirmation, after
        // which the userID preference and the cloud row are gone.
        account = boundAccount("gone@example.com");
        toolbarMenu(account, R.id.delete);
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.delete_tv).performClick();
        idle();
        confirm();
        waitFor(() -> MyApplication.userId == null);
        assertNull(prefs().getString("userID", null));
        assertNull(cloud.CloudJobs.row(server, "gone@example.com"));
    }

    /** Changing the e-mail of an account deleted elsewhere ends with the failure message. */
    @Test
    public void changeEmailOfAnAccountGoneFromTheCloudSaysItFailed() throws Exception {
        cloud.CloudJobs.freshInstall();
        app.settings.AccountFragment account = boundAccount("lost@example.com");
        // Removes the user's cloud data, found by e-mail, before the change is tried from the
        // device.
        cloud.CloudSync.deleteInvoiceTable(cloud.CloudSync.findUserByEmail("lost@example.com"));
        account.changeEmailLayout.performClick();
        idle();
        Fragment change = top();
        ((android.widget.EditText) change.getView().findViewById(R.id.psw_et)).setText("secret1");
        ((android.widget.EditText) change.getView().findViewById(R.id.email_et)).setText("found@example.com");
        toolbarMenu(change, R.id.save);
        // With the right password the change still fails because the cloud data is gone. The
        // failure toast shows and the latest dialog is no longer showing.
        waitFor(() -> text(R.string.failed_to_change_email).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(text(R.string.failed_to_change_email), ShadowToast.getTextOfLatestToast());
        assertFalse(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
    }
}
