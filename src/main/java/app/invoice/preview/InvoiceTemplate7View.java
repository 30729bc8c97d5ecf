/*
 * Renders one invoice layout onto a Canvas: a theme-coloured header band with company details,
 * invoice number, dates and balance due; a bill-to block; an item table with alternating tinted
 * rows; then totals, payment instructions, an optional payment button, comments, terms and a
 * signature. The four draw methods share the cursorY field as a running vertical position.
 * drawTitle assigns it outright to the header's height, while the other three add to wherever it
 * was left, so drawTitle has to run before them. drawLogo also records the payment button's
 * rectangle in the box fields, which onTouchEvent tests on ACTION_DOWN before calling
 * payPalClickListener. Item rows come from getData() and company text from getCompanyInfo(); most
 * other shown values are fixed literals.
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

public final class InvoiceTemplate7View extends InvoicePreview {
   /**
    * Bounds of the payment button in view pixels. drawLogo writes them and onTouchEvent reads
    * them. drawLogo zeroes all four before deciding whether to draw the button, so they describe
    * only the latest draw.
    */
   public float boxBottom = 0.0F;
   public float boxLeft = 0.0F;
   public float boxTop = 0.0F;
   /**
    * Running y position in pixels shared by the draw methods. The bill-to, table and totals
    * sections start from it, and every draw method leaves it at the bottom of what it drew.
    */
   public float cursorY = 0.0F;
   /**
    * Used for colour and string resource lookups in the draw methods; the constructor stores the
    * same Context it passes to super.
    */
   public Context context;
   public float boxRight = 0.0F;

   public InvoiceTemplate7View(Context context) {
      super(context);
      this.context = context;
   }

   @Override
   public final void drawBody(Canvas canvas) {
      // Skips space12 below whatever was drawn before, then keeps this section's top in the
      // inherited offsetX field.
      this.cursorY += this.space12;
      this.offsetX = this.cursorY;
      Paint paint = new Paint();
      paint.setTextSize(this.space08 * 9.0F);
      paint.setColor(this.context.getResources().getColor(R.color.text_color));
      Paint.FontMetrics fontMetrics = paint.getFontMetrics();
      // Height of one text line at 9×space08. It sets the step between the three lines, and the
      // baseline is placed at cursorY − ascent; ascent is negative, so the top of the text sits on
      // cursorY.
      float lineHeight = fontMetrics.descent - fontMetrics.ascent;
      paint.setTypeface(Typeface.DEFAULT_BOLD);
      canvas.drawText(label.billTo, this.space8Px, this.cursorY - fontMetrics.ascent, paint);
      Rect bounds = new Rect();
      String billTo = label.billTo;
      paint.getTextBounds(billTo, 0, billTo.length(), bounds);
      int labelWidth = bounds.width();
      // Values start to the right of the bold label's measured width plus a space12 gap. For
      // example, space8Px 20, label width 60 and space12 24 give textX = 104. The width is
      // measured while the bold typeface is still set, so it matches the drawn label.
      float textX = this.space8Px + labelWidth + this.space12;
      paint.setTypeface(Typeface.DEFAULT);
      canvas.drawText("Sam Roe", textX, this.cursorY - fontMetrics.ascent, paint);
      // Lines are lineHeight + space6 apart. The last step adds only lineHeight, so cursorY ends
      // flush with the bottom of the address line.
      this.cursorY = this.cursorY + lineHeight + this.space6;
      canvas.drawText("(100) 888-8888", textX, this.cursorY - fontMetrics.ascent, paint);
      this.cursorY = this.cursorY + lineHeight + this.space6;
      canvas.drawText("12 Sample Road, Springfield, USA", textX, this.cursorY - fontMetrics.ascent, paint);
      this.cursorY += lineHeight;
   }

   @Override
   public final void drawFooter(Canvas canvas) {
      // The table starts space12 below the bill-to block, and its top is kept in the inherited
      // offsetY field.
      this.cursorY += this.space12;
      this.offsetY = this.cursorY;
      Paint paint = new Paint();
      float headerHeight = this.space18;
      int columnCount;
      // Counts the right-half columns. The amount column is always drawn, so the count starts at
      // 1, plus one each for the tax column (showDiscount), quantity (showQty) and unit price
      // (showAmount). With all three flags set the count is 4.
      if (this.showDiscount) {
         columnCount = 2;
      } else {
         columnCount = 1;
      }
      if (this.showQty) {
         columnCount++;
      }
      int totalColumns = this.showAmount ? columnCount + 1 : columnCount;
      int width = this.getWidth();
      int margin = this.space8Px;
      // The table is split horizontally. The left half holds the item code (30%) and the name and
      // description (70%). The right half starts at getWidth()/2 and is cut into totalColumns
      // equal cells. For example, width 1000 and space8Px 20 give tableWidth 940 and halfWidth
      // 470; with 4 columns, columnWidth is 470 / 4 = 117.
      float tableWidth = width - margin * 3;
      float firstColumnX = margin + this.space8;
      float halfWidth = tableWidth / 2.0F;
      float nameColumnX = 3.0F * halfWidth / 10.0F + firstColumnX;
      int centerX = this.getWidth() / 2;
      // The (int) cast applies to tableWidth only, so both divisions are integer divisions and the
      // remainders are dropped.
      int columnWidth = (int) tableWidth / 2 / totalColumns;
      paint.setColor(this.pdfColors[this.getThemeColor()]);
      Paint.FontMetrics metrics = CommonUtils.setTextSizeAndGetMetrics(this.space08, 9.0F, paint);
      float descent = metrics.descent;
      float lineHeight = descent - metrics.ascent;
      // Centres one text line vertically in a header band of height headerHeight: baseline =
      // cursorY + headerHeight/2 + lineHeight/2 − descent. For example, cursorY 100, headerHeight
      // 36, lineHeight 24 and descent 5 give 125.
      float headerY = lineHeight / 2.0F + (headerHeight / 2.0F + this.cursorY) - descent;
      // With showTax, the left half shows an item-code column at firstColumnX and moves the
      // description heading to nameColumnX + space8. Without it, the description heading takes the
      // item-code position. The row loop below uses the same split.
      if (this.showTax) {
         canvas.drawText(label.itemCode, firstColumnX, headerY, paint);
         canvas.drawText(label.description, this.space8 + nameColumnX, headerY, paint);
      } else {
         canvas.drawText(label.description, firstColumnX, headerY, paint);
      }

      paint.setTextAlign(Paint.Align.CENTER);
      int column;
      // Header cells are centred at getWidth()/2 + column·columnWidth + columnWidth/2. Here column
      // counts only the cells already placed, so disabled columns leave no gap. With width 1000
      // and columnWidth 117, unit price lands at 558, quantity at 675 and tax at 792.
      if (this.showAmount) {
         String unitPriceTitle = label.unitPrice;
         int columnLeft = this.getWidth() / 2;
         canvas.drawText(unitPriceTitle, columnWidth / 2 + columnLeft, headerY, paint);
         column = 1;
      } else {
         column = 0;
      }

      if (this.showQty) {
         String quantityTitle = label.quantity;
         int columnLeft = columnWidth * column + this.getWidth() / 2;
         canvas.drawText(quantityTitle, columnWidth / 2 + columnLeft, headerY, paint);
         column++;
      }

      if (this.showDiscount) {
         String taxTitle = label.tax;
         int columnLeft = column * columnWidth + this.getWidth() / 2;
         canvas.drawText(taxTitle, columnWidth / 2 + columnLeft, headerY, paint);
      }

      paint.setTextAlign(Paint.Align.CENTER);
      String amountTitle = label.amount;
      // The amount heading is centred half a column in from the right margin rather than after the
      // other cells, for example 1000 − 20 − 58 = 922. Row amounts use the same x.
      int amountRight = this.getWidth() - this.space8Px;
      int halfColumn = columnWidth / 2;
      canvas.drawText(amountTitle, amountRight - halfColumn, headerY, paint);
      // Adds the heading band's height to cursorY. The paint is then reset, which drops the theme
      // colour and the CENTER alignment before the rows are drawn.
      this.cursorY += headerHeight;
      paint.reset();
      paint.setTextSize(this.space08 * 9.0F);
      float padding = this.space8;
      // Each entry is a Map read with the keys "name", "description", "amount", "discount",
      // "unit_price", "qty", "tax" and, when showTax is set, "itemCode"; the values are cast to
      // String. With an empty list no rows are drawn and cursorY stays at the bottom of the
      // heading band.
      List data = this.getData();

      for (int row = 0; row < data.size(); row++) {
         Map item = (Map) data.get(row);
         String name = (String) item.get("name");
         String description = (String) item.get("description");
         String amount = (String) item.get("amount");
         String discount = (String) item.get("discount");
         TextPaint textPaint = new TextPaint();
         textPaint.setTextSize(this.space08 * 9.0F);
         CommonUtils.setTextPaintColorFromResource(this.context, R.color.title_gray, textPaint);
         textPaint.setTextAlign(Paint.Align.LEFT);
         // The description wraps within the 70% share of the left half, minus space16. Its height
         // sets the row's height, so long descriptions make taller rows. It is built before the
         // background so the tint can be sized to cover it.
         Layout descriptionLayout = new StaticLayout(description, textPaint, (int) (7.0F * halfWidth / 10.0F - this.space16),
               Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, true);
         // every other row gets a tinted background
         if (row % 2 == 0) {
            paint.setColor(this.tranPdfColors[this.getThemeColor()]);
            // The tint runs from cursorY to cursorY + 2·padding + lineHeight + description height,
            // the same distance the row advances at rowBottom, so the tint matches the row
            // exactly.
            canvas.drawRect(this.space8Px, this.cursorY, this.getWidth() - this.space8Px,
                  2.0F * padding + this.cursorY + descriptionLayout.getHeight() + lineHeight, paint);
         }

         CommonUtils.setPaintColorFromResource(this.context, R.color.text_color, paint);
         // Row text starts one padding below the row top. The name line sits there, and the
         // wrapped description is drawn one lineHeight lower by translating the canvas to its
         // top-left; save and restore undo the translation.
         float textY = this.cursorY + padding;
         paint.setTextAlign(Paint.Align.LEFT);
         float descriptionY;
         int descriptionHeight;
         if (this.showTax) {
            canvas.drawText((String) item.get("itemCode"), firstColumnX, textY - metrics.ascent, paint);
            canvas.drawText(name, this.space8 + nameColumnX, textY - metrics.ascent, paint);
            descriptionY = textY + lineHeight;
            canvas.save();
            canvas.translate(this.space8 + nameColumnX, descriptionY);
            descriptionLayout.draw(canvas);
            canvas.restore();
            descriptionHeight = descriptionLayout.getHeight();
         } else {
            canvas.drawText(name, firstColumnX, textY - metrics.ascent, paint);
            descriptionY = textY + lineHeight;
            canvas.save();
            canvas.translate(firstColumnX, descriptionY);
            descriptionLayout.draw(canvas);
            canvas.restore();
            descriptionHeight = descriptionLayout.getHeight();
         }

         // The row bottom is the description's bottom plus padding, which is where the next row
         // begins.
         float rowBottom = descriptionY + descriptionHeight + padding;
         paint.setTextAlign(Paint.Align.CENTER);
         int valueColumn;
         // Value cells repeat the header's placement, with valueColumn counting the cells already
         // drawn. Prices and amounts have getCurrency() prepended.
         if (this.showAmount) {
            String unitPrice = (String) item.get("unit_price");
            canvas.drawText(this.getCurrency() + unitPrice, this.getWidth() / 2 + halfColumn, textY - metrics.ascent, paint);
            valueColumn = 1;
         } else {
            valueColumn = 0;
         }

         if (this.showQty) {
            canvas.drawText((String) item.get("qty"),
                  CommonUtils.multiplyAdd(columnWidth, valueColumn, this.getWidth() / 2, halfColumn), textY - metrics.ascent,
                  paint);
            valueColumn++;
         }

         if (this.showDiscount) {
            canvas.drawText((String) item.get("tax"),
                  CommonUtils.multiplyAdd(valueColumn, columnWidth, this.getWidth() / 2, halfColumn), textY - metrics.ascent,
                  paint);
         }

         canvas.drawText(CommonUtils.newBuilderWithAlign(paint, Paint.Align.CENTER).append(this.getCurrency()).append(amount)
               .toString(), this.getWidth() - this.space8Px - halfColumn, textY - metrics.ascent, paint);
         // A non-empty discount is drawn one line below the amount, in parentheses with the
         // currency; if getCurrency() returns "$" and discount is "5.00", it reads "($5.00)".
         if (!TextUtils.isEmpty(discount)) {
            canvas.drawText(app.outline.StringAndPrefsUtils.builderOf("(").append(this.getCurrency()).append(discount).append(")")
                  .toString(), this.getWidth() - this.space8Px - halfColumn, textY + lineHeight - metrics.ascent, paint);
         }

         // The next row begins at this row's bottom, so after the last row cursorY marks the end
         // of the table.
         this.cursorY = rowBottom;
      }

      canvas.save();
   }

   @Override
   public final void drawLogo(Canvas canvas) {
      // Totals occupy the right two-fifths: labels are left-aligned at 3/5 of the content width
      // and values are right-aligned at the right margin. For example, width 1000 and space8Px 20
      // give contentWidth 960, labelX 596, and values ending at 980.
      float contentWidth = this.getWidth() - this.space8Px * 2;
      Paint paint = new Paint();
      CommonUtils.setPaintColorFromResource(this.context, R.color.text_color, paint);
      paint.setTextSize(this.space08 * 9.0F);
      paint.setTextAlign(Paint.Align.LEFT);
      Paint.FontMetrics fontMetrics = paint.getFontMetrics();
      float descent = fontMetrics.descent;
      float ascent = fontMetrics.ascent;
      float lineHeight = descent - ascent;
      float rowSpacing = this.space12;
      // Totals start space24 below the table. This y is also stored in the inherited scale field
      // and reused below as sectionTop, so the payment block on the left starts level with the
      // subtotal row.
      float subtotalY = this.cursorY + this.space24;
      this.cursorY = subtotalY;
      this.scale = subtotalY;
      float labelX = contentWidth / 5.0F * 3.0F + this.space8Px;
      canvas.drawText(label.subtotal, labelX, subtotalY - ascent, paint);
      String subtotalText = CommonUtils.newBuilderWithAlign(paint, Paint.Align.RIGHT).append(this.getCurrency()).append("44.32")
            .toString();
      float subtotalX = this.getWidth() - this.space8Px;
      // Each value is drawn by drawTextLineWithSpacing, whose return value becomes the top of the
      // next row. That row's label is then drawn left-aligned at the same y.
      float taxY = CommonUtils.drawTextLineWithSpacing(subtotalY, fontMetrics.ascent, canvas, subtotalText, subtotalX, paint,
            subtotalY, lineHeight, rowSpacing);
      paint.setTextAlign(Paint.Align.LEFT);
      canvas.drawText(label.tax, labelX, taxY - fontMetrics.ascent, paint);
      String taxText = CommonUtils.newBuilderWithAlign(paint, Paint.Align.RIGHT).append(this.getCurrency()).append("12.00")
            .toString();
      float taxX = this.getWidth() - this.space8Px;
      float totalY = CommonUtils.drawTextLineWithSpacing(taxY, fontMetrics.ascent, canvas, taxText, taxX, paint, taxY,
            lineHeight, rowSpacing);
      paint.setTextAlign(Paint.Align.LEFT);
      canvas.drawText(label.total, labelX, totalY - fontMetrics.ascent, paint);
      String totalText = CommonUtils.newBuilderWithAlign(paint, Paint.Align.RIGHT).append(this.getCurrency()).append("56.32")
            .toString();
      float totalX = this.getWidth() - this.space8Px;
      float shippingY = CommonUtils.drawTextLineWithSpacing(totalY, fontMetrics.ascent, canvas, totalText, totalX, paint,
            totalY, lineHeight, rowSpacing);
      paint.setTextAlign(Paint.Align.LEFT);
      canvas.drawText(label.paid, labelX, shippingY - fontMetrics.ascent, paint);
      canvas.drawText(CommonUtils.newBuilderWithAlign(paint, Paint.Align.RIGHT).append(this.getCurrency()).append("10.00")
            .toString(), this.getWidth() - this.space8Px, shippingY - fontMetrics.ascent, paint);
      // Bottom of the totals column: the last row plus lineHeight and rowSpacing. It is compared
      // later against the payment column's bottom.
      float totalsBottom = shippingY + lineHeight + rowSpacing;
      paint.reset();
      CommonUtils.setPaintColorFromResource(this.context, R.color.text_color, paint);
      // Metrics at 12×space08 are used for the "Payment Instructions" heading and reused further
      // down for the comments and terms headings.
      Paint.FontMetrics titleMetrics = CommonUtils.setTextSizeAndGetMetrics(this.space08, 12.0F, paint);
      float titleHeight = titleMetrics.descent - titleMetrics.ascent;
      float sectionTop = this.cursorY;
      paint.setTextAlign(Paint.Align.LEFT);
      paint.setColor(this.pdfColors[this.getThemeColor()]);
      float titleX = this.space8Px;
      // The heading starts space6 below sectionTop, and the next line starts space12 below the
      // value drawTextLine returns.
      float bankTitleY = CommonUtils.drawTextLine(this.space6 + sectionTop, titleMetrics.ascent, canvas, "Payment Instructions",
            titleX, paint, sectionTop, titleHeight) + this.space12;
      paint.setTextSize(this.space08 * 9.0F);
      CommonUtils.setPaintColorFromResource(this.context, R.color.title_gray, paint);
      float detailSpacing = this.space4;
      float bankTitleX = this.space8Px;
      float accountNameY = CommonUtils.drawTextLineWithSpacing(bankTitleY, fontMetrics.ascent, canvas, "Bank Transfer",
            bankTitleX, paint, bankTitleY, lineHeight, detailSpacing);
      int margin = this.space8Px;
      // Payment values are left-aligned at a quarter of the content width past the margin, less
      // space8, which leaves a narrow left column for the payee, bank and account labels. For
      // example, width 1000, space8Px 20 and space8 16 give 960/4 + 20 − 16 = 244.
      float valueColumnX = (this.getWidth() - this.space8Px * 2) / 4 + margin - this.space8;
      paint.setColor(this.context.getResources().getColor(R.color.text_color));
      canvas.drawText(app.outline.TextAndExportUtils.appendBoth(new StringBuilder(), label.payee, ":"), this.space8Px,
            accountNameY - fontMetrics.ascent, paint);
      float bankNameY = CommonUtils.drawTextLineWithSpacing(accountNameY, fontMetrics.ascent, canvas, "Alex Doe",
            valueColumnX, paint, accountNameY, lineHeight, detailSpacing);
      canvas.drawText(app.outline.TextAndExportUtils.appendBoth(new StringBuilder(), label.bank, ":"), this.space8Px,
            bankNameY - fontMetrics.ascent, paint);
      float accountNumberY = CommonUtils.drawTextLineWithSpacing(bankNameY, fontMetrics.ascent, canvas, "SNB.", valueColumnX,
            paint, bankNameY, lineHeight, detailSpacing);
      canvas.drawText(app.outline.TextAndExportUtils.appendBoth(new StringBuilder(), label.accountNumber, ":"), this.space8Px,
            accountNumberY - fontMetrics.ascent, paint);
      float paymentBottom = CommonUtils.drawTextLine(accountNumberY, fontMetrics.ascent, canvas, "2210 2383 9219 328",
            valueColumnX, paint, accountNumberY, lineHeight) + this.space8;
      // Reset on every draw so that, when the button block below is skipped, the strict
      // comparisons in onTouchEvent cannot match any point.
      this.boxLeft = this.boxTop = this.boxRight = this.boxBottom = 0.0F;
      // The payment button block appears only with the flag set and a positive currencyIndex;
      // otherwise paymentBottom stays at the account number line.
      if (this.showPaypal && this.currencyIndex > 0) {
         CommonUtils.setPaintColorFromResource(this.context, R.color.title_gray, paint);
         float paypalTitleX = this.space8Px;
         float receivingY = CommonUtils.drawTextLineWithSpacing(paymentBottom, fontMetrics.ascent, canvas, "Pay by PayPal",
               paypalTitleX, paint, paymentBottom, lineHeight, detailSpacing);
         paint.setColor(this.context.getResources().getColor(R.color.text_color));
         StringBuilder builder = new StringBuilder();
         canvas.drawText(CommonUtils.appendResourceString(this.context, R.string.receiving_account, builder, ":"),
               this.space8Px, receivingY - fontMetrics.ascent, paint);
         float buttonTop = CommonUtils.drawTextLine(receivingY, fontMetrics.ascent, canvas, "abc@mail.example", valueColumnX,
               paint, receivingY, lineHeight) + this.space8;
         CommonUtils.setPaintColorFromResource(this.context, R.color.gold, paint);
         // The button is space24 tall and spans from the left margin to the view's horizontal
         // centre.
         canvas.drawRect(this.space8Px, buttonTop, this.getWidth() / 2, buttonTop + this.space24, paint);
         // remember the button area so touches on it can be handled
         this.boxLeft = this.space8Px;
         this.boxTop = buttonTop;
         this.boxRight = this.getWidth() / 2;
         this.boxBottom = this.space24 + buttonTop;
         float buttonWidth = this.getWidth() / 2 - this.space8Px;
         paint.setTextAlign(Paint.Align.RIGHT);
         paint.setTextSize(this.space08 * 12.0F);
         paint.setStrokeWidth(4.0F);
         paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD_ITALIC));
         paint.setColor(this.context.getResources().getColor(R.color.pal_color));
         Paint.FontMetrics logoMetrics = paint.getFontMetrics();
         float logoHeight = logoMetrics.descent - logoMetrics.ascent;
         float buttonLeft = this.space8Px;
         // The wordmark is centred on the button's midpoint. With RIGHT alignment, "Pal" ends at
         // the midpoint and "Pay" ends palWidth further left, so the two words read across the
         // centre; "Checkout" then starts space2 to the right of it. palWidth is measured after
         // the bold-italic 12×space08 style is set, so it matches the drawn "Pal".
         float halfButtonWidth = buttonWidth / 2.0F;
         float logoTop = this.space12 + buttonTop;
         float halfLogoHeight = logoHeight / 2.0F;
         canvas.drawText("Pal", buttonLeft + halfButtonWidth, logoTop + halfLogoHeight - titleMetrics.descent, paint);
         Rect bounds = new Rect();
         paint.getTextBounds("Pal", 0, 3, bounds);
         int palWidth = bounds.width();
         CommonUtils.setPaintColorFromResource(this.context, R.color.pay_color, paint);
         canvas.drawText("Pay", this.space8Px + halfButtonWidth - palWidth,
               this.space12 + buttonTop + halfLogoHeight - titleMetrics.descent, paint);
         paint.reset();
         CommonUtils.setPaintColorFromResource(this.context, R.color.text_color, paint);
         paint.setTextSize(this.space08 * 9.0F);
         paint.setTextAlign(Paint.Align.LEFT);
         canvas.drawText("Checkout", this.space8Px + halfButtonWidth + this.space2,
               lineHeight / 2.0F + (this.space12 + buttonTop) - fontMetrics.descent, paint);
         // The slogan is centred under the button, space2 below its bottom. The closing line
         // follows space12 lower, and paymentBottom moves to that line's bottom.
         float sloganY = buttonTop + this.space24 + this.space2;
         paint.setTextSize(this.space08 * 7.0F);
         paint.setTypeface(Typeface.DEFAULT);
         CommonUtils.setPaintColorFromResource(this.context, R.color.title_gray, paint);
         paint.setTextAlign(Paint.Align.CENTER);
         Paint.FontMetrics sloganMetrics = paint.getFontMetrics();
         float sloganDescent = sloganMetrics.descent;
         float sloganAscent = sloganMetrics.ascent;
         float otherY = CommonUtils.drawTextLine(sloganY, sloganAscent, canvas, "The safer, easier way to pay",
               this.space8Px + halfButtonWidth, paint, sloganY, sloganDescent - sloganAscent) + this.space12;
         paint.reset();
         paint.setTextAlign(Paint.Align.LEFT);
         CommonUtils.setPaintColorFromResource(this.context, R.color.text_color, paint);
         paint.setTextSize(this.space08 * 9.0F);
         float otherX = this.space8Px;
         paymentBottom = CommonUtils.drawTextLine(otherY, fontMetrics.ascent, canvas, "Other payment instructions.", otherX,
               paint, otherY, lineHeight);
      }

      // Comments begin space24 below whichever column ends lower, totals or payment.
      this.cursorY = Math.max(totalsBottom, paymentBottom) + this.space24;
      paint.setTextSize(this.space08 * 12.0F);
      paint.setColor(this.pdfColors[this.getThemeColor()]);
      float notesY = this.cursorY;
      // The comments heading uses the title size and theme colour, and the text follows at body
      // size in title_gray. With empty comments, notesY stays at cursorY.
      if (!TextUtils.isEmpty(this.comments)) {
         String commentsTitle = label.comments;
         float commentsTitleX = this.space8Px;
         float commentsY = CommonUtils.drawTextLine(notesY, titleMetrics.ascent, canvas, commentsTitle, commentsTitleX, paint,
               notesY, titleHeight) + this.space2;
         paint.setTextSize(this.space08 * 9.0F);
         CommonUtils.setPaintColorFromResource(this.context, R.color.title_gray, paint);
         String comments = this.comments;
         float commentsX = this.space8Px;
         notesY = CommonUtils.drawTextLine(commentsY, fontMetrics.ascent, canvas, comments, commentsX, paint, commentsY,
               lineHeight);
      }

      // Terms are shown only when the showComments flag is set and conditions is non-empty. The
      // text wraps in a StaticLayout as wide as the content area minus space12, and notesY moves
      // to its bottom plus space6.
      if (this.showComments && !TextUtils.isEmpty(this.conditions)) {
         float conditionsTitleY = notesY + this.space18;
         paint.setTextSize(this.space08 * 12.0F);
         paint.setColor(this.pdfColors[this.getThemeColor()]);
         String conditionsTitle = label.termsConditions;
         float conditionsTitleX = this.space8Px;
         float conditionsY = CommonUtils.drawTextLine(conditionsTitleY, titleMetrics.ascent, canvas, conditionsTitle,
               conditionsTitleX, paint, conditionsTitleY, titleHeight) + this.space2;
         TextPaint textPaint = new TextPaint();
         CommonUtils.setTextPaintColorFromResource(this.context, R.color.title_gray, textPaint);
         textPaint.setTextSize(this.space08 * 9.0F);
         String conditions = this.conditions;
         int layoutWidth = (int) (this.getWidth() - this.space8Px * 2 - this.space12);
         Layout.Alignment alignment = Layout.Alignment.ALIGN_NORMAL;
         Layout conditionsLayout = new StaticLayout(conditions, textPaint, layoutWidth, alignment, 1.0F, 0.0F, true);
         canvas.translate(this.space8Px, conditionsY);
         conditionsLayout.draw(canvas);
         canvas.restore();
         notesY = conditionsY + conditionsLayout.getHeight() + this.space6;
      }

      this.cursorY = notesY;
      // The signature is scaled to a fixed height of space36, keeping its aspect ratio, and
      // right-aligned two margins in from the right edge. For example, a 300×100 bitmap with
      // space36 72, width 1000 and space8Px 20 gives aspect 3 and a 216-px-wide target from x 744
      // to 960. With no bitmap nothing is drawn and cursorY stays at notesY.
      if (this.showSignature) {
         paint.reset();
         Bitmap sigBt = this.getSigBt();
         if (sigBt != null) {
            double aspectRatio = sigBt.getWidth() * 1.0 / sigBt.getHeight();
            float signatureTop = this.cursorY;
            // Leaves 2·space16 above the signature.
            this.cursorY = this.space16 * 2.0F + signatureTop;
            float signatureHeight = this.space36;
            int bitmapWidth = sigBt.getWidth();
            int bitmapHeight = sigBt.getHeight();
            Rect source = new Rect(0, 0, bitmapWidth, bitmapHeight);
            int left = this.getWidth() - this.space8Px * 2 - (int) (aspectRatio * signatureHeight);
            int top = (int) this.cursorY;
            int right = this.getWidth() - this.space8Px * 2;
            int bottom = (int) (this.cursorY + signatureHeight);
            canvas.drawBitmap(sigBt, source, new Rect(left, top, right, bottom), paint);
            // The date line goes space24 below the signature, right-aligned at the same x as the
            // signature's right edge.
            this.cursorY = this.cursorY + signatureHeight + this.space24;
            paint.reset();
            paint.setTextSize(this.space08 * 9.0F);
            CommonUtils.setPaintColorFromResource(this.context, R.color.text_color, paint);
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText("2021.03.27", this.getWidth() - this.space8Px * 2, this.cursorY - fontMetrics.ascent, paint);
            this.cursorY = this.cursorY + lineHeight + this.space8Px;
         }
      }

      canvas.save();
   }

   @Override
   public final void drawTitle(Canvas canvas) {
      // Lays out the header band. Text columns sit on the left (company name, then address and tax
      // id beside the contact lines), the invoice title and dates on the right, and the balance
      // due is pinned to the band's bottom right. The heights of both text columns are measured
      // first, so the coloured band can be drawn behind them before any text.
      int margin = this.space8Px;
      float textBottom = margin;
      float contactBottom = margin;
      Paint paint = new Paint();
      Paint.FontMetrics metrics = CommonUtils.setTextSizeAndGetMetrics(this.space08, 9.0F, paint);
      float lineHeight = metrics.descent - metrics.ascent;
      float contentWidth = this.getWidth() - this.space16 * 2.0F;
      // Body line height at 9×space08 and title height at 12×space08 feed the minimum band height
      // computed below.
      Paint.FontMetrics titleMetrics = CommonUtils.setTextSizeAndGetMetrics(this.space08, 12.0F, paint);
      float titleHeight = titleMetrics.descent - titleMetrics.ascent;
      if (this.showHeader && this.getLogoBt() != null) {
         // With a logo shown, the company text starts below the logo square, which is
         // tableRowHeightPx on each side.
         textBottom = this.space8Px + this.tableRowHeightPx + this.space4;
      }

      paint.setColor(this.context.getResources().getColor(R.color.white));
      CompanyInfo companyInfo = this.getCompanyInfo();
      int textLeft = this.space8Px;
      int columnWidth = (int) ((this.getWidth() - this.space8Px * 2) / 4 - this.space4);
      TextPaint textPaint = new TextPaint();
      // Theme indices 0, 5 and 7 use the text_color resource for the company text; every other
      // theme uses white. The same test picks the paint colour for the right-hand title block
      // further down.
      if (this.getThemeColor() != 0 && this.getThemeColor() != 5 && this.getThemeColor() != 7) {
         CommonUtils.setTextPaintColorFromResource(this.context, R.color.white, textPaint);
      } else {
         CommonUtils.setTextPaintColorFromResource(this.context, R.color.text_color, textPaint);
      }

      Layout websiteLayout = null;
      Layout faxLayout;
      Layout phoneLayout;
      Layout emailLayout;
      Layout addressLine1Layout;
      Layout nameLayout;
      int hasAddress;
      Layout addressLine2Layout;
      Layout addressLine3Layout;
      Layout taxIdLayout;
      if (companyInfo != null) {
         // Heights are accumulated while the layouts are built. The name (bold 15×space08, half
         // the view wide) pushes both columns down. Address lines and the tax id grow
         // addressBottom, while phone, fax, email and website grow textBottom. Every line except
         // the tax id and website adds a space4 gap after it.
         textPaint.setTextSize(this.space08 * 15.0F);
         if (this.showFooter && !TextUtils.isEmpty(companyInfo.name)) {
            textPaint.setTypeface(Typeface.DEFAULT_BOLD);
            String name = companyInfo.name;
            nameLayout = new StaticLayout(name, 0, name.length(), textPaint, this.getWidth() / 2,
                  Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, true);
            textBottom = textBottom + nameLayout.getHeight() + this.space4;
         } else {
            nameLayout = null;
         }

         textPaint.setTypeface(Typeface.DEFAULT);
         textPaint.setTextSize(this.space08 * 9.0F);
         String addressLine1 = companyInfo.address0;
         String addressLine2 = companyInfo.address1;
         String addressLine3 = companyInfo.address2;
         String phone = companyInfo.phone;
         String fax = companyInfo.fax;
         String email = companyInfo.email;
         String website = companyInfo.website;
         String taxId = companyInfo.taxId;
         String taxIdLabel = companyInfo.taxName;
         if (TextUtils.isEmpty(taxIdLabel)) {
            // With no custom tax name, the tax_id string resource is used as the label, giving
            // "label: taxId".
            taxIdLabel = this.context.getResources().getString(R.string.tax_id);
         }

         // hasAddress and hasContact are 0 when every field of their column is empty; the tax id
         // counts as an address field.
         boolean empty = TextUtils.isEmpty(addressLine1);
         if (empty && TextUtils.isEmpty(addressLine2) && TextUtils.isEmpty(addressLine3) && TextUtils.isEmpty(taxId)) {
            hasAddress = 0;
         } else {
            hasAddress = 1;
         }

         int hasContact = TextUtils.isEmpty(phone) && TextUtils.isEmpty(fax) && TextUtils.isEmpty(email)
               && TextUtils.isEmpty(website) ? 0 : 1;
         // a single column gets the room of both
         if (hasAddress == 0 || hasContact == 0) {
            // For example, width 1000, space8Px 20 and space4 8 give 960/4 − 8 = 232, doubled to
            // 464 when one column has no content.
            columnWidth *= 2;
         }

         paint.setTypeface(Typeface.DEFAULT);
         paint.setTextSize(this.space08 * 9.0F);
         float addressBottom;
         if (!TextUtils.isEmpty(addressLine1)) {
            addressLine1Layout = new StaticLayout(addressLine1, 0, addressLine1.length(), textPaint, columnWidth,
                  Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, true);
            addressBottom = addressLine1Layout.getHeight() + textBottom + this.space4;
         } else {
            addressBottom = textBottom;
            addressLine1Layout = null;
         }

         if (!TextUtils.isEmpty(addressLine2)) {
            addressLine2Layout = new StaticLayout(addressLine2, 0, addressLine2.length(), textPaint, columnWidth,
                  Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, true);
            addressBottom = addressBottom + addressLine2Layout.getHeight() + this.space4;
         } else {
            addressLine2Layout = null;
         }

         if (!TextUtils.isEmpty(addressLine3)) {
            addressLine3Layout = new StaticLayout(addressLine3, 0, addressLine3.length(), textPaint, columnWidth,
                  Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, true);
            addressBottom = addressBottom + addressLine3Layout.getHeight() + this.space4;
         } else {
            addressLine3Layout = null;
         }

         if (!TextUtils.isEmpty(taxId)) {
            String taxText = TextHelper.concatThree(taxIdLabel, ": ", taxId);
            taxIdLayout = new StaticLayout(taxText, 0, taxText.length(), textPaint, columnWidth,
                  Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, true);
            addressBottom += (float) taxIdLayout.getHeight();
         } else {
            taxIdLayout = null;
         }

         if (!TextUtils.isEmpty(phone)) {
            phoneLayout = new StaticLayout(phone, 0, phone.length(), textPaint, columnWidth, Layout.Alignment.ALIGN_NORMAL,
                  1.0F, 0.0F, true);
            textBottom = textBottom + phoneLayout.getHeight() + this.space4;
         } else {
            phoneLayout = null;
         }

         if (!TextUtils.isEmpty(fax)) {
            faxLayout = new StaticLayout(fax, 0, fax.length(), textPaint, columnWidth, Layout.Alignment.ALIGN_NORMAL, 1.0F,
                  0.0F, true);
            textBottom = textBottom + faxLayout.getHeight() + this.space4;
         } else {
            faxLayout = null;
         }

         if (!TextUtils.isEmpty(email)) {
            emailLayout = new StaticLayout(email, 0, email.length(), textPaint, columnWidth, Layout.Alignment.ALIGN_NORMAL,
                  1.0F, 0.0F, true);
            textBottom = textBottom + emailLayout.getHeight() + this.space4;
         } else {
            emailLayout = null;
         }

         if (!TextUtils.isEmpty(website)) {
            websiteLayout = new StaticLayout(website, 0, website.length(), textPaint, columnWidth,
                  Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, true);
            textBottom += (float) websiteLayout.getHeight();
         }

         // contactBottom takes the contact column's bottom and textBottom switches to the address
         // column's bottom, so the max below covers the taller column.
         contactBottom = textBottom;
         textBottom = addressBottom;
      } else {
         // Without company info no layouts are built and hasAddress is 0. contactBottom stays at
         // the margin, and textBottom keeps the logo offset if a logo is shown.
         hasAddress = 0;
         taxIdLayout = null;
         addressLine3Layout = null;
         addressLine2Layout = null;
         emailLayout = null;
         faxLayout = null;
         phoneLayout = null;
         nameLayout = null;
         addressLine1Layout = null;
         websiteLayout = null;
      }

      float companyBottom = Math.max(textBottom, contactBottom) + this.space8Px;
      Paint amountPaint = new Paint();
      Paint.FontMetrics amountMetrics = CommonUtils.setTextSizeAndGetMetrics(this.space08, 15.0F, amountPaint);
      float amountHeight = amountMetrics.descent - amountMetrics.ascent;
      // The band height is the larger of the company text and a minimum that fits the right-hand
      // block: two margins, the title, space16, four body lines, the 15×space08 amount height and
      // space24. This also becomes cursorY, so the next section starts below the band.
      this.cursorY = Math.max(companyBottom,
            4.0F * lineHeight + (this.space8Px * 2 + titleHeight + this.space16) + amountHeight + this.space24);
      paint.setColor(this.pdfColors[this.getThemeColor()]);
      float headerWidth = this.getWidth();
      float headerHeight = this.cursorY;
      // The band is drawn first so the logo and text are painted over it.
      canvas.drawRect(0.0F, 0.0F, headerWidth, headerHeight, paint);
      float textTop = this.space8Px;
      if (this.showHeader) {
         Bitmap logoBt = this.getLogoBt();
         if (logoBt != null) {
            int logoLeft = this.space8Px;
            int logoSize = this.tableRowHeightPx;
            canvas.drawBitmap(logoBt, new Rect(0, 0, logoBt.getWidth(), logoBt.getHeight()),
                  new Rect(logoLeft, logoLeft, logoLeft + logoSize, logoSize + logoLeft), paint);
            // Company text starts below the logo square with a space4 gap, matching the offset
            // used when measuring.
            textTop = this.space8Px + this.tableRowHeightPx + this.space4;
         }
      }

      // left column: company name, address and tax id
      canvas.save();
      // Each line is drawn by translating the canvas down by the layout's height plus space4, the
      // same steps used to measure addressBottom. save and restore return to the unshifted canvas
      // afterwards.
      canvas.translate(textLeft, textTop);
      if (nameLayout != null) {
         textPaint.setTextSize(this.space08 * 14.0F);
         textPaint.setTypeface(Typeface.DEFAULT_BOLD);
         nameLayout.draw(canvas);
         canvas.translate(0.0F, nameLayout.getHeight() + this.space4);
         // textTop moves below the name so the contact column starts level with the first address
         // line.
         textTop = textTop + nameLayout.getHeight() + this.space4;
      }

      textPaint.setTextSize(this.space08 * 9.0F);
      textPaint.setTypeface(Typeface.DEFAULT);
      if (addressLine1Layout != null) {
         addressLine1Layout.draw(canvas);
         canvas.translate(0.0F, addressLine1Layout.getHeight() + this.space4);
      }

      if (addressLine2Layout != null) {
         addressLine2Layout.draw(canvas);
         canvas.translate(0.0F, addressLine2Layout.getHeight() + this.space4);
      }

      if (addressLine3Layout != null) {
         addressLine3Layout.draw(canvas);
         canvas.translate(0.0F, addressLine3Layout.getHeight() + this.space4);
      }

      if (taxIdLayout != null) {
         taxIdLayout.draw(canvas);
      }

      canvas.restore();
      // right column: contact details
      canvas.save();
      // When there is address content, contacts sit one column width plus space2 to the right.
      // Otherwise they take the left position, where the doubled columnWidth applies.
      canvas.translate(hasAddress != 0 ? (int) (textLeft + columnWidth + this.space2) : textLeft, textTop);
      if (phoneLayout != null) {
         phoneLayout.draw(canvas);
         canvas.translate(0.0F, phoneLayout.getHeight() + this.space4);
      }

      if (faxLayout != null) {
         faxLayout.draw(canvas);
         canvas.translate(0.0F, faxLayout.getHeight() + this.space4);
      }

      if (emailLayout != null) {
         emailLayout.draw(canvas);
         canvas.translate(0.0F, emailLayout.getHeight() + this.space4);
      }

      if (websiteLayout != null) {
         websiteLayout.draw(canvas);
      }

      canvas.restore();
      if (this.getThemeColor() != 0 && this.getThemeColor() != 5 && this.getThemeColor() != 7) {
         CommonUtils.setPaintColorFromResource(this.context, R.color.white, paint);
      } else {
         CommonUtils.setPaintColorFromResource(this.context, R.color.text_color, paint);
      }

      paint.setTextSize(this.space08 * 14.0F);
      paint.setTextAlign(Paint.Align.RIGHT);
      paint.setTypeface(Typeface.DEFAULT_BOLD);
      // The title and dates are right-aligned at the right margin, and the date labels sit
      // contentWidth/6 to the left of it. For example, width 1000, space16 32 and space8Px 20 give
      // contentWidth 936, so labels end at 980 − 156 = 824.
      String invoiceTitle = app.outline.TextAndExportUtils.appendBoth(new StringBuilder(), label.invoice, " #21");
      int width = this.getWidth();
      int rightMargin = this.space8Px;
      canvas.drawText(invoiceTitle, width - rightMargin, rightMargin - titleMetrics.ascent, paint);
      float dateY = 0.0F + this.space8Px + titleHeight + this.space8;
      paint.setTypeface(Typeface.DEFAULT);
      paint.setTextSize(this.space08 * 9.0F);
      String dateLabel = label.invoiceDate;
      float valueRight = this.getWidth() - this.space8Px;
      float labelOffset = contentWidth / 6.0F;
      canvas.drawText(dateLabel, valueRight - labelOffset, dateY - metrics.ascent, paint);
      float dateX = this.getWidth() - this.space8Px;
      float nextY = CommonUtils.drawTextLine(dateY, metrics.ascent, canvas, "Dec 16, 2020", dateX, paint, dateY, lineHeight)
            + this.space4;
      // The terms row appears only with showLogo set and the due-date row only with showTotal. The
      // terms row moves nextY down by a line plus space4, so the due date follows it.
      if (this.showLogo) {
         canvas.drawText(label.terms, this.getWidth() - this.space8Px - labelOffset, nextY - metrics.ascent, paint);
         float termsX = this.getWidth() - this.space8Px;
         nextY = CommonUtils.drawTextLine(nextY, metrics.ascent, canvas, "NET 25", termsX, paint, nextY, lineHeight)
               + this.space4;
      }

      if (this.showTotal) {
         canvas.drawText(label.dueDate, this.getWidth() - this.space8Px - labelOffset, nextY - metrics.ascent, paint);
         canvas.drawText("Jan 10, 2021", this.getWidth() - this.space8Px, nextY - metrics.ascent, paint);
      }

      // The balance-due label and amount are anchored to the band's bottom edge (cursorY). The
      // label's baseline sits space8Px plus its descent above that edge, and the amount's baseline
      // sits a further balanceHeight + space6 higher.
      Paint.FontMetrics balanceMetrics = CommonUtils.setTextSizeAndGetMetrics(this.space08, 10.0F, paint);
      float balanceHeight = balanceMetrics.descent - balanceMetrics.ascent;
      String balanceLabel = label.balanceDue;
      int viewWidth = this.getWidth();
      int bottomMargin = this.space8Px;
      canvas.drawText(balanceLabel, viewWidth - bottomMargin, this.cursorY - bottomMargin - balanceMetrics.descent, paint);
      float amountOffset = this.space8Px + balanceHeight + this.space6;
      paint.setTextSize(this.space08 * 21.0F);
      canvas.drawText(this.getCurrency() + "46.32", this.getWidth() - this.space8Px,
            this.cursorY - amountOffset - amountMetrics.descent, paint);
   }

   /**
    * On ACTION_DOWN, a press strictly inside the saved button bounds calls the listener
    * if one is set. The event always goes on to super, whose result is returned.
    */
   @Override
   public final boolean onTouchEvent(MotionEvent event) {
      Log.e("MotionEvent", "" + event.getAction());
      if (event.getAction() == MotionEvent.ACTION_DOWN) {
         float x = event.getX();
         float y = event.getY();
         // The bounds come from drawLogo in view coordinates. After a draw without the button they
         // are all zero, so this test fails for every point.
         if (x > this.boxLeft && x < this.boxRight && y > this.boxTop && y < this.boxBottom && this.payPalClickListener != null) {
            this.payPalClickListener.onPayPalClick();
         }
      }

      return super.onTouchEvent(event);
   }
}
