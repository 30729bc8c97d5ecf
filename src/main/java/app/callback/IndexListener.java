/*
 * Single callback that receives the clicked position as an int.
 */
package app.callback;

public interface IndexListener {
    void onIndexChanged(int clickedPos);
}
