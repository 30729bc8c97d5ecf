/*
 * After an image load completes, decodes the file, scales it to a height of 48 dp with the aspect
 * ratio kept, stores it as the host's signatureBitmap and sends message 0 to previewHandler.
 */
package app.settings;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.io.File;

import download.ImageDownloader;
import app.util.AppUtils;

public final class FileBitmapScaler implements ImageDownloader.ImageLoadCallback {
   public final File file;
   public final InvoiceDesignFragment host;

   @Override
   public final void onLoaded() {
      Bitmap bitmap = BitmapFactory.decodeFile(this.file.getPath());
      // A file that fails to decode leaves the previous signature bitmap in place and sends no
      // message.
      if(bitmap != null) {
         int desiredHeightPx = AppUtils.dpToPx(this.host.context, 48.0F);
         // One factor for both axes: with 48 dp = 144 px and a 192 px high image it is 0.75, so
         // 400x192 becomes 300x144.
         float scaleFactor = (float)desiredHeightPx / bitmap.getHeight();
         Matrix matrix = new Matrix();
         matrix.postScale(scaleFactor, scaleFactor);
         this.host.signatureBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
         this.host.previewHandler.sendEmptyMessage(0);
      }
   }

   public FileBitmapScaler(InvoiceDesignFragment host, File file) {
      this.host = host;
      this.file = file;
   }
}
