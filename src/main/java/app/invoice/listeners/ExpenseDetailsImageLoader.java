/*
 * Download callback for the expense details screen: once the image is loaded, it decodes the file
 * at the stored path and shows it in the attachment icon view.
 */
package app.invoice.listeners;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.elnovel.invoice.ui.item.ExpenseDetailsActivity;

import download.ImageDownloader;

public final class ExpenseDetailsImageLoader implements ImageDownloader.ImageLoadCallback {

    public final ExpenseDetailsActivity activity;
    public final String imagePath;

    @Override
    public final void onLoaded() {
        // The file is read only here, after the download finished; if decoding fails, decodeFile
        // returns null and the view is cleared.
        Bitmap myBitmap = BitmapFactory.decodeFile(imagePath);
        activity.attachIcon.setImageBitmap(myBitmap);
    }

    public ExpenseDetailsImageLoader(ExpenseDetailsActivity activity, String imagePath) {
        this.activity = activity;
        this.imagePath = imagePath;
    }

}
