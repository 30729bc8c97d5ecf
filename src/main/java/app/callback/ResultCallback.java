package app.callback;

import android.os.Bundle;

/**
 * Reports a result code with its bundle, a cancellation, or completion.
 */
public interface ResultCallback {
    void onResult(int resultCode, Bundle requestBundle);
    void onCancel();
    void onComplete();
}
