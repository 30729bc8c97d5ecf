/*
 * Adapts ClientInfo rows for a contact list where itemType 0 rows render as section titles and
 * every other row renders as a contact with a name, an avatar and an optional email. On first use
 * getView inflates one of two layouts and caches its views in a holder stored as the view tag; on
 * reuse it rebinds every field it shows.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.invoice.draw.CommonUtils;
import app.outline.StringAndPrefsUtils;
import model.ClientInfo;
import app.util.AppUtils;

import com.elnovel.invoice.view.CircleImageView;
import com.elnovel.invoicepro.a.R;

import java.util.ArrayList;

public final class ContactListAdapter extends BaseAdapter
{	
	public LayoutInflater inflater;
	/**
	 * There is no setter; callers fill this list directly and then notify the adapter.
	 */
	public ArrayList<ClientInfo> rows;
	
	public ContactListAdapter(Context context)
	{		
		inflater = LayoutInflater.from(context);				
		rows = new ArrayList<ClientInfo>();
		
		baseDir = AppUtils.getStorageDirPath(context);
	}	

	public String baseDir;
	
	@Override
	public final View getView(final int position, View convertView, ViewGroup parent) 
	{
		int type = getItemViewType(position);		
		ContactHolder holder;
		
		if (convertView == null) {
			
			holder = new ContactHolder();
			
			// Any itemType other than 0 falls into the contact layout here, but getViewTypeCount
			// returns 2, so only 0 and 1 fit the recycling scheme.
			if (getItemViewType(position) == 0) {// if section header
				convertView = inflater.inflate(R.layout.list_title_child, null);
				holder.title = ((TextView) convertView.findViewById(R.id.title_tv));
			} 
			else {
				convertView = inflater.inflate(R.layout.client_list_child, null);
				holder.name = ((TextView) convertView.findViewById(R.id.name_tv));					
				holder.avatar = (CircleImageView) convertView.findViewById(R.id.avatar_iv);
				holder.email = ((TextView) convertView.findViewById(R.id.email_tv));
			}	
			
			convertView.setTag(holder);		
		}
		else {
			holder = (ContactHolder) convertView.getTag();
		}	
		
		ClientInfo clientInfo = rows.get(position);
		
		if(type  == 0) {
			String title = clientInfo.sectionTitle;
			holder.title.setText(title);
		} 
		else {
			
			holder.name.setText(clientInfo.name);
			
			String avatar = clientInfo.photoId;
			// Setting the placeholder first means a recycled row never keeps the previous
			// contact's bitmap; it is replaced only when an id is present and the cropped file
			// exists under baseDir + "/Image/crop/".
			holder.avatar.setImageResource(R.mipmap.icon_profile);
			if(!TextUtils.isEmpty(avatar)) {
					
				String path = StringAndPrefsUtils.appendFour(new StringBuilder(), baseDir, "/Image/crop/", avatar, ".jpg");
					
				if(CommonUtils.fileExists(path)) {
					Bitmap bitmap =BitmapFactory.decodeFile(path);
				    holder.avatar.setImageBitmap(bitmap);
				}
			}		
			
			// Unlike the balance list, an email made only of whitespace still counts as present
			// here.
			if(!TextUtils.isEmpty(clientInfo.email)) {
				holder.email.setVisibility(View.VISIBLE);
				holder.email.setText(clientInfo.email);
			} else {
				holder.email.setVisibility(holder.email.GONE);
			}			
		}

		return convertView;
	}
	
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
	
	public final class ContactHolder
	{
		public TextView title;
		public TextView name;				
		public TextView email;	
		public CircleImageView avatar;
	}
}
