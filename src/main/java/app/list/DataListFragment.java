/*
 * Runs a search over one of six record kinds and shows the matches in a list. The kind comes from
 * the "type" argument: 0 invoices, 1 estimates, 2 clients, 3 catalog items, 4 expenses, 5 time
 * entries. The lifecycle runs onAttach, which stores the context, then onCreate, which allocates
 * the four backing lists and the DAO, then onCreateView, which builds the one adapter that matches
 * the type. filter queries the database on the calling thread, rebuilds the matching list with
 * header rows between the data rows, and then messages the handler. The handler calls refreshList,
 * which toggles the notice, the no-data layout and the list, and hands the list to the adapter. A
 * click reads the same list by position and opens a phone or tablet detail screen.
 */
package app.list;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.invoice.InvoiceDao;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.ui.client.ClientDetailActivity;
import com.elnovel.invoice.ui.estimate.EstimateDetailsActivity;
import com.elnovel.invoice.ui.invoice.InvoiceDetailActivity;
import com.elnovel.invoice.ui.item.ExpenseDetailsActivity;
import com.elnovel.invoice.ui.item.NewItemActivity;
import com.elnovel.invoice.ui.item.TimeDetailsActivity;
import com.elnovel.invoice.ui_tab.client.ClientDetailActivityTab;
import com.elnovel.invoice.ui_tab.estimate.EstimateDetailsActivityTab;
import com.elnovel.invoice.ui_tab.invoice.InvoiceDetailActivityTab;
import com.elnovel.invoice.ui_tab.item.ExpenseDetailsActivityTab;
import com.elnovel.invoice.ui_tab.item.NewItemActivityTab;
import com.elnovel.invoice.ui_tab.item.TimeDetailsActivityTab;
import com.elnovel.invoicepro.a.R;

import app.adapter.ClientBalanceAdapter;
import app.adapter.InvoiceListAdapter;
import app.adapter.InvoiceDueListAdapter;
import app.adapter.ItemListAdapter;
import model.ClientInfo;
import model.InvoiceItem;
import app.model.InvoiceListItem;
import app.outline.StringAndPrefsUtils;
import app.outline.TextAndExportUtils;
import app.util.AppUtils;

import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class DataListFragment extends NoClickFragment {
    public ListView listView;
    public TextView noticeText;
    public LinearLayout noDataLayout;
    /**
     * Backing lists, one for each family of types. Only the list that matches type is ever filled.
     * Header rows (itemType 0) sit among the data rows, so a list index equals the adapter
     * position that the click listener receives.
     */
    public ArrayList<InvoiceListItem> invoices;
    public ArrayList<InvoiceListItem> estimates;
    public ArrayList<ClientInfo> clients;
    public ArrayList<InvoiceItem> items;
    /**
     * Only the adapter for the current type is created in onCreateView. The other three stay null
     * for the life of the fragment.
     */
    public InvoiceDueListAdapter invoiceAdapter;
    public InvoiceListAdapter estimateAdapter;
    public ClientBalanceAdapter clientAdapter;
    public ItemListAdapter itemAdapter;
    /**
     * Built in onCreate from the context stored by onAttach. It supplies every query that filter
     * runs.
     */
    public InvoiceDao db;
    public Context context;
    /**
     * The last text passed to filter. refreshList reads it to choose between the search notice and
     * the results.
     */
    public String query;
    /**
     * Stays 0 when the fragment has no arguments. In refreshList, in onCreateView and in the click
     * listener, any value other than 0, 1 or 2 falls into the item branch.
     */
    public int type = 0;
    /**
     * Bound to the looper of the thread that constructs the fragment. The message content is
     * ignored, so any message just triggers refreshList on that looper.
     */
    public Handler handler = new Handler(Looper.myLooper()) {
        @Override
        public final void handleMessage(Message message) {
            super.handleMessage(message);
            DataListFragment.this.refreshList();
        }
    };

    /**
     * An empty or null text skips the database entirely. refreshList then clears the current list
     * and shows the notice again. Any other text runs the search for the current type and rebuilds
     * the matching list before posting the refresh message.
     */
    public final void filter(String text) {
        this.query = text;
        if (TextUtils.isEmpty(text)) {
            refreshList();
        } else {
            int type = this.type;
            // Section titles already added, so each header row appears once
            ArrayList<String> headers = new ArrayList<>();
            if (type == 0) {
                InvoiceDao database = this.db;
                String userId = MyApplication.userId;
                String companyId = MyApplication.companyId;
                Objects.requireNonNull(database);
                ArrayList<InvoiceListItem> results = new ArrayList<>();
                // Only this escaped keyword is spliced into the three LIKE patterns below. In this
                // branch text is never empty, so the escape always runs.
                String keyword = text != null ? AppUtils.escapeQuotes(text) : text;
                // The numbering settings are JSON text. optString returns an empty string when
                // "in_prefix" is absent. Empty settings or a parse failure leave the prefix null
                // instead.
                String settings = database.getNumberingInfo(MyApplication.userId);
                String prefix;
                if (!TextUtils.isEmpty(settings)) {
                    try {
                        prefix = new JSONObject(settings).optString("in_prefix");
                    } catch (Exception e) {
                        e.printStackTrace();
                        prefix = null;
                    }
                } else {
                    prefix = null;
                }
                // With no company selected, the query matches rows whose company_id is empty or
                // null; otherwise it requires an exact company match. The query keeps data_type 0
                // and drops rows whose data_deleteAt is set to anything but null or 0. It matches
                // the keyword as a substring of the client name, the number or the description.
                // Results are sorted newest data_date0 first, with ties broken by data_createAt
                // ascending.
                String sql = TextUtils.isEmpty(companyId)
                        ? TextAndExportUtils.appendBoth(new StringBuilder()
                        .append("select Invoice.data_id, Invoice.balance_amount, Invoice.total_amount, Invoice.data_date0, Invoice.data_date1, Invoice.in_number, Invoice.in_hasSent, Client.client_name from Invoice left outer join Client on Invoice.data_client_id = Client.data_id where Invoice.data_user_id = '")
                        .append(userId)
                        .append("' and (Invoice.company_id = '' or Invoice.company_id is null) and Invoice.data_type = ")
                        .append(0).append(" and (Client.client_name like '%").append(keyword)
                        .append("%' or Invoice.in_number like '%").append(keyword)
                        .append("%' or Invoice.data_description like '%"), keyword,
                        "%') and (Invoice.data_deleteAt is null or Invoice.data_deleteAt = 0) order by Invoice.data_date0 desc, Invoice.data_createAt asc")
                        : StringAndPrefsUtils.appendFour(StringAndPrefsUtils.builderOf("select Invoice.data_id, Invoice.balance_amount, Invoice.total_amount, Invoice.data_date0, Invoice.data_date1, Invoice.in_number, Invoice.in_hasSent, Client.client_name from Invoice left outer join Client on Invoice.data_client_id = Client.data_id where Invoice.data_user_id = '",
                        userId, "' and Invoice.company_id = '", companyId, "' and Invoice.data_type = ").append(0)
                        .append(" and (Client.client_name like '%").append(keyword).append("%' or Invoice.in_number like '%"),
                        keyword, "%' or Invoice.data_description like '%", keyword,
                        "%') and (Invoice.data_deleteAt is null or Invoice.data_deleteAt = 0) order by Invoice.data_date0 desc, Invoice.data_createAt asc");
                // The column order in the select list fixes the cursor indices read below, 0
                // through 7. If the select list changes, these reads must change with it.
                Cursor cursor = database.database.rawQuery(sql, null);
                // The left outer join keeps invoices that have no client, and their clientName is
                // null. Such a row can still match through its number or description, because the
                // name comparison on null does not match.
                while (cursor.moveToNext()) {
                    InvoiceListItem invoiceListItem = new InvoiceListItem();
                    invoiceListItem.dataId = cursor.getString(0);
                    invoiceListItem.balanceAmount = cursor.getDouble(1);
                    invoiceListItem.totalAmount = cursor.getDouble(2);
                    invoiceListItem.date = cursor.getLong(3);
                    invoiceListItem.dueDate = cursor.getLong(4);
                    invoiceListItem.number = cursor.getInt(5);
                    invoiceListItem.hasSent = cursor.getInt(6);
                    invoiceListItem.clientName = cursor.getString(7);
                    // itemType 1 marks a data row. The adapter and the click listener treat
                    // itemType 0 as a header.
                    invoiceListItem.itemType = 1;
                    // Every row of this search shares the single prefix read above.
                    invoiceListItem.prefix = prefix;
                    results.add(invoiceListItem);
                }
                cursor.close();
                ArrayList<InvoiceListItem> rows = new ArrayList<>();
                // The results are sorted by date descending, so rows from the same month-year come
                // out in one contiguous run. Inserting a header at the first row of each run
                // therefore places it above its group. For example, two rows in one month followed
                // by one row in an earlier month become header, row, row, header, row.
                for (InvoiceListItem invoiceListItem : results) {
                    String header = AppUtils.formatMonthYear(invoiceListItem.date);
                    if (!headers.contains(header)) {
                        headers.add(header);
                        InvoiceListItem headerItem = new InvoiceListItem();
                        headerItem.header = header;
                        headerItem.itemType = 0;
                        rows.add(headerItem);
                    }
                    rows.add(invoiceListItem);
                }
                // The field keeps the same list instance, and the click listener indexes that
                // instance. Only its contents are replaced here.
                this.invoices.clear();
                this.invoices.addAll((ArrayList) rows.clone());
            } else if (type == 1) {
                InvoiceDao database = this.db;
                String userId = MyApplication.userId;
                String companyId = MyApplication.companyId;
                Objects.requireNonNull(database);
                ArrayList<InvoiceListItem> results = new ArrayList<>();
                String keyword = text != null ? AppUtils.escapeQuotes(text) : text;
                String settings = database.getNumberingInfo(MyApplication.userId);
                String prefix;
                if (!TextUtils.isEmpty(settings)) {
                    try {
                        // Estimates read their prefix from the "es_prefix" key. The fallback rules
                        // match the invoice branch.
                        prefix = new JSONObject(settings).optString("es_prefix");
                    } catch (Exception e) {
                        e.printStackTrace();
                        prefix = null;
                    }
                } else {
                    prefix = null;
                }
                // This is the same query as the invoice branch, but it filters on data_type 1.
                String sql = TextUtils.isEmpty(companyId)
                        ? TextAndExportUtils.appendBoth(new StringBuilder()
                        .append("select Invoice.data_id, Invoice.balance_amount, Invoice.total_amount, Invoice.data_date0, Invoice.data_date1, Invoice.in_number, Invoice.in_hasSent, Client.client_name from Invoice left outer join Client on Invoice.data_client_id = Client.data_id where Invoice.data_user_id = '")
                        .append(userId)
                        .append("' and (Invoice.company_id = '' or Invoice.company_id is null) and Invoice.data_type = ")
                        .append(1).append(" and (Client.client_name like '%").append(keyword)
                        .append("%' or Invoice.in_number like '%").append(keyword)
                        .append("%' or Invoice.data_description like '%"), keyword,
                        "%') and (Invoice.data_deleteAt is null or Invoice.data_deleteAt = 0) order by Invoice.data_date0 desc, Invoice.data_createAt asc")
                        : StringAndPrefsUtils.appendFour(StringAndPrefsUtils.builderOf("select Invoice.data_id, Invoice.balance_amount, Invoice.total_amount, Invoice.data_date0, Invoice.data_date1, Invoice.in_number, Invoice.in_hasSent, Client.client_name from Invoice left outer join Client on Invoice.data_client_id = Client.data_id where Invoice.data_user_id = '",
                        userId, "' and Invoice.company_id = '", companyId, "' and Invoice.data_type = ").append(1)
                        .append(" and (Client.client_name like '%").append(keyword)
                        .append("%' or Invoice.in_number like '%"), keyword, "%' or Invoice.data_description like '%",
                        keyword,
                        "%') and (Invoice.data_deleteAt is null or Invoice.data_deleteAt = 0) order by Invoice.data_date0 desc, Invoice.data_createAt asc");
                Cursor cursor = database.database.rawQuery(sql, null);
                while (cursor.moveToNext()) {
                    InvoiceListItem invoiceListItem = new InvoiceListItem();
                    invoiceListItem.dataId = cursor.getString(0);
                    invoiceListItem.balanceAmount = cursor.getDouble(1);
                    invoiceListItem.totalAmount = cursor.getDouble(2);
                    invoiceListItem.date = cursor.getLong(3);
                    invoiceListItem.dueDate = cursor.getLong(4);
                    invoiceListItem.number = cursor.getInt(5);
                    invoiceListItem.hasSent = cursor.getInt(6);
                    invoiceListItem.clientName = cursor.getString(7);
                    invoiceListItem.itemType = 1;
                    invoiceListItem.prefix = prefix;
                    // For each estimate, a second query looks up a linked invoice, so N estimates
                    // cost N extra cursors. Each cursor is closed before the next row is read.
                    // When the lookup finds nothing, linkedId and linkedNumber keep their
                    // defaults.
                    Cursor linkedCursor = database.queryInvoiceOfEstimate(invoiceListItem.dataId);
                    if (linkedCursor.getCount() > 0) {
                        String linkedId = StringAndPrefsUtils.firstRowString(linkedCursor, "data_id");
                        // Reads in_number from whatever row linkedCursor points at after
                        // firstRowString returns.
                        int linkedNumber = linkedCursor.getInt(linkedCursor.getColumnIndex("in_number"));
                        invoiceListItem.linkedId = linkedId;
                        invoiceListItem.linkedNumber = linkedNumber;
                    }
                    linkedCursor.close();
                    results.add(invoiceListItem);
                }
                cursor.close();
                ArrayList<InvoiceListItem> rows = new ArrayList<>();
                for (InvoiceListItem invoiceListItem : results) {
                    String header = AppUtils.formatMonthYear(invoiceListItem.date);
                    if (!headers.contains(header)) {
                        headers.add(header);
                        InvoiceListItem headerItem = new InvoiceListItem();
                        headerItem.header = header;
                        headerItem.itemType = 0;
                        rows.add(headerItem);
                    }
                    rows.add(invoiceListItem);
                }
                this.estimates.clear();
                this.estimates.addAll((ArrayList) rows.clone());
            } else if (type == 2) {
                ArrayList<ClientInfo> starred = new ArrayList<>();
                ArrayList<ClientInfo> rows = new ArrayList<>();
                InvoiceDao database = this.db;
                String userId = MyApplication.userId;
                String companyId = MyApplication.companyId;
                Objects.requireNonNull(database);
                ArrayList<ClientInfo> results = new ArrayList<>();
                // The keyword is escaped the same way as in the invoice branches. Clients are
                // matched by name only.
                String keyword = text;
                if (text != null) {
                    keyword = AppUtils.escapeQuotes(text);
                }
                // The company scoping and the soft-delete filter match the invoice queries. Rows
                // come back ordered by name ascending, then by creation time ascending.
                String sql = TextUtils.isEmpty(companyId)
                        ? StringAndPrefsUtils.concat("select data_id, client_email, client_name, data_starred, client_photo_id from Client where data_user_id = '",
                        userId, "' and (company_id = '' or company_id is null) and client_name like '%", keyword,
                        "%' and (data_deleteAt is null or data_deleteAt = 0) order by client_name asc, data_createAt asc")
                        : TextAndExportUtils.appendBoth(StringAndPrefsUtils.builderOf("select data_id, client_email, client_name, data_starred, client_photo_id from Client where data_user_id = '",
                        userId, "' and company_id = '", companyId, "' and client_name like '%"), keyword,
                        "%' and (data_deleteAt is null or data_deleteAt = 0) order by client_name asc, data_createAt asc");
                Cursor cursor = database.database.rawQuery(sql, null);
                while (cursor.moveToNext()) {
                    ClientInfo clientInfo = new ClientInfo();
                    clientInfo.id = cursor.getString(0);
                    clientInfo.email = cursor.getString(1);
                    clientInfo.name = cursor.getString(2);
                    clientInfo.starred = cursor.getInt(3);
                    clientInfo.photoId = cursor.getString(4);
                    clientInfo.itemType = 1;
                    results.add(clientInfo);
                    Log.e("client data", clientInfo.id + "  " + clientInfo.name);
                }
                cursor.close();
                for (ClientInfo clientInfo : results) {
                    // Each client costs one extra query for its outstanding balance. The first
                    // column of the first row is used, and the balance falls back to 0.0 when the
                    // cursor is empty.
                    Cursor balanceCursor = this.db.queryClientOutstanding(clientInfo.id);
                    double balance = 0.0;
                    if (balanceCursor.getCount() > 0) {
                        balanceCursor.moveToFirst();
                        balance = balanceCursor.getDouble(0);
                    }
                    balanceCursor.close();
                    clientInfo.balance = balance;
                    // Starred clients skip the letter grouping. They are collected here and placed
                    // at the top afterwards.
                    if (clientInfo.starred == 1) {
                        starred.add(clientInfo);
                        continue;
                    }
                    // Clients are grouped under the first letter of their name
                    String initial = clientInfo.name.toLowerCase().trim().substring(0, 1);
                    if (!headers.contains(initial)) {
                        headers.add(initial);
                        ClientInfo headerItem = new ClientInfo();
                        headerItem.itemType = 0;
                        headerItem.sectionTitle = initial;
                        rows.add(headerItem);
                    }
                    rows.add(clientInfo);
                }
                // The Starred header is inserted at index 0 and the starred clients at index 1,
                // ahead of every letter group, in query order. For example, 2 starred clients and
                // 3 clients starting with b give Starred, s1, s2, b, c1, c2, c3. Without starred
                // clients no Starred header appears.
                if (starred.size() > 0) {
                    ClientInfo headerItem = new ClientInfo();
                    headerItem.sectionTitle = getResources().getString(R.string.starred);
                    headerItem.itemType = 0;
                    rows.add(0, headerItem);
                    rows.addAll(1, starred);
                }
                this.clients.clear();
                this.clients.addAll((ArrayList) rows.clone());
            } else if (type == 3) {
                // Types 3, 4 and 5 differ only in which search they run. Each gets one header named
                // as its tab, and only when there is at least one result. No results leave the list
                // empty, so the no-data layout is shown.
                ArrayList results = this.db.searchCatalogItems(text, MyApplication.userId, MyApplication.companyId);
                this.items.clear();
                if (results.size() > 0) {
                    InvoiceItem headerItem = new InvoiceItem();
                    headerItem.name = getResources().getString(R.string.items);
                    headerItem.itemType = 0;
                    this.items.add(headerItem);
                    this.items.addAll(results);
                }
            } else if (type == 4) {
                // This search receives the raw text and the current user and company, like the
                // other two item searches.
                ArrayList results = this.db.searchExpenses(text, MyApplication.userId, MyApplication.companyId);
                this.items.clear();
                if (results.size() > 0) {
                    InvoiceItem headerItem = new InvoiceItem();
                    headerItem.name = getResources().getString(R.string.expenses);
                    headerItem.itemType = 0;
                    this.items.add(headerItem);
                    this.items.addAll(results);
                }
            } else if (type == 5) {
                ArrayList results = this.db.searchTimeEntries(text, MyApplication.userId, MyApplication.companyId);
                this.items.clear();
                if (results.size() > 0) {
                    InvoiceItem headerItem = new InvoiceItem();
                    headerItem.name = getResources().getString(R.string.time_tracking);
                    headerItem.itemType = 0;
                    this.items.add(headerItem);
                    this.items.addAll(results);
                }
            }
            // The message is sent only after the backing list has been rebuilt. So refreshList,
            // which runs when the handler's looper dispatches it, always sees a complete list.
            this.handler.sendEmptyMessage(0);
        }
    }

    /**
     * Updates visibility and adapter data for the current type.
     */
    public final void refreshList() {
        // onCreate allocates all four lists together, so checking one is enough. A refresh that
        // arrives before onCreate does nothing.
        if (this.invoices == null) {
            return;
        }
        int type = this.type;
        if (type == 0) {
            // A non-empty query shows the list or the no-data layout, depending on the row count.
            // Header rows count toward the size, but every search branch adds headers only when it
            // has results, so an empty search still shows the no-data layout.
            if (!TextUtils.isEmpty(this.query)) {
                this.noticeText.setVisibility(View.GONE);
                if (this.invoices.size() <= 0) {
                    this.listView.setVisibility(View.GONE);
                    this.noDataLayout.setVisibility(View.VISIBLE);
                } else {
                    this.listView.setVisibility(View.VISIBLE);
                    this.noDataLayout.setVisibility(View.GONE);
                }
            } else {
                // An empty query returns the screen to its starting state. The list is cleared,
                // only the notice is visible, and the adapter receives the empty list.
                this.invoices.clear();
                this.noticeText.setVisibility(View.VISIBLE);
                this.noDataLayout.setVisibility(View.GONE);
                this.listView.setVisibility(View.GONE);
            }
            // The adapter for this type must already exist, which means onCreateView has to run
            // before the first refresh.
            this.invoiceAdapter.replaceItems(this.invoices);
            this.invoiceAdapter.notifyDataSetChanged();
        } else if (type == 1) {
            if (!TextUtils.isEmpty(this.query)) {
                this.noticeText.setVisibility(View.GONE);
                if (this.estimates.size() <= 0) {
                    this.noDataLayout.setVisibility(View.VISIBLE);
                    this.listView.setVisibility(View.GONE);
                } else {
                    this.noDataLayout.setVisibility(View.GONE);
                    this.listView.setVisibility(View.VISIBLE);
                }
            } else {
                this.estimates.clear();
                this.noticeText.setVisibility(View.VISIBLE);
                this.noDataLayout.setVisibility(View.GONE);
                this.listView.setVisibility(View.GONE);
            }
            // The estimate adapter receives its rows through setRows. The invoice adapter uses
            // replaceItems, and the client and item adapters use setItems.
            this.estimateAdapter.setRows(this.estimates);
            this.estimateAdapter.notifyDataSetChanged();
        } else if (type == 2) {
            if (!TextUtils.isEmpty(this.query)) {
                this.noticeText.setVisibility(View.GONE);
                if (this.clients.size() <= 0) {
                    this.noDataLayout.setVisibility(View.VISIBLE);
                    this.listView.setVisibility(View.GONE);
                } else {
                    this.noDataLayout.setVisibility(View.GONE);
                    this.listView.setVisibility(View.VISIBLE);
                }
            } else {
                this.clients.clear();
                this.noticeText.setVisibility(View.VISIBLE);
                this.noDataLayout.setVisibility(View.GONE);
                this.listView.setVisibility(View.GONE);
            }
            this.clientAdapter.setItems(this.clients, 0);
            this.clientAdapter.notifyDataSetChanged();
        } else {
            if (!TextUtils.isEmpty(this.query)) {
                this.noticeText.setVisibility(View.GONE);
                if (this.items.size() <= 0) {
                    this.noDataLayout.setVisibility(View.VISIBLE);
                    this.listView.setVisibility(View.GONE);
                } else {
                    this.noDataLayout.setVisibility(View.GONE);
                    this.listView.setVisibility(View.VISIBLE);
                }
            } else {
                this.items.clear();
                this.noticeText.setVisibility(View.VISIBLE);
                this.noDataLayout.setVisibility(View.GONE);
                this.listView.setVisibility(View.GONE);
            }
            this.itemAdapter.setItems(this.items);
            this.itemAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        // The DAO, the adapters, the footer inflater and every detail Intent all use this context,
        // so it has to be set before onCreate.
        this.context = context;
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.invoices = new ArrayList<>();
        this.estimates = new ArrayList<>();
        this.clients = new ArrayList<>();
        this.items = new ArrayList<>();
        Executors.newSingleThreadExecutor();
        // This works only because the framework calls onAttach before onCreate, so context is
        // already set.
        this.db = new InvoiceDao(this.context);
        // Bundle.getInt returns 0 for a missing "type" key, so a bundle without it behaves the
        // same as having no arguments.
        Bundle arguments = getArguments();
        if (arguments != null) {
            this.type = arguments.getInt("type");
        }
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View inflate = layoutInflater.inflate(R.layout.activity_data_list, viewGroup, false);
        this.listView = (ListView) inflate.findViewById(R.id.listView);
        this.noticeText = (TextView) inflate.findViewById(R.id.notice_tv);
        this.noDataLayout = (LinearLayout) inflate.findViewById(R.id.no_data_ll);
        this.listView.setDividerHeight(0);
        // The footer is added as not selectable and comes after every data row. Positions 0
        // through n-1 therefore still map one-to-one onto the backing list.
        this.listView.addFooterView(LayoutInflater.from(this.context).inflate(R.layout.layout_search_footview, (ViewGroup) null), (Object) null, false);
        // The notice stays visible until a non-empty search triggers a refresh.
        this.noticeText.setVisibility(View.VISIBLE);
        int type = this.type;
        // The notice text and the adapter are chosen together. Type 2 falls to the final else, and
        // every type above 2 gets the item adapter.
        if (type == 0) {
            this.noticeText.setText(getResources().getString(R.string.search_invoice_notice));
            InvoiceDueListAdapter dueListAdapter = new InvoiceDueListAdapter(this.context);
            this.invoiceAdapter = dueListAdapter;
            this.listView.setAdapter(dueListAdapter);
        } else if (type == 1) {
            this.noticeText.setText(getResources().getString(R.string.search_estimate_notice));
            InvoiceListAdapter estimateListAdapter = new InvoiceListAdapter(this.context);
            this.estimateAdapter = estimateListAdapter;
            this.listView.setAdapter(estimateListAdapter);
        } else if (type != 2) {
            this.noticeText.setText(getResources().getString(R.string.search_items_notice));
            ItemListAdapter itemListAdapter = new ItemListAdapter(this.context);
            this.itemAdapter = itemListAdapter;
            this.listView.setAdapter(itemListAdapter);
        } else {
            this.noticeText.setText(getResources().getString(R.string.search_client_notice));
            ClientBalanceAdapter clientBalanceAdapter = new ClientBalanceAdapter(this.context);
            this.clientAdapter = clientBalanceAdapter;
            this.listView.setAdapter(clientBalanceAdapter);
        }
        // The position is used directly as an index into the backing list for the current type.
        // Header rows return early, so only data rows open a screen. Each detail screen comes in a
        // tablet and a phone variant, chosen by MyApplication.isTablet.
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                int type = DataListFragment.this.type;
                if (type == 0) {
                    InvoiceListItem invoiceListItem = DataListFragment.this.invoices.get(position);
                    if (invoiceListItem.itemType == 0) {
                        return;
                    }
                    String dataId = invoiceListItem.dataId;
                    // An invoice row without a data id opens nothing.
                    if (!TextUtils.isEmpty(dataId)) {
                        Intent intent = new Intent();
                        intent.putExtra("data_id", dataId);
                        if (MyApplication.isTablet) {
                            intent.setClass(DataListFragment.this.context, InvoiceDetailActivityTab.class);
                        } else {
                            intent.setClass(DataListFragment.this.context, InvoiceDetailActivity.class);
                        }
                        DataListFragment.this.startActivityForResult(intent, 801);
                    }
                } else if (type == 1) {
                    InvoiceListItem invoiceListItem = DataListFragment.this.estimates.get(position);
                    if (invoiceListItem.itemType == 0) {
                        return;
                    }
                    String dataId = invoiceListItem.dataId;
                    if (!TextUtils.isEmpty(dataId)) {
                        Intent intent = new Intent();
                        if (MyApplication.isTablet) {
                            intent.setClass(DataListFragment.this.context, EstimateDetailsActivityTab.class);
                        } else {
                            intent.setClass(DataListFragment.this.context, EstimateDetailsActivity.class);
                        }
                        // The estimate screen receives its id under the key "dataID". Invoices,
                        // expenses and time entries use "data_id".
                        intent.putExtra("dataID", dataId);
                        DataListFragment.this.startActivityForResult(intent, 803);
                    }
                } else if (type == 2) {
                    ClientInfo clientInfo = DataListFragment.this.clients.get(position);
                    if (clientInfo.itemType == 0) {
                        return;
                    }
                    // Unlike invoices and estimates, a client row opens its screen even when its
                    // id is empty. The client name is passed along with the id.
                    String clientId = clientInfo.id;
                    Intent intent = new Intent();
                    if (MyApplication.isTablet) {
                        intent.setClass(DataListFragment.this.context, ClientDetailActivityTab.class);
                    } else {
                        intent.setClass(DataListFragment.this.context, ClientDetailActivity.class);
                    }
                    intent.putExtra("client_id", clientId);
                    intent.putExtra("client_name", clientInfo.name);
                    DataListFragment.this.startActivityForResult(intent, 809);
                } else {
                    InvoiceItem invoiceItem = DataListFragment.this.items.get(position);
                    if (invoiceItem.itemType == 0) {
                        return;
                    }
                    String itemId = invoiceItem.id;
                    // The item's own type field picks the screen. A value of 0 opens the item
                    // editor in edit mode with "item_id". A value of 1 opens expense details.
                    // Every other value opens time details. Every item type uses the same request
                    // code.
                    int kind = invoiceItem.type;
                    Intent intent;
                    if (kind == 0) {
                        intent = new Intent();
                        if (MyApplication.isTablet) {
                            intent.setClass(DataListFragment.this.context, NewItemActivityTab.class);
                        } else {
                            intent.setClass(DataListFragment.this.context, NewItemActivity.class);
                        }
                        intent.putExtra("isEdit", true);
                        intent.putExtra("item_id", itemId);
                    } else if (kind == 1) {
                        intent = new Intent();
                        if (MyApplication.isTablet) {
                            intent.setClass(DataListFragment.this.context, ExpenseDetailsActivityTab.class);
                        } else {
                            intent.setClass(DataListFragment.this.context, ExpenseDetailsActivity.class);
                        }
                        intent.putExtra("data_id", itemId);
                    } else {
                        intent = new Intent();
                        if (MyApplication.isTablet) {
                            intent.setClass(DataListFragment.this.context, TimeDetailsActivityTab.class);
                        } else {
                            intent.setClass(DataListFragment.this.context, TimeDetailsActivity.class);
                        }
                        intent.putExtra("data_id", itemId);
                    }
                    DataListFragment.this.startActivityForResult(intent, 870);
                }
            }
        });
        return inflate;
    }
}
