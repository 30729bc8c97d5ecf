/*
 * Removes one payment from the AddPaymentActivityTab list after confirmation, then recomputes the
 * balance and paid flag and refreshes the list. For a saved invoice, meaning a non-empty
 * invoiceId, it also marks the payment deleted locally, writes the new balance and records a type
 * 4 history entry holding the removed amount. It then pushes the payment delete, the balance
 * update and the history entry to the cloud on the activity's executor. For an unsaved invoice it
 * only drops the entry at the same position from PendingPayments.payments. That list and
 * activity.payments must therefore stay index-aligned.
 */
package com.elnovel.invoice.ui_tab.invoice;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.aws.DynamoDB.table.InvoiceTable;

import app.invoice.SyncHelper;
import app.invoice.draw.CommonUtils;
import model.InvoiceRecord;
import model.PendingPayments;
import cloud.CloudSync;
import app.util.AppUtils;

import java.math.BigDecimal;
import java.util.Map;
import java.util.UUID;

public final class RemovePaymentClickListener implements DialogInterface.OnClickListener {

    public final AddPaymentActivityTab activity;
    public final int position;

    public RemovePaymentClickListener(AddPaymentActivityTab activity, int position) {
        this.activity = activity;
        this.position = position;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Map<String, Object> map = activity.payments.get(position);
        // The amount is read before the row at position is removed; after removal that index holds
        // a different row or none.
        double removedAmount = CommonUtils.parseMapDouble(map, "amount",new StringBuilder(),"");
        // Balance is the total, minus what was paid before removal, plus the removed amount. It
        // uses BigDecimals built from strings and is rounded half-up to 2 places. For example,
        // total 100, paid 60 and removing 20 give 100 - 60 + 20 = 60.00. paidTotal is reduced only
        // on the next line, so this order matters.
        activity.balance = new BigDecimal("" + activity.totalAmount).subtract(new BigDecimal("" + activity.paidTotal))
                .add(new BigDecimal("" + removedAmount)).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
        activity.paidTotal -= removedAmount;
        activity.payments.remove(position);
        activity.adapter.setItems(activity.payments);
        activity.adapter.notifyDataSetChanged();
        // A balance of exactly 0 or below counts as paid; paidTop is visible only while something
        // is still owed.
        if (activity.balance > 0) {
            activity.isPaid=false;
        } else {
            activity.isPaid=true;
        }
        if (activity.isPaid) {
            activity.paidTop.setVisibility(View.GONE);
        } else {
            activity.paidTop.setVisibility(View.VISIBLE);
        }
        int isNew= Integer.parseInt(map.get("isNew")+"");
        if (!TextUtils.isEmpty(activity.invoiceId)){
            // Final so the background task below can capture it.
            final  String id= map.get("id").toString();
            long now=System.currentTimeMillis();
            activity.database.markPaymentDeleted(id, now);
            activity.database.updateBalance(activity.invoiceId, now, activity.balance);
            String historyId = UUID.randomUUID().toString();
            final InvoiceRecord historyRecord = new InvoiceRecord();
            historyRecord.createAt = now;
            historyRecord.type = 4;
            historyRecord.id = historyId;
            historyRecord.fatherId = activity.invoiceId;
            historyRecord.payAmount = removedAmount;
            historyRecord.syncAt = now;
            activity.database.insertHistory(historyRecord, MyApplication.userId, 0);
            // One try covers all the cloud steps in order, so the first throw skips every later
            // upload and sync mark.
            activity.executor.execute(new Runnable() {
                @Override
                public void run() {
                    long sendTime = AppUtils.getNetworkTime();
                    try {
                        CloudSync.deletePayment(id, sendTime);
                        activity.database.markPaymentSynced(id, sendTime);
                        // activity.balance is read when the task runs, not when it was queued.
                        CloudSync.updateInvoiceBalance(activity.invoiceId, activity.balance, sendTime);
                        activity.database.markInvoiceSynced(activity.invoiceId, sendTime);
                        String jsonStr = SyncHelper.historyToJson(historyRecord);
                        InvoiceTable table = new InvoiceTable();
                        table.setUserID(MyApplication.userId);
                        table.setDataType("4");
                        table.setDataID(historyId);
                        table.setSyncAt(AppUtils.formatIsoDateGmt(sendTime));
                        table.setContentInfo(jsonStr);
                        CloudSync.saveTable(table);
                        activity.database.markHistorySynced(historyId, sendTime);


                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });
        }else {
            // The size check stops a position beyond the pending list from throwing.
            if (PendingPayments.payments.size()>position){
                PendingPayments.payments.remove(position);
            }
        }
        // Only the resultCode field is set here; the activity is not finished.
        activity.resultCode = Activity.RESULT_OK;
    }
}
