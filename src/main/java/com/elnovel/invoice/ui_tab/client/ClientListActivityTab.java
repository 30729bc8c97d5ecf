/*
 * Lets the user pick a client and returns the id, name and photo id to the caller; it can also
 * create a client and pass that result back. A background load reads every client with its
 * outstanding balance and builds one flat list. Starred clients come first under a "starred"
 * header, then one section per first letter of the name, then a "#" section for names that don't
 * start with a letter. updateHandler shows either that full list (message 0) or the starredClients
 * list (message 1), and isSearching records which one is on screen so row clicks index into the
 * right list. Search text changes and loads share one single-thread executor, so they are handled
 * in the order they arrive.
 */
package com.elnovel.invoice.ui_tab.client;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import app.invoice.InvoiceDao;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.view.AZSearchView;
import com.elnovel.invoicepro.a.R;

import app.adapter.ClientBalanceAdapter;
import app.list.PasswordLockActivity;
import model.ClientInfo;
import app.util.AppUtils;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 类说明  客户列表页面
 */

public class ClientListActivityTab extends PasswordLockActivity {

    public InvoiceDao dataHelper;
    public ListView listView;
    public AZSearchView azView;
    public ImageView noDataImage;
    public SearchView searchView;
    /**
     * Section letters in the order they were first met, plus "#" at the end if used; they feed the
     * side index and match normalGroups by position.
     */
    public ArrayList<String> sectionTitles;
    /**
     * Full display list with header rows (itemType 0) mixed in; filled on the worker thread before
     * message 0 is sent.
     */
    public ArrayList<ClientInfo> clients;
    public ClientBalanceAdapter clientAdapter;
    /**
     * List shown by message 1; row clicks read from it while isSearching is true.
     */
    public ArrayList<ClientInfo> starredClients;
    public ExecutorService executor;
    public boolean isSearching = false;
    /**
     * Created on the thread that builds the activity and handles messages there; message 0
     * restores the full list and side index, message 1 shows starredClients.
     */
    public Handler updateHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    isSearching = false;
                    if (clients.size() <= 0) {
                        noDataImage.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                    } else {
                        noDataImage.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                    }
                    clientAdapter.setItems(clients, 1);
                    clientAdapter.notifyDataSetChanged();
                    // Header letters go to the side index; the starred header is not in
                    // sectionTitles, so it has no index letter.
                    String[] words = sectionTitles.toArray(new String[sectionTitles.size()]);
                    azView.setWords(words);
                    break;
                case 1:
                    isSearching = true;
                    if (starredClients.size() <= 0) {
                        noDataImage.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                    } else {
                        noDataImage.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                    }

                    clientAdapter.setItems(starredClients, 1);
                    clientAdapter.notifyDataSetChanged();
                    break;
            }
        }
    };
    /**
     * An empty query goes back to the full list once earlier loads have run. Any other text
     * queues a ClientLoadTask behind earlier loads.
     */
    public FilterListener queryListener = new FilterListener(this);

    /**
     * Forwards search text changes to the executor so filtering never blocks the UI thread.
     */
    public static final class FilterListener implements SearchView.OnQueryTextListener {
        public final ClientListActivityTab activity;

        public FilterListener(ClientListActivityTab activity) {
            this.activity = activity;
        }

        @Override
        public boolean onQueryTextChange(final String newText) {
            if (TextUtils.isEmpty(newText)) {
                activity.executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Routed through the executor so the full list is shown only after loads
                        // queued before it have finished.
                        activity.updateHandler.sendEmptyMessage(0);
                    }
                });
                return true;
            }
            activity.executor.execute(new ClientLoadTask(this, newText));
            return true;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            // Returning false leaves the submit action to SearchView's default handling.
            return false;
        }
    }

    /**
     * Sets up the views and listeners, then queues the one client load that fills clients and
     * sectionTitles.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_client_list);
        this.setDialogSize();
        Toolbar toolbar = this.findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);

        this.dataHelper = new InvoiceDao(this);
        this.sectionTitles = new ArrayList<>();
        this.clients = new ArrayList<>();
        this.starredClients = new ArrayList<>();
        this.executor = Executors.newSingleThreadExecutor();

        this.noDataImage = this.findViewById(R.id.no_data_iv);
        this.listView = this.findViewById(R.id.listView);
        this.azView = this.findViewById(R.id.azView);
        this.searchView = this.findViewById(R.id.searchView);

        this.clientAdapter = new ClientBalanceAdapter(ClientListActivityTab.this);
        this.listView.setAdapter(clientAdapter);
        this.listView.setDividerHeight(0);
        View searchPlate = this.searchView.findViewById(R.id.search_plate);
        if (searchPlate != null) {
            searchPlate.setBackgroundColor(Color.TRANSPARENT); // 设置透明背景
        }
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ClientInfo client = null;
                // Picks the list that is on screen, since positions refer to whichever list the
                // adapter holds.
                if (!isSearching) {
                    client = clients.get(position);
                } else {
                    client = starredClients.get(position);
                }
                // Header rows are not clients and ignore taps.
                if (client.itemType == 0) {
                    return;
                }
                String clientId = client.id;
                String clientName = client.name;
                String avatar = client.photoId;
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putString("client_id", clientId);
                bundle.putString("client_name", clientName);
                bundle.putString("avatar", avatar);
                // The client fields go inside a Bundle under "data", and the screen finishes with
                // RESULT_OK as a picker result.
                intent.putExtra("data", bundle);
                setResult(Activity.RESULT_OK, intent);
                ClientListActivityTab.this.finish();
            }
        });
        this.azView.setOnWordsChangeListener(new AZSearchView.WordsChangeListener() {
            @Override
            public void onWordSelected(String word) {
                // Scrolls to the header whose title matches the chosen letter, ignoring case;
                // nothing happens if no header matches.
                for (ClientInfo c : clients) {
                    if (c.itemType == 0 && c.sectionTitle.toLowerCase().equals(word.toLowerCase())) {
                        listView.setSelection(clients.indexOf(c));
                        break;
                    }
                }
            }
        });
        this.searchView.setOnQueryTextListener(queryListener);
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                // Everything below runs on the executor thread; views are touched only through
                // updateHandler.
                final ArrayList<ClientInfo> clientInfos = dataHelper.getClients(MyApplication.userId, MyApplication.companyId);

                final ArrayList<ClientInfo> starredList = new ArrayList<>();
                final ArrayList<ClientInfo> normalList = new ArrayList<>();
                final ArrayList<ArrayList<ClientInfo>> normalGroups = new ArrayList<>();
                ArrayList<ClientInfo> tempList = new ArrayList<>();
                sectionTitles.clear();
                for (ClientInfo c : clientInfos) {
                    String clientId = c.id;
                    double balance = 0;
                    // Balance is the first column of the first row the query returns; with no rows
                    // it stays 0.
                    Cursor cursor = dataHelper.queryClientOutstanding(clientId);
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        balance = cursor.getDouble(0);
                    }
                    cursor.close();
                    c.balance = balance;
                    if (c.starred == 1) {
                        starredList.add(c);
                    } else {
                        String name = c.name.trim();
                        // Groups by the first character of the trimmed name, upper-cased; for
                        // example "amy" and "Alice" both fall under "A".
                        String letter = name.substring(0, 1).toUpperCase();
                        if (!AppUtils.isAlphabetic(letter)) {
                            normalList.add(c);
                        } else {
                            // A new letter starts a new group at the same index as its title, so
                            // sectionTitles.indexOf(letter) finds its group. Sections keep
                            // first-seen order, not alphabetical order: names "bob", "Alice" give
                            // sections B then A.
                            if (!sectionTitles.contains(letter)) {
                                sectionTitles.add(letter);
                                tempList = new ArrayList<>();
                                tempList.add(c);
                                normalGroups.add(tempList);
                            } else {
                                tempList = normalGroups.get(sectionTitles.indexOf(letter));
                                tempList.add(c);
                            }
                        }
                    }
                }
                // tempList is reused here to build the flat display list from the starred, letter
                // and "#" groups.
                tempList = new ArrayList<>();
                if (starredList.size() > 0) {
                    ClientInfo ci = new ClientInfo();
                    ci.itemType = 0;
                    ci.sectionTitle = getResources().getString(com.elnovel.invoicepro.a.R.string.starred);
                    tempList.add(ci);
                    tempList.addAll(starredList);
                }
                for (String title : sectionTitles) {
                    ClientInfo ci = new ClientInfo();
                    ci.itemType = 0;
                    ci.sectionTitle = title;
                    tempList.add(ci);
                    tempList.addAll(normalGroups.get(sectionTitles.indexOf(title)));
                }
                if (normalList.size() > 0) {
                    ClientInfo ci = new ClientInfo();
                    ci.itemType = 0;
                    ci.sectionTitle = "#";
                    tempList.add(ci);
                    tempList.addAll(normalList);
                    // "#" is added only after the letter groups are placed, so it does not collide
                    // with normalGroups indices and ends up last in the side index.
                    sectionTitles.add("#");
                }
                clients.clear();
                // The list is replaced on the worker thread just before message 0 asks the UI
                // thread to redraw from it.
                clients.addAll((ArrayList<ClientInfo>) tempList.clone());
                updateHandler.sendEmptyMessage(0);
            }
        });
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_add, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.add:
                Intent intent = new Intent(this, AddClientActivityTab.class);
                // Request 806 opens the add-client screen; its result is handled in
                // onActivityResult.
                startActivityForResult(intent, 806);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 806) {
            if (resultCode == Activity.RESULT_OK) {
                // A newly created client is passed straight back to this screen's caller as the
                // picked client.
                this.setResult(Activity.RESULT_OK, data);
                finish();
            }
        }
    }

}
