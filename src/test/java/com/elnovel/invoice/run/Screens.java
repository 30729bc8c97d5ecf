/*
 * Renders an activity's window into a PNG and lists the texts a user could see on it. capture
 * draws the decor view into an ARGB_8888 bitmap of the view's size. visibleTexts walks the view
 * tree depth first, parents before children, and skips whole subtrees that are hidden or off
 * screen.
 */
package com.elnovel.invoice.run;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/** Screenshot and text dump of an activity's window (needs @GraphicsMode(NATIVE) for real pixels). */
public final class Screens {
    private Screens() {}

    /**
     * The decor view must already be laid out: a width or height of 0 makes createBitmap throw.
     * PNG is lossless, so the quality value of 100 has no effect, and the bitmap is also returned
     * to the caller.
     */
    public static Bitmap capture(Activity activity, File png) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return bitmap;
    }

    /** Texts of the TextViews (toolbar title, tabs, rows, buttons...) that are on screen. */
    public static List<String> visibleTexts(Activity activity) {
        List<String> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // isShown is false when the view or any ancestor is not visible. getGlobalVisibleRect is
        // false when the view is fully clipped or off screen, such as a ViewPager page not in
        // front or a scrolled-out row. Either way none of the view's children can be seen, so the
        // walk stops here.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Empty texts are left out, so blank labels and inputs add no entries.
            if (text != null && text.length() > 0) {
                out.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }
}
