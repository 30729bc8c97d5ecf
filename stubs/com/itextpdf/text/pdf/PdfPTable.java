// Stand-in for iText 5's com.itextpdf.text.pdf.PdfPTable (AGPL, not used): a thin adapter over OpenPDF (com.github.librepdf:openpdf, package com.lowagie.text.pdf).
package com.itextpdf.text.pdf;

public class PdfPTable extends com.lowagie.text.pdf.PdfPTable {
    public PdfPTable(int numColumns) { super(numColumns); }
    public PdfPTable(float[] relativeWidths) { super(relativeWidths); }
}
