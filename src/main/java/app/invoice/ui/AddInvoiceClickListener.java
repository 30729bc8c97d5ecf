/*
 * Opens the invoice editor when tapped, picking the tablet or phone activity from
 * MyApplication.isTablet. It starts the editor for a result with request code 800.
 */
package app.invoice.ui;

import android.content.Intent;
import android.view.View;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.ui.invoice.AddInvoiceActivity;
import com.elnovel.invoice.ui.invoice.InvoiceFragment;
import com.elnovel.invoice.ui_tab.invoice.AddInvoiceActivityTab;

public final class AddInvoiceClickListener implements View.OnClickListener {
     public final InvoiceFragment fragment;

    public AddInvoiceClickListener(InvoiceFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        if(MyApplication.isTablet)
            intent=new Intent(fragment.context, AddInvoiceActivityTab.class);
        else
            intent=new Intent(fragment.context, AddInvoiceActivity.class);
        // Both activity variants receive the same data_type extra of 0.
        intent.putExtra("data_type",0);
        // Launching through the fragment rather than its context sends the result back to the
        // fragment's own onActivityResult.
        fragment.startActivityForResult(intent,800);
    }
}
