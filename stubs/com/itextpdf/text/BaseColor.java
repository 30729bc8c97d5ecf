// Stand-in for iText 5's com.itextpdf.text.BaseColor (AGPL, not used): a thin adapter over OpenPDF (com.github.librepdf:openpdf, package com.lowagie.text).
package com.itextpdf.text;

/** iText 5 BaseColor on top of java.awt.Color, which OpenPDF takes everywhere. */
public class BaseColor extends java.awt.Color {
    public static final BaseColor WHITE = new BaseColor(255, 255, 255);
    public static final BaseColor BLACK = new BaseColor(0, 0, 0);
    public static final BaseColor LIGHT_GRAY = new BaseColor(192, 192, 192);
    public static final BaseColor GRAY = new BaseColor(128, 128, 128);
    public static final BaseColor DARK_GRAY = new BaseColor(64, 64, 64);
    public BaseColor(int red, int green, int blue) { super(red, green, blue); }
    public BaseColor(int red, int green, int blue, int alpha) { super(red, green, blue, alpha); }
    public BaseColor(float red, float green, float blue) { super(red, green, blue); }
    /** ARGB as Android's Color ints are. */
    public BaseColor(int argb) { super(argb, true); }
}
