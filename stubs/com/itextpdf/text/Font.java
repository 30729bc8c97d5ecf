// Stand-in for iText 5's com.itextpdf.text.Font (AGPL, not used): a thin adapter over OpenPDF (com.github.librepdf:openpdf, package com.lowagie.text).
package com.itextpdf.text;

public class Font extends com.lowagie.text.Font {
    /** iText 5's Font.FontStyle; getValue() is what setStyle(String) takes. */
    public enum FontStyle {
        NORMAL("normal"), BOLD("bold"), ITALIC("italic"), OBLIQUE("oblique"),
        UNDERLINE("underline"), LINETHROUGH("line-through");
        private final String code;
        FontStyle(String code) { this.code = code; }
        public String getValue() { return code; }
    }
    public Font() { super(); }
    /** A null BaseFont is legal, as in iText 5: the font falls back to Helvetica (the app's builders rely on it). */
    public Font(com.itextpdf.text.pdf.BaseFont bf) { super(u(bf)); }
    private static com.lowagie.text.pdf.BaseFont u(com.itextpdf.text.pdf.BaseFont bf) { return bf == null ? null : bf.unwrap(); }
}
