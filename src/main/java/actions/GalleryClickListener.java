/*
 * Runs the gallery option of the client avatar dialog. On a click it either launches an image pick
 * or starts the storage-permission flow, and it closes the dialog in every case. Results come back
 * to the owning AddClientActivity under request code 851 for a picked image and 2003 for the
 * permission, so the activity's callbacks must use the same codes.
 */
package actions;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;

import com.elnovel.invoice.ui.client.AddClientActivity;
import com.elnovel.invoicepro.a.R;

import app.util.AppUtils;
import permission.PermissionUtils;

/**
 * "Choose from gallery" in the avatar dialog: opens the picker (result 851) when storage may be
 * read, otherwise asks for it (request 2003, with the reason first when it is due). The dialog
 * closes.
 */
public final class GalleryClickListener implements View.OnClickListener {
    public final AddClientActivity activity;
    public final Dialog dialog;

    public GalleryClickListener(AddClientActivity activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        if (AppUtils.checkPermissionGranted(activity, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            if (AppUtils.isXiaomiDevice()) {
                Intent pick = new Intent(Intent.ACTION_PICK);
                pick.setType("image/*");
                activity.startActivityForResult(pick, 851);
            } else {
                Intent pick = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                activity.startActivityForResult(Intent.createChooser(pick, activity.getString(R.string.chose_pic)), 851);
            }
        } else if (PermissionUtils.shouldShowRationale(activity, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            activity.showPermissionRationale(activity, activity.getString(R.string.permissions_storage), 2003);
        } else {
            PermissionUtils.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 2003);
        }
        // This runs after every branch, so the dialog closes whether a picker opened or a
        // permission prompt or rationale was shown.
        dialog.dismiss();
    }
}
