// Stand-in for iText 5's com.itextpdf.text.Phrase (AGPL, not used): a thin adapter over OpenPDF (com.github.librepdf:openpdf, package com.lowagie.text).
package com.itextpdf.text;

public class Phrase extends com.lowagie.text.Phrase {
    public Phrase(String text) { super(text); }
    public Phrase(String text, com.lowagie.text.Font font) { super(text, font); }
}
