// Stand-in for iText 5's com.itextpdf.text.Document (AGPL, not used): a thin adapter over OpenPDF (com.github.librepdf:openpdf, package com.lowagie.text).
package com.itextpdf.text;

public class Document extends com.lowagie.text.Document {
    public Document(com.lowagie.text.Rectangle pageSize, float marginLeft, float marginRight, float marginTop, float marginBottom) {
        super(pageSize, marginLeft, marginRight, marginTop, marginBottom);
    }
    @Override
    public boolean add(com.lowagie.text.Element element) throws DocumentException {
        try { return super.add(element); }
        catch (com.lowagie.text.DocumentException e) { throw DocumentException.wrap(e); }
    }
    @Override
    public Rectangle getPageSize() { return new Rectangle(super.getPageSize()); }
}
