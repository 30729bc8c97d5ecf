/*
 * Lists invoice reminder notifications and lets the user call, text or email the contact, open the
 * invoice, or mark notifications read. Loading, clearing and mark-all-read run as task objects
 * given this activity, on a single-thread executor; message 0 to NotificationHandler then shows
 * tempList with the unread count, and message 1 closes the progress dialog and empties the screen.
 * markAsRead updates the item, the adapter and the count at once. It writes the read flag to the
 * database and then, on the worker, stores the reminder read log and uploads it. tempList,
 * unreadNumber and the adapter are read and changed by these steps.
 */
package com.elnovel.invoice.ui.invoice;

import android.app.ProgressDialog;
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

import app.invoice.InvoiceDao;

import app.adapter.NotificationAdapter;
import androidx.appcompat.app.ActionBar;
import base.BaseActivity;
import app.callback.OnItemActionListener;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoicepro.a.R;


import app.model.NotificationItem;

import cloud.CloudSync;

import app.invoice.ui.LoadNotificationsTask;
import app.invoice.ui.MarkAllReadTask;
import app.invoice.ui.MarkNotificationsReadTask;

import app.util.AppUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationActivity extends BaseActivity {

    public ActionBar mActionBar;

    public ProgressDialog mProgressDialog;
    public ListView mListView;
    public NotificationAdapter mAdapter;
    /**
     * Notifications in list order; list positions from the adapter and listener index straight
     * into it.
     */
    public ArrayList<NotificationItem> tempList;
    public ArrayList<String> tempIds;
    /**
     * Taken from the "in_prefix" key of the numbering settings JSON; stays null if no settings
     * exist or parsing fails.
     */
    public String inPrefix;
    /**
     * Unread count shown in the subtitle. markAsRead and a return from the detail screen decrement
     * it, and "mark read" sets it to 0.
     */
    public int unreadNumber = 0;
    /**
     * Position opened in the detail screen, kept so onActivityResult can find the item; -1 means
     * none.
     */
    public int selectedPosition = -1;
    public String companyId;

    public InvoiceDao database;
    public ExecutorService executor;
    public NotificationHandler handler = new NotificationHandler();
    public TextView mNoDataView;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);


        executor = Executors.newSingleThreadExecutor();
        database = new InvoiceDao(this);

        AppUtils.getStorageDirPath(this);
        companyId = MyApplication.companyId;
        tempList = new ArrayList<>();
        tempIds = new ArrayList<>();

        mActionBar = getSupportActionBar();
        mActionBar.setTitle(getResources().getString(R.string.notifications));
        mListView = (ListView) findViewById(R.id.listView);
        mNoDataView = (TextView) findViewById(R.id.no_data);

        // The footer is added as not selectable, so taps on it do not reach the item click
        // listener.
        View footView = LayoutInflater.from(this)
                .inflate(R.layout.list_end_foot, null);
        mListView.addFooterView(footView, null, false);
        mListView.setFooterDividersEnabled(false);
        mAdapter = new NotificationAdapter(this);
        mListView.setAdapter(mAdapter);
        mListView.setDividerHeight(0);
        mAdapter.listener = new OnItemActionListener() {
            @Override
            public void onCall(int position) {
                // The item's date serves as the reminder id given to markAsRead, alongside its
                // invoice id.
                NotificationItem item = tempList.get(position);
                String phone = item.phone;
                long id = item.date;
                int read = item.read;
                String tempId = item.invoiceId;

                // ACTION_DIAL only opens the dialer with the number filled in; the user still
                // places the call.
                Uri call = Uri.parse("tel:" + phone);
                Intent intent = new Intent(Intent.ACTION_DIAL, call);
                startActivity(intent);

                if (read == 0) {
                    markAsRead(position, id, tempId);
                }

            }

            @Override
            public void onMessage(int position) {
                NotificationItem item = tempList.get(position);
                String phone = item.phone;
                long id = item.date;
                int read = item.read;
                String tempId = item.invoiceId;

                // The smsto: URI opens a messaging app addressed to the contact's phone number.
                Uri smsToUri = Uri.parse("smsto:" + phone);
                Intent intent = new Intent(Intent.ACTION_VIEW, smsToUri);
                startActivity(intent);

                if (read == 0) {
                    markAsRead(position, id, tempId);
                }

            }

            @Override
            public void onEmail(int position) {

                // Positions at or past the end of tempList are ignored.
                if (position >= tempList.size()) return;

                NotificationItem item = tempList.get(position);
                String email = item.email;
                long id = item.date;
                int read = item.read;
                String tempId = item.invoiceId;

                // EXTRA_EMAIL expects a String array, so the single address is wrapped in one.
                final String[] add = new String[1];
                add[0] = email;
                Intent mailIntent = new Intent();
                mailIntent.setAction(Intent.ACTION_SEND);
                mailIntent.setType("plain/text");
                mailIntent.putExtra(Intent.EXTRA_EMAIL, add);

                final List<Intent> apps = new ArrayList<>();
                // Lists every activity able to handle a plain-text send, and keeps only those
                // whose package or class name contains "mail", "inbox", "com.fsck.k9" or, in the
                // class name, "blue". Each kept activity gets its own intent pinned to its
                // package.
                List<ResolveInfo> appNames = getPackageManager().queryIntentActivities(mailIntent, 0);
                if (!appNames.isEmpty()) {

                    for (ResolveInfo item2 : appNames) {
                        Intent it = app.invoice.AppUtils.createTypedIntent(Intent.ACTION_SEND, "plain/text");
                        if (item2.activityInfo.packageName.toLowerCase().contains("mail")
                            || item2.activityInfo.name.toLowerCase().contains("mail")
                            || item2.activityInfo.packageName.toLowerCase().contains("inbox")
                            || item2.activityInfo.packageName.toLowerCase().contains("com.fsck.k9")
                            || item2.activityInfo.name.toLowerCase().contains("blue")) {
                            it.putExtra(Intent.EXTRA_EMAIL, add);
                            it.setPackage(item2.activityInfo.packageName);//设置包名
                            apps.add(it);
                        }
                    }
                    if (apps.size() > 0) {
                        // 取得第一个Intent
                        Intent it = apps.remove(0);
                        Intent mainIntent = Intent.createChooser(it, "Send email");
                        // 使用Intent的 EXTRA_INITIAL_INTENTS 属性加上其他的Intent对象
                        mainIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, apps.toArray(new Parcelable[]{}));
                        try {
                            // Request code 3 is not handled in onActivityResult, which acts only
                            // on 910.
                            startActivityForResult(mainIntent, 3);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(NotificationActivity.this, getResources().getString(R.string.no_mail_app), Toast.LENGTH_SHORT).show();
                        }

                    } else {
                        // Shown when send handlers exist but none match the filter; if no handler
                        // exists at all, no message is shown.
                        Toast.makeText(NotificationActivity.this, getResources().getString(R.string.no_mail_app), Toast.LENGTH_SHORT).show();
                    }
                }

                // The item is marked read whether or not an email app was started.
                if (read == 0) {
                    markAsRead(position, id, tempId);
                }

            }
        };
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                NotificationItem item = tempList.get(position);
                String tempId = item.invoiceId;
                long itemId = item.date;
                boolean isEstimateNoti = item.isEstimateNoti;
                int read = item.read;

                // Estimate notifications do nothing on tap: no detail screen opens and the item is
                // not marked read.
                if (isEstimateNoti) {
                    return;
                }

                // Saved before the detail screen starts so onActivityResult can check the same
                // item.
                selectedPosition = position;

                Intent intent = new Intent(NotificationActivity.this, InvoiceDetailActivity.class);
                intent.putExtra("data_id", tempId);
                startActivityForResult(intent, 910);

                if (read == 0) {
                    markAsRead(position, itemId, tempId);
                }

            }
        });

        // A settings string that is not valid JSON is only printed. A missing "in_prefix" key
        // gives org.json's empty-string default.
        String settings = database.getNumberingInfo(MyApplication.userId);
        if (!TextUtils.isEmpty(settings)) {
            try {
                JSONObject jso = new JSONObject(settings);
                inPrefix = jso.optString("in_prefix");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        ArrayList<String> dataIds = new ArrayList<>();
        // The load task gets an empty id list, and the screen is filled when the handler receives
        // message 0.
        executor.execute(new LoadNotificationsTask(this, dataIds));

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdown stops new jobs but lets the queued ones finish.
        executor.shutdown();
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_notifi, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();

        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.clear) {
            // The dialog stays up until handler message 1 dismisses it.
            mProgressDialog = ProgressDialog.show(this, null, getResources().getString(R.string.clear_notifi));
            executor.execute(new MarkAllReadTask(this));
        } else if (id == R.id.mark_read) {
            // The screen shows everything read at once, before the background task updates stored
            // data.
            unreadNumber = 0;
            mActionBar.setSubtitle(getResources().getString(R.string.all_read));
            mAdapter.hideUnread = true;
            mAdapter.notifyDataSetChanged();
            executor.execute(new MarkNotificationsReadTask(this));
        }

        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Must run on the UI thread with a valid position, since it changes the adapter and action
     * bar. Example: 3 unread gives the subtitle "2 unread"; when the count reaches 0 or below, it
     * shows the all-read text.
     */
    public final void markAsRead(int position, long itemId, String tempId) {
        NotificationItem item = tempList.get(position);
        item.read = 1; //1 已读
        mAdapter.setItems(tempList);
        mAdapter.notifyDataSetChanged();
        unreadNumber--;
        if (unreadNumber > 0) {
            mActionBar.setSubtitle(unreadNumber + " " + getResources().getString(R.string.unread));
        } else {
            mActionBar.setSubtitle(getResources().getString(R.string.all_read));
        }

        // The read flag is written on the calling thread before the job is queued, so the query
        // below already sees the item as read.
        database.markReminderRead(itemId, tempId);

        executor.execute(new Runnable() {
            @Override
            public void run() {

                long now = AppUtils.getNetworkTime();
                String jsonNotification = null;
                Cursor cursor = database.queryInvoiceReminders(tempId);
                // Each reminder row becomes one JSON object holding its GMT ISO date and read
                // flag, and the objects are joined with newlines. Two rows give two lines; no rows
                // leave the log null, and null is stored and uploaded.
                while (cursor.moveToNext()) {
                    long date = cursor.getLong(cursor.getColumnIndex("data_date"));
                    int read = cursor.getInt(cursor.getColumnIndex("read"));

                    try {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("date", AppUtils.formatIsoDateGmt(date));
                        jsonObject.put("read", read);

                        if (jsonNotification == null) {
                            jsonNotification = jsonObject.toString();
                        } else {
                            jsonNotification += "\n" + jsonObject.toString();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
                cursor.close();
                // The local copy is stored before the upload. markInvoiceSynced runs only when the upload does
                // not throw.
                database.updateReminderHistory(tempId, jsonNotification, now);
                try {
                    CloudSync.uploadReadLogs(
                            tempId,
                            jsonNotification,
                            now);

                    database.markInvoiceSynced(tempId, now);

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

    }


    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 910) {//从详情回来
            // Guards against an unset position or a list that was cleared while the detail screen
            // was open.
            if (selectedPosition >= 0 && selectedPosition < tempList.size()) {
                NotificationItem item = tempList.get(selectedPosition);
                // markAsRead already set read to 1 when the item was opened, so this early return
                // keeps the count from being decremented twice.
                if (item.read == 1) return;
                item.read = 1; //1 已读
                mAdapter.setItems(tempList);
                mAdapter.notifyDataSetChanged();
                unreadNumber--;
                if (unreadNumber > 0) {
                    mActionBar.setSubtitle(unreadNumber + " " + getResources().getString(R.string.unread));
                } else {
                    mActionBar.setSubtitle(getResources().getString(R.string.all_read));
                }

            }
        }
    }


    public class NotificationHandler extends Handler {

        NotificationHandler() {
            super(Looper.myLooper());
        }

        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);

            // 0 means the load finished and tempList holds the results; 1 means everything was
            // cleared.
            switch (message.what) {
                case 0:
                    // An empty result hides the list and shows the no-data view, leaving the
                    // subtitle unchanged.
                    if (tempList.size() <= 0) {
                        mListView.setVisibility(View.GONE);
                        mNoDataView.setVisibility(View.VISIBLE);
                    } else {
                        mListView.setVisibility(View.VISIBLE);
                        mNoDataView.setVisibility(View.GONE);

                        mAdapter.setItems(tempList);
                        mAdapter.notifyDataSetChanged();
                        if (unreadNumber > 0) {
                            mActionBar.setSubtitle(unreadNumber + " " + getResources().getString(R.string.unread));
                        } else {
                            mActionBar.setSubtitle(getResources().getString(R.string.all_read));
                        }

                    }

                    break;
                case 1:
                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }

                    // Only the local list is cleared; the adapter keeps its last items but is
                    // hidden with the list.
                    tempList.clear();
                    mListView.setVisibility(View.GONE);
                    mNoDataView.setVisibility(View.VISIBLE);
                    mActionBar.setSubtitle("");

                    break;
                default:
                    break;
            }

        }
    }


}
