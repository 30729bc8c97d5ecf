// Stand-in for wheelview's com.contrarywind.listener.OnItemSelectedListener, under the name the app's
// callers use (the obfuscated k2.b_2 stood for the same type; its implementors point here).
package app.wheel;

public interface WheelSelectListener {
    /** The wheel came to rest on the item at this index of its adapter. */
    void onItemSelected(int index);
}
