package app.callback;

/**
 * Host of a report list, told to reload the report after an entry changed.
 */
public interface DismissListener {
    void onDismiss();
}
