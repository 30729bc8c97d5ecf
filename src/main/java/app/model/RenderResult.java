/*
 * A holder with a single bitmap field and no behaviour.
 */
package app.model;

public class RenderResult {

    public android.graphics.Bitmap bitmap;
}
