// Stand-in for iText 5's com.itextpdf.text.pdf.BaseFont (AGPL, not used): a thin adapter over OpenPDF (com.github.librepdf:openpdf, package com.lowagie.text.pdf).
package com.itextpdf.text.pdf;

import com.itextpdf.text.DocumentException;
import java.io.IOException;

/** Holds OpenPDF's BaseFont; only createFont and use through Font(BaseFont) are needed. */
public final class BaseFont {
    private final com.lowagie.text.pdf.BaseFont delegate;
    private BaseFont(com.lowagie.text.pdf.BaseFont delegate) { this.delegate = delegate; }
    public com.lowagie.text.pdf.BaseFont unwrap() { return delegate; }
    public static BaseFont createFont(String name, String encoding, boolean embedded) throws DocumentException, IOException {
        try { return new BaseFont(com.lowagie.text.pdf.BaseFont.createFont(name, encoding, embedded)); }
        catch (com.lowagie.text.DocumentException e) { throw new DocumentException(e); }
    }
}
