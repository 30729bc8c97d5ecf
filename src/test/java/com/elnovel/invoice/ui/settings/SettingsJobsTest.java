package com.elnovel.invoice.ui.settings;

import static com.elnovel.invoice.ui.settings.SettingsFixture.*;
import static org.junit.Assert.*;

import android.app.Activity;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoicepro.a.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The phone settings jobs (J50-J62), each from the settings screen of a "sign later" account. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class SettingsJobsTest {
    private SettingsActivity settings;

    @Before
    public void start() {
        signLater();
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    /** The design preview's invoice PDF, as built from what is stored. */
    private String previewPdf() throws Exception {
        InvoiceStyleActivity design = open(settings, R.id.item_invoice_design);
        waitFor(() -> design.designSettings != null && design.modelView.getDrawable() != null);
        menu(design, R.id.preview);
        PreviewDesignActivity preview = next(design);
        waitFor(() -> preview.invoicePdfPath != null);
        return pdfText(preview.invoicePdfPath);
    }

    @Test
    public void j50_customLabelsAreStoredPrintedAndReset() throws Exception {
        CustomLabelsActivity labels = open(settings, R.id.item_label);
        type(labels, R.id.bill_to_et, "Payer");
        type(labels, R.id.balance_due_et, "Still owed");
        menu(labels, R.id.save);
        assertTrue(labels.isFinishing());
        assertEquals("Payer", db().I(RuntimeEnvironment.getApplication(), MyApplication.userId).billTo);
        String pdf = previewPdf();
        assertTrue(pdf, pdf.contains("Payer") && pdf.contains("Still owed"));

        labels = open(settings, R.id.item_label);
        assertEquals("Payer", labels.billToInput.getText().toString());
        labels.findViewById(R.id.reset_bt).performClick();
        confirm();
        assertEquals("", labels.billToInput.getText().toString());
        menu(labels, R.id.save);
        assertNull(setting("data_custom_labels"));
    }

    @Test
    public void j51_designTemplateColourNumberingCommentAndTermsAreStoredAndPrinted() throws Exception {
        InvoiceStyleActivity design = open(settings, R.id.item_invoice_design);
        waitFor(() -> design.modelView.getDrawable() != null);
        design.findViewById(R.id.iv_5).performClick();
        design.findViewById(R.id.color_6).performClick();
        design.findViewById(R.id.menu_header).performClick();
        check(design, R.id.terms_sw);

        NumberingActivity numbering = open(design, R.id.numbering_ll);
        type(numbering, R.id.invoice_prefix_et, "INV-");
        ResetNumberingActivity reset = open(numbering, R.id.reset_invoice_num_tv);
        type(reset, R.id.num_et, "500");
        reset.findViewById(R.id.reset_tv).performClick();
        back(numbering, reset);
        menu(numbering, R.id.save);
        back(design, numbering);

        design.findViewById(R.id.menu_footer).performClick();
        DefaultCommentActivity comment = open(design, R.id.default_comment_rl);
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

        menu(design, android.R.id.home);
        org.json.JSONObject stored = new org.json.JSONObject(setting("data_design_info"));
        assertEquals(4, stored.getInt("style"));
        assertEquals(5, stored.getInt("color"));
        assertTrue(stored.getBoolean("payment") && stored.getBoolean("terms_on"));
        assertEquals("No refunds", stored.getString("terms"));
        assertEquals(1000, stored.getString("comments").length());
        model.NumberingInfo numbers = app.invoice.SyncHelper.numberSettingsFromJson(setting("data_number_info"));
        assertEquals("INV-", numbers.invoicePrefix);
        assertEquals(500, numbers.invoiceBegin);
    }

    private static void typeCode(Activity a, String digits) {
        int[] boxes = {R.id.et_1, R.id.et_2, R.id.et_3, R.id.et_4};
        for (int i = 0; i < 4; i++) {
            type(a, boxes[i], digits.substring(i, i + 1));
        }
        idle();
    }

    @Test
    public void j52_companyNameTaxIdAndAddressAreStoredPrintedAndASecondOneCanBeDeleted() throws Exception {
        CompanyActivity companies = open(settings, R.id.item_company);
        waitFor(() -> companies.adapter.getCount() == 1);
        companies.listView.performItemClick(null, 0, 0);
        CompanyInfoActivity info = next(companies);
        assertEquals(android.view.View.GONE, info.deleteView.getVisibility());
        type(info, R.id.company_et, "Blue Pine Ltd");
        type(info, R.id.address_0_et, "12 Harbour Road");
        type(info, R.id.email_et, "office@bluepine.example");
        TaxNumberActivity tax = open(info, R.id.tax_rl);
        type(tax, R.id.name_tv, " ");
        menu(tax, R.id.save);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.enter_tax_id_name),
                org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertFalse(tax.isFinishing());
        type(tax, R.id.name_tv, "VAT");
        type(tax, R.id.number_tv, "GB123");
        menu(tax, R.id.save);
        back(info, tax);
        menu(info, R.id.save);
        waitFor(() -> String.valueOf(setting("data_company_info")).contains("Blue Pine"));

        model.CompanyInfo row = db().C(MyApplication.userId, MyApplication.companyId);
        assertEquals("Blue Pine Ltd", row.name);
        assertEquals("VAT", row.taxName);
        assertEquals("GB123", row.taxId);
        assertEquals("12 Harbour Road", row.address0);
        String pdf = previewPdf();
        assertTrue(pdf, pdf.contains("Blue Pine Ltd") && pdf.contains("12 Harbour Road"));

        menu(companies, R.id.add);
        CompanyInfoActivity second = next(companies);
        type(second, R.id.company_et, "Second Co");
        menu(second, R.id.save);
        assertEquals(2, db().D(MyApplication.userId));
        companies.loadCompanies();
        waitFor(() -> companies.adapter.getCount() == 2);
        companies.listView.performItemClick(null, 1, 1);
        CompanyInfoActivity edit = next(companies);
        assertEquals("Second Co", edit.companyEdit.getText().toString());
        assertEquals(android.view.View.VISIBLE, edit.deleteView.getVisibility());
        edit.deleteView.performClick();
        confirm();
        assertEquals(1, db().D(MyApplication.userId));
    }

    @Test
    public void j53_passcodeIsConfirmedAskedAtTheNextStartAndTurnedOff() throws Exception {
        SecurityActivity security = open(settings, R.id.item_security);
        SetPasscodeActivity set = open(security, R.id.true_on_bt);
        typeCode(set, "1234");
        typeCode(set, "1235");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.psw_not_match),
                org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertNull(prefs().getString("password", null));
        typeCode(set, "1234");
        assertTrue(set.isFinishing());
        assertEquals("1234", prefs().getString("password", null));
        back(security, set);
        assertEquals(android.view.View.VISIBLE, security.hasPasswordLayout.getVisibility());

        Activity launcher = Robolectric.buildActivity(com.elnovel.invoice.ui.login.ActivityEmpty.class).setup().get();
        assertEquals(com.elnovel.invoice.ui.login.SecurityLoginActivity.class.getName(),
                org.robolectric.Shadows.shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());

        ConfirmPasscodeActivity off = open(security, R.id.turn_off_bt);
        typeCode(off, "1234");
        back(security, off);
        assertNull(prefs().getString("password", null));
        assertEquals(android.view.View.VISIBLE, security.noPasswordLayout.getVisibility());
    }

    @Test
    public void j54_chosenCurrencyIsStoredAndShownOnTheListsAfterTheNextStart() throws Exception {
        CurrencyActivity currency = open(settings, R.id.item_currency);
        String[] names = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.currency_name);
        currency.listview.performItemClick(null, java.util.Arrays.asList(names).indexOf("Euro"), 0);
        assertTrue(currency.isFinishing());
        assertEquals("Euro", setting("data_currency"));

        MyApplication.currencySymbol = "$";
        Robolectric.buildActivity(com.elnovel.invoice.ui.login.ActivityEmpty.class).setup();
        android.content.Intent unpaid = new android.content.Intent().putExtra("status", 1);
        com.elnovel.invoice.ui.invoice.InvoiceListActivity list = Robolectric.buildActivity(
                com.elnovel.invoice.ui.invoice.InvoiceListActivity.class, unpaid).setup().get();
        assertTrue(String.valueOf(list.getSupportActionBar().getSubtitle()).endsWith("\u20ac0.00"));
    }

    /** A new invoice, opened as the invoice list's add button opens it. */
    private static com.elnovel.invoice.ui.invoice.AddInvoiceActivity newInvoice() {
        return Robolectric.buildActivity(com.elnovel.invoice.ui.invoice.AddInvoiceActivity.class,
                new android.content.Intent().putExtra("data_type", 0)).setup().get();
    }

    private static String toast() {
        return org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void j55_paypalBankAndTermsAreStoredPrintedAndUsedByANewInvoice() throws Exception {
        PaymentInsSetUpActivity payment = open(settings, R.id.item_payment_ins);
        PaypalSetupActivity paypal = open(payment, R.id.paypal_setup);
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
        terms.termsList.performItemClick(null, 6, 6);
        menu(terms, R.id.save);
        back(payment, terms);
        menu(payment, R.id.save);

        model.PaymentInfo stored = db().J0(MyApplication.userId);
        assertEquals("pay@bluepine.example", stored.paypalAccount);
        assertEquals("North Bank", stored.bankName);
        assertEquals("55501234", stored.bankNumber);
        assertTrue(stored.bankAccept);
        assertEquals(30, stored.dueTerms);
        String pdf = previewPdf();
        assertTrue(pdf, pdf.contains("North Bank") && pdf.contains("55501234"));
        assertEquals(30, newInvoice().dueDays);
    }

    @Test
    public void j57_taxLabelInclusiveAndDefaultRateAreStoredAndUsedByANewInvoice() throws Exception {
        TaxActivity tax = open(settings, R.id.item_tax);
        waitFor(() -> tax.adapter.getCount() >= 0 && tax.startYearText.getText().length() > 0);
        type(tax, R.id.tax_label_et, "GST");
        check(tax, R.id.inclusive_sw);
        String[][] tries = {{"", "5"}, {"GST 10", ""}, {"GST 10", "1.2.3"}, {"GST 10", "10"}};
        String[] errors = {text(R.string.enter_tax_name), text(R.string.enter_tax_rate), text(R.string.rate_number_format_error), null};
        for (int i = 0; i < tries.length; i++) {
            tax.listView.performItemClick(null, tax.taxRates.size(), 0);
            android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            ((android.widget.EditText) dialog.findViewById(R.id.name_et)).setText(tries[i][0]);
            ((android.widget.EditText) dialog.findViewById(R.id.rate_et)).setText(tries[i][1]);
            if (errors[i] == null) {
                ((android.widget.CheckBox) dialog.findViewById(R.id.set_default_cb)).setChecked(true);
            }
            confirm();
            if (errors[i] != null) {
                assertEquals(errors[i], toast());
            }
        }
        menu(tax, R.id.save);

        java.util.ArrayList<model.TaxRecord> rates = db().t(MyApplication.userId);
        model.TaxRecord gst = rates.get(rates.size() - 1);
        assertEquals("GST 10", gst.name);
        assertEquals(10.0, gst.rate, 0);
        model.TaxInfo info = app.invoice.SyncHelper.taxSettingsFromJson(db().N0(MyApplication.userId));
        assertEquals("GST", info.label);
        assertTrue(info.apply && info.inclusive);
        assertEquals(gst.id, info.defaultRate);
        com.elnovel.invoice.ui.invoice.AddInvoiceActivity invoice = newInvoice();
        assertEquals(1, invoice.allowTax);
        assertEquals(1, invoice.taxInclusive);
    }

    @Test
    public void j58_markupOnTheSubtotalIsStoredAndUsedByANewInvoice() throws Exception {
        SetDiscountMarkupActivity discount = open(settings, R.id.item_discount_markup);
        discount.findViewById(R.id.item_subtotal).performClick();
        discount.findViewById(R.id.markup_bt).performClick();
        discount.findViewById(R.id.amount_bt).performClick();
        type(discount, R.id.tax_value_et, "$8");
        menu(discount, R.id.save);

        model.DiscountInfo stored = app.invoice.SyncHelper.discountFromJson(db().M(MyApplication.userId));
        assertTrue(stored.apply);
        assertEquals(1, stored.applyStyle);
        assertEquals(1, stored.style);
        assertEquals(1, stored.amountStyle);
        assertEquals(8.0, stored.value, 0);
        com.elnovel.invoice.ui.invoice.AddInvoiceActivity invoice = newInvoice();
        assertEquals(1, invoice.allowDiscount);
        assertEquals(1, invoice.discountStyle);
        assertEquals(8.0, invoice.discountValue, 0);
    }

    /** A fresh local account whose e-mail is bound (sign-up from Settings > Account); returns the server. */
    private local.cloud.CloudStandInServer boundAccount(String email) throws Exception {
        local.cloud.CloudStandInServer server = cloud.CloudJobs.freshInstall();
        signLater();
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.item_account).performClick();
        android.content.Intent bind = org.robolectric.Shadows.shadowOf(settings).getNextStartedActivity();
        assertEquals(com.elnovel.invoice.ui.login.SignUpActivity.class.getName(), bind.getComponent().getClassName());
        assertTrue(bind.getBooleanExtra("bind_email", false));
        cloud.CloudJobs.signUp(bind, email, "secret1");
        assertEquals(email, db().W0(MyApplication.userId));
        return server;
    }

    private static void assertRestarted(Activity from) {
        assertEquals(com.elnovel.invoice.ui.login.ActivityEmpty.class.getName(),
                org.robolectric.Shadows.shadowOf(from).getNextStartedActivity().getComponent().getClassName());
        assertNull(prefs().getString("userID", null));
        assertNull(MyApplication.userId);
    }

    @Test
    public void j56_emailIsChangedWithThePasswordAndTheAccountLogsOut() throws Exception {
        local.cloud.CloudStandInServer server = boundAccount("ann@example.com");
        AccountActivity account = open(settings, R.id.item_account);
        assertEquals("ann@example.com", account.emailView.getText().toString());
        ChangeEmailActivity change = open(account, R.id.change_email_rl);
        type(change, R.id.email_et, "bob@example.com");
        type(change, R.id.psw_et, "wrong");
        menu(change, R.id.save);
        waitFor(() -> text(R.string.password_not_match).equals(toast()));
        assertEquals(text(R.string.password_not_match), toast());
        type(change, R.id.psw_et, "secret1");
        menu(change, R.id.save);
        waitFor(() -> MyApplication.userId == null);
        assertRestarted(change);
        assertNotNull(cloud.CloudJobs.row(server, "bob@example.com"));
        assertNull(cloud.CloudJobs.row(server, "ann@example.com"));

        boundAccount("cy@example.com");
        account = open(settings, R.id.item_account);
        account.logOutView.performClick();
        assertRestarted(account);
        assertNotNull(cloud.CloudJobs.row(server, "cy@example.com"));
    }

    @Test
    public void j56_deletingTheAccountAsksTwiceAndRemovesItFromTheCloud() throws Exception {
        local.cloud.CloudStandInServer server = boundAccount("dee@example.com");
        AccountActivity account = open(settings, R.id.item_account);
        menu(account, R.id.delete);
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.delete_tv).performClick();
        idle();
        confirm();
        waitFor(() -> MyApplication.userId == null);
        assertRestarted(account);
        assertNull(cloud.CloudJobs.row(server, "dee@example.com"));
    }

    @Test
    public void j61_aboutShowsTheVersionAndOpensThePrivacyPolicy() throws Exception {
        AboutActivity about = open(settings, R.id.item_about);
        String version = RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(), 0).versionName;
        assertEquals(text(R.string.version) + " " + version, about.versionView.getText().toString());
        about.findViewById(R.id.policy_tv).performClick();
        android.content.Intent web = org.robolectric.Shadows.shadowOf(about).getNextStartedActivity();
        assertEquals(android.content.Intent.ACTION_VIEW, web.getAction());
        assertTrue(web.getDataString(), web.getDataString().startsWith("https://") && web.getDataString().contains("privacy"));
    }

    @Test
    public void j62_feedbackMailGoesToAMailAppWithTheUserAndDevice() throws Exception {
        android.content.Intent send = new android.content.Intent(android.content.Intent.ACTION_SEND).setType("plain/text");
        org.robolectric.shadows.ShadowPackageManager apps =
                org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        for (String app : new String[]{"org.example.notes", "org.example.mail"}) {
            android.content.pm.ResolveInfo info = new android.content.pm.ResolveInfo();
            info.activityInfo = new android.content.pm.ActivityInfo();
            info.activityInfo.packageName = app;
            info.activityInfo.name = app + ".Compose";
            apps.addResolveInfoForIntent(send, info);
            settings.findViewById(R.id.item_help).performClick();
        }
        assertEquals(text(R.string.no_mail_app), toast());
        android.content.Intent chooser = org.robolectric.Shadows.shadowOf(settings).getNextStartedActivity();
        android.content.Intent mail = chooser.getParcelableExtra(android.content.Intent.EXTRA_INTENT);
        assertEquals("org.example.mail", mail.getPackage());
        assertEquals("feedback@support.example", mail.getStringArrayExtra(android.content.Intent.EXTRA_EMAIL)[0]);
        assertTrue(mail.getStringExtra(android.content.Intent.EXTRA_TEXT).contains(MyApplication.userId));
    }

    @Test
    public void j51_logoFromTheGalleryIsCroppedStoredAndPrinted() throws Exception {
        java.io.File picture = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), "pick.png");
        android.graphics.Bitmap red = android.graphics.Bitmap.createBitmap(300, 200, android.graphics.Bitmap.Config.ARGB_8888);
        red.eraseColor(android.graphics.Color.RED);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(picture)) {
            red.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        InvoiceStyleActivity design = open(settings, R.id.item_invoice_design);
        waitFor(() -> design.modelView.getDrawable() != null);
        design.findViewById(R.id.menu_logo).performClick();
        design.findViewById(R.id.add_logo_iv).performClick();
        idle();
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.gallery).performClick();
        android.content.Intent pick = org.robolectric.Shadows.shadowOf(design).getNextStartedActivity();
        org.robolectric.Shadows.shadowOf(design).receiveResult(pick, Activity.RESULT_OK,
                new android.content.Intent().setData(android.net.Uri.fromFile(picture)));
        idle();
        com.elnovel.invoice.ui.crop.CropImageActivity crop = next(design);
        crop.save();
        back(design, crop);
        assertNotNull(design.logoId);
        menu(design, android.R.id.home);

        assertEquals(design.logoId, new org.json.JSONObject(setting("data_design_info")).getString("logo_id"));
        assertEquals(design.logoId, db().C(MyApplication.userId, MyApplication.companyId).logoId);
        assertTrue(new java.io.File(app.util.AppUtils.getStorageDirPath(design), "Image/photos/" + design.logoId + ".png").exists());
        menu(design, R.id.preview);
        PreviewDesignActivity preview = next(design);
        waitFor(() -> preview.invoicePdfPath != null);
        com.lowagie.text.pdf.PdfReader pdf = new com.lowagie.text.pdf.PdfReader(preview.invoicePdfPath);
        assertNotNull("no logo image", pdf.getPageN(1).getAsDict(com.lowagie.text.pdf.PdfName.RESOURCES)
                .getAsDict(com.lowagie.text.pdf.PdfName.XOBJECT));
        pdf.close();
    }

    @Test
    public void j51_signatureIsDrawnStoredAndPrinted() throws Exception {
        InvoiceStyleActivity design = open(settings, R.id.item_invoice_design);
        waitFor(() -> design.modelView.getDrawable() != null);
        design.findViewById(R.id.menu_footer).performClick();
        check(design, R.id.show_sig_sw);
        SignatureActivity sign = next(design);
        long t = android.os.SystemClock.uptimeMillis();
        int[][] stroke = {{android.view.MotionEvent.ACTION_DOWN, 20, 20}, {android.view.MotionEvent.ACTION_MOVE, 120, 60},
                {android.view.MotionEvent.ACTION_MOVE, 200, 30}, {android.view.MotionEvent.ACTION_UP, 200, 30}};
        for (int[] e : stroke) {
            sign.signView.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, e[0], e[1], e[2], 0));
        }
        menu(sign, R.id.save);
        back(design, sign);
        assertNotNull(design.signatureId);
        menu(design, android.R.id.home);

        org.json.JSONObject stored = new org.json.JSONObject(setting("data_design_info"));
        assertEquals(design.signatureId, stored.getString("sign_id"));
        assertTrue(stored.getBoolean("add_sign"));
        menu(design, R.id.preview);
        PreviewDesignActivity preview = next(design);
        waitFor(() -> preview.invoicePdfPath != null);
        com.lowagie.text.pdf.PdfReader pdf = new com.lowagie.text.pdf.PdfReader(preview.invoicePdfPath);
        assertNotNull("no signature image", pdf.getPageN(pdf.getNumberOfPages()).getAsDict(com.lowagie.text.pdf.PdfName.RESOURCES)
                .getAsDict(com.lowagie.text.pdf.PdfName.XOBJECT));
        pdf.close();
    }
}
