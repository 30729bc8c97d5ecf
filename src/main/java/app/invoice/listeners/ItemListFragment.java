/*
 * Shows one of three lists from the local database, picked by the "type" argument: catalog items
 * under letter headers, expenses, or time entries under date headers, with starred rows gathered
 * under a header at the top. loadItems and search query on a single-thread executor and hand
 * results to uiHandler, which swaps the adapter's data and toggles the empty view; headers are
 * InvoiceItem objects with itemType 0 that taps ignore. The "action" argument makes a tap either
 * open an editor or detail screen or report a selection to the host, and a long press offers
 * deletion. onAttach and onCreate must run before onCreateView, which starts the first load.
 */
package app.invoice.listeners;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.ui.item.ExpenseDetailsActivity;
import com.elnovel.invoice.ui.item.NewItemActivity;
import com.elnovel.invoice.ui.item.TimeDetailsActivity;
import com.elnovel.invoice.ui_tab.item.NewItemActivityTab;
import com.elnovel.invoice.view.AZSearchView;
import com.elnovel.invoicepro.a.R;

import app.adapter.ItemListAdapter;
import app.callback.ItemChangeListener;
import app.expense.ExpenseDetailFragment;
import app.expense.TimeDetailsFragment;
import model.InvoiceItem;
import app.invoice.SyncHelper;
import app.util.AppUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Relies on the host activity: onAttach keeps its Context for the DAO, inflaters, dialogs and
 * resource strings, and casts it to ItemChangeListener; a host that does not implement that
 * interface still gets a working list, but selection taps then do nothing.
 */
public final class ItemListFragment extends Fragment {
    /**
     * Built in onCreate from the attached Context; all loads and searches read through it on the
     * executor thread, and the time-entry queries go straight to its database with rawQuery.
     */
    public app.invoice.InvoiceDao dbHelper;
    /**
     * Stays null when the host is not an ItemChangeListener, because onAttach swallows the failed
     * cast; the selection branch of the tap handler checks for null and then does nothing.
     */
    public ItemChangeListener selectionListener;
    /**
     * Rows shown outside search mode, header rows included. This class never reassigns it after
     * onCreate and changes its contents only in runnables posted to uiHandler, so the adapter, the
     * index bar lookup and the long-press delete row all refer to this one list object.
     */
    public ArrayList<InvoiceItem> items;
    /**
     * Rows from the latest search. Unlike items, this field is reassigned to a new list by search
     * on the executor thread, and uiHandler's message 0 then hands that list to the adapter.
     */
    public ArrayList<InvoiceItem> searchResults;
    /**
     * Ids of rows picked in selection mode, passed to the adapter through setSelectedNames to mark
     * them. Time entries toggle in and out, other rows are appended on every tap so an id can
     * appear more than once, and refreshSelection rebuilds it from the host's list.
     */
    public ArrayList<String> selectedIds;

    public int listType = 0;  // type 0 shows regular items, type 1 shows expenses, type 2 shows time items
    public int action = 0;  // action: 0 opens the tapped item, 1 selects it

    /**
     * Chooses which list a tapped or long-pressed position indexes: false after each full load
     * (message -1), true after each search (message 0). The two lists differ in length and order,
     * so a position must be read from the one the adapter currently shows.
     */
    public boolean inSearchMode = false;

    /**
     * One thread, so loads and searches run one at a time in submission order and their messages
     * reach uiHandler in that order too. onDestroy shuts it down and sets it to null, which
     * loadItems and search check for before doing anything.
     */
    public ExecutorService executor;

    public ListView listView;
    public AZSearchView searchView;
    public ItemListAdapter adapter;

    public LinearLayout noDataLayout;
    public TextView noDataText;

    public Context context;
    /**
     * The client_id argument as given; it is not changed after onCreate and only decides whether
     * setClientFilter may replace clientFilter.
     */
    public String clientId;
    public boolean showChooseButton = false;

    public double totalCost;
    public double totalTax;
    /**
     * Client id the time-entry queries filter by; empty or null means all clients. Starts as the
     * client_id argument and can be changed by setClientFilter only when that argument was empty.
     */
    public String clientFilter = null;

    /**
     * Section labels in the order their headers were added. Catalog loads fill it with first
     * letters plus "#" for the index bar and use it to find each letter's group in subItems; other
     * lists fill it with the labels from formatMonthYear, used only to avoid adding a header
     * twice, since the index bar is hidden for them.
     */
    public ArrayList<String> sectionLetters;




    /**
     * Created with the no-argument Handler constructor, so it runs on the looper of the thread
     * that constructed the fragment. Executor tasks post result-copying runnables to it and then
     * send an empty message: what -1 after a load, 0 after a search.
     */
    public Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case -1: // Item Loading

                    Log.e("get items",items.size()+"   ");
                    // A full load ends search mode. With no rows at all, the list is hidden behind
                    // the no-data layout and the adapter and index bar keep their previous data.
                    inSearchMode = false;
                    if (items.size() <= 0) {
                        noDataLayout.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                    } else {
                        noDataLayout.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);

                        listView.setVisibility(View.VISIBLE);
                        // items already holds the new rows here: the load posts its copying
                        // runnable before sending -1, and the handler processes both in that
                        // order.
                        adapter.setItems(items);
                        adapter.notifyDataSetChanged();

                        // The index bar gets sectionLetters as an array, e.g. [A, B, #] for a
                        // catalog with letter groups A and B and some names that start with a
                        // non-letter.
                        String[] letters = new String[sectionLetters.size()];
                        letters = sectionLetters.toArray(letters);
                        searchView.setWords(letters);
                    }
                    break;
                case 0: // Search

                    // Search mode is set even when nothing matched, so a later tap would index
                    // searchResults; with no matches the list is hidden anyway.
                    inSearchMode = true;
                    if (searchResults.size() <= 0) {
                        noDataLayout.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                    } else {

                        noDataLayout.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                    }
                    // Selection marks are applied before the rows are swapped in, so rows picked
                    // earlier still show as selected among the search results.
                    adapter.setSelectedNames(selectedIds);
                    adapter.setItems(searchResults);
                    adapter.notifyDataSetChanged();

                default:
                    break;
            }
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        // A host that is not an ItemChangeListener throws ClassCastException here, which is only
        // printed, leaving selectionListener null.
        try {
            selectionListener = (ItemChangeListener) context;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Arguments are optional; a missing int key reads as 0, so without arguments the fragment
        // shows the catalog list and opens tapped items.
        Bundle bundle = getArguments();
        if (bundle != null) {
            listType = bundle.getInt("type");
            action = bundle.getInt("action");
            clientId = bundle.getString("client_id");
            bundle.getString("client_name");
            // clientFilter starts as the client_id argument; setClientFilter can only override it
            // when this was empty.
            clientFilter =clientId;

            bundle.getInt("allowTax");
            bundle.getInt("allowDiscount");
            bundle.getInt("tax_inclusive");
            bundle.getString("taxInfo");
            bundle.getString("discountInfo");

            // showChooseButton keeps its false default unless the key is present; onCreateView
            // passes it to the adapter as selectable.
            if (bundle.containsKey("show_chose_bt")) {
                showChooseButton = bundle.getBoolean("show_chose_bt");
            }

            Log.e("item list data", listType + "  " + showChooseButton);
        }

        // These lists are created here, before onCreateView triggers the first load, and only
        // searchResults is ever replaced afterwards.
        items = new ArrayList<>();
        searchResults = new ArrayList<>();
        selectedIds = new ArrayList<>();
        sectionLetters = new ArrayList<>();

        // Needs the Context stored by onAttach, which runs before onCreate.
        dbHelper = new app.invoice.InvoiceDao(context);
        executor = Executors.newSingleThreadExecutor();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_list, container, false);

        noDataLayout = (LinearLayout) rootView.findViewById(R.id.no_data_ll);
        noDataText = (TextView) rootView.findViewById(R.id.no_data_tv);

        listView = (ListView) rootView.findViewById(R.id.listView);
        searchView = (AZSearchView) rootView.findViewById(R.id.azView);

        ImageView imageView = (ImageView) rootView.findViewById(R.id.no_data_iv);
        imageView.setImageResource(R.mipmap.no_item);
        // The empty state shows only the image; its text view stays hidden.
        noDataText.setVisibility(View.GONE);

        // The A-Z index bar is shown only for the catalog, the one list with letter headers.
        if (listType == 0) {
            searchView.setVisibility(View.VISIBLE);
        } else {
            searchView.setVisibility(View.GONE);
        }

        listView.setDividerHeight(0);
        adapter = new ItemListAdapter(context);
        adapter.selectable = showChooseButton;
        listView.setAdapter(adapter);


        View footView = LayoutInflater.from(context).inflate(R.layout.layout_search_footview, null);
        // The footer is added as not selectable, so the list does not treat it as a clickable
        // item; no header views are added, so a click position is directly an index into the shown
        // list.
        listView.addFooterView(footView, null, false);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                InvoiceItem item;

                Log.e("isSearchResult >>", inSearchMode + " ");
                // Indexes the list the adapter currently shows, which inSearchMode tracks.
                if (!inSearchMode) {
                    item = items.get(position);
                } else {
                    item = searchResults.get(position);
                }

                // itemType 0 marks the section headers built in loadItems, and taps on them do
                // nothing.
                if (item.itemType == 0)
                    return;

                String itemId = item.id;
                int type = item.type;

                // action 0 opens the row; listType decides where, with 0 for the item editor, 1
                // for expense details and any other value for time details.
                if (action == 0) { // edit item


                    if (listType == 0) { // edit item
                        Intent intent = null;
                        // Tablets and phones get different editor activities; both receive isEdit
                        // true and the item id.
                        if (MyApplication.isTablet) {
                            intent = new Intent(context, NewItemActivityTab.class);
                        } else {
                            intent = new Intent(context, NewItemActivity.class);
                        }
                        intent.putExtra("isEdit", true);
                        intent.putExtra("item_id", itemId);
                        // Request code 870 is not checked on return: onActivityResult reloads for
                        // any request that ends with RESULT_OK or 888.
                        startActivityForResult(intent, 870);
                    } else if (listType == 1) {

                        // On tablets the details open as a fragment added through
                        // getFragmentManager into the container R.id.detail_frame with the tag
                        // "detail", with show_back set. Each tap adds a new fragment with add, not
                        // replace, so earlier detail fragments stay in the container.
                        if (MyApplication.isTablet) {
                            Bundle bundle = new Bundle();
                            bundle.putString("data_id", itemId);
                            bundle.putBoolean("show_back", true);

                            ExpenseDetailFragment expenseDetailFragment = new ExpenseDetailFragment();
                            expenseDetailFragment.setArguments(bundle);
                            androidx.fragment.app.FragmentManager fragmentM = getFragmentManager();
                            androidx.fragment.app.FragmentTransaction fragmentTransaction = fragmentM.beginTransaction();
                            fragmentTransaction.add(R.id.detail_frame, expenseDetailFragment, "detail");
                            fragmentTransaction.show(expenseDetailFragment);
                            fragmentTransaction.commit();

                        } else {
                            Intent intent = new Intent(context, ExpenseDetailsActivity.class);
                            intent.putExtra("data_id", itemId);
                            startActivityForResult(intent, 870);
                        }

                    } else {
                        // Same as the expense branch, but with TimeDetailsFragment on tablets and
                        // TimeDetailsActivity on phones.
                        if (MyApplication.isTablet) {

                            Bundle bundle = new Bundle();
                            bundle.putString("data_id", itemId);
                            bundle.putBoolean("show_back", true);

                            TimeDetailsFragment expenseDetailFragment = new TimeDetailsFragment();
                            expenseDetailFragment.setArguments(bundle);
                            androidx.fragment.app.FragmentManager fragmentM = getFragmentManager();
                            androidx.fragment.app.FragmentTransaction fragmentTransaction = fragmentM.beginTransaction();
                            fragmentTransaction.add(R.id.detail_frame, expenseDetailFragment, "detail");
                            fragmentTransaction.show(expenseDetailFragment);
                            fragmentTransaction.commit();
                        } else {
                            Intent intent = new Intent(context, TimeDetailsActivity.class);
                            intent.putExtra("data_id", itemId);
                            startActivityForResult(intent, 870);
                        }
                    }

                } else if (action == 1) { // select item

                    // Without a listener, selection taps are ignored entirely and selectedIds is
                    // left unchanged.
                    if (selectionListener != null) {

                        // Example: tapping a time entry with id "t1" twice first adds it and calls
                        // onItemAdded, then removes it and calls onItemRemoved, and the adapter is
                        // redrawn each time with the new marks.
                        if (type == 2) { // time entry: toggle selection
                            if (selectedIds.contains(itemId)) {
                                selectedIds.remove(itemId);
                                selectionListener.onItemRemoved(item);
                            } else {
                                selectedIds.add(itemId);
                                selectionListener.onItemAdded(item);
                            }

                            adapter.setSelectedNames(selectedIds);
                            adapter.notifyDataSetChanged();
                        } else { // item
                            // Other rows are only ever added: each tap calls onItemAdded again and
                            // appends the id, and the adapter is not told to redraw here.
                            selectionListener.onItemAdded(item);
                            selectedIds.add(itemId);
                        }
                    }
                }


            }
        });

        // A long press on a data row opens a small dialog whose delete entry leads to a
        // confirmation; confirming hands the row's index in items to ItemDeleteClickListener.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                // Reads from the list the adapter shows, as a tap does. Header rows are not offered
                // for delete.
                InvoiceItem item = inSearchMode ? searchResults.get(position) : items.get(position);
                // The delete works on items, so a search result is found there by its id.
                int found = position;
                // If several rows share the id, the last one wins; if none does, found keeps the
                // search position, which is then used as an index into items.
                for (int i = 0; inSearchMode && i < items.size(); i++) if (item.id.equals(items.get(i).id)) found = i;
                final int row = found;

                // Returning true consumes the long press on header rows as well.
                if (item.itemType == 0)
                    return true;

                // The first dialog is a custom layout; only its delete_tv entry is wired, and
                // tapping it closes this dialog and opens the confirmation.
                View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_delete, null);
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
                builder.setView(dialogView);
                final Dialog dialog = builder.create();
                dialog.show();

                TextView deleteTv = dialogView.findViewById(R.id.delete_tv);
                deleteTv.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
                        builder.setMessage(R.string.delete_item_msg);
                        builder.setNegativeButton(R.string.cancel, null);
                        // row was fixed when the long press happened, so it indexes items as it
                        // stood then; the cancel button just closes the confirmation.
                        builder.setPositiveButton(R.string.delete, new ItemDeleteClickListener(ItemListFragment.this, row));
                        builder.create().show();

                        dialog.dismiss();
                    }
                });

                return true;
            }
        });

        searchView.setOnWordsChangeListener(new AZSearchView.WordsChangeListener() {

            @Override
            public void onWordSelected(String word) {

                // Jumps to the first header whose name, upper-cased, equals the word picked on the
                // index bar. Only items is scanned, so the index passed to setSelection is a
                // position in the full list.
                for (InvoiceItem item : items) {
                    if (item.itemType == 0 && word.equals(item.name.toUpperCase())) {
                        int index = items.indexOf(item);
                        listView.setSelection(index);
                        break;
                    }
                }
            }
        });

        // Every view creation starts a new load, so the list is read again whenever the fragment's
        // view is rebuilt.
        loadItems();

        return rootView;
    }

    /**
     * The client_id argument takes precedence: opened with client_id "c1", a call with "c2" leaves
     * clientFilter at "c1" but still reloads. Without that argument the new id, or null or empty
     * for all clients, replaces the filter.
     */
    public final void setClientFilter(String clientId) {
        if (TextUtils.isEmpty(this.clientId)) {
            clientFilter = clientId;
        }

        loadItems();
    }

    /**
     * Builds the full list for listType on the executor and publishes it to items through
     * uiHandler, followed by message -1. A null executor, before onCreate or after onDestroy,
     * makes the call do nothing.
     */
    public final void loadItems() {
        if (executor == null)
            return;

        executor.execute(new Runnable() {

            @Override
            public void run() {
                ArrayList<InvoiceItem> myItems = null;

                if (listType == 0) {
                    // The catalog is split into a starred group, one group per first letter in the
                    // order letters first appear, and a "#" group for names whose first character
                    // AppUtils.isAlphabetic rejects.
                    myItems = dbHelper.getCatalogItems(MyApplication.userId, MyApplication.companyId);

                    ArrayList<InvoiceItem> me = new ArrayList<>();

                    ArrayList<ArrayList<InvoiceItem>> subItems = new ArrayList<ArrayList<InvoiceItem>>();
                    ArrayList<InvoiceItem> notextAlphabetItems = new ArrayList<>();
                    ArrayList<InvoiceItem> _items = new ArrayList<InvoiceItem>();

                    // Cleared and refilled on this thread; the same list is later read on the main
                    // thread to build the index bar.
                    sectionLetters.clear();

                    for (InvoiceItem item : myItems) {
                        // Starred rows join the starred group whatever their name, so a starred
                        // row with a blank name is still kept.
                        if (item.starred == 1) {
                            me.add(item);
                            continue;
                        }

                        String description = item.name;
                        // Non-starred rows with a null, empty or whitespace-only name are left out
                        // of the catalog list entirely.
                        if (TextUtils.isEmpty(description) || description.trim().isEmpty()) {
                            continue;
                        }

                        // The group key is the first non-space character, upper-cased, so "
                        // apple" and "Avocado" both fall under "A".
                        String subString = description.trim().substring(0, 1).toUpperCase();

                        if (!AppUtils.isAlphabetic(subString)) {
                            notextAlphabetItems.add(item);
                            continue;
                        }

                        // subItems is kept parallel to sectionLetters: a new letter appends both a
                        // key and its group, so the letter's indexOf also finds its group.
                        if (!sectionLetters.contains(subString)) {
                            sectionLetters.add(subString);
                            ArrayList<InvoiceItem> li = new ArrayList<InvoiceItem>();
                            li.add(item);
                            subItems.add(li);
                        } else {
                            ArrayList<InvoiceItem> subList = subItems.get(sectionLetters.indexOf(subString));
                            subList.add(item);
                        }
                    }

                    // Worked example: starred "Zeta" and unstarred "apple", "Banana", "avocado",
                    // "1kg", with "1" rejected as non-alphabetic, give Starred header, Zeta, A,
                    // apple, avocado, B, Banana, #, 1kg, and sectionLetters [A, B, #].
                    if (me.size() > 0) {
                        InvoiceItem header = new InvoiceItem();
                        header.itemType = 0;
                        header.name = context.getResources().getString(R.string.starred);
                        _items.add(header);
                        _items.addAll(me);
                    }

                    // Groups are emitted in first-appearance order, not sorted, so the letters
                    // follow the order in which getCatalogItems returned the rows.
                    for (String subString : sectionLetters) {
                        InvoiceItem header = new InvoiceItem();
                        header.itemType = 0;
                        header.name = subString;
                        _items.add(header);

                        ArrayList<InvoiceItem> li = subItems.get(sectionLetters.indexOf(subString));
                        _items.addAll(li);
                    }

                    if (notextAlphabetItems.size() > 0) {
                        InvoiceItem header = new InvoiceItem();
                        header.itemType = 0;
                        header.name = "#";

                        _items.add(header);
                        _items.addAll(notextAlphabetItems);

                        // "#" is added to the index words after the letters, so it is last and the
                        // index bar can jump to that header.
                        sectionLetters.add("#");
                    }

                    // The copy into items runs on uiHandler's thread, and because it is posted
                    // before the -1 message at the end of run, the handler sees the new rows when
                    // it processes -1.
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            items.clear();
                            items.addAll(_items);
                        }
                    });

                } else {
                    // Expense rows come straight from getExpenses. Every type other than 0 and 1 is handled
                    // as a time list below.
                    if (listType == 1) { // expense
                        // Expenses are taken from the DAO as returned, then go through the same
                        // starred and date-header grouping as time entries below.
                        myItems = dbHelper.getExpenses(MyApplication.userId, MyApplication.companyId);
                        Log.e("expense size", myItems.size() + "  ");
                    } else if (TextUtils.isEmpty(clientFilter)) { // time
                        // When opening entries (action 0) all time entries come from getTimeEntries. When
                        // selecting, rows are read here so that entries already linked can be left
                        // out.
                        if (action == 0) {
                            myItems = dbHelper.getTimeEntries(MyApplication.userId, MyApplication.companyId);
                        } else {
                            String userId = MyApplication.userId;
                            String attribute4 = MyApplication.companyId;
                            myItems = new ArrayList<>();
                            // An empty company id matches only rows whose data_attribute4 is empty
                            // or null; otherwise rows must carry that id. Rows come with the
                            // newest data_date0 first, ties in creation order, and rows with a
                            // non-zero data_deleteAt are excluded.
                            String query = TextUtils.isEmpty(attribute4)
                                    ? "select Item.*, Client.client_name, Client.client_photo_id from Item left outer join Client on Item.data_client_id = Client.data_id where (Item.data_attribute4 = '' or Item.data_attribute4 is null) and Item.data_user_id = ?"
                                    + " and Item.data_type = 2 and (Item.data_deleteAt = 0 or Item.data_deleteAt is null) order by Item.data_date0 desc, Item.data_createAt asc"
                                    : "select Item.*, Client.client_name, Client.client_photo_id from Item left outer join Client on Item.data_client_id = Client.data_id where Item.data_attribute4 = ?"
                                    + " and Item.data_user_id = ?"
                                    + " and Item.data_type = 2 and (Item.data_deleteAt = 0 or Item.data_deleteAt is null) order by Item.data_date0 desc, Item.data_createAt asc";
                            // Placeholder order must match the query: company id first when
                            // present, then the user id.
                            String[] args = TextUtils.isEmpty(attribute4)
                                    ? new String[]{String.valueOf(userId)}
                                    : new String[]{attribute4, String.valueOf(userId)};
                            // Runs on the executor thread against the DAO's database; columns are
                            // read by name from Item.* plus the joined client_name and
                            // client_photo_id, which are null when no Client row matches.
                            Cursor cursor = dbHelper.database.rawQuery(query, args);
                            while (cursor.moveToNext()) {
                                String id = cursor.getString(cursor.getColumnIndex("data_id"));
                                String name = cursor.getString(cursor.getColumnIndex("item_name"));
                                String description = cursor.getString(cursor.getColumnIndex("data_description"));
                                long startDate = cursor.getLong(cursor.getColumnIndex("data_date0"));
                                long endDate = cursor.getLong(cursor.getColumnIndex("data_date1"));
                                int starred = cursor.getInt(cursor.getColumnIndex("data_starred"));
                                double cost = cursor.getDouble(cursor.getColumnIndex("item_cost"));
                                String code = cursor.getString(cursor.getColumnIndex("item_code"));
                                double expenseAmount = cursor.getDouble(cursor.getColumnIndex("item_e_amount"));
                                String expenseCategoryId = cursor.getString(cursor.getColumnIndex("item_e_category_id"));
                                String clientName = cursor.getString(cursor.getColumnIndex("client_name"));
                                int isAllDay = cursor.getInt(cursor.getColumnIndex("item_time_isAllDay"));
                                cursor.getString(cursor.getColumnIndex("item_e_attachment"));
                                String itemClientId = cursor.getString(cursor.getColumnIndex("data_client_id"));
                                long createAt = cursor.getLong(cursor.getColumnIndex("data_createAt"));
                                String fatherId = cursor.getString(cursor.getColumnIndex("data_father_id"));
                                String linkEstimate = cursor.getString(cursor.getColumnIndex("data_link_estimate"));
                                String attachment = cursor.getString(cursor.getColumnIndex("item_e_attachment"));
                                String drabeZaId = cursor.getString(cursor.getColumnIndex("client_photo_id"));
                                double quantity = cursor.getDouble(cursor.getColumnIndex("item_quantity"));
                                String unitType = cursor.getString(cursor.getColumnIndex("item_unit_type"));
                                // A stored quantity of 0 with an end after the start is replaced
                                // by the duration SyncHelper computes from the all-day flag and
                                // both dates; other rows keep their stored quantity.
                                if (quantity == 0.0 && endDate > startDate) {
                                    quantity = SyncHelper.computeBillableDuration(isAllDay, startDate, endDate);
                                }
                                // entries already linked to an existing document are left out
                                boolean linked;
                                // Either link is enough: a fatherId or a linkEstimate for which queryUndeletedInvoice
                                // returns at least one row marks the entry linked. An id with no
                                // matching row does not.
                                if (!TextUtils.isEmpty(fatherId)) {
                                    Cursor linkCursor = dbHelper.queryUndeletedInvoice(fatherId);
                                    linked = linkCursor.getCount() > 0;
                                    linkCursor.close();
                                } else {
                                    linked = false;
                                }
                                if (!TextUtils.isEmpty(linkEstimate)) {
                                    Cursor linkCursor = dbHelper.queryUndeletedInvoice(linkEstimate);
                                    if (linkCursor.getCount() > 0) {
                                        linked = true;
                                    }
                                    linkCursor.close();
                                }
                                // Only unlinked rows are kept, built as data rows (itemType 1) of
                                // type 2; their name stays the stored item_name, while the search
                                // branches show a date range instead.
                                if (!linked) {
                                    InvoiceItem item = new InvoiceItem();
                                    item.itemType = 1;
                                    item.type = 2;
                                    item.id = id;
                                    item.name = name;
                                    item.description = description;
                                    item.date0 = startDate;
                                    item.date1 = endDate;
                                    item.starred = starred;
                                    item.cost = cost;
                                    item.code = code;
                                    item.expenseAmount = expenseAmount;
                                    item.categoryId = expenseCategoryId;
                                    item.clientName = clientName;
                                    item.timeIsAllDay = isAllDay;
                                    item.clientId = itemClientId;
                                    item.createAt = createAt;
                                    item.attachment = attachment;
                                    item.clientAvatar = drabeZaId;
                                    item.quantity = quantity;
                                    item.unitType = unitType;
                                    myItems.add(item);
                                }
                            }
                            cursor.close();
                        }
                    } else {
                        // A client filter is set: the time list is read for that client whatever
                        // action is, with the same link check as the unfiltered query.
                        String userId = MyApplication.userId;
                        String filterClientId = clientFilter;
                        String attribute4 = MyApplication.companyId;
                        myItems = new ArrayList<>();
                        // Same query shape as the unfiltered one with an added data_client_id
                        // match; the company id, when present, is bound first, then the client id,
                        // then the user id.
                        String query = TextUtils.isEmpty(attribute4)
                                ? "select Item.*, Client.client_name, Client.client_photo_id from Item left outer join Client on Item.data_client_id = Client.data_id where (Item.data_attribute4 = '' or Item.data_attribute4 is null) and Item.data_client_id = ?"
                                + " and Item.data_user_id = ?"
                                + " and Item.data_type = 2 and (Item.data_deleteAt = 0 or Item.data_deleteAt is null) order by Item.data_date0 desc, Item.data_createAt asc"
                                : "select Item.*, Client.client_name, Client.client_photo_id from Item left outer join Client on Item.data_client_id = Client.data_id where Item.data_attribute4 = ?"
                                + " and Item.data_client_id = ? and Item.data_user_id = ?"
                                + " and Item.data_type = 2 and (Item.data_deleteAt = 0 or Item.data_deleteAt is null) order by Item.data_date0 desc, Item.data_createAt asc";
                        String[] args = TextUtils.isEmpty(attribute4)
                                ? new String[]{filterClientId, String.valueOf(userId)}
                                : new String[]{attribute4, filterClientId, String.valueOf(userId)};
                        Cursor cursor = dbHelper.database.rawQuery(query, args);
                        while (cursor.moveToNext()) {
                            String id = cursor.getString(cursor.getColumnIndex("data_id"));
                            String name = cursor.getString(cursor.getColumnIndex("item_name"));
                            String description = cursor.getString(cursor.getColumnIndex("data_description"));
                            long startDate = cursor.getLong(cursor.getColumnIndex("data_date0"));
                            long endDate = cursor.getLong(cursor.getColumnIndex("data_date1"));
                            int starred = cursor.getInt(cursor.getColumnIndex("data_starred"));
                            double cost = cursor.getDouble(cursor.getColumnIndex("item_cost"));
                            String code = cursor.getString(cursor.getColumnIndex("item_code"));
                            double expenseAmount = cursor.getDouble(cursor.getColumnIndex("item_e_amount"));
                            String expenseCategoryId = cursor.getString(cursor.getColumnIndex("item_e_category_id"));
                            int isAllDay = cursor.getInt(cursor.getColumnIndex("item_time_isAllDay"));
                            cursor.getString(cursor.getColumnIndex("item_e_attachment"));
                            long createAt = cursor.getLong(cursor.getColumnIndex("data_createAt"));
                            String fatherId = cursor.getString(cursor.getColumnIndex("data_father_id"));
                            String linkEstimate = cursor.getString(cursor.getColumnIndex("data_link_estimate"));
                            String attachment = cursor.getString(cursor.getColumnIndex("item_e_attachment"));
                            String drabeZaId = cursor.getString(cursor.getColumnIndex("client_photo_id"));
                            String clientName = cursor.getString(cursor.getColumnIndex("client_name"));
                            double quantity = cursor.getDouble(cursor.getColumnIndex("item_quantity"));
                            String unitType = cursor.getString(cursor.getColumnIndex("item_unit_type"));
                            if (quantity == 0.0 && endDate > startDate) {
                                quantity = SyncHelper.computeBillableDuration(isAllDay, startDate, endDate);
                            }
                            // entries already linked to an existing document are left out
                            boolean linked;
                            if (!TextUtils.isEmpty(fatherId)) {
                                Cursor linkCursor = dbHelper.queryUndeletedInvoice(fatherId);
                                linked = linkCursor.getCount() > 0;
                                linkCursor.close();
                            } else {
                                linked = false;
                            }
                            if (!TextUtils.isEmpty(linkEstimate)) {
                                Cursor linkCursor = dbHelper.queryUndeletedInvoice(linkEstimate);
                                if (linkCursor.getCount() > 0) {
                                    linked = true;
                                }
                                linkCursor.close();
                            }
                            if (!linked) {
                                InvoiceItem item = new InvoiceItem();
                                item.itemType = 1;
                                item.type = 2;
                                item.id = id;
                                item.name = name;
                                item.description = description;
                                item.date0 = startDate;
                                item.date1 = endDate;
                                item.starred = starred;
                                item.cost = cost;
                                item.code = code;
                                item.expenseAmount = expenseAmount;
                                item.categoryId = expenseCategoryId;
                                item.timeIsAllDay = isAllDay;
                                item.createAt = createAt;
                                item.attachment = attachment;
                                item.clientAvatar = drabeZaId;
                                item.quantity = quantity;
                                item.unitType = unitType;
                                item.clientName = clientName;
                                // The query returns only rows of filterClientId, so the filter id
                                // is stored as each row's client id.
                                item.clientId = filterClientId;
                                myItems.add(item);
                            }
                        }
                        cursor.close();
                    }

                    // Starred rows are moved out through the iterator, which allows removal during
                    // the walk, leaving myItems for the date grouping.
                    ArrayList<InvoiceItem> me = new ArrayList<>();
                    Iterator<InvoiceItem> iterator = myItems.iterator();
                    while (iterator.hasNext()) {
                        InvoiceItem item = iterator.next();
                        if (item.starred == 1) {
                            me.add(item);
                            iterator.remove();
                        }
                    }

                    // The starred header goes at the front of the starred group only when that
                    // group is non-empty.
                    if (me.size() > 0) {
                        InvoiceItem header = new InvoiceItem();
                        header.itemType = 0;
                        header.name = context.getResources().getString(R.string.starred);
                        me.add(0, header);
                    }

                    // This local list shadows the field of the same name, which the posted
                    // runnable reaches as ItemListFragment.this.items.
                    ArrayList<InvoiceItem> items = new ArrayList<>();

                    // Here sectionLetters holds date labels instead of letters.
                    sectionLetters.clear();

                    for (InvoiceItem item : myItems) {
                        // A header is inserted the first time a label is seen, so rows share one
                        // header only when rows with the same label are adjacent in query order.
                        // Rows whose label is empty are added with no header.
                        String time = AppUtils.formatMonthYear(item.date0);
                        if (!TextUtils.isEmpty(time)) {
                            if (!sectionLetters.contains(time)) {
                                sectionLetters.add(time);

                                InvoiceItem header = new InvoiceItem();
                                header.itemType = 0;
                                header.name = time;

                                items.add(header);
                            }
                        }
                        items.add(item);
                    }

                    // Final order: starred header and starred rows, then each date header followed
                    // by its rows.
                    final ArrayList<InvoiceItem> result = new ArrayList<>(me);
                    result.addAll(items);
                    // Posted before the -1 message below, so items is filled before the handler
                    // shows it.
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            ItemListFragment.this.items.clear();
                            ItemListFragment.this.items.addAll(result);
                        }
                    });
                }

                // Sent for every list type, after the branch has posted its copying runnable.
                uiHandler.sendEmptyMessage(-1);
            }


        });
    }

    /**
     * Searches the list for listType on the executor and posts message 0; a null or empty keyword
     * reloads the full list instead, which also ends search mode.
     */
    public final void search(final String keywords) {

        if (executor == null)
            return;

        if (!TextUtils.isEmpty(keywords)) {

            executor.execute(new Runnable() {

                @Override
                public void run() {

                    if (listType == 0) { // Search Item List


                        // Catalog and expense searches come from the DAO, and their rows go to the
                        // adapter as returned.
                        searchResults = dbHelper.searchCatalogItems(keywords, MyApplication.userId, MyApplication.companyId);
                    } else if (listType == 1) {
                        searchResults = dbHelper.searchExpenses(keywords, MyApplication.userId, MyApplication.companyId);
                    } else if (listType == 2) { // Search Time List
                        // Opening mode uses the DAO search; selecting mode runs its own query,
                        // with or without the client filter. A listType other than 0, 1 or 2
                        // leaves searchResults as it was and still sends message 0.
                        if (action == 0) {
                            searchResults = dbHelper.searchTimeEntries(keywords, MyApplication.userId, MyApplication.companyId);
                        } else if (TextUtils.isEmpty(clientFilter)) {
                            // When selecting, the search drops entries with any data_father_id in
                            // the SQL rather than checking links through queryUndeletedInvoice as the load does. The
                            // keyword is matched against both client name and description.
                            String keyword = keywords;
                            String userId = MyApplication.userId;
                            String attribute4 = MyApplication.companyId;
                            ArrayList<InvoiceItem> list = new ArrayList<>();
                            // Bindings: company id if present, user id, then the keyword twice for
                            // the client-name and description LIKE tests. Results are ordered by
                            // client name, then creation time, and get no date headers.
                            String query = TextUtils.isEmpty(attribute4)
                                    ? "select Item.*, Client.client_name, Client.client_photo_id from Item left outer join Client on Item.data_client_id = Client.data_id where (Item.data_attribute4 = '' or Item.data_attribute4 is null) and Item.data_father_id is null and Item.data_user_id = ?"
                                    + " and Item.data_type = 2 and (Client.client_name like '%' || ? || '%'"
                                    + " or Item.data_description like '%' || ? || '%'"
                                    + ") and (Item.data_deleteAt = 0 or Item.data_deleteAt is null) order by Client.client_name asc, Item.data_createAt asc"
                                    : "select Item.*, Client.client_name, Client.client_photo_id from Item left outer join Client on Item.data_client_id = Client.data_id where Item.data_attribute4 = ?"
                                    + " and Item.data_father_id is null and Item.data_user_id = ?"
                                    + " and Item.data_type = 2 and (Client.client_name like '%' || ? || '%'"
                                    + " or Item.data_description like '%' || ? || '%'"
                                    + ") and (Item.data_deleteAt = 0 or Item.data_deleteAt is null) order by Client.client_name asc, Item.data_createAt asc";
                            String[] args = TextUtils.isEmpty(attribute4)
                                    ? new String[]{String.valueOf(userId), keyword, keyword}
                                    : new String[]{attribute4, String.valueOf(userId), keyword, keyword};
                            Cursor cursor = dbHelper.database.rawQuery(query, args);
                            while (cursor.moveToNext()) {
                                String id = cursor.getString(cursor.getColumnIndex("data_id"));
                                cursor.getString(cursor.getColumnIndex("item_name"));
                                String description = cursor.getString(cursor.getColumnIndex("data_description"));
                                long startDate = cursor.getLong(cursor.getColumnIndex("data_date0"));
                                long endDate = cursor.getLong(cursor.getColumnIndex("data_date1"));
                                int starred = cursor.getInt(cursor.getColumnIndex("data_starred"));
                                double cost = cursor.getDouble(cursor.getColumnIndex("item_cost"));
                                String code = cursor.getString(cursor.getColumnIndex("item_code"));
                                double expenseAmount = cursor.getDouble(cursor.getColumnIndex("item_e_amount"));
                                String expenseCategoryId = cursor.getString(cursor.getColumnIndex("item_e_category_id"));
                                String clientName = cursor.getString(cursor.getColumnIndex("client_name"));
                                int isAllDay = cursor.getInt(cursor.getColumnIndex("item_time_isAllDay"));
                                cursor.getString(cursor.getColumnIndex("item_e_attachment"));
                                String fatherId = cursor.getString(cursor.getColumnIndex("data_father_id"));
                                String linkEstimate = cursor.getString(cursor.getColumnIndex("data_link_estimate"));
                                long createAt = cursor.getLong(cursor.getColumnIndex("data_createAt"));
                                String drabeZaId = cursor.getString(cursor.getColumnIndex("client_photo_id"));
                                double quantity = cursor.getDouble(cursor.getColumnIndex("item_quantity"));
                                String itemClientId = cursor.getString(cursor.getColumnIndex("data_client_id"));
                                String attachment = cursor.getString(cursor.getColumnIndex("item_e_attachment"));
                                String unitType = cursor.getString(cursor.getColumnIndex("item_unit_type"));
                                // Same quantity fallback as in the load: a zero quantity with end
                                // after start is recomputed from the dates.
                                if (quantity == 0.0 && endDate > startDate) {
                                    quantity = SyncHelper.computeBillableDuration(isAllDay, startDate, endDate);
                                }
                                // The row's name becomes its date range: date and time for timed
                                // entries, the medium date alone for all-day ones (isAllDay
                                // non-zero).
                                String dateRange;
                                if (isAllDay == 0) {
                                    dateRange = AppUtils.formatDateTime(startDate) + " - " + AppUtils.formatDateTime(endDate);
                                } else {
                                    dateRange = AppUtils.formatMediumDateAlt(startDate) + " - " + AppUtils.formatMediumDateAlt(endDate);
                                }
                                InvoiceItem item = new InvoiceItem();
                                item.itemType = 1;
                                item.type = 2;
                                item.id = id;
                                item.name = dateRange;
                                item.description = description;
                                item.date0 = startDate;
                                item.date1 = endDate;
                                item.starred = starred;
                                item.cost = cost;
                                item.code = code;
                                item.expenseAmount = expenseAmount;
                                item.categoryId = expenseCategoryId;
                                item.clientName = clientName;
                                item.timeIsAllDay = isAllDay;
                                // Unlike the load, search rows keep fatherId and linkEstimate on
                                // the item.
                                item.fatherId = fatherId;
                                item.linkEstimate = linkEstimate;
                                item.createAt = createAt;
                                item.quantity = quantity;
                                item.clientAvatar = drabeZaId;
                                item.clientId = itemClientId;
                                item.unitType = unitType;
                                item.attachment = attachment;
                                list.add(item);
                            }
                            cursor.close();
                            searchResults = list;
                        } else {
                            // With a client filter, the keyword is matched against the description
                            // only, and rows with any data_father_id are excluded in the SQL here
                            // too.
                            String keyword = keywords;
                            String filterClientId = clientFilter;
                            String userId = MyApplication.userId;
                            String attribute4 = MyApplication.companyId;
                            ArrayList<InvoiceItem> list = new ArrayList<>();
                            String query = TextUtils.isEmpty(attribute4)
                                    ? "select Item.*, Client.client_name, Client.client_photo_id from Item left outer join Client on Item.data_client_id = Client.data_id where (Item.data_attribute4 = '' or Item.data_attribute4 is null) and Item.data_client_id = ?"
                                    + " and Item.data_father_id is null and Item.data_user_id = ?"
                                    + " and Item.data_type = 2 and (Item.data_description like '%' || ? || '%'"
                                    + ") and (Item.data_deleteAt = 0 or Item.data_deleteAt is null) order by Client.client_name asc, Item.data_createAt asc"
                                    : "select Item.*, Client.client_name, Client.client_photo_id from Item left outer join Client on Item.data_client_id = Client.data_id where Item.data_attribute4 = ?"
                                    + " and Item.data_client_id = ?"
                                    + " and Item.data_father_id is null and Item.data_user_id = ?"
                                    + " and Item.data_type = 2 and (Item.data_description like '%' || ? || '%'"
                                    + ") and (Item.data_deleteAt = 0 or Item.data_deleteAt is null) order by Client.client_name asc, Item.data_createAt asc";
                            // Placeholders in query order: company id if present, client id, user
                            // id, keyword.
                            String[] args = TextUtils.isEmpty(attribute4)
                                    ? new String[]{filterClientId, String.valueOf(userId), keyword}
                                    : new String[]{attribute4, filterClientId, String.valueOf(userId), keyword};
                            Cursor cursor = dbHelper.database.rawQuery(query, args);
                            while (cursor.moveToNext()) {
                                String id = cursor.getString(cursor.getColumnIndex("data_id"));
                                cursor.getString(cursor.getColumnIndex("item_name"));
                                String description = cursor.getString(cursor.getColumnIndex("data_description"));
                                long startDate = cursor.getLong(cursor.getColumnIndex("data_date0"));
                                long endDate = cursor.getLong(cursor.getColumnIndex("data_date1"));
                                int starred = cursor.getInt(cursor.getColumnIndex("data_starred"));
                                double cost = cursor.getDouble(cursor.getColumnIndex("item_cost"));
                                String code = cursor.getString(cursor.getColumnIndex("item_code"));
                                double expenseAmount = cursor.getDouble(cursor.getColumnIndex("item_e_amount"));
                                String expenseCategoryId = cursor.getString(cursor.getColumnIndex("item_e_category_id"));
                                String clientName = cursor.getString(cursor.getColumnIndex("client_name"));
                                int isAllDay = cursor.getInt(cursor.getColumnIndex("item_time_isAllDay"));
                                cursor.getString(cursor.getColumnIndex("item_e_attachment"));
                                String fatherId = cursor.getString(cursor.getColumnIndex("data_father_id"));
                                String linkEstimate = cursor.getString(cursor.getColumnIndex("data_link_estimate"));
                                long createAt = cursor.getLong(cursor.getColumnIndex("data_createAt"));
                                String drabeZaId = cursor.getString(cursor.getColumnIndex("client_photo_id"));
                                double quantity = cursor.getDouble(cursor.getColumnIndex("item_quantity"));
                                String attachment = cursor.getString(cursor.getColumnIndex("item_e_attachment"));
                                String unitType = cursor.getString(cursor.getColumnIndex("item_unit_type"));
                                if (quantity == 0.0 && endDate > startDate) {
                                    quantity = SyncHelper.computeBillableDuration(isAllDay, startDate, endDate);
                                }
                                String dateRange;
                                if (isAllDay == 0) {
                                    dateRange = AppUtils.formatDateTime(startDate) + " - " + AppUtils.formatDateTime(endDate);
                                } else {
                                    dateRange = AppUtils.formatMediumDateAlt(startDate) + " - " + AppUtils.formatMediumDateAlt(endDate);
                                }
                                InvoiceItem item = new InvoiceItem();
                                item.itemType = 1;
                                item.type = 2;
                                item.id = id;
                                item.name = dateRange;
                                item.description = description;
                                item.date0 = startDate;
                                item.date1 = endDate;
                                item.starred = starred;
                                item.cost = cost;
                                item.code = code;
                                item.expenseAmount = expenseAmount;
                                item.categoryId = expenseCategoryId;
                                item.clientName = clientName;
                                item.timeIsAllDay = isAllDay;
                                item.fatherId = fatherId;
                                item.linkEstimate = linkEstimate;
                                item.createAt = createAt;
                                item.quantity = quantity;
                                item.clientAvatar = drabeZaId;
                                // Each row takes the filter id as its client id, as in the
                                // filtered load.
                                item.clientId = filterClientId;
                                item.unitType = unitType;
                                item.attachment = attachment;
                                list.add(item);
                            }
                            cursor.close();
                            searchResults = list;
                        }
                    }

                    // Sent after searchResults has been reassigned, so the handler hands the new
                    // list to the adapter.
                    uiHandler.sendEmptyMessage(0);
                }


            });

        } else {
            loadItems();
        }
    }

    /**
     * Replaces the selection with the ids of the given rows, skipping null or empty ids: rows with
     * ids "a", "" and "b" leave selectedIds as [a, b], and the marks are redrawn. The parameter
     * shadows the items field.
     */
    public final void refreshSelection(ArrayList<InvoiceItem> items) {
        ArrayList<String> lis = new ArrayList<String>();

        for (InvoiceItem item : items) {
            String name = item.id;
            if (!TextUtils.isEmpty(name)) {
                lis.add(name);
            }
        }
        selectedIds.clear();
        // The same selectedIds object is refilled and passed to the adapter again.
        selectedIds.addAll((ArrayList<String>) lis.clone());
        adapter.setSelectedNames(selectedIds);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        getActivity();
        // Any request code counts; RESULT_OK or the custom result 888 reloads the list, and any
        // other result leaves it as it is.
        if (resultCode == Activity.RESULT_OK || resultCode == 888) {
            loadItems();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdown lets tasks already submitted finish but accepts no new ones; nulling the field
        // turns later loadItems and search calls into no-ops.
        if (executor != null) {
            executor.shutdown();
            executor = null;
        }
    }

}
