package app.invoice.ui;

import android.app.Dialog;
import android.view.View;

import com.elnovel.invoice.ui.invoice.AddInvoiceActivity;
import com.elnovel.invoicepro.a.R;

import app.outline.TextAndExportUtils;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.Map;

/**
 * Confirms removing the line item at index from the invoice being edited. amount and taxRate are
 * the item's total and rate, read when the dialog opened. The item is kept in removedItems so the
 * save deletes it, and subtotal, tax, total and balance are worked out again.
 */
public final class DeleteItemClickListener implements View.OnClickListener {
    public final AddInvoiceActivity activity;
    public final int index;
    public final double amount;
    public final double taxRate;
    public final Dialog dialog;

    public DeleteItemClickListener(AddInvoiceActivity activity, int index, double amount, double taxRate, Dialog dialog) {
        this.activity = activity;
        this.index = index;
        this.amount = amount;
        this.taxRate = taxRate;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        AddInvoiceActivity a = activity;
        double oldBalance = a.balance;
        a.subtotal -= amount;
        Iterator<Map<String, Double>> summaries = a.taxSummaries.iterator();
        while (summaries.hasNext()) {
            Map<String, Double> summaryMap = summaries.next();
            if (summaryMap.get("rate") == taxRate) {
                double summary = summaryMap.get("summary") - amount;
                // A rate left with nothing is dropped from both lists, which stay matched.
                if (summary <= 0) {
                    summaries.remove();
                    a.taxRates.remove(taxRate);
                } else {
                    summaryMap.put("summary", summary);
                }
            }
            // recalculateTotals adds into "tax_amount", so it starts again from 0.
            if (summaryMap.containsKey("tax_amount")) {
                summaryMap.put("tax_amount", 0.0);
            }
        }
        a.recalculateTotals();
        if (a.taxTotal > 0) {
            app.invoice.AppUtils.appendFormattedDoubleToView(a.taxTotal, new StringBuilder().append(a.currencySymbol), a.vatTv);
        } else {
            a.vatTv.setText("");
        }
        a.removedItems.add(a.items.remove(index));

        // With no items left the totals panel hides and the balance is 0.
        if (a.items.size() <= 0) {
            a.addPaymentRl.setVisibility(View.GONE);
            a.amountDataLl.setVisibility(View.GONE);
            a.balance = 0;
        } else {
            app.invoice.AppUtils.appendFormattedDoubleToView(a.subtotal, new StringBuilder().append(a.currencySymbol), a.subtotalTv);
            TextAndExportUtils.setResText(a, a.taxInclusive == 1 ? R.string.vat_incl : R.string.vat_excl, a.vatTitleTv);
            app.invoice.AppUtils.appendFormattedDoubleToView(a.total, new StringBuilder().append(a.currencySymbol), a.totalTv);
            // Rounded half-up to cents through a decimal string, e.g. 10.005 becomes 10.01.
            BigDecimal balance = new BigDecimal(app.invoice.AppUtils.appendDouble(new StringBuilder(), a.total - a.paidAmount, ""))
                    .setScale(2, BigDecimal.ROUND_HALF_UP);
            a.balance = balance.doubleValue();
            a.balanceDueTv.setText(a.currencySymbol + balance.toEngineeringString());
        }
        // The due text changes only when the balance crosses zero.
        if ((oldBalance <= 0 && a.balance > 0) || (oldBalance > 0 && a.balance <= 0)) {
            a.updateDueText(a.issueDate, a.dueDate);
        }
        a.itemAdapter.setItems(a.items, a.taxInclusive);
        a.itemAdapter.notifyDataSetChanged();
        a.taxAdapter.currencyCode = a.currencySymbol;
        a.taxAdapter.setItems(a.taxSummaries);
        a.taxAdapter.notifyDataSetChanged();
        dialog.dismiss();
    }
}
