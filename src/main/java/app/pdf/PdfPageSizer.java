/*
 * Computes display sizes for a pair of PDF pages, a main page and a right-hand page, so that both
 * share one scale. The constructor fits one page to the target size according to the fit mode,
 * derives the scale ratio from that page and applies the ratio to the other page. The three fit
 * helpers keep the aspect ratio and round the computed side down.
 */
package app.pdf;

import com.shockwave.pdfium.util.Size;
import com.shockwave.pdfium.util.SizeF;

public final class PdfPageSizer {

    public final Size pageSize;

    public SizeF fittedSize;

    public SizeF fittedSizeRight;

    public FitMode fitMode;

    public float widthRatio;

    public float heightRatio;

    public boolean fitToScreen;

    public PdfPageSizer(FitMode fitMode, Size originalSize, Size originalSizeRight,
                        Size pageSize, boolean fitToScreen) {
        this.fitMode = fitMode;
        this.pageSize = pageSize;
        this.fitToScreen = fitToScreen;

        // ordinal 1 fits to height, 2 fits within both bounds, anything else fits to width
        switch (fitMode.ordinal()) {
            // Example: a 600x800 main page on a 300-wide page becomes 300x400 with widthRatio 0.5,
            // so a 1200x800 right page becomes 600x400. heightRatio stays 0 here.
            default:
                fittedSize = fitToWidth(originalSize, pageSize.getWidth());
                widthRatio = fittedSize.getWidth() / originalSize.getWidth();
                fittedSizeRight = fitToWidth(originalSizeRight, originalSizeRight.getWidth() * widthRatio);
                break;
            // Mirrors the default case: here the right page sets the scale from the page height,
            // and widthRatio stays 0.
            case 1:
                fittedSizeRight = fitToHeight(originalSizeRight, pageSize.getHeight());
                heightRatio = fittedSizeRight.getHeight() / originalSizeRight.getHeight();
                fittedSize = fitToHeight(originalSize, originalSize.getHeight() * heightRatio);
                break;
            case 2:
                // Fitting the main page inside both bounds gives a scale that limits the right
                // page's width. The right page's height ratio then limits the main page in turn.
                float scaleRatioRight = fitWithin(originalSize, pageSize.getWidth(), pageSize.getHeight()).getWidth() / originalSize.getWidth();
                fittedSizeRight = fitWithin(originalSizeRight, originalSizeRight.getWidth() * scaleRatioRight, pageSize.getHeight());
                heightRatio = fittedSizeRight.getHeight() / originalSizeRight.getHeight();
                fittedSize = fitWithin(originalSize, pageSize.getWidth(), originalSize.getHeight() * heightRatio);
                widthRatio = fittedSize.getWidth() / originalSize.getWidth();
                break;
        }
    }

    /**
     * Example: fitting 600x800 into 300x300 first gives 300x400, which is too tall, so the height
     * becomes 300 and the width floor(225) = 225.
     */
    public final SizeF fitWithin(Size originalSize, float width, float height) {
        float ratio = (float) originalSize.getWidth() / (float) originalSize.getHeight();
        float resizedWidth = width;
        float resizedHeight = (float) Math.floor(resizedWidth / ratio);
        if (resizedHeight > height) {
            resizedHeight = height;
            resizedWidth = (float) Math.floor(resizedHeight * ratio);
        }
        return new SizeF(resizedWidth, resizedHeight);
    }

    public final SizeF fitToHeight(Size originalSize, float height) {
        float ratio = (float) originalSize.getHeight() / (float) originalSize.getWidth();
        float resizedHeight = height;
        float resizedWidth = (float) Math.floor(resizedHeight / ratio);
        return new SizeF(resizedWidth, resizedHeight);
    }

    public final SizeF fitToWidth(Size originalSize, float width) {
        float ratio = (float) originalSize.getWidth() / (float) originalSize.getHeight();
        float resizedWidth = width;
        float resizedHeight = (float) Math.floor(resizedWidth / ratio);
        return new SizeF(resizedWidth, resizedHeight);
    }
}
