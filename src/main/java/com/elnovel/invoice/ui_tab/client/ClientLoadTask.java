package com.elnovel.invoice.ui_tab.client;

import android.database.Cursor;

import com.elnovel.invoice.MyApplication;

import model.ClientInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the clients matching filter for the current user and company, then hands them to the
 * owner's activity.
 */
public final class ClientLoadTask implements Runnable {

    public final String filter;
    public final ClientListActivityTab.FilterListener owner;

    @Override
    public final void run() {
        List<ClientInfo> list = new ArrayList<>();
        Cursor cursor = owner.activity.dataHelper.searchClients(filter, MyApplication.userId, MyApplication.companyId);
        try {
        while (cursor.moveToNext()) {
            // Columns are read by position (id, name, email, cell), so the search query must
            // return them in this order.
            String clientID = cursor.getString(0), name = cursor.getString(1), email = cursor.getString(2), cell = cursor.getString(3);
            ClientInfo clientInfo = new ClientInfo();
            clientInfo.name = name;
            clientInfo.id = clientID;
            clientInfo.email = email;
            clientInfo.phone = cell;
            clientInfo.itemType = 1;
            list.add(clientInfo);
        }
        } finally {
            cursor.close();
        }
        // The shared list is only replaced after the whole cursor has been read, so a failing
        // query leaves the previous contents in place. It is refilled on the main thread, before
        // message 1 is handled there.
        owner.activity.updateHandler.post(new Runnable() {
            @Override
            public void run() {
                owner.activity.starredClients.clear();
                owner.activity.starredClients.addAll(list);
            }
        });
        owner.activity.updateHandler.sendEmptyMessage(1);
    }

    public ClientLoadTask(ClientListActivityTab.FilterListener adapter, String filter) {
        owner = adapter;
        this.filter = filter;
    }
}
