// Stand-in for iText 5's com.itextpdf.text.DocumentException (AGPL, not used): a thin adapter over OpenPDF (com.github.librepdf:openpdf, package com.lowagie.text).
package com.itextpdf.text;

/** Unchecked, as OpenPDF's is; the adapter rethrows OpenPDF's as this type so catch blocks still see it. */
public class DocumentException extends com.lowagie.text.DocumentException {
    public DocumentException(Exception cause) { super(cause); }
    static DocumentException wrap(com.lowagie.text.DocumentException e) {
        return e instanceof DocumentException ? (DocumentException) e : new DocumentException(e);
    }
}
