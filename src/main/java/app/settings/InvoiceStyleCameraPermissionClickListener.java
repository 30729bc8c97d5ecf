/*
 * Handles the camera option of a dialog. If camera permission is held it opens the camera.
 * Otherwise it shows a rationale, or it asks for CAMERA directly, in both cases with request code
 * 900. The dialog is then dismissed.
 */
package app.settings;

import permission.PermissionUtils;
import android.app.Dialog;
import android.view.View;

import app.util.AppUtils;
import com.elnovel.invoice.ui_tab.settings.InvoiceStyleActivityTab;
import com.elnovel.invoicepro.a.R;

public final class InvoiceStyleCameraPermissionClickListener implements View.OnClickListener {
    public final InvoiceStyleActivityTab tab;
    public final Dialog dialog;

    @Override
    public void onClick(View view) {
        if (!AppUtils.checkPermissionGranted(this.tab, "android.permission.CAMERA")) {
            // The rationale branch is taken only when the platform says a rationale should be
            // shown, for example after an earlier refusal.
            if (PermissionUtils.shouldShowRationale(this.tab, "android.permission.CAMERA")) {
                InvoiceStyleActivityTab tab = this.tab;
                String rationale = tab.getString(R.string.permissions_camera);
                int requestCode = InvoiceStyleActivityTab.ZERO;
                tab.showPermissionRationale(tab, rationale, 900);
            } else {
                PermissionUtils.requestPermissions(this.tab, new String[]{"android.permission.CAMERA"}, 900);
            }
        } else {
            InvoiceStyleActivityTab tab = this.tab;
            int requestCode = InvoiceStyleActivityTab.ZERO;
            tab.openCamera();
        }
        // Dismissed in every branch, including while a permission request is still pending.
        dialog.dismiss();
    }

    public InvoiceStyleCameraPermissionClickListener(InvoiceStyleActivityTab tab, Dialog dialog) {
        this.tab = tab;
        this.dialog = dialog;
    }
}
