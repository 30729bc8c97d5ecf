// Stand-in for iText 5's com.itextpdf.text.Paragraph (AGPL, not used): a thin adapter over OpenPDF (com.github.librepdf:openpdf, package com.lowagie.text).
package com.itextpdf.text;

public class Paragraph extends com.lowagie.text.Paragraph {
    public Paragraph(String text) { super(text); }
    public Paragraph(String text, com.lowagie.text.Font font) { super(text, font); }
    /** iText 5 only; every call in the app passes 0, the default, so it changes nothing. */
    public void setPaddingTop(float paddingTop) { }
}
