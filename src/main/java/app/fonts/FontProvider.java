package app.fonts;

import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Shared state of font requests: the callbacks waiting for a font, by request key. Access cache
 * only under cacheLock.
 */
public final class FontProvider {

    public static final Object cacheLock = new Object();

    public static final HashMap<String, ArrayList<FontExecutor.ResultCallback<FontResult>>> cache = new HashMap<>();

    /** Outcome of one font request: resultCode 0 with the loaded fonts, or a failure code. */
    public static final class FontResult {
        public final Typeface fonts;
        public final int resultCode;

        public FontResult(Typeface fonts, int resultCode) {
            this.fonts = fonts;
            this.resultCode = resultCode;
        }
    }
}
