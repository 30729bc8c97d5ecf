/*
 * Opens a system chooser to pick an image from external media storage for a new expense, with
 * request code 851, then closes the dialog.
 */
package app.invoice.listeners;

import android.app.Dialog;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;

import com.elnovel.invoice.ui.item.NewExpenseActivity;
import com.elnovel.invoicepro.a.R;

public final class ExpensePickImageClickListener implements View.OnClickListener {

    public final NewExpenseActivity activity;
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

    public ExpensePickImageClickListener(NewExpenseActivity activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

}
