package permission;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.elnovel.invoicepro.a.R;

/**
 * Runtime-permission calls of the screens, over AndroidX ActivityCompat/ContextCompat.
 */
public final class PermissionUtils {

    public static int checkSelfPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }

    public static boolean shouldShowRationale(Activity activity, String permission) {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }

    /** The result arrives in the activity's onRequestPermissionsResult with requestCode. */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    /** The view of the navigation host, where the navigation controller is kept as a tag. */
    public static View findHostView(Activity activity) {
        return ActivityCompat.requireViewById(activity, R.id.nav_host_fragment_activity_main);
    }
}
