/*
 * Single callback that receives the selected position as an int.
 */
package app.callback;

public interface SelectionListener {
    void onSelected(int selectedPosition);
}
