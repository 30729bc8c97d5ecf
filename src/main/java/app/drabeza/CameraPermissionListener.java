/*
 * Click handler for the camera choice in the add-client photo dialog. It launches the camera when
 * the camera permission is already held; otherwise it either shows a rationale or asks for the
 * permission directly.
 */
package app.drabeza;

import permission.PermissionUtils;
import android.app.Dialog;
import android.view.View;

import com.elnovel.invoice.ui_tab.client.AddClientActivityTab;
import com.elnovel.invoicepro.a.R;

import app.util.AppUtils;

public final class CameraPermissionListener implements View.OnClickListener {
    public final AddClientActivityTab tab;
    public final Dialog dialog;

    public CameraPermissionListener(AddClientActivityTab tab, Dialog dialog) {
        this.tab = tab;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {

        if (!AppUtils.checkPermissionGranted(tab, "android.permission.CAMERA")) {

            // Both branches use request code 2001, under which the permission outcome returns to
            // the tab. The dialog is dismissed afterwards whichever branch ran.
            if (PermissionUtils.shouldShowRationale(tab, "android.permission.CAMERA")) {
                tab.showPermissionRationale(tab,
                        tab.getString(R.string.permissions_camera),
                        2001);

            } else {

                PermissionUtils.requestPermissions(
                        tab,
                        new String[]{"android.permission.CAMERA"},
                        2001);
            }

        } else {

            tab.launchCamera();
        }

        dialog.dismiss();
    }
}
