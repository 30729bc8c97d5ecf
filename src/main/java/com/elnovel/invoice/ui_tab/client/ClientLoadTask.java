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
    public final ClientListActivityTab$FilterListener owner;

    @Override
    public final void run() {
        List<ClientInfo> list = new ArrayList<>();
        Cursor cursor = owner.activity.database.searchClients(filter, MyApplication.userId, MyApplication.companyId);
        while (cursor.moveToNext()) {
            // Columns are read by position (id, name, email, cell), so the search query must
            // return them in this order.
            String clientID = cursor.getString(0), name = cursor.getString(1), email = cursor.getString(2), cell = cursor.getString(3);
            ClientInfo clientInfo = new ClientInfo();
            clientInfo.name = name;
            clientInfo.clientId = clientID;
            clientInfo.email = email;
            clientInfo.cell = cell;
            clientInfo.itemType = 1;
            list.add(clientInfo);
        }
        // The shared list is only replaced after the whole cursor has been read, so a failing
        // query leaves the previous contents in place.
        owner.activity.clientList.clear();
        owner.activity.clientList.addAll(list);
        owner.activity.handler.sendEmptyMessage(1);
    }

    public ClientLoadTask(ClientListActivityTab$FilterListener adapter, String filter) {
        owner = adapter;
        this.filter = filter;
    }
}
