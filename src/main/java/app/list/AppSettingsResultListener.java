/*
 * Dialog button handler that opens the system app-details settings page for this app's package. It
 * uses startActivityForResult, so the activity gets a result callback when the user comes back
 * from settings.
 */
package app.list;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import android.app.Activity;

public final class AppSettingsResultListener implements DialogInterface.OnClickListener {
    public final Activity activity;
    public final Context context;
    public final int requestCode;

    public AppSettingsResultListener(Activity activity, Context context) {
        this.activity = activity;
        this.context = context;
        // Fixed request code 30010, which the activity's onActivityResult receives after the
        // settings page closes.
        this.requestCode = 30010;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Intent settingsIntent = app.outline.StringAndPrefsUtils.newIntent("android.settings.APPLICATION_DETAILS_SETTINGS");
        // The data URI has the form package:<name>, which the details settings action reads to
        // choose the app.
        Uri uri = Uri.fromParts("package", context.getPackageName(), null);
        settingsIntent.setData(uri);
        activity.startActivityForResult(settingsIntent, requestCode);
    }
}
