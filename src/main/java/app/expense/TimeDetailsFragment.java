/*
 * Shows one time entry read from the local database, together with its client and the invoice or
 * estimate it is billed on, and lets the user edit it, unlink it from that document, open the
 * document, or bill it. The loader runs loadItem on a single background thread and fills shared
 * public fields, then posts an empty message to uiHandler, which copies those fields into the
 * views. Unlinking writes to the local database first and recalculates the document's totals with
 * recalculateTotals. It then pushes the change through CloudSync on the same background thread.
 * Results from the edit, document and billing screens come back through onActivityResult, which
 * reloads the entry or removes the fragment.
 */
package app.expense;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import model.ClientInfo;
import cloud.CloudSync;
import download.ImageDownloader;
import app.invoice.draw.CommonUtils;
import app.list.NoClickFragment;
import app.util.AppUtils;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.ui_tab.estimate.EstimateDetailsActivityTab;
import com.elnovel.invoice.ui_tab.invoice.InvoiceDetailActivityTab;
import com.elnovel.invoice.ui_tab.item.ImageActivityTab;
import com.elnovel.invoice.ui_tab.item.ItemConfigureActivityTab;
import com.elnovel.invoice.ui_tab.item.NewTimeActivityTab;
import com.elnovel.invoice.view.CircleImageView;
import com.elnovel.invoicepro.a.R;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * The public fields act as the hand-off between threads: loadItem writes them on the executor
 * thread, and the handler and click listeners read them on the thread that owns uiHandler's
 * looper.
 */
public final class TimeDetailsFragment extends NoClickFragment {
    public Context context;
    public app.invoice.InvoiceDao database;
    public String appDir;

    /**
     * Being single-threaded, the executor runs loads and sync jobs one at a time in the order they
     * were submitted, so a reload queued after a sync job sees that job's database writes.
     */
    public ExecutorService executor;
    /**
     * Bound to Looper.myLooper() of the constructing thread, so its handleMessage touches views
     * only if the fragment is built on the main thread.
     */
    public Handler uiHandler;

    /**
     * Comes from the "data_id" argument in onCreate and keys every database query, sync call and
     * edit intent made here.
     */
    public String itemId;
    public String clientId;
    public long startMillis;
    public long endMillis;
    /**
     * 0 means a timed entry, shown with date and time and an hours-and-minutes duration; any other
     * value is treated as whole days.
     */
    public int allDay;
    public double unitPrice = 0;
    public String description;

    public CircleImageView avatarView;
    public TextView nameView;
    public TextView timeView;
    public TextView startView;
    public TextView endView;
    public TextView descriptionView;
    public TextView issueLabel;
    public RelativeLayout issueDataLayout;
    public TextView clientView;
    public TextView invoiceView;
    public ImageView cancelView;
    public TextView editView;

    public ImageView backView;
    public ImageView attachView;
    public RelativeLayout attachLayout;

    public String clientName;
    public String durationText;
    public String avatarFile;
    public String invoiceId;
    public String estimateId;
    public String invoiceNumber;
    public String estimateNumber;
    public String attachmentName;
    /**
     * Both flags start true and are set false by loadItem only when the linked document exists and
     * is not deleted; the handler, the unlink dialog and the issue row all branch on them, with
     * the invoice checked before the estimate.
     */
    public boolean noInvoice = true;
    public boolean noEstimate = true;
    /**
     * Hold the linked document's amounts from loadItem, are overwritten by recalculateTotals after
     * an unlink, and are then sent to the cloud by the sync job.
     */
    public double totalAmount;
    public double balanceAmount;

    /**
     * Read once in onCreateView, so changing it later does not show or hide the back button.
     */
    public boolean showBack = false;

    public TimeDetailsFragment() {
        // Handles every message the same way; the message content is ignored, and each send is
        // just a signal that loadItem has finished filling the fields.
        uiHandler = new Handler(Looper.myLooper()) {
            @Override
            public final void handleMessage(Message msg) {
                super.handleMessage(msg);

                // The avatar is loaded only from a file already in the crop folder; when it is
                // absent, the avatar view is left unchanged.
                if (!TextUtils.isEmpty(avatarFile)) {
                    String imagePath = appDir + "/Image/crop/" + avatarFile + ".jpg";
                    if (CommonUtils.fileExists(imagePath)) {
                        Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
                        avatarView.setImageBitmap(bitmap);
                    }
                }

                nameView.setText(clientName);
                timeView.setText(durationText);
                // Timed entries show date and time, while all-day entries show dates only,
                // matching the duration format that loadItem picks from the same flag.
                if (allDay == 0) {
                    startView.setText(AppUtils.formatDateTime(startMillis));
                    endView.setText(AppUtils.formatDateTime(endMillis));
                } else {
                    startView.setText(AppUtils.formatMediumDateAlt(startMillis));
                    endView.setText(AppUtils.formatMediumDateAlt(endMillis));
                }
                descriptionView.setText(description);

                // An invoice link takes priority: when both documents are linked, the invoice
                // number is shown and the estimate stays hidden until the invoice is unlinked.
                if (!noInvoice) {
                    issueLabel.setText(context.getResources().getString(R.string.issued_to));
                    issueDataLayout.setVisibility(View.VISIBLE);
                    invoiceView.setText(invoiceNumber);
                    clientView.setText(clientName);
                    cancelView.setVisibility(View.VISIBLE);
                } else if (!noEstimate) {
                    issueLabel.setText(context.getResources().getString(R.string.issued_to));
                    issueDataLayout.setVisibility(View.VISIBLE);
                    invoiceView.setText(estimateNumber);
                    clientView.setText(clientName);
                    cancelView.setVisibility(View.VISIBLE);
                } else {
                    issueLabel.setText(context.getResources().getString(R.string.issue_an_invoice));
                    cancelView.setVisibility(View.GONE);
                    invoiceView.setText("");
                    clientView.setText("");
                }

                // The local crop copy is used when present; otherwise a download is started and
                // the image is filled in from the callback after the file lands.
                if (!TextUtils.isEmpty(attachmentName)) {
                    final String dirPath = appDir + "/Image/crop";
                    final String cropPath = appDir + "/Image/crop/" + attachmentName + ".jpg";
                    if (CommonUtils.fileExists(cropPath)) {
                        Bitmap bitmap = BitmapFactory.decodeFile(cropPath);
                        attachView.setImageBitmap(bitmap);
                    } else {
                        // Fetch the attachment and its thumbnail when the local copy is missing
                        ImageDownloader imageDownloader = new ImageDownloader(context);
                        // Only the full-size image has a callback, because only it is shown here;
                        // it decodes from cropPath, the same location the download writes to.
                        imageDownloader.download(dirPath, attachmentName + ".jpg", attachmentName + ".jpg", new ImageDownloader.ImageLoadCallback() {
                            @Override
                            public final void onLoaded() {
                                Bitmap bitmap = BitmapFactory.decodeFile(cropPath);
                                attachView.setImageBitmap(bitmap);
                            }
                        });
                        // The "_s" copy is stored next to the full image with no callback, so
                        // nothing here waits on it or displays it.
                        imageDownloader.download(dirPath, attachmentName + "_s.jpg", attachmentName + "_s.jpg", null);
                    }
                }
            }
        };
    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        // Kept for the DAO, the resources and the intents, all of which are created after
        // attachment.
        this.context = context;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments, itemId stays null and showBack stays false; loadItem still runs with
        // that null id.
        Bundle bundle = getArguments();
        if (bundle != null) {
            itemId = bundle.getString("data_id");
            if (bundle.containsKey("show_back")) {
                showBack = bundle.getBoolean("show_back");
            }
        }

        // Base folder for the "/Image/crop" paths used for avatars and attachments.
        appDir = AppUtils.getStorageDirPath(context);

        database = new app.invoice.InvoiceDao(context);

        // Created here and shut down in onDestroy, so it lives for the whole fragment, including
        // times when no view exists.
        executor = Executors.newSingleThreadExecutor();
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // shutdown lets queued loads and sync jobs finish, but any execute made after this point
        // is rejected by the executor.
        executor.shutdown();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the layout's root layout parameters are not applied
        // until the fragment manager attaches the view.
        View view = inflater.inflate(R.layout.fragment_time_details, null);

        backView = (ImageView) view.findViewById(R.id.back_iv);

        avatarView = (CircleImageView) view.findViewById(R.id.avatar_iv);
        nameView = (TextView) view.findViewById(R.id.name_tv);
        timeView = (TextView) view.findViewById(R.id.time_tv);
        startView = (TextView) view.findViewById(R.id.start_tv);
        endView = (TextView) view.findViewById(R.id.end_tv);
        descriptionView = (TextView) view.findViewById(R.id.description_tv);
        issueLabel = (TextView) view.findViewById(R.id.tv);
        issueDataLayout = (RelativeLayout) view.findViewById(R.id.issue_data_rl);
        clientView = (TextView) view.findViewById(R.id.client_tv);
        invoiceView = (TextView) view.findViewById(R.id.invoice_tv);
        cancelView = (ImageView) view.findViewById(R.id.cancel_iv);
        editView = (TextView) view.findViewById(R.id.edit_tv);
        editView.setVisibility(View.VISIBLE);

        attachView = (ImageView) view.findViewById(R.id.attach_iv);
        attachLayout = (RelativeLayout) view.findViewById(R.id.attach_rl);

        editView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, NewTimeActivityTab.class);
                intent.putExtra("isEdit", true);
                intent.putExtra("item_id", itemId);
                // Request code 857 is matched in onActivityResult, which either reloads the entry
                // or drops the fragment if the editor reports "save_new".
                startActivityForResult(intent, 857);
            }
        });

        if (showBack) {
            backView.setVisibility(View.VISIBLE);
            backView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    androidx.fragment.app.FragmentManager fragmentManager = getFragmentManager();
                    androidx.fragment.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    // Removing the fragment only takes it out of its container; nothing is added
                    // to the back stack.
                    fragmentTransaction.remove(TimeDetailsFragment.this);
                    fragmentTransaction.commit();
                }
            });
        }

        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The "xxx" placeholder is swapped for the shown invoice or estimate number, using
                // the same invoice-first order as the handler.
                String confirmString = getResources().getString(R.string.delete_issue_invoice);
                if (!noInvoice) {
                    confirmString = confirmString.replace("xxx", invoiceNumber);
                } else if (!noEstimate) {
                    confirmString = confirmString.replace("xxx", estimateNumber);
                }

                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
                builder.setMessage(confirmString);
                builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Clearing the flag right away lets the next branch decide whether an
                        // estimate link remains and should now be shown in place of the invoice.
                        if (!noInvoice) {
                            noInvoice = true;
                            if (!noEstimate) {
                                issueLabel.setText(getResources().getString(R.string.issued_to));
                                issueDataLayout.setVisibility(View.VISIBLE);
                                invoiceView.setText(estimateNumber);
                                clientView.setText(clientName);
                                cancelView.setVisibility(View.VISIBLE);
                            } else {
                                cancelView.setVisibility(View.GONE);
                                issueLabel.setText(getResources().getString(R.string.issue_an_invoice));
                                invoiceView.setText("");
                                clientView.setText("");
                            }
                            // The local unlink is stamped with device time, while the background
                            // sync below uses network time for the cloud record and its local sync
                            // stamp.
                            long nowMillis = System.currentTimeMillis();
                            database.detachFromInvoice(itemId, nowMillis);

                            // Totals are recalculated synchronously, before the sync job is
                            // queued, so the job reads the new totalAmount and balanceAmount
                            // rather than the old ones.
                            if (!TextUtils.isEmpty(invoiceId)) {
                                recalculateTotals(TimeDetailsFragment.this, invoiceId);
                            }

                            executor.execute(new Runnable() {
                                @Override
                                public final void run() {
                                    // Network time is fetched on the background thread so that the
                                    // wait stays off the UI thread.
                                    long nowMillis = AppUtils.getNetworkTime();
                                    try {
                                        CloudSync.removeInvoiceFromItem(itemId, nowMillis);
                                        // The sync stamps are written only after the matching
                                        // cloud call returns; if a call throws, the exception is
                                        // printed and the local unlink stays unsynced.
                                        database.updateItemSyncTime(itemId, nowMillis);
                                        if (!TextUtils.isEmpty(invoiceId)) {
                                            CloudSync.updateAmounts(invoiceId, totalAmount, balanceAmount, nowMillis);
                                            database.markInvoiceSynced(invoiceId, nowMillis);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        } else if (!noEstimate) {
                            // The estimate branch runs only when no invoice is linked, so after
                            // this unlink the row always falls back to the "issue an invoice"
                            // prompt.
                            noEstimate = true;
                            cancelView.setVisibility(View.GONE);
                            issueLabel.setText(getResources().getString(R.string.issue_an_invoice));
                            invoiceView.setText("");
                            clientView.setText("");
                            long nowMillis = System.currentTimeMillis();
                            // As with the invoice branch, the estimate is updated locally first;
                            // the later sync records the estimate's new totals through the same
                            // updateAmounts and markInvoiceSynced calls.
                            database.detachFromEstimate(itemId, nowMillis);

                            if (!TextUtils.isEmpty(estimateId)) {
                                recalculateTotals(TimeDetailsFragment.this, estimateId);
                            }

                            executor.execute(new Runnable() {
                                @Override
                                public final void run() {
                                    long nowMillis = AppUtils.getNetworkTime();
                                    try {
                                        CloudSync.removeEstimateFromItem(itemId, nowMillis);
                                        database.updateItemSyncTime(itemId, nowMillis);
                                        if (!TextUtils.isEmpty(estimateId)) {
                                            CloudSync.updateAmounts(estimateId, totalAmount, balanceAmount, nowMillis);
                                            database.markInvoiceSynced(estimateId, nowMillis);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                        getActivity();
                    }
                });
                builder.setNegativeButton(R.string.cancel, null);
                builder.create().show();
            }
        });

        // Tapping the row opens the linked document, or, when nothing is linked, starts billing
        // this entry with request code 871.
        issueDataLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!noInvoice) {
                    if (!TextUtils.isEmpty(invoiceId)) {
                        Intent intent = new Intent(context, InvoiceDetailActivityTab.class);
                        intent.putExtra("data_id", invoiceId);
                        startActivityForResult(intent, 801);
                    }
                } else if (!noEstimate) {
                    if (!TextUtils.isEmpty(estimateId)) {
                        Intent intent = new Intent(context, EstimateDetailsActivityTab.class);
                        // The estimate screen takes its id under "dataID", while the invoice
                        // screen takes "data_id"; each key has to match what the screen it opens
                        // reads.
                        intent.putExtra("dataID", estimateId);
                        startActivityForResult(intent, 801);
                    }
                } else {
                    // Passes data_type 2 and issue_invoice true with the entry's id; the result
                    // returns through request code 871.
                    Intent intent = new Intent(context, ItemConfigureActivityTab.class);
                    intent.putExtra("data_type", 2);
                    intent.putExtra("item_id", itemId);
                    intent.putExtra("issue_invoice", true);
                    startActivityForResult(intent, 871);
                }
            }
        });

        // The viewer opens only when the crop file is already on disk, so tapping does nothing
        // while the download is still pending.
        attachLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!TextUtils.isEmpty(attachmentName)) {
                    final String cropPath = appDir + "/Image/crop/" + attachmentName + ".jpg";
                    if (CommonUtils.fileExists(cropPath)) {
                        Intent intent = new Intent(context, ImageActivityTab.class);
                        intent.putExtra("path", cropPath);
                        startActivity(intent);
                    }
                }
            }
        });

        // The first load runs off the UI thread; views are filled only when the handler gets the
        // message posted after loadItem returns.
        executor.execute(new Runnable() {
            @Override
            public final void run() {
                loadItem(itemId);
                uiHandler.sendEmptyMessage(0);
            }
        });

        return view;
    }

    /**
     * Fills the shared fields for one entry. It runs on the executor, except after request code
     * 801, where onActivityResult calls it directly on the UI thread. If the query returns no
     * rows, every field keeps its previous value and the handler redraws that old data.
     */
    public final void loadItem(String itemId) {
        String companyJsonStr = database.getNumberingInfo(MyApplication.userId);
        String invoicePrefix = "";
        String estimatePrefix = "";
        // When the stored numbering JSON is missing or fails to parse, both prefixes stay empty
        // and document numbers are shown without one.
        if (!TextUtils.isEmpty(companyJsonStr)) {
            try {
                JSONObject json = new JSONObject(companyJsonStr);
                invoicePrefix = json.optString("in_prefix");
                estimatePrefix = json.optString("es_prefix");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The entry row supplies the times, the client, the invoice link ("data_father_id") and
        // the estimate link ("data_link_estimate"); only the first row is read.
        Cursor cursor = database.queryItem(itemId);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            startMillis = cursor.getLong(cursor.getColumnIndex("data_date0"));
            endMillis = cursor.getLong(cursor.getColumnIndex("data_date1"));
            clientId = cursor.getString(cursor.getColumnIndex("data_client_id"));
            description = cursor.getString(cursor.getColumnIndex("data_description"));
            allDay = cursor.getInt(cursor.getColumnIndex("item_time_isAllDay"));
            invoiceId = cursor.getString(cursor.getColumnIndex("data_father_id"));
            estimateId = cursor.getString(cursor.getColumnIndex("data_link_estimate"));
            unitPrice = cursor.getDouble(cursor.getColumnIndex("item_unit_price"));
            int itemDiscountCurrencyStyle = cursor.getInt(cursor.getColumnIndex("item_discount_currency_style"));
            int itemDiscountStyle = cursor.getInt(cursor.getColumnIndex("item_discount_style"));
            double itemDiscountValue = cursor.getDouble(cursor.getColumnIndex("item_discount_value"));
            double quantity = cursor.getDouble(cursor.getColumnIndex("item_quantity"));
            double itemTaxRate = cursor.getDouble(cursor.getColumnIndex("item_tax_rate"));
            attachmentName = cursor.getString(cursor.getColumnIndex("item_e_attachment"));

            // Get the client name and avatar
            ClientInfo client = database.getClient(clientId);
            if (client != null) {
                clientName = client.name;
                avatarFile = client.photoId;
            }
            // Both flags are cleared before the lookups, so the same fragment can reload without
            // carrying over a stale link.
            noInvoice = true;
            noEstimate = true;
            // Get the linked invoice number and amounts
            if (!TextUtils.isEmpty(invoiceId)) {
                Cursor invoiceCursor = database.queryUndeletedInvoice(invoiceId);
                if (invoiceCursor.getCount() > 0) {
                    // The flags are reset to true before each lookup, so a link that disappears
                    // after loading clears its flag on reload.
                    noInvoice = false;
                    invoiceCursor.moveToFirst();
                    totalAmount = invoiceCursor.getDouble(invoiceCursor.getColumnIndex("total_amount"));
                    balanceAmount = invoiceCursor.getDouble(invoiceCursor.getColumnIndex("balance_amount"));
                    int inTaxInclusive = invoiceCursor.getInt(invoiceCursor.getColumnIndex("in_tax_inclusive"));
                    int inNumber = invoiceCursor.getInt(invoiceCursor.getColumnIndex("in_number"));
                    // The label is the invoice string plus "#", then the prefix and the stored
                    // number; for example, prefix "A-" with number 12 gives "A-12" after the "#".
                    if (!TextUtils.isEmpty(invoicePrefix)) {
                        invoiceNumber = context.getResources().getString(R.string.invoice) + "#" + invoicePrefix + inNumber;
                    } else {
                        invoiceNumber = context.getResources().getString(R.string.invoice) + "#" + inNumber;
                    }
                }
                invoiceCursor.close();
            }
            // Get the linked estimate number and amounts
            if (!TextUtils.isEmpty(estimateId)) {
                // The estimate is looked up with the same query as the invoice. When both links
                // resolve, this lookup runs second, so its totals overwrite the invoice's in
                // totalAmount and balanceAmount.
                Cursor estimateCursor = database.queryUndeletedInvoice(estimateId);
                if (estimateCursor.getCount() > 0) {
                    noEstimate = false;
                    estimateCursor.moveToFirst();
                    totalAmount = estimateCursor.getDouble(estimateCursor.getColumnIndex("total_amount"));
                    balanceAmount = estimateCursor.getDouble(estimateCursor.getColumnIndex("balance_amount"));
                    int inTaxInclusive = estimateCursor.getInt(estimateCursor.getColumnIndex("in_tax_inclusive"));
                    int inNumber = estimateCursor.getInt(estimateCursor.getColumnIndex("in_number"));
                    if (!TextUtils.isEmpty(estimatePrefix)) {
                        estimateNumber = context.getResources().getString(R.string.estimate) + "#" + estimatePrefix + inNumber;
                    } else {
                        estimateNumber = context.getResources().getString(R.string.estimate) + "#" + inNumber;
                    }
                }
                estimateCursor.close();
            }
            if (allDay == 0) {
                // Whole seconds are split into hours and the leftover minutes, and extra seconds
                // are dropped; for example, 9:00 to 11:45 gives 9900 s, which becomes "2h 45min".
                long diffSecond = (endMillis - startMillis) / 1000;
                long hours = diffSecond / 3600;
                long minutes = diffSecond % 3600 / 60;
                durationText = (int) hours + "h " + (int) minutes + "min";
            } else {
                // Both ends are set to local midnight so that only the calendar days count; the
                // start uses CommonUtils.setCalendarTime for the seconds and milliseconds.
                Calendar startWeek = Calendar.getInstance();
                startWeek.setTimeInMillis(startMillis);
                startWeek.set(Calendar.HOUR_OF_DAY, 0);
                startWeek.set(Calendar.MINUTE, 0);
                long start = CommonUtils.setCalendarTime(startWeek, Calendar.SECOND, 0, Calendar.MILLISECOND, 0);

                Calendar endWeek = Calendar.getInstance();
                endWeek.setTimeInMillis(endMillis);
                endWeek.set(Calendar.HOUR_OF_DAY, 0);
                endWeek.set(Calendar.MINUTE, 0);
                endWeek.set(Calendar.SECOND, 0);
                endWeek.set(Calendar.MILLISECOND, 0);
                long end = endWeek.getTimeInMillis();
                // Rounding absorbs 23- or 25-hour days around clock changes, and the +1 counts
                // both end days; a single day gives "1d", and Monday through Wednesday gives "3d".
                long diffDay = Math.round((end - start) / (1000.0 * 60 * 60 * 24)) + 1;
                durationText = (int) diffDay + "d";
            }
        }
        cursor.close();
    }

    /**
     * Rebuilds a document's total and balance from its line items and writes them back through
     * updateInvoiceTotal. It also stores the results in the given fragment's totalAmount and
     * balanceAmount. An empty id or an id with no row changes nothing.
     */
    public static void recalculateTotals(TimeDetailsFragment timeDetailsFragment, String idWork) {
        if (!TextUtils.isEmpty(idWork)) {
            Cursor dataCursor = timeDetailsFragment.database.getInvoiceCursor(idWork);
            if (dataCursor.getCount() > 0) {
                // data_type 0 reads the document's lines as invoice items; any other value reads
                // them as estimate items.
                int dataType = app.invoice.AppUtils.getIntColumn(dataCursor, "data_type");
                int intaxInclusive = dataCursor.getInt(dataCursor.getColumnIndex("in_tax_inclusive"));
                int discountCurrencyStyle = dataCursor.getInt(dataCursor.getColumnIndex("item_discount_currency_style"));
                int discountStyle = dataCursor.getInt(dataCursor.getColumnIndex("item_discount_style"));
                double discountValue = dataCursor.getDouble(dataCursor.getColumnIndex("item_discount_value"));

                Cursor listCursor;
                if (dataType == 0) {
                    listCursor = timeDetailsFragment.database.getItemsOfInvoice(idWork);
                } else {
                    listCursor = timeDetailsFragment.database.getItemsOfEstimate(idWork);
                }
                ArrayList<Map<String, Double>> summaries = new ArrayList<>();
                double totalSummary = 0;
                // Each line's amount after its own discount is added to the running subtotal and
                // stored with its tax rate for the tax pass below.
                while (listCursor.moveToNext()) {
                    int itemDiscountStyle = listCursor.getInt(listCursor.getColumnIndex("item_discount_style"));
                    int itemDiscountCurrencyStyle = listCursor.getInt(listCursor.getColumnIndex("item_discount_currency_style"));
                    double itemDiscountValue = listCursor.getDouble(listCursor.getColumnIndex("item_discount_value"));
                    double unitPrice = listCursor.getDouble(listCursor.getColumnIndex("item_unit_price"));
                    double quantity = listCursor.getDouble(listCursor.getColumnIndex("item_quantity"));
                    double itemTaxRate = listCursor.getDouble(listCursor.getColumnIndex("item_tax_rate"));

                    BigDecimal itemDiscountAmount;
                    // Discount style 0 makes the discount negative and any other style makes it
                    // positive; currency style 0 treats the value as a percentage of quantity
                    // times unit price, and any other currency style treats it as a fixed amount.
                    if (itemDiscountStyle == 0) {
                        if (itemDiscountCurrencyStyle == 0) {
                            itemDiscountAmount = CommonUtils.divideWithScale(100, CommonUtils.multiplyBy(itemDiscountValue, new BigDecimal(-quantity).multiply(new BigDecimal(unitPrice))), 5, BigDecimal.ROUND_HALF_UP).setScale(2, BigDecimal.ROUND_HALF_UP);
                        } else {
                            itemDiscountAmount = new BigDecimal(-itemDiscountValue);
                        }
                    } else {
                        if (itemDiscountCurrencyStyle == 0) {
                            itemDiscountAmount = CommonUtils.divideWithScale(100, CommonUtils.multiplyBy(itemDiscountValue, new BigDecimal(quantity).multiply(new BigDecimal(unitPrice))), 5, BigDecimal.ROUND_HALF_UP).setScale(2, BigDecimal.ROUND_HALF_UP);
                        } else {
                            itemDiscountAmount = new BigDecimal(itemDiscountValue);
                        }
                    }
                    // The quantity, unit price and signed discount are combined by
                    // multiplyAddAndRound to two decimals, half up.
                    double itemSummary = app.invoice.AppUtils.multiplyAddAndRound(new BigDecimal(quantity), new BigDecimal(unitPrice), itemDiscountAmount, 2, BigDecimal.ROUND_HALF_UP);

                    totalSummary = totalSummary + itemSummary;

                    Map<String, Double> itemMap = new HashMap<>();
                    itemMap.put("rate", itemTaxRate);
                    itemMap.put("summary", itemSummary);
                    summaries.add(itemMap);
                }
                listCursor.close();

                // totalDiscountValue ends up as the signed discount percentage of the subtotal
                BigDecimal totalDiscountAmount;
                double totalDiscountValue;
                // The document-level discount follows the same sign and percentage-or-fixed rules
                // as the line discounts, but applies to the subtotal.
                if (discountStyle == 0) {
                    if (discountCurrencyStyle == 0) {
                        totalDiscountAmount = CommonUtils.divideWithScale(100, CommonUtils.multiplyBy(discountValue, new BigDecimal(-totalSummary)), 5, BigDecimal.ROUND_HALF_UP).setScale(2, BigDecimal.ROUND_HALF_UP);
                        totalDiscountValue = -discountValue;
                    } else {
                        totalDiscountAmount = new BigDecimal(-discountValue);
                        // A fixed discount is turned into a percentage for the tax pass; for
                        // example, 10 off a 200 subtotal gives -5, and a zero or negative subtotal
                        // gives 0 to avoid dividing by zero.
                        totalDiscountValue = totalSummary > 0 ? (-discountValue * 100) / totalSummary : 0;
                    }
                } else {
                    if (discountCurrencyStyle == 0) {
                        totalDiscountAmount = CommonUtils.divideWithScale(100, CommonUtils.multiplyBy(discountValue, new BigDecimal(totalSummary)), 5, BigDecimal.ROUND_HALF_UP).setScale(2, BigDecimal.ROUND_HALF_UP);
                        totalDiscountValue = discountValue;
                    } else {
                        totalDiscountAmount = new BigDecimal(discountValue);
                        totalDiscountValue = totalSummary > 0 ? (discountValue * 100) / totalSummary : 0;
                    }
                }

                // The subtotal plus the signed document discount; tax is added to this below only
                // for tax-exclusive documents.
                BigDecimal summaryAmount = new BigDecimal(totalSummary);
                summaryAmount = summaryAmount.add(totalDiscountAmount);

                double calculatedTaxRate = 0;
                for (Map<String, Double> map : summaries) {
                    double itemTaxRate = map.get("rate").doubleValue();
                    double itemSummary = map.get("summary").doubleValue();
                    // For tax-inclusive documents (in_tax_inclusive 1), the tax is first taken
                    // back out of the line amount by scaling with 100 over rate plus 100;
                    // otherwise the line amount is used as it is.
                    BigDecimal taxAmount = intaxInclusive == 1 ? app.invoice.AppUtils.multiplyByInt(100, new BigDecimal(itemSummary)).divide(new BigDecimal(itemTaxRate + 100.0), 5, BigDecimal.ROUND_HALF_UP) : new BigDecimal(itemSummary);
                    // Spreads the document discount across the lines in proportion; for example, a
                    // line of 100 with a -5 percent document discount is taxed on 95.
                    taxAmount = taxAmount.multiply(new BigDecimal(totalDiscountValue + 100.0)).divide(BigDecimal.valueOf(100));
                    // Rate times discounted base, such as 10 × 95 = 950, is passed to
                    // divideToDouble with 100 to give the line's tax at two decimals.
                    BigDecimal percentage = new BigDecimal(app.invoice.AppUtils.concatDouble(itemTaxRate, "")).multiply(taxAmount);
                    double itemTaxAmount = CommonUtils.divideToDouble(100, percentage, 2, BigDecimal.ROUND_HALF_UP);
                    map.put("tax_amount", itemTaxAmount);
                    calculatedTaxRate += itemTaxAmount;
                }
                // The line taxes are rounded one by one and then summed, so the total tax can
                // differ by a cent from taxing the whole sum at once.
                double totalTaxAmount = new BigDecimal(calculatedTaxRate).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();

                // Tax-exclusive documents add the tax on top; tax-inclusive totals already contain
                // it, so only the discounted subtotal is rounded.
                double totalAmount = intaxInclusive == 0 ? summaryAmount.add(new BigDecimal(totalTaxAmount)).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue() : summaryAmount.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();

                timeDetailsFragment.totalAmount = totalAmount;
                double paymentsNetTotal = timeDetailsFragment.database.getPaidAmount(idWork);
                // The balance is the new total minus the value getPaidAmount returns for this document.
                timeDetailsFragment.balanceAmount = totalAmount - paymentsNetTotal;

                // Update database
                long nowMillis = System.currentTimeMillis();
                // Writes the new total and balance with device time; cloud copies are updated
                // separately by the caller's sync job.
                timeDetailsFragment.database.updateInvoiceTotal(idWork, totalAmount, timeDetailsFragment.balanceAmount, nowMillis);
            }
            dataCursor.close();
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result from the edit screen opened with request code 857; anything other than
        // RESULT_OK leaves the shown data unchanged.
        if (requestCode == 857) {
            getActivity();
            if (resultCode == Activity.RESULT_OK) {
                getActivity();
                // A missing intent counts as false, so the entry is reloaded in place instead of
                // the fragment being removed.
                boolean saveNew = data != null ? data.getBooleanExtra("save_new", false) : false;
                if (saveNew) {
                    androidx.fragment.app.FragmentManager fragmentManager = getFragmentManager();
                    androidx.fragment.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.remove(this);
                    fragmentTransaction.commit();
                } else {
                    executor.execute(new Runnable() {
                        @Override
                        public final void run() {
                            loadItem(itemId);
                            uiHandler.sendEmptyMessage(0);
                        }
                    });
                }
            }
        } else if (requestCode == 801) {
            getActivity();
            // Reloads for RESULT_OK or the custom code 883. This branch runs loadItem on the UI
            // thread, so it is ordered only against itself and not against jobs queued on the
            // executor.
            if (resultCode == Activity.RESULT_OK || resultCode == 883) {
                getActivity();
                loadItem(itemId);
                uiHandler.sendEmptyMessage(0);
            }
        } else if (requestCode == 871) {
            getActivity();
            if (resultCode == Activity.RESULT_OK) {
                // After a successful billing flow, the sign-up prompt may be shown before the
                // entry is reloaded to pick up its new document link.
                AppUtils.showSignUpDialogIfDue(context);
                getActivity();
                executor.execute(new Runnable() {
                    @Override
                    public final void run() {
                        loadItem(itemId);
                        uiHandler.sendEmptyMessage(0);
                    }
                });
            }
        }
    }
}
