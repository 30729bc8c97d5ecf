/*
 * Delivers one font result to every callback queued under a cache key in FontProvider.cache.
 */
package app.fonts;

import java.util.ArrayList;

public final class FontRequestWaiter implements FontExecutor.ResultCallback<FontProvider.FontResult> {

    public final String cacheKey;

    public FontRequestWaiter(String cacheKey) {
        this.cacheKey = cacheKey;
    }

    @Override
    public final void onResult(FontProvider.FontResult result) {
        final ArrayList<FontExecutor.ResultCallback<FontProvider.FontResult>> waiters;
        synchronized (FontProvider.cacheLock) {
            waiters = FontProvider.cache.getOrDefault(cacheKey, null);
            // With no entry for the key there is nobody to notify, so the result is dropped.
            if (waiters == null) {
                return;
            }
            // The list is removed while cacheLock is held, so callbacks added afterwards start a
            // new list and each queued callback is called once, outside the lock.
            FontProvider.cache.remove(cacheKey);
        }
        for (int i = 0; i < waiters.size(); i++) {
            waiters.get(i).onResult(result);
        }
    }
}
