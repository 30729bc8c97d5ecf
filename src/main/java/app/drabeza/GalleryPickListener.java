/*
 * Click handler for the gallery choice in the add-client photo dialog. It opens a chooser for
 * picking an image from external media, then closes the dialog.
 */
package app.drabeza;

import android.app.Dialog;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;

import com.elnovel.invoice.ui_tab.client.AddClientActivityTab;
import com.elnovel.invoicepro.a.R;

public final class GalleryPickListener implements View.OnClickListener {
    public final AddClientActivityTab tab;
    public final Dialog dialog;

    public GalleryPickListener(AddClientActivityTab tab, Dialog dialog) {
        this.tab = tab;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {

        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // The picked image comes back to the tab's onActivityResult under request code 851.
        tab.startActivityForResult(Intent.createChooser(intent, tab.getResources().getString(R.string.chose_pic)),
                851);

        dialog.dismiss();
    }
}
