// Stand-in for iText 5's com.itextpdf.text.pdf.PdfContentByte (AGPL, not used): a thin adapter over OpenPDF (com.github.librepdf:openpdf, package com.lowagie.text.pdf).
package com.itextpdf.text.pdf;

import com.itextpdf.text.DocumentException;

/** The canvas a PdfPCellEvent gets; the app only adds images to it. */
public final class PdfContentByte {
    private final com.lowagie.text.pdf.PdfContentByte delegate;
    PdfContentByte(com.lowagie.text.pdf.PdfContentByte delegate) { this.delegate = delegate; }
    public void addImage(com.lowagie.text.Image image) throws DocumentException {
        try { delegate.addImage(image); }
        catch (com.lowagie.text.DocumentException e) { throw new DocumentException(e); }
    }
}
