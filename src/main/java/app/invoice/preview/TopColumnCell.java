/*
 * Inflates a table header cell with a title text and up and down sort arrows. A click on either
 * arrow calls the same onSortRuleChange with no direction, so the listener has to work out the new
 * order itself.
 */
package app.invoice.preview;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elnovel.invoicepro.a.R;

public final class TopColumnCell extends LinearLayout {

    public TextView dataTv;
    public ImageView ruleUp;
    public ImageView ruleDown;

    /**
     * Null until setOnDataSortRuleChangeListener is called; arrow clicks are ignored while it is
     * null.
     */
    public OnDataSortRuleChangeListener sortRuleListener;

    public TopColumnCell(Context context) {
        super(context, null);


        LayoutInflater.from(context).inflate(R.layout.view_table_top_column_cell, this);
        dataTv = findViewById(R.id.data_tv);
        ruleUp = findViewById(R.id.rule_up);
        ruleDown = findViewById(R.id.rule_down);

        LinearLayout ll_sort = findViewById(R.id.sort_ll);

        ruleUp.setOnClickListener(new SortUpClickListener(this));
        ruleDown.setOnClickListener(new SortDownClickListener(this));

    }

    public void setData(String value){
        dataTv.setText(value);

    }

    public void setOnDataSortRuleChangeListener(OnDataSortRuleChangeListener listener) {
        this.sortRuleListener = listener;
    }

    public interface OnDataSortRuleChangeListener {
        void onSortRuleChange();
    }
}
