/*
 * Binds DrawerItem entries to navigation drawer rows of two kinds. Type 0 items are menu entries
 * with an icon, a title and an optional reorder handle, and every other type is drawn as a divider
 * that cannot be clicked. The icon is picked by the title's index in the menu_title_array
 * resource. The row whose title equals selectedTitle gets the highlight color. getViewTypeCount
 * and getItemViewType make the list hand back only recycled views of the same kind, which getView
 * relies on when it reuses a holder.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elnovel.invoicepro.a.R;

import model.DrawerItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class DrawerMenuAdapter extends BaseAdapter {

	public ArrayList<DrawerItem> items;
	

	public final class DrawerViewHolder{
		public RelativeLayout parentLayout;
		public LinearLayout dividerLayout;
		public TextView titleText;
		public ImageView reorderImage;
		public ImageView iconImage;
	}

	public Context context;
	public String selectedTitle;
	public boolean showReorder = false;
	/**
	 * Loaded once from resources. Its order decides which icon each title gets.
	 */
	public List<String> menuTitles;

	public DrawerMenuAdapter(Context context) {

		this.context = context;
		items = new ArrayList<DrawerItem>();
		menuTitles = Arrays.asList(context.getResources().getStringArray(R.array.menu_title_array));
	}

	public final void setItems(ArrayList<DrawerItem> list) {
		items.clear();
		items.addAll(list);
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
	public final int getViewTypeCount() {
		
		// The list expects every item type to lie in 0..1, so DrawerItem.type must be 0 or 1.
		return 2;
	}
	
	@Override
	public final int getItemViewType(int position) {
		
		return items.get(position).type;
	}
	
	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		
		DrawerViewHolder viewHolder = null;
		View view = null;

		DrawerItem drawerItem = items.get(position);
		int type = drawerItem.type;
		// A recycled view always matches this item's type, so the holder already has titleText and
		// the other menu fields for type 0, or dividerLayout for any other type.
		if(convertView == null) {
			viewHolder = new DrawerViewHolder();
			if(type == 0) {
				view = LayoutInflater.from(context).inflate(R.layout.layout_drawer_menu, null);
				viewHolder.titleText = (TextView)view.findViewById(R.id.title_tv);
				viewHolder.reorderImage = (ImageView)view.findViewById(R.id.reorder_iv);
				viewHolder.iconImage = (ImageView)view.findViewById(R.id.icon_iv);
				viewHolder.parentLayout = (RelativeLayout)view.findViewById(R.id.parent_rl);
			} else {
				view = LayoutInflater.from(context).inflate(R.layout.layout_drawer_divider, null);
				viewHolder.dividerLayout = (LinearLayout)view.findViewById(R.id.item_parent);
			}
			
		    view.setTag(viewHolder);
		} else {
			view = convertView;
			viewHolder = (DrawerViewHolder) view.getTag();
		}
		
		if(type == 0) {
			String title = drawerItem.title;
			viewHolder.titleText.setText(title);
			
			// The first two positions never show the reorder handle. Other rows show it only while
			// showReorder is true.
			if(position == 0 || position == 1 || !showReorder) {
				viewHolder.reorderImage.setVisibility(View.GONE);
			} else {
				viewHolder.reorderImage.setVisibility(View.VISIBLE);
			}
			
			// The title's position in the resource array selects the icon; for example, index 2
			// gives the clients icon. A title missing from the array gives -1, no case matches,
			// and the icon view is left unchanged.
			int index = menuTitles.indexOf(title);
			
			switch(index) {
			
			case 0: {
				viewHolder.iconImage.setImageResource(R.mipmap.leftbar_invoice);
				break;
			}
			case 1: {
				viewHolder.iconImage.setImageResource(R.mipmap.leftbar_estimates);
				break;
			}
			case 2: {
				viewHolder.iconImage.setImageResource(R.mipmap.leftbar_clients);
				break;
			}
			case 3: {
				viewHolder.iconImage.setImageResource(R.mipmap.leftbar_items);
				break;
			}
			case 4: {
				viewHolder.iconImage.setImageResource(R.mipmap.leftbar_expenses);
				break;
			}
			case 5: {
				viewHolder.iconImage.setImageResource(R.mipmap.leftbar_time_tracking);
				break;
			}
			case 6: {
				viewHolder.iconImage.setImageResource(R.mipmap.leftbar_reports_sel);
				break;
			}
			case 7: {
				viewHolder.iconImage.setImageResource(R.mipmap.leftbar_setting);
				break;
			}
			}
			
			// A non-matching row has its background cleared, so a recycled row does not keep an
			// earlier highlight.
			if(title.equals(selectedTitle)) {
				viewHolder.parentLayout.setBackgroundColor(
						context.getResources().getColor(R.color.drawer_menu_select_bg));
			} else {
				viewHolder.parentLayout.setBackground(null);
			}
		} else {
			// The divider is made neither clickable nor focusable, so it cannot be tapped or
			// focused as a menu entry.
			viewHolder.dividerLayout.setClickable(false);
			viewHolder.dividerLayout.setFocusable(false);
		}
		
		return view;
	}
}
