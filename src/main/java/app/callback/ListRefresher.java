package app.callback;

/**
 * Host that reloads its list fragments after a change made elsewhere.
 */
public interface ListRefresher {
    void refreshMainFragments();
}
