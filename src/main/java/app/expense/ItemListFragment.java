/*
 * Shows one of three lists chosen by mode: catalog items under starred and first-letter headers,
 * or expenses or time entries under starred and month-year headers. reloadItems builds the rows on
 * a single-thread executor and hands them to ReloadHandler, which swaps them into items, toggles
 * the empty view and feeds section titles to the A–Z bar. Header rows are InvoiceItem objects with
 * itemType 0 and ignore taps. Taps open a detail fragment on tablets or a detail activity on
 * phones; long presses lead to a confirmation run by ItemDeleteListener.
 */
package app.expense;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.ui.item.ExpenseDetailsActivity;
import com.elnovel.invoice.ui.item.NewItemActivity;
import com.elnovel.invoice.ui.item.TimeDetailsActivity;
import com.elnovel.invoice.ui_tab.SearchActivityTab;
import com.elnovel.invoice.ui_tab.item.NewExpenseActivityTab;
import com.elnovel.invoice.ui_tab.item.NewItemActivityTab;
import com.elnovel.invoice.ui_tab.item.NewTimeActivityTab;
import com.elnovel.invoice.view.AZSearchView;
import com.elnovel.invoicepro.a.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.adapter.ItemListAdapter;
import app.callback.ResultCallback;
import app.list.NoClickFragment;
import model.InvoiceItem;
import app.util.AppUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The host activity must implement ResultCallback, and onCreate must run before onCreateView,
 * which uses the executor, database and lists created there.
 */
public final class ItemListFragment extends NoClickFragment {

    public int mode = 0;//0:Item,1:Expense,2:Time item

    /**
     * Shown rows, headers included; refilled only on the handler's thread and indexed directly by
     * click positions and ItemDeleteListener.
     */
    public ArrayList<InvoiceItem> items;
    /**
     * Section titles in display order, without the starred header: for mode 0 the letters followed
     * by '#' when present, otherwise month-year labels.
     */
    public ArrayList<String> sectionLetters;
    public ItemListAdapter adapter;

    public ListView listView;
    public AZSearchView searchView;

    public app.invoice.InvoiceDao database;

    public Toolbar toolbar;
    public LinearLayout emptyLayout;
    public TextView emptyText;
    public FloatingActionButton addButton;
    /**
     * One worker thread shared by reloads and ItemDeleteListener's cloud sync, so those tasks run
     * one after another.
     */
    public ExecutorService executor;

    public Context context;

    public ResultCallback listener;
    /**
     * Id of the last tapped entry, used on tablets to clear the detail pane when that entry is
     * picked for deletion.
     */
    public String selectedId;
    /**
     * Written by ItemDeleteListener after it recomputes a linked document for a time entry.
     */
    public double totalAmount;
    public double balance;

    public androidx.localbroadcastmanager.content.LocalBroadcastManager broadcastManager;
    public CompanyChangeReceiver companyReceiver = new CompanyChangeReceiver();

    /**
     * Built with the no-argument Handler constructor, so it delivers on the looper of the thread
     * that constructs the fragment.
     */
    public ReloadHandler reloadHandler = new ReloadHandler();

    /**
     * Registered in onCreate and unregistered in onDestroy through the local broadcast manager.
     */
    public class CompanyChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("company_change".equals(action)) {
                // Rebuilds the list for the current MyApplication.companyId and, on tablets,
                // closes any open detail pane.
                reloadItems();

                if (MyApplication.isTablet && listener != null){
                    listener.removeDetailFragments();
                }
            }
        }
    }

    /**
     * Receives the rows built by reloadItems as message -1; other message codes do nothing.
     */
    public class ReloadHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg.what == -1) {

                // The same list object is cleared and refilled instead of being replaced, so every
                // holder of this reference sees the new rows.
                items.clear();
                items.addAll((ArrayList<InvoiceItem>) msg.obj);

                if (items.size() <= 0) {
                    emptyLayout.setVisibility(View.VISIBLE);
                } else {
                    emptyLayout.setVisibility(View.GONE);
                }

                adapter.setItems(items);
                adapter.notifyDataSetChanged();
                // The A–Z bar gets an array copy of sectionLetters as the latest build left it.
                String[] array = new String[sectionLetters.size()];
                sectionLetters.toArray(array);
                searchView.setWords(array);
            }
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.e("item frame result", requestCode + "  " + resultCode);

        getActivity();

        // Any request code counts, so both the edit (870) and add (858) flows reload, but only on
        // RESULT_OK.
        if (resultCode == Activity.RESULT_OK) {
            reloadItems();
        }
    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        // A host that does not implement ResultCallback fails here with ClassCastException.
        listener = (ResultCallback) context;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        items = new ArrayList<>();
        sectionLetters = new ArrayList<>();
        database = new app.invoice.InvoiceDao(context);
        // Created here, before onCreateView calls reloadItems, and shut down in onDestroy.
        executor = Executors.newSingleThreadExecutor();

        broadcastManager = androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context);
        IntentFilter companyFilter = new IntentFilter();
        companyFilter.addAction("company_change");
        broadcastManager.registerReceiver(companyReceiver, companyFilter);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_item_list, container, false);

        toolbar = view.findViewById(R.id.toolbar);
        toolbar.inflateMenu(R.menu.menu_search_normal);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                Intent searchIntent = new Intent(context, SearchActivityTab.class);
                // The search screen receives mode plus 3, so 3, 4 or 5 for the three list kinds.
                searchIntent.putExtra("type", mode + 3);
                startActivity(searchIntent);
                return false;
            }
        });

        addButton = view.findViewById(R.id.floatBtn);
        emptyLayout = view.findViewById(R.id.no_data_ll);
        emptyText = view.findViewById(R.id.no_data_tv);
        listView = view.findViewById(R.id.listView);
        searchView = view.findViewById(R.id.azView);

        ImageView emptyImage = view.findViewById(R.id.no_data_iv);
        emptyImage.setImageResource(R.mipmap.no_item);
        emptyText.setVisibility(View.GONE);

        // The letter bar is shown only for catalog items, since the other modes group by
        // month-year.
        if (mode == 0) {
            searchView.setVisibility(View.VISIBLE);
        } else {
            searchView.setVisibility(View.GONE);
        }

        listView.setDividerHeight(0);//set listview item divider height

        adapter = new ItemListAdapter(context);
        listView.setAdapter(adapter); //set adapter for listView to display data

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position indexes items directly, and header rows do nothing on tap.
                InvoiceItem d = items.get(position);

                if (d.itemType == 0) {
                    return;
                }
                final String dataId = d.id;

                selectedId = d.id;
                switch (mode) {
                    case 0:
                        // On tablets the detail replaces whatever sits in detail_frame under tag
                        // "detail"; on phones an activity started with code 870 brings a reload
                        // when it returns RESULT_OK.
                        if (MyApplication.isTablet) {
                            Bundle bundle = new Bundle();
                            bundle.putString("data_id", dataId);
                            Fragment fragment = new ItemDetailFragment();
                            fragment.setArguments(bundle);

                            androidx.fragment.app.FragmentManager fragmentManager = getFragmentManager();
                            androidx.fragment.app.FragmentTransaction ft = fragmentManager.beginTransaction();
                            ft.replace(R.id.detail_frame, fragment, "detail");
                            ft.show(fragment);
                            ft.commit();

                        } else {
                            Intent intent = new Intent(context, NewItemActivity.class);
                            intent.putExtra("isEdit", true);
                            intent.putExtra("item_id", dataId);
                            startActivityForResult(intent, 870);
                        }
                        break;
                    case 1:
                        if (MyApplication.isTablet) {
                            Bundle bundle = new Bundle();
                            bundle.putString("data_id", dataId);
                            Fragment fragment = new ExpenseDetailFragment();
                            fragment.setArguments(bundle);

                            androidx.fragment.app.FragmentManager fragmentManager = getFragmentManager();
                            androidx.fragment.app.FragmentTransaction ft = fragmentManager.beginTransaction();
                            ft.replace(R.id.detail_frame, fragment, "detail");
                            ft.show(fragment);
                            ft.commit();
                        } else {
                            Intent intent = new Intent(context, ExpenseDetailsActivity.class);
                            intent.putExtra("data_id", dataId);
                            startActivityForResult(intent, 870);
                        }
                        break;
                    // Mode 2, and any other value, opens time-entry details.
                    default:
                        if (MyApplication.isTablet) {
                            Bundle bundle = new Bundle();
                            bundle.putString("data_id", dataId);
                            Fragment fragment = new TimeDetailsFragment();
                            fragment.setArguments(bundle);

                            androidx.fragment.app.FragmentManager fragmentManager = getFragmentManager();
                            androidx.fragment.app.FragmentTransaction ft = fragmentManager.beginTransaction();
                            ft.replace(R.id.detail_frame, fragment, "detail");
                            ft.show(fragment);
                            ft.commit();
                        } else {
                            Intent intent = new Intent(context, TimeDetailsActivity.class);
                            intent.putExtra("data_id", dataId);
                            startActivityForResult(intent, 870);
                        }
                        break;
                }
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                InvoiceItem d = items.get(position);

                // Header rows consume the long press without showing any dialog.
                if (d.itemType == 0) {
                    return true;
                }

                final String itemId = d.id;

                // The first dialog offers delete, and its text view opens a second confirmation
                // whose positive button runs ItemDeleteListener with this row's position.
                View layout = LayoutInflater.from(context).inflate(R.layout.dialog_delete, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setView(layout);
                final Dialog dialog = builder.create();
                dialog.show();
                TextView tv = layout.findViewById(R.id.delete_tv);
                tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setMessage(R.string.delete_item_msg);
                        builder.setNegativeButton(R.string.cancel, null);
                        builder.setPositiveButton(R.string.delete, new ItemDeleteListener(ItemListFragment.this, position));
                        builder.create().show();
                        dialog.dismiss();

                        // Runs as the confirmation opens, before the user chooses, and only when
                        // the pressed entry is the one last opened.
                        if (MyApplication.isTablet && itemId.equals(selectedId)){
                            listener.removeDetailFragments();
                        }
                    }
                });

                return true;
            }
        });

        searchView.setOnWordsChangeListener(new AZSearchView.WordsChangeListener() {
            @Override
            public void onWordSelected(String word) {

                // Scrolls to the first header whose uppercased name equals the chosen word; '#'
                // matches the non-letter section.
                for (InvoiceItem sc : items) {
                    if (sc.itemType == 0 && word.equals(sc.name.toUpperCase())) {
                        listView.setSelection(items.indexOf(sc));
                        break;
                    }
                }
            }
        });

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();

                switch (mode) {
                    case 0:
                        intent.setClass(context, NewItemActivityTab.class);
                        break;
                    case 1:
                        intent.setClass(context, NewExpenseActivityTab.class);
                        break;
                    case 2:
                        intent.setClass(context, NewTimeActivityTab.class);
                        break;
                }

                // Request code 858; onActivityResult reloads on RESULT_OK.
                startActivityForResult(intent, 858);
            }
        });

        // First load; rows appear once the handler message arrives.
        reloadItems();

        return view;
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        broadcastManager.unregisterReceiver(companyReceiver);
        // shutdown lets queued reload and sync tasks finish but refuses new ones.
        executor.shutdown();
    }

    /**
     * Rebuilds items on the single-thread executor, so reloads run one at a time in call order.
     * Then posts -1 so the adapter is updated on the handler's thread. Note that sectionLetters is
     * changed on the executor thread, while items is replaced on the handler's thread.
     */
    public final void reloadItems() {

        executor.execute(new Runnable() {
            @Override
            public void run() {

                // Built into a fresh list, so the shown items change only when the handler swaps
                // them in.
                final ArrayList<InvoiceItem> result = new ArrayList<>();

                if (mode == 0) {
                    ArrayList<InvoiceItem> itemList = database.getCatalogItems(MyApplication.userId, MyApplication.companyId);
                    Log.e("item list", "" + itemList.size());

                    // starredList, the per-letter lists in itemsList (matched to sectionLetters by
                    // index) and otherList become the three blocks of the final list, in that
                    // order.
                    ArrayList<InvoiceItem> starredList = new ArrayList<>();
                    ArrayList<InvoiceItem> otherList = new ArrayList<>();
                    ArrayList<ArrayList<InvoiceItem>> itemsList = new ArrayList<>();
                    ArrayList<InvoiceItem> list = new ArrayList<>();

                    sectionLetters.clear();

                    for (InvoiceItem i : itemList) {
                        // Starred items go to the starred block whatever their name, even a blank
                        // one.
                        if (i.starred == 1) {
                            starredList.add(i);
                            continue;
                        }

                        String name = i.name;
                        // Non-starred records with an empty or blank name are not listed at all.
                        if (TextUtils.isEmpty(name) || name.trim().isEmpty()) {
                            continue;
                        }

                        // The section key is the uppercased first character of the trimmed name,
                        // and non-letters go under '#'; 'apple', 'Banana', 'avocado', '7up' give
                        // sectionLetters [A, B], itemsList [[apple, avocado], [Banana]] and
                        // otherList [7up].
                        String sectionStr = name.trim().substring(0, 1).toUpperCase();
                        if (!AppUtils.isAlphabetic(sectionStr)) {
                            otherList.add(i);
                            continue;
                        }

                        // Letters keep the order in which they first appear in the query result;
                        // nothing sorts them here.
                        if (!sectionLetters.contains(sectionStr)) {
                            sectionLetters.add(sectionStr);
                            ArrayList<InvoiceItem> categoryList = new ArrayList<>();
                            categoryList.add(i);
                            itemsList.add(categoryList);
                        } else {
                            itemsList.get(sectionLetters.indexOf(sectionStr)).add(i);
                        }
                    }

                    // The starred header gets the localized title and no entry in sectionLetters,
                    // so the letter bar cannot jump to it.
                    if (starredList.size() > 0) {
                        InvoiceItem data = new InvoiceItem();
                        data.itemType = 0;
                        data.name = context.getResources().getString(R.string.starred);
                        list.add(data);
                        list.addAll(starredList);
                    }

                    for (String c : sectionLetters) {
                        InvoiceItem data = new InvoiceItem();
                        data.itemType = 0;
                        data.name = c;
                        list.add(data);
                        list.addAll(itemsList.get(sectionLetters.indexOf(c)));
                    }

                    // '#' joins sectionLetters only after the letter loop, so it has no itemsList
                    // slot and its block always comes last; the example ends A, apple, avocado, B,
                    // Banana, #, 7up.
                    if (otherList.size() > 0) {
                        InvoiceItem data = new InvoiceItem();
                        data.itemType = 0;
                        data.name = "#";
                        list.add(data);
                        list.addAll(otherList);
                        sectionLetters.add("#");
                    }

                    result.addAll(list);

                } else {
                    ArrayList<InvoiceItem> allCategoryList;
                    if (mode == 1) {
                        allCategoryList = database.getExpenses(MyApplication.userId, MyApplication.companyId);
                    } else {
                        allCategoryList = database.getTimeEntries(MyApplication.userId, MyApplication.companyId);
                    }

                    ArrayList<InvoiceItem> starredList = new ArrayList<>();
                    // Removing through the iterator takes starred entries out of the dated list
                    // without a ConcurrentModificationException.
                    Iterator<InvoiceItem> iterator = allCategoryList.iterator();
                    while (iterator.hasNext()) {
                        InvoiceItem i = iterator.next();
                        if (i.starred == 1) {
                            starredList.add(i);
                            iterator.remove();
                        }
                    }

                    if (starredList.size() > 0) {
                        InvoiceItem data = new InvoiceItem();
                        data.itemType = 0;
                        data.name = context.getResources().getString(R.string.starred);
                        // The header goes in at index 0, so starred entries lead the result under
                        // one heading.
                        starredList.add(0, data);
                    }

                    ArrayList<InvoiceItem> list = new ArrayList<>();
                    sectionLetters.clear();

                    // A header goes before the first entry of each new month-year label, in query
                    // order, and an entry whose label was already seen or is empty gets none;
                    // labels Jan, Jan, Feb give Jan header, e1, e2, Feb header, e3.
                    for (InvoiceItem i : allCategoryList) {
                        String sectionStr = AppUtils.formatMonthYear(i.date0);
                        if (!TextUtils.isEmpty(sectionStr) && !sectionLetters.contains(sectionStr)) {
                            sectionLetters.add(sectionStr);
                            InvoiceItem letter = new InvoiceItem();
                            letter.itemType = 0;
                            letter.name = sectionStr;
                            list.add(letter);
                            list.add(i);
                        } else {
                            list.add(i);
                        }
                    }

                    result.addAll(starredList);
                    result.addAll(list);
                }

                Log.e("items>>>", "" + result.size());

                // Message -1 carries the finished rows to ReloadHandler on its looper.
                reloadHandler.obtainMessage(-1, result).sendToTarget();
            }
        });
    }

}
