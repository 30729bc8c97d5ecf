/*
 * Confirms the deletion of one list row. It removes the row, and the section header above it when
 * that header would be left empty, refreshes the adapter and marks the item deleted in the local
 * database. For time items (mode 2) it then recomputes the linked invoice or estimate from its
 * remaining items, including line and document discounts and inclusive or exclusive tax, and
 * stores the new total and balance. Finally it queues a task on the fragment's single-thread
 * executor that sends the deletion and any new amounts to the cloud and records sync times
 * locally.
 */
package app.expense;

import android.content.DialogInterface;
import android.database.Cursor;
import android.text.TextUtils;

import com.elnovel.invoice.MyApplication;

import model.InvoiceItem;
import cloud.CloudSync;
import app.util.AppUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Positive-button handler for the delete confirmation; position is the index into owner.items
 * captured when the row was long-pressed.
 */
public final class ItemDeleteListener implements DialogInterface.OnClickListener {

    public final ItemListFragment owner;
    public final int position;

    public ItemDeleteListener(ItemListFragment owner, int position) {
        this.owner = owner;
        this.position = position;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {

        final InvoiceItem item = owner.items.get(position);
        final String itemId = item.id;
        final String invoiceId = item.fatherId;
        final String billId = item.linkEstimate;

        // Reads the row above, so position must be at least 1 for a row to exist there.
        final InvoiceItem itemData = owner.items.get(position - 1);

        //the previous row is a section header
        if (itemData.itemType == 0) {

            // A header is dropped only when the deleted row was its sole entry: in [A, apple, B,
            // banana], deleting banana (index 3) hits the last row, so banana and header B both
            // go; deleting apple (index 1) finds header B next, so header A goes as well.
            if (position == (owner.items.size() - 1)){//the last row
                owner.items.remove(position);
                // The header sits before position, so removing it by object after the index
                // removal still finds the right row.
                owner.items.remove(itemData);
            }else{//still has data behind
                InvoiceItem nextData = owner.items.get(position + 1);//the next data
                if (nextData.itemType == 0){//the next data is section data
                    owner.items.remove(position);
                    owner.items.remove(itemData);
                }else{
                    owner.items.remove(position);
                }
            }

        } else {
            owner.items.remove(position);
        }

        // The edited list goes to the adapter before any database work, so the row vanishes at
        // once.
        owner.adapter.setItems(owner.items);
        owner.adapter.notifyDataSetChanged();

        final long updatedTime = System.currentTimeMillis();

        // This local timestamp is separate from the cloud call, which fetches its own network time
        // below.
        owner.database.markItemDeleted(itemId, updatedTime);

        // One-element arrays let the conditionally set totals reach the anonymous Runnable, which
        // can only capture effectively final locals; totalsComputed stays false when no linked id
        // exists or the document row is missing.
        final double[] linkedTotals = new double[2];
        final boolean[] totalsComputed = new boolean[1];

        //update balance
        if (owner.mode == 2) {
            // The parent invoice id wins over the linked estimate id; with neither set, no totals
            // are recomputed.
            String linkId = null;
            if (!TextUtils.isEmpty(invoiceId)) {
                linkId = invoiceId;
            } else if (!TextUtils.isEmpty(billId)) {
                linkId = billId;
            }

            if (!TextUtils.isEmpty(linkId)) {
                final String dataId = linkId;

                Cursor cursor = owner.database.getInvoiceCursor(dataId);
                if (cursor.getCount() > 0) {
                    // data_type 0 loads the invoice's items and any other value the estimate's
                    // items; the document-level discount settings come from this same row.
                    int dataType = app.invoice.AppUtils.getIntColumn(cursor, "data_type");

                    int inTaxInclusive = cursor.getInt(cursor.getColumnIndex("in_tax_inclusive"));
                    int discountCurrencyStyle = cursor.getInt(cursor.getColumnIndex("item_discount_currency_style"));
                    int discountStyle = cursor.getInt(cursor.getColumnIndex("item_discount_style"));
                    double discount = cursor.getDouble(cursor.getColumnIndex("item_discount_value"));

                    Cursor itemCursor;
                    if (dataType == 0) {
                        itemCursor = owner.database.getItemsOfInvoice(dataId);
                    } else {
                        itemCursor = owner.database.getItemsOfEstimate(dataId);
                    }

                    ArrayList<HashMap<String, Object>> taxes = new ArrayList<>();
                    double totalPriceWithoutTax = 0;

                    // Each remaining item's line total is quantity times unit price plus a signed
                    // discount, rounded half-up to 2 places; e.g. 2 x 10.00 with a subtracting 10%
                    // discount gives a discount of -2.00 and a row of 18.00. Each row total and
                    // its tax rate are kept for the tax pass.
                    while (itemCursor.moveToNext()) {
                        int itemDiscountStyle = itemCursor.getInt(itemCursor.getColumnIndex("item_discount_style"));
                        int itemDiscountCurrencyStyle = itemCursor.getInt(itemCursor.getColumnIndex("item_discount_currency_style"));
                        double itemDiscount = itemCursor.getDouble(itemCursor.getColumnIndex("item_discount_value"));

                        double unitPrice = itemCursor.getDouble(itemCursor.getColumnIndex("item_unit_price"));;
                        double quantity = itemCursor.getDouble(itemCursor.getColumnIndex("item_quantity"));;
                        double taxRate = itemCursor.getDouble(itemCursor.getColumnIndex("item_tax_rate"));;

                        BigDecimal discountBigDecimal;

                        if (itemDiscountStyle == 0) {//style 0 subtracts the discount; currency style 0 means a percentage
                            if (itemDiscountCurrencyStyle == 0) {
                                discountBigDecimal = new BigDecimal(-quantity).multiply(new BigDecimal(unitPrice));
                                discountBigDecimal = discountBigDecimal.multiply(new BigDecimal(itemDiscount));
                                discountBigDecimal = discountBigDecimal.divide(new BigDecimal(100), 5, BigDecimal.ROUND_HALF_UP);
                                discountBigDecimal = discountBigDecimal.setScale(2, BigDecimal.ROUND_HALF_UP);
                            } else {
                                // A non-zero currency style treats the value as a fixed amount, so
                                // the row gets -itemDiscount whatever the quantity.
                                discountBigDecimal = new BigDecimal(-itemDiscount);
                            }
                        } else {
                            if (itemDiscountCurrencyStyle == 0) {
                                discountBigDecimal = new BigDecimal(quantity).multiply(new BigDecimal(unitPrice));
                                discountBigDecimal = discountBigDecimal.multiply(new BigDecimal(itemDiscount));
                                discountBigDecimal = discountBigDecimal.divide(new BigDecimal(100), 5, BigDecimal.ROUND_HALF_UP);
                                discountBigDecimal = discountBigDecimal.setScale(2, BigDecimal.ROUND_HALF_UP);
                            } else {
                                discountBigDecimal = new BigDecimal(itemDiscount);
                            }
                        }

                        BigDecimal priceBigDecimal = new BigDecimal(quantity).multiply(new BigDecimal(unitPrice));
                        priceBigDecimal = priceBigDecimal.add(discountBigDecimal);
                        priceBigDecimal = priceBigDecimal.setScale(2, BigDecimal.ROUND_HALF_UP);

                        double summary = priceBigDecimal.doubleValue();

                        totalPriceWithoutTax += summary;

                        HashMap<String, Object> taxItem = new HashMap<>();
                        taxItem.put("rate", taxRate);
                        taxItem.put("summary", summary);
                        taxes.add(taxItem);
                    }

                    itemCursor.close();

                    //afterwards discount holds the signed percentage applied to each row
                    BigDecimal discountBigDecimal;
                    // The document discount is applied to the pre-tax subtotal the same way, and a
                    // fixed amount is also turned into a percentage of that subtotal: a
                    // subtracting 5.00 on 100.00 gives discountBigDecimal -5 and discount -5.
                    if (discountStyle == 0) {
                        if (discountCurrencyStyle == 0) {
                            discountBigDecimal = new BigDecimal(-discount).multiply(new BigDecimal(totalPriceWithoutTax));
                            discountBigDecimal = discountBigDecimal.divide(new BigDecimal(100), 5, BigDecimal.ROUND_HALF_UP);
                            discountBigDecimal = discountBigDecimal.setScale(2, BigDecimal.ROUND_HALF_UP);
                            discount = -discount;
                        } else {
                            discountBigDecimal = new BigDecimal(-discount);
                            discount = (-discount * 100) / totalPriceWithoutTax;
                        }
                    } else {
                        if (discountCurrencyStyle == 0) {
                            discountBigDecimal = new BigDecimal(discount).multiply(new BigDecimal(totalPriceWithoutTax));
                            discountBigDecimal = discountBigDecimal.divide(new BigDecimal(100), 5, BigDecimal.ROUND_HALF_UP);
                            discountBigDecimal = discountBigDecimal.setScale(2, BigDecimal.ROUND_HALF_UP);
                        } else {
                            discountBigDecimal = new BigDecimal(discount);
                            discount = (discount * 100) / totalPriceWithoutTax;
                        }
                    }

                    // Subtotal after the document discount, kept unrounded until the final total.
                    BigDecimal subtotalPriceWithoutTaxBigDecimal = new BigDecimal(totalPriceWithoutTax);
                    subtotalPriceWithoutTaxBigDecimal = subtotalPriceWithoutTaxBigDecimal.add(discountBigDecimal);

                    double totalTaxValue = 0;
                    // Tax is taken per row on that row's share after the document discount: with
                    // discount -5 each row is scaled by 95/100 before its rate is applied.
                    for(HashMap<String, Object> taxMap : taxes){
                        double rate = (double) taxMap.get("rate");
                        double realRow = (double) taxMap.get("summary");

                        BigDecimal realRowBigDecimal = new BigDecimal(realRow);
                        // For inclusive prices the tax is first taken out of the row: 18.00 at
                        // rate 10 becomes 18 x 100 / 110 = 16.36364, kept to 5 places.
                        if (inTaxInclusive == 1) {//inclusive price
                            BigDecimal p = new BigDecimal(realRow);
                            p = p.multiply(new BigDecimal(100));
                            p = p.divide(new BigDecimal(100 + rate), 5, BigDecimal.ROUND_HALF_UP);
                            realRowBigDecimal = p;
                        }

                        BigDecimal tempPriceBigDecimal = new BigDecimal(discount + 100).multiply(realRowBigDecimal);

                        tempPriceBigDecimal = tempPriceBigDecimal.divide(new BigDecimal(100));

                        // The rate is made into a BigDecimal from the text concatDouble returns,
                        // not from the double itself.
                        BigDecimal taxRateBigDecimal = new BigDecimal(app.invoice.AppUtils.concatDouble(rate, ""));
                        BigDecimal taxAmountBigDecimal = tempPriceBigDecimal.multiply(taxRateBigDecimal);

                        // Each row's tax is rounded half-up to 2 places; exclusive 18.00 at rate
                        // 10 with no document discount gives 1.80.
                        taxAmountBigDecimal = taxAmountBigDecimal.divide(new BigDecimal(100), 2, BigDecimal.ROUND_HALF_UP);
                        double taxAmount = taxAmountBigDecimal.doubleValue();

                        taxMap.put("tax_amount", taxAmount);

                        totalTaxValue += taxAmount;
                    }

                    BigDecimal totalTaxValueBigDecimal = new BigDecimal(totalTaxValue).setScale(2, BigDecimal.ROUND_HALF_UP);
                    totalTaxValue = totalTaxValueBigDecimal.doubleValue();

                    double totalAmount;
                    // Exclusive prices add tax onto the discounted subtotal; inclusive prices
                    // already contain it, so the total is just the discounted subtotal and the
                    // computed tax is not added again.
                    if (inTaxInclusive == 0) {
                        BigDecimal totalPriceBigDecimal = subtotalPriceWithoutTaxBigDecimal.add(new BigDecimal(totalTaxValue));
                        totalAmount = totalPriceBigDecimal.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                    } else {
                        totalAmount = subtotalPriceWithoutTaxBigDecimal.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                    }

                    // Stored on the fragment, and copied for the background task below, which
                    // reads the copies for the balance sync.
                    owner.totalAmount = totalAmount;
                    // The balance is the new total minus what getPaidAmount reports for the
                    // document, so it goes negative when payments exceed the reduced total.
                    owner.balance = totalAmount - owner.database.getPaidAmount(dataId);
                    linkedTotals[0] = owner.totalAmount;
                    linkedTotals[1] = owner.balance;
                    totalsComputed[0] = true;
                    long time = System.currentTimeMillis();
                    // Total and balance are written locally with a fresh timestamp, separate from
                    // the item's deletion time.
                    owner.database.updateInvoiceTotal(dataId, owner.totalAmount, owner.balance, time);
                }
                // Closed after the count check, so it is released whether or not the document row
                // existed.
                cursor.close();
            }
        }

        // Runs on the fragment's single-thread executor, so it waits behind any queued reloadItems
        // tasks and never overlaps them.
        owner.executor.execute(new Runnable() {
            @Override
            public void run() {

                // The same network time goes to the cloud calls and to the local sync stamps.
                long now = AppUtils.getNetworkTime();

                try {
                    CloudSync.deleteItem(itemId, MyApplication.userId, now);
                    // Reached only after deleteItem returned without throwing.
                    owner.database.updateItemSyncTime(itemId, now);

                    //update balance
                    if (owner.mode == 2 && totalsComputed[0]){
                        // The link id is resolved again with the same preference; totalsComputed
                        // being true means it was non-empty on the UI thread.
                        String linkId = null;
                        if (!TextUtils.isEmpty(invoiceId)){
                            linkId = invoiceId;
                        }else if (!TextUtils.isEmpty(billId)){
                            linkId = billId;
                        }

                        CloudSync.updateAmounts(linkId, linkedTotals[0], linkedTotals[1], now);
                        owner.database.markInvoiceSynced(linkId, now);
                    }

                } catch (Exception e) {
                    // A failure in either cloud call or the local updates is only logged; sync
                    // times not yet reached stay unchanged, and nothing here retries.
                    e.printStackTrace();
                }
            }
        });
    }
}
