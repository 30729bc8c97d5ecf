package app.settings;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;

import com.elnovel.invoicepro.a.R;

import app.util.AppUtils;
import permission.PermissionUtils;

/**
 * "Choose from gallery" in the design screen's logo dialog: opens the picker (result 851) when
 * storage may be read, otherwise asks for it (request 902, with the reason first when it is due).
 * The dialog closes.
 */
public final class PickImageClickListener implements View.OnClickListener {
    public final InvoiceDesignFragment fragment;
    public final Dialog dialog;

    public PickImageClickListener(InvoiceDesignFragment fragment, Dialog dialog) {
        this.fragment = fragment;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        if (AppUtils.checkPermissionGranted(fragment.context, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            if (AppUtils.isXiaomiDevice()) {
                Intent pick = new Intent(Intent.ACTION_PICK);
                pick.setType("image/*");
                fragment.startActivityForResult(pick, 851);
            } else {
                Intent pick = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                fragment.startActivityForResult(Intent.createChooser(pick, fragment.getString(R.string.chose_pic)), 851);
            }
        } else if (PermissionUtils.shouldShowRationale(fragment.activity, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            fragment.showPermissionRationale(fragment.context, fragment.getString(R.string.permissions_storage), 902);
        } else {
            PermissionUtils.requestPermissions(fragment.activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 902);
        }
        dialog.dismiss();
    }
}
