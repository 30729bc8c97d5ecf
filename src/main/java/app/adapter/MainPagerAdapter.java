/*
 * Supplies three tabbed pages (items, expenses and time) from a fragment list that the owner fills
 * before the pager asks for pages.
 */
package app.adapter;

import android.content.Context;
import android.util.Log;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.elnovel.invoicepro.a.R;

import java.util.ArrayList;
import java.util.List;

import app.invoice.listeners.ItemListFragment;

/**
 * Always reports 3 pages, so fragments must hold at least 3 entries or getItem throws on a missing
 * index.
 */
public final class MainPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {

  public Context context;
  public List<ItemListFragment> fragments;

  public MainPagerAdapter(androidx.fragment.app.FragmentManager manager, Context context) {
    super(manager);

    this.context = context;
    fragments = new ArrayList<>();
  }

  @Override
  public final int getCount() {
    return 3;
  }

  @Override
  public final CharSequence getPageTitle(int position) {
    // Positions 0 to 2 map to the items, expenses and time strings; any other position gets a
    // single space.
    return position == 0 ? this.context.getResources().getString(R.string.items) : (position == 1 ? this.context.getResources().getString(R.string.expenses) : (position == 2 ? this.context.getResources().getString(R.string.time) : " "));
  }

  @Override
  public final Fragment getItem(int position) {
    return this.fragments.get(position);
  }

  @Override
  public final void destroyItem(ViewGroup container, int position, Object object) {
    Log.e("framf size", fragments.size() + "");
  }
}
