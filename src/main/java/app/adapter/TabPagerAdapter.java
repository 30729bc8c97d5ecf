/*
 * Supplies ViewPager tabs from a list of Fragment objects, with tabType choosing the tab titles
 * and how pages are created and destroyed. The first constructor takes a type and expects setPages
 * to be called before the pager asks for a count or items; the second fixes type 4 and takes the
 * page list at once. getItem and getCount read the same list for every type. instantiateItem for
 * type 3 passes each fragment its position as a "type" argument, and destroyItem skips removal for
 * types 0 and 1.
 */
package app.adapter;

import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.elnovel.invoicepro.a.R;

import java.util.ArrayList;
import java.util.List;

public final class TabPagerAdapter extends FragmentPagerAdapter
{
	/**
	 * Raw list whose elements are cast to Fragment; after the first constructor it stays null
	 * until setPages is called.
	 */
	public List pages;
	
	public final int tabType;
	
	public Context context;
	
	public TabPagerAdapter(FragmentManager fm, Context _context, int _type) {
		super(fm);
		tabType = _type;
		context = _context;
	}
	
	public TabPagerAdapter(FragmentManager fm, Context _context, ArrayList pages) {
		super(fm);
		tabType = 4;
		context = _context;
		this.pages = pages;
	}

	/**
	 * Every branch stores the list the same way, so the result does not depend on tabType.
	 */
	public final void setPages(List _pages) {
		
		switch(tabType) 
		{
		case 0:
			pages = _pages;
			break;	
			
		case 1:			
			pages = _pages;			
			break;		
			
		case 2:
		    pages = _pages;						
			break;

		default:
		    pages = _pages;		   			
			break;					
		}		 
	}
	
	@Override
	public final Fragment getItem(int index) {
		Fragment fragment = null;
		
		switch(tabType) 
		{
		case 0:
			fragment = (Fragment) pages.get(index);
			break;	
			
		case 1:			
			fragment = (Fragment) pages.get(index);
			break;		
			
		case 2:
			fragment = (Fragment) pages.get(index);
			break;

		default:
			fragment = (Fragment) pages.get(index);
			break;					
		}		
		 
		return fragment;
	}

	@Override
	public final int getCount() {
		
		int count = 0;
		
		switch(tabType) 
		{
		case 0:
			count = pages.size();
			break;	
			
		case 1:			
			count = pages.size();
			break;		
			
		case 2:
			count = pages.size();
			break;
			
		case 3:
			count = pages.size();
			break;

		default:
			count = pages.size();
			break;						
		}
		
		return count;
	}

	@Override
	public final CharSequence getPageTitle(int position) {
	
		String title = " ";		
		
		switch(tabType) 
		{
		// Type 0 titles are all, current due and four overdue ranges for positions 0 to 5; a
		// position above 5 keeps the single-space default.
		case 0:						
			if( position == 0) {
				title = context.getResources().getString(R.string.all);
			} else if( position == 1) {
				title = context.getResources().getString(R.string.current_due);
			} else if( position == 2) {
				title = context.getResources().getString(R.string.overdue_1_30);
			} else if( position == 3) {
			    title = context.getResources().getString(R.string.overdue_31_60);
		    } else if( position == 4) {
		    	title = context.getResources().getString(R.string.overdue_61_00);
		    } else if( position == 5) {
		    	title = context.getResources().getString(R.string.overdue_90);
		    }
			break;	
			
		case 1:
			if( position == 0) {
				title = context.getResources().getString(R.string.all);
			} else if( position == 1) {
				title = context.getResources().getString(R.string.unpaid);
			} else if( position == 2) {
				title = context.getResources().getString(R.string.paid);
			}
			break;		
			
		case 2:
			// Type 2 maps positions 0, 1 and 2 to focus, paid and sent, and every later position
			// to all.
			if( position == 0) {
				title = context.getResources().getString(R.string.focus);
			} else if( position == 1) {
				title = context.getResources().getString(R.string.paid);
			} else if( position == 2) {
				title = context.getResources().getString(R.string.sent);
			} else {
				title = context.getResources().getString(R.string.all);
			} 
			break;	
			
		case 3:
			// Type 3 titles cover positions 0 to 4, and position 5 or later gets the time-tracking
			// label.
			if( position == 0) {
				title = context.getResources().getString(R.string.invoices);
			} else if( position == 1) {
				title = context.getResources().getString(R.string.estimates);
			} else if( position == 2) {
				title = context.getResources().getString(R.string.clients);
			} else if( position == 3) {
				title = context.getResources().getString(R.string.items);
			}
			else if( position == 4) {
				title = context.getResources().getString(R.string.expenses);
			}else {
				title = context.getResources().getString(R.string.time_tracking);
			}
			
			break;			
			
		default:
			// Types 4 and above label the first tab pending and every other tab done.
			if( position == 0) {
				title = context.getResources().getString(R.string.pending);
			} else {
				title = context.getResources().getString(R.string.done);
			}				
			break;			
		}	
		
		return title;
	}
	
	@Override
	public final int getItemPosition(Object object) {
		// -1 is PagerAdapter.POSITION_UNCHANGED, so notifyDataSetChanged keeps each existing page
		// where it is.
		return -1;
	}	

	@Override
	public final Object instantiateItem(ViewGroup container, int position) 
	{
		Object object = null;		

		switch(tabType) 
		{
		case 0:			
			break;	
			
		case 1:			
			break;		
			
		case 2:		
			break;
			
		case 3:
			// The bundle carries the tab position under "type" and is set before
			// super.instantiateItem, which may hand this fragment to getItem; the size check skips
			// the step when the list is empty.
			Bundle bundle = new Bundle();
            bundle.putInt("type", position);
            
            // the same fragment instance is reused for each type
            if(pages.size() > 0) {
            	Fragment listFragment = (Fragment) pages.get(position);
    			listFragment.setArguments(bundle);
            }			
			break;	
			
		case 4:		
			break;

		default:			
			break;				
		}

		// FragmentPagerAdapter.instantiateItem reuses a fragment already held by the manager and
		// calls getItem only when none exists.
		object = super.instantiateItem(container, position);		
		return object;
	}	
	
	@Override
	public final void destroyItem(ViewGroup container, int position, Object object) 
	{
		switch(tabType) 
		{
		// For types 0 and 1 the super call is skipped, so a page scrolled out of range stays
		// attached to the fragment manager.
		case 0:
			break;	
			
		case 1:		
			break;		
			
		case 2:
			super.destroyItem(container, position, object);
			break;

		case 3:
			super.destroyItem(container, position, object);
			return;
			
		case 4:
			super.destroyItem(container, position, object);
			return;	

		default:
			super.destroyItem(container, position, object);
			return;			
		}
	}
}
