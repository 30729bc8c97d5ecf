/*
 * Renders an invoice preview onto a Canvas through four overrides that share the vertical cursor
 * currentY. drawTitle places the optional logo, the upper-cased invoice label and the company
 * name. drawBody draws the right-aligned company block and the bill-to and invoice-detail rows.
 * drawLogo draws the summary totals, payment instructions, an optional PayPal button, comments,
 * terms and a signature, and drawFooter draws the item table from getData(). Each method starts
 * from currentY as left by whichever method ran before it, so the order in which the base class
 * calls them decides the layout. drawLogo records the button bounds in the click fields, and
 * onTouchEvent tests taps against them.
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

import java.util.List;
import java.util.Map;

import com.elnovel.invoicepro.a.R;

import model.CompanyInfo;
import app.invoice.draw.CommonUtils;
import app.settings.listeners.TextHelper;

public final class PaypalInvoiceView extends InvoicePreview {

    /**
     * Bounds of the PayPal button in view coordinates, assigned where drawLogo draws the button
     * and reset to 0 on draws that skip it. While all four are 0, the strict comparisons in
     * onTouchEvent can never match.
     */
    public float clickRight = 0;
    public float clickTop = 0;
    public float clickLeft = 0;
    public float clickBottom = 0;

    /**
     * Vertical drawing cursor shared by all four draw methods. drawTitle resets it to 0, and each
     * method draws below it and then moves it to the bottom of what it drew, so later sections
     * stack under earlier ones.
     */
    public float currentY;

    /**
     * Kept for resolving colors and strings from resources while drawing.
     */
    public Context context;

    public PaypalInvoiceView(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public final void drawTitle(Canvas canvas) {
        // Resetting to 0 makes the title the top of the page; every later section positions itself
        // from the value this method leaves behind.
        currentY = 0;

        Paint p = new Paint();

        // When the header is shown, the logo is scaled into a square tableRowHeightPx on each side
        // at (space8Px, space8Px). The cursor moves below that square even when getLogoBt()
        // returns null, so the title lands in the same place with or without a logo.
        if (showHeader) {
            Bitmap bitmap = getLogoBt();
            if (bitmap != null) {
                Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                int margin = space8Px;
                int width = tableRowHeightPx;
                int height = tableRowHeightPx;
                Rect target = new Rect(margin, margin, margin + width, margin + height);
                canvas.drawBitmap(bitmap, src, target, p);
            }
            currentY = space8Px + tableRowHeightPx;
        }


        String title = label.invoice;
        title = title.toUpperCase();

        p.reset();
        CommonUtils.setPaintColorFromResource(context, R.color.text_color, p);
        Paint.FontMetrics fm = CommonUtils.setTextSizeAndGetMetrics(space08, 25, p);

        float height = fm.descent - fm.ascent;
        // Ascent is negative, so subtracting it from the top gives the baseline that puts the
        // glyph tops at currentY + space8Px rather than above it.
        canvas.drawText(title, space8Px, currentY + space8Px - fm.ascent, p);

        // Advances by the margin plus the full ascent-to-descent height, so the next block starts
        // just below the title's descenders.
        currentY += space8Px + height;

        // The company name wraps inside half the content width minus space4. For example, a 600 px
        // view with space8Px 16 and space4 4 gives (600 - 32) / 2 - 4 = 280 px.
        if (showFooter && getCompanyInfo() != null) {
            TextPaint textPaint = new TextPaint();
            textPaint.setTextSize(space08 * 14.0f);
            textPaint.setColor(context.getResources().getColor(R.color.text_color));
            // save and restore keep the translate for the name from shifting anything drawn
            // afterwards.
            canvas.save();
            String desc = getCompanyInfo().name;
            if (!TextUtils.isEmpty(desc)) {
                StaticLayout staticLayout = new StaticLayout(desc, 0, desc.length(), textPaint, (int) ((getWidth() - space8Px * 2) / 2 - space4), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0, true);
                canvas.translate(space8Px, currentY);
                staticLayout.draw(canvas);

                // currentY grows by the wrapped height only when a name was drawn; a null or empty
                // name leaves it unchanged.
                int h = staticLayout.getHeight();
                currentY += h;
            }
            canvas.restore();
        }
    }

    @Override
    public final void drawLogo(Canvas canvas) {

        // Copies the cursor at entry into the inherited field scale before this method starts
        // advancing currentY.
        scale = currentY;

        Paint p = new Paint();

        CommonUtils.setPaintColorFromResource(context, R.color.text_color, p);


        p.setTextSize(space08 * 9f);
        // RIGHT alignment stays in effect for both the label and the amount draws in the summary
        // rows. Each label therefore ends at left and each amount ends at right.
        p.setTextAlign(Paint.Align.RIGHT);

        Paint.FontMetrics fm = p.getFontMetrics();
        float rowTextHeight = fm.descent - fm.ascent;
        float newLineSpace = space12;
        float padding = space24;
        float margin = space12;

        int centerX = getWidth() / 2;

        // For example, with width 600, space8Px 16 and space24 24: 568 / 4 = 142, then 142 + 300 -
        // 24 = 418 for left, and right = 568.
        float left = (getWidth() - space8Px * 2) / 4 + centerX - padding;
        float right = getWidth() - space8Px * 2;

        // Padding is added once here. Both the summary rows and the payment-instructions column
        // start from this currentY, which is not moved again until the first theme bar is drawn.
        currentY += padding;

        // Summary rows; currentY stays at the top of this section
        canvas.drawText(label.subtotal, left, currentY - fm.ascent, p);
        float originY = currentY;
        String amountStr = getCurrency() + "44.32";
        // Each call returns the bottom of the line it drew, and that value becomes the top of the
        // next label and amount, so the rows chain downward.
        float rowY = CommonUtils.drawTextLineWithSpacing(originY, fm.ascent, canvas, amountStr, right, p, originY, rowTextHeight, newLineSpace);

        canvas.drawText(label.discount, left, rowY - fm.ascent, p);
        originY = rowY;
        amountStr = getCurrency() + "12.00";
        rowY = CommonUtils.drawTextLineWithSpacing(originY, fm.ascent, canvas, amountStr, right, p, originY, rowTextHeight, newLineSpace);

        canvas.drawText(label.tax, left, rowY - fm.ascent, p);
        originY = rowY;
        amountStr = getCurrency() + "56.32";

        rowY = CommonUtils.drawTextLineWithSpacing(originY, fm.ascent, canvas, amountStr, right, p, originY, rowTextHeight, newLineSpace);

        canvas.drawText(label.paid, left, rowY - fm.ascent, p);
        originY = rowY;
        amountStr = getCurrency() + "10.00";
        rowY = CommonUtils.drawTextLineWithSpacing(originY, fm.ascent, canvas, amountStr, right, p, originY, rowTextHeight, newLineSpace);


        // The total band runs from the middle plus space8 to the right margin and is 4 × space8
        // tall, filled with the theme color taken from pdfColors at getThemeColor().
        p.setColor(pdfColors[getThemeColor()]);
        canvas.drawRect(getWidth() / 2 + space8, rowY, getWidth() - space8Px, rowY + space8 * 4, p);

        // Theme indexes 3, 4 and 6 switch the total text to white, and every other index uses
        // text_color. drawFooter's header applies the same rule but also includes index 2.
        if (getThemeColor() == 3 || getThemeColor() == 4 || getThemeColor() == 6) {
            CommonUtils.setPaintColorFromResource(context, R.color.white, p);
        } else {
            CommonUtils.setPaintColorFromResource(context, R.color.text_color, p);
        }

        p.setTextSize(space08 * 16f);
        p.setTypeface(Typeface.DEFAULT_BOLD);

        Paint.FontMetrics fm16 = p.getFontMetrics();
        float totalTextHeight = fm16.descent - fm16.ascent;
        float paddingTotal = space18;
        // Places the baseline so the text is vertically centered on rowY + space18. For example,
        // with rowY 200, space18 18, ascent -30 and descent 8, the height is 38 and the baseline
        // is 200 + 18 + 19 - 8 = 229.
        float y = rowY + paddingTotal + totalTextHeight / 2 - fm16.descent;

        p.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(label.total, getWidth() / 2 + space8 + space8Px, y, p);

        StringBuilder totalPriceSb = CommonUtils.newBuilderWithAlign(p, Paint.Align.RIGHT);
        totalPriceSb.append(getCurrency()).append("66.32");
        String totalPriceStr = totalPriceSb.toString();
        canvas.drawText(totalPriceStr, right, y, p);
        // Bottom of the total band; it is one of the two heights compared at the end to size the
        // theme bar.
        float irBottomY = rowY + space8 * 4;

        p.setTextAlign(Paint.Align.LEFT);
        CommonUtils.setPaintColorFromResource(context, R.color.text_color, p);


        p.setTypeface(Typeface.DEFAULT);
        left = space8Px + newLineSpace;
        String piStr = "Payment Instructions";

        // Starts from the same top as the summary rows, so the payment instructions sit in the
        // left half beside the totals. The heading still uses the size-16 text, which is why fm16
        // and totalTextHeight describe it.
        float irY = currentY + space6;
        float bottomY = CommonUtils.drawTextLine(irY, fm16.ascent, canvas, piStr, left, p, currentY, totalTextHeight);

        float leftPaddingY = bottomY + newLineSpace;
        // The size drops back to 9 here, so fm and rowTextHeight match the bank lines that follow.
        p.setTextSize(space08 * 9f);
        originY = leftPaddingY;
        bottomY = CommonUtils.drawTextLineWithSpacing(originY, fm.ascent, canvas, "Bank Transfer", left, p, originY, rowTextHeight, space4);
        // Bank Name
        float rightX = (getWidth() - space8Px * 2) / 4 + left - space8;
        String bankNameStr = new StringBuilder().append(label.bank).append(":").toString();
        canvas.drawText(bankNameStr, left, bottomY - fm.ascent, p);
        originY = bottomY;
        bottomY = CommonUtils.drawTextLineWithSpacing(originY, fm.ascent, canvas, "Jemmery", rightX, p, originY, rowTextHeight, space4);
        StringBuilder sb = new StringBuilder();
        // Account
        String accountNameStr = sb.append(label.payee).append(":").toString();
        canvas.drawText(accountNameStr, left, bottomY - fm.ascent, p);
        originY = bottomY;
        bottomY = CommonUtils.drawTextLineWithSpacing(originY, fm.ascent, canvas, "SNB.", rightX, p, originY, rowTextHeight, space4);
        sb = new StringBuilder();
        // Routing
        String routingNameStr = sb.append(label.accountNumber).append(":").toString();
        canvas.drawText(routingNameStr, left, bottomY - fm.ascent, p);

        originY = bottomY;
        bottomY = CommonUtils.drawTextLine(originY, fm.ascent, canvas, "2210 2383 9219 328", rightX, p, originY, rowTextHeight);

        // Bottom of the left column when the PayPal block is skipped; it is replaced only when
        // that block is drawn.
        float paypalBottomY = bottomY + space8;
        bottomY = paypalBottomY;
        Log.e("showPaypal", showPaypal + "  " + currencyIndex);

        clickLeft = 0;
        clickTop = 0;
        clickRight = 0;
        clickBottom = 0;

        // The PayPal block needs both showPaypal and a currencyIndex above 0. Otherwise the click
        // fields keep the zeros set just above, and taps are ignored.
        if (showPaypal && currencyIndex > 0) {
            originY = bottomY;
            bottomY = CommonUtils.drawTextLineWithSpacing(originY, fm.ascent, canvas, "Pay by PayPal", left, p, originY, rowTextHeight, space4);

            // Receiving Account
            p.setColor(context.getResources().getColor(R.color.text_color));
            sb = new StringBuilder();
            String txtReceivingAccount = CommonUtils.appendResourceString(context, R.string.receiving_account, sb, ":");
            canvas.drawText(txtReceivingAccount, left, bottomY - fm.ascent, p);

            originY = bottomY;
            bottomY = CommonUtils.drawTextLine(originY, fm.ascent, canvas, "abc@email.com", rightX, p, originY, rowTextHeight);


            // Button
            bottomY += space8;

            p.setColor(context.getResources().getColor(R.color.gold));
            // The button spans from left to the view's horizontal center and is space24 tall.
            canvas.drawRect(left, bottomY, getWidth() / 2, bottomY + space24, p);
            // Records the button bounds for onTouchEvent. They are reset to 0 above, so draws that
            // skip this block leave no bounds.
            clickLeft = left;
            clickTop = bottomY;
            clickRight = getWidth() / 2;
            clickBottom = bottomY + space24;

            float btnRight = getWidth() / 2;
            float btnW = btnRight - left;

            p.setTextAlign(Paint.Align.RIGHT);
            p.setTextSize(space08 * 12f);
            int sw = 4;
            p.setStrokeWidth(sw);

            p.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD_ITALIC));
            p.setColor(context.getResources().getColor(R.color.pal_color));

            Paint.FontMetrics btnFm = p.getFontMetrics();
            float btnTextHeight = btnFm.descent - btnFm.ascent;

            // x is the button's horizontal center. "Pal" is drawn right-aligned to end there, and
            // "Pay" is drawn right-aligned at x minus the measured width of "Pal", so the two
            // words abut with the join near the center.
            float x = btnW / 2 + left;
            y = bottomY + margin + btnTextHeight / 2 - fm16.descent;

            canvas.drawText("Pal", x, y, p);

            Rect rect = new Rect();
            String pay = "Pay";
            String pal = "Pal";
            // 3 is the length of "Pal", so the bounds cover the whole word.
            p.getTextBounds(pal, 0, 3, rect);
            int w = rect.width();

            CommonUtils.setPaintColorFromResource(context, R.color.pay_color, p);
            canvas.drawText(pay, x - w, y, p);

            // Checkout
            p.reset();
            p.setTextAlign(Paint.Align.LEFT);
            CommonUtils.setPaintColorFromResource(context, R.color.text_color, p);
            p.setTextSize(space08 * 9f);
            // Starts just right of the center at x + space2, directly after "Pal", using the
            // size-9 metrics for vertical centering.
            canvas.drawText("Checkout", x + space2, bottomY + margin + rowTextHeight / 2 - fm.descent, p);

            // Moves past the button, whose height is space24, plus a small gap before the centered
            // tagline.
            bottomY += space24 + space2;
            p.setTypeface(Typeface.DEFAULT);
            p.setTextSize(space08 * 7f);
            CommonUtils.setPaintColorFromResource(context, R.color.title_gray, p);
            p.setTextAlign(Paint.Align.CENTER);

            Paint.FontMetrics smallFm = p.getFontMetrics();
            float smallTextHeight = smallFm.descent - smallFm.ascent;
            irY = bottomY;
            bottomY = CommonUtils.drawTextLine(irY, smallFm.ascent, canvas, "The safer, easier way to pay", x, p, irY, smallTextHeight);

            bottomY += space24;
            p.reset();
            p.setTextAlign(Paint.Align.LEFT);
            CommonUtils.setPaintColorFromResource(context, R.color.text_color, p);
            p.setTextSize(space08 * 9f);
            originY = bottomY;
            float otherPaymentInstructions = CommonUtils.drawTextLine(originY, fm.ascent, canvas, "Other payment instructions.", left, p, originY, rowTextHeight);

            // The left column ends space6 below the last PayPal text line, which replaces the
            // earlier bank-block bottom.
            paypalBottomY = otherPaymentInstructions + space6;
        }

        // The theme bar runs from the section top down to whichever column ends lower, the total
        // band or the payment column. For example, irBottomY 260 and paypalBottomY 410 give a bar
        // down to 410, and the cursor moves to 410 + 2 × space16.
        float max = Math.max(irBottomY, paypalBottomY);
        p.reset();
        p.setColor(pdfColors[getThemeColor()]);

        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(space4);
        canvas.drawLine(space8Px, currentY, space8Px, max, p);
        currentY = space16 * 2 + max;

        p.reset();
        CommonUtils.setPaintColorFromResource(context, R.color.text_color, p);
        p.setTextSize(space08 * 12f);

        float top = currentY + space6;
        left = space8Px + newLineSpace;

        // Comments are drawn only when the text is non-empty. sub is the title's bottom plus
        // space2, and top ends space18 below the comment text.
        if (!TextUtils.isEmpty(comments)) {
            String title = label.comments;
            float sub = CommonUtils.drawTextLine(top, fm16.ascent, canvas, title, left, p, top, totalTextHeight) + space2;

            p.setTextSize(space08 * 9f);
            top = CommonUtils.drawTextLine(sub, fm.ascent, canvas, comments, left, p, sub, rowTextHeight) + space18;
        }

        // Terms need both showComments and non-empty conditions. They are wrapped with a
        // StaticLayout across the content width minus newLineSpace, for example 600 - 32 - 12 =
        // 556 px.
        if (showComments && !TextUtils.isEmpty(conditions)) {
            p.setTextSize(space08 * 12f);

            String title = label.termsConditions;

            float sub = CommonUtils.drawTextLine(top, fm16.ascent, canvas, title, left, p, top, totalTextHeight) + space2;

            TextPaint tp = new TextPaint();
            CommonUtils.setTextPaintColorFromResource(context, R.color.text_color, tp);
            tp.setTextSize(space08 * 9f);

            int w = (int) (getWidth() - space8Px * 2 - newLineSpace);

            StaticLayout staticLayout = new StaticLayout(conditions, tp, w, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0, true);
            canvas.save();
            canvas.translate(left, sub);
            staticLayout.draw(canvas);

            canvas.restore();
            // The next position is the layout's bottom plus space6, measured from the translated
            // origin sub.
            top = sub + staticLayout.getHeight() + space6;
        }

        p.reset();
        p.setColor(pdfColors[getThemeColor()]);

        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(space4);
        // The second theme bar covers comments and terms. When neither is drawn, top is still
        // currentY + space6, so the bar is only space6 long.
        canvas.drawLine(space8Px, currentY, space8Px, top, p);

        currentY = top;

        if (showSignature) {

            p.reset();
            Bitmap bitmap = getSigBt();
            if (bitmap != null) {
                // Keeps the aspect ratio while fixing the height at space36. For example, a
                // 300×100 bitmap with space36 36 has ratio 3 and is drawn 108 px wide.
                double ratio = bitmap.getWidth() * 1.0 / bitmap.getHeight();
                currentY = currentY + space16 * 2;

                float imgHeight = space36;
                int width = bitmap.getWidth();

                int height = bitmap.getHeight();
                Rect src = new Rect(0, 0, width, height);

                // The image is right-aligned so that it ends at getWidth() - 2 × space8Px.
                int targetLeft = getWidth() - space8Px * 2 - (int) (ratio * imgHeight);
                int targetTop = (int) currentY;
                int targetRight = getWidth() - space8Px * 2;
                int targetBottom = (int) (currentY + imgHeight);
                Rect target = new Rect(targetLeft, targetTop, targetRight, targetBottom);
                canvas.drawBitmap(bitmap, src, target, p);

                currentY = currentY + imgHeight + space24;


                p.reset();
                p.setTextSize(space08 * 9f);
                CommonUtils.setPaintColorFromResource(context, R.color.text_color, p);
                p.setTextAlign(Paint.Align.RIGHT);
                // The text under the signature is right-aligned at the same edge as the image, and
                // the cursor then ends rowTextHeight + space8Px below it.
                canvas.drawText("2021.03.27", getWidth() - space8Px * 2, currentY - fm.ascent, p);
                currentY = currentY + rowTextHeight + space8Px;
            }
        }
        canvas.save();
    }

    @Override
    public final void drawBody(Canvas canvas) {

        // Tracks the bottom of the company block, starting at the top margin. It is compared with
        // currentY so the info rows start below whichever of the title or the company block is
        // lower.
        float offsetY2 = space8Px;
        float gap = space08;

        getWidth();

        Paint infoPaint = new Paint();
        CommonUtils.setPaintColorFromResource(context, R.color.text_color, infoPaint);
        infoPaint.setTextSize(space08 * 9f);
        infoPaint.setTextAlign(Paint.Align.RIGHT);

        Paint.FontMetrics fm = infoPaint.getFontMetrics();
        float rowTextHeight = fm.descent - fm.ascent;

        CompanyInfo companyInfo = getCompanyInfo();
        if (companyInfo != null) {
            String companyName = companyInfo.name;
            String address = companyInfo.address0;
            String address2 = companyInfo.address1;
            String address3 = companyInfo.address2;
            String email = companyInfo.email;
            String phoneNumber = companyInfo.phone;
            String letter = companyInfo.fax;
            String taxNumber = companyInfo.taxId;
            String tax = companyInfo.taxName;

            // Falls back to the R.string.tax_id label when the company has no tax name.
            if (TextUtils.isEmpty(tax)) {
                tax = context.getResources().getString(R.string.tax_id);
            }

            TextPaint textPaint = new TextPaint();
            CommonUtils.setTextPaintColorFromResource(context, R.color.text_color, textPaint);
            textPaint.setTextSize(space08 * 9f);

            textPaint.setTextAlign(Paint.Align.RIGHT);
            int width = (int) ((getWidth() - space8Px * 2) / 2 - space4);
            canvas.save();

            // Moves the origin to the right margin. With the RIGHT-aligned TextPaint, each line of
            // the layouts ends at this x, and each drawn entry moves the origin down by its height
            // plus gap.
            canvas.translate(getWidth() - space8Px, space8Px);

            if (!TextUtils.isEmpty(companyName)) {
                StaticLayout staticLayout = new StaticLayout(companyName, 0, companyName.length(), textPaint, width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0, true);
                staticLayout.draw(canvas);

                int h = staticLayout.getHeight();

                // offsetY2 and the translate advance by the same amount, so offsetY2 always
                // mirrors the origin's vertical position.
                offsetY2 += h + gap;
                canvas.translate(0, h + gap);
            }

            if (!TextUtils.isEmpty(address)) {
                StaticLayout staticLayout = new StaticLayout(address, 0, address.length(), textPaint, width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0, true);
                staticLayout.draw(canvas);

                int h = staticLayout.getHeight();
                offsetY2 += h + gap;
                canvas.translate(0, h + gap);
            }

            if (!TextUtils.isEmpty(address2)) {
                StaticLayout staticLayout = new StaticLayout(address2, 0, address2.length(), textPaint, width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0, true);
                staticLayout.draw(canvas);
                int h = staticLayout.getHeight();
                offsetY2 += h + gap;
                canvas.translate(0, h + gap);
            }

            if (!TextUtils.isEmpty(address3)) {
                StaticLayout staticLayout = new StaticLayout(address3, 0, address3.length(), textPaint, width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0, true);
                staticLayout.draw(canvas);
                int h = staticLayout.getHeight();
                offsetY2 += h + gap;
                canvas.translate(0, h + gap);
            }

            if (!TextUtils.isEmpty(email)) {
                StaticLayout staticLayout = new StaticLayout(email, 0, email.length(), textPaint, width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0, true);
                staticLayout.draw(canvas);
                int h = staticLayout.getHeight();
                offsetY2 += h + gap;
                canvas.translate(0, h + gap);
            }

            if (!TextUtils.isEmpty(phoneNumber)) {
                StaticLayout staticLayout = new StaticLayout(phoneNumber, 0, phoneNumber.length(), textPaint, width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0, true);
                staticLayout.draw(canvas);
                int h = staticLayout.getHeight();
                offsetY2 += h + gap;
                canvas.translate(0, h + gap);
            }

            if (!TextUtils.isEmpty(letter)) {
                StaticLayout staticLayout = new StaticLayout(letter, 0, letter.length(), textPaint, width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0, true);
                staticLayout.draw(canvas);
                int h = staticLayout.getHeight();
                offsetY2 += h + gap;
                canvas.translate(0, h + gap);
            }

            // The tax line also needs showTitle. As the last entry, it adds its height without the
            // trailing gap.
            if (!TextUtils.isEmpty(taxNumber) && showTitle) {
                String taxStr = TextHelper.concatThree(tax, ": ", taxNumber);
                StaticLayout staticLayout = new StaticLayout(taxStr, 0, taxStr.length(), textPaint, width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0, true);
                staticLayout.draw(canvas);
                int h = staticLayout.getHeight();
                offsetY2 += h;
            }

            // Undoes all the translations above so the rows below draw in view coordinates.
            canvas.restore();
        }

        // For example, if currentY is 120 from the title and offsetY2 is 260 from a long company
        // block, the rows start at 260 + space24. The same top is also stored in the inherited
        // field offsetX.
        float top = Math.max(currentY, offsetY2);
        top += space24;

        currentY = top;
        offsetX = top;

        // Three columns: detail labels at center + space12, detail values at three quarters of the
        // width, and bill-to values at a quarter. For a 600 px view these are 312, 450 and 150.
        float x = getWidth() / 2 + space12;
        float x2 = getWidth() / 4 * 3;
        float valueColumnX = getWidth() / 4;

        infoPaint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(label.billTo, space8Px + space12, currentY - fm.ascent, infoPaint);

        canvas.drawText("Nano Bli", valueColumnX, currentY - fm.ascent, infoPaint);
        canvas.drawText(label.invoiceNumber, x, currentY - fm.ascent, infoPaint);
        canvas.drawText("#21", x2, currentY - fm.ascent, infoPaint);

        String secondLine = "(100) 888-8888";
        currentY += gap + rowTextHeight;

        canvas.drawText(secondLine, valueColumnX, currentY - fm.ascent, infoPaint);
        canvas.drawText(label.invoiceDate, x, currentY - fm.ascent, infoPaint);
        canvas.drawText("Dec 16, 2020", x2, currentY - fm.ascent, infoPaint);

        String addressStr = "2010 Park Blvd";
        currentY += gap + rowTextHeight;
        // dueY is where the due-date row goes. When the terms row is hidden it stays on this line;
        // otherwise it takes the position drawTextLineWithSpacing returns after the terms line.
        float dueY = currentY;
        canvas.drawText(addressStr, valueColumnX, currentY - fm.ascent, infoPaint);

        if (showLogo) {
            canvas.drawText(label.terms, x, currentY - fm.ascent, infoPaint);
            dueY = CommonUtils.drawTextLineWithSpacing(currentY, fm.ascent, canvas, "NET 25", x2, infoPaint, dueY, gap, rowTextHeight);
        }
        String address2Str = "Oakland, CA 94606";
        currentY += gap + rowTextHeight;
        canvas.drawText(address2Str, valueColumnX, currentY - fm.ascent, infoPaint);

        if (showTotal) {
            canvas.drawText(label.dueDate, x, dueY - fm.ascent, infoPaint);
            canvas.drawText("Jan 10, 2021", x2, dueY - fm.ascent, infoPaint);
        }

        String address3Str = "USA";
        currentY += gap + rowTextHeight;
        canvas.drawText(address3Str, valueColumnX, currentY - fm.ascent, infoPaint);
        // The extra rowTextHeight lets the bars below reach past the last row's text.
        currentY += rowTextHeight;


        infoPaint.setColor(pdfColors[getThemeColor()]);

        infoPaint.setStyle(Paint.Style.STROKE);
        infoPaint.setStrokeWidth(space08 * 3f);
        // Two theme bars frame the section, one at the left margin and one at the center, from top
        // down to the cursor.
        canvas.drawLine(space8Px, top, space8Px, currentY, infoPaint);
        canvas.drawLine(getWidth() / 2, top, getWidth() / 2, currentY, infoPaint);
        canvas.save();
    }


    @Override
    public final void drawFooter(Canvas canvas) {

        float pace8 = space8Px;

        float offsetY = currentY;

        // The header band starts space12 below the cursor and is space18 tall; this.offsetY keeps
        // its top.
        float top = offsetY + space12;
        float bottom = top + space18;
        int width = getWidth();

        float right = width - pace8;
        float left = pace8;

        offsetY = top;
        this.offsetY = offsetY;

        // Counts the columns that share the right half: one for the amount column, which is always
        // drawn, plus one for each enabled flag. For example, with width 600 and pace8 16, w =
        // 536; with all three flags on, the count is 4, so splitX = 268 / 4 = 67.
        int concatQty = 1;

        if (showDiscount) {
            concatQty++;
        }
        if (showQty) {
            concatQty++;
        }
        if (showAmount) {
            concatQty++;
        }

        float w = getWidth() - pace8 * 4;

        float x1 = left + pace8;
        // The description column starts 3/10 of the way into the left half: 268 × 0.3 = 80.4 past
        // x1 = 32, giving 112.4.
        float x2 = x1 + w / 2 * 3f / 10;
        int splitX = (int) w / 2 / concatQty;
        /** 画表格头 **/

        int pos = 0;

        Paint headerPaint = new Paint();

        headerPaint.setColor(pdfColors[getThemeColor()]);
        canvas.drawRect(pace8, top, right, bottom, headerPaint);


        currentY = bottom;
        // Theme indexes 2, 3, 4 and 6 use white header text; every other index uses text_color.
        if (getThemeColor() == 2 || getThemeColor() == 3 || getThemeColor() == 4 || getThemeColor() == 6) {

            CommonUtils.setPaintColorFromResource(context, R.color.white, headerPaint);
        } else {
            CommonUtils.setPaintColorFromResource(context, R.color.text_color, headerPaint);
        }

        Paint.FontMetrics fm = CommonUtils.setTextSizeAndGetMetrics(space08, 9f, headerPaint);
        float textHeight = fm.descent - fm.ascent;


        // Centers the text vertically in the header band by placing the baseline half a text
        // height below the band's middle, minus the descent.
        float baseLine = (bottom - top) / 2 + top + (textHeight) / 2 - fm.descent;

        // showTax adds an item-code column at x1 and moves the description to x2 + space8.
        if (showTax) {
            canvas.drawText(label.itemCode, x1, baseLine, headerPaint);
            canvas.drawText(label.description, x2 + space8, baseLine, headerPaint);
        } else {
            canvas.drawText(label.description, x1, baseLine, headerPaint);
        }

        headerPaint.setTextAlign(Paint.Align.CENTER);

        // Column pos is centered at getWidth() / 2 + splitX × pos + splitX / 2. For example, with
        // width 600 and splitX 67, pos 0, 1 and 2 give 333, 400 and 467, and the amount column
        // sits at 600 - 32 - 33 = 535.
        if (showAmount) {
            canvas.drawText(label.unitPrice, splitX * pos + getWidth() / 2 + splitX / 2, baseLine, headerPaint);
            pos++;
        }
        if (showQty) {
            canvas.drawText(label.quantity, splitX * pos + getWidth() / 2 + splitX / 2, baseLine, headerPaint);
            pos++;
        }
        if (showDiscount) {
            canvas.drawText(label.discount, splitX * pos + getWidth() / 2 + splitX / 2, baseLine, headerPaint);
        }
        canvas.drawText(label.amount, getWidth() - pace8 * 2 - splitX / 2, baseLine, headerPaint);

        /** 绘制表格body **/
        float itemHeight = space8;

        List<Map<String, String>> list = getData();

        // Each row draws the name line and then a gray wrapped description below it. The row is
        // textHeight + description height + 2 × itemHeight tall, and the loop ends by moving
        // currentY to the row's bottom and drawing a divider there.
        for (int i = 0; i < list.size(); i++) {

            top = currentY + itemHeight;

            Map<String, String> dataMap = list.get(i);
            String itemName = dataMap.get("name");
            String itemDes = dataMap.get("description");
            String itemAmount = dataMap.get("amount");
            String itemDiscount = dataMap.get("discount");

            CommonUtils.setPaintColorFromResource(context, R.color.text_color, headerPaint);
            headerPaint.setTextAlign(Paint.Align.LEFT);

            if (showTax) {
                left = x1;
                baseLine = top - fm.ascent;
                String itemCode = dataMap.get("itemCode");
                canvas.drawText(itemCode, left, baseLine, headerPaint);
                canvas.drawText(itemName, x2 + space8, baseLine, headerPaint);

                float titleBottom = top + textHeight;


                canvas.save();
                TextPaint textPaint = new TextPaint();
                textPaint.setTextSize(space08 * 9f);
                CommonUtils.setTextPaintColorFromResource(context, R.color.title_gray, textPaint);
                textPaint.setTextAlign(Paint.Align.LEFT);

                // With the code column, the description gets 7/10 of the left half minus space16.
                // For example, 536 / 2 × 7 / 10 = 187.6, minus 16 gives 171 px after truncation.
                StaticLayout staticLayout2 = new StaticLayout(itemDes, textPaint, (int) (1f * w / 2 * 7 / 10 - space16), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0, true);
                canvas.translate(x2 + space8, titleBottom);
                staticLayout2.draw(canvas);

                canvas.restore();

                top = titleBottom + staticLayout2.getHeight();
                top += itemHeight;
            } else {
                baseLine = top - fm.ascent;
                canvas.drawText(itemName, x1, baseLine, headerPaint);

                float titleBottom = top + textHeight;


                canvas.save();
                TextPaint textPaint = new TextPaint();
                textPaint.setTextSize(space08 * 9f);
                CommonUtils.setTextPaintColorFromResource(context, R.color.title_gray, textPaint);
                textPaint.setTextAlign(Paint.Align.LEFT);

                // Without the code column, the description gets the whole left half minus space16,
                // for example 268 - 16 = 252 px.
                StaticLayout staticLayout2 = new StaticLayout(itemDes, textPaint, (int) (1f * w / 2 - space16), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0, true);
                canvas.translate(x1, titleBottom);
                staticLayout2.draw(canvas);

                canvas.restore();

                top = titleBottom + staticLayout2.getHeight();
                top += itemHeight;
            }


            // Restarting pos at 0 makes the row values fill the same column slots as the header
            // labels, in the same order.
            pos = 0;

            headerPaint.setTextAlign(Paint.Align.CENTER);
            if (showAmount) {
                String priceStr = dataMap.get("unit_price");


                // pos is 0 here, so the center formula reduces to the middle plus half a column.
                canvas.drawText(getCurrency() + priceStr, getWidth() / 2 + splitX / 2, baseLine, headerPaint);
                pos++;
            }
            if (showQty) {
                String qtyStr = dataMap.get("qty");
                // Uses the same splitX, pos, center and half-column values as the header, passed
                // to CommonUtils.multiplyAdd.
                canvas.drawText(qtyStr, CommonUtils.multiplyAdd(splitX, pos, getWidth() / 2, splitX / 2), baseLine, headerPaint);
                pos++;
            }
            if (showDiscount) {
                String taxStr = dataMap.get("tax");
                canvas.drawText(taxStr, CommonUtils.multiplyAdd(pos, splitX, getWidth() / 2, splitX / 2), baseLine, headerPaint);
            }

            canvas.drawText(getCurrency() + itemAmount, getWidth() - pace8 * 2 - splitX / 2, baseLine, headerPaint);

            // A non-empty item discount is shown in parentheses one text height below the amount,
            // in the same column.
            if (!TextUtils.isEmpty(itemDiscount)) {
                StringBuilder sb = new StringBuilder().append("(").append(getCurrency()).append(itemDiscount).append(")");
                String itemDiscountDes = sb.toString();
                canvas.drawText(itemDiscountDes, getWidth() - pace8 * 2 - splitX / 2, baseLine + textHeight, headerPaint);
            }

            currentY = top;
            // Divider drawn at the row's bottom in line_color, spanning both margins.
            CommonUtils.setPaintColorFromResource(context, R.color.line_color, headerPaint);
            canvas.drawLine(pace8, currentY, getWidth() - pace8, currentY, headerPaint);
        }
        canvas.save();
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {

        // Only ACTION_DOWN is tested, using strict comparisons against the bounds that drawLogo
        // recorded on its last draw.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            float x = event.getX();
            float y = event.getY();

            // Tap inside the PayPal button area
            if (x > clickLeft && x < clickRight && y > clickTop && y < clickBottom) {
                if (payPalClickListener != null) {
                    payPalClickListener.onPayPalClick();
                }
            }
        }


        // The base implementation's result is returned whether or not the button was hit, so
        // firing the listener does not by itself consume the event.
        return super.onTouchEvent(event);
    }
}
