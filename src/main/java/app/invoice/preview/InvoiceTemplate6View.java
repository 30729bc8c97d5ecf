/*
 * Renders an invoice preview onto a Canvas from fixed literal values, stacking sections down the
 * page with the shared yPos cursor. drawTitle ignores the incoming yPos, so it only fits as the
 * first call; it draws the heading, the company details from getCompanyInfo, the invoice and
 * bill-to rows and a theme-coloured balance box. drawLogo draws the totals column beside the
 * payment instructions, then comments, terms and a signature. drawFooter draws the item table from
 * getData. Each later method starts from the yPos left by the previous call and leaves it at its
 * own bottom, so the page order follows the call order. drawLogo also stores the PayPal button
 * bounds that onTouchEvent hit-tests.
 */
package app.invoice.preview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.FontMetrics;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.Layout.Alignment;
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

public final class InvoiceTemplate6View extends InvoicePreview {
    /**
     * Vertical drawing cursor in canvas pixels, shared by the three draw methods; each leaves it
     * at the bottom of what it drew: the balance box, the signature or terms block, or the last
     * item row's separator.
     */
    public float yPos = 0f;
    public Context context;
    /**
     * Bounds of the PayPal button, written by drawLogo only when the PayPal block is drawn and
     * read by onTouchEvent; while all four are 0 the strict comparisons there can never match, so
     * no click fires.
     */
    public float buttonRight = 0f;
    public float buttonTop = 0f;
    public float buttonLeft = 0f;
    public float buttonBottom = 0f;

    public InvoiceTemplate6View(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public final void drawTitle(Canvas canvas) {
        canvas.save();
        // Content width between the two space8Px margins, split into fifths: the company block
        // uses the first fifth, labels start after one fifth, values after two, and the balance
        // box takes the last two. With width 1000 and space8Px 20, w is 960 and labelWidth 192.
        int w = getWidth() - space8Px * 2;
        float labelWidth = w / 5f;
        float pad = space6;

        // text_color, text_size: 27
        float sx = space8Px;
        float sy = space24;
        yPos = sy;
        offsetX = sy;
        // left is the label column and right the value column, both shifted by pad; with the
        // numbers above and pad 6, left is 20 + 192 + 6 = 218 and right is 20 + 384 + 6 = 410.
        float left = sx + labelWidth + pad;
        float right = sx + 2 * labelWidth + pad;
        Paint paint = new Paint();
        CommonUtils.setPaintColorFromResource(context, R.color.text_color, paint);
        FontMetrics fm = CommonUtils.setTextSizeAndGetMetrics(space08, 27f, paint);
        // Line height for the current size; ascent is negative in Android font metrics, so descent
        // minus ascent is the full glyph height.
        float h = fm.descent - fm.ascent;

        float from = space24;
        String text = label.invoice;
        // The title is drawn at the top; the returned y plus space24 becomes the shared top of the
        // company column and the detail rows, which run side by side.
        from = CommonUtils.drawTextLine(from, fm.ascent, canvas, text, sx, paint, yPos, h) + space24;
        // Metrics switch to size 9 here, and fm and h keep these values for every remaining detail
        // row, including the baseline of the balance-due label.
        fm = CommonUtils.setTextSizeAndGetMetrics(space08, 9f, paint);
        h = fm.descent - fm.ascent;

        // 信息
        CompanyInfo info = getCompanyInfo();
        // Wrap width of the company column: from the left margin up to the label column, less
        // space2, so wrapped lines stop before the invoice labels.
        int widthInfo = (int) (left - space8Px - space2);
        float fromInfo = from;
        // Saved separately so the restore after the block drops only the translations added while
        // stacking company lines.
        canvas.save();
        if (info != null) {
            TextPaint textPaint = new TextPaint();
            CommonUtils.setTextPaintColorFromResource(context, R.color.text_color, textPaint);
            textPaint.setTextSize(space08 * 9);
            textPaint.setTypeface(Typeface.DEFAULT_BOLD);
            // Each company line is drawn at the canvas origin, and the canvas then moves down by
            // its height plus space2; fromInfo advances by the same amount so the column's bottom
            // is still known after the restore.
            canvas.translate(space8Px, fromInfo);
            String projectTitle;
            // The bold company name line is drawn only when showFooter is set; the fields below
            // switch back to the regular typeface.
            if (showFooter) {
                projectTitle = info.name;
                StaticLayout layout = new StaticLayout(projectTitle, 0,
                        projectTitle.length(), textPaint, widthInfo,
                        Alignment.ALIGN_NORMAL, 1.0F, 0.0F, true);

                layout.draw(canvas);
                int lineH = layout.getHeight();
                canvas.translate(0, lineH + space2);
                float line = lineH + space2;
                fromInfo += line;
            }
            textPaint.setTypeface(Typeface.DEFAULT);
            String email = info.email;
            String phone = info.phone;
            String fax = info.fax;
            String site = info.website;
            String address = info.address0;
            String city = info.address1;
            String countryInfo = info.address2;
            String taxId = info.taxId;
            String taxNo = info.taxName;
            // An empty tax name falls back to the tax_id string resource, used as the label in
            // front of the tax number.
            if (TextUtils.isEmpty(taxNo)) {
                taxNo = context.getResources().getString(R.string.tax_id);
            }
            StaticLayout layout;
            int lineH;
            // Each field below is skipped when null or empty, so absent fields leave no gap; every
            // drawn one wraps to widthInfo and may take several lines, with getHeight covering all
            // of them.
            if (!TextUtils.isEmpty(email)) {
                layout = new StaticLayout(email, 0,
                        email.length(), textPaint, widthInfo,
                        Alignment.ALIGN_NORMAL, 1.0F, 0.0F, true);

                layout.draw(canvas);
                lineH = layout.getHeight();
                canvas.translate(0, lineH + space2);
                float line = lineH + space2;
                fromInfo += line;
            }
            if (!TextUtils.isEmpty(phone)) {
                layout = new StaticLayout(phone, 0,
                        phone.length(), textPaint, widthInfo,
                        Alignment.ALIGN_NORMAL, 1.0F, 0.0F, true);

                layout.draw(canvas);
                lineH = layout.getHeight();
                canvas.translate(0, lineH + space2);
                float line = lineH + space2;
                fromInfo += line;
            }
            if (!TextUtils.isEmpty(fax)) {
                layout = new StaticLayout(fax, 0,
                        fax.length(), textPaint, widthInfo,
                        Alignment.ALIGN_NORMAL, 1.0F, 0.0F, true);

                layout.draw(canvas);
                lineH = layout.getHeight();
                canvas.translate(0, lineH + space2);
                float line = lineH + space2;
                fromInfo += line;
            }
            if (!TextUtils.isEmpty(site)) {
                layout = new StaticLayout(site, 0,
                        site.length(), textPaint, widthInfo,
                        Alignment.ALIGN_NORMAL, 1.0F, 0.0F, true);

                layout.draw(canvas);
                lineH = layout.getHeight();
                canvas.translate(0, lineH + space2);
                float line = lineH + space2;
                fromInfo += line;
            }
            if (!TextUtils.isEmpty(address)) {
                layout = new StaticLayout(address, 0,
                        address.length(), textPaint, widthInfo,
                        Alignment.ALIGN_NORMAL, 1.0F, 0.0F, true);

                layout.draw(canvas);
                lineH = layout.getHeight();
                canvas.translate(0, lineH + space2);
                float line = lineH + space2;
                fromInfo += line;
            }
            if (!TextUtils.isEmpty(city)) {
                layout = new StaticLayout(city, 0,
                        city.length(), textPaint, widthInfo,
                        Alignment.ALIGN_NORMAL, 1.0F, 0.0F, true);

                layout.draw(canvas);
                lineH = layout.getHeight();
                canvas.translate(0, lineH + space2);
                float line = lineH + space2;
                fromInfo += line;
            }
            if (!TextUtils.isEmpty(countryInfo)) {
                layout = new StaticLayout(countryInfo, 0,
                        countryInfo.length(), textPaint, widthInfo,
                        Alignment.ALIGN_NORMAL, 1.0F, 0.0F, true);

                layout.draw(canvas);
                lineH = layout.getHeight();
                canvas.translate(0, lineH + space2);
                float line = lineH + space2;
                fromInfo += line;
            }
            // The tax line appears only when taxId has text and reads label, colon, value; for
            // example taxName VAT and taxId 123 give "VAT: 123".
            if (!TextUtils.isEmpty(taxId)) {
                String val = TextHelper.concatThree(taxNo, ": ", taxId);
                layout = new StaticLayout(val, 0,
                        val.length(), textPaint, widthInfo,
                        Alignment.ALIGN_NORMAL, 1.0F, 0.0F, true);

                layout.draw(canvas);
                lineH = layout.getHeight();
                canvas.translate(0, lineH + space2);
                float line = lineH + space2;
                fromInfo += line;
            }
        }

        // Undoes the stacked translations so later drawing is back in view coordinates.
        canvas.restore();

        paint.setTypeface(Typeface.DEFAULT_BOLD);
        text = label.invoiceNumber;
        // The baseline is from minus fm.ascent so the glyph top sits at from; with ascent -12 and
        // from 100 the baseline lands at 112. Labels are bold and their values are drawn in
        // regular type in the right column.
        canvas.drawText(text, left, from - fm.ascent, paint);
        paint.setTypeface(Typeface.DEFAULT);
        // The returned y, computed with space2 of spacing, becomes the next row's top.
        from = CommonUtils.drawTextLineWithSpacing(from, fm.ascent, canvas, "#21", right, paint, from, h, space2);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        text = label.invoiceDate;
        canvas.drawText(text, left, from - fm.ascent, paint);
        paint.setTypeface(Typeface.DEFAULT);
        from = CommonUtils.drawTextLineWithSpacing(from, fm.ascent, canvas, "Dec 16, 2020", right, paint, from, h, space2);

        // The terms row is drawn only when showLogo is set and the due date row only when
        // showTotal is set; a missing row simply pulls the later rows up.
        if (showLogo) {
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            text = label.terms;
            canvas.drawText(text, left, from - fm.ascent, paint);
            paint.setTypeface(Typeface.DEFAULT);
            from = CommonUtils.drawTextLineWithSpacing(from, fm.ascent, canvas, "NET 25", right, paint, from, h, space2);
        }
        if (showTotal) {
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            text = label.dueDate;
            canvas.drawText(text, left, from - fm.ascent, paint);
            paint.setTypeface(Typeface.DEFAULT);
            from = CommonUtils.drawTextLineWithSpacing(from, fm.ascent, canvas, "Jan 10, 2021", right, paint, from, h, space2);
        }
        from += space6;
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        text = label.billTo;
        canvas.drawText(text, left, from - fm.ascent, paint);
        paint.setTypeface(Typeface.DEFAULT);
        from = CommonUtils.drawTextLineWithSpacing(from, fm.ascent, canvas, "Casey Example", right, paint, from, h, space2);
        from = CommonUtils.drawTextLineWithSpacing(from, fm.ascent, canvas, "(100) 888-8888", right, paint, from, h, space2);
        from = CommonUtils.drawTextLineWithSpacing(from, fm.ascent, canvas, "100 Sample Ave", right, paint, from, h, space2);
        from = CommonUtils.drawTextLineWithSpacing(from, fm.ascent, canvas, "Sampleton, CA 00000", right, paint, from, h, space2);
        // The last address line is drawn directly and from moves down by one line height only, so
        // the column ends without trailing row spacing.
        canvas.drawText("USA", right, from - fm.ascent, paint);
        from += h;
        // The header ends below the taller of the company column and the detail column; the
        // balance box is anchored to this bottom.
        yPos = Math.max(fromInfo, from);

        // The logo is drawn only when showHeader is set and getLogoBt returns a bitmap.
        if (showHeader) {
            Bitmap logoBt = getLogoBt();
            if (logoBt != null) {
                Rect src = new Rect(0, 0, logoBt.getWidth(), logoBt.getHeight());
                // The logo is scaled into a tableRowHeightPx square in the top-right corner,
                // whatever its aspect ratio.
                Rect dst = new Rect(getWidth() - space8Px - tableRowHeightPx,
                        (int) space24, getWidth() - space8Px,
                        (int) (space24 + tableRowHeightPx));
                canvas.drawBitmap(logoBt, src, dst, paint);
            }
        }
        // The theme colour is looked up in pdfColors by getThemeColor's index; the box spans the
        // last two fifths of the content width and the space48 above yPos, so it overlaps the
        // header's bottom instead of adding height.
        int color = pdfColors[getThemeColor()];
        paint.setColor(color);
        float x1 = space8Px + 3 * labelWidth + space6;
        canvas.drawRect(x1, yPos - space48,
                getWidth() - space8Px, yPos, paint);

        // 绘制总价
        if (getThemeColor() == 2 || getThemeColor() == 3
                || getThemeColor() == 4 || getThemeColor() == 6) {
            // Theme indexes 2, 3, 4 and 6 get white text on the box and every other index the
            // normal text colour; drawFooter repeats the same set for its header band, so both
            // lists must change together.
            CommonUtils.setPaintColorFromResource(context, R.color.white, paint);
        } else {
            CommonUtils.setPaintColorFromResource(context, R.color.text_color, paint);
        }
        paint.setTextSize(space08 * 10);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        text = label.balanceDue;
        // The label sits space12 inside the box's left edge and space6 below its top, using the
        // size-9 ascent held in fm.
        canvas.drawText(text, space8Px + 3 * labelWidth + space12, yPos - space48 + space6 - fm.ascent,
                paint);
        paint.setTextSize(space08 * 17);
        // The amount is right-aligned space6 inside the box's right edge, and its baseline is
        // raised by the size-17 descent so descenders end space6 above the box bottom.
        paint.setTextAlign(Align.RIGHT);
        FontMetrics fm1 = paint.getFontMetrics();
        text = getCurrency() + "46.32" + " ";
        canvas.drawText(text, getWidth() - space8Px - space6, yPos - space6
                - fm1.descent, paint);
    }

    /**
     * Draws, in order, the totals column on the right, the payment instructions column on the left
     * from the same top, an optional PayPal block, comments, terms and conditions and a signature,
     * leaving yPos below the last of them.
     */
    @Override
    public final void drawLogo(Canvas canvas) {
        float w = getWidth() - 2 * space8Px;
        Paint paint = new Paint();
        CommonUtils.setPaintColorFromResource(context, R.color.text_color, paint);
        paint.setTextSize(space08 * 9);
        paint.setTextAlign(Align.LEFT);
        FontMetrics fm = paint.getFontMetrics();
        float h = fm.descent - fm.ascent;
        float spacing = space12;
        // Sections start space24 below the incoming yPos; yPos keeps that top for the payment
        // column while from moves down the totals column.
        yPos += space24;
        scale = yPos;
        float from = yPos;
        // Totals labels start at three fifths of the content width and values end at the right
        // margin; with width 1000 and space8Px 20, x is 20 + 576 = 596.
        float x = space8Px + w / 5 * 3;
        float fromx = x;
        String text = label.subtotal;
        canvas.drawText(text, x, yPos - fm.ascent, paint);
        // Text align is set back to LEFT before each later label, so labels start at fromx
        // whatever alignment the value row left on the paint.
        StringBuilder builder = CommonUtils.newBuilderWithAlign(paint, Align.RIGHT);
        text = builder.append(getCurrency()).append("44.32").toString();
        x = getWidth() - space8Px;
        from = CommonUtils.drawTextLineWithSpacing(from, fm.ascent, canvas, text, x,
                paint, from, h, spacing);
        CommonUtils.setPaintColorFromResource(context, R.color.line_color, paint);
        // The separator sits space6 above the returned y, in the gap between rows, and spans only
        // the totals column.
        canvas.drawLine(fromx, from - space6,
                getWidth() - space8Px, from - space6, paint);
        // Colour is switched back after each separator, since line_color stays on the shared
        // paint.
        CommonUtils.setPaintColorFromResource(context, R.color.text_color, paint);
        paint.setTextAlign(Align.LEFT);
        x = fromx;
        text = label.tax;
        canvas.drawText(text, x, from - fm.ascent, paint);
        builder = CommonUtils.newBuilderWithAlign(paint, Align.RIGHT);
        text = builder.append(getCurrency()).append("12.00").toString();
        x = getWidth() - space8Px;
        from = CommonUtils.drawTextLineWithSpacing(from, fm.ascent, canvas, text, x,
                paint, from, h, spacing);
        CommonUtils.setPaintColorFromResource(context, R.color.line_color, paint);
        canvas.drawLine(fromx, from - space6,
                getWidth() - space8Px, from - space6, paint);
        CommonUtils.setPaintColorFromResource(context, R.color.text_color, paint);
        paint.setTextAlign(Align.LEFT);
        x = fromx;
        text = label.total;
        canvas.drawText(text, x, from - fm.ascent, paint);
        builder = CommonUtils.newBuilderWithAlign(paint, Align.RIGHT);
        text = builder.append(getCurrency()).append("56.32").toString();
        x = getWidth() - space8Px;
        from = CommonUtils.drawTextLineWithSpacing(from, fm.ascent, canvas, text, x,
                paint, from, h, spacing);
        CommonUtils.setPaintColorFromResource(context, R.color.line_color, paint);
        canvas.drawLine(fromx, from - space6,
                getWidth() - space8Px, from - space6, paint);
        CommonUtils.setPaintColorFromResource(context, R.color.text_color, paint);
        paint.setTextAlign(Align.LEFT);
        x = fromx;
        text = label.paid;
        canvas.drawText(text, x, from - fm.ascent, paint);
        builder = CommonUtils.newBuilderWithAlign(paint, Align.RIGHT);
        text = builder.append(getCurrency()).append("10.00").toString();
        x = getWidth() - space8Px;
        from = CommonUtils.drawTextLineWithSpacing(from, fm.ascent, canvas, text, x,
                paint, from, h, spacing);
        CommonUtils.setPaintColorFromResource(context, R.color.line_color, paint);
        canvas.drawLine(fromx, from - space6,
                getWidth() - space8Px, from - space6, paint);

        // The payment column begins at the totals top rather than at from, so both columns run
        // side by side.
        float sy = yPos;

        paint.setTextSize(space08 * 12);
        paint.setTextAlign(Align.LEFT);
        paint.setColor(context.getResources().getColor(R.color.text_color));
        FontMetrics fm1 = paint.getFontMetrics();
        // Heading height at size 12; th and fm1 are reused later for the comments and terms
        // headings.
        float th = fm1.descent - fm1.ascent;
        canvas.drawText("Payment Instructions", space8Px, sy - fm1.ascent + space6, paint);
        sy += th + space12;

        paint.setTextSize(space08 * 9);
        CommonUtils.setPaintColorFromResource(context, R.color.title_gray, paint);
        // Rows below use fm and h from the size-9 metrics, matching the size set here.
        float sy2 = CommonUtils.drawTextLineWithSpacing(sy, fm.ascent, canvas, "Bank Transfer", space8Px, paint, sy, h, space4);

        paint.setColor(context.getResources().getColor(R.color.text_color));
        // x of the payment values: a quarter of the content width past the left margin, less
        // space8; with width 1000, space8Px 20 and space8 8 that is 240 + 20 - 8 = 252.
        float w2 = (getWidth() - space8Px * 2) / 4 + space8Px - space8;
        canvas.drawText(label.payee + ":", space8Px, sy2 - fm.ascent, paint);
        sy2 = CommonUtils.drawTextLineWithSpacing(sy2, fm.ascent, canvas, "Jordan Sample", w2, paint, sy2, h, space4);
        canvas.drawText(label.bank + ":", space8Px, sy2 - fm.ascent, paint);
        sy2 = CommonUtils.drawTextLineWithSpacing(sy2, fm.ascent, canvas, "SNB.", w2, paint, sy2, h, space4);
        canvas.drawText(label.accountNumber + ":", space8Px, sy2 - fm.ascent, paint);
        sy2 = CommonUtils.drawTextLine(sy2, fm.ascent, canvas, "2210 2383 9219 328", w2, paint, sy2, h);

        // This gap ends the bank block, and sy2 is the column's bottom when no PayPal block
        // follows.
        sy2 += space8;
        // The PayPal block is drawn only when showPaypal is set and currencyIndex is above 0.
        if (showPaypal && currencyIndex > 0) {
            CommonUtils.setPaintColorFromResource(context, R.color.title_gray, paint);
            sy2 = CommonUtils.drawTextLineWithSpacing(sy2, fm.ascent, canvas, "Pay by PayPal", space8Px, paint, sy2, h, space4);
            paint.setColor(context.getResources().getColor(R.color.text_color));

            text = CommonUtils.appendResourceString(context, R.string.receiving_account, new StringBuilder(), ":");
            canvas.drawText(text, space8Px, sy2 - fm.ascent, paint);
            sy2 = CommonUtils.drawTextLine(sy2, fm.ascent, canvas, "abc@email.com", w2, paint, sy2, h);

            sy2 += space8;
            // 绘制paypal按钮
            CommonUtils.setPaintColorFromResource(context, R.color.gold, paint);
            // The button fills the left half from the margin and is space24 high; its corners are
            // stored below so onTouchEvent tests taps against the same rectangle.
            canvas.drawRect(space8Px, sy2, getWidth() / 2, sy2 + space24, paint);

            buttonLeft = space8Px;
            buttonTop = sy2;
            buttonRight = getWidth() / 2;
            buttonBottom = space24 + sy2;

            // 绘制paypal图
            float w3 = getWidth() / 2 - space8Px;
            // w3 is the button width, so space8Px + w3 / 2 is its horizontal centre, and "Pal" is
            // right-aligned to end there.
            paint.setTextAlign(Align.RIGHT);
            paint.setTextSize(space08 * 12);
            paint.setStrokeWidth(4f);
            paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD_ITALIC));
            paint.setColor(context.getResources().getColor(R.color.pal_color));
            FontMetrics fm2 = paint.getFontMetrics();
            float th2 = fm2.descent - fm2.ascent;
            canvas.drawText("Pal", space8Px + w3 / 2,
                    sy2 + space12 + th2 / 2f - fm1.descent, paint);

            Rect rect = new Rect();
            // Measuring "Pal" lets "Pay", also right-aligned, end where "Pal" begins, so the two
            // words join into one ending at the centre, with "Checkout" starting space2 to its
            // right.
            paint.getTextBounds("Pal", 0, 3, rect);
            int l = rect.width();
            CommonUtils.setPaintColorFromResource(context, R.color.pay_color, paint);
            canvas.drawText("Pay", space8Px + w3 / 2 - l, sy2 + space12 + th2 / 2f - fm1.descent, paint);

            // reset clears the bold-italic typeface, stroke width, colour and size, so each
            // setting needed afterwards is applied again.
            paint.reset();
            CommonUtils.setPaintColorFromResource(context, R.color.text_color, paint);
            paint.setTextSize(space08 * 9);
            paint.setTextAlign(Align.LEFT);
            canvas.drawText("Checkout", space8Px + w3 / 2 + space2, sy2
                    + space12 + h / 2f - fm.descent, paint);
            sy2 += space24 + space2;
            paint.setTypeface(Typeface.DEFAULT);
            paint.setTextSize(space08 * 7);

            CommonUtils.setPaintColorFromResource(context, R.color.title_gray, paint);
            paint.setTextAlign(Align.CENTER);
            FontMetrics fm3 = paint.getFontMetrics();

            // The tagline is centred under the button, using its own size-7 metrics for both
            // baseline and line height.
            sy2 = CommonUtils.drawTextLine(sy2, fm3.ascent, canvas,
                    "The safer, easier way to pay", space8Px + w3 / 2,
                    paint, sy2, fm3.descent - fm3.ascent);

            sy2 += space12;

            paint.reset();
            paint.setTextAlign(Align.LEFT);
            CommonUtils.setPaintColorFromResource(context, R.color.text_color, paint);
            paint.setTextSize(space08 * 9);

            sy2 = CommonUtils.drawTextLine(sy2, fm.ascent, canvas,
                    "Other payment instructions.", space8Px, paint, sy2, h);
            CommonUtils.setPaintColorFromResource(context, R.color.line_color, paint);

            // Separator under the PayPal block, only as wide as the left half.
            canvas.drawLine(space8Px, sy2 + space8, getWidth() / 2,
                    sy2 + space8, paint);
        }

        // Comments start space24 below the lower of the totals column and the payment column.
        yPos = Math.max(from, sy2) + space24;

        // 绘制Comments
        paint.setTextSize(space08 * 12);
        CommonUtils.setPaintColorFromResource(context, R.color.text_color, paint);
        float sy1 = yPos;

        // The comments heading and body are drawn only when comments has text; the heading reuses
        // fm1 and th from the size-12 heading above.
        if (!TextUtils.isEmpty(comments)) {
            text = label.comments;
            sy1 = CommonUtils.drawTextLine(sy1, fm1.ascent, canvas, text, space8Px,
                    paint, sy1, th);
            sy1 += space2;
            paint.setTextSize(space08 * 9);
            CommonUtils.setPaintColorFromResource(context, R.color.title_gray, paint);

            text = comments;
            sy1 = CommonUtils.drawTextLine(sy1, fm.ascent, canvas, text, space8Px,
                    paint, sy1, h);

            CommonUtils.setPaintColorFromResource(context, R.color.line_color, paint);

            // Full-width separator space8 below the comment text.
            canvas.drawLine(space8Px, sy1 + space8, getWidth() - space8Px, sy1 + space8, paint);
        }

        // 绘制terms Conditions
        if (showComments) {
            // Terms and conditions need both showComments and non-empty conditions; sy1 starts
            // from the comments bottom, or from yPos when no comments were drawn.
            if (!TextUtils.isEmpty(conditions)) {
                sy1 += space18;
                paint.setTextSize(space08 * 12);
                CommonUtils.setPaintColorFromResource(context, R.color.text_color, paint);
                text = label.termsConditions;
                sy1 = CommonUtils.drawTextLine(sy1, fm1.ascent, canvas, text, space8Px,
                        paint, sy1, th);
                sy1 += space2;
                TextPaint paintt = new TextPaint();
                CommonUtils.setTextPaintColorFromResource(context, R.color.title_gray, paintt);
                paintt.setTextSize(space08 * 9);
                // Conditions wrap to the content width less space12, and sy1 then moves past the
                // whole wrapped height plus space6.
                StaticLayout layout = new StaticLayout(conditions, paintt,
                        (int) (getWidth() - 2 * space8Px - space12), Alignment.ALIGN_NORMAL,
                        1.0F, 0.0F, true);
                // The layout draws at the origin, so the canvas is moved to the left margin at sy1
                // first.
                canvas.translate(space8Px, sy1);
                layout.draw(canvas);
                canvas.restore();
                sy1 += layout.getHeight() + space6;
            }
        }

        // 绘制签字
        yPos = sy1;
        // yPos now holds the bottom of comments or terms; a drawn signature pushes it further
        // down.
        if (showSignature) {
            paint.reset();
            Bitmap signatureBitmap = getSigBt();
            if (signatureBitmap != null) {
                int bmpWidth = signatureBitmap.getWidth();
                int bmpHeight = signatureBitmap.getHeight();
                // The signature is scaled to height space36 while keeping its aspect ratio: a 300
                // by 100 bitmap with h1 36 gives a width of 108. It is right-aligned to two
                // space8Px margins, 2 * space16 below the text above.
                double pw = 1.0 * bmpWidth / bmpHeight;
                float h1 = space36;
                int w1 = (int) (pw * h1);
                yPos += space16 * 2;
                Rect src1 = new Rect(0, 0, bmpWidth, bmpHeight);
                Rect dst1 = new Rect(getWidth() - space8Px * 2 - w1,
                        (int) yPos, getWidth() - space8Px * 2,
                        (int) (yPos + h1));
                canvas.drawBitmap(signatureBitmap, src1, dst1, paint);
                yPos += h1 + space24;
                paint.reset();
                paint.setTextSize(space08 * 9);
                CommonUtils.setPaintColorFromResource(context, R.color.text_color, paint);
                paint.setTextAlign(Align.RIGHT);
                float sigText2 = getWidth() - space8Px * 2;
                // A fixed date string is right-aligned under the signature at the same right edge,
                // and yPos then moves past it by h plus space8Px.
                canvas.drawText("2021.03.27", sigText2, yPos - fm.ascent, paint);
                yPos += h + space8Px;
            }
        }
        canvas.save();
    }

    /**
     * Draws the item table: a theme-coloured header band space18 high, starting space12 below
     * yPos, then one row per map from getData, each ending with a separator at its bottom, where
     * yPos is left.
     */
    @Override
    public final void drawFooter(Canvas canvas) {
        float columnW = space18;
        float st = yPos + space12;
        float end = st + columnW;
        int x1 = getWidth() - space8Px;
        int x = space8Px;
        offsetY = st;
        //Calculate the number of columns
        int columnCount = 1;
        // One column for the amount always, plus one for each optional column shown; together they
        // share the right half of the content.
        if (showDiscount) {
            columnCount += 1;
        }
        if (showQty) {
            columnCount += 1;
        }
        if (showAmount) {
            columnCount += 1;
        }
        // The left half holds item code and description, with the code taking 3/10 of it under
        // showTax. With width 1000 and space8Px 20, w is 960, itemWidth1 is 40 and itemWidth2 is
        // 144 + 40 = 184.
        int w = getWidth() - 2 * space8Px;
        int itemWidth1 = x + space8Px;
        float itemWidth2 = 3f * (w / 2f) / 10f + itemWidth1;
        // Integer column width: with all three optional columns shown, columnCount is 4 and
        // columnV is 960 / 2 / 4 = 120; with none shown it is 480.
        int columnV = w / 2 / columnCount;

        // 绘制collumn
        Paint dashPaint = new Paint();
        int color = pdfColors[getThemeColor()];
        dashPaint.setColor(color);
        canvas.drawRect(space8Px, st, x1, end, dashPaint);

        yPos = end;
        // Same theme test as the balance box, choosing the header text colour.
        if (getThemeColor() == 2 || getThemeColor() == 3
                || getThemeColor() == 4 || getThemeColor() == 6) {
            CommonUtils.setPaintColorFromResource(context, R.color.white, dashPaint);
        } else {
            CommonUtils.setPaintColorFromResource(context, R.color.text_color, dashPaint);
        }
        FontMetrics fm = CommonUtils.setTextSizeAndGetMetrics(space08, 9f, dashPaint);
        float th = fm.descent - fm.ascent;

        String text;
        // Baseline that centres the header text in the band: the band's middle, st + columnW / 2,
        // plus half the text height, minus the descent.
        float to = th / 2f + (columnW / 2f + st) - fm.descent;
        if (showTax) {
            text = label.itemCode;
            canvas.drawText(text, itemWidth1, to, dashPaint);
            text = label.description;
            canvas.drawText(text, itemWidth2 + space8, to, dashPaint);
        } else {
            text = label.description;
            canvas.drawText(text, itemWidth1, to, dashPaint);
        }
        dashPaint.setTextAlign(Align.CENTER);
        // cellX counts only the columns actually drawn, so shown columns pack from the view's
        // centre without gaps. Column n is centred at getWidth() / 2 + n * columnV + columnV / 2;
        // with width 1000 and columnV 120 the second is at 500 + 120 + 60 = 680.
        int cellX = 0;
        if (showAmount) {
            text = label.unitPrice;
            x1 = cellX * columnV + getWidth() / 2 + columnV / 2;
            canvas.drawText(text, x1, to, dashPaint);
            cellX += 1;
        }
        if (showQty) {
            text = label.quantity;
            x1 = cellX * columnV + getWidth() / 2 + columnV / 2;
            canvas.drawText(text, x1, to, dashPaint);
            cellX += 1;
        }
        if (showDiscount) {
            text = label.tax;
            x1 = cellX * columnV + getWidth() / 2 + columnV / 2;
            canvas.drawText(text, x1, to, dashPaint);
        }

        text = label.amount;
        // The amount column is always last, centred half a column in from the right margin.
        x1 = getWidth() - space8Px - columnV / 2;
        canvas.drawText(text, x1, to, dashPaint);

        // ty is the padding added above and below every row.
        float ty = space8;
        List<Map<String, String>> data = getData();
        // An empty list leaves only the header band, with yPos at its bottom.
        int size = data.size();
        for (int i = 0; i < size; i++) {
            yPos += ty;
            Map<String, String> itemMap = data.get(i);
            String name = itemMap.get("name");
            String desc = itemMap.get("description");

            String price = itemMap.get("amount");
            String discount = itemMap.get("discount");

            // Text colour is restored at the start of each row because the previous row's
            // separator left line_color on dashPaint.
            CommonUtils.setPaintColorFromResource(context, R.color.text_color, dashPaint);
            dashPaint.setTextAlign(Align.LEFT);
            // h is the baseline of the row's first line; the price, quantity, tax and amount cells
            // all use it even when the description wraps below.
            float h = yPos - fm.ascent;
            if (showTax) {
                // With showTax the row shows the itemCode value in the first column and the name
                // in the description column.
                text = itemMap.get("itemCode");

                canvas.drawText(text, itemWidth1, h, dashPaint);

                canvas.drawText(name, itemWidth2 + space8, h, dashPaint);
                yPos += th;

                int descHeight = 0;

                canvas.save();
                TextPaint paintt = new TextPaint();

                paintt.setTextSize(space08 * 9);
                CommonUtils.setTextPaintColorFromResource(context, R.color.title_gray, paintt);
                paintt.setTextAlign(Align.LEFT);
                // The description wraps to 7/10 of the left half less space16 under the name, and
                // its full wrapped height moves yPos down.
                StaticLayout layout = new StaticLayout(desc, paintt,
                        (int) (7f * (w / 2f) / 10f - space16), Layout.Alignment.ALIGN_NORMAL, 1.0F,
                        0.0F, true);
                canvas.translate(itemWidth2 + space8, yPos);
                layout.draw(canvas);
                canvas.restore();
                descHeight += layout.getHeight();
                yPos += descHeight;
            } else {
                canvas.drawText(name, itemWidth1, h, dashPaint);
                yPos += th;

                int descHeight = 0;

                canvas.save();
                TextPaint paintt = new TextPaint();
                paintt.setTextSize(space08 * 9);
                CommonUtils.setTextPaintColorFromResource(context, R.color.title_gray, paintt);
                paintt.setTextAlign(Align.LEFT);
                // Without the code column the description can use the whole left half less
                // space16.
                StaticLayout layout = new StaticLayout(desc, paintt,
                        (int) (w / 2f - space16), Layout.Alignment.ALIGN_NORMAL, 1.0F,
                        0.0F, true);
                canvas.translate(itemWidth1, yPos);
                layout.draw(canvas);
                canvas.restore();
                descHeight += layout.getHeight();
                yPos += descHeight;
            }

            // Bottom padding; the row's separator is drawn at this y.
            yPos += ty;

            dashPaint.setTextAlign(Align.CENTER);
            cellX = 0;
            if (showAmount) {
                text = itemMap.get("unit_price");
                // Unit price always takes the first slot when shown, so it is drawn at the cellX 0
                // centre directly.
                canvas.drawText(getCurrency() + text, getWidth() / 2 + columnV / 2, h, dashPaint);
                cellX += 1;
            }
            if (showQty) {
                text = itemMap.get("qty");

                canvas.drawText(text, CommonUtils.multiplyAdd(columnV, cellX, getWidth() / 2, columnV / 2),
                        h, dashPaint);
                cellX += 1;
            }
            if (showDiscount) {
                text = itemMap.get("tax");

                canvas.drawText(text, CommonUtils.multiplyAdd(cellX, columnV, getWidth() / 2, columnV / 2),
                        h, dashPaint);
            }

            canvas.drawText(getCurrency() + price, getWidth() - space8Px
                    - columnV / 2, h, dashPaint);

            // A non-empty discount is shown in parentheses with the currency, one line below the
            // amount in the same column.
            if (!TextUtils.isEmpty(discount)) {
                StringBuilder builder = new StringBuilder();
                builder.append("(").append(getCurrency()).append(discount).append(")");
                canvas.drawText(builder.toString(), getWidth() - space8Px - columnV / 2, h + th, dashPaint);
            }

            CommonUtils.setPaintColorFromResource(context, R.color.line_color, dashPaint);

            // Row separator at the row's bottom, across the full content width.
            canvas.drawLine(space8Px, yPos, getWidth() - space8Px, yPos, dashPaint);
        }
        canvas.save();
    }

    /**
     * Logs every action, and on a press strictly inside the stored PayPal button bounds calls
     * payPalClickListener if one is set; a press exactly on an edge does not count. The event is
     * always passed on to the superclass, whose result is returned.
     */
    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        Log.e("MotionEvent", event.getAction() + "");
        //这里event.ACTION_DOWN表示的是0，写event.ACTION_DOWN与0两者是等价的
        if (event.getAction() == event.ACTION_DOWN) {
            float x = event.getX();
            float y = event.getY();
            if (x > buttonLeft && x < buttonRight && y > buttonTop && y < buttonBottom) {
                if (payPalClickListener != null)
                    payPalClickListener.onPayPalClick();
            }
        }
        return super.onTouchEvent(event);
    }
}
