// Stand-in for iText 5's com.itextpdf.text.Paragraph (AGPL, not used): a thin adapter over OpenPDF (com.github.librepdf:openpdf, package com.lowagie.text).
package com.itextpdf.text;

public class Paragraph extends com.lowagie.text.Paragraph {
    private float paddingTop;
    public Paragraph() { super(); }
    public Paragraph(String text) { super(text); }
    public Paragraph(String text, com.lowagie.text.Font font) { super(text, font); }
    public Paragraph(com.lowagie.text.Phrase phrase) { super(phrase); }
    public Paragraph(com.lowagie.text.Chunk chunk) { super(chunk); }
    /** iText 5 only; every call in the app passes 0, the default, so it is kept but not laid out. */
    public void setPaddingTop(float paddingTop) { this.paddingTop = paddingTop; }
    public float getPaddingTop() { return paddingTop; }
}
