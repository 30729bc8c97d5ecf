/*
 * Applies window insets to the ViewPager and then passes the same insets to each child page, so
 * that one child cannot consume them for the rest. It returns the smallest inset on each side that
 * any child left. The Rect is a field and is reused on every call.
 */
package app.pager;

import android.graphics.Rect;
import android.view.View;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import androidx.viewpager.widget.ViewPager;

/**
 * Dispatches window insets to every child of a ViewPager.
 */
public final class PagerInsetsListener implements OnApplyWindowInsetsListener {
    public final Rect mInsets = new Rect();
    public final ViewPager mVp;

    public PagerInsetsListener(ViewPager vp) {
        mVp = vp;
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
        WindowInsetsCompat applied = ViewCompat.onApplyWindowInsets(v, insets);
        // If the pager consumed the insets itself, there is nothing left to pass to the children.
        if (applied.isConsumed()) {
            return applied;
        }

        // Now we'll manually dispatch the insets to our children.

        Rect res = mInsets;
        // Starting from the pager's own insets, the minimum over the children can only shrink
        // them, and with no children they come back unchanged.
        res.left = applied.getSystemWindowInsetLeft();
        res.top = applied.getSystemWindowInsetTop();
        res.right = applied.getSystemWindowInsetRight();
        res.bottom = applied.getSystemWindowInsetBottom();

        // Each child receives the pager's full insets. For example, with a left inset of 24, if
        // one child leaves 24 and another consumes it down to 0, res.left ends at 0.
        for (int i = 0, count = mVp.getChildCount(); i < count; i++) {
            final WindowInsetsCompat childInsets = ViewCompat.dispatchApplyWindowInsets(
                    mVp.getChildAt(i), applied);
            // Now we'll get the minimum set of insets from each of the children
            res.left = Math.min(childInsets.getSystemWindowInsetLeft(), res.left);
            res.top = Math.min(childInsets.getSystemWindowInsetTop(), res.top);
            res.right = Math.min(childInsets.getSystemWindowInsetRight(), res.right);
            res.bottom = Math.min(childInsets.getSystemWindowInsetBottom(), res.bottom);
        }
        // Returns the pager's insets with each system-window side replaced by that smallest value.
        return applied.replaceSystemWindowInsets(res.left, res.top, res.right, res.bottom);
    }
}
