/*
 * Click handler for a camera option in a dialog shown by CompanyInfoActivityTab. It takes a photo
 * straight away when camera permission is already held, otherwise asks for the permission, and it
 * closes the dialog on every path.
 */
package app.settings;

import permission.PermissionUtils;
import android.Manifest;
import android.app.Dialog;
import android.view.View;

import com.elnovel.invoice.ui_tab.settings.CompanyInfoActivityTab;
import com.elnovel.invoicepro.a.R;

import app.util.AppUtils;

public final class CameraPermissionListener implements View.OnClickListener {

    public final CompanyInfoActivityTab activity;
    public final Dialog dialog;

    public CameraPermissionListener(CompanyInfoActivityTab activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        if(!AppUtils.checkPermissionGranted(activity, Manifest.permission.CAMERA)){
            // When a rationale is due, the retry dialog explains the camera message before asking
            // again; otherwise the system prompt comes up directly. Both routes pass request code
            // 900.
            if(PermissionUtils.shouldShowRationale(activity, Manifest.permission.CAMERA)){
                String msg = activity.getString(R.string.permissions_camera);
                activity.showPermissionRetryDialog(activity, msg, 900);
            }else{
                PermissionUtils.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, 900);
            }
        }else {
            activity.takePhoto();
        }
        dialog.dismiss();
    }
}
