/*
 * Shows the current company's clients as a sectioned list with an A–Z index bar, and opens the
 * detail, add, edit and delete flows from that list. reloadClients reads each client and its
 * outstanding balance on a single-thread executor and builds header and client rows. It hands them
 * to ListUpdateHandler, which refills the shared items and sectionLetters lists and pushes them to
 * the adapter and the index bar. A reload starts when the view is created, when a launched
 * activity returns, and when a local "company_change" broadcast arrives. The context stored in
 * onAttach is used by onCreate to build the DAO and the broadcast manager.
 */
package com.elnovel.invoice.ui.client;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import app.invoice.InvoiceDao;

import app.adapter.ClientBalanceAdapter;
import app.callback.ResultCallback;
import model.ClientInfo;
import app.util.AppUtils;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.ui_tab.SearchActivityTab;
import com.elnovel.invoice.ui_tab.client.AddClientActivityTab;
import com.elnovel.invoice.view.AZSearchView;
import com.elnovel.invoicepro.a.R;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ClientFragment extends Fragment {

    /**
     * Passed as the second argument of adapter.setItems each time the list is refreshed.
     */
    public static final int DEFAULT_VALUE = 0;

    /**
     * Set in onAttach, which the fragment lifecycle runs before onCreate, so onCreate can use it
     * for the DAO and the broadcast manager.
     */
    public Context context;
    public LocalBroadcastManager broadcastManager;

    public FloatingActionButton addButton;
    public ListView listView;
    public AZSearchView azSearchView;
    public ImageView noDataImage;
    public ClientBalanceAdapter adapter;

    /**
     * Rows in display order: header rows have itemType 0 and a sectionTitle, client rows carry a
     * client. The item click handlers index into this list by list position.
     */
    public ArrayList<ClientInfo> items;
    /**
     * Index-bar words from the last reload: letters in first-seen order, then "#" when any client
     * falls outside the letter groups.
     */
    public ArrayList<String> sectionLetters;

    public InvoiceDao dbHelper;
    public ExecutorService executor;

    /**
     * Updated on every client tap, and read when building the tablet detail bundle.
     */
    public String selectedClientId;

    /**
     * Set only on tablets, and only when the host activity can be cast to ResultCallback.
     * Otherwise it stays null and the tablet branches that use it do nothing.
     */
    public ResultCallback listener;

    /**
     * Registered with the local broadcast manager in onCreate and unregistered in onDestroy, so it
     * only receives broadcasts while the fragment exists.
     */
    public CompanyChangeReceiver companyChangeReceiver = new CompanyChangeReceiver();
    private class CompanyChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("company_change".equals(action)) {
                reloadClients();

                // After a company switch, any detail pane still shows a client of the old company,
                // so tablet hosts are asked to remove it.
                if (MyApplication.isTablet && listener != null) {
                    listener.removeDetailFragments();
                }
            }
        }
    }

    /**
     * Created with the no-argument Handler constructor, so it posts to the looper of the thread
     * that constructs the fragment. Every UI update from a reload runs there rather than on the
     * executor thread.
     */
    public ListUpdateHandler listUpdateHandler = new ListUpdateHandler();

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        items = new ArrayList<>();
        sectionLetters = new ArrayList<>();

        dbHelper = new InvoiceDao(context);
        // A single worker means reloads run one at a time in submission order, and their results
        // reach the handler in that order.
        executor = Executors.newFixedThreadPool(1);

        broadcastManager = LocalBroadcastManager.getInstance(context);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("company_change");
        broadcastManager.registerReceiver(companyChangeReceiver, intentFilter);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_client, container, false);

        // Only the tablet layout shows its own app bar. Its search item opens SearchActivityTab
        // with type 2.
        if (MyApplication.isTablet) {
            AppBarLayout appBarLayout = rootView.findViewById(R.id.appbar);
            appBarLayout.setVisibility(View.VISIBLE);

            Toolbar toolbar = rootView.findViewById(R.id.toolbar);
            toolbar.inflateMenu(R.menu.menu_search_normal);
            toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    Intent intent = new Intent(context, SearchActivityTab.class);
                    intent.putExtra("type", 2);
                    startActivity(intent);
                    return false;
                }
            });
        }

        addButton = rootView.findViewById(R.id.floatBtn);
        listView = rootView.findViewById(R.id.listView);
        azSearchView = rootView.findViewById(R.id.azView);
        noDataImage = rootView.findViewById(R.id.no_data_iv);

        listView.setDividerHeight(0);
        adapter = new ClientBalanceAdapter(context);
        listView.setAdapter(adapter);

        azSearchView.setOnWordsChangeListener(new AZSearchView.WordsChangeListener() {
            @Override
            public void onWordSelected(String c) {
                for (ClientInfo info : items) {
                    // Jumps to the header row whose title matches the tapped word. The starred
                    // header's title is a localized string that is never added to sectionLetters,
                    // so it has no index-bar entry and can only be reached by scrolling.
                    if (info.itemType == 0 && info.sectionTitle.equals(c)) {
                        listView.setSelection(items.indexOf(info));
                        return;
                    }
                }
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Relies on the adapter's rows matching items position by position. Header rows
                // (itemType 0) ignore taps.
                ClientInfo info = items.get(position);
                if (info.itemType == 0) {
                    return;
                }

                final String clientId = info.id;
                selectedClientId = clientId;

                if (MyApplication.isTablet) {
                    if (listener != null) {
                        Bundle bundle = new Bundle();
                        bundle.putString("data_id", selectedClientId);
                        bundle.putBoolean("show_back", true);
                        // On tablets the detail is shown through the host with code 2 and a bundle
                        // holding the client id, instead of starting an activity.
                        listener.showDetail(2, bundle);
                    }
                } else {
                    Intent intent = new Intent(context, ClientDetailActivity.class);
                    intent.putExtra("client_id", clientId);
                    intent.putExtra("client_name", info.name);
                    // Request code 809 is handled in onActivityResult, which reloads when the
                    // result is RESULT_OK.
                    startActivityForResult(intent, 809);
                }
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                final ClientInfo info = items.get(position);
                final String clientId = info.id;
                // Returning true on a header consumes the long press, so no regular click follows
                // it.
                if (info.itemType == 0) {
                    return true;
                }
                View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_edit_delete, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setView(dialogView);
                final Dialog dialog = builder.create();
                dialog.show();

                TextView editBtn = dialogView.findViewById(R.id.edit_tv);
                TextView deleteBtn = dialogView.findViewById(R.id.delete_tv);
                editBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent;
                        if (MyApplication.isTablet) {
                            intent = new Intent(context, AddClientActivityTab.class);
                        } else {
                            intent = new Intent(context, AddClientActivity.class);
                        }

                        intent.putExtra("isEdit", true);
                        intent.putExtra("client_id", clientId);
                        startActivityForResult(intent, 809);
                        dialog.dismiss();
                    }
                });
                deleteBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertDialog.Builder deleteBuilder = new AlertDialog.Builder(context);
                        deleteBuilder.setMessage(R.string.delete_client_msg);
                        deleteBuilder.setNegativeButton(R.string.cancel, null);
                        // Deletion happens only when the second confirmation dialog's positive
                        // button is pressed; the position of the pressed row is handed to
                        // ClientDeleteListener.
                        deleteBuilder.setPositiveButton(R.string.delete, new ClientDeleteListener(ClientFragment.this, position));
                        deleteBuilder.create().show();

                        dialog.dismiss();
                    }
                });

                return true;
            }
        });

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                if (MyApplication.isTablet) {
                    intent = new Intent(context, AddClientActivityTab.class);
                } else {
                    intent = new Intent(context, AddClientActivity.class);
                }

                // Request 806 for a new client; the list reloads only if the add screen returns
                // RESULT_OK.
                startActivityForResult(intent, 806);
            }
        });

        // The first load starts here because the handler needs listView, the adapter and the index
        // bar, which exist only after the view is inflated.
        reloadClients();

        return rootView;
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Request 882 always reloads, whatever the result code. Every other request reloads only
        // on RESULT_OK.
        if (requestCode == 882) {
            reloadClients();
        } else {
            if (resultCode == Activity.RESULT_OK) {
                reloadClients();
            }
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        broadcastManager.unregisterReceiver(companyChangeReceiver);
        executor.shutdown();
    }

    private class ListUpdateHandler extends Handler {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The message payload is a two-element array built by reloadClients: index 0 holds the
            // client rows and index 1 holds the section words.
            Object[] lists = (Object[]) msg.obj;
            // Refilling the existing lists in place, on the handler's thread, keeps the click
            // handlers and the index lookup reading the same objects.
            items.clear();
            items.addAll((ArrayList<ClientInfo>) lists[0]);
            sectionLetters.clear();
            sectionLetters.addAll((ArrayList<String>) lists[1]);
            // An empty result hides the index bar and shows the no-data image; any row, even just
            // a header, reverses that.
            if (items.size() > 0) {
                noDataImage.setVisibility(View.GONE);
                azSearchView.setVisibility(View.VISIBLE);
            } else {
                noDataImage.setVisibility(View.VISIBLE);
                azSearchView.setVisibility(View.GONE);
            }

            adapter.setItems(items, DEFAULT_VALUE);
            adapter.notifyDataSetChanged();

            String[] words = sectionLetters.toArray(new String[sectionLetters.size()]);
            azSearchView.setWords(words);
        }
    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        if (MyApplication.isTablet) {
            try {
                listener = (ResultCallback) context;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public final void reloadClients() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Runs on the executor thread. The local sectionLetters below shadows the field,
                // which is only updated later by the handler.
                ArrayList<ClientInfo> clients = dbHelper.getClients(MyApplication.userId, MyApplication.companyId);

                ArrayList<ClientInfo> starredClients = new ArrayList<>();
                ArrayList<ClientInfo> otherClients = new ArrayList<>();

                ArrayList<ArrayList<ClientInfo>> clientsGroup = new ArrayList<>();
                ArrayList<ClientInfo> tempItems = new ArrayList<>();

                ArrayList<String> sectionLetters = new ArrayList<>();
                for (ClientInfo info : clients) {
                    final String clientId = info.id;

                    double balance = 0;
                    // The balance is the first column of the first row, or 0 when the query
                    // returns no rows.
                    Cursor cursor = dbHelper.queryClientOutstanding(clientId);
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        balance = cursor.getDouble(0);
                    }
                    cursor.close();

                    info.balance = balance;

                    // Starred clients are grouped only under the starred header and never under a
                    // letter, even when their name starts with one.
                    if (info.starred == 1) {
                        starredClients.add(info);
                        continue;
                    }

                    // The section key is the first character of the trimmed name, upper-cased. For
                    // example " anna" gives "A". Keys that AppUtils.isAlphabetic rejects go to the "#"
                    // group.
                    String sectionLetter = info.name.trim().substring(0, 1).toUpperCase();
                    if (!AppUtils.isAlphabetic(sectionLetter)) {
                        otherClients.add(info);
                        continue;
                    }

                    // sectionLetters and clientsGroup are parallel lists: the group at index i
                    // belongs to the letter at index i. Sections therefore follow the order in
                    // which getClients returns their first client. For example "Bob", "amy", "Ben"
                    // gives letters [B, A] and groups [[Bob, Ben], [amy]].
                    if (!sectionLetters.contains(sectionLetter)) {
                        sectionLetters.add(sectionLetter);
                        ArrayList<ClientInfo> group = new ArrayList<>();
                        group.add(info);
                        clientsGroup.add(group);
                    } else {
                        int i = sectionLetters.indexOf(sectionLetter);
                        clientsGroup.get(i).add(info);
                    }
                }

                // The final row order is the starred header and starred clients, then each letter
                // header followed by its group, then the "#" header and the remaining clients.
                if (starredClients.size() > 0) {
                    ClientInfo info = new ClientInfo();
                    info.itemType = 0;
                    info.sectionTitle = context.getResources().getString(R.string.starred);
                    tempItems.add(info);
                    tempItems.addAll(starredClients);
                }

                for (String sl : sectionLetters) {
                    ClientInfo info = new ClientInfo();
                    info.itemType = 0;
                    info.sectionTitle = sl;
                    tempItems.add(info);
                    tempItems.addAll(clientsGroup.get(sectionLetters.indexOf(sl)));
                }

                if (otherClients.size() > 0) {
                    ClientInfo info = new ClientInfo();
                    info.itemType = 0;
                    info.sectionTitle = "#";
                    tempItems.add(info);
                    tempItems.addAll(otherClients);

                    // "#" is appended after the loop, so it is always the last index-bar word and
                    // is not looked up in clientsGroup.
                    sectionLetters.add("#");
                }

                // The same items list object is refilled on the handler's thread, so the click
                // handlers and the index lookup keep referring to it.
                listUpdateHandler.obtainMessage(0, new Object[]{tempItems, sectionLetters}).sendToTarget();
            }
        });
    }

}
