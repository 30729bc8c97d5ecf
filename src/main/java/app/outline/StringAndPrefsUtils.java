/*
 * Static wrappers that each perform one step, writing preferences, applying a resource colour,
 * opening a fragment transaction, reading a cursor or joining strings, so callers need no local
 * setup.
 */
package app.outline;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.HashMap;

/**
 * The app's own static one-liners (strings, preferences, fragments).
 */
public final class StringAndPrefsUtils {

    public static void commitBoolean(SharedPreferences prefs, String key, boolean value) {
        // commit writes synchronously and blocks the calling thread until the value is stored.
        prefs.edit().putBoolean(key, value).commit();
    }

    public static void setTextColorRes(Fragment fragment, int colorRes, TextView view) {
        // The fragment must be attached, because getResources needs its host.
        view.setTextColor(fragment.getResources().getColor(colorRes));
    }

    public static Intent newIntent(String action) {
        return new Intent(action);
    }

    /**
     * The first manager is ignored, and the transaction always comes from the second.
     */
    public static FragmentTransaction beginTransaction(FragmentManager unused, FragmentManager fragmentManager) {
        return fragmentManager.beginTransaction();
    }

    /** The string in the named column of the cursor's first row (its callers read a single-row lookup without moving). */
    public static String firstRowString(Cursor cursor, String column) {
        // The return of moveToFirst is not checked. On an empty cursor, or when getColumnIndex
        // gives -1 for an unknown column, getString throws.
        cursor.moveToFirst();
        return cursor.getString(cursor.getColumnIndex(column));
    }

    public static String concat(String a, String b, String c, String d, String e) {
        // With plain concatenation a null argument becomes the text "null".
        return a + b + c + d + e;
    }

    public static String appendFour(StringBuilder sb, String a, String b, String c, String d) {
        // Earlier contents of sb are kept, so the returned text is those contents followed by the
        // four strings.
        sb.append(a);
        sb.append(b);
        sb.append(c);
        sb.append(d);
        return sb.toString();
    }

    public static StringBuilder builderOf(String s) {
        return new StringBuilder().append(s);
    }

    public static StringBuilder builderOf(String a, String b) {
        return new StringBuilder().append(a).append(b);
    }

    public static StringBuilder builderOf(String a, String b, String c, String d, String e) {
        return new StringBuilder().append(a).append(b).append(c).append(d).append(e);
    }

    public static <V> HashMap<String, V> mapOf(String k1, V v1, String k2, V v2) {
        // If k1 equals k2, the second put replaces the first and the map holds one entry.
        HashMap<String, V> map = new HashMap<>();
        map.put(k1, v1);
        map.put(k2, v2);
        return map;
    }

    public static void commitString(SharedPreferences prefs, String key, String value) {
        // This is a synchronous commit like commitBoolean, so it blocks until written.
        prefs.edit().putString(key, value).commit();
    }
}
