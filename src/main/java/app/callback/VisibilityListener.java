package app.callback;

/**
 * Paired callbacks, one for becoming shown and one for becoming hidden.
 */
public interface VisibilityListener {
    void onShown();
    void onHidden();
}
