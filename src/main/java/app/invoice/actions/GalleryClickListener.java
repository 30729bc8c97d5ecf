package app.invoice.actions;

import android.app.Dialog;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;

import com.elnovel.invoice.ui_tab.invoice.AddInvoiceActivityTab;
import com.elnovel.invoicepro.a.R;

/**
 * Handles "Gallery" option in the photo-picker dialog.
 * Launches an external app chooser via {@code ACTION_PICK} +
 * {@code MediaStore.Images.Media.EXTERNAL_CONTENT_URI} with requestCode 851.
 */
public final class GalleryClickListener implements View.OnClickListener {

    private final AddInvoiceActivityTab tab;
    private final Dialog dialog;

    public GalleryClickListener(AddInvoiceActivityTab tab, Dialog dialog) {
        this.tab = tab;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // The picked image returns to the tab's onActivityResult with request code 851. The
        // chooser lets the user pick which app handles ACTION_PICK.
        tab.startActivityForResult(Intent.createChooser(intent, tab.getResources().getString(R.string.chose_pic)), 851);
        // Dismissed right after launching, so the dialog is gone when the tab regains focus.
        dialog.dismiss();
    }
}
