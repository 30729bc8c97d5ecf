package app.callback;

/**
 * Actions on a row of the notification list, by its position.
 */
public interface OnItemActionListener {
    void onCall(int position);
    void onMessage(int position);
    void onEmail(int position);
}
