package app.callback;

/**
 * Reports a progress value for the entry at the given index.
 */
public interface ProgressListener {
    void onProgress(int index, double value);
}
