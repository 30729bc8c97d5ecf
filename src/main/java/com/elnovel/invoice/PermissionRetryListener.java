/*
 * Re-requests the notification permission when a retry dialog button is clicked. The constructor
 * fixes the request code at 30010, so onClick adds POST_NOTIFICATIONS only while the context
 * reports it not granted and passes the resulting array to PermissionUtils.requestPermissions for
 * the given MainActivity, whose onRequestPermissionsResult then handles 30010.
 */
package com.elnovel.invoice;

import permission.PermissionUtils;
import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;

import java.util.ArrayList;

import app.util.AppUtils;

public final class PermissionRetryListener implements DialogInterface.OnClickListener {
    public final Context context;
    public final int requestCode;
    public final MainActivity activity;

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        ArrayList permissionslist = new ArrayList();
        if (requestCode == 30010) {
            if (!AppUtils.checkPermissionGranted(context, Manifest.permission.POST_NOTIFICATIONS)) {
                permissionslist.add(Manifest.permission.POST_NOTIFICATIONS);
            }
        }
        String[] permissionArr =  (String[]) permissionslist.toArray(new String[permissionslist.size()]);
        PermissionUtils.requestPermissions(activity, permissionArr, requestCode);

    }

    public PermissionRetryListener(MainActivity activity, Context context) {
        this.activity = activity;
        this.requestCode = 30010;
        this.context = context;
    }
}
