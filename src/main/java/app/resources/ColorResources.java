/*
 * Loads a ColorStateList by resource id. From API 23 it returns Context.getColorStateList. Below
 * that, it checks a per-Context cache keyed by id, which is dropped when the Context's
 * Configuration changes. On a miss it inflates the list from XML and caches it, and plain color
 * values, failed inflation and the remaining cases go to Resources.getColorStateList. The cache is
 * a WeakHashMap guarded by cacheLock, so Contexts can still be garbage collected.
 */
package app.resources;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;

import androidx.core.content.res.ColorStateListInflaterCompat;
import androidx.appcompat.widget.ResourceManagerInternal;

import java.util.WeakHashMap;

@SuppressLint("RestrictedAPI")
public final class ColorResources {
  /**
   * One reusable TypedValue per thread, so resolving values needs no new object on each call and
   * no lock.
   */
  public static final ThreadLocal<TypedValue> tlTypedValue = new ThreadLocal<>();

  public static final class CacheEntry {
    public final ColorStateList colorStateList;

    public final Configuration configuration;

    public CacheEntry(ColorStateList colorStateList, Configuration configuration) {
      this.colorStateList = colorStateList;
      this.configuration = configuration;
    }
  }

  /**
   * Keyed by Context. Each SparseArray maps a resource id to the list and the Configuration it was
   * built under.
   */
  public static final WeakHashMap<Context, SparseArray<CacheEntry>> colorStateListCache = new WeakHashMap<>(0);

  public static final Object cacheLock;

  static {
    cacheLock = new Object();
  }

  public static ColorStateList getColorStateList2(Context context,int resId){
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return context.getColorStateList(resId);
    }

    ColorStateList csl = null;
    synchronized (cacheLock) {
      final SparseArray<CacheEntry> entries = colorStateListCache.get(context);
      if (entries != null && entries.size() > 0) {
        final CacheEntry entry = entries.get(resId);
        if (entry != null) {
          // If the cache entry's configuration matches our current configuration
          // then we know that we can use the cached value
          if (entry.configuration.equals(context.getResources().getConfiguration())) {
            csl = entry.colorStateList;
          } else {
            // The configurations don't match so we should remove this entry
            entries.remove(resId);
          }
        }
      }
    }
    if (csl != null) {
      return csl;
    }

    Resources resources = context.getResources();
    TypedValue value = tlTypedValue.get();
    if (value == null) {
      value = new TypedValue();
      tlTypedValue.set(value);
    }
    resources.getValue(resId, value, true);
    // Resources that resolve to a plain color int are not inflated or cached here, and they go to
    // the framework at the end.
    boolean hasColorValue = value.type >= TypedValue.TYPE_FIRST_COLOR_INT
        && value.type <= TypedValue.TYPE_LAST_COLOR_INT;
    if (!hasColorValue) {
      // Not a plain color value, so try to inflate it as a color state list
      Resources r = context.getResources();
      XmlResourceParser parser = r.getXml(resId);
      try {
        // Any inflation failure is logged and leaves csl null, so the framework call at the end
        // handles it.
        csl =  ColorStateListInflaterCompat.createFromXml(r, parser, context.getTheme());
      } catch (Exception e) {

          android.util.Log.e("AppCompatResources",
                  "Failed to inflate ColorStateList, leaving it to the framework", e);
      } finally {
        // The parser is closed whether or not inflation succeeded.
        parser.close();
      }
    }
    if (csl != null) {
      synchronized (cacheLock) {
        SparseArray<CacheEntry>entries = colorStateListCache.get(context);
        if (entries == null) {
          entries = new SparseArray<>();
          colorStateListCache.put(context, entries);
        }
        // Stores the current Configuration with the list, so a later configuration change
        // invalidates the entry on its next lookup.
        entries.append(resId, new CacheEntry(csl, context.getResources().getConfiguration()));
      }

      return csl;
    }

    // value unused
    Object helperLock = cacheLock;
    // Calls from API 23 up have already returned at the start, so only the Resources branch can
    // run here.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return context.getColorStateList(resId);
    } else {
      return context.getResources().getColorStateList(resId);
    }
  }

  public static Drawable getDrawable(Context context,int resId) {
    // Delegates to AppCompat's ResourceManagerInternal to load the drawable.
    return ResourceManagerInternal.get().getDrawable(context, resId);
  }

}
