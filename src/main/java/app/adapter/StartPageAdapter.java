/*
 * Feeds pages to a ViewPager in one of two modes fixed at construction. Passing a list to the
 * constructor selects mode 0, whose items are drawable ids for the intro pages, each shown with a
 * title and subtitle chosen by its position. The context-only constructor selects mode 1, whose
 * items are image file paths supplied later through setItems. instantiateItem inflates each page
 * view, adds it to the container and returns the view itself as the page key. isViewFromObject
 * matches that key by identity, and destroyItem removes it.
 */
package app.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnovel.invoicepro.a.R;

import java.util.ArrayList;

public final class StartPageAdapter extends androidx.viewpager.widget.PagerAdapter {
    // 0: start pages built from drawable ids, 1: image pages built from file paths
    public final int mode;
    public Context context;
    public ArrayList items;

    /**
     * The list is kept by reference, and each element must be an Integer, because instantiateItem
     * casts it to int.
     */
    public StartPageAdapter(Context context, ArrayList items) {
        super();
        this.mode = 0;
        this.context = context;
        this.items = items;
    }

    public StartPageAdapter(Context context) {
        super();
        this.mode = 1;
        this.context = context;
        this.items = new ArrayList();
    }

    /**
     * Replaces the items in place, with String paths for mode 1; the pager only picks up the
     * change after notifyDataSetChanged is called.
     */
    public final void setItems(ArrayList paths) {
        items.clear();
        items.addAll(paths);
    }

    @Override
    public final int getCount() {
        switch (mode) {
            case 0:
                return items.size();
            default:
                return items.size();
        }
    }

    @Override
    public final void destroyItem(ViewGroup container, int position, Object object) {
        switch (mode) {
            case 0:
                container.removeView((View) object);
                return;
            default:
                container.removeView((View) object);
                return;
        }
    }

    @Override
    public final boolean isViewFromObject(View view, Object object) {
        switch (mode) {
            case 0:
                return view == object;
            default:
                return view == object;
        }
    }

    /**
     * -1 and -2 are PagerAdapter's POSITION_UNCHANGED and POSITION_NONE. Mode 0 pages stay in
     * place, while in mode 1 every page is destroyed and rebuilt on notifyDataSetChanged, so new
     * paths replace the old images.
     */
    @Override
    public final int getItemPosition(Object object) {
        switch (mode) {
            case 0:
                return -1;
            default:
                return -2;
        }
    }

    @Override
    public final Object instantiateItem(ViewGroup container, int position) {
        switch (mode) {
            case 0: {
                View view = LayoutInflater.from(context).inflate(R.layout.view_start_page, null);
                ImageView imageView = (ImageView) view.findViewById(R.id.iv);
                TextView titleText = (TextView) view.findViewById(R.id.title_tv);
                TextView subtitleText = (TextView) view.findViewById(R.id.subtitle_tv);
                imageView.setImageResource((int) items.get(position));
                String title = "";
                String subtitle = "";
                // Only positions 0 to 3 get a title and subtitle; any later page keeps empty
                // strings.
                switch (position) {
                    case 0:
                        title = context.getResources().getString(R.string.invoice);
                        subtitle = context.getResources().getString(R.string.start_title_1);
                        break;
                    case 1:
                        title = context.getResources().getString(R.string.estimate);
                        subtitle = context.getResources().getString(R.string.start_title_2);
                        break;
                    case 2:
                        title = context.getResources().getString(R.string.reports);
                        subtitle = context.getResources().getString(R.string.start_title_3);
                        break;
                    case 3:
                        title = context.getResources().getString(R.string.more);
                        subtitle = context.getResources().getString(R.string.start_title_4);
                        break;
                }
                titleText.setText(title);
                subtitleText.setText(subtitle);
                container.addView(view);
                return view;
            }
            default: {
                View view = LayoutInflater.from(context).inflate(R.layout.view_image_page, null);
                ImageView imageView = (ImageView) view.findViewById(R.id.iv);
                String path = (String) items.get(position);
                try {
                    // A decoding failure is printed and leaves the page without an image.
                    imageView.setImageBitmap(BitmapFactory.decodeFile(path));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                container.addView(view);
                return view;
            }
        }
    }
}
