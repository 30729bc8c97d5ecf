/*
 * Callback for a receipt image load that, once notified, decodes the file given at construction
 * and shows it in the activity's attachment view along with its cancel button.
 */
package app.expense;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import com.elnovel.invoice.ui_tab.item.NewExpenseActivityTab;

import java.io.File;

import download.ImageDownloader;

public final class ReceiptImageCallback implements ImageDownloader.ImageLoadCallback {

    public final NewExpenseActivityTab activity;
    public final File imageFile;

    public ReceiptImageCallback(NewExpenseActivityTab activity, File imageFile) {
        this.activity = activity;
        this.imageFile = imageFile;
    }

    @Override
    public final void onLoaded() {
        // Decodes the file only after the load callback fires, then shows it and its cancel
        // button.
        Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getPath());
        // decodeFile returns null when the file is missing or cannot be decoded, and a null bitmap
        // clears the image view.
        activity.attachImageView.setImageBitmap(bitmap);
        activity.cancelImageView.setVisibility(View.VISIBLE);
    }
}
