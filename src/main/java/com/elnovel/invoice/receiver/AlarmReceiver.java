package com.elnovel.invoice.receiver;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import app.invoice.InvoiceDao;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elnovel.invoice.ui.login.ActivityEmpty;
import com.elnovel.invoicepro.a.R;

import org.json.JSONObject;

import app.util.AppUtils;
import model.ClientInfo;

/**
 * Fires when an invoice reminder set by ReminderActivity(Tab) or SyncHelper comes due (extras
 * "date": the reminder time, "data_id": the invoice). It posts a notification "Invoice #<prefix><n>"
 * with the client's name; tapping it starts ActivityEmpty with action show_invoice_details,
 * data_id and remindDate, which opens the invoice and marks this reminder read. Open screens learn
 * of it through the local broadcast "new_notification" (extra "invoiceID"). Reminders of deleted
 * invoices post nothing.
 */
public class AlarmReceiver extends BroadcastReceiver {
    public static final String CHANNEL_ID = "invoice_reminder";

    /**
     * The data of an invoice's reminder intents, so that each invoice has its own alarm and
     * notification tap target; setting and cancelling an alarm both use it.
     */
    public static android.net.Uri reminderData(String invoiceId) {
        return android.net.Uri.parse("invoice:" + invoiceId);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String invoiceId = intent.getStringExtra("data_id");
        long remindDate = intent.getLongExtra("date", 0L);
        InvoiceDao db = new InvoiceDao(context);
        String title = context.getString(R.string.invoice);
        String clientName = null;
        Cursor cursor = db.getInvoiceCursor(invoiceId);
        try {
            if (!cursor.moveToFirst() || cursor.getLong(cursor.getColumnIndex("data_deleteAt")) > 0) {
                return;
            }
            String prefix = "";
            String userId = context.getSharedPreferences("com.appxy.invoice", Context.MODE_PRIVATE).getString("userID", null);
            String settings = db.getNumberingInfo(userId);
            if (!TextUtils.isEmpty(settings)) {
                try {
                    prefix = new JSONObject(settings).optString("in_prefix");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            title = title + " #" + prefix + cursor.getInt(cursor.getColumnIndex("in_number"));
            ClientInfo client = db.getClient(cursor.getString(cursor.getColumnIndex("data_client_id")));
            if (client != null) {
                clientName = client.name;
            }
        } finally {
            cursor.close();
        }

        Intent open = new Intent(context, ActivityEmpty.class);
        open.putExtra("action", "show_invoice_details");
        open.putExtra("data_id", invoiceId);
        open.putExtra("remindDate", remindDate);
        open.setData(reminderData(invoiceId));
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Same request-code rule as the alarm: the reminder time modulo 100,000,000.
        int code = (int) (remindDate % 100000000L);
        PendingIntent contentIntent = PendingIntent.getActivity(context, code, open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        if (AppUtils.checkLicense(context)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                        context.getString(R.string.reminder), NotificationManager.IMPORTANCE_DEFAULT));
            }
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(title)
                    .setContentText(clientName)
                    .setWhen(remindDate)
                    .setContentIntent(contentIntent)
                    .setAutoCancel(true);
            NotificationManagerCompat.from(context).notify(invoiceId, code, builder.build());
        }

        Intent changed = new Intent("new_notification");
        changed.putExtra("invoiceID", invoiceId);
        LocalBroadcastManager.getInstance(context).sendBroadcast(changed);
    }
}
