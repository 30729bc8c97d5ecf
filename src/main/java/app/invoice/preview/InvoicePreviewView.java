/*
 * Renders a preview invoice onto a Canvas in sections: a colored header band with logo, title and
 * company details, a bill-to and info block, an item table, then totals, payment instructions,
 * comments, terms and a signature. Most fields are fixed sample literals; table rows come from
 * getData(), and labels, flags, spacing values, colors and bitmaps come from inherited members.
 * The four draw methods share the currentY cursor. drawTitle sets it to the header band's height,
 * and each other method starts from its current value and leaves it at the bottom of what it drew,
 * so sections stack down the page in call order. drawLogo records the bounds of the payment button
 * it draws, and onTouchEvent tests each touch-down against them to fire payPalClickListener.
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

import com.elnovel.invoicepro.a.R;

import model.CompanyInfo;
import app.invoice.draw.CommonUtils;
import app.settings.listeners.TextHelper;

import java.util.List;
import java.util.Map;

public final class InvoicePreviewView extends InvoicePreview {
    /**
     * Kept for the color and string resource lookups that every draw method makes.
     */
    public Context context;
    /**
     * Vertical drawing cursor shared by all four draw methods; it starts at 0 and drawTitle
     * overwrites it with the header band height.
     */
    public float currentY = 0;
    /**
     * Bounds of the payment button, written only when drawLogo draws it; while all four stay 0,
     * the strict comparisons in onTouchEvent can never match.
     */
    public float linkRight = 0;
    public float linkTop = 0;
    public float linkLeft = 0;
    public float linkBottom = 0;

    public InvoicePreviewView(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Draws the lower part of the invoice, starting space24 below currentY: a right-hand totals
     * column and a left-hand payment instructions column side by side, then comments, terms and
     * signature across the full width. The two columns keep their own y values, totalsY and
     * instructionY, and currentY resumes below the lower one. Amounts and account details are
     * fixed literals; labels, currency, flags and the signature bitmap come from inherited
     * members.
     */
    @Override
    public final void drawLogo(Canvas canvas) {
        float dividerSize = getWidth() - space8Px * 2;
        float titleSize = 9 * space08;
        float blankSize = space12;
        // The totals column starts three fifths of the way across the content width. Example: 584
        // / 5 * 3 = 350.4, so labels start at x 358.4, while amounts are right-aligned at
        // getWidth() - space8Px.
        float halfSize = dividerSize / 5 * 3;
        Paint mPaint = new Paint();
        CommonUtils.setPaintColorFromResource(context, R.color.text_color, mPaint);
        mPaint.setTextSize(titleSize);
        mPaint.setTextAlign(Paint.Align.LEFT);
        Paint.FontMetrics metrics = mPaint.getFontMetrics();
        // Full height of one 9-size line; metrics and lineHeight from here are reused for every
        // later 9-size line, even after the paint's size has changed.
        float lineHeight = metrics.descent - metrics.ascent;
        currentY += space24;
        // The section's starting y is stored in the inherited scale field.
        scale = currentY;
        // the totals column runs beside the payment instructions, both start at currentY
        float totalsY = currentY;

        /******* totals *********/
        canvas.drawText(label.subtotal, space8Px + halfSize, totalsY - metrics.ascent, mPaint);

        // Each row draws its label first and then its right-aligned amount, so both share totalsY
        // before the helper advances it.
        String money1 = CommonUtils.newBuilderWithAlign(mPaint, Paint.Align.RIGHT)
                .append(getCurrency()).append("44.32").toString();
        // The returned y becomes the top of the next row, so the label and the amount must both be
        // drawn before this call.
        totalsY = CommonUtils.drawTextLineWithSpacing(totalsY, metrics.ascent, canvas, money1, getWidth() - space8Px, mPaint, totalsY, lineHeight, blankSize);

        // Alignment is set back to LEFT before every label, so the label starts at the column's
        // left edge whatever the previous amount used.
        mPaint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(label.tax, space8Px + halfSize, totalsY - metrics.ascent, mPaint);

        String money2 = CommonUtils.newBuilderWithAlign(mPaint, Paint.Align.RIGHT)
                .append(getCurrency()).append("12.00").toString();
        totalsY = CommonUtils.drawTextLineWithSpacing(totalsY, metrics.ascent, canvas, money2, getWidth() - space8Px, mPaint, totalsY, lineHeight, blankSize);

        mPaint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(label.total, space8Px + halfSize, totalsY - metrics.ascent, mPaint);

        String money3 = CommonUtils.newBuilderWithAlign(mPaint, Paint.Align.RIGHT)
                .append(getCurrency()).append("56.32").toString();
        totalsY = CommonUtils.drawTextLineWithSpacing(totalsY, metrics.ascent, canvas, money3, getWidth() - space8Px, mPaint, totalsY, lineHeight, blankSize);
        mPaint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(label.paid, space8Px + halfSize, totalsY - metrics.ascent, mPaint);

        String money4 = CommonUtils.newBuilderWithAlign(mPaint, Paint.Align.RIGHT)
                .append(getCurrency()).append("10.00").toString();
        totalsY = CommonUtils.drawTextLineWithSpacing(totalsY, metrics.ascent, canvas, money4, getWidth() - space8Px, mPaint, totalsY, lineHeight, blankSize);

        // The rule under the four amounts uses the theme color; the STROKE style and space2 width
        // stay on the paint until the reset below.
        mPaint.setColor(pdfColors[getThemeColor()]);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(space2);
        canvas.drawLine(space8Px + halfSize, totalsY, getWidth() - space8Px, totalsY, mPaint);

        totalsY += space2;
        // Reset clears the stroke style, width and color before the bold balance row is set up.
        mPaint.reset();

        CommonUtils.setPaintColorFromResource(context, R.color.text_color, mPaint);
        mPaint.setTextSize(14 * space08);
        mPaint.setTextAlign(Paint.Align.LEFT);
        mPaint.setTypeface(Typeface.DEFAULT_BOLD);
        Paint.FontMetrics boldMetrics = mPaint.getFontMetrics();
        float boldLineHeight = boldMetrics.descent - boldMetrics.ascent;

        // The baseline subtracts the negative ascent, so the bold text's top sits space6 below
        // totalsY, which is already space2 under the rule.
        float amountDueY = totalsY - boldMetrics.ascent + space6;
        canvas.drawText(label.balanceDue, space8Px + halfSize, amountDueY, mPaint);

        String money5 = CommonUtils.newBuilderWithAlign(mPaint, Paint.Align.RIGHT)
                .append(getCurrency()).append("46.32").toString();
        canvas.drawText(money5, getWidth() - space8Px, amountDueY, mPaint);

        // The thick closing rule goes below the balance row. Example: totalsY 300, boldLineHeight
        // 20 and space6 6 give 300 + 20 + 12 = 332.
        totalsY = space6 * 2 + (totalsY + boldLineHeight);
        mPaint.setColor(pdfColors[getThemeColor()]);
        mPaint.setStrokeWidth(space4);
        canvas.drawLine(space8Px + halfSize, totalsY, getWidth() - space8Px, totalsY, mPaint);

        /********* payment instructions ********/

        float instructionY = currentY;
        mPaint.setTextAlign(Paint.Align.LEFT);
        CommonUtils.setPaintColorFromResource(context, R.color.text_color, mPaint);
        mPaint.setTypeface(Typeface.DEFAULT);
        // The text size is still the 14 × space08 set for the amount-due line, which is why this
        // heading is measured with boldMetrics and boldLineHeight.
        instructionY = CommonUtils.drawTextLine(instructionY + space6, boldMetrics.ascent, canvas, "Payment Instructions", space8Px, mPaint, instructionY, boldLineHeight);
        instructionY += space12;

        mPaint.setTextSize(9 * space08);
        CommonUtils.setPaintColorFromResource(context, R.color.title_gray, mPaint);
        // Group headings use title_gray and the entries below them text_color.
        instructionY = CommonUtils.drawTextLineWithSpacing(instructionY, metrics.ascent, canvas, "Bank Transfer", space8Px, mPaint, instructionY, lineHeight, space4);
        // Values in this column start about a quarter of the content width in. Example: width 600
        // gives 584 / 4 + 8 = 154, minus space8.
        float tabBank = (getWidth() - space8Px * 2) / 4 + space8Px - space8;
        mPaint.setColor(context.getResources().getColor(R.color.text_color));
        // Each entry is a label at the left edge plus a value at tabBank on the same baseline;
        // only the value call advances instructionY.
        canvas.drawText(label.payee + ":", space8Px, instructionY - metrics.ascent, mPaint);

        instructionY = CommonUtils.drawTextLineWithSpacing(instructionY, metrics.ascent, canvas, "Alex Sample", tabBank, mPaint, instructionY, lineHeight, space4);
        canvas.drawText(label.bank + ":", space8Px, instructionY - metrics.ascent, mPaint);

        instructionY = CommonUtils.drawTextLineWithSpacing(instructionY, metrics.ascent, canvas, "SNB.", tabBank, mPaint, instructionY, lineHeight, space4);
        canvas.drawText(label.accountNumber + ":", space8Px, instructionY - metrics.ascent, mPaint);

        // The last bank line uses the helper without spacing and adds space8 itself before the
        // next group.
        instructionY = CommonUtils.drawTextLine(instructionY, metrics.ascent, canvas, "1234 5678 9012 345", tabBank, mPaint, instructionY, lineHeight) + space8;

        // The online payment group, its button and the closing note appear only when showPaypal is
        // set and currencyIndex is above 0; otherwise instructionY ends after the bank lines.
        if (showPaypal && currencyIndex > 0) {

            CommonUtils.setPaintColorFromResource(context, R.color.title_gray, mPaint);
            instructionY = CommonUtils.drawTextLineWithSpacing(instructionY, metrics.ascent, canvas, "Pay by PayPal", space8Px, mPaint, instructionY, lineHeight, space4);
            mPaint.setColor(context.getResources().getColor(R.color.text_color));
            canvas.drawText(CommonUtils.appendResourceString(context,R.string.receiving_account,new StringBuilder(), ":"), space8Px, instructionY - metrics.ascent, mPaint);

            instructionY = CommonUtils.drawTextLine(instructionY, metrics.ascent, canvas, "payer@mail.example", tabBank, mPaint, instructionY, lineHeight) + space8;

            //draw payPalClick
            float palHeight = space24;
            CommonUtils.setPaintColorFromResource(context, R.color.gold, mPaint);
            // The button spans from the left padding to the horizontal middle of the view and is
            // space24 tall. Example: width 600 gives x 8 to 300.
            canvas.drawRect(this.space8Px, instructionY, getWidth() / 2, instructionY + palHeight, mPaint);
            // The same rectangle is stored for onTouchEvent, which hit-tests touches against it.
            linkLeft = this.space8Px;
            linkTop = instructionY;
            linkRight = getWidth() / 2;
            linkBottom = palHeight + instructionY;

            // space8Px + paymentLeft / 2 is the button's horizontal center. Example: width 600
            // gives paymentLeft 292 and a center of 8 + 146 = 154, midway between 8 and 300.
            float paymentLeft = getWidth() / 2 - space8Px;
            // "Pal" is right-aligned at the button's center and "Pay" ends one "Pal" width further
            // left, so the two words meet at the center. The width is measured after the
            // bold-italic 12 × space08 settings so it matches what was drawn.
            mPaint.setTextAlign(Paint.Align.RIGHT);
            mPaint.setTextSize(12 * space08);
            mPaint.setStrokeWidth(4.0f);
            mPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD_ITALIC));
            mPaint.setColor(context.getResources().getColor(R.color.pal_color));
            Paint.FontMetrics payPalMetrics = mPaint.getFontMetrics();
            float palTextHeight = payPalMetrics.descent - payPalMetrics.ascent;
            // The baseline adds half the bold-italic text height to instructionY + space12 and
            // subtracts boldMetrics.descent, which places the words vertically inside the button.
            canvas.drawText("Pal", space8Px + paymentLeft / 2, space12 + instructionY + palTextHeight / 2 - boldMetrics.descent, mPaint);

            Rect rect = new Rect();
            String measureStr = "Pal";
            mPaint.getTextBounds(measureStr, 0, measureStr.length(), rect);
            int textWidth = rect.width();

            CommonUtils.setPaintColorFromResource(context, R.color.pay_color, mPaint);
            canvas.drawText("Pay", space8Px + paymentLeft / 2 - textWidth, space12 + instructionY + palTextHeight / 2 - boldMetrics.descent, mPaint);
            // Reset drops the bold-italic typeface, the 12 size and the RIGHT alignment before the
            // plain caption.
            mPaint.reset();

            CommonUtils.setPaintColorFromResource(context, R.color.text_color, mPaint);
            mPaint.setTextAlign(Paint.Align.LEFT);
            mPaint.setTextSize(9 * space08);
            // The caption starts space2 right of the center, just after the right-aligned word
            // that ends there.
            canvas.drawText("Checkout", space8Px + paymentLeft / 2 + space2, lineHeight / 2 + (space12 + instructionY) - metrics.descent, mPaint);

            // Moves past the button plus space2 for the centered note below it.
            instructionY += palHeight + space2;
            mPaint.setTypeface(Typeface.DEFAULT);
            mPaint.setTextSize(7 * space08);
            CommonUtils.setPaintColorFromResource(context, R.color.title_gray, mPaint);
            // The note is centered on the same x as the button's center.
            mPaint.setTextAlign(Paint.Align.CENTER);
            Paint.FontMetrics payPrompt = mPaint.getFontMetrics();
            instructionY = CommonUtils.drawTextLine(instructionY, payPrompt.ascent, canvas, "The safer, easier way to pay", space8Px + paymentLeft / 2, mPaint, instructionY, payPrompt.descent - payPrompt.ascent) + space12;

            mPaint.reset();
            mPaint.setTextAlign(Paint.Align.LEFT);
            CommonUtils.setPaintColorFromResource(context, R.color.text_color, mPaint);
            mPaint.setTextSize(9 * space08);
            instructionY = CommonUtils.drawTextLine(instructionY, metrics.ascent, canvas, "Other payment instructions.", space8Px, mPaint, instructionY, lineHeight);
        }

        // Everything below continues under whichever column ended lower. Example: totals ending at
        // 420 and instructions at 510 put currentY at 510 + space24.
        currentY = Math.max(totalsY, instructionY) + space24;

        /************** comment and terms *************/
        mPaint.setTextSize(12 * space08);

        // The comments block is skipped when comments is null or empty; its heading is spaced with
        // boldMetrics and its body with the 9-size metrics.
        if (!TextUtils.isEmpty(comments)) {
            String commentStr = label.comments;
            currentY = CommonUtils.drawTextLine(currentY, boldMetrics.ascent, canvas, commentStr, space8Px, mPaint, currentY, boldLineHeight) + space2;
            mPaint.setTextSize(9 * space08);
            CommonUtils.setPaintColorFromResource(context, R.color.title_gray, mPaint);
            currentY = CommonUtils.drawTextLine(currentY, metrics.ascent, canvas, comments, space8Px, mPaint, currentY, lineHeight);
        }

        // Terms are drawn only when showComments is set and conditions has text; the text is
        // wrapped with StaticLayout because it can run to several lines.
        if (showComments && !TextUtils.isEmpty(conditions)) {

            currentY += space18;
            mPaint.setTextSize(12 * space08);
            CommonUtils.setPaintColorFromResource(context, R.color.text_color, mPaint);
            String condition = label.termsConditions;
            currentY = CommonUtils.drawTextLine(currentY, boldMetrics.ascent, canvas, condition, space8Px, mPaint, currentY, boldLineHeight) + space2;

            TextPaint textPaint = new TextPaint();
            CommonUtils.setTextPaintColorFromResource(context, R.color.title_gray, textPaint);
            textPaint.setTextSize(9 * space08);

            // The wrap width is the content width less space12; with width 600 that is 584 -
            // space12.
            StaticLayout layout = new StaticLayout(
                    conditions, textPaint, (int) (getWidth() - space8Px * 2 - space12),
                    Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);

            // The layout draws at its own origin, so the canvas is translated to the left padding
            // and currentY, then restored so later draws use untranslated coordinates.
            canvas.save();
            canvas.translate(space8Px, currentY);
            layout.draw(canvas);
            canvas.restore();

            // The wrapped block's full height advances the cursor.
            currentY += layout.getHeight() + space6;

        }

        /*********** signature image **********/
        if (showSignature) {
            mPaint.reset();
            Bitmap sigBt = getSigBt();

            if (sigBt != null) {

                // Width over height of the bitmap, used to keep its proportions when it is scaled
                // to height space36. Example: a 200 × 100 bitmap gives ratio 2 and a drawn width
                // of 2 × space36.
                double ratio = sigBt.getWidth() * 1.0 / sigBt.getHeight();

                currentY += space16 * 2;
                double width = space36 * ratio;
                float height = space36;
                Rect imgRect = new Rect(0, 0, sigBt.getWidth(), sigBt.getHeight());  //裁剪区域
                //第一个是左边，第二个是上边，第三个是右边，第四个是下边
                Rect showRect = new Rect(getWidth() - space8Px * 2 - (int) width, (int) currentY, getWidth() - space8Px * 2, (int) (currentY + height));

                // The signature is drawn right-aligned, ending at getWidth() - 2 * space8Px, from
                // currentY down by space36.
                canvas.drawBitmap(sigBt, imgRect, showRect, mPaint);
                // The cursor moves past the image plus space24, and the right-aligned text line
                // below it has its top at this new currentY.
                currentY = currentY + height + space24;

                mPaint.reset();
                mPaint.setTextSize(9 * space08);
                CommonUtils.setPaintColorFromResource(context, R.color.text_color, mPaint);
                mPaint.setTextAlign(Paint.Align.RIGHT);
                canvas.drawText("2021.03.27", getWidth() - space8Px * 2, currentY - metrics.ascent, mPaint);
            }
        }

        canvas.save();
    }

    /**
     * Draws the bill-to block below the header: the bill-to label, fixed client lines beside it,
     * and on the right an info column with invoice number, date and optionally terms and due date.
     * The client lines and the info column each track their own y, and currentY ends at the lower
     * of the two with no gap added under it.
     */
    @Override
    public final void drawBody(Canvas canvas) {
        float dividerSize = getWidth() - space8Px * 2;
        float blankSize = space6;

        Paint mPaint = new Paint();

        CommonUtils.setPaintColorFromResource(context, R.color.text_color, mPaint);
        // Starts space12 below the header; the start is stored in the inherited offsetX field.
        currentY += space12;
        offsetX = currentY;

        CommonUtils.setPaintColorFromResource(context, R.color.text_color, mPaint);
        mPaint.setTextSize(12 * space08);
        mPaint.setTextAlign(Paint.Align.LEFT);
        Paint.FontMetrics lineMetrics = mPaint.getFontMetrics();

        Rect rect = new Rect();
        String measureString = label.billTo;
        // The label is measured at its 12 × space08 size, before the size drops to 9, so the
        // client lines start just past its real width.
        mPaint.getTextBounds(measureString, 0, measureString.length(), rect);
        int textWidth = rect.width();

        canvas.drawText(label.billTo, space8Px, currentY - lineMetrics.ascent, mPaint);//draw bill to

        // Client lines start space12 past the label's measured right edge. Example: a label 60 px
        // wide with space8Px 8 puts them at 68 + space12.
        float billStart = space8Px + textWidth;

        Paint.FontMetrics bodyMetrics = CommonUtils.setTextSizeAndGetMetrics(space08, 9, mPaint);
        float bodyLineHeight = bodyMetrics.descent - bodyMetrics.ascent;
        CommonUtils.setPaintColorFromResource(context, R.color.title_gray, mPaint);

        float clientWidth = billStart + space12;
        // Info labels are right-aligned at tab, three quarters of the way across the content area.
        // Example: 584 / 4 + 300 = 446, while values are right-aligned at 592.
        float tab = dividerSize / 4 + getWidth() / 2;

        // Each call draws one line and returns the next line's y; the last client line uses the
        // helper without the blankSize gap.
        float clientY = CommonUtils.drawTextLineWithSpacing(currentY, bodyMetrics.ascent, canvas, "Sample Client", clientWidth, mPaint, currentY, bodyLineHeight, blankSize);
        clientY = CommonUtils.drawTextLineWithSpacing(clientY, bodyMetrics.ascent, canvas, "(000) 555-0100", clientWidth, mPaint, clientY, bodyLineHeight, blankSize);
        clientY = CommonUtils.drawTextLineWithSpacing(clientY, bodyMetrics.ascent, canvas, "100 Example Street", clientWidth, mPaint, clientY, bodyLineHeight, blankSize);
        clientY = CommonUtils.drawTextLineWithSpacing(clientY, bodyMetrics.ascent, canvas, "Springfield, ST 00000", clientWidth, mPaint, clientY, bodyLineHeight, blankSize);
        clientY = CommonUtils.drawTextLine(clientY, bodyMetrics.ascent, canvas, "USA", clientWidth, mPaint, clientY, bodyLineHeight);


        mPaint.setTextAlign(Paint.Align.RIGHT);
        CommonUtils.setPaintColorFromResource(context, R.color.text_color, mPaint);
        // Each info row draws its label at tab first, then the value call advances infoY; the
        // paint stays RIGHT-aligned for both.
        canvas.drawText(label.invoiceNumber, tab, currentY - bodyMetrics.ascent, mPaint);
        mPaint.setColor(context.getResources().getColor(R.color.title_gray));
        float infoY = CommonUtils.drawTextLineWithSpacing(currentY, bodyMetrics.ascent, canvas, "#21", getWidth() - space8Px, mPaint, currentY, bodyLineHeight, blankSize);
        canvas.drawText(label.invoiceDate, tab, infoY - bodyMetrics.ascent, mPaint);
        infoY = CommonUtils.drawTextLineWithSpacing(infoY, bodyMetrics.ascent, canvas, "Dec 16, 2020", getWidth() - space8Px, mPaint, infoY, bodyLineHeight, blankSize);

        // The terms row depends on showLogo and the due-date row on showTotal, so the info column
        // has two to four rows.
        if (showLogo) {
            CommonUtils.setPaintColorFromResource(context, R.color.text_color, mPaint);
            canvas.drawText(label.terms, tab, infoY - bodyMetrics.ascent, mPaint);

            mPaint.setColor(context.getResources().getColor(R.color.title_gray));
            infoY = CommonUtils.drawTextLineWithSpacing(infoY, bodyMetrics.ascent, canvas, "NET 25", getWidth() - space8Px, mPaint, infoY, bodyLineHeight, blankSize);
        }


        if (showTotal) {
            CommonUtils.setPaintColorFromResource(context, R.color.text_color, mPaint);
            canvas.drawText(label.dueDate, tab, infoY - bodyMetrics.ascent, mPaint);

            mPaint.setColor(context.getResources().getColor(R.color.title_gray));
            infoY = CommonUtils.drawTextLine(infoY, bodyMetrics.ascent, canvas, "Jan 10, 2021", getWidth() - space8Px, mPaint, infoY, bodyLineHeight);
        }

        // Resumes below whichever column ended lower.
        currentY = Math.max(clientY, infoY);

    }


    /**
     * Draws the header band across the top of the view: company details in one or two columns at
     * the right, an optional logo, the uppercased invoice title and an optional company name under
     * it. Each detail string is wrapped with StaticLayout first, so the band height is known
     * before anything is drawn; then the band is filled and the layouts drawn on top. Finally
     * currentY is set to the band's height, replacing any earlier value.
     */
    @Override
    public final void drawTitle(Canvas canvas) {

        Paint mPaint = new Paint();
        mPaint.setTextSize(9 * space08);
        mPaint.setTextAlign(Paint.Align.RIGHT);
        // This is the minimum band height: room for a logo of tableRowHeightPx with space8Px above
        // and below.
        int startHeight = space8Px * 2 + tableRowHeightPx;
        CommonUtils.setPaintColorFromResource(context, R.color.white, mPaint);

        Layout nameLayout = null;
        Layout addrLayout = null;
        Layout cityLayout = null;
        Layout stateLayout = null;
        Layout countryLayout = null;
        Layout phoneLayout = null;
        Layout emailLayout = null;
        Layout taxLayout = null;

        // Both column heights start with the top padding and grow by each laid-out detail's
        // height.
        int levelHeightLeft = space8Px;
        int levalHeightRight = space8Px;
        CompanyInfo companyInfo = getCompanyInfo();
        if (companyInfo != null) {
            String name = companyInfo.name;
            String address = companyInfo.address0;
            String city = companyInfo.address1;
            String state = companyInfo.address2;
            String country = companyInfo.fax;
            String phone = companyInfo.phone;
            String email = companyInfo.email;
            String taxNum = companyInfo.taxId;
            String taxName = companyInfo.taxName;
            // A missing tax name falls back to the tax_id string, which is used only as the prefix
            // of the tax line.
            if (TextUtils.isEmpty(taxName)) {
                taxName = context.getResources().getString(R.string.tax_id);
            }

            TextPaint tp1 = new TextPaint();
            tp1.setTextSize(9 * space08);
            tp1.setTextAlign(Paint.Align.RIGHT);
            // Theme indices 0, 5 and 7 get text_color detail text; every other theme index gets
            // white.
            if (getThemeColor() != 0 && getThemeColor() != 5 && getThemeColor() != 7)
                CommonUtils.setTextPaintColorFromResource(context, R.color.white, tp1);
            else
                CommonUtils.setTextPaintColorFromResource(context, R.color.text_color, tp1);

            // Each column is a quarter of the content width minus space2. Example: 584 / 4 -
            // space2 = 146 - space2.
            int layoutWidth = (int) ((getWidth() - space8Px * 2) / 4 - space2);

            // The right column holds the state, country, phone, email and tax lines, each laid out
            // only when its string is non-empty.
            if (!TextUtils.isEmpty(state)) {
                levalHeightRight += (
                        stateLayout = new StaticLayout(state, 0, state.length(), tp1, layoutWidth, Layout.Alignment.ALIGN_NORMAL,
                                1.0f, 0.0f, true)).getHeight();
            }
            if (!TextUtils.isEmpty(country)) {
                levalHeightRight += (
                        countryLayout = new StaticLayout(country, 0, country.length(), tp1, layoutWidth, Layout.Alignment.ALIGN_NORMAL,
                                1.0f, 0.0f, true)).getHeight();
            }
            if (!TextUtils.isEmpty(phone)) {
                levalHeightRight += (
                        phoneLayout = new StaticLayout(phone, 0, phone.length(), tp1, layoutWidth, Layout.Alignment.ALIGN_NORMAL,
                                1.0f, 0.0f, true)).getHeight();
            }
            if (!TextUtils.isEmpty(email)) {
                levalHeightRight += (
                        emailLayout = new StaticLayout(email, 0, email.length(), tp1, layoutWidth, Layout.Alignment.ALIGN_NORMAL,
                                1.0f, 0.0f, true)).getHeight();
            }
            if (!TextUtils.isEmpty(taxNum)) {
                // The tax line reads taxName, then ": ", then taxNum, and wraps like the other
                // lines.
                String term = TextHelper.concatThree(taxName, ": ", taxNum);

                levalHeightRight += (
                        taxLayout = new StaticLayout(term, 0, term.length(), tp1, layoutWidth, Layout.Alignment.ALIGN_NORMAL,
                                1.0f, 0.0f, true)).getHeight();
            }


            // Name, address and city form the other column and add to levelHeightLeft.
            if (!TextUtils.isEmpty(name)) {
                levelHeightLeft += (
                        nameLayout = new StaticLayout(name, 0, name.length(), tp1, layoutWidth, Layout.Alignment.ALIGN_NORMAL,
                                1.0f, 0.0f, true)).getHeight();
            }
            if (!TextUtils.isEmpty(address)) {
                levelHeightLeft += (
                        addrLayout = new StaticLayout(address, 0, address.length(), tp1, layoutWidth, Layout.Alignment.ALIGN_NORMAL,
                                1.0f, 0.0f, true)).getHeight();
            }
            if (!TextUtils.isEmpty(city)) {
                levelHeightLeft += (
                        cityLayout = new StaticLayout(city, 0, city.length(), tp1, layoutWidth, Layout.Alignment.ALIGN_NORMAL,
                                1.0f, 0.0f, true)).getHeight();
            }

        }

        // The band fits the taller column plus bottom padding, and is never less than startHeight.
        // Example with space8Px 8 and tableRowHeightPx 40: a right column of 3 lines × 12 gives 8 +
        // 36 + 8 = 52, below the minimum of 56, so the band is 56 high.
        int levelHeight = Math.max(Math.max(levalHeightRight + space8Px, levelHeightLeft + space8Px), startHeight);

        // The band is filled with the theme color from the top of the view down to levelHeight.
        mPaint.setColor(pdfColors[getThemeColor()]);
        canvas.drawRect(0, 0, getWidth(), levelHeight, mPaint);
        int startPos = getWidth() - space8Px;
        canvas.save();
        // The right column's origin is the right padding edge, space8Px below the top; each layout
        // is drawn and the canvas moved down by its height, so the layouts stack.
        canvas.translate(startPos, space8Px);
        boolean hasRightColumn = false;
        // hasRightColumn records whether any right-column line was drawn.
        if (stateLayout != null) {
            stateLayout.draw(canvas);
            canvas.translate(0, stateLayout.getHeight());
            hasRightColumn = true;
        }
        if (countryLayout != null) {
            countryLayout.draw(canvas);
            canvas.translate(0, countryLayout.getHeight());
            hasRightColumn = true;
        }
        if (phoneLayout != null) {
            phoneLayout.draw(canvas);
            canvas.translate(0, phoneLayout.getHeight());
            hasRightColumn = true;
        }
        if (emailLayout != null) {
            emailLayout.draw(canvas);
            canvas.translate(0, emailLayout.getHeight());
            hasRightColumn = true;
        }
        if (taxLayout != null) {
            taxLayout.draw(canvas);
            hasRightColumn = true;
        }
        // Restoring undoes the accumulated translations before the other column is positioned.
        canvas.restore();
        //name, address and city move one column to the left when the right column is used
        canvas.save();
        int tempStartPx = startPos;
        if (hasRightColumn)
            tempStartPx = startPos - (getWidth() - space8Px * 2) / 4;
        canvas.translate(tempStartPx, space8Px);
        if (nameLayout != null) {
            nameLayout.draw(canvas);
            canvas.translate(0, nameLayout.getHeight());
        }
        if (addrLayout != null) {
            addrLayout.draw(canvas);
            canvas.translate(0, addrLayout.getHeight());
        }
        if (cityLayout != null) {
            cityLayout.draw(canvas);
        }

        canvas.restore();

        // imagePadding is the x where the title starts; it stays space8Px unless a logo is drawn.
        float imagePadding = space8Px;
        int imageHeight = tableRowHeightPx;

        mPaint.reset();
        mPaint.setTextAlign(Paint.Align.LEFT);
        // The logo is drawn only when showHeader is set and getLogoBt() returns a bitmap.
        if (showHeader) {

            Bitmap logoBt = getLogoBt();
            if (null != logoBt) {

                Rect realRect = new Rect(0, 0, logoBt.getWidth(), logoBt.getHeight());
                // The logo is stretched into a square of side tableRowHeightPx, centered vertically
                // in the band; the bitmap's own aspect ratio is not kept.
                Rect showRect = new Rect(space8Px, (levelHeight - imageHeight) / 2, space8Px + imageHeight, (levelHeight + imageHeight) / 2);

                canvas.drawBitmap(logoBt, realRect, showRect, mPaint);

                // Title and remarks start after the logo plus space12 when a logo is drawn,
                // otherwise at space8Px.
                imagePadding = imagePadding + imageHeight + space12;
            }
        }

        mPaint.setTextSize(25 * space08);
        // Same theme rule as the detail text: white, except for theme indices 0, 5 and 7.
        if (getThemeColor() != 0 && getThemeColor() != 5 && getThemeColor() != 7)
            CommonUtils.setPaintColorFromResource(context, R.color.white, mPaint);
        else
            CommonUtils.setPaintColorFromResource(context, R.color.text_color, mPaint);
        String title = label.invoice;
        title = title.toUpperCase();
        // The title's baseline sits space4 above the band's vertical middle, leaving the lower
        // half for the name below it.
        canvas.drawText(title, imagePadding, (float) levelHeight / 2 - space4, mPaint);

        // The company name under the title appears only when showFooter is set and a CompanyInfo
        // with a non-empty name exists.
        if (showFooter) {
            if (getCompanyInfo() != null) {
                TextPaint tp1 = new TextPaint();
                tp1.setTextSize(9 * space08);
                if (getThemeColor() != 0 && getThemeColor() != 5 && getThemeColor() != 7)
                    CommonUtils.setTextPaintColorFromResource(context, R.color.white, tp1);
                else
                    CommonUtils.setTextPaintColorFromResource(context, R.color.text_color, tp1);
                String remarks = getCompanyInfo().name;
                // save and restore bracket the translation even when the name is empty.
                canvas.save();
                if (!TextUtils.isEmpty(remarks)) {
                    // Wrapped to half the content width less imagePadding. Example: 292 - 60 = 232
                    // when a 40 px logo is shown with space8Px 8 and space12 12.
                    StaticLayout layout = new StaticLayout(
                            remarks, 0, remarks.length(), tp1,
                            (int) ((getWidth() - space8Px * 2) / 2 - imagePadding), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);

                    // Its top is the band's vertical middle, at the same x as the title.
                    canvas.translate(imagePadding, (float) levelHeight / 2);
                    layout.draw(canvas);
                }
                canvas.restore();
            }
        }

        // Every later section is positioned from this value.
        currentY = levelHeight;
    }

    /**
     * Draws the item table: a header row of column labels between two theme-colored rules, then
     * one row per entry of getData() with a light separator under each. The left half of the
     * content holds the item code and name, or only the name, with the wrapped description below.
     * The right half is split into equal slots for unit price, quantity, tax and amount, depending
     * on the flags. currentY ends at the last separator, or under the header row when the list is
     * empty.
     */
    @Override
    public final void drawFooter(Canvas canvas) {

        currentY += space12;
        // The start of the table is stored in the inherited offsetY field.
        offsetY = currentY;
        Paint mPaint = new Paint();
        mPaint.setColor(pdfColors[getThemeColor()]);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(space2);
        canvas.drawLine(space8Px, currentY, getWidth() - space8Px, currentY, mPaint);

        currentY += space2;

        float blockHeight = space18;

        // The amount column is always present; each of showDiscount, showQty and showAmount adds
        // one slot.
        int count = 1;
        if (showDiscount)
            count++;
        if (showQty)
            count++;
        if (showAmount)
            count++;

        float dividerSize = getWidth() - space8Px * 2;

        float halfSize = dividerSize / 2;

        // The code column takes three tenths of the left half. Example: 292 * 3 / 10 = 87.6, so
        // names start at 95.6 + space8.
        float leftTab = space8Px, daleTab = leftTab + halfSize * 3 / 10;
        // The cast applies to dividerSize before the divisions, so countTab is a whole-number slot
        // width. Example: 584 / 2 / 4 = 73 with all four slots.
        int countTab = (int) dividerSize / 2 / count;
        mPaint.reset();
        mPaint.setColor(pdfColors[getThemeColor()]);
        Paint.FontMetrics bodyMetrics = CommonUtils.setTextSizeAndGetMetrics(space08, 9, mPaint);
        float bodyLineHeight = bodyMetrics.descent - bodyMetrics.ascent;
        // Baseline that centers a text line in the header row: the row's middle plus half a line
        // height minus the descent. Example: currentY 200, blockHeight 18, ascent -9 and descent 3
        // give 212, so the text spans 203 to 215 around 209.
        float pickup = bodyLineHeight / 2 + (blockHeight / 2 + currentY) - bodyMetrics.descent;
        // showTax adds the item code column and shifts the description heading to daleTab +
        // space8.
        if (showTax) {
            canvas.drawText(label.itemCode, leftTab, pickup, mPaint);
            canvas.drawText(label.description, daleTab + space8, pickup, mPaint);
        } else {
            canvas.drawText(label.description, leftTab, pickup, mPaint);
        }

        // offset counts the slots already used, so each later heading lands in the next slot; unit
        // price always takes the first slot when shown.
        int offset = 0;
        mPaint.setTextAlign(Paint.Align.CENTER);
        if (showAmount) {
            offset++;
            // Headings are centered in their slots. Example with countTab 73 and width 600: unit
            // price at 336, quantity at 409, tax at 482 and amount at 556.
            canvas.drawText(label.unitPrice,getWidth() / 2 + countTab / 2 , pickup, mPaint);
        }


        if (showQty) {
            String price = label.quantity;
            canvas.drawText(price,getWidth() / 2 + countTab * offset + countTab / 2, pickup,
                    mPaint);
            offset++;
        }

        // The showDiscount slot shows label.tax, and the rows fill it from each item's tax value.
        if (showDiscount) {
            String price = label.tax;
            canvas.drawText(price,getWidth() / 2 + countTab * offset + countTab / 2, pickup,
                    mPaint);
        }

        // The amount heading is pinned to the last slot, measured from the right padding edge.
        canvas.drawText(label.amount, getWidth() - space8Px - countTab / 2, pickup, mPaint);

        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(space2);
        // Closing rule under the header; currentY then moves below it.
        canvas.drawLine(space8Px, currentY + blockHeight, getWidth() - space8Px, currentY + blockHeight, mPaint);
        currentY = currentY + blockHeight + space2;

        mPaint.reset();
        mPaint.setTextSize(9 * space08);
        // contentOffset pads each row above and below.
        float contentOffset = space8;

        List<Map<String, String>> itemList = getData();

        for (int i = 0; i < itemList.size(); i++) {

            CommonUtils.setPaintColorFromResource(context, R.color.text_color, mPaint);

            // Row top: single-line cells use rowY as their top, while the description starts one
            // line lower.
            float rowY = currentY + contentOffset;
            Map<String, String> item = itemList.get(i);

            // Values are looked up by fixed keys; the discount is shown only when non-empty.
            String itemCode = item.get("itemCode");
            String riceTitle = item.get("name");
            String desc = item.get("description");
            String amount = item.get("amount");
            String discount = item.get("discount");

            mPaint.setTextAlign(Paint.Align.LEFT);
            float amountExtra = 0;
            if (showTax) {
                canvas.drawText(itemCode, leftTab, rowY - bodyMetrics.ascent, mPaint);
                canvas.drawText(riceTitle, daleTab + space8, rowY - bodyMetrics.ascent, mPaint);
                canvas.save();

                TextPaint descPaint = new TextPaint();
                descPaint.setTextSize(9 * space08);
                CommonUtils.setTextPaintColorFromResource(context, R.color.title_gray, descPaint);
                descPaint.setTextAlign(Paint.Align.LEFT);
                // With showTax, the description wraps to seven tenths of the left half less
                // space16, the width beside the code column. Example: 204.4 - space16.
                StaticLayout layout = new StaticLayout(
                        desc, descPaint, (int) (7 * halfSize / 10 - space16), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);

                canvas.translate(daleTab + space8, rowY + bodyLineHeight);
                layout.draw(canvas);
                canvas.restore();

                amountExtra += layout.getHeight();
            } else {
                canvas.drawText(riceTitle, leftTab, rowY - bodyMetrics.ascent, mPaint);
                canvas.save();

                TextPaint descPaint = new TextPaint();
                descPaint.setTextSize(9 * space08);
                CommonUtils.setTextPaintColorFromResource(context, R.color.title_gray, descPaint);
                descPaint.setTextAlign(Paint.Align.LEFT);
                // Without the code column, the description wraps across the whole left half less
                // space16.
                StaticLayout layout = new StaticLayout(
                        desc, descPaint, (int) (halfSize - space16), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);

                canvas.translate(leftTab, rowY + bodyLineHeight);
                layout.draw(canvas);
                canvas.restore();

                amountExtra += layout.getHeight();
            }

            // Row height is one line for the name plus the wrapped description's height, padded by
            // contentOffset; the separator is drawn at this y.
            currentY = rowY + bodyLineHeight + amountExtra + contentOffset;

            int offset1 = 0;

            mPaint.setTextAlign(Paint.Align.CENTER);
            // offset1 plays the same role as offset in the header, so each value is centered under
            // its heading.
            if (showAmount) {
                offset1++;
                String unitPrice = item.get("unit_price");
                String price = getCurrency() + unitPrice;
                canvas.drawText(price,getWidth() / 2 +  countTab / 2, rowY - bodyMetrics.ascent, mPaint);
            }

            if (showQty) {
                String qty = item.get("qty");
                canvas.drawText(qty, CommonUtils.multiplyAdd(countTab, offset1, getWidth() / 2, countTab / 2), rowY - bodyMetrics.ascent, mPaint);
                offset1++;
            }

            if (showDiscount) {
                String discountPrice = item.get("tax");
                canvas.drawText(discountPrice, CommonUtils.multiplyAdd(offset1, countTab, getWidth() / 2, countTab / 2), rowY - bodyMetrics.ascent, mPaint);
            }

            // The amount is centered in the last slot, like its heading.
            canvas.drawText(getCurrency() + amount, getWidth() - space8Px - countTab / 2, rowY - bodyMetrics.ascent, mPaint);

            // A non-empty discount is drawn in parentheses on the second line of the amount slot,
            // level with the description's first line.
            if (!TextUtils.isEmpty(discount)) {
                canvas.drawText("(" + getCurrency() + discount + ")", getWidth() - space8Px - countTab / 2, rowY + bodyLineHeight - bodyMetrics.ascent, mPaint);
            }

            // The separator color replaces the text color here, so the text color is set again at
            // the start of the next row.
            CommonUtils.setPaintColorFromResource(context, R.color.line_color, mPaint);
            canvas.drawLine(space8Px, currentY, getWidth() - space8Px, currentY, mPaint);
        }

        canvas.save();
    }


    /**
     * Fires payPalClickListener when a touch goes down strictly inside the button bounds stored by
     * drawLogo; the event is then always passed to the superclass, and its result is returned.
     */
    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // Every action code is logged at error level before any check.
        Log.e("MotionEvent", "" + event.getAction());
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            float positionX = event.getX();
            float positionY = event.getY();
            // Bounds are compared in the same coordinates the button was drawn in; touches exactly
            // on an edge do not count.
            if (positionX > linkLeft && positionX < linkRight && positionY > linkTop && positionY < linkBottom) {
                if (payPalClickListener != null)
                    payPalClickListener.onPayPalClick();
            }
        }
        return super.onTouchEvent(event);
    }
}
