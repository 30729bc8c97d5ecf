/*
 * Button listener for the "Not now" choice in the settings redirect dialog; it does nothing.
 */
package com.elnovel.invoice.ui.client;

import android.content.DialogInterface;

final public class SettingsCancelListener implements DialogInterface.OnClickListener {
  public final void onClick(DialogInterface dialogInterface, int i) {
  }

}
