package app.report;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.elnovel.invoice.ui.report.ReportDataActivity;
import com.elnovel.invoicepro.a.R;

/**
 * Tablet report pane in MainActivityTab's detail_frame: the report of "dataType" (type 4, the
 * client statement, also takes clientName, clientID and photo) as ReportDataActivity shows it on
 * phones, with its chart and table fragments, period pickers and pdf/excel/print menu. The report
 * is run by a ReportDataActivity attached to the host activity, set up on this pane's views.
 */
public class ReportDataFragment extends Fragment {
    public ReportDataActivity report;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        report = new ReportDataActivity();
        report.attachHost((Activity) context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_report_data, container, false);
        Bundle args = getArguments();
        report.reportType = args.getInt("dataType");
        if (report.reportType == 4) {
            report.clientName = args.getString("clientName");
            report.clientId = args.getString("clientID");
            report.photoUrl = args.getString("photo");
        }
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.inflateMenu(R.menu.menu_pop);
        toolbar.setOnMenuItemClickListener(report::onOptionsItemSelected);
        // The client statement goes back to its client list in main_frame.
        if (args.getBoolean("show_back")) {
            toolbar.setNavigationIcon(R.mipmap.nav_back);
            toolbar.setNavigationOnClickListener(v -> getParentFragmentManager().beginTransaction().remove(this).commit());
        }
        // The layout's onClick names the activity's handler; here the host is MainActivityTab.
        for (int id : new int[]{R.id.tab_1, R.id.tab_2, R.id.date_tv}) {
            view.findViewById(id).setOnClickListener(report);
        }
        report.setUpReport(view, getChildFragmentManager());
        report.chartAdapter = report.chartFragment;
        report.formCallback = report.dataHelper;
        loadReport();
        return view;
    }

    /** Rebuilds the year list and the report, as ReportDataActivity does after a change. */
    public void loadReport() {
        report.loadYearList();
        if (report.boundaries.size() > 0) report.loadReport();
    }
}
