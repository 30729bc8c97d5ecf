/*
 * Binds a list of ClientInfo rows to a ListView, mixing section-header rows (itemType 0) with
 * client rows (itemType 1). Client rows show a name, an optional email, a cropped avatar loaded
 * from app storage and, outside mode 1, a formatted balance. Callers fill the adapter through
 * setItems, and the framework then calls getItemViewType, getView and the count methods. getView
 * reuses recycled views through a holder kept in the view tag, so each branch has to set or hide
 * every field it touches.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.invoice.draw.CommonUtils;
import app.outline.StringAndPrefsUtils;
import model.ClientInfo;
import app.util.AppUtils;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.view.CircleImageView;
import com.elnovel.invoicepro.a.R;

import java.math.BigDecimal;
import java.util.ArrayList;

public final class ClientBalanceAdapter extends BaseAdapter
{	
	public LayoutInflater inflater;
	public ArrayList<ClientInfo> rows;
	
	public Context context;	
	
	public ClientBalanceAdapter(Context context)
	{
		this.context = context;				
		rows = new ArrayList<ClientInfo>();				
		inflater = LayoutInflater.from(context);
		
		// Root of app storage; avatar files are looked up as baseDir + "/Image/crop/" + photoId +
		// ".jpg".
		baseDir = AppUtils.getStorageDirPath(context);
	}
	
	public String baseDir;
	
	/**
	 * Mode 1 hides the balance column; any other value shows it.
	 */
	public int mode = 1;
	
	/**
	 * Copies the given rows into the adapter's own list and sets the mode; it does not call
	 * notifyDataSetChanged, so the caller must do that for the list to redraw.
	 */
	public final void setItems(ArrayList<ClientInfo> _rows, int _mode)
	{
		rows.clear();
		rows.addAll(_rows);
		mode = _mode;
	}	
	
	@Override
	public final View getView(final int position, View convertView, ViewGroup parent) 
	{
		int type = getItemViewType(position);		
		ClientBalanceHolder holder;
		
		if (convertView == null) {
			
			holder = new ClientBalanceHolder();
			
			// Only itemType 0 and 1 get a layout, and the holder fields of the other layout stay
			// null, which is why the binding below branches on the same type.
			if (type == 0) {// section header				
				convertView = inflater.inflate(R.layout.list_title_child, null);
				holder.title = ((TextView) convertView.findViewById(R.id.title_tv));
				holder.star = (ImageView) convertView.findViewById(R.id.star_iv);				
			} 
			
			else if (type == 1){
				convertView = inflater.inflate(R.layout.client_list_data_child, null);
				holder.name = ((TextView) convertView.findViewById(R.id.name_tv));										
				holder.email = ((TextView) convertView.findViewById(R.id.email_tv));
				holder.avatar = (CircleImageView) convertView.findViewById(R.id.avatar_iv);
				holder.balance = (TextView) convertView.findViewById(R.id.balance_tv);
			}	
			
			convertView.setTag(holder);		
		}
		else {
			holder = (ClientBalanceHolder) convertView.getTag();
		}		
		
		ClientInfo clientInfo = rows.get(position);
		
		if(type  == 0) {
			String text = clientInfo.sectionTitle;
			holder.title.setText(text);
			
			// The starred header keeps its own casing and shows the star icon, while every other
			// header is upper-cased with the star gone; both branches set visibility so a recycled
			// header never keeps the wrong state.
			if(text.equals(context.getResources().getString(R.string.starred))) {
				holder.title.setAllCaps(false);
				holder.star.setVisibility(View.VISIBLE);
			}
			else {
				holder.title.setAllCaps(true);
				holder.star.setVisibility(View.GONE);
			}
		}
		
		else if (type == 1) {
			
			String name = clientInfo.name;
			String email = clientInfo.email;
			String avatar = clientInfo.photoId;
			
			holder.name.setText(name);
			
			// Email is shown only when it has non-blank text, so "  " hides the field just like
			// null or "".
			if(!TextUtils.isEmpty(email) && email.trim().length() > 0 ) {
				holder.email.setVisibility(View.VISIBLE);
				holder.email.setText(email);
			} else {
				holder.email.setVisibility(View.GONE);
			}
			
			Log.e("test clinet", name +" " + avatar);
						
			// Falls back to the profile placeholder when there is no photo id or the file is
			// missing, replacing any bitmap left from a recycled row.
			if(avatar != null) {
				String path = StringAndPrefsUtils.appendFour(new StringBuilder(), baseDir, "/Image/crop/", avatar, ".jpg");
				
				if(CommonUtils.fileExists(path)) {
					Bitmap bitmap = BitmapFactory.decodeFile(path);
					holder.avatar.setImageBitmap(bitmap);
				} else {
					holder.avatar.setImageResource(R.mipmap.icon_profile);
				}								
				
			} else {
				holder.avatar.setImageResource(R.mipmap.icon_profile);
			}
			
			if(mode == 1) {
				holder.balance.setVisibility(View.GONE);
			} else {
				double balance = clientInfo.balance;
				// Rounds half-up to two decimals, so 2.5 becomes "2.50" and 3.14159 becomes
				// "3.14", then prefixes the app-wide currency symbol.
				String amount = new BigDecimal(balance).setScale(2, BigDecimal.ROUND_HALF_UP).toEngineeringString();
				holder.balance.setVisibility(View.VISIBLE);
				CommonUtils.appendAndSetText(new StringBuilder(), MyApplication.currencySymbol, amount, holder.balance);
			}		    			    
		}

		return convertView;
	}
	
	/**
	 * ListView recycles views by type index, so every itemType in rows must be 0 or 1.
	 */
	@Override
	public final int getViewTypeCount() {	return 2; }

	@Override
	public final int getItemViewType(int position) { return rows.get(position).itemType; }

	@Override
	public final int getCount() { return rows.size(); }

	@Override
	public final Object getItem(int arg0) { return rows.get(arg0); }

	@Override
	public final long getItemId(int arg0)	{ return arg0; }
	
	public final class ClientBalanceHolder
	{
		public TextView title;
		public TextView name;				
		public TextView email;
		public TextView balance;
		public CircleImageView avatar;
		public ImageView star;
	}
}
