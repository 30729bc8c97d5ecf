/*
 * Opens the system app-details settings page for this package when the dialog button is tapped;
 * the dialog and button index are ignored.
 */
package app.invoice.actions;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.elnovel.invoice.ui_tab.invoice.ReminderActivityTab;

/**
 * Navigates to the application's settings screen from a dialog
 * in ReminderActivityTab.
 */
public final class OpenSettingsClickListener implements DialogInterface.OnClickListener {

    private final ReminderActivityTab tab;

    public OpenSettingsClickListener(ReminderActivityTab tab) {
        this.tab = tab;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent intent = app.outline.StringAndPrefsUtils.newIntent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // A package URI carrying the app's own package name picks which app's details page opens.
        intent.setData(Uri.fromParts("package", tab.getPackageName(), null));
        tab.startActivity(intent);
    }
}
