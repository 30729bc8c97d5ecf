package license;

import android.content.Context;

import androidx.core.app.NotificationManagerCompat;

/**
 * Answers AppUtils.checkLicense: whether this app may post notifications (reminders). Its callers
 * show the "turn on notifications" notice and the settings prompt when it is false. The answer
 * is the system's current setting for this app, asked on every call.
 */
public final class LicenseChecker {
    public final Context context;

    public LicenseChecker(Context context) {
        this.context = context;
    }

    public boolean isValid() {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }
}
