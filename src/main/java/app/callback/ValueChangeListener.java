/*
 * Single callback reporting a wheel index with its old and new values.
 */
package app.callback;

public interface ValueChangeListener {
    void onValueChanged(int wheelIndex, int oldValue, int newValue);
}
