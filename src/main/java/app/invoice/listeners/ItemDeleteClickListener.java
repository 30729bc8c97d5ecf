/*
 * Runs when deleting a row of an item list is confirmed. It removes the row from the in-memory
 * list, and also the section header above it when that header would be left empty. It then
 * refreshes or hides the list and marks the item deleted in the local database. When listType is
 * 2, it recomputes the parent invoice or estimate total and unpaid balance from the stored items
 * and writes them back. Finally a background task deletes the item in the cloud and records its
 * sync time; when listType is 2 it also sends the new amounts to the cloud.
 */
package app.invoice.listeners;

import android.content.DialogInterface;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;

import com.elnovel.invoice.MyApplication;

import app.invoice.draw.CommonUtils;
import app.util.AppUtils;
import cloud.CloudSync;
import model.InvoiceItem;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class ItemDeleteClickListener implements DialogInterface.OnClickListener {

    /**
     * Fragment whose items, list view, adapter, database helper, executor, listType and total
     * fields this listener reads and writes.
     */
    public final ItemListFragment owner;
    /**
     * Index in owner.items of the row to delete; the row at position - 1 is read as the one above
     * it.
     */
    public final int position;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        InvoiceItem currentItem = owner.items.get(position);
        final String itemId = currentItem.id;
        // The parent document id is taken from fatherId, or from linkEstimate if fatherId is
        // empty; the choice is made further down.
        final String referenceId = currentItem.fatherId;
        final String part_id = currentItem.linkEstimate;
        InvoiceItem previousItem = owner.items.get(position - 1);
        // Drop the section header too when no rows remain under it
        if (previousItem.itemType == 0) {
            // Headers have itemType 0. The header goes only when the deleted row is last or the
            // next row is also a header. For example, in [H, A, H, B], deleting A removes H and A;
            // in [H, A, B], deleting A keeps H.
            if (position == owner.items.size() - 1) {
                owner.items.remove(position);
                owner.items.remove(previousItem);
            } else {
                InvoiceItem nextItem = owner.items.get(position + 1);
                if (nextItem.itemType == 0) {
                    owner.items.remove(position);
                    owner.items.remove(previousItem);
                } else {
                    owner.items.remove(position);
                }
            }
        } else {
            owner.items.remove(position);
        }

        // An empty list just hides the list view; the adapter is left untouched.
        if (owner.items.size() <= 0) {
            owner.listView.setVisibility(View.GONE);
        } else {
            owner.listView.setVisibility(View.VISIBLE);
            owner.adapter.setItems(owner.items);
            owner.inSearchMode = false; // the list shows items again, so taps read items
            owner.adapter.notifyDataSetChanged();
        }

        // Local device time marks the deletion. The cloud call below uses network time instead.
        final long updateTime = System.currentTimeMillis();
        owner.dbHelper.markItemDeleted(itemId, updateTime);

        // Totals are recomputed only when listType is 2. If both fatherId and linkEstimate are
        // empty, doc_id stays null and this step is skipped.
        if (owner.listType == 2) {
            String doc_id = null;
            if (!TextUtils.isEmpty(referenceId)) {
                doc_id = referenceId;
            } else if (!TextUtils.isEmpty(part_id)) {
                doc_id = part_id;
            }

            // Recompute the document total after the item was removed
            if (!TextUtils.isEmpty(doc_id)) {
                Cursor documentCursor = owner.dbHelper.getInvoiceCursor(doc_id);
                if (documentCursor.getCount() > 0) {
                    int dataType = app.invoice.AppUtils.getIntColumn(documentCursor, "data_type");
                    int taxInclusive = documentCursor.getInt(documentCursor.getColumnIndex("in_tax_inclusive"));
                    int discountCurrencyStyle = documentCursor.getInt(documentCursor.getColumnIndex("item_discount_currency_style"));
                    int discountStyle = documentCursor.getInt(documentCursor.getColumnIndex("item_discount_style"));
                    double discountValue = documentCursor.getDouble(documentCursor.getColumnIndex("item_discount_value"));
                    Cursor itemCursor;
                    // data_type 0 loads the document's lines with getItemsOfInvoice; any other
                    // value uses getItemsOfEstimate.
                    if (dataType == 0) {
                        itemCursor = owner.dbHelper.getItemsOfInvoice(doc_id);
                    } else {
                        itemCursor = owner.dbHelper.getItemsOfEstimate(doc_id);
                    }
                    // Each line's tax rate and rounded total are kept, so tax can be worked out
                    // per line once the document-level discount is known.
                    ArrayList<Map<String, Double>> taxRows = new ArrayList<>();
                    double subtotal = 0.0;
                    while (itemCursor.moveToNext()) {
                        int itemDiscountStyle = itemCursor.getInt(itemCursor.getColumnIndex("item_discount_style"));
                        int itemDiscountCurrencyStyle = itemCursor.getInt(itemCursor.getColumnIndex("item_discount_currency_style"));
                        double itemDiscountValue = itemCursor.getDouble(itemCursor.getColumnIndex("item_discount_value"));
                        double unitPrice = itemCursor.getDouble(itemCursor.getColumnIndex("item_unit_price"));
                        double quantity = itemCursor.getDouble(itemCursor.getColumnIndex("item_quantity"));
                        double taxRate = itemCursor.getDouble(itemCursor.getColumnIndex("item_tax_rate"));
                        BigDecimal itemDiscount;
                        // Line discount: discount style 0 makes it negative, any other style
                        // positive. Currency style 0 treats the value as a percentage of quantity
                        // × price; otherwise it is a fixed amount. Example: style 0, currency
                        // style 0, value 10, price 20, quantity 3 gives 10 × (20 × −3) / 100 =
                        // −6.00.
                        if (itemDiscountStyle == 0) {
                            if (itemDiscountCurrencyStyle == 0) {
                                itemDiscount = CommonUtils.divideWithScale(100, CommonUtils.multiplyBy(itemDiscountValue,
                                        CommonUtils.multiplyBy(unitPrice, new BigDecimal(-quantity))), 5, 4)
                                        .setScale(2, BigDecimal.ROUND_HALF_UP);
                            } else {
                                itemDiscount = new BigDecimal(-itemDiscountValue);
                            }
                        } else {
                            itemDiscount = itemDiscountCurrencyStyle == 0
                                    ? CommonUtils.divideWithScale(100, CommonUtils.multiplyBy(itemDiscountValue,
                                            CommonUtils.multiplyBy(unitPrice, new BigDecimal(quantity))), 5, 4).setScale(2, BigDecimal.ROUND_HALF_UP)
                                    : new BigDecimal(itemDiscountValue);
                        }
                        // Line total is quantity × unit price plus the signed discount, rounded
                        // half-up to 2 places. In the example above it is 60 − 6 = 54.00. These
                        // rounded values sum into subtotal.
                        double lineTotal = new BigDecimal(quantity).multiply(new BigDecimal(unitPrice)).add(itemDiscount)
                                .setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                        subtotal += lineTotal;
                        HashMap<String, Double> taxRow = new HashMap<>();
                        taxRow.put("rate", taxRate);
                        taxRow.put("summary", lineTotal);
                        taxRows.add(taxRow);
                    }
                    itemCursor.close();
                    BigDecimal discount;
                    double discountPercent;
                    // The document discount uses the same sign and currency-style rules. Each
                    // branch sets discountPercent to a signed percentage; a fixed amount is
                    // converted back to one. Example: style 0, fixed 5 on subtotal 50 gives
                    // discount −5 and percent −10. A subtotal of 0 or less yields percent 0, so
                    // there is no division by it.
                    if (discountStyle == 0) {
                        if (discountCurrencyStyle == 0) {
                            discount = CommonUtils.divideWithScale(100, CommonUtils.multiplyBy(discountValue, new BigDecimal(-subtotal)), 5, 4)
                                    .setScale(2, BigDecimal.ROUND_HALF_UP);
                            discountPercent = -discountValue;
                        } else {
                            discountPercent = -discountValue;
                            discount = new BigDecimal(discountPercent);
                            if (!(subtotal > 0.0)) {
                                discountPercent = 0.0;
                            } else {
                                discountPercent = discountPercent * 100.0 / subtotal;
                            }
                        }
                    } else {
                        discountPercent = discountValue;
                        if (discountCurrencyStyle == 0) {
                            discount = CommonUtils.divideWithScale(100, CommonUtils.multiplyBy(discountPercent, new BigDecimal(subtotal)), 5, 4)
                                    .setScale(2, BigDecimal.ROUND_HALF_UP);
                        } else {
                            discount = new BigDecimal(discountPercent);
                            if (!(subtotal > 0.0)) {
                                discountPercent = 0.0;
                            } else {
                                discountPercent = discountPercent * 100.0 / subtotal;
                            }
                        }
                    }
                    // Subtotal plus the signed document discount, before any tax is added.
                    BigDecimal discountedTotal = new BigDecimal(subtotal).add(discount);
                    double taxTotal = 0.0;
                    for (Map<String, Double> taxRow : taxRows) {
                        double rate = taxRow.get("rate");
                        double summary = taxRow.get("summary");
                        BigDecimal taxBase;
                        // Tax-inclusive line totals are first reduced to a pre-tax base of summary
                        // × 100 / (rate + 100); for example, 110 at rate 10 gives 100.
                        if (taxInclusive == 1) {
                            taxBase = app.invoice.AppUtils.multiplyByInt(100, new BigDecimal(summary))
                                    .divide(new BigDecimal(rate + 100.0), 5, BigDecimal.ROUND_HALF_UP);
                        } else {
                            taxBase = new BigDecimal(summary);
                        }
                        // The base is scaled by (100 + discountPercent) / 100, so the document
                        // discount also reduces tax. Tax is then rate × base / 100 at 2 places;
                        // for example, base 100, percent −10 and rate 10 give 9.00.
                        BigDecimal discountedBase = taxBase.multiply(new BigDecimal(discountPercent + 100.0))
                                .divide(new BigDecimal(100));
                        double taxAmount = CommonUtils.divideToDouble(100,
                                new BigDecimal(app.invoice.AppUtils.concatDouble(rate, "")).multiply(discountedBase), 2, 4);
                        taxRow.put("tax_amount", taxAmount);
                        taxTotal += taxAmount;
                    }
                    // The per-line taxes are summed first, then the sum is rounded half-up to 2
                    // places.
                    double roundedTax = new BigDecimal(taxTotal).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                    // Tax-exclusive documents add the tax on top. Tax-inclusive documents keep the
                    // discounted total, since tax is already inside it.
                    double total = taxInclusive == 0
                            ? discountedTotal.add(new BigDecimal(roundedTax)).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue()
                            : discountedTotal.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                    owner.totalCost = total;
                    // owner.totalTax is set to total minus the amount already paid. It and
                    // owner.totalCost are the values the background task later sends to the cloud.
                    double remaining = owner.totalTax = total - owner.dbHelper.getPaidAmount(doc_id);
                    long calcTime = System.currentTimeMillis();
                    owner.dbHelper.updateInvoiceTotal(doc_id, total, remaining, calcTime);
                }
                documentCursor.close();
            }
        }

        // Final copies captured by the background task, which runs after this method has returned.
        final String capturedItemId = itemId;
        final String capturedDocId = referenceId;
        final String capturedPartId = part_id;
        owner.executor.execute(new Runnable() {
            @Override
            public void run() {
                // Network time stamps both the cloud deletion and the local sync time.
                long now = AppUtils.getNetworkTime();
                try {
                    CloudSync.deleteItem(capturedItemId, MyApplication.userId, now);
                    owner.dbHelper.updateItemSyncTime(capturedItemId, now);
                    // Repeats the doc id choice made above. totalCost and totalTax are read from
                    // owner when the task runs, not when it was queued.
                    if (owner.listType == 2) {
                        String doc_id = null;
                        if (!TextUtils.isEmpty(capturedDocId)) {
                            doc_id = capturedDocId;
                        } else if (!TextUtils.isEmpty(capturedPartId)) {
                            doc_id = capturedPartId;
                        }
                        CloudSync.updateAmounts(doc_id, owner.totalCost, owner.totalTax, now);
                        owner.dbHelper.markInvoiceSynced(doc_id, now);
                    }
                } catch (Exception e) {
                    // Failures are only printed. If the cloud delete throws, the local row stays
                    // marked deleted and its sync time is not updated.
                    e.printStackTrace();
                }
            }
        });
    }

    public ItemDeleteClickListener(ItemListFragment owner, int position) {
        this.owner = owner;
        this.position = position;
    }

}
