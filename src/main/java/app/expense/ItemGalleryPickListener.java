/*
 * Handles the gallery choice in the item screen's image dialog by opening a system chooser to pick
 * an image from external media, then closing the dialog.
 */
package app.expense;

import android.app.Dialog;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;

import com.elnovel.invoice.ui_tab.item.NewItemActivityTab;
import com.elnovel.invoicepro.a.R;

public final class ItemGalleryPickListener implements View.OnClickListener {
    public final NewItemActivityTab tab;
    public final Dialog dialog;

    public ItemGalleryPickListener(NewItemActivityTab t, Dialog d) {
        this.tab = t;
        this.dialog = d;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // The picked image comes back to the tab's activity result handling with request code 851.
        tab.startActivityForResult(Intent.createChooser(intent, tab.getResources().getString(R.string.chose_pic)), 851);
        dialog.dismiss();
    }
}
