package app.invoice.actions;

import permission.PermissionUtils;
import android.Manifest;
import android.app.Dialog;
import android.view.View;

import app.util.AppUtils;

import com.elnovel.invoice.ui_tab.invoice.AddInvoiceActivityTab;
import com.elnovel.invoicepro.a.R;

/**
 * Handles "Camera" option in the photo-picker dialog.
 * Launches the camera if the CAMERA permission is granted; otherwise shows
 * a rationale or requests the permission.
 */
public final class CameraClickListener implements View.OnClickListener {

    private final AddInvoiceActivityTab tab;
    private final Dialog dialog;

    public CameraClickListener(AddInvoiceActivityTab tab, Dialog dialog) {
        this.tab = tab;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // Granted launches the camera at once. If a rationale should be shown, the rationale comes
        // first. Otherwise the system prompt is requested. Both request paths use code 900.
        if (!AppUtils.checkPermissionGranted(tab, Manifest.permission.CAMERA)) {
            if (!PermissionUtils.shouldShowRationale(tab, Manifest.permission.CAMERA)) {
                PermissionUtils.requestPermissions(tab, new String[]{Manifest.permission.CAMERA}, 900);
            } else {
                tab.showPermissionRationale(tab, tab.getString(R.string.permissions_camera), 900);
            }
        } else {
            tab.launchCamera();
        }
        // The picker dialog closes in every branch, including while the permission prompt is
        // pending.
        dialog.dismiss();
    }
}
