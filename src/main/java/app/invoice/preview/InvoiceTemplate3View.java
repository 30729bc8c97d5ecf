/*
 * Draws a sample invoice preview onto a Canvas in four sections, using fixed example names, dates
 * and amounts alongside the configured labels, theme colour, company info, item data and bitmaps.
 * All four share the vertical cursor currentY. drawTitle sets it from scratch. drawBody,
 * drawFooter and drawLogo each start from whatever value it holds and leave it at their own bottom
 * edge, so the vertical layout depends on the order in which the sections are called. While
 * drawing the PayPal button, drawLogo records the button's rectangle, and onTouchEvent compares
 * ACTION_DOWN positions against that rectangle to fire the click listener.
 */
package app.invoice.preview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;

import app.invoice.draw.CommonUtils;
import model.CompanyInfo;
import app.settings.listeners.TextHelper;
import com.elnovel.invoicepro.a.R;

import java.util.List;
import java.util.Map;

/**
 * Spacing values such as space8Px, space08 and tableRowHeightPx, the label strings, pdfColors and
 * the show flags are not declared in this class and come from InvoicePreview.
 */
public final class InvoiceTemplate3View extends InvoicePreview {
    /**
     * Used for every colour and string resource lookup; assigned once in the constructor.
     */
    public Context context;
    /**
     * Vertical cursor in pixels. Each section starts at the value the previous section left and
     * moves it to the bottom of what it drew.
     */
    public float currentY;

    // Bounds of the PayPal button, used to detect taps on it
    public float payPalLeft = 0.0f;
    /**
     * All four bounds stay zero until the PayPal block is drawn, and an all-zero rectangle can
     * match no tap. They keep their last values if a later draw skips that block.
     */
    public float payPalTop = 0.0f;
    public float payPalRight = 0.0f;
    public float payPalBottom = 0.0f;


    /**
     * Keeps the context for resource lookups during drawing.
     */
    public InvoiceTemplate3View(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Draws the lower part of the invoice. It places sample subtotal, tax, total, paid and balance
     * rows in the right two-fifths, and payment instructions (with an optional PayPal button) on
     * the left starting at the same height. Below the taller of those two columns come comments,
     * terms and an optional signature, and currentY is left below the last block drawn.
     */
    @Override
    public final void drawLogo(Canvas canvas) {
        float contentWidth = getWidth() - this.space8Px * 2;
        Paint paint = new Paint();
        CommonUtils.setPaintColorFromResource(this.context, R.color.text_color, paint);
        // Text sizes across the class are multiples of space08, so the whole layout scales with
        // that one value.
        paint.setTextSize(this.space08 * 9.0f);
        paint.setTextAlign(Paint.Align.LEFT);
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        float descent = fontMetrics.descent;
        float ascent = fontMetrics.ascent;
        float lineHeight = descent - ascent;
        float lineSpacing = this.space12;
        // The totals start space24 below where the previous section ended. scale also records this
        // top edge.
        float totalsTop = this.currentY + this.space24;
        this.currentY = totalsTop;
        this.scale = totalsTop;
        // The labels start three fifths of the way across the content. For example, width 1000 and
        // space8Px 20 give contentWidth 960 and labelX 576 + 20 = 596.
        float labelX = contentWidth / 5.0f * 3.0f + this.space8Px;
        canvas.drawText(label.subtotal, labelX, totalsTop - ascent, paint);
        // Amounts are fixed sample strings prefixed with the currency and drawn at the right
        // margin.
        String subtotalText = CommonUtils.newBuilderWithAlign(paint, Paint.Align.RIGHT).append(getCurrency()).append("44.32").toString();
        float subtotalX = getWidth() - this.space8Px;
        // The returned value is used as the top of the next row, so each row's position is derived
        // from the one above plus lineHeight and lineSpacing.
        float taxY = CommonUtils.drawTextLineWithSpacing(totalsTop, fontMetrics.ascent, canvas, subtotalText, subtotalX, paint, totalsTop, lineHeight, lineSpacing);
        // Alignment is set back to LEFT before every label so the label starts at labelX rather
        // than ending there.
        paint.setTextAlign(Paint.Align.LEFT);
        // Baseline equals row top minus ascent, and ascent is negative, so the glyph tops line up
        // with the row top. For example, top 100 and ascent -10 give baseline 110.
        canvas.drawText(label.tax, labelX, taxY - fontMetrics.ascent, paint);
        String taxText = CommonUtils.newBuilderWithAlign(paint, Paint.Align.RIGHT).append(getCurrency()).append("12.00").toString();
        float taxX = getWidth() - this.space8Px;
        float totalY = CommonUtils.drawTextLineWithSpacing(taxY, fontMetrics.ascent, canvas, taxText, taxX, paint, taxY, lineHeight, lineSpacing);
        paint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(label.total, labelX, totalY - fontMetrics.ascent, paint);
        String totalText = CommonUtils.newBuilderWithAlign(paint, Paint.Align.RIGHT).append(getCurrency()).append("56.32").toString();
        float totalX = getWidth() - this.space8Px;
        float paidY = CommonUtils.drawTextLineWithSpacing(totalY, fontMetrics.ascent, canvas, totalText, totalX, paint, totalY, lineHeight, lineSpacing);
        paint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(label.paid, labelX, paidY - fontMetrics.ascent, paint);
        String paidText = CommonUtils.newBuilderWithAlign(paint, Paint.Align.RIGHT).append(getCurrency()).append("10.00").toString();
        float paidX = getWidth() - this.space8Px;
        float separatorY = CommonUtils.drawTextLineWithSpacing(paidY, fontMetrics.ascent, canvas, paidText, paidX, paint, paidY, lineHeight, lineSpacing);
        // A theme-coloured rule under the paid row separates the running figures from the balance
        // due.
        paint.setColor(this.pdfColors[getThemeColor()]);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(this.space4);
        canvas.drawLine(labelX, separatorY, getWidth() - this.space8Px, separatorY, paint);
        // Clears the space4-wide stroke so the balance row does not overlap it.
        float totalsBottom = separatorY + this.space4;
        // Reset drops the STROKE style set for the rule. Without it, the bold balance text would
        // be drawn as outlines.
        paint.reset();
        CommonUtils.setPaintColorFromResource(this.context, R.color.text_color, paint);
        paint.setTextSize(this.space08 * 14.0f);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextAlign(Paint.Align.LEFT);
        Paint.FontMetrics boldMetrics = paint.getFontMetrics();
        float boldDescent = boldMetrics.descent;
        float boldAscent = boldMetrics.ascent;
        float boldLineHeight = boldDescent - boldAscent;
        // The balance baseline sits space6 below totalsBottom plus the bold ascent, so the larger
        // text clears the rule.
        float balanceY = totalsBottom - boldAscent + this.space6;
        canvas.drawText(label.balanceDue, labelX, balanceY, paint);
        canvas.drawText(CommonUtils.newBuilderWithAlign(paint, Paint.Align.RIGHT).append(getCurrency()).append("46.32").toString(),
                getWidth() - this.space8Px, balanceY, paint);
        // currentY still equals totalsTop here, so the payment instructions on the left begin
        // level with the subtotal row on the right.
        float sectionTop = this.currentY;
        paint.setTypeface(Typeface.DEFAULT);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setColor(this.pdfColors[getThemeColor()]);
        float titleX = this.space8Px;
        // The section title keeps the 14-step text size from the balance row but switches to the
        // regular typeface and theme colour. A space12 gap follows before the bank rows.
        float paymentY = CommonUtils.drawTextLine(this.space6 + sectionTop, boldMetrics.ascent, canvas, "Payment Instructions", titleX, paint, sectionTop, boldLineHeight) + this.space12;
        paint.setTextSize(this.space08 * 9.0f);
        CommonUtils.setPaintColorFromResource(this.context, R.color.text_color, paint);
        CommonUtils.setPaintColorFromResource(this.context, R.color.title_gray, paint);
        float rowSpacing = this.space4;
        float bankTitleX = this.space8Px;
        // The Bank Transfer heading and the rows below it use the smaller 9-step size with the
        // smaller fontMetrics, spaced by rowSpacing.
        float accountNameY = CommonUtils.drawTextLineWithSpacing(paymentY, fontMetrics.ascent, canvas, "Bank Transfer", bankTitleX, paint, paymentY, lineHeight, rowSpacing);
        int marginX = this.space8Px;
        // Values start a quarter of the way across the content, less space8. The first part uses
        // integer division: width 1000 and space8Px 20 give 960 / 4 = 240, then 240 + 20 - space8.
        // A width of 1002 still gives 962 / 4 = 240.
        float valueColumnX = (getWidth() - this.space8Px * 2) / 4 + marginX - this.space8;
        // Each label is drawn with a colon at the left margin, on the same row as its value at
        // valueColumnX. The value call then returns the next row's top.
        canvas.drawText(app.outline.TextAndExportUtils.appendBoth(new StringBuilder(), label.payee, ":"), this.space8Px,
                accountNameY - fontMetrics.ascent, paint);
        float bankNameY = CommonUtils.drawTextLineWithSpacing(accountNameY, fontMetrics.ascent, canvas, "Alex Sample", valueColumnX, paint, accountNameY, lineHeight, rowSpacing);
        canvas.drawText(app.outline.TextAndExportUtils.appendBoth(new StringBuilder(), label.bank, ":"), this.space8Px,
                bankNameY - fontMetrics.ascent, paint);
        float accountNumberY = CommonUtils.drawTextLineWithSpacing(bankNameY, fontMetrics.ascent, canvas, "SNB.", valueColumnX, paint, bankNameY, lineHeight, rowSpacing);
        canvas.drawText(app.outline.TextAndExportUtils.appendBoth(new StringBuilder(), label.accountNumber, ":"), this.space8Px,
                accountNumberY - fontMetrics.ascent, paint);
        // Bottom of the bank block plus space8. This stands as the left column's bottom unless the
        // PayPal block replaces it.
        float paymentBottom = CommonUtils.drawTextLine(accountNumberY, fontMetrics.ascent, canvas, "1234 5678 9012 345", valueColumnX, paint, accountNumberY, lineHeight) + this.space8;
        // The PayPal block is drawn only when showPaypal is set and currencyIndex is above zero.
        // Index zero or below skips it entirely.
        if (showPaypal && this.currencyIndex > 0) {
            CommonUtils.setPaintColorFromResource(this.context, R.color.title_gray, paint);
            float payPalTitleX = this.space8Px;
            float receivingAccountY = CommonUtils.drawTextLineWithSpacing(paymentBottom, fontMetrics.ascent, canvas, "Pay by PayPal", payPalTitleX, paint, paymentBottom, lineHeight, rowSpacing);
            paint.setColor(this.context.getResources().getColor(R.color.text_color));
            StringBuilder builder = new StringBuilder();
            canvas.drawText(CommonUtils.appendResourceString(this.context, R.string.receiving_account, builder, ":"), this.space8Px,
                    receivingAccountY - fontMetrics.ascent, paint);
            // The button starts space8 below the receiving-account row.
            float buttonTop = CommonUtils.drawTextLine(receivingAccountY, fontMetrics.ascent, canvas, "user@mail.example", valueColumnX, paint, receivingAccountY, lineHeight) + this.space8;
            CommonUtils.setPaintColorFromResource(this.context, R.color.gold, paint);
            // The paint still has the default FILL style from the earlier reset, so this draws a
            // solid gold button from the left margin to the horizontal middle of the view, space24
            // tall.
            canvas.drawRect(this.space8Px, buttonTop, getWidth() / 2, buttonTop + this.space24, paint);
            // These bounds are the same rectangle just drawn, for hit-testing in onTouchEvent.
            this.payPalLeft = this.space8Px;
            this.payPalTop = buttonTop;
            this.payPalRight = getWidth() / 2;
            this.payPalBottom = this.space24 + buttonTop;
            float buttonWidth = getWidth() / 2 - this.space8Px;
            // Pal is right-aligned so that it ends exactly at the button's centre x. Pay is then
            // drawn right-aligned one Pal-width further left, and Checkout starts just right of
            // the centre. For example, width 1000 and space8Px 20 give buttonWidth 480 and centre
            // 260; a Pal width of 30 puts Pay's right edge at 230.
            paint.setTextAlign(Paint.Align.RIGHT);
            paint.setTextSize(this.space08 * 12.0f);
            paint.setStrokeWidth(4.0f);
            paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD_ITALIC));
            paint.setColor(this.context.getResources().getColor(R.color.pal_color));
            Paint.FontMetrics logoMetrics = paint.getFontMetrics();
            float logoHeight = logoMetrics.descent - logoMetrics.ascent;
            float buttonLeft = this.space8Px;
            float halfButtonWidth = buttonWidth / 2.0f;
            // buttonTop + space12 is the vertical middle of the space24-tall button. The logo
            // baseline is placed half a logo height below that, less the bold descent.
            float buttonTextTop = this.space12 + buttonTop;
            float halfLogoHeight = logoHeight / 2.0f;
            canvas.drawText("Pal", buttonLeft + halfButtonWidth, buttonTextTop + halfLogoHeight - boldMetrics.descent, paint);
            Rect rect = new Rect();
            // Pal is measured with the bold-italic 12-step paint it was drawn with, so the gap
            // before Pay matches its drawn width.
            paint.getTextBounds("Pal", 0, 3, rect);
            int palWidth = rect.width();
            CommonUtils.setPaintColorFromResource(this.context, R.color.pay_color, paint);
            canvas.drawText("Pay", this.space8Px + halfButtonWidth - palWidth, this.space12 + buttonTop + halfLogoHeight - boldMetrics.descent, paint);
            // Reset discards the bold-italic typeface, stroke width and RIGHT alignment before
            // Checkout is drawn at the regular 9-step size.
            paint.reset();
            CommonUtils.setPaintColorFromResource(this.context, R.color.text_color, paint);
            paint.setTextAlign(Paint.Align.LEFT);
            paint.setTextSize(this.space08 * 9.0f);
            canvas.drawText("Checkout", this.space8Px + halfButtonWidth + this.space2, lineHeight / 2.0f + (this.space12 + buttonTop) - fontMetrics.descent, paint);
            // The slogan starts space2 below the button and is centred under the button's middle
            // x.
            float sloganTop = buttonTop + this.space24 + this.space2;
            paint.setTypeface(Typeface.DEFAULT);
            paint.setTextSize(this.space08 * 7.0f);
            CommonUtils.setPaintColorFromResource(this.context, R.color.title_gray, paint);
            paint.setTextAlign(Paint.Align.CENTER);
            Paint.FontMetrics sloganMetrics = paint.getFontMetrics();
            float sloganDescent = sloganMetrics.descent;
            float sloganAscent = sloganMetrics.ascent;
            float sloganBottom = CommonUtils.drawTextLine(sloganTop, sloganAscent, canvas, "The safer, easier way to pay", this.space8Px + halfButtonWidth, paint, sloganTop,
                    sloganDescent - sloganAscent);
            // Replaces paymentBottom so the later sections start below the PayPal block rather
            // than below the bank rows.
            paymentBottom = this.space12 + sloganBottom;
            paint.reset();
            paint.setTextAlign(Paint.Align.LEFT);
            CommonUtils.setPaintColorFromResource(this.context, R.color.text_color, paint);
            paint.setTextSize(this.space08 * 9.0f);
            canvas.drawText("Other payment instructions.", this.space8Px, paymentBottom - fontMetrics.ascent, paint);
        }
        // The next blocks start below whichever column is taller. For example, totalsBottom 400
        // and paymentBottom 520 give currentY 544.
        this.currentY = Math.max(totalsBottom, paymentBottom) + this.space24;
        paint.reset();
        paint.setColor(this.pdfColors[getThemeColor()]);
        paint.setTextSize(this.space08 * 12.0f);
        // Tracks the bottom of the comments and terms blocks. If both are skipped, it stays at
        // currentY.
        float notesBottom = this.currentY;
        // TextUtils.isEmpty treats null and the empty string alike, so the comments block is
        // skipped in both cases.
        if (!TextUtils.isEmpty(this.comments)) {
            String commentsTitle = label.comments;
            float commentsTitleX = this.space8Px;
            // The comments title is drawn in theme colour at the 12-step size, with a space2 gap
            // before the body text.
            float commentsTop = CommonUtils.drawTextLine(notesBottom, boldMetrics.ascent, canvas, commentsTitle, commentsTitleX, paint, notesBottom, boldLineHeight) + this.space2;
            paint.setTextSize(this.space08 * 9.0f);
            CommonUtils.setPaintColorFromResource(this.context, R.color.text_color, paint);
            String comments = this.comments;
            float commentsX = this.space8Px;
            notesBottom = CommonUtils.drawTextLine(commentsTop, fontMetrics.ascent, canvas, comments, commentsX, paint, commentsTop, lineHeight);
        }
        // Terms are drawn only when showComments is set and conditions is non-empty. The comments
        // block above does not check showComments.
        if (this.showComments && !TextUtils.isEmpty(this.conditions)) {
            float conditionsTitleY = notesBottom + this.space18;
            paint.setTextSize(this.space08 * 12.0f);
            paint.setColor(this.pdfColors[getThemeColor()]);
            String conditionsTitle = label.termsConditions;
            float conditionsTitleX = this.space8Px;
            float conditionsTop = CommonUtils.drawTextLine(conditionsTitleY, boldMetrics.ascent, canvas, conditionsTitle, conditionsTitleX, paint, conditionsTitleY, boldLineHeight) + this.space2;
            TextPaint textPaint = new TextPaint();
            CommonUtils.setTextPaintColorFromResource(this.context, R.color.text_color, textPaint);
            textPaint.setTextSize(this.space08 * 9.0f);
            String conditions = this.conditions;
            // Terms wrap to the content width less a further space12.
            int layoutWidth = (int) (getWidth() - this.space8Px * 2 - this.space12);
            Layout.Alignment alignment = Layout.Alignment.ALIGN_NORMAL;
            // StaticLayout wraps the terms into as many lines as needed, with normal line spacing
            // and font padding included.
            Layout layout = new StaticLayout(conditions, textPaint, layoutWidth, alignment, 1.0f, 0.0f, true);
            // The layout draws at the canvas origin, so the canvas is moved to the margin under
            // the title first.
            canvas.translate(this.space8Px, conditionsTop);
            layout.draw(canvas);
            canvas.restore();
            // The terms' bottom is their top plus the wrapped height plus space6. This becomes
            // currentY for the signature.
            notesBottom = conditionsTop + layout.getHeight() + this.space6;
        }
        this.currentY = notesBottom;
        // The signature is drawn only when showSignature is set and a bitmap exists. Otherwise
        // currentY stays at notesBottom.
        if (showSignature) {
            paint.reset();
            Bitmap sigBt = this.getSigBt();
            if (sigBt != null) {
                // Width-to-height ratio in double precision. For example, a 300x100 bitmap gives
                // 3.0.
                double aspectRatio = sigBt.getWidth() * 1.0d / sigBt.getHeight();
                float signatureTop = this.currentY;
                // Leaves a gap of twice space16 above the image.
                this.currentY = this.space16 * 2.0f + signatureTop;
                float signatureHeight = this.space36;
                int bitmapWidth = sigBt.getWidth();
                int bitmapHeight = sigBt.getHeight();
                Rect sourceRect = new Rect(0, 0, bitmapWidth, bitmapHeight);
                // The image is scaled to a fixed height of space36, and its width follows the
                // aspect ratio, with the right edge at width minus twice space8Px. For example,
                // width 1000, space8Px 20, space36 of 36 and ratio 3.0 give left 960 - 108 = 852
                // and right 960.
                int left = getWidth() - this.space8Px * 2 - (int) (aspectRatio * signatureHeight);
                int top = (int) this.currentY;
                int right = getWidth() - this.space8Px * 2;
                int bottom = (int) (this.currentY + signatureHeight);
                canvas.drawBitmap(sigBt, sourceRect, new Rect(left, top, right, bottom), paint);
                this.currentY = this.currentY + signatureHeight + this.space24;
                paint.reset();
                paint.setTextSize(this.space08 * 9.0f);
                CommonUtils.setPaintColorFromResource(this.context, R.color.text_color, paint);
                paint.setTextAlign(Paint.Align.RIGHT);
                // A fixed sample date is right-aligned under the image at the same right edge.
                canvas.drawText("2021.03.27", getWidth() - this.space8Px * 2, this.currentY - fontMetrics.ascent, paint);
                this.currentY = this.currentY + lineHeight + this.space8Px;
            }
        }
        canvas.save();
    }

    /**
     * Draws the details band under the title. A thick theme rule comes first, then company address
     * lines in the left third, a sample Bill To block in the middle third, and invoice number,
     * date, optional terms and optional due date in the right third. It then moves currentY to the
     * bottom of the tallest column.
     */
    @Override
    public final void drawBody(Canvas canvas) {
        // offsetX records the top of this band before currentY moves.
        this.offsetX = this.currentY;
        float contentWidth = getWidth() - this.space8Px * 2;
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(this.space6);
        paint.setColor(this.pdfColors[getThemeColor()]);
        canvas.drawLine(this.space8Px, this.currentY, getWidth() - this.space8Px, this.currentY, paint);
        // Text starts below the space6-wide rule plus a space12 gap.
        float top = this.currentY + this.space6 + this.space12;
        this.currentY = top;
        paint.reset();
        CommonUtils.setPaintColorFromResource(this.context, R.color.text_color, paint);
        paint.setTextSize(this.space08 * 9.0f);
        paint.setTextAlign(Paint.Align.LEFT);
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        float lineHeight = fontMetrics.descent - fontMetrics.ascent;
        CompanyInfo companyInfo = getCompanyInfo();
        // Starts at top so that, with no company info, the left column has no height.
        float companyBottom = top;
        if (companyInfo != null) {
            String address1 = companyInfo.address0;
            String address2 = companyInfo.address1;
            String address3 = companyInfo.address2;
            String phone = companyInfo.phone;
            String fax = companyInfo.fax;
            String email = companyInfo.email;
            String website = companyInfo.website;
            String taxId = companyInfo.taxId;
            String taxLabel = companyInfo.taxName;
            // Falls back to the tax_id resource string when the company has no tax name of its
            // own.
            if (TextUtils.isEmpty(taxLabel)) {
                taxLabel = this.context.getResources().getString(R.string.tax_id);
            }
            // Each field is drawn at the translated origin and the canvas is then moved down by
            // that field's height. restore at the end undoes all of these moves together.
            canvas.save();
            canvas.translate(this.space8Px, top);
            // The company column is a third of the content width less space2, using integer
            // division. For example, 960 / 3 = 320 gives 318.
            int layoutWidth = (int) ((getWidth() - this.space8Px * 2) / 3 - this.space2);
            TextPaint textPaint = new TextPaint();
            CommonUtils.setTextPaintColorFromResource(this.context, R.color.text_color, textPaint);
            textPaint.setTextSize(this.space08 * 9.0f);
            textPaint.setTextAlign(Paint.Align.LEFT);
            // Empty or null fields are skipped with no gap left. Each present field is wrapped to
            // the column width, so a long line can take several rows.
            if (!TextUtils.isEmpty(address1)) {
                StaticLayout staticLayout = new StaticLayout(address1, 0, address1.length(), textPaint, layoutWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);
                staticLayout.draw(canvas);
                float height = staticLayout.getHeight();
                canvas.translate(0.0f, height);
                companyBottom += height;
            }
            if (!TextUtils.isEmpty(address2)) {
                StaticLayout staticLayout = new StaticLayout(address2, 0, address2.length(), textPaint, layoutWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);
                staticLayout.draw(canvas);
                float height = staticLayout.getHeight();
                canvas.translate(0.0f, height);
                companyBottom += height;
            }
            if (!TextUtils.isEmpty(address3)) {
                StaticLayout staticLayout = new StaticLayout(address3, 0, address3.length(), textPaint, layoutWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);
                staticLayout.draw(canvas);
                float height = staticLayout.getHeight();
                canvas.translate(0.0f, height);
                companyBottom += height;
            }
            if (!TextUtils.isEmpty(phone)) {
                StaticLayout staticLayout = new StaticLayout(phone, 0, phone.length(), textPaint, layoutWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);
                staticLayout.draw(canvas);
                float height = staticLayout.getHeight();
                canvas.translate(0.0f, height);
                companyBottom += height;
            }
            if (!TextUtils.isEmpty(fax)) {
                StaticLayout staticLayout = new StaticLayout(fax, 0, fax.length(), textPaint, layoutWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);
                staticLayout.draw(canvas);
                float height = staticLayout.getHeight();
                canvas.translate(0.0f, height);
                companyBottom += height;
            }
            if (!TextUtils.isEmpty(email)) {
                StaticLayout staticLayout = new StaticLayout(email, 0, email.length(), textPaint, layoutWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);
                staticLayout.draw(canvas);
                float height = staticLayout.getHeight();
                canvas.translate(0.0f, height);
                companyBottom += height;
            }
            if (!TextUtils.isEmpty(website)) {
                StaticLayout staticLayout = new StaticLayout(website, 0, website.length(), textPaint, layoutWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);
                staticLayout.draw(canvas);
                float height = staticLayout.getHeight();
                canvas.translate(0.0f, height);
                companyBottom += height;
            }
            // The tax line is label, colon and id. It is the last field, so no further translate
            // is needed.
            if (!TextUtils.isEmpty(taxId)) {
                String taxLine = TextHelper.concatThree(taxLabel, ": ", taxId);
                StaticLayout staticLayout = new StaticLayout(taxLine, 0, taxLine.length(), textPaint, layoutWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);
                staticLayout.draw(canvas);
                companyBottom += (float) staticLayout.getHeight();
            }
            canvas.restore();
        }
        int marginX = this.space8Px;
        // The content is split into thirds. For example, contentWidth 960 and margin 20 give
        // billToX 340 and detailsX 660.
        float columnWidth = contentWidth / 3.0f;
        float billToX = marginX + columnWidth;
        float detailsX = columnWidth * 2.0f + marginX;
        paint.setColor(this.pdfColors[getThemeColor()]);
        Rect rect = new Rect();
        String billToLabel = label.billTo;
        // The Bill To label's width is measured so the sample address lines start space12 to its
        // right.
        paint.getTextBounds(billToLabel, 0, billToLabel.length(), rect);
        float labelWidth = rect.width();
        canvas.drawText(label.billTo, billToX, top - fontMetrics.ascent, paint);
        CommonUtils.setPaintColorFromResource(this.context, R.color.text_color, paint);
        // Each drawTextLine call returns the next line's top, which chains the five sample lines
        // downward.
        float nameY = CommonUtils.drawTextLine(top, fontMetrics.ascent, canvas, "Sam Example", this.space12 + billToX + labelWidth, paint, top, lineHeight);
        float phoneY = CommonUtils.drawTextLine(nameY, fontMetrics.ascent, canvas, "(555) 010-0000", this.space12 + billToX + labelWidth, paint, nameY, lineHeight);
        float streetY = CommonUtils.drawTextLine(phoneY, fontMetrics.ascent, canvas, "100 Sample Street", this.space12 + billToX + labelWidth, paint, phoneY, lineHeight);
        float cityY = CommonUtils.drawTextLine(streetY, fontMetrics.ascent, canvas, "Springfield, ST 00000", this.space12 + billToX + labelWidth, paint, streetY, lineHeight);
        float billToBottom = CommonUtils.drawTextLine(cityY, fontMetrics.ascent, canvas, "USA", billToX + this.space12 + labelWidth, paint, cityY, lineHeight);
        paint.setColor(this.pdfColors[getThemeColor()]);
        canvas.drawText(label.invoiceNumber, detailsX, top - fontMetrics.ascent, paint);
        CommonUtils.setPaintColorFromResource(this.context, R.color.text_color, paint);
        // Values in the right column start five sixths of the way across. For example, 960 gives
        // 800 + 20 = 820.
        float valueOffset = contentWidth / 6.0f * 5.0f;
        float dateY = CommonUtils.drawTextLine(top, fontMetrics.ascent, canvas, "#21", this.space8Px + valueOffset, paint, top, lineHeight);
        paint.setColor(this.pdfColors[getThemeColor()]);
        canvas.drawText(label.invoiceDate, detailsX, dateY - fontMetrics.ascent, paint);
        CommonUtils.setPaintColorFromResource(this.context, R.color.text_color, paint);
        float detailsBottom = CommonUtils.drawTextLine(dateY, fontMetrics.ascent, canvas, "Dec 16, 2020", this.space8Px + valueOffset, paint, dateY, lineHeight);
        // The terms row is controlled by showLogo and the due-date row by showTotal. Each adds one
        // line to detailsBottom.
        if (showLogo) {
            paint.setColor(this.pdfColors[getThemeColor()]);
            canvas.drawText(label.terms, detailsX, detailsBottom - fontMetrics.ascent, paint);
            CommonUtils.setPaintColorFromResource(this.context, R.color.text_color, paint);
            detailsBottom = CommonUtils.drawTextLine(detailsBottom, fontMetrics.ascent, canvas, "NET 25", this.space8Px + valueOffset, paint, detailsBottom, lineHeight);
        }
        if (this.showTotal) {
            paint.setColor(this.pdfColors[getThemeColor()]);
            canvas.drawText(label.dueDate, detailsX, detailsBottom - fontMetrics.ascent, paint);
            CommonUtils.setPaintColorFromResource(this.context, R.color.text_color, paint);
            detailsBottom = CommonUtils.drawTextLine(detailsBottom, fontMetrics.ascent, canvas, "Jan 10, 2021", this.space8Px + valueOffset, paint, detailsBottom, lineHeight);
        }
        // The next section starts below the tallest of the three columns.
        this.currentY = Math.max(Math.max(companyBottom, billToBottom), detailsBottom);
    }

    /**
     * Draws the header band: an optional logo square at top right, the uppercase invoice title,
     * and an optional wrapped company name. It resets currentY to the band height plus the height
     * of the company name.
     */
    @Override
    public final void drawTitle(Canvas canvas) {
        Paint paint = new Paint();
        // The logo is drawn only when showHeader is set and the bitmap is non-null.
        if (showHeader) {
            Bitmap logoBt = getLogoBt();
            Log.e("pdf model 3", logoBt + "  ");
            if (logoBt != null) {
                // The logo is scaled into a tableRowHeightPx square inset by space8Px from the top
                // and right edges.
                canvas.drawBitmap(logoBt, new Rect(0, 0, logoBt.getWidth(), logoBt.getHeight()), new Rect(getWidth() - this.space8Px - this.tableRowHeightPx, this.space8Px, getWidth() - this.space8Px, this.tableRowHeightPx + this.space8Px), paint);
            }
        }
        // currentY is set rather than advanced: the band is tableRowHeightPx tall with a space8Px
        // margin above and below.
        this.currentY = this.space8Px * 2 + this.tableRowHeightPx;
        String upperCase = label.invoice.toUpperCase();
        CommonUtils.setPaintColorFromResource(this.context, R.color.text_color, paint);
        Paint.FontMetrics titleMetrics = CommonUtils.setTextSizeAndGetMetrics(this.space08, 25.0f, paint);
        // The title's bottom sits at the vertical middle of the header band. For example, space8Px
        // 20 and tableRowHeightPx 80 give currentY 120 and a baseline at 60 - descent.
        canvas.drawText(upperCase, this.space8Px, this.currentY / 2.0f - titleMetrics.descent, paint);
        // The company name is drawn only when showFooter is set and company info exists.
        if (showFooter && getCompanyInfo() != null) {
            TextPaint textPaint = new TextPaint();
            textPaint.setTextSize(this.space08 * 14.0f);
            textPaint.setColor(this.context.getResources().getColor(R.color.text_color));
            canvas.save();
            String companyName = getCompanyInfo().name;
            if (!TextUtils.isEmpty(companyName)) {
                // The name's wrap width leaves out the logo square and a further space16, so the
                // wrapped lines stay clear of the logo column.
                StaticLayout staticLayout = new StaticLayout(companyName, 0, companyName.length(), textPaint, (int) (getWidth() - this.space8Px * 2 - this.tableRowHeightPx - this.space16), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);
                // The name starts at half the band height, which is where the title's bottom sits.
                canvas.translate(this.space8Px, this.currentY / 2.0f);
                staticLayout.draw(canvas);
                // currentY grows by the wrapped name height, so later sections clear a multi-line
                // name.
                this.currentY += (float) staticLayout.getHeight();
            }
            canvas.restore();
        }
    }

    /**
     * Draws the item table: a theme rule, a header row whose columns depend on showDiscount,
     * showAmount, showQty and showTax, then one row per map from getData(), each followed by a
     * thin line.
     */
    @Override
    public final void drawFooter(Canvas canvas) {
        // currentY is advanced by space12 and the result is also stored in offsetY as the table's
        // top.
        this.offsetY = this.currentY += this.space12;
        Paint paint = new Paint();
        paint.setColor(this.pdfColors[getThemeColor()]);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(this.space2);
        canvas.drawLine(this.space8Px, this.currentY, getWidth() - this.space8Px, this.currentY, paint);
        this.currentY += this.space2;
        float headerHeight = this.space18;
        // Counts the slots in the right half of the table. The base slot is Amount, and Tax, Qty
        // and Unit Price each add one, so with every flag set totalColumns is 4.
        int columnCount = showTax ? 2 : 1;
        if (this.showQty) {
            columnCount++;
        }
        // showAmount is a Boolean object and is unboxed here and at 442, so it must not be null.
        int totalColumns = showAmount.booleanValue() ? columnCount + 1 : columnCount;
        int width = getWidth();
        int marginX = this.space8Px;
        float contentWidth = width - marginX * 2;
        float leftX = marginX;
        float halfWidth = contentWidth / 2.0f;
        // The left half is split 3:7. The item code uses the first 3/10 and the name starts after
        // it. For example, halfWidth 480 and margin 20 give nameX 164.
        float nameX = 3.0f * halfWidth / 10.0f + leftX;
        // The cast applies to contentWidth before the divisions, so this is integer division. For
        // example, 960 / 2 / 4 gives 120.
        int columnWidth = (int) contentWidth / 2 / totalColumns;
        paint.reset();
        paint.setColor(this.pdfColors[getThemeColor()]);
        Paint.FontMetrics textSizeAndGetMetrics = CommonUtils.setTextSizeAndGetMetrics(this.space08, 9.0f, paint);
        float descent = textSizeAndGetMetrics.descent;
        float lineHeight = descent - textSizeAndGetMetrics.ascent;
        // Centres the header text vertically in the headerHeight strip: baseline = strip middle +
        // half the line height - descent.
        float headerTextY = lineHeight / 2.0f + (headerHeight / 2.0f + this.currentY) - descent;
        // With showDiscount set, an item-code column comes first and the description label moves
        // to nameX + space8.
        if (showDiscount) {
            canvas.drawText(label.itemCode, leftX, headerTextY, paint);
            canvas.drawText(label.description, this.space8 + nameX, headerTextY, paint);
        } else {
            canvas.drawText(label.description, leftX, headerTextY, paint);
        }
        paint.setTextAlign(Paint.Align.CENTER);
        int column;
        if (showAmount) {
            String unitPriceLabel = label.unitPrice;
            // The right half starts at the view's horizontal middle, which equals margin plus
            // halfWidth. For example, width 1000 and columnWidth 120 put the Unit Price centre at
            // 560.
            int columnLeft = getWidth() / 2;
            canvas.drawText(unitPriceLabel, columnWidth / 2 + columnLeft, headerTextY, paint);
            column = 1;
        } else {
            column = 0;
        }
        if (this.showQty) {
            String quantityLabel = label.quantity;
            // column holds the index of the next free slot. Qty lands in slot 1 when Unit Price is
            // shown (centre 680 in that example) and in slot 0 otherwise.
            int columnLeft = columnWidth * column + getWidth() / 2;
            canvas.drawText(quantityLabel, columnWidth / 2 + columnLeft, headerTextY, paint);
            column++;
        }
        if (showTax) {
            String taxLabel = label.tax;
            int columnLeft = column * columnWidth + getWidth() / 2;
            canvas.drawText(taxLabel, columnWidth / 2 + columnLeft, headerTextY, paint);
        }
        String amountLabel = label.amount;
        int amountRight = getWidth() - this.space8Px;
        int halfColumn = columnWidth / 2;
        // Amount is always drawn and is anchored to the right margin, so it takes the last slot
        // whatever the flags. In that example its centre is 980 - 60 = 920.
        canvas.drawText(amountLabel, amountRight - halfColumn, headerTextY, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(this.space2);
        // A second rule marks the bottom of the header strip.
        canvas.drawLine(this.space8Px, this.currentY + headerHeight, getWidth() - this.space8Px, this.currentY + headerHeight, paint);
        this.currentY = this.currentY + headerHeight + this.space2;
        paint.reset();
        paint.setTextSize(this.space08 * 9.0f);
        float rowPadding = this.space8;
        // Each row map is read by the keys name, description, amount, discount, itemCode,
        // unit_price, qty and tax.
        List<Map<String, String>> data = getData();
        for (int row = 0; row < data.size(); row++) {
            CommonUtils.setPaintColorFromResource(this.context, R.color.text_color, paint);
            // rowPadding is added above and below each row.
            float rowTop = this.currentY + rowPadding;
            Map map = data.get(row);
            String name = (String) map.get("name");
            String description = (String) map.get("description");
            String amount = (String) map.get("amount");
            String discount = (String) map.get("discount");
            paint.setTextAlign(Paint.Align.LEFT);
            float descriptionTop;
            int descriptionHeight;
            if (showDiscount) {
                canvas.drawText((String) map.get("itemCode"), leftX, rowTop - textSizeAndGetMetrics.ascent, paint);
                canvas.drawText(name, this.space8 + nameX, rowTop - textSizeAndGetMetrics.ascent, paint);
                descriptionTop = rowTop + lineHeight;
                canvas.save();
                TextPaint descriptionPaint = new TextPaint();
                descriptionPaint.setTextSize(this.space08 * 9.0f);
                CommonUtils.setTextPaintColorFromResource(this.context, R.color.title_gray, descriptionPaint);
                descriptionPaint.setTextAlign(Paint.Align.LEFT);
                // With an item-code column, the description wraps to 7/10 of the half width less
                // space16. For example, halfWidth 480 gives 320.
                StaticLayout staticLayout = new StaticLayout(description, descriptionPaint, (int) (7.0f * halfWidth / 10.0f - this.space16), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);
                canvas.translate(this.space8 + nameX, descriptionTop);
                staticLayout.draw(canvas);
                canvas.restore();
                descriptionHeight = staticLayout.getHeight();
            } else {
                canvas.drawText(name, leftX, rowTop - textSizeAndGetMetrics.ascent, paint);
                descriptionTop = rowTop + lineHeight;
                canvas.save();
                TextPaint descriptionPaint = new TextPaint();
                descriptionPaint.setTextSize(this.space08 * 9.0f);
                CommonUtils.setTextPaintColorFromResource(this.context, R.color.title_gray, descriptionPaint);
                descriptionPaint.setTextAlign(Paint.Align.LEFT);
                // Without the item-code column, the description spans the whole left half less
                // space16. For example, halfWidth 480 gives 464.
                StaticLayout staticLayout = new StaticLayout(description, descriptionPaint, (int) (halfWidth - this.space16), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);
                canvas.translate(leftX, descriptionTop);
                staticLayout.draw(canvas);
                canvas.restore();
                descriptionHeight = staticLayout.getHeight();
            }
            // Row height comes from the name line plus the wrapped description plus padding. The
            // numeric cells are drawn on the first line only.
            float rowBottom = descriptionTop + descriptionHeight + rowPadding;
            paint.setTextAlign(Paint.Align.CENTER);
            int itemColumn;
            if (showAmount) {
                String unitPrice = (String) map.get("unit_price");
                canvas.drawText(getCurrency() + unitPrice, getWidth() / 2 + halfColumn, rowTop - textSizeAndGetMetrics.ascent, paint);
                itemColumn = 1;
            } else {
                itemColumn = 0;
            }
            if (this.showQty) {
                // The Qty and Tax cells use the same slot scheme as the header, with itemColumn
                // counting the slots used so far.
                canvas.drawText((String) map.get("qty"), CommonUtils.multiplyAdd(columnWidth, itemColumn, getWidth() / 2, halfColumn), rowTop - textSizeAndGetMetrics.ascent, paint);
                itemColumn++;
            }
            if (showTax) {
                canvas.drawText((String) map.get("tax"), CommonUtils.multiplyAdd(itemColumn, columnWidth, getWidth() / 2, halfColumn), rowTop - textSizeAndGetMetrics.ascent, paint);
            }
            // Amount sits in the last slot. A non-empty discount is shown in parentheses on the
            // line below, at the same x.
            canvas.drawText(getCurrency() + amount, getWidth() - this.space8Px - halfColumn, rowTop - textSizeAndGetMetrics.ascent, paint);
            if (!TextUtils.isEmpty(discount)) {
                canvas.drawText(app.outline.StringAndPrefsUtils.builderOf("(").append(getCurrency()).append(discount).append(")").toString(), getWidth() - this.space8Px - halfColumn, rowTop + lineHeight - textSizeAndGetMetrics.ascent, paint);
            }
            this.currentY = rowBottom;
            // A separator line in line_color is drawn at each row's bottom, and the next row
            // starts there.
            CommonUtils.setPaintColorFromResource(this.context, R.color.line_color, paint);
            canvas.drawLine(this.space8Px, this.currentY, getWidth() - this.space8Px, this.currentY, paint);
        }
        canvas.save();
    }

    /**
     * A tap counts only on ACTION_DOWN strictly inside the rectangle recorded while drawing the
     * PayPal button, and only when a listener is set. Every event is still passed to the
     * superclass, and its result is returned.
     */
    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // Logs the action code of every event, not only ACTION_DOWN.
        Log.e("MotionEvent", "" + event.getAction());
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            float x = event.getX();
            float y = event.getY();
            if (x > this.payPalLeft && x < this.payPalRight && y > this.payPalTop && y < this.payPalBottom && this.payPalClickListener != null) {
                this.payPalClickListener.onPayPalClick();
            }
        }
        return super.onTouchEvent(event);
    }
}
