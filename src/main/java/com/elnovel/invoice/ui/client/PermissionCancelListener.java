/*
 * Button listener for the "Not now" choice in the permission rationale dialog; it does nothing.
 */
package com.elnovel.invoice.ui.client;

import android.content.DialogInterface;

public final class PermissionCancelListener implements DialogInterface.OnClickListener {
  public final void onClick(DialogInterface dialogInterface, int i) {
  }

}
