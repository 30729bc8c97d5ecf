/*
 * An empty dialog click handler; the AlertDialog dismisses itself on the press.
 */
package com.elnovel.invoice.ui.item;

import android.content.DialogInterface;

public final class DismissListener implements DialogInterface.OnClickListener {
   @Override
   public final void onClick(DialogInterface dialog, int which) {
   }
}
