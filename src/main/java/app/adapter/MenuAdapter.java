/*
 * Renders navigation drawer rows as icons. Each icon is chosen by where the row's title falls in
 * the menu_title_array resource, and the row whose title equals selectedTitle is highlighted. Rows
 * reuse views through a MenuViewHolder kept in the view tag.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.elnovel.invoicepro.a.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import model.DrawerItem;

public final class MenuAdapter extends BaseAdapter {

  public Context context;
  public ArrayList<DrawerItem> items;
  /**
   * Compared with each row's title using equals; null highlights no row.
   */
  public String selectedTitle;
  public List<String> titles;

  public MenuAdapter(Context context) {
    this.context = context;
    items = new ArrayList<>();
    // Fixed list of the resource titles; a title's position in it decides the row's icon.
    titles = Arrays.asList(context.getResources().getStringArray(R.array.menu_title_array));
  }

  @Override
  public final int getCount() {
    return items.size();
  }

  @Override
  public final Object getItem(int position) {
    return items.get(position);
  }

  @Override
  public final long getItemId(int position) {
    return position;
  }

  @Override
  public final View getView(int position, View convertView, ViewGroup parent) {

    MenuViewHolder holder;

    String title;

    if (convertView == null) {
      holder = new MenuViewHolder();

      convertView = LayoutInflater.from(context).inflate(R.layout.list_image, null);
      holder.iconView = (ImageView) convertView.findViewById(R.id.iv);
      holder.rowLayout = (RelativeLayout) convertView.findViewById(R.id.parent_rl);

      convertView.setTag(holder);

    } else {
      holder = (MenuViewHolder) convertView.getTag();
    }

    DrawerItem item = items.get(position);
    title = item.title;

    // A title at array index 2 gets the clients icon. A title not in the array gives -1, and that
    // or any index above 7 matches no case, so setImageResource is not called for that row.
    int index = titles.indexOf(title);
    switch (index) {
      case 0:
        holder.iconView.setImageResource(R.mipmap.leftbar_invoice);
        break;
      case 1:
        holder.iconView.setImageResource(R.mipmap.leftbar_estimates);
        break;
      case 2:
        holder.iconView.setImageResource(R.mipmap.leftbar_clients);
        break;
      case 3:
        holder.iconView.setImageResource(R.mipmap.leftbar_items);
        break;
      case 4:
        holder.iconView.setImageResource(R.mipmap.leftbar_expenses);
        break;
      case 5:
        holder.iconView.setImageResource(R.mipmap.leftbar_time_tracking);
        break;
      case 6:
        holder.iconView.setImageResource(R.mipmap.leftbar_reports_sel);
        break;
      case 7:
        holder.iconView.setImageResource(R.mipmap.leftbar_setting);
        break;
    }

    // The else branch clears any highlight a reused row may carry; titles must be non-null because
    // equals is called on them.
    if (title.equals(selectedTitle)) {
      holder.rowLayout.setBackgroundColor(context.getResources().getColor(R.color.drawer_menu_select_bg));
    } else {
      holder.rowLayout.setBackground(null);
    }

    return convertView;
  }

  public final class MenuViewHolder {
    public ImageView iconView;
    public RelativeLayout rowLayout;
  }

}
