package app.callback;

/**
 * Single callback with no arguments, used to request a refresh.
 */
public interface RefreshListener {
    void onRefresh();
}
