/*
 * Handles the camera choice in the new-time image-source dialog. With camera permission it
 * launches the camera. Without it, the activity shows a rationale or the permission is requested,
 * both with request code 900. The dialog is dismissed after any of these branches.
 */
package app.invoice.listeners;

import android.Manifest;
import android.app.Dialog;
import android.view.View;

import com.elnovel.invoice.ui.item.NewTimeActivity;
import com.elnovel.invoicepro.a.R;

import app.util.AppUtils;
import permission.PermissionUtils;

public final class TimeCameraClickListener implements View.OnClickListener {

    public final NewTimeActivity activity;
    public final Dialog dialog;

    @Override
    public void onClick(View v) {
        if (AppUtils.checkPermissionGranted(
                activity, Manifest.permission.CAMERA)) {
            activity.launchCamera();
        } else {
            if (PermissionUtils.shouldShowRationale(activity, Manifest.permission.CAMERA)) {
                // Both paths taken without permission pass 900, the same code used by the expense
                // and item camera listeners.
                activity.showPermissionRationale(activity,
                        activity.getString(R.string.permissions_camera), 900);
            } else {
                PermissionUtils.requestPermissions(activity, new String[]{Manifest.permission.CAMERA},
                        900);
            }
        }
        // Dismissed after whichever branch ran, so the dialog does not stay open behind the camera
        // or the permission prompt.
        dialog.dismiss();
    }

    public TimeCameraClickListener(NewTimeActivity activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

}
