package app.callback;

import android.os.Bundle;

/**
 * Delivers a bundle together with the request code it answers.
 */
public interface BundleListener {
    void onBundleReceived(int requestCode, Bundle bundle);
}
