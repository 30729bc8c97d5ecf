/*
 * Handles the "try again" button of the notification rationale dialog shown by MainActivityTab. It
 * asks again for POST_NOTIFICATIONS under request code 30010. The answer returns to
 * MainActivityTab.onRequestPermissionsResult, which can show the rationale again or point to app
 * settings.
 */
package com.elnovel.invoice.ui_tab;

import app.util.AppUtils;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;

public final class PermissionRetryListener implements DialogInterface.OnClickListener {
    public final MainActivityTab activity;
    public final int requestCode;
    public final Context context;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        List<String> tryAgainPermissionList = new ArrayList<>();
        if (requestCode == 30010) {
            if (!AppUtils.checkPermissionGranted(context, Manifest.permission.POST_NOTIFICATIONS)) {
                tryAgainPermissionList.add(Manifest.permission.POST_NOTIFICATIONS);
            }
        }
        // If the permission was granted in the meantime, the list is empty, and an empty array is
        // passed to requestPermissions.
        String[] tryAgainPermissions = tryAgainPermissionList.toArray(new String[tryAgainPermissionList.size()]);
        ActivityCompat.requestPermissions(activity, tryAgainPermissions, requestCode);
    }

    public PermissionRetryListener(MainActivityTab activity, Context context) {
        this.activity = activity;
        // The constructor always sets code 30010, so the check in onClick always matches.
        this.requestCode = 30010;
        this.context = context;
    }
}
