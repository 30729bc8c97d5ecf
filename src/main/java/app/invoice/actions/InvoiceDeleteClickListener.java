/*
 * Click handler that swaps one dialog for a delete confirmation: it shows an alert whose positive
 * button gets a PaidItemClickListener for the same list position, then dismisses the dialog it was
 * built with.
 */
package app.invoice.actions;

import android.app.Dialog;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

public final class InvoiceDeleteClickListener implements View.OnClickListener
{
	public final int position;
	public final Dialog dialog;
	public final InvoiceListFragment owner;
	
	public InvoiceDeleteClickListener(InvoiceListFragment owner, int position, Dialog dialog) {
		this.owner = owner;
		this.position = position;
		this.dialog = dialog;
	}
	
	@Override
	public void onClick(View view)
	{
		// asks for confirmation before deleting the invoice
		AlertDialog.Builder builder = new AlertDialog.Builder(owner.context);
		builder.setMessage(com.elnovel.invoicepro.a.R.string.delete_invoice_msg);
		// A null listener makes Cancel simply close the alert.
		builder.setNegativeButton(com.elnovel.invoicepro.a.R.string.cancel, null);
		builder.setPositiveButton(com.elnovel.invoicepro.a.R.string.delete, new PaidItemClickListener(owner, position));
		builder.create().show();
		dialog.dismiss();
	}
	

}
