/*
 * Closes the dialog that launched it, asks the user to confirm account deletion, and on confirm
 * shows a progress dialog and queues the deletion on the activity's executor. The background task
 * looks up the user's InvoiceTable through CloudSync, deletes it, logs the local database out, and
 * reports the result to the activity's handler as a message code. The activity supplies the
 * executor, database and handler, and the progress dialog is stored on it as
 * activity.progressDialog rather than kept here.
 */
package com.elnovel.invoice.ui.settings;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.aws.DynamoDB.table.InvoiceTable;
import com.elnovel.invoicepro.a.R;

import cloud.CloudSync;

public final class DeleteAccountClickListener implements View.OnClickListener {

    @NonNull
    public final AccountActivity activity;

    @Override
    public void onClick(View v) {
        // The dialog given to the constructor is closed first, so only the confirmation stays on
        // screen.
        this.dialog.dismiss();
        AlertDialog.Builder adb = new AlertDialog.Builder(this.activity, R.style.Delete_dialog);
        adb.setTitle(R.string.delete_account);
        adb.setMessage(R.string.delete_account_notice);
        // A null listener means Cancel just closes the confirmation and nothing is queued.
        adb.setNegativeButton(R.string.cancel, null);
        DialogInterface.OnClickListener listener_delete = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                DeleteAccountClickListener.this.activity.progressDialog = ProgressDialog.show(DeleteAccountClickListener.this.activity, null, DeleteAccountClickListener.this.activity.getResources().getString(R.string.delete_account) + "...");
                DeleteAccountClickListener.this.activity.executor.execute(new Runnable() {
                    @Override
                    public final void run() {
                        String response_string = null;
                        // The user id is read on the worker thread when the task runs, not when
                        // the button was pressed.
                        final String user_id = MyApplication.userId;
                        InvoiceTable response = null;

                        // The outcome goes to the activity's handler as 3 (deleted, session cleared), 2
                        // (delete or clear threw), 0 (lookup threw) or 1 (lookup returned null).
                        // The exception message is not sent.
                        try {
                            response = CloudSync.getInvoiceTable(user_id);
                        } catch (Exception e) {
                            e.printStackTrace();
                            // String.valueOf turns a null message into the text "null", so
                            // response_string is non-null whenever the lookup threw, and that is
                            // what selects code 0 below.
                            response_string = String.valueOf(e.getMessage());
                        }

                        if (response != null) {
                            try {
                                // logOut runs only after the cloud delete returns; if
                                // deleteInvoiceTable throws, the local session is left as it was
                                // and code 2 is sent.
                                CloudSync.deleteInvoiceTable(response);
                                DeleteAccountClickListener.this.activity.database.logOut();
                            } catch (Exception e) {
                                e.printStackTrace();
                                DeleteAccountClickListener.this.activity.handler.sendEmptyMessage(2);
                                // Returning here keeps code 3 from also being sent after a
                                // failure.
                                return;
                            }

                            DeleteAccountClickListener.this.activity.handler.sendEmptyMessage(3);
                        } else if (response_string != null) {
                            DeleteAccountClickListener.this.activity.handler.sendEmptyMessage(0);
                        } else {
                            DeleteAccountClickListener.this.activity.handler.sendEmptyMessage(1);
                        }

                    }
                });
            }
        };
        adb.setPositiveButton(R.string.delete, listener_delete);
        adb.create().show();
    }

    /**
     * Both arguments are kept in final fields; onClick uses the activity's executor, database,
     * handler and progressDialog field.
     */
    public DeleteAccountClickListener(@NonNull AccountActivity activity, @NonNull Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @NonNull
    public final Dialog dialog;
}
