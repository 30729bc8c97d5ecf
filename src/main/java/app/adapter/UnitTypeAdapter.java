/*
 * Shows a list of strings, one row per entry in names, recycling rows through UnitViewHolder. Each
 * bind shows the cancel icon only when deletable is true and highlights the row whose index equals
 * selectedPosition. Taps on the text and the cancel icon go to typeClickListener and
 * cancelListener with the row index. setNames and changes to deletable or selectedPosition do not
 * notify the list view themselves.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnovel.invoicepro.a.R;

import app.invoice.draw.CommonUtils;

import java.util.ArrayList;

public final class UnitTypeAdapter extends BaseAdapter {
    public Context context;
    public ArrayList<String> names;
    public LayoutInflater inflater;
    public Boolean deletable = false;
    public OnCancelListener cancelListener;
    public OnTypeClickListener typeClickListener;
    /**
     * -1 matches no row, so nothing is highlighted until a caller sets a position.
     */
    public int selectedPosition = -1;

    /**
     * Copies the strings into the adapter's own list, so later changes to the argument do not show
     * through.
     */
    public void setNames( ArrayList<String> typeNames ){
        names.clear();
        names.addAll( typeNames );
    }

    public UnitTypeAdapter( Context ctx ){
        context  = ctx;
        names    = new ArrayList<>();
        inflater = LayoutInflater.from( context );
    }

    @Override
    public int getCount() {
        return names.size();
    }

    @Override
    public Object getItem( int i ) {
        return names.get( i );
    }

    @Override
    public long getItemId( int i ) {
        return i;
    }

    @Override
    public View getView( final int position, View view, ViewGroup viewGroup ) {
        UnitViewHolder holder;
        if( view == null ) {
            view = inflater.inflate( R.layout.unit_type_list_child, null );
            holder = new UnitViewHolder();
            holder.typeTv = view.findViewById( R.id.type_tv );
            holder.cancelIv = view.findViewById( R.id.cancel_iv );
            view.setTag( holder );
        } else {
            holder = (UnitViewHolder)view.getTag();
        }
        // Visibility, background and text colour are set in both directions on each bind, because
        // a recycled row may have been drawn for another position or state.
        if( deletable ) {
            holder.cancelIv.setVisibility( View.VISIBLE );
        } else {
            holder.cancelIv.setVisibility( View.GONE );
        }
        holder.typeTv.setText( names.get( position ));
        if( selectedPosition == position ) {
            holder.typeTv.setBackground( context.getResources().getDrawable( R.drawable.type_item_bg ));
            CommonUtils.setTextColorFromResource(context, R.color.white, holder.typeTv);
        }else {
            holder.typeTv.setBackground( context.getResources().getDrawable( R.drawable.white_round_bg ));
            CommonUtils.setTextColorFromResource(context, R.color.text_color, holder.typeTv);
        }
        // New listeners are set on each bind so they capture this call's position; a recycled row
        // keeping old ones would report the index it was first drawn for. The listener fields are
        // read at tap time, so they can be set after rows exist, and a null field ignores the tap.
        holder.cancelIv.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                OnCancelListener listener = cancelListener;
                if ( listener != null ) {
                    listener.onCancel( position );
                }
            }
        });
        holder.typeTv.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                OnTypeClickListener listener = typeClickListener;
                if ( listener != null ) {
                    listener.onTypeClick( position );
                }
            }
        });
        return view;
    }

    public final class UnitViewHolder {
        public TextView typeTv;
        public ImageView cancelIv;
    }

    public interface OnCancelListener{
        void onCancel( int pos );
    }

    public interface OnTypeClickListener{
        void onTypeClick( int pos );
    }
}
