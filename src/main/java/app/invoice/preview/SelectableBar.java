/*
 * Shows one selectable bar with a title and a value label, inflated from view_my_bar. Clicks on
 * the title and on the bar both go through small listener classes to the same onSelectListener
 * callback. updateBar sets the bar's size, and setSelect sets its colors and whether the value
 * label shows. Colors are blue shades normally and red shades once a negative height has been
 * passed to updateBar, since nothing here clears negativeMode.
 */
package app.invoice.preview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elnovel.invoicepro.a.R;

import app.invoice.draw.CommonUtils;

public final class SelectableBar extends RelativeLayout {

    public Context context;

    public OnSelectListener onSelectListener;

    public View barView;
    public RelativeLayout lineLayout;
    public TextView titleTv;
    public TextView valueTv;

    /**
     * selected keeps the last setSelect value so updateBar can recolor a red bar to match it; both
     * flags start false.
     */
    public Boolean selected = false;
    public boolean negativeMode = false;

    public SelectableBar(Context context) {
        super(context, null);
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.view_my_bar, this);
        valueTv = findViewById(R.id.value_tv);
        titleTv = findViewById(R.id.title_tv);
        barView = findViewById(R.id.bar);
        lineLayout = findViewById(R.id.line);

        titleTv.setOnClickListener(new SelectClickListener(this));
        barView.setOnClickListener(new BarClickListener(this));
    }

    /**
     * The size is applied in absolute pixels, so updateBar(40, -120) gives a bar 40 wide and 120
     * high in red. In blue mode this method leaves colors alone, so they stay as the layout or the
     * last setSelect call left them.
     */
    public final void updateBar(int barWidthPx, int barHeightPx) {
        // A negative value switches the bar to red for good
        if (barHeightPx < 0) {
            negativeMode = true;
        }
        int height = Math.abs(barHeightPx);
        ViewGroup.LayoutParams barLp = barView.getLayoutParams();
        barLp.height = height;
        barLp.width = barWidthPx;
        barView.setLayoutParams(barLp);
        if (negativeMode) {
            CommonUtils.setTextColorFromResource(context, R.color.item_red, valueTv);
            if (selected) {
                valueTv.setVisibility(View.VISIBLE);
                barView.setBackgroundColor(context.getResources().getColor(R.color.item_red));
            } else {
                valueTv.setVisibility(View.INVISIBLE);
                barView.setBackgroundColor(context.getResources().getColor(R.color.trans_red));

            }
        }
    }

    public void setSelect(Boolean isSelect) {
        selected = isSelect;
        if (!negativeMode) {
            valueTv.setTextColor(context.getResources().getColor(R.color.title_gray));
            if (isSelect) {
                valueTv.setVisibility(View.VISIBLE);
                barView.setBackgroundColor(context.getResources().getColor(R.color.theme_blue));
            } else {
                // INVISIBLE rather than GONE keeps the value label's space, so the layout does not
                // shift when the selection changes.
                valueTv.setVisibility(View.INVISIBLE);
                barView.setBackgroundColor(context.getResources().getColor(R.color.trans_blue));
            }
        } else {
            // The red branch tests the selected field just stored from isSelect, giving the same
            // colors as the red branch of updateBar.
            CommonUtils.setTextColorFromResource(context, R.color.item_red, valueTv);
            if (selected) {
                valueTv.setVisibility(View.VISIBLE);
                barView.setBackgroundColor(context.getResources().getColor(R.color.item_red));
            } else {
                valueTv.setVisibility(View.INVISIBLE);
                barView.setBackgroundColor(context.getResources().getColor(R.color.trans_red));

            }
        }
    }

    /**
     * Nothing in this class hides the line again once it is shown.
     */
    public final void showLine() {
        lineLayout.setVisibility(View.VISIBLE);
    }

    public void setOnSelectListener(OnSelectListener listener) {
        this.onSelectListener = listener;
    }

    public void setTitle(String value) {
        titleTv.setText(value);
    }

    public void setValue(String value) {
        valueTv.setText(value);
    }

    public interface OnSelectListener {

        void onSelect();
    }
}
