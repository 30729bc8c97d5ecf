/*
 * Finished strokes are drawn onto an off-screen bitmap the size of the view, while the stroke in
 * progress lives in a Path drawn over it each frame. The bitmap exists only once the view has a
 * size, so a signature set earlier is held in preset and painted in onSizeChanged. save writes
 * that bitmap, so it holds the preset and every completed stroke but not one still being drawn.
 */
package com.elnovel.invoice.view.sginature;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Signature pad: a finger draws black strokes on a transparent sheet, which can be cleared,
 * preset from a saved signature, and saved as a PNG.
 */
public class LinePathView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private Bitmap sheet;
    private Canvas sheetCanvas;
    private Bitmap preset;
    private float lastX, lastY;
    private boolean touched;

    public LinePathView(Context context) {
        this(context, null);
    }

    public LinePathView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(4 * context.getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A resize makes a new blank bitmap, so strokes drawn before it are lost and only the
        // preset is repainted.
        if (w > 0 && h > 0 && (sheet == null || sheet.getWidth() != w || sheet.getHeight() != h)) {
            sheet = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            sheetCanvas = new Canvas(sheet);
            if (preset != null) {
                drawPreset();
            }
        }
    }

    /** Shows a saved signature, scaled into the pad; it does not count as a new touch. */
    public void setSignature(Bitmap bitmap) {
        preset = bitmap;
        if (sheetCanvas != null) {
            sheet.eraseColor(Color.TRANSPARENT);
            drawPreset();
        }
        invalidate();
    }

    private void drawPreset() {
        // A null source rectangle takes the whole bitmap, stretched to fill the sheet without
        // keeping its aspect ratio.
        sheetCanvas.drawBitmap(preset, null, new Rect(0, 0, sheet.getWidth(), sheet.getHeight()), null);
    }

    /** Whether the user has drawn since the pad was opened or cleared. */
    public boolean getTouched() {
        return touched;
    }

    public void clear() {
        preset = null;
        touched = false;
        path.reset();
        if (sheet != null) {
            sheet.eraseColor(Color.TRANSPARENT);
        }
        invalidate();
    }

    /** Writes the pad as a PNG file at path. */
    public void save(String path) throws IOException {
        // Before the first layout there is no bitmap to write.
        if (sheet == null) {
            throw new IOException("the signature pad has no size yet");
        }
        try (FileOutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality value 100 is ignored and transparency is kept.
            sheet.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX(), y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touched = true;
                path.moveTo(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                // Each move curves through the previous point to the midpoint between it and the
                // new one, smoothing the line; from (0,0) to (10,4) the segment ends at (5,2).
                path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
                break;
            case MotionEvent.ACTION_UP:
                path.lineTo(x, y);
                // Only on lift is the stroke copied into the bitmap; the path is then cleared for
                // the next stroke.
                if (sheetCanvas != null) {
                    sheetCanvas.drawPath(path, paint);
                }
                path.reset();
                break;
            default:
                // Other actions, such as a second pointer, are left unhandled and keep the last
                // point unchanged.
                return false;
        }
        lastX = x;
        lastY = y;
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (sheet != null) {
            canvas.drawBitmap(sheet, 0, 0, null);
        }
        canvas.drawPath(path, paint);
    }
}
