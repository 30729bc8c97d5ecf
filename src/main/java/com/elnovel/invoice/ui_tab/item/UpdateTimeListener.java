/*
 * Saves changes to an existing time entry when clicked. It rebuilds the InvoiceItem from the
 * owning NewTimeActivityTab, keeping the stored itemId and createdAt, and writes it with
 * updateTimeEntry. It recalculates totals for the parent record and the linked estimate when their
 * ids are set, then queues the cloud update and finishes with save_new set to false. The local
 * sync time is written only after the cloud update succeeds.
 */
package com.elnovel.invoice.ui_tab.item;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import com.elnovel.invoicepro.a.R;

import model.InvoiceItem;
import cloud.CloudSync;
import app.util.AppUtils;
import android.app.Activity;

public final class UpdateTimeListener implements View.OnClickListener {
    public final NewTimeActivityTab tab;

    public UpdateTimeListener(NewTimeActivityTab tab) {
        this.tab = tab;
    }

    @Override
    public void onClick(View view) {
        long nowMillis = System.currentTimeMillis();
        final InvoiceItem item = new InvoiceItem();
        item.clientId = this.tab.clientId;
        item.date0 = this.tab.startMillis;
        item.date1 = this.tab.endMillis;
        item.description = this.tab.description;
        item.timeIsAllDay = this.tab.allDay;
        item.type = 2;
        // Duration becomes the quantity, and the unit below is days when allDay is 1 and hours
        // otherwise, matching a new entry.
        item.quantity = this.tab.duration;
        item.createAt = this.tab.createdAt;
        if (item.timeIsAllDay == 1) {
            item.unitType = this.tab.getResources().getString(R.string.day_type);
        } else {
            item.unitType = this.tab.getResources().getString(R.string.hour_type);
        }
        item.id = this.tab.itemId;
        item.editAt = nowMillis;
        item.attribute0 = this.tab.attribute0;
        item.attribute1 = this.tab.attribute1;
        item.attribute2 = this.tab.attribute2;
        item.attribute3 = this.tab.attribute3;
        item.attribute4 = this.tab.attribute4;
        item.attachment = this.tab.attachment;
        // The entry is written before both recalculations below, so they run against the edited
        // local data.
        this.tab.database.updateTimeEntry(item);

        // A null or empty id skips that recalculation; the parent and the linked estimate are
        // checked independently.
        if (!TextUtils.isEmpty(this.tab.fatherId)) {
            NewTimeActivityTab timeTab = this.tab;
            NewTimeActivityTab.recalculateTotals(timeTab, timeTab.fatherId);
        }

        if (!TextUtils.isEmpty(this.tab.linkEstimate)) {
            NewTimeActivityTab timeTab = this.tab;
            NewTimeActivityTab.recalculateTotals(timeTab, timeTab.linkEstimate);
        }

        this.tab.executor.execute(new Runnable() {
            @Override
            public final void run() {
                long nowGMTDate = AppUtils.getNetworkTime();

                try {
                    CloudSync.updateItem(item, nowGMTDate);
                    // Reached only if updateItem did not throw.
                    UpdateTimeListener.this.tab.database.updateItemSyncTime(item.id, nowGMTDate);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        this.tab.saveDialog.dismiss();
        Intent intent = new Intent();
        // false tells the caller an existing entry was edited, where AddTimeListener sends true.
        intent.putExtra("save_new", false);
        this.tab.setResult(Activity.RESULT_OK, intent);
        this.tab.finish();
    }
}
