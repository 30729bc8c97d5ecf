// Stand-in for iText 5's com.itextpdf.text.PageSize (AGPL, not used): a thin adapter over OpenPDF (com.github.librepdf:openpdf, package com.lowagie.text).
package com.itextpdf.text;

public final class PageSize {
    private PageSize() {}
    public static final Rectangle A4 = new Rectangle(com.lowagie.text.PageSize.A4);
}
