// Stand-in for iText 5's com.itextpdf.text.Element (AGPL, not used): a thin adapter over OpenPDF (com.github.librepdf:openpdf, package com.lowagie.text).
package com.itextpdf.text;

/** Same ALIGN_* values as iText 5. */
public interface Element extends com.lowagie.text.Element {
}
