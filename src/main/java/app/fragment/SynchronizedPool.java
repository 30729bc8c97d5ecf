/*
 * Object pool whose acquire and release both lock the same object, so threads sharing one pool
 * take turns changing SimplePool's internal storage.
 */
package app.fragment;

import androidx.core.util.Pools;

public final class SynchronizedPool<T> extends Pools.SimplePool<T> {
    /**
     * The single lock shared by acquire and release, so only one of them runs at a time.
     */
    public final Object mLock = new Object();

    public SynchronizedPool(int maxPoolSize) {
        super(maxPoolSize);
    }

    @Override
    public boolean release(T element) {
        synchronized (mLock) {
            return super.release(element);
        }
    }

    @Override
    public T acquire() {
        synchronized (mLock) {
            return super.acquire();
        }
    }
}
