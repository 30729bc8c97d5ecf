package app.pdf;

/**
 * How PdfPageSizer fits a page: to the view's width, to its height, or within both.
 */
public enum FitMode {
    WIDTH, HEIGHT, BOTH
}
