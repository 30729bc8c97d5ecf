/*
 * Wraps one bitmap as a Drawable that draws it unscaled at the canvas origin, using a paint with
 * dithering and bitmap filtering on. Every size query returns the width and height read when the
 * drawable was built, so a null bitmap reports 0 by 0, and later changes to the bitmap field do
 * not change the reported size.
 */
package app.bitmap;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;

public final class BitmapFrameDrawable extends Drawable {

    public Bitmap bitmap;
    public Paint paint;
    public int width, height;
    public BitmapFrameDrawable(Bitmap bitmap) {
        this.bitmap = bitmap;
        if (bitmap != null) {
            width = this.bitmap.getWidth();
            height = this.bitmap.getHeight();
        } else {
            width = 0;
            height = 0;
        }
        paint = new Paint();
        paint.setDither(true);
        paint.setFilterBitmap(true);
    }

    @Override
    public final void draw(Canvas canvas) {
        // Drawing is skipped for a null or recycled bitmap, because Canvas throws when asked to
        // draw a recycled bitmap.
        if (bitmap != null && !bitmap.isRecycled()) {
            canvas.drawBitmap(bitmap, 0, 0, paint);
        }
    }

    @Override
    public final void setAlpha(int alpha) {
        // Alpha and the color filter are stored on the shared paint, so they apply to every later
        // draw call.
        paint.setAlpha(alpha);
    }

    @Override
    public final void setColorFilter(ColorFilter cf) {
        paint.setColorFilter(cf);
    }

    @Override
    public final int getOpacity() {
        return -3;
    }

    @Override
    public final int getIntrinsicWidth() {
        return width;
    }

    @Override
    public final int getIntrinsicHeight() {
        return height;
    }

    @Override
    public final int getMinimumWidth() {
        return width;
    }

    @Override
    public final int getMinimumHeight() {
        return height;
    }

}
