/*
 * Click handler that opens a chooser for picking an image from external media storage. The chooser
 * is started from CompanyInfoActivityTab with request code 851, so the picked image comes back to
 * that activity's result handling, and then the dialog that offered the option is dismissed.
 */
package app.settings;

import android.app.Dialog;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;

import com.elnovel.invoice.ui_tab.settings.CompanyInfoActivityTab;
import com.elnovel.invoicepro.a.R;

public final class GalleryPickListener implements View.OnClickListener {

    public final CompanyInfoActivityTab activity;
    public final Dialog dialog;

    public GalleryPickListener(CompanyInfoActivityTab activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        activity.startActivityForResult(Intent.createChooser(intent, activity.getResources().getString(R.string.chose_pic)), 851);
        dialog.dismiss();
    }
}
