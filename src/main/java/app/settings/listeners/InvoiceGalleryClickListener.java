/*
 * Gallery option of the invoice style image picker dialog. It opens a chooser for an ACTION_PICK
 * on external images, and the result comes back under request code 851.
 */
package app.settings.listeners;

import android.app.Dialog;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;

import com.elnovel.invoice.ui.settings.InvoiceStyleActivity;
import com.elnovel.invoicepro.a.R;

public final class InvoiceGalleryClickListener implements View.OnClickListener {

    public final InvoiceStyleActivity activity;

    public final Dialog dialog;

    public InvoiceGalleryClickListener(InvoiceStyleActivity activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        activity.startActivityForResult(Intent.createChooser(intent,
                activity.getResources().getString(R.string.chose_pic)),
                851);
        // The dialog closes after the picker starts, so it is not showing when the result arrives.
        dialog.dismiss();
    }
}
