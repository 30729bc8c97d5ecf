// Stand-in for iText 5's com.itextpdf.text.pdf.BaseFont (AGPL, not used): a thin adapter over OpenPDF (com.github.librepdf:openpdf, package com.lowagie.text.pdf).
package com.itextpdf.text.pdf;

import com.itextpdf.text.DocumentException;
import java.io.IOException;

/** Holds OpenPDF's BaseFont; only createFont and use through Font(BaseFont) are needed. */
public final class BaseFont {
    public static final String IDENTITY_H = com.lowagie.text.pdf.BaseFont.IDENTITY_H;
    public static final String IDENTITY_V = com.lowagie.text.pdf.BaseFont.IDENTITY_V;
    public static final String CP1252 = com.lowagie.text.pdf.BaseFont.CP1252;
    public static final String HELVETICA = com.lowagie.text.pdf.BaseFont.HELVETICA;
    public static final boolean EMBEDDED = true;
    public static final boolean NOT_EMBEDDED = false;
    private final com.lowagie.text.pdf.BaseFont delegate;
    private BaseFont(com.lowagie.text.pdf.BaseFont delegate) { this.delegate = delegate; }
    public com.lowagie.text.pdf.BaseFont unwrap() { return delegate; }
    public static BaseFont createFont(String name, String encoding, boolean embedded) throws DocumentException, IOException {
        try { return new BaseFont(com.lowagie.text.pdf.BaseFont.createFont(name, encoding, embedded)); }
        catch (com.lowagie.text.DocumentException e) { throw new DocumentException(e); }
    }
    public static BaseFont createFont() throws DocumentException, IOException {
        return createFont(HELVETICA, CP1252, NOT_EMBEDDED);
    }
}
