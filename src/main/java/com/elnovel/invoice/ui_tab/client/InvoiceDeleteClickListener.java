/*
 * Handles the confirm button for deleting an invoice from ClientInvoiceListTab. It marks the
 * invoice and its lines and payments deleted locally, may add a type 13 history entry, and reloads
 * the list on the calling thread. It then queues the cloud delete of the invoice, its history
 * entry and each payment on the list's executor.
 */
package com.elnovel.invoice.ui_tab.client;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.aws.DynamoDB.table.InvoiceTable;

import app.invoice.SyncHelper;
import model.InvoiceRecord;
import cloud.CloudSync;
import app.util.AppUtils;

import java.util.ArrayList;
import java.util.UUID;

/**
 * 删除发票确认对话框的点击回调
 */

public final class InvoiceDeleteClickListener implements DialogInterface.OnClickListener {
    public final ClientInvoiceListTab listTab;
    /**
     * Row position at the time of the long press; it is resolved to an invoice id only when the
     * user confirms.
     */
    public final int position;

    public InvoiceDeleteClickListener(ClientInvoiceListTab listTab, int position) {

        this.listTab = listTab;
        this.position = position;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Resolved from the rows on screen at confirm time, so a reload between the long press and
        // the confirm changes which row this position points to.
        final String invoiceId = listTab.invoiceItems.get(position).dataId;
        final long now = System.currentTimeMillis();
        listTab.dataHelper.markDeleted(invoiceId, 0, now);
        // Local deletes happen at once with the device clock, before any cloud step.
        listTab.dataHelper.markLinesAndPaymentsDeleted(invoiceId, now);

        // A type 13 history entry is made only when getEstimateLinkId returns non-empty text. Otherwise
        // pendingRecord stays null and the upload skips the history push.
        listTab.pendingRecord = null;
        final String historyContent = listTab.dataHelper.getEstimateLinkId(invoiceId);
        if (!TextUtils.isEmpty(historyContent)) {
            final String historyId = UUID.randomUUID().toString();
            InvoiceRecord record = new InvoiceRecord();
            listTab.pendingRecord = record;
            record.createAt = now;
            record.type = 13;
            record.id = historyId;
            record.linkId = historyContent;
            // fatherId keeps the invoice id, because linkId holds the returned text.
            record.fatherId = invoiceId;
            record.syncAt = now;

            listTab.dataHelper.insertHistory(record, MyApplication.userId, 0);
        }
        // Runs the load synchronously on this thread; it still posts the row swap to
        // refreshHandler ahead of message 0.
        ClientInvoiceListTab.loadInvoices(listTab,listTab.listType);
        listTab.refreshHandler.sendEmptyMessage(0);

        listTab.resultCode = Activity.RESULT_OK;
        // The task reads the record made by this delete, even if a second delete replaces
        // listTab.pendingRecord before it runs.
        final InvoiceRecord pending = listTab.pendingRecord;
        listTab.executor.execute(new Runnable() {
            @Override
            public void run() {
                // Network time stamps every cloud delete and sync mark in this task.
                final long time = AppUtils.getNetworkTime();
                try {
                    CloudSync.deleteItem(invoiceId, MyApplication.userId, time);
                    listTab.dataHelper.markInvoiceSynced(invoiceId, time);
                    // The history push is inside the same try as the invoice delete, so it is
                    // skipped if the invoice delete throws.
                    if (pending != null) {
                        String historyContentJson = SyncHelper.historyToJson(pending);
                        InvoiceTable historyTable = new InvoiceTable();
                        historyTable.setUserID(MyApplication.userId);
                        historyTable.setDataType("4");
                        historyTable.setDataID(pending.id);
                        historyTable.setSyncAt(AppUtils.formatIsoDateGmt(time));
                        historyTable.setContentInfo(historyContentJson);
                        CloudSync.saveTable(historyTable);
                        listTab.dataHelper.markHistorySynced(pending.id, time);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Payment ids are read after the local delete; each payment is removed in the
                // cloud with its own try, so one failure does not stop the rest.
                ArrayList<String> paymentIds = listTab.dataHelper.getPaymentIds(invoiceId);
                for (String payId : paymentIds) {
                    try {
                        CloudSync.deleteItem(payId, MyApplication.userId, time);
                        listTab.dataHelper.markPaymentSynced(payId, time);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }
}
