// Stand-in for iText 5's com.itextpdf.text.BadElementException (AGPL, not used): a thin adapter over OpenPDF (com.github.librepdf:openpdf, package com.lowagie.text).
package com.itextpdf.text;

public class BadElementException extends DocumentException {
    public BadElementException(Exception cause) { super(cause); }
}
