/*
 * Renders a sample invoice onto a Canvas in stacked sections. These are a header band with company
 * details, logo, title and company name; a bill-to and invoice-info block; an item table; and a
 * totals block with payment instructions, comments, terms and an optional signature. The sections
 * share the currentY field as a vertical cursor. drawTitle assigns it from the header height,
 * while drawBody, drawFooter and drawLogo add to it and leave it below what they drew, so
 * drawTitle has to run first and each later section lands under the one drawn before it. Most
 * figures and contact lines are fixed sample text; labels, theme colors, flags, company info,
 * bitmaps and item data come from inherited members. When the PayPal block is drawn, its button
 * rectangle is kept in the payButton fields, and onTouchEvent passes an ACTION_DOWN inside it to
 * the registered listener.
 */
package app.invoice.preview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;

import com.elnovel.invoicepro.a.R;

import app.invoice.draw.CommonUtils;
import model.CompanyInfo;
import app.util.AppUtils;

import java.util.List;
import java.util.Map;

public final class InvoicePreviewPage extends InvoicePreview {

    /**
     * Vertical drawing cursor in pixels, shared by all draw methods: each reads it as the top of
     * its section and leaves it just below what it drew.
     */
    public float currentY = 0.0F;
    /**
     * Source of resource colors, strings and dp conversion for every draw method.
     */
    public Context context;

    public InvoicePreviewPage(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Draws the lower part of the page, starting space24 below the cursor. It draws a right-half
     * totals block ending in a theme-colored balance bar, a left-half payment column beside it,
     * then full-width comments and terms, and a right-aligned signature with a date. The section
     * top is stored in scale, and the cursor ends below the last thing drawn.
     */
    @Override
    public final void drawLogo(Canvas canvas) {
        Paint paint = new Paint();
        CommonUtils.setPaintColorFromResource(this.context, R.color.text_color, paint);

        // Body text uses the factor 9. fontMetrics and lineSpacing from this size are reused for
        // every 9-size line further down, even after the paint's size has changed in between.
        paint.setTextSize(this.space08 * 9.0F);
        paint.setTextAlign(Paint.Align.LEFT);
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        float lineSpacing = fontMetrics.descent - fontMetrics.ascent;
        float horizontalSpacing = this.space12;

        // The section top, space24 below the cursor, is the first row of both the totals column
        // and the payment column, which reads it again as payTop.
        this.currentY += this.space24;
        this.scale = this.currentY;

        // Labels start space8Px * 2 right of the page middle, and amounts are right-aligned to
        // space8Px * 2 from the right edge. Example: width 1000 and space8Px 16 give labels at 532
        // and amounts ending at 968.
        int totalLeft = this.getWidth() / 2;
        float valueLeft = this.space8Px * 2 + totalLeft;
        float valueAlignRight = this.getWidth() - this.space8Px * 2;

        // Each row draws its label left-aligned at the row top, then the right-aligned amount
        // through drawTextLineWithSpacing, whose return value becomes the next row's top. The
        // align is set back to LEFT before each later label because the amounts are drawn
        // right-aligned.
        canvas.drawText(label.subtotal, valueLeft, this.currentY - fontMetrics.ascent, paint);
        String subtotal = CommonUtils.newBuilderWithAlign(paint, Paint.Align.RIGHT).append(this.getCurrency()).append("44.32").toString();
        float rowY = CommonUtils.drawTextLineWithSpacing(this.currentY, fontMetrics.ascent, canvas, subtotal, valueAlignRight, paint, this.currentY, lineSpacing, horizontalSpacing);

        paint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(label.tax, valueLeft, rowY - fontMetrics.ascent, paint);
        String tax = CommonUtils.newBuilderWithAlign(paint, Paint.Align.RIGHT).append(this.getCurrency()).append("12.00").toString();
        rowY = CommonUtils.drawTextLineWithSpacing(rowY, fontMetrics.ascent, canvas, tax, valueAlignRight, paint, rowY, lineSpacing, horizontalSpacing);

        paint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(label.total, valueLeft, rowY - fontMetrics.ascent, paint);
        String discount = CommonUtils.newBuilderWithAlign(paint, Paint.Align.RIGHT).append(this.getCurrency()).append("56.32").toString();
        rowY = CommonUtils.drawTextLineWithSpacing(rowY, fontMetrics.ascent, canvas, discount, valueAlignRight, paint, rowY, lineSpacing, horizontalSpacing);

        paint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(label.paid, valueLeft, rowY - fontMetrics.ascent, paint);
        String shipping = CommonUtils.newBuilderWithAlign(paint, Paint.Align.RIGHT).append(this.getCurrency()).append("10.00").toString();
        rowY = CommonUtils.drawTextLineWithSpacing(rowY, fontMetrics.ascent, canvas, shipping, valueAlignRight, paint, rowY, lineSpacing, horizontalSpacing);

        // The balance bar spans from space4 right of the middle to space8Px from the right edge.
        // It starts at the row after the last amount, is space8 * 4 tall, and is filled with the
        // pdfColors entry for the theme.
        paint.setColor(this.pdfColors[this.getThemeColor()]);
        float rectLeft = this.getWidth() / 2;
        float totalTop = rowY;
        canvas.drawRect(this.space4 + rectLeft, totalTop, this.getWidth() - this.space8Px, this.space8 * 4.0F + totalTop, paint);

        // Themes 3, 4 and 6 get white text on the bar; the rest use the normal text color.
        if ((this.getThemeColor() == 3) || (this.getThemeColor() == 4) || (this.getThemeColor() == 6)) {
            CommonUtils.setPaintColorFromResource(this.context, R.color.white, paint);
        } else {
            CommonUtils.setPaintColorFromResource(this.context, R.color.text_color, paint);
        }

        // The bar text uses the factor 16 and a bold face. metrics and titleLineSpacing from this
        // size are reused below for the section titles.
        Paint.FontMetrics metrics = CommonUtils.setTextSizeAndGetMetrics(this.space08, 16.0F, paint);
        float descent = metrics.descent;
        float titleLineSpacing = descent - metrics.ascent;
        // Centers the text on totalTop + space18. Example: totalTop 500, space18 18, ascent -12
        // and descent 4 give a line height of 16 and a baseline of 8 + 518 - 4 = 522, so the
        // glyphs span 510 to 526 around 518.
        float totalBaseline = titleLineSpacing / 2.0F + (this.space18 + totalTop) - descent;
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(label.balanceDue, valueLeft, totalBaseline, paint);
        String grandTotal = CommonUtils.newBuilderWithAlign(paint, Paint.Align.RIGHT).append(this.getCurrency()).append("46.32").toString();
        canvas.drawText(grandTotal, valueAlignRight, totalBaseline, paint);
        // Bottom of the balance bar, compared later with the end of the payment column.
        float totalsBottom = this.space8 * 4.0F + totalTop;

        // The payment section starts in the left column at the top of the totals block
        float payTop = this.currentY;
        // Color and typeface go back to regular, but the size set for the bar stays in place, so
        // the Payment Instructions title is drawn larger than the lines under it.
        paint.setTextAlign(Paint.Align.LEFT);
        CommonUtils.setPaintColorFromResource(this.context, R.color.text_color, paint);
        paint.setTypeface(Typeface.DEFAULT);

        float payLeft = this.space8Px;
        // The title starts 6 dp below payTop, and the first payment line starts space12 below the
        // position returned for it.
        float payY = CommonUtils.drawTextLine(AppUtils.dpToPx(this.context, 6.0F) + payTop, metrics.ascent, canvas, "Payment Instructions", payLeft, paint, payTop, titleLineSpacing) + this.space12;

        paint.setTextSize(this.space08 * 9.0F);
        float gap = this.space4;
        payY = CommonUtils.drawTextLineWithSpacing(payY, fontMetrics.ascent, canvas, "Bank Transfer", payLeft, paint, payY, lineSpacing, gap);
        // Values in this column start a quarter of the content width in, less space8. Example:
        // width 1000, space8Px 16 and space8 8 give 968 / 4 + 16 - 8 = 250, with integer division
        // on the width part.
        float infoValueLeft = (this.getWidth() - this.space8Px * 2) / 4 + payLeft - this.space8;

        // Each info row draws its label with a trailing colon at payLeft and its value at
        // infoValueLeft on the same row; the last row adds space8 before whatever follows.
        canvas.drawText(app.outline.TextAndExportUtils.appendBoth(new StringBuilder(), label.payee, ":"), payLeft, payY - fontMetrics.ascent, paint);
        payY = CommonUtils.drawTextLineWithSpacing(payY, fontMetrics.ascent, canvas, "Sam Carter", infoValueLeft, paint, payY, lineSpacing, gap);

        canvas.drawText(app.outline.TextAndExportUtils.appendBoth(new StringBuilder(), label.bank, ":"), payLeft, payY - fontMetrics.ascent, paint);
        payY = CommonUtils.drawTextLineWithSpacing(payY, fontMetrics.ascent, canvas, "SNB.", infoValueLeft, paint, payY, lineSpacing, gap);

        canvas.drawText(app.outline.TextAndExportUtils.appendBoth(new StringBuilder(), label.accountNumber, ":"), payLeft, payY - fontMetrics.ascent, paint);
        payY = CommonUtils.drawTextLine(payY, fontMetrics.ascent, canvas, "2210 2383 9219 328", infoValueLeft, paint, payY, lineSpacing) + this.space8;

        // The PayPal block is drawn only when showPaypal is set and currencyIndex is above zero.
        // Otherwise payY stays at the end of the bank rows, and the payButton fields keep whatever
        // values they held before.
        if (this.showPaypal && (this.currencyIndex > 0)) {
            float paypalY = CommonUtils.drawTextLineWithSpacing(payY, fontMetrics.ascent, canvas, "Pay by PayPal", payLeft, paint, payY, lineSpacing, gap);
            paint.setColor(this.context.getResources().getColor(R.color.text_color));
            StringBuilder builder = new StringBuilder();
            canvas.drawText(CommonUtils.appendResourceString(this.context, R.string.receiving_account, builder, ":"), payLeft, paypalY - fontMetrics.ascent, paint);
            // buttonTop is space8 below the receiving-account row.
            float buttonTop = CommonUtils.drawTextLine(paypalY, fontMetrics.ascent, canvas, "abc@email.com", infoValueLeft, paint, paypalY, lineSpacing) + this.space8;
            paint.setColor(this.context.getResources().getColor(R.color.gold));
            // Gold button across the left column, from payLeft to space4 left of the page middle,
            // space24 tall.
            canvas.drawRect(payLeft, buttonTop, getWidth() / 2 - this.space4, buttonTop + this.space24, paint);
            // Remember the button area for touch handling
            payButtonLeft = payLeft;
            payButtonTop = buttonTop;
            payButtonRight = getWidth() / 2 - this.space4;
            payButtonBottom = this.space24 + buttonTop;
            float buttonWidth = getWidth() / 2 - this.space4 - payLeft;
            paint.setTextAlign(Paint.Align.RIGHT);
            paint.setTextSize(this.space08 * 12.0F);
            paint.setStrokeWidth(4.0F);
            paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD_ITALIC));
            paint.setColor(this.context.getResources().getColor(R.color.pal_color));
            Paint.FontMetrics palMetrics = paint.getFontMetrics();
            float palHeight = palMetrics.descent - palMetrics.ascent;
            // The button's horizontal middle. "Pal" is right-aligned so it ends here, "Pay" is
            // right-aligned one "Pal" width further left, and "Checkout" starts space2 to the
            // right, which puts "PayPal" left of the middle and "Checkout" right of it.
            float buttonCenterX = buttonWidth / 2.0F + payLeft;
            float labelTop = this.space12 + buttonTop;
            float halfPalHeight = palHeight / 2.0F;
            // The baseline places the word around buttonTop + space12, half the space24 button
            // height, using half the Pal line height and the descent of the factor-16 metrics.
            canvas.drawText("Pal", buttonCenterX, labelTop + halfPalHeight - metrics.descent, paint);
            Rect rect = new Rect();
            // The measured width of "Pal" in the bold italic factor-12 style decides where "Pay"
            // ends.
            paint.getTextBounds("Pal", 0, 3, rect);
            int width = rect.width();
            CommonUtils.setPaintColorFromResource(this.context, R.color.pay_color, paint);
            canvas.drawText("Pay", buttonCenterX - width, this.space12 + buttonTop + halfPalHeight - metrics.descent, paint);
            // reset clears the bold italic face, the stroke width and the right align before the
            // factor-9 Checkout text.
            paint.reset();
            CommonUtils.setPaintColorFromResource(this.context, R.color.text_color, paint);
            paint.setTextAlign(Paint.Align.LEFT);
            paint.setTextSize(this.space08 * 9.0F);
            canvas.drawText("Checkout", this.space2 + buttonCenterX, lineSpacing / 2.0F + (this.space12 + buttonTop) - fontMetrics.descent, paint);
            // The slogan sits space2 below the button, centered on the button middle in factor-7
            // gray text, and the next line starts space24 below it.
            float sloganTop = buttonTop + this.space24 + this.space2;
            paint.setTypeface(Typeface.DEFAULT);
            paint.setTextSize(this.space08 * 7.0F);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setColor(this.context.getResources().getColor(R.color.title_gray));
            Paint.FontMetrics sloganMetrics = paint.getFontMetrics();
            float sloganDescent = sloganMetrics.descent;
            float sloganAscent = sloganMetrics.ascent;
            float otherTop = CommonUtils.drawTextLine(sloganTop, sloganAscent, canvas, "The safer, easier way to pay", buttonCenterX, paint, sloganTop,
                    sloganDescent - sloganAscent) + this.space24;
            paint.reset();
            paint.setTextAlign(Paint.Align.LEFT);
            CommonUtils.setPaintColorFromResource(this.context, R.color.text_color, paint);
            paint.setTextSize(this.space08 * 9.0F);
            float otherBottom = CommonUtils.drawTextLine(otherTop, fontMetrics.ascent, canvas, "Other payment instructions.", payLeft, paint, otherTop, lineSpacing);
            // payY now marks the end of the PayPal block, so the height comparison below accounts
            // for it.
            payY = this.space6 + otherBottom;
        }

        // Later sections start below whichever column is taller. Example: totalsBottom 600 and
        // payY 680 give 680, and with space16 16 the cursor moves to 712.
        float paySectionHeight = Math.max(totalsBottom, payY);
        this.currentY = this.space16 * 2.0F + paySectionHeight;
        paint.reset();
        CommonUtils.setPaintColorFromResource(this.context, R.color.text_color, paint);
        paint.setTextSize(this.space08 * 12.0F);
        float sectionY = this.currentY + this.space6;
        horizontalSpacing = this.space8Px;
        // Comments appear only when the text is non-empty: a factor-12 title, then the text at
        // factor 9 through drawTextLine, then a gap of space18.
        if (!TextUtils.isEmpty(this.comments)) {
            float commentsTop = CommonUtils.drawTextLine(sectionY, metrics.ascent, canvas, label.comments, horizontalSpacing, paint, sectionY, titleLineSpacing) + this.space2;
            paint.setTextSize(this.space08 * 9.0F);
            sectionY = CommonUtils.drawTextLine(commentsTop, fontMetrics.ascent, canvas, this.comments, horizontalSpacing, paint, commentsTop, lineSpacing) + this.space18;
        }

        // Terms are drawn only when showComments is set and conditions is non-empty; unlike
        // comments, this text is wrapped by a StaticLayout.
        if (this.showComments && !TextUtils.isEmpty(this.conditions)) {
            paint.setTextSize(this.space08 * 12.0F);
            float termsTop = CommonUtils.drawTextLine(sectionY, metrics.ascent, canvas, label.termsConditions, horizontalSpacing, paint, sectionY, titleLineSpacing) + this.space2;
            TextPaint tempPaint = new TextPaint();
            CommonUtils.setTextPaintColorFromResource(this.context, R.color.text_color, tempPaint);
            tempPaint.setTextSize(this.space08 * 9.0F);
            String buf = this.conditions;
            // Wrap width is the content width less space12. Example: width 1000, space8Px 16 and
            // space12 12 give 956.
            int layoutWidth = (int) (this.getWidth() - this.space8Px * 2 - this.space12);
            Layout layout = new StaticLayout(buf, tempPaint, layoutWidth, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, true);
            // The layout draws at its own origin, so the canvas is moved to the text start first.
            // restore then returns the canvas to its most recently saved state, dropping this
            // move.
            canvas.translate(horizontalSpacing, termsTop);
            layout.draw(canvas);
            canvas.restore();
            // The next section starts space6 below the wrapped text, using the layout's full
            // height for any number of lines.
            sectionY = termsTop + layout.getHeight() + this.space6;
        }

        this.currentY = sectionY;
        // The signature block needs both showSignature and a non-null bitmap; otherwise the cursor
        // stays at the end of the text sections.
        if (this.showSignature) {
            paint.reset();
            Bitmap sigBt = this.getSigBt();
            if (sigBt != null) {
                double ratio = sigBt.getWidth() * 1.0 / sigBt.getHeight();
                float sigTop = this.currentY;
                // The signature starts space16 * 2 below the end of the text sections.
                this.currentY = this.space16 * 2.0F + sigTop;
                float sigHeight = this.space36;
                int width = sigBt.getWidth();
                int height = sigBt.getHeight();
                Rect src = new Rect(0, 0, width, height);
                // The bitmap keeps its aspect ratio at a fixed height of space36 and is
                // right-aligned to space8Px * 2 from the edge. Example: a 300x100 bitmap gives
                // ratio 3, and with space36 36, width 1000 and space8Px 16 it is drawn 108 wide,
                // from x 860 to 968.
                int dstLeft = this.getWidth() - this.space8Px * 2 - (int) (ratio * sigHeight);
                int dstTop = (int) this.currentY;
                int dstRight = this.getWidth() - this.space8Px * 2;
                int dstBottom = (int) (this.currentY + sigHeight);
                canvas.drawBitmap(sigBt, src, new Rect(dstLeft, dstTop, dstRight, dstBottom), paint);
                this.currentY = this.currentY + sigHeight + this.space24;
                paint.reset();
                paint.setTextSize(this.space08 * 9.0F);
                CommonUtils.setPaintColorFromResource(this.context, R.color.text_color, paint);
                paint.setTextAlign(Paint.Align.RIGHT);
                // A fixed date is drawn right-aligned space24 under the signature, and the cursor
                // ends space8Px below that line.
                canvas.drawText("2021.03.27", this.getWidth() - this.space8Px * 2, this.currentY - fontMetrics.ascent, paint);
                this.currentY = this.currentY + lineSpacing + this.space8Px;
            }
        }

        canvas.save();
    }

    /**
     * Draws the bill-to block on the left and the invoice number, date, terms and due date on the
     * right, starting space24 below the cursor; that top is stored in offsetX. The left column
     * moves currentY row by row, while the terms and due-date rows track their own rightColumnY.
     */
    @Override
    public final void drawBody(Canvas canvas) {
        int contentWidth = this.getWidth() - this.space8Px * 2;
        this.currentY += this.space24;
        this.offsetX = this.currentY;
        Paint paint = new Paint();
        paint.setColor(this.pdfColors[this.getThemeColor()]);

        // Rows here use the factor 9; each one moves down lineHeight + space6.
        Paint.FontMetrics metrics = CommonUtils.setTextSizeAndGetMetrics(this.space08, 9.0F, paint);
        float descent = metrics.descent;
        float ascent = metrics.ascent;
        float lineHeight = descent - ascent;
        // Only the Bill To label uses the theme color; everything after it switches to the text
        // color.
        canvas.drawText(label.billTo, this.space8Px, this.currentY - ascent, paint);
        this.currentY = this.currentY + lineHeight + this.space6;
        paint.setTextSize(this.space08 * 12.0F);
        paint.setColor(this.context.getResources().getColor(R.color.text_color));
        Paint.FontMetrics nameMetrics = paint.getFontMetrics();
        float nameDescent = nameMetrics.descent;
        float nameAscent = nameMetrics.ascent;
        // The client name uses the larger factor-12 metrics for both its baseline and its row
        // step.
        canvas.drawText("Acme Client", this.space8Px, this.currentY - nameAscent, paint);
        this.currentY = this.currentY + (nameDescent - nameAscent) + this.space6;
        paint.setTextSize(this.space08 * 9.0F);
        canvas.drawText("(100) 888-8888", this.space8Px, this.currentY - metrics.ascent, paint);
        // Right-hand labels start at the page middle and their values a quarter of the content
        // width further right. Example: width 1000 and space8Px 16 give labels at 500 and values
        // at 742.
        canvas.drawText(label.invoiceNumber, this.getWidth() / 2, this.currentY - metrics.ascent, paint);
        int halfWidth = this.getWidth() / 2;
        int quarterContent = contentWidth / 4;
        canvas.drawText("#21", halfWidth + quarterContent, this.currentY - metrics.ascent, paint);
        // The chained assignment moves both the cursor and addressY to the next row.
        float addressY = this.currentY = this.currentY + lineHeight + this.space6;
        canvas.drawText("100 Sample Street", this.space8Px, addressY - metrics.ascent, paint);
        canvas.drawText(label.invoiceDate, this.getWidth() / 2, this.currentY - metrics.ascent, paint);
        canvas.drawText("Dec 16, 2021", this.getWidth() / 2 + quarterContent, this.currentY - metrics.ascent, paint);
        // rightColumnY starts on the city row, and the due date uses that row when no terms row is
        // drawn.
        float rightColumnY = this.currentY + lineHeight + this.space6;
        this.currentY = rightColumnY;
        canvas.drawText("Springfield, CA 00000", this.space8Px, rightColumnY - metrics.ascent, paint);
        // showLogo gates the terms row. When the row is drawn, rightColumnY moves to the position
        // drawTextLine returns plus space6, so the due date falls one row lower.
        if (this.showLogo) {
            canvas.drawText(label.terms, this.getWidth() / 2, this.currentY - metrics.ascent, paint);
            float termsX = this.getWidth() / 2 + quarterContent;
            rightColumnY = CommonUtils.drawTextLine(this.currentY, metrics.ascent, canvas, "NET 25", termsX, paint, rightColumnY, lineHeight) + this.space6;
        }

        float countryY = this.currentY = this.currentY + lineHeight + this.space6;
        canvas.drawText("USA", this.space8Px, countryY - metrics.ascent, paint);
        // showTotal gates the due-date row, which is drawn at rightColumnY: on the city row
        // without terms, or below the terms row with them.
        if (this.showTotal) {
            canvas.drawText(label.dueDate, this.getWidth() / 2, rightColumnY - metrics.ascent, paint);
            canvas.drawText("Jan 10, 2021", this.getWidth() / 2 + quarterContent, rightColumnY - metrics.ascent, paint);
        }

        // The cursor ends one line height below the top of the USA row, with no extra gap.
        this.currentY += lineHeight;
        canvas.save();
    }

    /**
     * Draws the header band. A black area over the left three fifths holds up to two columns of
     * company details, and a theme-colored area over the right two fifths holds the logo, the
     * invoice title and the company name. It sets currentY to the header height instead of adding
     * to it.
     */
    @Override
    public final void drawTitle(Canvas canvas) {
        float pageWidth = this.getWidth();

        TextPaint tempPaint = new TextPaint();
        CommonUtils.setTextPaintColorFromResource(this.context, R.color.white, tempPaint);
        tempPaint.setTextSize(this.space08 * 9.0F);
        Paint.FontMetrics fontMetrics = tempPaint.getFontMetrics();
        // Detail lines use white factor-9 text; lineSpacing is the step one line takes on the
        // older-platform path.
        float lineSpacing = fontMetrics.descent - fontMetrics.ascent;
        float stroke = this.space4;
        // The black area fits four lines, three stroke gaps and space24 above and below. Example:
        // lineSpacing 12, space4 4 and space24 24 give 12 + 48 + 48 = 108.
        float rectHeight = stroke * 3.0F + (4.0F * lineSpacing + this.space24 * 2.0F);

        Paint rectPaint = new Paint();
        rectPaint.setColor(this.context.getResources().getColor(R.color.black));

        Path path = new Path();
        path.moveTo(0.0F, 0.0F);
        // The page is split in fifths: the black area runs to 3/5 of the width, and dividerX is
        // also where the theme block starts.
        float columnWidth = pageWidth / 5.0F;
        float dividerX = 3.0F * columnWidth;
        path.lineTo(dividerX, 0.0F);
        path.lineTo(dividerX, rectHeight);
        path.lineTo(0.0F, rectHeight);
        path.close();
        canvas.drawPath(path, rectPaint);

        // Each detail column is 3/10 of the content width less space2, with integer division.
        // Example: content 968 gives 968 / 10 = 96, times 3 is 288, less 2 is 286.
        int quarterWidth = (int) ((getWidth() - this.space8Px * 2) / 10 * 3 - this.space2);
        CompanyInfo companyInfo = getCompanyInfo();
        if (companyInfo != null) {
            String compName = companyInfo.name;
            String address = companyInfo.address0;
            String addr1 = companyInfo.address1;
            String addr2 = companyInfo.address2;
            String phone = companyInfo.phone;
            String fax = companyInfo.fax;
            String website = companyInfo.website;
            String taxId = companyInfo.taxId;
            String taxLabel = companyInfo.taxName;
            // When no tax name is stored, the resource string tax_id labels the tax line.
            if (TextUtils.isEmpty(taxLabel)) {
                taxLabel = this.context.getResources().getString(R.string.tax_id);
            }

            float startX = this.space8Px;
            // count holds the number of filled groups, from 0 to 2: the name and address lines
            // form one group, and phone, fax, website and tax id form the other.
            int count = 0;
            if (!TextUtils.isEmpty(compName) || !TextUtils.isEmpty(address) || !TextUtils.isEmpty(addr1) || !TextUtils.isEmpty(addr2)) {
                ++count;
            }
            if (!TextUtils.isEmpty(phone) || !TextUtils.isEmpty(fax) || !TextUtils.isEmpty(website) || (!TextUtils.isEmpty(taxId))) ++count;

            // A single filled column gets the whole width of the dark area
            if (count == 1) {
                // Example: content 968 gives 968 / 5 = 193, times 3 is 579, less 2 is 577.
                quarterWidth = (int) ((getWidth() - this.space8Px * 2) / 5 * 3 - this.space2);
            }

            // The first column is drawn in a saved, translated frame that starts at startX and
            // space18 from the top; each drawn line moves the frame down by its height plus
            // stroke.
            canvas.save();
            canvas.translate(startX, this.space18);
            if (!TextUtils.isEmpty(compName)) {
                float textHeight;
                // On API 23 and up, the text goes through buildEllipsizedLayout and the layout
                // height sets the step. Below that, the text is drawn with drawText and the step
                // is lineSpacing.
                if (Build.VERSION.SDK_INT >= 23) {
                    Layout layout = AppUtils.buildEllipsizedLayout(compName, tempPaint, quarterWidth, Layout.Alignment.ALIGN_NORMAL);
                    layout.draw(canvas);
                    textHeight = layout.getHeight();
                } else {
                    // Older platforms: cut the text so it fits the column
                    Rect bounds = new Rect();
                    tempPaint.getTextBounds(compName, 0, compName.length(), bounds);
                    if (bounds.width() > quarterWidth) {
                        String first = compName.substring(0, 1);
                        Rect bounds2 = new Rect();
                        tempPaint.getTextBounds(first, 0, 1, bounds2);
                        // Estimates how many characters fit from the width of the first one, less
                        // one. Example: column 286 and a first-character width of 11 give 286 / 11
                        // - 1 = 25. A first character wider than the column gives -1, which is
                        // raised to 1 before appendSubstring adds "...".
                        int maxChars = quarterWidth / bounds2.width() - 1;
                        if (maxChars < 0) maxChars = 1;
                        compName = app.invoice.AppUtils.appendSubstring(compName, 0, maxChars, new StringBuilder(), "...");
                    }
                    canvas.drawText(compName, 0.0F, -fontMetrics.ascent, tempPaint);
                    textHeight = lineSpacing;
                }
                canvas.translate(0.0F, textHeight + stroke);
            }

            // The address lines repeat the name's pattern; an empty field is skipped and leaves no
            // gap.
            if (!TextUtils.isEmpty(address)) {
                float textHeight;
                if (Build.VERSION.SDK_INT >= 23) {
                    Layout layoutDes = AppUtils.buildEllipsizedLayout(address, tempPaint, quarterWidth, Layout.Alignment.ALIGN_NORMAL);
                    layoutDes.draw(canvas);
                    textHeight = layoutDes.getHeight();
                } else {
                    Rect bounds = new Rect();
                    tempPaint.getTextBounds(address, 0, address.length(), bounds);
                    if (bounds.width() > quarterWidth) {
                        String first = address.substring(0, 1);
                        Rect bounds2 = new Rect();
                        tempPaint.getTextBounds(first, 0, 1, bounds2);
                        int maxChars = quarterWidth / bounds2.width() - 1;
                        if (maxChars < 0) maxChars = 1;
                        address = app.invoice.AppUtils.appendSubstring(address, 0, maxChars, new StringBuilder(), "...");
                    }
                    canvas.drawText(address, 0.0F, -fontMetrics.ascent, tempPaint);
                    textHeight = lineSpacing;
                }
                canvas.translate(0.0F, textHeight + stroke);
            }

            if (!TextUtils.isEmpty(addr1)) {
                float textHeight;
                if (Build.VERSION.SDK_INT >= 23) {
                    Layout layout = AppUtils.buildEllipsizedLayout(addr1, tempPaint, quarterWidth, Layout.Alignment.ALIGN_NORMAL);
                    layout.draw(canvas);
                    textHeight = layout.getHeight();
                } else {
                    Rect bounds = new Rect();
                    tempPaint.getTextBounds(addr1, 0, addr1.length(), bounds);
                    if (bounds.width() > quarterWidth) {
                        String first = addr1.substring(0, 1);
                        Rect bounds2 = new Rect();
                        tempPaint.getTextBounds(first, 0, 1, bounds2);
                        int maxChars = quarterWidth / bounds2.width() - 1;
                        if (maxChars < 0) maxChars = 1;
                        addr1 = app.invoice.AppUtils.appendSubstring(addr1, 0, maxChars, new StringBuilder(), "...");
                    }
                    canvas.drawText(addr1, 0.0F, -fontMetrics.ascent, tempPaint);
                    textHeight = lineSpacing;
                }
                canvas.translate(0.0F, textHeight + stroke);
            }

            // addr2 is the column's last line, so the frame is not moved after it.
            if (!TextUtils.isEmpty(addr2)) {
                if (Build.VERSION.SDK_INT >= 23) {
                    AppUtils.buildEllipsizedLayout(addr2, tempPaint, quarterWidth, Layout.Alignment.ALIGN_NORMAL).draw(canvas);
                } else {
                    Rect bounds = new Rect();
                    tempPaint.getTextBounds(addr2, 0, addr2.length(), bounds);
                    if (bounds.width() > quarterWidth) {
                        String first = addr2.substring(0, 1);
                        Rect bounds2 = new Rect();
                        tempPaint.getTextBounds(first, 0, 1, bounds2);
                        int maxChars = quarterWidth / bounds2.width() - 1;
                        if (maxChars < 0) maxChars = 1;
                        addr2 = app.invoice.AppUtils.appendSubstring(addr2, 0, maxChars, new StringBuilder(), "...");
                    }
                    canvas.drawText(addr2, 0.0F, -fontMetrics.ascent, tempPaint);
                }
            }

            // Restoring and then saving again starts the second column from the untranslated
            // canvas. With two filled groups, it sits one column width plus space2 to the right;
            // with one group, it takes the first column's unused place.
            canvas.restore();
            canvas.save();
            canvas.translate(count == 2 ? this.space8Px + quarterWidth + this.space2 : startX, this.space18);

            // Contact lines run in this order: fax, phone, website, then the tax line, each
            // skipped when empty.
            if (!TextUtils.isEmpty(fax)) {
                float textHeight;
                if (Build.VERSION.SDK_INT >= 23) {
                    Layout layout = AppUtils.buildEllipsizedLayout(fax, tempPaint, quarterWidth, Layout.Alignment.ALIGN_NORMAL);
                    layout.draw(canvas);
                    textHeight = layout.getHeight();
                } else {
                    Rect bounds = new Rect();
                    tempPaint.getTextBounds(fax, 0, fax.length(), bounds);
                    if (bounds.width() > quarterWidth) {
                        String first = fax.substring(0, 1);
                        Rect bounds2 = new Rect();
                        tempPaint.getTextBounds(first, 0, 1, bounds2);
                        int maxChars = quarterWidth / bounds2.width() - 1;
                        if (maxChars < 0) maxChars = 1;
                        fax = app.invoice.AppUtils.appendSubstring(fax, 0, maxChars, new StringBuilder(), "...");
                    }
                    canvas.drawText(fax, 0.0F, -fontMetrics.ascent, tempPaint);
                    textHeight = lineSpacing;
                }
                canvas.translate(0.0F, textHeight + stroke);
            }

            if (!TextUtils.isEmpty(phone)) {
                float textHeight;
                if (Build.VERSION.SDK_INT >= 23) {
                    Layout layout = AppUtils.buildEllipsizedLayout(phone, tempPaint, quarterWidth, Layout.Alignment.ALIGN_NORMAL);
                    layout.draw(canvas);
                    textHeight = layout.getHeight();
                } else {
                    Rect bounds = new Rect();
                    tempPaint.getTextBounds(phone, 0, phone.length(), bounds);
                    if (bounds.width() > quarterWidth) {
                        String first = phone.substring(0, 1);
                        Rect bounds2 = new Rect();
                        tempPaint.getTextBounds(first, 0, 1, bounds2);
                        int maxChars = quarterWidth / bounds2.width() - 1;
                        if (maxChars < 0) maxChars = 1;
                        phone = app.invoice.AppUtils.appendSubstring(phone, 0, maxChars, new StringBuilder(), "...");
                    }
                    canvas.drawText(phone, 0.0F, -fontMetrics.ascent, tempPaint);
                    textHeight = lineSpacing;
                }
                canvas.translate(0.0F, textHeight + stroke);
            }

            if (!TextUtils.isEmpty(website)) {
                // Preset to lineSpacing because the older-platform branch does not set it, so that
                // path still steps by one line.
                float textHeight = lineSpacing;
                if (Build.VERSION.SDK_INT >= 23) {
                    Layout layout = AppUtils.buildEllipsizedLayout(website, tempPaint, quarterWidth, Layout.Alignment.ALIGN_NORMAL);
                    layout.draw(canvas);
                    textHeight = layout.getHeight();
                } else {
                    Rect bounds = new Rect();
                    tempPaint.getTextBounds(website, 0, website.length(), bounds);
                    if (bounds.width() > quarterWidth) {
                        String first = website.substring(0, 1);
                        Rect bounds2 = new Rect();
                        tempPaint.getTextBounds(first, 0, 1, bounds2);
                        int maxChars = quarterWidth / bounds2.width() - 1;
                        if (maxChars < 0) maxChars = 1;
                        website = app.invoice.AppUtils.appendSubstring(website, 0, maxChars, new StringBuilder(), "...");
                    }
                    canvas.drawText(website, 0.0F, -fontMetrics.ascent, tempPaint);
                }
                canvas.translate(0.0F, stroke + textHeight);
            }

            if (!TextUtils.isEmpty(taxId)) {
                // The tax line joins the label, ": " and the id before the fit check, so the label
                // counts toward the width.
                String taxLine = CommonUtils.concatThree(taxLabel, ": ", taxId).toString();
                if (Build.VERSION.SDK_INT >= 23) {
                    AppUtils.buildEllipsizedLayout(taxLine, tempPaint, quarterWidth, Layout.Alignment.ALIGN_NORMAL).draw(canvas);
                } else {
                    Rect bounds = new Rect();
                    tempPaint.getTextBounds(taxLine, 0, taxLine.length(), bounds);
                    if (bounds.width() > quarterWidth) {
                        String first = taxLine.substring(0, 1);
                        Rect bounds2 = new Rect();
                        tempPaint.getTextBounds(first, 0, 1, bounds2);
                        int maxChars = quarterWidth / bounds2.width() - 1;
                        if (maxChars < 0) maxChars = 1;
                        taxLine = app.invoice.AppUtils.appendSubstring(taxLine, 0, maxChars, new StringBuilder(), "...");
                    }
                    canvas.drawText(taxLine, 0.0F, -fontMetrics.ascent, tempPaint);
                }
            }

            canvas.restore();
        }

        // Measures the factor-12 name line and the factor-25 title to size the theme block.
        rectPaint.setTextSize(this.space08 * 12.0F);
        Paint.FontMetrics nameMetrics = rectPaint.getFontMetrics();
        float nameHeight = nameMetrics.descent - nameMetrics.ascent;
        rectPaint.setTextSize(this.space08 * 25.0F);
        rectPaint.setTextAlign(Paint.Align.CENTER);
        Paint.FontMetrics titleMetrics = rectPaint.getFontMetrics();
        float titleHeight = titleMetrics.descent - titleMetrics.ascent;
        float logoArea = this.space8Px * 2 + this.tableRowHeightPx;
        // Header height stacks the logo area (logo plus two space8Px margins), the title and name
        // heights, and two space6 gaps. Example: tableRowHeightPx 80, space8Px 16, space6 6 and heights 30
        // and 15 give 112 + 12 + 45 = 169.
        float headerHeight = this.space6 * 2.0F + logoArea + titleHeight + nameHeight;
        // currentY is assigned, not advanced, so later sections start from the bottom of the
        // header.
        this.currentY = headerHeight;
        // The theme block covers dividerX to the right edge and is headerHeight tall, a height
        // computed separately from the black area's rectHeight.
        rectPaint.setColor(this.pdfColors[getThemeColor()]);
        Path titlePath = new Path();
        titlePath.moveTo(dividerX, 0.0F);
        titlePath.lineTo(pageWidth, 0.0F);
        titlePath.lineTo(pageWidth, headerHeight);
        titlePath.lineTo(dividerX, headerHeight);
        titlePath.close();
        canvas.drawPath(titlePath, rectPaint);

        Bitmap logoBt;
        float titleTop;
        // The logo is drawn only when showHeader is set and a bitmap exists. It is scaled into a
        // tableRowHeightPx square whose top is space8Px - space4, and the title then starts space6
        // below it. Without a logo, titleTop is half the header height less one title height.
        if (this.showHeader && (logoBt = getLogoBt()) != null) {
            // The logo is centered on x = 4/5 of the width, the middle of the theme-colored block.
            // Example: width 1000 and tableRowHeightPx 80 give left edge 760.
            int logoLeft = (int) (columnWidth * 4.0F - this.tableRowHeightPx / 2);
            int logoTop = (int) (this.space8Px - this.space4);
            int logoBottom = (int) (this.tableRowHeightPx + this.space8Px - this.space4);
            canvas.drawBitmap(logoBt, new Rect(0, 0, logoBt.getWidth(), logoBt.getHeight()),
                    new Rect(logoLeft, logoTop, this.tableRowHeightPx + logoLeft, logoBottom), rectPaint);
            titleTop = this.space8Px - this.space4 + this.tableRowHeightPx + this.space6;
        } else {
            titleTop = headerHeight / 2.0F - titleHeight;
        }

        // Themes 2, 3, 4 and 6 get white text on the theme block and the rest get the normal text
        // color; the company name below uses the same rule.
        if (getThemeColor() != 2 && getThemeColor() != 3 && getThemeColor() != 4 && getThemeColor() != 6) {
            CommonUtils.setPaintColorFromResource(this.context, R.color.text_color, rectPaint);
        } else {
            CommonUtils.setPaintColorFromResource(this.context, R.color.white, rectPaint);
        }

        float titleX = columnWidth * 4.0F;
        // The title is centered on 4/5 of the width, and its glyph top sits space6 below titleTop.
        canvas.drawText(label.invoice, titleX, titleTop - titleMetrics.ascent + this.space6, rectPaint);
        // The name starts space6 + space2 below the bottom of the title.
        float nameTop = titleTop + titleHeight + this.space6 + this.space2;
        if (companyInfo != null) {
            String name = companyInfo.name;
            if (!TextUtils.isEmpty(name)) {
                TextPaint namePaint = new TextPaint();
                namePaint.setTextSize(this.space08 * 12.0F);
                namePaint.setTextAlign(Paint.Align.CENTER);
                if (getThemeColor() != 2 && getThemeColor() != 3 && getThemeColor() != 4 && getThemeColor() != 6) {
                    CommonUtils.setTextPaintColorFromResource(this.context, R.color.text_color, namePaint);
                } else {
                    CommonUtils.setTextPaintColorFromResource(this.context, R.color.white, namePaint);
                }
                canvas.save();
                canvas.translate(titleX, nameTop);
                // The name box is two fifths of the width less space18. Example: width 1000 and
                // space18 18 give 400 - 18 = 382.
                int nameWidth = (int) (columnWidth * 2.0F - this.space18);
                if (Build.VERSION.SDK_INT >= 23) {
                    // On this path the box starts half its width left of titleX, and the layout's
                    // ALIGN_CENTER centers each line inside it, so the paint itself goes back to
                    // LEFT.
                    namePaint.setTextAlign(Paint.Align.LEFT);
                    canvas.translate(-nameWidth / 2.0F, 0.0F);
                    AppUtils.buildEllipsizedLayout(name, namePaint, nameWidth, Layout.Alignment.ALIGN_CENTER).draw(canvas);
                } else {
                    // Older platforms draw the name with the paint's CENTER align at titleX,
                    // shortened by the same first-character estimate used for the details.
                    Rect bounds = new Rect();
                    namePaint.getTextBounds(name, 0, name.length(), bounds);
                    if (bounds.width() > nameWidth) {
                        String first = name.substring(0, 1);
                        Rect bounds2 = new Rect();
                        namePaint.getTextBounds(first, 0, 1, bounds2);
                        int maxChars = nameWidth / bounds2.width() - 1;
                        if (maxChars < 0) maxChars = 1;
                        name = app.invoice.AppUtils.appendSubstring(name, 0, maxChars, new StringBuilder(), "...");
                    }
                    canvas.drawText(name, 0.0F, -namePaint.getFontMetrics().ascent, namePaint);
                }
                canvas.restore();
            }
        }

        canvas.save();
    }

    /**
     * Draws the item table: a theme-colored header bar space12 below the cursor, one row per data
     * entry, then the grid lines. The table top is kept in offsetY.
     */
    @Override
    public final void drawFooter(Canvas canvas) {
        float rowHeight = this.space18;
        float totalTop = this.currentY + this.space12;
        float rectBottom = totalTop + rowHeight;
        int width = this.getWidth();
        int padding = this.space8Px;
        float rectRight = width - padding;
        float rectLeft = padding;
        this.offsetY = totalTop;

        // columnCount counts the right-half columns. The amount column is always included, plus
        // one each for showDiscount (tax), showQty and showAmount (unit price), so the count
        // ranges from 1 to 4.
        int visibleColumns;
        if (this.showDiscount) {
            visibleColumns = 2;
        } else {
            visibleColumns = 1;
        }

        if (this.showQty) {
            visibleColumns++;
        }

        int columnCount = this.showAmount.booleanValue() ? visibleColumns + 1 : visibleColumns;

        int pageWidth = this.getWidth();
        int rectPadding = this.space8Px;
        float contentWidth = pageWidth - rectPadding * 2;
        float textLeft = rectLeft + this.space8;
        float halfContent = contentWidth / 2.0F;
        // taxLeft ends the item-code column at 3/10 of the left half. Example: content 968 gives a
        // half of 484, and 145.2 + 16 = 161.2.
        float taxLeft = 3.0F * halfContent / 10.0F + rectPadding;
        // Integer width of each right-half column. Example: a half of 484 and 4 columns give 121,
        // while columnStep keeps the float value for the grid lines.
        int colWidth = (int) contentWidth / 2 / columnCount;
        int halfWidth = this.getWidth() / 2;
        float columnStep = halfContent / columnCount;
        Paint rectPaint = new Paint();
        rectPaint.setColor(this.pdfColors[this.getThemeColor()]);
        canvas.drawRect(this.space8Px, totalTop, rectRight, rectBottom, rectPaint);
        // The cursor moves to the bar's bottom, which becomes the top of the first row.
        this.currentY = rectBottom;
        if (this.getThemeColor() != 2 && getThemeColor() != 3 && getThemeColor() != 4 && getThemeColor() != 6) {
            CommonUtils.setPaintColorFromResource(this.context, R.color.text_color, rectPaint);
        } else {
            CommonUtils.setPaintColorFromResource(this.context, R.color.white, rectPaint);
        }

        Paint.FontMetrics metrics = CommonUtils.setTextSizeAndGetMetrics(this.space08, 9.0F, rectPaint);
        float descent = metrics.descent;
        float lineHeight = descent - metrics.ascent;
        // Centers the labels in the bar with the same formula as the balance bar, using a middle
        // of totalTop + rowHeight / 2.
        float topOfText = lineHeight / 2.0F + (rowHeight / 2.0F + totalTop) - descent;
        // With showTax, an item-code column comes first and the description starts space8 past
        // taxLeft; without it, the description starts at the left padding.
        if (this.showTax) {
            canvas.drawText(label.itemCode, textLeft, topOfText, rectPaint);
            canvas.drawText(label.description, taxLeft + this.space8, topOfText, rectPaint);
        } else {
            canvas.drawText(label.description, textLeft, topOfText, rectPaint);
        }

        rectPaint.setTextAlign(Paint.Align.CENTER);
        // column is the next free slot counted from the page middle. Unit price, quantity and tax
        // take slots in that order when enabled, and each label is centered in its slot.
        int column;
        if (this.showAmount) {
            int columnLeft = this.getWidth() / 2;
            canvas.drawText(label.unitPrice, colWidth / 2 + columnLeft, topOfText, rectPaint);
            column = 1;
        } else {
            column = 0;
        }

        if (this.showQty) {
            int columnLeft = colWidth * column + this.getWidth() / 2;
            canvas.drawText(label.quantity, colWidth / 2 + columnLeft, topOfText, rectPaint);
            column++;
        }

        if (this.showDiscount) {
            int columnLeft = column * colWidth + this.getWidth() / 2;
            canvas.drawText(label.tax, colWidth / 2 + columnLeft, topOfText, rectPaint);
        }

        int amountRight = this.getWidth() - this.space8Px;
        int halfColWidth = colWidth / 2;
        // Amount is always centered in the last slot, measured back from the right edge, so it
        // needs no slot index.
        canvas.drawText(label.amount, amountRight - halfColWidth, topOfText, rectPaint);

        float topOfCell = this.currentY;
        CommonUtils.setPaintColorFromResource(this.context, R.color.text_color, rectPaint);
        float cellPadding = this.space8;
        // Each entry is a Map read by the string keys name, description, amount, discount,
        // itemCode, unit_price, qty and tax. An empty list leaves the table as just the header bar
        // with rules down its height.
        List data = this.getData();

        for (int i = 0; i < data.size(); i++) {
            // Each row starts cellPadding below the previous row's bottom. The name line comes
            // first and the description wraps beneath it in gray, so the row grows with the
            // description.
            float rowTop = topOfCell + cellPadding;
            Map item = (Map) data.get(i);
            String name = (String) item.get("name");
            String desc = (String) item.get("description");
            String amount = (String) item.get("amount");
            String discount = (String) item.get("discount");
            rectPaint.setTextAlign(Paint.Align.LEFT);

            float descTop;
            int descHeight;
            if (this.showTax) {
                canvas.drawText((String) item.get("itemCode"), textLeft, rowTop - metrics.ascent, rectPaint);
                canvas.drawText(name, taxLeft + this.space8, rowTop - metrics.ascent, rectPaint);
                descTop = rowTop + lineHeight;
                canvas.save();
                TextPaint descPaint = new TextPaint();
                descPaint.setTextSize(this.space08 * 9.0F);
                CommonUtils.setTextPaintColorFromResource(this.context, R.color.title_gray, descPaint);
                descPaint.setTextAlign(Paint.Align.LEFT);
                // With an item-code column, the description width is 7/10 of the left half less
                // space16. Example: a half of 484 and space16 16 give 338.8 - 16, cut to 322.
                Layout descLayout = new StaticLayout(desc, descPaint, (int) (7.0F * halfContent / 10.0F - this.space16),
                        Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, true);
                canvas.translate(taxLeft + this.space8, descTop);
                descLayout.draw(canvas);
                canvas.restore();
                descHeight = descLayout.getHeight();
            } else {
                canvas.drawText(name, textLeft, rowTop - metrics.ascent, rectPaint);
                descTop = rowTop + lineHeight;
                canvas.save();
                TextPaint descPaint = new TextPaint();
                descPaint.setTextSize(this.space08 * 9.0F);
                CommonUtils.setTextPaintColorFromResource(this.context, R.color.title_gray, descPaint);
                descPaint.setTextAlign(Paint.Align.LEFT);
                // Without the item-code column, the description gets the whole left half less
                // space16, for example 484 - 16 = 468.
                Layout descLayout = new StaticLayout(desc, descPaint, (int) (halfContent - this.space16), Layout.Alignment.ALIGN_NORMAL,
                        1.0F, 0.0F, true);
                canvas.translate(textLeft, descTop);
                descLayout.draw(canvas);
                canvas.restore();
                descHeight = descLayout.getHeight();
            }

            // The row bottom lies cellPadding below the wrapped description; both the divider line
            // and the next row use it.
            topOfCell = descTop + descHeight + cellPadding;
            rectPaint.setTextAlign(Paint.Align.CENTER);
            int cellColumn;
            // Right-half cells sit on the name line's baseline and fill the slots in the same
            // order as the header labels.
            if (this.showAmount) {
                String unitPrice = (String) item.get("unit_price");
                canvas.drawText(this.getCurrency() + unitPrice, this.getWidth() / 2 + halfColWidth, rowTop - metrics.ascent, rectPaint);
                cellColumn = 1;
            } else {
                cellColumn = 0;
            }

            if (this.showQty) {
                canvas.drawText((String) item.get("qty"), CommonUtils.multiplyAdd(colWidth, cellColumn, this.getWidth() / 2, halfColWidth),
                        rowTop - metrics.ascent, rectPaint);
                cellColumn++;
            }

            if (this.showDiscount) {
                canvas.drawText((String) item.get("tax"), CommonUtils.multiplyAdd(cellColumn, colWidth, this.getWidth() / 2, halfColWidth),
                        rowTop - metrics.ascent, rectPaint);
            }

            canvas.drawText(this.getCurrency() + amount, this.getWidth() - this.space8Px - halfColWidth, rowTop - metrics.ascent, rectPaint);
            // A non-empty discount is shown in parentheses under the amount, one ascent plus
            // space4 lower.
            if (!TextUtils.isEmpty(discount)) {
                String discountText = app.outline.StringAndPrefsUtils.builderOf("(").append(this.getCurrency()).append(discount).append(")").toString();
                float fromLeft = this.getWidth() - this.space8Px - halfColWidth;
                float ascent = metrics.ascent;
                canvas.drawText(discountText, fromLeft, rowTop - ascent + this.space4 - ascent, rectPaint);
            }

            // Each row ends with a horizontal rule across the table at its bottom, in the text
            // color set above.
            canvas.drawLine(this.space8Px, topOfCell, this.getWidth() - this.space8Px, topOfCell, rectPaint);
        }

        // Vertical rules run from the bar's top to the last row's bottom. They are drawn at the
        // left edge, at taxLeft when that column is shown, at the page middle, at the right edge,
        // and between each pair of right-half columns.
        int tableLeft = this.space8Px;
        canvas.drawLine(tableLeft, totalTop, tableLeft, topOfCell, rectPaint);
        if (this.showTax) {
            canvas.drawLine(taxLeft, totalTop, taxLeft, topOfCell, rectPaint);
        }

        canvas.drawLine(this.getWidth() / 2, totalTop, this.getWidth() / 2, topOfCell, rectPaint);
        canvas.drawLine(this.getWidth() - this.space8Px, totalTop, this.getWidth() - this.space8Px, topOfCell, rectPaint);
        if (columnCount > 1) {
            for (int i = 1; i < columnCount; i++) {
                // Example: a half of 484, 4 columns and width 1000 give inner rules at 621, 742
                // and 863.
                float x = i * columnStep + this.getWidth() / 2;
                canvas.drawLine(x, totalTop, x, topOfCell, rectPaint);
                Log.e("draw line", "" + i);
            }
        }

        // The cursor ends at the table's bottom, ready for the next section.
        this.currentY = topOfCell;
        canvas.save();
    }

    /**
     * Checks ACTION_DOWN points against the PayPal button rectangle using strict bounds and calls
     * the listener when one is set. Every event, hit or not, still goes to the superclass, whose
     * result is returned. Before the button is first drawn all four bounds are 0, so no point can
     * fall inside.
     */
    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        Log.e("MotionEvent", event.getAction() + "");
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                float x = event.getX();
                float y = event.getY();
                if (x > payButtonLeft && x < payButtonRight && y > payButtonTop && y < payButtonBottom) {
                    InvoicePreview.OnPayPalClickListener listener = payPalClickListener;
                    if (listener != null) {
                        listener.onPayPalClick();
                    }
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Button bounds as drawn on the canvas; they are written only when drawLogo draws the PayPal
     * block and are read by onTouchEvent.
     */
    public float payButtonRight = 0.0F;
    public float payButtonTop = 0.0F;
    public float payButtonLeft = 0.0F;
    public float payButtonBottom = 0.0F;
}
