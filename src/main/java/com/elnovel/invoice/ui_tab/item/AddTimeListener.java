/*
 * Saves a new time entry when clicked. The handler builds an InvoiceItem from the times, client,
 * duration and attributes on the owning NewTimeActivityTab, inserts it locally, and queues a cloud
 * save on the tab's executor before finishing with a result. The background task wraps the item's
 * JSON in an InvoiceTable and writes the network-time sync stamp locally only if saveTable
 * succeeds.
 */
package com.elnovel.invoice.ui_tab.item;

import android.content.Intent;
import android.view.View;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.aws.DynamoDB.table.InvoiceTable;
import com.elnovel.invoicepro.a.R;

import app.invoice.SyncHelper;
import model.InvoiceItem;
import cloud.CloudSync;
import app.util.AppUtils;

import java.util.UUID;
import android.app.Activity;

public final class AddTimeListener implements View.OnClickListener {
    public final NewTimeActivityTab tab;

    public AddTimeListener(NewTimeActivityTab tab) {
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
        // The entry's duration is its quantity, as in a new entry's save.
        item.quantity = this.tab.duration;
        // An allDay of 1 labels the entry in days, and any other value labels it in hours.
        if (item.timeIsAllDay == 1) {
            item.unitType = this.tab.getResources().getString(R.string.day_type);
        } else {
            item.unitType = this.tab.getResources().getString(R.string.hour_type);
        }
        // The new id is also written back to tab.itemId, so the tab holds the id of the entry just
        // created.
        this.tab.itemId = UUID.randomUUID().toString();
        item.id = this.tab.itemId;
        item.createAt = nowMillis;
        item.editAt = nowMillis;
        item.attribute0 = this.tab.attribute0;
        item.attribute1 = this.tab.attribute1;
        item.attribute2 = this.tab.attribute2;
        item.attribute3 = this.tab.attribute3;
        item.attribute4 = this.tab.attribute4;
        item.attachment = this.tab.attachment;
        // The local insert runs synchronously before the cloud task, so the entry stays on the
        // device if the upload fails.
        this.tab.database.insertItem(item, MyApplication.userId, 0);
        this.tab.executor.execute(new Runnable() {
            @Override
            public final void run() {
                // One network-time value is used for both the cloud row's SyncAt and the local
                // sync time.
                long nowGMTDate = AppUtils.getNetworkTime();
                String data = SyncHelper.itemToJson(item);
                InvoiceTable table = new InvoiceTable();
                table.setUserID(MyApplication.userId);
                // item.id is read inside the Runnable; it equals the tab.itemId set above.
                table.setDataID(item.id);
                table.setContentInfo(data);
                table.setSyncAt(AppUtils.formatIsoDateGmt(nowGMTDate));
                table.setDataType("2");
                try {
                    CloudSync.saveTable(table);
                    AddTimeListener.this.tab.database.updateItemSyncTime(item.id, nowGMTDate);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        this.tab.saveDialog.dismiss();
        Intent intent = new Intent();
        // save_new of true tells the caller a new entry was created; UpdateTimeListener sends
        // false.
        intent.putExtra("save_new", true);
        this.tab.setResult(Activity.RESULT_OK, intent);
        this.tab.finish();
    }
}
