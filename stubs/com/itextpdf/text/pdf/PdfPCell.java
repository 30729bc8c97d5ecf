// Stand-in for iText 5's com.itextpdf.text.pdf.PdfPCell (AGPL, not used): a thin adapter over OpenPDF (com.github.librepdf:openpdf, package com.lowagie.text.pdf).
package com.itextpdf.text.pdf;

import com.itextpdf.text.Rectangle;

public class PdfPCell extends com.lowagie.text.pdf.PdfPCell {
    public PdfPCell() { super(); }
    public PdfPCell(com.lowagie.text.Phrase phrase) { super(phrase); }

    /** OpenPDF lays out a copy of the cell; the event is handed this original, as the app expects. */
    public void setCellEvent(final PdfPCellEvent event) {
        final PdfPCell self = this;
        super.setCellEvent(event == null ? null : (com.lowagie.text.pdf.PdfPCellEvent) (cell, position, canvases) -> {
            PdfContentByte[] wrapped = new PdfContentByte[canvases.length];
            for (int i = 0; i < canvases.length; i++) {
                wrapped[i] = new PdfContentByte(canvases[i]);
            }
            event.cellLayout(self, new Rectangle(position), wrapped);
        });
    }
}
