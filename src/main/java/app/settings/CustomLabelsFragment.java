/*
 * Shows one editable text field per invoice and estimate label, grouped into header, table and
 * footer sections that can be folded open and shut. Android calls onAttach, then onCreate, then
 * onCreateView, so the context is set before onCreate builds the InvoiceDao and a one-thread
 * executor, and before onCreateView uses that DAO. onCreateView loads the current user's
 * CustomLabels and copies each non-null value into its input. onDestroy does one of two things: it
 * stores null labels and queues ClearSettingTask when skipSave is set, or it gathers non-blank
 * input text, builds a CustomLabels object, turns it into JSON, saves it locally and queues
 * SaveSettingTask with the same JSON.
 */
package app.settings;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import app.invoice.InvoiceDao;

import app.invoice.AppUtils;
import app.invoice.SyncHelper;
import model.CustomLabels;
import app.list.NoClickFragment;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoicepro.a.R;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One listener serves every click in this fragment; onClick tells the sources apart by view id.
 */
public final class CustomLabelsFragment extends NoClickFragment implements View.OnClickListener {

    /**
     * One input per label, bound in onCreateView and read back in onDestroy. The fields keep their
     * view references after the view hierarchy is torn down, which is what lets onDestroy still
     * read the typed text.
     */
    public EditText invoiceInput, estimateInput, billToInput, forInput;
    public EditText taxIdInput, invoiceNumInput, estimateNumInput;
    public EditText invoiceDateInput, estimateDateInput, termsInput;
    public EditText dueDateInput, itemCodeInput, descriptionInput;
    public EditText unitPriceInput, quantityInput, taxInput;
    public EditText amountInput, paymentInput, payeeInput;
    public EditText receiveBankInput, accountNumInput, commentsInput;
    public EditText termConditionInput, subtotalInput, discountInput;
    public EditText markupInput, totalInput, paidInput;
    public EditText balanceDueInput;

    /**
     * Flags read and flipped only by the header_data, table_data and footer_data cases of onClick.
     * The title-row cases read the layouts' real visibility instead and leave these flags
     * untouched.
     */
    public boolean headerVisible = true;
    public boolean tableVisible = false;
    public boolean footerVisible = false;

    public TextView resetButton;
    public LinearLayout headerLayout, tableLayout, footerLayout;
    public RelativeLayout titleHeader, titleTable, titleFooter;
    public ImageView headerIcon, tableIcon, footerIcon;

    public InvoiceDao store;

    /**
     * Collected label text, one field per input. Each starts as null and is set in onDestroy only
     * when its input holds non-blank text, so a blank input reaches the matching CustomLabels
     * setter as null.
     */
    public String savedInvoice, savedEstimate, savedFor, savedBillTo, savedTaxId;
    public String savedInvoiceNum, savedEstimateNum, savedInvoiceDate;
    public String savedEstimateDate , savedTerms, savedDueDate;
    public String savedItemCode, savedDescription, savedUnitPrice, savedQuantity;
    public String savedTax, savedAmount, savedPayment, savedPayee, savedReceiveBank;
    public String savedAccountNum, savedComments, savedTermCondition, savedSubtotal;
    public String savedDiscount, savedMarkup, savedTotal, savedPaid, savedBalanceDue;

    /**
     * When true, onDestroy stores null labels and queues ClearSettingTask instead of reading the
     * inputs.
     */
    public boolean skipSave = false;

    /**
     * Created in onCreate with a single worker. onDestroy submits exactly one task to it on either
     * branch and then calls shutdown, which lets that queued task still run but refuses any later
     * submission.
     */
    public ExecutorService executor;
    /**
     * Captured in onAttach and used for the DAO, the font asset, the CustomLabels constructor and
     * the reset dialog.
     */
    public Context context;

    /**
     * Runs before onCreate, so onCreate can build the InvoiceDao from this context.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View customLabelsView = inflater.inflate(R.layout.activity_custon_labels, container, false);

        TextView titleTv = customLabelsView.findViewById(R.id.title_tv);
        // The typeface is read from the app's assets each time the view is created;
        // Typeface.createFromAsset throws if that asset path does not exist.
        titleTv.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/ROBOTO_MEDIUM.TTF"));

        invoiceInput = customLabelsView.findViewById(R.id.invoice_et);
        estimateInput = customLabelsView.findViewById(R.id.estimate_et);
        billToInput = customLabelsView.findViewById(R.id.bill_to_et);
        forInput = customLabelsView.findViewById(R.id.for_et);
        taxIdInput = customLabelsView.findViewById(R.id.tax_id_et);
        invoiceNumInput = customLabelsView.findViewById(R.id.invoice_num_et);
        estimateNumInput = customLabelsView.findViewById(R.id.estimate_num_et);
        invoiceDateInput = customLabelsView.findViewById(R.id.invoice_date_et);
        estimateDateInput = customLabelsView.findViewById(R.id.estimate_date_et);
        termsInput = customLabelsView.findViewById(R.id.terms_et);
        dueDateInput = customLabelsView.findViewById(R.id.due_date_et);
        itemCodeInput = customLabelsView.findViewById(R.id.item_code_et);
        descriptionInput = customLabelsView.findViewById(R.id.description_et);
        unitPriceInput = customLabelsView.findViewById(R.id.unit_price_et);
        quantityInput = customLabelsView.findViewById(R.id.quantity_et);
        taxInput = customLabelsView.findViewById(R.id.tax_et);
        amountInput = customLabelsView.findViewById(R.id.amount_et);
        paymentInput = customLabelsView.findViewById(R.id.payment_et);
        payeeInput = customLabelsView.findViewById(R.id.payee_et);
        receiveBankInput = customLabelsView.findViewById(R.id.receive_bank_et);
        accountNumInput = customLabelsView.findViewById(R.id.account_num_et);
        commentsInput = customLabelsView.findViewById(R.id.comments_et);
        termConditionInput = customLabelsView.findViewById(R.id.term_condition_et);
        subtotalInput = customLabelsView.findViewById(R.id.subtotal_tv);
        discountInput = customLabelsView.findViewById(R.id.discount_from_subtotal_et);
        markupInput = customLabelsView.findViewById(R.id.markup_to_subtotal_et);
        totalInput = customLabelsView.findViewById(R.id.total_et);
        paidInput = customLabelsView.findViewById(R.id.paid_et);
        balanceDueInput = customLabelsView.findViewById(R.id.balance_due_et);
        // A TextView that acts as the reset button; its clicks open the confirmation dialog in
        // onClick.
        resetButton = customLabelsView.findViewById(R.id.reset_bt);

        headerLayout = customLabelsView.findViewById(R.id.header_data);
        tableLayout = customLabelsView.findViewById(R.id.table_data);
        footerLayout = customLabelsView.findViewById(R.id.footer_data);
        titleHeader = customLabelsView.findViewById(R.id.title_header);
        titleTable = customLabelsView.findViewById(R.id.title_table);
        titleFooter = customLabelsView.findViewById(R.id.title_footer);

        headerIcon = customLabelsView.findViewById(R.id.header_iv);
        tableIcon = customLabelsView.findViewById(R.id.table_iv);
        footerIcon = customLabelsView.findViewById(R.id.footer_iv);

        // Only the three title rows and the reset button are registered here, so only their ids
        // arrive in onClick from this view.
        titleHeader.setOnClickListener(this);
        titleTable.setOnClickListener(this);
        titleFooter.setOnClickListener(this);
        resetButton.setOnClickListener(this);

        // Labels are looked up by MyApplication.userId, so each account shows its own set. A
        // null result, or a null field, leaves that input with the text it was inflated with.
        CustomLabels d = store.getCustomLabels(MyApplication.userId);
        // With no stored labels at all, every input keeps the text it was inflated with.
        if(d != null) {
            if(d.invoice != null) {
                invoiceInput.setText(d.invoice);
            }
            if(d.estimate != null) {
                estimateInput.setText(d.estimate);
            }
            if(d.forLabel != null) {
                forInput.setText(d.forLabel);
            }
            if(d.billTo != null) {
                billToInput.setText(d.billTo);
            }
            if(d.taxId != null) {
                taxIdInput.setText(d.taxId);
            }
            if(d.invoiceNumber != null) {
                invoiceNumInput.setText(d.invoiceNumber);
            }
            if(d.estimateNumber != null) {
                estimateNumInput.setText(d.estimateNumber);
            }
            if(d.invoiceDate != null) {
                invoiceDateInput.setText(d.invoiceDate);
            }
            if(d.estimateDate != null) {
                estimateDateInput.setText(d.estimateDate);
            }
            if(d.terms != null) {
                termsInput.setText(d.terms);
            }
            if(d.dueDate != null) {
                dueDateInput.setText(d.dueDate);
            }
            if(d.itemCode != null) {
                itemCodeInput.setText(d.itemCode);
            }
            if(d.description != null) {
                descriptionInput.setText(d.description);
            }
            if(d.unitPrice != null) {
                unitPriceInput.setText(d.unitPrice);
            }
            if(d.quantity != null) {
                quantityInput.setText(d.quantity);
            }
            if(d.tax != null) {
                taxInput.setText(d.tax);
            }
            if(d.amount != null) {
                amountInput.setText(d.amount);
            }
            // The stored field is named instruction but fills the payment input; onDestroy writes
            // it back through cl.instruction, so these two places must stay paired.
            if(d.instruction != null) {
                paymentInput.setText(d.instruction);
            }
            if(d.payee != null) {
                payeeInput.setText(d.payee);
            }
            if(d.bank != null) {
                receiveBankInput.setText(d.bank);
            }
            if(d.accountNumber != null) {
                accountNumInput.setText(d.accountNumber);
            }
            if(d.comments != null) {
                commentsInput.setText(d.comments);
            }
            if(d.termsConditions != null) {
                termConditionInput.setText(d.termsConditions);
            }
            if(d.subtotal != null) {
                subtotalInput.setText(d.subtotal);
            }
            if(d.discount != null) {
                discountInput.setText(d.discount);
            }
            if(d.markup != null) {
                markupInput.setText(d.markup);
            }
            if(d.total != null) {
                totalInput.setText(d.total);
            }
            if(d.paid != null) {
                paidInput.setText(d.paid);
            }
            if(d.balanceDue != null) {
                balanceDueInput.setText(d.balanceDue);
            }

        }

        // The inputs now hold either stored labels or their inflated defaults, and onDestroy later
        // reads whichever is showing.
        return customLabelsView;
    }

    /**
     * store and executor must exist before onCreateView, which reads labels through store, and
     * before onDestroy, which uses both.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        store = new InvoiceDao(context);
        // A pool of size one runs submitted tasks one at a time on a single worker thread.
        executor = Executors.newFixedThreadPool(1);
    }


    @Override
    public void onDestroy() {
        // Saving happens here rather than when the view goes away, so the inputs are read as they
        // stood when the fragment itself ended.
        super.onDestroy();


        // Labels were reset: clear the stored labels
        if(skipSave) {
            // Wall-clock milliseconds, stored with the record as its update time.
            long updated = System.currentTimeMillis();
            // Passing null as the labels JSON writes an empty record for this user ID.
            store.saveCustomLabels(null, MyApplication.userId,
                    updated);
            // The background task is queued first and shutdown follows, so the task still runs
            // while no further work can be added.
            executor.execute(new ClearSettingTask());
            executor.shutdown();

            // Returning here skips reading the inputs, so text left on screen is not written back
            // over the reset.
            return;
        }

        //Read labels from EditTexts
        if(invoiceInput.getText() != null
                && AppUtils.getTrimmedLength(invoiceInput) > 0) {
            // The guard needs a positive length from AppUtils.getTrimmedLength. An input holding
            // only spaces fails it and leaves savedInvoice null. Every block below follows the
            // same pattern for its own input and field.
            savedInvoice = AppUtils.getTrimmedText(invoiceInput);
        }

        if(estimateInput.getText() != null
                && AppUtils.getTrimmedLength(estimateInput) > 0) {
            savedEstimate = AppUtils.getTrimmedText(estimateInput);
        }

        if(forInput.getText() != null
                && AppUtils.getTrimmedLength(forInput) > 0) {
            savedFor = AppUtils.getTrimmedText(forInput);
        }

        if(billToInput.getText() != null
                && AppUtils.getTrimmedLength(billToInput) > 0) {
            savedBillTo = AppUtils.getTrimmedText(billToInput);
        }

        if(taxIdInput.getText() != null
                && AppUtils.getTrimmedLength(taxIdInput) > 0) {
            savedTaxId = AppUtils.getTrimmedText(taxIdInput);
        }

        if(invoiceNumInput.getText() != null
                && AppUtils.getTrimmedLength(invoiceNumInput) > 0) {
            savedInvoiceNum = AppUtils.getTrimmedText(invoiceNumInput);
        }

        if(estimateNumInput.getText() != null
                && AppUtils.getTrimmedLength(estimateNumInput) > 0) {
            savedEstimateNum = AppUtils.getTrimmedText(estimateNumInput);
        }

        if(invoiceDateInput.getText() != null
                && AppUtils.getTrimmedLength(invoiceDateInput) > 0) {
            savedInvoiceDate = invoiceDateInput.getText().toString();
        }

        if(estimateDateInput.getText() != null
                && AppUtils.getTrimmedLength(estimateDateInput) > 0) {
            savedEstimateDate = AppUtils.getTrimmedText(estimateDateInput);
        }

        if(termsInput.getText() != null
                && AppUtils.getTrimmedLength(termsInput) > 0) {
            savedTerms = AppUtils.getTrimmedText(termsInput);
        }

        if(dueDateInput.getText() != null
                && AppUtils.getTrimmedLength(dueDateInput) > 0) {
            savedDueDate = AppUtils.getTrimmedText(dueDateInput);
        }

        if(itemCodeInput.getText() != null
                && AppUtils.getTrimmedLength(itemCodeInput) > 0) {
            savedItemCode = AppUtils.getTrimmedText(itemCodeInput);
        }

        if(descriptionInput.getText() != null
                && AppUtils.getTrimmedLength(descriptionInput) > 0) {
            savedDescription = AppUtils.getTrimmedText(descriptionInput);
        }

        if(unitPriceInput.getText() != null
                && AppUtils.getTrimmedLength(unitPriceInput) > 0) {
            savedUnitPrice = AppUtils.getTrimmedText(unitPriceInput);
        }

        if(quantityInput.getText() != null
                && AppUtils.getTrimmedLength(quantityInput) > 0) {
            savedQuantity = AppUtils.getTrimmedText(quantityInput);
        }

        if(taxInput.getText() != null
                && AppUtils.getTrimmedLength(taxInput) > 0) {
            savedTax = AppUtils.getTrimmedText(taxInput);
        }

        if(amountInput.getText() != null
                && AppUtils.getTrimmedLength(amountInput) > 0) {
            savedAmount = AppUtils.getTrimmedText(amountInput);
        }

        // The payment input feeds savedPayment, which is later assigned to the instruction field
        // rather than passed through a setter.
        if(paymentInput.getText() != null
                && AppUtils.getTrimmedLength(paymentInput) > 0) {
            savedPayment = AppUtils.getTrimmedText(paymentInput);
        }

        if(payeeInput.getText() != null
                && AppUtils.getTrimmedLength(payeeInput) > 0) {
            savedPayee = AppUtils.getTrimmedText(payeeInput);
        }

        if(receiveBankInput.getText() != null
                && AppUtils.getTrimmedLength(receiveBankInput) > 0) {
            savedReceiveBank = AppUtils.getTrimmedText(receiveBankInput);
        }

        if(accountNumInput.getText() != null
                && AppUtils.getTrimmedLength(accountNumInput) > 0) {
            savedAccountNum = AppUtils.getTrimmedText(accountNumInput);
        }

        // This guard measures length with TextAndExportUtils.trimmedTextLength, while the stored
        // value still comes from AppUtils.getTrimmedText.
        if(commentsInput.getText() != null
                && app.outline.TextAndExportUtils.trimmedTextLength(commentsInput) > 0) {
            savedComments = AppUtils.getTrimmedText(commentsInput);
        }

        if(termConditionInput.getText() != null
                && AppUtils.getTrimmedLength(termConditionInput) > 0) {
            savedTermCondition = AppUtils.getTrimmedText(termConditionInput);
        }

        if(subtotalInput.getText() != null
                && AppUtils.getTrimmedLength(subtotalInput) > 0) {
            savedSubtotal = AppUtils.getTrimmedText(subtotalInput);
        }

        if(discountInput.getText() != null
                && AppUtils.getTrimmedLength(discountInput) > 0) {
            savedDiscount = AppUtils.getTrimmedText(discountInput);
        }

        if(markupInput.getText() != null
                && AppUtils.getTrimmedLength(markupInput) > 0) {
            savedMarkup = AppUtils.getTrimmedText(markupInput);
        }

        if(totalInput.getText() != null
                && AppUtils.getTrimmedLength(totalInput) > 0) {
            savedTotal = AppUtils.getTrimmedText(totalInput);
        }

        if(paidInput.getText() != null
                && AppUtils.getTrimmedLength(paidInput) > 0) {
            savedPaid = AppUtils.getTrimmedText(paidInput);
        }

        if(balanceDueInput.getText() != null
                && AppUtils.getTrimmedLength(balanceDueInput) > 0) {
            savedBalanceDue = AppUtils.getTrimmedText(balanceDueInput);
        }





        //Build the labels object and store it as JSON
        CustomLabels cl = new CustomLabels(context);
        // Every setter receives its saved field as it stands, null included, so an emptied input
        // reaches the JSON builder as null.
        cl.setInvoice(savedInvoice);
        cl.setEstimate(savedEstimate);
        cl.setBillTo(savedBillTo);
        cl.setForLabel(savedFor);
        cl.setTaxId(savedTaxId);
        cl.setInvoiceNumber(savedInvoiceNum);
        cl.setEstimateNumber(savedEstimateNum);
        cl.setInvoiceDate(savedInvoiceDate);
        cl.setEstimateDate(savedEstimateDate);
        cl.setTerms(savedTerms);
        cl.setDueDate(savedDueDate);
        cl.setItemCode(savedItemCode);
        cl.setDescription(savedDescription);
        cl.setUnitPrice(savedUnitPrice);
        cl.setQuantity(savedQuantity);
        cl.setTax(savedTax);
        cl.setAmount(savedAmount);
        // Assigned directly to instruction, the same field onCreateView reads to fill the payment
        // input.
        cl.instruction = savedPayment;
        cl.setPayee(savedPayee);
        cl.setBank(savedReceiveBank);
        cl.setAccountNumber(savedAccountNum);
        cl.setComments(savedComments);
        cl.setTermsConditions(savedTermCondition);
        cl.setSubtotal(savedSubtotal);
        cl.setDiscount(savedDiscount);
        cl.setMarkup(savedMarkup);
        cl.setTotal(savedTotal);
        cl.setPaid(savedPaid);
        cl.setBalanceDue(savedBalanceDue);
        // SyncHelper turns the labels object into the JSON string; the same string is used for
        // both the local save and the background task below.
        String resultJson = SyncHelper.invoiceLabelsToJson(cl);

        long updated = System.currentTimeMillis();

        // Stored under MyApplication.userId, the same key onCreateView uses for its lookup, so the
        // next visit for this user shows these labels.
        store.saveCustomLabels(resultJson, MyApplication.userId,
                updated);

        // The task gets the exact JSON just saved locally, so both copies hold the same content.
        executor.execute(new SaveSettingTask(resultJson));
        // The executor accepts no further tasks after this, which is why the fragment submits
        // nothing after onDestroy.
        executor.shutdown();

    }

    /**
     * Dispatches on the clicked view's id. Unmatched ids fall through the switch and do nothing.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_header:

                // Toggling reads the layout's current visibility, not headerVisible. For example,
                // a visible header becomes GONE and shows the open icon; the next click makes it
                // VISIBLE again and shows the close icon.
                if (headerLayout.getVisibility() == View.VISIBLE) {
                    headerLayout.setVisibility(View.GONE);
                    headerIcon.setImageResource(R.mipmap.setting_customize_labels_open);

                } else {
                    headerLayout.setVisibility(View.VISIBLE);
                    headerIcon.setImageResource(R.mipmap.setting_customize_labels_close);
                }

                break;

            case R.id.title_table:

                // Same toggle as the header, applied to the table section and its icon.
                if (tableLayout.getVisibility() == View.VISIBLE) {
                    tableLayout.setVisibility(View.GONE);
                    tableIcon.setImageResource(R.mipmap.setting_customize_labels_open);

                } else {
                    tableLayout.setVisibility(View.VISIBLE);
                    tableIcon.setImageResource(R.mipmap.setting_customize_labels_close);
                }

                break;

            case R.id.title_footer:

                // Same toggle as the header, applied to the footer section and its icon.
                if (footerLayout.getVisibility() == View.VISIBLE) {
                    footerLayout.setVisibility(View.GONE);
                    footerIcon.setImageResource(R.mipmap.setting_customize_labels_open);

                } else {
                    footerLayout.setVisibility(View.VISIBLE);
                    footerIcon.setImageResource(R.mipmap.setting_customize_labels_close);
                }

                break;

            case R.id.header_data:

                // Toggles by the headerVisible flag rather than by the layout's state, then
                // records the new state in the flag.
                if (!headerVisible) {
                    headerLayout.setVisibility(View.VISIBLE);
                    headerVisible = true;
                } else {
                    headerLayout.setVisibility(View.GONE);
                    headerVisible = false;
                }

                break;

            case R.id.table_data:

                // Same flag-driven toggle as header_data, using tableVisible, which starts false.
                if (!tableVisible) {
                    tableLayout.setVisibility(View.VISIBLE);
                    tableVisible = true;
                } else {
                    tableLayout.setVisibility(View.GONE);
                    tableVisible = false;
                }

                break;

            case R.id.footer_data:

                // Same flag-driven toggle as header_data, using footerVisible, which starts false.
                if (!footerVisible) {
                    footerLayout.setVisibility(View.VISIBLE);
                    footerVisible = true;
                } else {
                    footerLayout.setVisibility(View.GONE);
                    footerVisible = false;
                }

                break;

            case R.id.reset_bt:
                // The reset asks for confirmation first; nothing is cleared until the positive
                // button is pressed.
                AlertDialog.Builder builder =
                        new AlertDialog.Builder(context);

                // The positive button is handled by ClearFormListener, which receives this
                // fragment.
                builder.setMessage(R.string.reset_label_msg).setPositiveButton(R.string.reset, new ClearFormListener(this));
                // A null listener on the negative button means pressing it only dismisses the
                // dialog, leaving every input and skipSave as they were.
                builder.setNegativeButton(R.string.cancel, null);
                AlertDialog dialog = builder.create();
                // The dialog is built from the fragment's context and shown over the current
                // screen.
                dialog.show();

                break;
        }

    }
}
