/*
 * Passes a font load result to a ResourcesCompat.FontCallback: the fonts on success, or a failure
 * code otherwise.
 */
package app.fonts;

import android.os.Handler;

import androidx.core.content.res.ResourcesCompat;

public final class FontRequestCallback implements FontExecutor.ResultCallback<FontProvider.FontResult> {

    public final ResourcesCompat.FontCallback callback;
    public final Handler handler;

    public FontRequestCallback(ResourcesCompat.FontCallback callback) {
        this.callback = callback;
        // The handler is always null here, so each callback call receives a null handler.
        this.handler = null;
    }

    @Override
    public final void onResult(FontProvider.FontResult result) {
        // A null result is reported as failure code 1.
        if (result == null) {
            callback.callbackFailAsync(1, handler);
            return;
        }
        // A result code of 0 means the font was loaded
        if (result.resultCode == 0) {
            callback.callbackSuccessAsync(result.fonts, handler);
        } else {
            callback.callbackFailAsync(result.resultCode, handler);
        }
    }
}
