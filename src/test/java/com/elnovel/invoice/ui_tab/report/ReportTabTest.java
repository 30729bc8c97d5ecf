package com.elnovel.invoice.ui_tab.report;

import static com.elnovel.invoice.MainSetup.settle;
import static com.elnovel.invoice.ui.report.ReportKit.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.elnovel.invoice.ui.report.ReportFragment;
import com.elnovel.invoice.ui.report.ReportKit;
import com.elnovel.invoice.ui_tab.MainActivityTab;
import com.elnovel.invoicepro.a.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
public class ReportTabTest {

    private static MainActivityTab reports() {
        MainActivityTab a = Robolectric.buildActivity(MainActivityTab.class).setup().get();
        settle(() -> a.companies.size() > 0);
        shadowOf(a.subMenuList).performItemClick(4);
        settle(() -> false);
        return a;
    }

    private static Fragment detail(MainActivityTab a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.detail_frame);
    }

    @Test
    public void explore() {
        ReportKit k = new ReportKit(true);
        MainActivityTab a = reports();
        ReportFragment menu = (ReportFragment) a.mainFragments.get(4);
        System.out.println("MENU hidden=" + menu.isHidden() + " " + texts(menu.getView()));
        shadowOf(menu.listView).performItemClick(4);
        settle(() -> false);
        Fragment st = a.getSupportFragmentManager().findFragmentByTag("mainChild");
        System.out.println("ST " + st + " " + texts(st.getView()));
        shadowOf(menu.listView).performItemClick(5);
        settle(() -> false);
        System.out.println("AG " + detail(a) + " " + texts(detail(a).getView()));
        Bundle b = new Bundle();
        b.putInt("dataType", 1);
        b.putInt("groupType", 0);
        b.putString("clientID", k.ada);
        b.putString("clientName", "Ada Client");
        b.putLong("startTime", ReportKit.day(1, 0, 0));
        b.putLong("endTime", ReportKit.day(28, 0, 0));
        b.putString("title", "title");
        a.removeDetailFragments();
        a.navigate(4, b);
        settle(() -> false);
        System.out.println("SR " + detail(a) + " " + texts(detail(a).getView()));
        Bundle c = new Bundle();
        c.putString("cate_name", "Travel");
        c.putString("cate_id", k.travel);
        c.putString("title", "title");
        c.putLong("startTime", ReportKit.day(1, 0, 0));
        c.putLong("endTime", ReportKit.day(28, 0, 0));
        a.removeDetailFragments();
        a.navigate(1, c);
        settle(() -> false);
        System.out.println("CE " + detail(a) + " " + texts(detail(a).getView()));
    }
}
