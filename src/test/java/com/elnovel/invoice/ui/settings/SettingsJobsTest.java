/*
 * Drives each phone settings screen under Robolectric, starting every test from a freshly built
 * settings activity for an account set up by signLater. Each test walks the screens as a user
 * would, using the shared fixture helpers (open, type, menu, back, next, confirm, waitFor). It
 * then checks what ended up in the database, the stored settings JSON, shared preferences, the
 * preview PDF's text, or the activity a screen starts. previewPdf is the shared read-back path: it
 * opens the design screen, waits for its data, asks for a preview and extracts the generated PDF's
 * text. Cloud-backed account tests first rebuild the account through boundAccount, which replaces
 * the settings field.
 */
package com.elnovel.invoice.ui.settings;

import static com.elnovel.invoice.ui.settings.SettingsFixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.MotionEvent;
import android.view.View;

import app.invoice.SyncHelper;

import com.elnovel.invoice.ui.invoice.AddInvoiceActivity;
import com.elnovel.invoice.ui.login.ActivityEmpty;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoicepro.a.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The phone settings jobs, each from the settings screen of a "sign later" account. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class SettingsJobsTest {
    /**
     * Rebuilt before every test. boundAccount overwrites it with a new instance after binding, so
     * later opens run against the bound account.
     */
    private SettingsActivity settings;

    @Before
    public void start() {
        // Runs before the build so the settings activity is created for that account.
        signLater();
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    /** The design preview's invoice PDF, as built from what is stored. */
    private String previewPdf() throws Exception {
        InvoiceStyleActivity design = open(settings, R.id.item_invoice_design);
        // The preview is requested only after the screen has loaded its design settings and drawn
        // its model image.
        waitFor(() -> design.designSettings != null && design.modelView.getDrawable() != null);
        menu(design, R.id.preview);
        PreviewDesignActivity preview = next(design);
        // The preview fills in its PDF path after start-up, so the test polls for it before
        // reading the file.
        waitFor(() -> preview.invoicePdfPath != null);
        return pdfText(preview.invoicePdfPath);
    }

    @Test
    public void customLabelsAreStoredPrintedAndReset() throws Exception {
        // Saving must finish the screen and write the labels to the database, and the preview PDF
        // must then print both custom strings.
        CustomLabelsActivity labels = open(settings, R.id.item_label);
        type(labels, R.id.bill_to_et, "Payer");
        type(labels, R.id.balance_due_et, "Still owed");
        menu(labels, R.id.save);
        assertTrue(labels.isFinishing());
        assertEquals("Payer", db().getCustomLabels(RuntimeEnvironment.getApplication(), MyApplication.userId).billTo);
        String pdf = previewPdf();
        assertTrue(pdf, pdf.contains("Payer") && pdf.contains("Still owed"));

        // Reopening must show the stored values in the inputs, so the screen loads from storage
        // rather than starting blank.
        labels = open(settings, R.id.item_label);
        assertEquals("Payer", labels.billToInput.getText().toString());
        assertEquals("Still owed", labels.balanceDueInput.getText().toString());
        // saved again: a label the screen leaves empty prints its default
        labels.balanceDueInput.setText("");
        menu(labels, R.id.save);
        pdf = previewPdf();
        assertTrue(pdf, pdf.contains("Payer") && pdf.contains("Balance Due"));
        // Reset asks for confirmation first. After confirm() the inputs are empty, and saving that
        // state leaves no data_custom_labels setting at all.
        labels = open(settings, R.id.item_label);
        labels.findViewById(R.id.reset_bt).performClick();
        confirm();
        assertEquals("", labels.billToInput.getText().toString());
        menu(labels, R.id.save);
        assertNull(setting("data_custom_labels"));
    }

    @Test
    public void designTemplateColourNumberingCommentAndTermsAreStoredAndPrinted() throws Exception {
        InvoiceStyleActivity design = open(settings, R.id.item_invoice_design);
        waitFor(() -> design.modelView.getDrawable() != null);
        // Template and colour views map to stored values one below their view number: the fifth
        // template view is stored as style 4 and the sixth colour view as color 5, as the JSON
        // checks below assert.
        design.findViewById(R.id.iv_5).performClick();
        design.findViewById(R.id.color_6).performClick();
        design.findViewById(R.id.menu_header).performClick();
        check(design, R.id.terms_sw);

        NumberingActivity numbering = open(design, R.id.numbering_ll);
        type(numbering, R.id.invoice_prefix_et, "INV-");
        // Resetting the start number opens its own screen on top of numbering. back() returns to
        // numbering, whose save then stores the prefix and invoiceBegin 500 together.
        ResetNumberingActivity reset = open(numbering, R.id.reset_invoice_num_tv);
        type(reset, R.id.num_et, "500");
        reset.findViewById(R.id.reset_tv).performClick();
        back(numbering, reset);
        menu(numbering, R.id.save);
        back(design, numbering);

        design.findViewById(R.id.menu_footer).performClick();
        DefaultCommentActivity comment = open(design, R.id.default_comment_rl);
        // The typed text is 6 + 1200 = 1206 characters, but the stored comment is asserted to be
        // exactly 1000 long. The PDF check below only needs its start, hence "Thanks!!".
        type(comment, R.id.comment_et, "Thanks" + "!".repeat(1200));
        menu(comment, R.id.save);
        back(design, comment);
        TermsAndConditionsActivity terms = open(design, R.id.terms_conditions_rl);
        type(terms, R.id.et, "No refunds");
        check(terms, R.id.show_sw);
        menu(terms, R.id.save);
        back(design, terms);

        menu(design, R.id.preview);
        PreviewDesignActivity preview = next(design);
        waitFor(() -> preview.invoicePdfPath != null);
        String pdf = pdfText(preview.invoicePdfPath);
        assertTrue(pdf, pdf.contains("NET 25") && pdf.contains("No refunds") && pdf.contains("Thanks!!"));

        // Leaving the design screen through the action bar home writes data_design_info, so the
        // stored JSON is read only after this.
        menu(design, android.R.id.home);
        JSONObject stored = new JSONObject(setting("data_design_info"));
        assertEquals(4, stored.getInt("style"));
        assertEquals(5, stored.getInt("color"));
        assertTrue(stored.getBoolean("payment") && stored.getBoolean("terms_on"));
        assertEquals("No refunds", stored.getString("terms"));
        assertEquals(1000, stored.getString("comments").length());
        // Numbering is stored apart from the design, as JSON under data_number_info, and is parsed
        // through SyncHelper.
        model.NumberingInfo numbers = SyncHelper.numberSettingsFromJson(setting("data_number_info"));
        assertEquals("INV-", numbers.invoicePrefix);
        assertEquals(500, numbers.invoiceBegin);
    }

    /** A new user's numbering shows the editor's next numbers; a prefix saved alone keeps them going. */
    @Test
    public void numberingShowsTheNextNumbersAndAPrefixAloneKeepsThem() throws Exception {
        InvoiceStyleActivity design = open(settings, R.id.item_invoice_design);
        waitFor(() -> design.modelView.getDrawable() != null);
        design.findViewById(R.id.menu_header).performClick();
        NumberingActivity numbering = open(design, R.id.numbering_ll);
        // For a fresh account both the invoice and the estimate counters show 1.
        assertEquals("1", numbering.invoiceNumTv.getText().toString());
        assertEquals("1", numbering.estimateNumTv.getText().toString());
        type(numbering, R.id.invoice_prefix_et, "PX-");
        menu(numbering, R.id.save);
        AddInvoiceActivity invoice = newInvoice();
        waitFor(() -> invoice.titleTv.length() > 0);
        // A prefix saved without a number reset keeps the sequence: the first invoice's title is
        // the prefix followed by 1.
        assertEquals("Invoice #PX-1", invoice.titleTv.getText().toString());
    }

    /** Drags a wheel up by the given number of rows, slowly (no fling). */
    private static void drag(View wheel, int rows) {
        // One row is 2 * 18 dp in pixels. At the hdpi density of 1.5 from the class qualifiers
        // that is 54 px, so 3 rows moves the pointer from y 400 to 238.
        float row = 2 * 18 * wheel.getResources().getDisplayMetrics().density;
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        float[] ys = {400, 400 - rows * row, 400 - rows * row};
        for (int i = 0; i < 3; i++) {
            // Events are 2000 ms apart (0, 2000, 4000), and the up event adds no movement, so the
            // gesture's velocity stays near zero and the wheel settles without a fling.
            wheel.dispatchTouchEvent(MotionEvent.obtain(0, i * 2000L, actions[i], 50, ys[i], 0));
        }
        // Lets the wheel's posted scroll and selection work run before the caller reads it.
        idle();
    }

    /**
     * Spreads a four-digit code over the four single-digit boxes in order. digits must have at
     * least four characters, or substring throws. idle() lets whatever the screen does once every
     * box is filled run before the caller asserts.
     */
    private static void typeCode(Activity a, String digits) {
        int[] boxes = {R.id.et_1, R.id.et_2, R.id.et_3, R.id.et_4};
        for (int i = 0; i < 4; i++) {
            type(a, boxes[i], digits.substring(i, i + 1));
        }
        idle();
    }

    @Test
    public void companyNameTaxIdAndAddressAreStoredPrintedAndASecondOneCanBeDeleted() throws Exception {
        CompanyActivity companies = open(settings, R.id.item_company);
        // A fresh account starts with exactly one company, which is the one edited first.
        waitFor(() -> companies.adapter.getCount() == 1);
        companies.listView.performItemClick(null, 0, 0);
        CompanyInfoActivity info = next(companies);
        // The delete row stays hidden while editing the account's only company; the second
        // company's editor shows it further down.
        assertEquals(View.GONE, info.deleteView.getVisibility());
        type(info, R.id.company_et, "Blue Pine Ltd");
        type(info, R.id.address_0_et, "12 Harbour Road");
        type(info, R.id.email_et, "office@bluepine.example");
        info.logoView.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.gallery).performClick();
        pickAndCrop(info);
        assertNotNull(info.logoName);
        TaxNumberActivity tax = open(info, R.id.tax_rl);
        // A name made of one space is refused with the enter-tax-id-name toast and the screen
        // stays open, so a blank-only name counts as empty.
        type(tax, R.id.name_tv, " ");
        menu(tax, R.id.save);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.enter_tax_id_name),
                ShadowToast.getTextOfLatestToast());
        assertFalse(tax.isFinishing());
        type(tax, R.id.name_tv, "VAT");
        type(tax, R.id.number_tv, "GB123");
        menu(tax, R.id.save);
        back(info, tax);
        menu(info, R.id.save);
        // Polls the stored company setting until it holds the typed name, so the row is read only
        // after the save has landed.
        waitFor(() -> String.valueOf(setting("data_company_info")).contains("Blue Pine"));

        model.CompanyInfo row = db().getCompany(MyApplication.userId, MyApplication.companyId);
        assertEquals("Blue Pine Ltd", row.name);
        assertEquals("VAT", row.taxName);
        assertEquals("GB123", row.taxId);
        assertEquals("12 Harbour Road", row.address0);
        // The logo file name from the crop step is what the company row stores as logoId.
        assertEquals(info.logoName, row.logoId);
        String pdf = previewPdf();
        assertTrue(pdf, pdf.contains("Blue Pine Ltd") && pdf.contains("12 Harbour Road"));

        menu(companies, R.id.add);
        CompanyInfoActivity second = next(companies);
        type(second, R.id.company_et, "Second Co");
        menu(second, R.id.save);
        // The second save adds a row rather than replacing the first one.
        assertEquals(2, db().countCompanies(MyApplication.userId));
        // Reloads the list and then polls until both companies are in the adapter.
        companies.loadCompanies();
        waitFor(() -> companies.adapter.getCount() == 2);
        // The first company's row shows its tax name and number as "VAT: GB123".
        assertTrue(com.elnovel.invoice.run.Screens.visibleTexts(companies).contains("VAT: GB123"));
        // Position 1 is the second company, whose editor shows the delete row.
        companies.listView.performItemClick(null, 1, 1);
        CompanyInfoActivity edit = next(companies);
        assertEquals("Second Co", edit.companyEdit.getText().toString());
        assertEquals(View.VISIBLE, edit.deleteView.getVisibility());
        edit.deleteView.performClick();
        confirm();
        assertEquals(1, db().countCompanies(MyApplication.userId));
    }

    @Test
    public void passcodeIsConfirmedAskedAtTheNextStartAndTurnedOff() throws Exception {
        SecurityActivity security = open(settings, R.id.item_security);
        SetPasscodeActivity set = open(security, R.id.true_on_bt);
        // The first entry sets the code and the second must repeat it. 1235 does not match 1234,
        // so the mismatch toast shows and no password preference is stored.
        typeCode(set, "1234");
        typeCode(set, "1235");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.psw_not_match),
                ShadowToast.getTextOfLatestToast());
        assertNull(prefs().getString("password", null));
        // After the mismatch, the first code is still the one to confirm: entering it again
        // finishes the screen and stores it under the password key.
        typeCode(set, "1234");
        assertTrue(set.isFinishing());
        assertEquals("1234", prefs().getString("password", null));
        back(security, set);
        assertEquals(View.VISIBLE, security.hasPasswordLayout.getVisibility());

        // Building the empty launcher activity plays the next app start. With a stored passcode it
        // must start the passcode login screen.
        Activity launcher = Robolectric.buildActivity(ActivityEmpty.class).setup().get();
        assertEquals(com.elnovel.invoice.ui.login.SecurityLoginActivity.class.getName(),
                shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());

        // Turning the passcode off needs the current code. Once it matches, the preference is
        // removed and the screen switches to its no-passcode layout.
        ConfirmPasscodeActivity off = open(security, R.id.turn_off_bt);
        typeCode(off, "1234");
        back(security, off);
        assertNull(prefs().getString("password", null));
        assertEquals(View.VISIBLE, security.noPasswordLayout.getVisibility());
    }

    @Test
    public void chosenCurrencyIsStoredAndShownOnTheListsAfterTheNextStart() throws Exception {
        CurrencyActivity currency = open(settings, R.id.item_currency);
        String[] names = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.currency_name);
        // The row is found by the Euro entry's index in the currency_name array, so the test does
        // not depend on the list's order.
        currency.listview.performItemClick(null, java.util.Arrays.asList(names).indexOf("Euro"), 0);
        assertTrue(currency.isFinishing());
        assertEquals("Euro", setting("data_currency"));
        // Left through the action bar without a pick: the symbol stays the chosen one.
        currency = open(settings, R.id.item_currency);
        menu(currency, android.R.id.home);
        assertEquals("\u20ac", MyApplication.currencySymbol);

        // Overwrites the in-memory symbol and then rebuilds the launcher, so the euro symbol can
        // only come back from the stored currency.
        MyApplication.currencySymbol = "$";
        Robolectric.buildActivity(ActivityEmpty.class).setup();
        // The list built with status 1 shows a total in its subtitle. With no invoices it must end
        // in the euro sign and 0.00.
        Intent unpaid = new Intent().putExtra("status", 1);
        com.elnovel.invoice.ui.invoice.InvoiceListActivity list = Robolectric.buildActivity(
                com.elnovel.invoice.ui.invoice.InvoiceListActivity.class, unpaid).setup().get();
        assertTrue(String.valueOf(list.getSupportActionBar().getSubtitle()).endsWith("\u20ac0.00"));
    }

    /** A new invoice, opened as the invoice list's add button opens it. */
    private static AddInvoiceActivity newInvoice() {
        // data_type 0 opens it as an invoice, titled "Invoice #…" in the numbering test.
        return Robolectric.buildActivity(AddInvoiceActivity.class,
                new Intent().putExtra("data_type", 0)).setup().get();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void paypalBankAndTermsAreStoredPrintedAndUsedByANewInvoice() throws Exception {
        PaymentInsSetUpActivity payment = open(settings, R.id.item_payment_ins);
        PaypalSetupActivity paypal = open(payment, R.id.paypal_setup);
        // Saving with no account entered is refused with the enter-account toast. The second save,
        // with an account, goes through.
        menu(paypal, R.id.save);
        assertEquals(text(R.string.enter_account), toast());
        type(paypal, R.id.account_et, "pay@bluepine.example");
        menu(paypal, R.id.save);
        back(payment, paypal);
        SetUpBankActivity bank = open(payment, R.id.bank_setup);
        type(bank, R.id.payee_et, "Blue Pine");
        type(bank, R.id.bank_et, "North Bank");
        type(bank, R.id.number_et, "55501234");
        menu(bank, R.id.save);
        back(payment, bank);
        PaymentTermsActivity terms = open(payment, R.id.default_payment_rl);
        // Row 6 of the terms list is expected to store 30 due days, as asserted below.
        terms.termsList.performItemClick(null, 6, 6);
        menu(terms, R.id.save);
        back(payment, terms);
        menu(payment, R.id.save);

        model.PaymentInfo stored = db().getPaymentInfo(MyApplication.userId);
        assertEquals("pay@bluepine.example", stored.paypalAccount);
        assertEquals("North Bank", stored.bankName);
        assertEquals("55501234", stored.bankNumber);
        // Filling the bank fields is enough for bankAccept to read true; no switch is touched in
        // this test.
        assertTrue(stored.bankAccept);
        assertEquals(30, stored.dueTerms);
        String pdf = previewPdf();
        assertTrue(pdf, pdf.contains("North Bank") && pdf.contains("55501234"));
        // A new invoice takes its due days from the stored default terms.
        assertEquals(30, newInvoice().dueDays);

        // Saved again without picking a row: the terms stay.
        payment = open(settings, R.id.item_payment_ins);
        terms = open(payment, R.id.default_payment_rl);
        menu(terms, R.id.save);
        back(payment, terms);
        menu(payment, R.id.save);
        assertEquals(30, db().getPaymentInfo(MyApplication.userId).dueTerms);
    }

    @Test
    public void taxLabelInclusiveAndDefaultRateAreStoredAndUsedByANewInvoice() throws Exception {
        TaxActivity tax = open(settings, R.id.item_tax);
        // Waits until the start-of-year text has been filled from storage before anything is
        // edited.
        waitFor(() -> tax.adapter.getCount() >= 0 && tax.startYearText.getText().length() > 0);
        type(tax, R.id.tax_label_et, "GST");
        check(tax, R.id.inclusive_sw);
        // Each pair is the name and rate for one attempt at the add-rate dialog, and errors holds
        // the expected toast at the same index, with null meaning the attempt must be accepted.
        // Traced: an empty name, an empty rate and the malformed 1.2.3 are refused, and only "GST
        // 10" with rate 10 is stored.
        String[][] tries = {{"", "5"}, {"GST 10", ""}, {"GST 10", "1.2.3"}, {"GST 10", "10"}};
        String[] errors = {text(R.string.enter_tax_name), text(R.string.enter_tax_rate), text(R.string.rate_number_format_error), null};
        assertTrue(com.elnovel.invoice.run.Screens.visibleTexts(tax).contains(text(R.string.add_rate))); // the add-rate row
        for (int i = 0; i < tries.length; i++) {
            // The add-rate row sits after all existing rates, so its position equals
            // taxRates.size(), re-read on every pass.
            tax.listView.performItemClick(null, tax.taxRates.size(), 0);
            android.app.Dialog dialog = ShadowDialog.getLatestDialog();
            ((android.widget.EditText) dialog.findViewById(R.id.name_et)).setText(tries[i][0]);
            ((android.widget.EditText) dialog.findViewById(R.id.rate_et)).setText(tries[i][1]);
            // Only the accepted attempt ticks set-as-default, so that rate becomes
            // info.defaultRate.
            if (errors[i] == null) {
                ((android.widget.CheckBox) dialog.findViewById(R.id.set_default_cb)).setChecked(true);
            }
            confirm();
            if (errors[i] != null) {
                assertEquals(errors[i], toast());
            }
        }
        assertTrue(com.elnovel.invoice.run.Screens.visibleTexts(tax).contains(text(R.string.default_rate))); // the default rate's mark
        tax.findViewById(R.id.start_year_el).performClick();
        android.app.Dialog start = ShadowDialog.getLatestDialog();
        // The month wheel moves 3 rows and the day wheel 14 rows from their first entries. That
        // gives month_array[3] with day 15 on screen, stored as "4-15" with the month counted from
        // 1.
        drag(start.findViewById(R.id.month_wheel), 3);
        drag(start.findViewById(R.id.day_wheel), 14);
        confirm();
        assertEquals(tax.getResources().getStringArray(R.array.month_array)[3] + " 15", tax.startYearText.getText().toString());
        menu(tax, R.id.save);

        java.util.ArrayList<model.TaxRecord> rates = db().getTaxRates(MyApplication.userId);
        model.TaxRecord gst = rates.get(rates.size() - 1);
        assertEquals("GST 10", gst.name);
        assertEquals(10.0, gst.rate, 0);
        // Tax settings are one JSON value parsed by SyncHelper, and the default rate refers to the
        // record by its id.
        model.TaxInfo info = SyncHelper.taxSettingsFromJson(db().getTaxSettings(MyApplication.userId));
        assertEquals("GST", info.label);
        assertTrue(info.apply && info.inclusive);
        assertEquals(gst.id, info.defaultRate);
        assertEquals("4-15", info.startMonth);
        AddInvoiceActivity invoice = newInvoice();
        assertEquals(1, invoice.allowTax);
        assertEquals(1, invoice.taxInclusive);

        TaxActivity off = open(settings, R.id.item_tax);
        waitFor(() -> off.startYearText.getText().length() > 0);
        // Switching tax off opens a confirmation. idle() lets the dialog appear before confirm()
        // accepts it, and the save then stores apply as false.
        off.applySwitch.setChecked(false);
        idle();
        confirm();
        menu(off, R.id.save);
        assertFalse(SyncHelper.taxSettingsFromJson(db().getTaxSettings(MyApplication.userId)).apply);
        assertEquals(0, newInvoice().allowTax);
    }

    @Test
    public void markupOnTheSubtotalIsStoredAndUsedByANewInvoice() throws Exception {
        SetDiscountMarkupActivity discount = open(settings, R.id.item_discount_markup);
        // The subtotal, markup and amount buttons are stored as applyStyle 1, style 1 and
        // amountStyle 1 respectively.
        discount.findViewById(R.id.item_subtotal).performClick();
        discount.findViewById(R.id.markup_bt).performClick();
        discount.findViewById(R.id.amount_bt).performClick();
        // The currency sign in "$8" is dropped, so the stored value is 8.0.
        type(discount, R.id.tax_value_et, "$8");
        menu(discount, R.id.save);

        model.DiscountInfo stored = SyncHelper.discountFromJson(db().getDiscountInfo(MyApplication.userId));
        assertTrue(stored.apply);
        assertEquals(1, stored.applyStyle);
        assertEquals(1, stored.style);
        assertEquals(1, stored.amountStyle);
        assertEquals(8.0, stored.value, 0);
        AddInvoiceActivity invoice = newInvoice();
        // A new invoice copies the stored choice: allowDiscount takes applyStyle, discountStyle
        // takes style, and discountValue takes value.
        assertEquals(1, invoice.allowDiscount);
        assertEquals(1, invoice.discountStyle);
        assertEquals(8.0, invoice.discountValue, 0);
    }

    /** A fresh local account whose e-mail is bound (sign-up from Settings > Account); returns the server. */
    private local.cloud.CloudStandInServer boundAccount(String email) throws Exception {
        // freshInstall supplies the server the account is created on. The settings activity is
        // then rebuilt for a new local account.
        local.cloud.CloudStandInServer server = cloud.CloudJobs.freshInstall();
        signLater();
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.item_account).performClick();
        // For an account without an e-mail, the account row opens sign-up with bind_email set
        // instead of the account screen.
        Intent bind = shadowOf(settings).getNextStartedActivity();
        assertEquals(com.elnovel.invoice.ui.login.SignUpActivity.class.getName(), bind.getComponent().getClassName());
        assertTrue(bind.getBooleanExtra("bind_email", false));
        // Completes that sign-up with the given e-mail and the test password. The database must
        // then hold the e-mail for the current user.
        cloud.CloudJobs.signUp(bind, email, "secret1");
        assertEquals(email, db().getUserEmail(MyApplication.userId));
        return server;
    }

    /**
     * Leaving the account must restart at the empty launcher and clear the user both in the userID
     * preference and in MyApplication.userId.
     */
    private static void assertRestarted(Activity from) {
        assertEquals(ActivityEmpty.class.getName(),
                shadowOf(from).getNextStartedActivity().getComponent().getClassName());
        assertNull(prefs().getString("userID", null));
        assertNull(MyApplication.userId);
    }

    @Test
    public void emailIsChangedWithThePasswordAndTheAccountLogsOut() throws Exception {
        local.cloud.CloudStandInServer server = boundAccount("ann@example.com");
        AccountActivity account = open(settings, R.id.item_account);
        assertEquals("ann@example.com", account.emailView.getText().toString());
        // The password row hands off to the reset-password screen rather than editing in place.
        account.passwordRow.performClick();
        assertEquals(com.elnovel.invoice.ui.login.ResetPasswordActivity.class.getName(),
                shadowOf(account).getNextStartedActivity().getComponent().getClassName());
        ChangeEmailActivity change = open(account, R.id.change_email_rl);
        type(change, R.id.email_et, "bob@example.com");
        type(change, R.id.psw_et, "wrong");
        // A wrong password must end in the password-mismatch toast, and the test waits for that
        // toast to appear.
        menu(change, R.id.save);
        waitFor(() -> text(R.string.password_not_match).equals(toast()));
        assertEquals(text(R.string.password_not_match), toast());
        type(change, R.id.psw_et, "secret1");
        menu(change, R.id.save);
        // A successful change logs the account out. The cloud then has a row under the new e-mail
        // and none under the old one.
        waitFor(() -> MyApplication.userId == null);
        assertRestarted(change);
        assertNotNull(cloud.CloudJobs.row(server, "bob@example.com"));
        assertNull(cloud.CloudJobs.row(server, "ann@example.com"));

        // Binds a second fresh account to test plain log-out, which must leave its cloud row in
        // place.
        boundAccount("cy@example.com");
        account = open(settings, R.id.item_account);
        account.logOutView.performClick();
        assertRestarted(account);
        assertNotNull(cloud.CloudJobs.row(server, "cy@example.com"));
    }

    @Test
    public void deletingTheAccountAsksTwiceAndRemovesItFromTheCloud() throws Exception {
        local.cloud.CloudStandInServer server = boundAccount("dee@example.com");
        AccountActivity account = open(settings, R.id.item_account);
        // Two confirmations are needed: the delete option in the first dialog, then confirm() on
        // the next. idle() lets the second dialog open.
        menu(account, R.id.delete);
        ShadowDialog.getLatestDialog().findViewById(R.id.delete_tv).performClick();
        idle();
        confirm();
        // Deleting logs out and removes the user's row from the cloud.
        waitFor(() -> MyApplication.userId == null);
        assertRestarted(account);
        assertNull(cloud.CloudJobs.row(server, "dee@example.com"));
    }

    @Test
    public void aboutShowsTheVersionAndOpensThePrivacyPolicy() throws Exception {
        AboutActivity about = open(settings, R.id.item_about);
        // The expected text is the version label, a space, and the package's versionName.
        String version = RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(), 0).versionName;
        assertEquals(text(R.string.version) + " " + version, about.versionView.getText().toString());
        about.findViewById(R.id.policy_tv).performClick();
        Intent web = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        // Only the scheme and the word "privacy" are checked, not the full link.
        assertTrue(web.getDataString(), web.getDataString().startsWith("https://") && web.getDataString().contains("privacy"));
    }

    @Test
    public void feedbackMailGoesToAMailAppWithTheUserAndDevice() throws Exception {
        Intent send = new Intent(Intent.ACTION_SEND).setType("plain/text");
        ShadowPackageManager apps =
                shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // The first pass registers only a notes app and the second adds a mail app, with the help
        // row clicked after each. The assertions then expect the no-mail-app toast and a chooser
        // aimed at the mail app.
        for (String app : new String[]{"org.example.notes", "org.example.mail"}) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = app;
            info.activityInfo.name = app + ".Compose";
            apps.addResolveInfoForIntent(send, info);
            settings.findViewById(R.id.item_help).performClick();
        }
        assertEquals(text(R.string.no_mail_app), toast());
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        // The started intent is a chooser. The real mail intent is inside EXTRA_INTENT, targeted
        // at the mail app's package.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("org.example.mail", mail.getPackage());
        assertEquals("feedback@support.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The mail body must include the current user id.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(MyApplication.userId));
    }

    @Test
    public void logoFromTheGalleryIsCroppedStoredAndPrinted() throws Exception {
        InvoiceStyleActivity design = open(settings, R.id.item_invoice_design);
        waitFor(() -> design.modelView.getDrawable() != null);
        design.findViewById(R.id.menu_logo).performClick();
        design.findViewById(R.id.add_logo_iv).performClick();
        // idle() lets the picker dialog open before its gallery option is clicked.
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.gallery).performClick();
        pickAndCrop(design);
        assertNotNull(design.logoId);
        // Leaving through home saves the design. The logo id is then in the design JSON and the
        // company row, and the cropped image is a PNG under Image/photos.
        menu(design, android.R.id.home);

        assertEquals(design.logoId, new JSONObject(setting("data_design_info")).getString("logo_id"));
        assertEquals(design.logoId, db().getCompany(MyApplication.userId, MyApplication.companyId).logoId);
        assertTrue(new java.io.File(app.util.AppUtils.getStorageDirPath(design), "Image/photos/" + design.logoId + ".png").exists());
        menu(design, R.id.preview);
        PreviewDesignActivity preview = next(design);
        waitFor(() -> preview.invoicePdfPath != null);
        PdfReader pdf = new PdfReader(preview.invoicePdfPath);
        // A non-null XObject dictionary in page 1's resources means an image was drawn into the
        // page.
        assertNotNull("no logo image", pdf.getPageN(1).getAsDict(PdfName.RESOURCES)
                .getAsDict(PdfName.XOBJECT));
        pdf.close();
    }

    @Test
    public void signatureIsDrawnAndStored() throws Exception {
        InvoiceStyleActivity design = open(settings, R.id.item_invoice_design);
        waitFor(() -> design.modelView.getDrawable() != null);
        design.findViewById(R.id.menu_footer).performClick();
        check(design, R.id.show_sig_sw);
        // Checking show-signature opens the signature screen straight away.
        SignatureActivity sign = next(design);
        // All events share one timestamp as both down time and event time. The four points make
        // one stroke, from down through two moves to up.
        long t = android.os.SystemClock.uptimeMillis();
        int[][] stroke = {{MotionEvent.ACTION_DOWN, 20, 20}, {MotionEvent.ACTION_MOVE, 120, 60},
                {MotionEvent.ACTION_MOVE, 200, 30}, {MotionEvent.ACTION_UP, 200, 30}};
        for (int[] e : stroke) {
            sign.signView.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], e[1], e[2], 0));
        }
        menu(sign, R.id.save);
        back(design, sign);
        assertNotNull(design.signatureId);
        assertNotNull(((android.widget.ImageView) design.findViewById(R.id.signature_iv)).getDrawable());
        menu(design, android.R.id.home);

        JSONObject stored = new JSONObject(setting("data_design_info"));
        // The signature's id and the add_sign flag are stored in the design JSON, and the image is
        // saved under Image/signature.
        assertEquals(design.signatureId, stored.getString("sign_id"));
        assertTrue(stored.getBoolean("add_sign"));
        assertTrue(new java.io.File(app.util.AppUtils.getStorageDirPath(design), "Image/signature/" + design.signatureId + ".png").exists());
    }
}
