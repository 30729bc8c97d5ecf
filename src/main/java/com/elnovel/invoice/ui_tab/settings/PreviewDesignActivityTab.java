/*
 * Previews the current invoice template as a PDF filled with fixed sample client, item and amount
 * data, and lets the user toggle between an invoice and an estimate version. onCreate loads the
 * template settings from PendingPayments.previewDesign and the labels, company and payment records
 * from the DAO, then queues generatePdf on a single-thread worker. Each build files its output
 * path under the invoice or estimate field and then messages pdfHandler, which loads the path for
 * the currently selected type into the PDFView. The toggle buttons build only when that type has
 * no path yet and otherwise just redisplay it. selectedType and invoiceDetails are shared with the
 * worker under the activity's monitor, and onDestroy stops the worker and deletes both generated
 * files.
 */
package com.elnovel.invoice.ui_tab.settings;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import app.invoice.InvoiceDao;

import app.list.PasswordLockActivity;
import app.invoice.pdf.InvoicePdfBuilder;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoicepro.a.R;
import com.github.barteksc.pdfviewer.PDFView;
import com.google.android.material.appbar.AppBarLayout;

import model.ClientInfo;
import model.CompanyInfo;
import model.CustomLabels;
import model.InvoiceOptions;
import model.PaymentInfo;
import model.PendingPayments;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PreviewDesignActivityTab extends PasswordLockActivity {

    public TextView invoiceButton, estimateButton;
    public PDFView pdfView;
    public Handler pdfHandler;
    public ExecutorService worker;

    public String generatedPath = null, fileTag;
    public String invoicePdfPath, estimatePdfPath;
    public int selectedType = 0;

    public CompanyInfo printOptions;
    public ClientInfo businessInfo;
    public PaymentInfo bankInfo;
    public InvoiceOptions settings;
    public CustomLabels pdfLayout;
    public InvoiceDao repository;

    public HashMap<String, String> invoiceDetails;
    public ArrayList<Map<String, String>> items;

    public PreviewDesignActivityTab() {
        // Shows the PDF generated for the selected document type.
        pdfHandler = new Handler(Looper.myLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // The path is chosen from selectedType when the message arrives, not from the
                // build that sent it. If the user switches to estimate while an invoice build
                // runs, the finished message shows estimatePdfPath, which may still be null, so
                // nothing new loads.
                String path = selectedType == 0 ? invoicePdfPath : estimatePdfPath;
                Log.e("show pdf>>>", selectedType + "   " + path);
                // A null or empty path, which is the result of a failed build or an unknown style,
                // skips loading and leaves whatever document was already on screen.
                if (path != null && !TextUtils.isEmpty(path)) {
                    File pdfFile = new File(path);
                    if (pdfFile.exists()) {
                        // The previous document is released only once a replacement file is known
                        // to exist.
                        pdfView.recycle();
                        PDFView.Configurator configurator = pdfView.fromFile(pdfFile);
                        // Pages are laid out vertically with 24 units of spacing between them, and
                        // double tap zoom and antialiasing are turned on.
                        configurator.spacing(24);
                        configurator.enableSwipe(true);
                        configurator.swipeHorizontal(false);
                        configurator.enableDoubletap(true);
                        configurator.enableAntialiasing(true);
                        configurator.load();
                    }
                }
            }
        };
    }

    // Builds the sample PDF with the current template and stores its path for the selected type.
    public static void generatePdf(PreviewDesignActivityTab invoicePreviewActivity) {
        // The type and details are copied once, so a toggle during the build does not change them.
        final int type;
        final HashMap<String, String> details;
        // This locks the same monitor as the toggle listeners, so the type and the map's date_type
        // entry are read as a matching pair.
        synchronized (invoicePreviewActivity) {
            type = invoicePreviewActivity.selectedType;
            // The builder gets a snapshot copy, so a later toggle that rewrites date_type cannot
            // alter a build already in progress.
            details = new HashMap<>(invoicePreviewActivity.invoiceDetails);
        }
        // A millisecond timestamp is passed as the first argument to every builder method, so
        // successive builds get distinct tags.
        invoicePreviewActivity.fileTag = System.currentTimeMillis() + "";
        // Clearing the path first keeps a failed build from filing the previous build's path under
        // this type.
        invoicePreviewActivity.generatedPath = null;
        InvoicePdfBuilder pdfBuilder = new InvoicePdfBuilder(invoicePreviewActivity);
        // The style index from the preview settings picks which of the seven builder methods runs.
        int templateType = invoicePreviewActivity.settings.style;
        // These defaults stand in when no stored labels or payment record exist, so the builder
        // never receives null for them.
        if (invoicePreviewActivity.pdfLayout == null)
            invoicePreviewActivity.pdfLayout = new CustomLabels(invoicePreviewActivity);
        if (invoicePreviewActivity.bankInfo == null)
            invoicePreviewActivity.bankInfo = new PaymentInfo();
        try {
            // Only indexes 0 to 6 build a file. Any other index, or an exception below, leaves
            // generatedPath null.
            switch (templateType) {
                case 0:
                    invoicePreviewActivity.generatedPath = pdfBuilder.createPdf(invoicePreviewActivity.fileTag, invoicePreviewActivity.settings, invoicePreviewActivity.pdfLayout, invoicePreviewActivity.printOptions, invoicePreviewActivity.bankInfo, invoicePreviewActivity.businessInfo, invoicePreviewActivity.items, details);
                    break;
                case 1:
                    invoicePreviewActivity.generatedPath = pdfBuilder.writeInvoicePdf(invoicePreviewActivity.fileTag, invoicePreviewActivity.settings, invoicePreviewActivity.pdfLayout, invoicePreviewActivity.printOptions, invoicePreviewActivity.bankInfo, invoicePreviewActivity.businessInfo, invoicePreviewActivity.items, details);
                    break;
                case 2:
                    invoicePreviewActivity.generatedPath = pdfBuilder.createPdf2(invoicePreviewActivity.fileTag, invoicePreviewActivity.settings, invoicePreviewActivity.pdfLayout, invoicePreviewActivity.printOptions, invoicePreviewActivity.bankInfo, invoicePreviewActivity.businessInfo, invoicePreviewActivity.items, details);
                    break;
                case 3:
                    invoicePreviewActivity.generatedPath = pdfBuilder.createInvoicePdf(invoicePreviewActivity.fileTag, invoicePreviewActivity.settings, invoicePreviewActivity.pdfLayout, invoicePreviewActivity.printOptions, invoicePreviewActivity.bankInfo, invoicePreviewActivity.businessInfo, invoicePreviewActivity.items, details);
                    break;
                case 4:
                    invoicePreviewActivity.generatedPath = pdfBuilder.createInvoicePdf2(invoicePreviewActivity.fileTag, invoicePreviewActivity.settings, invoicePreviewActivity.pdfLayout, invoicePreviewActivity.printOptions, invoicePreviewActivity.bankInfo, invoicePreviewActivity.businessInfo, invoicePreviewActivity.items, details);
                    break;
                case 5:
                    invoicePreviewActivity.generatedPath = pdfBuilder.createInvoicePdf3(invoicePreviewActivity.fileTag, invoicePreviewActivity.settings, invoicePreviewActivity.pdfLayout, invoicePreviewActivity.printOptions, invoicePreviewActivity.bankInfo, invoicePreviewActivity.businessInfo, invoicePreviewActivity.items, details);
                    break;
                case 6:
                    invoicePreviewActivity.generatedPath = pdfBuilder.createInvoicePdf4(invoicePreviewActivity.fileTag, invoicePreviewActivity.settings, invoicePreviewActivity.pdfLayout, invoicePreviewActivity.printOptions, invoicePreviewActivity.bankInfo, invoicePreviewActivity.businessInfo, invoicePreviewActivity.items, details);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The result is filed under the type selected when generation starts, and the handler reads
        // the matching field when it shows the file.
        if (type == 0)
            invoicePreviewActivity.invoicePdfPath = invoicePreviewActivity.generatedPath;
        else invoicePreviewActivity.estimatePdfPath = invoicePreviewActivity.generatedPath;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_view);
        setDialogSize();
        AppBarLayout appBarLayout = findViewById(R.id.appbar);
        appBarLayout.setVisibility(View.VISIBLE);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The DAO is used only during onCreate to read the stored labels, main company and payment
        // info for the current user.
        repository = new InvoiceDao(this);

        pdfView = findViewById(R.id.pdfView);
        invoiceButton = findViewById(R.id.invoice_bt);
        estimateButton = findViewById(R.id.estimate_bt);

        // A single thread runs builds one at a time in the order they were queued. Because of
        // this, the unlocked fields that generatePdf writes, such as fileTag and generatedPath,
        // are never written by two builds at once.
        worker = Executors.newSingleThreadExecutor();

        // The template settings come from the shared static preview object rather than from the
        // DAO. Its style selects the template and its comments become the sample comment.
        settings = PendingPayments.previewDesign;
        pdfLayout = repository.getCustomLabels(this, MyApplication.userId);
        if (pdfLayout == null) pdfLayout = new CustomLabels(this);

        printOptions = repository.getMainCompany(MyApplication.userId);
        // This may be null when the user has no stored payment info. generatePdf then substitutes
        // an empty PaymentInfo.
        bankInfo = repository.getPaymentInfo(MyApplication.userId);

        // The client printed on the preview is fixed sample data, not a stored client.
        businessInfo = new ClientInfo();

        businessInfo.name = "Example Store";
        businessInfo.phone = "(100) 888-8888";
        businessInfo.address0 = "123 Sample Street";
        businessInfo.address1 = "Springfield, CA 90000";
        businessInfo.address2 = "USA";

        // date_type holds selectedType as "0" for invoice or "1" for estimate and is rewritten by
        // each toggle. The other amounts are fixed strings printed as given, and none is computed
        // from another here.
        invoiceDetails = new HashMap<>();
        invoiceDetails.put("date_type", selectedType + "");
        invoiceDetails.put("invoiceNum", "21");
        invoiceDetails.put("invoiceDate", "Dec 16, 2020");
        invoiceDetails.put("termDay", "25");
        invoiceDetails.put("dueDate", "Jan 10, 2021");
        invoiceDetails.put("subtotal", "44.32");
        invoiceDetails.put("tax", "12.00");
        invoiceDetails.put("total", "56.32");
        invoiceDetails.put("paid", "10.00");
        invoiceDetails.put("balance", "66.32");
        invoiceDetails.put("discount_amount", "0");
        invoiceDetails.put("comment", settings.comments);

        // Each line item is a string map with the same eight keys. An empty itemCode or discount
        // is how an item without those values is represented.
        items = new ArrayList<>();
        Map<String, String> map = new HashMap<>();
        map.put("itemCode", "12345");
        map.put("name", "Women's Umbrella Socks");
        map.put("description", "* Women's size Medium\r\n* 100% Merion wool\r\n* Lightweight yarns");
        map.put("unit_price", "18.59");
        map.put("qty", "3");
        map.put("tax", "3");
        map.put("amount", "50.00");
        map.put("discount", "-5.77");

        items.add(map);

        HashMap<String, String> item = new HashMap<>();
        item.put("itemCode", "");
        item.put("name", "Women's Rain Defender Jacket");
        item.put("description", "2 oz, 100% nylon outer shell");
        item.put("unit_price", "69.99");
        item.put("qty", "1");
        item.put("tax", "0");
        item.put("amount", "69.99");
        item.put("discount", "");

        items.add(item);

        item = new HashMap<>();
        item.put("itemCode", "");
        item.put("name", "ziggies Treats");
        item.put("description", "Freshens Breath and Cleans Teeth");
        item.put("unit_price", "5.29");
        item.put("qty", "5");
        item.put("tax", "3");
        item.put("amount", "26.45");
        item.put("discount", "");

        items.add(item);

        // The invoice toggle sets the type under the lock, restyles both buttons, then either
        // queues a build or redisplays. For example, after the first build sets invoicePdfPath, a
        // tap on estimate queues an estimate build. Tapping invoice again finds its path set and
        // only messages the handler. A type whose build failed keeps an empty path and is rebuilt
        // on every tap.
        invoiceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                synchronized (PreviewDesignActivityTab.this) {
                    selectedType = 0;
                    invoiceDetails.put("date_type", selectedType + "");
                }
                invoiceButton.setBackgroundResource(R.drawable.white_round_item);
                invoiceButton.setTextColor(getResources().getColor(R.color.theme_blue));
                estimateButton.setTextColor(getResources().getColor(R.color.text_light_gray));
                estimateButton.setBackground(null);
                if (TextUtils.isEmpty(invoicePdfPath)) {
                    worker.execute(new Runnable() {
                        @Override
                        public void run() {
                            generatePdf(PreviewDesignActivityTab.this);
                            pdfHandler.sendEmptyMessage(0);
                        }
                    });
                } else pdfHandler.sendEmptyMessage(0);
            }
        });
        // This mirrors the invoice toggle for type 1, using estimatePdfPath.
        estimateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                synchronized (PreviewDesignActivityTab.this) {
                    selectedType = 1;
                    invoiceDetails.put("date_type", selectedType + "");
                }
                estimateButton.setBackgroundResource(R.drawable.white_round_item);
                invoiceButton.setBackground(null);
                estimateButton.setTextColor(getResources().getColor(R.color.theme_blue));
                invoiceButton.setTextColor(getResources().getColor(R.color.text_light_gray));
                if (TextUtils.isEmpty(estimatePdfPath)) {
                    worker.execute(new Runnable() {
                        @Override
                        public void run() {
                            generatePdf(PreviewDesignActivityTab.this);
                            pdfHandler.sendEmptyMessage(0);
                        }
                    });
                } else pdfHandler.sendEmptyMessage(0);
            }
        });
        // The first build runs for type 0, because selectedType starts at 0, so the invoice
        // preview is shown on open.
        worker.execute(new Runnable() {
            @Override
            public void run() {
                generatePdf(PreviewDesignActivityTab.this);
                pdfHandler.sendEmptyMessage(0);
            }
        });
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // shutdownNow drops queued builds and interrupts a running one before the files are
        // removed.
        worker.shutdownNow();
        // Only the two most recent paths are deleted, and a path left null by a failed build is
        // skipped.
        if (!TextUtils.isEmpty(invoicePdfPath)) {
            File file = new File(invoicePdfPath);
            if (file.exists()) file.delete();
        }
        if (!TextUtils.isEmpty(estimatePdfPath)) {
            File file = new File(estimatePdfPath);
            if (file.exists()) file.delete();
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including the toolbar's home arrow, closes the preview.
        finish();
        return super.onOptionsItemSelected(item);
    }
}
