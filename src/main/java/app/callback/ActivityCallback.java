package app.callback;

/**
 * Host told that the company info changed.
 */
public interface ActivityCallback {
    void refreshCompanies();
}
