/*
 * Run on a worker thread, it reads the network time first and passes that time, the current user
 * id and the JSON given at construction to the cloud payment upload, printing any exception.
 */
package com.elnovel.invoice.ui.settings;

import com.elnovel.invoice.MyApplication;

import cloud.CloudSync;
import app.util.AppUtils;

// Uploads the saved bank transfer details in the background.
public final class BankSaveTask implements Runnable {

    public final String json;

    public BankSaveTask(String json) {
        this.json = json;
    }

    @Override
    public void run() {
        long requestTime = AppUtils.getNetworkTime();
        try {
            CloudSync.uploadPaymentInfo(MyApplication.userId, json, requestTime);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
