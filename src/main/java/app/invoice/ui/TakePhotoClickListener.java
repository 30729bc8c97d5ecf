package app.invoice.ui;

import android.Manifest;
import android.app.Dialog;
import android.view.View;

import com.elnovel.invoice.ui.invoice.AddInvoiceActivity;
import com.elnovel.invoicepro.a.R;

import app.util.AppUtils;
import permission.PermissionUtils;

/**
 * "Take photo" in the attachment dialog: starts the camera when allowed, otherwise asks for the
 * camera permission (request 900, with the reason first when it is due). The dialog closes.
 */
public final class TakePhotoClickListener implements View.OnClickListener {
    public final AddInvoiceActivity activity;
    public final Dialog dialog;

    public TakePhotoClickListener(AddInvoiceActivity activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        if (AppUtils.checkPermissionGranted(activity, Manifest.permission.CAMERA)) {
            activity.launchCamera();
        } else if (PermissionUtils.shouldShowRationale(activity, Manifest.permission.CAMERA)) {
            activity.showPermissionRationale(activity, activity.getString(R.string.permissions_camera), 900);
        } else {
            PermissionUtils.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, 900);
        }
        dialog.dismiss();
    }
}
