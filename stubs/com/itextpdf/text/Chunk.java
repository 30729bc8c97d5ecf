// Stand-in for iText 5's com.itextpdf.text.Chunk (AGPL, not used): a thin adapter over OpenPDF (com.github.librepdf:openpdf, package com.lowagie.text).
package com.itextpdf.text;

public class Chunk extends com.lowagie.text.Chunk {
    public Chunk(com.lowagie.text.Image image, float offsetX, float offsetY, boolean changeLeading) { super(image, offsetX, offsetY, changeLeading); }
}
