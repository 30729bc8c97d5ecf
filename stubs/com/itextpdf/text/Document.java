// Stand-in for iText 5's com.itextpdf.text.Document (AGPL, not used): a thin adapter over OpenPDF (com.github.librepdf:openpdf, package com.lowagie.text).
package com.itextpdf.text;

public class Document extends com.lowagie.text.Document {
    public Document(com.lowagie.text.Rectangle pageSize, float marginLeft, float marginRight, float marginTop, float marginBottom) {
        super(pageSize, marginLeft, marginRight, marginTop, marginBottom);
    }
    @Override
    public boolean add(com.lowagie.text.Element element) throws DocumentException {
        if (element instanceof com.lowagie.text.pdf.PdfPTable) fitImages((com.lowagie.text.pdf.PdfPTable) element, right() - left());
        try { return super.add(element); }
        catch (com.lowagie.text.DocumentException e) { throw DocumentException.wrap(e); }
    }
    /**
     * iText 5 scales an image chunk wider than its cell's line, or taller than a fixed-height cell,
     * down to fit, where OpenPDF drops it: done here for the cells of a table (and tables in them)
     * before layout.
     */
    static void fitImages(com.lowagie.text.pdf.PdfPTable table, float width) {
        if (!table.isLockedWidth()) table.setTotalWidth(width * table.getWidthPercentage() / 100);
        float[] widths = table.getAbsoluteWidths();
        for (com.lowagie.text.pdf.PdfPRow row : table.getRows()) {
            com.lowagie.text.pdf.PdfPCell[] cells = row.getCells();
            for (int i = 0; i < cells.length; i++) {
                if (cells[i] == null || cells[i].getCompositeElements() == null) continue;
                float line = -cells[i].getEffectivePaddingLeft() - cells[i].getEffectivePaddingRight();
                // A fixed height leaves its height less the paddings (the code's image chunks have no y offset).
                float high = cells[i].hasFixedHeight() ? cells[i].getFixedHeight() - cells[i].getEffectivePaddingTop() - cells[i].getEffectivePaddingBottom() : Float.MAX_VALUE;
                for (int k = i; k < i + cells[i].getColspan() && k < widths.length; k++) line += widths[k];
                for (Object e : cells[i].getCompositeElements()) {
                    if (e instanceof com.lowagie.text.pdf.PdfPTable) fitImages((com.lowagie.text.pdf.PdfPTable) e, line);
                    if (!(e instanceof com.lowagie.text.Phrase)) continue;
                    for (Object c : (com.lowagie.text.Phrase) e) {
                        com.lowagie.text.Image image = c instanceof com.lowagie.text.Chunk ? ((com.lowagie.text.Chunk) c).getImage() : null;
                        if (image == null) continue;
                        float fit = Math.min(line / image.getScaledWidth(), high / image.getScaledHeight());
                        if (fit < 1) image.scaleAbsolute(image.getScaledWidth() * fit, image.getScaledHeight() * fit);
                    }
                }
            }
        }
    }

    @Override
    public Rectangle getPageSize() { return new Rectangle(super.getPageSize()); }
}
