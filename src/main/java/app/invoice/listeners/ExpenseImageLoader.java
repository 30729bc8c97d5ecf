/*
 * Download callback for the new-expense screen: decodes the downloaded image file into the
 * attachment preview, then makes the cancelImage view visible.
 */
package app.invoice.listeners;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import com.elnovel.invoice.ui.item.NewExpenseActivity;

import java.io.File;

import download.ImageDownloader;

public final class ExpenseImageLoader implements ImageDownloader.ImageLoadCallback {

    public final NewExpenseActivity activity;
    public final File imageFile;

    @Override
    public final void onLoaded() {
        Bitmap myBitmap = BitmapFactory.decodeFile(imageFile.getPath());
        activity.attachImage.setImageBitmap(myBitmap);
        // The cancel view is shown whenever this callback runs, even if decoding returned null and
        // the preview is empty.
        activity.cancelImage.setVisibility(View.VISIBLE);
    }

    public ExpenseImageLoader(NewExpenseActivity activity, File imageFile) {
        this.activity = activity;
        this.imageFile = imageFile;
    }

}
