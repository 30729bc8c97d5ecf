package app.callback;

import android.os.Bundle;

/**
 * Host of the tablet's detail pane: shows a detail of a data type with its arguments, removes
 * it, or reloads it.
 */
public interface ResultCallback {
    void showDetail(int dataType, Bundle bundle);
    void removeDetailFragments();
    void refreshDetail();
}
