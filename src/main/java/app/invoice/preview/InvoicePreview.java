/*
 * Holds the state for an on-screen invoice preview: visibility flags, theme color, currency, page
 * size, logo and signature bitmaps, company info, labels and sample line items. The constructor
 * loads spacing dimensions, color arrays and the currency name and symbol arrays from resources.
 * Setters store a value, and most call invalidate(), which schedules onDraw. onDraw is final and
 * calls drawTitle, drawBody, drawFooter and drawLogo in that order, so drawing is changed by
 * overriding those four methods, and whatever drawLogo paints lands on top of the rest.
 */
package app.invoice.preview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.view.View;

import com.elnovel.invoicepro.a.R;
import com.itextpdf.text.PageSize;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import model.CompanyInfo;
import model.CustomLabels;
import model.InvoiceOptions;
import app.outline.StringAndPrefsUtils;
import app.util.AppUtils;

public class InvoicePreview extends View {

    /**
     * Fixed-size list views over currencyNameArray and the PayPal currency array; setCurrency uses
     * them for indexOf lookups.
     */
    public List<String> currencyNameList;
    public List<String> paypalCurrencyNameList;
    public String[] currencyNameArray;

    /**
     * Color values read from the pdf_color_array and tran_pdf_color_array resources in the
     * constructor.
     */
    public int[] pdfColors;
    public int[] tranPdfColors;

    /**
     * Display flags, all true by default; each one except showComments has a setter that triggers
     * a redraw, while showComments is changed only by setDesign.
     */
    public Boolean showHeader = true;
    public Boolean showFooter = true;
    public Boolean showTitle = true;
    public Boolean showLogo = true;
    public Boolean showTotal = true;
    public Boolean showTax = true;
    public Boolean showDiscount = true;
    public Boolean showQty = true;
    public Boolean showAmount = true;
    public Boolean showComments = true;
    public Boolean showSignature = true;

    /**
     * iText page size; it stays null until setPageSize is called.
     */
    public PageSize pageSize;

    public int themeColor = 2;

    public Bitmap logoBitmap;
    public Bitmap sigBitmap;

    public String currencySymbol = "$";
    /**
     * Position of the chosen currency within paypalCurrencyNameList, or -1 after setCurrency picks
     * a currency absent from that list.
     */
    public int currencyIndex = 24;

    public float scale;
    public float offsetY;
    public float offsetX;

    public CompanyInfo companyInfo;

    public CustomLabels label;

    public String comments = "Here shows the Comments...";
    public String conditions = "Here shows the terms and conditions...";

    public String[] currencySymbolArray;

    public boolean showPaypal = false;
    /**
     * space8Px is rounded to whole pixels by getDimensionPixelSize, while the float spaceN fields
     * keep the unrounded getDimension results.
     */
    public int space8Px;
    public int tableRowHeightPx;

    public float space08;
    public float space2;
    public float space4;
    public float space6;
    public float space8;
    public float space12;
    public float space16;
    public float space18;
    public float space24;
    public float space36;
    public float space48;
    public float space72;
    public OnPayPalClickListener payPalClickListener;


    /**
     * Only this programmatic constructor exists, and it passes null attributes to View, so the
     * preview cannot be inflated from an XML layout.
     */
    public InvoicePreview(Context context) {
        super(context, null);

        space8Px = context.getResources().getDimensionPixelSize(R.dimen.space_8);
        tableRowHeightPx = AppUtils.dpToPx(context, 56.0F);

        space08 = context.getResources().getDimension(R.dimen.space_0_8);
        space2 = context.getResources().getDimension(R.dimen.space_2);
        space4 = context.getResources().getDimension(R.dimen.space_4);
        space6 = context.getResources().getDimension(R.dimen.space_6);
        space8 = context.getResources().getDimension(R.dimen.space_8);
        space12 = context.getResources().getDimension(R.dimen.space_12);
        space16 = context.getResources().getDimension(R.dimen.space_16);
        space18 = context.getResources().getDimension(R.dimen.space_18);
        space24 = context.getResources().getDimension(R.dimen.space_24);
        space36 = context.getResources().getDimension(R.dimen.space_36);
        space48 = context.getResources().getDimension(R.dimen.space_48);
        space72 = context.getResources().getDimension(R.dimen.space_72);

        label = new CustomLabels(context);

        pdfColors = this.getResources().getIntArray(R.array.pdf_color_array);
        tranPdfColors = context.getResources().getIntArray(R.array.tran_pdf_color_array);

        comments = "Here shows the Comments...";

        conditions = "Here shows the terms and conditions...";

        currencyNameArray = getResources().getStringArray(R.array.currency_name);
        currencySymbolArray = getResources().getStringArray(R.array.currency_symbol);
        // Arrays.asList keeps the list backed by the array, so a position in currencyNameList
        // matches the same position in currencySymbolArray, as long as both resource arrays have
        // the same length and order.
        currencyNameList = Arrays.asList(currencyNameArray);
        // Only currencies named in this list get a non-negative currencyIndex.
        paypalCurrencyNameList = Arrays.asList(context.getResources().getStringArray(R.array.paypal_currency_name));

        // The loaded typeface is not kept
        Typeface.createFromAsset(context.getAssets(), "fonts/yahei.ttf");
    }

    public void drawTitle(Canvas canvas) {

    }

    public void drawBody(Canvas canvas) {

    }

    public void drawFooter(Canvas canvas) {

    }

    public void drawLogo(Canvas canvas) {

    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawTitle(canvas);
        drawBody(canvas);
        drawFooter(canvas);
        drawLogo(canvas);
    }

    /**
     * Each setShow* method stores the flag and calls invalidate(), so the view redraws with the
     * new value on the next frame.
     */
    public final void setShowAmount(Boolean isShow) {
        this.showAmount = isShow;
        invalidate();
    }

    public final void setShowDiscount(Boolean isShow) {
        this.showDiscount = isShow;
        invalidate();
    }

    public final void setShowFooter(Boolean isShow) {
        this.showFooter = isShow;
        invalidate();
    }

    public final void setShowHeader(Boolean isShow) {
        this.showHeader = isShow;
        invalidate();
    }

    public final void setShowLogo(Boolean isShow) {
        this.showLogo = isShow;
        invalidate();
    }

    public final void setShowQty(Boolean isShow) {
        this.showQty = isShow;
        invalidate();
    }

    public final void setShowSignature(Boolean isShow) {
        this.showSignature = isShow;
        invalidate();
    }

    public final void setShowTax(Boolean isShow) {
        this.showTax = isShow;
        invalidate();
    }

    public final void setShowTitle(Boolean isShow) {
        this.showTitle = isShow;
        invalidate();
    }

    public final void setShowTotal(Boolean isShow) {
        this.showTotal = isShow;
        invalidate();
    }

    /**
     * Unlike the setShow* methods, this does not invalidate; the new text appears only after
     * something else triggers a redraw.
     */
    public void setComments(String comments) {
        this.comments = comments;
    }

    public CompanyInfo getCompanyInfo() {
        return companyInfo;
    }

    /**
     * Builds a new list of three sample rows on each call; each value is a string keyed by
     * itemCode, name, description, unit_price, qty, tax, amount or discount. Amounts are fixed
     * text, not computed: for the first row 3 × 18.59 = 55.77, and less the 5.77 discount that
     * gives the listed 50.00, while the other rows have no discount, e.g. 5 × 5.29 = 26.45.
     */
    public ArrayList<Map<String, String>> getData() {
        ArrayList<Map<String, String>> list = new ArrayList<>();
        Map<String, String> item1 = StringAndPrefsUtils.mapOf("itemCode", "12345", "name", "Women's Umbrella Socks");
        item1.put("description", "* Women's size Medium\r\n* 100% Merion wool\r\n* Lightweight yarns");
        item1.put("unit_price", "18.59");
        item1.put("qty", "3");
        item1.put("tax", "3%");
        item1.put("amount", "50.00");
        item1.put("discount", "-5.77");
        list.add(item1);

        Map<String, String> item2 = new HashMap<>();
        // Empty strings rather than missing keys mark a row with no item code or discount, so
        // lookups on this row and the next return a string for all eight keys.
        item2.put("itemCode", "");
        item2.put("name", "Women's Rain Defender Jacket");
        item2.put("description", "2 oz, 100% nylon outer shell");
        item2.put("unit_price", "69.99");
        item2.put("qty", "1");
        item2.put("tax", "No tax");
        item2.put("amount", "69.99");
        item2.put("discount", "");
        list.add(item2);

        Map<String, String> item3 = new HashMap<>();
        item3.put("itemCode", "");
        item3.put("name", "ziggies Treats");
        item3.put("description", "Freshens Breath and Cleans Teeth");
        item3.put("unit_price", "5.29");
        item3.put("qty", "5");
        item3.put("tax", "3%");
        item3.put("amount", "26.45");
        item3.put("discount", "");
        list.add(item3);
        return list;
    }

    public Bitmap getLogoBt() {
        return logoBitmap;
    }

    public void setLogoBt(Bitmap bitmap) {
        logoBitmap = bitmap;
        this.invalidate();
    }

    public Bitmap getSigBt() {
        return sigBitmap;
    }

    public void setSigBt(Bitmap bitmap) {
        sigBitmap = bitmap;
        this.invalidate();
    }

    public PageSize getPageSize() {
        return pageSize;
    }

    public void setCompanyInfo(CompanyInfo companyInfo) {
        this.companyInfo = companyInfo;
        this.invalidate();
    }

    public void setConditions(String conditions) {
        this.conditions = conditions;
    }

    public String getCurrency() {
        return currencySymbol;
    }

    /**
     * Looks the name up in currencyNameList and takes the symbol at the same position. A name not
     * in that list gives index -1, and the array access throws ArrayIndexOutOfBoundsException
     * before any field changes. Example: a name at position 5 sets currencySymbol to
     * currencySymbolArray[5], and currencyIndex to its position in paypalCurrencyNameList, or to
     * -1.
     */
    public void setCurrency(String symbolName) {
        int index = currencyNameList.indexOf(symbolName);
        this.currencySymbol = currencySymbolArray[index];
        if (paypalCurrencyNameList.contains(symbolName)) {
            currencyIndex = paypalCurrencyNameList.indexOf(symbolName);
        } else {
            currencyIndex = -1;
        }
        this.invalidate();
    }

    /**
     * A null options argument leaves every field unchanged. The flags keep the pairing the
     * settings screens use with the setters: showHeader is the logo (inverted from hideLogo),
     * showFooter the company name, showTitle the tax id, showLogo the payment terms, showTotal the
     * due date, showTax the item code, showDiscount the tax column, showAmount the unit price and
     * showComments the terms and conditions. This method does not call invalidate().
     */
    public void setDesign(InvoiceOptions options) {
        if (options == null) return;
        themeColor = options.color;
        showHeader = !options.hideLogo;
        showFooter = options.showCompany;
        showTitle = options.showTaxId;
        showLogo = options.showPayment;
        showTotal = options.showDueDate;
        showTax = options.showItemCode;
        showDiscount = options.showTax;
        // showQty follows showQuantity, and showSignature follows addSign.
        showQty = options.showQuantity;
        showAmount = options.showPrice;
        showComments = options.termsOn;
        showSignature = options.addSign;
    }

    public void setLabel(CustomLabels labels) {
        label = labels;
        invalidate();
    }

    public int getThemeColor() {
        return themeColor;
    }

    public void setThemeColor(int color) {
        themeColor = color;
        this.invalidate();
    }

    /**
     * Stored without invalidate(), like setComments, setConditions and setShowPaypal, so a visible
     * preview reflects the change only after its next redraw.
     */
    public void setPageSize(PageSize pageSize) {
        this.pageSize = pageSize;
    }

    public void setOnPayPalClickListener(OnPayPalClickListener listener) {
        this.payPalClickListener = listener;
    }

    public void setShowPaypal(boolean showPaypal) {
        this.showPaypal = showPaypal;
    }


    /**
     * Callback type for payPalClickListener; setOnPayPalClickListener replaces the stored one, and
     * passing null clears it.
     */
    public interface OnPayPalClickListener {
        void onPayPalClick();
    }
}
