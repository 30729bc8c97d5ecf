// Stand-in for barteksc android-pdf-viewer's com.github.barteksc.pdfviewer.PDFView (not served; its
// renderer, pdfium, is native Android code): load() reads the page count and page sizes of the real
// PDF with OpenPDF's PdfReader; the pages show blank, fitted to the view's width, one under another.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfReader;

import java.io.File;
import java.io.IOException;

public class PDFView extends View {
    private final Paint pagePaint = new Paint();
    /** Width and height of each loaded page in points. */
    private float[][] pageSizes = new float[0][];
    private int spacingPx;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pagePaint.setColor(Color.WHITE);
        setBackgroundColor(Color.LTGRAY);
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    /** Drops the loaded document. */
    public void recycle() {
        pageSizes = new float[0][];
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float top = 0;
        for (float[] size : pageSizes) {
            float height = getWidth() * size[1] / size[0];
            canvas.drawRect(0, top, getWidth(), top + height, pagePaint);
            top += height + spacingPx;
        }
    }

    public class Configurator {
        private final File file;
        private int spacing;

        Configurator(File file) {
            this.file = file;
        }

        public Configurator enableSwipe(boolean enableSwipe) {
            return this;
        }

        public Configurator enableDoubletap(boolean enableDoubletap) {
            return this;
        }

        public Configurator enableAntialiasing(boolean enableAntialiasing) {
            pagePaint.setAntiAlias(enableAntialiasing);
            return this;
        }

        /** Pages stand one under another here, as they do when this is false. */
        public Configurator swipeHorizontal(boolean swipeHorizontal) {
            return this;
        }

        /** Gap between pages in dp. */
        public Configurator spacing(int spacing) {
            this.spacing = spacing;
            return this;
        }

        public void load() {
            recycle();
            try {
                PdfReader reader = new PdfReader(file.getPath());
                float[][] sizes = new float[reader.getNumberOfPages()][];
                for (int i = 0; i < sizes.length; i++) {
                    Rectangle page = reader.getPageSizeWithRotation(i + 1);
                    sizes[i] = new float[]{page.getWidth(), page.getHeight()};
                }
                reader.close();
                pageSizes = sizes;
            } catch (IOException e) {
                Log.e("PDFView", "load " + file, e);
            }
            spacingPx = (int) (spacing * getResources().getDisplayMetrics().density);
            invalidate();
        }
    }
}
