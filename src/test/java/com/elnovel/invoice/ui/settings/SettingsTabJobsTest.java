package com.elnovel.invoice.ui.settings;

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
        MyApplication.isTablet = true;
        signLater();
        settings = Robolectric.buildActivity(SettingsActivityTab.class).setup().get();
    }

    /** Taps a row of the settings list and returns the panel it shows. */
    @SuppressWarnings("unchecked")
    private <T extends Fragment> T show(int row) {
        settings.findViewById(row).performClick();
        idle();
        return (T) settings.getSupportFragmentManager().findFragmentById(R.id.setting_frame);
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static void toolbarMenu(Fragment panel, int item) {
        ((androidx.appcompat.widget.Toolbar) panel.getView().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(item, 0);
        idle();
    }

    /** The design panel's preview PDF. */
    private String previewPdf() throws Exception {
        app.settings.InvoiceDesignFragment design = show(R.id.item_invoice_design);
        waitFor(() -> design.modelView.getDrawable() != null);
        toolbarMenu(design, R.id.preview);
        PreviewDesignActivityTab preview = next(settings);
        waitFor(() -> preview.invoicePdfPath != null);
        return pdfText(preview.invoicePdfPath);
    }

    @Test
    public void j50_labelsAreSavedWhenThePanelCloses() throws Exception {
        show(R.id.item_label);
        type(settings, R.id.bill_to_et, "Payer");
        type(settings, R.id.balance_due_et, "Still owed");
        String pdf = previewPdf();
        assertEquals("Payer", db().I(settings, MyApplication.userId).billTo);
        assertTrue(pdf, pdf.contains("Payer") && pdf.contains("Still owed"));

        show(R.id.item_label);
        settings.findViewById(R.id.reset_bt).performClick();
        confirm();
        show(R.id.item_about);
        assertNull(setting("data_custom_labels"));
    }

    @Test
    public void j51_designIsSavedOnLeavingAndPrinted() throws Exception {
        app.settings.InvoiceDesignFragment design = show(R.id.item_invoice_design);
        waitFor(() -> design.modelView.getDrawable() != null);
        settings.findViewById(R.id.iv_3).performClick();
        settings.findViewById(R.id.color_2).performClick();
        settings.findViewById(R.id.menu_header).performClick();
        check(settings, R.id.terms_sw);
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

        menu(settings, android.R.id.home);
        JSONObject stored = new JSONObject(setting("data_design_info"));
        assertEquals(2, stored.getInt("style"));
        assertEquals(1, stored.getInt("color"));
        assertTrue(stored.getBoolean("payment") && stored.getBoolean("terms_on"));
        assertEquals("Thanks a lot", stored.getString("comments"));
        assertEquals("T-", app.invoice.SyncHelper.numberSettingsFromJson(setting("data_number_info")).invoicePrefix);
    }
}
