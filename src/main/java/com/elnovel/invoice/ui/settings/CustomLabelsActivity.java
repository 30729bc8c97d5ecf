/*
 * Lets the user edit the wording of the labels used on invoices and estimates, grouped into
 * header, table and footer sections that can be collapsed. onCreate binds the inputs, creates the
 * label store and a one-thread executor, and fills each input from the CustomLabels stored for
 * MyApplication.userId. onClick toggles the sections and opens a reset confirmation dialog. The
 * save menu item either collects the non-empty inputs into a CustomLabels, stores its JSON and
 * queues a send task, or, when clearOnSave is true, stores null and queues a default sync. Either
 * way the screen then closes, and onDestroy shuts the executor down.
 */
package com.elnovel.invoice.ui.settings;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import app.invoice.InvoiceDao;

import app.invoice.AppUtils;
import app.invoice.SyncHelper;
import app.settings.listeners.ClearLabelsDialogListener;
import app.settings.listeners.DefaultSyncTask;
import app.settings.listeners.SendStringTask;

import base.BaseActivity;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoicepro.a.R;

import model.CustomLabels;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CustomLabelsActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Expansion flags read and written only by the header_data, table_data and footer_data cases
     * of onClick. The title cases decide from the layout's real visibility instead and leave these
     * flags untouched.
     */
    public boolean headerExpanded = true;
    public boolean tableExpanded = false;
    public boolean footerExpanded = false;
    public EditText invoiceInput;
    public EditText estimateInput;
    public EditText forInput;
    public EditText billToInput;
    public EditText taxIdInput;
    public EditText invoiceNumInput;
    public EditText estimateNumInput;
    public EditText invoiceDateInput;
    public EditText estimateDateInput;
    public EditText termsInput;
    public EditText dueDateInput;
    public EditText itemCodeInput;
    public EditText descriptionInput;
    public EditText unitPriceInput;
    public EditText quantityInput;
    public EditText taxInput;
    public EditText amountInput;
    public EditText paymentInput;
    public EditText payeeInput;
    public EditText receiveBankInput;
    public EditText accountNumInput;
    public EditText commentsInput;
    public EditText termConditionInput;
    public EditText subtotalInput;
    public EditText discountInput;
    public EditText markupInput;
    public EditText totalInput;
    public EditText paidInput;
    public EditText balanceDueInput;
    public TextView resetButton;
    public LinearLayout headerLayout;
    public LinearLayout tableLayout;
    public LinearLayout footerLayout;
    public RelativeLayout headerTitleLayout;
    public RelativeLayout tableTitleLayout;
    public RelativeLayout footerTitleLayout;
    public ImageView headerArrow;
    public ImageView tableArrow;
    public ImageView footerArrow;
    /**
     * Reads and writes the saved labels under MyApplication.userId. It is created in onCreate
     * before the stored labels are loaded.
     */
    public InvoiceDao labelStore;
    /**
     * Single-thread pool, so queued send or sync tasks run one at a time in the order save submits
     * them. It is shut down in onDestroy.
     */
    public ExecutorService saveExecutor;
    /**
     * Chooses the save branch. False writes the edited labels; true stores null labels for the
     * user and queues DefaultSyncTask instead.
     */
    public boolean clearOnSave = false;

    //Updated input
    public String invoiceText;
    public String estimateText;
    public String forText;
    public String billToText;
    public String taxIdText;
    public String invoiceNumText;
    public String estimateNumText;
    public String invoiceDateText;
    public String estimateDateText;
    public String termsText;
    public String dueDateText;
    public String itemCodeText;
    public String descriptionText;
    public String unitPriceText;
    public String quantityText;
    public String taxText;
    public String amountText;
    public String paymentText;
    public String payeeText;
    public String receiveBankText;
    public String accountNumText;
    public String commentsText;
    public String termConditionText;
    public String subtotalText;
    public String discountText;
    public String markupText;
    public String totalText;
    public String paidText;
    public String balanceDueText;

    /**
     * Dispatches on the clicked view's id. Title views toggle their section from its current
     * visibility and swap the arrow icon. Data-layout ids toggle from the matching boolean flag
     * and leave the arrow alone. The reset button opens a confirmation dialog.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Example: the header body starts visible, so the first tap on its title hides it and
            // shows the "open" arrow. A second tap shows it again with the "close" arrow.
            case R.id.title_header: {
                if (headerLayout.getVisibility() == View.VISIBLE) {
                    headerLayout.setVisibility(View.GONE);
                    headerArrow.setImageResource(R.mipmap.setting_customize_labels_open);
                } else {
                    headerLayout.setVisibility(View.VISIBLE);
                    headerArrow.setImageResource(R.mipmap.setting_customize_labels_close);
                }
                break;
            }
            case R.id.title_table: {
                if (tableLayout.getVisibility() == View.VISIBLE) {
                    tableLayout.setVisibility(View.GONE);
                    tableArrow.setImageResource(R.mipmap.setting_customize_labels_open);
                } else {
                    tableLayout.setVisibility(View.VISIBLE);
                    tableArrow.setImageResource(R.mipmap.setting_customize_labels_close);
                }
                break;
            }
            // footerExpanded starts false, so the first pass here sets the footer VISIBLE whether
            // or not it already is, then flips the flag.
            case R.id.footer_data: {
                if (!footerExpanded) {
                    footerLayout.setVisibility(View.VISIBLE);
                    footerExpanded = true;
                } else {
                    footerLayout.setVisibility(View.GONE);
                    footerExpanded = false;
                }
                break;
            }
            case R.id.title_footer: {
                if (footerLayout.getVisibility() == View.VISIBLE) {
                    footerLayout.setVisibility(View.GONE);
                    footerArrow.setImageResource(R.mipmap.setting_customize_labels_open);
                } else {
                    footerLayout.setVisibility(View.VISIBLE);
                    footerArrow.setImageResource(R.mipmap.setting_customize_labels_close);
                }
                break;
            }
            case R.id.table_data: {
                if (!tableExpanded) {
                    tableLayout.setVisibility(View.VISIBLE);
                    tableExpanded = true;
                } else {
                    tableLayout.setVisibility(View.GONE);
                    tableExpanded = false;
                }
                break;
            }
            case R.id.header_data: {
                if (!headerExpanded) {
                    headerLayout.setVisibility(View.VISIBLE);
                    headerExpanded = true;
                } else {
                    headerLayout.setVisibility(View.GONE);
                    headerExpanded = false;
                }
                break;
            }
            // The positive button delegates to ClearLabelsDialogListener, which is handed this
            // activity. The negative button has a null listener, so it only dismisses the dialog.
            case R.id.reset_bt: {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.reset_label_msg);
                builder.setPositiveButton(R.string.reset, new ClearLabelsDialogListener(this));
                builder.setNegativeButton(R.string.cancel, null);
                AlertDialog dialog = builder.create();
                dialog.show();
                break;
            }
        }
    }

    /**
     * The layout must be set before any findViewById call. The store and executor are created
     * before the stored labels are read or a save can queue work.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custon_labels);

        getSupportActionBar().setTitle(R.string.customize_labels);

        labelStore = new InvoiceDao(this);
        saveExecutor = Executors.newFixedThreadPool(1);

        invoiceInput = (EditText) findViewById(R.id.invoice_et);
        estimateInput = (EditText) findViewById(R.id.estimate_et);
        billToInput = (EditText) findViewById(R.id.bill_to_et);
        forInput = (EditText) findViewById(R.id.for_et);
        taxIdInput = (EditText) findViewById(R.id.tax_id_et);
        invoiceNumInput = (EditText) findViewById(R.id.invoice_num_et);
        estimateNumInput = (EditText) findViewById(R.id.estimate_num_et);
        invoiceDateInput = (EditText) findViewById(R.id.invoice_date_et);
        estimateDateInput = (EditText) findViewById(R.id.estimate_date_et);
        termsInput = (EditText) findViewById(R.id.terms_et);
        dueDateInput = (EditText) findViewById(R.id.due_date_et);
        itemCodeInput = (EditText) findViewById(R.id.item_code_et);
        descriptionInput = (EditText) findViewById(R.id.description_et);
        unitPriceInput = (EditText) findViewById(R.id.unit_price_et);
        quantityInput = (EditText) findViewById(R.id.quantity_et);
        taxInput = (EditText) findViewById(R.id.tax_et);
        amountInput = (EditText) findViewById(R.id.amount_et);
        paymentInput = (EditText) findViewById(R.id.payment_et);
        payeeInput = (EditText) findViewById(R.id.payee_et);
        receiveBankInput = (EditText) findViewById(R.id.receive_bank_et);
        accountNumInput = (EditText) findViewById(R.id.account_num_et);
        commentsInput = (EditText) findViewById(R.id.comments_et);
        termConditionInput = (EditText) findViewById(R.id.term_condition_et);
        subtotalInput = (EditText) findViewById(R.id.subtotal_tv);
        discountInput = (EditText) findViewById(R.id.discount_from_subtotal_et);
        markupInput = (EditText) findViewById(R.id.markup_to_subtotal_et);
        totalInput = (EditText) findViewById(R.id.total_et);
        paidInput = (EditText) findViewById(R.id.paid_et);
        balanceDueInput = (EditText) findViewById(R.id.balance_due_et);

        resetButton = (TextView) findViewById(R.id.reset_bt);

        headerLayout = (LinearLayout) findViewById(R.id.header_data);
        tableLayout = (LinearLayout) findViewById(R.id.table_data);
        footerLayout = (LinearLayout) findViewById(R.id.footer_data);

        headerTitleLayout = (RelativeLayout) findViewById(R.id.title_header);
        tableTitleLayout = (RelativeLayout) findViewById(R.id.title_table);
        footerTitleLayout = (RelativeLayout) findViewById(R.id.title_footer);

        headerArrow = (ImageView) findViewById(R.id.header_iv);
        tableArrow = (ImageView) findViewById(R.id.table_iv);
        footerArrow = (ImageView) findViewById(R.id.footer_iv);

        // Only the three title rows and the reset button get this activity as click listener here.
        // No listener is set on the header, table or footer data layouts in this method.
        headerTitleLayout.setOnClickListener(this);
        tableTitleLayout.setOnClickListener(this);
        footerTitleLayout.setOnClickListener(this);
        resetButton.setOnClickListener(this);

        // A null result leaves every input at its layout default. Each label is applied only when
        // non-null, so a record with some null labels overwrites only the inputs whose labels are
        // set.
        CustomLabels customLabels = labelStore.getCustomLabels(MyApplication.userId);
        if (customLabels != null) {
            if (customLabels.invoice != null) {
                invoiceInput.setText(customLabels.invoice);
            }

            if (customLabels.estimate != null) {
                estimateInput.setText(customLabels.estimate);
            }

            if (customLabels.forLabel != null) {
                forInput.setText(customLabels.forLabel);
            }

            if (customLabels.billTo != null) {
                billToInput.setText(customLabels.billTo);
            }

            if (customLabels.taxId != null) {
                taxIdInput.setText(customLabels.taxId);
            }

            if (customLabels.invoiceNumber != null) {
                invoiceNumInput.setText(customLabels.invoiceNumber);
            }

            if (customLabels.estimateNumber != null) {
                estimateNumInput.setText(customLabels.estimateNumber);
            }

            if (customLabels.invoiceDate != null) {
                invoiceDateInput.setText(customLabels.invoiceDate);
            }

            if (customLabels.estimateDate != null) {
                estimateDateInput.setText(customLabels.estimateDate);
            }

            if (customLabels.terms != null) {
                termsInput.setText(customLabels.terms);
            }

            if (customLabels.dueDate != null) {
                dueDateInput.setText(customLabels.dueDate);
            }

            if (customLabels.itemCode != null) {
                itemCodeInput.setText(customLabels.itemCode);
            }

            if (customLabels.description != null) {
                descriptionInput.setText(customLabels.description);
            }

            if (customLabels.unitPrice != null) {
                unitPriceInput.setText(customLabels.unitPrice);
            }

            if (customLabels.quantity != null) {
                quantityInput.setText(customLabels.quantity);
            }

            if (customLabels.tax != null) {
                taxInput.setText(customLabels.tax);
            }

            if (customLabels.amount != null) {
                amountInput.setText(customLabels.amount);
            }

            // The payment input maps to the instruction property, read directly here and written
            // directly at save.
            if (customLabels.instruction != null) {
                paymentInput.setText(customLabels.instruction);
            }

            if (customLabels.payee != null) {
                payeeInput.setText(customLabels.payee);
            }

            if (customLabels.bank != null) {
                receiveBankInput.setText(customLabels.bank);
            }

            if (customLabels.accountNumber != null) {
                accountNumInput.setText(customLabels.accountNumber);
            }

            if (customLabels.comments != null) {
                commentsInput.setText(customLabels.comments);
            }

            if (customLabels.termsConditions != null) {
                termConditionInput.setText(customLabels.termsConditions);
            }

            if (customLabels.subtotal != null) {
                subtotalInput.setText(customLabels.subtotal);
            }

            if (customLabels.discount != null) {
                discountInput.setText(customLabels.discount);
            }

            if (customLabels.markup != null) {
                markupInput.setText(customLabels.markup);
            }

            if (customLabels.total != null) {
                totalInput.setText(customLabels.total);
            }

            if (customLabels.paid != null) {
                paidInput.setText(customLabels.paid);
            }

            if (customLabels.balanceDue != null) {
                balanceDueInput.setText(customLabels.balanceDue);
            }
        }
    }

    /**
     * shutdown refuses new tasks but lets already queued send or sync tasks finish. A save queued
     * just before finish() therefore still runs.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        saveExecutor.shutdown();
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        // Uses the same save menu resource as DefaultCommentActivity; the save item is handled in
        // onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.menu_save_text, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                onBackPressed();
                break;
            }
            case R.id.save: {
                // Normal save path: read every input, build a CustomLabels, persist it locally,
                // then queue its upload.
                if (!clearOnSave) {
                    // Each String field is replaced only when AppUtils.getTrimmedLength reports
                    // more than zero. Otherwise it keeps its previous value, which is null on a
                    // fresh activity, so a cleared input ends up as a null label. The getText null
                    // check runs first so the length helper is never reached with a null text.
                    if ((invoiceInput.getText() != null) && AppUtils.getTrimmedLength(invoiceInput) > 0) {
                        invoiceText = AppUtils.getTrimmedText(invoiceInput);
                    }

                    if (estimateInput.getText() != null && AppUtils.getTrimmedLength(estimateInput) > 0) {
                        estimateText = AppUtils.getTrimmedText(estimateInput);
                    }

                    if (forInput.getText() != null && AppUtils.getTrimmedLength(forInput) > 0) {
                        forText = AppUtils.getTrimmedText(forInput);
                    }

                    if (billToInput.getText() != null && AppUtils.getTrimmedLength(billToInput) > 0) {
                        billToText = AppUtils.getTrimmedText(billToInput);
                    }

                    if (taxIdInput.getText() != null && AppUtils.getTrimmedLength(taxIdInput) > 0) {
                        taxIdText = AppUtils.getTrimmedText(taxIdInput);
                    }

                    if (invoiceNumInput.getText() != null && AppUtils.getTrimmedLength(invoiceNumInput) > 0) {
                        invoiceNumText = AppUtils.getTrimmedText(invoiceNumInput);
                    }

                    if (estimateNumInput.getText() != null && AppUtils.getTrimmedLength(estimateNumInput) > 0) {
                        estimateNumText = AppUtils.getTrimmedText(estimateNumInput);
                    }

                    if (invoiceDateInput.getText() != null && AppUtils.getTrimmedLength(invoiceDateInput) > 0) {
                        invoiceDateText = AppUtils.getTrimmedText(invoiceDateInput);
                    }

                    if (estimateDateInput.getText() != null && AppUtils.getTrimmedLength(estimateDateInput) > 0) {
                        estimateDateText = AppUtils.getTrimmedText(estimateDateInput);
                    }

                    if (termsInput.getText() != null && AppUtils.getTrimmedLength(termsInput) > 0) {
                        termsText = AppUtils.getTrimmedText(termsInput);
                    }

                    if (dueDateInput.getText() != null && AppUtils.getTrimmedLength(dueDateInput) > 0) {
                        dueDateText = AppUtils.getTrimmedText(dueDateInput);
                    }

                    if (itemCodeInput.getText() != null && AppUtils.getTrimmedLength(itemCodeInput) > 0) {
                        itemCodeText = AppUtils.getTrimmedText(itemCodeInput);
                    }

                    if (descriptionInput.getText() != null && AppUtils.getTrimmedLength(descriptionInput) > 0) {
                        descriptionText = AppUtils.getTrimmedText(descriptionInput);
                    }

                    if (unitPriceInput.getText() != null && AppUtils.getTrimmedLength(unitPriceInput) > 0) {
                        unitPriceText = AppUtils.getTrimmedText(unitPriceInput);
                    }

                    if (quantityInput.getText() != null && AppUtils.getTrimmedLength(quantityInput) > 0) {
                        quantityText = AppUtils.getTrimmedText(quantityInput);
                    }

                    if (taxInput.getText() != null && AppUtils.getTrimmedLength(taxInput) > 0) {
                        taxText = AppUtils.getTrimmedText(taxInput);
                    }

                    if (amountInput.getText() != null && AppUtils.getTrimmedLength(amountInput) > 0) {
                        amountText = AppUtils.getTrimmedText(amountInput);
                    }

                    if (paymentInput.getText() != null && AppUtils.getTrimmedLength(paymentInput) > 0) {
                        paymentText = AppUtils.getTrimmedText(paymentInput);
                    }

                    if (payeeInput.getText() != null && AppUtils.getTrimmedLength(payeeInput) > 0) {
                        payeeText = AppUtils.getTrimmedText(payeeInput);
                    }

                    if (receiveBankInput.getText() != null && AppUtils.getTrimmedLength(receiveBankInput) > 0) {
                        receiveBankText = AppUtils.getTrimmedText(receiveBankInput);
                    }

                    if (accountNumInput.getText() != null && AppUtils.getTrimmedLength(accountNumInput) > 0) {
                        accountNumText = AppUtils.getTrimmedText(accountNumInput);
                    }

                    // The comments input is measured with TextAndExportUtils.trimmedTextLength
                    // rather than AppUtils.getTrimmedLength. Its text still comes from
                    // AppUtils.getTrimmedText.
                    if (commentsInput.getText() != null && app.outline.TextAndExportUtils.trimmedTextLength(commentsInput) > 0) {
                        commentsText = AppUtils.getTrimmedText(commentsInput);
                    }

                    if (termConditionInput.getText() != null && AppUtils.getTrimmedLength(termConditionInput) > 0) {
                        termConditionText = AppUtils.getTrimmedText(termConditionInput);
                    }

                    if (subtotalInput.getText() != null && AppUtils.getTrimmedLength(subtotalInput) > 0) {
                        subtotalText = AppUtils.getTrimmedText(subtotalInput);
                    }

                    if (discountInput.getText() != null && AppUtils.getTrimmedLength(discountInput) > 0) {
                        discountText = AppUtils.getTrimmedText(discountInput);
                    }

                    if (markupInput.getText() != null && AppUtils.getTrimmedLength(markupInput) > 0) {
                        markupText = AppUtils.getTrimmedText(markupInput);
                    }

                    if (totalInput.getText() != null && AppUtils.getTrimmedLength(totalInput) > 0) {
                        totalText = AppUtils.getTrimmedText(totalInput);
                    }

                    if (paidInput.getText() != null && AppUtils.getTrimmedLength(paidInput) > 0) {
                        paidText = AppUtils.getTrimmedText(paidInput);
                    }

                    if (balanceDueInput.getText() != null && AppUtils.getTrimmedLength(balanceDueInput) > 0) {
                        balanceDueText = AppUtils.getTrimmedText(balanceDueInput);
                    }

                    // A new CustomLabels is filled from the collected fields, with null ones
                    // passed as they are. An input left empty is therefore sent to its setter as
                    // null, not as the value shown at load.
                    CustomLabels customLabels = new CustomLabels(CustomLabelsActivity.this);
                    customLabels.setInvoice(invoiceText);
                    customLabels.setEstimate(estimateText);
                    customLabels.setBillTo(billToText);
                    customLabels.setForLabel(forText);
                    customLabels.setTaxId(taxIdText);
                    customLabels.setInvoiceNumber(invoiceNumText);
                    customLabels.setEstimateNumber(estimateNumText);
                    customLabels.setInvoiceDate(invoiceDateText);
                    customLabels.setEstimateDate(estimateDateText);
                    customLabels.setTerms(termsText);
                    customLabels.setDueDate(dueDateText);
                    customLabels.setItemCode(itemCodeText);
                    customLabels.setDescription(descriptionText);
                    customLabels.setUnitPrice(unitPriceText);
                    customLabels.setQuantity(quantityText);
                    customLabels.setTax(taxText);
                    customLabels.setAmount(amountText);
                    // Assigned directly rather than through a setter, the counterpart of the
                    // direct read of instruction in onCreate.
                    customLabels.instruction = paymentText;
                    customLabels.setPayee(payeeText);
                    customLabels.setBank(receiveBankText);
                    customLabels.setAccountNumber(accountNumText);
                    customLabels.setComments(commentsText);
                    customLabels.setTermsConditions(termConditionText);
                    customLabels.setSubtotal(subtotalText);
                    customLabels.setDiscount(discountText);
                    customLabels.setMarkup(markupText);
                    customLabels.setTotal(totalText);
                    customLabels.setPaid(paidText);
                    customLabels.setBalanceDue(balanceDueText);

                    // The labels are serialized once, and the same JSON string is stored locally
                    // and handed to SendStringTask. The timestamp is milliseconds since the epoch
                    // at the moment of saving.
                    String jsonCustomLabels = SyncHelper.invoiceLabelsToJson(customLabels);
                    long updated = System.currentTimeMillis();
                    // This local write runs on the calling thread before the task is queued, so
                    // the stored labels change even if the queued send never completes.
                    labelStore.saveCustomLabels(jsonCustomLabels, MyApplication.userId, updated);
                    saveExecutor.execute(new SendStringTask(jsonCustomLabels));
                } else {
                    // Clear path: the inputs are ignored. Null is stored in place of the JSON with
                    // a fresh timestamp, and DefaultSyncTask is queued instead of a string send.
                    long updated = System.currentTimeMillis();
                    labelStore.saveCustomLabels(null, MyApplication.userId, updated);
                    saveExecutor.execute(new DefaultSyncTask());
                }
                // The activity closes right after queuing. The executor keeps the queued task
                // until onDestroy's shutdown lets it complete.
                finish();
                break;
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
