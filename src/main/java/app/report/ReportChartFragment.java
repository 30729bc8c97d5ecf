/*
 * Draws one report screen as a bar or pie chart with an optional list, and opens detail screens on
 * taps. The host supplies totals, raw rows through setAllData and chart rows through showData,
 * which branches on mode: period bars via rebuildBars, day bars via rebuildTimeBars, inline hour
 * bars, or a top-five pie. Day bars cut allDataList down to one day through the three filter
 * methods, which refill the shared filteredList and one adapter. selectedIndex, selectedTime and
 * filteredList carry the current choice between showData, bar taps and list taps. Phones start
 * activities for results; tablets pass a Bundle to navigator.
 */
package app.report;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.ui.invoice.InvoiceDetailActivity;
import com.elnovel.invoice.ui.item.ExpenseDetailsActivity;
import com.elnovel.invoice.ui.item.TimeDetailsActivity;
import com.elnovel.invoice.ui.report.ExpenseDataActivity;
import com.elnovel.invoice.ui.report.InvoiceDataActivity;
import com.elnovel.invoice.view.PieChartView;
import com.elnovel.invoicepro.a.R;

import app.adapter.ExpenseListAdapter;
import app.adapter.ReportInvoiceAdapter;
import app.adapter.SalesListAdapter;
import app.adapter.TimeListAdapter;
import app.callback.BundleListener;
import app.callback.ItemsListener;
import app.invoice.draw.CommonUtils;
import app.invoice.preview.SelectableBar;
import app.util.AppUtils;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Report page that draws a bar chart or a pie chart, plus a list, for one dataType taken from the
 * "dataType" argument. showData reads the values stored by setTotalAndGroupType, setAllData and
 * setSubTotal, so those need to be set first.
 */
public final class ReportChartFragment extends Fragment
        implements ItemsListener {
    /**
     * Set by onAttach and passed to every adapter, SelectableBar and Intent made here; onCreate
     * already reads it for dpToPx, so it relies on attach having run.
     */
    public Context context;
    /**
     * dataList holds the rows drawn as bars or slices. allDataList holds every row the day filters
     * scan. filteredList holds the chosen day's rows, and list taps for dataType 3, 4, 7, 8 and 9
     * index into it.
     */
    public ArrayList<Map<String, Object>> dataList,allDataList,filteredList;
    /**
     * dataType, from the arguments, picks the chart, the adapter and what a tap opens. barWidth,
     * barHalfWidth and barMaxHeight are pixel sizes fixed once in onCreate. selectedIndex is the
     * dataList position of the chosen period, with -1 meaning none picked yet. groupType picks
     * month (0), quarter (1) or year (2) titles for the period bars.
     */
    public int dataType = 0, barWidth,
            barHalfWidth,barMaxHeight,selectedIndex = -1,groupType;
    /**
     * totalValue sets the bar axis maximum; for mode 8 it is read as seconds.
     */
    public double totalValue = 0;
    /**
     * yAxisTopTv shows the midpoint label and yAxisBottomTv the maximum label. salesTv, paidTv,
     * owedTv and taxTv are filled for dataType 0; preSalesTv, costTv, expenseTv, preTaxTv and
     * earningTv for dataType 10.
     */
    public TextView yAxisTopTv,yAxisBottomTv,titleTv,salesTv, paidTv,owedTv,taxTv,preSalesTv,costTv,expenseTv,preTaxTv,earningTv;
    /**
     * barContentLl holds the generated bars and is emptied on each rebuild. dataPart swaps with
     * noDataIv on empty data. dateSaleLl and earningLl are the summary panels toggled once in
     * onCreateView.
     */
    public LinearLayout barContentLl,dataPart,dateSaleLl,earningLl;
    /**
     * Exactly one of these two containers is visible, decided once from dataType in onCreateView.
     */
    public RelativeLayout barChartContent,pieChartContent;
    public PieChartView pieChartView;
    /**
     * At most one adapter is attached, chosen by dataType; types 0 and 10 hide the list.
     */
    public ListView listView;
    /**
     * Shared list adapter for the pie types 1, 2 and 6; it receives the legend maps and subTotal
     * from showData.
     */
    public SalesListAdapter pieAdapter;
    /**
     * Invoice rows for the day-filtered types 3, 4 and 9, and for any other type that reaches the
     * last branch of onCreateView; filterInvoicesByDay refills it.
     */
    public ReportInvoiceAdapter detailAdapter;
    /**
     * Attached for dataType 7 and refilled by filterExpensesByDay.
     */
    public ExpenseListAdapter timeAdapter;
    /**
     * Attached for dataType 8; filterByRange refills its items list in place.
     */
    public TimeListAdapter gridAdapter;
    /**
     * Shown in place of dataPart when showData gets null or empty rows; its image depends on
     * whether the mode is a pie mode.
     */
    public ImageView noDataIv;
    /**
     * The pie and its list compute shares against subTotal, not against the sum of the shown
     * slices.
     */
    public double subTotal=0;
    /**
     * One instance, made in the constructor, sorts dataList for every pie mode.
     */
    public TotalComparator totalComparator;
    /**
     * Label of the chosen period, set by showData modes 0 and 10 and by bar taps; a title tap
     * sends it as "title".
     */
    public String selectedTitle;
    /**
     * 0 means no day chosen yet. Modes 3 and 8 keep a nonzero value across showData calls.
     */
    public long selectedTime=0;
    /**
     * On tablets navigator is the host activity. It stays null when the host is not a
     * BundleListener.
     */
    public BundleListener navigator;

    /**
     * Android re-creates fragments through their public no-argument constructor, so setup that
     * needs no arguments goes here.
     */
    public ReportChartFragment(){
        totalComparator = new TotalComparator();
    }

    /**
     * Fixes bar sizes from the screen, reads dataType and creates the empty lists and the four
     * adapters before onCreateView picks one of them.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // context is read below; onAttach sets it, and the fragment lifecycle runs onAttach before
        // onCreate.
        super.onCreate(savedInstanceState);
        // Pixel width; all bar sizing below uses integer division, so remainders are dropped.
        int screenWisth=AppUtils.getScreenWidth(getActivity());
        if(MyApplication.isTablet) {
            // Integer math runs left to right. For a 2048 px screen: 2048/7=292, 292*4=1168,
            // 1168/12=97 px per bar.
            barWidth = screenWisth / 7*4 / 12;
        }else{
            // Eight bars across after 64 dp of margins. For 1080 px at density 3: (1080-192)/8 =
            // 111 px.
            barWidth = (screenWisth - AppUtils.dpToPx(context, 64.0F)) / 8;
        }
        // Integer half, so 111 px gives 55.
        barHalfWidth=barWidth/2;
        // Tallest a bar can be; every bar height is a fraction of this.
        barMaxHeight=AppUtils.dpToPx(context,180.0F);
        // Without arguments, or without the dataType key, dataType stays 0 and the screen becomes
        // the period sales chart.
        Bundle bundle=getArguments();
        if(bundle!=null) {
            if (bundle.containsKey("dataType")) {
                // getInt's default of 0 only applies if the key holds no int.
                dataType = bundle.getInt("dataType",0);
            }
        }
        // Lists and adapters are created here, before onCreateView hands one adapter to the
        // ListView.
        dataList=new ArrayList<>();
        new ArrayList<>();
        // allDataList starts empty, so a day filter run before setAllData keeps no rows;
        // setAllData replaces this object.
        allDataList=new ArrayList<>();
        // filteredList is created once here and afterwards only cleared and refilled, so every
        // reference to it stays valid.
        filteredList=new ArrayList<>();
        // Each adapter is built with the attached context; none is attached to the ListView yet.
        pieAdapter=new SalesListAdapter(context);
        detailAdapter=new ReportInvoiceAdapter(context);
        timeAdapter=new ExpenseListAdapter(context);
        gridAdapter=new TimeListAdapter(context);

        Executors.newSingleThreadExecutor();
        new app.invoice.InvoiceDao(context);
    }
    /**
     * Binds the views, shows one chart container, attaches the adapter for dataType and wires
     * title and list taps. It relies on onCreate having set dataType and created the adapters.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_report_chart_page, container, false);
        final TextView y0Tv=(TextView)view.findViewById(R.id.y_0);
        yAxisTopTv=(TextView)view.findViewById(R.id.y_1);
        yAxisBottomTv=(TextView)view.findViewById(R.id.y_2);
        barContentLl=(LinearLayout)view.findViewById(R.id.bar_content_ll);
        barChartContent=(RelativeLayout)view.findViewById(R.id.bar_chart_content);
        pieChartContent=(RelativeLayout)view.findViewById(R.id.pie_chart_content);
        pieChartView=(PieChartView)view.findViewById(R.id.pieChartView);
        titleTv=(TextView)view.findViewById(R.id.title_tv);
        LinearLayout dataLayout=(LinearLayout)view.findViewById(R.id.total_data_ll);
        noDataIv=(ImageView)view.findViewById(R.id.no_data_iv);
        // dataPart and noDataIv toggle against each other in showData.
        dataPart=(LinearLayout) view.findViewById(R.id.data_part);

        salesTv=(TextView) view.findViewById(R.id.sales_tv);
        paidTv=(TextView) view.findViewById(R.id.paid_tv);
        owedTv=(TextView) view.findViewById(R.id.owed_tv);
        taxTv=(TextView) view.findViewById(R.id.tax_tv);

        preSalesTv=(TextView) view.findViewById(R.id.pre_sales_tv);
        costTv=(TextView) view.findViewById(R.id.cost_tv);
        expenseTv=(TextView) view.findViewById(R.id.expense_tv);
        preTaxTv=(TextView) view.findViewById(R.id.pre_tax_tv);
        earningTv=(TextView) view.findViewById(R.id.earning_tv);

        dateSaleLl=(LinearLayout) view.findViewById(R.id.date_sale_ll);
        earningLl=(LinearLayout) view.findViewById(R.id.earning_ll);
        listView=(ListView)view.findViewById(R.id.listView);
        // A zero divider height removes the lines between list rows.
        listView.setDividerHeight(0);
        // Bar chart for dataType 0, 3, 4 and 7 and above; every other type gets the pie chart.
        if(dataType==0||
                dataType==3||
                dataType==4||
                dataType>=7
                ){
            // Bar types show barChartContent; its axis labels and bar row are filled later by
            // showData.
            barChartContent.setVisibility(View.VISIBLE);
            pieChartContent.setVisibility(View.GONE);
        }else{
            barChartContent.setVisibility(View.GONE);
            pieChartContent.setVisibility(View.VISIBLE);
        }
        Log.e("get data type",dataType+"");
        // The adapter chosen here must match the list the item click handler below indexes. Pie
        // types 1, 2 and 6 use dataList; types 3, 4, 7, 8 and 9 use filteredList.
        if(dataType==0){
            // Type 0 shows the sales, paid, owed and tax panel in place of a list.
            listView.setVisibility(View.GONE);
            earningLl.setVisibility(View.GONE);
            dateSaleLl.setVisibility(View.VISIBLE);
        }else if(dataType==1||
                dataType==2||
                dataType == 6){
            listView.setVisibility(View.VISIBLE);
            earningLl.setVisibility(View.GONE);
            dateSaleLl.setVisibility(View.GONE);
            // The pie adapter is shared by types 1, 2 and 6 and is told which one it renders.
            pieAdapter.mode=dataType;
            listView.setAdapter(pieAdapter);
        }else if(dataType==7){
            listView.setVisibility(View.VISIBLE);
            earningLl.setVisibility(View.GONE);
            dateSaleLl.setVisibility(View.GONE);
            // Expense rows for type 7, filled by filterExpensesByDay.
            listView.setAdapter(timeAdapter);
        }else if(dataType==8){
            listView.setVisibility(View.VISIBLE);
            earningLl.setVisibility(View.GONE);
            dateSaleLl.setVisibility(View.GONE);
            // Time entries for type 8, filled by filterByRange.
            listView.setAdapter(gridAdapter);
        }else if(dataType==10){
            // Type 10 has no list, so list taps never reach the switch for it; only the earnings
            // panel shows.
            listView.setVisibility(View.GONE);
            dateSaleLl.setVisibility(View.GONE);
            earningLl.setVisibility(View.VISIBLE);

        }else{
            // Types 3, 4, 9 and every other unmatched type, including 5, which shows a pie, get
            // the invoice adapter.
            listView.setVisibility(View.VISIBLE);
            earningLl.setVisibility(View.GONE);
            dateSaleLl.setVisibility(View.GONE);
            listView.setAdapter(detailAdapter);
        }

        // Title taps open the invoice list for the chosen period.
        titleTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // startTime and endTime come from the selected row and bound the period the next
                // screen lists.
                long startTime,endTime;
                // Only dataType 0 reacts to title taps. Once showData has drawn data, rebuildBars
                // has left selectedIndex at a valid index.
                if(dataType==0){
                    Map<String,Object> itemMap=dataList.get(selectedIndex);
                    startTime=CommonUtils.parseMapLong(itemMap,"startTime",new StringBuilder(),"");
                    endTime=CommonUtils.parseMapLong(itemMap,"endTime",new StringBuilder(),"");
                    Bundle data=new Bundle();
                    data.putInt("dataType",dataType);
                    data.putLong("startTime",startTime);
                    data.putLong("endTime",endTime);
                    data.putString("title",selectedTitle);
                    data.putInt("groupType",groupType);
                    // Tablets route through the host. Phones start the activity with request code
                    // 801.
                    if(MyApplication.isTablet){
                        navigator.navigate(4,data);
                    }else {
                        // Request code 801 is shared with the other invoice screens;
                        // onActivityResult only logs it.
                        Intent intent = new Intent(context, InvoiceDataActivity.class);
                        intent.putExtra("data", data);
                        startActivityForResult(intent, 801);
                    }
                }
            }
        });
        // The position indexes dataList for pie types and filteredList for day-filtered types; any
        // type without a case, such as 0, 5 or 10, does nothing on tap.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.e("datatype sel",dataType+" ");
                // Pie types read dataList by position. The pie adapter's rows were built from
                // dataList after it was sorted in place, so positions line up.
                switch (dataType){
                    case 1:{
                        // Type 1 rows stand for a client: its ID and name, plus the period bounds
                        // and title, go to the invoice list.
                        Map<String,Object> itemMap=dataList.get(position);
                        String clientID= CommonUtils.appendMapValue(itemMap,"clientID",new StringBuilder(),"");
                        long startTime= CommonUtils.parseMapLong(itemMap,"startTime",new StringBuilder(),"");
                        long endTime=CommonUtils.parseMapLong(itemMap,"endTime",new StringBuilder(),"");
                        // clientName travels with clientID, so the next screen receives the name
                        // as well as the ID.
                        String clientName=CommonUtils.appendMapValue(itemMap,"name",new StringBuilder(),"");
                        String title= CommonUtils.appendMapValue(itemMap,"title",new StringBuilder(),"");
                        Bundle data=new Bundle();
                        data.putInt("dataType",dataType);
                        // Type 1 passes groupType; the type 2 bundle below does not.
                        data.putInt("groupType",groupType);
                        data.putString("clientID",clientID);
                        data.putString("clientName",clientName);
                        data.putLong("startTime",startTime);
                        data.putLong("endTime",endTime);
                        data.putString("title",title);
                        // The navigate numbers mirror the phone screens: 0 invoice detail, 1
                        // expense data, 2 expense detail, 3 time detail, 4 invoice data.
                        if(MyApplication.isTablet){
                            navigator.navigate(4,data);
                        }else {
                            // setClass on an empty Intent names the same target as the
                            // two-argument constructor used elsewhere.
                            Intent intent = new Intent();
                            intent.putExtra("data", data);
                            intent.setClass(context, InvoiceDataActivity.class);
                            startActivityForResult(intent, 801);
                        }
                        break;
                    }
                    case 2:{
                        // Type 2 rows describe an item by name, unitType and code; the invoice
                        // list gets them with the period and the row's invoiceIDs list.
                        Map<String,Object> itemMap=dataList.get(position);
                        String name= CommonUtils.appendMapValue(itemMap,"name",new StringBuilder(),"");
                        String unitType=CommonUtils.appendMapValue(itemMap,"unitType",new StringBuilder(),"");
                        String code=CommonUtils.appendMapValue(itemMap,"code",new StringBuilder(),"");
                        long startTime= CommonUtils.parseMapLong(itemMap,"startTime",new StringBuilder(),"");
                        long endTime=CommonUtils.parseMapLong(itemMap,"endTime",new StringBuilder(),"");
                        String title= CommonUtils.appendMapValue(itemMap,"title",new StringBuilder(),"");
                        // The row must hold an ArrayList or null under "invoiceIDs"; any other
                        // type fails this cast.
                        ArrayList<String> invoiceIDs=(ArrayList<String>) itemMap.get("invoiceIDs");
                        Bundle data=new Bundle();
                        data.putString("name",name);
                        data.putString("unitType", unitType);
                        data.putInt("dataType",dataType);
                        data.putString("code",code);
                        data.putString("title",title);
                        data.putLong("startTime",startTime);
                        data.putLong("endTime",endTime);
                        // Bundle accepts a null list, so a row without invoiceIDs still opens the
                        // screen.
                        data.putStringArrayList("invoiceIDs",invoiceIDs);
                        // On tablets without navigator this tap has no effect.
                        if(MyApplication.isTablet){
                            if(navigator!=null){
                                navigator.navigate(4,data);
                            }
                        }else {
                            Intent intent = new Intent();
                            intent.putExtra("data", data);
                            intent.setClass(context, InvoiceDataActivity.class);
                            startActivityForResult(intent, 801);
                        }
                        break;
                    }
                    case 3:{
                        // The position indexes the day's rows in filteredList, which detailAdapter
                        // shows, so the invoiceID belongs to the tapped line.
                        Map<String,Object> itemMap=filteredList.get(position);
                        String invoiceID= CommonUtils.appendMapValue(itemMap,"invoiceID",new StringBuilder(),"");
                        // Tablets open screen 0 with show_back set; phones open the invoice detail
                        // directly.
                        if(MyApplication.isTablet){
                            if(navigator!=null){
                                Bundle data=new Bundle();
                                data.putString("data_id",invoiceID);
                                data.putBoolean("show_back",true);
                                navigator.navigate(0,data);
                            }
                        }else {
                            // Phones pass data_id as a plain extra instead of wrapping it in a
                            // Bundle.
                            Intent intent = new Intent(context, InvoiceDetailActivity.class);
                            intent.putExtra("data_id", invoiceID);
                            startActivityForResult(intent, 801);
                        }
                        break;
                    }
                    case 4:{
                        // Same as type 3: the filtered row's invoiceID opens its detail.
                        Map<String,Object> itemMap=filteredList.get(position);
                        String invoiceID= CommonUtils.appendMapValue(itemMap,"invoiceID",new StringBuilder(),"");
                        if(MyApplication.isTablet){
                            if(navigator!=null){
                                Bundle data=new Bundle();
                                data.putString("data_id",invoiceID);
                                data.putBoolean("show_back",true);
                                navigator.navigate(0,data);
                            }
                        }else {
                            Intent intent = new Intent(context, InvoiceDetailActivity.class);
                            intent.putExtra("data_id", invoiceID);
                            startActivityForResult(intent, 801);
                        }
                        break;
                    }
                    // dataType 9 opens the same invoice detail as types 3 and 4.
                    case 9:{
                        Map<String,Object> itemMap=filteredList.get(position);
                        String invoiceID= CommonUtils.appendMapValue(itemMap,"invoiceID",new StringBuilder(),"");
                        if(MyApplication.isTablet){
                            if(navigator!=null){
                                Bundle data=new Bundle();
                                data.putString("data_id",invoiceID);
                                data.putBoolean("show_back",true);
                                navigator.navigate(0,data);
                            }
                        }else {
                            Intent intent = new Intent(context, InvoiceDetailActivity.class);
                            intent.putExtra("data_id", invoiceID);
                            startActivityForResult(intent, 801);
                        }
                        break;
                    }
                    case 6:{
                        // Type 6 rows are expense categories; the expense list screen gets the
                        // category name and ID, the period and groupType.
                        Map<String,Object> itemMap=dataList.get(position);
                        String cateName=CommonUtils.appendMapValue(itemMap,"cate_name",new StringBuilder(),"");
                        String cateID=CommonUtils.appendMapValue(itemMap,"cate_id",new StringBuilder(),"");
                        String title=CommonUtils.appendMapValue(itemMap,"title",new StringBuilder(),"");
                        long startTime=CommonUtils.parseMapLong(itemMap,"startTime",new StringBuilder(),"");
                        long endTime=CommonUtils.parseMapLong(itemMap,"endTime",new StringBuilder(),"");
                        // Bundle keys match the row's own cate_name and cate_id keys.
                        Bundle data=new Bundle();
                        data.putString("cate_name",cateName);
                        data.putString("cate_id",cateID);
                        data.putString("title",title);
                        data.putLong("startTime",startTime);
                        data.putLong("endTime",endTime);
                        data.putInt("groupType",groupType);
                        // Tablet screen 1 matches the ExpenseDataActivity opened on phones.
                        if(MyApplication.isTablet){
                            if(navigator!=null){
                                navigator.navigate(1,data);
                            }
                        }else {
                            Intent intent = new Intent(context, ExpenseDataActivity.class);
                            intent.putExtra("data", data);
                            // Expense screens use request code 856, time entries 857, and invoice
                            // screens 801.
                            startActivityForResult(intent, 856);
                        }
                        break;
                    }
                    case 8:{
                        // Type 8 rows come from filterByRange; their data_id opens the time entry
                        // detail.
                        Map<String,Object> itemMap=filteredList.get(position);
                        String dataId= CommonUtils.appendMapValue(itemMap,"data_id",new StringBuilder(),"");
                        if(MyApplication.isTablet){
                            if(navigator!=null){
                                Bundle data=new Bundle();
                                data.putString("data_id",dataId);
                                data.putBoolean("show_back",true);
                                navigator.navigate(3,data);
                            }
                        }else {
                            // Time entries return with request code 857.
                            Intent intent = new Intent(context, TimeDetailsActivity.class);
                            intent.putExtra("data_id", dataId);
                            startActivityForResult(intent, 857);
                        }
                        break;
                    }
                    case 7:{
                        // Type 7 rows come from filterExpensesByDay; their data_id opens the
                        // expense detail, screen 2 on tablets.
                        Map<String,Object> itemMap=filteredList.get(position);
                        String dataId= CommonUtils.appendMapValue(itemMap,"data_id",new StringBuilder(),"");
                        if(MyApplication.isTablet){
                            if(navigator!=null){
                                Bundle data=new Bundle();
                                data.putString("data_id",dataId);
                                data.putBoolean("show_back",true);
                                navigator.navigate(2,data);
                            }
                        }else {
                            Intent intent=new Intent(context, ExpenseDetailsActivity.class);
                            intent.putExtra("data_id",dataId);
                            startActivityForResult(intent,856);
                        }
                        break;
                    }
                }
            }
        });
        return view;
    }

    /**
     * Every returned request is only logged here; this fragment does not reload its chart on
     * return.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e("chart res",requestCode+"  "+resultCode);
        getActivity();
    }

    @Override
    public final void setTotalAndGroupType(double v,int groupType) {
        // v is kept raw; unit choice and rounding happen only when bars are built, so a later call
        // affects only the next drawing.
        this.totalValue=v;
        this.groupType=groupType;
    }

    @Override
    public final void setAllData(ArrayList<Map<String,Object>>data) {
        // Kept by reference; the day filters scan it on every day selection.
        this.allDataList=data;
    }

    /**
     * subTotal reaches the pie chart and pieAdapter only when showData next runs.
     */
    @Override
    public final void setSubTotal(double v) {
        this.subTotal=v;
    }

    /**
     * Stores data as dataList and draws it by mode: 0 and 10 period bars, 3, 4, 7 and 9 day bars,
     * 8 hour bars, and 1, 2 and 6 pies. A mode with rows but no branch, such as 5, shows the data
     * panel and draws nothing new.
     */
    @Override
    public final void showData(int mode, ArrayList<Map<String, Object>> data) {
        // Pie modes sort this list in place, so the caller's list also ends up in descending total
        // order.
        this.dataList=data;
        // Null or empty rows take the else branch, so every mode below may read row 0.
        if(data!=null&&data.size()>0) {
            noDataIv.setVisibility(View.GONE);
            // Set before branching, so every mode with rows starts with the data panel visible.
            dataPart.setVisibility(View.VISIBLE);
            // Reset so that rebuildBars re-selects the period containing the current time.
            selectedIndex=-1;
            if (mode == 0) {
                // rebuildBars must run before the get below, because it leaves selectedIndex at
                // the current period, or else at 0.
                rebuildBars();
                Map<String, Object> itemMap = dataList.get(selectedIndex);
                // groupType 0 titles come from the row's date, 1 from quarter and year, and any
                // other value from the year alone.
                if (groupType == 0) {
                    // "date" must hold numeric milliseconds; Long.parseLong throws on anything
                    // else.
                    selectedTitle = AppUtils.formatMonthYear(Long.parseLong(itemMap.get("date") + ""));
                } else if (groupType == 1) {
                    // Reads as Q, the quarter number, a space and the row's year.
                    selectedTitle = "Q" + CommonUtils.parseMapInt(itemMap, "quarter", new StringBuilder(), "") + " " + itemMap.get("year");
                } else {
                    selectedTitle = CommonUtils.parseMapInt(itemMap, "year", new StringBuilder(), "") + "";
                }
                titleTv.setText(selectedTitle);
                // Only mode 0 puts this drawable to the right of the title; the title tap handler
                // also acts only for type 0.
                Drawable drawable = getResources().getDrawable(R.mipmap.into);
// 这一步必须要做,否则不会显示.
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                titleTv.setCompoundDrawables(null, null, drawable, null);
                // Reads the selected period's figures for the summary panel.
                double total = CommonUtils.parseMapDouble(itemMap, "total", new StringBuilder(), "");
                double balance = CommonUtils.parseMapDouble(itemMap, "balance", new StringBuilder(), "");
                double tax = CommonUtils.parseMapDouble(itemMap, "tax", new StringBuilder(), "");

                // The double goes through its string form so BigDecimal sees 0.1 rather than its
                // binary expansion. Rounds to two decimals half up, so 12.345 becomes 12.35.
                String _total =new BigDecimal(total+"").setScale(2, BigDecimal.ROUND_HALF_UP).toEngineeringString();
                String _balance =new BigDecimal(balance+"").setScale(2, BigDecimal.ROUND_HALF_UP).toEngineeringString();
                String _tax =new BigDecimal(tax+"").setScale(2, BigDecimal.ROUND_HALF_UP).toEngineeringString();
                // Paid is total minus balance, done in double before rounding. For example, 120.50
                // - 20.25 = 100.25.
                String _paid =new BigDecimal((total-balance)+"").setScale(2, BigDecimal.ROUND_HALF_UP).toEngineeringString();
                // Each amount gets the app-wide currency symbol as a prefix with no space.
                salesTv.setText(MyApplication.currencySymbol + _total);
                paidTv.setText(MyApplication.currencySymbol + _paid);
                owedTv.setText(MyApplication.currencySymbol + _balance);
                taxTv.setText(MyApplication.currencySymbol + _tax);
            } else if (mode == 1) {
                // The pie modes hide the title, and nothing in this class shows it again.
                titleTv.setVisibility(View.GONE);
                Log.e("draw pie 1",">>>>>>>>>>>>>>>");
                // all gets one legend map per row for the list; mostFive gets at most six maps for
                // the chart.
                ArrayList<Map<String, Object>> all = new ArrayList<Map<String, Object>>();
                ArrayList<Map<String, Object>> mostFive = new ArrayList<Map<String, Object>>();

                // Sorts dataList in place, largest total first. This picks the five biggest slices
                // and also fixes the order that list taps rely on.
                Collections.sort(dataList,totalComparator);
                // otherTotal sums the rows from index 5 on.
                double otherTotal = 0;
                for (int index = 0; index < dataList.size(); index++) {
                    Map<String, Object> itemMap = dataList.get(index);
                    Map<String, Object> legendMap = new HashMap<String, Object>();
                    // Legend maps rename keys for the chart and adapter: name becomes title, total
                    // becomes data, and photoID is copied as is.
                    legendMap.put("title", itemMap.get("name"));
                    legendMap.put("data", itemMap.get("total"));
                    // photoID goes to both the list entry and, for the first five rows, the chart
                    // slice, since the same map is added to both lists.
                    legendMap.put("photoID", itemMap.get("photoID"));
                    // The first five rows become slices and the rest fold into one "others" slice.
                    // Totals 50, 40, 30, 20, 10, 5, 3 give five slices plus others = 8.
                    if (index < 5) {
                        mostFive.add(legendMap);
                    } else {
                        // Past the fifth row, total must be numeric text, since Double.parseDouble
                        // throws otherwise.
                        otherTotal = Double.parseDouble(itemMap.get("total") + "") + otherTotal;
                    }
                    // Every row, including the first five, also goes into the list.
                    all.add(legendMap);
                }
                // No "others" slice with five or fewer rows, or when the remaining rows sum to
                // zero or less.
                if (otherTotal > 0) {
                    // Added after the loop, so the others slice always comes last.
                    Map<String, Object> legendMap = new HashMap<String, Object>();
                    // The others slice has only a title and a value, no photo.
                    legendMap.put("title", context.getResources().getString(R.string.others));
                    legendMap.put("data", otherTotal);
                    mostFive.add(legendMap);
                }
                // Slices are scaled against subTotal.
                pieChartView.setData(mostFive, subTotal);
                // With non-empty data, all holds at least one map, so the data panel stays
                // visible.
                if (all.size() > 0) {
                    noDataIv.setVisibility(View.GONE);
                    dataPart.setVisibility(View.VISIBLE);
                } else {
                    noDataIv.setVisibility(View.VISIBLE);
                    dataPart.setVisibility(View.GONE);
                }
                // pieAdapter receives every row, not only the five slices.
                pieAdapter.replaceItems(all);
                // total is set after replaceItems and before the redraw below.
                pieAdapter.total=subTotal;
                pieAdapter.notifyDataSetChanged();
            }  else if (mode == 2) {
                titleTv.setVisibility(View.GONE);
                // Sorting first lines the list rows up with dataList positions for the tap
                // handler.
                Collections.sort(dataList,totalComparator);
                ArrayList<Map<String, Object>> all = new ArrayList<Map<String, Object>>();
                ArrayList<Map<String, Object>> mostFive = new ArrayList<Map<String, Object>>();

                double otherTotal = 0;
                for (int index = 0; index < dataList.size(); index++) {
                    Map<String, Object> itemMap = dataList.get(index);
                    // Each field below has a default, so a missing key never drops a row.
                    String name= CommonUtils.appendMapValue(itemMap,"name",new StringBuilder(),"");
                    // This local dataType shadows the field inside the loop.
                    int dataType=-1;
                    // bill carries the row's attach value and stays null without that key.
                    String bill=null;
                    // Defaults for rows lacking the key: category_icon 17, dataType -1, and null
                    // attach and client_photo.
                    int category_icon=17;
                    String client_photo=null;
                    if(itemMap.containsKey("dataType")){
                        // dataType, attach, category_icon and client_photo are copied only when
                        // the row has the key; otherwise the defaults go into the legend map.
                        dataType=CommonUtils.parseMapInt(itemMap,"dataType",new StringBuilder(),"");
                    }
                    if(itemMap.containsKey("attach")){
                        bill=CommonUtils.appendMapValue(itemMap,"attach",new StringBuilder(),"");
                    }
                    if(itemMap.containsKey("category_icon")){
                        category_icon= CommonUtils.parseMapInt(itemMap,"category_icon",new StringBuilder(),"");
                    }
                    if(itemMap.containsKey("client_photo")){
                        client_photo= CommonUtils.appendMapValue(itemMap,"client_photo",new StringBuilder(),"");
                    }
                    // Modes 2 and 6 parse totals through CommonUtils for both slices and others,
                    // so both use the same numbers.
                    double total=CommonUtils.parseMapDouble(itemMap,"total",new StringBuilder(),"");
                    Map<String, Object> legendMap = new HashMap<String, Object>();
                    legendMap.put("title", name);
                    legendMap.put("data", total);
                    legendMap.put("attach",bill);
                    legendMap.put("category_icon",category_icon);
                    legendMap.put("client_photo",client_photo);
                    legendMap.put("dataType",dataType);
                    if (index < 5) {
                        mostFive.add(legendMap);

                    } else {
                        // For example, rows beyond the fifth with totals 12.5 and 7.5 give others
                        // = 20.
                        otherTotal =otherTotal+ total;
                    }
                    all.add(legendMap);
                }
                if (otherTotal > 0) {
                    Map<String, Object> legendMap = new HashMap<String, Object>();
                    legendMap.put("title", context.getResources().getString(R.string.others));
                    legendMap.put("data", otherTotal);
                    mostFive.add(legendMap);
                }
                pieChartView.setData(mostFive, subTotal);
                if (all.size() > 0) {
                    noDataIv.setVisibility(View.GONE);
                    dataPart.setVisibility(View.VISIBLE);
                } else {
                    noDataIv.setVisibility(View.VISIBLE);
                    dataPart.setVisibility(View.GONE);
                }
                pieAdapter.replaceItems(all);
                pieAdapter.total=subTotal;
                pieAdapter.notifyDataSetChanged();

            } else if (mode == 3) {
                // Day picking: today is chosen only when the first row falls in the current month
                // and year; otherwise the first row's "time" is used. Bars are marked on exact
                // equality with a row's "time".
                Calendar calendar = CommonUtils.createCalendar(Calendar.HOUR_OF_DAY, 0, Calendar.MINUTE, 0);
                // current stands for today in modes 3, 4, 7, 8 and 9; a bar is marked only when a
                // row's time equals it exactly.
                long current = CommonUtils.setCalendarTime(calendar, Calendar.SECOND, 0, Calendar.MILLISECOND, 0);
                // currentYear and currentMonth are read before the calendar is moved to the first
                // row's time.
                int currentYear = calendar.get(Calendar.YEAR);
                int currentMonth = calendar.get(Calendar.MONTH);
                // Row 0 is read directly; this branch only runs with non-empty data.
                calendar.setTimeInMillis(Long.parseLong(dataList.get(0).get("time") + ""));
                // Only the first row's year and month are compared with the current ones; later
                // rows are not checked.
                int firstDateYear = calendar.get(Calendar.YEAR);
                int firstDateMonth = calendar.get(Calendar.MONTH);
                // Mode 3 keeps a day the user already picked.
                if (selectedTime == 0) {
                    // In the current month today is picked even if no row holds today's exact
                    // time, and then no bar is marked.
                    if (currentYear == firstDateYear && currentMonth == firstDateMonth) {
                        selectedTime = current;
                    } else {
                        // Otherwise the first row's time is chosen, so its bar is marked.
                        selectedTime = Long.parseLong(dataList.get(0).get("time") + "");
                    }
                }
                // Order matters: bars first, then the day's list, then the title; a bar tap
                // repeats the last two with its own day.
                rebuildTimeBars();
                filterInvoicesByDay(selectedTime);
                titleTv.setText(AppUtils.formatWeekdayDate(selectedTime));
            }else if (mode == 4) {
                // Mode 4 picks the day like mode 3 but overwrites selectedTime on every call, so
                // an earlier tap is lost.
                Calendar calendar = CommonUtils.createCalendar(Calendar.HOUR_OF_DAY, 0, Calendar.MINUTE, 0);
                long current = CommonUtils.setCalendarTime(calendar, Calendar.SECOND, 0, Calendar.MILLISECOND, 0);
                int currentYear = calendar.get(Calendar.YEAR);
                int currentMonth = calendar.get(Calendar.MONTH);
                if(dataList.size()>0) {
                    calendar.setTimeInMillis(Long.parseLong(dataList.get(0).get("time") + ""));
                    int firstDateYear = calendar.get(Calendar.YEAR);
                    int firstDateMonth = calendar.get(Calendar.MONTH);
                    if (currentYear == firstDateYear && currentMonth == firstDateMonth) {
                        selectedTime = current;
                    } else {
                        selectedTime = Long.parseLong(dataList.get(0).get("time") + "");
                    }
                    rebuildTimeBars();
                    filterInvoicesByDay(selectedTime);
                    titleTv.setText(AppUtils.formatWeekdayDate(selectedTime));
                }
            }else if (mode == 7) {
                // Mode 7 uses the same day rule and then filters expenses instead of invoices.
                Calendar calendar = CommonUtils.createCalendar(Calendar.HOUR_OF_DAY, 0, Calendar.MINUTE, 0);
                long current = CommonUtils.setCalendarTime(calendar, Calendar.SECOND, 0, Calendar.MILLISECOND, 0);
                int currentYear = calendar.get(Calendar.YEAR);
                int currentMonth = calendar.get(Calendar.MONTH);
                // Row 0 is read without a size check; the outer check guarantees at least one row.
                calendar.setTimeInMillis(Long.parseLong(dataList.get(0).get("time") + ""));
                int firstDateYear = calendar.get(Calendar.YEAR);
                int firstDateMonth = calendar.get(Calendar.MONTH);
                // Modes 4, 7 and 9 always re-pick the day and drop any earlier choice.
                if (currentYear == firstDateYear && currentMonth == firstDateMonth) {
                    selectedTime = current;
                } else {
                    selectedTime = Long.parseLong(dataList.get(0).get("time") + "");
                }
                rebuildTimeBars();
                filterExpensesByDay(selectedTime);
                titleTv.setText(AppUtils.formatWeekdayDate(selectedTime));
            }else if (mode == 8) {
                // Mode 8 draws hour bars for time entries; totalValue is in seconds here.
                Calendar calendar = CommonUtils.createCalendar(Calendar.HOUR_OF_DAY, 0, Calendar.MINUTE, 0);
                long current = CommonUtils.setCalendarTime(calendar, Calendar.SECOND, 0, Calendar.MILLISECOND, 0);
                int currentYear = calendar.get(Calendar.YEAR);
                int currentMonth = calendar.get(Calendar.MONTH);
                if(dataList.size()>0) {
                    calendar.setTimeInMillis(Long.parseLong(dataList.get(0).get("time") + ""));
                    int firstDateYear = calendar.get(Calendar.YEAR);
                    int firstDateMonth = calendar.get(Calendar.MONTH);
                    // A day picked earlier is kept across mode 8 showData calls.
                    if (selectedTime == 0) {
                        if (currentYear == firstDateYear && currentMonth == firstDateMonth) {
                            selectedTime = current;
                        } else {
                            selectedTime = Long.parseLong(dataList.get(0).get("time") + "");
                        }
                    }
                    // Mode 8 builds its bars here instead of through rebuildTimeBars, because its
                    // axis is in hours, not money.
                    barContentLl.removeAllViews();
                    // The axis maximum is an even number of hours.
                    int maxHours = (int) Math.ceil(totalValue / 3600.0);
                    // Seconds are rounded up to whole hours, raised to even, and set to at least 2.
                    // For example, 18000 s gives 5, then 6h with a midpoint of 3h; 9900 s (2h 45m)
                    // gives 3, then 4h; under one hour gives 2h.
                    if (maxHours > 0) {
                        // Odd hour counts rise by one; 5 becomes 6.
                        if (maxHours % 2 != 0) {
                            maxHours++;
                        }
                    } else {
                        // Zero hours becomes 2.
                        maxHours += 2;
                    }
                    yAxisBottomTv.setText(maxHours + "h");
                    // Integer division, so 6 gives 3h; maxHours is even, so nothing is lost.
                    yAxisTopTv.setText(maxHours / 2 + "h");
                    // Holds the bars in row order; each DateSelectListener gets this list, the
                    // fragment, its bar and its day.
                    ArrayList<SelectableBar> timeBars = new ArrayList<>();
                    for (Map<String, Object> itemMap : dataList) {
                        // Each row gives its day in time and its length as hour and minute fields.
                        long date = CommonUtils.parseMapLong(itemMap, "time", new StringBuilder(), "");
                        int hour = CommonUtils.parseMapInt(itemMap, "hour", new StringBuilder(), "");
                        int minute = CommonUtils.parseMapInt(itemMap, "minute", new StringBuilder(), "");
                        SelectableBar bar = new SelectableBar(context);
                        // Every bar gets barWidth and wraps its height.
                        bar.setLayoutParams(new ViewGroup.LayoutParams(barWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
                        // Integer math, multiplying before dividing. For 2h30m on a 6h axis with
                        // 540 px max: 150*540/360 = 225 px. maxHours is at least 2 for
                        // non-negative totals, so the divisor is never zero.
                        int height = (hour * 60 + minute) * barMaxHeight / (maxHours * 60);
                        bar.updateBar(barHalfWidth, height);
                        // Label such as 2h 30m, with minutes not padded.
                        bar.setValue(hour + "h " + minute + "m");
                        // English weekday over day number, for example "Mon \n 05".
                        bar.setTitle(new SimpleDateFormat("E \n dd", Locale.ENGLISH).format(new Date(date)));
                        // Exact match with selectedTime marks the bar; a today value with no
                        // matching row marks none.
                        if (date == selectedTime) {
                            bar.setSelect(true);
                        }
                        bar.setOnSelectListener(new DateSelectListener(this, timeBars, bar, date));
                        // Each bar is added to the row and to timeBars in the same order.
                        barContentLl.addView(bar);
                        timeBars.add(bar);
                    }
                    // Time entries are matched on their start only.
                    filterByRange(selectedTime);
                    titleTv.setText(AppUtils.formatWeekdayDate(selectedTime));
                }
            } else if (mode == 10) {
                // Mode 10 mirrors mode 0 with the earnings panel; rebuildBars takes bar heights
                // from "earning".
                rebuildBars();
                // selectedIndex was reset and rebuildBars set it, so this row is the current
                // period or row 0.
                Map<String, Object> itemMap = dataList.get(selectedIndex);
                if (groupType == 0) {
                    selectedTitle = AppUtils.formatMonthYear(Long.parseLong(itemMap.get("date") + ""));
                } else if (groupType == 1) {
                    selectedTitle = "Q" + CommonUtils.parseMapInt(itemMap, "quarter", new StringBuilder(), "") + " " + itemMap.get("year");
                } else {
                    selectedTitle = CommonUtils.parseMapInt(itemMap, "year", new StringBuilder(), "") + "";
                }
                titleTv.setText(selectedTitle);
                // The earnings panel shows five amounts, each rounded to two decimals half up.
                double total = CommonUtils.parseMapDouble(itemMap, "total", new StringBuilder(), "");
                double pre_cost = CommonUtils.parseMapDouble(itemMap, "cost", new StringBuilder(), "");
                double expense = CommonUtils.parseMapDouble(itemMap, "expense", new StringBuilder(), "");
                double tax = CommonUtils.parseMapDouble(itemMap, "tax", new StringBuilder(), "");
                double earning = CommonUtils.parseMapDouble(itemMap, "earning", new StringBuilder(), "");
                String _total =new BigDecimal(total+"").setScale(2, BigDecimal.ROUND_HALF_UP).toEngineeringString();
                String _cost=new BigDecimal(pre_cost+"").setScale(2, BigDecimal.ROUND_HALF_UP).toEngineeringString();
                String _expense=new BigDecimal(expense+"").setScale(2, BigDecimal.ROUND_HALF_UP).toEngineeringString();
                String _tax =new BigDecimal(tax+"").setScale(2, BigDecimal.ROUND_HALF_UP).toEngineeringString();
                String _earning =new BigDecimal(earning+"").setScale(2, BigDecimal.ROUND_HALF_UP).toEngineeringString();
                preSalesTv.setText(MyApplication.currencySymbol + _total);
                costTv.setText(MyApplication.currencySymbol+_cost);
                expenseTv.setText(MyApplication.currencySymbol + _expense);
                preTaxTv.setText(MyApplication.currencySymbol + _tax);
                earningTv.setText(MyApplication.currencySymbol + _earning);
            }else if (mode == 9) {
                // Mode 9 follows mode 4's day rule; filterInvoicesByDay compares payDate because
                // dataType is 9.
                Calendar calendar = CommonUtils.createCalendar(Calendar.HOUR_OF_DAY, 0, Calendar.MINUTE, 0);
                long current = CommonUtils.setCalendarTime(calendar, Calendar.SECOND, 0, Calendar.MILLISECOND, 0);
                int currentYear = calendar.get(Calendar.YEAR);
                int currentMonth = calendar.get(Calendar.MONTH);
                if(dataList.size()>0){
                    calendar.setTimeInMillis(Long.parseLong(dataList.get(0).get("time")+""));
                    int firstDateYear=calendar.get(Calendar.YEAR);
                    int firstDateMonth=calendar.get(Calendar.MONTH);
                    if(currentYear==firstDateYear&&currentMonth==firstDateMonth){
                        selectedTime=current;
                    }else{
                        selectedTime=Long.parseLong(dataList.get(0).get("time")+"");
                    }
                    rebuildTimeBars();
                    filterInvoicesByDay(selectedTime);
                    titleTv.setText(AppUtils.formatWeekdayDate(selectedTime));
                }
            }else if (mode == 6) {
                // Mode 6 groups expense rows by category, keeping the category icon for the list.
                titleTv.setVisibility(View.GONE);
                ArrayList<Map<String, Object>> all = new ArrayList<Map<String, Object>>();
                ArrayList<Map<String, Object>> mostFive = new ArrayList<Map<String, Object>>();
                // Sorted before the loop, so list positions match dataList in the tap handler's
                // case 6.
                Collections.sort(dataList,totalComparator);
                double otherTotal = 0;
                for (int index = 0; index < dataList.size(); index++) {
                    Map<String, Object> itemMap = dataList.get(index);
                    String cateName= CommonUtils.appendMapValue(itemMap,"cate_name",new StringBuilder(),"");
                    // cate_icon is parsed as an int and passed on under icon.
                    int cateIcon=CommonUtils.parseMapInt(itemMap,"cate_icon",new StringBuilder(),"");
                    double total=CommonUtils.parseMapDouble(itemMap,"total",new StringBuilder(),"");
                    Map<String, Object> legendMap = new HashMap<>();
                    legendMap.put("title", cateName);
                    // total is stored as a double under data, as in mode 2.
                    legendMap.put("data", total);
                    legendMap.put("icon",cateIcon);
                    if (index < 5) {
                        mostFive.add(legendMap);
                    } else {
                        otherTotal =otherTotal+ total;
                    }
                    all.add(legendMap);
                }
                if (otherTotal > 0) {
                    Map<String, Object> legendMap = new HashMap<>();
                    legendMap.put("title", context.getResources().getString(R.string.others));
                    legendMap.put("data", otherTotal);
                    mostFive.add(legendMap);
                }
                pieChartView.setData(mostFive, subTotal);
                if (all.size() > 0) {
                    noDataIv.setVisibility(View.GONE);
                    dataPart.setVisibility(View.VISIBLE);
                } else {
                    noDataIv.setVisibility(View.VISIBLE);
                    dataPart.setVisibility(View.GONE);
                }
                Log.e("subTotal>>>>>",subTotal+"  ");
                pieAdapter.replaceItems(all);
                pieAdapter.total=subTotal;
                pieAdapter.notifyDataSetChanged();
            }
        }else{
            // Empty rows hide the data panel but do not clear barContentLl, the pie or the
            // adapters, so those views keep their earlier content underneath.
            noDataIv.setVisibility(View.VISIBLE);
            dataPart.setVisibility(View.GONE);
            // Pie modes get the pie-shaped empty image; all others get the chart image.
            if(mode!=1&&
                    mode!=2&&
                    mode!=6){
                noDataIv.setImageResource(R.mipmap.no_chart);
            }else{
                // Modes 1, 2 and 6 get the empty-pie image.
                noDataIv.setImageResource(R.mipmap.no_piechart);
            }
        }
    }

    // Builds one bar per period, scaled to the rounded-up total.
    public final void rebuildBars(){
        // Every call rebuilds all bars and a fresh selection list.
        barContentLl.removeAllViews();
        // totalPer starts as the raw total and becomes the axis maximum in display units;
        // totalName is its unit suffix.
        double totalPer=totalValue;
        String totalName="";
        // Picks the axis unit (billions, millions, thousands or plain) and rounds away from zero.
        // For example, 12,345 becomes 12.345K, then 13K.
        if(totalValue>=1000000000){
            // ROUND_UP at scale 0 gives whole units: 1,000,000,001 becomes 2B.
            totalPer=new BigDecimal(totalValue+"").divide(new BigDecimal(1000000000),0,BigDecimal.ROUND_UP).doubleValue();
            totalName="B";
        }else if(totalValue>=1000000){
            // For 2,345,000 the axis becomes 3M, then 4M after the even rounding.
            totalPer=new BigDecimal(totalValue+"").divide(new BigDecimal(1000000),0,BigDecimal.ROUND_UP).doubleValue();
            totalName="M";
        }else if(totalValue>=1000){
            // For exactly 1,000 this gives 1K, then 2K.
            totalPer=new BigDecimal(totalValue+"").divide(new BigDecimal(1000),0,BigDecimal.ROUND_UP).doubleValue();
            totalName="K";
        }else{
            // Below 1000 there is no suffix; 750 stays 750, which is already even.
            totalPer=new BigDecimal(totalValue+"").setScale(0,BigDecimal.ROUND_UP).doubleValue();
            totalName="";
        }
        // An even maximum keeps the midpoint label whole: 13 becomes 14, with midpoint 7. A zero
        // maximum becomes 2, so value/div never divides by zero.
        if (totalPer > 0) {
            // The modulo works on the double, so 13.0 % 2 is 1.0 and the maximum becomes 14.
            totalPer = ((totalPer % 2) == 0) ? totalPer : totalPer + 1;
        } else {
            // A zero total gives an axis of 2 with midpoint 1.0.
            totalPer = totalPer + 2;
        }
        // div is the one fixed divisor every bar height uses.
        final double div=totalPer;
        // totalPer is a double, so labels read like "14.0K".
        yAxisBottomTv.setText(totalPer+totalName);
        // Half of the even maximum, so 14K gives a midpoint of 7.0K.
        yAxisTopTv.setText((totalPer/2)+totalName);
        final ArrayList<SelectableBar> selectableBars=new ArrayList<>();
        final String finalTotalName = totalName;
        // Bars follow dataList order, and each iteration reads that row's period bounds.
        for(final Map<String,Object>itemMap:dataList){
            long startTime = CommonUtils.parseMapLong(itemMap,"startTime",new StringBuilder(),"");
            long endTime = CommonUtils.parseMapLong(itemMap,"endTime",new StringBuilder(),"");
            double total=0;
            // Only dataType 0 (total) and 10 (earning) supply heights; other types leave the total
            // at 0.
            if(dataType==0){
                total= CommonUtils.parseMapDouble(itemMap,"total",new StringBuilder(),"");
            }else if(dataType==10){
                total=CommonUtils.parseMapDouble(itemMap,"earning",new StringBuilder(),"");
            }
            // value sets the bar height, shown is the displayed amount
            double value=total;
            double shown=total;
            String name=finalTotalName;
            // Bar values share the axis unit at two decimals half up. For example, 3,400 on a K
            // axis gives 3.4.
            if("B".equals(finalTotalName)){
                // For example, 1,234,567,890 on a B axis gives 1.23.
                value=new BigDecimal(total+"").divide(new BigDecimal(1000000000),2,BigDecimal.ROUND_HALF_UP).doubleValue();
                shown=value;
            }else if("M".equals(finalTotalName)){
                // For example, 2,345,000 on an M axis gives 2.35.
                value=new BigDecimal(total+"").divide(new BigDecimal(1000000),2,BigDecimal.ROUND_HALF_UP).doubleValue();
                shown=value;
            }else if("K".equals(finalTotalName)){
                value=new BigDecimal(total+"").divide(new BigDecimal(1000),2,BigDecimal.ROUND_HALF_UP).doubleValue();
                // On a K axis, amounts under 1000 keep their raw label with no suffix (750 stays
                // 750), while the height still uses 0.75.
                if(total<1000){
                    name="";
                }else{
                    shown=value;
                }
                Log.e("show vale",shown+" ");
            }
            final SelectableBar bar=new SelectableBar(context);
            // The tag is the dataList index. indexOf uses Map equality, so rows with equal content
            // share the first match's index.
            bar.setTag(dataList.indexOf(itemMap));
            // Every bar has the same width; its height is set through updateBar below.
            bar.setLayoutParams(new ViewGroup.LayoutParams(barWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
            // The cast truncates: 180 * 3.4/14 = 43.7 becomes 43.
            double max=barMaxHeight*(value/div);
            int height=(int) max;
            if (value < 0) {
                bar.setValue("-"+MyApplication.currencySymbol + AppUtils.formatDecimal(Math.abs(shown))+name);
            } else {
                bar.setValue(MyApplication.currencySymbol + AppUtils.formatDecimal(shown)+name);
            }
            bar.updateBar(barHalfWidth,height);
            // With no earlier pick, the period whose [startTime, endTime) holds the current time
            // is selected.
            if(selectedIndex<0){
                // Compares now with each period; the first period that holds it wins, and later
                // bars take the else branch.
                long selectDate=System.currentTimeMillis();
                // Start is inclusive and end exclusive, so if one period's endTime equals the
                // next's startTime, that exact moment picks the later period.
                if(selectDate>=startTime&&selectDate<endTime){
                    selectedIndex=dataList.indexOf(itemMap);
                    bar.setSelect(true);
                }
            }else{
                // After a match in this loop, later bars land here and stay unmarked unless
                // indexOf returns the chosen index.
                if (dataList.indexOf(itemMap) == selectedIndex) {
                    bar.setSelect(true);
                }
            }
            // Caption rules per groupType; a value other than 0, 1 or 2 leaves the caption unset.
            if (groupType == 0) {
                // The caption uses the row's date field, not startTime.
                long date=CommonUtils.parseMapLong(itemMap,"date",new StringBuilder(),"");
                Calendar calendar=Calendar.getInstance();
                calendar.setTimeInMillis(date);
                // Calendar.MONTH is zero-based; getMonthName is given the 1-based month.
                int month=calendar.get(Calendar.MONTH);
                int year=calendar.get(Calendar.YEAR);
                String monthStr=AppUtils.getMonthName(context,month+1);
                // January and December labels carry the year; December also calls showLine.
                if(month==0||month==11) {
                    // January and December read as the month name, a space and the year.
                    bar.setTitle(monthStr+" "+year);
                    if(month==11){
                        bar.showLine();
                    }
                }else{
                    // Other months show only the month name.
                    bar.setTitle(monthStr);
                }
            } else if (groupType == 1) {
                String quarter=CommonUtils.appendMapValue(itemMap, "quarter", new StringBuilder(), "");
                // title is only used when the quarter is 4.
                String title = "Q" + quarter + " " + itemMap.get("year");
                bar.setTitle("Q" + quarter);
                // The fourth quarter shows its year and calls showLine.
                if("4".equals(quarter)) {
                    bar.showLine();
                    bar.setTitle(title);
                }
            } else if (groupType == 2) {
                // The year is shown as stored, with no parsing.
                bar.setTitle(itemMap.get("year")+"");
            }
            // Each listener captures its own row and bar, so a tap reads that row's figures
            // without a lookup.
            bar.setOnSelectListener(new SelectableBar.OnSelectListener() {
                @Override
                public void onSelect() {
                    // selectableBars is filled during the loop, so it holds every bar by the time
                    // of a tap.
                    for(SelectableBar _bar:selectableBars){
                        // Clears every bar's mark before marking the tapped one, so exactly one
                        // bar stays marked.
                        _bar.setSelect(false);
                    }
                    bar.setSelect(true);
                    // The tag was stored as an Integer index.
                    selectedIndex=(int)bar.getTag();
                    // For groupType 0 the title is built here from the month name and year, while
                    // showData uses AppUtils.formatMonthYear for the same row.
                    if (groupType == 0) {
                        long date = CommonUtils.parseMapLong(itemMap, "date", new StringBuilder(), "");
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTimeInMillis(date);
                        int month = calendar.get(Calendar.MONTH);
                        int year = calendar.get(Calendar.YEAR);
                        String monthStr = AppUtils.getMonthName(context, month + 1);
                        selectedTitle=monthStr+" "+year;
                    }else if(groupType==1){
                        selectedTitle = "Q" + CommonUtils.appendMapValue(itemMap, "quarter", new StringBuilder(), "") + " " + itemMap.get("year");
                    }else if(groupType==2){     //group by year
                        String year = CommonUtils.appendMapValue(itemMap, "year", new StringBuilder(), "");
                        selectedTitle=year;
                    }
                    titleTv.setText(selectedTitle);
                    // The panel refresh mirrors showData modes 0 and 10 but is keyed on dataType.
                    if(dataType==0) {
                        double total = CommonUtils.parseMapDouble(itemMap, "total", new StringBuilder(), "");
                        double balance = CommonUtils.parseMapDouble(itemMap, "balance", new StringBuilder(), "");
                        double tax = CommonUtils.parseMapDouble(itemMap, "tax", new StringBuilder(), "");
                        String _total = new BigDecimal(total + "").setScale(2, BigDecimal.ROUND_HALF_UP).toEngineeringString();
                        String _balance = new BigDecimal(balance + "").setScale(2, BigDecimal.ROUND_HALF_UP).toEngineeringString();
                        String _tax = new BigDecimal(tax + "").setScale(2, BigDecimal.ROUND_HALF_UP).toEngineeringString();
                        // Paid is recomputed from total and balance, as in showData.
                        String _paid=new BigDecimal((total-balance) + "").setScale(2, BigDecimal.ROUND_HALF_UP).toEngineeringString();
                        salesTv.setText(MyApplication.currencySymbol + _total);
                        paidTv.setText(MyApplication.currencySymbol+_paid);
                        owedTv.setText(MyApplication.currencySymbol + _balance);
                        taxTv.setText(MyApplication.currencySymbol + _tax);
                    }else if(dataType==10){
                        double total = CommonUtils.parseMapDouble(itemMap, "total", new StringBuilder(), "");
                        double pre_cost = CommonUtils.parseMapDouble(itemMap, "cost", new StringBuilder(), "");
                        double expense = CommonUtils.parseMapDouble(itemMap, "expense", new StringBuilder(), "");
                        double tax = CommonUtils.parseMapDouble(itemMap, "tax", new StringBuilder(), "");
                        double earning = CommonUtils.parseMapDouble(itemMap, "earning", new StringBuilder(), "");
                        String _total =new BigDecimal(total+"").setScale(2, BigDecimal.ROUND_HALF_UP).toEngineeringString();
                        String _cost=new BigDecimal(pre_cost+"").setScale(2, BigDecimal.ROUND_HALF_UP).toEngineeringString();
                        String _expense=new BigDecimal(expense+"").setScale(2, BigDecimal.ROUND_HALF_UP).toEngineeringString();
                        String _tax =new BigDecimal(tax+"").setScale(2, BigDecimal.ROUND_HALF_UP).toEngineeringString();
                        String _earning =new BigDecimal(earning+"").setScale(2, BigDecimal.ROUND_HALF_UP).toEngineeringString();
                        preSalesTv.setText(MyApplication.currencySymbol + _total);
                        costTv.setText(MyApplication.currencySymbol+_cost);
                        expenseTv.setText(MyApplication.currencySymbol + _expense);
                        preTaxTv.setText(MyApplication.currencySymbol + _tax);
                        earningTv.setText(MyApplication.currencySymbol + _earning);
                    }
                }
            });
            barContentLl.addView(bar);
            selectableBars.add(bar);
        }
        // The fallback to 0 lets showData read dataList right after this call; no bar is marked in
        // that case.
        if(selectedIndex<0){
            selectedIndex=0;
        }
    }

    // Builds one bar per day, scaled to the rounded-up total.
    public final void rebuildTimeBars(){
        // Same axis scaling as rebuildBars, with one bar per row of "time" and "total".
        barContentLl.removeAllViews();
        // Same unit choice and even rounding as rebuildBars; for a 750 total the axis reads 750.0
        // and 375.0.
        double totalPer=totalValue;
        String totalName="";
        if(totalValue>=1000000000){
            totalPer=new BigDecimal(totalValue+"").divide(new BigDecimal(1000000000),0,BigDecimal.ROUND_UP).doubleValue();
            totalName="B";
        }else if(totalValue>=1000000){
            totalPer=new BigDecimal(totalValue+"").divide(new BigDecimal(1000000),0,BigDecimal.ROUND_UP).doubleValue();
            totalName="M";
        }else if(totalValue>=1000){
            totalPer=new BigDecimal(totalValue+"").divide(new BigDecimal(1000),0,BigDecimal.ROUND_UP).doubleValue();
            totalName="K";
        }else{
            totalPer=new BigDecimal(totalValue+"").setScale(0,BigDecimal.ROUND_UP).doubleValue();
            totalName="";
        }
        if (totalPer > 0) {
            totalPer = ((totalPer % 2) == 0) ? totalPer : totalPer + 1;
        } else {
            totalPer = totalPer + 2;
        }
        final double div=totalPer;
        yAxisBottomTv.setText(totalPer+totalName);
        yAxisTopTv.setText((totalPer/2)+totalName);
        // Bars are collected here so a tap can clear every mark.
        final ArrayList<SelectableBar> selectableBars=new ArrayList<>();
        final String finalTotalName = totalName;
        for(final Map<String,Object>itemMap:dataList) {
            // Each row gives a day timestamp in time and an amount in total; unlike rebuildBars,
            // the total is read for every dataType.
            long date = CommonUtils.parseMapLong(itemMap, "time", new StringBuilder(), "");
            double total = CommonUtils.parseMapDouble(itemMap, "total", new StringBuilder(), "");
            Log.e("draw bar chart",new Date(date)+" "+total);
            // value sets the bar height, shown is the displayed amount
            double value=total;
            double shown=total;
            String name=finalTotalName;
            if("B".equals(finalTotalName)){
                value=new BigDecimal(total+"").divide(new BigDecimal(1000000000),2,BigDecimal.ROUND_HALF_UP).doubleValue();
                shown=value;
            }else if("M".equals(finalTotalName)){
                value=new BigDecimal(total+"").divide(new BigDecimal(1000000),2,BigDecimal.ROUND_HALF_UP).doubleValue();
                shown=value;
            }else if("K".equals(finalTotalName)){
                value=new BigDecimal(total+"").divide(new BigDecimal(1000),2,BigDecimal.ROUND_HALF_UP).doubleValue();
                if(total<1000){
                    name="";
                }else{
                    shown=value;
                }
            }
            final SelectableBar bar=new SelectableBar(context);
            bar.setLayoutParams(new ViewGroup.LayoutParams(barWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
            // Same truncating height as rebuildBars: on a 14K axis with 540 px, 3.4 gives 131 px.
            double max=barMaxHeight*(value/div);
            int height=(int) max;
            bar.updateBar(barHalfWidth,height);
            if (value < 0) {
                bar.setValue("-"+MyApplication.currencySymbol + AppUtils.formatDecimal(Math.abs(shown))+name);
            } else {
                bar.setValue(MyApplication.currencySymbol + AppUtils.formatDecimal(shown)+name);
            }
            // Locale.ENGLISH keeps weekday names in English whatever the device language.
            bar.setTitle(new SimpleDateFormat("E \n dd", Locale.ENGLISH).format(new Date(date)));
            // Exact equality, so selectedTime must equal a row's "time" for the bar to be marked.
            if(date==selectedTime){
                bar.setSelect(true);
            }
            // A tap stores the row's time in selectedTime, so mode 3 keeps that day on the next
            // showData.
            bar.setOnSelectListener(new SelectableBar.OnSelectListener() {
                @Override
                public void onSelect() {
                    Log.e("click exoense journal",">>>>>>>>>>>>>>");
                    for(SelectableBar _bar:selectableBars){
                        _bar.setSelect(false);
                    }
                    bar.setSelect(true);
                    // Read from the row's time key, the same value the bar was marked against.
                    selectedTime =CommonUtils.parseMapLong(itemMap,"time",new StringBuilder(),"");
                    // Types not listed here only update the title.
                    if(dataType==3||dataType==4) {
                        filterInvoicesByDay(selectedTime);
                    }else if(dataType==7){
                        filterExpensesByDay(selectedTime);
                    }else if(dataType==9){
                        filterInvoicesByDay(selectedTime);
                    }
                    // The title updates for every dataType, even when no list is refilled.
                    titleTv.setText(AppUtils.formatWeekdayDate(selectedTime));
                }
            });
            barContentLl.addView(bar);
            selectableBars.add(bar);
        }
    }

    /**
     * Keeps the rows of allDataList whose "date" lies in [time, next day). Adding a calendar day
     * rather than 24 h keeps the day length right across daylight-saving changes.
     */
    public final void filterExpensesByDay(long time) {
        // Matches keep allDataList order.
        ArrayList<Map<String, Object>> selectedList = new ArrayList<>();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        // Adding to DAY_OF_MONTH rolls over month and year ends, so the last day of a month ends
        // at the first of the next.
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        long nextDay = calendar.getTimeInMillis();
        // Every row of allDataList is scanned on each call; rows are not assumed sorted.
        for (Map<String, Object> itemMap : allDataList) {
            // A row exactly at nextDay belongs to the next day, since the upper bound is
            // exclusive.
            long expenseDate = CommonUtils.parseMapLong(itemMap, "date", new StringBuilder(), "");
            if (expenseDate >= time && expenseDate < nextDay) {
                selectedList.add(itemMap);
            }
        }
        // filteredList stays the same object that the adapters and the tap handler read; only its
        // contents are replaced.
        filteredList.clear();
        // clone gives a shallow copy, so filteredList holds the same row maps as allDataList.
        filteredList.addAll((ArrayList<Map<String, Object>>) selectedList.clone());
        // setItems is given filteredList itself, then the adapter is told to redraw.
        timeAdapter.setItems(filteredList);
        timeAdapter.notifyDataSetChanged();
    }

    /**
     * Same one-day window as filterExpensesByDay, feeding detailAdapter; the key compared depends
     * on dataType.
     */
    public final void filterInvoicesByDay(long time) {
        Log.e("select date",new Date(time)+"  ");
        ArrayList<Map<String, Object>> selectedList = new ArrayList<>();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        long nextDay = calendar.getTimeInMillis();
        for (Map<String, Object> itemMap : allDataList) {
            long invoiceDate=0;
            // dataType 9 filters by payDate; the other types filter by invoiceDate.
            if(dataType==9){
                // A row for dataType 9 falls in the day of its payment, not its invoice date.
                invoiceDate=CommonUtils.parseMapLong(itemMap,"payDate",new StringBuilder(),"");
            }else {
                invoiceDate = CommonUtils.parseMapLong(itemMap, "invoiceDate", new StringBuilder(), "");
            }
            // Half-open window: from time up to but not including nextDay.
            if (invoiceDate >= time && invoiceDate < nextDay) {
                selectedList.add(itemMap);
            }
        }
        Log.e("bar chart data>>>><<",selectedList.size()+"  ");
        filteredList.clear();
        filteredList.addAll((ArrayList<Map<String, Object>>) selectedList.clone());
        detailAdapter.setItems(filteredList);
        detailAdapter.notifyDataSetChanged();
    }

    /**
     * Keeps the time entries whose dateStart falls within [time, next day).
     */
    public final void filterByRange(long time) {
        // Same one-day window, but tested on dateStart, and it refills gridAdapter.
        ArrayList<Map<String, Object>> selectedList = new ArrayList<>();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        long nextDay = calendar.getTimeInMillis();
        for (Map<String, Object> itemMap : allDataList) {
            long dateStart = CommonUtils.parseMapLong(itemMap, "dateStart", new StringBuilder(), "");
            long dateEnd = Long.parseLong(itemMap.get("dateEnd") + "");
            // An entry from 23:00 the day before to 01:00 is left out, because only its start is
            // tested.
            if (dateStart<nextDay&& dateStart>=time) {
                selectedList.add(itemMap);
            }
        }
        filteredList.clear();
        filteredList.addAll((ArrayList<Map<String, Object>>) selectedList.clone());
        // The grid adapter's own list is refilled in place.
        gridAdapter.items.clear();
        gridAdapter.items.addAll(filteredList);
        gridAdapter.notifyDataSetChanged();
    }

    /**
     * Stores the attach context; on tablets the host also becomes navigator here.
     */
    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        // Kept for the fragment's adapters, bars and intents.
        this.context=context;
        // Only tablets use the host as navigator. A host that is not a BundleListener leaves
        // navigator null, and the cast error is only printed.
        if(MyApplication.isTablet){
            // Phones never set navigator, and none of their tap paths read it.
            try {
                navigator = (BundleListener)context;
            }catch (Exception e){
                // The error is printed and attaching continues.
                e.printStackTrace();
            }
        }
    }
}
