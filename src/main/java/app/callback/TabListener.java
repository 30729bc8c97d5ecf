package app.callback;

/**
 * Every tab event names the tab by index, and title changes carry the new text.
 */
public interface TabListener {
    void onTabSelected(int index);
    void onTabTitleChanged(int index, String newTitle);
    void onTabReset(int index);
    void onTabAdded(int index, String tabTitle);
    void onTabRemoved(int index);
    void onTabRenamed(int index, String newTitle);
    void onTabClosed(int index);
}
