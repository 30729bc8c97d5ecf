package com.elnovel.invoice.ui.report;

import static com.elnovel.invoice.ui.report.ReportKit.open;
import static com.elnovel.invoice.ui.report.ReportKit.texts;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.elnovel.invoice.MainSetup;
import com.elnovel.invoicepro.a.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class ExploreTest {
    @Test
    public void explore() throws Exception {
        new ReportKit(false);
        ClientStatementAcivity st = Robolectric.buildActivity(ClientStatementAcivity.class).setup().get();
        MainSetup.settle(() -> ((ListView) st.findViewById(R.id.listView)).getCount() > 0);
        ListView lv = st.findViewById(R.id.listView);
        System.out.println("ST " + lv.getCount() + " " + texts(st));
        shadowOf(lv).performItemClick(0);
        Intent i = shadowOf(st).getNextStartedActivity();
        System.out.println("STI " + i + " " + i.getBundleExtra("data"));
        ReportDataActivity a = Robolectric.buildActivity(ReportDataActivity.class, i).setup().get();
        MainSetup.settle(() -> a.summaryText.getText().toString().matches(".*: .*\\d.*"));
        System.out.println("ST4 " + a.summaryText.getText() + " " + texts(a.dataHelper.getView()));

        ClientAgingActivity ag = Robolectric.buildActivity(ClientAgingActivity.class).setup().get();
        MainSetup.settle(() -> ag.leftColumn.getChildCount() > 0);
        System.out.println("AG " + texts(ag));
        ag.leftColumn.getChildAt(0).performClick();
        Intent ai = shadowOf(ag).getNextStartedActivity();
        System.out.println("AGI " + ai + " " + ai.getExtras());
        ClientAgingDataActivity ad = Robolectric.buildActivity(ClientAgingDataActivity.class, ai).setup().get();
        MainSetup.settle(() -> false);
        System.out.println("AGD " + texts(ad));

        ReportDataActivity c = open(6);
        c.dataHelper.leftColumnLayout.getChildAt(0).performClick();
        Intent ci = shadowOf(c).getNextStartedActivity();
        System.out.println("CI " + ci + " " + ci.getExtras() + ci.getBundleExtra("data"));
        ExpenseDataActivity ed = Robolectric.buildActivity(ExpenseDataActivity.class, ci).setup().get();
        MainSetup.settle(() -> false);
        System.out.println("ED " + texts(ed));
    }
}
