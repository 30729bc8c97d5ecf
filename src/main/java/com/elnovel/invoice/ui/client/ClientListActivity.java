/*
 * Lets the user pick a client and returns the choice to the calling activity. Full loads and
 * searches run on one single-thread executor and fill shared lists. `loadClients` fills
 * `clientList` and `letters`, while `ClientSearchTask` fills `searchResults`. Each task then posts
 * a message to `handler`, which shows the filled list on the main thread: 0 for the sectioned full
 * list with its A–Z index, 1 for flat search results. Tapping a client row returns its id, name
 * and avatar in a "data" bundle with RESULT_OK. A client created through `AddClientActivity`
 * (request 806) is passed straight back the same way.
 */
package com.elnovel.invoice.ui.client;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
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

import app.adapter.ClientBalanceAdapter;

import base.BaseActivity;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.view.AZSearchView;
import com.elnovel.invoicepro.a.R;

import model.ClientInfo;

import app.util.AppUtils;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ClientListActivity extends BaseActivity {

    public InvoiceDao clientDao;
    /**
     * Section letters in display order. While loading, each index matches the same index in the
     * local `groupList`.
     */
    public ArrayList<String> letters;
    public ArrayList<ClientInfo> clientList;
    public ArrayList<ClientInfo> searchResults;
    /**
     * The handler is created during field initialisation on the main thread, so it binds to the
     * main looper and `handleMessage` may touch views.
     */
    public ClientListHandler handler = new ClientListHandler();
    public ListView listView;
    public AZSearchView azView;
    public ImageView noDataView;
    public ClientBalanceAdapter adapter;
    public SearchView searchView;
    public ExecutorService executor;
    /**
     * Set by the handler, this tells item clicks whether positions index `clientList` or
     * `searchResults`.
     */
    public boolean searching = false;

    class ClientQueryListener implements SearchView.OnQueryTextListener {
        final ClientListActivity activity;

        ClientQueryListener(ClientListActivity activity) {
            this.activity = activity;
        }

        @Override
        public final boolean onQueryTextChange(String query) {
            // Clearing the query reloads the full sectioned list and sends message 0, which also
            // resets `searching`.
            if (TextUtils.isEmpty(query)) {
                activity.executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        loadClients(activity, MyApplication.userId);
                        activity.handler.sendEmptyMessage(0);
                    }
                });
            } else {
                activity.executor.execute(new ClientSearchTask(this, query));
            }
            return true;
        }

        @Override
        public final boolean onQueryTextSubmit(String query) {
            // Returning false leaves submit handling to the SearchView; results already follow
            // each text change.
            return false;
        }
    }

    public ClientQueryListener queryListener = new ClientQueryListener(this);

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_client_list);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        clientDao = new InvoiceDao(this);
        letters = new ArrayList<>();
        clientList = new ArrayList<>();
        searchResults = new ArrayList<>();
        // A single thread runs loads and searches in submission order, so the last query typed is
        // the last to overwrite the shared lists.
        executor = Executors.newSingleThreadExecutor();
        noDataView = findViewById(R.id.no_data_iv);
        listView = findViewById(R.id.listView);
        azView = findViewById(R.id.azView);
        searchView = findViewById(R.id.searchView);
        adapter = new ClientBalanceAdapter(this);
        listView.setAdapter(adapter);
        listView.setDividerHeight(0);
        View searchPlate = searchView.findViewById(R.id.search_plate);
        if (searchPlate != null) {
            searchPlate.setBackgroundColor(Color.TRANSPARENT);
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ClientInfo clientInfo;
                if (!searching) {
                    clientInfo = clientList.get(position);
                } else {
                    clientInfo = searchResults.get(position);
                }
                // Section header rows are not selectable
                if (clientInfo.itemType == 0) {
                    return;
                }
                String clientId = clientInfo.id;
                String clientName = clientInfo.name;
                String avatar = clientInfo.photoId;
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putString("client_id", clientId);
                bundle.putString("client_name", clientName);
                bundle.putString("avatar", avatar);
                intent.putExtra("data", bundle);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
        azView.setOnWordsChangeListener(new AZSearchView.WordsChangeListener() {
            @Override
            public void onWordSelected(String word) {
                // Finds the header whose title matches the tapped letter, ignoring case, and
                // scrolls to it. A letter with no matching header does nothing. The scan always
                // uses `clientList`, even during a search.
                for (ClientInfo info : clientList) {
                    if (info.itemType == 0) {
                        if (info.sectionTitle.toLowerCase().equals(word.toLowerCase())) {
                            int position = clientList.indexOf(info);
                            listView.setSelection(position);
                            return;
                        }
                    }
                }
            }
        });

        searchView.setOnQueryTextListener(queryListener);

        // Initial load; the handler shows the list or the empty image once it finishes.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                loadClients(ClientListActivity.this, MyApplication.userId);
                handler.sendEmptyMessage(0);
            }
        });
    }

    @Override
    public final Resources getResources() {
        Resources resources = super.getResources();
        Configuration configuration = resources.getConfiguration();
        // Any font scale other than 1 resets the whole configuration to defaults, so this screen
        // ignores the system font size setting.
        if (configuration.fontScale != 1) {
            Configuration newConfig = new Configuration();
            newConfig.setToDefaults();
            resources.updateConfiguration(newConfig, resources.getDisplayMetrics());
        }
        return resources;
    }

    /**
     * Builds the client list: starred clients first, then one section per initial letter,
     * then clients whose name does not start with a letter under "#". Each section starts
     * with a header row.
     */
    public static void loadClients(ClientListActivity context, String originId) {
        // The database is read on the calling executor thread. The result replaces `clientList`
        // and `letters`, but nothing is shown until the caller sends message 0. For example, with
        // clients bob (starred), alice, Ann, 7eleven and Carl, the list becomes [Starred, bob, A,
        // alice, Ann, C, Carl, #, 7eleven] and `letters` becomes [A, C, #]. Letters follow the
        // order the DAO returns clients; they are not sorted here.
        ArrayList<ClientInfo> clients = context.clientDao.getClients(originId, MyApplication.companyId);
        ArrayList<ClientInfo> starredClients = new ArrayList<>();
        ArrayList<ClientInfo> otherList = new ArrayList<>();
        ArrayList<ArrayList<ClientInfo>> groupList = new ArrayList<>();
        ArrayList<ClientInfo> results = new ArrayList<>();
        // `letters` is rebuilt on every load. The starred header is never added to it, so the A–Z
        // index cannot jump to starred clients.
        context.letters.clear();
        for (ClientInfo client1 : clients) {
            String clientId = client1.id;
            Cursor cursor = context.clientDao.queryClientOutstanding(clientId);
            // The balance is the first column of the first cursor row, or 0 when the query returns
            // no rows.
            double balance = 0;
            int count = cursor.getCount();
            if (count > 0) {
                cursor.moveToFirst();
                balance = cursor.getDouble(0);
            }
            cursor.close();
            client1.balance = balance;
            if (client1.starred == 1) {
                starredClients.add(client1);
                continue;
            }
            // The first character of the trimmed name is upper-cased so that "alice" and "Ann"
            // share the "A" section.
            String firstLetter = client1.name.trim().substring(0, 1).toUpperCase();
            if (!AppUtils.isAlphabetic(firstLetter)) {
                otherList.add(client1);
                continue;
            }
            if (!context.letters.contains(firstLetter)) {
                context.letters.add(firstLetter);
                ArrayList<ClientInfo> list = new ArrayList<>();
                list.add(client1);
                groupList.add(list);
            } else {
                ArrayList<ClientInfo> list = groupList.get(context.letters.indexOf(firstLetter));
                list.add(client1);
            }
        }
        if (starredClients.size() > 0) {
            ClientInfo clientInfo = new ClientInfo();
            clientInfo.itemType = 0;
            clientInfo.sectionTitle = context.getResources().getString(R.string.starred);
            results.add(clientInfo);
            results.addAll(starredClients);
        }
        for (String key : context.letters) {
            ClientInfo clientInfo = new ClientInfo();
            clientInfo.itemType = 0;
            clientInfo.sectionTitle = key;
            results.add(clientInfo);
            ArrayList<ClientInfo> clientInfoList = groupList.get(context.letters.indexOf(key));
            results.addAll(clientInfoList);
        }
        if (otherList.size() > 0) {
            ClientInfo clientInfo = new ClientInfo();
            clientInfo.itemType = 0;
            clientInfo.sectionTitle = "#";
            results.add(clientInfo);
            results.addAll(otherList);
            // "#" is added after the letter loop so it is always the last index entry, matching
            // the last header.
            context.letters.add("#");
        }
        // `clientList` is cleared and refilled in place, so every holder of this list object sees
        // the new rows.
        context.clientList.clear();
        ArrayList<ClientInfo> clonedList = (ArrayList<ClientInfo>) results.clone();
        context.clientList.addAll(clonedList);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 806 is the request code used for `AddClientActivity` in `onOptionsItemSelected`. A
        // cancelled add leaves this screen open without reloading.
        if (requestCode == 806) {
            if (resultCode == RESULT_OK) {
                setResult(Activity.RESULT_OK, data);
                finish();
            }
        }
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_add, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.add) {
            Intent intent = new Intent(ClientListActivity.this, AddClientActivity.class);
            startActivityForResult(intent, 806);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        // Calling `getResources` reapplies the default configuration when the new font scale is
        // not 1.
        if (newConfig.fontScale != 1.0f) {
            getResources();
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Tasks already queued still run, but no new ones are accepted.
        executor.shutdown();
    }

    class ClientListHandler extends Handler {
        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    searching = false;
                    // An empty list swaps the ListView for the no-data image.
                    if (clientList.size() <= 0) {
                        noDataView.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                    } else {
                        noDataView.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                    }
                    adapter.setItems(clientList, 1);
                    adapter.notifyDataSetChanged();
                    // The A–Z index is only refreshed for full loads. Search results keep the
                    // index from the last full load.
                    String[] letterArray = letters.toArray(new String[letters.size()]);
                    azView.setWords(letterArray);
                    break;
                case 1:
                    searching = true;
                    if (searchResults.size() <= 0) {
                        noDataView.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                    } else {
                        noDataView.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                    }
                    adapter.setItems(searchResults, 1);
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
