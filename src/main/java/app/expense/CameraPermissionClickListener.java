/*
 * Handles a tap meant to start a camera capture: if camera permission is already granted it
 * launches the camera, and otherwise it either shows the activity's rationale or asks the system
 * directly, both under request code 900.
 */
package app.expense;

import android.Manifest;
import android.app.Dialog;
import android.view.View;

import com.elnovel.invoice.ui_tab.item.NewExpenseActivityTab;
import com.elnovel.invoicepro.a.R;

import app.util.AppUtils;

public final class CameraPermissionClickListener implements View.OnClickListener{

    public final NewExpenseActivityTab activity;
    public final Dialog dialog;

    public CameraPermissionClickListener(NewExpenseActivityTab activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {

        if (!AppUtils.checkPermissionGranted(activity, Manifest.permission.CAMERA)) {

            // True when the user refused before without choosing not to be asked again, so an
            // explanation comes first.
            boolean shouldShow = androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA);
            if (shouldShow) {
                activity.showPermissionRationale(activity, activity.getString(R.string.permissions_camera), 900);
            } else {
                androidx.core.app.ActivityCompat.requestPermissions(activity, new String[] {Manifest.permission.CAMERA}, 900);
            }

        } else {
            activity.launchCamera();
        }

        // Runs on every path, so the dialog closes whether the camera opened or a permission
        // prompt follows.
        dialog.dismiss();
    }
}
