/*
 * Opens a system chooser to pick an image from external media storage for a new item, with request
 * code 851, then closes the dialog.
 */
package app.invoice.listeners;

import android.app.Dialog;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;

import com.elnovel.invoice.ui.item.NewItemActivity;
import com.elnovel.invoicepro.a.R;

public final class ItemPickImageClickListener implements View.OnClickListener {

    public final NewItemActivity activity;
    public final Dialog dialog;

    @Override
    public void onClick(View v) {
        Intent choosePictureIntent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // createChooser lists the apps that can handle the pick under the chose_pic title. The
        // activity's result callback must match 851 to receive the chosen image.
        activity.startActivityForResult(Intent.createChooser(
                choosePictureIntent, activity.getResources().getString(R.string.chose_pic)),
                851);
        dialog.dismiss();
    }

    public ItemPickImageClickListener(NewItemActivity activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

}
