// Stand-in for iText 5's com.itextpdf.text.BaseColor (AGPL, not used): a thin adapter over OpenPDF (com.github.librepdf:openpdf, package com.lowagie.text).
package com.itextpdf.text;

/** iText 5 BaseColor on top of java.awt.Color, which OpenPDF takes everywhere. */
public class BaseColor extends java.awt.Color {
    public BaseColor(int red, int green, int blue) { super(red, green, blue); }
    /** ARGB as Android's Color ints are. */
    public BaseColor(int argb) { super(argb, true); }
}
