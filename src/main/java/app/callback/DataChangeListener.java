package app.callback;

/**
 * Host told that a detail screen changed stored data.
 */
public interface DataChangeListener {
    void refreshAllFragments();
}
