/*
 * Handles a tap that opens a system chooser for picking an image from external media storage,
 * started from the activity with request code 851, then dismisses the dialog.
 */
package app.expense;

import android.app.Dialog;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;

import com.elnovel.invoice.ui_tab.item.NewExpenseActivityTab;
import com.elnovel.invoicepro.a.R;

public final class PickImageClickListener implements View.OnClickListener{

    public final NewExpenseActivityTab activity;
    public final Dialog dialog;

    public PickImageClickListener(NewExpenseActivityTab activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // The picked image comes back in the activity's onActivityResult, not here.
        activity.startActivityForResult(Intent.createChooser(galleryIntent, activity.getResources().getString(R.string.chose_pic)), 851);
        dialog.dismiss();
    }
}
