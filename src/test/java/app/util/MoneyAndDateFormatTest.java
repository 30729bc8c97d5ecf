/*
 * Checks the money and date helpers as the invoice screens call them: an amount in the chosen
 * currency, a decimal, and medium date and date-time formats.
 */
package app.util;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.elnovel.invoice.MyApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.GregorianCalendar;


/**
 * The first commit's money and date helpers, called as the invoice screens call them.
 */
@RunWith(RobolectricTestRunner.class)
public class MoneyAndDateFormatTest {

    @Test
    public void amountsAndDatesShowTheChosenCurrencyAndFormat() {
        String before = MyApplication.currencySymbol;
        MyApplication.currencySymbol = "€";
        TextView total = new TextView(RuntimeEnvironment.getApplication());
        app.invoice.AppUtils.appendFormattedDoubleToView(1234.5,
                new StringBuilder().append(MyApplication.currencySymbol), total);
        // The global symbol is restored before the assert, so a failing check does not leave "€"
        // for later tests.
        MyApplication.currencySymbol = before;
        // 1234.5 shows with two decimals and no grouping separator.
        assertEquals("€1234.50", total.getText().toString());
        assertEquals("0.10", AppUtils.formatDecimal(0.1));

        // Built in the default time zone and formatted back in the same zone, so the time reads
        // 14:30.
        long issued = new GregorianCalendar(2021, Calendar.MARCH, 5, 14, 30).getTimeInMillis();
        assertEquals("Mar 05, 2021", AppUtils.formatMediumDateAlt(issued));
        assertEquals("Mar 05, 2021 14:30", AppUtils.formatDateTime(issued));
    }
}
