/*
 * Forwards a tap on a row's delete icon to the adapter's deleteListener, if one is set, with the
 * position captured when the row was bound.
 */
package app.adapter;

import android.view.View;

public final class ItemClickListener implements View.OnClickListener {
  public final ChooseItemAdapter adapter;
  public final int position;

  @Override
  public void onClick(View view) {

    ChooseItemAdapter.ItemDeleteListener listener = adapter.deleteListener;
    if (listener != null) {
      listener.onDelete(position);
    }
  }

  public ItemClickListener(ChooseItemAdapter adapter, int position) {
    this.adapter = adapter;
    this.position = position;
  }
}
