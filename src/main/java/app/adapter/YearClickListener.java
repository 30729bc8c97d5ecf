/*
 * Handles a tap on a year row, passing the index of the selected year in the adapter's list to its
 * listener when one is set.
 */
package app.adapter;

import android.view.View;

public final class YearClickListener implements View.OnClickListener {
  public final YearAdapter adapter;
  public final int position;

  @Override
  public void onClick(View view) {

    YearAdapter.YearSelectListener listener = adapter.listener;
    // With three years, a tap at position 0 reports index 2.
    if (listener != null) {
      // rows are shown in reverse order of the year list
      listener.onSelect(adapter.years.size() - position - 1);
    }
  }

  public YearClickListener(YearAdapter adapter, int position) {
    this.adapter = adapter;
    this.position = position;
  }
}
