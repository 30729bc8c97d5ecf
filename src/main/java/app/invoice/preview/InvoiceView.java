/*
 * Draws an invoice preview onto a Canvas in four passes: drawTitle lays out the logo, title and
 * company details; drawBody draws the colored band, the bill-to block and the invoice number and
 * dates; drawFooter draws the item table; and drawLogo draws the totals, payment instructions,
 * comments, terms and signature. All four share the currentY field as a running vertical cursor.
 * drawTitle resets it to space8Px, and each later pass starts where the previous one stopped, so
 * the layout only comes out right when they run in that order. Labels and company, item, comment,
 * terms and bitmap data come from inherited getters and fields, while the customer, invoice
 * number, dates and money totals are fixed sample strings. drawLogo also stores the PayPal
 * button's rectangle, which onTouchEvent tests before calling the click listener.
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
 * 主要用于绘制发票预览内容
 */
public final class InvoiceView extends InvoicePreview {
    /**
     * Used for color and string resource lookups while drawing; set once in the constructor.
     */
    public Context mContext;
    /**
     * Vertical cursor in canvas pixels shared by every draw pass; each pass reads it as its
     * starting top and leaves it at the bottom of what it drew.
     */
    public float currentY = 0;

    public InvoiceView(Context context) {
        super(context);
        mContext = context;
    }

    // 绘制 Logo、标题和公司信息
    @Override
    public final void drawTitle(Canvas canvas) {
        getWidth();
        // Restarts the cursor at the top margin, so drawTitle has to be the first pass of every
        // redraw.
        currentY = space8Px;

        Paint paint = new Paint();
        // The logo is stretched into a square of side tableRowHeightPx, centered horizontally,
        // whatever the bitmap's own size; the cursor only moves past it when a bitmap exists.
        if (showHeader) {
            Bitmap headerBt = getLogoBt();//图片
            if (headerBt != null) {//异常判断
                Rect src = new Rect(0, 0, headerBt.getWidth(), headerBt.getHeight());//资源矩形
                //int/(2) 得到左右位置
                Rect dst = new Rect((getWidth() - tableRowHeightPx) / 2, space8Px, (getWidth() + tableRowHeightPx) / 2, space8Px + tableRowHeightPx);//目标矩形
                canvas.drawBitmap(headerBt, src, dst, paint);//画图

                // Example: with space8Px 8 and tableRowHeightPx 40, the cursor goes from 8 to 56,
                // which is the logo's bottom plus one gap.
                currentY += tableRowHeightPx + space8Px;
            }
        }

        // previousY marks the shared top of the title and of both company-info columns; each
        // column's bottom is measured down from it.
        float previousY = currentY;
        CommonUtils.setPaintColorFromResource(mContext, R.color.text_color, paint);
        Paint.FontMetrics fontMetrics = CommonUtils.setTextSizeAndGetMetrics(space08, 25, paint);
        /*基线的修改:
        • 文字正上方至基线（文字的绘制点）距离是ascent，此值是负值。
        • 文字基线（文字的绘制点）至它正下方的距离是descent，此值是正值。*/
        float lineSpacing = fontMetrics.descent - fontMetrics.ascent;
        String invoiceText = label.invoice;
        invoiceText = invoiceText.toUpperCase();
        //绘制标题，返回标题底部位置
        float titleBottom = CommonUtils.drawTextLine(currentY, fontMetrics.ascent, canvas, invoiceText,
                space8Px, paint, lineSpacing, previousY);

        //静态layout
        TextPaint textPaint = new TextPaint();//画笔
        CommonUtils.setTextPaintColorFromResource(mContext, R.color.text_color, textPaint);
        textPaint.setTextSize(space08 * 9);
        textPaint.setTextAlign(Paint.Align.RIGHT);
        //计算宽度
        int textWidth = (int) ((getWidth() - space8Px * 2) / 3 - space2);
        // 画公司信息
        CompanyInfo companyInfo = getCompanyInfo();
        // Both column bottoms start at the shared top, so when there is no company info or a
        // column draws nothing they fall back to previousY in the final max.
        float leftBottom = previousY;
        float rightBottom = previousY;

        if (companyInfo != null) {
            String addLine0 = companyInfo.address0;//地址0
            String addLine1 = companyInfo.address1;//地址1
            String addLine2 = companyInfo.address2;//地址2
            String addLine3 = companyInfo.phone;
            String addLine4 = companyInfo.fax;
            String addLine5 = companyInfo.email;
            String addLine6 = companyInfo.website;
            String taxId = companyInfo.taxId;//税务号码
            String tax = companyInfo.taxName;//税务号码名称
            // An empty or null tax name falls back to the tax_id string resource, so the tax line
            // still gets a label.
            if (TextUtils.isEmpty(tax)) {//针对税务名称,设置默认值
                tax = mContext.getResources().getString(R.string.tax_id);
            }

            // The column origin starts at the right margin. The column of phone, fax, email,
            // website and tax id is placed here, and the three address lines go in a second column
            // moved left of it.
            int x = getWidth() - space8Px;

            boolean havaLeftAddress = false;
            // Save and restore bracket each column, so the per-line translations are undone before
            // the next column or the company name is drawn.
            canvas.save();
            canvas.translate(x, previousY);
            // 绘制地址
            if (!TextUtils.isEmpty(addLine3)) {
                // Each non-empty line is wrapped to textWidth and drawn, then the canvas shifts
                // down by its height so the next line starts below it. The same height is added to
                // leftBottom, which keeps the column's recorded bottom in step with the drawn
                // text.
                StaticLayout staticLayout = new StaticLayout(addLine3, 0, addLine3.length(), textPaint, textWidth, Layout.Alignment.ALIGN_NORMAL
                        , 1.0F, 0.0F, true);
                staticLayout.draw(canvas);//画静态布局
                float staticLayoutHeight = staticLayout.getHeight();//获取位置高度
                canvas.translate(0, staticLayoutHeight);
                leftBottom += staticLayoutHeight;
                havaLeftAddress = true;
            }
            // 绘制地址
            if (!TextUtils.isEmpty(addLine4)) {
                StaticLayout staticLayout = new StaticLayout(addLine4, 0, addLine4.length(), textPaint, textWidth, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, true);
                staticLayout.draw(canvas);
                float staticLayoutHeight = staticLayout.getHeight();
                leftBottom += staticLayoutHeight;
                canvas.translate(0, staticLayoutHeight);
                havaLeftAddress = true;
            }
            // 绘制地址
            if (!TextUtils.isEmpty(addLine5)) {
                StaticLayout staticLayout = new StaticLayout(addLine5, 0, addLine5.length(), textPaint, textWidth, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, true);
                staticLayout.draw(canvas);
                float staticLayoutHeight = staticLayout.getHeight();
                leftBottom += staticLayoutHeight;
                canvas.translate(0, staticLayoutHeight);
                havaLeftAddress = true;
            }
            // 绘制地址
            if (!TextUtils.isEmpty(addLine6)) {
                StaticLayout staticLayout = new StaticLayout(addLine6, 0, addLine6.length(), textPaint, textWidth, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, true);
                staticLayout.draw(canvas);
                float staticLayoutHeight = staticLayout.getHeight();
                leftBottom += staticLayoutHeight;
                canvas.translate(0, staticLayoutHeight);
                havaLeftAddress = true;
            }
            // The tax line is last in its column, so it adds its height to leftBottom without
            // translating further before the restore.
            if (!TextUtils.isEmpty(taxId)) {
                String concat = TextHelper.concatThree(tax, ": ", taxId);//三个文字相加
                StaticLayout staticLayout = new StaticLayout(concat, 0, concat.length(), textPaint, textWidth, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, true);
                staticLayout.draw(canvas);
                float staticLayoutHeight = staticLayout.getHeight();
                leftBottom += staticLayoutHeight;
                havaLeftAddress = true;
            }
            canvas.restore();

            canvas.save();
            // The address column moves left by one column width plus space2 only when the first
            // column drew something; otherwise the addresses take the right-most slot.
            if (havaLeftAddress) {
                x = (int) (x - (textWidth + space2));
            }
            canvas.translate(x, previousY);

            boolean haveRightAddress = false;
            // 绘制其他文字
            if (!TextUtils.isEmpty(addLine0)) {
                StaticLayout staticLayout = new StaticLayout(addLine0, 0, addLine0.length(), textPaint, textWidth, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, true);
                staticLayout.draw(canvas);
                float staticLayoutHeight = staticLayout.getHeight();
                rightBottom += staticLayoutHeight;
                canvas.translate(0, staticLayoutHeight);
                haveRightAddress = true;
            }
            // 绘制相关地址
            if (!TextUtils.isEmpty(addLine1)) {
                StaticLayout staticLayout = new StaticLayout(addLine1, 0, addLine1.length(), textPaint, textWidth, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, true);
                staticLayout.draw(canvas);
                float staticLayoutHeight = staticLayout.getHeight();
                rightBottom += staticLayoutHeight;
                canvas.translate(0, staticLayoutHeight);
                haveRightAddress = true;
            }
            // 开始绘制地址相关信息
            if (!TextUtils.isEmpty(addLine2)) {
                StaticLayout staticLayout = new StaticLayout(addLine2, 0, addLine2.length(), textPaint, textWidth, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, true);
                staticLayout.draw(canvas);
                float staticLayoutHeight = staticLayout.getHeight();
                rightBottom += staticLayoutHeight;
                haveRightAddress = true;
            }
            canvas.restore();

            // 绘制公司名称
            if (showFooter) {
                // The company name goes on the left under the title, starting at titleBottom,
                // left-aligned and at the larger size space08 * 12.
                canvas.save();
                textPaint.setTextAlign(Paint.Align.LEFT);
                textPaint.setTextSize(space08 * 12);
                // When both right columns are in use, the name gets one column width; otherwise it
                // may spread over two, for example a textWidth of 187 gives 374.
                int compusWidth = (haveRightAddress && havaLeftAddress) ? textWidth : textWidth * 2;
                String addFooter = getCompanyInfo().name;
                if (!TextUtils.isEmpty(addFooter)) {
                    StaticLayout staticLayout = new StaticLayout(addFooter, 0, addFooter.length(), textPaint, compusWidth,
                            Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, true);
                    canvas.translate(space8Px, titleBottom);
                    staticLayout.draw(canvas);
                    // titleBottom grows by the name's wrapped height, so the final max accounts
                    // for the name.
                    titleBottom = staticLayout.getHeight() + titleBottom;
                }
                canvas.restore();
            }
        }
        // The next pass starts space6 below whichever reaches lowest: the title and name stack or
        // either of the two columns.
        currentY = Math.max(titleBottom, Math.max(rightBottom, leftBottom)) + space6;
    }

    // 绘制分隔线、客户信息和发票编号、日期
    @Override
    public final void drawBody(Canvas canvas) {
        float leading = space6;
        float width = getWidth();
        // Content width between the two side margins; it is used only for the value-column offset
        // width / 4.
        width = width - space8Px * 2;
        // The inherited offsetX is assigned the y of the separator band after the space12 gap, and
        // currentY moves there too.
        offsetX = currentY += space12;//记录位置

        Paint paint = new Paint();
        paint.setColor(pdfColors[getThemeColor()]);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(space18);
        // A stroke of width space18 is centered on its path, so this full-width band reaches
        // space18 / 2 above and below currentY.
        canvas.drawLine(0, currentY, getWidth(), currentY, paint);

        // The band's lower edge is at currentY + space18 / 2, so skipping space18 + space12 starts
        // the text a further space18 / 2 + space12 below it.
        currentY = currentY + space18 + space12;
        //设置画笔为默认值
        paint.reset();
        CommonUtils.setPaintColorFromResource(mContext, R.color.text_color, paint);
        Paint.FontMetrics fontMetrics = CommonUtils.setTextSizeAndGetMetrics(space08, 9, paint);//获得度量
        float lineHeight = fontMetrics.descent - fontMetrics.ascent;//计算行高
        // previousY and cy chain the bill-to column: each call's returned y is fed back as the
        // next line's top.
        float previousY = currentY;
        //画字
        float cy = CommonUtils.drawTextLineWithSpacing(currentY, fontMetrics.ascent, canvas, label.billTo
                , space8Px + space8, paint, previousY, lineHeight, leading);

        // The customer name uses size 12 with its own metrics. The later switch back to space08 *
        // 9 lets the remaining lines reuse fontMetrics and lineHeight from the size-9 call.
        Paint.FontMetrics nameMetrics = CommonUtils.setTextSizeAndGetMetrics(space08, 12, paint);
        previousY = cy;
        cy = CommonUtils.drawTextLineWithSpacing(previousY, nameMetrics.ascent, canvas, "Jordan Sample"
                , space8Px + space8, paint, previousY, nameMetrics.descent - nameMetrics.ascent, leading);

        paint.setTextSize(space08 * 9);
        previousY = cy;
        // The phone and address lines are fixed sample text, not customer data.
        String customerPhone = "(100) 888-8888";
        cy = CommonUtils.drawTextLineWithSpacing(previousY, fontMetrics.ascent, canvas, customerPhone
                , space8Px + space8, paint, previousY, lineHeight, leading);
        previousY = cy;
        String customerAddress1 = "100 Example Street";
        cy = CommonUtils.drawTextLineWithSpacing(previousY, fontMetrics.ascent, canvas, customerAddress1
                , space8Px + space8, paint, previousY, lineHeight, leading);
        previousY = cy;

        String customerAddress2 = "Sample City, ST 00000";
        cy = CommonUtils.drawTextLineWithSpacing(previousY, fontMetrics.ascent, canvas, customerAddress2
                , space8Px + space8, paint, previousY, lineHeight, leading);
        previousY = cy;

        String customerAddress3 = "USA";
        cy = CommonUtils.drawTextLineWithSpacing(previousY, fontMetrics.ascent, canvas, customerAddress3
                , space8Px + space8, paint, previousY, lineHeight, leading);

        // 开始画发票内容
        float x = getWidth() / 2;
        // Labels sit at the page center and values a quarter of the content width further right.
        // For example, width 600 and space8Px 16 put labels at 300 and values at 300 + 568 / 4 =
        // 442.
        float x2 = x + width / 4;
        // Labels are drawn directly at baseline currentY - ascent; ascent is negative, so the
        // baseline lies below the row top. The matching value call then returns the y for the next
        // row.
        canvas.drawText(label.invoiceNumber, x, currentY - fontMetrics.ascent, paint);
        String invoiceNo = "#21";
        // This block starts at the same currentY as the bill-to column, so the two columns share
        // one top and advance independently.
        previousY = currentY;
        currentY = CommonUtils.drawTextLineWithSpacing(currentY, fontMetrics.ascent, canvas, invoiceNo
                , x2, paint, previousY, leading, lineHeight);
        String issueDate = "Dec 16, 2020";
        canvas.drawText(label.invoiceDate, x, currentY - fontMetrics.ascent, paint);
        previousY = currentY;
        currentY = CommonUtils.drawTextLineWithSpacing(currentY, fontMetrics.ascent, canvas, issueDate
                , x2, paint, previousY, leading, lineHeight);
        // The terms row is drawn only when showLogo is set, and the due-date row below only when
        // showTotal is set.
        if (showLogo) {
            String termDate = "NET 25";
            canvas.drawText(label.terms, x, currentY - fontMetrics.ascent, paint);
            previousY = currentY;
            currentY = CommonUtils.drawTextLineWithSpacing(currentY, fontMetrics.ascent, canvas, termDate
                    , x2, paint, previousY, leading, lineHeight);
        }
        if (showTotal) {
            String dueDate = "Jan 10, 2021";
            canvas.drawText(label.dueDate, x, currentY - fontMetrics.ascent, paint);
            previousY = currentY;
            currentY = CommonUtils.drawTextLineWithSpacing(currentY, fontMetrics.ascent, canvas, dueDate
                    , x2, paint, previousY, leading, lineHeight);
        }
        // The pass ends below the taller of the two columns.
        currentY = Math.max(cy, currentY);
    }


    // 绘制表头和明细行
    @Override
    public final void drawFooter(Canvas canvas) {
        // The inherited offsetY records the top of the table header band, which is also where
        // currentY moves.
        offsetY = currentY += space12;
        // thh is the height of the header band.
        float thh = space18;

        Paint paint = new Paint();
        paint.setColor(tranPdfColors[getThemeColor()]);
        canvas.drawRect(space8Px, currentY, getWidth() - space8Px, currentY + thh, paint);

        // j counts the boxes in the right half: one box is always present, plus one for each of
        // showDiscount, showQty and showAmount that is set, giving 1 to 4.
        int j = 1;
        if (showDiscount) {
            j++;
        }
        if (showQty) {
            j++;
        }
        if (showAmount) {
            j++;
        }

        float f;

        float width = getWidth();
        // f is the width left after three side margins. Half of it is the left text region, and
        // the other half is split into j equal boxes.
        f = width - space8Px * 3;//重新计算宽度
        float xx = space8Px + space8;//第一列的起始位置
        float half = f / 2;

        // The description column begins 30% into the left half; with f 552 that is 82.8 past xx.
        float x = 3 * half / 10 + xx;//描述列的起始位置
        int x1 = getWidth() / 2;//右半部分的起始位置
        // Example: getWidth 600 and space8Px 16 give f 552; with all three flags set, j is 4 and
        // boxWidth is 552 / 2 / 4 = 69 in integer arithmetic.
        int boxWidth = (int) (f) / 2 / j;//每一列的宽度

        CommonUtils.setPaintColorFromResource(mContext, R.color.text_color, paint);
        Paint.FontMetrics fontMetrics = CommonUtils.setTextSizeAndGetMetrics(space08, 9, paint);
        float lineHeight = fontMetrics.descent - fontMetrics.ascent;
        // Baseline that vertically centers one text line in the header band: the band's middle
        // plus half a line height, raised by descent.
        float y1 = lineHeight / 2 + (thh / 2 + currentY) - fontMetrics.descent;

        // showTax adds an item-code column before the description; without it the description
        // takes the first column.
        if (showTax) {
            canvas.drawText(label.itemCode, xx, y1, paint);//项目编号
            canvas.drawText(label.description, space8 + x, y1, paint);//描述
        } else {
            canvas.drawText(label.description, xx, y1, paint);//描述
        }

        int currentJ = 0;
        // Optional column headings are centered in boxes at x1 + boxWidth * index. The index
        // counts only the columns actually shown, so no empty box is left between them.
        paint.setTextAlign(Paint.Align.CENTER);
        //单价
        if (showAmount) {
            canvas.drawText(label.unitPrice, boxWidth / 2 + x1, y1, paint);
            currentJ++;
        }
        //数量
        if (showQty) {
            String unitPriceStr = label.quantity;
            canvas.drawText(unitPriceStr, boxWidth / 2 + (boxWidth * currentJ + x1), y1, paint);
            currentJ++;
        }
        //税
        if (showDiscount) {
            String itemCodeStr = label.tax;
            canvas.drawText(itemCodeStr, boxWidth / 2 + (currentJ * boxWidth + x1), y1, paint);
        }
        // The amount heading is centered on a box anchored to the right margin rather than to x1,
        // so it stays at the right edge whatever j is.
        paint.setTextAlign(Paint.Align.CENTER);
        //金额
        canvas.drawText(label.amount, getWidth() - space8Px - boxWidth / 2, y1, paint);

        currentY = currentY + thh;

        // An empty list leaves only the header band and the closing rule.
        List<Map<String, String>> data = getData();

        // reset drops the header's center alignment and color; each row sets its own again.
        paint.reset();
        paint.setTextSize(space08 * 9);
        float bodyLeading = space8;
        // Each map is one item read by fixed keys. A row's height follows its wrapped description,
        // so rows can differ in height.
        for (int index = 0; index < data.size(); index++) {
            //取出数据
            Map<String, String> map = data.get(index);
            String itemName = map.get("name");
            String detail = map.get("description");
            String amount = map.get("amount");
            String discount = map.get("discount");

            TextPaint textPaint = new TextPaint();//创建画笔
            textPaint.setTextSize(space08 * 9);//设置大小
            CommonUtils.setTextPaintColorFromResource(mContext, R.color.title_gray, textPaint);//设置颜色
            textPaint.setTextAlign(Paint.Align.LEFT);//设置
            // Descriptions wrap to 70% of the left half minus space16; with f 552 that is 193.2 -
            // space16 before truncation to int.
            int textWidth = (int) (7 * half / 10 - space16);//计算宽度

            StaticLayout staticLayout = new StaticLayout(detail, textPaint, textWidth, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, true);

            // Rows at odd indexes (the 2nd, 4th and so on) get a tinted stripe. Its height of 2 *
            // bodyLeading + description height + lineHeight equals rowBottom - currentY, so the
            // stripe covers the whole row.
            if (index % 2 != 0) {
                paint.setColor(tranPdfColors[getThemeColor()]);//设置背景色
                canvas.drawRect(space8Px, currentY, getWidth() - space8Px,
                        2 * bodyLeading + currentY + staticLayout.getHeight() + lineHeight, paint);//绘制表体背景色
            }

            CommonUtils.setPaintColorFromResource(mContext, R.color.text_color, paint);//设置黑色

            // wy is the row's text top after the leading: the item name's baseline is wy - ascent,
            // and the description starts one lineHeight below wy.
            float wy = currentY + bodyLeading;//计算偏移量
            paint.setTextAlign(Paint.Align.LEFT);

            float detailY;
            if (showTax) {
                String itemCode = map.get("itemCode");//项目编号
                canvas.drawText(itemCode, xx, wy - fontMetrics.ascent, paint);
                canvas.drawText(itemName, space8 + x, wy - fontMetrics.ascent, paint);

                detailY = wy + lineHeight;

                canvas.save();
                canvas.translate(space8 + x, detailY);
                staticLayout.draw(canvas);
                canvas.restore();
            } else {
                canvas.drawText(itemName, xx, wy - fontMetrics.ascent, paint);

                detailY = wy + lineHeight;

                canvas.save();
                canvas.translate(xx, detailY);
                staticLayout.draw(canvas);
                canvas.restore();
            }
            // rowBottom becomes the next row's top: wy + lineHeight + description height +
            // bodyLeading.
            float rowBottom = detailY + staticLayout.getHeight() + bodyLeading;
            paint.setTextAlign(Paint.Align.CENTER);

            // k counts the numeric columns already drawn in this row, mirroring currentJ in the
            // header.
            int k = 0;
            //单价
            if (showAmount) {
                String unitPriceStr = map.get("unit_price");
                canvas.drawText(getCurrency() + unitPriceStr, getWidth() / 2 + boxWidth / 2, wy - fontMetrics.ascent, paint);//单价
                k++;
            }
            if (showQty) {
                canvas.drawText(map.get("qty"), CommonUtils.multiplyAdd(boxWidth, k, getWidth() / 2, boxWidth / 2), wy - fontMetrics.ascent, paint);
                k++;
            }
            if (showDiscount) {
                canvas.drawText(map.get("tax"), CommonUtils.multiplyAdd(k, boxWidth, getWidth() / 2, boxWidth / 2), wy - fontMetrics.ascent, paint);
            }

            // The amount is the currency prefix plus the raw string, centered on the same
            // right-anchored box as the amount heading.
            String price = CommonUtils.newBuilderWithAlign(paint, Paint.Align.CENTER).append(getCurrency()).append(amount).toString();
            canvas.drawText(price, getWidth() - space8Px - boxWidth / 2, wy - fontMetrics.ascent, paint);//这里金额

            // A non-empty discount is shown in parentheses one line below the amount; for example,
            // currency $ and discount 5.00 give ($5.00).
            if (!TextUtils.isEmpty(discount)) {
                String prefix = "(";
                String sufiex = ")";
                String discountText = prefix + getCurrency() + discount + sufiex;
                canvas.drawText(discountText, getWidth() - space8Px - boxWidth / 2, wy + lineHeight - fontMetrics.ascent, paint);
            }
            currentY = rowBottom;
        }

        // A thin rule in the theme color closes the table at the last row's bottom, and currentY
        // then moves past its stroke width.
        paint.setColor(pdfColors[getThemeColor()]);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(space2);
        canvas.drawLine(space8Px, currentY, getWidth() - space8Px, currentY, paint);

        currentY += space2;
        canvas.save();
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        Log.e("MotionEvent", "" + event.getAction());
        // Only a press (ACTION_DOWN) is hit-tested; every other action goes straight to the
        // superclass.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            float x = event.getX();
            float y = event.getY();
            // The test uses strict comparisons against the rectangle stored by drawLogo. Until
            // that rectangle is set, all four bounds are 0 and no point can pass, so no press
            // triggers the listener before the PayPal button has been drawn.
            if (x > linkLeft && x < linkRight && y > linkTop && y < linkBottom) {
                if (payPalClickListener != null) {
                    payPalClickListener.onPayPalClick();
                }
            }
        }
        // The event is passed on to the superclass whether or not the button was hit, and the
        // superclass's result is returned.
        return super.onTouchEvent(event);
    }

    // PayPal 按钮的点击区域
    public float linkLeft = 0;
    /**
     * These bounds are written only in drawLogo's PayPal branch and keep their last values
     * whenever that branch is skipped.
     */
    public float linkTop = 0;
    public float linkBottom = 0;
    public float linkRight = 0;

    // 绘制合计、付款信息、备注、条款和签名
    @Override
    public final void drawLogo(Canvas canvas) {
        // Content width after three margins; the totals labels end a quarter of it to the right of
        // the page center.
        float width = getWidth() - space8Px * 3;

        Paint paint = new Paint();
        CommonUtils.setPaintColorFromResource(mContext, R.color.text_color, paint);
        paint.setTextSize(space08 * 9);
        paint.setTextAlign(Paint.Align.RIGHT);
        // fontMetrics and lineSpacing are taken at size space08 * 9 and reused for every size-9
        // line below, even after later size changes.
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        // 行高
        float lineSpacing = fontMetrics.descent - fontMetrics.ascent;

        float leading = space12;

        // The inherited scale field is set to the top of the totals block.
        currentY += space24;
        scale = currentY;
        // Example: getWidth 600 and space8Px 16 give width 552, so the right-aligned labels end at
        // 138 + 300 = 438 and the values end at xl = 600 - 16 - space8.
        float x = width / 4 + getWidth() / 2;
        canvas.drawText(label.subtotal, x, currentY - fontMetrics.ascent, paint);
        String y = getCurrency() + "44.32";
        float xl = getWidth() - space8Px - space8;
        // Each totals row draws its label directly and its value through the helper, whose
        // returned y becomes the next row's top; the amounts are fixed samples.
        float totalY = CommonUtils.drawTextLineWithSpacing(currentY, fontMetrics.ascent, canvas, y, xl, paint, currentY, lineSpacing, leading);

        canvas.drawText(label.tax, x, totalY - fontMetrics.ascent, paint);
        y = getCurrency() + "12.00";
        totalY = CommonUtils.drawTextLineWithSpacing(totalY, fontMetrics.ascent, canvas, y, xl, paint, totalY, lineSpacing, leading);

        // total
        canvas.drawText(label.total, x, totalY - fontMetrics.ascent, paint);
        y = getCurrency() + "56.32";
        totalY = CommonUtils.drawTextLineWithSpacing(totalY, fontMetrics.ascent, canvas, y, xl, paint, totalY, lineSpacing, leading);

        // paid
        canvas.drawText(label.paid, x, totalY - fontMetrics.ascent, paint);
        y = getCurrency() + "10.00";
        totalY = CommonUtils.drawTextLineWithSpacing(totalY, fontMetrics.ascent, canvas, y, xl, paint, totalY, lineSpacing, leading);

        // balance due 背景色
        paint.setColor(pdfColors[getThemeColor()]);
        // totalMetrics is read before the switch to size 12, so it still describes the size-9 font
        // and totalSpacing equals lineSpacing.
        Paint.FontMetrics totalMetrics = paint.getFontMetrics();
        float totalSpacing = totalMetrics.descent - totalMetrics.ascent;
        // sY is the bottom of the balance-due band, two leadings plus one line below totalY, where
        // the paid row left off.
        float sY = leading * 2 + totalY + totalSpacing;
        canvas.drawRect(space8 + getWidth() / 2, totalY, getWidth() - space8Px, sY, paint);

        paint.setTextSize(space08 * 12);
        // Theme indexes 0, 5 and 7 keep the normal text color on the band; every other index uses
        // white.
        if (getThemeColor() == 0 ||
                getThemeColor() == 5 ||
                getThemeColor() == 7) {
            CommonUtils.setPaintColorFromResource(mContext, R.color.text_color, paint);
        } else {
            CommonUtils.setPaintColorFromResource(mContext, R.color.white, paint);
        }

        paint.setTextAlign(Paint.Align.LEFT);

        paint.setTypeface(Typeface.DEFAULT_BOLD);
        // The balance row's baseline is the band top minus ascent plus space12, which places the
        // text one leading down inside the band.
        float balanceY = totalY - totalMetrics.ascent + space12;
        canvas.drawText(label.balanceDue, getWidth() / 2 + space16, balanceY, paint);

        xl = getWidth() - space8Px - space8;
        StringBuilder tal = CommonUtils.newBuilderWithAlign(paint, Paint.Align.RIGHT);
        String yl = tal.append(getCurrency()).append("46.32").toString();
        canvas.drawText(yl, xl, balanceY, paint);

        // 转账信息
        paint.setTypeface(Typeface.DEFAULT);
        Paint.FontMetrics smallMetrics = CommonUtils.setTextSizeAndGetMetrics(space08, 7, paint);
        float smallSpacing = smallMetrics.descent - smallMetrics.ascent;
        float payLeading = space4;
        // tranY is the same top as the totals, because currentY has not moved since scale was set.
        float tranY = currentY;

        // bigHeight is used as the bottom y of the payment box, not its height, and it is
        // estimated from fixed line counts rather than measured. Example without PayPal: tranY
        // 500, totalSpacing 12, space6 6, lineSpacing 12, payLeading 4 and space8 8 give 12 + 48 +
        // 518 + 8 = 586.
        float bigHeight;
        // The PayPal section needs showPaypal set and a positive currencyIndex; the same condition
        // gates its drawing below, so the box size and the content agree.
        if (showPaypal && currencyIndex > 0) {
            float titleBottom = tranY + totalSpacing + space6;
            bigHeight = 3 * payLeading + (lineSpacing * 7 + (leading * 2 + titleBottom)) + space8 + space36 + space2 + smallSpacing;
        } else {
            bigHeight = 3 * payLeading + (lineSpacing * 4 + (tranY + totalSpacing + space6)) + space8;
        }
        // 转账信息背景色
        paint.setColor(tranPdfColors[getThemeColor()]);
        // The payment box fills the left half from the same top as the totals down to bigHeight.
        canvas.drawRect(space8Px, tranY, getWidth() / 2 - space8, bigHeight, paint);

        paint.setTextSize(space08 * 12);
        paint.setTextAlign(Paint.Align.LEFT);
        CommonUtils.setPaintColorFromResource(mContext, R.color.text_color, paint);

        // The section title is drawn at size 12, space6 below the box top; its returned y plus
        // space12 becomes the first row's top.
        float payY = CommonUtils.drawTextLine(tranY + space6, totalMetrics.ascent, canvas, "Payment Instructions", space8Px + space8, paint, tranY, totalSpacing) + space12;

        paint.setTextSize(space08 * 9);
        CommonUtils.setPaintColorFromResource(mContext, R.color.title_gray, paint);
        xl = space8Px + space8;
        payY = CommonUtils.drawTextLineWithSpacing(payY, fontMetrics.ascent, canvas, "Bank Transfer"
                , xl, paint, payY, lineSpacing, payLeading);

        // Payment values start a quarter of the inner width from the left margin, while their
        // labels stay at space8Px + space8.
        xl = space8Px + (getWidth() - space8Px * 2) / 4;
        paint.setColor(mContext.getResources().getColor(R.color.text_color));
        String labelText = label.payee;
        canvas.drawText(labelText + ":", space8Px + space8, payY - fontMetrics.ascent, paint);
        String name = "Taylor Sample";
        payY = CommonUtils.drawTextLineWithSpacing(payY, fontMetrics.ascent, canvas, name, xl, paint, payY, lineSpacing, payLeading);
        labelText = label.bank;
        canvas.drawText(labelText + ":", space8Px + space8, payY - fontMetrics.ascent, paint);

        name = "SNB.";
        payY = CommonUtils.drawTextLineWithSpacing(payY, fontMetrics.ascent, canvas, name, xl, paint, payY, lineSpacing, payLeading);
        labelText = label.accountNumber;
        canvas.drawText(labelText + ":", space8Px + space8, payY - fontMetrics.ascent, paint);

        name = "1234 5678 9012 345";
        // The account-number line uses drawTextLine without payLeading, and space8 is added
        // instead to separate the next block.
        payY = CommonUtils.drawTextLine(payY, fontMetrics.ascent, canvas, name, xl, paint, payY, lineSpacing) + space8;

        if (showPaypal && currencyIndex > 0) {
            CommonUtils.setPaintColorFromResource(mContext, R.color.title_gray, paint);
            payY = CommonUtils.drawTextLineWithSpacing(payY, fontMetrics.ascent, canvas, "Pay by PayPal", space8Px + space8, paint, payY, lineSpacing, payLeading);
            paint.setColor(mContext.getResources().getColor(R.color.text_color));
            canvas.drawText(mContext.getResources().getString(R.string.receiving_account) + ":", space8Px + space8, payY - fontMetrics.ascent, paint);
            name = "abc@mail.example";
            // buttonTop sits just below the receiving-account line, and both the button and its
            // touch rectangle are placed from it.
            float buttonTop = CommonUtils.drawTextLine(payY, fontMetrics.ascent, canvas, name, xl, paint, payY, lineSpacing) + space8;

            //ppClick
            CommonUtils.setPaintColorFromResource(mContext, R.color.gold, paint);
            canvas.drawRect(space8 + space8Px, buttonTop, getWidth() / 2 - space12, buttonTop + space24, paint);
            // The stored touch rectangle matches the gold rectangle exactly, so onTouchEvent
            // reacts to presses on the drawn button.
            linkLeft = space8Px + space8;
            linkTop = buttonTop;
            linkRight = getWidth() / 2 - space12;
            linkBottom = space24 + buttonTop;
            float palWidth = getWidth() / 2 - space12 - space8Px - space8;

            paint.setTextAlign(Paint.Align.RIGHT);
            paint.setTextSize(space08 * 12);
            paint.setStrokeWidth(4);
            paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD_ITALIC));
            paint.setColor(mContext.getResources().getColor(R.color.pal_color));
            Paint.FontMetrics logoMetrics = paint.getFontMetrics();
            float logoHeight = logoMetrics.descent - logoMetrics.ascent;
            // The button text is arranged around its horizontal center. "Pal" is right-aligned to
            // end at the center, and "Pay" is right-aligned to end where "Pal" begins, at the
            // center minus Pal's measured width. "Checkout" starts space2 right of the center.
            float halfPalWidth = palWidth / 2;
            canvas.drawText("Pal", space8Px + space8 + halfPalWidth, space12 + buttonTop + logoHeight / 2 - totalMetrics.descent, paint);

            Rect bounds = new Rect();
            String textWidth = "Pal";
            // The text bounds are measured with the current bold-italic size-12 paint, so the
            // offset for "Pay" matches the drawn word.
            paint.getTextBounds(textWidth, 0, textWidth.length(), bounds);
            int textWidth1 = bounds.width();

            CommonUtils.setPaintColorFromResource(mContext, R.color.pay_color, paint);
            canvas.drawText("Pay", space8Px + space8 + halfPalWidth - textWidth1, space12 + buttonTop + logoHeight / 2 - totalMetrics.descent, paint);
            // reset clears the bold-italic typeface and right alignment before the smaller caption
            // text.
            paint.reset();

            CommonUtils.setPaintColorFromResource(mContext, R.color.text_color, paint);
            paint.setTextSize(space08 * 9);
            paint.setTextAlign(Paint.Align.LEFT);

            canvas.drawText("Checkout", space8Px + space8 + halfPalWidth + space2, lineSpacing / 2 + (space12 + buttonTop) - fontMetrics.descent, paint);

            float saferY = buttonTop + space24 + space2;

            paint.setTypeface(Typeface.DEFAULT);
            paint.setTextSize(space08 * 7);
            CommonUtils.setPaintColorFromResource(mContext, R.color.text_color, paint);
            paint.setTextAlign(Paint.Align.CENTER);
            xl = space8Px + space8 + halfPalWidth;
            String safer = "The safer, easier way to pay";
            // The caption is centered under the button; payY then becomes its returned y plus
            // space12, the top of the last instruction line.
            payY = CommonUtils.drawTextLine(saferY, smallMetrics.ascent, canvas, safer, xl, paint, saferY, smallSpacing) + space12;

            paint.reset();
            paint.setTextAlign(Paint.Align.LEFT);
            CommonUtils.setPaintColorFromResource(mContext, R.color.text_color, paint);
            paint.setTextSize(space08 * 9);
            String otherInstr = "Other payment instructions.";

            canvas.drawText(otherInstr, space8Px + space8, payY - fontMetrics.ascent, paint);
        }

        // The notes start space24 below whichever is lower, the balance band or the payment rows.
        currentY = Math.max(sY, payY) + space24;

        paint.setTextSize(space08 * 12);

        String commentStr = label.comments;
        String conditionStr = label.termsConditions;

        // noteY is the running bottom of the comment and terms blocks, and it stays at currentY
        // when neither is drawn.
        float noteY = currentY;
        // The comments block appears whenever comments is non-empty, regardless of showComments,
        // which gates only the terms block.
        if (!TextUtils.isEmpty(comments)) {
            paint.setColor(pdfColors[getThemeColor()]);
            xl = space8Px + space8;
            canvas.drawText(commentStr, xl, noteY - totalMetrics.ascent + space12, paint);
            float commentY = noteY + totalSpacing + space12 + space2;

            // 备注内容
            paint.setTextSize(space08 * 9);
            CommonUtils.setPaintColorFromResource(mContext, R.color.text_color, paint);
            noteY = CommonUtils.drawTextLine(commentY, fontMetrics.ascent, canvas, this.comments, xl,
                    paint, commentY, lineSpacing);
        }

        if (showComments && !TextUtils.isEmpty(conditions)) {
            float conditionY = noteY + space18;

            paint.setTextSize(space08 * 12);

            // 条款标题
            paint.setColor(pdfColors[getThemeColor()]);
            xl = space8Px + space8;
            // The terms title's returned y plus space2 is the top of the wrapped terms text.
            float contentY = CommonUtils.drawTextLine(conditionY, totalMetrics.ascent, canvas, conditionStr, xl,
                    paint, conditionY, totalSpacing) + space2;

            TextPaint textPaint = new TextPaint();
            CommonUtils.setTextPaintColorFromResource(mContext, R.color.text_color, textPaint);
            textPaint.setTextSize(space08 * 9);

            // 条款内容
            int maxWidth = (int) (getWidth() - space8Px * 3 - space12);
            // The terms wrap to the inner width minus space12, and their height moves noteY below
            // them plus space6.
            StaticLayout staticLayout = new StaticLayout(conditions, textPaint, maxWidth, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, true);
            canvas.translate(space8Px + space8, contentY);
            staticLayout.draw(canvas);
            canvas.restore();

            noteY = contentY + staticLayout.getHeight() + space6;
        }
        currentY = noteY;

        // The signature appears only when showSignature is set and a signature bitmap exists.
        if (showSignature) {
            paint.reset();
            Bitmap signBt = getSigBt();
            if (signBt != null) {
                // xScale is the bitmap's aspect ratio. The drawn height is fixed at space36 and
                // the width follows it, so a 300×100 image with space36 of 36 is drawn 108 wide,
                // ending two margins in from the right edge.
                double xScale = signBt.getWidth() * 1.0 / signBt.getHeight();

                currentY = space16 * 2 + currentY;

                float signHeight = space36;

                Rect src = new Rect(0, 0, signBt.getWidth(), signBt.getHeight());//资源矩形
                //目标矩形
                Rect dst = new Rect(getWidth() - space8Px * 2 - (int) (xScale * signHeight), (int) currentY, getWidth() - space8Px * 2, (int) (currentY + signHeight));
                canvas.drawBitmap(signBt, src, dst, paint);//画图

                currentY = currentY + signHeight + space24;
                paint.reset();

                paint.setTextSize(space08 * 9);
                CommonUtils.setPaintColorFromResource(mContext, R.color.text_color, paint);
                paint.setTextAlign(Paint.Align.RIGHT);
                // A fixed sample date is printed right-aligned under the signature.
                canvas.drawText("2021.03.27", getWidth() - space8Px * 2, currentY - fontMetrics.ascent, paint);

                currentY = currentY + lineSpacing + space8Px;
            }
        }
        canvas.save();
    }
}
