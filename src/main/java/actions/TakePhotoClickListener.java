package actions;

import android.Manifest;
import android.app.Dialog;
import android.view.View;

import com.elnovel.invoice.ui.client.AddClientActivity;
import com.elnovel.invoicepro.a.R;

import app.util.AppUtils;
import permission.PermissionUtils;

/**
 * "Take photo" in the avatar dialog: starts the camera when allowed, otherwise asks for the camera
 * permission (request 2001, with the reason first when it is due). The dialog closes.
 */
public final class TakePhotoClickListener implements View.OnClickListener {
    public final AddClientActivity activity;
    public final Dialog dialog;

    public TakePhotoClickListener(AddClientActivity activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        if (AppUtils.checkPermissionGranted(activity, Manifest.permission.CAMERA)) {
            activity.openCamera();
        } else if (PermissionUtils.shouldShowRationale(activity, Manifest.permission.CAMERA)) {
            activity.showPermissionRationale(activity, activity.getString(R.string.permissions_camera), 2001);
        } else {
            PermissionUtils.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, 2001);
        }
        dialog.dismiss();
    }
}
