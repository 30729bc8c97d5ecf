/*
 * Download callback that, once an image has loaded, decodes the file at the path given to the
 * constructor and shows it in the activity's attachment view.
 */
package app.expense;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.elnovel.invoice.ui_tab.item.ExpenseDetailsActivityTab;

import download.ImageDownloader;

public final class ExpenseImageCallback implements ImageDownloader.ImageLoadCallback {
   public ExpenseImageCallback(ExpenseDetailsActivityTab activity, String imagePath) {
      this.activity = activity;
      this.imagePath = imagePath;
   }

   @Override
   public final void onLoaded() {
      Bitmap bitmap = BitmapFactory.decodeFile(this.imagePath);
      this.activity.attachIv.setImageBitmap(bitmap);
   }

   public final ExpenseDetailsActivityTab activity;
   public final String imagePath;
}
