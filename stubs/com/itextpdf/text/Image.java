// Stand-in for iText 5's com.itextpdf.text.Image (AGPL, not used): a thin adapter over OpenPDF (com.github.librepdf:openpdf, package com.lowagie.text).
package com.itextpdf.text;

import java.io.IOException;
import java.net.MalformedURLException;

/** Copies OpenPDF's decoded image (the same copy constructor OpenPDF's getInstance(Image) uses). */
public class Image extends com.lowagie.text.Image {
    /** Must be public: OpenPDF copies images (PdfPCell.setImage, addCell) by reflection on this constructor. */
    public Image(com.lowagie.text.Image image) { super(image); }

    public static Image getInstance(byte[] imgb) throws BadElementException, MalformedURLException, IOException {
        try { return new Image(com.lowagie.text.Image.getInstance(imgb)); }
        catch (com.lowagie.text.BadElementException e) { throw new BadElementException(e); }
    }
    public static Image getInstance(String filename) throws BadElementException, MalformedURLException, IOException {
        try { return new Image(com.lowagie.text.Image.getInstance(filename)); }
        catch (com.lowagie.text.BadElementException e) { throw new BadElementException(e); }
    }
}
