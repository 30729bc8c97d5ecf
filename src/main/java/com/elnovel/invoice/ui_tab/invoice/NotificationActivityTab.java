/*
 * Shows the user's notifications with call, text and email actions, and keeps the toolbar subtitle
 * in step with an unread counter. Loading, mark-all-read and clearing run as separate tasks on one
 * single-thread executor. refreshHandler applies results on the UI thread: message 0 shows the
 * list or the empty view, and message 1 empties everything. markRead updates the item and the
 * counter at once, writes the read flag, and then rebuilds, stores and uploads the invoice's read
 * log in the background. Tapping a notification opens InvoiceDetailActivityTab with request code
 * 910, and onActivityResult re-checks that item's read state.
 */
package com.elnovel.invoice.ui_tab.invoice;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import app.invoice.InvoiceDao;

import app.adapter.NotificationAdapter;
import app.callback.OnItemActionListener;
import app.invoice.actions.NotificationClearTask;
import app.invoice.actions.NotificationLoadTask;
import app.invoice.actions.NotificationSyncTask;
import app.list.PasswordLockActivity;
import app.model.NotificationItem;
import cloud.CloudSync;
import app.util.AppUtils;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoicepro.a.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通知列表
 */
public class NotificationActivityTab extends PasswordLockActivity {
    public InvoiceDao database;
    public NotificationAdapter adapter;
    public ArrayList<NotificationItem> notifications;
    /**
     * Starts empty here.
     */
    public ArrayList<String> pendingKeys;
    /**
     * Decremented by one per item marked read, and set to 0 by mark-all.
     */
    public int unreadCount = 0;
    public ExecutorService executor;
    public String companyId;
    public String inPrefix;
    public Toolbar toolbar;
    public ListView listView;
    public TextView emptyView;
    public static final int NO_POSITION = 0;
    /**
     * -1 means no item has been opened. onActivityResult ignores any position outside the list.
     */
    public int selectedPosition = -1;
    /**
     * Bound to the looper of the constructing thread, so background tasks can post UI updates
     * here.
     */
    public Handler refreshHandler = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    // On an empty list, the subtitle is left as it was.
                    if (notifications.size() <= 0) {
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        listView.setVisibility(View.VISIBLE);
                        emptyView.setVisibility(View.GONE);
                        adapter.setItems(notifications);
                        adapter.notifyDataSetChanged();
                        if (unreadCount > 0) {
                            toolbar.setSubtitle(unreadCount + " " + getResources().getString(R.string.unread));
                        } else {
                            toolbar.setSubtitle(getResources().getString(R.string.all_read));
                        }
                    }
                    break;
                case 1:
                    notifications.clear();
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                    // Also clears the unread text, since no items remain.
                    toolbar.setSubtitle("");
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);
        setDialogSize();
        executor = Executors.newSingleThreadExecutor();
        database = new InvoiceDao(this);
        AppUtils.getStorageDirPath(this);
        companyId = MyApplication.companyId;
        notifications = new ArrayList<>();
        pendingKeys = new ArrayList<>();
        toolbar = findViewById(R.id.toolbar);
        toolbar.setVisibility(View.VISIBLE);
        setSupportActionBar(toolbar);
        listView = findViewById(R.id.listView);
        emptyView = findViewById(R.id.no_data);
        View foot = LayoutInflater.from(this).inflate(R.layout.list_end_foot, null);
        // The footer is added as non-selectable, so clicks on it never reach the item listener.
        // With no headers, list positions match indexes into notifications.
        listView.addFooterView(foot, null, false);
        listView.setFooterDividersEnabled(false);
        adapter = new NotificationAdapter(this);
        listView.setAdapter(adapter);
        listView.setDividerHeight(0);
        // Each callback gets the index of the row in notifications. It starts the matching app and
        // then marks the item read if it was unread.
        adapter.listener = new OnItemActionListener() {
            @Override
            public void onCall(final int position) {
                NotificationItem notification = notifications.get(position);
                String phone = notification.phone;
                // The notification's date is the value passed as dataId, which markRead uses
                // together with invoiceId to identify the reminder.
                long dataId = notification.date;
                int hasRead = notification.read;
                String changeKey = notification.invoiceId;
                Uri uri = Uri.parse("tel:" + phone);
                // ACTION_DIAL opens the dialer with the number filled in, without placing the
                // call.
                Intent intent = new Intent(Intent.ACTION_DIAL, uri);
                startActivity(intent);
                if (hasRead == 0) {
                    markRead(position, dataId, changeKey);
                }
            }

            @Override
            public void onMessage(final int position) {
                NotificationItem notification = notifications.get(position);
                String phone = notification.phone;
                long dataId = notification.date;
                int hasRead = notification.read;
                String changeKey = notification.invoiceId;
                Uri uri = Uri.parse("smsto:" + phone);
                // An smsto: URI with ACTION_VIEW opens a messaging app addressed to the phone
                // number.
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
                if (hasRead == 0) {
                    markRead(position, dataId, changeKey);
                }
            }

            @Override
            public void onEmail(final int position) {
                NotificationItem notification = notifications.get(position);
                String email = notification.email;
                long dataId = notification.date;
                int hasRead = notification.read;
                String changeKey = notification.invoiceId;
                NotificationActivityTab act = NotificationActivityTab.this;
                // This base intent is only used to ask the package manager which activities handle
                // a plain-text send. Each match is then tested below.
                Intent emailIntent = new Intent();
                emailIntent.setAction(Intent.ACTION_SEND);
                String[] tos = {email};
                emailIntent.setType("plain/text");
                emailIntent.putExtra(Intent.EXTRA_EMAIL, tos);
                ArrayList intentList = new ArrayList();
                List<ResolveInfo> resInfo = act.getPackageManager().queryIntentActivities(emailIntent, 0);
                Intent mailIntent;
                if (!resInfo.isEmpty()) {
                    for (ResolveInfo rsInfo : resInfo) {
                        mailIntent = app.invoice.AppUtils.createTypedIntent(Intent.ACTION_SEND, "plain/text");
                        // An app is kept if its package or activity name, in lower case, contains
                        // "mail", its package contains "inbox" or "com.fsck.k9", or its activity
                        // name contains "blue". Each kept app gets its own intent pinned to its
                        // package.
                        if (rsInfo.activityInfo.packageName.toLowerCase().contains("mail") || rsInfo.activityInfo.name.toLowerCase().contains("mail") || rsInfo.activityInfo.packageName.toLowerCase().contains("inbox") || rsInfo.activityInfo.packageName.toLowerCase().contains("com.fsck.k9") || rsInfo.activityInfo.name.toLowerCase().contains("blue")) {
                            mailIntent.putExtra(Intent.EXTRA_EMAIL, tos);
                            mailIntent.setPackage(rsInfo.activityInfo.packageName);
                            intentList.add(mailIntent);
                        }
                    }
                    if (intentList.size() > 0) {
                        // The first kept intent becomes the chooser target and is removed from the
                        // list, so the remaining ones are added as extra choices without a
                        // duplicate.
                        Intent openInChooser = Intent.createChooser((Intent) intentList.remove(0), "Send email");
                        openInChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, (Parcelable[]) intentList.toArray(new Parcelable[0]));
                        try {
                            // Request code 3 is not handled in onActivityResult.
                            act.startActivityForResult(openInChooser, 3);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(act, act.getResources().getString(R.string.no_mail_app), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // Shown when apps resolve the send intent but none passes the filter. If
                        // none resolves at all, nothing is started and no message is shown.
                        Toast.makeText(act, act.getResources().getString(R.string.no_mail_app), Toast.LENGTH_SHORT).show();
                    }
                }
                // Runs whether or not a mail app was opened.
                if (hasRead == 0) {
                    markRead(position, dataId, changeKey);
                }
            }
        };
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, View view, final int position, long id) {
                NotificationItem notification = notifications.get(position);
                long dataId = notification.date;
                String dataKey = notification.invoiceId;
                int hasRead = notification.read;
                boolean is_deleted = notification.deleted;
                // Deleted notifications cannot be opened.
                if (is_deleted) {
                    return;
                }
                // Saved so onActivityResult can find the item after the detail screen returns.
                selectedPosition = position;
                Intent itt = new Intent(NotificationActivityTab.this, InvoiceDetailActivityTab.class);
                itt.putExtra("data_id", dataKey);
                startActivityForResult(itt, 910);
                if (hasRead == 0) {
                    markRead(selectedPosition, dataId, dataKey);
                }
            }
        });
        String settingsJson = database.getNumberingInfo(MyApplication.userId);
        if (!TextUtils.isEmpty(settingsJson)) {
            try {
                JSONObject settingsObj = new JSONObject(settingsJson);
                // optString gives an empty string when the key is absent. A parse error leaves
                // inPrefix null.
                inPrefix = settingsObj.optString("in_prefix");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        //加载通知
        ArrayList<NotificationItem> list = new ArrayList<>();
        // The load task gets the activity and a new empty list and runs on the executor, not the
        // UI thread.
        NotificationLoadTask task = new NotificationLoadTask(this, list);
        executor.execute(task);
    }

    /**
     * 点击后标记为已读
     */
    public void markRead(int position, long dataId, String dataKey) {
        // Runs on the UI thread. Callers only call it when read is 0, so the counter drops once
        // per item.
        NotificationItem notification = notifications.get(position);
        notification.read = 1;
        adapter.setItems(notifications);
        adapter.notifyDataSetChanged();
        unreadCount = unreadCount - 1;
        if (unreadCount > 0) {
            toolbar.setSubtitle(unreadCount + " " + getResources().getString(R.string.unread));
        } else {
            toolbar.setSubtitle(getResources().getString(R.string.all_read));
        }
        // The read flag is written before the background task is queued, so the reminder query
        // below already sees it.
        database.markReminderRead(dataId, dataKey);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                long timeStamp = AppUtils.getNetworkTime();
                Cursor cursor = database.queryInvoiceReminders(dataKey);
                // Becomes one JSON object per reminder row, joined by newlines, each with a GMT
                // ISO date and the read flag. Two rows give two lines. With no rows it stays null.
                String readLogs = null;
                while (cursor.moveToNext()) {
                    long ts = cursor.getLong(cursor.getColumnIndex("data_date"));
                    int statusCode = cursor.getInt(cursor.getColumnIndex("read"));
                    try {
                        JSONObject logsJson = new JSONObject();
                        logsJson.put("date", AppUtils.formatIsoDateGmt(ts));
                        logsJson.put("read", statusCode);
                        if (readLogs == null) {
                            readLogs = logsJson.toString();
                        } else {
                            readLogs = readLogs + "\n" + logsJson.toString();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                cursor.close();
                // The log is stored locally first. The invoice is marked synced only when the
                // upload call does not throw, otherwise it keeps its unsynced state.
                database.updateReminderHistory(dataKey, readLogs, timeStamp);
                try {
                    CloudSync.uploadReadLogs(dataKey, readLogs, timeStamp);
                    database.markInvoiceSynced(dataKey, timeStamp);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        //加载menu布局
        getMenuInflater().inflate(R.menu.menu_notifi, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // 处理toolbar各个按钮的点击事件
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.mark_read:
                // The counter and the subtitle are reset at once. hideUnread makes the adapter
                // drop its unread marks without changing each item's read field. The sync task
                // runs after any earlier queued work.
                unreadCount = 0;
                toolbar.setSubtitle(getResources().getString(R.string.all_read));
                adapter.hideUnread = true;
                adapter.notifyDataSetChanged();
                executor.execute(new NotificationSyncTask(NotificationActivityTab.this));
                break;
            case R.id.clear:
                // Queued behind any pending task on the same executor.
                executor.execute(new NotificationClearTask(NotificationActivityTab.this));
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The bounds check protects against the list having been cleared while the detail screen
        // was open.
        if (requestCode == 910 && selectedPosition >= 0 && selectedPosition < notifications.size()) {
            NotificationItem notification = notifications.get(selectedPosition);
            int hasRead = notification.read;
            // Items already marked read on click return here, so the counter is not decremented
            // twice.
            if (hasRead == 1) {
                return;
            }
            notification.read = 1;
            adapter.setItems(notifications);
            adapter.notifyDataSetChanged();
            unreadCount = unreadCount - 1;
            if (unreadCount > 0) {
                toolbar.setSubtitle(unreadCount + " " + getResources().getString(R.string.unread));
            } else {
                toolbar.setSubtitle(getResources().getString(R.string.all_read));
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pending tasks may still finish. No new ones are accepted.
        executor.shutdown();
    }
}
