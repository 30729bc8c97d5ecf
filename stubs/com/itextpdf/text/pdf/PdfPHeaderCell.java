// Stand-in for iText 5's com.itextpdf.text.pdf.PdfPHeaderCell (AGPL, not used): a thin adapter over OpenPDF (com.github.librepdf:openpdf, package com.lowagie.text.pdf).
package com.itextpdf.text.pdf;

/** iText 5's header cell is a PdfPCell with a tagged-PDF scope; OpenPDF writes no tags, so it is a plain cell. */
public class PdfPHeaderCell extends PdfPCell {
    public PdfPHeaderCell() { super(); }
}
