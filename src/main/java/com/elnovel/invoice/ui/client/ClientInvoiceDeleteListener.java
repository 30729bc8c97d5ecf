/*
 * Handles the confirm button of a delete dialog in a client's invoice list. The invoice, its lines
 * and its payments are marked deleted locally with one device timestamp. If the invoice has an
 * estimate link, a history record of type 13 pointing back to it is built, kept in
 * `invoiceList.invoiceRecord` and inserted locally. The list is then reloaded and `refreshHandler`
 * is signalled. A background task deletes the invoice in the cloud, uploads any history record as
 * a data type "4" row, and finally deletes each payment in the cloud one by one.
 */
package com.elnovel.invoice.ui.client;

import android.content.DialogInterface;
import android.text.TextUtils;

import cloud.CloudSync;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.aws.DynamoDB.table.InvoiceTable;

import app.invoice.SyncHelper;

import model.InvoiceRecord;

import app.util.AppUtils;

import java.util.ArrayList;
import java.util.UUID;

public final class ClientInvoiceDeleteListener implements DialogInterface.OnClickListener {
    public final ClientInvoiceList invoiceList;
    public final int position;

    public ClientInvoiceDeleteListener(ClientInvoiceList invoiceList, int position) {
        this.invoiceList = invoiceList;
        this.position = position;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        final String invoiceId = invoiceList.rows.get(position).dataId;
        long updateStamp = System.currentTimeMillis();
        invoiceList.dbHelper.markDeleted(invoiceId, 0, updateStamp);
        invoiceList.dbHelper.markLinesAndPaymentsDeleted(invoiceId, updateStamp);

        // The field is cleared first so that a record from an earlier delete is not uploaded for
        // this invoice.
        invoiceList.invoiceRecord = null;
        String archiveId = invoiceList.dbHelper.getEstimateLinkId(invoiceId);
        // An empty or null link id means there is no linked estimate, so no history record is
        // written.
        if (!TextUtils.isEmpty(archiveId)) {
            String uid = UUID.randomUUID().toString();
            invoiceList.invoiceRecord = new InvoiceRecord();
            invoiceList.invoiceRecord.createAt = updateStamp;
            invoiceList.invoiceRecord.type = 13;
            invoiceList.invoiceRecord.id = uid;
            invoiceList.invoiceRecord.linkId = archiveId;
            invoiceList.invoiceRecord.fatherId = invoiceId;
            invoiceList.invoiceRecord.syncAt = updateStamp;
            invoiceList.dbHelper.insertHistory(invoiceList.invoiceRecord, MyApplication.userId, 0);
        }

        ClientInvoiceList.loadInvoices(invoiceList, invoiceList.listType);
        invoiceList.refreshHandler.sendEmptyMessage(0);

        // The field is copied into a final local because the runnable runs later, and another
        // delete may replace or clear the field in the meantime.
        final InvoiceRecord historyRecord = invoiceList.invoiceRecord;
        invoiceList.executor.execute(new Runnable() {
            @Override
            public void run() {
                // One network timestamp is shared by the invoice, history and payment sync marks
                // of this delete.
                long syncAt = AppUtils.getNetworkTime();
                try {
                    CloudSync.deleteItem(invoiceId, MyApplication.userId, syncAt);
                    invoiceList.dbHelper.markInvoiceSynced(invoiceId, syncAt);
                    if (historyRecord != null) {
                        String contentInfo = SyncHelper.historyToJson(historyRecord);
                        InvoiceTable record = new InvoiceTable();
                        record.setUserID(MyApplication.userId);
                        record.setDataType("4");
                        record.setDataID(historyRecord.id);
                        record.setSyncAt(AppUtils.formatIsoDateGmt(syncAt));
                        record.setContentInfo(contentInfo);
                        CloudSync.saveTable(record);
                        // The sync time is recorded only after saveTable returns without an
                        // exception.
                        invoiceList.dbHelper.markHistorySynced(historyRecord.id, syncAt);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // This loop sits outside the first try, so payments are still deleted in the cloud
                // even if the invoice or history upload threw. Each payment has its own try, so
                // one failure does not stop the rest.
                ArrayList<String> dataIdList = invoiceList.dbHelper.getPaymentIds(invoiceId);
                for (String dataId : dataIdList) {
                    try {
                        CloudSync.deleteItem(dataId, MyApplication.userId, syncAt);
                        invoiceList.dbHelper.markPaymentSynced(dataId, syncAt);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }
}
