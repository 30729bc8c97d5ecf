package app.callback;

/**
 * Host that reloads its list fragments after a detail changed data.
 */
public interface RefreshListener {
    void refreshMainFragments();
}
