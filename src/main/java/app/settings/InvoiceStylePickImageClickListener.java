/*
 * Handles the gallery option of a dialog: it opens a chooser for picking an image and dismisses
 * the dialog, and the pick returns to InvoiceStyleActivityTab under request code 851.
 */
package app.settings;

import android.app.Dialog;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;

import com.elnovel.invoice.ui_tab.settings.InvoiceStyleActivityTab;
import com.elnovel.invoicepro.a.R;

public final class InvoiceStylePickImageClickListener implements View.OnClickListener {
    public final InvoiceStyleActivityTab tab;
    public final Dialog dialog;

    @Override
    public void onClick(View view) {
        // ACTION_PICK on the external images content URI offers only images in the media store.
        Intent intent = new Intent("android.intent.action.PICK", MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        InvoiceStyleActivityTab tab = this.tab;
        tab.startActivityForResult(Intent.createChooser(intent, tab.getResources().getString(R.string.chose_pic)), 851);
        dialog.dismiss();
    }

    public InvoiceStylePickImageClickListener(InvoiceStyleActivityTab tab, Dialog dialog) {
        this.tab = tab;
        this.dialog = dialog;
    }
}
