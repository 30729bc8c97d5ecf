/*
 * Click handler for the camera option in InvoiceDesignFragment's picture dialog. It opens the
 * camera when the permission is already granted. Otherwise it shows the fragment's rationale or
 * asks the system directly, both under request code 900, and it dismisses the dialog in every
 * branch.
 */
package app.settings;

import permission.PermissionUtils;
import android.Manifest;
import android.app.Dialog;
import android.view.View;

import app.util.AppUtils;
import com.elnovel.invoicepro.a.R;

public final class CameraPermissionClickListener implements View.OnClickListener {
    public final InvoiceDesignFragment fragment;
    public final Dialog dialog;

    public CameraPermissionClickListener(InvoiceDesignFragment fragment, Dialog dialog) {
        this.fragment = fragment;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        if (!AppUtils.checkPermissionGranted(fragment.context, Manifest.permission.CAMERA)) {
            // The rationale is shown only when the platform reports that one should be; otherwise
            // the permission is requested straight away.
            if (PermissionUtils.shouldShowRationale(fragment.activity, Manifest.permission.CAMERA)) {
                fragment.showPermissionRationale(fragment.context,
                        fragment.getString(R.string.permissions_camera), 900);

            } else {
                PermissionUtils.requestPermissions(fragment.activity,
                        new String[]{Manifest.permission.CAMERA}, 900);
            }
        } else {
            fragment.openCamera();
        }
        dialog.dismiss();
    }
}
