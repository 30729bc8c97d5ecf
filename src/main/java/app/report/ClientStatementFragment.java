/*
 * Lists the user's clients for picking one whose statement to show, grouped into a starred
 * section, letter sections and a trailing "#" section, with a letter index beside the list. In
 * onCreateView, a background task loads the clients, flattens them into header rows (itemType 0)
 * and client rows (itemType 1) in clients, and records the section titles in sectionLetters. Then
 * it signals updateHandler, which copies clients into the adapter and gives the letters to the
 * index view. Because the adapter's rows are a copy of clients, a list position indexes clients
 * directly in the click and jump handlers. Tapping a client row asks the hosting activity to show
 * detail 4 with that client's ID, name and photo.
 */
package app.report;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import app.invoice.InvoiceDao;
import androidx.fragment.app.FragmentManager;

import app.adapter.ContactListAdapter;
import app.callback.ResultCallback;
import app.list.NoClickFragment;
import app.outline.StringAndPrefsUtils;
import model.ClientInfo;
import app.util.AppUtils;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.view.AZSearchView;
import com.elnovel.invoicepro.a.R;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ClientStatementFragment extends NoClickFragment {

	/**
	 * Handles message 0 from the loader. The empty-state image shows only when clients is empty.
	 * The adapter is refilled in place from clients, and the index view gets the section titles in
	 * display order.
	 */
	private final class UpdateHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (clients.size() > 0) {
				emptyView.setVisibility(View.GONE);
			} else {
				emptyView.setVisibility(View.VISIBLE);
			}
			adapter.rows.clear();
			adapter.rows.addAll(clients);
			adapter.notifyDataSetChanged();
			String[] arrays = sectionLetters.toArray(new String[sectionLetters.size()]);
			searchView.setWords(arrays);
		}
	}

	public Context context;
	public AZSearchView searchView;
	public ArrayList<ClientInfo> clients;
	public ListView clientList;
	public ContactListAdapter adapter;
	public ArrayList<String> sectionLetters;
	public ResultCallback callback;
	public InvoiceDao database;
	public ImageView emptyView;
	public ExecutorService executor;
	/**
	 * The no-argument Handler constructor binds to the looper of the thread constructing the
	 * fragment, so the UI updates in handleMessage run there.
	 */
	public UpdateHandler updateHandler = new UpdateHandler();

	@Override
	public final void onAttach(Context context) {
		super.onAttach(context);
		this.context = context;
		// The host context must implement ResultCallback, otherwise this cast throws when the
		// fragment is attached.
		callback = (ResultCallback) context;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		clients = new ArrayList<ClientInfo>();
		database = new InvoiceDao(context);
		executor = Executors.newSingleThreadExecutor();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		executor.shutdown();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_client, container, false);
		((AppBarLayout) v.findViewById(R.id.appbar)).setVisibility(View.VISIBLE);
		Toolbar toolbar = v.findViewById(R.id.toolbar);
		toolbar.setTitle(R.string.client_statement);
		toolbar.setNavigationIcon(R.mipmap.nav_back);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				FragmentManager fragmentManager = getFragmentManager();
				androidx.fragment.app.FragmentTransaction localFragmentTransaction = StringAndPrefsUtils.beginTransaction(fragmentManager, fragmentManager);
				localFragmentTransaction.remove(ClientStatementFragment.this);
				localFragmentTransaction.commit();
				callback.removeDetailFragments();
			}
		});
		clientList = v.findViewById(R.id.listView);
		searchView = v.findViewById(R.id.azView);
		emptyView = v.findViewById(R.id.no_data_iv);
		FloatingActionButton btnAdd = (FloatingActionButton) v.findViewById(R.id.floatBtn);
		btnAdd.setVisibility(View.GONE);
		clientList.setDividerHeight(0);
		adapter = new ContactListAdapter(context);
		clientList.setAdapter(adapter);
		searchView.setOnWordsChangeListener(new AZSearchView.WordsChangeListener() {
			public final void onWordSelected(String str) {
				// jump to the section header matching the chosen letter
				for (ClientInfo sinInfo : clients) {
					// Only header rows are matched, and case is ignored. The first header whose
					// title equals the chosen letter is selected, so the list jumps to that
					// section's start.
					if (sinInfo.itemType == 0 && sinInfo.sectionTitle.toLowerCase().equals(str.toLowerCase())) {
						clientList.setSelection(clients.indexOf(sinInfo));
						break;
					}
				}
			}
		});
		clientList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// Header rows are ignored on click. Only itemType 1 rows open the statement detail.
			public final void onItemClick(AdapterView<?> parent, View convertView, int position, long id) {
				ClientInfo clientInfo = clients.get(position);
				if (clientInfo.itemType == 1) {
					String name = clientInfo.name;
					String clientID = clientInfo.id;
					String photo = clientInfo.photoId;
					Bundle args = new Bundle();
					args.putBoolean("show_back", true);
					args.putString("clientName", name);
					args.putString("clientID", clientID);
					args.putString("photo", photo);
					callback.showDetail(4, args);
				}
			}
		});
		
		executor.execute(new Runnable() {
			public final void run() {
				ArrayList<ClientInfo> gridItems = new ArrayList<ClientInfo>();
				ArrayList<ClientInfo> starredItems = new ArrayList<ClientInfo>();
				ArrayList<ClientInfo> otherItems = new ArrayList<ClientInfo>();
				ArrayList<ArrayList<ClientInfo>> sectionItems = new ArrayList<ArrayList<ClientInfo>>();
				// clients is replaced here on the loader thread, and at the end it is cleared and
				// refilled with the flattened rows.
				clients = database.getClients(MyApplication.userId, MyApplication.companyId);
				sectionLetters = new ArrayList<String>();
				// group clients: starred first, then by first letter, non-letters under "#"
				for (ClientInfo clientInfo : clients) {
					if (clientInfo.starred == 1) {
						starredItems.add(clientInfo);
					} else {
						// The section key is the first character of the trimmed name, upper-cased.
						// Names starting with a non-letter go to the "#" group.
						String firstLetter = clientInfo.name.trim().substring(0, 1).toUpperCase();
						if (!AppUtils.isAlphabetic(firstLetter)) {
							otherItems.add(clientInfo);
						} else if (!sectionLetters.contains(firstLetter)) {
							sectionLetters.add(firstLetter);
							ArrayList<ClientInfo> infoArray = new ArrayList<ClientInfo>();
							infoArray.add(clientInfo);
							sectionItems.add(infoArray);
						} else {
							int index = sectionLetters.indexOf(firstLetter);
							ArrayList<ClientInfo> infoArray = sectionItems.get(index);
							infoArray.add(clientInfo);
						}
					}
				}
				if (starredItems.size() > 0) {
					ClientInfo headerInfo = new ClientInfo();
					headerInfo.itemType = 0;
					headerInfo.sectionTitle = getResources().getString(R.string.starred);
					gridItems.add(headerInfo);
					gridItems.addAll(starredItems);
				}
				// Letter sections follow the order in which each letter first appears in the
				// database result. They are not sorted here.
				for (String letter : sectionLetters) {
					int index = sectionLetters.indexOf(letter);
					ClientInfo headerInfo = new ClientInfo();
					headerInfo.itemType = 0;
					headerInfo.sectionTitle = letter;
					gridItems.add(headerInfo);
					gridItems.addAll(sectionItems.get(index));
				}
				if (otherItems.size() > 0) {
					ClientInfo headerInfo = new ClientInfo();
					headerInfo.itemType = 0;
					headerInfo.sectionTitle = "#";
					gridItems.add(headerInfo);
					gridItems.addAll(otherItems);
					// "#" is appended after all letters, so it is the last index entry and matches
					// the last header. Example: Anna, Bob (starred), Alex and 3Co give the rows
					// [Starred, Bob, A, Anna, Alex, #, 3Co] and the letters [A, #].
					sectionLetters.add("#");
				}
				// gridItems is cloned into clients, and only after that is the handler signalled,
				// so the handler copies the finished list.
				clients.clear();
				clients.addAll((ArrayList<ClientInfo>) gridItems.clone());
				updateHandler.sendEmptyMessage(0);
			}
		});
		return v;
	}
}
