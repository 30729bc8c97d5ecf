package app.callback;

import android.os.Bundle;

/**
 * Opens a detail of the given data type, with its arguments, on top of the current one.
 */
public interface BundleListener {
    void navigate(int dataType, Bundle bundle);
}
