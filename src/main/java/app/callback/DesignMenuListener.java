package app.callback;

/**
 * The design screen, told to save when its host closes it.
 */
public interface DesignMenuListener {
    void saveDesign();
}
