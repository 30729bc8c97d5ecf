/*
 * Shows the user's clients as a sectioned list with a letter index. A task on a single-thread
 * executor loads the clients, groups them under header rows and refills items, then messages the
 * handler, which copies items into the adapter and gives the index letters to the AZSearchView.
 * Starred clients come first under their own header, then one section per initial letter in the
 * order that letter first appears, then a "#" section for names that do not start with a letter.
 * Tapping a client row opens ReportDataActivity for that client, and choosing a letter scrolls to
 * its header.
 */
package com.elnovel.invoice.ui.report;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import app.invoice.InvoiceDao;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.view.AZSearchView;
import com.elnovel.invoicepro.a.R;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import androidx.appcompat.app.ActionBar;

import app.adapter.ContactListAdapter;

import model.ClientInfo;

import app.util.AppUtils;

import base.BaseActivity;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ClientStatementAcivity extends BaseActivity {

    /**
     * Once loaded, holds header rows (itemType 0) and client rows interleaved in display order;
     * positions in the click and index listeners are positions in this list.
     */
    public ArrayList<ClientInfo> items;

    public InvoiceDao dbHelper;
    public ExecutorService executor;

    public ListView listView;
    public ImageView emptyView;
    public AZSearchView searchView;
    public ContactListAdapter adapter;
    /**
     * Letters for the index view, kept parallel to the groups list in the load task; "#" is
     * appended last and has no group.
     */
    public ArrayList<String> indexLetters;

    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_client);

        ActionBar actionBarCompat = this.getSupportActionBar();
        actionBarCompat.setTitle(R.string.client_statement);

        items = new ArrayList<>();
        dbHelper = new InvoiceDao(this);
        executor = Executors.newSingleThreadExecutor();

        AppBarLayout appBarLayout = findViewById(R.id.appbar);
        // The layout's own app bar and floating button are hidden; the activity's action bar
        // carries the title instead.
        appBarLayout.setVisibility(View.GONE);

        listView=findViewById(R.id.listView);
        searchView=findViewById(R.id.azView);
        emptyView=findViewById(R.id.no_data_iv);

        FloatingActionButton floatActBtn = (FloatingActionButton) findViewById(R.id.floatBtn);
        floatActBtn.setVisibility(View.GONE);

        listView.setDividerHeight(0);

        adapter = new ContactListAdapter(this);
        listView.setAdapter(adapter);

        searchView.setOnWordsChangeListener(new AZSearchView.WordsChangeListener() {
            @Override
            public void onWordSelected(String words) {
                // Scroll to the section header whose title matches the selected letter
                for(ClientInfo client:items){
                    // Lowercasing leaves "#" unchanged, so it still matches its header. The
                    // starred header's title is never added to indexLetters, so the index cannot
                    // jump to it.
                    if(client.itemType == 0  && client.sectionTitle.toLowerCase().equals(words.toLowerCase())){
                        listView.setSelection(items.indexOf(client));
                        break;
                    }
                }
            }

        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> listAdapter, View view, int position, long itemId) {
                ClientInfo client = items.get(position);
                // Header rows are ignored; only client rows open a report.
                if(client.itemType==1){
                    String clientName = client.name;
                    String clientID = client.id;
                    String photo = client.photoId;

                    Intent intent = new Intent(ClientStatementAcivity.this, ReportDataActivity.class);
                    // The report screen receives dataType 4, plus the client's name, id and photo
                    // in a bundle under the "data" extra.
                    intent.putExtra("dataType",4);

                    Bundle bundle = new Bundle();
                    bundle.putString("clientName",clientName);
                    bundle.putString("clientID",clientID);
                    bundle.putString("photo",photo);
                    intent.putExtra("data",bundle);
                    startActivity(intent);
                }
            }
        });

        executor.execute(new Runnable() {
            public void run() {
                ArrayList<ClientInfo> list = new ArrayList<>();
                ArrayList<ClientInfo> starredList = new ArrayList<>();
                ArrayList<ClientInfo> otherList = new ArrayList<>();
                ArrayList<ArrayList> groups =new ArrayList<>();

                // Replaces items with the fresh client list. That same list is later cleared and
                // refilled with the sectioned rows.
                items = dbHelper.getClients(MyApplication.userId, MyApplication.companyId);
                indexLetters = new ArrayList<>();

                for(ClientInfo client:items){
                    // Starred clients stay out of the letter groups, so each client appears once.
                    if(client.starred == 1){
                        starredList.add(client);
                        continue;
                    }

                    // The section key is the upper-cased first character of the trimmed name; "
                    // bob" gives "B".
                    String index = client.name.trim().substring(0, 1).toUpperCase();
                    if (!AppUtils.isAlphabetic(index)) {
                        otherList.add(client);
                    }else{
                        // indexLetters and groups grow together, so a letter's position in
                        // indexLetters is its group's position in groups.
                        if(!indexLetters.contains(index)){
                            indexLetters.add(index);
                            ArrayList<ClientInfo> group = new ArrayList<>();
                            group.add(client);
                            groups.add(group);
                        }else{
                            groups.get(indexLetters.indexOf(index)).add(client);
                        }
                    }
                }

                if(starredList.size() > 0){
                    ClientInfo catItem = new ClientInfo();
                    catItem.itemType = 0;
                    catItem.sectionTitle = getResources().getString(R.string.starred);
                    list.add(catItem);
                    list.addAll(starredList);
                }
                for (String index : indexLetters) {
                    ClientInfo catItem = new ClientInfo();
                    catItem.itemType = 0;
                    catItem.sectionTitle = index;
                    list.add(catItem);
                    list.addAll(groups.get(indexLetters.indexOf(index)));
                }
                if(otherList.size() > 0){
                    ClientInfo catItem = new ClientInfo();
                    catItem.itemType = 0;
                    catItem.sectionTitle = "#";
                    list.add(catItem);
                    list.addAll(otherList);
                    // "#" is added only after the section loop, so it gets no entry in groups and
                    // no second header.
                    indexLetters.add("#");
                }

                // The shallow copy of the sectioned rows replaces the raw client list in items,
                // and the handler copies it again into the adapter's rows.
                items.clear();
                items.addAll((ArrayList<ClientInfo>) list.clone());
                handler.sendEmptyMessage(0);
            }
        });
    }

    /**
     * Created without a looper, so it uses the looper of the thread that creates the activity;
     * handleMessage runs there once the load task sends its message.
     */
    public Handler handler = new Handler() {
        public void handleMessage(Message msg){
            super.handleMessage(msg);
            // The empty image shows only when there are no rows at all, headers included.
            if(items.size()<=0){
                emptyView.setVisibility(View.VISIBLE);
            }else{
                emptyView.setVisibility(View.GONE);
            }
            adapter.rows.clear();
            adapter.rows.addAll(items);
            adapter.notifyDataSetChanged();

            String[] letters = indexLetters.toArray(new String[indexLetters.size()]);
            searchView.setWords(letters);
        }
    };

    @Override
    public void onDestroy() {
        // shutdown takes no new tasks, but a load already running still completes and sends its
        // message.
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        finish();
        return super.onOptionsItemSelected(item);
    }
}
