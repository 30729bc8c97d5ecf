package app.callback;

/**
 * Host of the passcode screens: told that a passcode was saved, or that the current one was confirmed (to turn it off).
 */
public interface VisibilityListener {
    void onPasswordSaved();
    void onPasswordConfirmed();
}
