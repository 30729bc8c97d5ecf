/*
 * Runs account deletion once the delete row of the bottom sheet is tapped. It closes that sheet
 * and asks for confirmation in an AlertDialog. On confirm it shows a progress dialog and submits a
 * job to AccountFragment's executor. The job looks up the user by email through CloudSync, deletes
 * the table it finds and logs out locally, then sends the fragment's handler exactly one message
 * code.
 */
package app.settings;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import cloud.CloudSync;
import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.aws.DynamoDB.table.InvoiceTable;
import com.elnovel.invoicepro.a.R;

public final class DeleteConfirmClickListener implements View.OnClickListener {
    public final Dialog dialog;
    public final AccountFragment fragment;

    public DeleteConfirmClickListener(AccountFragment fragment, Dialog dialog) {
        this.fragment = fragment;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();

        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.context, R.style.Delete_dialog);
        builder.setTitle(R.string.delete_account);
        builder.setMessage(R.string.delete_account_notice);
        // A null listener means Cancel only closes the dialog.
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                fragment.progressDialog = ProgressDialog.show(fragment.context, null,
                        fragment.getResources().getString(R.string.delete_account) + "...");

                fragment.executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        InvoiceTable table = null;
                        // Remembers that the lookup threw, so a failed lookup (code 0) can be told
                        // apart from one that simply returned nothing (code 1).
                        String exception = null;
                        try {
                            table = CloudSync.findUserByEmail(MyApplication.userEmail);
                        } catch (Exception e) {
                            e.printStackTrace();
                            // String.valueOf turns a null message into the text "null", so
                            // exception is non-null whenever the lookup threw.
                            exception = String.valueOf(e.getMessage());
                        }

                        // For example, a lookup that succeeds followed by a delete that throws
                        // sends code 2 and returns before code 3; if both steps succeed, only code
                        // 3 is sent.
                        if (table != null) {
                            try {
                                CloudSync.deleteInvoiceTable(table);
                                // Local logout sits inside the same try, so its failure also
                                // reports code 2.
                                fragment.database.logOut();
                            } catch (Exception e) {
                                e.printStackTrace();
                                fragment.handler.sendEmptyMessage(2);
                                return;
                            }

                            fragment.handler.sendEmptyMessage(3);
                        } else if (exception != null) {
                            fragment.handler.sendEmptyMessage(0);
                        } else {
                            fragment.handler.sendEmptyMessage(1);
                        }
                    }
                });
            }
        });
        builder.create().show();
    }
}
