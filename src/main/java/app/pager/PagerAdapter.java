/*
 * Base for pager adapters. Subclasses report the page count, create and destroy page objects, and
 * match views to those objects. Every other hook does nothing or returns a fixed default.
 */
package app.pager;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base class for adapters that supply the pages of a pager.
 */
public abstract class PagerAdapter {
    /**
     * Holds the DataSetObservers registered with this adapter, which are told when the data
     * changes.
     */
    public final DataSetObservable a = new DataSetObservable();

    public DataSetObserver b;

    public abstract int getCount();
    public abstract boolean isViewFromObject(View view, Object object);

    public void startUpdate(ViewGroup container) {}

    public abstract Object instantiateItem(ViewGroup container, int position);

    public abstract void destroyItem(ViewGroup container, int position, Object object);

    public void setPrimaryItem(Object object) {}

    public void finishUpdate() {}

    public void restoreState(Parcelable state, ClassLoader loader) {}

    /**
     * Returns null, so no state is saved unless a subclass overrides this together with
     * restoreState.
     */
    public Parcelable saveState() {
        return null;
    }

    public int getItemPosition() {
        return -1;
    }

    public CharSequence getPageTitle(int position) {
        return null;
    }
}
