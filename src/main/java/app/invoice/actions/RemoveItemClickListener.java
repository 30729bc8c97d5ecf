/*
 * Removes one line item after the delete is confirmed and refreshes the money views. The item
 * moves to deletedItems, and its amount comes off the subtotal and off the tax summary with the
 * same rate. recalculateTotals then refreshes tax and total, and the views are rewritten with a
 * balance rounded to two places.
 */
package app.invoice.actions;

import android.app.Dialog;
import android.view.View;

import app.invoice.AppUtils;

import com.elnovel.invoice.ui_tab.invoice.AddInvoiceActivityTab;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Map;

/**
 * Confirms item deletion from the invoice. On confirmation:
 *   1. Moves the item from {@code items} → {@code deletedItems}
 *   2. Subtracts the item amount from {@code subtotal}
 *   3. Decrements the matching tax summary (or removes it if zero)
 *   4. Recalculates tax, subtotal, total, and balance display
 */
public final class RemoveItemClickListener implements View.OnClickListener {

	private final AddInvoiceActivityTab tab;
	private final int index;
	private final double amount;
	private final double rate;
	private final Dialog dialog;

	public RemoveItemClickListener(AddInvoiceActivityTab tab, int index, double amount, double rate, Dialog dialog) {
		this.tab = tab;
		this.index = index;
		this.amount = amount;
		this.rate = rate;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		// The item is read before it is removed, and removing it shifts later items down by one,
		// so index must still point at that item.
		tab.deletedItems.add(tab.items.get(index));
		tab.items.remove(index);
		tab.itemAdapter.setItems(tab.items, tab.taxInclusive);
		tab.itemAdapter.notifyDataSetChanged();
		// With no items left, the payment and amount sections are hidden; nothing here shows them
		// again.
		if (tab.items.size() <= 0) {
			tab.addPaymentLayout.setVisibility(View.GONE);
			tab.amountDataLayout.setVisibility(View.GONE);
		}
		tab.subtotal -= amount;
		// This balance uses the total from before recalculation; it is computed again below after
		// recalculateTotals.
		tab.balanceDue = tab.total - tab.paidAmount;
		app.outline.TextAndExportUtils.setMoneyText(new StringBuilder().append(tab.currencyCode), tab.balanceDue, tab.balanceDueView);
		// iterate over a copy so entries can be removed from the list
		for (Map<String,Double> map : new ArrayList<>(tab.taxSummaries)) {
			double summaryRate = map.get("rate");
			double summary = map.get("summary");
			// Rates are compared with exact double equality; a matching summary that drops to zero
			// or below is removed, e.g. 100 minus 100.
			if (summaryRate == rate) {
				summary -= amount;
				if (summary <= 0) {
					tab.taxSummaries.remove(map);
				}
				else {
					map.put("summary", summary);
				}
			}
			// tax_amount is zeroed in every summary that has the key, not only the matched one.
			if (map.containsKey("tax_amount"))
				map.put("tax_amount", 0.0);
		}
		tab.taxAdapter.setItems(tab.taxSummaries);
		tab.taxAdapter.notifyDataSetChanged();
		tab.recalculateTotals();
		if (tab.taxAmount > 0)
			app.outline.TextAndExportUtils.setMoneyText(new StringBuilder().append(tab.currencyCode), tab.taxAmount, tab.vatView);
		else
			tab.vatView.setText("");
		app.outline.TextAndExportUtils.setMoneyText(new StringBuilder().append(tab.currencyCode), tab.subtotal, tab.subtotalView);
		app.outline.TextAndExportUtils.setMoneyText(new StringBuilder().append(tab.currencyCode), tab.total, tab.totalView);
		tab.balanceDue = tab.total - tab.paidAmount;
		// The balance text goes into BigDecimal and is rounded half up to two places, so a text
		// value of 12.345 becomes 12.35.
		BigDecimal roundedBalance = new BigDecimal(AppUtils.appendDouble(new StringBuilder(), tab.balanceDue, "")).setScale(2, BigDecimal.ROUND_HALF_UP);
		tab.balanceDue = roundedBalance.doubleValue();
		app.outline.TextAndExportUtils.setMoneyText(new StringBuilder().append(tab.currencyCode), tab.balanceDue, tab.balanceDueView);
		dialog.dismiss();
	}
}
