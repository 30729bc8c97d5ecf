/*
 * Camera option of the company logo picker dialog. When CAMERA permission is granted it launches
 * the camera. Otherwise it shows the activity's rationale or asks for the permission directly,
 * both under request code 900.
 */
package app.settings.listeners;

import android.Manifest;
import android.app.Dialog;
import android.view.View;

import com.elnovel.invoice.ui.settings.CompanyInfoActivity;
import com.elnovel.invoicepro.a.R;

import app.util.AppUtils;
import androidx.core.app.ActivityCompat;

public final class CompanyCameraClickListener implements View.OnClickListener {

    public final CompanyInfoActivity activity;

    public final Dialog dialog;

    public CompanyCameraClickListener(CompanyInfoActivity activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        if (!AppUtils.checkPermissionGranted(activity, Manifest.permission.CAMERA)) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    activity, Manifest.permission.CAMERA)) {
                activity.showPermissionRationale(activity,
                        activity.getString(R.string.permissions_camera),
                        900);
            } else {
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.CAMERA},
                        900);
            }
        } else {
            activity.launchCamera();
        }
        // The dialog is dismissed on every path, even while the permission answer is still
        // pending, so the picker does not stay open behind the permission prompt.
        dialog.dismiss();
    }
}
