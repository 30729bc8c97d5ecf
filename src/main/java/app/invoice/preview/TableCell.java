/*
 * Inflates view_table_cell into this LinearLayout and sets the text, text color and text size of
 * its content_tv.
 */
package app.invoice.preview;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elnovel.invoicepro.a.R;

import app.invoice.draw.CommonUtils;

public final class TableCell extends LinearLayout {

    public Context context;

    public TextView contentTv;

    public TableCell(Context context) {
        super(context, null);
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.view_table_cell, this);
        contentTv = findViewById(R.id.content_tv);
    }

    /**
     * color is a color resource id handed to CommonUtils.setTextColorFromResource, not a packed
     * color value.
     */
    public void setDataTextColor(int color) {
        CommonUtils.setTextColorFromResource(context, color, contentTv);
    }

    public void setData(String value) {
        contentTv.setText(value);
    }

    /**
     * TextView.setTextSize(float) reads size as scaled pixels (sp).
     */
    public void setDataTextSize(float size) {
        contentTv.setTextSize(size);
    }


}
