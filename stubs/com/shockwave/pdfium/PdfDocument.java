// Stand-in for PdfiumAndroid's com.shockwave.pdfium.PdfDocument (native; can't run on a JVM): the
// opened document's page sizes, read from the real PDF by OpenPDF's reader.
package com.shockwave.pdfium;

public final class PdfDocument {
    /** Width and height of each page in points (1/72 inch), rotation applied. */
    final float[][] pageSizes;
    /** The file the document was opened from; closeDocument closes it. */
    final android.os.ParcelFileDescriptor parcelFileDescriptor;

    PdfDocument(float[][] pageSizes, android.os.ParcelFileDescriptor parcelFileDescriptor) {
        this.pageSizes = pageSizes;
        this.parcelFileDescriptor = parcelFileDescriptor;
    }
}
