// Stand-in for PdfiumAndroid's com.shockwave.pdfium.PdfiumCore, whose renderer is native Android code
// that can't run on a JVM: page count and page sizes come from the real PDF (OpenPDF's PdfReader);
// a rendered page is blank (white).
package com.shockwave.pdfium;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.ParcelFileDescriptor;

import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfReader;

import java.io.FileInputStream;
import java.io.IOException;

public class PdfiumCore {
    private final int dpi;

    public PdfiumCore(Context context) {
        dpi = context.getResources().getDisplayMetrics().densityDpi;
    }

    public PdfDocument newDocument(ParcelFileDescriptor fd) throws IOException {
        FileInputStream in = new FileInputStream(fd.getFileDescriptor());
        PdfReader reader = new PdfReader(in.readAllBytes());
        try {
            float[][] sizes = new float[reader.getNumberOfPages()][];
            for (int i = 0; i < sizes.length; i++) {
                Rectangle page = reader.getPageSizeWithRotation(i + 1);
                sizes[i] = new float[]{page.getWidth(), page.getHeight()};
            }
            return new PdfDocument(sizes, fd);
        } finally {
            reader.close();
        }
    }

    public int getPageCount(PdfDocument doc) {
        return doc.pageSizes.length;
    }

    /** Pages need no opening here; returns the page's handle (its index). */
    public long openPage(PdfDocument doc, int pageIndex) {
        return pageIndex;
    }

    /** Width in pixels at the screen's density. */
    public int getPageWidth(PdfDocument doc, int index) {
        return (int) (doc.pageSizes[index][0] * dpi / 72);
    }

    public int getPageHeight(PdfDocument doc, int index) {
        return (int) (doc.pageSizes[index][1] * dpi / 72);
    }

    public void renderPageBitmap(PdfDocument doc, Bitmap bitmap, int pageIndex, int startX, int startY, int drawSizeX, int drawSizeY) {
        Paint white = new Paint();
        white.setColor(Color.WHITE);
        new Canvas(bitmap).drawRect(startX, startY, startX + drawSizeX, startY + drawSizeY, white);
    }

    /** The reader was closed once the sizes were read; only the file stays open until here. */
    public void closeDocument(PdfDocument doc) {
        try {
            doc.parcelFileDescriptor.close();
        } catch (IOException ignored) {
        }
    }
}
