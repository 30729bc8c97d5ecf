// Stand-in for iText 5's com.itextpdf.text.pdf.PdfWriter (AGPL, not used): a thin adapter over OpenPDF (com.github.librepdf:openpdf, package com.lowagie.text.pdf).
package com.itextpdf.text.pdf;

import com.itextpdf.text.DocumentException;
import java.io.OutputStream;

public final class PdfWriter {
    private final com.lowagie.text.pdf.PdfWriter delegate;
    private PdfWriter(com.lowagie.text.pdf.PdfWriter delegate) { this.delegate = delegate; }
    public com.lowagie.text.pdf.PdfWriter unwrap() { return delegate; }
    public static PdfWriter getInstance(com.lowagie.text.Document document, OutputStream os) throws DocumentException {
        try { return new PdfWriter(com.lowagie.text.pdf.PdfWriter.getInstance(document, os)); }
        catch (com.lowagie.text.DocumentException e) { throw new DocumentException(e); }
    }
}
