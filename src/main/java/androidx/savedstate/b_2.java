package androidx.savedstate;

import android.os.Bundle;

import androidx.lifecycle.Lifecycle;

/**
 * Restores and saves the state of a {@link SavedStateRegistry} for its {@link SavedStateRegistryOwner}.
 */
public final class b_2 {

    public final SavedStateRegistryOwner a;
    public final SavedStateRegistry b;

    public b_2(SavedStateRegistryOwner owner) {
        a = owner;
        b = new SavedStateRegistry();
    }

    /**
     * Restores the registry from the given bundle. Only allowed while the owner's
     * {@link Lifecycle} is still {@link Lifecycle.State#INITIALIZED}.
     */
    public final void a(Bundle savedState) {
        Lifecycle lifecycle = a.getLifecycle();
        if (lifecycle.getCurrentState() != Lifecycle.State.INITIALIZED) {
            throw new IllegalStateException("Restarter must be created only during owner's "
                    + "initialization stage");
        }
        lifecycle.addObserver(new Recreator(a));
        b.performRestore(lifecycle, savedState);
    }

    /**
     * Stores the state of all registered providers into the given {@link Bundle bundle}.
     */
    public final void b(Bundle outBundle) {
        b.performSave(outBundle);
    }
}
