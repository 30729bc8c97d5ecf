/*
 * Runs one client search on `ClientListActivity`'s executor, started by `ClientQueryListener` for
 * a non-empty query. Columns 0 to 3 of the DAO cursor give the id, name, email and photo id of
 * each match. Each match becomes a client row of item type 1, with no section headers and no
 * balance set. The results replace the activity's `searchResults` in place, and message 1 makes
 * the handler show them on the main thread.
 */
package com.elnovel.invoice.ui.client;

import android.database.Cursor;

import com.elnovel.invoice.MyApplication;

import model.ClientInfo;

import java.util.ArrayList;

public final class ClientSearchTask implements Runnable {
    public final ClientListActivity.ClientQueryListener listener;
    public final String query;

    public ClientSearchTask(ClientListActivity.ClientQueryListener listener, String query) {
        this.listener = listener;
        this.query = query;
    }

    @Override
    public final void run() {
        ArrayList<ClientInfo> results = new ArrayList<>();
        Cursor cursor = listener.activity.clientDao.searchClientsWithPhoto(query, MyApplication.userId, MyApplication.companyId);
        // An empty cursor leaves `results` empty, and the handler then shows the no-data image.
        while (cursor.moveToNext()) {
            String clientId = cursor.getString(0);
            String clientName = cursor.getString(1);
            String clientEmail = cursor.getString(2);
            String avatar = cursor.getString(3);
            ClientInfo clientInfo = new ClientInfo();
            clientInfo.name = clientName;
            clientInfo.id = clientId;
            clientInfo.email = clientEmail;
            clientInfo.photoId = avatar;
            clientInfo.itemType = 1;
            results.add(clientInfo);
        }
        cursor.close();
        // This replacement runs on the executor thread, so message 1 is sent only after
        // `searchResults` holds the new rows.
        listener.activity.searchResults.clear();
        listener.activity.searchResults.addAll(results);
        listener.activity.handler.sendEmptyMessage(1);
    }
}
