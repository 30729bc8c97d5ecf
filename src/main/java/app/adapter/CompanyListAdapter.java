/*
 * Binds CompanyInfo records to list rows that each show a tax line, a logo, a name, a joined
 * address and a selection mark. setCompanies replaces the rows' data without notifying the list.
 * Rows take their look from selectedId and selectable when the list calls getView. The edit icon
 * on each row reports that row's position through the shared listener. Logos are read as PNG files
 * under basePath, which the constructor sets from the app storage directory before any row is
 * drawn.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elnovel.invoicepro.a.R;

import app.callback.IndexListener;
import app.invoice.draw.CommonUtils;
import app.settings.listeners.TextHelper;
import app.util.AppUtils;
import model.CompanyInfo;

import java.io.File;
import java.util.ArrayList;

public final class CompanyListAdapter extends BaseAdapter
{
	public ArrayList<CompanyInfo> companies;
	public LayoutInflater inflater;
	/**
	 * A null selectedId does not mean that nothing is selected: it marks every company whose id is
	 * also null.
	 */
	public String selectedId = null;
	/**
	 * When false, rows show no check mark, use the white background and hide the edit icon.
	 */
	public boolean selectable = true;

	public Context context;
	/**
	 * Receives the position of the row whose edit icon was tapped. It may be left null, and then
	 * taps do nothing.
	 */
	public IndexListener listener;

	public final class CompanyViewHolder{
		public LinearLayout parentLayout;
		public TextView taxIdText;
		public ImageView logoImage;
		public ImageView checkImage;
		public TextView nameText;
		public TextView addressText;
		public ImageView editImage;
	}

	public CompanyListAdapter(Context context) {

		this.context = context;
		companies = new ArrayList<CompanyInfo>();
		this.inflater = LayoutInflater.from(context);
		basePath = AppUtils.getStorageDirPath(context);
	}

	/**
	 * Copies the elements into the adapter's own list, so later changes to the caller's list do
	 * not reach the rows.
	 */
	public final void setCompanies(ArrayList<CompanyInfo> list) {
		companies.clear();
		companies.addAll(list);
	}

	@Override
	public final int getCount() {
		return companies.size();
	}

	@Override
	public final Object getItem(int position) {
		return companies.get(position);
	}

	@Override
	public final long getItemId(int position) {
		return position;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {

		CompanyViewHolder viewHolder = null;
		View view;

		// Inflates a row and caches its views in a holder only when there is no recycled view to
		// reuse. A recycled row gets its holder back from the tag.
		if(convertView == null) {
			view = this.inflater.inflate(R.layout.list_company_item, null);
			viewHolder = new CompanyViewHolder();
			viewHolder.parentLayout = (LinearLayout)view.findViewById(R.id.parent);
			viewHolder.taxIdText = (TextView)view.findViewById(R.id.tax_id_tv);
			viewHolder.logoImage = (ImageView)view.findViewById(R.id.logo_iv);
			viewHolder.checkImage = (ImageView)view.findViewById(R.id.chose_iv);
			viewHolder.addressText = (TextView)view.findViewById(R.id.address_tv);
			viewHolder.nameText = (TextView)view.findViewById(R.id.name_tv);
			viewHolder.editImage = (ImageView)view.findViewById(R.id.edit_iv);
		    view.setTag(viewHolder);
		} else {
			view = convertView;
			viewHolder = (CompanyViewHolder) view.getTag();
		}

		CompanyInfo company = companies.get(position);
		String id = company.companyId;
		String taxId = company.taxId;
		String taxIdInfo = company.taxName;
		String logo = company.logo;
		String name = company.name;
		String from1 = company.address0;
		String from2 = company.address1;
		String from3 = company.address2;

		Log.e("chose company", id + "  " + selectedId);
		
		if(selectable) {
			// A row counts as selected when both ids are null or the strings are equal. For
			// example, id "7" with selectedId "7" gets the check and the light blue background,
			// and every other row gets the gray background.
			if((id == null && selectedId == null) || (id != null && id.equals(selectedId))) 
			{	
				viewHolder.checkImage.setVisibility(View.VISIBLE);
				viewHolder.checkImage.setColorFilter(context.getResources().getColor(R.color.theme_blue));
				viewHolder.parentLayout.setBackground(context.getResources().
						                                       getDrawable(R.drawable.light_blue_bg));
			} else {
				viewHolder.checkImage.setVisibility(View.GONE);
				viewHolder.parentLayout.setBackground(context.getResources().
										                     getDrawable(R.drawable.item_light_gray_bg));
			}		
		} else {
			viewHolder.checkImage.setVisibility(View.GONE);
			viewHolder.parentLayout.setBackground(context.getResources().
					                                      getDrawable(R.drawable.white_item_sel));
		}
		
		// Builds "label: number" from the record's tax name, or from the tax_num string when that
		// name is empty. For example, taxName "VAT" with taxId "123" gives "VAT: 123". An empty
		// taxId clears the text, so a recycled row does not keep its old value.
		if(!TextUtils.isEmpty(taxId)) {
			
			String tax = "";
			if(!TextUtils.isEmpty(taxIdInfo)) {
				tax = taxIdInfo;
			} else {
				tax = context.getResources().getString(R.string.tax_num);
			}
			
			viewHolder.taxIdText.setText(tax + ": " + taxId);
		} else {
			viewHolder.taxIdText.setText("");
		}

		Bitmap logoImage = null;
		Log.e("logo", logo + "  ");
		if(!TextUtils.isEmpty(logo)) {
			// Looks for basePath/Image/photos/<logo>.png. A missing file, or a file that
			// BitmapFactory cannot decode (it returns null), falls through to the default logo.
			File imageFile = new File(basePath + "/Image" + "/photos",
					CommonUtils.concat(logo, ".png"));
			if(imageFile.exists()) {
				logoImage = BitmapFactory.decodeFile(imageFile.getPath());
			}
		}

		if(logoImage != null) {
			viewHolder.logoImage.setImageBitmap(logoImage);
		} else {
			viewHolder.logoImage.setImageResource(R.mipmap.company_default_logo);
		}

		viewHolder.nameText.setText(name);

		// Joins the three address lines with ", " and skips empty ones. For example, address0 "1
		// Main St", an empty address1 and address2 "Springfield" give "1 Main St, Springfield".
		String fromDetails = "";
		if(TextUtils.isEmpty(from3))
			from3 = "";

		if(!TextUtils.isEmpty(from2)) {
			if(!TextUtils.isEmpty(from3))
				fromDetails = TextHelper.concatThree(from2, ", ", from3);
			else
				fromDetails = from2;
		} else {
			fromDetails = from3;
		}

		if(!TextUtils.isEmpty(from1)) {
			if(!TextUtils.isEmpty(fromDetails))
				fromDetails = TextHelper.concatThree(from1, ", ", fromDetails);
			else
				fromDetails = from1;
		}

		viewHolder.addressText.setText(fromDetails);

		if(!selectable) {
			viewHolder.editImage.setVisibility(View.GONE);
		}
		
		// The position is read back from the tag on each click, so the click handler always
		// reports the row as last bound.
		viewHolder.editImage.setTag(Integer.valueOf(position));
		final CompanyViewHolder holder = viewHolder;
		viewHolder.editImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
	
				int position = (Integer)holder.editImage.getTag();
	
				if(listener != null) {
					listener.onIndexChanged(position);
				}
			}
		});

		return view;
	}

	/**
	 * Storage root for logo files, set once in the constructor.
	 */
	public String basePath;
}
