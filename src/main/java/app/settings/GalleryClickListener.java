/*
 * Click handler for the gallery option in InvoiceDesignFragment's picture dialog. It opens a
 * chooser over apps that can pick an image from external media and waits for the result under
 * request code 851, then closes the dialog.
 */
package app.settings;

import android.app.Dialog;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;

import com.elnovel.invoicepro.a.R;

public final class GalleryClickListener implements View.OnClickListener {
    public final InvoiceDesignFragment fragment;
    public final Dialog dialog;

    public GalleryClickListener(InvoiceDesignFragment fragment, Dialog dialog) {
        this.fragment = fragment;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        Intent pickIntent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // Started from the fragment, so the pick comes back to the fragment's own
        // onActivityResult.
        fragment.startActivityForResult(Intent.createChooser(pickIntent,
                fragment.getResources().getString(R.string.chose_pic)), 851);

        dialog.dismiss();
    }
}
