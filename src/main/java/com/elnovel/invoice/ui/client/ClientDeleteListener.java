/*
 * Handles the confirm button of a client delete dialog by updating the fragment's list first and
 * the cloud second. The client row is removed from `fragment.items`, together with its section
 * header when no other client is left under it, and the adapter is refreshed. The client is then
 * marked deleted in the local database with device time. The cloud delete runs on the fragment's
 * executor and records the network time on success. On tablets, any detail panes are closed when
 * the deleted client is the one currently selected.
 */
package com.elnovel.invoice.ui.client;

import android.content.DialogInterface;

import cloud.CloudSync;

import com.elnovel.invoice.MyApplication;

import model.ClientInfo;

import app.util.AppUtils;

public final class ClientDeleteListener implements DialogInterface.OnClickListener {

    public final int position;
    public final ClientFragment fragment;

    public ClientDeleteListener(ClientFragment fragment, int position) {
        this.fragment = fragment;
        this.position = position;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        ClientInfo clientInfo = fragment.items.get(position);
        final String clientId = clientInfo.id;
        // The row above is read, so position must be at least 1; in the sectioned list a header
        // row sits above the first client of every section.
        ClientInfo prevClient = fragment.items.get(position - 1);
        // Remove the section header as well when this row was the only one under it
        if (prevClient.itemType == 0) {
            // The deleted row is the last item in the list, so nothing follows it and its header
            // would be left empty.
            if (position == fragment.items.size() - 1) {
                fragment.items.remove(position);
                // The header is removed by object after the index removal, so the shifted indices
                // do not matter. For example, with [H1, A, H2, B] and position 1, row A goes first
                // and then H1.
                fragment.items.remove(prevClient);
            } else if (fragment.items.get(position + 1).itemType == 0) {
                fragment.items.remove(position);
                fragment.items.remove(prevClient);
            } else {
                fragment.items.remove(position);
            }
        } else {
            fragment.items.remove(position);
        }
        fragment.adapter.setItems(fragment.items, 0);
        fragment.adapter.notifyDataSetChanged();
        long stamp = System.currentTimeMillis();
        // The local delete mark uses device time. Only when the cloud call succeeds does markClientSynced record
        // the network sync time.
        fragment.dbHelper.markClientDeleted(clientId, stamp);
        // A failed cloud call is only logged. The client stays marked deleted locally without a
        // sync time.
        fragment.executor.execute(new Runnable() {
            @Override
            public void run() {
                long syncAt = AppUtils.getNetworkTime();
                try {
                    CloudSync.deleteItem(clientId, MyApplication.userId, syncAt);
                    fragment.dbHelper.markClientSynced(clientId, syncAt);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        if (MyApplication.isTablet && clientId.equals(fragment.selectedClientId)) {
            if (fragment.listener != null) {
                fragment.listener.removeDetailFragments();
            }
        }
    }
}
