package app.util;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.elnovel.invoice.MyApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.GregorianCalendar;

import app.invoice.draw.CommonUtils;

/**
 * The first commit's money, date and total helpers, called as the invoice screens call them.
 */
@RunWith(RobolectricTestRunner.class)
public class MoneyDateAndTotalsTest {

    @Test
    public void amountsAndDatesShowTheChosenCurrencyAndFormat() {
        String before = MyApplication.currencySymbol;
        MyApplication.currencySymbol = "€";
        TextView total = new TextView(RuntimeEnvironment.getApplication());
        app.invoice.AppUtils.appendFormattedDoubleToView(1234.5,
                new StringBuilder().append(MyApplication.currencySymbol), total);
        MyApplication.currencySymbol = before;
        assertEquals("€1234.50", total.getText().toString());
        assertEquals("0.10", AppUtils.formatDecimal(0.1));

        long issued = new GregorianCalendar(2021, Calendar.MARCH, 5, 14, 30).getTimeInMillis();
        assertEquals("Mar 05, 2021", AppUtils.formatMediumDateAlt(issued));
        assertEquals("Mar 05, 2021 14:30", AppUtils.formatDateTime(issued));
    }

    /** One line of 2 × 50.00 with 10% tax, as AddInvoiceActivityTab totals it. */
    private static double[] totals(boolean percentDiscount, double discountValue, boolean taxInclusive) {
        int halfUp = BigDecimal.ROUND_HALF_UP;
        double subtotal = app.invoice.AppUtils.multiplyAddAndRound(new BigDecimal("2.0"),
                new BigDecimal("50.0"), BigDecimal.ZERO, 2, halfUp);
        BigDecimal discount = percentDiscount
                ? CommonUtils.divideWithScale(100, new BigDecimal(app.invoice.AppUtils.appendDouble(
                        new StringBuilder(), -subtotal, "")).multiply(new BigDecimal(discountValue)), 5, halfUp)
                        .setScale(2, halfUp)
                : new BigDecimal(-discountValue);
        BigDecimal discounted = new BigDecimal(app.invoice.AppUtils.concatDouble(subtotal, "")).add(discount);
        BigDecimal taxBase = taxInclusive
                ? app.invoice.AppUtils.multiplyByInt(100, discounted).divide(new BigDecimal(100.0 + 10.0), 5, halfUp)
                : discounted;
        double tax = CommonUtils.divideToDouble(100, new BigDecimal("10.0").multiply(taxBase), 2, halfUp);
        double total = taxInclusive
                ? discounted.setScale(2, halfUp).doubleValue()
                : app.invoice.AppUtils.addAndRound(discounted, new BigDecimal(
                        app.invoice.AppUtils.appendDouble(new StringBuilder(), tax, "")), 2, halfUp);
        return new double[]{tax, total};
    }

    @Test
    public void totalsWithTaxExclusiveAndInclusiveAndBothDiscounts() {
        double[] exclusivePercent = totals(true, 10, false);
        assertEquals(9.00, exclusivePercent[0], 0);
        assertEquals(99.00, exclusivePercent[1], 0);

        double[] inclusivePercent = totals(true, 10, true);
        assertEquals(8.18, inclusivePercent[0], 0);
        assertEquals(90.00, inclusivePercent[1], 0);

        double[] exclusiveAmount = totals(false, 5, false);
        assertEquals(9.50, exclusiveAmount[0], 0);
        assertEquals(104.50, exclusiveAmount[1], 0);
    }
}
