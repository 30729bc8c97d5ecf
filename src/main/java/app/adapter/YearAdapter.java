/*
 * Shows year values as checkable round items in reverse list order; each value is milliseconds, or
 * 0 for all years. selectedYear holds a list value, not a position, and the row showing that value
 * is checked. Taps go through YearClickListener, which maps the row back to a list index.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.elnovel.invoice.view.RoundItemView;
import com.elnovel.invoicepro.a.R;

import java.util.ArrayList;
import java.util.Calendar;

public final class YearAdapter extends RecyclerView.Adapter {
  public long selectedYear;
  public Context context;
  public ArrayList<Long> years;
  public YearSelectListener listener;
  /**
   * One instance is reused on every bind to turn milliseconds into a year number.
   */
  public Calendar calendar;

  public YearAdapter(Context context, ArrayList<Long> years) {

    this.context = context;
    // The caller's list is kept, not copied, so changes to it show after a refresh.
    this.years = years;

    calendar = Calendar.getInstance();
  }

  @Override
  public final int getItemCount() {
    return years.size();
  }

  @Override
  public final long getItemId(int position) {
    return super.getItemId(position);
  }

  @Override
  public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

    View convertView = LayoutInflater.from(context).inflate(R.layout.list_tax_year_child, null);
    YearViewHolder holder = new YearViewHolder(convertView);
    return holder;
  }

  @Override
  public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

    YearViewHolder viewHolder = (YearViewHolder) holder;

    // Rows are reversed: with three entries, position 0 shows index 2 and position 2 shows index
    // 0.
    long year = years.get(years.size() - position - 1);

    // 0 means all years and shows the all_years string instead of a year.
    if (year == 0) {
      viewHolder.itemView.setTitle(context.getResources().getString(R.string.all_years));
    } else {
      calendar.setTimeInMillis(year);
      int yearInt = calendar.get(Calendar.YEAR);
      viewHolder.itemView.setTitle(yearInt+"");
    }

    if (selectedYear == year) {
      viewHolder.itemView.setChecked(true);
    } else {
      viewHolder.itemView.setChecked(false);
    }

    viewHolder.itemView.setOnClickListener(new YearClickListener(this, position));
  }

  public interface YearSelectListener {
    void onSelect(int index);
  }

  public final class YearViewHolder extends RecyclerView.ViewHolder {
    public RoundItemView itemView;

    public YearViewHolder(View view) {
      super(view);
      itemView = view.findViewById(R.id.item_view);
    }
  }
}
