/*
 * Builds the notification list for the activity. It queries notifications for the current user,
 * the current time and the activity's company. For each notification it collects the invoice id
 * into tempIds, fills the item from the invoice row and client record, and counts unread items
 * whose invoice is not deleted. It then copies the results into tempList and sends message 0 to
 * the activity's handler.
 */
package app.invoice.ui;

import android.database.Cursor;
import android.text.TextUtils;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.ui.invoice.NotificationActivity;
import com.elnovel.invoicepro.a.R;

import model.ClientInfo;
import app.model.NotificationItem;

import java.util.ArrayList;

public final class LoadNotificationsTask implements Runnable {
    public final NotificationActivity activity;
    public final ArrayList items;

    public LoadNotificationsTask(NotificationActivity activity, ArrayList items) {
        this.activity = activity;
        this.items = items;
    }

    @Override
    public void run() {
        // The counter and id list are rebuilt from scratch on each run; the items list passed in
        // is appended to, not cleared.
        activity.unreadNumber = 0;
        activity.tempIds.clear();
        long today = System.currentTimeMillis();
        Cursor cursor = activity. database.queryNotifications(MyApplication.userId, today,activity.companyId);
        while (cursor.moveToNext()) {
            NotificationItem item = new NotificationItem();
            String id = cursor.getString(cursor.getColumnIndex("invoice_id"));
            String clientId = cursor.getString(cursor.getColumnIndex("client_id"));
            long date = cursor.getLong(cursor.getColumnIndex("data_date"));
            int hasRead = cursor.getInt(cursor.getColumnIndex("read"));
            // tempIds keeps one entry per invoice even when several notifications share it;
            // MarkAllReadTask iterates this list.
            if(!activity.tempIds.contains(id)){
                activity.tempIds.add(id);
            }
            item.invoiceId = id;
            item.date = date;
            item.read = hasRead;

            // With no invoice row, title, dueDate, deleted and balance keep their defaults, yet
            // the item is still added if its client exists.
            Cursor subCursor = activity. database.getInvoiceCursor(id);
            if (subCursor.getCount() > 0) {
                subCursor.moveToFirst();
                long date1 = subCursor.getLong(subCursor.getColumnIndex("data_date1"));
                int number = subCursor.getInt(subCursor.getColumnIndex("in_number"));
                long deleteDate = subCursor.getLong(subCursor.getColumnIndex("data_deleteAt"));
                double amount = subCursor.getDouble(subCursor.getColumnIndex("balance_amount"));
                // Only unread notifications whose invoice has deleteAt of 0 or less count. For
                // example, unread with deleteAt 0 counts, while unread with a positive deleteAt
                // does not.
                if(hasRead==0&&deleteDate<=0)
                    activity.unreadNumber++;
                String number_name;
                // Example: prefix "INV-" and number 42 give the invoice string followed by "
                // #INV-42"; an empty prefix gives " #42".
                if(!TextUtils.isEmpty(activity.inPrefix))
                    number_name = activity.getResources().getString(R.string.invoice) + " #" + activity.inPrefix+ number;
                else
                    number_name = activity.getResources().getString(R.string.invoice) + " #" + number;
                item.title = number_name;
                item.dueDate = date1;
                item.deleted = deleteDate > 0 ? true : false;
                item.balance = amount;
            }
            subCursor.close();
            ClientInfo clientInfo = activity. database.getClient(clientId);
            // Items whose client lookup returns null are dropped, though their ids stay in tempIds
            // and may already have raised unreadNumber.
            if (clientInfo != null) {
                String clientName = clientInfo.name;
                String clientOrganization = clientInfo.organization;
                String clientEmail = clientInfo.email;
                String clientLogo = clientInfo.photoId;
                item.name = clientName;
                item.clientOrganization = clientOrganization;
                item.email = clientEmail;
                item.avatar = clientLogo;
                items.add(item);
            }
        }
        cursor.close();
        activity.tempList.clear();
        // tempList gets a shallow clone, so later adds to or removals from items do not change its
        // membership.
        activity.tempList.addAll((ArrayList<NotificationItem>) items.clone());
        activity.handler.sendEmptyMessage(0);
    }
}
