/*
 * Inflates the left-column table cell layout into this LinearLayout and keeps its data_tv text
 * view, whose text setData replaces.
 */
package app.invoice.preview;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elnovel.invoicepro.a.R;

public final class LeftColumnCell extends LinearLayout {

    public TextView dataTv;

    public LeftColumnCell(Context context) {
        super(context, null);
        LayoutInflater.from(context).inflate(R.layout.view_table_left_column_cell, this);
        dataTv = findViewById(R.id.data_tv);
    }

    /**
     * Removes all four compound drawables from the text view, leaving only its text.
     */
    public final void clearDrawables() {
        dataTv.setCompoundDrawables(null, null, null, null);
    }

    public void setData(String value) {
        dataTv.setText(value);
    }



}
